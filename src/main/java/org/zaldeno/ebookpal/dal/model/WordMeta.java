/*
 * Maps a word plus a Long start and an Integer length to its own ORMLite table; implementing
 * HasWord lets code read the word without knowing which meta table a row came from.
 */
package org.zaldeno.ebookpal.dal.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable()
public class WordMeta implements HasWord, Serializable {

    /**
     * Package-private like word, so classes in this package can set it directly, bypassing the
     * setter.
     */
    @DatabaseField(generatedId = true)
    Long id;

    @DatabaseField
    private Integer length;

    /**
     * Stored exactly as set; no check ties start and length together.
     */
    @DatabaseField
    private Long start;

    @DatabaseField
    String word;

    public Long getId() {
        return this.id;
    }

    public Integer getLength() {
        return this.length;
    }

    public Long getStart() {
        return this.start;
    }

    @Override
    public String getWord() {
        return this.word;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public void setWord(String word) {
        this.word = word;
    }

}
