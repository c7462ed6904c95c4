/*
 * Sets up the process at launch: crash reporting first, then the Sugar ORM database schema, then
 * first-run seeding, then the scoring and decision singletons. On the first run only, seeding
 * saves English and Turkish languages, each with its letters and six UI strings. It selects the
 * language that matches the device locale and records that language's row id in preferences. A
 * preference flag gates the seeding and is written after the seeding loop, and exceptions from
 * each language are caught inside the loop.
 */
package com.telrelia.treeofwords;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.orm.SchemaGenerator;
import com.orm.SugarApp;
import com.orm.SugarContext;
import com.orm.SugarDb;
import com.telrelia.treeofwords.core.DecisionMaker;
import com.telrelia.treeofwords.model.entity.Language;
import com.telrelia.treeofwords.model.entity.Letter;
import com.telrelia.treeofwords.model.entity.UIWord;
import com.telrelia.treeofwords.util.Constant;
import com.telrelia.treeofwords.util.LanguageLoader;
import com.telrelia.treeofwords.util.ScorePointLoader;
import com.telrelia.treeofwords.util.SharedPreferenceUtil;
import com.telrelia.treeofwords.util.Util;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class MyApplication extends SugarApp {

    /**
     * Holds the application context for code that has no Context of its own. It is null until
     * onCreate reaches the assignment, so it is still unset while insertLanguagesOnStart runs, and
     * it is null again after onTerminate.
     */
    public static Context staticContext;
    public static Context getStaticContext() {
        return MyApplication.staticContext;
    }

    /**
     * The order matters here: Sugar must be initialised and the tables created before
     * insertLanguagesOnStart saves any entity.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        SugarContext.init(this);
        SchemaGenerator schemaGenerator = new SchemaGenerator(this);
        // Builds the tables for the Sugar entities on the database handle from SugarDb, so the
        // save calls below have tables to write into.
        schemaGenerator.createDatabase(new SugarDb(this).getDB());

        insertLanguagesOnStart();

        MyApplication.staticContext = getApplicationContext();

        // Creates these singletons eagerly, after seeding, so they are built against a database
        // that already holds the languages.
        ScorePointLoader.getInstance();
        DecisionMaker.getInstance();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        MyApplication.staticContext = null;
        // Clears the shared context before shutting Sugar down, so later getStaticContext calls
        // return null rather than a stale context.
        SugarContext.terminate();
    }

    /**
     * Runs its body once per install: it returns at once when APPLICATION_STARTED_BEFORE is true.
     * Otherwise it turns sound on, selects and saves the languages, seeds each one, sets the flag
     * and loads LanguageLoader.
     */
    private void insertLanguagesOnStart() {
        boolean startedBefore = SharedPreferenceUtil.readBoolean(this, Constant.APPLICATION_STARTED_BEFORE);

        if(startedBefore) {
            Util.logInfo("MyApplication#insertLanguagesOnStart", "Application started before!");
            return;
        }

        SharedPreferenceUtil.saveBoolean(getApplicationContext(),Constant.SOUND_KEY,true);
        List<Language> languageList = new ArrayList<>();
        Language eng = new Language("EN", "English", false);
        Language tur = new Language("TR", "Türkçe", false);
        languageList.add(eng);
        languageList.add(tur);

        // Select the language matching the device locale, falling back to the first one
        String code = Locale.getDefault().getLanguage().toUpperCase();
        // A match breaks with i at that index. For example, device language "tr" becomes "TR" and
        // stops at i = 1, while "de" runs to i = 2, which equals the size, so it falls back to
        // index 0 (English).
        int i;
        for (i = 0; i < languageList.size(); i++) {
            Language lang = languageList.get(i);
            if (StringUtils.equalsIgnoreCase(lang.getCode(), code)) break;
        }

        if (i == languageList.size()) {
            i = 0;
        }

        languageList.get(i).setSelected(true);

        for (i = 0; i < languageList.size(); i++) {
            try {
                // save returns the generated row id, which is narrowed to int for preference
                // storage. The language is saved before its letters and UI words, so they
                // reference a row that already exists.
                long genId = languageList.get(i).save();
                if(languageList.get(i).isSelected())
                    SharedPreferenceUtil.saveInteger(getApplicationContext(),Constant.SELECTED_LANG_ID,(int)genId);

                if(StringUtils.equalsIgnoreCase(languageList.get(i).getCode(), "EN")) {
                    insertEnglish(languageList.get(i));
                } else if(StringUtils.equalsIgnoreCase(languageList.get(i).getCode(), "TR")) {
                    insertTurkish(languageList.get(i));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        // Written only after the loop, so the next launch skips seeding.
        SharedPreferenceUtil.saveBoolean(getApplicationContext(),Constant.APPLICATION_STARTED_BEFORE,true);
        LanguageLoader.getInstance(getApplicationContext());
    }

    /**
     * Saves one Letter row for each of the five vowels and twenty consonants, tagged with the
     * vowel flag. It then saves six UIWord rows keyed by LanguageLoader.Keys, and returns the same
     * Language it received.
     */
    private Language insertEnglish(Language eng) {
        char vowels[] = {'A', 'E', 'I', 'O', 'U'};
        char nonVowels[] = {'B', 'C', 'D', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'R', 'S', 'T', 'V', 'Y', 'Z', 'X', 'W'};
        int i;

        for (i = 0; i < vowels.length; i++) {
            Letter letter = new Letter();
            letter.setLanguage(eng);
            letter.setVowel(true);
            letter.setLetter(vowels[i]);
            letter.save();
        }

        for (i = 0; i < nonVowels.length; i++) {
            Letter letter = new Letter();
            letter.setLanguage(eng);
            letter.setVowel(false);
            letter.setLetter(nonVowels[i]);
            letter.save();
        }

        UIWord startGame = new UIWord(LanguageLoader.Keys.START_GAME, "Start Game", eng);
        UIWord achievement = new UIWord(LanguageLoader.Keys.ACHIEVEMENTS, "Leaderboard", eng);
        UIWord options = new UIWord(LanguageLoader.Keys.OPTIONS, "Options", eng);
        UIWord copyright = new UIWord(LanguageLoader.Keys.COPYRIGHT, "All rights deserved to ....", eng);
        UIWord title = new UIWord(LanguageLoader.Keys.TITLE, "Tree of Words", eng);
        UIWord scoreBoard = new UIWord(LanguageLoader.Keys.SCOREBOARD,"Score Board", eng);

        startGame.save();
        achievement.save();
        options.save();
        copyright.save();
        title.save();
        scoreBoard.save();

        return eng;
    }

    /**
     * Same shape as insertEnglish, but with eight vowels including İ, Ö and Ü, twenty-one
     * consonants including Ç, Ğ and Ş, and the same six UI keys in Turkish.
     */
    private Language insertTurkish(Language tur) {
        char vowels[] = {'A', 'E', 'I', 'İ', 'O', 'Ö', 'U', 'Ü'};
        char nonVowels[] = {'B', 'C', 'Ç', 'D', 'F', 'G', 'Ğ', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'R', 'S', 'Ş', 'T', 'V', 'Y', 'Z'};

        int i;

        for(i = 0; i < vowels.length; i++) {
            Letter letter = new Letter();
            letter.setLanguage(tur);
            letter.setVowel(true);
            letter.setLetter(vowels[i]);
            letter.save();
        }

        for(i = 0; i < nonVowels.length; i++) {
            Letter letter = new Letter();
            letter.setLanguage(tur);
            letter.setVowel(false);
            letter.setLetter(nonVowels[i]);
            letter.save();
        }

        UIWord startGame = new UIWord(LanguageLoader.Keys.START_GAME, "Yeni Oyun", tur);
        UIWord achievement = new UIWord(LanguageLoader.Keys.ACHIEVEMENTS, "Başarılar", tur);
        UIWord options = new UIWord(LanguageLoader.Keys.OPTIONS, "Ayarlar", tur);
        UIWord copyright = new UIWord(LanguageLoader.Keys.COPYRIGHT, "Tüm hakları saklıdır..", tur);
        UIWord title = new UIWord(LanguageLoader.Keys.TITLE, "Kelime Ağacı", tur);
        UIWord scoreBoard = new UIWord(LanguageLoader.Keys.SCOREBOARD, "Skorlar", tur);

        startGame.save();
        achievement.save();
        options.save();
        copyright.save();
        title.save();
        scoreBoard.save();

        return tur;
    }
}
