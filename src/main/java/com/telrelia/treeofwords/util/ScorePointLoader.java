/*
 * A lazily created singleton whose constructor requests the points table once and fills a map from
 * word length to points from the reply; getScore reads that map.
 */
package com.telrelia.treeofwords.util;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game server's points by word length, fetched once.
 */
public class ScorePointLoader {

    private static ScorePointLoader instance;

    private Map<Integer, Integer> points = new HashMap<>();

    private ScorePointLoader() {
        fetch();
    }

    public static synchronized ScorePointLoader getInstance() {
        if (instance == null) {
            instance = new ScorePointLoader();
        }
        return instance;
    }

    private void fetch() {
        Util.send(Constant.BASE_URL + "/score/points", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray pointArray = response.getJSONArray("points");
                    for (int i = 0; i < pointArray.length(); i++) {
                        JSONObject point = pointArray.getJSONObject(i);
                        // A later entry with the same length overwrites an earlier one, and
                        // entries read before a malformed one stay in the map.
                        points.put(point.getInt("length"), point.getInt("point"));
                    }
                } catch (JSONException ex) {
                    Util.logError(ex);
                }
            }
        });
    }

    public int getScore(int length) {
        Integer point = points.get(length);
        // Until the reply arrives, and for any length it does not list, a word scores 0; with
        // length 5 mapped to 8, getScore(5) returns 8.
        return point == null ? 0 : point;
    }
}
