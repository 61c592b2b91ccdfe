/*
 * Runs on the UI thread after a download batch to refresh the download-all header.
 */
package org.zaldeno.evillage;

class RefreshHeaderRunnable implements Runnable {
	final AudioDownloadTask task;

	RefreshHeaderRunnable(AudioDownloadTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.activity.updateTopHeaderVisibility();
	}
}
