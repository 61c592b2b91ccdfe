/*
 * Holds one ORMLite-mapped row with a day id, a frozenAt value and a streak index, all stored
 * exactly as callers set them.
 */
package org.zaldeno.ebookpal.dal.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable()
public class Streak implements Serializable {

    @DatabaseField
    private Long dayId;

    @DatabaseField
    private Long frozenAt;

    /**
     * Because allowGeneratedIdInsert is set, an id set before insert is kept; a null id lets the
     * database generate one.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private Long id;

    /**
     * A new instance starts at 0, so a row inserted without calling the setter stores 0 rather
     * than null.
     */
    @DatabaseField
    private Integer streakIndex = 0;

    public Long getDayId() {
        return dayId;
    }

    public Long getFrozenAt() {
        return frozenAt;
    }

    public Long getId() {
        return id;
    }

    public Integer getStreakIndex() {
        return streakIndex;
    }

    public void setDayId(Long dayId) {
        this.dayId = dayId;
    }

    public void setFrozenAt(Long frozenAt) {
        this.frozenAt = frozenAt;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setStreakIndex(Integer streakIndex) {
        this.streakIndex = streakIndex;
    }

}
