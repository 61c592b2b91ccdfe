/*
 * UI-thread runnable that AudioDownloadTask posts when a transcript's audio URL already has an
 * active download. It shows the transcript title and a notice in the status hint view.
 */
package org.zaldeno.evillage;

import android.widget.TextView;

class AlreadyDownloadingHint implements Runnable {
	final AudioDownloadTask task;
	final String title;

	AlreadyDownloadingHint(AudioDownloadTask task, String title) {
		this.task = task;
		this.title = title;
	}

	@Override
	public void run() {
		NotificationUtils.showToast(task.activity.findViewById(R.id.linHintLoopStatus), (TextView) task.activity.findViewById(R.id.textHintLoopStatus), title + "\n" + task.activity.getString(R.string._is_already_downloading), 1000);
	}
}
