/*
 * Text view that sets the raleway_bold.ttf typeface, fetched through FontCache, in each
 * constructor, the same font GameButton uses.
 */
package com.telrelia.treeofwords.component;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.telrelia.treeofwords.util.FontCache;

public class RalewayBoldTextView extends AppCompatTextView {
    public RalewayBoldTextView(Context context) {
        super(context);
        init();
    }

    public RalewayBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RalewayBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs after the superclass constructor has read the XML attributes, so this typeface replaces
     * any set in the layout.
     */
    private void init() {
        setTypeface(FontCache.get("raleway_bold.ttf", getContext()));
    }
}
