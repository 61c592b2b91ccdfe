/*
 * Handles the user cancelling DownloadTask's progress dialog: flags the task so its loop stops,
 * cancels the downloader in flight if there is one, and dismisses the dialog.
 */
package org.zaldeno.evillage.words;

import android.content.DialogInterface;

import org.zaldeno.utils.DialogHelper;

class CancelListener implements DialogInterface.OnCancelListener {
    final DownloadTask downloadTask;

    CancelListener(DownloadTask task) {
        downloadTask = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        downloadTask.cancelled = true;
        if (downloadTask.download != null) {
            downloadTask.download.cancel();
        }
        DialogHelper.dismissCurrentDialogDelayed(downloadTask.activity);
    }
}
