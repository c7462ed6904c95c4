/*
 * A Sugar ORM row holding one keyword string tied to its language; the empty constructor lets
 * Sugar build instances when it loads rows.
 */
package com.telrelia.treeofwords.model.entity;

import com.orm.SugarRecord;

public class Keyword extends SugarRecord {

    private String key;
    private Language language;

    public Keyword() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }
}
