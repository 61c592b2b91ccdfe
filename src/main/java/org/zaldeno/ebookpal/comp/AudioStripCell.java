/*
 * Shows one transcript audio clip as a row of play, skip, wave, time and script views, and either
 * plays the clip through ExoPlayerPool or fetches it through BookDownloadService first. bind
 * stores the clip's key and file and picks the start Mode from whether the file exists or a
 * download for its URL is active. Pool and download callbacks then update the mode, progress bar,
 * play icon and time labels. Listeners are added on attach and in bind, and removed on detach. Two
 * static fields span cells: one links a play click that started a download to an automatic play
 * once that download is INSTALLED, and one keeps scripts open when a cell is bound again.
 */
package org.zaldeno.ebookpal.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.download.BookDownload;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.download.DownloadListener2;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.FileStorage;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.Transcript;
import app.markup.MarkupRenderer;

/**
 * This class represents the audio strip view for transcripts. The default settings is
 * always in xml, the class just switches out what to hide or show.
 */
public class AudioStripCell extends LinearLayout implements ExoPlayerPool.PlayerListener, DownloadListener2, View.OnClickListener, View.OnLongClickListener {

    /**
     * File names of clips whose script is open, shared by every cell so that a cell bound again to
     * the same file reopens its script. Opening a script while more than three names are listed
     * drops the oldest first, so at most four stay listed.
     */
    static List<String> recentScripts = new ArrayList<>();

    /**
     * Absolute path of the clip whose download a play click started. It is static, so whichever
     * cell holds that file when INSTALLED arrives plays it. It is cleared when that cell plays it
     * or leaves the window.
     */
    private static String pendingAutoPlayPath;
    private ImageButton playButton;
    private ImageButton reviewButton, forwardButton;
    private TextView elapsedLabel, durationLabel;
    private TextViewEnExtended scriptView;
    private View scriptContainer, scriptToggle;
    private ImageView waveView;
    private File audioFile;
    private Handler handler;
    private boolean dimmed;
    /**
     * A null audioKey means the cell has no keyed clip, and most methods return early.
     */
    private String audioKey, scriptText;
    private Transcript transcript;
    private View cancelButton;
    private ProgressBar progressBar;
    private Mode mode;
    private Animation rotateAnimation;
    private int position;
    private DisplayMode displayMode = DisplayMode.FULL_WAVE;
    /**
     * When set, this file takes precedence over audioFile in path matching, the play icon and
     * playOrDownload.
     */
    private File localFile;
    /**
     * Time of the last cancel tap. For 500 ms after it, STARTED and UPDATE events do not put the
     * cell back into DOWNLOADING.
     */
    private long lastTapTime = 0L;

