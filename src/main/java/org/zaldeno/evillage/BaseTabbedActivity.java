/*
 * Base for drawer screens whose content is a ViewPager with tabs. onCreate sets the shared layout,
 * calls setupDrawer, sets the title and then runs setupViewPager, which asks the subclass for the
 * adapter and default page and sizes the tab strip to the page count and screen width. Page
 * changes and pauses close open popups in SeriesesFragment instances, and the current page's
 * fragment gets the first chance to handle back.
 */
package org.zaldeno.evillage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.utils.AppUtils;

public abstract class BaseTabbedActivity extends BaseDrawerActivity implements
        View.OnClickListener {
    protected ViewPager viewPager;

    protected abstract PagerAdapter createPagerAdapter();

    protected abstract void onPageChanged();

    protected abstract int getDefaultPageIndex();

    protected abstract int getTitleResId();

    /**
     * Dismisses an open menu in series fragments when the page changes or the screen pauses.
     */
    protected void dismissFragmentPopups() {
        // getFragments may contain null entries, which are skipped.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null)
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    if (fragment instanceof SeriesesFragment) {
                        ((SeriesesFragment) fragment).dismissOpenPopup();
                    }
                }
            }
    }

    protected void setupViewPager() {
        setProgressVisible(false);
        viewPager.setVisibility(View.VISIBLE);
        // Keeps two pages on each side of the current one alive, so swiping between nearby pages
        // does not recreate them.
        viewPager.setOffscreenPageLimit(2);
        PagerAdapter mAdapter = createPagerAdapter();
        viewPager.setAdapter(mAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                dismissFragmentPopups();
                BaseFragment fragment = BaseFragment.findFragmentByPosition(getSupportFragmentManager(), position);
                if (fragment != null)
                    fragment.saveScrollPosition();
                onPageChanged();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Example: a 360 dp wide screen with 4 tabs scrolls, a 450 dp screen with 4 tabs stays
        // fixed, and any screen with more than 5 tabs scrolls.
        if (getResources().getDisplayMetrics().widthPixels < AppUtils.dpToPx(400) && mAdapter.getCount() > 3) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else if (mAdapter.getCount() > 5) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
        AppUtils.setTabTypeface(tabLayout, true);
        viewPager.setCurrentItem(getDefaultPageIndex());
        // A single page needs no tab strip.
        if (mAdapter.getCount() == 1) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    protected void setupTitle() {
        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText(getTitleResId());
        textTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

    }


    @Override
    protected void setProgressVisible(final boolean visible) {
        // Posts the change to the UI thread so it can be called from worker threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progress_center).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // If BaseFragment.isPagerPositionActive is true for the current page, the press is
        // consumed here; otherwise the popup and drawer chain runs.
        if (BaseFragment.isPagerPositionActive(getSupportFragmentManager(), (viewPager.getCurrentItem()))) {
            return;
        }
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
        super.onClick(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_leveled_activity);
        viewPager = ((ViewPager) findViewById(R.id.pager));
        setupDrawer();
        setupTitle();
        // Called from onCreate on the UI thread, runOnUiThread runs this immediately, so the pager
        // is set up before onCreate returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupViewPager();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissFragmentPopups();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
