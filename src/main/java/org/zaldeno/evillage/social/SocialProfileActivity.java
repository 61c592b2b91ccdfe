/*
 * Shows one social user's profile: posts, following and followers pages, a follow toggle, and a
 * collapsing header. onCreate reads the user id and photo URL from the intent, hides the follower,
 * following and tab strips, then calls loadProfile. loadProfile fetches the user on a background
 * thread and hands off to populateProfile on the UI thread, which binds the views, builds the
 * three-page pager and wires the toggle. socialUser stays null until that fetch succeeds; the
 * options menu and the follow toggle choose their state from whether it is loaded and whether it
 * is the signed-in user. An app bar offset listener fades the header and profile strips and
 * records scrollState, which onBackPressed reads.
 */
package org.zaldeno.evillage.social;

import android.animation.ArgbEvaluator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.helper.SocialDispatcher;
import org.zaldeno.evillage.social.helper.SocialImageLoader;
import org.zaldeno.evillage.social.helper.SocialListener;
import org.zaldeno.evillage.social.helper.SocialRequests;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.evillage.social.json.SonSocialUserResponse;
import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.evillage.social.model.SocialUser;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class SocialProfileActivity extends BaseSignInActivity implements View.OnClickListener, SocialListener {

	/**
	 * Written only by offsetListener: 2 when the bar's offset is 0, 1 once the offset reaches the
	 * full scroll range, and 0 anywhere in between.
	 */
	public int scrollState = 0; // 0 in between, 1 collapsed, 2 expanded
	/**
	 * Null until a fetch succeeds. It is assigned on the worker thread before populateProfile is
	 * posted to the UI thread.
	 */
	private SocialUser socialUser;
	/**
	 * Taken from the "socialUserId" extra; Bundle.getLong gives 0 when that key is absent.
	 */
	private Long profileUserId;
	private ViewPager viewPager;
	private ProfilePagerAdapter pagerAdapter;
	private TabLayout tabLayout;
	private ToggleButton followToggle;

	@Override
	protected void onSignedOut() {
		// Finish the activity
		finish();
	}

	private void loadProfile() {

		// Runs before every fetch attempt, including retries started from the failure callback
		// below.
		handleServerResponse(null, false, null);

		// For the signed-in user's own profile, the cached user is bound at once, so the strip
		// fills before the network reply arrives.
		if (SocialSession.isCurrentUserId(profileUserId)) {
			SocialSession.bindUserProfile(this, SocialSession.getCurrentUser(),
					findViewById(R.id.linSocialProfileStrip));
		}

		setProgressVisible(true);

		// The request runs off the main thread. setProgressVisible and handleServerResponse are
		// called from this worker thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				SonSocialUserResponse son = SocialRequests.getUser(profileUserId);
				setProgressVisible(false);
				if (son == null || !son.isSuccess()) {
					// A null or unsuccessful response gets a retry runnable that restarts
					// loadProfile from the top.
					handleServerResponse(son, true, new Runnable() {

						@Override
						public void run() {
							loadProfile();
						}
					});
					return;
				}

				socialUser = son.getSocialUser();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						populateProfile();

					}
				});

			}
		}).start();

	}

	// Requests another layout pass of the window after 100 ms and 500 ms
	private void scheduleRelayout() {
		// Both delayed passes check isFinishing, so no layout is requested once the activity is
		// closing.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				if (!isFinishing()) {
					getWindow().getDecorView().requestLayout();
				}
			}
		}, 100);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				if (!isFinishing()) {
					getWindow().getDecorView().requestLayout();
				}
			}
		}, 500);
	}

	private void updateFollowToggle() {
		// The toggle is hidden until the profile loads, and on the signed-in user's own profile.
		if (socialUser != null && !SocialSession.isCurrentUser(socialUser)) {
			followToggle.setVisibility(View.VISIBLE);

			// The checked (following) state uses dark text; the unchecked state uses white.
			if (socialUser.getFollowedByMe()) {
				followToggle.setChecked(true);
				followToggle.setTextColor(getResources().getColor(R.color.social_dark));
			} else {
				followToggle.setChecked(false);
				followToggle.setTextColor(getResources().getColor(R.color.white));
			}

		} else {
			followToggle.setVisibility(View.GONE);
		}

	}

	protected void populateProfile() {
		// Rebuilds the options menu so onCreateOptionsMenu sees the now non-null socialUser.
		invalidateOptionsMenu();

		SocialSession.bindUserHeader(this, socialUser, findViewById(R.id.linSocialTitleAccountStrip));

		// The adapter is created only here, after socialUser is set, because the following and
		// followers pages are built from it.
		pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
		// With three pages, a limit of 2 keeps both other pages alive whichever page is showing.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(BaseSocialFragment.createPageChangeListener(this));

		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

		SocialSession.bindUserProfile(this, socialUser, findViewById(R.id.linSocialProfileStrip));

		findViewById(R.id.linSocialUserFollowers).setVisibility(View.VISIBLE);
		findViewById(R.id.linSocialUserFollowing).setVisibility(View.VISIBLE);
		findViewById(R.id.linTabsContainer).setVisibility(View.VISIBLE);

		// The toggle is looked up here rather than in onCreate, so updateFollowToggle and the
		// listener depend on populateProfile having run.
		followToggle = (ToggleButton) findViewById(R.id.toggleFollowStatus);
		// Clearing the listener first means updateFollowToggle's setChecked cannot fire a follow
		// request.
		followToggle.setOnCheckedChangeListener(null);

		updateFollowToggle();

		followToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// ensure it is actually changed, not a program-generated
				if (socialUser.getFollowedByMe() != isChecked)
				{
					// Local state and styling change before the dispatcher call, so the button
					// reacts at once whatever the server does.
					socialUser.setFollowedByMe(isChecked);
					updateFollowToggle(); // to make it more responsive

					SocialDispatcher.getInstance().followOrUnfollowUser(socialUser, isChecked, handler);
				}
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Only in the expanded state does back behave normally; otherwise the activity finishes
		// with a slide-down exit.
		if (scrollState == 2) {
			super.onBackPressed();
		} else {
			finish();
			overridePendingTransition(0, R.anim.slide_out_down);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Page indices match getItem: 2 is followers, 1 is following. The adapter check covers
			// taps made before the profile has loaded.
			case R.id.linSocialUserFollowers:
				if (viewPager.getAdapter() != null) {
					viewPager.setCurrentItem(2);
				}
			break;

			case R.id.linSocialUserFollowing:
				if (viewPager.getAdapter() != null) {
					viewPager.setCurrentItem(1);
				}
			break;

			default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_profile_activity);

		// The intent must carry extras, or getExtras() returns null here.
		profileUserId = this.getIntent().getExtras().getLong("socialUserId");
		String photoUrl = this.getIntent().getExtras().getString("photoUrl");
		// The avatar loads from the passed URL right away, before the profile fetch returns.
		SocialImageLoader.loadImage((ImageView) findViewById(R.id.btnImageSocialUserAvatar), photoUrl, false);

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		AppUtils.setTabTypeface(tabLayout, true);

		AppBarLayout layout = (AppBarLayout) findViewById(R.id.appBar);
		layout.addOnOffsetChangedListener(offsetListener);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");

		setSupportActionBar(toolbar);

		viewPager = (ViewPager) findViewById(R.id.viewPager);

		findViewById(R.id.linSocialUserFollowers).setOnClickListener(this);
		findViewById(R.id.linSocialUserFollowing).setOnClickListener(this);

		// These stay hidden until populateProfile makes them visible.
		findViewById(R.id.linTabsContainer).setVisibility(View.INVISIBLE);
		findViewById(R.id.linSocialUserFollowers).setVisibility(View.INVISIBLE);
		findViewById(R.id.linSocialUserFollowing).setVisibility(View.INVISIBLE);

		loadProfile();

		scheduleRelayout();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_social_profile, menu);

		// Before load, the signed-in user's own profile shows only sign out, and any other profile
		// shows nothing. After load, one's own profile shows edit and sign out, and others show
		// report.
		if (socialUser == null) {
			if (SocialSession.isCurrentUserId(profileUserId)) {
				menu.findItem(R.id.menuItemReportProfile).setVisible(false);
				menu.findItem(R.id.menuItemEditProfile).setVisible(false);
				menu.findItem(R.id.menuItemSignoutSocialUser).setVisible(true);
			} else {
				menu.findItem(R.id.menuItemReportProfile).setVisible(false);
				menu.findItem(R.id.menuItemEditProfile).setVisible(false);
				menu.findItem(R.id.menuItemSignoutSocialUser).setVisible(false);
			}
		} else if (SocialSession.isCurrentUser(socialUser)) {
			menu.findItem(R.id.menuItemReportProfile).setVisible(false);
			menu.findItem(R.id.menuItemEditProfile).setVisible(true);
			menu.findItem(R.id.menuItemSignoutSocialUser).setVisible(true);
		} else {
			menu.findItem(R.id.menuItemReportProfile).setVisible(true);
			menu.findItem(R.id.menuItemEditProfile).setVisible(false);
			menu.findItem(R.id.menuItemSignoutSocialUser).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.menuItemEditProfile) {
			startActivity(new Intent(this, EditSocialProfileActivity.class));
			return true;
		} else if (id == R.id.menuItemSignoutSocialUser) {
			// Sign-out and finish run in the dismiss listener, the argument after the two button
			// labels.
			DialogHelper.showConfirmDialog(this, null, getString(R.string.ask_exit_social_account),
					getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							signOut();
							finish();
						}
					}, null);
			return true;
		} else if (id == R.id.menuItemReportProfile) {
			// The report item is visible only once socialUser is loaded and is not the current
			// user, so a user is passed here.
			SocialReportActivity.startReport(this, null, socialUser);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public class ProfilePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
		public ProfilePagerAdapter(androidx.fragment.app.FragmentManager items) {
			super(items);
		}

		@Override
		public Fragment getItem(int position) {
			// 0 is the user's posts, 1 is following, 2 is followers; any other position returns
			// null.
			Fragment frag = null;

			switch (position) {
				case 0:
					frag = SocialUserTimelineFragment.newInstance(profileUserId, "my_posts", position, true);
				break;

				case 1:
					frag = SocialUsersFragment.newInstance("following", socialUser, null, position, false);
				break;

				case 2:
					frag = SocialUsersFragment.newInstance("followers", socialUser, null, position, false);

				break;

				default:// do nothing
				break;
			}

			return frag;
		}

		@Override
		public int getCount() {
			// Must stay in step with the cases in getItem.
			return 3;
		}
	}

	AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {

		@Override
		public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

			int maxScroll = appBarLayout.getTotalScrollRange();
			// A zero range means nothing can scroll, and returning here also avoids dividing by
			// zero.
			if (maxScroll == 0) {
				return;
			}
			// The value runs from 0 (expanded) to 1 (collapsed). For example, offset -210 with
			// range 300 gives 0.7, so the header alpha is 0.7/4 = 0.175 and the bio alpha is 0.3;
			// at 0.9 the header alpha is 0.9.
			float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;

			View header = findViewById(R.id.linSocialTitleAccountStrip);
			View bio = findViewById(R.id.linSocialProfileStrip);

			if (percentage < 0.6f) {
				header.setAlpha(0f);
			}

			else if (percentage < 0.8f) {
				header.setAlpha(percentage / 4);
			} else {
				header.setAlpha(percentage);
			}

			bio.setAlpha(1 - percentage);

			// The status bar colour blends from social_dark to social_light by percentage, and it
			// is applied only on API 23 and up.
			ArgbEvaluator evaluator = new ArgbEvaluator();
			int replacementColor = (Integer) evaluator.evaluate(percentage,
					getResources().getColor(R.color.social_dark), getResources().getColor(R.color.social_light));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				getWindow().setStatusBarColor(replacementColor);
			}

			if (verticalOffset == 0) {
				// The header is hidden only on entering the expanded state, and faded in only on
				// entering the collapsed state, so repeated callbacks at the same end do not
				// re-trigger.
				if (scrollState != 2) {
					header.setVisibility(View.GONE);
				}

				scrollState = 2;
				AppUtils.setLightStatusBar(getWindow().getDecorView(), SocialProfileActivity.this, false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					getWindow().setStatusBarColor(getResources().getColor(R.color.social_dark));
				}

			} else if (Math.abs(verticalOffset) >= maxScroll) {
				if (scrollState != 1) {
					AppUtils.fadeInOrOut(header.getContext(), header, true);
				}

				scrollState = 1;
				AppUtils.setLightStatusBar(getWindow().getDecorView(), SocialProfileActivity.this, true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					getWindow().setStatusBarColor(getResources().getColor(R.color.social_light));
				}

			} else {
				scrollState = 0;

			}
		}
	};

	@Override
	public void onPostUpdated(SocialPost post) {

	}

	@Override
	public void onProfileChanged() {
		// Only a profile that is the signed-in user is refreshed from the session after an edit.
		if (SocialSession.isCurrentUser(socialUser)) {
			socialUser = SocialSession.getCurrentUser();
			SocialSession.bindUserProfile(this, socialUser, findViewById(R.id.linSocialProfileStrip));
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
	public void onUserUpdated(SocialUser user) {
		
	}

}
