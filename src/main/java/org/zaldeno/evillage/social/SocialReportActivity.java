/*
 * Lets the user report a post or a user by picking one of three reasons. startReport packs
 * whichever of the two is non-null into the intent. onCreate reads the post if present, else the
 * user, and populateReasonButtons builds radio buttons whose labels fit that target. submitReport
 * checks that a button is chosen, sends the report on a background thread, shows a toast and
 * closes at once without waiting for the result.
 */
package org.zaldeno.evillage.social;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.helper.SocialRequests;
import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.evillage.social.model.SocialUser;
import org.zaldeno.utils.AppUtils;

public class SocialReportActivity extends BaseSignInActivity implements View.OnClickListener {
	/**
	 * At most one of these two is set from the intent; the post wins if both extras are present.
	 */
	private SocialPost reportedPost;
	private SocialUser reportedUser;

	/**
	 * Pairs a server reason id with its label. The id doubles as the radio button's view id.
	 */
	static class ReportReason {
		String label;
		int reasonId;

		static int REASON_INAPPROPRIATE = 2;
		static int REASON_ADS = 3;
		static int REASON_OTHER = 7;

		public ReportReason(int reason, String label) {
			this.label = label;
			reasonId = reason;
		}

	}

	private void populateReasonButtons() {
		ReportReason[] reply = null;

		// A post gets the post-specific labels and anything else gets the user labels; the reason
		// ids are the same either way.
		if (reportedPost != null) {
			reply = new ReportReason[] {
					new ReportReason(ReportReason.REASON_INAPPROPRIATE,
							getString(R.string.report_social_post_inappropriate_content)),
					new ReportReason(ReportReason.REASON_ADS, getString(R.string.report_social_post_ads)),
					new ReportReason(ReportReason.REASON_OTHER, getString(R.string.report_social_post_other)) };
		}else {
			reply = new ReportReason[] {
					new ReportReason(ReportReason.REASON_INAPPROPRIATE,
							getString(R.string.report_social_user_inappropriate_content)),
					new ReportReason(ReportReason.REASON_ADS, getString(R.string.report_social_user_ads)),
					new ReportReason(ReportReason.REASON_OTHER, getString(R.string.report_social_user_other)) };
		}

		ViewGroup rbs = (ViewGroup) findViewById(R.id.linReportRadioButtonsPlaceholder);
		// Cleared first so the buttons are never added twice.
		rbs.removeAllViews();

		RadioButton rb = null;

		for (ReportReason sr : reply) {
			rb = (RadioButton) getLayoutInflater().inflate(R.layout.row_general_radio_button, rbs, false);
			rb.setTag(sr);
			// Using the reason id as the view id lets getCheckedRadioButtonId identify the choice;
			// the tag keeps the full object for submitReport.
			rb.setId(sr.reasonId);
			rb.setText(sr.label);
			rb.setChecked(false);
			rbs.addView(rb);
		}

		findViewById(R.id.btnReportSocial).setOnClickListener(this);
		findViewById(R.id.btnCancelReportSocial).setOnClickListener(this);
	}

	@Override
	protected void onSignedOut() {
		// Finish the activity
		finish();
	}

	private void submitReport() {
		// The placeholder is cast to RadioGroup here, so the layout must declare one for the check
		// below to work.
		RadioGroup rbs = (RadioGroup) findViewById(R.id.linReportRadioButtonsPlaceholder);
		// NO_ID means no button is checked, so nothing is sent.
		if (rbs.getCheckedRadioButtonId() == View.NO_ID) {
			Toast.makeText(this, R.string.choose_one_option, Toast.LENGTH_SHORT).show();
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The checked button is read again on the worker thread, while the activity is
				// already closing.
				RadioGroup rbs = (RadioGroup) findViewById(R.id.linReportRadioButtonsPlaceholder);
				RadioButton rb = (RadioButton) rbs.findViewById(rbs.getCheckedRadioButtonId());

				SocialRequests.reportSocial(reportedPost, reportedUser, ((ReportReason) rb.getTag()).reasonId);
			}
		}).start();

		// The toast and close run straight after the thread starts, so the user never learns
		// whether the request succeeded.
		Toast.makeText(this, R.string.report_is_being_sent, Toast.LENGTH_LONG).show();
		this.closeWithAnimation();
	}

	@Override
	public void onBackPressed() {
		this.closeWithAnimation();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnCancelReportSocial:
				closeWithAnimation();
			break;

			case R.id.btnReportSocial:
				submitReport();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The enter animation is set before super.onCreate so it applies to this opening
		// transition.
		overridePendingTransition(R.anim.slide_in_bottom, 0);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.social_report_activity);

		if (this.getIntent().hasExtra("socialPost")) {
			reportedPost = (SocialPost) this.getIntent().getExtras().getSerializable("socialPost");
		} else if (this.getIntent().hasExtra("socialUser")) {
			reportedUser = (SocialUser) this.getIntent().getExtras().getSerializable("socialUser");
		}

		populateReasonButtons();
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppUtils.prepareActivity(this);
	}

	public static void startReport(Context ctx, SocialPost post, SocialUser user) {
		Intent intent = new Intent(ctx, SocialReportActivity.class);

		// Either, both or neither extra may be added; null arguments are simply left out.
		if (post != null) {
			intent.putExtra("socialPost", post);
		}

		if (user != null) {
			intent.putExtra("socialUser", user);
		}

		ctx.startActivity(intent);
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
