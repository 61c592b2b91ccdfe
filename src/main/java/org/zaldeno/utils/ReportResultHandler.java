/*
 * Handles a non-null server reply to a transcript report on the main thread. Any reply shows the
 * server's message as an alert and unlocks the send button and spinner.
 */
package org.zaldeno.utils;

import android.view.View;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SonResponse;

class ReportResultHandler implements Runnable {

    final ReportSendThread thread;
    final SonResponse response;

    ReportResultHandler(ReportSendThread thread, SonResponse response) {
        this.thread = thread;
        this.response = response;
    }

    @Override
    public void run() {
        // On code 0 the send time is saved for the interval check in showReportDialog. The dialog
        // then closes, and onSent fires only when a callback exists and the message was not empty.
        // Other codes keep the dialog open for another try.
        if (response.getErrorCode() == 0) {
            UserPrefs.setLongPref("PREFS_LAST_REPORT_SENT_AT", System.currentTimeMillis());
            thread.listener.dialog.dismiss();
            if (thread.listener.task.callback != null && thread.message.length() > 0)
                thread.listener.task.callback.onSent();
            DialogHelper.showAlert(thread.listener.task.activity, null, response.getErrorMessage());
        } else {
            DialogHelper.showAlert(thread.listener.task.activity, null, response.getErrorMessage());
        }
        thread.listener.sendButton.setEnabled(true);
        thread.listener.dialog.findViewById(R.id.progress_center).setVisibility(View.GONE);
    }
}
