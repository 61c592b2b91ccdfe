package org.zaldeno.utils;

import android.os.Handler;
import android.os.Looper;

import org.zaldeno.hermes.json.model.SonResponse;
import org.zaldeno.hermes.json.model.SyncClient;

/**
 * Sends the transcript report on a worker thread, with the email passed through
 * AesEncrypter.encrypt. It then posts to the main looper either ReportConnectionErrorToast (null
 * reply) or ReportResultHandler, which therefore always receives a non-null response.
 */
class ReportSendThread implements Runnable {
    final ReportSendClickListener listener;
    final String email;
    final String message;

    ReportSendThread(ReportSendClickListener listener, String emailStr, String message) {
        this.listener = listener;
        this.email = emailStr;
        this.message = message;
    }

    @Override
    public void run() {
        final SonResponse resp = SyncClient.reportTranscript(listener.task.transcript, AesEncrypter.encrypt(email), message);
        if (resp == null) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new ReportConnectionErrorToast(this));
        } else {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new ReportResultHandler(this, resp));
        }
    }
}
