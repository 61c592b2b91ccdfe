/*
 * Callback interface with one method each for an updated post, an updated user and a profile
 * change.
 */
package org.zaldeno.evillage.social.helper;

import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.evillage.social.model.SocialUser;

public interface SocialListener {

    void onPostUpdated(SocialPost post);

    void onUserUpdated(SocialUser user);

    void onProfileChanged();
}
