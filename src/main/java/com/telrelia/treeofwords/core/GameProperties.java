/*
 * Keeps the server's properties in a lazily created singleton whose constructor starts the single
 * request. Every getter reads the same JSONObject, which stays empty until the reply replaces it.
 * Until then, and for any absent key, the opt getters fall back to false, 0 or an empty string, so
 * every banner stays hidden.
 */
package com.telrelia.treeofwords.core;

import com.android.volley.Response;
import com.telrelia.treeofwords.util.Constant;
import com.telrelia.treeofwords.util.Util;

import org.json.JSONObject;

/**
 * The game properties (ads), fetched once from the game server; unset until the reply arrives.
 */
public class GameProperties {

    private static GameProperties instance;

    private JSONObject properties = new JSONObject();

    private GameProperties() {
        Util.send(Constant.BASE_URL + "/properties", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The whole object is swapped by one reference assignment, not merged key by key.
                properties = response;
            }
        });
    }

    public static synchronized GameProperties getInstance() {
        if (instance == null) {
            instance = new GameProperties();
        }
        return instance;
    }

    public boolean showMainScreenBanner() {
        return getBoolean("SHOW_MAIN_SCREEN_BANNER");
    }

    public boolean showGameScreenBanner() {
        return getBoolean("SHOW_GAME_SCREEN_BANNER");
    }

    public boolean showScoreboardBanner() {
        return getBoolean("SHOW_SCOREBOARD_BANNER");
    }

    public boolean getBoolean(String key) {
        return properties.optBoolean(key);
    }

    public int getInteger(String key) {
        return properties.optInt(key);
    }

    public String getInterstitialAdId() {
        return properties.optString("INTERSTITIAL_AD_ID");
    }
}
