package org.zaldeno.evillage;

import android.content.DialogInterface;

/**
 * Runs whenever the confirm dialog is dismissed.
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
