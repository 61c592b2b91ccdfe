/*
 * Shows a short install-failed toast over the task's activity; DownloadCallback posts it through
 * runOnUiThread when installing a finished download fails.
 */
package org.zaldeno.evillage.words;

import android.widget.Toast;

import org.zaldeno.evillage.R;

class ShowInstallFailedToast implements Runnable {
    final DownloadCallback callback;

    ShowInstallFailedToast(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Toast.makeText(callback.downloadTask.activity, R.string.failed_install_book, Toast.LENGTH_SHORT).show();
    }
}
