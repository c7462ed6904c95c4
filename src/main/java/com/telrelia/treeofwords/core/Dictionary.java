/*
 * Holds a word list for one language, supporting exact-word lookup, prefix lookup and random words
 * grouped by length. `addKeyword` feeds all three structures at once: the word set, the set of
 * every prefix, and a bucket array indexed by word length. The setters replace whole structures,
 * so callers that use them must keep the three consistent themselves.
 */
package com.telrelia.treeofwords.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Dictionary {

    public final static int MIN_LENGTH = 2;
    private String languageCode;

    private Set<String> subKeys = new HashSet<>();
    private Set<String> keys = new HashSet<>();
    /**
     * Bucket i holds the accepted words of exactly length i; words of length 16 or more go only
     * into the sets.
     */
    private List<String>[] keysArray = new List[16];

    public Dictionary() {
        for (int i = 0; i < keysArray.length; i++) {
            keysArray[i] = new ArrayList<>();
        }
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public Set<String> getSubKeys() {
        return subKeys;
    }

    public void setSubKeys(Set<String> subKeys) {
        this.subKeys = subKeys;
    }

    public Set<String> getKeys() {
        return keys;
    }

    public void setKeys(Set<String> keys) {
        this.keys = keys;
    }

    public List<String>[] getKeysArray() {
        return keysArray;
    }

    public void setKeysArray(List<String>[] keysArray) {
        this.keysArray = keysArray;
    }

    public static int getMinLength() {
        return MIN_LENGTH;
    }

    public boolean isKey(String value) {
        return keys.contains(value);
    }

    /**
     * Answers whether some stored word starts with `subValue`, which lets a caller stop extending
     * a letter path early.
     */
    public boolean isSubKey(String subValue) {
        return subKeys.contains(subValue);
    }

    /**
     * `len` must be below 16 and its bucket must be non-empty; otherwise the array access or
     * `nextInt(0)` throws.
     */
    public String getRandomKey(int len) {
        List<String> list = keysArray[len];
        return list.get(new Random().nextInt(list.size()));
    }

    public void addKeyword(String keyword) {
        if (keyword == null)
            return;
        // Only single words longer than `MIN_LENGTH` are kept, so three letters is the shortest
        // stored word.
        if (keyword.length() > MIN_LENGTH && (keyword.split(" ").length == 1)) {
            // Every prefix, including the full word, goes into `subKeys`; "tree" adds "t", "tr",
            // "tre" and "tree".
            for (int i = 1; i <= keyword.length(); i++) {
                subKeys.add(keyword.substring(0, i));
            }
            keys.add(keyword);
            if (keyword.length() < keysArray.length) {
                keysArray[keyword.length()].add(keyword);
            }
        }
    }
}
