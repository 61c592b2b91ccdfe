/*
 * Serializable user profile. It holds id, subject string, names, email with a flag for showing it,
 * bio, photo references, follower and following counts, join time, and whether the viewer follows
 * this user. Fields are private behind getters and setters, except bio, which is also public.
 */
package org.zaldeno.evillage.social.model;

import java.io.Serializable;

public class SocialUser implements Serializable {

    private Long id;
    public String getSub() {
        return sub;
    }

    private String sub;
    private String displayName;
    private String email;
    public String bio;
    /**
     * Starts false rather than null, so getExposeEmail returns false until set.
     */
    private Boolean exposeEmail = false;



    private String googleDisplayName, photoName, googlePhotoUrl;
    /**
     * Boxed counts, null until set; no zero default here, unlike the counters in SocialPost.
     */
    private Long followersCount, followingCount;

    /**
     * Stored boxed but returned unboxed by getJoinedAt, so it must be set before that getter is
     * called. Otherwise unboxing null throws NullPointerException.
     */
    private Long joinedAt;

    public Boolean getFollowedByMe() {
        return followedByMe;
    }

    public void setFollowedByMe(Boolean followedByMe) {
        this.followedByMe = followedByMe;
    }

    /**
     * Boxed, so it can be true, false or null when never set.
     */
    private Boolean followedByMe;


    public Long getId() {
        return id;
    }
    public String getDisplayName() {
        return displayName;
    }
    public String getGoogleDisplayName() {
        return googleDisplayName;
    }
    public String getGooglePhotoUrl() {
        return googlePhotoUrl;
    }
    public String getPhotoName() {
        return photoName;
    }
    public Long getFollowersCount() {
        return followersCount;
    }
    public Long getFollowingCount() {
        return followingCount;
    }
    /**
     * Returns a primitive long by unboxing joinedAt. It throws NullPointerException if no join
     * time was set or if setJoinedAt(Long) was given null.
     */
    public long getJoinedAt() {
        return joinedAt;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public void setGoogleDisplayName(String googleDisplayName) {
        this.googleDisplayName = googleDisplayName;
    }
    public void setGooglePhotoUrl(String googlePhotoUrl) {
        this.googlePhotoUrl = googlePhotoUrl;
    }
    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }
    public void setFollowersCount(Long followersCount) {
        this.followersCount = followersCount;
    }
    public void setFollowingCount(Long followingCount) {
        this.followingCount = followingCount;
    }
    /**
     * One of two overloads. A primitive argument picks this one and is boxed on store. A Long
     * argument picks the other, which also accepts null.
     */
    public void setJoinedAt(long joinedAt) {
        this.joinedAt = joinedAt;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public void setEmail(String email) {
        this.email = email;
    }


    public String getEmail() {
        return email;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public Boolean getExposeEmail() {
        return exposeEmail;
    }

    public void setExposeEmail(Boolean exposeEmail) {
        this.exposeEmail = exposeEmail;
    }

    public void setJoinedAt(Long joinedAt) {
        this.joinedAt = joinedAt;
    }

}
