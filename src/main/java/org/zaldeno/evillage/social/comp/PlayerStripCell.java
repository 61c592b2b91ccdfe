/*
 * Shows audio controls for one track id and forwards taps and seek drags to the SingleSocialPlayer
 * singleton. Its progress callbacks drive the play/pause icon, the seek bar and the time text. The
 * cell registers as a listener on attach; on detach it unregisters and stops its track. The open
 * button calls animateStrip, which sets the start layout and starts a runner thread that posts
 * step objects. The runners and steps share collapsed, transitionDone, stripOffset, stepSize and
 * frameDelayMs with this class. The cell stays hidden until bind gets a non-null track id.
 */
package org.zaldeno.evillage.social.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.BaseCardLayout;
import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.evillage.social.util.SingleSocialPlayer;
import org.zaldeno.utils.AppUtils;

public class PlayerStripCell extends BaseCardLayout implements View.OnClickListener, SingleSocialPlayer.PlayerListener, SeekBar.OnSeekBarChangeListener,
        View.OnLongClickListener {

    ImageButton playPauseButton, openPlayerButton;
    private ImageButton prevButton, nextButton;
    private SeekBar seekBar;
    private TextView timeText;
    private String currentTrackId;
    View middleView;

    /**
     * collapsed picks the direction of the next animateStrip. transitionDone is false while a
     * runner thread is active; steps set it back on the UI thread, and the runner reads it to
     * stop.
     */
    boolean collapsed = true, transitionDone = true;
    /**
     * stripOffset is the open button's left margin in px during a transition; stepSize is px per
     * frame and negative when collapsing.
     */
    int stripOffset, stepSize;
    /**
     * Together these give the per-frame step as width*4/150, so a 600 px cell moves 16 px per
     * frame.
     */
    private long animationDurationMs = 150;
    long frameDelayMs = 4;


    public PlayerStripCell(Context context) {
        super(context);
        initialize(null);
    }

    public PlayerStripCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    @TargetApi(11)
    public PlayerStripCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    @TargetApi(21)
    public PlayerStripCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(attrs);
    }


    protected void initialize(AttributeSet attrs) {
        Handler mHandler = new Handler();
        initViews();
    }

    @Override
    protected void onAttachedToWindow() {
        // Paired with removeListener in onDetachedFromWindow, so a detached cell gets no player
        // callbacks.
        SingleSocialPlayer.getInstance().addListener(this);
        super.onAttachedToWindow();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPlayPause:
                togglePlayPause();
                break;
            case R.id.btnOpenPlayer:
                animateStrip();
                break;
            case R.id.btnNext:
                // "p35" holds the skip interval in seconds
                int forwardMs = UserPrefs.getIntPref("p35") * 1000;
                // The stored value is in seconds, so 10 becomes 10000 ms forward; btnPrev passes
                // the same amount negated.
                SingleSocialPlayer.getInstance().skip(currentTrackId, forwardMs);
                break;
            case R.id.btnPrev:
                int prevMs = UserPrefs.getIntPref("p35") * 1000;
                SingleSocialPlayer.getInstance().skip(currentTrackId, -(prevMs));
                break;
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        SingleSocialPlayer.getInstance().removeListener(this);
        // Playback of this cell's track ends when the cell leaves its window.
        SingleSocialPlayer.getInstance().stop(currentTrackId);
        super.onDetachedFromWindow();
    }


    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:
            case R.id.btnPrev:
                // Either skip button toggles the interval: a stored 10 becomes 5 and any other
                // value becomes 10. Returning true consumes the long press, so no click follows.
                boolean isTenSec = UserPrefs.getIntPref("p35") == 10;
                int skipSec = isTenSec ? 5 : 10;
                UserPrefs.setIntPref("p35", skipSec);
                updateSkipIcons();
                return true;
        }
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress calls from updateControls also land here with fromUser false. Ignoring them
        // keeps progress reports from turning into seeks.
        if (fromUser) {
            SingleSocialPlayer.getInstance().seekTo(currentTrackId, seekBar.getProgress());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so it runs after layout, when child widths are known. Forcing collapsed to false
        // sends animateStrip down the collapse branch, so each size change animates to the
        // collapsed state, unless a transition is already running.
        post(new Runnable() {
            @Override
            public void run() {
                collapsed = false;
                animateStrip();
            }
        });
    }

    private void initViews() {
        RelativeLayout.inflate(getContext(), R.layout.inflate_player_strip_cell, this);

        playPauseButton = (ImageButton) findViewById(R.id.btnPlayPause);
        middleView = findViewById(R.id.middleOfPlayer);
        prevButton = (ImageButton) findViewById(R.id.btnPrev);
        openPlayerButton = (ImageButton) findViewById(R.id.btnOpenPlayer);
        nextButton = (ImageButton) findViewById(R.id.btnNext);

        timeText = (TextView) findViewById(R.id.textTimeStringLeft);
        seekBar = (SeekBar) findViewById(R.id.seekPlay);


        playPauseButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        prevButton.setOnLongClickListener(this);
        nextButton.setOnLongClickListener(this);
        openPlayerButton.setOnClickListener(this);
        // Hidden until bind receives a track id.
        setVisibility(GONE);

        seekBar.setOnSeekBarChangeListener(this);
    }

    private void togglePlayPause() {
        // One call serves both play and pause; the icon changes only when progress callbacks
        // report the new state.
        SingleSocialPlayer.getInstance().play(getContext(), currentTrackId);

    }

    private void resetPlayButton() {

        // The tag records which drawable is shown, so the reset runs once per switch to the play
        // icon, not on every callback.
        if (playPauseButton.getTag() == null || !playPauseButton.getTag().equals(R.drawable.ic_play_arrow_white)) {
            playPauseButton.setImageResource(R.drawable.ic_play_arrow_white);
            playPauseButton.setTag(R.drawable.ic_play_arrow_white);
            seekBar.setProgress(0);
            timeText.setText("--:--");

        }
    }

    // Expands or collapses the strip; a background thread posts layout steps until the transition is done
    private void animateStrip() {
        // Ignores taps while a runner thread is still stepping.
        if (transitionDone == false) {
            return;
        }

        // Before the first layout the width is 0, and stepSize is derived from it.
        if (getWidth() == 0)
            return;

        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) middleView.getLayoutParams();
        RelativeLayout.LayoutParams oParams = (RelativeLayout.LayoutParams) openPlayerButton.getLayoutParams();

        if (collapsed) {

            // Both views start 12dp inside the play button's right edge, and the 24dp middle view
            // straddles that edge by 12dp on each side.
            mParams.leftMargin = playPauseButton.getWidth() - AppUtils.dpToPx(12);
            oParams.leftMargin = playPauseButton.getWidth() - AppUtils.dpToPx(12);
            mParams.width = AppUtils.dpToPx(24);
            mParams.height = playPauseButton.getHeight();

            stepSize = (int) ((getWidth() * frameDelayMs) / animationDurationMs);

            transitionDone = false;
            stripOffset = oParams.leftMargin;

            // Draws the play button over the middle view, which starts under it.
            playPauseButton.bringToFront();
            new Thread(new ExpandRunner(this, mParams, oParams)).start();
        } else {
            // Same magnitude as expanding but negative; CollapseStep drives the button's margin
            // down toward 35dp.
            stepSize = -(int) ((getWidth() * frameDelayMs) / animationDurationMs);
            transitionDone = false;
            stripOffset = oParams.leftMargin;
            new Thread(new CollapseRunner(this, mParams, oParams)).start();
        }

    }



    private boolean isCurrentTrack(String track) {
        // Null-safe, so an unbound cell matches no track.
        return currentTrackId != null && currentTrackId.equals(track);
    }


    @Override
    public void onProgress(String trackId, int currentPositionMs, int totalDurationMs) {

        // Callbacks for other tracks reset this cell to idle, so only the cell whose track is
        // reported shows progress.
        if (!isCurrentTrack(trackId)) {
            resetPlayButton();
            return;
        }

        SingleSocialPlayer.PlayerState state = SingleSocialPlayer.getInstance().getState();

        if (state == SingleSocialPlayer.PlayerState.UNINIT || state == SingleSocialPlayer.PlayerState.ERROR) {
            resetPlayButton();
            return;
        }


        updateControls(state, currentPositionMs, totalDurationMs);

    }

    private void updateControls(SingleSocialPlayer.PlayerState state, int currentPositionMs, int totalDurationMs) {

        if (SingleSocialPlayer.getInstance().isPlaying(currentTrackId)) {
            if (playPauseButton.getTag() == null ||
                    !playPauseButton.getTag().equals(R.drawable.ic_pause_white)) {
                playPauseButton.setImageResource(R.drawable.ic_pause_white);
                playPauseButton.setTag(R.drawable.ic_pause_white);
            }
        } else {
            if (playPauseButton.getTag() == null ||
                    !playPauseButton.getTag().equals(R.drawable.ic_play_arrow_white)) {
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_white);
                playPauseButton.setTag(R.drawable.ic_play_arrow_white);
            }
        }
        // Example: position 65000 of 180000 ms sets the max to 180000 and the progress to 65000,
        // with both times in the text. A zero duration or a negative position shows --:-- instead.
        if (totalDurationMs > 0 && currentPositionMs > -1) {
            seekBar.setMax(totalDurationMs);
            seekBar.setProgress(currentPositionMs);
            timeText.setText(AppUtils.formatHms((long) currentPositionMs) + " / " + AppUtils.formatHms((long) totalDurationMs));
        } else {
            timeText.setText("--:--");
            seekBar.setProgress(0);
        }


        // During preparation the pause icon shows; the buffering text is written only on the
        // callback that switches the icon.
        if (state == SingleSocialPlayer.PlayerState.PREPARING) {
            if (playPauseButton.getTag() == null || !playPauseButton.getTag().equals(R.drawable.ic_pause_white)) {
                playPauseButton.setImageResource(R.drawable.ic_pause_white);
                playPauseButton.setTag(R.drawable.ic_pause_white);
                timeText.setText(R.string.buffering);
            }
        }
    }

    @Override
    public void onPlaybackError(String trackId) {
        if (isCurrentTrack(trackId)) {
            AppLogger.logInfo("error playing " + trackId);

        }
    }


    @Override
    public void onBuffering(String trackId, int percent) {
        if (isCurrentTrack(trackId)) {
            seekBar.setSecondaryProgress(percent);
            AppLogger.logInfo("buffering " + percent);
        }
    }

    public void bind(SocialPost post, String trackId) {

        // Clearing the tag makes the next callback re-apply its icon even when it matches the one
        // set here.
        playPauseButton.setTag(null);
        this.currentTrackId = trackId;
        playPauseButton.setImageResource(R.drawable.ic_play_arrow_white);
        seekBar.setProgress(0);
        timeText.setText("--:--");
        onPostBound();

        if (currentTrackId == null) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);

        }


    }


    protected void updateSkipIcons() {
        if (nextButton == null || prevButton == null)
            return;
        // Any stored value other than 10 shows the 5-second icons.
        int skipSec = UserPrefs.getIntPref("p35");

        if (skipSec == 10) {
            nextButton.setImageResource(R.drawable.ic_forward_10_white);
            prevButton.setImageResource(R.drawable.ic_replay_10_white);

        } else {

            nextButton.setImageResource(R.drawable.ic_forward_5_white);
            prevButton.setImageResource(R.drawable.ic_replay_5_white);
        }
    }

    private void onPostBound() {
    }
}
