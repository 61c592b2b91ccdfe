/*
 * Handles status changes for each transcript audio download. A failure ends the batch, a finished
 * download is installed, and progress goes to the shared dialog with the transcript's title as its
 * text.
 */
package org.zaldeno.evillage;

import org.zaldeno.ebookpal.download.BookDownload;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.download.DownloadListener2;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.DialogHelper;

class TranscriptDownloadCallback implements DownloadListener2 {
	
	final TranscriptDownloadTask task;
	/**
	 * Holds the result of AppUtils.countMissingAudio. Only index 0 is read, as the total shown
	 * after the slash.
	 */
	final long[] sizes;
	
	TranscriptDownloadCallback(TranscriptDownloadTask task, long[] sizes){
		this.task=task;
		this.sizes=sizes;
	}

	@Override
	public void onStatusChanged(BookDownload download) {
		// No dialog or toast work happens once the activity is finishing.
		if (task.activity.isFinishing())
			return;
		switch (download.getStatus()) {
		case FAILED:
			// Setting cancelled makes the task's loop break before the next transcript, so one
			// failure stops the rest.
			task.cancelled=true;
			task.activity.runOnUiThread(new TranscriptDownloadFailedToast(this));
			break;
		case SUCCESS:
			boolean installed=BookDownloadService.installDownload(download);
			if (!installed) {
				task.activity.runOnUiThread(new TranscriptInstallFailedToast(this));
				// A failed install also ends the batch.
				task.cancelled=true;
			}
			break;
		case UPDATE:
			// The download's extra is cast to Transcript, which holds because
			// TranscriptDownloadTask builds each BookDownload from one. The counter reads like
			// "2/5".
			DialogHelper.updateProgressDialog(task.activity, null, ((Transcript)download.getExtra()).getTitle(), task.count+"/"+sizes[0], download.getProgress());
			break;
		default:
			break;
		}
	}
}
