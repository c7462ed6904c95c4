/*
 * Static helpers the screens share: logging, dp and tablet checks, UI texts that prefer the
 * selected language's word over the string resource, and GET requests to the game server.
 * makeLoginRequest and loginGame build URLs from the user id kept in shared preferences and hand
 * them to send, which queues them on Vol's Volley queue. Only loginGame reads the reply, storing
 * the round's scores on GameWorld's Game.
 */
package com.telrelia.treeofwords.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrelia.treeofwords.MyApplication;
import com.telrelia.treeofwords.R;
import com.telrelia.treeofwords.core.GameWorld;
import com.telrelia.treeofwords.model.Game;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    private static final String TAG = "TreeOfWords";

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logError(Throwable throwable) {
        // A null message is logged as the text "null"; the throwable's stack trace goes along with
        // it.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static int dpToPx(int dp) {
        // Uses the density of the system resources, not of the app context: 3 dp at density 1.5
        // gives 4.5, which rounds to 5.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private static float smallestWidthDp() {
        DisplayMetrics metrics = MyApplication.getStaticContext().getResources().getDisplayMetrics();
        // The shorter side in dp, so the result does not change with orientation: 1200 x 1920 px
        // at density 2.0 gives 600 dp.
        return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
    }

    public static boolean is10InchTablet() {
        return smallestWidthDp() > 720;
    }

    public static boolean is7InchTablet() {
        // Both checks are strict, so exactly 600 or 720 dp fails. A device that passes
        // is10InchTablet passes this check too, so test the 10-inch case first.
        return smallestWidthDp() > 600;
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html);
    }

    /**
     * The selected language's UI word, or the string resource when the language has none.
     */
    private static String getText(String key, int resId) {
        Context context = MyApplication.getStaticContext();
        // The resource string is read before the lookup, as the default, so it is loaded even when
        // the language has the key.
        return LanguageLoader.getInstance(context).get(key, context.getString(resId));
    }

    public static void initHeaderTextView(TextView textView) {
        textView.setText(getText(LanguageLoader.Keys.TITLE, R.string.title));
    }

    public static void showNoConnectionToast() {
        Toast.makeText(MyApplication.getStaticContext(), getText(LanguageLoader.Keys.NO_CONNECTION, R.string.no_connection), Toast.LENGTH_SHORT).show();
    }

    public static String getScoreText(int score) {
        return getText(LanguageLoader.Keys.SCORE_TEXT, R.string.score_text) + " " + score;
    }

    public static String rankText(int rank) {
        return getText(LanguageLoader.Keys.RANK, R.string.rank_text) + " " + rank;
    }

    public static String totalUserText(int totalUserCount) {
        return getText(LanguageLoader.Keys.TOTAL_USER, R.string.total_user_text) + " " + totalUserCount;
    }

    /**
     * A String.format pattern taking the seconds.
     */
    public static String getRemainingTimeText() {
        return getText(LanguageLoader.Keys.REMAINING_TIME_TEXT, R.string.remaining_time_text);
    }

    /**
     * A String.format pattern taking the seconds.
     */
    public static String getLeftTimeText() {
        return getText(LanguageLoader.Keys.LEFT_TIME_TEXT, R.string.left_time_text);
    }

    public static String getWaitingConnectionText() {
        return getText(LanguageLoader.Keys.WAITING_CONNECTION, R.string.waiting_connection);
    }

    public static String getErrorOccurredText() {
        return getText(LanguageLoader.Keys.ERROR_OCCURED, R.string.error_occurred);
    }

    public static String getKeywordLoaded(int size, int totalElements) {
        return getText(LanguageLoader.Keys.KEYWORD_LOADED, R.string.keyword_loaded) + " " + size + "/" + totalElements;
    }

    public static void makeLoginRequest() {
        String userUUID = SharedPreferenceUtil.readString(MyApplication.getStaticContext(), Constant.USER_NAME_UUID_KEY);
        // No request is sent without a stored id; isNotEmpty is false for both null and the empty
        // string.
        if (StringUtils.isNotEmpty(userUUID)) {
            makeLoginRequest(userUUID);
        }
    }

    public static void makeLoginRequest(String userUUID) {
        // The id is percent-encoded so its characters can't break the query. There is no listener,
        // so the reply is only logged.
        send(Constant.BASE_URL + "/user/login?uniqueId=" + Uri.encode(userUUID), null);
    }

    /**
     * The stored user joins the current round; the reply holds the round's scores.
     */
    public static void loginGame() {
        final Game game = GameWorld.getInstance().getGame();
        if (game == null) {
            return;
        }
        String langCode = LanguageLoader.getInstance(MyApplication.getStaticContext()).getCurrentLanguage().getCode();
        String userUUID = SharedPreferenceUtil.readString(MyApplication.getStaticContext(), Constant.USER_NAME_UUID_KEY);
        send(Constant.BASE_URL + "/game/login?langCode=" + langCode + "&gameId=" + game.getId() + "&uniqueId=" + Uri.encode(userUUID),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The reply's "scores" array goes to the Game captured here, not to
                            // whichever round is current when the reply arrives. A reply without
                            // that array is logged and leaves the list untouched.
                            game.setScoreDTOList(response.getJSONArray("scores"));
                        } catch (JSONException ex) {
                            logError(ex);
                        }
                    }
                });
    }

    /**
     * Sends a GET to the game server; the reply is logged and handed on, a failure only logged.
     */
    public static void send(String url, final Response.Listener<JSONObject> listener) {
        // With a null body, Volley sends this JsonObjectRequest as a GET. The wrapping listener
        // logs every reply and then calls the caller's listener, which may be null.
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logInfo("Util#send", response.toString());
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The caller's listener is not told of a failure, so its code runs only on
                // success.
                logError(error);
            }
        });
        Vol.getInstance(MyApplication.getStaticContext()).addToRequestQueue(request);
    }

    /**
     * True in the last ten seconds of the round, which the game screen leaves for the scoreboard.
     */
    public static boolean isScoreBoard(Game game) {
        // getLeftTime is the round's end in epoch ms, and the seconds truncate toward zero. So
        // 10.9 s left gives 10 and false, 9.9 s gives 9 and true, and a passed end gives true.
        return (game.getLeftTime() - System.currentTimeMillis()) / 1000 < 10;
    }

    /**
     * Time left until the given moment in epoch milliseconds, as minutes and seconds.
     */
    public static String secToDateFormat(long time) {
        // Clamped at zero, so a passed moment shows 00:00; 125 s left gives 2 minutes and 5
        // seconds.
        long seconds = Math.max(0, (time - System.currentTimeMillis()) / 1000);
        // Locale.US keeps the digits ASCII. Minutes don't wrap at an hour, so 3700 s shows
        // "61:40".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The letters before '-' of a key such as "CAT-0,0;0,1;1,1;".
     */
    public static String pureKey(String fullKey) {
        // Only the first '-' counts; a key without one comes back whole.
        int index = fullKey.indexOf('-');
        return index == -1 ? fullKey : fullKey.substring(0, index);
    }

    public static void spaceOnly(char[][] matrix) {
        for (char[] row : matrix) {
            java.util.Arrays.fill(row, ' ');
        }
    }
}
