/*
 * Tests the first start. Before any activity runs, the database holds two languages and 25 + 29
 * letters, and English is the current language. The menu then shows the round countdown, the title
 * in the cached futurab.ttf font, its main texts, and only the English strip in white. A second
 * test runs with the tr qualifier and expects Turkish to be selected.
 */
package com.telrelia.treeofwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.orm.SugarRecord;
import com.telrelia.treeofwords.activity.MainActivity;
import com.telrelia.treeofwords.model.entity.Language;
import com.telrelia.treeofwords.model.entity.Letter;
import com.telrelia.treeofwords.util.FontCache;
import com.telrelia.treeofwords.util.LanguageLoader;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartSeedsLanguagesAndShowsTheMenuWithTheRoundCountdown() throws Exception {
        assertEquals(2, SugarRecord.count(Language.class));
        assertEquals(25 + 29, SugarRecord.count(Letter.class));
        assertEquals("EN", LanguageLoader.getInstance(null).getCurrentLanguage().getCode());
        MainActivity activity = startApp();
        TextView countdown = activity.findViewById(R.id.remaining_time_text_view_main);
        // The countdown must read either "Time left N s" or "New round in N s".
        waitFor("the countdown", () -> countdown.getText().toString().matches("(Time left|New round in) \\d+ s"));
        assertEquals(1, queued(currentFragment(activity)));
        // assertSame requires the very Typeface instance held by FontCache, not an equal new one.
        assertSame(FontCache.get("futurab.ttf", activity), ((TextView) activity.findViewById(R.id.title_main)).getTypeface());
        List<String> texts = texts(activity.findViewById(android.R.id.content));
        assertTrue(texts.containsAll(List.of("Tree of Words", "Start Game", "Leaderboard", "Sound on", "English", "Türkçe")));
        int white = ContextCompat.getColor(activity, R.color.colorWhite);
        // The selected language's strip is white and the other is not.
        assertEquals(white, LanguageTest.strip(activity, "English").getCurrentTextColor());
        assertTrue(white != LanguageTest.strip(activity, "Türkçe").getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = "tr")
    public void theDevicesLanguageIsSelected() {
        assertEquals("TR", LanguageLoader.getInstance(null).getCurrentLanguage().getCode());
    }
}
