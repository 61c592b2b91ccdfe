/*
 * UI-thread step after a failed fetch. It shows a retry toast only for a user-triggered retry, and
 * always appends a download row (type 3) so the user can try again.
 */
package org.zaldeno.grammar;

import android.widget.Toast;

import org.zaldeno.evillage.R;

class ShowErrorRunnable implements Runnable {
    final SampleLoader loader;

    ShowErrorRunnable(SampleLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        if (loader.forceRefresh) {
            Toast.makeText(loader.activity, R.string.error_retry_again, Toast.LENGTH_SHORT).show();
        }

        loader.activity.getSampleAdapter().addItem(3);
    }
}
