/*
 * Records time spent reading a video transcript with one open session held in static fields.
 * startReading stores the transcript and the current time; stopReading copies and clears them
 * under the lock, then a new thread adds the elapsed time to the stored day total for the
 * transcript and, when it has one, for its series.
 */
package org.zaldeno.hermes.util;

import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.hermes.json.model.VideoSeries;
import org.zaldeno.hermes.json.model.VideoTranscript;
import org.zaldeno.utils.AppUtils;

public class VideoReadingTracker {

	private static VideoTranscript videoTranscript;

	private static long readingStartTime;

	public synchronized static void startReading(final VideoTranscript videoTranscript) {
		// Logged before the null check, so a null argument is logged and then ignored; a start
		// while a session is open replaces it.
		AppLogger.logInfo("reading started for video " + (videoTranscript != null ? videoTranscript.getTitle() : null));
		if (VideoReadingTracker.videoTranscript != null) {
			AppLogger.logInfo("invalid startReading, Session not closed.");
		}
		if (videoTranscript == null) {
			return;
		}

		VideoReadingTracker.readingStartTime = System.currentTimeMillis();
		VideoReadingTracker.videoTranscript = videoTranscript;
	}

	public synchronized static void stopReading(final int subId, final Long seriesSubId) {
		AppLogger.logInfo("reading stopped for video " + subId+","+seriesSubId);
		if (videoTranscript != null) {

			final VideoTranscript videoTranscriptF = videoTranscript;

			final long startTime = readingStartTime;

			videoTranscript = null;
			readingStartTime = 0;

			Runnable task = new Runnable() {
				@Override
				public void run() {
					try {
						long duration = System.currentTimeMillis() - startTime;
						// No rounding here: only sessions longer than 3,000 ms are saved, capped
						// at 7,200,000 ms, two hours.
						if (duration > 3000) {
							duration = Math.min(7200000L, duration);
							long finalDuration = duration;
							History transcriptCumulative = HistoryRepo.findLatestHistory(videoTranscriptF.getId(), videoTranscriptF.getClass().getSimpleName(), History.WHAT.READING,
									AppUtils.toLocalDayIndex(startTime));
							if (transcriptCumulative != null)
								finalDuration += transcriptCumulative.getTimeSpent();

							HistoryRepo.startSession(videoTranscriptF.getId(), videoTranscriptF.getClass().getSimpleName(), History.WHAT.READING,
									Long.valueOf(subId), finalDuration,
									AppUtils.toLocalDayIndex(startTime));

							VideoSeries videoSeries = videoTranscriptF.getVideoSeries();
							if (videoSeries != null) {

								History cumulative = HistoryRepo.findLatestHistory(videoSeries.getId(),
										videoSeries.getClass().getSimpleName(),
										History.WHAT.READING,
										AppUtils.toLocalDayIndex(startTime));
								// Reset so the series total gets only this span plus its own
								// stored total, not the transcript's.
								finalDuration = duration;
								if (cumulative != null)
									finalDuration += cumulative.getTimeSpent();

								HistoryRepo.startSession(videoSeries.getId(),
                                        videoSeries.getClass().getSimpleName(),
										History.WHAT.READING, seriesSubId, finalDuration,
										AppUtils.toLocalDayIndex(startTime));
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			new Thread(task).start();

		}
	}

}
