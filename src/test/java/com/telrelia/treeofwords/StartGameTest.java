/*
 * Tests the Start button in five situations. The first tap downloads the English word list with a
 * progress counter and stores each word once. A tap in the last seconds of a round only shows the
 * remaining time in a toast. A language switch during the download lets it finish. A tap as the
 * menu's poll falls due opens the round once, and a tap with no round loaded shows the
 * no-connection toast. total() takes the expected word count from the server's first EN keywords
 * page.
 */
package com.telrelia.treeofwords;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.orm.SugarRecord;
import com.telrelia.treeofwords.activity.*;
import com.telrelia.treeofwords.core.GameWorld;
import com.telrelia.treeofwords.fragment.MainFragment;
import com.telrelia.treeofwords.model.Game;
import com.telrelia.treeofwords.model.entity.Keyword;
import com.telrelia.treeofwords.util.Constant;
import com.telrelia.treeofwords.util.LanguageLoader;
import com.telrelia.treeofwords.util.SharedPreferenceUtil;

import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class StartGameTest extends AppTestBase {

    @Test
    public void firstStartDownloadsTheWordsOnceThenUnderTenSecondsOnlyTellsTheWait() throws Exception {
        MainActivity a = startRegistered(10, 20);
        int total = total();
        View progress = a.findViewById(R.id.progress_keyword_container);
        TextView progressText = a.findViewById(R.id.progress_keyword_loading_text_view);
        Set<String> shown = new HashSet<>();
        // Sugar's database is reached through its private getSugarDataBase method; the open
        // transaction keeps page saves waiting, so the progress view stays up long enough for its
        // texts to be sampled.
        Method db = SugarRecord.class.getDeclaredMethod("getSugarDataBase");
        db.setAccessible(true);
        SQLiteDatabase database = (SQLiteDatabase) db.invoke(null);
        // held by the main thread: a page saved on another thread waits
        database.beginTransaction();
        try {
            a.findViewById(R.id.new_game_container).performClick();
            // The progress container must be visible right after the tap, before any page is
            // saved.
            assertEquals(View.VISIBLE, progress.getVisibility());
            waitFor("the board", () -> {
                if (progress.isShown()) shown.add(progressText.getText().toString());
                return currentFragment(a) instanceof GameFragment;
            });
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Some sampled progress text must end in "/" plus the total, for example "…/120" when
        // total is 120.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.endsWith("/" + total)));
        List<Keyword> rows = Keyword.findWithQuery(Keyword.class, "select * from Keyword where language = 1");
        assertEquals(total, rows.size());
        // Both the row count and the count of distinct keys equal total, so no word is stored
        // twice.
        assertEquals(total, rows.stream().map(Keyword::getKey).distinct().count());

        a.onBackPressed();
        Game game = GameWorld.getInstance().getGame();
        // Waits until fewer than nine seconds remain; the toast may be formatted with the whole
        // seconds just before or just after the tap (8700 ms gives 8), so both are accepted.
        waitFor("the last seconds", () -> game.getLeftTime() - System.currentTimeMillis() < 9000);
        long before = (game.getLeftTime() - System.currentTimeMillis()) / 1000;
        a.findViewById(R.id.new_game_container).performClick();
        long after = (game.getLeftTime() - System.currentTimeMillis()) / 1000;
        assertEquals(View.GONE, a.findViewById(R.id.progress_keyword_container).getVisibility());
        String p = LanguageTest.ui("EN", "REMAINING_TIME_TEXT"), toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.equals(Html.fromHtml(String.format(p, before)).toString())
                || toast.equals(Html.fromHtml(String.format(p, after)).toString()));
        // The menu stays after the toast, and the unchanged keyword count shows that no second
        // download ran.
        pause(600);
        assertTrue(currentFragment(a) instanceof MainFragment);
        assertEquals(total, Keyword.count(Keyword.class));
    }

    @Test
    public void aLanguageSwitchDuringTheDownloadLetsItFinish() throws Exception {
        MainActivity a = startRegistered(10, 20);
        int total = total();
        a.findViewById(R.id.new_game_container).performClick();
        // Türkçe is selected while the English pages are still being fetched.
        LanguageTest.strip(a, "Türkçe").performClick();
        waitFor("the English words", () -> Keyword.count(Keyword.class, "language = ?", new String[] {"1"}) == total);
        assertEquals("TR", LanguageLoader.getInstance(a).getCurrentLanguage().getCode());
        // the start goes on in the selected language
        waitFor("the Turkish round", () -> currentFragment(a) instanceof GameFragment);
    }

    @Test
    public void aTapAsThePollFallsDueOpensTheRoundOnce() {
        MainActivity a = startRegistered(10, 20);
        openBoard(a);
        a.onBackPressed();
        pause(100);
        // the menu's next poll is due when Start is tapped
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        openBoard(a);
        pause(600);
        // The stored LOGIN_GAME_COUNT must be exactly 12 after the two board openings; a round
        // opened twice by the tap would push it higher.
        assertEquals(12, SharedPreferenceUtil.readInteger(a, Constant.LOGIN_GAME_COUNT, 0));
    }

    /**
     * Reads totalElements from page 0 of the EN keywords, so the tests follow whatever list is
     * served.
     */
    private static int total() throws Exception {
        return new JSONObject(new String(new URL(Constant.BASE_URL + "/language/keywords?code=EN&page=0")
                .openStream().readAllBytes(), "UTF-8")).getInt("totalElements");
    }

    @Test
    public void startWithoutARoundShowsTheNoConnectionToast() throws Exception {
        MainActivity a = startApp();
        waitFor("the round", () -> GameWorld.getInstance().getGame() != null);
        // the round is asked for again: Start is tapped before the reply
        GameWorld.getInstance().changeGameLanguage();
        a.findViewById(R.id.new_game_container).performClick();
        // With no round to open, the tap shows the EN NO_CONNECTION text, keeps the progress
        // hidden and stays on the menu.
        assertEquals(LanguageTest.ui("EN", "NO_CONNECTION"), ShadowToast.getTextOfLatestToast().toString());
        assertEquals(View.GONE, a.findViewById(R.id.progress_keyword_container).getVisibility());
        assertTrue(currentFragment(a) instanceof MainFragment);
    }
}
