/*
 * Shows two tabs, "main" and "archived", each a VideoSeriesFragment for the first series from
 * VideoSeriesCatalog; the boolean passed to newInstance tells them apart. The remaining overrides
 * give BaseTabbedActivity its selected item, default page 0 and title.
 */
package org.zaldeno.evillage;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.zaldeno.ebookpal.dal.catalog.VideoSeriesCatalog;

public class TestFragmentActivity extends BaseTabbedActivity {

	@Override
	protected androidx.viewpager.widget.PagerAdapter createPagerAdapter() {
		return new androidx.fragment.app.FragmentStatePagerAdapter(getSupportFragmentManager()) {
			// The order of the titles matches the positions handled in getItem.
			String[] titles = new String[] { "main", "archived" };

			@Override
			public int getCount() {
				return titles.length;
			}


			@Override
			public Fragment getItem(int position) {
				switch (position) {
					case 0:
						// get(0) needs at least one series in the catalog; an empty list throws
						// here.
						return VideoSeriesFragment.newInstance(position, VideoSeriesCatalog.findAllSeries().get(0).getId(), false);
					case 1:
						return VideoSeriesFragment.newInstance(position, VideoSeriesCatalog.findAllSeries().get(0).getId(), true);
				}
				// Any position other than 0 or 1 yields null. getCount() reports two entries, matching
				// the two cases.
				return null;
			}


			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
		};
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	protected int getSelectedItemId() {
		return R.drawable.ic_view_stream_grey;
	}


	@Override
	protected int getDefaultPageIndex() {
		return 0;
	}


	@Override
	protected int getTitleResId() {
		return R.string.beta_test;
	}


	/**
	 * Page changes need no handling here.
	 */
	@Override
	protected void onPageChanged() {

	}
}
