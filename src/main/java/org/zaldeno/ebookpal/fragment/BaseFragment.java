/*
 * Gives the pages hosted by DashboardActivityClassic shared behavior: a view-readiness check,
 * UI-thread posting that is dropped once the view or activity is gone, a progress indicator
 * toggle, and a pager position kept in the fragment arguments. Static helpers walk a
 * FragmentManager's fragments and act on the BaseFragment instances by stored position, active
 * state or touch handling. A ScrollTracker attached to a RecyclerView reports the vertical scroll
 * offset and pager position to the dashboard activity on every scroll. Subclasses override the
 * hooks for touch, active state and popups, which return false here.
 */
package org.zaldeno.ebookpal.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.zaldeno.evillage.DashboardActivityClassic;
import org.zaldeno.evillage.R;

/**
 * Base fragment for pages that may be hosted by DashboardActivityClassic
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Set only by attachScrollTracker when the host is the dashboard; it stays null otherwise, and
     * saveScrollPosition then does nothing.
     */
    private ScrollTracker scrollTracker;

    protected Activity activity;

    // check if a tab at given position is active
    public static boolean isPagerPositionActive(FragmentManager fs, int position) {
        // Returns the active state of the first BaseFragment whose stored position matches; false
        // if none matches or the list is null.
        List<Fragment> fragments = fs.getFragments();
        if (fragments == null) return false;
        for (Fragment fragment : fragments) {
            if (fragment == null) continue;
            if (fragment instanceof BaseFragment) {
                BaseFragment bf = (BaseFragment) fragment;
                if (getPagerPosition(bf) == position){
                    return bf.isPageActive();
                }
            }
        }
        return false;
    }

    /**
     * Attaches only when the fragment's view is ready and its host is DashboardActivityClassic;
     * any error is printed and the tracker stays unset. Calling it again adds another listener to
     * the view and replaces the stored tracker.
     */
    protected void attachScrollTracker(BaseFragment fragment, RecyclerView recyclerView){

        try {
            if (fragment != null && fragment.isViewReady() && (fragment.getActivity() instanceof DashboardActivityClassic)) {
                this.scrollTracker = new ScrollTracker(fragment, recyclerView);
                recyclerView.addOnScrollListener(scrollTracker);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public boolean isViewReady() {
        // Ready means an attached activity that is not finishing plus a created view; most UI work
        // in this file checks it first.
        return getActivity() != null && getView() != null && !getActivity().isFinishing();
    }

    public void saveScrollPosition() {

        if (!isViewReady()) return;

        if (scrollTracker != null) scrollTracker.savePosition();
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;

        super.onAttach(activity);
    }

    /**
     * Posts only when the view is ready, otherwise the runnable is silently dropped; called on the
     * UI thread, Activity.runOnUiThread runs it at once, so its exceptions are printed here too.
     */
    public void runOnUiThread2(Runnable runnable) {
        try {
            if (isViewReady()) getActivity().runOnUiThread(runnable);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected void setProgressVisible(final boolean visible) {
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                // The progress_center_fragment view is optional; layouts without it are left
                // untouched.
                if (getView() != null && getView().findViewById(R.id.progress_center_fragment) != null) {
                    getView().findViewById(R.id.progress_center_fragment).setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    public static void setPagerPosition(BaseFragment fragment, int position) {
        // Creates an empty argument Bundle when none exists, so the position always has somewhere
        // to be stored.
        if (fragment.getArguments() == null) fragment.setArguments(new Bundle());
        fragment.getArguments().putInt("pager_position", position);
    }

    public static int getPagerPosition(BaseFragment fragment) {
        // -1 stands for no arguments or no stored position, so such a fragment matches no position
        // of 0 or above.
        if (fragment == null) return -1;
        if (fragment.getArguments() == null) return -1;
        return fragment.getArguments().getInt("pager_position", -1);
    }

    // check if any host page is active
    public static boolean isAnyFragmentActive(FragmentManager fs) {
        List<Fragment> fragments = fs.getFragments();
        if (fragments == null) return false;
        for (Fragment fragment : fragments) {
            if (fragment == null) continue;
            if (fragment instanceof BaseFragment) {
                BaseFragment bf = (BaseFragment) fragment;
                if (bf.isPageActive()) return true;
            }
        }
        return false;
    }

    // dispatch touch events to the pages; returns true as soon as one of the pages has handled the event.
    public static boolean dispatchTouchToChildren(FragmentManager fs, MotionEvent event) {
        List<Fragment> fragments = fs.getFragments();
        if (fragments == null) return false;
        for (Fragment fragment : fragments) {
            if (fragment == null) continue;
            if (fragment instanceof BaseFragment) {
                BaseFragment bf = (BaseFragment) fragment;
                if (bf.handleTouchEvent(event)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the first BaseFragment holding the given stored position, or null when there is
     * none.
     */
    public static BaseFragment findFragmentByPosition(FragmentManager fs, int position) {
        List<Fragment> fragments = fs.getFragments();
        if (fragments == null) return null;
        for (Fragment fragment : fragments) {
            if (fragment == null) continue;
            if (fragment instanceof BaseFragment) {
                BaseFragment bf = (BaseFragment) fragment;
                if (getPagerPosition(bf) == position) return bf;
            }
        }
        return null;
    }

    /**
     * A non-static inner class, so each tracker also keeps a reference to the BaseFragment that
     * created it.
     */
    class ScrollTracker extends RecyclerView.OnScrollListener {
        // a tracker instance is meant for single fragment/recycler view mapping
        private BaseFragment owner;
        private RecyclerView recyclerView;

        public ScrollTracker(BaseFragment owner, RecyclerView recyclerView) {
            this.owner = owner;
            this.recyclerView = recyclerView;
        }

        public void savePosition() {

            try {
                if (owner != null && owner.isViewReady() && (owner.getActivity() instanceof DashboardActivityClassic)) {
                    DashboardActivityClassic a = (DashboardActivityClassic) owner.getActivity();
                    // Sends the owner's pager position and the list's current vertical scroll
                    // offset to the activity to update the title alpha.
                    a.updateTitleAlpha(getPagerPosition(owner), recyclerView.computeVerticalScrollOffset());
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Saves on every scroll callback, before the default handling.
            savePosition();
            super.onScrolled(recyclerView, dx, dy);
        }

    }

    /**
     * Returning false lets dispatchTouchToChildren offer the event to the next page.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Pages override these to report an active state or to dismiss an open popup; the base always reports
     * false.
     */
    public boolean isPageActive() {
        return false;
    }

    public boolean dismissOpenPopup() {
        return false;
    }

    /**
     * No-op by default; pages may override it to react when they are hidden.
     */
    public void onPageHidden() {

    }
}
