/*
 * Maps one video series to an ORMLite table row, holding catalog metadata next to the user's flag,
 * read date and library date. It has the same columns and flag values as TranscriptSeries, except
 * that the count column is videoTranscriptsCount. Identity rests on the generated id alone. Unlike
 * in TranscriptSeries, every getter here returns its field untouched: authors are not blanked, and
 * getMultiLang can return null.
 */
package org.zaldeno.hermes.json.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class VideoSeries implements Serializable
{
    /**
     * Values for userFlags, with the same numbers as in TranscriptSeries. USER_FLAG_NONE is the
     * default for new objects, and there is no 4.
     */
    public static final int USER_FLAG_NONE = 1;
    public static final int USER_FLAG_ARCHIVED = 2;
    public static final int USER_FLAG_BOOKMARKED = 3;
    public static final int USER_FLAG_MY_LIBRARY = 5;



    @DatabaseField
    private String authorFa;
    @DatabaseField
    private String level;
    @DatabaseField
    private Integer imageH;
    @DatabaseField
    private String titleFa;
    @DatabaseField
    private Boolean locked;
    @DatabaseField
    private Integer imageW;
    @DatabaseField
    private String coverName;
    @DatabaseField
    private Long timeStamp;
    @DatabaseField
    private String author;
    @DatabaseField
    private Boolean multiLang;
    @DatabaseField
    private String facadeFaInfo;
    @DatabaseField
    private String imageName;
    /**
     * The database generates the key when id is null on insert; allowGeneratedIdInsert keeps an id
     * that was set beforehand.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private Long id;
    @DatabaseField
    private String seriesType;
    @DatabaseField
    private Boolean published;
    @DatabaseField
    private String title;
    @DatabaseField
    private Boolean british;



    @DatabaseField
    public Integer videoTranscriptsCount;

    /**
     * New instances start at 1.
     */
    @DatabaseField
    public Integer minAppVersionRequired = 1;
    /**
     * An unflagged series reads USER_FLAG_NONE (1) rather than null.
     */
    @DatabaseField
    public Integer userFlags = USER_FLAG_NONE;
    @DatabaseField
    public Long views;
    @DatabaseField
    public Long updateTimeStamp;
    @DatabaseField
    public Long markedReadDate;
    @DatabaseField
    public Long addedToLibDate;




    /**
     * Two series are equal when their ids are equal, regardless of other fields. The other
     * object's id is dereferenced, so it needs a non-null id.
     */
    @Override
    public boolean equals(Object object)
    {
        if (object instanceof VideoSeries == false)
            return false;

        return ((VideoSeries)object).getId().equals(this.getId());
    }

    /**
     * Hashes the id alone to match equals; a null id hashes to 0.
     */
    @Override
    public int hashCode()
    {
        return id == null ? 0 : id.hashCode();
    }


    public Long getAddedToLibDate() {
        return addedToLibDate;
    }
    /**
     * Returned as stored, without the blanking TranscriptSeries applies to a matching author.
     */
    public String getAuthor() {
        return author;
    }
    public String getAuthorFa() {
        return authorFa;
    }
    public Boolean getBritish() {
        return british;
    }
    public String getCoverName() {
        return coverName;
    }
    public String getFacadeFaInfo() {
        return facadeFaInfo;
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
    public String getLevel() {
        return level;
    }
    public Boolean getLocked() {
        return locked;
    }
    public Long getMarkedReadDate() {
        return markedReadDate;
    }
    public Integer getMinAppVersionRequired() {
        return minAppVersionRequired;
    }
    /**
     * May return null when unset, unlike TranscriptSeries.getMultiLang, which maps null to false,
     * so check before unboxing.
     */
    public Boolean getMultiLang() {
        return multiLang;
    }
    public Boolean getPublished() {
        return published;
    }
    public String getSeriesType() {
        return seriesType;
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

    public Integer getVideoTranscriptsCount() {
        return videoTranscriptsCount;
    }
    public Long getViews() {
        return views;
    }

    public void setAddedToLibDate(Long addedToLibDate) {
        this.addedToLibDate = addedToLibDate;
    }
    public void setAuthor(String author) {
        this.author = author;
    }
    public void setAuthorFa(String authorFa) {
        this.authorFa = authorFa;
    }
    public void setBritish(Boolean british) {
        this.british = british;
    }
    public void setCoverName(String coverName) {
        this.coverName = coverName;
    }

    public void setFacadeFaInfo(String facadeFaInfo) {
        this.facadeFaInfo = facadeFaInfo;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public void setImageH(Integer imageH) {
        this.imageH = imageH;
    }
    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
    public void setImageW(Integer imageW) {
        this.imageW = imageW;
    }
    public void setLevel(String level) {
        this.level = level;
    }
    public void setLocked(Boolean locked) {
        this.locked = locked;
    }
    public void setMarkedReadDate(Long markedReadDate) {
        this.markedReadDate = markedReadDate;
    }
    public void setMinAppVersionRequired(Integer minAppVersionRequired) {
        this.minAppVersionRequired = minAppVersionRequired;
    }
    public void setMultiLang(Boolean multiLang) {
        this.multiLang = multiLang;
    }
    public void setPublished(Boolean published) {
        this.published = published;
    }
    public void setSeriesType(String seriesType) {
        this.seriesType = seriesType;
    }
    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setTitleFa(String titleFa) {
        this.titleFa = titleFa;
    }
    public void setUpdateTimeStamp(Long updateTimeStamp) {
        this.updateTimeStamp = updateTimeStamp;
    }
    public void setUserFlags(Integer userFlags) {
        this.userFlags = userFlags;
    }
    public void setVideoTranscriptsCount(Integer videoTranscriptsCount) {
        this.videoTranscriptsCount = videoTranscriptsCount;
    }
    public void setViews(Long views) {
        this.views = views;
    }
}
