/*
 * Maps one transcript series to an ORMLite table row and keeps catalog metadata and the user's own
 * state (flag, read date, library date) in the same object. Identity rests only on the generated
 * id: equals and hashCode ignore every other field. Most accessors return fields unchanged. The
 * exceptions are the two author getters, which blank a matching author in place; getMultiLang,
 * which turns null into false; and getGroupName, which derives a one-character group key from the
 * title.
 */
package org.zaldeno.hermes.json.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.zaldeno.ebookpal.App;
import org.zaldeno.evillage.R;

@DatabaseTable
public class TranscriptSeries implements  Serializable
{
    /**
     * Values for userFlags. USER_FLAG_NONE is the default on new instances, and the numbering is
     * not contiguous (there is no 4), so use these names rather than nearby integers.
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
     * The database generates the key when id is null on insert, while allowGeneratedIdInsert lets
     * an id set beforehand be written as is.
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



    /**
     * Public, so it can be written directly as well as through the setter; its getter is marked
     * deprecated.
     */
    @DatabaseField
    public Integer transcriptsCount;

    /**
     * New instances start at 1.
     */
    @DatabaseField
    public Integer minAppVersionRequired = 1;
    /**
     * New instances start as USER_FLAG_NONE, so an unflagged series reads 1 rather than null.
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
     * Two series are equal when their ids are equal, whatever their titles or flags. The other
     * object's id is dereferenced, so it needs a non-null id.
     */
    @Override
    public boolean equals(Object object)
    {
        if (object instanceof TranscriptSeries == false)
            return false;

        return ((TranscriptSeries)object).getId().equals(this.getId());
    }

    /**
     * Hashes the id alone to stay consistent with equals; a series with a null id hashes to 0.
     */
    @Override
    public int hashCode()
    {
        return (id != null) ? id.hashCode() : 0;
    }


    public Long getAddedToLibDate() {
        return addedToLibDate;
    }
    /**
     * Side effect: an author containing "Oxford" is overwritten in the field itself with "", so
     * the first call changes the object and every later read returns "". Example: "Retold, Oxford"
     * becomes "", while null stays null.
     */
    public String getAuthor() {
        if(author != null && author.contains("Oxford")){
            author = "";
        }
        return author;
    }
    /**
     * Does the same in-place blanking for authorFa, matched against the string resource
     * R.string.oxford_fa read through App.me. If that lookup throws, the error is printed and the
     * value comes back unchanged.
     */
    public String getAuthorFa() {
        try {
            if(authorFa != null && authorFa.contains(App.me.getString(R.string.oxford_fa))){
                authorFa = "";
            }
        }
        catch (Throwable ex){ex.printStackTrace();}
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

                /**
                 * Uses the trimmed first character of the title as a group key: "Animal Farm"
                 * gives "A", and a title starting with a space gives "". Needs a non-null,
                 * non-empty title, because substring(0, 1) throws otherwise.
                 */
                public String getGroupName(){
                    String t = getTitle();
                    return t.substring(0, 1).trim();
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
     * Never returns null: an unset value reads as false.
     */
    public Boolean getMultiLang() {
        return (multiLang != null) ? multiLang : false;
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

    @Deprecated
    public Integer getTranscriptsCount() {
        return transcriptsCount;
    }

    public Long getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public Integer getUserFlags() {
        return userFlags;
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
    public void setTranscriptsCount(Integer transcriptsCount) {
        this.transcriptsCount = transcriptsCount;
    }
    public void setUpdateTimeStamp(Long updateTimeStamp) {
        this.updateTimeStamp = updateTimeStamp;
    }
    public void setUserFlags(Integer userFlags) {
        this.userFlags = userFlags;
    }
    public void setViews(Long views) {
        this.views = views;
    }
}
