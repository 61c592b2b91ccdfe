package org.zaldeno.evillage;

import java.util.List;

import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;

/**
 * Loads the samples from server and displays them, a "no samples found" message or a retry row
 */
class SampleLoader implements Runnable {
    final OnlineWordSampleActivity activity;
    final boolean retryOrSwitch;

    SampleLoader(OnlineWordSampleActivity activity, boolean retryOrSwitch) {
        this.activity = activity;
        this.retryOrSwitch = retryOrSwitch;
    }

    @Override
    public void run() {
        activity.showProgress(true);

        // Remove the DOWNLOAD row. It has been clicked & will be either gone or retried.
        activity.runOnUiThread(new RemoveDownloadRowRunnable(this));

        // Blocking call; null means the request failed, an empty list means no samples exist.
        List<SubTranscript> subs = SyncClient.getSubTranscriptsByName(activity.word, false);

        // Stops if the activity was closed while the request was in progress.
        if (activity.isFinishing()) {
            return;
        }

        activity.showProgress(false);

        if (subs != null) {
            if (!activity.isFinishing()) {
                activity.runOnUiThread(new ShowSamplesRunnable(this, subs));
            }
        } else {
            if (!activity.isFinishing()) {
                activity.runOnUiThread(new ShowRetryRowRunnable(this));
            }
        }
    }
}
