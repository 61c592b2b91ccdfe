/*
 * Handles status changes for each download that a BookListDownloadTask starts. A failure ends the
 * whole batch, a finished download is installed, and progress updates go to the shared progress
 * dialog.
 */
package org.zaldeno.evillage;

import org.zaldeno.ebookpal.download.BookDownload;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.download.DownloadListener2;
import org.zaldeno.utils.DialogHelper;

class BookListDownloadCallback implements DownloadListener2 {
	
	final BookListDownloadTask task;
	
	BookListDownloadCallback(BookListDownloadTask task){
		this.task=task;
	}

	@Override
	public void onStatusChanged(BookDownload download) {
		// Nothing is shown or changed once the activity is closing.
		if (task.activity.isFinishing())
			return;
		switch (download.getStatus()) {
		case FAILED:
			// Setting cancelled makes the task's loop break before its next name, so one failed
			// file ends the batch.
			task.cancelled=true;
			task.activity.runOnUiThread(new BookListDownloadFailedToast(this));
			break;
		case SUCCESS:
			boolean installed=BookDownloadService.installDownload(download);
			if (!installed) {
				task.activity.runOnUiThread(new BookListInstallFailedToast(this));
				// A failed install also stops the batch, after the toast has been posted.
				task.cancelled=true;
			}
			break;
		case UPDATE:
			// The counter text, e.g. "3/10", is the number of missing files reached so far over
			// the size of the whole list, not over the missing ones only.
			DialogHelper.updateProgressDialog(task.activity, null, (String)download.getExtra(), task.count+"/"+task.list.size(), download.getProgress());
			break;
		default:
			break;
		}
	}
}
