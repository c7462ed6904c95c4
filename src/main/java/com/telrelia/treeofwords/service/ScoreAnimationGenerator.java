/*
 * Shows a floating "+points" label beside the last button of a scored word and animates it away.
 * One shared instance holds the MatrixContainer, which setMatrixContainer must supply before
 * generate runs because generate adds the label to it. generate places the label using the last
 * button's layout margins, through calculateLeftMargin and calculateTopMargin. It takes the text
 * from ScorePointLoader for the word length, then moves and fades the label together for
 * Anims.MOVE_AND_FADE_DURATION and passes the view to MoveAndFadeOutListener.
 */
package com.telrelia.treeofwords.service;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelia.treeofwords.MyApplication;
import com.telrelia.treeofwords.R;
import com.telrelia.treeofwords.component.GameButton;
import com.telrelia.treeofwords.component.MatrixContainer;
import com.telrelia.treeofwords.component.RalewayBoldTextView;
import com.telrelia.treeofwords.core.GameWorld;
import com.telrelia.treeofwords.util.Anims;
import com.telrelia.treeofwords.util.MoveAndFadeOutListener;
import com.telrelia.treeofwords.util.ScorePointLoader;

import java.util.List;

public class ScoreAnimationGenerator {

    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static ScoreAnimationGenerator animationGenerator;

    /**
     * Stays null until setMatrixContainer is called, and generate dereferences it after building
     * the label.
     */
    private MatrixContainer matrixContainer;

    /**
     * Vertical travel in pixels. A label on the top row drifts down by this much so it stays
     * inside the grid, and every other label drifts up.
     */
    private static final int TRANSLATION_Y = 50;

    public static ScoreAnimationGenerator getInstance() {
        if (animationGenerator == null) {
            animationGenerator = new ScoreAnimationGenerator();
        }
        return animationGenerator;
    }

    private ScoreAnimationGenerator() {

    }

    public void setMatrixContainer(MatrixContainer matrixContainer) {
        this.matrixContainer = matrixContainer;
    }

    /**
     * Puts the label a third of a button width inside the right edge of the last button. In the
     * last column (j equals matrix size minus one) it goes a third of a width to the left of the
     * button instead. Example: leftMargin 100 and width 90 give 100 + 90 - 30 = 160, or 100 - 30 =
     * 70 in the last column.
     */
    private int calculateLeftMargin(List<GameButton> buttons) {
        GameButton lastButton = getLastButton(buttons);
        // Only reached from generate after its null check, so lastButton is non-null here. The
        // cast requires the button to sit in a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lastButton.getLayoutParams();
        int leftMargin;
        if (lastButton.getJ() != GameWorld.getInstance().getGame().getMatrixSize() - 1) {
            leftMargin = layoutParams.leftMargin + layoutParams.width - layoutParams.width / 3;
        } else {
            leftMargin = layoutParams.leftMargin - layoutParams.width / 3;
        }
        return leftMargin;
    }

    /**
     * A top-row button gets a 30-pixel offset so the label clears the grid's top edge as it drifts
     * down; other rows get 10.
     */
    private int calculateTopMargin(List<GameButton> buttons) {
        GameButton lastButton = getLastButton(buttons);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lastButton.getLayoutParams();
        int topMargin;
        if (lastButton.getI() == 0) {
            topMargin = layoutParams.topMargin + 30;
        } else {
            topMargin = layoutParams.topMargin + 10;
        }
        return topMargin;
    }

    /**
     * Returns null for an empty list, which generate treats as "nothing to show".
     */
    private GameButton getLastButton(List<GameButton> buttons) {
        return !buttons.isEmpty() ? buttons.get(buttons.size() - 1) : null;

    }

    public void generate(List<GameButton> buttons) {
        GameButton lastButton = getLastButton(buttons);
        if (lastButton != null) {

            // Row index 0 is the top row, which flips the drift direction.
            int translationY = lastButton.getI() == 0 ? TRANSLATION_Y : -TRANSLATION_Y;
            TextView scoreTextView = new RalewayBoldTextView(MyApplication.getStaticContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            layoutParams.leftMargin = calculateLeftMargin(buttons);
            layoutParams.topMargin = calculateTopMargin(buttons);
            scoreTextView.setTextSize(22f);

            scoreTextView.bringToFront();
            scoreTextView.setLayoutParams(layoutParams);
            // The score depends only on how many buttons were selected; for example, four buttons
            // give getScore(4).
            scoreTextView.setText(String.format("+%d", ScorePointLoader.getInstance().getScore(buttons.size())));
            scoreTextView.setTextColor(ContextCompat.getColor(MyApplication.getStaticContext(), R.color.colorTurquaz));
            scoreTextView.setShadowLayer(1.5f, 1.5f, 1.5f, ContextCompat.getColor(MyApplication.getStaticContext(), R.color.colorOrange));

            AnimatorSet animatorSet = new AnimatorSet();
            // With a single value, each ObjectAnimator runs from the property's current value, so
            // the label moves from 0 to translationY and fades from its current alpha to 0.
            ObjectAnimator moveAnimation = ObjectAnimator.ofFloat(scoreTextView, "translationY", translationY);
            moveAnimation.setDuration(Anims.MOVE_AND_FADE_DURATION);
            ObjectAnimator fadeOutAnimation = ObjectAnimator.ofFloat(scoreTextView, "alpha", 0f);
            fadeOutAnimation.setDuration(Anims.MOVE_AND_FADE_DURATION);
            animatorSet.playTogether(moveAnimation, fadeOutAnimation);
            // MoveAndFadeOutListener receives the label so it can act on the view when the set
            // ends.
            animatorSet.addListener(new MoveAndFadeOutListener(scoreTextView));
            animatorSet.start();
            // The label is attached after start() is called; the animation only advances on later
            // frames, so it plays on the attached view.
            matrixContainer.addView(scoreTextView);

        }


    }
}
