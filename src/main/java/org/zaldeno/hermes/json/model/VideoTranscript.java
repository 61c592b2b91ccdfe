/*
 * Maps one ORMLite table row to a video transcript entry: titles and info texts, image and video
 * file names and sizes, ordering, flags, rating, view counts and several version timestamps. Each
 * annotated field is a column, read and written through plain getters and setters or, for the
 * public ones, directly. Two fields are not annotated, so they live in memory only. The first is
 * the series object, which getVideoSeries looks up by videoSeriesId through VideoSeriesCatalog and
 * then caches. The second is the isNew marker.
 */
package org.zaldeno.hermes.json.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.zaldeno.ebookpal.dal.catalog.VideoSeriesCatalog;

/**
 * No tableName is given, so ORMLite derives the table name from the class name.
 */
@DatabaseTable
public class VideoTranscript implements Serializable {
    /**
     * Values for userFlags: NONE is 1, not 0, and new instances start with it. WordOfDay also uses
     * NONE as its own default, so changing it changes both models.
     */
    public static final int USER_FLAG_NONE = 1;
    public static final int USER_FLAG_ARCHIVED = 2;

    /**
     * The database assigns the key on insert; allowGeneratedIdInsert means an object that already
     * carries an id keeps that id when inserted.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private Long id;
    /**
     * The key getVideoSeries uses to look the series up; the series object itself is not stored in
     * this table.
     */
    @DatabaseField
    public Long videoSeriesId;
    /**
     * Every column uses a boxed type, so any of them can be null when the row never set it;
     * unboxing getters such as getLocked or getRate then throws NullPointerException.
     */
    @DatabaseField
    private String title;
    @DatabaseField
    private String categoryFa;
    @DatabaseField
    private String faInfo;
    @DatabaseField
    private String imageName;
    @DatabaseField
    private String videoName;

    @DatabaseField
    private String titleFa;
    @DatabaseField
    private Integer imageW;
    @DatabaseField
    private Integer imageH;
    @DatabaseField
    private Float orderIndex;
    @DatabaseField
    private Boolean hasVocab;
    @DatabaseField
    private Boolean locked;
    @DatabaseField
    private Boolean published;
    @DatabaseField
    private Boolean multiLang;
    @DatabaseField
    private Double rate;
    @DatabaseField
    private Integer rateCount;
    @DatabaseField
    private Long views;
    @DatabaseField
    private Long timeStamp;
    @DatabaseField
    private Integer subTranscriptsCount;

    @DatabaseField
    public Integer durationSeconds;
    @DatabaseField
    private String subtitle;

    @DatabaseField
    private String subtitleFa;
    @DatabaseField
    public Long videoSize;

    @DatabaseField
    public Long vocabVersionTimestamp;
    @DatabaseField
    public Long subsVersionTimestamp;
    @DatabaseField
    public Long updateTimeStamp;
    /**
     * New objects start at USER_FLAG_NONE; when ORMLite loads a row it overwrites this with the
     * stored value, which may be null.
     */
    @DatabaseField
    public Integer userFlags = USER_FLAG_NONE;

    @DatabaseField
    public Integer resX;//videoX
    @DatabaseField
    public Integer resY;//videoY

    /**
     * Not a column. It is filled by setVideoSeries or by the first successful getVideoSeries
     * lookup.
     */
    private VideoSeries videoSeries;
    /**
     * In-memory marker only, never stored; it starts false and changes only through setNew or
     * direct field access.
     */
    public boolean isNew = false;


    public String getCategoryFa() {
        return categoryFa;
    }

    public Integer getDurationSeconds() {
        return durationSeconds;
    }

    public String getFaInfo() {
        return faInfo;
    }

