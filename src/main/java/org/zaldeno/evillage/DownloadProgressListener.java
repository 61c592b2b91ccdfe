/*
 * Receives status updates for each BookDownloader that AudioDownloadTask starts. An update redraws
 * the shared progress dialog with the transcript title, a "k/N" counter built from the task's
 * downloadIndex and sizeCount[0], and the download's progress. A failure, or a finished file that
 * cannot be installed, sets the task's cancelled flag so the loop starts no further files. A
 * successful install hands the transcript to the activity's playlist.
 */
package org.zaldeno.evillage;

import org.zaldeno.ebookpal.download.BookDownload;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.download.DownloadListener2;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

class DownloadProgressListener implements DownloadListener2 {
	final AudioDownloadTask task;
	final long[] sizeCount;

	DownloadProgressListener(AudioDownloadTask task, long[] sizeCount) {
		this.task = task;
		this.sizeCount = sizeCount;
	}

	@Override
	public void onStatusChanged(final BookDownload download) {
		// Nothing is updated once the activity is finishing.
		if (task.activity.isFinishing()) return;

		switch (download.getStatus()) {
			case UPDATE:
				DialogHelper.updateProgressDialog(task.activity, null, AppUtils.getTranscriptDisplayTitle(((Transcript) download.getExtra())), task.downloadIndex + "/" + sizeCount[0], download.getProgress());
				break;
			case FAILED:
				task.cancelled = true;
				task.activity.runOnUiThread(new DownloadFailedToast(this));
				break;
			case SUCCESS:
				if (!BookDownloadService.installDownload(download)) {
					task.activity.runOnUiThread(new InstallFailedToast(this));
					task.cancelled = true;
				} else {
					// Only an installed file is queued for playback; addDownloadedToPlaylist adds
					// it to the playlist.
					task.activity.addDownloadedToPlaylist(((Transcript) download.getExtra()));
				}
				break;
		}
	}
}
