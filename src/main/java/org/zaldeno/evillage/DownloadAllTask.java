/*
 * Downloads the missing audio files for a list of transcripts on the thread that runs it, one file
 * after another, while a cancellable progress dialog is shown on the owning activity. A shared
 * listener reacts to each download's status: it updates the dialog, stops the batch on failure,
 * and installs each finished file before handing it to the activity. The loop reads the cancelled
 * flag before each file, so a cancel or failure stops the files that follow. Whatever the outcome,
 * the dialog is dismissed and the activity's download-all button is refreshed at the end.
 */
package org.zaldeno.evillage;

import android.content.DialogInterface;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.zaldeno.ebookpal.download.BookDownload;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.download.BookDownloader;
import org.zaldeno.ebookpal.download.DownloadListener2;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;

class DownloadAllTask implements Runnable {
    final PodcastModeActivityExtended owner;
    final List transcripts;
    /**
     * Written by the dialog's cancel listener and by the download listener, and read by the loop
     * thread, so it is volatile so that every thread sees the latest value.
     */
    public volatile boolean cancelled;
    /**
     * Number of transcripts the loop has found needing audio so far, including ones already being
     * downloaded elsewhere; shown as the numerator of the progress text.
     */
    public int downloadedCount;
    /**
     * The download currently running, kept so the dialog's cancel listener can stop it; replaced
     * for each new file.
     */
    public BookDownloader currentDownload;

    DownloadAllTask(PodcastModeActivityExtended owner, List transcripts)  {
        this.owner = owner;
        this.transcripts = transcripts;
        this.downloadedCount = 0;
    }

    public void run() {
        // Cancelling the dialog sets the flag first and then cancels the running download, so the
        // loop stops before its next file.
        DialogHelper.showProgressDialog(this.owner, null,
                this.owner.getString(R.string.connecting), true, true, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        DownloadAllTask.this.cancelled = true;
                        if (DownloadAllTask.this.currentDownload != null) {
                            DownloadAllTask.this.currentDownload.cancel();
                        }
                        DialogHelper.dismissCurrentDialogDelayed(DownloadAllTask.this.owner);
                    }
                }, null);
        // Only the first element is read here, as the total shown in the progress text.
        final long[] sizes = AppUtils.countMissingAudio((List<Transcript>) this.transcripts);


        // One listener is shared by every download in the batch; the transcript for each download
        // comes back through download.getExtra().
        DownloadListener2 listener = new DownloadListener2() {
            public void onStatusChanged(BookDownload download) {
                // Status callbacks that arrive after the activity starts finishing are ignored, so
                // no dialog or toast is shown for a closing screen.
                if (DownloadAllTask.this.owner.isFinishing()) {
                    return;
                }

                switch (download.getStatus()) {
                    default:
                        return;
                    case UPDATE:
                        // With sizes[0] = 5 and the third missing file in progress, the text reads
                        // "3/5" next to the transcript title and the download's progress value.
                        DialogHelper.updateProgressDialog(owner, null, AppUtils.getTranscriptDisplayTitle((Transcript) download.getExtra()),
                                downloadedCount + "/" + sizes[0], download.getProgress());
                        return;


                    case FAILED:
                        // Setting cancelled stops the loop before the next transcript; files
                        // already on disk are kept.
                        cancelled = true;
                        owner.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(owner, R.string.failed_download, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    case SUCCESS:
                        // A finished download still has to be installed; if that fails the batch
                        // stops, the same way as a failed download.
                        if (!BookDownloadService.installDownload(download)) {
                            owner.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(owner, R.string.failed_install_book, Toast.LENGTH_SHORT).show();
                                }
                            });
                            cancelled = true;
                            return;
                        }
                        // The second argument is true only when the batch holds exactly one
                        // transcript, as when a single row is tapped.
                        owner.onTranscriptReady((Transcript) download.getExtra(), transcripts.size() == 1);
                }
            }
        };

        try {
            final List<Transcript> allTranscripts = (List<Transcript>) this.transcripts;
            final Iterator<Transcript> iterator = allTranscripts.iterator();
            while (iterator.hasNext()) {
                final Transcript tr = iterator.next();
                // Transcripts with no audio size have no audio and are skipped without counting.
                if (tr.getAudioSize() == null) {
                    // no audio to download for this transcript
                } else {
                    // Checked once per transcript with audio, so cancelling stops the batch at the
                    // next file rather than mid-transfer.
                    if (cancelled || this.owner.isFinishing()) {
                        return;
                    } else {
                        final File file = FileStorage.getTranscriptAudioFile(tr);
                        // A file is fetched when it does not exist or its length differs from the
                        // expected size; for example an expected 4000000 bytes with only 1200000
                        // on disk is downloaded again. A null file is skipped.
                        if (file != null && (!file.exists() || file.length() != tr.getAudioSize())) {
                            this.downloadedCount++;
                            final String fullUrl = ServerUrls.getAudioUrl(tr.getAudioName());
                            // If the same URL is already being downloaded, no second download is
                            // started; a short hint is shown instead.
                            if (BookDownloadService.findActiveByUrl(fullUrl) == null) {
                                final BookDownload download = new BookDownload(fullUrl, System.currentTimeMillis(), tr);
                                this.currentDownload = new BookDownloader(download, listener);
                                this.currentDownload.startInline();
                            } else {
                                final String title = tr.getTitle();
                                AppLogger.logInfo("already downloading" + fullUrl);
                                if (!this.owner.isFinishing()) {
                                    this.owner.runOnUiThread(new Runnable() {
                                        public void run() {
                                            NotificationUtils.showToast(DownloadAllTask.this.owner.findViewById(R.id.linHintLoopStatus), (TextView) DownloadAllTask.this.owner.findViewById(R.id.textHintLoopStatus), title + "\n" + DownloadAllTask.this.owner.getString(R.string._is_already_downloading), 1000);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs on every exit, including the early return on cancel, so the dialog is always
            // dismissed and the button reflects what is still missing.
            DialogHelper.dismissCurrentDialogDelayed(this.owner);
            if (!this.owner.isFinishing()) {
                this.owner.runOnUiThread(new Runnable() {
                    public void run() {
                        DownloadAllTask.this.owner.refreshDownloadAllButton();
                    }
                });
            }
        }
    }
}
