/*
 * Square, non-interactive letter tile for the game grid. It stores a character, the i and j values
 * and a dead flag, and switches between the normal, selected and wrong-answer looks. Text size is
 * chosen by device class, and the drawables come from resources.
 */
package com.telrelia.treeofwords.component;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.telrelia.treeofwords.R;
import com.telrelia.treeofwords.util.FontCache;
import com.telrelia.treeofwords.util.Util;

public class GameButton extends AppCompatButton {
    private Character character;
    private int i,j;
    private boolean dead = false;
    private boolean selected;
    /**
     * Kept from the constructor because init and the look-changing methods all load colors and
     * drawables from it. It is assigned before init runs.
     */
    private Context context;

    public GameButton(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public GameButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public GameButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        // A non-clickable view does not consume touches, so taps fall through to the parent.
        setClickable(false);
        setFocusable(false);
        setPadding(4,4,4,4);

        // Text size in sp depends on the device: 40 on 10-inch tablets, 35 on 7-inch tablets and
        // 25 elsewhere.
        if(Util.is10InchTablet()) {
            setTextSize(40);
        } else if(Util.is7InchTablet()) {
            setTextSize(35);
        } else {
            setTextSize(25);
        }

        setBackgroundNone();
        setGravity(Gravity.CENTER);
        setTypeface(FontCache.get("raleway_bold.ttf", context));
        setTextColor(ContextCompat.getColor(context, android.R.color.black));
    }

    /**
     * Restores the normal background and black text, undoing the white text that select sets; both
     * init and removeSelection use it.
     */
    private void setBackgroundNone() {
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.game_button));
        setTextColor(ContextCompat.getColor(context, android.R.color.black));
    }

    public void removeSelection() {
        selected = false;
        setBackgroundNone();
    }

    public void select() {
        selected = true;
        setTextColor(ContextCompat.getColor(context, android.R.color.white));
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.game_button_selected));
    }

    /**
     * Shows the wrong-answer background while shaking, and the end listener calls removeSelection
     * to go back to the normal look.
     */
    public void startShakingAnimation() {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.shaking);
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.game_button_wrong_background));
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                removeSelection();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        startAnimation(anim);
    }

    // Keeps the button square
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the width measured by the superclass for both sides and ignores the height, so a
        // 120 px wide cell becomes 120 × 120.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size  = getMeasuredWidth();
        setMeasuredDimension(size, size);
    }

    public Character getCharacter() {
        return character;
    }

    /**
     * The character must be non-null, since charValue is called to build the one-letter label.
     */
    public void setCharacter(Character character) {
        this.character = character;
        setText("" + character.charValue());
    }

    public boolean isDead() {
        return dead;
    }

    public void setDead(boolean dead) {
        this.dead = dead;
    }

    public int getI() {
        return i;
    }

    public void setI(int i) {
        this.i = i;
    }

    public int getJ() {
        return j;
    }

    public void setJ(int j) {
        this.j = j;
    }
}
