/*
 * Reacts to status changes of the audio downloads that DownloadTask starts, and ignores them once
 * the activity is finishing.
 */
package org.zaldeno.evillage.words;

import org.zaldeno.ebookpal.download.BookDownload;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.download.DownloadListener2;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.DialogHelper;

class DownloadCallback implements DownloadListener2 {
    final DownloadTask downloadTask;
    final long[] counts;

    DownloadCallback(DownloadTask task, long[] counts) {
        downloadTask = task;
        this.counts = counts;
    }

    @Override
    public void onStatusChanged(BookDownload bd) {
        if (downloadTask.activity.isFinishing()) {
            return;
        }
        switch (bd.getStatus()) {
            // Shows the transcript title, which DownloadTask stores as the download's extra, and
            // progress text built as count "/" counts[0]; for example, count 3 and counts[0] 5
            // read "3/5".
            case UPDATE:
                DialogHelper.updateProgressDialog(downloadTask.activity, null,
                        ((Transcript) bd.getExtra()).getTitle(), new StringBuilder(String.valueOf(downloadTask.count)).append("/")
                        .append(counts[0]).toString(), bd.getProgress());
                return;
            case SUCCESS:
                // A failed install is handled like a failed download: a toast is posted to the UI
                // thread, and cancelled is set so DownloadTask's loop stops before its next
                // transcript.
                if (!BookDownloadService.installDownload(bd)) {
                    this.downloadTask.activity.runOnUiThread(new ShowInstallFailedToast(this));
                    this.downloadTask.cancelled = true;
                    return;
                }
                return;
            case FAILED:
                this.downloadTask.cancelled = true;
                this.downloadTask.activity.runOnUiThread(new ShowDownloadFailedToast(this));
                return;
            default:
                return;
        }
    }
}
