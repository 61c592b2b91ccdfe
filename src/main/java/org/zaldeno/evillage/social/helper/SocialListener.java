package org.zaldeno.evillage.social.helper;

import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.evillage.social.model.SocialUser;

public interface SocialListener {

    void onPostClick(SocialPost post);

    void onUserClick(SocialUser user);

    void onRetry();
}
