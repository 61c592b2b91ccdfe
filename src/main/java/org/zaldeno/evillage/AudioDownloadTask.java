/*
 * Background job that downloads the missing or incomplete audio files for a list of transcripts
 * under a cancelable progress dialog. DownloadProgressListener reports progress for each file,
 * installs finished files and sets cancelled on failure, and DownloadCancelListener sets cancelled
 * from the dialog. The loop checks that flag before each file. The finally block closes the dialog
 * and refreshes the download-all header on the UI thread, including after an early return.
 */
package org.zaldeno.evillage;

import java.io.File;
import java.util.List;

import org.zaldeno.ebookpal.download.BookDownload;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.download.BookDownloader;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;

class AudioDownloadTask implements Runnable {
	final PodcastModeActivity activity;
	final List transcripts;
	/**
	 * Volatile because the dialog's cancel callback and the progress listener set it while the run
	 * loop reads it on the download thread.
	 */
	public volatile boolean cancelled;
	public int downloadIndex;
	public BookDownloader download;

	AudioDownloadTask(PodcastModeActivity activity, List list) {
		this.activity = activity;
		this.transcripts = list;
		this.downloadIndex = 0;
	}

	@Override
	public void run() {
		DialogHelper.showProgressDialog(activity, null, activity.getString(R.string.connecting), true, true, new DownloadCancelListener(this), null);
		// Element [0] is the number of missing files, used as the total in the "k/N" progress
		// text.
		long[] sizeCount = AppUtils.countMissingAudio(transcripts);
		DownloadProgressListener downloadListener = new DownloadProgressListener(this, sizeCount);
		try {
			for (Transcript t : (List<Transcript>) transcripts) {
				if (t.getAudioSize() == null) continue;//skip bad files
				if (cancelled || activity.isFinishing()) return;
				File fa = FileStorage.getTranscriptAudioFile(t);
				// A file is fetched when it is absent or when its length differs from the expected
				// audio size.
				if (fa != null && (!fa.exists() || fa.length() != t.getAudioSize())) {
					downloadIndex++;
					String audioUrl = ServerUrls.getAudioUrl(t.getAudioName());
					if (BookDownloadService.findActiveByUrl(audioUrl) == null) {
						BookDownload bd = new BookDownload(audioUrl, System.currentTimeMillis(), t);
						this.download = new BookDownloader(bd, downloadListener);
						download.startInline();
					} else {
						String title = t.getTitle();
						AppLogger.logInfo("already downloading" + audioUrl);
						if (!activity.isFinishing())
							activity.runOnUiThread(new AlreadyDownloadingHint(this, title));
					}
				}
			}
		} finally {
			DialogHelper.dismissCurrentDialogDelayed(activity);
			if (!activity.isFinishing())
				activity.runOnUiThread(new RefreshHeaderRunnable(this));
		}
	}
}
