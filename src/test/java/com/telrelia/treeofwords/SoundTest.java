/*
 * Tests the sound setting from the menu to the game screen. The toggle must change both the label
 * and the stored SOUND_KEY preference, and the choice must survive an activity restart. With sound
 * off a scoring play creates no MediaPlayer; after sound is turned on in the game, a play does.
 */
package com.telrelia.treeofwords;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.telrelia.treeofwords.activity.GameFragment;
import com.telrelia.treeofwords.core.GameWorld;
import com.telrelia.treeofwords.util.Constant;
import com.telrelia.treeofwords.util.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class SoundTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Checks the label and the stored preference together, so the view and SharedPreferences
     * cannot disagree.
     */
    private void assertSound(boolean on, int textViewId) {
        TextView view = controller.get().findViewById(textViewId);
        assertEquals(context.getString(on ? R.string.sound_on : R.string.sound_off), view.getText().toString());
        assertEquals(on, SharedPreferenceUtil.readBoolean(context, Constant.SOUND_KEY));
    }

    @Test
    public void theSoundControlTogglesIsKeptAcrossStartsAndGatesTheSounds() {
        List<MediaPlayer> players = new ArrayList<>();
        // Each source gets a 100 ms length, without which Robolectric's shadow player has no media
        // info for it, and every player created is collected in players.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        startRegistered(10, 20);
        int menuSound = R.id.main_fragment_sound_text_view;
        assertSound(true, menuSound);
        controller.get().findViewById(menuSound).performClick();
        assertSound(false, menuSound);
        controller.pause().stop().destroy();
        startApp();
        assertSound(false, menuSound);

        GameFragment fragment = openBoard(controller.get());
        int gameSound = R.id.game_activity_sound_text_view;
        assertSound(false, gameSound);
        String hint = GameWorld.getInstance().getGame().getHint();
        // The cells after the hyphen in the hint trace a known word, so the score rises above
        // zero; players must still be empty because sound is off.
        drag(fragment, hint.substring(hint.indexOf('-') + 1));
        waitFor("the score", () -> GameWorld.getInstance().getGame().getScore() > 0);
        assertTrue(players.isEmpty());
        controller.get().findViewById(gameSound).performClick();
        assertSound(true, gameSound);
        // Dragging cell 0,0 is repeated on every check until a player has been created.
        waitFor("the sound of an unknown word", () -> {
            drag(fragment, "0,0");
            return !players.isEmpty();
        });
    }
}
