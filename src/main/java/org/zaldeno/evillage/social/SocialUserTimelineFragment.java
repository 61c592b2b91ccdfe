/*
 * Shows the posts of one user, chosen by socialUserId and an optional type, in the same
 * SocialTimelineAdapter, paging by the maxId cursor as SocialTimelineFragment does. Unlike that
 * fragment, it returns true from isRefreshEnabled and passes the user id. It also sets the
 * request's last flag whenever no cursor is held or the session feature check passes. It registers
 * with SocialDispatcher when its view is created and unregisters when the view or the fragment is
 * destroyed. Of the dispatcher callbacks, only onUserUpdated does anything, and it only logs.
 * Scroll events go to an activity implementing SocialUserTimelineScrollListener.
 */
package org.zaldeno.evillage.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.helper.SocialDispatcher;
import org.zaldeno.evillage.social.helper.SocialListener;
import org.zaldeno.evillage.social.helper.SocialRequests;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.evillage.social.json.SonSocialFacade;
import org.zaldeno.evillage.social.json.SonSocialPostList;
import org.zaldeno.evillage.social.json.SonSocialUserList;
import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.evillage.social.model.SocialUser;

public class SocialUserTimelineFragment  extends BaseSocialFragment implements SocialListener {
    /**
     * Counterpart of the timeline fragment's scroll interface, for activities hosting the user
     * timeline.
     */
    public interface SocialUserTimelineScrollListener {
        void  onTimelineScrolled(RecyclerView rv, int dx, int dy);
    }
    private String type;
    private boolean loadNow;
    /**
     * Read with getLong, so it is 0 when newInstance received a null userId and stored nothing.
     */
    private long socialUserId;

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }

    @Override
    protected void resetAdapter() {
        getTimelineAdapter().clearItems();
    }

    private SocialTimelineAdapter getTimelineAdapter() {
        return (SocialTimelineAdapter) recyclerView.getAdapter();
    }

    @Override
    protected void fetchPage() {
        // The last argument is true when maxId is null or isFeatureEnabled returns true; it is
        // false only when a cursor is held and the feature is off.
        SonSocialFacade sonSocialFacade = SocialRequests.getPosts(socialUserId, type, null, null , maxId, maxId==null|| SocialSession.isFeatureEnabled());
        // Returns without updating the UI or ending the refresh if the view is gone by the time
        // the request returns.
        if(!isViewReady()) return;

        Runnable onRetry = new Runnable() {
            @Override
            public void run() {
                refreshIfStale();
            }
        };

        if (sonSocialFacade != null && sonSocialFacade.isSuccess()) {
            SonSocialUserList followSuggestions = sonSocialFacade.getFollowSuggestions();
            final SonSocialPostList sonSocialPostList = sonSocialFacade.getSonSocialPostList();
            // Stores the response cursor for the next call; the noMaxId value ends the list and
            // sets lastLoadTime.
            maxId = sonSocialPostList.getMaxId();
            if(SocialConstants.noMaxId.equals(maxId)){
                SocialSession.logDebug("finished list");
                lastLoadTime = System.currentTimeMillis();
            }
            runOnUiThread2(new Runnable() {
                @Override
                public void run() {
                    List<Object> dataSource = new ArrayList<>();
                    // Suggestions go ahead of this page's posts only when the list is non-empty.
                    if(followSuggestions!=null && followSuggestions.socialUsers!=null && followSuggestions.socialUsers.size()>0) {
                        dataSource.add(followSuggestions);
                    }
                    dataSource.addAll(sonSocialPostList.getSocialPosts());
                    getTimelineAdapter().addItems(dataSource);
                }
            });
        } else{
            // The retry action runs refreshIfStale.
            handleResponse(sonSocialFacade, true, onRetry);
        }
        setProgressVisible(false);
        finishRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:{
                break;
            }
        }
        super.onClick(v);
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.type = getArguments().getString("type");
        this.socialUserId = getArguments().getLong("socialUserId");
        // Defaults to true, so the first page loads unless the caller says otherwise.
        loadNow = getArguments().getBoolean("loadNow", true);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registered again for each new view; onDestroyView removes it, and onDestroy removes it
        // as well.
        SocialDispatcher.getInstance().addListener(this);
        return inflater.inflate(R.layout.social_timeline_fragment, container, false);
    }
    @Override
    public void onDestroy() {
        SocialDispatcher.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Removed together with the view, so dispatcher events stop reaching a fragment whose list
        // is gone.
        SocialDispatcher.getInstance().removeListener(this);
        super.onDestroyView();
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Same setup as the timeline fragment: no highlight index, and the fragment acts as the
        // load-more listener.
        recyclerView.setAdapter(new SocialTimelineAdapter(this, -1));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(isViewReady() && getActivity() instanceof SocialUserTimelineScrollListener){
                    ((SocialUserTimelineScrollListener)getActivity()).onTimelineScrolled(recyclerView, dx, dy);
                }
            }
        });
        if(loadNow) {
            forceRefresh();
        }
    }
    public static SocialUserTimelineFragment newInstance(Long userId, String type, int pagerIndex, boolean loadNow) {
        SocialUserTimelineFragment  result = new SocialUserTimelineFragment();
        BaseFragment.setPagerPosition(result, pagerIndex);
        // A null userId or type leaves its key unset, so onCreate reads 0 and null.
        if(userId!=null) result.getArguments().putLong("socialUserId", userId);
        if(type!=null)result.getArguments().putString("type", type);
        result.getArguments().putBoolean("loadNow", loadNow);
        return result;
    }

    @Override
    public void onUserUpdated(SocialUser user) {
        if(isViewReady()){
            // getFollowedByMe is unboxed here, so a null value would throw. When the user is
            // followed and no post row exists, the handler only logs.
            if(user.getFollowedByMe() && !getTimelineAdapter().containsPost()) {
                AppLogger.logInfo("tell to refresh");
            }
        }
    }

    @Override
    public void onPostUpdated(SocialPost post) {

    }

    @Override
    public void onProfileChanged() {

    }
}
