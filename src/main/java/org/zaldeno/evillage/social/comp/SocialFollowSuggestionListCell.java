/*
 * Shows a card with a horizontal list of suggested users, laid out by a displayMode read from XML.
 * Only "timeline" is supported, and any other value throws while the view is built. bindUsers
 * stores the list and installs a fresh adapter, which reads its count and items from that stored
 * field. Each bound row's selector gets a UserProfileClickListener for its user's id and avatar
 * URL.
 */
package org.zaldeno.evillage.social.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.BaseCardLayout;
import org.zaldeno.evillage.social.SocialUserAdapter;
import org.zaldeno.evillage.social.SocialUserViewHolder;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.evillage.social.json.SonSocialUserList;
import org.zaldeno.evillage.social.model.SocialUser;

public class SocialFollowSuggestionListCell extends BaseCardLayout implements View.OnClickListener {
    RecyclerView recyclerView;
    /**
     * Used when no attribute set is given or the attribute is absent.
     */
    String displayMode = "timeline";
    private SonSocialUserList userList;


    public SocialFollowSuggestionListCell(Context context) {
        super(context);
        initialize(null);
    }

    public SocialFollowSuggestionListCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    @TargetApi(11)
    public SocialFollowSuggestionListCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    @TargetApi(21)
    public SocialFollowSuggestionListCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(attrs);
    }

    private void setupView() {
        switch (displayMode) {
            case "timeline":
                RelativeLayout.inflate(getContext(), R.layout.inflate_social_follow_suggestion_list_cell, this);

                recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
                // With reverseLayout true, the first user sits at the right end and the list fills
                // leftward.
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true));

                break;
            default:
                // Thrown from the constructor, so inflating this view with an unknown mode fails.
                throw new IllegalArgumentException("not supported " + displayMode);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {


        }
    }

    protected void initialize(AttributeSet attrs) {
        Handler mHandler = new Handler();
        if (attrs != null)
            displayMode = attrs.getAttributeValue(null, "displayMode");
        if (displayMode == null)
            displayMode = "timeline";
        setupView();
    }


    public void bindUsers(SonSocialUserList userList, boolean showLoadMore) {

        // Must be stored before the adapter is built, since the adapter's constructor reads this
        // field.
        this.userList = userList;
        // A new adapter on each call, so the list always redraws from the latest users.
        recyclerView.setAdapter(new UserAdapter(getContext()));
        onUsersBound();
    }

    private void onUsersBound() {
    }

    private class UserAdapter extends SocialUserAdapter {

        public UserAdapter(Context context) {
            // getItemCount and onBindViewHolder read the outer userList field again rather than
            // this argument.
            super(context, null, userList.getSocialUsers());
        }

        @Override
        public int getItemCount() {
            return userList.getSocialUsers().size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


            // Only SocialUserViewHolder rows are bound; CompactUserViewHolder is one of them.
            if (holder instanceof SocialUserViewHolder) {
                SocialUserViewHolder userCard = (SocialUserViewHolder) holder;
                SocialUser socialUser = userList.getSocialUsers().get(position);
                userCard.bind(socialUser, position);

                // Set on every bind, so a recycled row's listener is replaced and points at the
                // user now in that row.
                userCard.itemView.findViewById(R.id.cardSelector).setOnClickListener(new UserProfileClickListener(context, userCard.itemView,
                        socialUser.getId(), SocialSession.getAvatarUrl(getContext(), socialUser)));

            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates the compact row with attachToRoot false, as RecyclerView requires for item
            // views.
            return new CompactUserViewHolder(getContext(), LayoutInflater.from(getContext()).inflate(R.layout.row_social_user_list_compact, parent, false), handler);
        }


    }

    /**
     * Only passes its arguments to SocialUserViewHolder, so compact rows reuse its binding.
     */
    class CompactUserViewHolder extends SocialUserViewHolder {
        public CompactUserViewHolder(Context context, View inflate, Handler mHandler) {
            super(context, inflate, mHandler);
        }
    }
}
