/*
 * Model of a round parsed from the server's JSON, plus a lookup of the stored user in the round's
 * score list that yields that user's score and rank. toJson writes back only id, matrixSize,
 * leftTime and shuffleUsed, so a stored round carries no hint, node or scores.
 */
package com.telrelia.treeofwords.model;

import com.telrelia.treeofwords.MyApplication;
import com.telrelia.treeofwords.util.Constant;
import com.telrelia.treeofwords.util.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One timed round of a language, as the game server hands it out. leftTime is the moment the
 * round ends, in epoch milliseconds.
 */
public class Game {

    private Long id;
    private int matrixSize;
    private long leftTime;
    private boolean shuffleUsed;
    private String hint;
    private Node node;
    private List<ScoreDTO> scoreDTOList = new ArrayList<>();

    public static Game fromJson(JSONObject jsonObject) throws JSONException {
        Game game = new Game();
        // id, matrixSize and leftTime are required: getLong and getInt throw JSONException when
        // any of them is missing, and the exception passes to the caller.
        game.id = jsonObject.getLong("id");
        game.matrixSize = jsonObject.getInt("matrixSize");
        game.leftTime = jsonObject.getLong("leftTime");
        game.shuffleUsed = jsonObject.optBoolean("shuffleUsed");
        // An absent hint or node leaves that field null, and absent scores leave the empty list in
        // place.
        game.hint = jsonObject.optString("hint", null);
        if (jsonObject.has("node")) {
            game.node = Node.fromJson(jsonObject.getJSONObject("node"));
        }
        if (jsonObject.has("scores")) {
            game.setScoreDTOList(jsonObject.getJSONArray("scores"));
        }
        return game;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("matrixSize", matrixSize);
        jsonObject.put("leftTime", leftTime);
        jsonObject.put("shuffleUsed", shuffleUsed);
        return jsonObject;
    }

    public Long getId() {
        return id;
    }

    public int getMatrixSize() {
        return matrixSize;
    }

    public long getLeftTime() {
        return leftTime;
    }

    public boolean isShuffleUsed() {
        return shuffleUsed;
    }

    public void setShuffleUsed(boolean shuffleUsed) {
        this.shuffleUsed = shuffleUsed;
    }

    /**
     * A word on the board with its cells, as "WORD-i,j;i,j;...".
     */
    public String getHint() {
        return hint;
    }

    public Node getNode() {
        return node;
    }

    public List<ScoreDTO> getScoreDTOList() {
        return scoreDTOList;
    }

    /**
     * The list is replaced, not appended to, and a bad entry throws before the old list is
     * touched.
     */
    public void setScoreDTOList(JSONArray scores) throws JSONException {
        List<ScoreDTO> list = new ArrayList<>();
        for (int i = 0; i < scores.length(); i++) {
            list.add(ScoreDTO.fromJson(scores.getJSONObject(i)));
        }
        this.scoreDTOList = list;
    }

    /**
     * Position of the stored user in the server's score order, or -1.
     */
    private int findUserIndex() {
        String userUUID = SharedPreferenceUtil.readString(MyApplication.getStaticContext(), Constant.USER_NAME_UUID_KEY);
        // The first entry whose unique id equals the stored one wins.
        for (int i = 0; i < scoreDTOList.size(); i++) {
            if (StringUtils.equals(scoreDTOList.get(i).getUserUniqueId(), userUUID)) {
                return i;
            }
        }
        return -1;
    }

    public int getScore() {
        int index = findUserIndex();
        // A missing user and a null score both count as 0.
        return index == -1 || scoreDTOList.get(index).getScore() == null ? 0 : scoreDTOList.get(index).getScore();
    }

    public int getRank() {
        // A missing user's -1 becomes rank 0, and the user at index 2 has rank 3.
        return findUserIndex() + 1;
    }

    public int getTotalUserCount() {
        return scoreDTOList.size();
    }
}
