package com.valderel.androidchartsexample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zaldeno.utils.DictTests.waitFor;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.AppUtils;

import im.valderel.androidcharts.LineView;

/**
 * The statistics screen: 7- and 30-day totals, the reading and playing charts and the favourite
 * series from the app's history, and the series most read by all users from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class NewStatActivityTest {
	private static final long DAY = 86_400_000L, MIN = 60_000L;

	@Test
	public void showsTotalsChartsAndMostRead() throws Exception {
		ServerStandIn.forApp();
		SyncClient.syncTranscriptSerieses(true);
		long now = System.currentTimeMillis();
		read(1L, History.WHAT.READING, 30 * MIN, now);
		read(1L, History.WHAT.PLAYING, 10 * MIN, now);
		read(2L, History.WHAT.READING, 20 * MIN, now - 3 * DAY);
		read(2L, History.WHAT.READING, 15 * MIN, now - 10 * DAY);

		NewStatActivity a = Robolectric.buildActivity(NewStatActivity.class).setup().get();
		waitFor(() -> a.findViewById(R.id.placeholderStatOverview) != null
				&& ((ViewGroup) a.findViewById(R.id.placeholderStatOverview)).getChildCount() > 0);
		ViewGroup overview = a.findViewById(R.id.placeholderStatOverview);
		// the rects run from the oldest day; the 30- and 7-day totals and today come last
		int n = overview.getChildCount();
		assertEquals(a.getString(R.string.seven_days), text(overview.getChildAt(n - 2), R.id.textLabel));
		assertEquals(AppUtils.formatHms(60 * MIN), text(overview.getChildAt(n - 2), R.id.textTime));
		assertEquals(a.getString(R.string.thirty_days), text(overview.getChildAt(n - 3), R.id.textLabel));
		assertEquals(AppUtils.formatHms(75 * MIN), text(overview.getChildAt(n - 3), R.id.textTime));
		assertEquals(AppUtils.formatHms(40 * MIN), text(overview.getChildAt(n - 4), R.id.textTime));

		// today's reading and playing in the charts (seconds), the favourite series in the pie
		waitFor(() -> last(a.findViewById(R.id.lineViewReadDurration)) != null && last(a.findViewById(R.id.lineViewPlaybackDuration)) != null);
		assertEquals(1800f, last(a.findViewById(R.id.lineViewReadDurration)), 0.1);
		assertEquals(600f, last(a.findViewById(R.id.lineViewPlaybackDuration)), 0.1);
		waitFor(() -> a.findViewById(R.id.textNoPieData).getVisibility() == View.GONE);
		assertEquals(AppUtils.getDisplayTitle(TranscriptSeriesRepository.findById(1L)), text(a.findViewById(R.id.label1), R.id.textLabel));

		// the stand-in's most read series (its counts include the views other tests sent)
		waitFor(() -> a.findViewById(R.id.cardViewMostFav).getVisibility() == View.VISIBLE);
		assertEquals(SyncClient.getHistory(true).getMostReads().size(), ((ViewGroup) a.findViewById(R.id.linPlaceHolder)).getChildCount());
		assertTrue(((ViewGroup) a.findViewById(R.id.linPlaceHolder)).getChildCount() >= 3);

		// the sign-in panel's close button hides the panel
		View panel = (View) a.findViewById(R.id.btnCloseSignInPanel).getParent();
		panel.setVisibility(View.VISIBLE);
		a.findViewById(R.id.btnCloseSignInPanel).performClick();
		assertEquals(View.GONE, panel.getVisibility());
	}

	/** The stats fetched while the screen is in the background show when the user comes back. */
	@Test
	public void statsFetchedWhileStoppedShowOnReturn() throws Exception {
		ServerStandIn server = ServerStandIn.forApp();
		ActivityController<NewStatActivity> c = Robolectric.buildActivity(NewStatActivity.class);
		synchronized (server.store.views) { // the stand-in answers the history only once the screen is stopped
			c.create().start().resume().pause().saveInstanceState(new Bundle()).stop();
		}
		waitFor(() -> c.get().getSupportFragmentManager().findFragmentById(R.id.container) != null);
		c.restart().resume();
		waitFor(() -> ((ViewGroup) c.get().findViewById(R.id.placeholderStatOverview)).getChildCount() > 0);
	}

	/** Reading a grammar again folds its readings older than 45 days into one row that keeps their time. */
	@Test
	public void grammarReadingsOlderThan45DaysKeepTheirTime() {
		long old = System.currentTimeMillis() - 50 * DAY;
		History h = new History();
		h.setItemId(901L);
		h.setClassName("Grammar");
		h.setWhat(History.WHAT.READING);
		h.setCreated(old);
		h.setDayId(AppUtils.toLocalDayIndex(old));
		h.setProgress(-1L);
		h.setTimeSpent(20 * MIN);
		h.setStatus("closed");
		HistoryRepo.saveHistory(h);
		long before = HistoryRepo.timeSpentSince(null, null);
		HistoryRepo.startSession(901L, "Grammar", History.WHAT.READING, -1L, 0L, AppUtils.toLocalDayIndex(System.currentTimeMillis()));
		assertEquals(before, HistoryRepo.timeSpentSince(null, null));
		assertEquals(20 * MIN, before);
	}

	/** A series session stored as the reader's tracker stores it. */
	private static void read(long seriesId, History.WHAT what, long spent, long when) {
		HistoryRepo.startSession(seriesId, "TranscriptSeries", what, 0L, spent, AppUtils.toLocalDayIndex(when));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The chart's value for today, or null before it has data. */
	@SuppressWarnings("unchecked")
	private static Float last(LineView chart) {
		try {
			Field f = LineView.class.getDeclaredField("dataLists");
			f.setAccessible(true);
			List<List<Float>> data = (List<List<Float>>) f.get(chart);
			return data.isEmpty() ? null : data.get(0).get(data.get(0).size() - 1);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
