/*
 * Drives the video screens under Robolectric: setUp first sets up the server, then runs
 * SyncClient.syncNew(true) so the catalogs hold the series. One test opens a series while the
 * server fails, recovers through the retry panel, then checks the rows, the premium prompt on a
 * locked row and the intent that opens the player. Another puts transcript 501 in the archive
 * through its user flags and takes it out again with the drag gesture swipeLeft builds. The third
 * opens the videos home and checks that its pager and bottom bar move together.
 */
package org.zaldeno.evillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.utils.DictTests.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.ebookpal.dal.catalog.VideoSeriesCatalog;
import org.zaldeno.ebookpal.dal.catalog.VideoTranscriptCatalog;
import org.zaldeno.evillage.facade.FacadeFragment;
import org.zaldeno.evillage.video.XMoviePlayerActivity;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.VideoSeries;
import org.zaldeno.hermes.json.model.VideoTranscript;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;

/**
 * The video series screen, the archive of videos, and the videos home and test screens.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSeriesActivityTest {
	/**
	 * Kept so a test can turn the server's failing mode on and off; setUp assigns it again before
	 * every test.
	 */
	private ServerStandIn server;

	@Before
	public void setUp() throws Exception {
		// Set up before the sync, so the sync below has a server to reach.
		server = ServerStandIn.forApp();
		SyncClient.syncNew(true);
	}

	@Test
	public void seriesSyncsItsVideosWithRetryOpensOneAndAsksForALockedOne() throws Exception {
		VideoSeries series = VideoSeriesCatalog.findSeriesById(1L);
		// Precondition: the series has no transcripts yet, so the screen has to fetch them itself.
		assertTrue(VideoTranscriptCatalog.findForSeries(series, null, null).isEmpty());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoSeriesActivity.class).putExtra("videoSeries", series);
		// the first sync fails: the retry panel syncs again
		server.setFailing(true);
		// Built while the server fails, so the screen's first sync fails.
		VideoSeriesActivity a = Robolectric.buildActivity(VideoSeriesActivity.class, intent).setup().get();
		View retry = a.findViewById(R.id.linRetry);
		// Waits for the failure to show before the server is turned back on. If it were turned on
		// earlier, the first sync could succeed and the retry path would go untested.
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		server.setFailing(false);
		retry.performClick();
		RecyclerView list = a.findViewById(R.id.recycler_view);
		// Three rows: a header at position 0 that carries the series title, then the clips. Row 1
		// is an open clip and row 2 is locked.
		waitFor(() -> list.getAdapter().getItemCount() == 3);
		assertEquals("Movie Clips", ((TextView) SocialAreaSupport.row(list, 0).findViewById(R.id.textSeriesTitle)).getText().toString());
		assertEquals("Clip 1", ((TextView) SocialAreaSupport.row(list, 1).findViewById(R.id.text1)).getText().toString());

		// the locked one on an unpaid install asks for premium
		View locked = SocialAreaSupport.row(list, 2);
		// The lock icon marks row 2. This install has not bought premium.
		assertEquals(View.VISIBLE, locked.findViewById(R.id.iconLock).getVisibility());
		locked.findViewById(R.id.cardSelector).performClick();
		// Lets the dialog the click posts appear before its message is read.
		DictTests.idle();
		assertEquals(a.getString(R.string.inapp_lock_msg_videos), SocialAreaSupport.dialogMessage());
		// The locked row starts no activity; only the prompt appears.
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		// Row 1 is not locked, so the started intent is read right after the click.
		SocialAreaSupport.row(list, 1).findViewById(R.id.cardSelector).performClick();
		Intent player = shadowOf(a).getNextStartedActivity();
		assertEquals(XMoviePlayerActivity.class.getName(), player.getComponent().getClassName());
		// The player gets transcript 501 in the videoTranscript extra. The archive test uses the
		// same id.
		assertEquals(501L, ((VideoTranscript) player.getSerializableExtra("videoTranscript")).getId().longValue());
	}

	@Test
	public void archiveListsArchivedVideosAndASwipeUnarchives() throws Exception {
		// This test never opens the series screen, so it fills every series' transcripts itself
		// first.
		SyncClient.syncVideoTranscriptsForSeries(VideoSeriesCatalog.findAllSeries(), null);
		// scaleUserFlags with 2 puts transcript 501 in the archive, where it is the only row.
		// After the swipe its flags read 1.
		VideoTranscriptCatalog.scaleUserFlags(VideoTranscriptCatalog.findById(501L), 2);
		VideoArchiveActivity a = Robolectric.buildActivity(VideoArchiveActivity.class).setup().get();
		RecyclerView list = a.findViewById(R.id.recycler_view);
		waitFor(() -> list.getAdapter().getItemCount() == 1);
		// Lays out the list so that getChildAt(0) is a measured row, with the top and height the
		// swipe needs.
		DictTests.layout(list);
		View row = list.getChildAt(0);
		assertEquals("Clip 1", ((TextView) row.findViewById(R.id.text1)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.linArchiveStatusBadge).getVisibility());

		// The drag takes the row out of the archive; the count falling to 0 shows that it left the
		// list.
		swipeLeft(list, row);
		waitFor(() -> list.getAdapter().getItemCount() == 0);
		assertEquals(1, VideoTranscriptCatalog.findById(501L).getUserFlags().intValue());
		// With the list empty, both empty-state texts are shown.
		assertEquals(a.getString(R.string.archived_movies_appear_here), ((TextView) a.findViewById(R.id.textEmpty)).getText().toString());
		assertEquals(a.getString(R.string.no_archived_stream_transcripts_here), ((TextView) a.findViewById(R.id.textNotif)).getText().toString());
	}

	@Test
	public void videosHomeOpensWithItsPages() {
		// Syncs every series' transcripts before the home is built, as the archive test does.
		SyncClient.syncVideoTranscriptsForSeries(VideoSeriesCatalog.findAllSeries(), null);
		// the videos home: four pages kept in step with the bottom bar; its archive button
		Activity home = Robolectric.buildActivity(VideoFacadeActivity.class).setup().get();
		ViewPager homePager = home.findViewById(R.id.viewPager);
		// Four pages. Selecting btnVideoFacade shows page 1, and moving to page 3 selects btnStat.
		assertEquals(4, homePager.getAdapter().getCount());
		BottomNavigationView nav = home.findViewById(R.id.bottom_navigation);
		nav.setSelectedItemId(R.id.btnVideoFacade);
		// Lets the bar's selection reach the pager before the current item is read.
		DictTests.idle();
		assertEquals(1, homePager.getCurrentItem());
		boolean facadeShown = false;
		// Scans every fragment for a FacadeFragment whose view exists; the OR keeps one match true
		// whatever the order.
		for (androidx.fragment.app.Fragment f : ((VideoFacadeActivity) home).getSupportFragmentManager().getFragments()) {
			facadeShown |= f instanceof FacadeFragment && f.getView() != null;
		}
		assertTrue(facadeShown);
		// The link also works the other way: moving the pager updates the bar's selection, which
		// is read without idling.
		homePager.setCurrentItem(3);
		assertEquals(R.id.btnStat, nav.getSelectedItemId());
		home.findViewById(R.id.btnArchiveds).performClick();
		assertEquals(VideoArchiveActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** A finger drags the row from right to left across the list. */
	private static void swipeLeft(RecyclerView list, View row) {
		// Takes the row's vertical middle, so every event lands on the same row.
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Puts the finger down at x 1000. Then 19 moves, 50 px apart from 950 down to 50, each 10
		// ms after the last, carry the row 950 px left in about 190 ms.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, y, 0));
		for (int x = 950; x >= 50; x -= 50) {
			t += 10;
			// Keeps the clock in step with the event times, so code that reads SystemClock sees
			// the same time as the events.
			SystemClock.setCurrentTimeMillis(t);
			list.dispatchTouchEvent(MotionEvent.obtain(t - 200, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// Lifts the finger 10 ms after the last move, at the same x, to end the drag.
		list.dispatchTouchEvent(MotionEvent.obtain(t - 200, t + 10, MotionEvent.ACTION_UP, 50, y, 0));
		// Runs one second of the main looper, so the swipe's animation and the row's removal can
		// finish before the caller checks the count.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}
}
