/*
 * Response that holds a page of users, a maxId and a list of title strings, alongside the
 * inherited code and message. Its only constructor takes the code.
 */
package org.zaldeno.evillage.social.json;

import java.util.List;

import org.zaldeno.evillage.social.model.SocialUser;

public class SonSocialUserList extends SonSocialResponse {

    public Long getMaxId() {
        return maxId;
    }
    public List<SocialUser> getSocialUsers() {
        return socialUsers;
    }
    public void setMaxId(Long maxId) {
        this.maxId = maxId;
    }
    public void setSocialUsers(List<SocialUser> socialUsers) {
        this.socialUsers = socialUsers;
    }
    public Long maxId;
    public List<String> followSuggestTitle;
    public List<SocialUser> socialUsers;


    public SonSocialUserList(Integer code) {
        super(code);
    }


}
