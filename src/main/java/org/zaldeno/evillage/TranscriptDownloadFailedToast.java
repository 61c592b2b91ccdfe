package org.zaldeno.evillage;

import android.widget.Toast;

/**
 * A UI-thread Runnable that the transcript callback posts to show a short failed-download toast.
 */
class TranscriptDownloadFailedToast implements Runnable {
	
	final TranscriptDownloadCallback callback;
	
	TranscriptDownloadFailedToast(TranscriptDownloadCallback callback){
		this.callback=callback;
	}
	
	@Override
	public void run() {
		Toast.makeText(callback.task.activity, R.string.failed_download, Toast.LENGTH_SHORT).show();
	}
}
