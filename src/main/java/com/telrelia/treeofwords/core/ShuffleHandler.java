/*
 * Builds a random rearrangement of the current board's letters; start shows it on the fragment's
 * buttons and makes it the new current node. fetch may run ahead of start so a shuffle is ready,
 * and start computes one itself when none is waiting. start discards the shuffle after use, so the
 * next start shuffles afresh. The shuffling flag stays up for the length of the fade-in.
 */
package com.telrelia.treeofwords.core;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;

import com.telrelia.treeofwords.activity.GameFragment;
import com.telrelia.treeofwords.component.GameButton;
import com.telrelia.treeofwords.model.Node;
import com.telrelia.treeofwords.util.Anims;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rearranges the letters of the board the player has reached.
 */
public class ShuffleHandler {

    private char[][] shuffledMatrix;

    private volatile boolean shuffling = false;

    /**
     * Prepares the shuffle of the board as it now stands.
     */
    public void fetch() {
        Node node = GameWorld.getInstance().getCurrentNode();
        if (node == null || node.getMatrix() == null) {
            shuffledMatrix = null;
            return;
        }
        char[][] matrix = node.getMatrix();
        // Letters are gathered row by row and poured back into the same row lengths, so a 3 by 3
        // board keeps its nine letters, only in new places.
        List<Character> letters = new ArrayList<>();
        for (char[] row : matrix) {
            for (char letter : row) {
                letters.add(letter);
            }
        }
        Collections.shuffle(letters);
        shuffledMatrix = new char[matrix.length][];
        for (int i = 0, k = 0; i < matrix.length; i++) {
            shuffledMatrix[i] = new char[matrix[i].length];
            for (int j = 0; j < matrix[i].length; j++) {
                shuffledMatrix[i][j] = letters.get(k++);
            }
        }
    }

    /**
     * The buttons show the shuffled board, which becomes the current node; touches wait until the
     * buttons have faded in.
     */
    public void start(GameFragment gameFragment) {
        if (shuffledMatrix == null) {
            fetch();
        }
        if (shuffledMatrix == null) {
            return;
        }
        shuffling = true;
        GameButton[][] buttons = gameFragment.getButtons();
        for (int i = 0; i < buttons.length; i++) {
            for (int j = 0; j < buttons[i].length; j++) {
                if (buttons[i][j] != null) {
                    buttons[i][j].setCharacter(shuffledMatrix[i][j]);
                    AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                    fadeIn.setDuration(Anims.FADE_OUT_DURATION);
                    buttons[i][j].startAnimation(fadeIn);
                }
            }
        }
        // The shuffled board becomes a node one level deeper than the one it replaces, with no
        // last key.
        GameWorld.getInstance().setCurrentNode(shuffledMatrix, null);
        shuffledMatrix = null;
        // The delay equals the fade's duration and runs on the main looper, so isShuffling turns
        // false as the fade-in ends.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                shuffling = false;
            }
        }, Anims.FADE_OUT_DURATION);
    }

    public boolean isShuffling() {
        return shuffling;
    }
}
