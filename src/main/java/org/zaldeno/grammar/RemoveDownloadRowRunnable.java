/*
 * On the UI thread, removes the first download-retry row (type 3) before SampleLoader fetches
 * again.
 */
package org.zaldeno.grammar;

class RemoveDownloadRowRunnable implements Runnable {
    final SampleLoader loader;

    RemoveDownloadRowRunnable(SampleLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.activity.getSampleAdapter().removeFirstOfType(3);
    }
}
