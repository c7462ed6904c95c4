/*
 * A RelativeLayout with no behaviour of its own; the three constructors only pass their arguments
 * to the parent, so it can be built in code, inflated from XML, or inflated with a default style
 * attribute.
 */
package com.telrelia.treeofwords.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The layout that holds the board's letter buttons.
 */
public class MatrixContainer extends RelativeLayout {

    public MatrixContainer(Context context) {
        super(context);
    }

    public MatrixContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MatrixContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
