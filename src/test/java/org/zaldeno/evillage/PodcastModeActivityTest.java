/*
 * Drives the podcast-mode screen under Robolectric. It downloads chapters into the playlist, works
 * the player controls, checks the premium gate on downloading every chapter, and checks that a
 * cancelled or failed download adds nothing. Each test starts from a freshly synced catalog in
 * setUp and ends in tearDown with the player released. This matters because PlaybackService,
 * PlayListService and the static server field from ReaderTests are shared singletons that would
 * otherwise carry state into the next test. Progress is checked through waitFor, which delivers
 * started services and moves the main looper's clock on each round until a condition holds.
 */
package org.zaldeno.evillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.evillage.ReaderTests.*;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.talroro.play.PlayListService;
import org.talroro.play.PlaybackService;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.dal.catalog.PlaybackSpeedStore;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.stubs.server.DownloadsHandler;
import org.zaldeno.utils.FileStorage;

import stubs.billing.StoreBillingService;

@RunWith(RobolectricTestRunner.class)
public class PodcastModeActivityTest {
    @Before
    public void setUp() throws Exception {
        // The series repository must be filled before series(1) can find anything, so this runs
        // before every test.
        syncCatalog();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so a player still playing never leaks into the next test.
        stopPlayer();
    }

    /**
     * Casts the playlist's current item data to Transcript, so it is only called once playback has
     * started and a current item exists.
     */
    static Long playingId() {
        return ((Transcript) PlayListService.getInstance().getCurrentItem().data).getId();
    }

    @Test
    public void playsDownloadedChaptersAsPlaylist() throws Exception {
        TranscriptSeries s = series(1);
        List<Transcript> chapters = chapters(s);
        // No transcript extra is given, so the screen opens on the whole series rather than on one
        // chapter.
        PodcastModeActivity a = Robolectric.buildActivity(PodcastModeActivity.class, intent(PodcastModeActivity.class, s, null)).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Rows are bound asynchronously after setup, so the test waits before looking for a row by
        // its "1. " prefix.
        waitFor(() -> rows(list).size() > 0);
        // tapping a chapter that is not on the device downloads it into the playlist
        rowOf(list, "1. ").performClick();
        // Both parts must hold: the audio file is on disk and the playlist has grown by exactly
        // one entry, so each tap adds only its own chapter.
        waitFor(() -> FileStorage.getTranscriptAudioFile(chapters.get(0)).exists() && PlayListService.getInstance().getSize() == 1);
        rowOf(list, "2. ").performClick();
        waitFor(() -> FileStorage.getTranscriptAudioFile(chapters.get(1)).exists() && PlayListService.getInstance().getSize() == 2);
        // With two chapters queued, the playlist is expected to be in list mode rather than
        // single-transcript mode.
        assertFalse(PlayListService.getInstance().isSingleTranscriptMode());

        // play / pause
        a.findViewById(R.id.btnPlayPause).performClick();
        // The first play starts from the first entry, which is why the playing id is
        // chapters.get(0).
        waitFor(PlaybackService::isPlaying);
        assertEquals(chapters.get(0).getId(), playingId());
        a.findViewById(R.id.btnPlayPause).performClick();
        waitFor(() -> !PlaybackService.isPlaying());
        a.findViewById(R.id.btnPlayPause).performClick();
        waitFor(PlaybackService::isPlaying);

        // seek forward and back by the step (5 s by default)
        int at = PlaybackService.getPosition();
        // The test waits for at least a 5000 ms jump because the looper clock keeps moving during
        // waitFor. For example, at = 1200 means it waits for a position of 6200 or more.
        a.findViewById(R.id.btnForward).performClick();
        waitFor(() -> PlaybackService.getPosition() >= at + 5000);
        int later = PlaybackService.getPosition();
        a.findViewById(R.id.btnPreview).performClick();
        // Only 4000 ms back is required, leaving room for playback to advance while waiting. For
        // example, later = 6300 means it waits for a position of 2300 or less.
        waitFor(() -> PlaybackService.getPosition() <= later - 4000);

        // next and previous chapter
        a.findViewById(R.id.btnNext).performClick();
        // The check needs both a playing state and the second chapter's id, because the chapter
        // switch and the restart of playback can land in separate rounds.
        waitFor(() -> PlaybackService.isPlaying() && playingId().equals(chapters.get(1).getId()));
        a.findViewById(R.id.btnPrev).performClick();
        waitFor(() -> PlaybackService.isPlaying() && playingId().equals(chapters.get(0).getId()));

        // loop, and the speed chosen in the player settings is kept for the series
        a.findViewById(R.id.btnToggleLoop).performClick();
        // The loop flag is checked at once with no wait, so toggling it is expected to be
        // synchronous.
        assertTrue(PlaybackService.isLoopEnabled());
        a.findViewById(R.id.btnPlayerSettings).performClick();
        idle();
        Dialog settings = ShadowDialog.getLatestDialog();
        Spinner speed = settings.findViewById(R.id.spinnerPlayerRate);
        // Spinner position 4 is expected to be saved as speed 1.4 under this series' id.
        speed.setSelection(4);
        idle();
        assertEquals(1.4f, PlaybackSpeedStore.getSpeed(s.getId()), 0.001f);
        settings.dismiss();
        idle();

        // the sleep timer pauses playback when its time is up
        a.findViewById(R.id.btnSchedule).performClick();
        idle();
        ((Spinner) a.findViewById(R.id.spinnerTimes)).setSelection(0);
        // Position 0 of the times spinner is chosen just above; the timer starts when OK is
        // pressed.
        a.findViewById(R.id.btnOkSchedule).performClick();
        idle();
        // The active-time bar becomes visible once the timer is running.
        assertEquals(View.VISIBLE, a.findViewById(R.id.linSchedulerActiveTime).getVisibility());
        // With looping on, the short audio keeps playing. After 4 minutes playback must still run,
        // and after a fifth minute the timer is expected to have paused it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(PlaybackService.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitFor(() -> !PlaybackService.isPlaying());
    }

