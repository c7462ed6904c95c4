/*
 * One test of what a restart keeps. stop ends the activity and clears every message of GameWorld's
 * handler. restart runs the Application's onTerminate and onCreate before starting MainActivity.
 * Within the same round, the round id, the used shuffle and the board at depth 2 come back. Once
 * the round has ended, a new round starts unshuffled from its own first board.
 */
package com.telrelia.treeofwords;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Handler;

import com.telrelia.treeofwords.activity.*;
import com.telrelia.treeofwords.core.GameWorld;
import com.telrelia.treeofwords.model.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ResumeTest extends AppTestBase {

    /** The process ends: nothing of the app runs on. */
    private void stop() throws Exception {
        controller.pause().stop().destroy();
        Field handler = GameWorld.class.getDeclaredField("handler");
        handler.setAccessible(true);
        ((Handler) handler.get(GameWorld.getInstance())).removeCallbacksAndMessages(null);
    }

    /** A new process: the application (singletons dropped), then MainActivity. */
    private Game restart() {
        Application app = RuntimeEnvironment.getApplication();
        app.onTerminate();
        app.onCreate();
        startApp();
        waitFor("the round", () -> GameWorld.getInstance().getGame() != null);
        return GameWorld.getInstance().getGame();
    }

    private static void assertBoard(Node expected) {
        Node node = GameWorld.getInstance().getCurrentNode();
        assertTrue(Arrays.deepEquals(expected.getMatrix(), node.getMatrix()));
        assertEquals(expected.getDepth(), node.getDepth());
    }

    @Test
    public void aRestartInTheSameRoundBringsBackBoardAndShuffleButNotInTheNext() throws Exception {
        MainActivity a = startRegistered(10, 20);
        GameFragment board = openBoard(a);
        Game game = GameWorld.getInstance().getGame();
        drag(board, game.getHint().substring(game.getHint().indexOf('-') + 1));
        waitFor("the board after the word", () -> GameWorld.getInstance().getCurrentNode().getDepth() == 1);
        a.findViewById(R.id.game_activity_shuffle_icon).performClick();
        assertTrue(game.isShuffleUsed());
        Node reached = GameWorld.getInstance().getCurrentNode();
        // The word took the board to depth 1, and the shuffle took it to 2.
        assertEquals(2, reached.getDepth());

        stop();
        Game again = restart();
        assertEquals(game.getId(), again.getId());
        assertTrue(again.isShuffleUsed());
        assertBoard(reached);

        stop();
        // getLeftTime is the round's end; 500 ms past it, the round is over.
        waitFor("the next round", () -> System.currentTimeMillis() > game.getLeftTime() + 500);
        Game next = restart();
        assertNotEquals(game.getId(), next.getId());
        assertFalse(next.isShuffleUsed());
        assertBoard(next.getNode());
    }
}
