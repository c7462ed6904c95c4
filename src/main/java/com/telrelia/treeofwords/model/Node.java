/*
 * Holds a board matrix with its depth and last key, and converts it to and from JSON. fromJson
 * rebuilds the rows one letter at a time, while toJson hands the three fields to JSONObject
 * through a map.
 */
package com.telrelia.treeofwords.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A board state: the letter matrix, how many plays led to it and the last key played. The matrix
 * travels as rows of one-letter strings.
 */
public class Node {

    private char[][] matrix;
    private int depth;
    private String lastKey;

    public Node(char[][] matrix, int depth, String lastKey) {
        this.matrix = matrix;
        this.depth = depth;
        this.lastKey = lastKey;
    }

    public static Node fromJson(JSONObject jsonObject) throws JSONException {
        JSONArray rows = jsonObject.getJSONArray("matrix");
        char[][] matrix = new char[rows.length()][];
        // Each row is sized by its own JSON array, so rows of differing lengths survive.
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            matrix[i] = new char[row.length()];
            for (int j = 0; j < row.length(); j++) {
                String letter = row.getString(j);
                // Only the first character of each string is kept, and an empty string becomes a
                // space.
                matrix[i][j] = letter.isEmpty() ? ' ' : letter.charAt(0);
            }
        }
        // An absent depth reads as 0 and an absent lastKey as null.
        return new Node(matrix, jsonObject.optInt("depth"), jsonObject.optString("lastKey", null));
    }

    public JSONObject toJson() {
        Map<String, Object> values = new HashMap<>();
        values.put("matrix", matrix);
        values.put("depth", depth);
        values.put("lastKey", lastKey);
        return new JSONObject(values);
    }

    public char[][] getMatrix() {
        return matrix;
    }

    public int getDepth() {
        return depth;
    }

    public String getLastKey() {
        return lastKey;
    }
}
