/*
 * Holds one user's state for one series, keyed by seriesId: its flag and its marked-read and
 * added-to-library values, the same fields TranscriptSeries and VideoSeries store per row. It has
 * no ORM mapping, and the no-argument constructor leaves every field null.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;

public class UserTranscriptSeries implements Serializable
{
    public Long seriesId;

    public Integer userFlags;
    public Long markedReadDate;
    public Long addedToLibDate;
    
    @SuppressWarnings("unused")
	public UserTranscriptSeries() {}

    public UserTranscriptSeries(Long seriesId, Integer userFlags, Long markedReadDate, Long addedToLibDate) {
    	this.seriesId = seriesId;
    	this.userFlags = userFlags;
    	this.markedReadDate = markedReadDate;
    	this.addedToLibDate = addedToLibDate;
    }
    
	public Long getAddedToLibDate() {
		return addedToLibDate;
	}
	public Long getMarkedReadDate() {
		return markedReadDate;
	}
	public Long getSeriesId() {
		return seriesId;
	}
	public Integer getUserFlags() {
		return userFlags;
	}
	public void setAddedToLibDate(Long addedToLibDate) {
		this.addedToLibDate = addedToLibDate;
	}
	public void setMarkedReadDate(Long markedReadDate) {
		this.markedReadDate = markedReadDate;
	}
	public void setSeriesId(Long seriesId) {
		this.seriesId = seriesId;
	}
	public void setUserFlags(Integer userFlags) {
		this.userFlags = userFlags;
	}
}
