/*
 * Downloads transcripts in the background for premium users. prefetchTranscripts checks premium
 * and a non-empty list, then queues a PrefetchTask on one shared single-thread executor, so
 * batches run one after another. Each task walks its list from the end and fetches transcripts not
 * already on disk until a count or time limit is hit. It also fetches vocabulary for dialogue
 * series and saves minimal Quiz records for the quiz ids it sees.
 */
package org.zaldeno.evillage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.hermes.json.model.Quiz;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;

public class TranscriptPrefetcher {


    private static class PrefetchTask implements Runnable {

        /**
         * The caller's list is kept as given and read from the worker thread.
         */
        private List<Transcript> transcripts;

        public PrefetchTask(List<Transcript> transcripts) {
            this.transcripts = transcripts;
        }

        @Override
        public void run() {
            downloadTranscripts();
        }

        private void downloadTranscripts()
        {
            // The checks are repeated here because premium state may change between queueing and
            // running.
            if (transcripts == null || transcripts.size() == 0)
                return;
            if (!PremiumSkus.hasPremium())
                return;
            Boolean isDialogue = null;
            List<Long> quizIds = new ArrayList<>();
            // Limits: 48 downloads within 60 s normally, or 8 within 30 s on a slow network.
            long maxDWDuration = 60 * 1000;
            int numDWMax = 6 * 8;
            if (SyncClient.isSlowNetwork()) {
                numDWMax = 8;
                maxDWDuration = 30 * 1000;
            }
            int numDW = 0;
            long startDWTimestamp = System.currentTimeMillis();
            // walk from the last transcript backwards, bounded by download count and elapsed time
            for (int j = transcripts.size() - 1; j >= 0 ; j--) {
                if (numDW > numDWMax) {
                    AppLogger.logInfo("breaking, dmanager sub dw exceeded max count or duration, real download: " + numDW);
                    break;
                }
                if (AppUtils.millisSince(startDWTimestamp) > maxDWDuration) {
                    AppLogger.logInfo("breaking, dmanager sub dw exceeded max count or duration, real download: " + numDW);
                    break;
                }
                Transcript tmp = transcripts.get(j);
                    File transcriptFile = SyncClient.getTranscriptFile(tmp, null, null, null, null);
                    // A null, missing or empty file counts as absent. After a 500 ms pause, the
                    // second call with true and false is the fetch; a null result ends the whole
                    // loop.
                    if (transcriptFile == null || !transcriptFile.exists() || transcriptFile.length() <= 0) {
                        try {
                            Thread.sleep(500);
                        } catch (Throwable e) {
                            break;
                        }
                        if (SyncClient.getTranscriptFile(tmp, null, null, true, false) == null)
                            break;
                        numDW++;

                        // Decided once from the first fetched transcript's series and applied to
                        // all later ones in this batch.
                        if (isDialogue == null)
                            isDialogue = AppUtils.isConversationSeries(tmp.getTranscriptSeries());
                        if (isDialogue)
                            SyncClient.getVocab(tmp, null, true);
                        if (tmp.getQuizId() != null) {
                            quizIds.add(tmp.getQuizId());
                        }
                    }
                    else
                    {
                        // A file already present only costs a 50 ms pause; an interrupt during
                        // either pause ends the loop.
                        try {
                            Thread.sleep(50);
                        } catch (Throwable e) {
                            break;
                        }
                    }
                }
            // For each collected quiz id without a quiz file, a Quiz holding just its id and the
            // current time as questions version is saved.
            if (quizIds.size() > 0)
                for (Long quizId : quizIds) {
                    if (!SyncClient.getQuizFile(quizId).exists()) {
                        Quiz quiz = new Quiz();
                        quiz.setId(quizId);
                        quiz.setQuestionsVersionTimestamp(System.currentTimeMillis());
                        SyncClient.saveQuiz(quiz);
                    }
                }
        }

    }

    /**
     * Static and single-threaded: queued tasks from all callers run one at a time, in submission
     * order.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();


    public static void prefetchTranscripts(List<Transcript> transcripts) {
        try {
            if (!PremiumSkus.hasPremium())
                return;
            if (transcripts == null || transcripts.size() <= 0)
                return;
            // Any exception from queueing is caught and printed.
            executor.submit(new PrefetchTask(transcripts));

        } catch (Throwable t) {
           t.printStackTrace();
        }
    }
}
