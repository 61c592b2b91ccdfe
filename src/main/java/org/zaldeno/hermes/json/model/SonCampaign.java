/*
 * Describes a campaign with display texts, a badge name and a comma-separated string of series
 * ids. The id string is parsed lazily into an array, which is then used to answer whether a given
 * series belongs to the campaign.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;

import org.zaldeno.utils.AppUtils;

public class SonCampaign implements Serializable {
	private String title;
	private String description;
	private String descriptionForInsideBooks;
	private String seriesesIds;
	/**
	 * Cache of the parsed ids, marked transient so it is not serialized and is rebuilt on first
	 * use after deserialization; setSeriesesIds does not clear it, so once filled it keeps the ids
	 * parsed first.
	 */
	private transient Long[] idsAsArray;
	private String badgeName;
	private Integer displayLocationIndex = 0;

	public SonCampaign() {
		super();
	}


	public String getBadgeName() {
		return badgeName;
	}

	public String getDescription() {
		return description;
	}

	public String getDescriptionForInsideBooks() {
		return descriptionForInsideBooks;
	}

	public Integer getDisplayLocationIndex() {
		return displayLocationIndex;
	}

	/**
	 * Splits on commas through AppUtils only when nothing is cached yet; with a null id string it
	 * returns null and tries again on the next call.
	 */
	public Long[] getIdsAsArray() {
		if (idsAsArray == null && getSeriesesIds() != null) {
			idsAsArray = AppUtils.splitToLongs(getSeriesesIds(), ",");
		}
		return idsAsArray;
	}

	public String getSeriesesIds() {
		return seriesesIds;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * A null array (no id string), a null element or a null seriesId raises NullPointerException
	 * inside the try, which is printed and turns into false; for example, an array of 3 and 7
	 * gives true for seriesId 7 and false for 5.
	 */
	public boolean isActiveForSeries(Long seriesId) {
		try {
			
			if(idsAsArray == null){
				getIdsAsArray();
			}
			
			for (Long id : idsAsArray) {
				if (id.longValue() == seriesId.longValue()) {
					return true;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setBadgeName(String badgeName) {
		this.badgeName = badgeName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDescriptionForInsideBooks(String descriptionForInsideBooks) {
		this.descriptionForInsideBooks = descriptionForInsideBooks;
	}

	public void setDisplayLocationIndex(Integer displayLocationIndex) {
		this.displayLocationIndex = displayLocationIndex;
	}

	public void setSeriesesIds(String seriesesIds) {
		this.seriesesIds = seriesesIds;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
