/*
 * Drives an account screen that swaps panels by a Mode value: an intro, a choice of sign-in
 * method, manual email sign-in or sign-up, password recovery, and a signed-in user data panel.
 * Google sign-in uses a GoogleSignInClient built in onCreate, launched with startActivityForResult
 * and resolved in onActivityResult. Email sign-in and recovery run SyncClient calls on a
 * background thread and post results back with runOnUiThread. Successful sign-ins meet in
 * onSignInSucceeded, which lets handleSignedIn close the screen or show user data and then
 * notifies FacadeManager. While a network call runs, inProgress blocks back navigation.
 */
package org.zaldeno.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.evillage.serverBackup.UserDataServerActivity;
import org.zaldeno.hermes.json.model.SonAccount;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.UserAccount;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.ServiceError;

/**
 * One activity serves every panel; setMode is the only place that switches panel visibility and
 * the current mode.
 */
public class SignInActivity extends AppBaseActivity implements
		GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {
	/**
	 * Assigned in onCreate; startGoogleSignIn and signOutGoogle catch any Throwable, so a failed
	 * call only prints a stack trace.
	 */
	private GoogleSignInClient signInClient;
	/**
	 * Set when a background request starts and cleared in its UI-thread callback; onBackPressed
	 * ignores back presses while it is true.
	 */
	protected boolean inProgress = false;

	/**
	 * One-shot guard, so the automatic Google sign-in for a "justSignin" intent launches at most
	 * once per activity instance, even if setMode reaches the options panel again.
	 */
	private boolean signInLaunched = false;
	/**
	 * One-shot guard, so a "justSignout" intent signs out at most once, even if USER_DATA is
	 * entered repeatedly.
	 */
	private boolean signOutHandled = false;

	/**
	 * Read by onBackPressed to pick close or go back, and by submitCredentials to choose sign-in
	 * or sign-up.
	 */
	protected Mode mode = Mode.INTRO;

	/**
	 * Wraps the last Google account Play services has stored for App.me; returns null when there
	 * is none.
	 */
	public static SonAccount getSignedInAccount() {
		GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(App.me);
		if (acct == null) return null;
		return new SonAccount(acct);
	}

	/**
	 * Asks GoogleSignIn on every call rather than keeping a cached flag, so the answer follows
	 * sign-ins and sign-outs made elsewhere.
	 */
	public static boolean isSignedIn() {
		return getSignedInAccount() != null;
	}

	/**
	 * NO_HISTORY keeps the target off the back stack and REORDER_TO_FRONT brings an existing
	 * instance forward. The "justSignin" extra is added only when true, so receivers test it with
	 * hasExtra rather than reading its value.
	 */
	public static void startUserDataActivityWithTransition(Activity context, boolean signin, boolean ignoredFlag,
														   View transitionView, String transitionName) {
		Intent intent = new Intent(context, UserDataServerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (signin) {
			intent.putExtra("justSignin", signin);
		}
		AppUtils.startActivityWithTransition(context, intent, transitionView, transitionName, 155);
	}

	protected void notifySignInChanged() {
		FacadeManager.getInstance().notifyFlagChanged(FacadeManager.Flag.SIGNIN_CHANGED);
	}

	/**
	 * The Google sign-out completes asynchronously, so UserAccount.removeUserAccount runs before
	 * the completion listener sends the SIGNIN_CHANGED notification.
	 */
	public void signOut() {
		onGoogleAccount(getSignedInAccount());
		signOutGoogle();
		UserAccount.removeUserAccount();
	}

	protected void setupViews() {
		// The pref defaults to true, so the auto-upload hint shows once; storing "false" before
		// showing it stops it from appearing on later setups.
		if (UserPrefs.getBoolPref("p130", true)) {
			UserPrefs.setPref("p130", "false");
			findViewById(R.id.textHintAutoUploadDisabled).setVisibility(View.VISIBLE);
		}

		// Each of these buttons is routed to the onClick switch below.
		findViewById(R.id.btnSignInUsingGoogle).setOnClickListener(this);
		findViewById(R.id.btnGotoSigninManuallyPanel).setOnClickListener(this);
		findViewById(R.id.btnGotoSignupManuallyPanel).setOnClickListener(this);
		findViewById(R.id.btnDoSigninOrSignup).setOnClickListener(this);
		findViewById(R.id.btnSendRecover).setOnClickListener(this);
		findViewById(R.id.btnForgottenPass).setOnClickListener(this);
		findViewById(R.id.btnTogglePassVisibility1).setOnClickListener(this);
		findViewById(R.id.btnTogglePassVisibility2).setOnClickListener(this);
		findViewById(R.id.btnContinueToSignIn).setOnClickListener(this);
		findViewById(R.id.btnCancelSigninIntro).setOnClickListener(this);

		// Joins three strings and styles the middle one. If simple1 has 10 characters and prem has
		// 8, bold and color cover [10, 18). The trailing space added to prem falls inside that
		// range.
		TextView extorStandardSignin = findViewById(R.id.textHintAboutSigninBenefits);
		String simple1 = getString(R.string.hint_sign_into_account_to_use_backup_1) + " ";
		String prem = getString(R.string.hint_sign_into_account_to_use_backup_2) + " ";
		String simple2 = getString(R.string.hint_sign_into_account_to_use_backup_3);
		String html = "";
		// The purchase note appears only without premium; its two leading newlines are counted in
		// html's length and fall inside the styled range.
		if (!PremiumSkus.hasPremium()) {
			html = "\n\n" +
					getString(R.string.hint_sign_into_account_to_use_backup_purchase_required);
		}
		String txt = simple1 + prem + simple2 + html;
		SpannableStringBuilder sb = new SpannableStringBuilder(txt);
		sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colored)), simple1.length(), simple1.length() + prem.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new StyleSpan(Typeface.BOLD), simple1.length(), simple1.length() + prem.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// With premium, html is empty and no span is added for it.
		if (html.length() > 0) {
			// The start is the combined length of the first three parts and the end is the full
			// text length, so the purchase note alone is bold and colored.
			sb.setSpan(new StyleSpan(Typeface.BOLD), simple1.length() + prem.length() + simple2.length(), simple1.length() + prem.length() + simple2.length() + html.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colored)), simple1.length() + prem.length() + simple2.length(), simple1.length() + prem.length() + simple2.length() + html.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		extorStandardSignin.setText(sb, TextView.BufferType.SPANNABLE);

		TextView gmailnotice = findViewById(R.id.textGmailAccessWarning);

		// Same three-part pattern as above: only the middle warning text is bold and colored.
		String simple1g = getString(R.string.signin_with_google_description_access_warning_1) + " ";
		String premg = getString(R.string.signin_with_google_description_access_warning_2) + " ";
		String simple2g = getString(R.string.signin_with_google_description_access_warning_3);
		String textg = simple1g + premg + simple2g;
		SpannableStringBuilder bg = new SpannableStringBuilder(textg);
		bg.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colored)), simple1g.length(), simple1g.length() + premg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		bg.setSpan(new StyleSpan(Typeface.BOLD), simple1g.length(), simple1g.length() + premg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		gmailnotice.setText(bg, TextView.BufferType.SPANNABLE);

		// When P79 reads true the intro panel shows first; the btnContinueToSignIn handler writes
		// "false" to it, so later setups open straight on the options.
		if (UserPrefs.getBoolPrefRaw("P79")) {
			setMode(Mode.INTRO);
		} else {
			setMode(Mode.SINGIN_OPTIONS);
		}
	}
	/**
	 * Runs on the UI thread. It disables the form and shows the blocking progress view, reads the
	 * email from the view, and then hands the network call to a worker thread.
	 */
	protected void sendRecoverEmail() {
		inProgress = true;
		showError(null);
		AppUtils.hideKeyboard(this, getWindow().getDecorView());
		setFormEnabled(false);
		showProgress(true);
		// The view is read here on the UI thread; the worker thread only receives the captured
		// string.
		final String recoverEmail = ((TextView) findViewById(R.id.editEmailForRecover)).getText().toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ServiceError result = SyncClient.recoverPassword(
						recoverEmail);
				// When the activity is finishing, the UI update is skipped, leaving inProgress
				// true and the form disabled.
				if (isFinishing()) return;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						inProgress = false;
						// A null result is reported as a network error. Code 0 is shown in a
						// dialog that closes the activity, and any other code is shown in the
						// error bar.
						if (result == null) {
							showError(getString(R.string.general_errors_net_error));
						} else if (result.code.longValue() == 0L) {
							showRecoverResult(result.toString());
						} else {
							showError(result.toString());
						}
						setFormEnabled(true);
						showProgress(false);
					}
				});
				// Logged on the worker thread, after the UI update has been posted and without
				// waiting for it.
				AppLogger.logInfo("result: " + result);
			}
		}).start();
	}

	/**
	 * Same lifecycle as sendRecoverEmail: inputs are read on the UI thread, SyncClient.signInOrUp
	 * runs on a worker thread, and the result is handled back on the UI thread.
	 */
	protected void submitCredentials() {
		inProgress = true;
		showError(null);
		AppUtils.hideKeyboard(this, getWindow().getDecorView());
		setFormEnabled(false);
		showProgress(true);
		String email = ((TextView) findViewById(R.id.editEmail)).getText().toString();
		String password = ((TextView) findViewById(R.id.editPassword1)).getText().toString();
		String confirmPassword = ((TextView) findViewById(R.id.editPassword2)).getText().toString();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The mode is read when the worker thread runs: SIGN_IN passes true and any other
				// mode passes false. confirmPassword is sent in both cases.
				final SonAccount acc = SyncClient.signInOrUp(mode == Mode.SIGN_IN ? true : false, email, password, confirmPassword);
				if (isFinishing()) return;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						inProgress = false;
						// A null account means no response. A non-empty email marks success;
						// otherwise the account carries the server's error message.
						if (acc == null) {
							showError(getString(R.string.general_errors_net_error));
						} else if (!TextUtils.isEmpty(acc.getEmail())) {
							onSignInSucceeded(acc, false);
						} else {
							showError(acc.getErrorMessage());
						}
						setFormEnabled(true);
						showProgress(false);
					}
				});
				AppLogger.logInfo("result: " + acc);
			}
		}).start();
	}

	/**
	 * 155 is the request code that onActivityResult checks before reading the Google result.
	 */
	protected void startGoogleSignIn() {
		try {
			Intent signInIntent = signInClient.getSignInIntent();
			startActivityForResult(signInIntent, 155);
		} catch (Throwable E) {
			E.printStackTrace();
		}
	}

	/**
	 * The listener is bound to this activity, so Play services drops it when the activity stops.
	 * No notification fires in that case.
	 */
	protected void signOutGoogle() {
		try {
			signInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
					AppLogger.logInfo("signed out from google account.");
					notifySignInChanged();
				}
			});
		} catch (Throwable E) {
			E.printStackTrace();
		}
	}

	/**
	 * An empty result falls back to the check_your_email string. Dismissing the dialog closes the
	 * activity with no exit animation.
	 */
	protected void showRecoverResult(String result) {
		DialogHelper.showMessageDialog(this, null, TextUtils.isEmpty(result) ? getString(R.string.check_your_email) : result, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				finish();
				overridePendingTransition(0, 0);
			}
		});
	}
	/**
	 * Both password fields are emptied whatever forceClear is.
	 */
	protected void clearPasswordFields(boolean forceClear) {
		((EditText) findViewById(R.id.editPassword1)).setText("");
		((EditText) findViewById(R.id.editPassword2)).setText("");
	}

	/**
	 * The password visibility toggles and the intro's continue and cancel buttons are not listed,
	 * so they stay usable while a request runs.
	 */
	protected void setFormEnabled(boolean enabled) {
		findViewById(R.id.editEmail).setEnabled(enabled);
		findViewById(R.id.editPassword1).setEnabled(enabled);
		findViewById(R.id.editPassword2).setEnabled(enabled);
		findViewById(R.id.btnSignInUsingGoogle).setEnabled(enabled);
		findViewById(R.id.btnGotoSigninManuallyPanel).setEnabled(enabled);
		findViewById(R.id.btnGotoSignupManuallyPanel).setEnabled(enabled);
		findViewById(R.id.btnDoSigninOrSignup).setEnabled(enabled);
		findViewById(R.id.btnForgottenPass).setEnabled(enabled);
		findViewById(R.id.btnSendRecover).setEnabled(enabled);
	}

	/**
	 * Acts only when isSignedIn sees a Google account. A "justSignin" launch closes the screen;
	 * otherwise the user data panel shows. initialSignin is not read.
	 */
	protected void handleSignedIn(boolean initialSignin) {
		if (isSignedIn()) {
			if (getIntent().hasExtra("justSignin")) {
				finish();
			} else {
				setMode(Mode.USER_DATA);
			}
		}
	}

	/**
	 * Posts to the UI thread, so callers on either thread may use it; skipped when finishing.
	 */
	protected void showProgress(final boolean show) {
		if (isFinishing()) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.linProgressBlocking).setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with other request codes are passed only to the superclass.
		if (requestCode == 155) {
			// The Task returned from this call is always completed, no need to
			// attach
			// a listener.

			Task<GoogleSignInAccount> task = GoogleSignIn
					.getSignedInAccountFromIntent(data);
			handleGoogleSignInResult(task);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored during a request. The intro, options and user data panels close the
		// activity without animation; the manual, sign-up and recovery panels return to the
		// options.
		if (inProgress) return;
		if (mode == Mode.SINGIN_OPTIONS || mode == Mode.USER_DATA || mode == Mode.INTRO) {
			finish();
			overridePendingTransition(0, 0);
		} else {
			setMode(Mode.SINGIN_OPTIONS);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnContinueToSignIn: {
				// Clearing this pref here means setupViews skips the intro on later launches.
				UserPrefs.setPref("P79", "false");
				if (isSignedIn()) {
					setMode(Mode.USER_DATA);
				} else {
					setMode(Mode.SINGIN_OPTIONS);
				}
				break;
			}
			case R.id.btnCancelSigninIntro: {
				finish();
				overridePendingTransition(0, 0);
				break;
			}
			case R.id.btnSignInUsingGoogle: {
				startGoogleSignIn();
				break;
			}
			case R.id.btnGotoSigninManuallyPanel: {
				setMode(Mode.SIGN_IN);
				break;
			}
			case R.id.btnGotoSignupManuallyPanel: {
				setMode(Mode.SIGN_UP);
				break;
			}
			case R.id.btnDoSigninOrSignup: {
				submitCredentials();
				break;
			}
			case R.id.btnForgottenPass: {
				setMode(Mode.RECOVER_PASS);
				break;
			}
			case R.id.btnSendRecover: {
				sendRecoverEmail();
				break;
			}
			// One-way: the field switches to visible text and its toggle button is hidden. Nothing
			// here restores masking.
			case R.id.btnTogglePassVisibility1: {
				EditText e = ((EditText) findViewById(R.id.editPassword1));
				e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				v.setVisibility(View.GONE);
				break;
			}
			case R.id.btnTogglePassVisibility2: {
				EditText e = ((EditText) findViewById(R.id.editPassword2));
				e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				v.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Only a short toast and a log entry; the screen stays as it is.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Toast.makeText(this, R.string.error_connecting_to_google, Toast.LENGTH_SHORT).show();
		AppLogger.logInfo("Connection failed for sign in client!");
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate to suppress the enter animation.
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);

		// Requests the email address and an ID token issued for the server_client_id string, so
		// the backend can verify the account.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(getString(R.string.server_client_id)).build();

		signInClient = GoogleSignIn.getClient(this, gso);

	}


	@Override
	protected void onResume() {
		super.onResume();
		// Each resume re-checks sign-in, so returning with a Google account already signed in
		// moves the screen on through handleSignedIn.
		if (isSignedIn() && !isFinishing()) {
			handleSignedIn(true);
		}
	}

	/**
	 * Null or empty hides the error bar. Otherwise the text is shown, and tapping it calls this
	 * method with null to hide it again.
	 */
	protected void showError(String error) {
		if (TextUtils.isEmpty(error)) {
			findViewById(R.id.linError).setVisibility(View.GONE);
		} else {
			findViewById(R.id.linError).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.textError)).setText(error);
			findViewById(R.id.textError).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showError(null);
				}
			});
		}
	}

	/**
	 * Builds the same intent as startUserDataActivityWithTransition, but starts it with a plain
	 * startActivity.
	 */
	public static void startUserDataActivity(Context context, boolean justSignin) {
		Intent intent = new Intent(context, UserDataServerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (justSignin) {
			intent.putExtra("justSignin", justSignin);
		}
		context.startActivity(intent);
	}

	/**
	 * getResult throws ApiException when sign-in failed; its status code is logged and a two-part
	 * alert is shown. Any other Throwable gets only a short toast.
	 */
	private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			onSignInSucceeded(new SonAccount(account), false);
		} catch (ApiException e) {
			e.printStackTrace();
			AppLogger
					.logInfo("signInResult: failed code=" + e.getStatusCode());
			DialogHelper
					.showAlert(
							this,
							null,
							this.getString(R.string.error_signin_into_google_apiexception)
									+ "\n"
									+ getString(R.string.error_signin_into_google_apiexception2));
		} catch (Throwable E) {
			Toast.makeText(this, R.string.error_signin_into_google_apiexception, Toast.LENGTH_SHORT).show();
		}
	}
	private void onGoogleAccount(SonAccount account) {
	}

	/**
	 * handleSignedIn runs first and may finish the activity; the password fields are still cleared
	 * and SIGNIN_CHANGED is still sent afterwards.
	 */
	protected void onSignInSucceeded(SonAccount acc, boolean forceClearPasswordFields) {
		handleSignedIn(true);
		clearPasswordFields(forceClearPasswordFields);
		FacadeManager.getInstance().notifyFlagChanged(FacadeManager.Flag.SIGNIN_CHANGED);
	}

	/**
	 * Worked case: a "justSignin" launch with no account asks for INTRO, which becomes
	 * SINGIN_OPTIONS. The final branch then launches Google sign-in once through signInLaunched.
	 */
	protected void setMode(Mode m) {
		if (m == Mode.INTRO && getIntent().hasExtra("justSignin") && !isSignedIn()) {
			m = Mode.SINGIN_OPTIONS;
		}
		// Each switch clears any leftover progress view, error and disabled form from the previous
		// panel.
		showProgress(false);
		showError(null);
		setFormEnabled(true);

		mode = m;

		if (m == Mode.INTRO) {
			findViewById(R.id.linIntroAboutAccount).setVisibility(View.VISIBLE);
			findViewById(R.id.linUserDataActivityAfterSignin).setVisibility(View.GONE);
			findViewById(R.id.linSignInActivity).setVisibility(View.VISIBLE);
			findViewById(R.id.linChoose1).setVisibility(View.GONE);
			findViewById(R.id.linRecoverPass).setVisibility(View.GONE);
			findViewById(R.id.linManualControls).setVisibility(View.GONE);
			findViewById(R.id.linPassword2).setVisibility(View.GONE);
		} else if (m == Mode.USER_DATA) {
			findViewById(R.id.linIntroAboutAccount).setVisibility(View.GONE);
			findViewById(R.id.linUserDataActivityAfterSignin).setVisibility(View.VISIBLE);
			findViewById(R.id.linSignInActivity).setVisibility(View.GONE);
			// For a "justSignout" launch, entering the user data panel while signed in triggers
			// signOut once.
			if (!signOutHandled && getIntent().hasExtra("justSignout") && isSignedIn()) {
				signOutHandled = true;
				signOut();
			}
		} else if (m == Mode.SIGN_IN) {
			findViewById(R.id.linIntroAboutAccount).setVisibility(View.GONE);
			findViewById(R.id.linUserDataActivityAfterSignin).setVisibility(View.GONE);
			findViewById(R.id.linSignInActivity).setVisibility(View.VISIBLE);
			findViewById(R.id.linChoose1).setVisibility(View.GONE);
			findViewById(R.id.linRecoverPass).setVisibility(View.GONE);
			findViewById(R.id.linManualControls).setVisibility(View.VISIBLE);
			findViewById(R.id.linPassword2).setVisibility(View.GONE);
			((TextView) findViewById(R.id.textLabelAboveSigninOrSignupManually)).setText(R.string.signin);
			((TextView) findViewById(R.id.btnDoSigninOrSignup)).setText(R.string.signin);
		} else if (m == Mode.SIGN_UP) {
			findViewById(R.id.linIntroAboutAccount).setVisibility(View.GONE);
			findViewById(R.id.linUserDataActivityAfterSignin).setVisibility(View.GONE);
			findViewById(R.id.linSignInActivity).setVisibility(View.VISIBLE);
			findViewById(R.id.linChoose1).setVisibility(View.GONE);
			findViewById(R.id.linRecoverPass).setVisibility(View.GONE);
			findViewById(R.id.linManualControls).setVisibility(View.VISIBLE);
			findViewById(R.id.linPassword2).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.textLabelAboveSigninOrSignupManually)).setText(R.string.signup);
			((TextView) findViewById(R.id.btnDoSigninOrSignup)).setText(R.string.signup);
		} else if (m == Mode.RECOVER_PASS) {
			findViewById(R.id.linIntroAboutAccount).setVisibility(View.GONE);
			findViewById(R.id.linUserDataActivityAfterSignin).setVisibility(View.GONE);
			findViewById(R.id.linSignInActivity).setVisibility(View.VISIBLE);
			findViewById(R.id.linChoose1).setVisibility(View.GONE);
			findViewById(R.id.linRecoverPass).setVisibility(View.VISIBLE);
			findViewById(R.id.linManualControls).setVisibility(View.GONE);
			findViewById(R.id.linPassword2).setVisibility(View.GONE);
		} else {
			findViewById(R.id.linIntroAboutAccount).setVisibility(View.GONE);
			findViewById(R.id.linUserDataActivityAfterSignin).setVisibility(View.GONE);
			findViewById(R.id.linSignInActivity).setVisibility(View.VISIBLE);
			findViewById(R.id.linChoose1).setVisibility(View.VISIBLE);
			findViewById(R.id.linManualControls).setVisibility(View.GONE);
			findViewById(R.id.linRecoverPass).setVisibility(View.GONE);
			if (!signInLaunched && getIntent().hasExtra("justSignin") && !isSignedIn()) {
				signInLaunched = true;
				startGoogleSignIn();
			}
		}
	}

	/**
	 * Panels the activity can show; setMode maps each value to a set of visible layouts.
	 */
	public enum Mode {
		INTRO,
		USER_DATA,
		SINGIN_OPTIONS,
		SIGN_IN,
		SIGN_UP,
		RECOVER_PASS
	}
}
