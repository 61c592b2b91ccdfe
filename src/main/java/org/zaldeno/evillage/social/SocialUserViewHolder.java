/*
 * Binds one user row with a follow toggle and keeps the toggle, the held SocialUser and
 * SocialDispatcher in agreement. A tap flips the model's followed flag, redraws the toggle and
 * asks the dispatcher to follow or unfollow through the given handler. While the row is attached
 * to a window, the holder listens to the dispatcher, so a user update reported elsewhere is copied
 * into the held user and redrawn. The toggle is hidden for the current user or before any bind.
 */
package org.zaldeno.evillage.social;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.comp.SocialUserCell;
import org.zaldeno.evillage.social.helper.SocialDispatcher;
import org.zaldeno.evillage.social.helper.SocialListener;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.evillage.social.model.SocialUser;

public class SocialUserViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, SocialListener, View.OnAttachStateChangeListener{
    public final SocialUserCell userCell;
    protected final ToggleButton followToggle;
    /**
     * The same object passed to bind; the toggle handlers change its followed flag in place.
     */
    protected SocialUser user;
    protected Context context;
    protected Handler handler;

    public SocialUserViewHolder(Context context, View itemView, Handler handler) {
        super(itemView);
        this.userCell = itemView.findViewById(R.id.socialUserCell);
        this.followToggle = itemView.findViewById(R.id.toggleFollowStatus);
        this.context = context;
        this.handler = handler;
        // Dispatcher registration follows window attachment rather than binding, so rows that are
        // off screen stop listening.
        itemView.addOnAttachStateChangeListener(this);
    }

    public void bind(SocialUser socialUser, int index) {
        this.user = socialUser;
        this.userCell.bind(socialUser, true);
        // The listener is removed while the toggle is set from the model, so a programmatic
        // setChecked cannot send a follow request; it is restored afterwards.
        this.followToggle.setOnCheckedChangeListener(null);
        updateFollowButton();
        this.followToggle.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Acts only when the new state differs from the model. The model is updated before
        // updateFollowButton, so its setChecked uses the same value and no second change is
        // reported. The request then goes out with the holder's handler.
        if(user.getFollowedByMe().booleanValue()!=isChecked){
            user.setFollowedByMe(isChecked);
            updateFollowButton();
            SocialDispatcher.getInstance().followOrUnfollowUser(user, isChecked, handler);
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        SocialDispatcher.getInstance().addListener(this);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        SocialDispatcher.getInstance().removeListener(this);
    }

    private void updateFollowButton() {
        // Hidden when no user is bound or when SocialSession treats the user as the current one.
        // Checked rows use the social_dark text color and unchecked rows white.
        if(user!=null && !SocialSession.isCurrentUser(user)){
            this.followToggle.setVisibility(View.VISIBLE);
            if(user.getFollowedByMe()){
                this.followToggle.setChecked(true);
                this.followToggle.setTextColor(context.getResources().getColor(R.color.social_dark));
            } else{
                this.followToggle.setChecked(false);
                this.followToggle.setTextColor(context.getResources().getColor(R.color.white));
            }
        } else {
            this.followToggle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUserUpdated(SocialUser socialUser) {
        // Ignores null users and updates for other ids; the held user's id must not be null.
        if(this.user==null || socialUser ==null || !socialUser.getId().equals(this.user.getId())){
            return;
        }
        // The toggle listener stays attached here, but because the model is updated first, any
        // resulting callback finds equal values and sends nothing.
        this.user.setFollowedByMe(socialUser.getFollowedByMe());
        updateFollowButton();
    }

    @Override
    public void onPostUpdated(SocialPost post) {

    }

    @Override
    public void onProfileChanged() {

    }
}
