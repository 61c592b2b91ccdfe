/*
 * Dialog cancel callback. It sets the task's cancelled flag so no further file starts, cancels the
 * running download if there is one, and closes the dialog.
 */
package org.zaldeno.evillage;

import android.content.DialogInterface;

import org.zaldeno.utils.DialogHelper;

class DownloadCancelListener implements DialogInterface.OnCancelListener {
	final AudioDownloadTask task;

	DownloadCancelListener(AudioDownloadTask task) {
		this.task = task;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		task.cancelled = true;
		if (task.download != null)
			task.download.cancel();
		DialogHelper.dismissCurrentDialogDelayed(task.activity);
	}
}
