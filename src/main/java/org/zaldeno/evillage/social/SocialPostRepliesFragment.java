/*
 * Shows one post followed by its replies. resetAdapter always puts the post back at the top, and
 * fetchPage appends pages of replies requested for that post's id with the "replies" type, walking
 * the maxId cursor. The post and the loadNow flag come from the arguments that newInstance writes,
 * read back in onCreate.
 */
package org.zaldeno.evillage.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.helper.SocialRequests;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.evillage.social.json.SonSocialFacade;
import org.zaldeno.evillage.social.json.SonSocialPostList;
import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.ebookpal.fragment.BaseFragment;

public class SocialPostRepliesFragment extends BaseSocialFragment
        implements SocialTimelineAdapter.LoadMoreListener, View.OnClickListener {

    private SocialPost socialPost;
    private boolean loadNow;

    @Override
    protected void resetAdapter() {
        // Clearing and then re-adding keeps the post as the first row, including after a
        // forceRefresh.
        getTimelineAdapter().clearItems();
        getTimelineAdapter().addPost(socialPost);
    }

    private SocialTimelineAdapter getTimelineAdapter() {
        return (SocialTimelineAdapter) recyclerView.getAdapter();
    }

    /**
     * Runs on the worker thread started by refreshIfStale, and the request blocks. If the view is
     * gone by then, it returns early and the list is left unchanged.
     */
    @Override
    protected void fetchPage() {
        SocialSession.logDebug("next chunck with maxid " + maxId);

        SonSocialFacade sonSocialFacade = SocialRequests.getPosts(null, "replies",
                socialPost.getId(), null, maxId, false);

        if (!isViewReady()) {
            return;
        }

        final Runnable retry = new Runnable() {
            @Override
            public void run() {
                refreshIfStale();
            }
        };
        //populate the ui with new post items
        if (sonSocialFacade == null || !sonSocialFacade.isSuccess()) {
            handleResponse(sonSocialFacade, true, retry);

        } else {
            final SonSocialPostList postList = sonSocialFacade.getSonSocialPostList();

            // maxId moves forward before the rows are added so the next onNearEnd continues from
            // here. When it equals noMaxId, the lastLoadTime stamp makes wasLoadedRecently true
            // for 20 seconds.
            maxId = postList.getMaxId();

            if (SocialConstants.noMaxId.equals(maxId)) {
                //nothing else to load
                SocialSession.logDebug("finished list");
                lastLoadTime = System.currentTimeMillis();
            }

            // Adapter changes are posted to the UI thread because this code runs on the worker.
            runOnUiThread2(new Runnable() {
                @Override
                public void run() {
                    getTimelineAdapter().addPosts(postList.getSocialPosts());
                }
            });
        }

        // Reached after both branches and clears loading.
        finishRefresh();
    }

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments from newInstance; loadNow defaults to true when absent.
        socialPost = (SocialPost) getArguments().getSerializable("socialPost");
        loadNow = getArguments().getBoolean("loadNow", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.social_post_and_replies_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setAdapter(new SocialTimelineAdapter(this, 1));

        // With loadNow false, loading waits for refreshIfEmpty on page selection or for a swipe.
        if (loadNow) {
            forceRefresh();
        }
    }

    /**
     * Expects setPagerPosition to leave an arguments bundle on the fragment, because the puts that
     * follow use getArguments directly.
     */
    public static SocialPostRepliesFragment newInstance(SocialPost socialPost, int pagePosition,
                                                        boolean loadNow) {
        SocialPostRepliesFragment fragment = new SocialPostRepliesFragment();
        BaseFragment.setPagerPosition(fragment, pagePosition);
        fragment.getArguments().putSerializable("socialPost", socialPost);
        fragment.getArguments().putBoolean("loadNow", loadNow);
        return fragment;
    }
}
