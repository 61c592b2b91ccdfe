/*
 * Walks the activity's transcripts and downloads the audio of each one whose file is absent or has
 * the wrong length, while a cancellable progress dialog is shown. The cancel listener and the
 * callback set cancelled, which is checked before each transcript. downloader exposes the current
 * download for cancelling, and count feeds the progress text against the total from
 * countMissingAudio. When the loop ends the dialog is dismissed and the item list is refreshed on
 * the UI thread.
 */
package org.zaldeno.evillage;

import java.io.File;

import org.zaldeno.ebookpal.download.BookDownload;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.download.BookDownloader;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;

/**
 * downloads the missing or incomplete audio files of the activity's transcripts
 *
 */
class TranscriptDownloadTask implements Runnable {
	
	final TranscriptActivity activity;
	public int count;
	public volatile boolean cancelled;
	/**
	 * Holds the download now running, so TranscriptCancelListener can cancel it.
	 */
	public BookDownloader downloader;
	
	
	
	TranscriptDownloadTask(TranscriptActivity activity) {
		this.activity=activity;
		this.count=0;
	}
	
	@Override
	public void run() {
		DialogHelper.showProgressDialog(activity, null, activity.getString(R.string.connecting), true, true, new TranscriptCancelListener(this), null);
		// The total is computed before the loop; the callback shows sizes[0] after the slash.
		long sizes[] = AppUtils.countMissingAudio(activity.transcripts);
		TranscriptDownloadCallback callback=new TranscriptDownloadCallback(this, sizes);
		try {
			for (Transcript transcript:activity.transcripts) {
				// A transcript with no known audio size is skipped before the cancel check and is
				// never counted.
				if (transcript.getAudioSize()==null)
					continue;
				if (cancelled || activity.isFinishing()) 
					break;
				File f = FileStorage.getTranscriptAudioFile(transcript);
				// A null file is skipped. A file that exists with the wrong length, e.g. 800 bytes
				// on disk against 1000 expected, is downloaded again.
				if (f!=null && (!f.exists() || (f.length()!=transcript.getAudioSize().longValue()))) {
					count++;
					
					String audioUrl = ServerUrls.getAudioUrl(transcript.getAudioName());
					// A URL already active in the download service is only logged, though it was
					// already counted above.
					if (BookDownloadService.findActiveByUrl(audioUrl)==null) {
				
						BookDownload dl = new BookDownload(audioUrl, System.currentTimeMillis(), transcript);
					
						// The downloader is stored in the field before it starts, so a cancel
						// during startInline can reach it.
						downloader = new BookDownloader(dl, callback);

						downloader.startInline();
					} else
						AppLogger.logInfo("already in download "+audioUrl);
				}
			}
		} finally {
			// This runs after a normal end, a break or an exception. The refresh is posted only if
			// the activity is still open.
			DialogHelper.dismissCurrentDialogDelayed(activity);
			if (!activity.isFinishing())
				activity.runOnUiThread(new TranscriptRefreshTask(this));
		}
	}
}
