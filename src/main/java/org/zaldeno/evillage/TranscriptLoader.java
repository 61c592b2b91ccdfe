/*
 * Builds a list of transcripts typed as Serializable, choosing either every unflagged one or the
 * latest per series, with seriesOnly passed through to the catalog. It also clears the series
 * stream id cache.
 */
package org.zaldeno.evillage;

import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.hermes.json.model.Transcript;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class TranscriptLoader {


    /**
     * A null latestOnly, or any failure in the query or the copy, is printed and gives an empty
     * list, so the result is never null.
     */
    public static List<Serializable> loadTranscripts(Long seriesOnly, Boolean latestOnly) {
        List<Serializable> items = new ArrayList<Serializable>();
        try {
            List<Transcript> transcripts;
            if (!latestOnly) {
                transcripts = TranscriptCatalog.findUnflaggedLimited(seriesOnly, Long.MAX_VALUE);
            } else
                transcripts = TranscriptCatalog.findLatestForSeries(seriesOnly);

            items = new ArrayList<Serializable>();
            for (Transcript transcript : transcripts) {
                items.add(transcript);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return items;
    }
    public static void clearCache(){
        TranscriptSeriesRepository.clearStreamIdCache();

    }
    /**
     * Does the same as clearCache.
     */
    public static void clearAll(){
        clearCache();
    }
}
