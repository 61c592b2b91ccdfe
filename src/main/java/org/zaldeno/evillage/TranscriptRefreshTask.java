/*
 * A UI-thread Runnable that reloads the activity's item list with refreshItems(true) once the
 * transcript download loop has ended.
 */
package org.zaldeno.evillage;

class TranscriptRefreshTask implements Runnable {
	
	final TranscriptDownloadTask task;
	
	TranscriptRefreshTask(TranscriptDownloadTask task){
		this.task=task;
	}
	
	@Override
	public void run() {
		task.activity.refreshItems(true);
	}

}
