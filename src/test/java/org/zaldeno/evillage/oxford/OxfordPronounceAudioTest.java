/*
 * Checks that a tap on the US pronunciation row of the word take fetches the audio from the server
 * once, writes it to the pronunciation cache and plays it, and that a second tap plays it from the
 * cache without a new request. A create listener on ShadowMediaPlayer collects every player the
 * screen makes, and played() reads that player's shadow state. Request counts are measured against
 * the count taken just before the taps.
 */
package org.zaldeno.evillage.oxford;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.zaldeno.ebookpal.activity.WordViewActivity;
import org.zaldeno.evillage.R;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;
import org.zaldeno.utils.FileStorage;

/** A tap on the US row of a word's pronunciation fetches the Oxford audio, caches it and plays it. */
@RunWith(RobolectricTestRunner.class)
public class OxfordPronounceAudioTest {
    @Test
    public void fetchesCachesAndPlays() throws Exception {
        ServerStandIn server = ServerStandIn.forApp();
        DictTests.installDic("kfa");
        OxfordPronounceAudio.release(); // no player left from an earlier screen
        // Every data source reports a 250 ms duration and no preparation delay, so the shadow
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        List<MediaPlayer> started = new ArrayList<>();
        // Records each player created, so the test can reach the one the screen plays through.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> started.add(player));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WordViewActivity.class).putExtra("PARAM_BOOK_WORD", "take");
        WordViewActivity a = Robolectric.buildActivity(WordViewActivity.class, i).setup().get();
        // Waits up to 5000 for the word to finish loading before the pronunciation row is used.
        DictTests.waitFor(() -> a.findViewById(R.id.progress_center).getVisibility() == View.GONE, 5000);
        View us = a.findViewById(R.id.linUsPronounce);
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0); // the user's media volume is up
        // Baseline count of get_pronun requests, so that calls made while the word loads are not
        // counted.
        long asked = server.store.requests.stream().filter(r -> r.endsWith("get_pronun")).count();

        File cached = new File(FileStorage.getPronunciationsWordsDir(), "take__us.pn");
        cached.delete(); // not cached yet
        us.performClick();
        // Passes once the cached file has content, exactly one player exists, and that player has
        // started or finished.
        DictTests.waitFor(() -> cached.length() > 0 && started.size() == 1 && played(started.get(0)), 5000);
        // The first data source, kept so the replay can be told apart from the first play.
        DataSource first = shadowOf(started.get(0)).getDataSource();
        assertEquals(asked + 1, server.store.requests.stream().filter(r -> r.endsWith("get_pronun")).count());

        // again: played from the cache, the server is not asked
        Thread.sleep(60);
        us.performClick();
        // The replay is expected on the first player, with a data source that differs from the
        // first play's.
        DictTests.waitFor(() -> played(started.get(0)) && !first.equals(shadowOf(started.get(0)).getDataSource()), 5000);
        // The count is still the baseline plus one, so the second play made no server call.
        assertEquals(asked + 1, server.store.requests.stream().filter(r -> r.endsWith("get_pronun")).count());
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.linPronounceError).getVisibility());
    }

    /**
     * Accepts PLAYBACK_COMPLETED as well as STARTED, because a 250 ms clip may already be over
     * when it is checked.
     */
    private static boolean played(MediaPlayer player) {
        ShadowMediaPlayer.State state = shadowOf(player).getState();
        return state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
    }
}
