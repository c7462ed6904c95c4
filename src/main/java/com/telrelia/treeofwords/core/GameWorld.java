/*
 * Singleton that owns the current round and the board the player has reached in it. Each reply to
 * fetchGame either starts a new round, which resets the board and arms a timer to fetch again once
 * the round's end time passes, or is a refetch of the same round, which keeps the stored Game and
 * board. The listener hears of both kinds of reply. setCurrentNode writes the board in use to
 * preferences. changeGameLanguage drops the round so that the next reply counts as new.
 */
package com.telrelia.treeofwords.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrelia.treeofwords.MyApplication;
import com.telrelia.treeofwords.model.Game;
import com.telrelia.treeofwords.model.Node;
import com.telrelia.treeofwords.model.entity.Language;
import com.telrelia.treeofwords.util.Constant;
import com.telrelia.treeofwords.util.LanguageLoader;
import com.telrelia.treeofwords.util.SharedPreferenceUtil;
import com.telrelia.treeofwords.util.Util;
import com.telrelia.treeofwords.util.Vol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the selected language's current round and the board the player has reached. When a round
 * ends the next one is fetched.
 */
public class GameWorld {

    private static GameWorld instance;

    private Context context;

    private Game game;

    private Node currentNode;

    private GameListener gameListener;

    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable roundEndRunnable = new Runnable() {
        @Override
        public void run() {
            fetchGame();
        }
    };

    private GameWorld(Context context) {
        this.context = context;
    }

    public static synchronized GameWorld getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton does not hold on to the
            // Activity it was first called from.
            instance = new GameWorld(context.getApplicationContext());
        }
        return instance;
    }

    public static GameWorld getInstance() {
        return getInstance(MyApplication.getStaticContext());
    }

    /**
     * Fetches the current round of the selected language; a refetch of the same round keeps the
     * board the player has reached.
     */
    public void fetchGame() {
        // The language is captured when the request is made, so the reply can be checked against
        // whichever language is current when it arrives.
        final Language language = LanguageLoader.getInstance(context).getCurrentLanguage();
        String userUUID = SharedPreferenceUtil.readString(context, Constant.USER_NAME_UUID_KEY);
        JsonObjectRequest request = new JsonObjectRequest(Constant.BASE_URL + "/game/current?langCode=" + language.getCode() + "&uniqueId=" + Uri.encode(userUUID), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Game fetchedGame = Game.fromJson(response);
                    // a reply for a language that has been switched away from is dropped
                    if (!language.getId().equals(LanguageLoader.getInstance(context).getCurrentLanguage().getId())) {
                        return;
                    }
                    // A round is new when none is held or the ids differ. On a refetch of the same
                    // round the fetched Game is discarded, so the listener gets the stored one
                    // with the fields it first arrived with.
                    boolean newRound = game == null || !game.getId().equals(fetchedGame.getId());
                    if (newRound) {
                        game = fetchedGame;
                        currentNode = fetchedGame.getNode();
                        // Removing any pending callback first leaves at most one round-end fetch
                        // scheduled.
                        handler.removeCallbacks(roundEndRunnable);
                        // The fetch fires one second after the end time. With leftTime 10 000 ms
                        // ahead the delay is 11 000 ms; with leftTime already passed, the
                        // difference is clamped to 0 and the delay is 1 000 ms.
                        handler.postDelayed(roundEndRunnable, Math.max(0, game.getLeftTime() - System.currentTimeMillis()) + 1000);
                    }
                    if (gameListener != null) {
                        gameListener.onGameLoaded(game);
                    }
                    if (newRound) {
                        SharedPreferenceUtil.save(game, false);
                        // Persists the new round's starting board under LAST_NODE_SHARED_KEY; a
                        // same-round refetch skips this and leaves the stored board as the player
                        // left it.
                        setCurrentNode(currentNode);
                    }
                } catch (JSONException ex) {
                    Util.logError(ex);
                    onFailed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.logError(error);
                onFailed();
            }
        });
        Vol.getInstance(context).addToRequestQueue(request);
    }

    private void onFailed() {
        if (gameListener != null) {
            gameListener.onGameFailed();
        }
    }

    public void changeGameLanguage() {
        // With game null the next reply counts as a new round, and cancelling the timer stops a
        // pending fetch for the old language's round.
        game = null;
        currentNode = null;
        handler.removeCallbacks(roundEndRunnable);
        fetchGame();
    }

    public Game getGame() {
        return game;
    }

    public Node getCurrentNode() {
        return currentNode;
    }

    public void setCurrentNode(Node node) {
        this.currentNode = node;
        // A null node clears the board in memory but leaves the last stored one in preferences.
        if (node != null) {
            SharedPreferenceUtil.saveString(context, Constant.LAST_NODE_SHARED_KEY, node.toJson().toString());
        }
    }

    public void setCurrentNode(char[][] matrix, String lastKey) {
        // Each play goes one level deeper: a current depth of 2 gives a new node at depth 3, and
        // with no current node the new one is at depth 0.
        setCurrentNode(new Node(matrix, currentNode == null ? 0 : currentNode.getDepth() + 1, lastKey));
    }

    public void setGameListener(GameListener gameListener) {
        this.gameListener = gameListener;
    }

    public interface GameListener {
        void onGameLoaded(Game game);

        void onGameFailed();
    }
}
