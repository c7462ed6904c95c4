package com.telrelia.treeofwords.model.entity;

import com.orm.SugarRecord;

public class Letter extends SugarRecord {

    private Language language;
    // Sugar maps no char column, so the letter is kept as a one-letter string
    private String letter;
    private boolean vowel;

    public Letter() {
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public char getLetter() {
        return letter.charAt(0);
    }

    public void setLetter(char letter) {
        this.letter = String.valueOf(letter);
    }

    public boolean isVowel() {
        return vowel;
    }

    public void setVowel(boolean vowel) {
        this.vowel = vowel;
    }
}
