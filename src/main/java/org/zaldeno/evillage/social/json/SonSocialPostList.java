/*
 * Response that holds a page of posts and a maxId, alongside the inherited code and message. The
 * no-argument constructor leaves the code null, so isSuccess is false until a code is set.
 */
package org.zaldeno.evillage.social.json;

import java.util.List;

import org.zaldeno.evillage.social.model.SocialPost;

public class SonSocialPostList extends SonSocialResponse {

    public Long getMaxId() {
        return maxId;
    }
    public List<SocialPost> getSocialPosts() {
        return this.socialPosts;
    }
    public void setMaxId(Long maxId) {
        this.maxId = maxId;
    }
    public void setSocialPosts(List<SocialPost> socialPosts) {
        this.socialPosts = socialPosts;
    }
    public Long maxId;
    public List<SocialPost> socialPosts;


    public SonSocialPostList(Integer responseCode) {
        super(responseCode);
    }

    public SonSocialPostList() {
    }
}
