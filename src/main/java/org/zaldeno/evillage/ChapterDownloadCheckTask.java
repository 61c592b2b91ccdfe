/*
 * Finds the inline audio files still missing for the current transcript and its sub-transcripts.
 * On the UI thread it then either shows a nothing-left notice or asks the user to confirm the
 * download.
 */
package org.zaldeno.evillage;

import java.util.List;

import org.zaldeno.utils.AppUtils;

class ChapterDownloadCheckTask implements Runnable {
	
	final TranscriptActivity activity;
	
	ChapterDownloadCheckTask(TranscriptActivity activity){
		this.activity=activity;
	}

	@Override
	public void run() {
		List<String> missing = AppUtils.findMissingInlineAudios(activity.getCurrentTranscript(), activity.subTranscripts,true);
		// This is checked after the search, so no UI is posted to an activity that closed while
		// the search ran.
		if (activity.isFinishing())
			return;
		if (missing.size()==0)
			activity.runOnUiThread(new NoExoLeftToast(this));
		else
			activity.runOnUiThread(new ConfirmChapterDownloadTask(this, missing));
	}
}
