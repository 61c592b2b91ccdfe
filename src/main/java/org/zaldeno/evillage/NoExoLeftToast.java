/*
 * Shows the no-items-left-to-download message for 1500 ms in the activity's own hint status view
 * instead of a system Toast.
 */
package org.zaldeno.evillage;

import android.widget.TextView;

class NoExoLeftToast implements Runnable {
	
	final ChapterDownloadCheckTask task;
	
	NoExoLeftToast(ChapterDownloadCheckTask task){
		this.task=task;
	}
	
	@Override
	public void run() {
		NotificationUtils.showToast(task.activity.findViewById(R.id.linHintLoopStatus), (TextView)task.activity.findViewById(R.id.textHintLoopStatus), 
				task.activity.getString(R.string.no_exo_left_to_download), 1500);
	}

}
