package org.zaldeno.evillage.social;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.evillage.social.model.SocialUser;
import org.zaldeno.utils.AppUtils;

/**
 * Shows a post and its replies in a fragment. Sign-in is required.
 */
public class SocialPostAndRepliesActivity extends BaseSignInActivity implements View.OnClickListener {

	@Override
	protected boolean requiresSignIn() {
		return true;
	}

	@Override
	protected void onSignedIn() {

	}

	@Override
	protected void onSignedOut() {
		// Closes on sign-out because this screen requires sign-in.
		finish();
	}

	@Override
	public void onPostUpdated(SocialPost post) {

	}

	@Override
	public void onUserUpdated(SocialUser user) {

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		}
	}

	@Override
	public void onProfileChanged() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_post_and_replies_activity);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// The post is deserialized from the "socialPost" extra and placed in linPlaceholder.
		transaction.replace(R.id.linPlaceholder, SocialPostRepliesFragment.newInstance((SocialPost) getIntent().getSerializableExtra("socialPost"), 0, true));

		transaction.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.prepareActivity(this);
	}
}
