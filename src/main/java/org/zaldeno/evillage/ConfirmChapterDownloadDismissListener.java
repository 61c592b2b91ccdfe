package org.zaldeno.evillage;

import android.content.DialogInterface;

/**
 * Runs when Download is pressed on the confirm dialog; Cancel and Back do not reach it.
 */
class ConfirmChapterDownloadDismissListener implements DialogInterface.OnDismissListener {
	
	final ConfirmChapterDownloadTask confirm;
	
	ConfirmChapterDownloadDismissListener(ConfirmChapterDownloadTask confirm){
		this.confirm=confirm;
	}

	@Override
	public void onDismiss(DialogInterface arg0) {
		// Passes the names collected by the check task to downloadInlineAudios.
		confirm.task.activity.downloadInlineAudios(confirm.list);
	}
}
