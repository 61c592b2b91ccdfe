/*
 * Handles Google sign-in for the chat feature. If no client id exists, it resets the chat stores
 * and shows a prompt listing the two requirements, sign-in and subscription. Once signed in,
 * whether immediately at creation or after startSignIn completes, it updates the header, sends the
 * Gmail token and finishes itself.
 */
package org.zaldeno.evillage.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.zaldeno.ebookpal.activity.GoogleSignInActivity;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;

public class GoogleAccountActivity extends GoogleSignInActivity implements View.OnClickListener {

    /**
     * Runs once from onCreate after the layout is set; an existing client id skips the prompt and
     * goes straight to onSignedIn.
     */
    private void setupSignIn() {
        findViewById(R.id.sign_in_button).setOnClickListener(this);

        if (getClientId() == null) {
            showSignInRequired();
        } else {
            onSignedIn(true);
        }
    }

    /**
     * Rebuilds the two-step requirement text; onResume calls it again, so the text is rewritten
     * each time the screen returns to the foreground.
     */
    private void showSignInPrompt() {
        findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
        TextView text = (TextView) findViewById(R.id.textExtraNotiBeforeSigningIn);
        text.setText(getString(R.string.for_using_this_service_you_must_) +
                "\n\n 1. " + getString(R.string.signin_with_google_account) +
                "\n\n 2. " + getString(R.string.purchase_ask_subscription)
        );
    }

    /**
     * Clears the chat stores and resets the Gmail attempt time to 0 before showing the sign-in
     * panel without a title or sign-out button.
     */
    protected void showSignInRequired() {
        ChatSyncManager.resetStores();
        UserPrefs.setPref("PREFS_FIREBASE_FOR_GMAIL_TRIED_TIME", String.valueOf(0));
        TextView title = (TextView) findViewById(R.id.textTitleLeft);
        title.setVisibility(View.GONE);
        findViewById(R.id.linForceSignIn).setVisibility(View.VISIBLE);
        findViewById(R.id.btnSignoutGoogle).setVisibility(View.GONE);
        showSignInPrompt();
    }

    @Override
    protected void onSignedIn(boolean signedIn) {
        try {
            TextView title = (TextView) findViewById(R.id.textTitleLeft);
            title.setText(ChatSyncManager.getAccountName());
            title.setVisibility(View.VISIBLE);
            ChatSyncManager.sendGmailToken();
            findViewById(R.id.linForceSignIn).setVisibility(View.GONE);
            findViewById(R.id.btnSignoutGoogle).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSignoutGoogle).setOnClickListener(this);
            // The screen closes once sign-in is handled; if any step before this throws, the
            // Throwable is printed and the screen stays open.
            finish();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch ((v.getId())) {
            case R.id.sign_in_button: {
                startSignIn();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.google_account_activity);

        setupSignIn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showSignInPrompt();
    }
}
