/*
 * Maps one ORMLite table row to a word-of-the-day entry: the word, its meaning, the us and uk
 * strings, an image with size, an audio file with size and duration, flags, lock and publish
 * state, a view count and timestamps. Each annotated field is a column, read and written through
 * plain getters and setters or, for the public ones, directly; there is no other logic. userFlags
 * starts from VideoTranscript's USER_FLAG_NONE, so the two models share one flag scheme.
 */
package org.zaldeno.hermes.json.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * No tableName is given, so ORMLite derives the table name from the class name.
 */
@DatabaseTable
public class WordOfDay implements Serializable {
    /**
     * The key is database-generated. With allowGeneratedIdInsert, an object whose id is already
     * set keeps that id on insert; otherwise the database assigns one.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private Long id;

    @DatabaseField
    private String word;
    @DatabaseField
    private String meaning;

    @DatabaseField
    private String imageName;

    /**
     * The default comes from VideoTranscript, so changing that constant changes this default too.
     * A row loaded from the database takes its stored value instead, which may be null.
     */
    @DatabaseField
    public Integer userFlags = VideoTranscript.USER_FLAG_NONE;

    @DatabaseField
    public Long subsVersionTimestamp;
    @DatabaseField
    public Long updateTimeStamp;

    @DatabaseField
    private Integer imageW;
    @DatabaseField
    private Integer imageH;
    /**
     * Boxed Boolean, so null means the column was never set. Unboxing getLocked or getPublished on
     * such a row throws NullPointerException.
     */
    @DatabaseField
    private Boolean locked;

    @DatabaseField
    private Boolean published;

    @DatabaseField
    private Long views;
    @DatabaseField
    private Long timeStamp;
    @DatabaseField
    private String us;

    /**
     * Public like audioDuration, so it can be read or written both directly and through its getter
     * and setter.
     */
    @DatabaseField
    public Long audioSize;
    @DatabaseField
    private String audioName;
    @DatabaseField
    public Long audioDuration;
    @DatabaseField
    private String uk;


    public Long getAudioDuration() {
        return audioDuration;
    }

    public String getAudioName() {
        return audioName;
    }

    public Long getAudioSize() {
        return audioSize;
    }

    public Long getId() {
        return id;
    }

    public Integer getImageH() {
        return imageH;
    }

    public String getImageName() {
        return imageName;
    }

    public Integer getImageW() {
        return imageW;
    }

    public Boolean getLocked() {
        return locked;
    }

    public String getMeaning() {
        return meaning;
    }

    public Boolean getPublished() {
        return published;
    }

    public Long getSubsVersionTimestamp() {
        return subsVersionTimestamp;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public String getUk() {
        return uk;
    }

    public Long getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public String getUs() {
        return us;
    }

    public Integer getUserFlags() {
        return userFlags;
    }

    public Long getViews() {
        return views;
    }

    public String getWord() {
        return word;
    }

    public void setAudioDuration(Long aAudioDuration) {
        audioDuration = aAudioDuration;
    }

    public void setAudioName(String aAudioName) {
        audioName = aAudioName;
    }

    public void setAudioSize(Long aAudioSize) {
        audioSize = aAudioSize;
    }

    public void setId(Long aId) {
        id = aId;
    }

    public void setImageH(Integer aInteger) {
        imageH = aInteger;
    }

    public void setImageName(String aImageName) {
        imageName = aImageName;
    }

    public void setImageW(Integer anInteger) {
        imageW = anInteger;
    }

    public void setLocked(Boolean aLocked) {
        locked = aLocked;
    }

    public void setMeaning(String aMeaning) {
        meaning = aMeaning;
    }

    public void setPublished(Boolean aPublished) {
        published = aPublished;
    }

    public void setSubsVersionTimestamp(Long aSubsVersionTimestamp) {
        subsVersionTimestamp = aSubsVersionTimestamp;
    }

    public void setTimeStamp(Long aTimeStamp) {
        timeStamp = aTimeStamp;
    }

    public void setUk(String aUk) {
        uk = aUk;
    }

    public void setUpdateTimeStamp(Long aUpdateTimeStamp) {
        updateTimeStamp = aUpdateTimeStamp;
    }

    public void setUs(String aUs) {
        us = aUs;
    }

    public void setUserFlags(Integer aUserFlags) {
        userFlags = aUserFlags;
    }

    public void setViews(Long aViews) {
        views = aViews;
    }

    public void setWord(String aWord) {
        word = aWord;
    }
}
