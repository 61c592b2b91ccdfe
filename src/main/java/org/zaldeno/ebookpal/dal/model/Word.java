/*
 * Carries a word, its meaning as raw bytes and an isEn2Fa flag; unlike the other models it has no
 * ORMLite annotations.
 */
package org.zaldeno.ebookpal.dal.model;

import java.io.Serializable;

public class Word implements Serializable {

    byte[] mean;

	String word;

    boolean isEn2Fa;

    public byte[] getMean() {
        return this.mean;
    }

    public String getWord() {
        return this.word;
    }

    public boolean isEn2Fa() {
        return this.isEn2Fa;
    }

    public void setEn2Fa(boolean isEn2Fa) {
        this.isEn2Fa = isEn2Fa;
    }

    /**
     * The array reference is stored, not copied.
     */
    public void setMean(byte[] mean) {
        this.mean = mean;
    }

    public void setWord(String word) {
        this.word = word;
    }

}
