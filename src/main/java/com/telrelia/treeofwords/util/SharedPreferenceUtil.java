/*
 * Static helpers over one private preferences file named treeofwords. They give typed reads with
 * defaults and typed writes, a counter increment, and storage of the serialised last game.
 */
package com.telrelia.treeofwords.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.telrelia.treeofwords.MyApplication;
import com.telrelia.treeofwords.model.Game;

import org.json.JSONException;

public class SharedPreferenceUtil {

    private static final String PREFERENCES_NAME = "treeofwords";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty string when the key is unset.
     */
    public static String readString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void saveString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * An unset key reads as 0.
     */
    public static int readInteger(Context context, String key) {
        return readInteger(context, key, 0);
    }

    public static int readInteger(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void saveInteger(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * An unset key reads as false.
     */
    public static boolean readBoolean(Context context, String key) {
        return readBoolean(context, key, false);
    }

    public static boolean readBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void updateEndGameCount() {
        Context context = MyApplication.getStaticContext();
        // Reads the count, adds one and writes it back: an unset count becomes 1, and 4 becomes 5.
        saveInteger(context, Constant.END_GAME_COUNT_KEY, readInteger(context, Constant.END_GAME_COUNT_KEY) + 1);
    }

    /**
     * Stores the game under LAST_GAME_SHARED_KEY, written to disk at once when commitNow is set.
     */
    public static void save(Game game, boolean commitNow) {
        try {
            SharedPreferences.Editor editor = getPreferences(MyApplication.getStaticContext()).edit()
                    .putString(Constant.LAST_GAME_SHARED_KEY, game.toJson().toString());
            if (commitNow) {
                // commit writes synchronously on the calling thread; apply updates memory at once
                // and writes to disk in the background.
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (JSONException ex) {
            // A serialisation failure is logged and nothing is stored.
            Util.logError(ex);
        }
    }
}
