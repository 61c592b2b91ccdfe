/*
 * Stops a transcript download when its progress dialog is cancelled. It flags the task so its loop
 * stops, aborts the download in progress and dismisses the dialog.
 */
package org.zaldeno.evillage;

import android.content.DialogInterface;

import org.zaldeno.ebookpal.download.BookDownloader;
import org.zaldeno.utils.DialogHelper;

class TranscriptCancelListener implements DialogInterface.OnCancelListener {
	
	final TranscriptDownloadTask task;
	
	TranscriptCancelListener(TranscriptDownloadTask task){
		this.task=task;
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		task.cancelled=true;
		// A local copy keeps the null check and cancel() on the same downloader even if the task
		// replaces it meanwhile.
		BookDownloader downloader = task.downloader;
		if (downloader!=null)
			downloader.cancel();
		DialogHelper.dismissCurrentDialogDelayed(task.activity);
	}

}
