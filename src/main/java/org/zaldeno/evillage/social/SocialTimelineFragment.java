/*
 * Shows a timeline of posts, optionally filtered by the type and search arguments, in a
 * RecyclerView backed by SocialTimelineAdapter. fetchPage, an override of the base class, loads
 * one page. It sends the maxId cursor saved from the previous response and replaces it with the
 * new one. Successful pages are appended through runOnUiThread2, with a suggestion row first when
 * the response has suggestions. The fragment itself serves as the adapter's load-more listener,
 * and scroll events are forwarded to a hosting activity that implements
 * SocialTimelineScrollListener.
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
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.helper.SocialRequests;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.evillage.social.json.SonSocialFacade;
import org.zaldeno.evillage.social.json.SonSocialPostList;
import org.zaldeno.evillage.social.json.SonSocialUserList;

public class SocialTimelineFragment  extends BaseSocialFragment{

    /**
     * Implemented by a hosting activity that wants this list's scroll deltas; other activities
     * receive nothing.
     */
    public interface SocialTimelineScrollListener {
        void  onTimelineScrolled(RecyclerView rv, int dx, int dy);
    }

    /**
     * Request filters read from the arguments in onCreate; either may be null.
     */
    private String type;
    private String search;
    /**
     * When false, onViewCreated skips the initial forceRefresh and leaves the list empty.
     */
    private boolean loadNow;

    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    @Override
    protected void resetAdapter() {
        getTimelineAdapter().clearItems();
    }

    private SocialTimelineAdapter getTimelineAdapter() {
        // Valid only after onViewCreated has installed the adapter.
        return (SocialTimelineAdapter) recyclerView.getAdapter();
    }

    @Override
    protected void fetchPage() {
        // Requests the page after the current maxId cursor, with no user id and the last flag
        // false.
        SonSocialFacade sonSocialFacade = SocialRequests.getPosts(null, type, null, search, maxId, false);
        // If the view is gone by the time the request returns, this exits before touching the
        // adapter, the progress indicator or finishRefresh.
        if(!isViewReady()) return;

        // On failure, handleResponse gets this retry action, which calls refreshIfStale.
        Runnable onRetry = new Runnable() {
            @Override
            public void run() {
                refreshIfStale();
            }
        };

        if (sonSocialFacade != null && sonSocialFacade.isSuccess()) {
            SonSocialUserList followSuggestions = sonSocialFacade.getFollowSuggestions();
            final SonSocialPostList sonSocialPostList = sonSocialFacade.getSonSocialPostList();
            // The cursor advances to the response's maxId so the next call continues from there;
            // the noMaxId value marks the end and records lastLoadTime.
            maxId = sonSocialPostList.getMaxId();
            if(SocialConstants.noMaxId.equals(maxId)){
                SocialSession.logDebug("finished list");
                lastLoadTime = System.currentTimeMillis();
            }
            runOnUiThread2(new Runnable() {
                @Override
                public void run() {
                    // Rows are built here and appended in one addItems call. The suggestion list
                    // goes first, and only when it has at least one user, so a null or empty list
                    // adds no row.
                    List<Object> dataSource = new ArrayList<>();
                    if(followSuggestions!=null && followSuggestions.socialUsers!=null && followSuggestions.socialUsers.size()>0) {
                        dataSource.add(followSuggestions);
                    }
                    dataSource.addAll(sonSocialPostList.getSocialPosts());
                    getTimelineAdapter().addItems(dataSource);
                }
            });
        } else{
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
        // getArguments must be non-null here; newInstance fills it in, and loadNow defaults to
        // true when absent.
        this.type = getArguments().getString("type");
        this.search = getArguments().getString("search");
        this.loadNow = getArguments().getBoolean("loadNow", true);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.social_timeline_fragment, container, false);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // highlightIndex is -1, and the fragment itself, through its base class, serves as the
        // adapter's LoadMoreListener.
        recyclerView.setAdapter(new SocialTimelineAdapter(this, -1));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The callback is dropped unless isViewReady holds and the activity implements the
                // interface.
                if(isViewReady() && getActivity() instanceof SocialTimelineScrollListener){
                    ((SocialTimelineScrollListener)getActivity()).onTimelineScrolled(recyclerView, dx, dy);
                }
            }
        });
        if(loadNow) {
            forceRefresh();
        }
    }
    public static SocialTimelineFragment newInstance(String search, String type, int pagerIndex, boolean loadNow) {
        SocialTimelineFragment result = new SocialTimelineFragment();
        // setPagerPosition runs first; the puts below rely on the fragment then having an
        // arguments bundle.
        BaseFragment.setPagerPosition(result, pagerIndex);
        result.getArguments().putString("type", type);
        result.getArguments().putString("search", search);
        result.getArguments().putBoolean("loadNow", loadNow);
        return result;
    }
}
