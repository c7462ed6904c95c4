/*
 * Keeps the app's active language in one process-wide instance: its UI strings, its letters split
 * into vowels and non-vowels, and a Dictionary. Construction first loads the language whose id is
 * stored in shared preferences from the local database. It then asks the server for the language
 * list and, for each language whose update date changed, replaces the stored UI words, letters and
 * page index. Those server updates go to the database only, so the in-memory state changes only
 * when the language is loaded again. change selects a language by name, saves the choice, clears
 * the in-memory state and reloads it. Listeners hear about loads and failures through
 * LanguageLoadListener.
 */
package com.telrelia.treeofwords.util;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.telrelia.treeofwords.core.Dictionary;
import com.telrelia.treeofwords.model.entity.Keyword;
import com.telrelia.treeofwords.model.entity.Language;
import com.telrelia.treeofwords.model.entity.Letter;
import com.telrelia.treeofwords.model.entity.UIWord;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageLoader {

    /**
     * Set by the constructor and used for shared preferences and the request queue.
     */
    private static Context mContext;
    private static LanguageLoader instance;

    private Dictionary dictionary;

    /**
     * Maps UI keys to text for the loaded language. load(Language) fills it and get reads it.
     */
    private Map<String, String> uiWordMap;

    private List<Language> languages;

    private Set<String> keywords;

    private Set<Character> letters;

    private Set<Character> nonVowels;

    private Set<Character> vowels;

    /**
     * The lists allow indexed random picks, while the sets serve membership checks. Duplicate
     * letter rows stay in the lists and are then picked more often.
     */
    private List<Character> vowelsList;

    private List<Character> nonVowelsList;

    private LanguageLoadListener languageLoadListener;

    /**
     * Only the first call's context is kept; contexts passed later are ignored.
     */
    public static synchronized LanguageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (LanguageLoader.class) {
                if (instance == null) {
                    instance = new LanguageLoader(context);
                }
            }
        }
        return instance;
    }

    /**
     * load runs before fetch, so getters work immediately from stored data. fetch only queues a
     * request whose response arrives later.
     */
    private LanguageLoader(Context context) {
        LanguageLoader.mContext = context;
        this.uiWordMap = new HashMap<String, String>();
        this.languages = new ArrayList<Language>();
        this.keywords = new HashSet<String>();
        letters = new HashSet<Character>();
        nonVowels = new HashSet<Character>();
        vowels = new HashSet<Character>();

        vowelsList = new ArrayList<Character>();
        nonVowelsList = new ArrayList<Character>();


        load();
        fetch();

    }

    public Dictionary getDictionary() {
        return dictionary;
    }

    private void fetch() {
        Util.logInfo("LanguageLoader#fetch", "Fetching language request...");
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Constant.BASE_URL + "/language/list", new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    Util.logInfo("LanguageLoader#fetch", "Fetched languages. Response length : " + response.length());
                    for (int i = 0; i < response.length(); i++) {

                        JSONObject langJSONObject = response.getJSONObject(i);
                        String langCode = langJSONObject.getString("code");
                        String langName = langJSONObject.getString("name");
                        int keywordPageIndex = langJSONObject.getInt("keywordPageCount");
                        Date updateDate = new Date(langJSONObject.getLong("updateDate"));

                        Util.logInfo("LanguageLoader#fetch", "Fetched language code :" + langCode + ", name:" + langName);

                        Language language;
                        List<Language> result = Language.find(Language.class, "code = ?", langCode);

                        // No match creates an unselected row and one match reuses it. More than
                        // one throws a RuntimeException, which is not a JSONException, so it
                        // leaves onResponse without reaching the fail listener.
                        if (result.size() == 0) {
                            Util.logInfo("LanguageLoader#fetch", "Language not found in database");
                            language = new Language(langCode, langName, false);
                            language.save();
                        } else if (result.size() == 1) {
                            language = result.get(0);
                        } else {
                            Util.logError("LanguageLoader#fetch", "Multiple language found in database");
                            throw new RuntimeException("Only one language must be in one key!");
                        }

                        // Only a changed update date refreshes a language; equal dates leave its
                        // stored words, letters and page index untouched.
                        if (language.getUpdateDate().getTime() != updateDate.getTime()) {
                            language.setKeywordPageIndex(keywordPageIndex);
                            Util.logInfo("LanguageLoader#fetch", "Language found  but update date is not right");
                            language.setUpdateDate(updateDate);
                            language.update();
                            // save and insertLetters both delete the language's old rows first, so
                            // the server data replaces the stored data rather than merging with
                            // it.
                            save(language, langJSONObject.getJSONArray("uiKeywords"));
                            insertLetters(langJSONObject.getJSONArray("letters"), language);
                        }

                    }
                } catch (JSONException e) {
                    Util.logError(e);
                    // A JSON error stops the remaining languages, while those already processed
                    // keep their updates. No single language applies, so the listener receives
                    // null.
                    executeFailListener(null);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.logError(error);
                executeFailListener(null);
            }
        });
        Vol.getInstance(mContext).addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Queries the database on each call instead of using the cached languages list.
     */
    public Iterator<Language> getLanguages() {
        return Language.findAll(Language.class);
    }

    private void executeFailListener(Language selectedLanguage) {
        if (this.languageLoadListener != null) {
            languageLoadListener.onFailed(selectedLanguage);
        }
    }

    private void executeSuccessListener(Language language) {
        if (this.languageLoadListener != null) {
            languageLoadListener.onFailed(language);
        }
    }


    /**
     * Starts a keyword download; if a load for the same code is already running, KeywordLoader
     * only logs it.
     */
    private void fetchKeywords(Language language) {
        Util.logInfo("LanguageLoader#fetchKeywords", "Fetching keywords for language :" + language.toString());
        KeywordLoader.getInstance(language, mContext).load();
    }

    /**
     * An error is logged and ends the loop, so rows saved before a bad entry stay and later
     * entries are lost.
     */
    private void save(Language language, JSONArray languageKeywordJSONArray) {
        try {
            UIWord.deleteAll(UIWord.class, "language = ?", String.valueOf(language.getId()));
            for (int i = 0; i < languageKeywordJSONArray.length(); i++) {
                JSONObject keywordObj = languageKeywordJSONArray.getJSONObject(i);
                String key = keywordObj.getString("key");
                String word = keywordObj.getString("value");
                UIWord uiWord = new UIWord(key, word, language);
                uiWord.save();
            }
        } catch (Exception ex) {
            Util.logError(ex);
        }
    }

    /**
     * Names match without regard to case, and every row is written back with its flag. With no
     * match, no row is selected, the in-memory state stays cleared and getCurrentLanguage then
     * returns null.
     */
    public void change(String name) {
        clear();
        // Read anew, so that what fetch and KeywordLoader stored since is not written back over.
        this.languages = Language.listAll(Language.class);
        for (int l = 0; l < this.languages.size(); l++) {
            if (StringUtils.equalsIgnoreCase(this.languages.get(l).getName(), name)) {
                this.languages.get(l).setSelected(true);
                // The selected language's id is saved so the constructor reloads the same language
                // on the next start.
                SharedPreferenceUtil.saveInteger(mContext, Constant.SELECTED_LANG_ID, this.languages.get(l).getId().intValue());
                languages.get(l).update();
                load(this.languages.get(l));
            } else {
                this.languages.get(l).setSelected(false);
                languages.get(l).update();
            }
        }
    }

    /**
     * Returns the first selected language, or null when none is marked selected; callers such as
     * GameWorld dereference it.
     */
    public Language getCurrentLanguage() {
        Iterator<Language> languageIterator = Language.findAll(Language.class);
        while (languageIterator.hasNext()) {
            Language language = languageIterator.next();
            if (language.isSelected()) {
                return language;
            }
        }
        Util.logError("Current Language", "Current language can not be null in Database!!!");
        return null;
    }


    /**
     * Dropping the dictionary makes the next load(Language) build a new one.
     */
    private void clear() {
        this.uiWordMap.clear();
        this.keywords.clear();
        this.dictionary = null;

        vowelsList.clear();
        vowels.clear();
        nonVowelsList.clear();
        nonVowels.clear();
    }

    /**
     * Adds the language's UI words to the map, where a repeated key overwrites the earlier value.
     * It then fills the letter collections and creates a Dictionary only if none exists before
     * notifying the listener.
     */
    private void load(Language language) {
        List<UIWord> uiWords = UIWord.find(UIWord.class, "language = ?", String.valueOf(language.getId()));
        for (int i = 0; i < uiWords.size(); i++) {
            this.uiWordMap.put(uiWords.get(i).getKey(), uiWords.get(i).getWord());
        }

        loadLetters(language);

        if (this.dictionary == null) {
            this.dictionary = new Dictionary();

        }

        if (languageLoadListener != null) {
            languageLoadListener.onLoaded(language);
        }
    }


    /**
     * Each letter entry is handled on its own, so a bad entry skips only that letter. Only the
     * first character of "letter" is kept, and an empty string throws and is skipped.
     */
    private void insertLetters(JSONArray letters, Language language) {
        Letter.deleteAll(Letter.class, "language = ?", String.valueOf(language.getId()));

        for (int i = 0; i < letters.length(); i++) {
            try {
                JSONObject letterObj = letters.getJSONObject(i);
                char l = letterObj.getString("letter").charAt(0);
                boolean isVowel = letterObj.getBoolean("vowel");

                Letter letter = new Letter();
                letter.setLanguage(language);
                letter.setLetter(l);
                letter.setVowel(isVowel);
                letter.save();

            } catch (Exception ex) {
                Util.logError(ex);
            }
        }

    }

    /**
     * Appends without clearing. change clears first through clear(), and at construction the
     * collections start empty.
     */
    private void loadLetters(Language language) {
        List<Letter> letterList = Letter.find(Letter.class, "language = ?", String.valueOf(language.getId()));
        for (Letter letter : letterList) {
            if (letter.isVowel()) {
                vowelsList.add(letter.getLetter());
                vowels.add(letter.getLetter());
            } else {
                nonVowelsList.add(letter.getLetter());
                nonVowels.add(letter.getLetter());
            }
            letters.add(letter.getLetter());
        }
    }

    public boolean isVowel(char character) {
        return vowels.contains(character);
    }

    public boolean isNonVowel(char character) {
        return nonVowels.contains(character);
    }

    /**
     * Needs at least one loaded vowel; with an empty list Random.nextInt(0) throws
     * IllegalArgumentException. The same holds for the non-vowel picker.
     */
    public char getRandomVowelCharacter() {
        return vowelsList.get(new Random().nextInt(vowelsList.size()));
    }

    public char getRandomNonVowelCharacter() {
        return nonVowelsList.get(new Random().nextInt(nonVowelsList.size()));
    }

    /**
     * Caches all language rows, then loads the language whose id was saved by change.
     */
    private void load() {
        Iterator<Language> languageIterator = Language.findAll(Language.class);
        while (languageIterator.hasNext()) {
            languages.add(languageIterator.next());
        }

        // Falls back to id 0 when no language has been saved yet.
        Integer langId = SharedPreferenceUtil.readInteger(mContext,
                Constant.SELECTED_LANG_ID, 0);
        Util.logInfo("Language load ", "language.getId()");
        Language language = Language.findById(Language.class, langId);

        load(language);
    }


    public Set<String> getKeywords() {
        return keywords;
    }

    public String get(String key) {
        return this.uiWordMap.get(key);
    }

    /**
     * Returns the fallback when the key is missing or mapped to null; for example, get(Keys.TITLE,
     * "Title") gives "Title" before any UI words are loaded.
     */
    public String get(String key, String val) {
        return uiWordMap.containsKey(key) && uiWordMap.get(key) != null ? this.get(key) : val;
    }

    public void setLanguageLoadListener(LanguageLoadListener languageLoadListener) {
        this.languageLoadListener = languageLoadListener;
    }

    public interface LanguageLoadListener {
        void onLoaded(Language language);

        void onFailed(Language selectedLanguage);
    }

    /**
     * Streams every stored keyword of the language into the shared dictionary on a background
     * thread, creating the Dictionary if none exists.
     */
    private class KeywordLoaderAsyncTask extends AsyncTask<Void, Void, Void> {

        private Language language;

        public KeywordLoaderAsyncTask(Language language) {
            this.language = language;
        }

        @Override
        protected Void doInBackground(Void... code) {
            Iterator<Keyword> keywordIterator = Keyword.findWithQueryAsIterator(Keyword.class, "Select * from Keyword where language = ?", String.valueOf(language.getId()));
            while (keywordIterator.hasNext()) {
                String key = keywordIterator.next().getKey();
                if (dictionary == null) {
                    dictionary = new Dictionary();
                }
                dictionary.addKeyword(key);
            }
            return null;
        }
    }

    /**
     * UI word keys used as lookups for get; each value equals its field name.
     */
    public static class Keys {
        public static String START_GAME = "START_GAME";
        public static String ACHIEVEMENTS = "ACHIEVEMENTS";
        public static String OPTIONS = "OPTIONS";
        public static String COPYRIGHT = "COPYRIGHT";
        public static String TITLE = "TITLE";
        public static String SCOREBOARD = "SCOREBOARD";
        public static String GUEST = "GUEST";

        //dialog
        public static String USER_LOGIN_DIALOG = "USER_LOGIN_DIALOG";
        public static String USER_LOGIN_HINT_DIALOG = "USER_LOGIN_HINT_DIALOG";
        public static String NO_CONNECTION = "NO_CONNECTION";
        public static String WAITING_CONNECTION = "WAITING_CONNECTION";
        public static String REMAINING_TIME_TEXT = "REMAINING_TIME_TEXT";
        public static String LEFT_TIME_TEXT = "LEFT_TIME_TEXT";
        public static String ERROR_OCCURED = "ERROR_OCCURED";
        public static String KEYWORD_LOADED = "KEYWORD_LOADED";

        public static String RANK = "RANK";
        public static String TOTAL_USER = "TOTAL_USER";
        public static String SCORE_TEXT = "SCORE_TEXT";

        //rate Us dialog translation
        public static String RATE_US_TITLE = "RATE_US_TITLE";
        public static String RATE_US_TEXT = "RATE_US_TEXT";
        public static String RATE_NOW = "RATE_NOW";
        public static String REMIND_LATER = "REMIND_LATER";
        public static String NEVER_ASK = "NEVER_ASK";

    }
}
