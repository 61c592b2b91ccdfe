/*
 * Robolectric test that plays a chapter's downloaded audio from the reader and then controls the
 * playback service through its notification actions, media-session buttons, headset plug
 * broadcasts and audio focus changes. After each control the test waits for
 * PlaybackService.isPlaying to flip. titles reads the notification's button labels, and mediaKey
 * delivers key presses to the service's session by reflection. tearDown stops the player so
 * playback ends with the test.
 */
package org.zaldeno.evillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.evillage.ReaderTests.*;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.talroro.play.PlaybackService;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    @Before
    public void setUp() throws Exception {
        syncCatalog();
    }

    @After
    public void tearDown() {
        stopPlayer();
    }

    @Test
    public void notificationMediaButtonsHeadsetAndFocusControlPlayback() throws Exception {
        // a chapter's audio downloaded and playing in the reader
        TranscriptSeries s = series(2);
        Transcript t = chapters(s).get(0);
        TranscriptActivity a = Robolectric.buildActivity(TranscriptActivity.class, intent(TranscriptActivity.class, s, t)).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Waits for the chapter's text to load before the download button is used.
        waitFor(() -> rows(list).contains("Where are you going?"));
        a.findViewById(R.id.cell).findViewById(R.id.btnDownload).performClick();
        View strip = a.findViewById(R.id.linGotoPaperPage);
        // The play strip becomes visible only after the audio has been downloaded.
        waitFor(() -> strip.getVisibility() == View.VISIBLE);
        strip.findViewById(R.id.btnPlayPause).performClick();
        waitFor(PlaybackService::isPlaying);

        // the notification: the chapter, and back 10 s / pause / stop that act on the player
        PlaybackService service = service(PlaybackService.class);
        waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Short Stories, part 1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Arrays.asList("Back 10 s", "Pause", "Stop"), titles(n));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(TranscriptActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(t.getId(), ((Transcript) open.getSerializableExtra("transcript")).getId());
        // Six seconds of main-looper time let playback advance, so the 10 s rewind is measurable.
        // For example, from 6000 ms, going back 10 s must land below 1000 ms, which is under at -
        // 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        int at = PlaybackService.getPosition();
        n.actions[0].actionIntent.send();
        waitFor(() -> PlaybackService.getPosition() < at - 5000);
        // Slot 1 is Pause. After pausing, the newest notification shows Play in that slot, and the
        // wait confirms this before it is sent.
        n.actions[1].actionIntent.send();
        waitFor(() -> !PlaybackService.isPlaying());
        waitFor(() -> titles(shadowOf(service).getLastForegroundNotification()).contains("Play"));
        // Reads the newest notification, because the older one's slot 1 still holds the Pause
        // action.
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        waitFor(PlaybackService::isPlaying);

        // media buttons, as the system hands them to the player's media session
        mediaKey(service, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitFor(() -> !PlaybackService.isPlaying());
        // HEADSETHOOK toggles as well, so here it resumes playback paused by the previous key.
        mediaKey(service, KeyEvent.KEYCODE_HEADSETHOOK);
        waitFor(PlaybackService::isPlaying);
        mediaKey(service, KeyEvent.KEYCODE_MEDIA_PAUSE);
        waitFor(() -> !PlaybackService.isPlaying());
        mediaKey(service, KeyEvent.KEYCODE_MEDIA_PLAY);
        waitFor(PlaybackService::isPlaying);

        // unplugging the headset pauses; plugging it in again does not resume
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitFor(() -> !PlaybackService.isPlaying());
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Idles a full second before checking, so a delayed resume after plugging in would also be
        // caught.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(PlaybackService.isPlaying());

        // losing audio focus to another app pauses; getting it back soon after resumes
        strip.findViewById(R.id.btnPlayPause).performClick();
        waitFor(PlaybackService::isPlaying);
        // The listener from the last audio focus request, called directly with focus changes as
        // the system would call it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitFor(() -> !PlaybackService.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(PlaybackService::isPlaying);
    }

    /**
     * The notification's action titles in order, compared against the expected button labels.
     */
    static List<String> titles(Notification n) {
        List<String> out = new ArrayList<>();
        for (Notification.Action action : n.actions) {
            out.add(action.title.toString());
        }
        return out;
    }

    /** A key press (down and up) delivered to the service's media session the way the system delivers it. */
    static void mediaKey(PlaybackService service, int keyCode) throws ReflectiveOperationException {
        Field sessionField = PlaybackService.class.getDeclaredField("mediaSession");
        sessionField.setAccessible(true);
        Field stubField = MediaSession.class.getDeclaredField("mCbStub");
        stubField.setAccessible(true);
        Object stub = stubField.get(sessionField.get(service));
        Method onMediaButton = stub.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class, ResultReceiver.class);
        onMediaButton.setAccessible(true);
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            onMediaButton.invoke(stub, "com.android.systemui", 0, 0, key, 0, null);
        }
        idle();
    }
}
