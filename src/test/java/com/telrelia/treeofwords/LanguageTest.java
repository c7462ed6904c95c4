/*
 * One test switches the app from English to Turkish with the menu's language strip. ui reads an
 * expected UI word from the server's data files, logic reads DecisionMaker's private gameLogic,
 * and strip finds a strip label by its text. Tapping the language already selected must change
 * nothing. Tapping the other must drop the round and the logic at once and switch the vowels. It
 * must then bring a Turkish round, Turkish menu texts and a rebuilt, recoloured strip.
 */
package com.telrelia.treeofwords;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.TextView;

import com.orm.SugarRecord;
import com.telrelia.treeofwords.activity.MainActivity;
import com.telrelia.treeofwords.core.DecisionMaker;
import com.telrelia.treeofwords.core.GameWorld;
import com.telrelia.treeofwords.model.Game;
import com.telrelia.treeofwords.model.entity.Language;
import com.telrelia.treeofwords.util.LanguageLoader;

import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.List;

import org.junit.Test;

public class LanguageTest extends AppTestBase {

    /** The server's UI word, from its data file. */
    static String ui(String code, String key) throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/server/data", code, "ui.txt"))) {
            // The first line starting "KEY=" gives the rest of that line; a missing key fails with
            // the key's name.
            if (line.startsWith(key + "=")) return line.substring(key.length() + 1);
        }
        throw new AssertionError(key);
    }

    private static Object logic() {
        try {
            Field f = DecisionMaker.class.getDeclaredField("gameLogic");
            f.setAccessible(true);
            return f.get(DecisionMaker.getInstance());
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    static TextView strip(MainActivity a, String name) {
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.language_scroll_view_main)).getChildAt(0);
        // The loop has no end bound: a name not in the strip ends in a NullPointerException once
        // getChildAt returns null past the last child.
        for (int i = 0; ; i++) {
            if (((TextView) row.getChildAt(i)).getText().toString().equals(name)) return (TextView) row.getChildAt(i);
        }
    }

    @Test
    public void aTapOnTheOtherLanguageSwitchesMenuLettersStripAndRound() throws Exception {
        MainActivity a = startApp();
        LanguageLoader loader = LanguageLoader.getInstance(null);
        // A positive update date on every language is taken as the sign that the list has been
        // refreshed.
        waitFor("the language list", () -> SugarRecord.listAll(Language.class).stream().allMatch(l -> l.getUpdateDate().getTime() > 0));
        waitFor("the round and logic", () -> GameWorld.getInstance().getGame() != null && logic() != null);
        Game en = GameWorld.getInstance().getGame();
        TextView english = strip(a, "English");
        TextView turkish = strip(a, "Türkçe");
        english.performClick();
        pause(300);
        assertSame(english, strip(a, "English"));
        assertSame(en, GameWorld.getInstance().getGame());
        assertNotNull(logic());
        assertFalse(loader.isVowel('İ'));

        turkish.performClick();
        assertNull(GameWorld.getInstance().getGame());
        assertEquals("TR", loader.getCurrentLanguage().getCode());
        assertNull(logic());
        // Switching leaves English's update date in place.
        assertTrue(Language.find(Language.class, "code = ?", "EN").get(0).getUpdateDate().getTime() > 0);
        assertTrue(loader.isVowel('İ') && loader.isVowel('Ö') && !loader.isVowel('Ş'));
        waitFor("the TR round", () -> GameWorld.getInstance().getGame() != null && GameWorld.getInstance().getGame().getId() % 100 == 1);
        assertTrue(texts(a.findViewById(R.id.main_fragment_linear_container)).containsAll(
                List.of(ui("TR", "TITLE"), ui("TR", "START_GAME"), ui("TR", "ACHIEVEMENTS"))));
        // The strip is rebuilt, so views held from before the switch are stale; the selected label
        // is white and the rest are gray.
        assertNotSame(turkish, strip(a, "Türkçe"));
        assertEquals(a.getColor(R.color.colorWhite), strip(a, "Türkçe").getCurrentTextColor());
        assertEquals(a.getColor(R.color.colorGray), strip(a, "English").getCurrentTextColor());
        assertEquals(1, queued(currentFragment(a)));
    }
}
