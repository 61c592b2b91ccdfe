/*
 * Shows a confirm dialog stating how many files from this chapter will be downloaded. Its dismiss
 * listener hands the missing names to the activity's downloadInlineAudios.
 */
package org.zaldeno.evillage;

import java.util.List;

import org.zaldeno.utils.DialogHelper;

class ConfirmChapterDownloadTask implements Runnable {
	
	final ChapterDownloadCheckTask task;
	final List list;
	
	ConfirmChapterDownloadTask(ChapterDownloadCheckTask task, List list){
		this.task=task;
		this.list=list;
	}
	
	@Override
	public void run() {
		// The message is built from the count: a list of 4 names gives "4 " followed by the file
		// string and the from-this-chapter string.
		DialogHelper.showConfirmDialog(task.activity, null, list.size()+" " + task.activity.getString(R.string.file) + " "+ task.activity.getString(R.string._from_this_chapter_will_be_downloaded), 
				task.activity.getString(R.string.download), task.activity.getString(R.string.cancel), new ConfirmChapterDownloadDismissListener(this), null);
	}

}
