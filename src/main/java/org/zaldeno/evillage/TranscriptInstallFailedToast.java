package org.zaldeno.evillage;

import android.widget.Toast;

/**
 * A UI-thread Runnable that the transcript callback posts when a finished download could not be
 * installed.
 */
class TranscriptInstallFailedToast implements Runnable {
	
	final TranscriptDownloadCallback callback;
	
	TranscriptInstallFailedToast(TranscriptDownloadCallback callback){
		this.callback=callback;
	}
	
	@Override
	public void run() {
		Toast.makeText(callback.task.activity, R.string.failed_install_book, Toast.LENGTH_SHORT).show();
	}

}
