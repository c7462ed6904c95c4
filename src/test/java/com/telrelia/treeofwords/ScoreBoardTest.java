/*
 * Tests MainScoreBoardFragment as the leaderboard opened from the menu and as the scoreboard at a
 * round's end, plus the interstitial shown after finished games. resultBoard builds the fragment
 * with FROM_GAME_FRAGMENT_KEY set, as the end of a round would. leaderboard goes back to the menu
 * and taps the achievements entry. rows reads the list's player ids while checking the countdown's
 * visibility and each row's look. Network steps talk to the game and score servers directly, so
 * the app's list can be compared with theirs.
 */
package com.telrelia.treeofwords;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.orm.SugarRecord;
import com.telrelia.treeofwords.activity.*;
import com.telrelia.treeofwords.core.*;
import com.telrelia.treeofwords.fragment.MainFragment;
import com.telrelia.treeofwords.fragment.MainScoreBoardFragment;
import com.telrelia.treeofwords.model.*;
import com.telrelia.treeofwords.util.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ScoreBoardTest extends AppTestBase {

    @Test
    public void leaderboardShowsTheServersListOrNoConnection() throws Exception {
        MainActivity activity = startRegistered(10, 15);
        Game game = GameWorld.getInstance().getGame();
        // The greedy ".*-" drops everything up to the last '-', leaving the hint's cell path.
        drag(openBoard(activity), game.getHint().replaceAll(".*-", ""));
        waitFor("the play", () -> game.getScore() > 0);
        // two more players play the same word, so that an odd row is another player's
        String word = game.getScoreDTOList().get(game.getRank() - 1).getMaxKey();
        for (String name : List.of("alice", "bob")) {
            String uid = new JSONObject(new String(new URL(Constant.BASE_URL + "/user/register?name=" + name)
                    .openStream().readAllBytes())).getString("uniqueId");
            // setDoOutput makes HttpURLConnection send a POST. The JSON body carries the word, the
            // new user's id and the round's id.
            HttpURLConnection play = (HttpURLConnection) new URL(Constant.BASE_URL + "/userPlays").openConnection();
            play.setDoOutput(true);
            play.getOutputStream().write(new JSONObject().put("key", word)
                    .put("user", new JSONObject().put("uniqueId", uid)).put("game", new JSONObject().put("id", game.getId()))
                    .toString().getBytes());
            assertEquals(200, play.getResponseCode());
        }
        MainScoreBoardFragment board = leaderboard(activity);
        waitFor("the list", () -> !rows(board, false).isEmpty());
        // The score server's list for EN, fetched directly; the app's rows must match it in order.
        JSONArray json = new JSONArray(new String(new URL("http://www.scoreserver.example:8080/score/list?code=EN")
                .openStream().readAllBytes()));
        List<String> server = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            server.add(json.getJSONObject(i).getString("userUniqueId"));
        }
        // At least the player and the two others.
        assertTrue(server.size() >= 3);
        assertEquals(server, rows(board, false));
        // Opened from the menu, the board queues no runnable of its own.
        assertEquals(0, queued(board));
        // a language code the server doesn't know: 404
        SugarRecord.executeQuery("UPDATE LANGUAGE SET CODE = 'XX' WHERE SELECTED = 1");
        MainScoreBoardFragment failed = leaderboard(activity);
        waitFor("the no-connection text", () -> texts(failed.getView()).contains("No connection"));
        assertTrue(rows(failed, false).isEmpty());
    }

    @Test
    public void roundEndShowsItsScoreboardThenTheNextRound() throws Exception {
        // 11 s left means the round soon enters its last ten seconds, when the game screen gives
        // way to the scoreboard.
        MainActivity activity = startRegistered(10, 11);
        GameFragment fragment = openBoard(activity);
        Game game = GameWorld.getInstance().getGame();
        waitFor("the round's scoreboard", () -> currentFragment(activity) instanceof MainScoreBoardFragment);
        assertTrue(game.getLeftTime() - System.currentTimeMillis() < 10000);
        MainScoreBoardFragment board = (MainScoreBoardFragment) currentFragment(activity);
        assertTrue(board.getArguments().getBoolean(MainScoreBoardFragment.FROM_GAME_FRAGMENT_KEY));
        // The round's scoreboard lists the game's own score list, in order, with the countdown
        // shown.
        assertEquals(game.getScoreDTOList().stream().map(ScoreDTO::getUserUniqueId).toList(), rows(board, true));
        assertEquals(1, queued(board));
        // A new GameFragment instance, not the old one, marks the next round's board.
        waitFor("the next round's board", () -> currentFragment(activity) instanceof GameFragment
                && currentFragment(activity) != fragment);
        assertNotEquals(game.getId(), GameWorld.getInstance().getGame().getId());
    }

    @Test
    public void aFailedFetchAfterTheRoundsScoreboardIsLeftKeepsTheMenu() throws Exception {
        MainActivity activity = startRegistered(10, 12);
        // The scoreboard's request gets no answer until the steps return, and by then the player
        // has gone back.
        offline(() -> {
            // the next round is there: the scoreboard asks for it, and the player leaves first
            activity.setFragment(resultBoard());
            shadowOf(Looper.getMainLooper()).idle();
            activity.onBackPressed();
        });
        // A second lets the failure come back; the menu must stay.
        pause(1000);
        assertTrue(currentFragment(activity) instanceof MainFragment);
    }

    @Test
    public void interstitialEveryThirdFinishedGame() {
        MainActivity activity = startRegistered(10, 0);
        // Polls until the properties are loaded and the interval reads 3.
        waitFor("the properties", () -> GameProperties.getInstance().getInteger("PROP_INTERTSTITIAL") == 3);
        // Stored end counts are 0 and 2: with 2 the scoreboard shows the interstitial, with 0 it
        // doesn't.
        for (int count : new int[] {0, 2}) {
            SharedPreferenceUtil.saveInteger(activity, Constant.END_GAME_COUNT_KEY, count);
            activity.setFragment(resultBoard());
            pause(100);
            var dialog = ShadowDialog.getLatestDialog();
            assertEquals(count == 2, dialog != null && texts(dialog.getWindow().getDecorView()).contains("Interstitial ad"));
        }
    }

    private static MainScoreBoardFragment resultBoard() {
        Bundle arguments = new Bundle();
        arguments.putBoolean(MainScoreBoardFragment.FROM_GAME_FRAGMENT_KEY, true);
        MainScoreBoardFragment board = new MainScoreBoardFragment();
        board.setArguments(arguments);
        return board;
    }

    private static MainScoreBoardFragment leaderboard(MainActivity activity) {
        // Back leaves whatever screen is showing for the menu; each 100 ms pause lets a fragment
        // swap run.
        activity.onBackPressed();
        pause(100);
        activity.findViewById(R.id.achievement_container).performClick();
        pause(100);
        return (MainScoreBoardFragment) currentFragment(activity);
    }

    /** The rows' players; the player's row, only it, is orange; no row fades its name or score. */
    private static List<String> rows(MainScoreBoardFragment board, boolean countdown) {
        assertEquals(countdown, board.getView().findViewById(R.id.score_board_txt_remaining_time).isShown());
        ListView list = board.getView().findViewById(R.id.score_board_list_view);
        String player = SharedPreferenceUtil.readString(list.getContext(), Constant.USER_NAME_UUID_KEY);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(((ScoreDTO) list.getItemAtPosition(i)).getUserUniqueId());
            View row = list.getAdapter().getView(i, null, list);
            View band = row.findViewById(R.id.row_score_board_container);
            // getCreatedFromResId is Robolectric's record of the drawable's resource id; only the
            // player's row may carry the orange one.
            assertEquals(player.equals(rows.get(i)), shadowOf(band.getBackground()).getCreatedFromResId() == R.drawable.row_score_board_orange);
            for (int id : new int[] {R.id.row_score_board_name_text_view, R.id.row_score_board_score_text_view}) {
                // Climbs from each text view through every parent up to the root, all of which
                // must be fully opaque.
                for (View view = row.findViewById(id); view != null; view = (View) view.getParent()) {
                    assertEquals(1f, view.getAlpha(), 0f);
                }
            }
        }
        assertTrue(rows.isEmpty() || rows.contains(player));
        return rows;
    }
}
