/*
 * Searches social posts and users. A query comes from the search button, the keyboard's Go action,
 * or a "search" intent extra. performSearch rejects queries under three characters, stores the
 * query in searchQuery and then shows a two-page pager, creating it on the first search and
 * refreshing it afterwards. The pager's fragments read searchQuery when built, and getItemPosition
 * forces them to be rebuilt on each refresh.
 */
package org.zaldeno.evillage.social;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.helper.SocialListener;
import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.evillage.social.model.SocialUser;
import org.zaldeno.utils.AppUtils;

public class SocialSearchActivity extends BaseSignInActivity implements View.OnClickListener, SocialListener {

	private EditText searchField;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	/**
	 * Assigned by every performSearch call, even before the length check, and read by
	 * SearchPagerAdapter whenever it builds a page.
	 */
	private String searchQuery;

	@Override
	protected void onSignedOut() {
		// Finish the activity
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSearchSocial) {
			performSearch(searchField.getText().toString());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_search_activity);

		searchField = (EditText) findViewById(R.id.editSearchSocial);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Go action searches; returning false for other actions leaves them to
				// the default handling.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					performSearch(searchField.getText().toString());
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.btnSearchSocial).setOnClickListener(this);

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		AppUtils.setTabTypeface(tabLayout, true);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");

		setSupportActionBar(toolbar);

		viewPager = (ViewPager) findViewById(R.id.viewPager);

		// A non-empty extra searches at once. Without the extra, the field is focused after 200 ms
		// and the tabs and pager stay hidden until a search succeeds.
		if (this.getIntent().hasExtra("search")) {
			String search = this.getIntent().getExtras().getString("search");

			if (!TextUtils.isEmpty(search)) {
				performSearch(search);
			}
		} else {

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					AppUtils.focusEditTextWithTouch(searchField);
				}
			}, 200);

			findViewById(R.id.linTabs).setVisibility(View.INVISIBLE);
			findViewById(R.id.viewPager).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void performSearch(String query) {

		searchQuery = query;

		// For example, "ab" shows a toast and stops, while "abc" goes ahead; searchQuery has
		// already been overwritten in both cases.
		if (searchQuery.length() < 3) {
			Toast.makeText(this, R.string.text_too_short, Toast.LENGTH_SHORT).show();
			return;
		}

		AppUtils.hideKeyboard(this, searchField);

		// Copies the query into the field when it came from the intent extra rather than from
		// typing.
		if (!searchQuery.equals(searchField.getText().toString())) {
			searchField.setText(searchQuery);
		}

		AppUtils.moveCursorToEnd(searchField);

		viewPager.setOffscreenPageLimit(2);

		// The first search creates the adapter and wires the tab listeners once. Later searches
		// notify the adapter so the pages rebuild with the new query, then return to the tab that
		// was showing.
		if (viewPager.getAdapter() == null) {
			viewPager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager()));
			viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
			tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
		} else {
			int current = viewPager.getCurrentItem();
			viewPager.getAdapter().notifyDataSetChanged();
			viewPager.setCurrentItem(current);
		}

		findViewById(R.id.linTabs).setVisibility(View.VISIBLE);
		findViewById(R.id.viewPager).setVisibility(View.VISIBLE);
	}

	public class SearchPagerAdapter extends FragmentStatePagerAdapter {
		public SearchPagerAdapter(androidx.fragment.app.FragmentManager items) {
			super(items);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment frag = null;

			AppLogger.logInfo("ge tposi for " + position + " for " + searchQuery);
			switch (position) {
				case 0:
					// Page 0 lists matching posts and page 1 lists matching users.
					frag = SocialTimelineFragment.newInstance(searchQuery, "search_top", position, true);
				break;

				case 1:
					frag = SocialUsersFragment.newInstance("search_users", null, searchQuery, position, true);
				break;

			}

			return frag;
		}

		@Override
		public int getCount() {
			// Must match the cases in getItem.
			return 2;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE for every page makes notifyDataSetChanged drop and recreate
			// all fragments, so they pick up the new searchQuery.
			return POSITION_NONE;
		}

	}

	@Override
	protected boolean requiresSignIn() {
		return true;
	}

	@Override
	protected void onSignedIn() {
	}

	@Override
	public void onPostUpdated(SocialPost post) {

	}

	@Override
	public void onProfileChanged() {

	}

	@Override
	public void onUserUpdated(SocialUser user) {
		
	}

}
