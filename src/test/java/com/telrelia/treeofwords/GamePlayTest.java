package com.telrelia.treeofwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrelia.treeofwords.activity.GameFragment;
import com.telrelia.treeofwords.activity.MainActivity;
import com.telrelia.treeofwords.core.GameWorld;
import com.telrelia.treeofwords.model.Game;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GamePlayTest extends AppTestBase {

    @Test
    public void aWordOfTheLanguageScoresAndNewLettersFallIn() {
        MainActivity activity = startRegistered(10, 20);
        GameFragment fragment = openBoard(activity);
        Game game = GameWorld.getInstance().getGame();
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
            assertEquals(-1, new String(row).indexOf(' '));
        }
    }
}
