/*
 * Posted to the main looper by ReportSendThread when the report request returns null. It shows a
 * connection error and unlocks the report dialog by re-enabling send and hiding the spinner, so
 * the user can send again.
 */
package org.zaldeno.utils;

import android.view.View;
import android.widget.Toast;

import org.zaldeno.evillage.R;

class ReportConnectionErrorToast implements Runnable {
    final ReportSendThread thread;

    ReportConnectionErrorToast(ReportSendThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        Toast.makeText(thread.listener.task.activity, R.string.error_connecting, Toast.LENGTH_SHORT).show();
        thread.listener.sendButton.setEnabled(true);
        thread.listener.dialog.findViewById(R.id.progress_center).setVisibility(View.GONE);
    }
}
