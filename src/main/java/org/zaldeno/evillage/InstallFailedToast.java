/*
 * UI-thread runnable posted when a finished download cannot be installed; it shows the
 * install-failure toast.
 */
package org.zaldeno.evillage;

import android.widget.Toast;

class InstallFailedToast implements Runnable {
	final DownloadProgressListener listener;

	InstallFailedToast(DownloadProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		Toast.makeText(listener.task.activity, R.string.failed_install_book, Toast.LENGTH_SHORT).show();
	}
}
