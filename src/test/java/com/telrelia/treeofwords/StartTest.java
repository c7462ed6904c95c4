package com.telrelia.treeofwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.orm.SugarRecord;
import com.telrelia.treeofwords.activity.MainActivity;
import com.telrelia.treeofwords.core.GameWorld;
import com.telrelia.treeofwords.model.entity.Language;
import com.telrelia.treeofwords.model.entity.Letter;
import com.telrelia.treeofwords.util.LanguageLoader;

import java.util.List;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartSeedsLanguagesAndShowsTheMenuWithTheRoundCountdown() {
        assertEquals(2, SugarRecord.count(Language.class));
        assertEquals("EN", LanguageLoader.getInstance(null).getCurrentLanguage().getCode());
        MainActivity activity = startApp();
        View content = activity.findViewById(android.R.id.content);
        waitFor("the round", () -> GameWorld.getInstance().getGame() != null);
        pause(600);
        List<String> texts = texts(content);
        System.out.println(texts);
        assertTrue(texts.contains("Tree of Words"));
        assertTrue(texts.contains("Start Game"));
        assertTrue(texts.contains("Leaderboard"));
        assertTrue(texts.contains("English"));
        assertTrue(texts.contains("Türkçe"));
    }
}
