/*
 * Tests two board behaviours through the real views. The shuffle icon reorders the letters, and a
 * later shuffle, even after the board is left and reopened, leaves that order unchanged. An
 * automatic hint spells its word out letter by letter in the selection and stops at a touch.
 * board() reads the letters shown and also checks them against GameWorld's current node, and
 * selected() reads the txtSelectedChars text view.
 */
package com.telrelia.treeofwords;

import static org.junit.Assert.*;

import android.view.*;
import android.widget.TextView;

import com.telrelia.treeofwords.activity.*;
import com.telrelia.treeofwords.core.GameWorld;

import java.util.*;

import org.junit.Test;

public class ShuffleHintTest extends AppTestBase {

    @Test
    public void shuffleOnceARoundAndNoHintAfterTheFirstGames() {
        MainActivity activity = startRegistered(10, 20);
        GameFragment fragment = openBoard(activity);
        String before = board(fragment);
        // Forty 50 ms pauses, two seconds in all, with the selection empty each time: in this
        // start no hint is played.
        for (int k = 0; k < 40; k++) {
            pause(50);
            assertEquals("", selected(activity));
        }
        shuffle(activity);
        String after = board(fragment);
        assertNotEquals(before, after);
        // Sorting both strings' character codes shows that the shuffle only reordered the same
        // letters; for example, "ABC" and "CAB" both give [65, 66, 67].
        assertEquals(before.chars().sorted().boxed().toList(), after.chars().sorted().boxed().toList());
        // Neither a second shuffle nor one after leaving and reopening the board may change the
        // order again.
        shuffle(activity);
        assertEquals(after, board(fragment));
        activity.onBackPressed();
        pause(100);
        fragment = openBoard(activity);
        shuffle(activity);
        assertEquals(after, board(fragment));
    }

    @Test
    public void hintInTheFirstGamesUntilATouch() {
        MainActivity activity = startRegistered(0, 20);
        openBoard(activity);
        // The hint is the word, a hyphen, then its cells, so cutting from the first hyphen keeps
        // only the word; "CAT-0,0;0,1;0,2;" gives "CAT".
        String word = GameWorld.getInstance().getGame().getHint().replaceAll("-.*", "");
        // seen starts with the empty selection and adds a value only when it differs from the last
        // one recorded, so it ends as the sequence of selections the hint showed.
        List<String> seen = new ArrayList<>(List.of(""));
        waitFor("the hint word", () -> {
            if (!seen.get(seen.size() - 1).equals(selected(activity))) {
                seen.add(selected(activity));
            }
            return selected(activity).equals(word);
        });
        // Every prefix from empty to the whole word must appear in order, so the hint adds exactly
        // one letter at a time.
        for (int k = 0; k <= word.length(); k++) {
            assertEquals(word.substring(0, k), seen.get(k));
        }
        waitFor("the hint cleared", () -> selected(activity).isEmpty());
        // in the next game it plays again, and a touch stops it
        activity.onBackPressed();
        pause(100);
        GameFragment fragment = openBoard(activity);
        waitFor("the hint", () -> !selected(activity).isEmpty());
        // A touch-down on the board must clear the hint at once, and the selection must still be
        // empty 2.5 seconds later.
        touch(fragment.getView().findViewById(R.id.game_matrix), MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals("", selected(activity));
        pause(2500);
        assertEquals("", selected(activity));
    }

    private static String selected(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtSelectedChars)).getText().toString();
    }

    private static void shuffle(MainActivity activity) {
        View icon = activity.findViewById(R.id.game_activity_shuffle_icon);
        icon.performClick();
        // A shuffle dims the icon to alpha 0.3.
        assertEquals(0.3f, icon.getAlpha(), 0.001);
    }

    /** The buttons' letters, GameWorld's current node. */
    private static String board(GameFragment fragment) {
        String shown = String.join("", texts(fragment.getView().findViewById(R.id.game_matrix)));
        assertEquals(String.join("", Arrays.stream(GameWorld.getInstance().getCurrentNode().getMatrix()).map(String::new).toList()), shown);
        return shown;
    }
}
