/*
 * Response that wraps a single post with the inherited code. The code-taking constructor passes
 * the code to the base class and leaves the post null.
 */
package org.zaldeno.evillage.social.json;

import org.zaldeno.evillage.social.model.SocialPost;

public class SonSocialPostResponse extends SonSocialResponse {
    public SocialPost getSocialPost() {
        return socialPost;
    }
    public void setSocialPost(SocialPost socialPost) {
        this.socialPost = socialPost;
    }
    public SocialPost socialPost;


    public SonSocialPostResponse(Integer responseCode) {
        super(responseCode);
    }

    public SonSocialPostResponse() {
    }


    }
