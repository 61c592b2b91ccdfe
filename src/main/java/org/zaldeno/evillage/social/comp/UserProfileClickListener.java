/*
 * Click handler that opens SocialProfileActivity for one user id, passing the id and photo URL as
 * extras. When the context is an Activity and the given view contains the avatar image, the
 * profile starts with a shared-element transition on that avatar.
 */
package org.zaldeno.evillage.social.comp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.SocialProfileActivity;
import org.zaldeno.utils.AppUtils;

public class UserProfileClickListener implements View.OnClickListener {

    private Context context;
    private final View view;
    private final Long userId;
    private String photoUrl;

    public UserProfileClickListener(Context context, View view, Long userId, String photoUrl) {
        this.context = context;
        this.view = view;
        this.userId = userId;
        this.photoUrl = photoUrl;
    }

    @Override
    public void onClick(View v) {
        // A null user id makes the click do nothing.
        if (userId != null) {
            Intent intent = new Intent(context, SocialProfileActivity.class);
            intent.putExtra("socialUserId", userId);
            intent.putExtra("photoUrl", photoUrl);
            // Falls back to a plain start when the context is not an Activity or the view has no
            // avatar child.
            if(context instanceof  Activity && view != null && view.findViewById(R.id.btnImageSocialUserAvatar) != null)
            AppUtils.startActivityWithSharedElement((Activity) context, intent, this.view.findViewById(R.id.btnImageSocialUserAvatar), "btnImageSocialUserAvatar");
            else
                context.startActivity(intent);
        }
    }
}
