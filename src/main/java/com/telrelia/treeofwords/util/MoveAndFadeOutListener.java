/*
 * An animator listener that, when the animation ends, detaches the view it was built with from
 * that view's parent.
 */
package com.telrelia.treeofwords.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Removes a faded label from its parent once its animation ends.
 */
public class MoveAndFadeOutListener extends AnimatorListenerAdapter {

    private View view;

    public MoveAndFadeOutListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A view that is already detached has no parent to cast, so it is left alone.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
