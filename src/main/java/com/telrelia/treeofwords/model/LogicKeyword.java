/*
 * One entry of a language's letter logic; with private fields and no setters, it is filled only by
 * reflection, as Gson does.
 */
package com.telrelia.treeofwords.model;

public class LogicKeyword {

    private String logicKey;
    private boolean vowel;
    private int weight;
    private int keyLength;

    public String getLogicKey() {
        return logicKey;
    }

    public boolean isVowel() {
        return vowel;
    }

    public int getWeight() {
        return weight;
    }

    public int getKeyLength() {
        return keyLength;
    }
}
