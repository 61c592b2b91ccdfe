/*
 * Response that returns one user and a JWT string with the inherited code. Both fields start null
 * and are separate from the base class's refreshedJwt and refreshedSocialUser.
 */
package org.zaldeno.evillage.social.json;

import org.zaldeno.evillage.social.model.SocialUser;

public class SonSocialUserResponse extends SonSocialResponse {

    public String getJwt() {
        return jwt;
    }

    public SocialUser getSocialUser() {
        return socialUser;
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    public void setSocialUser(SocialUser socialUser) {
        this.socialUser = socialUser;
    }
    public String jwt;
    public SocialUser socialUser;

    public SonSocialUserResponse(Integer responseCode) {
        super(responseCode);
    }


    public SonSocialUserResponse() {
    }
}
