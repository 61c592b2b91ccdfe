/*
 * Runs on the UI thread after SeriesLoader finishes, copies the loaded series into the fragment's
 * adapter and resets the fragment's progress and loading state.
 */
package org.zaldeno.evillage;

import java.util.List;

import org.zaldeno.hermes.json.model.TranscriptSeries;

class LoadCallback implements Runnable {

    final SeriesLoader loader;
    final List<TranscriptSeries> items;

    LoadCallback(SeriesLoader loader, List<TranscriptSeries> items) {
        this.loader = loader;
        this.items = items;
    }

    @Override
    public void run() {
        if (loader.fragment.getSeriesAdapter() == null) {
            return;
        }
        // A batch smaller than the ten items a catalog page asks for means nothing older is left,
        // so paging stops.
        if (items.size() < 10) {
            loader.fragment.endReached = true;
        }
        if (loader.resetList && loader.fragment.getSeriesAdapter() != null) {
            loader.fragment.getSeriesAdapter().items.clear();
        }

        if (!loader.fragment.supportsPaging()) {
            loader.fragment.getSeriesAdapter().replaceAll(items);
        } else {
            loader.fragment.getSeriesAdapter().appendAll(items);
        }
        loader.fragment.setProgressVisible(false);
        loader.fragment.onListChanged();
        loader.fragment.updateEmptyView();
        // Cleared last, because loadSeries starts nothing while this is true.
        loader.fragment.loading = false;
    }
}
