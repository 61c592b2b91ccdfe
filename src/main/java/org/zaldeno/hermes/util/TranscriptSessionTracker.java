/*
 * Records how long the user spends reading grammar, reading transcripts and playing transcripts,
 * keeping one open session of each kind in static fields. A start method stores the item and the
 * current time; the matching stop copies and clears that state at once, then a new thread rounds
 * the elapsed time down to a multiple of 500 ms, drops it if 500 ms or less, caps it and writes
 * the day's running total through HistoryRepo. Totals are keyed by item, kind and the local day
 * the session started, and change notices are posted to the main thread.
 */
package org.zaldeno.hermes.util;

import android.os.Handler;
import android.os.Looper;

import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.evillage.adapter.ImpException3;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.AppUtils;

public class TranscriptSessionTracker {

	private static Transcript readingTranscript;

	private static long readingStartTime;

	private static Long readingGrammarId;

	/**
	 * Boxed and null between play sessions.
	 */
	private static Long playingStartMillis;
	/**
	 * Series last announced with the RECENT flag; -1 means none yet, so the first series always
	 * triggers a notice.
	 */
	private static long lastRecentSeriesId = -1;

	private static Transcript playingTranscript;
	private static long grammarReadingStartTime;

	public synchronized static void startGrammarReading(Grammar grammar) {
		if (grammar == null) {
			return;
		}

		// A second start without a stop is only logged; the new grammar replaces the open one and
		// the old span is never saved.
		if (readingGrammarId != null) {
			AppLogger.logInfo("invalid startReading, Grammar session not closed.");
		}

		AppLogger.logInfo("READING grammar started " + grammar.getId());
		grammarReadingStartTime = System.currentTimeMillis();
		readingGrammarId = grammar.getId();
	}

