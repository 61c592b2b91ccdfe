/*
 * Holds one vocabulary word and its meaning; VocabFragment builds, sorts and displays lists of
 * these pairs.
 */
package org.zaldeno.evillage.screens;

public class WordEntry {
    public String word;
    public String meaning;

    public WordEntry(String word, String meaning) {
        this.word = word;
        this.meaning = meaning;
    }

    public String getMeaning () {
        return meaning;
    }

    public String getWord () {
        return word;
    }
}
