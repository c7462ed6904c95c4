/*
 * One row of a round's scoreboard, parsed from the server's JSON.
 */
package com.telrelia.treeofwords.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreDTO {

    private String userUniqueId;
    private String userName;
    private Integer score;
    private String maxKey;

    public static ScoreDTO fromJson(JSONObject jsonObject) throws JSONException {
        ScoreDTO scoreDTO = new ScoreDTO();
        // Absent string fields become null rather than empty strings.
        scoreDTO.userUniqueId = jsonObject.optString("userUniqueId", null);
        scoreDTO.userName = jsonObject.optString("userName", null);
        // isNull is true both for an absent key and for JSON null, and either leaves score null so
        // that Game counts it as 0; any other value must be readable as an int, or getInt throws.
        scoreDTO.score = jsonObject.isNull("score") ? null : jsonObject.getInt("score");
        scoreDTO.maxKey = jsonObject.optString("maxKey", null);
        return scoreDTO;
    }

    public String getUserUniqueId() {
        return userUniqueId;
    }

    public String getUserName() {
        return userName;
    }

    public Integer getScore() {
        return score;
    }

    public String getMaxKey() {
        return maxKey;
    }
}
