/*
 * Checks DecisionMaker's letters against the server's EN letter logic, fetched here directly as
 * the list of logicKey values. Every cell is 'X' except an empty 5-cell top row. That row must
 * then read as a three-letter and a two-letter sequence, both from that list.
 */
package com.telrelia.treeofwords;

import static org.junit.Assert.assertTrue;

import com.telrelia.treeofwords.core.DecisionMaker;
import com.telrelia.treeofwords.util.Constant;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DecisionMakerTest extends AppTestBase {

    @Test
    public void emptyCellsGetTheServersThreeAndTwoLetterSequencesThenLetters() throws Exception {
        JSONArray logic = new JSONObject(new String(new URL(Constant.BASE_URL + "/logic/v1/get?langCode=EN")
                .openStream().readAllBytes(), "UTF-8")).getJSONArray("logicKeyword");
        List<String> sequences = new ArrayList<>();
        for (int i = 0; i < logic.length(); i++) {
            sequences.add(logic.getJSONObject(i).getString("logicKey"));
        }
        startApp();
        char[][] matrix = new char[5][5];
        // Polled until the app has loaded the logic; the board is refilled on each try because
        // makeDecision writes into it.
        waitFor("the server's letter logic", () -> {
            for (char[] row : matrix) {
                Arrays.fill(row, 'X');
            }
            Arrays.fill(matrix[0], ' ');
            DecisionMaker.getInstance().makeDecision(matrix);
            String top = new String(matrix[0]);
            return sequences.contains(top.substring(0, 3)) && sequences.contains(top.substring(3));
        });
        // Gaps at columns 0, 2 and 4, none of them adjacent, must still all be filled.
        matrix[0] = new char[]{' ', 'X', ' ', 'X', ' '};
        DecisionMaker.getInstance().makeDecision(matrix);
        assertTrue(new String(matrix[0]).indexOf(' ') == -1);
    }
}
