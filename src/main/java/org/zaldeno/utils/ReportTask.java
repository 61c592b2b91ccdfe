/*
 * Builds and shows the report dialog on the main thread, posted by DialogHelper.showReportDialog.
 * It holds the callback, the optional transcript and the starting text, which
 * ReportSendClickListener and the classes after it reach through back references. Whether a
 * transcript is attached changes the hint text and shows or hides the note that the transcript is
 * sent as well.
 */
package org.zaldeno.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.Transcript;

class ReportTask implements Runnable {

    final Activity activity;
    final DialogHelper.ReportCallback callback;
    final Transcript transcript;
    final String initialText;

    ReportTask(Activity activity, DialogHelper.ReportCallback callback,
               Transcript transcript, String initialText) {
        this.activity = activity;
        this.callback = callback;
        this.transcript = transcript;
        this.initialText = initialText;
    }

    @Override
    public void run() {
        final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, DialogHelper.dialogTheme));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature has to come before content is set. If show throws, nothing further is
        // built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        try {
            dialog.show();
        } catch (Throwable ee) {
            return;
        }

        dialog.setContentView(R.layout.dialogpal_report);
        // Outside touches are ignored. Back cancels the dialog and reports onCancelled through the
        // listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null)
                    callback.onCancelled();
            }
        });
        final TextView messageText = (TextView) dialog.findViewById(R.id.dialogpal_message);
        final TextView editEmail = (TextView) dialog.findViewById(R.id.editEmail);
        messageText.setHint(transcript == null ? R.string.technical_support_hint : R.string.your_report_about_transcript);
        if (initialText != null)
            messageText.setText(initialText);
        // Fills in the last saved email when one exists.
        if (UserPrefs.getPref("PREFS_LAST_EMAIL") != null)
            editEmail.setText(UserPrefs.getPref("PREFS_LAST_EMAIL"));

        final Button sendButton = (Button) dialog.findViewById(android.R.id.button1);
        final Button btn2 = (Button) dialog.findViewById(android.R.id.button2);
        if (transcript == null)
            dialog.findViewById(R.id.textHintTranscriptWillBeSentAutomatically).setVisibility(View.GONE);
        else
            dialog.findViewById(R.id.textHintTranscriptWillBeSentAutomatically).setVisibility(View.VISIBLE);
        // Clearing these flags lets the fields take focus and the soft keyboard show, which
        // SOFT_INPUT_STATE_VISIBLE then requests.
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        sendButton.setOnClickListener(new ReportSendClickListener(this, editEmail, messageText, dialog, sendButton));

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send is disabled only while a request is in flight. When it is enabled, this
                // button dismisses the dialog, which does not fire the cancel listener, so
                // onCancelled is called here once. Otherwise it only unlocks the form, and the
                // running request still reports back later.
                if (sendButton.isEnabled()) {
                    if (dialog != null) {
                        dialog.dismiss();
                        if (callback != null)
                            callback.onCancelled();
                        AppUtils.hideKeyboard(activity, dialog.getWindow().getDecorView());
                    }
                } else {
                    sendButton.setEnabled(true);
                    dialog.findViewById(R.id.progress_center).setVisibility(View.GONE);
                }
            }
        });
    }
}
