/*
 * Callback that receives a social post after it has been deleted.
 */
package org.zaldeno.evillage.social.comp;

import org.zaldeno.evillage.social.model.SocialPost;

public interface PostDeleteListener {

    void onPostDeleted(SocialPost deletedPost);
}
