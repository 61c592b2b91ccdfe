/*
 * Validates and sends the report form when its send button is clicked. A valid message is extended
 * with device and purchase details and sent by a background ReportSendThread, while the form stays
 * locked.
 */
package org.zaldeno.utils;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;

class ReportSendClickListener implements View.OnClickListener{

    final ReportTask task;
    final TextView emailView;
    final TextView messageView;
    final Dialog dialog;
    final Button sendButton;

    ReportSendClickListener(ReportTask task, TextView emailView, TextView messageView, Dialog dialog, Button sendButton) {
        this.task = task;
        this.emailView = emailView;
        this.messageView = messageView;
        this.dialog = dialog;
        this.sendButton = sendButton;
    }

    @Override
    public void onClick(View v) {
        String message = messageView.getText().toString().trim();
        // The 1200-character limit applies to the user's own text, before the extra details are
        // added.
        if (message.length() > 1200) {
            Toast.makeText(task.activity, R.string.long_text, Toast.LENGTH_SHORT).show();
        } else if (message.length() == 0 && task.transcript == null) {
            Toast.makeText(task.activity, R.string.short_text, Toast.LENGTH_SHORT).show();
        } else {
            String email = emailView.getText().toString().trim();
            if (email.length() == 0)
                email = "";
            // The email is saved so ReportTask can fill it in next time.
            UserPrefs.setPref("PREFS_LAST_EMAIL", email);
            AppUtils.hideKeyboard(task.activity, dialog.getWindow().getDecorView());
            sendButton.setEnabled(false);
            dialog.findViewById(R.id.progress_center).setVisibility(View.VISIBLE);

            java.util.HashMap<String, Object> params = new java.util.HashMap<String, Object>();

            // A line with the app signature hash is added only when FileStorage.isSignedByOwner
            // returns false. Any error from these checks is ignored and leaves the notice empty.
            String notice = "";
            try {
                if (!FileStorage.isSignedByOwner(task.activity)) {
                    notice = "Invalid sgn: " + FileStorage.getAppSignatureHash(task.activity) + "<br/>";
                }
            } catch (Throwable t) {
            }

            if (message.length() > 0) {
                // Lines are joined with <br/>. The result is user-agent info, then the purchase
                // summary, then the optional notice, then the user's message.
                message = org.zaldeno.hermes.json.model.SyncClient.buildUserAgentInfo() + "<br/>" + AppUtils.getPurchaseSummary() + "<br/>" + notice + message;
                params.put("comment", message);
            }

            new Thread(new ReportSendThread(this, email, message)).start();
        }
    }
}
