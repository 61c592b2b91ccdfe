/*
 * Downloads the audio of each of the activity's transcripts whose local file is missing or has the
 * wrong size, one at a time, behind a cancellable progress dialog. run() builds a CancelListener
 * and a DownloadCallback that share this task's cancelled flag, count and current downloader. The
 * callback updates the dialog, and on failure it sets cancelled, which stops the loop before the
 * next transcript. However the loop ends, the dialog is dismissed, and unless the activity is
 * finishing its fragments are refreshed on the UI thread.
 */
package org.zaldeno.evillage.words;

import java.io.File;

import org.zaldeno.ebookpal.download.BookDownload;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.download.BookDownloader;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;

class DownloadTask implements Runnable {
    /**
     * Volatile because the cancel listener and the download callback write it, and the loop reads
     * it, possibly from different threads.
     */
    public volatile boolean cancelled;
    final Transcript504Activity activity;
    public int count;
    public BookDownloader download;

    DownloadTask(Transcript504Activity activity) {
        this.activity = activity;
        count = 0;
    }

    @Override
    public void run() {
        DialogHelper.showProgressDialog(activity, null, activity.getString(R.string.connecting), true, true, new CancelListener(this), null);
        long[] counts = AppUtils.countMissingAudio(activity.transcripts);
        DownloadCallback callback = new DownloadCallback(this, counts);
        try {
            for (Transcript transcript : activity.transcripts) {
                if (transcript.getAudioSize() == null) {
                    continue;
                }
                if (cancelled || activity.isFinishing()) {
                    break;
                }
                File file = FileStorage.getTranscriptAudioFile(transcript);
                // A file needs downloading if it is absent or its length differs from the expected
                // size; for example, 1,000,000 bytes on disk against an audio size of 1,048,576
                // triggers a new download.
                if (file != null && (!file.exists() || file.length() != transcript.getAudioSize().longValue())) {
                    count++;
                    String audioUrl = ServerUrls.getAudioUrl(transcript.getAudioName());
                    if (BookDownloadService.findActiveByUrl(audioUrl) == null) {
                        download = new BookDownloader(new BookDownload(audioUrl, System.currentTimeMillis(), transcript), callback);
                        this.download.startInline();
                    } else {
                        AppLogger.logInfo("already in download " + audioUrl);
                    }
                }
            }
        } finally {
            // This sits in finally, so the dialog goes away even if a download throws.
            DialogHelper.dismissCurrentDialogDelayed(activity);
            if (!activity.isFinishing()) {
                activity.runOnUiThread(new RefreshOnFinish(this));
            }
        }
    }
}
