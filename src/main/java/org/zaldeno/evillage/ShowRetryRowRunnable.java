/*
 * After a failed fetch, appends a download row (type 3) whose button retries loading, with an
 * error toast only when the failed load was a retry.
 */
package org.zaldeno.evillage;

import android.widget.Toast;

class ShowRetryRowRunnable implements Runnable {
    final SampleLoader loader;

    ShowRetryRowRunnable(SampleLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        if (loader.retryOrSwitch) {
            Toast.makeText(loader.activity, R.string.error_retry_again, Toast.LENGTH_SHORT).show();
        }
        loader.activity.getSampleAdapter().addItem(3);
    }
}
