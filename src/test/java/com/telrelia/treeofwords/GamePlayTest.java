/*
 * Two board tests. One plays the round's hint word and checks the selection, the score label and
 * text, a refilled board, and a single countdown across pause and resume. The other drags an
 * unknown word and checks that selection takes adjacent cells only, that the three cells shake,
 * and that nothing is scored or sent.
 */
package com.telrelia.treeofwords;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.text.*;
import android.view.*;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.telrelia.treeofwords.activity.*;
import com.telrelia.treeofwords.core.GameWorld;
import com.telrelia.treeofwords.model.*;
import com.telrelia.treeofwords.model.entity.Keyword;
import com.telrelia.treeofwords.util.*;

import java.util.*;

import org.junit.Test;

public class GamePlayTest extends AppTestBase {

    @Test
    public void aWordOfTheLanguageScoresAndNewLettersFallIn() throws Exception {
        MainActivity activity = startRegistered(10, 20);
        GameFragment fragment = openBoard(activity);
        Game game = GameWorld.getInstance().getGame();
        // The hint reads like "CAT-0,0;0,1;1,1;": the word, then '-', then the cells to drag.
        String hint = game.getHint();
        final List<String> labels = new ArrayList<>();
        ((ViewGroup) activity.findViewById(R.id.game_matrix)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                labels.add(((TextView) child).getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        drag(fragment, hint.substring(hint.indexOf('-') + 1));
        assertEquals(hint.substring(0, hint.indexOf('-')), ((TextView) activity.findViewById(R.id.txtSelectedChars)).getText().toString());
        waitFor("the score", () -> game.getScore() > 0);
        assertTrue(labels.contains("+" + game.getScore()));
        waitFor("the score on screen", () -> texts(fragment.getView()).contains("Score " + game.getScore()));
        for (char[] row : GameWorld.getInstance().getCurrentNode().getMatrix()) {
            // No blank cell is left: new letters filled the word's cells.
            assertEquals(-1, new String(row).indexOf(' '));
        }
        // the countdown runs only while the board is shown, once
        pause(800);
        controller.pause();
        // While paused, none of the fragment's runnables stays queued.
        assertEquals(0, queued(fragment));
        controller.resume().pause().resume();
        // Resume, pause and resume again leaves exactly one queued, so a second resume doesn't
        // stack a second countdown.
        assertEquals(1, queued(fragment));
    }

    @Test
    public void unknownWordShakesAndDragTakesAdjacentLettersOnly() throws Exception {
        MainActivity activity = startRegistered(10, 15);
        GameFragment fragment = openBoard(activity);
        Game game = GameWorld.getInstance().getGame();
        Node node = GameWorld.getInstance().getCurrentNode();
        char[][] m = node.getMatrix();
        StringBuffer sent = new StringBuffer();
        var queue = Vol.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(Vol.getInstance(activity))).addRequestEventListener((q, e) -> sent.append(q.getUrl()));
        String lang = LanguageLoader.getInstance(activity).getCurrentLanguage().getId().toString();
        int r = 0;
        // Takes the first row whose first three letters aren't a keyword of the current language;
        // if none of the five rows qualified, m[5] would throw.
        while (Keyword.count(Keyword.class, "language = ? AND key = ?", new String[] {lang, new String(m[r], 0, 3)}) > 0) {
            r++;
        }
        List<String> shown = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.txtSelectedChars)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        // columns 0, 2 (not adjacent), 1, 2, back onto 1, 2, release
        drag(fragment, String.format("%1$d,0;%1$d,2;%1$d,1;%1$d,2;%1$d,1;%1$d,2", r));
        String a = new String(m[r], 0, 1), ab = new String(m[r], 0, 2), w = new String(m[r], 0, 3);
        // Down on column 0 gives a, and the jump to column 2 is refused, so a again. Columns 1 and
        // 2 give ab and w, and going back onto 1 drops to ab. Column 2 gives w once more, and the
        // release clears the text.
        assertEquals(List.of(a, a, ab, w, ab, w, ""), shown);
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                assertEquals(i == r && j < 3, !shadowOf(fragment.getButtons()[i][j]).getAnimations().isEmpty());
            }
        }
        pause(500);
        // Half a second would let a play request go out; none did.
        assertEquals(-1, sent.indexOf("/userPlays"));
        assertEquals(0, game.getScore());
        assertSame(node, GameWorld.getInstance().getCurrentNode());
    }
}
