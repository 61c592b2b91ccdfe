/*
 * Posted to the UI thread after DownloadTask's loop, so the activity can refresh its fragments.
 */
package org.zaldeno.evillage.words;

class RefreshOnFinish implements Runnable {
    final DownloadTask downloadTask;

    RefreshOnFinish(DownloadTask task) {
        downloadTask = task;
    }

    @Override
    public void run() {
        downloadTask.activity.refreshFragments(true);
    }
}
