package com.telrelia.treeofwords.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Brings a dropped view to rest at the given top margin once its move ends.
 */
public class MovementAnimation extends AnimatorListenerAdapter {

    private View view;
    private int y;

    public MovementAnimation(View view, int y) {
        this.view = view;
        this.y = y;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.topMargin = y;
        view.setTranslationY(0);
        view.setLayoutParams(layoutParams);
    }
}
