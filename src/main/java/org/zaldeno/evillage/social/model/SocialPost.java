/*
 * Serializable record of a post. It holds the author id and display data, text, creation time,
 * like and comment counters, and optional links to a quoted or commented-on post and to a
 * transcript or subtranscript. It also holds the names and sizes of attached audio and image
 * files, and whether the viewer liked the post. Most fields are public and also have getters and
 * setters. Private fields are reached only through their accessors.
 */
package org.zaldeno.evillage.social.model;

import java.io.Serializable;

import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.Transcript;

public class SocialPost implements Serializable {
    /**
     * id and createdAt start null; nothing here assigns them except the setters or direct field
     * writes.
     */
    public Long id, createdAt;
    public String text;
    public Long likesCount, commentsCount;

    public Long getSocialUserId() {
        return socialUserId;
    }
    public void setSocialUserId(Long socialUserId) {
        this.socialUserId = socialUserId;
    }

    public Long socialUserId;
    /**
     * Private, unlike most fields here, so only getAudioName and getAudioSize expose them.
     */
    private String audioName;
    private Integer audioSize;

    {
        // This instance initializer runs before any constructor body, so a new post reports 0
        // likes and 0 comments rather than null. Anything that never touches the counters keeps
        // that zero.
        likesCount = commentsCount = 0l;
    }


    /**
     * The id fields here and the relatedTranscript and relatedSubtranscript objects below are set
     * independently. Nothing in this class keeps an id in step with its object.
     */
    public Long quotedOnSocialPostId, commentedOnSocialPostId, relatedTranscriptSeriesId, relatedSubtranscriptId;
    /**
     * Author display values stored on the post beside socialUserId. They are plain copies, set one
     * by one, and are not linked to any SocialUser instance.
     */
    public String socialUserDisplayName, socialUserGoogleDisplayName, socialUserGooglePhotoUrl, socialUserPhotoName;
    private String imageName;
    /**
     * Boxed, so each is null until set, like audioSize.
     */
    private Integer imageH, imageW;
    public Transcript relatedTranscript;
    public SubTranscript relatedSubtranscript;
    /**
     * Boxed, so it has three states: true, false, or null when never set.
     */
    public Boolean likedByMe;

    public Long getId() {
        return id;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public Long getLikesCount() {
        return likesCount;
    }

    public Long getCommentsCount() {
        return commentsCount;
    }


    public Long getQuotedOnSocialPostId() {
        return quotedOnSocialPostId;
    }

    public Long getCommentedOnSocialPostId() {
        return commentedOnSocialPostId;
    }

    public Long getRelatedTranscriptSeriesId() {
        return relatedTranscriptSeriesId;
    }

    public Long getRelatedSubtranscriptId() {
        return relatedSubtranscriptId;
    }

    public String getSocialUserDisplayName() {
        return socialUserDisplayName;
    }

    public Integer getImageH() {
        return imageH;
    }

    public Integer getImageW() {
        return imageW;
    }

    public Transcript getRelatedTranscript() {
        return relatedTranscript;
    }

    public SubTranscript getRelatedSubtranscript() {
        return relatedSubtranscript;
    }

    public Boolean getLikedByMe() {
        return likedByMe;
    }




    public void setId(Long id) {
        this.id = id;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Accepts null, which replaces the zero set by the initializer, so getLikesCount can then
     * return null; setCommentsCount behaves the same way.
     */
    public void setLikesCount(Long likesCount) {
        this.likesCount = likesCount;
    }

    public void setCommentsCount(Long commentsCount) {
        this.commentsCount = commentsCount;
    }

    public void setQuotedOnSocialPostId(Long quotedOnSocialPostId) {
        this.quotedOnSocialPostId = quotedOnSocialPostId;
    }

    public void setCommentedOnSocialPostId(Long commentedOnSocialPostId) {
        this.commentedOnSocialPostId = commentedOnSocialPostId;
    }

    public void setRelatedTranscriptSeriesId(Long relatedTranscriptSeriesId) {
        this.relatedTranscriptSeriesId = relatedTranscriptSeriesId;
    }

    public void setRelatedSubtranscriptId(Long relatedSubtranscriptId) {
        this.relatedSubtranscriptId = relatedSubtranscriptId;
    }

    public void setSocialUserDisplayName(String socialUserDisplayName) {
        this.socialUserDisplayName = socialUserDisplayName;
    }

    public void setImageH(Integer imageH) {
        this.imageH = imageH;
    }

    public void setImageW(Integer imageW) {
        this.imageW = imageW;
    }

    public void setRelatedTranscript(Transcript relatedTranscript) {
        this.relatedTranscript = relatedTranscript;
    }

    public void setRelatedSubtranscript(SubTranscript relatedSubtranscript) {
        this.relatedSubtranscript = relatedSubtranscript;
    }

    public void setLikedByMe(Boolean likedByMe) {
        this.likedByMe = likedByMe;
    }

    public Integer getAudioSize() {
        return audioSize;
    }


    public void setAudioSize(Integer audioSize) {
        this.audioSize = audioSize;
    }



    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    /**
     * Joins id and text with one space. For example, id 42 and text "hi" give "42 hi". A fresh
     * post gives "null null", because string concatenation prints null references as the word
     * null.
     */
    @Override
    public String toString() {
        return getId() + " " + getText();
    }

    public String getSocialUserGoogleDisplayName() {
        return socialUserGoogleDisplayName;
    }

    public void setSocialUserGoogleDisplayName(String socialUserGoogleDisplayName) {
        this.socialUserGoogleDisplayName = socialUserGoogleDisplayName;
    }

    public String getSocialUserGooglePhotoUrl() {
        return socialUserGooglePhotoUrl;
    }

    public void setSocialUserGooglePhotoUrl(String socialUserGooglePhotoUrl) {
        this.socialUserGooglePhotoUrl = socialUserGooglePhotoUrl;
    }

    public String getSocialUserPhotoName() {
        return socialUserPhotoName;
    }

    public void setSocialUserPhotoName(String socialUserPhotoName) {
        this.socialUserPhotoName = socialUserPhotoName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}
