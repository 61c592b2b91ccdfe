/*
 * Removes the first download row (type 3) from the activity's adapter, run on the UI thread.
 */
package org.zaldeno.evillage;

class RemoveDownloadRowRunnable implements Runnable {
    final SampleLoader loader;

    RemoveDownloadRowRunnable(SampleLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.activity.getSampleAdapter().removeItemsOfType(3);
    }
}
