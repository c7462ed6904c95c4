/*
 * Plays a hint on the board; setHint, setGameButtons and setGameButtonList must be called before
 * start. start checks that the hint's cells spell its word and then schedules one step per letter
 * on a main-thread handler. Each step selects a button, adds it to the shared selection list and
 * tells the listener. A final step calls dismiss, which undoes all of that and cancels any steps
 * still pending.
 */
package com.telrelia.treeofwords.service;

import android.os.Handler;
import android.os.Looper;

import com.telrelia.treeofwords.MyApplication;
import com.telrelia.treeofwords.component.GameButton;
import com.telrelia.treeofwords.component.MatrixContainer;
import com.telrelia.treeofwords.util.Constant;
import com.telrelia.treeofwords.util.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * In a player's first games, selects the round's hint word on the board letter by letter, then
 * clears it.
 */
public class HintAnimationCreator {

    private static final int HINT_GAME_COUNT = 3;

    private static final long STEP_DURATION = 400;

    private MatrixContainer container;

    private List<GameButton> gameButtonList;

    private GameButton[][] gameButtons;

    private String hint;

    private HintListener hintListener;

    private boolean running = false;

    private final List<GameButton> hintButtons = new ArrayList<>();

    private Handler handler = new Handler(Looper.getMainLooper());

    public boolean isShowHint() {
        // Counts from 0 to 3 show the hint, so the first four values of LOGIN_GAME_COUNT qualify.
        return SharedPreferenceUtil.readInteger(MyApplication.getStaticContext(), Constant.LOGIN_GAME_COUNT, 0) <= HINT_GAME_COUNT;
    }

    /**
     * Starts when the hint's cells, as "WORD-i,j;i,j;...", still spell its word on the board.
     */
    public void start() {
        if (hint == null || gameButtons == null || hint.indexOf('-') == -1) {
            return;
        }
        // For "CAT-0,0;0,1;1,1" the word is CAT and the cells are 0,0 then 0,1 then 1,1.
        String word = hint.substring(0, hint.indexOf('-'));
        String[] cells = hint.substring(hint.indexOf('-') + 1).split(";");
        hintButtons.clear();
        // Cells beyond the word's length, and letters beyond the last cell, are ignored. Each cell
        // must be "row,column" within gameButtons, or parseInt or the array index throws.
        for (int k = 0; k < cells.length && k < word.length(); k++) {
            String[] cell = cells[k].split(",");
            GameButton button = gameButtons[Integer.parseInt(cell[0])][Integer.parseInt(cell[1])];
            if (button == null || button.getCharacter() == null || button.getCharacter() != word.charAt(k)) {
                // A mismatch returns before running is set, so nothing is scheduled and dismiss
                // does nothing.
                return;
            }
            hintButtons.add(button);
        }
        running = true;
        // The loop runs one step past the last letter: for three letters, the selections fire at
        // 400, 800 and 1200 ms and dismiss fires at 1600 ms.
        for (int k = 0; k <= hintButtons.size(); k++) {
            final int step = k;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (step < hintButtons.size()) {
                        hintButtons.get(step).select();
                        gameButtonList.add(hintButtons.get(step));
                        notifyListener();
                    } else {
                        dismiss();
                    }
                }
            }, STEP_DURATION * (k + 1));
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Stops the hint and clears what it selected.
     */
    public void dismiss() {
        if (!running) {
            return;
        }
        running = false;
        // The handler belongs to this instance, so clearing all its callbacks cancels only this
        // hint's pending steps.
        handler.removeCallbacksAndMessages(null);
        for (GameButton button : hintButtons) {
            button.removeSelection();
        }
        // Only the hint's buttons leave the shared list; selections made elsewhere stay.
        gameButtonList.removeAll(hintButtons);
        hintButtons.clear();
        notifyListener();
    }

    private void notifyListener() {
        if (hintListener != null) {
            hintListener.updateSelectedButtons();
        }
    }

    public void setContainer(MatrixContainer container) {
        this.container = container;
    }

    public void setGameButtonList(List<GameButton> gameButtonList) {
        this.gameButtonList = gameButtonList;
    }

    public void setGameButtons(GameButton[][] gameButtons) {
        this.gameButtons = gameButtons;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setHintListener(HintListener hintListener) {
        this.hintListener = hintListener;
    }

    public interface HintListener {
        void updateSelectedButtons();
    }
}
