/*
 * Plays one remote social audio clip at a time through a single, lazily created MediaPlayer. A
 * second play call for the same path pauses the clip, and a new path restarts the player. The
 * caller's path is mapped to a stream URL and prepared asynchronously; onPrepared starts it unless
 * a pause arrived meanwhile. A PlayerState field tracks the lifecycle alongside the MediaPlayer
 * and gates position, duration and seek calls. Errors and buffering go to PlayerListener instances
 * in a locked list, while a ProgressTicker on a main-looper Handler reports position every 250 ms.
 * Playback has to start through play or initAndPlay, since initAndPlay creates that Handler.
 */
package org.zaldeno.evillage.social.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;

/**
 * Acts as the prepared, completion, error and buffering listener of its own MediaPlayer;
 * startPlayback wires these when it creates the player.
 */
public class SingleSocialPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * Set to PREPARING in startPlayback. It becomes PLAYING in onPrepared or on resume, PAUSED in
     * pause and ERROR in onError. It returns to UNINIT on completion, on stop, or after a failed
     * data source.
     */
    PlayerState state = PlayerState.UNINIT;
    private MediaPlayer mediaPlayer;
    /**
     * Holds the caller's unmapped path, not the URL. It is compared case-sensitively in play,
     * pause, seek and startPlayback, but ignoring case in stop and isPlaying.
     */
    private String currentFilePath;
    private ProgressTicker progressTicker;
    private Handler handler;
    private static SingleSocialPlayer instance;

    private SingleSocialPlayer() { }

    public static SingleSocialPlayer getInstance() {
        if (instance == null)
            instance = new SingleSocialPlayer();
        return instance;
    }

    /**
     * Reset failures are swallowed so the state still returns to UNINIT.
     */
    private void resetPlayer() {
        try {
            mediaPlayer.reset();
        } catch (Exception ex) {
        }
        state = PlayerState.UNINIT;
    }

    private void startProgressTicker() {
        if (progressTicker != null) {
            // Both the flag and removeCallbacks retire the old ticker: a run already queued
            // returns early, so only one ticker reports at a time even after initAndPlay swaps the
            // Handler.
            progressTicker.cancelled = true;
            handler.removeCallbacks(progressTicker);
        }

        progressTicker = new ProgressTicker();
        handler.post(progressTicker);
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * Clearing currentFilePath makes the next ticker pass that has at least one listener return
     * before rescheduling.
     */
    public void stop(String path) {
        if (currentFilePath != null && currentFilePath.equalsIgnoreCase(path)) {
            try {
                mediaPlayer.stop();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            state = PlayerState.UNINIT;
            currentFilePath = null;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        notifyBuffering(percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // currentFilePath is kept, so a later play on the same path finds state UNINIT in
        // startPlayback and prepares the clip again from the start.
        resetPlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = PlayerState.ERROR;
        try {
            mp.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLogger.logInfo("play error " + what + ", " + extra);
        notifyError(currentFilePath);
        // Returning false marks the error as unhandled, so MediaPlayer goes on to call
        // onCompletion, whose reset leaves the state UNINIT rather than ERROR.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        // A pause that arrived during preparation leaves the clip unstarted. A later play on the
        // same path then reaches startPlayback with state PAUSED and starts it there.
        if (state == PlayerState.PAUSED)
            return;
        mediaplayer.start();
        state = PlayerState.PLAYING;
    }

    public boolean isPlaying(String currentPath) {
        return mediaPlayer != null && mediaPlayer.isPlaying() && currentFilePath != null && currentFilePath.equalsIgnoreCase(currentPath);
    }

    public void play(Context cxt, String url) {
        // The same path while playing or still preparing becomes a pause. Anything else, a paused
        // clip of that path included, goes through initAndPlay, which resumes or reloads.
        if (isCurrentSource(url) && (mediaPlayer != null && (mediaPlayer.isPlaying() || state == PlayerState.PREPARING))) {
            pause(url);
        } else {
            initAndPlay(cxt, url);
        }
    }

    public void pause(String filePath) {
        if (filePath == null)
            return;
        if (!filePath.equals(currentFilePath))
            return;
        // MediaPlayer.pause is skipped while preparing; the PAUSED state alone makes onPrepared
        // hold back the start.
        if (mediaPlayer != null && state != PlayerState.PREPARING) {
            try {
                mediaPlayer.pause();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        state = PlayerState.PAUSED;
    }

    public void initAndPlay(Context cxt, String filePath) {
        // Each call builds a new Handler on the main looper, so ProgressTicker always runs on the
        // main thread.
        handler = new Handler(Looper.getMainLooper());
        startPlayback(cxt, filePath);
    }

    private void notifyError(String path) {
        synchronized (listeners) {
            for (PlayerListener listener: listeners) {
                if (listener != null) {
                    listener.onPlaybackError(path);
                }
            }
        }
    }

    public void addListener(PlayerListener listener) {
        synchronized (listeners) {
            // Example: at 101 listeners the ten at index 0 are dropped, leaving 91, and the new
            // one makes 92. A listener already present by equals is not added again.
            if (listeners.size() > 100) {
                for (int i=0; i < 10; i++) {
                    AppLogger.logInfo("trimmed audio listeners");
                    listeners.remove(0);
                }
            }
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(PlayerListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            AppLogger.logInfo("current Singleplayer listener count is " + listeners.size());
        }
    }

    final List<PlayerListener> listeners = new ArrayList<>();

    public enum PlayerState {
        UNINIT,
        PREPARING,
        PLAYING,
        ERROR, PAUSED, STOPPED,
    }

    /**
     * Seek and skip act only in these states, so a paused clip cannot be moved.
     */
    private boolean isPlayable() {
        return state == PlayerState.PLAYING || state == PlayerState.STOPPED;
    }

    private void startPlayback(Context cxt, String filePath) {
        if (filePath == null)
            return;
        // For the same path, PLAYING is a no-op and PAUSED resumes in place. Any other state, such
        // as UNINIT after completion, falls through and reloads the clip.
        if (filePath.equals(currentFilePath)) {
            if (state == PlayerState.PLAYING)
                return;
            else if (state == PlayerState.PAUSED) {
                mediaPlayer.start();
                state = PlayerState.PLAYING;
                return;
            }
        }

        // stop can throw when the player is not started, paused or prepared; the exception is
        // caught and the reset below runs anyway.
        if (currentFilePath != null && mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        state = PlayerState.UNINIT;
        currentFilePath = filePath;

        // The player is created once and reused. Later sources go through reset, which returns it
        // to the idle state that setDataSource requires.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
        } else {
            try {
                mediaPlayer.reset();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            mediaPlayer.setDataSource(ServerUrls.getSocialAudioUrl(currentFilePath));

            mediaPlayer.prepareAsync();
            // play and pause check PREPARING so that start or pause is never called on a player
            // that is still preparing.
            state = PlayerState.PREPARING;
        } catch (Throwable e) {
            AppLogger.log("set data source failed!", e);
            e.printStackTrace();
            state = PlayerState.ERROR;
            notifyError(currentFilePath);
            // Listeners get onPlaybackError first; resetPlayer then leaves the state as UNINIT, not
            // ERROR.
            resetPlayer();

        }

        // The ticker starts even after a failed source; with state UNINIT it reports both position
        // and duration as 0.
        startProgressTicker();
    }

    /**
     * Player callback listener
     */
    public interface PlayerListener {
        /**
         * Receives the caller's path from onError or a failed data source, not the stream URL.
         */
        void onPlaybackError(String path);

        void onBuffering(String url, int percentageBuffered);

        /**
         * progress and duration are in milliseconds, and both are 0 while UNINIT or PREPARING.
         */
        void onProgress(String url, int progress, int duration);
    }


    public void seekTo(String currentPath, int progress) {
        try {
            if (isPlayable() && isCurrentSource(currentPath)) {
                // progress is an absolute position in milliseconds. An IllegalStateException from
                // a player in the wrong state is printed, not thrown.
                mediaPlayer.seekTo(progress);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void notifyBuffering(int percentage) {
        synchronized (listeners) {
            for (PlayerListener listener: listeners) {
                if (listener != null) {
                    // Each event is tagged with the current path, because MediaPlayer reports only
                    // the percentage.
                    listener.onBuffering(currentFilePath, percentage);
                }
            }
        }
    }

    public int getDuration() {
        // Returns 0 before preparation finishes instead of querying the player. Otherwise it
        // returns MediaPlayer's value in milliseconds, which is -1 when no duration is available.
        switch (state) {
            case UNINIT:
            case PREPARING:
                break;
            default: {
                if (mediaPlayer != null)
                    return mediaPlayer.getDuration();
            }
        }
        return 0;
    }

    public boolean isCurrentSource(String source) {
        return source != null && source.equals(currentFilePath);
    }

    public void skip(String currentPath, int msec) {
        try {
            if (isPlayable() && isCurrentSource(currentPath)) {
                // msec may be negative to rewind. At position 5000 with msec -10000, the target
                // clamps to 0. With duration 60000, position 58000 and msec 5000, the target 63000
                // passes the end and becomes 57000, three seconds before it.
                int progress = getPosition() + msec;
                progress = (progress < 0) ? 0 : progress;
                progress = (progress > getDuration()) ? getDuration() - 3000 : progress;
                mediaPlayer.seekTo(progress);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public int getPosition() {
        // Uses the same state gate as getDuration, so callers see 0 until the clip is prepared.
        switch (state) {
            case UNINIT:
            case PREPARING:
                break;
            default: {
                if (mediaPlayer != null)
                    return mediaPlayer.getCurrentPosition();
            }
        }
        return 0;
    }


    // reports playback progress to the listeners every 250 ms until cancelled or the source is cleared
    class ProgressTicker implements Runnable {
        /**
         * Set when startProgressTicker installs a newer ticker. It is checked before and during
         * each pass, so a replaced ticker stops rescheduling.
         */
        boolean cancelled = false;
        @Override
        public void run() {
            if (cancelled)
                return;
            for (PlayerListener listener : listeners) {
                if (cancelled)
                    return;
                if (currentFilePath == null)
                    return;
                listener.onProgress(currentFilePath, getPosition(), getDuration());
            }
            // handler is read when this line runs, so the next tick follows the Handler most
            // recently created by initAndPlay.
            handler.postDelayed(this, 250);
        }
    }


}