    public Boolean getHasVocab() {
        return hasVocab;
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

    public Boolean getMultiLang() {
        return multiLang;
    }

    public Float getOrderIndex() {
        return orderIndex;
    }

    public Boolean getPublished() {
        return published;
    }

    public Double getRate() {
        return rate;
    }

    public Integer getRateCount() {
        return rateCount;
    }

    public Integer getResX() {
        return resX;
    }

    public Integer getResY() {
        return resY;
    }

    public Integer getSubTranscriptsCount() {
        return subTranscriptsCount;
    }

    public Long getSubsVersionTimestamp() {
        return subsVersionTimestamp;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSubtitleFa() {
        return subtitleFa;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleFa() {
        return titleFa;
    }

    public Long getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public Integer getUserFlags() {
        return userFlags;
    }

    public String getVideoName() {
        return videoName;
    }

    /**
     * The first call resolves videoSeriesId through VideoSeriesCatalog and caches the result, and
     * later calls return the cache. If the lookup gives null, nothing is cached and the next call
     * looks up again. Changing videoSeriesId later does not clear a series already cached.
     */
    public VideoSeries getVideoSeries() {
        if (videoSeries == null)
            videoSeries = VideoSeriesCatalog.findSeriesById(videoSeriesId);
        return videoSeries;
    }

    public Long getVideoSeriesId() {
        return videoSeriesId;
    }

    public Long getVideoSize() {
        return videoSize;
    }

    public Long getViews() {
        return views;
    }

    public Long getVocabVersionTimestamp() {
        return vocabVersionTimestamp;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setCategoryFa(String aCategoryFa) {
        categoryFa = aCategoryFa;
    }

    public void setDurationSeconds(Integer aDurationSeconds) {
        durationSeconds = aDurationSeconds;
    }

    public void setFaInfo(String aFaInfo) {
        faInfo = aFaInfo;
    }

    public void setHasVocab(Boolean aHasVocab) {
        hasVocab = aHasVocab;
    }

    /**
     * An id set here before insert is kept by the database only because allowGeneratedIdInsert is
     * enabled on the column.
     */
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

    public void setMultiLang(Boolean aMultiLang) {
        multiLang = aMultiLang;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setOrderIndex(Float aOrderIndex) {
        orderIndex = aOrderIndex;
    }

    public void setPublished(Boolean aPublished) {
        published = aPublished;
    }

    public void setRate(Double aRate) {
        rate = aRate;
    }

    public void setRateCount(Integer aRateCount) {
        rateCount = aRateCount;
    }

    public void setResX(Integer anInteger) {
        resX = anInteger;
    }

    public void setResY(Integer anInteger) {
        resY = anInteger;
    }

    public void setSubTranscriptsCount(Integer aSubTranscriptsCount) {
        subTranscriptsCount = aSubTranscriptsCount;
    }

    public void setSubsVersionTimestamp(Long aSubsVersionTimestamp) {
        subsVersionTimestamp = aSubsVersionTimestamp;
    }

    public void setSubtitle(String aSubtitle) {
        subtitle = aSubtitle;
    }

    public void setSubtitleFa(String aSubtitleFa) {
        subtitleFa = aSubtitleFa;
    }

    public void setTimeStamp(Long aTimeStamp) {
        timeStamp = aTimeStamp;
    }

    public void setTitle(String aTitle) {
        title = aTitle;
    }

    public void setTitleFa(String aTitleFa) {
        titleFa = aTitleFa;
    }

    public void setUpdateTimeStamp(Long aUpdateTimeStamp) {
        updateTimeStamp = aUpdateTimeStamp;
    }

    public void setUserFlags(Integer aUserFlags) {
        userFlags = aUserFlags;
    }

    public void setVideoName(String aVideoName) {
        videoName = aVideoName;
    }

    /**
     * Replaces the cached series without touching videoSeriesId, so the two can disagree. Passing
     * null makes the next getVideoSeries look up by id again.
     */
    public void setVideoSeries(VideoSeries aVideoSeries) {
        videoSeries = aVideoSeries;
    }

    /**
     * Does not reset the cached videoSeries, so a series loaded earlier keeps being returned for
     * the old id.
     */
    public void setVideoSeriesId(Long aVideoSeriesId) {
        videoSeriesId = aVideoSeriesId;
    }

    public void setVideoSize(Long aVideoSize) {
        videoSize = aVideoSize;
    }

    public void setViews(Long aViews) {
        views = aViews;
    }

    public void setVocabVersionTimestamp(Long aVocabVersionTimestamp) {
        vocabVersionTimestamp = aVocabVersionTimestamp;
    }
}
