/*
 * Background job that fetches a grammar's sample transcripts and hands the result to the UI
 * thread. It shows progress, posts removal of any retry row, and blocks on the SyncClient request.
 * If the activity is still alive, it hides progress and posts ShowSamplesRunnable for a non-null
 * list or ShowErrorRunnable for null. forceRefresh is not used in the fetch; only the error step
 * reads it.
 */
package org.zaldeno.grammar;

import java.util.List;

import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;

class SampleLoader implements Runnable {

    final boolean forceRefresh;
    final GrammarSampleActivity activity;

    SampleLoader(GrammarSampleActivity activity, boolean forceRefresh) {
        this.activity = activity;
        this.forceRefresh = forceRefresh;
    }

    public void run() {
        activity.showProgress(true);

        activity.runOnUiThread(new RemoveDownloadRowRunnable(this));

        List<SubTranscript> samples = SyncClient.getGrammarSubTranscripts(activity.grammar);

        // If the activity finishes during the request, progress is left as is and no rows change.
        if (activity.isFinishing()) {
            return;
        }

        activity.showProgress(false);

        if (samples != null) {
            if (!activity.isFinishing()) {
                activity.runOnUiThread(new ShowSamplesRunnable(this, samples));
            }
        } else {
            if (!activity.isFinishing()) {
                activity.runOnUiThread(new ShowErrorRunnable(this));
            }
        }
    }

}
