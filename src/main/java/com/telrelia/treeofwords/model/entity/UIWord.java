/*
 * A Sugar ORM row pairing a key with its word in one language; the empty constructor lets Sugar
 * build the rows it loads.
 */
package com.telrelia.treeofwords.model.entity;

import com.orm.SugarRecord;

public class UIWord extends SugarRecord {

    private String key;
    private String word;
    private Language language;

    public UIWord() {
    }

    public UIWord(String key, String word, Language language) {
        this.key = key;
        this.word = word;
        this.language = language;
    }

    public String getKey() {
        return key;
    }

    public String getWord() {
        return word;
    }
}
