package org.zaldeno.anki;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One Leitner card. The column names are shared with the companion app's provider and with the raw
 * SQL of the catalogs, so they must not change. packageName is not a column: it only tells which
 * app's store the card came from, and it travels with the card through intents.
 */
@DatabaseTable
public class AnkiCard implements Serializable {

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private Long id;

    @DatabaseField(index = true)
    private String word;

    /**
     * "sentence||book title||page", page -1 meaning no page.
     */
    @DatabaseField
    private String sample;

    @DatabaseField
    private Long createDate;

    @DatabaseField
    private Long dueDate;

    /**
     * 0 new, 1 restudy, 2 review, 3 finished.
     */
    @DatabaseField
    private Short type;

    /**
     * The interval in ms that set the current due date.
     */
    @DatabaseField
    private Long lastStep;

    @DatabaseField
    private String box;

    @DatabaseField
    private Integer viewCount;

    @DatabaseField
    private String userNote;

    private String packageName;

    public AnkiCard() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getSample() {
        return sample;
    }

    public void setSample(String sample) {
        this.sample = sample;
    }

    public Long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Long createDate) {
        this.createDate = createDate;
    }

    public Long getDueDate() {
        return dueDate;
    }

    public void setDueDate(Long dueDate) {
        this.dueDate = dueDate;
    }

    public Short getType() {
        return type;
    }

    public void setType(Short type) {
        this.type = type;
    }

    public Long getLastStep() {
        return lastStep;
    }

    public void setLastStep(Long lastStep) {
        this.lastStep = lastStep;
    }

    public String getBox() {
        return box;
    }

    public void setBox(String box) {
        this.box = box;
    }

    public Integer getViewCount() {
        return viewCount;
    }

    public void setViewCount(Integer viewCount) {
        this.viewCount = viewCount;
    }

    public String getUserNote() {
        return userNote;
    }

    public void setUserNote(String userNote) {
        this.userNote = userNote;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Same id from the same store. A null package counts as this app's.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AnkiCard)) {
            return false;
        }
        AnkiCard other = (AnkiCard) o;
        return id != null && id.equals(other.id) && AnkiCardHelper.isSameCardPackage(this, other);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return word;
    }
}