    @Test
    public void downloadAllIsPremiumGated() throws Exception {
        // Installs the billing service and refreshes the config before the screen opens, so the
        // screen starts on an unpaid install.
        StoreBillingService store = store();
        TranscriptSeries s = series(1);
        List<Transcript> chapters = chapters(s);
        PodcastModeActivity a = Robolectric.buildActivity(PodcastModeActivity.class, intent(PodcastModeActivity.class, s, null)).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // The header must be on screen as well as the rows, because it is the "download all"
        // control tapped next.
        waitFor(() -> rows(list).size() > 0 && a.findViewById(R.id.playlistTopHeader).isShown());

        // unpaid: "download all" asks for the activation instead, which leads to the store
        a.findViewById(R.id.playlistTopHeader).performClick();
        idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The dialog's message identifies this as the activation prompt rather than the download
        // confirmation.
        assertEquals(a.getString(R.string.activation_needed_for_download_all_audios), ((TextView) prompt.findViewById(R.id.dialogpal_message)).getText().toString());
        // button1 is the dialog's positive button, which starts the store screen.
        prompt.findViewById(android.R.id.button1).performClick();
        idle();
        Intent storeIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(InAppActivity.class.getName(), storeIntent.getComponent().getClassName());
        // While unpaid, not even the first chapter may have been downloaded.
        assertFalse(FileStorage.getTranscriptAudioFile(chapters.get(0)).exists());

        // the user buys premium in the store
        buyPremium(store, storeIntent);

        // paid: confirming downloads every chapter of the series into the playlist
        a.findViewById(R.id.playlistTopHeader).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Three entries are expected, one for each chapter of series 1.
        waitFor(() -> PlayListService.getInstance().getSize() == 3);
        for (Transcript t : chapters) {
            // Each file's length must equal the declared audio size, so a truncated download fails
            // the test.
            assertEquals((long) t.getAudioSize(), FileStorage.getTranscriptAudioFile(t).length());
        }
    }

    @Test
    public void cancelledOrFailedDownloadLeavesNoChapter() throws Exception {
        TranscriptSeries s = series(1);
        List<Transcript> chapters = chapters(s);
        PodcastModeActivity a = Robolectric.buildActivity(PodcastModeActivity.class, intent(PodcastModeActivity.class, s, null)).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        waitFor(() -> rows(list).size() > 0);

        // cancel: the server holds the audio back until the user cancels the progress dialog
        CountDownLatch gate = new CountDownLatch(1);
        // The server routes requests by this path, built from the first chapter's audio name.
        String path = "/evData/audios/" + chapters.get(0).getAudioName();
        DownloadsHandler downloads = new DownloadsHandler(server);
        // The handler blocks on the latch before answering, so the download stays in progress
        // until the test releases it.
        server.register(path, r -> { gate.await(); return downloads.handle(r); });
        try {
            rowOf(list, "1. ").performClick();
            // Waits until the request has reached the server and the progress dialog is showing,
            // so the cancel hits a running download.
            waitFor(() -> server.store.requests.stream().anyMatch(r -> r.startsWith(path)) && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            idle(); // the cancel reaches the screen (a dialog delivers it through the main thread) before the audio does
            // Releasing the audio only after the cancel was processed means the app receives data
            // for a download it has already cancelled.
            gate.countDown();
            waitFor(() -> !progress.isShowing());
            // The download thread does not run on the looper, so real time is given for it to
            // finish handling the released response.
            Thread.sleep(300);
            idle();
        } finally {
            // Releases the latch and clears the path's handler even when an assertion fails, so no
            // server thread stays blocked.
            gate.countDown();
            server.register(path, null);
        }
        assertFalse(FileStorage.getTranscriptAudioFile(chapters.get(0)).exists());
        assertEquals(0, PlayListService.getInstance().getSize());

        // a full disk: writing fails, the user is told and no chapter is added
        JsonObject config = server.store.object("config.json");
        // With resumable downloads on, the audio is written first to the temp file that the test
        // links below.
        config.addProperty("downloadsResumable", true);
        // Reloads the config so the app sees the changed flag.
        SyncClient.ConfigHolder.refreshConfig(true, false);
        // the app's start-up clearing of temp files older than an hour (as /dev/full may be) runs first
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith(org.zaldeno.ebookpal.App.class.getName() + "$")), 0);
        File temp = FileStorage.getTempFileFor(chapters.get(1));
        temp.getParentFile().mkdirs();
        // Writes to /dev/full fail with a no-space error, so the download fails on its first
        // write.
        Files.createSymbolicLink(temp.toPath(), Paths.get("/dev/full"));
        try {
            rowOf(list, "2. ").performClick();
            // The failure must reach the user as the disk-full toast.
            waitFor(() -> ShadowToast.showedToast(a.getString(R.string.disk_is_full)));
        } finally {
            // Restores the config and removes the link even if the toast never came.
            config.addProperty("downloadsResumable", false);
            SyncClient.ConfigHolder.refreshConfig(true, false);
            temp.delete();
        }
        // After the failure, neither a final audio file nor a playlist entry may remain.
        assertFalse(FileStorage.getTranscriptAudioFile(chapters.get(1)).exists());
        assertEquals(0, PlayListService.getInstance().getSize());
    }
}
