/*
 * Holds shared animation durations in milliseconds and a helper that builds a view fade-out. Also
 * provides a listener base with empty callbacks that keeps a reference to an arbitrary target
 * object.
 */
package com.telrelia.treeofwords.util;

import android.support.annotation.Nullable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class Anims {

    public static final long FADE_OUT_DURATION = 250L;

    public static final long MOVE_DURATION = 250L;

    /**
     * Both the move and the fade of score labels use this value, so they finish together.
     */
    public static final long MOVE_AND_FADE_DURATION = 2000L;

    /**
     * fillAfter keeps the view at alpha 0 after the animation ends. The listener may be null.
     */
    public static Animation fadeOutAnimation(@Nullable final Animation.AnimationListener animationListener) {
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(Anims.FADE_OUT_DURATION);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setAnimationListener(animationListener);
        return fadeOutAnimation;
    }

    /**
     * Subclasses override only the callbacks they need and read their target through getTarget.
     */
    public static class CustomAnimationListener implements Animation.AnimationListener {

        private Object object;

        public CustomAnimationListener(Object object) {
            this.object = object;
        }

        public Object getTarget() {
            return object;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
