/*
 * Serializable vocabulary record holding an id, a version timestamp and two string lists, words
 * and meanings. It has no ORMLite annotations.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Vocab implements Serializable {
    public Long id;
    public Long vocabVersionTimestamp;

    /**
     * Both lists start empty rather than null. The setters replace them outright, and nothing
     * checks that the two lists keep the same length.
     */
    public List<String> words = new ArrayList<>();
    public List<String> meanings = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public List<String> getMeanings() {
        return meanings;
    }

    public Long getVocabVersionTimestamp() {
        return vocabVersionTimestamp;
    }

    public List<String> getWords() {
        return words;
    }

    public void setId(Long aId) {
        id = aId;
    }

    public void setMeanings(List<String> aMeanings) {
        meanings = aMeanings;
    }

    public void setVocabVersionTimestamp(Long aVocabVersionTimestamp) {
        vocabVersionTimestamp = aVocabVersionTimestamp;
    }

    public void setWords(List<String> aWords) {
        words = aWords;
    }

}
