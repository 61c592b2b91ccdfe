/*
 * Base for paged social lists shown in a RecyclerView with pull-to-refresh. refreshIfStale checks
 * its guards, sets loading and runs the subclass fetchPage on a new thread. The subclasses shown
 * call finishRefresh at the end of fetchPage, which clears loading on the UI thread. maxId carries
 * the paging cursor from one fetch to the next, and forceRefresh resets it and lastLoadTime to
 * start over from the first page. For ViewPager hosts, createPageChangeListener calls
 * notifyFragmentsPageSelected, which lets the fragment of the selected page load itself if its
 * list is empty.
 */
package org.zaldeno.evillage.social;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.evillage.social.json.SonSocialResponse;
import org.zaldeno.utils.AppUtils;

public abstract class BaseSocialFragment extends BaseFragment
        implements SocialTimelineAdapter.LoadMoreListener, View.OnClickListener {

    protected RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    protected Handler handler;
    /**
     * Set on the UI thread in refreshIfStale and cleared on the UI thread in finishRefresh; it
     * stops a second fetch from overlapping one already running.
     */
    protected boolean loading = false;
    /**
     * Zero means no finished load; the subclasses shown stamp it only when the last page has
     * arrived.
     */
    protected long lastLoadTime = 0;
    /**
     * Null asks for the first page; after each fetch it holds the cursor the server returned, and
     * it equals SocialConstants.noMaxId once nothing is left to load.
     */
    Long maxId = null;

    /**
     * Calls refreshIfEmpty on every BaseSocialFragment held by the manager; each fragment then
     * checks whether its own pager position matches.
     */
    public static void notifyFragmentsPageSelected(FragmentManager fm, int position) {
        List<Fragment> fragments = fm.getFragments();

        for (Fragment fragment : fragments) {
            if (fragment == null) {
                continue;
            }
            if (fragment instanceof BaseSocialFragment) {
                ((BaseSocialFragment) fragment).refreshIfEmpty(position);
            }
        }
    }

    private boolean wasLoadedRecently() {
        // true when the list finished loading less than 20 seconds ago
        return (AppUtils.millisSince(lastLoadTime) < 20000);
    }

    /**
     * Posted to the UI thread because fetchPage calls it from a worker thread. If the user signed
     * out during the load, the list is emptied.
     */
    protected void finishRefresh() {
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                loading = false;
                setProgressVisible(false);

                swipeRefresh.setRefreshing(false);
                if (SocialSession.getCurrentUser() == null) {
                    SocialSession.logDebug("clearing on no account.");
                    resetAdapter();
                }
            }
        });
    }

    /**
     * The guards run in this order: view ready, no finished load in the last 20 seconds, a
     * signed-in user (otherwise the list is cleared), and no load already running. loading is set
     * on the calling thread before the worker starts, so a second call made right after returns
     * early.
     */
    protected void refreshIfStale() {
        if (!isViewReady()) {
            return;
        }

        if (wasLoadedRecently()) {
            return;
        }

        if (SocialSession.getCurrentUser() == null) {
            SocialSession.logDebug("clearing on no account.");
            resetAdapter();
            return;
        }

        if (loading) {
            return;
        }

        loading = true;

        handleResponse(null, false, null);
        setProgressVisible(true);

        new Thread(new Runnable() {
            public void run() {
                BaseSocialFragment.this.fetchPage();
            }
        }).start();
    }

    /**
     * Ignored while a load runs, so an in-flight page is never added to a freshly cleared list.
     * Zeroing lastLoadTime and maxId makes the staleness check pass and starts the fetch from the
     * first page.
     */
    public void forceRefresh() {
        if (!isViewReady() || loading) {
            return;
        }

        resetAdapter();

        lastLoadTime = 0;
        maxId = null;

        refreshIfStale();
    }

    protected abstract void resetAdapter();

    protected abstract void fetchPage();


    protected abstract boolean isRefreshEnabled();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Created on the main thread, where view callbacks run.
        handler = new Handler();

        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_social);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        // Each subclass decides whether pull-to-refresh is allowed.
        swipeRefresh.setEnabled(isRefreshEnabled());

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is hidden at once; the load shows its own progress through
                // setProgressVisible.
                if (!loading) {
                    BaseSocialFragment.this.forceRefresh();
                }
                swipeRefresh.setRefreshing(false);
            }
        });

        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Only onPageSelected acts; the scroll callbacks do nothing.
     */
    public static ViewPager.OnPageChangeListener createPageChangeListener(final AppCompatActivity activity) {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                BaseSocialFragment.notifyFragmentsPageSelected(
                        activity.getSupportFragmentManager(), position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        };
    }

    /**
     * Called by the adapter near the end of the list; it loads the next page using the stored
     * maxId.
     */
    @Override
    public void onNearEnd() {
        if (!isViewReady() || loading) {
            return;
        }
        refreshIfStale();
    }

    /**
     * Loads only when this fragment sits at the selected pager position, nothing is loading, and
     * the adapter is missing or has zero items.
     */
    public void refreshIfEmpty(int position) {
        if (!isViewReady()) {
            return;
        }

        if (getPagerPosition(this) == position && !loading) {
            if (recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0) {
                forceRefresh();
            }
        }
    }

    /**
     * When the response is expired and the host is a BaseSignInActivity, the session and the list
     * are cleared on the UI thread. The retry prompt is shown in every case.
     */
    protected void handleResponse(SonSocialResponse response, final boolean hasContent,
                                  final Runnable retry) {
        if (SocialSession.isExpired(response) && (getActivity() instanceof BaseSignInActivity)) {
            //get out of this page regardless
            runOnUiThread2(new Runnable() {
                @Override
                public void run() {
                    ((BaseSignInActivity) getActivity()).clearSession();
                    resetAdapter();
                }
            });
        }

        // The host activity must implement SocialMarker, or this cast throws ClassCastException.
        SocialSession.showRetry(handler, null, this, response, hasContent, retry,
                (SocialMarker) getActivity());
    }
}
