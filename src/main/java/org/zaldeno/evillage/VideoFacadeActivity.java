/*
 * The main video screen keeps a ViewPager and a bottom navigation bar in step, and its toolbar
 * button opens VideoArchiveActivity. Choosing a menu item moves the pager, and selecting a page
 * moves the menu highlight, so either one drives the other. Back presses and touch events go to
 * the child fragments first, and the activity acts only if none of them claims the event.
 */
package org.zaldeno.evillage;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.fragment.EmptyFragment;
import org.zaldeno.evillage.facade.FacadeFragment;
import org.zaldeno.utils.AppUtils;

/**
 * Four-page pager kept in step with the bottom navigation; only page 1 has content, the others
 * are placeholder pages.
 */
public class VideoFacadeActivity extends AppBaseActivity implements View.OnClickListener {
	
	@Override
	public void onClick(View view) {
		// Only the archive button is handled; clicks on any other view id do nothing.
		switch(view.getId()) {
		case R.id.btnArchiveds:
			startActivity(new Intent(this, VideoArchiveActivity.class));
			break;
		}
		
	}
	
	
	
	

	/**
	 * Assigned in onCreate after the navigation listener is registered. The listener reads it only
	 * when an item is chosen.
	 */
	private ViewPager pager;
	
	/**
	 * Sets the title text and a light text colour, and makes the archive button visible with this
	 * activity as its click handler.
	 */
	protected void initToolbar() {
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(R.string.videos);
		textTitle.setTextColor(getResources().getColor(R.color.text_color_light));
		textTitle.setVisibility(View.VISIBLE);
		findViewById(R.id.btnArchiveds).setVisibility(View.VISIBLE);
		findViewById(R.id.btnArchiveds).setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		// Back is consumed while any fragment in the support manager reports itself active.
		if (BaseFragment.isAnyFragmentActive(getSupportFragmentManager()))
			return;
		super.onBackPressed();
	}
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.video_facade_activity);
		
		initToolbar();
		
		AppUtils.setMenuBackgroundColor(this, R.color.bg_menu_movies);
		
		BottomNavigationView bottomNav = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        // Menu ids map to pager positions 0 to 3. Returning true for every id, including unknown
        // ones, marks the tapped item as selected.
        bottomNav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                    	switch (item.getItemId()) {
                    	case R.id.btnMyLib:
                    		pager.setCurrentItem(0);
                    		break;
                    	case R.id.btnVideoFacade:
                    		pager.setCurrentItem(1);
                    		break;
                    	case R.id.btnLeitner:
                    		pager.setCurrentItem(2);
                    		break;
                    	case R.id.btnStat:
                    		pager.setCurrentItem(3);
                    		break;
                    	}
						return true;
                               
                    }
                });
        
        pager = (ViewPager) findViewById(R.id.viewPager);
        
        // getItem builds the fragment for each of the 4 positions and throws for any other index.
        // Only position 1 gets a FacadeFragment, built with its position, -1 and false.
        androidx.fragment.app.FragmentPagerAdapter adapter = new androidx.fragment.app.FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int i) {
				switch (i) {
				case 0 : return new EmptyFragment();
				case 1: return FacadeFragment.newInstance(i, -1, false);
				case 2: return new EmptyFragment();
				case 3: return new EmptyFragment();
				default: throw new IllegalArgumentException("invalid index for pager");
				}
			}
			@Override
			public int getCount() {
				return 4;
			}
		};
		
		// Mirrors the selected page back onto the bottom navigation with the same position-to-id
		// map used by the menu listener.
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int i) {
				switch (i) {
				case 0:	bottomNav.setSelectedItemId(R.id.btnMyLib); break;
				case 1:	bottomNav.setSelectedItemId(R.id.btnVideoFacade);break;
				case 2:	bottomNav.setSelectedItemId(R.id.btnLeitner);break;
				case 3:	bottomNav.setSelectedItemId(R.id.btnStat);break;
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
		});
		
		// With a limit of 2, every page stays alive while page 1 is shown: positions 1-1=0 up to
		// 1+2=3 all fall in range.
		pager.setOffscreenPageLimit(2);

		// The adapter is attached after the page listener, once both navigation paths are wired.
		pager.setAdapter(adapter);
		
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch is offered to the fragments first; the activity's own handling runs only if none
		// of them consumes it.
		if (BaseFragment.dispatchTouchToChildren(getSupportFragmentManager(), event))
			return true;
		return super.onTouchEvent(event);
	}
	
}
