/*
 * Fills the empty cells of a letter grid, where a space character marks an empty cell. It uses
 * per-language rules fetched as JSON from a server and parsed with Gson. The singleton starts the
 * fetch on creation, and `prepare` turns the rules into cumulative weight tables plus lists of
 * two- and three-letter sequences. `makeDecision` uses these rules once they have arrived. Until
 * then it falls back to a vowel/consonant ratio heuristic and queues another fetch. `change`
 * clears everything, so the next `makeDecision` falls back again and refetches for the current
 * language.
 */
package com.telrelia.treeofwords.core;

import android.graphics.Point;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.telrelia.treeofwords.MyApplication;
import com.telrelia.treeofwords.model.GameLogic;
import com.telrelia.treeofwords.model.LogicKeyword;
import com.telrelia.treeofwords.model.entity.Language;
import com.telrelia.treeofwords.util.LanguageLoader;
import com.telrelia.treeofwords.util.Vol;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class DecisionMaker {

    /**
     * Lazily created by the synchronized `getInstance`, so only one instance starts the initial
     * fetch.
     */
    private static DecisionMaker instance;
    private GameLogic gameLogic;

    private List<Character> vowelCharList = new ArrayList<>();
    private List<Character> nonVowelCharList = new ArrayList<>();
    /**
     * Each entry is a running total of weights, not a single weight; `getRandomCharFromList`
     * relies on the last entry being the overall total.
     */
    private List<Integer> vowelCharWeightList = new ArrayList<>();
    private List<Integer> nonVowelCharWeightList = new ArrayList<>();

    private List<String> twoLetterArray = new ArrayList<>();
    private List<String> threeLetterArray = new ArrayList<>();

    private DecisionMaker() {
        this.fetch();
    }

    public static synchronized DecisionMaker getInstance() {
        if (instance == null) {
            instance = new DecisionMaker();
        }
        return instance;
    }

    /**
     * Resets to the "no rules" state. `prepare` only appends, so clearing here keeps the tables of
     * different languages from mixing.
     */
    public void change() {
        gameLogic = null;
        vowelCharList.clear();
        nonVowelCharList.clear();
        vowelCharWeightList.clear();
        nonVowelCharWeightList.clear();
        twoLetterArray.clear();
        threeLetterArray.clear();
    }

    /**
     * Runs asynchronously. Until the response arrives, `gameLogic` stays null and `makeDecision`
     * keeps using the default path, queueing a new fetch on every call. On error, the state is
     * left unchanged.
     */
    private void fetch() {
        Language lang = LanguageLoader.getInstance(MyApplication.getStaticContext()).getCurrentLanguage();
        String url = "http://www.wordgame.example:8080/logic/v1/get" + "?langCode=" + lang.getCode() + "&auth=" + "YOUR_AUTH_KEY";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response is parsed and the tables are filled in the response callback, so
                // `makeDecision` sees the new rules only on calls made after this point.
                gameLogic = new Gson().fromJson(response.toString(), GameLogic.class);
                prepare();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        Vol.getInstance(MyApplication.getStaticContext()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Sorts each keyword into one category. Vowel keys use only their first character.
     * Single-character non-vowels become consonants. Other keys of length 2 or 3 become sequences,
     * and any other length is dropped. Weights accumulate, so weights 3, 5 and 2 are stored as 3,
     * 8 and 10.
     */
    private void prepare() {
        if (gameLogic != null) {
            for (int i = 0; i < gameLogic.getLogicKeyword().size(); i++) {
                LogicKeyword logicKeyword = gameLogic.getLogicKeyword().get(i);
                if (logicKeyword.isVowel()) {
                    int prevWeight = 0;
                    if (!vowelCharList.isEmpty()) {
                        prevWeight = vowelCharWeightList.get(vowelCharWeightList.size() - 1);
                    }
                    vowelCharList.add(logicKeyword.getLogicKey().charAt(0));
                    vowelCharWeightList.add(prevWeight + logicKeyword.getWeight());
                } else if (!logicKeyword.isVowel() && logicKeyword.getKeyLength() == 1) {
                    int prevWeight = 0;
                    if (!nonVowelCharList.isEmpty()) {
                        prevWeight = nonVowelCharWeightList.get(nonVowelCharWeightList.size() - 1);
                    }
                    nonVowelCharList.add(logicKeyword.getLogicKey().charAt(0));
                    nonVowelCharWeightList.add(prevWeight + logicKeyword.getWeight());
                } else if (logicKeyword.getLogicKey().length() == 2) {
                    twoLetterArray.add(logicKeyword.getLogicKey());
                } else if (logicKeyword.getLogicKey().length() == 3) {
                    threeLetterArray.add(logicKeyword.getLogicKey());
                }
            }
        }
    }

    /**
     * Order matters here: the three-letter sequence takes free adjacent cells first, then the
     * two-letter one, and single letters fill whatever remains.
     */
    public void makeDecision(char[][] matrix) {
        if (gameLogic == null) {
            makeDefaultDecision(matrix);
            fetch();
        } else {
            insert3Letters(matrix);
            insert2Letters(matrix);
            insertEmptyLetters(matrix);
        }
    }

    private void insert3Letters(char[][] mtr) {
        insertSequence(mtr, threeLetterArray);
    }

    private void insert2Letters(char[][] mtr) {
        insertSequence(mtr, twoLetterArray);
    }

    /**
     * Places one of the sequences into adjacent empty cells, where the board has room for it.
     */
    private void insertSequence(char[][] mtr, List<String> sequences) {
        if (sequences.isEmpty()) {
            return;
        }
        String sequence = sequences.get(new Random().nextInt(sequences.size()));
        List<Point> path = new ArrayList<>();
        for (int i = 0; i < mtr.length; i++) {
            for (int j = 0; j < mtr[i].length; j++) {
                // `path` can be reused across start cells because `findEmptyPath` removes every
                // point it added whenever it returns false.
                if (findEmptyPath(mtr, sequence.length(), i, j, path)) {
                    for (int k = 0; k < path.size(); k++) {
                        mtr[path.get(k).x][path.get(k).y] = sequence.charAt(k);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Depth-first search over the eight neighbouring directions for `length` distinct empty cells.
     * Each cell must be in bounds, empty and not already on the path, which also rejects the zero
     * offset (di = dj = 0). On success, `path` holds the cells in placement order.
     */
    private boolean findEmptyPath(char[][] mtr, int length, int i, int j, List<Point> path) {
        if (i < 0 || j < 0 || i >= mtr.length || j >= mtr[i].length || mtr[i][j] != ' ' || path.contains(new Point(i, j))) {
            return false;
        }
        path.add(new Point(i, j));
        if (path.size() == length) {
            return true;
        }
        for (int di = -1; di <= 1; di++) {
            for (int dj = -1; dj <= 1; dj++) {
                if (findEmptyPath(mtr, length, i + di, j + dj, path)) {
                    return true;
                }
            }
        }
        // Backtracking step: removes this cell so other branches and later start cells begin from
        // the correct partial path.
        path.remove(path.size() - 1);
        return false;
    }

    /**
     * Counts the filled cells, then fills each empty cell while keeping the counts current. A cell
     * gets a consonant only when the vowel percentage exceeds the server rate plus a random 0–4.
     * Example: 6 vowels and 14 consonants give 30%; with rate 35 and any draw, 30 is not greater,
     * so a vowel is placed. When no letters exist yet, 0/0 is NaN, the comparison is false and a
     * vowel is placed.
     */
    private void insertEmptyLetters(char[][] matrix) {
        int vowelCount = 0, nonVowelCount = 0;

        List<Point> emptyCells = new ArrayList<>();
        LanguageLoader languageLoader = LanguageLoader.getInstance(MyApplication.getStaticContext());
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[i].length; j++) {
                if (matrix[i][j] != ' ') {
                    if (languageLoader.isVowel(matrix[i][j])) {
                        ++vowelCount;
                    } else {
                        ++nonVowelCount;
                    }
                } else {
                    emptyCells.add(new Point(i, j));
                }
            }
        }

        if (emptyCells.size() == 0)
            return;

        for (int i = 0; i < emptyCells.size(); i++) {
            int mtrX = emptyCells.get(i).x;
            int mtrY = emptyCells.get(i).y;

            if (matrix[mtrX][mtrY] != ' ')
                continue;

            float matrixRate = (float) vowelCount / (nonVowelCount + vowelCount) * 100f;

            int randomRate = new Random().nextInt(5);

            if (matrixRate > (gameLogic.getVowelNonVowelRate() + randomRate)) {
                // If the server sent no keywords of this kind, the language loader's own random
                // character is used instead.
                if (!nonVowelCharList.isEmpty()) {
                    matrix[mtrX][mtrY] = getRandomCharFromList(nonVowelCharList, nonVowelCharWeightList);
                } else {
                    matrix[mtrX][mtrY] = languageLoader.getRandomNonVowelCharacter();
                }
                ++nonVowelCount;
            } else {
                if (!vowelCharList.isEmpty()) {
                    matrix[mtrX][mtrY] = getRandomCharFromList(vowelCharList, vowelCharWeightList);
                } else {
                    matrix[mtrX][mtrY] = languageLoader.getRandomVowelCharacter();
                }
                ++vowelCount;
            }
        }
    }

    /**
     * Picks a weighted random item. A draw in [0, total) falls into the range between the previous
     * running total and the current one. With totals 3, 8 and 10, draws 0–2 give the first item,
     * 3–7 the second and 8–9 the third.
     */
    private char getRandomCharFromList(List<Character> list, List<Integer> weightList) {
        int totalWeightCount = weightList.get(weightList.size() - 1);
        int randomWeight = new Random().nextInt(totalWeightCount);
        for (int i = 0; i < list.size(); i++) {
            int prevWeight = 0;
            if (i != 0) {
                prevWeight = weightList.get(i - 1);
            }
            if (randomWeight >= prevWeight && randomWeight < weightList.get(i)) {
                return list.get(i);
            }
        }
        // Reached only if no range contains the draw, and then it picks uniformly.
        return list.get(new Random().nextInt(list.size()));
    }

    /**
     * Fallback used before server rules exist: it aims for roughly 1.2–1.49 consonants per vowel.
     * For example, 12 consonants and 10 vowels give 1.2; a threshold of 1.25 gives a consonant,
     * but a threshold of exactly 1.2 gives a vowel. With zero vowels, the float division yields
     * Infinity or NaN, neither is below the threshold, and a vowel is placed.
     */
    public void makeDefaultDecision(char[][] matrix) {
        int vowelCount = 0, nonVowelCount = 0;
        LanguageLoader languageLoader = LanguageLoader.getInstance(MyApplication.getStaticContext());
        LanguageLoader.getInstance(MyApplication.getStaticContext()).getCurrentLanguage();
        Random random = new Random();

        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[i].length; j++) {
                if (matrix[i][j] != ' ') {
                    if (languageLoader.isVowel(matrix[i][j]))
                        vowelCount++;
                    else
                        nonVowelCount++;
                }
            }
        }
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[i].length; j++) {
                if (matrix[i][j] == ' ') {
                    float rate = (1.2f + random.nextInt(30) / 100f);
                    if ((float) nonVowelCount / vowelCount < rate) {
                        nonVowelCount++;
                        matrix[i][j] = languageLoader.getRandomNonVowelCharacter();
                    } else {
                        vowelCount++;
                        matrix[i][j] = languageLoader.getRandomVowelCharacter();
                    }
                }
            }
        }
    }

}
