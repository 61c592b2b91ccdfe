/*
 * Runs through a list of audio names while a cancellable progress dialog is shown. A file is
 * fetched only when it does not yet exist for the activity's current transcript and its URL is not
 * already active in the download service. The cancel listener and the shared callback both set
 * cancelled, which the loop checks before each name. downloader holds the current download so the
 * listener can abort it, and count feeds the callback's progress text.
 */
package org.zaldeno.evillage;

import java.io.File;
import java.util.List;

import org.zaldeno.ebookpal.download.BookDownload;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.download.BookDownloader;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;

/**
 * downloads the audio files of the given names that are not stored yet
 *
 */
class BookListDownloadTask implements Runnable {
	
	final TranscriptActivity activity;
	/**
	 * This is a raw List; run() casts it to a list of strings.
	 */
	final List list;
	/**
	 * Counts the missing files reached so far: the third absent file makes it 3, and the callback
	 * shows it against list.size().
	 */
	public int count;
	/**
	 * Written by the cancel listener and the callback. It is volatile so the loop sees the change
	 * when they run on another thread.
	 */
	public volatile boolean cancelled;
	/**
	 * Volatile so the cancel listener reads the download the loop most recently started.
	 */
	public volatile BookDownloader downloader;
	
	
	BookListDownloadTask(TranscriptActivity activity, List list) {
		this.activity=activity;
		this.list=list;
		this.count=0;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		// The dialog comes first and uses BookListCancelListener, so cancelling it stops the loop
		// and the current download.
		DialogHelper.showProgressDialog(activity, null, activity.getString(R.string.connecting), true, true, new BookListCancelListener(this), null);
		BookListDownloadCallback callback=new BookListDownloadCallback(this); 
		try {
			for (String name:(List<String>)list) {
				AppLogger.logInfo("downloading "+name);
				if (cancelled || activity.isFinishing()) 
					break;
					File f = FileStorage.getFileFor(name, activity.getCurrentTranscript());
					if (!f.exists()) {
						// The count goes up even when the URL below is already being downloaded
						// elsewhere.
						count++;
						
						String audioUrl = ServerUrls.getAudioUrl(name);
						// A URL already active in the download service is not started a second
						// time; it is only logged.
						if (BookDownloadService.findActiveByUrl(audioUrl)==null) {
					
							BookDownload dl = new BookDownload(audioUrl, System.currentTimeMillis(), name, activity.getCurrentTranscript());
						
							// The downloader is stored in the field before it starts, so a cancel
							// made during startInline can reach it.
							downloader = new BookDownloader(dl, callback);

							downloader.startInline();
						} else
							AppLogger.logInfo("already in download "+audioUrl);
					}
					try {
						// The loop pauses 50 ms between names; an interrupt is only printed.
						Thread.sleep(50);
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
				
			}
		} finally {
			// The dialog is dismissed however the loop ends, whether by finishing, by a break or
			// by an exception.
			DialogHelper.dismissCurrentDialogDelayed(activity);
		}
	}
}
