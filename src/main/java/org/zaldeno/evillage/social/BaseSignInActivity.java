/*
 * Runs Google sign-in and then authenticates the user with the app's server, as a base for
 * activities that need a signed-in user. onCreate builds a Google client that asks for the email
 * and an ID token for the server client id. launchSignIn opens the Google screen under request
 * code 170, and onActivityResult passes the returned account to handleSignInResult.
 * handleSignInResult sends the ID token to the server from a worker thread through SignInTask. The
 * server reply comes back on the UI thread and goes either to onSignedIn or to
 * handleServerResponse, with a retry that repeats only the server step. onResume closes the
 * activity when requiresSignIn is true and the session has no user.
 */
package org.zaldeno.evillage.social;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.helper.SocialDispatcher;
import org.zaldeno.evillage.social.helper.SocialListener;
import org.zaldeno.evillage.social.helper.SocialRequests;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.evillage.social.json.SonSocialResponse;
import org.zaldeno.evillage.social.json.SonSocialUserResponse;
import org.zaldeno.utils.DialogHelper;

public abstract class BaseSignInActivity extends AppCompatActivity implements SocialListener, SocialMarker {

    /**
     * Created in onCreate on the main thread and handed to SocialSession.showRetry when a server
     * call fails.
     */
    protected Handler handler;

    /**
     * Built in onCreate; signOut and launchSignIn use it, and their catch blocks only print an
     * error if either runs before onCreate.
     */
    private GoogleSignInClient signInClient;

    public void closeWithAnimation() {
        finish();
        overridePendingTransition(0, R.anim.slide_out_down_alpha);
    }

    protected void clearSession() {
        SocialSession.clearSession();
    }

    /**
     * Clears the local session before the Google sign-out, so the app counts as signed out even if
     * the Google call fails. onSignedOut runs only when the Google task completes and the activity
     * is not finishing, and errors are printed rather than rethrown.
     */
    protected void signOut() {
        try {
            SocialSession.clearSession();
            signInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (BaseSignInActivity.this.isFinishing()) {
                        return;
                    }

                    onSignedOut();
                }
            });

        } catch (Throwable e1) {
            e1.printStackTrace();
        }

    }

    protected void launchSignIn() {
        try {
            // The request code 170 must match the check in onActivityResult, or the result is
            // ignored.
            startActivityForResult(signInClient.getSignInIntent(), 170);

        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Posted to the UI thread so the worker thread in SignInTask may call it; the layout must
     * contain progress_center.
     */
    protected void setProgressVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progress_center).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    protected abstract boolean requiresSignIn();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 170) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            handleSignInResult(task, false);
        }
    }

    /**
     * With silent true an ApiException is only logged; the one caller shown passes false, so a
     * failure shows an alert with both error strings.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask, boolean silent) {
        if (isFinishing()) {
            return;
        }

        try {
            // getResult throws ApiException when Google sign-in failed or was cancelled, and the
            // status code from that exception goes to the debug log.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            SocialSession.logDebug("id token received.");
            authenticate(account);

        } catch (ApiException e) {
            e.printStackTrace();
            SocialSession.logDebug("signInResult: failed code=" + e.getStatusCode());

            if (!silent) {
                DialogHelper.showAlert(this, null,
                        getString(R.string.error_signin_into_google_apiexception) + "\n" +
                                getString(R.string.error_signin_into_google_apiexception2));
            }

        } catch (Throwable e) {
            Toast.makeText(this, R.string.error_signin_into_google_apiexception,
                    Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Disables the Google button and shows progress so that a second attempt cannot start while
     * the request runs; SignInResultTask turns both back. The blocking server call runs on a new
     * thread each time.
     */
    private void authenticate(GoogleSignInAccount account) {
        SocialSession.logDebug("Google signed in. Authenticating with server...");
        setProgressVisible(true);
        findViewById(R.id.btnSignInUsingGoogle).setEnabled(false);
        new Thread(new BaseSignInActivity.SignInTask(account)).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        handler = new Handler();
        super.onCreate(savedInstanceState);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.server_client_id))
                .build();

        signInClient = GoogleSignIn.getClient(this, gso);
        SocialDispatcher.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the addListener in onCreate.
        SocialDispatcher.getInstance().removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every return to the activity, so a sign-out made on another screen closes
        // this one.
        if (requiresSignIn() && SocialSession.getCurrentUser() == null) {
            finish();
        }
    }

    protected abstract void onSignedIn();

    protected abstract void onSignedOut();

    /**
     * Runs the blocking server sign-in off the UI thread. If the activity is finishing when the
     * reply arrives, the reply is dropped and neither callback runs.
     */
    private class SignInTask implements Runnable {

        private final GoogleSignInAccount account;

        SignInTask(GoogleSignInAccount account) {
            this.account = account;
        }

        public void run() {
            final SonSocialUserResponse userResponse = SocialRequests.signIn(account.getIdToken());

            if (isFinishing()) {
                return;
            }
            runOnUiThread(new BaseSignInActivity.SignInTask.SignInResultTask(userResponse));
        }

        class SignInResultTask implements Runnable {

            private final SonSocialUserResponse userResponse;

            SignInResultTask(SonSocialUserResponse userResponse) {
                this.userResponse = userResponse;
            }

            @Override
            public void run() {
                findViewById(R.id.btnSignInUsingGoogle).setEnabled(true);
                setProgressVisible(false);
                // A null response is handled like an unsuccessful one.
                if (userResponse != null && userResponse.isSuccess()) {
                    onSignedIn();
                } else {
                    // The retry calls authenticate again with the same account, so it resends the
                    // same ID token without opening the Google screen.
                    handleServerResponse(userResponse, true, new BaseSignInActivity.SignInTask.SignInResultTask.SignInRetryTask());
                }
            }

            class SignInRetryTask implements Runnable {
                @Override
                public void run() {
                    BaseSignInActivity.this.authenticate(account);
                }
            }
        }
    }

    protected void handleServerResponse(SonSocialResponse response,
                                        final boolean notifyOnError, final Runnable retry) {
        // This activity is passed both as the host activity and as the SocialMarker, with no
        // fragment.
        SocialSession.showRetry(handler, this, null, response, notifyOnError, retry, this);
        // clearSession is protected, so a subclass override also runs here when the server reports
        // an auth error.
        if (SocialSession.isAuthError(response)) {
            //get out of this page regardless
            SocialSession.clearSession();
            BaseSignInActivity.this.clearSession();
        }
    }
}
