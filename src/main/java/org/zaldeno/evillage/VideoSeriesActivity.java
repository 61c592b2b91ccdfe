/*
 * Shows one video series, passed as the Serializable extra "videoSeries", in a one-page pager
 * holding a VideoSeriesFragment for that series' id. The series title goes in the toolbar, and a
 * background image is loaded from its cover name. The pager setup, fragment refresh on page change
 * and pause, and the Back rule follow the same steps as the archive screen.
 */
package org.zaldeno.evillage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.hermes.json.model.VideoSeries;
import org.zaldeno.utils.AppUtils;

public class VideoSeriesActivity extends AppBaseActivity {
	
	
	private ViewPager pager;
	/**
	 * Read from the intent in onCreate before the pager is built. getItem and loadBackground
	 * dereference it, so the extra has to be present.
	 */
	private VideoSeries series;

	
	/**
	 * Makes the background container visible and loads the theme image for the series' cover name
	 * into it. Any error is only printed, and the screen goes on without the image.
	 */
	private void loadBackground() {
		try {
			View view = findViewById(R.id.linBackgroundThemeForSong);
	        view.setVisibility(View.VISIBLE);
			GlideImages.loadImage(this, ServerUrls.getThemeImageUrl(series.getCoverName()), (ImageView)findViewById(R.id.bgTheme));
				
		} catch (Throwable e) {e.printStackTrace();}
		
	}
	
	protected androidx.viewpager.widget.PagerAdapter createPagerAdapter() {
		
			// The length of titles sets the page count and getPageTitle indexes it, so it has to
			// match the cases in getItem.
			return new androidx.fragment.app.FragmentStatePagerAdapter(getSupportFragmentManager()) {
				
				// With one title, getCount returns 1.
				String [] titles={"main"};
	
				@Override
				public int getCount() {
					return titles.length;
				}
	
				@Override
				public Fragment getItem(int position) {
					
					switch(position) {
					
					// The fragment is built with the series id; position 0 passes false, and the
					// case for position 1 passes true.
					case 0: return VideoSeriesFragment.newInstance(position, series.getId(), false);
					case 1: return VideoSeriesFragment.newInstance(position, series.getId(), true);
					default : return null;
					}
				}
				
				@Override
			    public CharSequence getPageTitle(int position) {
					return titles[position];
				}
			};
				
		}
		
		
		
		/**
		 * Refreshes each SeriesesFragment the support fragment manager holds now, skipping a null
		 * list and null entries.
		 */
		protected void refreshFragments() {
			List<Fragment> frags = getSupportFragmentManager().getFragments();
			if (frags!=null)
			for (Fragment frag:frags) {
				if (frag!=null && frag  instanceof SeriesesFragment) {
					((SeriesesFragment)frag).refresh();
				}
			}
		}
		
		protected void setupPager()  {
			setProgressVisible(false);
			pager.setVisibility(View.VISIBLE);
			// One page on each side of the current page is kept.
			pager.setOffscreenPageLimit(1);
			pager.setAdapter(createPagerAdapter());
			
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int pos) {
					// Fragments are refreshed first, then the selected page's fragment, if it is
					// found, saves its scroll position.
					refreshFragments();
					BaseFragment fragment = BaseFragment.findFragmentByPosition(getSupportFragmentManager(), pos);
					if (fragment!=null)
						fragment.saveScrollPosition();
				}
				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}
			});
			
			pager.setCurrentItem(0);
		}
		
		@Override
		protected void setProgressVisible(final boolean visible) {
			// Wrapped in runOnUiThread, so callers on any thread can use it.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					findViewById(R.id.progress_center).setVisibility(visible ? View.VISIBLE : View.GONE);
				}
				
			});
		}

		
		@Override
		public void onBackPressed() {
			// Back is consumed while the fragment at the current pager position reports itself
			// active.
			if (BaseFragment.isPagerPositionActive(getSupportFragmentManager(), pager.getCurrentItem()))
				return;
			super.onBackPressed();
		}
		
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// The series is read before setupPager because the adapter calls series.getId() when
			// it builds the page.
			series = (VideoSeries) getIntent().getSerializableExtra("videoSeries");
			
			setContentView(R.layout.video_serieses_activity);
	        pager = (ViewPager)findViewById(R.id.pager);
	        setupPager();
	        
	        ((TextView) findViewById(R.id.textTitle)).setText(series.getTitleFa());
	        AppUtils.setMenuBackgroundColor(this, R.color.bg_menu_movies);
	        // Runs last, after the layout is set and the pager built; a failure here cannot stop
	        // the screen.
	        loadBackground();
			
			
		}
		
		@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);
			// Storing the new intent means later getIntent() calls return it; the series already
			// loaded in onCreate stays as it is.
			setIntent(intent);
		}
		
		@Override
		protected void onPause() {
			super.onPause();
			// Fragments are refreshed on pause as well as on page change.
			refreshFragments();
		}
		
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			

		}
		
		public void onClick(View view) {
		}

		
		
	
}
