/*
 * Shows the outcome of a comment upload on the main thread and updates the comment dialog, which
 * it reaches through the submit thread and its listener. A null reply shows a connection error. In
 * every case the submit button is re-enabled and the spinner hidden, so the user can try again.
 */
package org.zaldeno.utils;

import android.view.View;
import android.widget.Toast;

import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SonResponse;

class AddCommentResultHandler implements Runnable {

    final AddCommentSubmitThread thread;
    final SonResponse result;

    AddCommentResultHandler(AddCommentSubmitThread thread, SonResponse result) {
        this.thread = thread;
        this.result = result;
    }

    @Override
    public void run() {
        if (result == null) {
            //notify connection error
            Toast.makeText(thread.listener.task.activity, R.string.error_connecting, Toast.LENGTH_SHORT).show();
            thread.listener.submitButton.setEnabled(true);
            thread.listener.dialog.findViewById(R.id.progress_center).setVisibility(View.GONE);
        } else {
            Toast.makeText(thread.listener.task.activity, result.getErrorMessage(), Toast.LENGTH_SHORT).show();
            thread.listener.submitButton.setEnabled(true);
            thread.listener.dialog.findViewById(R.id.progress_center).setVisibility(View.GONE);
            // Error code 0 or 6 closes the dialog. Only code 6 also reports onSent, and only when
            // a callback exists and the submitted comment was not empty. Any other code leaves the
            // dialog open with the server's message already shown.
            if (result.getErrorCode() == 0) {
                thread.listener.dialog.dismiss();
            } else if (result.getErrorCode() == 6) {
                thread.listener.dialog.dismiss();
                if (thread.listener.task.callback != null && thread.comment.length() > 0)
                    thread.listener.task.callback.onSent();
            }
        }
    }
}
