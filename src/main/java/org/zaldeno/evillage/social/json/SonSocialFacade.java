/*
 * Response that holds a list of users to suggest for following and a list of posts, alongside the
 * inherited code and message. Each list is itself a response with its own code, so the outer and
 * inner codes can differ.
 */
package org.zaldeno.evillage.social.json;

public class SonSocialFacade extends SonSocialResponse {

    public SonSocialUserList getFollowSuggestions() {
        return followSuggestions;
    }
    public SonSocialPostList getSonSocialPostList() {
        return sonSocialPostList;
    }
    public void setFollowSuggestions(SonSocialUserList followSuggestions) {
        this.followSuggestions = followSuggestions;
    }
    public void setSonSocialPostList(SonSocialPostList sonSocialPostList) {
        this.sonSocialPostList = sonSocialPostList;
    }
    public SonSocialUserList followSuggestions;
    public SonSocialPostList sonSocialPostList;

    public SonSocialFacade(Integer responseCode) {
        super(responseCode);
    }

    public SonSocialFacade() {
    }
}
