/*
 * Runs on a worker thread, queries the series repository for the list that matches the fragment's
 * Type, and posts the result to the UI thread through LoadCallback. The user lists are fetched
 * whole. Catalog types fetch ten items older than the last row already loaded. For the library it
 * can also put two placeholder rows in front.
 */
package org.zaldeno.evillage;

import java.util.List;

import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.hermes.json.model.TranscriptSeries;

class SeriesLoader implements Runnable {

    final SeriesesFragment fragment;
    /**
     * When true, LoadCallback clears the adapter before adding rows, and the library placeholders
     * are added again.
     */
    final boolean resetList;

    SeriesLoader(SeriesesFragment fragment, boolean resetList) {
        this.fragment = fragment;
        this.resetList = resetList;
    }

    @Override
    public void run() {
        boolean multiLangTranscripts = fragment.getType().equals(SeriesesFragment.Type.MULTI_LANG_BOOK)
                || fragment.getType().equals(SeriesesFragment.Type.MULTI_LANG_SERIES);
        final List<TranscriptSeries> l;
        switch (fragment.getType()) {
            case RECENT:
                // The recent list is loaded in one fetch, so paging is marked finished here.
                l = TranscriptSeriesRepository.findRecentReadSeries(6L);
                fragment.endReached = true;
                break;
            case BOOKMARKED:
                l = TranscriptSeriesRepository.findByUserFlagModulo(TranscriptSeries.USER_FLAG_BOOKMARKED, Long.MAX_VALUE);
                break;
            case MY_LIBRARY: {
                l = TranscriptSeriesRepository.findByFlagsAndSort(TranscriptSeries.USER_FLAG_MY_LIBRARY, TranscriptSeries.USER_FLAG_ARCHIVED, Long.MAX_VALUE);

                if (fragment.getSeriesAdapter() == null ||
                        fragment.getSeriesAdapter().getItemCount() == 0
                        || resetList) {
                    // The STAT_ID and HEADER_ID rows are added only to an empty or reset list, so
                    // appended loads do not repeat them. getItemViewType maps them to view types 4
                    // and 3.
                    TranscriptSeries ts = new TranscriptSeries();
                    ts.setId(SeriesesFragment.STAT_ID);
                    l.add(0, ts);
                    ts = new TranscriptSeries();
                    ts.setId(SeriesesFragment.HEADER_ID);
                    l.add(1, ts);
                }

                fragment.lastUpdateTime = System.currentTimeMillis();
                break;
            }
            case ARCHIVED:
                l = TranscriptSeriesRepository.findByUserFlagModulo(TranscriptSeries.USER_FLAG_ARCHIVED, Long.MAX_VALUE);
                break;
            default:

                AppLogger.logInfo("Called default for seriesFragment!");
                // Paging cursor: an empty list starts from Long.MAX_VALUE, and later pages start
                // from the timestamp of the last loaded row. The page size of ten matches the
                // check in LoadCallback.
                l = TranscriptSeriesRepository.findFiltered((fragment.getSeriesAdapter().getItemCount() == 0
                        ? Long.MAX_VALUE
                        : fragment.getSeriesAdapter().items.get(fragment.getSeriesAdapter().items.size() - 1).getTimeStamp()),

                        10L, multiLangTranscripts, fragment.getLevelArgument(),
                        fragment.getSeriesTypesArgument(), Integer.valueOf(1));

                break;
        }

        fragment.runOnUiThread2(new LoadCallback(this, l));
    }

}