    public AudioStripCell(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Compares a player path, ignoring case, with the local file if set, else with the keyed audio
     * file, else returns false.
     */
    private boolean matchesPath(String path) {
        if (localFile != null)
            return localFile.getAbsolutePath().equalsIgnoreCase(path);
        else if (audioKey != null && audioFile != null)
            return audioFile.getAbsolutePath().equalsIgnoreCase(path);
        else return false;
    }

    /**
     * Child views come from the inflated strip layout, and every button routes clicks to this
     * cell; the script toggle gets its listener in bind. A max of 100 makes every progress value a
     * percentage.
     */
    private void initViews() {
        inflate(getContext(), R.layout.inflate_audio_strip, this);
        playButton = findViewById(R.id.btnPlayPauseEmpty);
        reviewButton = findViewById(R.id.btnReviewAudio);
        forwardButton = findViewById(R.id.btnFastForwardAudio);
        waveView = findViewById(R.id.icAudioWave);
        elapsedLabel = findViewById(R.id.textAudioInfoEmpty1);
        durationLabel = findViewById(R.id.textAudioInfoEmpty2);
        scriptView = findViewById(R.id.textAudioScript);
        scriptContainer = findViewById(R.id.linAudioScript);
        scriptToggle = findViewById(R.id.btnToggleAudioScript);
        cancelButton = findViewById(R.id.btnCancel);
        progressBar = findViewById(R.id.progress);
        playButton.setOnClickListener(this);
        reviewButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        playButton.setOnLongClickListener(this);
        reviewButton.setOnLongClickListener(this);
        forwardButton.setOnLongClickListener(this);
        cancelButton.setOnClickListener(this);
        progressBar.setMax(100);
    }

    /**
     * True when this cell's keyed file is the one a download-started play waits for; the path
     * compare ignores case.
     */
    private boolean isAwaitingAutoPlay() {
        if (audioKey == null || audioFile == null)
            return false;
        String path = audioFile.getAbsolutePath(); // todo: what if it is playing and bind is called again?
        return path.equalsIgnoreCase(pendingAutoPlayPath);
    }

    /**
     * The script is rendered and shown only while this file's name is in recentScripts, and hidden
     * otherwise.
     */
    private void updateScriptView() {
        if (audioFile == null) return;
        if (recentScripts.contains(audioFile.getName())) { // todo: test with multiple transcripts, we may remove the wrong recent script
            MarkupRenderer.render(getContext(), scriptView, scriptText, null, false);
            scriptView.setVisibility(View.VISIBLE);
        } else scriptView.setVisibility(View.GONE);
    }

    /**
     * Last playback percent read for a paused matching clip; 100 is stored as 0 so a finished clip
     * shows an empty bar.
     */
    int playbackProgress;

    /**
     * Fills the labels with the pool's position and duration as formatted time. This happens only
     * for a keyed clip whose labels are visible, and not in MINI or FULL_SEEKBAR. Dimmed cells in
     * night mode use translucent white for both labels.
     */
    private void updateTimeLabels() {

        if (audioKey == null) return;
        if (displayMode == DisplayMode.MINI || displayMode == DisplayMode.FULL_SEEKBAR) return;

        if (elapsedLabel.getVisibility() == View.VISIBLE) {

            if (audioKey != null) {

                String elapsed = AppUtils.formatHhMmSs(ExoPlayerPool.getPositionOf(audioFile));
                String duration = AppUtils.formatHhMmSs(ExoPlayerPool.getDurationOf(audioFile));

                elapsedLabel.setText(elapsed);
                durationLabel.setText(" | " + duration);
            } else {

                elapsedLabel.setText("00:00");
                durationLabel.setText("00:00");
            }

            elapsedLabel.setTextColor(getResources().getColor(R.color.text_color));
            durationLabel.setTextColor(getResources().getColor(R.color.text_color_grey));
            if (dimmed) {
                if (UserPrefs.isNightModeActive()) {
                    elapsedLabel.setTextColor(getResources().getColor(R.color.white_trans));
                    durationLabel.setTextColor(getResources().getColor(R.color.white_trans));
                }
            }


        }
    }

    private LayoutInflater getLayoutInflater() {
        return ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    private void updatePlayIcon() {

        // The local file decides first; otherwise the audio file path is checked, or the raw key
        // when there is no file.
        File pathCheck = localFile;
        if (pathCheck != null) {
            if (ExoPlayerPool.isPlayingPath(pathCheck.getAbsolutePath()))
                setImagePlay(R.drawable.ic_pause_white);
            else
                setImagePlay(R.drawable.ic_play_arrow_white);
        } else {
            String key = audioFile != null ? audioFile.getAbsolutePath() : audioKey;
            if (ExoPlayerPool.isPlayingPath(key))
                setImagePlay(R.drawable.ic_pause_white);
            else setImagePlay(R.drawable.ic_play_arrow_white);
        }
        if (playButton != null && audioFile != null) {
            audioFile.exists();
        }
    }


    /**
     * The return value tells playOrDownload whether to mark this file for automatic play.
     */
    private boolean startDownload() {
        return BookDownloadService.startDownload(getContext(), ServerUrls.getAudioUrl(audioKey), false, audioKey, transcript);
    }

    /**
     * The tag holds the current icon id, so repeated callbacks do not set the same resource again.
     */
    private void setImagePlay(int icon) {
        if (playButton.getTag() != null)
            if ((int) playButton.getTag() == icon)
                return;
        playButton.setTag(icon);
        playButton.setImageResource(icon);
    }

    public int getPosition() {
        return position;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pairs with the removals in onDetachedFromWindow, so a cell off screen gets no pool or
        // download callbacks.
        ExoPlayerPool.addListener(this);
        BookDownloadService.addListener(this);
    }

    /**
     * Clicks use audioFile, so they assume bind has run.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnToggleAudioScript:
                // A hidden script is opened by listing its name, and a shown one is closed by
                // unlisting it. For example, with four names listed, opening a fifth first drops
                // the oldest.
                if (scriptView.getVisibility() == GONE) {
                    if (recentScripts.size() > 3) recentScripts.remove(0);
                    recentScripts.add(audioFile.getName());
                } else recentScripts.remove(audioFile.getName());
                updateScriptView();

                break;
            case R.id.btnCancel:
                if (audioKey != null) {
                    // Starts the 500 ms window in which download progress events are ignored.
                    lastTapTime = System.currentTimeMillis();
                    BookDownloadService.cancelDownload(ServerUrls.getAudioUrl(audioKey));
                }
                break;
            case R.id.btnPlayPauseEmpty:
                playOrDownload(true);
                break;
            case R.id.btnFastForwardAudio: {
                // The integer preference is read as seconds; for example 10 seeks by 10000 ms
                // forward or -10000 ms back.
                int secs = UserPrefs.getIntPref("p35");
                ExoPlayerPool.seekBy(audioFile.getAbsolutePath(), secs * 1000);
                break;
            }
            case R.id.btnReviewAudio: {
                int secs = UserPrefs.getIntPref("p35");
                ExoPlayerPool.seekBy(audioFile.getAbsolutePath(), -secs * 1000);
                break;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ExoPlayerPool.removeListener(this);
        BookDownloadService.removeListener(this);
        // With the pending path cleared, a download that finishes later starts no playback in any
        // cell.
        if (isAwaitingAutoPlay())
            pendingAutoPlayPath = null;
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on play and on the skip buttons triggers different pool notifications. The
        // skip buttons also toggle the jump-seconds preference first.
        if (v.equals(playButton)) {
            ExoPlayerPool.notifyListenersPlay();
            return true;
        } else if (v.equals(reviewButton) || v.equals(forwardButton)) {
            UserPrefs.toggleJumpSeconds(getContext());
            ExoPlayerPool.notifyListenersTick();
            return true;
        }
        return false;
    }

    public void setPosition(int position) {
        this.position = position;
    }


    public AudioStripCell(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    public AudioStripCell(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AudioStripCell(Context context, @Nullable AttributeSet attrs,
                          int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // A Handler made with no argument binds to the constructing thread's looper;
        // onStatusChanged posts its view updates through it.
        handler = new Handler();
        initViews();
    }

    /**
     * A local file toggles playback directly. Otherwise an existing keyed file is played, or, when
     * download is true, fetched. pendingAutoPlayPath is set only if the download actually started.
     */
    private void playOrDownload(boolean download) {

        // The local copy shadows the field for the rest of the method.
        File localFile = this.localFile;

        if (localFile != null) {
            ExoPlayerPool.togglePlayback(localFile.getAbsolutePath());
            return;
        }

        // Past this point audioFile comes from bind, so a keyed cell must be bound first.
        if (audioKey == null) return;

        if (audioFile.exists()) {
            setMode(Mode.DOWNLOADED);
            ExoPlayerPool.togglePlayback(audioFile.getAbsolutePath());
            // The long-click hint fades in on the first play only, because the preference is
            // written false right away. Every later play hides it.
            boolean showFinalHint = UserPrefs.getBoolPref("p144", true);
            if (showFinalHint) {
                UserPrefs.setPref("p144", "false");
                View v = findViewById(R.id.textHintLongClickToToggleMasterAudioController);
                AppUtils.setVisibilityAnimated(v, VISIBLE, true);
            } else findViewById(R.id.textHintLongClickToToggleMasterAudioController).setVisibility(View.GONE);
            // When this flag is set it is cleared, and listeners get a single play-state-true
            // notification.
            if(UserPrefs.getBoolPref("p140", false)) {
                UserPrefs.setPref("p140", "false");
                ExoPlayerPool.notifyListenersPlayState(true);
            }
        } else if (download) {
            if (startDownload()) {
                pendingAutoPlayPath = audioFile.getAbsolutePath();
            }
        }
    }

    /**
     * For example, a tap at t hides a progress event at t+300 ms but not one at t+600 ms.
     */
    protected boolean recentlyTapped() {
        return System.currentTimeMillis() - lastTapTime < 500;
    }


    /**
     * Binding readies the cell for a new clip, and it must run before clicks or callbacks use
     * audioFile or audioKey.
     */
    public void bind(Transcript transcript,
                     String audioKey,
                     String scriptText,
                     int position,
                     DisplayMode displayMode,
                     boolean dimmed) {

        this.transcript = transcript;
        this.audioKey = audioKey;
        this.scriptText = scriptText;
        this.dimmed = dimmed;
        audioFile = FileStorage.getAudioFileNamed(transcript, audioKey);
        this.displayMode = displayMode;

        playButton.setBackgroundResource(R.drawable.btn_image_bubble_r_dark);

        // Screen width in pixels is compared with 420 dp, so narrow screens get the short wave
        // image. FULL_WAVE_WITH_REV later overrides this with the short image anyway.
        if (AppUtils.getScreenWidth() < AppUtils.dpToPx(420)) {
            waveView.setImageResource(R.drawable.ic_audio_wave_dark_short);
        } else
            waveView.setImageResource(R.drawable.ic_audio_wave_dark);
        waveView.setAlpha(1.0f);
        if (dimmed) {
            if (UserPrefs.isNightModeActive()) {
                waveView.setAlpha(0.75f);
            }
        }

        applyDisplayMode(displayMode);
        setVisibility(VISIBLE);

        // With no script text the script area is hidden. Otherwise the script starts hidden and
        // updateScriptView reopens it if the file name is listed.
        if (TextUtils.isEmpty(scriptText)) scriptContainer.setVisibility(GONE);
        else {
            scriptContainer.setVisibility(View.VISIBLE);
            scriptView.setVisibility(GONE);
            scriptToggle.setOnClickListener(this);
            scriptView.setTextSize(UserPrefs.getAdjustedTextSize(true) - 2);
            scriptView.setTypeface(UserPrefs.getLightTypeface());
            scriptView.setLineSpacing(AppUtils.dpToPx((float) UserPrefs.getLineSpacingPref()), 1);
            scriptView.setTouchEnabled(true);
            updateScriptView();
        }
        this.position = position;


        // Resetting mode to null makes setMode redo the views even when the new clip is in the
        // same mode as the last one.
        mode = null;
        if (audioFile.exists()) setMode(Mode.DOWNLOADED); else {
            BookDownload download = BookDownloadService.findActiveByUrl(ServerUrls.getAudioUrl(audioKey));
            if (download != null) {
                setMode(Mode.DOWNLOADING);
                // A base of 1 keeps a started download visible; for example progress 0 shows 1.
                setProgress(download.getProgress(), 1);
            } else setMode(Mode.WAITING);
        }
        ExoPlayerPool.addListener(this);
        BookDownloadService.addListener(this);

        updateTimeLabels();

        findViewById(R.id.textHintLongClickToToggleMasterAudioController).setVisibility(View.GONE);
    }


    @Override
    public void onTick() {
        // The skip icons are rebuilt on each tick notification, which the long press on a skip
        // button sends after changing the jump seconds.
        AppUtils.setSkipButtonIcons(reviewButton, forwardButton);
    }

    /**
     * For a keyed clip in FULL_WAVE or FULL_WAVE_WITH_REV, the requested visibility is applied
     * with an animated transition only when it differs from the current one.
     */
    private void setTimeLabelsVisibility(int visibility) {

        if (audioKey != null) {
            if (displayMode == DisplayMode.FULL_WAVE || displayMode == DisplayMode.FULL_WAVE_WITH_REV) {
                if (elapsedLabel.getVisibility() != visibility) {
                    AppUtils.beginAnimatedTransition(this);
                    elapsedLabel.setVisibility(visibility);
                    durationLabel.setVisibility(visibility);
                }
                return;
            }
        }
        // otherwise the labels follow the display mode
        if (displayMode == DisplayMode.FULL_WAVE_WITH_REV || displayMode == DisplayMode.FULL_WAVE_WITH_TIME) {
            elapsedLabel.setVisibility(VISIBLE);
            durationLabel.setVisibility(VISIBLE);
        } else {
            elapsedLabel.setVisibility(GONE);
            durationLabel.setVisibility(GONE);
        }
    }


    private void setMode(Mode mode) {
        // A repeated mode is ignored, so progress events during a download do not restart the spin
        // animation.
        if (mode == this.mode) return;
        this.mode = mode;
        // WAITING shows only play, and DOWNLOADING swaps play for a spinning bar and cancel.
        // INSTALLING shows a full bar, and DOWNLOADED shows play over an empty bar that later
        // tracks playback.
        switch (mode) {
            case WAITING:
                playButton.setVisibility(VISIBLE);
                updatePlayIcon();
                progressBar.setVisibility(GONE);
                cancelButton.setVisibility(GONE);
                progressBar.clearAnimation();
                break;
            case DOWNLOADING:
                progressBar.setVisibility(VISIBLE);
                playButton.setVisibility(GONE);
                cancelButton.setVisibility(VISIBLE);
                if (rotateAnimation == null) {
                    rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate1);
                }
                progressBar.startAnimation(rotateAnimation);
                break;
            case INSTALLING:
                progressBar.setVisibility(VISIBLE);
                playButton.setVisibility(GONE);
                cancelButton.setVisibility(GONE);
                setProgress(100, 1);
                break;
            case DOWNLOADED:
                playButton.setVisibility(VISIBLE);
                updatePlayIcon();
                cancelButton.setVisibility(GONE);
                progressBar.clearAnimation();
                progressBar.setProgress(0);
                progressBar.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Raises p to at least base. Download callers pass 1 and playback callers pass 0; for example
     * setProgress(0, 1) shows 1.
     */
    public void setProgress(int p, int base) {
        if (p < base) p = base;
        progressBar.setProgress(p);
    }

    /**
     * LOW_PROFILE has no case here, so for it only the skip icons are refreshed and the
     * visibilities stay unchanged.
     */
    private void applyDisplayMode(DisplayMode displayMode) {
        switch (displayMode) {
            case FULL_WAVE_WITH_TIME:
                reviewButton.setVisibility(View.GONE);
                forwardButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                waveView.setVisibility(View.VISIBLE);
                elapsedLabel.setVisibility(View.VISIBLE);
                durationLabel.setVisibility(View.VISIBLE);
                break;
            case FULL_WAVE_WITH_REV:
                // rev - fwd icons with short wave
                reviewButton.setVisibility(View.VISIBLE);
                forwardButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                waveView.setImageResource(R.drawable.ic_audio_wave_dark_short);
                // The wave shows only at 440 dp or wider.
                waveView.setVisibility(AppUtils.getScreenWidthDp(getContext()) >= 440 ? VISIBLE : GONE);
                elapsedLabel.setVisibility(View.VISIBLE);
                durationLabel.setVisibility(View.VISIBLE);
                break;
            case FULL_WAVE:
                // wave with no time visible
                reviewButton.setVisibility(View.GONE);
                forwardButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                waveView.setVisibility(View.VISIBLE);
                elapsedLabel.setVisibility(View.GONE);
                durationLabel.setVisibility(View.GONE);
                break;
            case WAVE_NO_TIME:
                reviewButton.setVisibility(View.GONE);
                forwardButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                waveView.setVisibility(View.VISIBLE);
                elapsedLabel.setVisibility(View.GONE);
                durationLabel.setVisibility(View.GONE);
                break;
            case MINI:
                reviewButton.setVisibility(View.GONE);
                forwardButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                waveView.setVisibility(View.GONE);
                elapsedLabel.setVisibility(View.GONE);
                durationLabel.setVisibility(View.GONE);
                break;
            case FULL_SEEKBAR:
                reviewButton.setVisibility(View.VISIBLE);
                forwardButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                waveView.setVisibility(View.GONE);
                elapsedLabel.setVisibility(View.GONE);
                durationLabel.setVisibility(View.GONE);
                break;
        }
        AppUtils.setSkipButtonIcons(reviewButton, forwardButton);
    }

    @Override
    public void onSourceChanged(final String path) {
        boolean matchesPath = matchesPath(path);
        if (matchesPath && ExoPlayerPool.isPlayingPath(path)) {
            progressBar.setVisibility(View.VISIBLE);
            AudioStripCell.this.setImagePlay(R.drawable.ic_pause_white);
            setProgress(ExoPlayerPool.getProgressPercent(), 0);
            updateTimeLabels();
            setTimeLabelsVisibility(VISIBLE);
        } else if (mode == Mode.DOWNLOADED) {
            progressBar.setVisibility(View.VISIBLE);
            if (matchesPath) {
                setTimeLabelsVisibility(VISIBLE);
                AudioStripCell.this.setImagePlay(R.drawable.ic_play_arrow_white);
                playbackProgress = ExoPlayerPool.getProgressPercent();
                if (playbackProgress == 100) playbackProgress = 0;
                setProgress(playbackProgress, 0);
                updateTimeLabels();
            } else {
                setTimeLabelsVisibility(displayMode == DisplayMode.FULL_WAVE_WITH_REV ? VISIBLE : GONE);
                AudioStripCell.this.setImagePlay(R.drawable.ic_play_arrow_white);
                setProgress(0, 0);
            }
        } else {
            setTimeLabelsVisibility(displayMode == DisplayMode.FULL_WAVE_WITH_REV ? VISIBLE : GONE);
        }
    }

    @Override
    public void onStatusChanged(BookDownload download) {
        // Events for other clips are dropped by comparing the download URL, ignoring case, with
        // this key's audio URL.
        if (audioKey == null) return;
        if (download == null) return;
        if (!download.getUrl().equalsIgnoreCase(ServerUrls.getAudioUrl(audioKey)))
            return;
        // The view changes run through the handler, on the thread that built the cell.
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (download.getStatus()) {
                    case STARTED:
                    case CONNECTING:
                        if (!recentlyTapped()) {
                            setMode(Mode.DOWNLOADING);
                            setProgress(0, 1);
                        }
                        break;
                    case UPDATE:
                        if (!recentlyTapped()) {
                            setMode(Mode.DOWNLOADING);
                            setProgress(download.getProgress(), 1);
                        }
                        break;
                    case SUCCESS:
                        setMode(Mode.INSTALLING);
                        break;
                    case INSTALLED:
                        setMode(Mode.DOWNLOADED);
                        // The waiting flag is cleared before the click, so the click's
                        // playOrDownload finds the file and plays it without starting another
                        // download.
                        if (isAwaitingAutoPlay()) {
                            pendingAutoPlayPath = null;
                            playButton.callOnClick();
                        }
                        break;
                    case ABORTED:
                        setMode(Mode.WAITING);
                        break;
                    case FAILED:

                        setMode(Mode.WAITING);
                        AppLogger.logInfo("failed download " + download.getErrorCode());

                        // Code 192 shows R.string.disk_is_full and code 0 shows
                        // R.string.error_downloading_maybe_no_net. Any other code only logs.
                        if (download.getErrorCode() == 192) {
                            Toast.makeText(App.me, App.me.getString(R.string.disk_is_full), Toast.LENGTH_SHORT).show();
                        } else if (download.getErrorCode() == 0) {
                            Toast.makeText(App.me, App.me.getString(R.string.error_downloading_maybe_no_net), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onPlay() {
    }

    @Override
    public void onPlayStateChanged(boolean playing) {
    }

    /**
     * Download and play states, which setMode turns into button and progress bar visibility.
     */
    public enum Mode {
        WAITING, DOWNLOADING, INSTALLING, DOWNLOADED
    }

    /**
     * Layout variants for applyDisplayMode; LOW_PROFILE has no case there.
     */
    public enum DisplayMode {
        FULL_SEEKBAR, FULL_WAVE, WAVE_NO_TIME, FULL_WAVE_WITH_REV, FULL_WAVE_WITH_TIME, MINI, LOW_PROFILE;
    }
}
