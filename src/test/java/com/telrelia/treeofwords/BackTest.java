/*
 * One test leaves the board and the leaderboard twice each, once by the screen's back control and
 * once by the back key, and expects the menu after each exit. A back on the menu itself must
 * finish the activity.
 */
package com.telrelia.treeofwords;

import static org.junit.Assert.*;

import com.telrelia.treeofwords.activity.MainActivity;
import com.telrelia.treeofwords.fragment.MainFragment;
import com.telrelia.treeofwords.fragment.MainScoreBoardFragment;

import org.junit.Test;

public class BackTest extends AppTestBase {

    private static void assertMenu(MainActivity activity) {
        waitFor("the menu", () -> currentFragment(activity) instanceof MainFragment);
        // The menu showing is not enough: back on a sub-screen must not also finish the activity.
        assertFalse(activity.isFinishing());
    }

    private static void openLeaderboard(MainActivity activity) {
        activity.findViewById(R.id.achievement_container).performClick();
        waitFor("the leaderboard", () -> currentFragment(activity) instanceof MainScoreBoardFragment);
    }

    @Test
    public void backControlAndBackKeyReturnToTheMenuAndBackOnTheMenuFinishes() {
        // 20 s gives the walk time before the round's closing seconds take the board away.
        MainActivity activity = startRegistered(10, 20);
        openBoard(activity);
        activity.findViewById(R.id.game_activity_back_text_view).performClick();
        assertMenu(activity);
        openBoard(activity);
        activity.onBackPressed();
        assertMenu(activity);
        openLeaderboard(activity);
        activity.findViewById(R.id.score_board_back_text_view).performClick();
        assertMenu(activity);
        openLeaderboard(activity);
        activity.onBackPressed();
        assertMenu(activity);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