	public synchronized static void stopGrammarReading(final Grammar grammar) {
		// Time is saved only when a session is open and its id matches; any other call just clears
		// the session. The start time is zeroed before the thread runs, so a repeated stop cannot
		// save the same span twice.
		if (grammarReadingStartTime > 0 && grammar != null && readingGrammarId != null && readingGrammarId.equals(grammar.getId())) {
			final long startMillis = grammarReadingStartTime;
			final Long grammarId = readingGrammarId;
			grammarReadingStartTime = 0;
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						long duration = System.currentTimeMillis() - startMillis;
						// round down to whole half seconds
						duration = (duration / 500) * 500;
						if (duration > 500) {
							// 7,200,000 ms is two hours.
							duration = Math.min(7200000L, duration);
							long fullTime = duration;
							// startSession receives the stored total for this grammar on the start
							// day plus this span; addTimeSpent gets the span alone.
							History cumulative = HistoryRepo.findLatestHistory(grammarId, Grammar.class.getSimpleName(), History.WHAT.READING, AppUtils.toLocalDayIndex(startMillis));
							AppLogger.logInfo("saving reading time for grammar is: " + fullTime);
							if (cumulative != null)
								fullTime += cumulative.getTimeSpent();
							AppLogger.logInfo("- total saving reading time for grammar is: " + fullTime);

							HistoryRepo.startSession(grammarId, Grammar.class.getSimpleName(), History.WHAT.READING, -1l, fullTime, AppUtils.toLocalDayIndex(startMillis));
							HistoryRepo.addTimeSpent(duration, History.WHAT.READING, startMillis);
							new Handler(Looper.getMainLooper()).post(new Runnable() {

								@Override
								public void run() {
									FacadeManager.getInstance().notifyFlagChanged(FacadeManager.Flag.HISTORY_STATUS_CHANGED);

								}
							});

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}).start();
		} else {
			readingGrammarId = null;
			grammarReadingStartTime = 0;
		}
	}

	public synchronized static void startReading(final Transcript transcript) {

		if (readingTranscript != null) {
			AppLogger.logInfo("invalid startReading, Session not closed.");
		}
		if (transcript == null) {
			return;
		}

		AppLogger.logInfo("reading started for tr: " + transcript.getTitle());
		readingStartTime = System.currentTimeMillis();
		readingTranscript = transcript;
	}

	public synchronized static void stopReading(final int subId, final Long seriesSubId) {

		if (readingTranscript != null) {

			// Copies and clears under the lock, so the thread works on its own values and a new
			// startReading can begin at once.
			final Transcript transcript = readingTranscript;

			final long startTime = readingStartTime;

			readingTranscript = null;
			readingStartTime = 0;

			Runnable task = new Runnable() {
				@Override
				public void run() {
					try {
						long duration = System.currentTimeMillis() - startTime;
						duration = (duration / 500) * 500;
						if (duration > 500) {
							// 10,800,000 ms is three hours.
							duration = Math.min(10800000L, duration);
							long finalDuration = duration;

							History transcriptCumulative = HistoryRepo.findLatestHistory(transcript.getId(),
									transcript.getClass().getSimpleName(), History.WHAT.READING,
									AppUtils.toLocalDayIndex(startTime));
							if (transcriptCumulative != null)
								finalDuration += transcriptCumulative.getTimeSpent();

							HistoryRepo.startSession(transcript.getId(), transcript.getClass().getSimpleName(), History.WHAT.READING,
									Long.valueOf(subId), finalDuration,
									AppUtils.toLocalDayIndex(startTime));

							TranscriptSeries transcriptSeries = transcript.getTranscriptSeries();
							if (transcriptSeries != null) {

								History cumulative = HistoryRepo.findLatestHistory(transcriptSeries.getId(),
										transcriptSeries.getClass().getSimpleName(),
										History.WHAT.READING,
										AppUtils.toLocalDayIndex(startTime));
								// Reset to this span so the series total is not mixed with the
								// transcript's own total.
								finalDuration = duration;
								if (cumulative != null)
									finalDuration += cumulative.getTimeSpent();

								HistoryRepo.startSession(transcriptSeries.getId(), transcriptSeries.getClass().getSimpleName(),
										History.WHAT.READING, seriesSubId, finalDuration,
										AppUtils.toLocalDayIndex(startTime));
								// Reading several parts of one series in a row sends the RECENT
								// notice only once.
								if (lastRecentSeriesId != transcriptSeries.getId()) {
									lastRecentSeriesId = transcriptSeries.getId();
									new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

										@Override
										public void run() {
											FacadeManager.getInstance().notifySeriesStatusChanged(transcriptSeries, FacadeManager.Flag.RECENT, null);

										}
									}, 10);
								}
								HistoryRepo.addTimeSpent(duration, History.WHAT.READING, startTime);
							}

							// Posted whether or not the transcript has a series; without one the
							// series argument is null.
							new Handler(Looper.getMainLooper()).post(new Runnable() {

								@Override
								public void run() {
									FacadeManager.getInstance().notifySeriesStatusChanged(transcriptSeries, FacadeManager.Flag.HISTORY_STATUS_CHANGED, null);

								}
							});

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			new Thread(task).start();

		}
	}

	public static void startPlaying(Transcript transcript) {
		if (transcript == null) {
			return;
		}

		if (playingTranscript != null) {
			AppLogger.logInfo("invalid startPlay, Session not closed. closing prev, starting new recording...");

			// With both positions 0 the old session is saved at position 0.
			stopPlaying(0, 0);
		}

		AppLogger.logInfo("playing " + transcript.getTitle());
		playingTranscript = transcript;
		playingStartMillis = System.currentTimeMillis();
	}

	public static void stopPlaying(final int startPos, final int pos) {

		try {

			if (playingTranscript != null) {

				final Transcript transcript = playingTranscript;
				final Long startMillis = playingStartMillis;
				// The stored position is startPos unless pos is negative or under 2 past it, then
				// 0. With startPos 40, pos 41 stores 0 and pos 45 stores 40.
				int position = startPos;
				if (pos < 0 || (pos - startPos < 2))
					position = 0;
				playingStartMillis = null;
				playingTranscript = null;
				final int playPosition = position;
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							long totalDuration = System.currentTimeMillis() - startMillis;
							totalDuration = (totalDuration / 500) * 500;
							if (totalDuration > 500) {
								totalDuration = Math.min(10800000L, totalDuration);

								History cumulative = HistoryRepo.findLatestHistory(transcript.getId(),
										transcript.getClass().getSimpleName(), History.WHAT.PLAYING,
										AppUtils.toLocalDayIndex(startMillis));
								long transcriptTime = totalDuration;
								if (cumulative != null)
									transcriptTime += cumulative.getTimeSpent();

								HistoryRepo.startSession(transcript.getId(), transcript.getClass().getSimpleName(), History.WHAT.PLAYING,
										playPosition, transcriptTime,
										AppUtils.toLocalDayIndex(startMillis));

								TranscriptSeries transcriptSeries = transcript.getTranscriptSeries();
								if (transcriptSeries != null) {
									History history = HistoryRepo.findLatestHistory(transcriptSeries.getId(),
											transcriptSeries.getClass().getSimpleName(), History.WHAT.PLAYING,
											AppUtils.toLocalDayIndex(startMillis));
									long fullTime = totalDuration;
									if (history != null)
										fullTime += history.getTimeSpent();

									// The series row takes the transcript id as its sub id.
									HistoryRepo.startSession(transcriptSeries.getId(), transcriptSeries.getClass().getSimpleName(),
											History.WHAT.PLAYING,
											transcript != null ? transcript.getId() : -1, fullTime,
											AppUtils.toLocalDayIndex(startMillis));

									AppLogger.logInfo("stopped for " + transcriptSeries.getTitle() + ", full time for series was  " + (fullTime / 1000) + " seconds");

									HistoryRepo.addTimeSpent(totalDuration, History.WHAT.PLAYING, startMillis);
									new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

										@Override
										public void run() {
											FacadeManager.getInstance().notifySeriesStatusChanged(transcriptSeries, FacadeManager.Flag.HISTORY_STATUS_CHANGED, null);
										}
									}, 20);
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}).start();
			}
		} catch (Exception e) {
			// Failures before the thread starts are reported through SyncClient; failures inside
			// it are only printed.
			SyncClient.reportException(new ImpException3("stop play failed", e));
		}
	}
}
