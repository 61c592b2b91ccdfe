/*
 * Holds a reader comment with its nickname, rating, confirmation flag and timestamp, linked to a
 * transcript or a video transcript by id. The linked objects are fetched lazily from their
 * catalogs on first request and kept in fields. The ids must therefore be set before the matching
 * getters are called.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;

import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.VideoTranscriptCatalog;

public class TranscriptComment implements Serializable {

    private Long id;

    private Long transcriptId;

    private Long videoTranscriptId;

    private String nickname;

    private String comment;

    private String deviceIdentifier;

    private Integer rate;

    private Boolean confirmed;

    private Long timeStamp;

    /**
     * Caches for the catalog lookups, filled on the first getter call made with a non-null id.
     */
    private Transcript transcript;
    private VideoTranscript videoTranscript;

    public String getComment() {
        return comment;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public Long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public Integer getRate() {
        return rate;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public Transcript getTranscript() {
        // The lookup runs only while the cache is null, so a later setTranscriptId does not
        // replace an object already loaded. A null id leaves the result null.
        if (transcript == null && getTranscriptId() != null) {
            transcript = TranscriptCatalog.findById(getTranscriptId());
        }
        return transcript;
    }

    public Long getTranscriptId() {
        return transcriptId;
    }

    public VideoTranscript getVideoTranscript() {
        // Same lazy lookup as getTranscript, against the video transcript catalog and cached the
        // same way.
        if (videoTranscript == null && getVideoTranscriptId() != null) {
            videoTranscript = VideoTranscriptCatalog.findById(getVideoTranscriptId());
        }
        return videoTranscript;
    }

    public Long getVideoTranscriptId() {
        return videoTranscriptId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setRate(Integer rate) {
        this.rate = rate;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setTranscriptId(Long transcriptId) {
        this.transcriptId = transcriptId;
    }

    public void setVideoTranscriptId(Long videoTranscriptId) {
        this.videoTranscriptId = videoTranscriptId;
    }
}
