/*
 * Describes one grammar or tip entry stored as an ORMLite table row and passed around as
 * Serializable. Most columns are boxed, so any of them may be null. equals and hashCode depend
 * only on the database id, and getContentType turns a null content type into the customized-HTML
 * default. Per-user state such as flags, hide-until time and views sits in public columns next to
 * the catalog data.
 */
package org.zaldeno.hermes.json.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class Grammar implements Serializable {
	
	@DatabaseField
	private String coverName;
	@DatabaseField
	private String title;
	@DatabaseField
	private String imageName;
	@DatabaseField
	private Long quizId;
	@DatabaseField
	private String type;
	
	@DatabaseField
	public Long updateTimeStamp;
	
	/**
	 * Grammar level as text (not an index).
	 * @see GrammarLevels
	 */
	@DatabaseField
	private String level;
	
	@DatabaseField
	private Long created;
	@DatabaseField
	private Boolean published;
	
	public Long getQuizId() {
		return quizId;
	}
	
	@DatabaseField
	private Long htmlVersionTimestamp ;
	
	public Long getHtmlVersionTimestamp() {
		return htmlVersionTimestamp;
	}

	public void setHtmlVersionTimestamp(Long htmlVersionTimestamp) {
		this.htmlVersionTimestamp = htmlVersionTimestamp;
	}

	public void setQuizId(Long quizId) {
		this.quizId = quizId;
	}

	/**
	 * ORMLite lets the database generate this id on insert, while allowGeneratedIdInsert also lets
	 * a caller insert a row with an id it set itself.
	 */
	@DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
	private Long id;
	@DatabaseField
	private Long timeStamp;
	@DatabaseField
	private String identifier;
	
	@DatabaseField
	private Float orderIndex;
	
	@DatabaseField
	private Integer imageW;
	@DatabaseField
	private Integer imageH;
	@DatabaseField
	private String legacyLink;
	
	/**@Deprecated**/
	@DatabaseField
	private Double rate;
	/**@Deprecated**/
	@DatabaseField
	private Integer rateCount;
	
	/**
	 * Starts at 1 for new objects; a row loaded from the database takes the stored value instead.
	 */
	@DatabaseField
	public Integer minAppVersionRequired = 1;

	@DatabaseField
	private Boolean locked;
	
	public Boolean getLocked() {
		return locked;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	/**
	 * Holds one of the USER_FLAG constants, which start at 1, so a 0 matches none of them.
	 */
	@DatabaseField
	public Integer userFlags = USER_FLAG_NONE;
	
	/**
	 * The default is -1, a value below any time stamp.
	 */
	@DatabaseField
	public Long userDontShowUntil = -1L;
	
	@DatabaseField
	public Long views;
	
	@DatabaseField
	public Boolean showAsGrammar;
	
	/**Content type:
	 * 0 - customized HTML content
	 * 1 - simple HTML content **/
	@DatabaseField
	private Integer contentType = CONTENT_TYPE_CUSTOMIZED_HTML;
	
	public static final Integer CONTENT_TYPE_CUSTOMIZED_HTML = 0;
	public static final Integer CONTENT_TYPE_SIMPLE_HTML = 1;
	
	public static enum GrammarType {
		grammar, tip;
	}
	
	/**
	 * Single values, not bit masks: each row holds exactly one of these states.
	 */
	public static final int USER_FLAG_NONE = 1;
	public static final int USER_FLAG_DONE = 2;
	public static final int USER_FLAG_BOOKMARKED = 3;
	
	public Grammar() {
		
	}
	
	/**
	 * Two entries are equal when their ids are equal, whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Grammar)) return false;
		return ((Grammar) o).getId().equals(this.getId());
	}
	
	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
	
	public Integer getContentType() {
		return contentType == null ? CONTENT_TYPE_CUSTOMIZED_HTML : contentType;
	}

	public String getCoverName() {
		return coverName;
	}

	public Long getCreated() {
		return created;
	}

	public Long getId() {
		return id;
	}
	
	public String getIdentifier() {
		return identifier;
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

	public String getLegacyLink() {
		return legacyLink;
	}

	public String getLevel() {
		return level;
	}

	public Integer getMinAppVersionRequired() {
		return minAppVersionRequired;
	}

	public Float getOrderIndex() {
		return orderIndex;
	}

	public Boolean getPublished() {
		return published;
	}

	@Deprecated
	public Double getRate() {
		return rate;
	}

	@Deprecated
	public Integer getRateCount() {
		return rateCount;
	}

	public Boolean getShowAsGrammar() {
		return showAsGrammar;
	}

	public Long getTimeStamp() {
		return timeStamp;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public Long getUpdateTimeStamp() {
		return updateTimeStamp;
	}
	public Long getUserDontShowUntil() {
		return userDontShowUntil;
	}

	public Integer getUserFlags() {
		return userFlags;
	}

	public Long getViews() {
		return views;
	}

	public void setContentType(Integer contentType) {
		this.contentType = contentType;
	}

	public void setCoverName(String coverName) {
		this.coverName = coverName;
	}

	public void setCreated(Long created) {
		this.created = created;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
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

	public void setLegacyLink(String legacyLink) {
		this.legacyLink = legacyLink;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setMinAppVersionRequired(Integer minAppVersionRequired) {
		this.minAppVersionRequired = minAppVersionRequired;
	}

	public void setOrderIndex(Float orderIndex) {
		this.orderIndex = orderIndex;
	}

	public void setPublished(Boolean published) {
		this.published = published;
	}

	public void setRate(Double rate) {
		this.rate = rate;
	}

	public void setRateCount(Integer rateCount) {
		this.rateCount = rateCount;
	}

	public void setShowAsGrammar(Boolean showAsGrammar) {
		this.showAsGrammar = showAsGrammar;
	}

	public void setTimeStamp(Long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUpdateTimeStamp(Long updateTimeStamp) {
		this.updateTimeStamp = updateTimeStamp;
	}

	public void setUserDontShowUntil(Long userDontShowUntil) {
		this.userDontShowUntil = userDontShowUntil;
	}

	public void setUserFlags(Integer userFlags) {
		this.userFlags = userFlags;
	}
	
	public void setViews(Long views) {
		this.views = views;
	}

	/**
	 * These are the texts stored in level and the only ones GrammarsByLevelWrapper maps to set
	 * ids; the fields are not final, so assigning them would change what matches.
	 */
	public static class GrammarLevels {
		public static String elementaryLevel = "elementary";
		public static String intermediateLevel = "intermediate";
		public static String advancedLevel = "advanced";
	}

}
