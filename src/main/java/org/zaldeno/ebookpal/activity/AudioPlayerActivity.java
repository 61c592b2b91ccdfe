/*
 * Provides the shared audio player strip for subclass activities. It binds the seek bar, time
 * labels and transport buttons, turns their input into PlaybackService requests, and redraws
 * progress from the service's static position, duration and playing state. Local broadcasts from
 * PlaybackService and PlayListService reach five receivers only between onResume and onPause. Each
 * receiver calls an overridable empty hook and then, except for progress updates, onStateChanged.
 * The receivers and views are created in initViews, and registerReceivers and updateProgressUi
 * rely on them. The open-player button is handled by PlayerToggleListener, which animates the
 * strip through the package-visible fields animationDone, showNextIcon, slideStep and slideOffset.
 */
package org.zaldeno.ebookpal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zaldeno.ebookpal.util.CounterPrefs;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.NotificationUtils;
import org.zaldeno.evillage.video.BaseLookupActivity;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.DictionaryLookupListener;
import org.zaldeno.utils.AppUtils;
import org.talroro.play.PlayListService;
import org.talroro.play.PlayUtil;
import org.talroro.play.PlaybackService;

/**
 * Base layout structure for activities containing player
 */
public abstract class AudioPlayerActivity extends BaseLookupActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Max and progress are both whole seconds, set from the service in updateProgressUi; user
     * moves are converted back to milliseconds before seeking.
     */
    protected SeekBar seekBar;
    ImageButton openPlayerButton, playPauseButton;
    ViewGroup middleView;
    /**
     * animationDone is false only while an expand or collapse animation runs, and
     * PlayerToggleListener ignores clicks until it is true again; showNextIcon is true while the
     * strip is collapsed and false once it is fully expanded.
     */
    boolean animationDone=true, showNextIcon=true;
    private ImageButton prevButton, nextButton, loopButton;
    private ImageButton settingsButton;
    private TextView timeLeftView;
    private TextView timeRightView;
    private ExecutorService sLookupThread = Executors.newFixedThreadPool(1);
    private Handler sHandler = new Handler();
    // playback info
    private boolean playIconShown;
    private ProgressReceiver progressReceiver;
    private PlaybackReceiver playbackReceiver;
    private PauseReceiver pauseReceiver;
    private StopReceiver stopReceiver;
    private PlayListReceiver playlistReceiver;
    /**
     * Both values are milliseconds: a full slide takes about animDuration with one frame every
     * animFrameDelay, so PlayerToggleListener sets slideStep to the container width times 4 over
     * 150, e.g. 16 px per frame for a 600 px container.
     */
    long animDuration = 150, animFrameDelay = 4;
    /**
     * slideStep is the signed pixel change per frame and is negative while collapsing; slideOffset
     * is the current left margin of the open-player button in pixels.
     */
    int slideStep, slideOffset;

    /**
     * Playback is stopped, after the onBeforeStop hook, only when it is playing; the now-playing
     * list is then emptied and the service shut down before the activity finishes.
     */
    @Override
    public void closeActivity() {
        PlayUtil.cancelStop();
        if (PlaybackService.isPlaying()) {
            onBeforeStop();
            PlaybackService.requestStop(AudioPlayerActivity.this);
        }
        // clear now playing
        PlayListService.getInstance().setPlayList(null, new ArrayList<>(), PlayListService.PlayListMode.list_podcast);
        PlaybackService.shutdownService(AudioPlayerActivity.this);
        finish();
    }

    /**
     * Every id here must exist in the subclass layout, or the listener calls throw
     * NullPointerException. The open-player button gets PlayerToggleListener instead of this, so
     * onClick never receives it.
     */
    private void bindViews() {
        seekBar = (SeekBar) findViewById(R.id.seekPlay);
        timeLeftView = (TextView) findViewById(R.id.textTimeStringLeft);
        timeRightView = (TextView) findViewById(R.id.textTimeStringRight);
        timeLeftView.setText("00:00");
        timeRightView.setText("00:00");
        prevButton = (ImageButton) findViewById(R.id.btnPrev);
        prevButton.setOnClickListener(this);
        settingsButton = (ImageButton) findViewById(R.id.btnPlayerSettings);
        settingsButton.setOnClickListener(this);
        loopButton = (ImageButton) findViewById(R.id.btnToggleLoop);
        loopButton.setOnClickListener(this);
        playPauseButton = (ImageButton) findViewById(R.id.btnPlayPause);
        playPauseButton.setOnClickListener(this);
        openPlayerButton = (ImageButton) findViewById(R.id.btnOpenPlayer);
        middleView = (ViewGroup) findViewById(R.id.middleOfPlayer);
        nextButton = (ImageButton) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        openPlayerButton.setOnClickListener(new PlayerToggleListener(this));
    }

    /**
     * Follows the raw boolean preference and is called on resume, after each loop toggle and after
     * player settings, so the icon matches the stored value.
     */
    private void updateLoopIcon() {
        if (UserPrefs.getBoolPrefRaw("PREF_LOOP_PLAYING")) {
            loopButton.setImageResource(R.drawable.ic_repeat_one_white);
        } else {
            loopButton.setImageResource(R.drawable.ic_loop_off_white);
        }
    }

    /**
     * The pause receiver fires on the service's pause action and the stop receiver on its stop
     * action. Each receiver listens to exactly one action.
     */
    private void registerReceivers() {
        AppUtils.registerLocalReceiver(this, playbackReceiver, new IntentFilter(PlaybackService.startAction));
        AppUtils.registerLocalReceiver(this, progressReceiver, new IntentFilter(PlaybackService.updateAction));
        AppUtils.registerLocalReceiver(this, pauseReceiver, new IntentFilter(PlaybackService.pauseAction));
        AppUtils.registerLocalReceiver(this, stopReceiver, new IntentFilter(PlaybackService.stopAction));
        AppUtils.registerLocalReceiver(this, playlistReceiver, new IntentFilter(PlayListService.ACTION_CURRENT_POSITION_CHANGED));
    }

    /**
     * Removes all five receivers in one call, mirroring registerReceivers, and is called from
     * onPause.
     */
    private void unregisterReceivers() {
        AppUtils.unregisterLocalReceivers(this, new BroadcastReceiver[]{playbackReceiver, progressReceiver,
                pauseReceiver, stopReceiver, playlistReceiver});
    }

    @Override
    protected void initViews() {
        super.initViews();
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        bindViews();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            // Only drags by the user seek, so the setProgress calls made by updateProgressUi do
            // not feed back into seekTo. Progress is in seconds: dragging to 90 seeks to 90000 ms.
            // With no current play list item the bar springs back to 0.
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                if (fromUser) {
                    try {
                        if (PlayListService.getInstance().getCurrentItem() != null) {
                            PlaybackService.seekTo(AudioPlayerActivity.this, progress * 1000);
                        } else {
                            seekbar.setProgress(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        progressReceiver = new ProgressReceiver();
        playbackReceiver = new PlaybackReceiver();
        pauseReceiver = new PauseReceiver();
        stopReceiver = new StopReceiver();
        playlistReceiver = new PlayListReceiver();
    }

    /**
     * Gates the previous, play/pause and next buttons in onClick; the loop and settings buttons
     * respond regardless.
     */
    protected abstract boolean isPlayerReady();

    /**
     * Called after every playback, pause, stop and play list broadcast.
     */
    protected void onStateChanged() {

    }

    public void onPlaybackPaused() {

    }

    public void onPlaybackStopped() {

    }

    protected void onPlaylistChanged() {

    }

    public void onPlaybackBroadcast(Intent i) {

    }

    /**
     * Called after the player settings were applied.
     */
    protected void onPlayerSettingsApplied() {

    }

    /**
     * Called before playback is stopped while closing.
     */
    protected void onBeforeStop() {

    }

    /**
     * Jumps straight to the collapsed end state that CollapseStep reaches: button margin 35 dp,
     * middle width 0 and the next icon. animationDone is left unchanged.
     */
    protected void collapsePlayerStrip() {
        RelativeLayout.LayoutParams middleParams = (RelativeLayout.LayoutParams) middleView.getLayoutParams();
        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) openPlayerButton.getLayoutParams();
        buttonParams.leftMargin = AppUtils.dpToPx(35);
        middleParams.width = 0;
        openPlayerButton.requestLayout();
        middleView.requestLayout();
        showNextIcon = true;
        openPlayerButton.setImageResource(R.drawable.ic_next_item_white);
    }

    /**
     * Milliseconds are truncated to whole seconds, and the labels and seek bar change only when
     * the duration is at least one second, so with nothing loaded they keep their previous values.
     * playIconShown records which image the play button holds, so the image is replaced only on a
     * change. Any Throwable is logged and the UI is left partly updated.
     */
    protected void updateProgressUi() {
        try {
            int positionSeconds = PlaybackService.getCurrentPosition() / 1000;
            int durationSeconds = PlaybackService.getDuration() / 1000;
            // not playing, but seek bar on end
            if (!PlaybackService.isPlaying() && (PlaybackService.getDuration() == PlaybackService.getPosition())) {
                positionSeconds = 0;
            }
            if (durationSeconds > 0) {
                timeLeftView.setText(formatTime(positionSeconds));
                timeRightView.setText(formatTime(durationSeconds));
            }

            // update seek bar
            if (durationSeconds > 0) {
                seekBar.setMax(durationSeconds);
                seekBar.setProgress(positionSeconds);
            }
            if (PlaybackService.isPlaying() && !playIconShown) {
                playIconShown = true;
                playPauseButton.setImageResource(R.drawable.ic_pause_white);
            } else {
                if (!PlaybackService.isPlaying() && playIconShown) {
                    playIconShown = false;
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_white);
                }
                // reset timer if reached end
                if (positionSeconds == durationSeconds) {
                    seekBar.setProgress(0);
                    timeLeftView.setText("00:00");
                }
            }
            // no current item
            if (PlayListService.getInstance().getCurrentItem() == null) {
                timeLeftView.setText("00:00");
                timeRightView.setText("00:00");
                seekBar.setProgress(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Previous and next move by the p35 step in opposite directions, and play/pause asks the
     * service for the opposite of its current state. The loop preference is stored as the string
     * "true" or "false". Its hint toast appears only while the counter is below 2, i.e. on the
     * first two toggles, and status is read after the toggle, so the toast names the new state.
     */
    @Override
    public void onClick(View v) {
        PlaybackService.getPosition();
        if (v.equals(prevButton) && isPlayerReady()) {
            // The step size "p35" is stored in seconds. seekBy takes milliseconds.
            seekBy(-UserPrefs.getIntPref("p35") * 1000);
        } else if (v.equals(playPauseButton) && isPlayerReady()) {
            try {
                if (!PlaybackService.isPlaying()) {
                    PlaybackService.requestPlay(this);
                } else {
                    PlaybackService.requestPause(this);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else if (v.equals(nextButton) && isPlayerReady()) {
            seekBy(UserPrefs.getIntPref("p35") * 1000);
        } else if (v.equals(loopButton)) {
            UserPrefs.setPref("PREF_LOOP_PLAYING", String.valueOf(!UserPrefs.getBoolPrefRaw("PREF_LOOP_PLAYING")));
            if (CounterPrefs.getCounter("COUNTER_HINT_AUDIO_LOOP_STATUS") < 2) {
                CounterPrefs.incrementCounter("COUNTER_HINT_AUDIO_LOOP_STATUS");
                boolean status = UserPrefs.getBoolPrefRaw("PREF_LOOP_PLAYING");
                NotificationUtils.showToast(findViewById(R.id.linHintLoopStatus), (TextView) findViewById(R.id.textHintLoopStatus), status ? getString(R.string.loop_is_on) : getString(R.string.loop_is_off), 1600);

            }
            updateLoopIcon();
        } else if (v.equals(settingsButton)) {
            openPlayerSettings();
        }
    }

    /**
     * After 300 ms, once the new configuration has been laid out, an expanded strip is collapsed,
     * since its margins were computed from the old container width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DictionaryLookupListener.dismissPopup();
        runDelayed(new Runnable() {

            @Override
            public void run() {
                if (!showNextIcon) {
                    collapsePlayerStrip();
                }
            }
        }, 300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlaybackService.ensureStarted(this);
    }

    /**
     * Receivers are removed before super.onPause, so no broadcast reaches a paused activity.
     */
    @Override
    protected void onPause() {
        unregisterReceivers();
        super.onPause();
    }

    /**
     * Registers first, then redraws the loop icon and progress at once, because broadcasts sent
     * while paused were not received.
     */
    @Override
    protected void onResume() {
        registerReceivers();
        super.onResume();
        applyKeepScreenOn();
        updateLoopIcon();
        updateProgressUi();
    }

    /**
     * Called every time there is a progress update. This is to force update the user interface.
     */
    public void onProgressUpdate(Intent i) {
        updateProgressUi();
    }

    /**
     * millis is a signed offset. Going forward, the target is capped at duration minus 1000 and
     * used only if it is ahead: position 95000, duration 100000 and +10000 give 99000, but at
     * position 99500 the cap of 99000 is behind, so nothing happens. Going backward clamps at 0,
     * so 3000 - 10000 seeks to 0. Zero takes the backward branch and seeks to the current
     * position.
     */
    protected void seekBy(int millis) {
        int position = PlaybackService.getPosition();
        if (millis > 0) {
            millis += position;
            if (millis > PlaybackService.getDuration()) {
                millis = PlaybackService.getDuration() - 1000;
            }

            if (millis > position) {
                PlaybackService.seekTo(this, millis);
            }
        } else {
            PlaybackService.seekTo(this, Math.max(0, position + millis));
        }
    }

    /**
     * The callback runs after settings are applied: speed is reapplied only while playing, and
     * then progress, the loop icon and the subclass hook follow. getCurrentSeries is called twice
     * and must not return null.
     */
    protected void openPlayerSettings() {
        PlayUtil.showPlayerSettings(AudioPlayerActivity.this, new Runnable() {
            @Override
            public void run() {
                if (PlaybackService.isPlaying()) {
                    PlaybackService.applyPlaybackSpeed(getCurrentSeries().getId());
                }
                updateProgressUi();
                updateLoopIcon();
                onPlayerSettingsApplied();
            }
        }, getCurrentSeries().getId());
    }

    protected abstract TranscriptSeries getCurrentSeries();

    /**
     * Hours appear only when nonzero, and each part is zero-padded to two digits with the US
     * locale: 3725 gives hr 1, rem 125, 2 min and 5 s, so "01:02:05", while 65 gives "01:05".
     */
    public static String formatTime(int seconds) {
        String retval;
        int hr = seconds / 3600;

        String str = "";
        if (hr > 0) {
            str = String.format(Locale.US, "%02d", hr) + ":";
        }

        int rem = seconds % 3600;
        int mn = rem / 60;
        retval = str + String.format(Locale.US, "%02d", mn) + ":";

        int sec = rem % 60;
        retval = retval + String.format(Locale.US, "%02d", sec);

        return retval;
    }

    /**
     * Receiver for progress updates
     */
    private class ProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress updates go only to onProgressUpdate, never to onStateChanged.
            onProgressUpdate(intent);
        }
    }

    /**
     * Receiver for playback broadcasts
     */
    private class PlaybackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onPlaybackBroadcast(intent);
            onStateChanged();
        }
    }

    /**
     * Receiver for the pause broadcast
     */
    private class PauseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onPlaybackPaused();
            onStateChanged();
        }

    }
    /**
     * Receiver for the play list
     */
    private class PlayListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onPlaylistChanged();
            onStateChanged();
        }

    }

    /**
     * Receiver for the stop broadcast
     */
    private class StopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onPlaybackStopped();
            onStateChanged();
            // Redraws progress after the hooks so the stopped position and the play icon show at
            // once.
            updateProgressUi();
        }
    }

}
