/*
 * UI-thread runnable that DownloadProgressListener posts when a download fails; it shows the
 * failed-download toast.
 */
package org.zaldeno.evillage;

import android.widget.Toast;

class DownloadFailedToast implements Runnable {
	final DownloadProgressListener listener;

	DownloadFailedToast(DownloadProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		Toast.makeText(listener.task.activity, R.string.failed_download, Toast.LENGTH_SHORT).show();
	}
}
