/*
 * Shows one of three things depending on the intent's extras, checked in this order: an add-card
 * dialog for a word when "what" equals WHAT_WORD, a message dialog when "message" is present, or
 * otherwise an optional jump to the app's store page. It sets no layout; the message and fallback
 * paths finish the activity themselves, while the word path hands finish to the dialog as a
 * callback.
 */
package org.zaldeno.ebookpal.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class MessageActivity extends BaseActivity {

    /**
     * Matched against the "what" extra; the -1 used when that extra is unreadable never matches.
     */
    public static int WHAT_WORD = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // "what" is checked first, so an intent carrying both "what" and "message" never shows the
        // message, and a "what" other than WHAT_WORD leaves the activity open.
        if (getIntent().hasExtra("what")) {
            int what = getIntent().getIntExtra("what", -1);
            if (what == WHAT_WORD) {
                // The first runnable shows the "added" toast; the second finishes this activity.
                AnkiCardHelper.showAddCardDialog(this, getIntent().getStringExtra("word"), null, null, null, new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.added, Toast.LENGTH_SHORT)
                                .show();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        } else
        if (getIntent().hasExtra("message")) {
            DialogHelper.showMessageDialog(this, "", getIntent().getExtras().getString("message"), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Only a target of "InAppActivity", compared case-insensitively, opens the
                    // purchase screen before this activity finishes.
                    if (getIntent().hasExtra("target") && getIntent().getExtras().getString("target").equalsIgnoreCase("InAppActivity")) {
                        startActivity(new Intent(MessageActivity.this, InAppActivity.class));
                    }
                    finish();
                }
            });
        } else {

            if (getIntent().hasExtra("promptToUpdate")) {
                // Removing the extra means later checks of this activity's intent no longer see
                // the update request.
                getIntent().removeExtra("promptToUpdate");

                if (AppUtils.isUpdateAvailable()) {
                    AppUtils.openMarketForPackage(this, getPackageName(), true);
                }

            }
            finish();
        }
    }


}
