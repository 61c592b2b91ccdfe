/*
 * Maps a word with start and length values to an ORMLite table, exposing the word through HasWord
 * so it can be handled alongside the other word-meta rows.
 */
package org.zaldeno.ebookpal.dal.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable()
public class WordFaLightMeta implements HasWord, Serializable {

    /**
     * Null until insert, when the database assigns the key.
     */
    @DatabaseField(generatedId = true)
    Long id;

    @DatabaseField
    private Integer length;

    /**
     * start is a Long while length is an Integer; both are stored as given and nothing here
     * relates them.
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
