package com.telrelia.treeofwords.model;

import java.util.List;

/**
 * The server's letter logic of a language, as Gson fills it: letters and letter sequences with
 * their weights, and the percentage of vowels a board should hold.
 */
public class GameLogic {

    private List<LogicKeyword> logicKeyword;
    private int vowelNonVowelRate;

    public List<LogicKeyword> getLogicKeyword() {
        return logicKeyword;
    }

    public int getVowelNonVowelRate() {
        return vowelNonVowelRate;
    }
}
