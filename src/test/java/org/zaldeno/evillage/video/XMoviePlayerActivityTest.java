/*
 * Robolectric tests of XMoviePlayerActivity opened with a synced VideoTranscript extra. setUp
 * resets the server, installs the kfa dictionary and sets up ShadowMediaPlayer for every player.
 * tearDown destroys the activity, runs two seconds of main-looper time and removes the static
 * create listener. The first test runs the download service by hand and waits for playback. It
 * then moves to 3.5 s to check the highlighted subtitle, taps its first word and opens the words
 * page. The second test plants a wrongly sized video file and checks that confirming the dialog
 * deletes it and starts a new download.
 */
package org.zaldeno.evillage.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.utils.DictTests.waitFor;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.ebookpal.dal.catalog.VideoTranscriptCatalog;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.SocialAreaSupport;
import org.zaldeno.evillage.comp.VideoTranscriptCell;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.VideoTranscript;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;
import org.zaldeno.utils.FileStorage;

/**
 * The player, opened as a video cell opens it: its download strip fetches the video, which then
 * plays; the subtitles page follows the position, a tapped word shows its translation, and the
 * words page lists the vocabulary.
 */
@RunWith(RobolectricTestRunner.class)
public class XMoviePlayerActivityTest {

	@Before
	public void setUp() throws Exception {
		ServerStandIn.forApp();
		DictTests.installDic("kfa");
		// the device's decoder: every source (the stream, then the downloaded file) is a 9 s video,
		// and an idle player answers getDuration (the shadow has no media before a source)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(9000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.doSetDataSource(DataSource.toDataSource("idle"));
			shadow.setState(ShadowMediaPlayer.State.IDLE);
		});
	}

	/**
	 * Kept in a field so tearDown can destroy the activity that either test built; both tests
	 * assign it.
	 */
	private org.robolectric.android.controller.ActivityController<XMoviePlayerActivity> player;

	@After
	public void tearDown() {
		// the user leaves the player (it releases its MediaPlayer) and its animations run out:
		// the main thread's animation handler outlives the test
		player.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The create listener is static, so it is removed here to keep it from applying to players
		// built by later tests.
		ShadowMediaPlayer.setCreateListener(null);
	}

	@Test
	public void downloadsPlaysFollowsSubtitlesAndTranslatesAWord() throws Exception {
		// Syncing new content and then transcript 501 fills the local catalog, so findById returns
		// the record passed to the activity.
		SyncClient.syncNew(true);
		SyncClient.syncVideoTranscripts(new Long[]{501L});
		VideoTranscript transcript = VideoTranscriptCatalog.findById(501L);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), XMoviePlayerActivity.class).putExtra("videoTranscript", transcript);
		XMoviePlayerActivity activity = (player = Robolectric.buildActivity(XMoviePlayerActivity.class, intent).setup()).get();

		VideoTranscriptCell cell = activity.findViewById(R.id.btnVideoCellMini);
		assertEquals(View.VISIBLE, cell.getVisibility());
		// The click only starts a service intent; the test builds BookDownloadService from it and
		// delivers a start command (flags 0, start id 1) itself.
		cell.findViewById(R.id.btnDownload).performClick();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(BookDownloadService.class, service).create().startCommand(0, 1);
		waitFor(activity::isPlaying);
		// 8693 bytes is the size of the video served for this transcript; the second test treats a
		// file of another size as corrupt.
		assertEquals(8693, FileStorage.getVideoFile(transcript, false).length());
		// Once the video is downloaded and playing, the mini video cell is hidden.
		assertEquals(View.GONE, cell.getVisibility());

		// 3.5 s in, the second line is highlighted
		RecyclerView subtitles = activity.findViewById(R.id.recycler_view);
		waitFor(() -> subtitles.getAdapter() != null && subtitles.getAdapter().getItemCount() >= 3);
		// 3500 ms of looper time moves playback to 3.5 s, within the second subtitle line at
		// position 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		// Laying out the list creates the rows that findViewByPosition looks up.
		DictTests.layout(subtitles);
		View row = subtitles.getLayoutManager().findViewByPosition(1);
		STextView line = row.findViewById(R.id.text1);
		assertTrue(line.getText().toString().startsWith("Happy to see"));
		// The current line is marked by the very-transparent movies menu color as its row
		// background.
		assertEquals(ContextCompat.getColor(activity, R.color.bg_menu_movies_very_transparent), ((ColorDrawable) row.getBackground()).getColor());

		// a tap on its first word, "Happy", shows the meanings
		Layout layout = line.getLayout();
		// x is one pixel right of the first character's left edge and y is the middle of the first
		// line, both offset by padding, so the touch lands on "Happy".
		float x = line.getTotalPaddingLeft() + layout.getPrimaryHorizontal(0) + 1;
		float y = line.getTotalPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point make a tap.
		line.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		line.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The panel must be visible and its texts must contain the expected translation of the
		// tapped word.
		waitFor(() -> activity.pagerPanel.isVisible() && DictTests.texts(activity.panelContainer).contains("خوشحال"));

		// the words page
		activity.findViewById(R.id.btnShowWords).performClick();
		ListView words = activity.findViewById(R.id.grid);
		// The words page lists two words, and the first is "library".
		waitFor(() -> words.getAdapter() != null && words.getAdapter().getCount() == 2);
		TextView word = words.getAdapter().getView(0, null, words).findViewById(R.id.textWord);
		assertEquals("library", word.getText().toString());
	}

	@Test
	public void aCorruptVideoFileIsDeletedAndDownloadedAgain() throws Exception {
		SyncClient.syncNew(true);
		SyncClient.syncVideoTranscripts(new Long[]{501L});
		VideoTranscript transcript = VideoTranscriptCatalog.findById(501L);
		java.io.File file = FileStorage.getVideoFile(transcript, false);
		file.getParentFile().mkdirs();
		// The file is written before the activity starts, so the size check happens when the
		// player opens.
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			out.write(new byte[60000]); // far from the stated 8693 bytes
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), XMoviePlayerActivity.class).putExtra("videoTranscript", transcript);
		XMoviePlayerActivity activity = (player = Robolectric.buildActivity(XMoviePlayerActivity.class, intent).setup()).get();
		// On opening, the size mismatch raises the corrupt-file dialog.
		assertEquals(activity.getString(R.string.ask_delete_corrupt_video_file), SocialAreaSupport.dialogMessage());
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		// 400 ms of looper time lets the deletion and the start of the new download run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(!file.exists());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The new download must use the URL built for v501.mp4.
		assertEquals(org.zaldeno.ebookpal.util.ServerUrls.getVideoUrl("v501.mp4"), service.getStringExtra("URL_TO_DOWNLOAD"));
	}
}
