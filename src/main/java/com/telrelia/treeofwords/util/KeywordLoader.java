/*
 * Downloads a language's keywords from the server page by page and stores them as Keyword rows.
 * load sends one request. Each successful response saves that page, records the page index and
 * total count on the Language row, and then either requests the next page or, on the last page,
 * compares the stored count with the total. A static set of language codes, shared by every
 * instance, blocks a second load for the same language while one is running. Each path that ends
 * the chain removes the code again. Progress, failure and completion are reported to an optional
 * KeywordLoadListener.
 */
package com.telrelia.treeofwords.util;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.orm.SugarRecord;
import com.telrelia.treeofwords.model.entity.Keyword;
import com.telrelia.treeofwords.model.entity.Language;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeywordLoader {

    private Language language;

    private Context context;

    /**
     * Next page to request. It starts from the Language's stored page index, so a new loader
     * resumes where the last one stopped, unless a page is passed in explicitly.
     */
    private int page;

    private static final int MAX_TRY_COUNT = 3;

    /**
     * Reset on each successful page; MAX_TRY_COUNT is not consulted.
     */
    int tryCount = 0;

    /**
     * Current language candidate to fetch keywords
     */
    private static Set<String> currentLanguageList = new HashSet<>();

    private KeywordLoadListener keywordLoadListener;

    private KeywordLoader(Language language, Context context) {
        this.language = language;
        this.context = context;
        this.page = language.getKeywordPageIndex();
    }

    /**
     * Each call returns a new loader, so the listener and page belong to that call; only the
     * static in-flight set is shared.
     */
    public static synchronized KeywordLoader getInstance(Language language, Context context) {
        return new KeywordLoader(language, context);
    }

    public static synchronized KeywordLoader getInstance(Language language, Context context, int page) {
        return new KeywordLoader(language, context, page);
    }

    public boolean shouldLoadKeywords() {
        // Uses the total stored on the Language row, which each response overwrites with the
        // server's totalElements.
        return shouldLoadKeywords(language.getTotalKeywordCount());

    }

    /**
     * Counts this language's stored Keyword rows and returns true whenever that count differs from
     * the given count, whether it is higher or lower. For example, 480 stored against 500
     * published gives true.
     */
    public boolean shouldLoadKeywords(int publishedKeywordCount) {
        long fetchedKeywordCountInThisLanguage = Keyword.count(Keyword.class, "language = ?", new String[]{String.valueOf(language.getId())});

        return fetchedKeywordCountInThisLanguage != publishedKeywordCount;
    }

    /**
     * The page is assigned after the delegating constructor, so the explicit value overrides the
     * stored index.
     */
    private KeywordLoader(Language language, Context context, int page) {
        this(language, context);
        this.page = page;
    }

    public void load() {
        load(false);
    }

    /**
     * next is true only for calls made from inside a running chain, which already holds the code;
     * an outside call for a code still in the set only logs an error.
     */
    private void load(boolean next) {
        if (next || !currentLanguageList.contains(language.getCode())) {
            currentLanguageList.add(language.getCode());
            Util.logInfo("KeywordLoader#load", "Keyword loader for language :" + language.getCode() + ", page :" + page);
            JsonObjectRequest keywordFetchRequest = new JsonObjectRequest(Constant.BASE_URL + "/language/keywords?code=" + language.getCode().toUpperCase() + "&page=" + page, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    tryCount = 0;

                    try {
                        // Expects a paged response with last, number, size, totalElements and
                        // content; a missing field aborts the load like a network error.
                        boolean last = response.getBoolean("last");
                        int number = response.getInt("number");
                        int size = response.getInt("size");
                        int totalElements = response.getInt("totalElements");
                        JSONArray contentJSONArray = response.getJSONArray("content");


                        // The page is saved before the next request, so the count check below
                        // sees every page written.
                        new SavePageTask(contentJSONArray).run();
                        // Read anew, so that a language switch made meanwhile is not written back.
                        language = Language.findById(Language.class, language.getId());
                        language.setKeywordPageIndex(page);
                        language.setTotalKeywordCount(totalElements);
                        language.update();

                        if (!last) {
                            if (keywordLoadListener != null) {
                                // Reports number * size as progress. For example, number 2 with
                                // size 100 reports 200 of totalElements.
                                keywordLoadListener.onKeywordLoaded(number * size, totalElements);
                            }
                            // The next page is derived from the server's page number, not from the
                            // local counter.
                            page = number + 1;
                            load(true);
                        } else {

                            // A mismatch wipes the language's keywords and reloads from page 0.
                            if (shouldLoadKeywords(totalElements)) {
                                Keyword.deleteAll(Keyword.class, "language = ?", String.valueOf(language.getId()));
                                page = 0;
                                load(true);
                            } else {

                                if (keywordLoadListener != null) {
                                    keywordLoadListener.onLanguageLoaded(language);
                                } else {
                                    Util.logInfo("KeywordLoader#load", "KeywordLoadListener is null");
                                }
                                // The code is cleared only here on success; the next-page and
                                // reload branches keep it, so outside loads stay blocked.
                                currentLanguageList.remove(language.getCode());
                            }
                        }

                    } catch (Exception e) {
                        // Any exception from parsing, saving the Language or the listener ends the
                        // chain, reports a failure and frees the code.
                        e.printStackTrace();
                        Util.logError(e);
                        if (keywordLoadListener != null) {
                            keywordLoadListener.onKeywordLoadFails();
                        }
                        currentLanguageList.remove(language.getCode());
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Util.logError(error);
                    if (keywordLoadListener != null) {
                        keywordLoadListener.onKeywordLoadFails();
                    }
                    currentLanguageList.remove(language.getCode());

                }
            });

            Vol.getInstance(context).addToRequestQueue(keywordFetchRequest);
        } else {
            Util.logError("KeywordLoader#load", language.getCode() + " is already loading.");
        }
    }

    public KeywordLoadListener getKeywordLoadListener() {
        return keywordLoadListener;
    }

    public void setKeywordLoadListener(KeywordLoadListener keywordLoadListener) {
        this.keywordLoadListener = keywordLoadListener;
    }

    /**
     * onKeywordLoaded fires for each page that is not last, onKeywordLoadFails fires on a network
     * or processing error, and onLanguageLoaded fires once the stored and published counts match.
     */
    public interface KeywordLoadListener {
        void onKeywordLoaded(int size, int totalElements);
        void onKeywordLoadFails();
        void onLanguageLoaded(Language language);
    }

    /**
     * Called through run() on the response thread, so the page is written before the next request
     * is queued.
     */
    private class SavePageTask implements Runnable {

        private JSONArray content;

        public SavePageTask(JSONArray jsonArray) {
            this.content = jsonArray;
        }

        @Override
        public void run() {

            try {
                List<Keyword> keywordList = new ArrayList<>();
                // Any bad entry jumps past saveInTx, so none of that page is stored. The error is
                // only printed, and the chain goes on; the count check on the last page then
                // triggers a full reload.
                for (int i = 0; i < content.length(); i++) {
                    JSONObject keywordContent = content.getJSONObject(i);
                    Keyword keyword = new Keyword();
                    keyword.setKey(keywordContent.getString("word"));
                    keyword.setLanguage(language);
                    keywordList.add(keyword);
                }
                // Writes the whole page in one transaction.
                SugarRecord.saveInTx(keywordList);

            } catch (Exception exp) {
                exp.printStackTrace();
            }

        }
    }
}
