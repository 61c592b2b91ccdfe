package org.zaldeno.evillage.social;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.comp.UserProfileClickListener;
import org.zaldeno.evillage.social.helper.SocialDispatcher;
import org.zaldeno.evillage.social.helper.SocialRequests;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.evillage.social.json.SonSocialUserResponse;
import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.evillage.social.model.SocialUser;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.ShowcaseHelper;

/**
 * Shows the sign-in prompt while the session has no user. Otherwise it shows the pager with the
 * user's wall.
 */
public class SocialFacadeActivity extends BaseSignInActivity implements View.OnClickListener, SocialUserTimelineFragment.SocialUserTimelineScrollListener {

	/**
	 * Fetches the current user on its own thread. The result is applied on the UI thread.
	 */
	class RefreshTask implements Runnable {

		private long lastAttemptTime = 0;
		private boolean cancelled = false;
		@Override
		public void run() {
			// Checked before and after the blocking request, so a cancelled task or a closing
			// activity drops its result.
			if(cancelled || isFinishing()) return;
			lastAttemptTime = System.currentTimeMillis();

			final SonSocialUserResponse userResponse = SocialRequests.getUser(null);

			if(cancelled || isFinishing() || SocialSession.getCurrentUser() == null) return;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(userResponse == null || !userResponse.isSuccess())
						handleServerResponse(userResponse, true, new Runnable() {
							@Override
							public void run() {
								updateAccountView();
							}
						});
					else {
						SocialSession.saveSession(userResponse.getSocialUser(), userResponse.getJwt());

						updateAccountView();
					}
					// Clears the timestamp so a later refresh is not throttled once this attempt
					// has finished.
					lastAttemptTime = 0;
				}
			});
		}

		/**
		 * An attempt throttles new ones for 10 s from its start. For example, with a start at t=0,
		 * a call at 4 s is skipped; at 11 s the old task is cancelled and a new one starts.
		 */
		public boolean isThrottled() {
			return !cancelled && AppUtils.millisSince(lastAttemptTime) < 10 * 1000L;
		}
	}
	private RefreshTask refreshTask;
	/**
	 * Runs only when no user is cached in the session.
	 */
	private void refreshAccount() {
		if(SocialSession.getCurrentUser() != null) {
			SocialSession.logDebug("already has cached account, skipped refresh"); return;
		}

		if(refreshTask != null) {
			if(refreshTask.isThrottled()) {
				SocialSession.logDebug("Already downloading user for the first time, skipped."); return;
			}

			// Cancel the previous attempt first
			refreshTask.cancelled = true;
		}

		refreshTask = new RefreshTask();
		new Thread(refreshTask).start();
	}

	private boolean isFabAllowed() {
		return true;
	}

	private void showAccessWarning() {
		TextView text = (TextView) findViewById(R.id.textGmailAccessWarning);
		String message1 = getString(R.string.signin_with_google_description_access_warning_1) + " ";
		String message2 = getString(R.string.signin_with_google_description_access_warning_2) + " ";
		String message3 = getString(R.string.signin_with_google_description_access_warning_3);
		SpannableStringBuilder sb = new SpannableStringBuilder(message1+message2+message3);

		// Both spans cover only message2. Its offsets include the trailing space added to
		// message1.
		sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.social_dark)), message1.length(), message1.length()+message2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan( new StyleSpan(android.graphics.Typeface.BOLD), message1.length(), message1.length()+message2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        text.setText(sb, TextView.BufferType.SPANNABLE);
	}

	private void updateAccountView() {
		handleServerResponse(null, false, null);

		onAccountChanged();

		if(SocialSession.getCurrentUser() == null) {
			SocialSession.clearSession();
			// Dropping the adapter on sign-out lets the next sign-in build a fresh pager.
			viewPager.setAdapter(null);
			findViewById(R.id.appbar).setVisibility(View.GONE);
			signInLayout.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.appbar).setVisibility(View.VISIBLE);
			signInLayout.setVisibility(View.GONE);
			if(SocialSession.getCurrentUser() == null) {
				SocialSession.logDebug("downloading first time user...");
				refreshAccount();
				fabPostNew.hide();
				return;
			}

			// The adapter and page listener are set only once. Otherwise each resume would stack
			// another listener.
			if(viewPager.getAdapter() == null) {
				viewPager.setAdapter(new PostPagerAdapter(getSupportFragmentManager()));
				viewPager.addOnPageChangeListener(BaseSocialFragment.createPageChangeListener(this));
				if(isFabAllowed())
					fabPostNew.show();
			}

			ShowcaseHelper.showShowcase(this,
					new int[]{ R.id.btnImageSocialUserAvatar },
					new int[]{ R.string.sh_update_profile },
					new int[]{ R.string.sh_update_profile_desc },
					"MShowcaseHelper.p1"
			);
		}

		// The header is rebound and made clickable in both signed-in and signed-out states.
		SocialSession.bindUserHeader(this, (SocialUser) null, findViewById(R.id.linSocialTitleAccountStrip));
        findViewById(R.id.linSocialTitleAccountStrip).setOnClickListener(this);
	}

	@Override
	protected void onSignedIn() {
		updateAccountView();
	}

	@Override
	protected void onSignedOut() {

	}

	@Override
	protected boolean requiresSignIn() {
		return false;
	}

	@Override
	protected void clearSession() {
		super.clearSession();
		updateAccountView();
	}

	@Override
	public void onProfileChanged() {
		updateAccountView();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		SocialDispatcher.destroy();
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnSignInUsingGoogle:launchSignIn(); break;
			case R.id.fabPostNew: startActivity(new Intent(this, AddSocialPostActivity.class)); break;
			case R.id.linSocialTitleAccountStrip:
				if(SocialSession.getCurrentUser() != null) {
					new UserProfileClickListener(this, findViewById(R.id.linSocialTitleAccountStrip),
							SocialSession.getCurrentUser().getId(), SocialSession.getAvatarUrl(this, SocialSession.getCurrentUser())).onClick(findViewById(R.id.btnTitleRoundImage));
				}
				break;
		}
	}
	private FloatingActionButton fabPostNew;
	private ViewPager viewPager;
	private View signInLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The handler is assigned before super.onCreate so it is already set during base class
		// creation.
		handler = new Handler();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_facade_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		fabPostNew = (FloatingActionButton) findViewById(R.id.fabPostNew);
		fabPostNew.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		signInLayout = findViewById(R.id.linSigninWithGoogle);

		findViewById(R.id.btnSignInUsingGoogle).setOnClickListener(this);
		showAccessWarning();
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_social_facade, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuItemSearch) {
			startActivity(new Intent(this, SocialSearchActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateAccountView();
		onAccountChanged();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		onAccountChanged();
	}

	@Override
	public void onPostUpdated(SocialPost post) {

	}

	@Override
	public void onUserUpdated(SocialUser user) {

	}

	@Override
	public void onTimelineScrolled(RecyclerView recyclerView, int dx, int dy) {
		// The button hides while scrolling down (dy > 0) and reappears when scrolling up.
		if(!isFabAllowed()) fabPostNew.hide();
		else if (dy > 0 && fabPostNew.getVisibility() == View.VISIBLE) {
			fabPostNew.hide();
		} else if (dy < 0 && fabPostNew.getVisibility() != View.VISIBLE) {
			fabPostNew.show();
		}
	}

	private void onAccountChanged() {

	}

	/**
	 * Single page: position 0 is the user's "my_wall" timeline, other positions return null, and
	 * the count is 1.
	 */
	public class PostPagerAdapter extends FragmentPagerAdapter {

		public PostPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return SocialUserTimelineFragment.newInstance(null, "my_wall", position, true);
				default:
					break;
			}

			return null;
		}

		@Override
		public int getCount() {
			return 1;
		}
	}

}
