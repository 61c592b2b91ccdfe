/*
 * Maps a quote's text and who said it to a database table through ORMLite field annotations, with
 * a generated numeric key.
 */
package org.zaldeno.ebookpal.dal.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable()
public class Quote implements Serializable {
    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private String saying;

    @DatabaseField
    private String sayer;

    /**
     * ORMLite builds rows read from the table through this empty constructor, then fills the
     * fields.
     */
    public Quote() {
    }

    public Long getId() {
        return this.id;
    }

    public String getSayer() {
        return this.sayer;
    }

    public String getSaying() {
        return this.saying;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSayer(String sayer) {
        this.sayer = sayer;
    }

    public void setSaying(String saying) {
        this.saying = saying;
    }

    /**
     * Argument order is saying first, then sayer; id stays null so the database assigns one on
     * insert.
     */
    public Quote(String saying, String sayer) {
        this.sayer = sayer;
        this.saying = saying;
    }
}
