/*
 * Pages through a user list built from the "type" argument, an optional user id and an optional
 * search term, passing the maxId cursor to SocialRequests.getUsers. It follows the same fetch,
 * cursor and retry flow as the base fragment, with pull-to-refresh turned off. Arguments are
 * written by newInstance and read in onCreate.
 */
package org.zaldeno.evillage.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.helper.SocialRequests;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.evillage.social.json.SonSocialUserList;
import org.zaldeno.evillage.social.model.SocialUser;

public class SocialUsersFragment extends BaseSocialFragment {

    private String postType;
    private SocialUser socialUser;
    private String searchTerm;
    private boolean loadNow;

    @Override
    protected void resetAdapter() {
        getUserAdapter().clearUsers();
    }

    private SocialUserAdapter getUserAdapter() {
        return (SocialUserAdapter) recyclerView.getAdapter();
    }

    /**
     * Runs on the worker thread from refreshIfStale. The user id is null when no user was
     * supplied.
     */
    @Override
    protected void fetchPage() {
        SocialSession.logDebug("next chunk with maxid " + maxId);

        final SonSocialUserList userList = SocialRequests.getUsers(postType, socialUser == null ? null
                : socialUser.getId(), searchTerm, maxId);

        if (!isViewReady()) {
            return;
        }

        final Runnable retry = new Runnable() {
            @Override
            public void run() {
                refreshIfStale();
            }
        };
        //populate the ui with new user items
        if (userList == null || !userList.isSuccess()) {
            handleResponse(userList, true, retry);

        } else {

            // Storing the cursor lets onNearEnd continue from here; noMaxId marks the end and
            // starts the 20-second quiet period.
            maxId = userList.getMaxId();

            if (SocialConstants.noMaxId.equals(maxId)) {
                //nothing else to load
                SocialSession.logDebug("finished list");
                lastLoadTime = System.currentTimeMillis();
            }

            // Posted to the UI thread because the adapter must change there.
            runOnUiThread2(new Runnable() {
                @Override
                public void run() {
                    getUserAdapter().addUsers(userList.getSocialUsers());
                }
            });
        }

        // Runs after both branches and clears loading.
        finishRefresh();
    }

    @Override
    protected boolean isRefreshEnabled() {
        // Swiping is disabled, so loads come from loadNow, refreshIfEmpty or onNearEnd.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys that newInstance skipped read back as null; loadNow defaults to true.
        postType = getArguments().getString("type");
        searchTerm = getArguments().getString("searchTerm");
        socialUser = (SocialUser) getArguments().getSerializable("socialUser");
        loadNow = getArguments().getBoolean("loadNow", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.social_follow_users_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new view gets a fresh empty list that the adapter keeps and changes.
        recyclerView.setAdapter(new SocialUserAdapter(getActivity(), postType,
                new ArrayList<SocialUser>()));

        if (loadNow) {
            forceRefresh();
        }
    }

    public static SocialUsersFragment newInstance(String type,
                                                  SocialUser socialUser, String searchTerm,
                                                  int pagePosition, boolean loadNow) {
        SocialUsersFragment fragment = new SocialUsersFragment();
        BaseFragment.setPagerPosition(fragment, pagePosition);
        fragment.getArguments().putString("type", type);
        // The search term and user are stored only when they are non-null.
        if (searchTerm != null) {
            fragment.getArguments().putString("searchTerm", searchTerm);
        }
        if (socialUser != null) {
            fragment.getArguments().putSerializable("socialUser", socialUser);
        }
        fragment.getArguments().putBoolean("loadNow", loadNow);
        return fragment;
    }
}
