/*
 * Lays playback controls over a video held in a FrameLayout and drives the MediaPlayerControl
 * given by the caller. show() makes the overlay visible, starts a once-a-second refresh of the
 * seek bar and times on a Handler, and queues a hide after the timeout; hide() cancels both. Taps
 * toggle play and pause and seek bar drags seek the player, each restarting the hide timer so the
 * controls stay up while in use. The seek bar works on a 0 to 1000 scale that is mapped to and
 * from the player's position.
 */
package org.zaldeno.evillage.video;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

/**
 * Player controls laid over the video: a play/pause icon in the centre and a bottom bar with a
 * play/pause button, the position, a seek bar and the duration. show() hides them again after 3
 * s; show(0) keeps them until hide().
 */
public class VideoController extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * What the controller needs from the player; positions and durations must share one unit, as
     * the seek bar arithmetic divides one by the other.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int position);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();
    }

    private static final int DEFAULT_TIMEOUT = 3000;

    private MediaPlayerControl player;
    public ImageView centerIcon;
    private ImageView pauseButton;
    private SeekBar seekBar;
    private TextView currentTime, endTime;
    /**
     * Guards the refresh loop: progressRunnable reposts itself only while this is true.
     */
    private boolean showing = false;
    /**
     * True while the user drags the seek bar, so the refresh loop does not move the thumb under
     * the finger.
     */
    private boolean dragging = false;
    /**
     * Built with the current thread's looper, so the hide and refresh runnables run on the thread
     * that created the controller.
     */
    private final Handler handler = new Handler();

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    // Refreshes the bar every second while the controls show.
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (showing) {
                if (!dragging)
                    updateProgress();
                // The repost sits inside the showing check, so hide(), which clears showing and
                // removes pending posts, ends the loop.
                handler.postDelayed(this, 1000);
            }
        }
    };

    public VideoController(Context context, MediaPlayerControl player) {
        super(context);
        this.player = player;
        inflate(context, R.layout.video_controller, this);
        centerIcon = (ImageView) findViewById(R.id.imgControllerCenter);
        pauseButton = (ImageView) findViewById(R.id.btnControllerPause);
        seekBar = (SeekBar) findViewById(R.id.seekController);
        currentTime = (TextView) findViewById(R.id.textControllerTime);
        endTime = (TextView) findViewById(R.id.textControllerEndTime);
        // Progress is kept in thousandths of the duration rather than in time, so videos of any
        // length map onto the same 0 to 1000 scale.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(this);
        centerIcon.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        // Hidden until the first show().
        setVisibility(View.GONE);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updatePausePlay();
    }

    /**
     * The controls are added over the anchor, filling it.
     */
    public void setAnchorView(FrameLayout anchor) {
        // Detaches from any earlier anchor first, since a view can have only one parent.
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        anchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    public void show(int timeout) {
        // The refresh loop is started only on the change from hidden to shown, so repeated show()
        // calls do not post extra loops.
        if (!showing) {
            setVisibility(View.VISIBLE);
            showing = true;
            handler.post(progressRunnable);
        }
        updatePausePlay();
        updateProgress();
        // Any pending hide is dropped before a new one is queued, so the timeout counts from this
        // call; a timeout of 0 queues none.
        handler.removeCallbacks(hideRunnable);
        if (timeout != 0)
            handler.postDelayed(hideRunnable, timeout);
    }

    public boolean isShowing() {
        return showing;
    }

    public void hide() {
        handler.removeCallbacks(hideRunnable);
        handler.removeCallbacks(progressRunnable);
        setVisibility(View.GONE);
        showing = false;
    }

    /**
     * Reschedules only while showing, so a tap after hide() does not queue a hide for controls
     * already hidden.
     */
    public void restartHideTimer() {
        handler.removeCallbacks(hideRunnable);
        if (showing)
            handler.postDelayed(hideRunnable, DEFAULT_TIMEOUT);
    }

    public void updatePausePlay() {
        int icon = player != null && player.isPlaying() ? R.drawable.ic_pause_white : R.drawable.ic_play_arrow_white;
        centerIcon.setImageResource(icon);
        pauseButton.setImageResource(icon);
    }

    /**
     * The seek bar runs from 0 to 1000; its secondary progress shows the buffered part.
     */
    public int updateProgress() {
        if (player == null)
            return 0;
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        // Skipped when the duration is unknown (0 or less), which avoids dividing by zero. For
        // example, position 45000 of 180000 gives 1000*45000/180000 = 250; the 1000L makes the
        // product a long so long videos cannot overflow an int.
        if (duration > 0)
            seekBar.setProgress((int) (1000L * position / duration));
        // The buffered percent 0..100 times 10 matches the 0..1000 scale, e.g. 40% buffered gives
        // 400.
        seekBar.setSecondaryProgress(player.getBufferPercentage() * 10);
        // The bar is disabled when the player allows seeking in neither direction.
        seekBar.setEnabled(player.canSeekBackward() || player.canSeekForward());
        currentTime.setText(AppUtils.formatHms(Long.valueOf(position)));
        endTime.setText(AppUtils.formatHms(Long.valueOf(duration)));
        return position;
    }

    @Override
    public void onClick(View v) {
        if (player == null)
            return;
        if (player.isPlaying()) {
            // A playing video that cannot pause is left playing; the icons are still refreshed
            // below.
            if (player.canPause())
                player.pause();
        } else {
            player.start();
        }
        updatePausePlay();
        restartHideTimer();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; the setProgress calls in updateProgress also reach this callback,
        // but with fromUser false.
        if (fromUser && player != null) {
            // Maps the 0..1000 scale back to time, e.g. progress 250 of a 180000 duration seeks to
            // 45000; the long cast keeps the product from overflowing.
            player.seekTo((int) ((long) player.getDuration() * progress / 1000L));
            currentTime.setText(AppUtils.formatHms(Long.valueOf(player.getCurrentPosition())));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // No hide while dragging; onStopTrackingTouch starts the timer again.
        dragging = true;
        handler.removeCallbacks(hideRunnable);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        dragging = false;
        updateProgress();
        restartHideTimer();
    }
}
