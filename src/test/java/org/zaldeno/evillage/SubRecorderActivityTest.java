/*
 * Follows one sentence from the reader into the recording screen and through its whole cycle:
 * record, play back the user's take, play the original segment, delete. The reader's record button
 * starts SubRecorderActivity with the SubTranscript as an extra, and the test builds that screen
 * from the recorded intent after granting the microphone permission. Robolectric has no
 * microphone, so the test writes the recording file itself between start and stop. Play and pause
 * state is read through icon(), which gives the resource id a button's drawable was created from.
 * setUp syncs the catalog and tearDown stops the player, so playback cannot leak into other tests.
 */
package org.zaldeno.evillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.evillage.ReaderTests.*;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.FileStorage;

@RunWith(RobolectricTestRunner.class)
public class SubRecorderActivityTest {
    @Before
    public void setUp() throws Exception {
        syncCatalog();
    }

    @After
    public void tearDown() {
        stopPlayer();
    }

    /**
     * Reads, through Robolectric's drawable shadow, the resource id the view's drawable was
     * created from; the play and pause checks compare it with R.drawable ids.
     */
    static int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordsAndPlaysBackBesideTheOriginalSegment() throws Exception {
        // a conversation chapter with its audio: each sentence has a record button
        TranscriptSeries s = series(1);
        Transcript t = chapters(s).get(0);
        downloadAudio(t);
        TranscriptActivity reader = Robolectric.buildActivity(TranscriptActivity.class, intent(TranscriptActivity.class, s, t)).setup().get();
        RecyclerView list = reader.findViewById(R.id.recycler_view);
        // The chapter loads asynchronously, so the row is awaited before its record button is
        // clicked.
        waitFor(() -> rows(list).contains("Hello, how are you today?"));
        rowOf(list, "Hello, how are you today?").findViewById(R.id.btnRecord).performClick();
        Intent open = shadowOf(reader).getNextStartedActivity();
        SubTranscript sub = (SubTranscript) open.getSerializableExtra("subTranscript");
        assertEquals("Hello, how are you today?", sub.getEnCleanedUp());

        // The permission is granted before the activity is built, so no permission request gets in
        // the way of recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SubRecorderActivity a = Robolectric.buildActivity(SubRecorderActivity.class, open).setup().get();
        // Advances the main looper's clock by 400 ms so that the work it has posted runs; after
        // that the first-time hint dialog is expected to be the latest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // the first time, a hint on how recording works
        TextView hint = ShadowDialog.getLatestDialog().findViewById(R.id.dialogpal_message);
        assertTrue(hint.getText().toString().startsWith(a.getString(R.string.your_audio_will_record_now)));
        ShadowDialog.getLatestDialog().dismiss();

        // record: the microphone (the device's part) fills the file the recorder writes to
        a.findViewById(R.id.btnRecordMyVoice).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnStopRecorder).getVisibility());
        File recording = FileStorage.getSubTranscriptAudioFile(t, sub, false);
        // Writes 8000 zero bytes to the path the recorder uses, so that after stop the screen
        // finds a non-empty recording and offers play and delete.
        Files.write(recording.toPath(), new byte[8000]);
        a.findViewById(R.id.btnStopRecorder).performClick();
        idle();
        ImageView playMine = a.findViewById(R.id.btnPlayMyRecording);
        assertEquals(View.VISIBLE, playMine.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnDeleteOldRecording).getVisibility());

        // play the recording, then the original sentence (3 s to 6 s of the chapter), which stops at its end
        playMine.performClick();
        // Clicking play swaps the icon to pause once playback has started, which is how the test
        // knows the recording is playing.
        waitFor(() -> icon(playMine) == R.drawable.ic_pause_white);
        TextView playOriginal = a.findViewById(R.id.btnPlayOriginalAudio);
        playOriginal.performClick();
        // Index 2 of getCompoundDrawables is the right-hand drawable, where this text button shows
        // its play or pause icon.
        waitFor(() -> shadowOf(playOriginal.getCompoundDrawables()[2]).getCreatedFromResId() == R.drawable.ic_pause_white);
        // Starting the original stops the user's recording, so its icon must be back to play.
        assertEquals(R.drawable.ic_play_arrow_white, icon(playMine));
        // Advancing the clock by 3 s covers the segment's length, after which the original's icon
        // must turn back to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> shadowOf(playOriginal.getCompoundDrawables()[2]).getCreatedFromResId() == R.drawable.ic_play_arrow_white);

        // delete the recording (asked the first time): recording is offered again
        a.findViewById(R.id.btnDeleteOldRecording).performClick();
        idle();
        // button1 is the dialog's positive button, which confirms the deletion.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        // After deletion the file must be gone from disk and the record button shown again, so the
        // sentence can be recorded anew.
        assertTrue(!recording.exists());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnRecordMyVoice).getVisibility());
    }
}
