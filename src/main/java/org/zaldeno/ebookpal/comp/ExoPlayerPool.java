/*
 * Keeps one shared MediaPlayer for the app, tied to the file path it last loaded, and exposes
 * static play, pause, seek and progress calls on it. togglePlayback is the main entry point. It
 * either pauses the current path or calls startPlayback, which resumes the prepared player or
 * resets it onto a new path. Audio focus is requested before each start and abandoned on pause or
 * stop. While listeners are registered, a PoolUpdater posted on the main-looper handler calls each
 * listener's onSourceChanged with the current path every step. release tears everything down, and
 * the next getPlayer builds a fresh player.
 */
package org.zaldeno.ebookpal.comp;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.utils.AppUtils;

public class ExoPlayerPool {
    /**
     * The single active poll loop. A cancelled updater stops reposting itself, so startPoolUpdater
     * replaces it with a new instance.
     */
    static PoolUpdater poolUpdater;
    /**
     * Path loaded into mediaPlayer, compared case-insensitively. It is null after release or a
     * stop, and an empty string after a failed load, so real paths no longer match it.
     */
    private static String currentPath;
    private static MediaPlayer mediaPlayer;
    /**
     * Bound to the main looper, so PoolUpdater.run and the onSourceChanged callbacks execute on
     * the UI thread.
     */
    private static Handler handler = new Handler(App.me.getMainLooper());
    /**
     * Whether mediaPlayer has been prepared for currentPath. It is cleared when togglePlayback
     * sees a different path or when a start fails, so startPlayback knows whether to call prepare
     * again.
     */
    private static boolean prepared = false;
    /**
     * When false, the updater keeps rescheduling itself but skips the onSourceChanged calls.
     */
    private static boolean updateSending = true;
    /**
     * Size is capped by addListener. Emptying it through removeListener stops the updater.
     */
    private static List<PlayerListener> listeners= new ArrayList<>();

    private static AudioManager.OnAudioFocusChangeListener focusListener;

    public static void setUpdateSending(boolean enabled) {
        updateSending = enabled;
        AppLogger.logInfo("changed exo update sending: " + enabled);
    }

    public static String getCurrentPath() {
        return currentPath;
    }

    public static int getProgressPercent() {
        try {
            MediaPlayer mediaPlayer = getPlayer();
            // Position is widened to long before multiplying by 100, so long tracks can't overflow
            // an int. For example, 90,000 ms of 120,000 ms gives 75. A zero duration throws
            // ArithmeticException, which the catch turns into 0.
            int progress = (int) ((long) mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration());
            // For tracks over 100 ms, a position within 50 ms of the end reports 100. For example,
            // 119,970 of 120,000 ms divides to 99 but is shown as complete.
            if (mediaPlayer.getDuration() > 100) {
                if (AppUtils.absoluteDifference(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()) < 50)
                    return 100;
            }
            return progress;
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Creates the player lazily. On creation it restarts the updater if listeners are still
     * registered, because the previous player may have been dropped after a failed load.
     */
    private static MediaPlayer getPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            if (listeners.size() > 0)
                startPoolUpdater();
        }
        return mediaPlayer;
    }

    public static boolean isPlaying() {
        MediaPlayer mediaPlayer = getPlayer();
        return mediaPlayer.isPlaying();
    }

    /**
     * Each listener is called in its own try, so one throwing listener doesn't stop the rest. The
     * other notify methods follow the same pattern.
     */
    public static void notifyListenersTick() {
        for (PlayerListener listener : listeners) {
            try {
                listener.onTick();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Focus and updater are torn down and listeners cleared before the player. stop has its own
     * try because it can throw in some player states, and release must still run. The finally
     * nulls the field, so the next getPlayer builds a new instance.
     */
    public static void release() {
        try {
            abandonAudioFocus();
            stopPoolUpdater();
            listeners.clear();
            currentPath = null;
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                mediaPlayer.release();
            }
            AppLogger.logInfo("released exo pool");
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            mediaPlayer = null;
        }
    }


    /**
     * Requests full gain on the music stream through the single cached listener. A refusal only
     * logs, and startPlayback still starts playback afterwards.
     */
    private static void requestAudioFocus() {
        try {

            // Built once and reused, so abandonAudioFocus passes the same instance that was
            // registered. Transient or permanent loss pauses rather than stops, so the path is
            // kept and playback can resume. Duck cases only log.
            if (focusListener == null)
                focusListener =
                        new AudioManager.OnAudioFocusChangeListener() {
                            @Override
                            public void onAudioFocusChange(int focusChange) {
                                switch (focusChange) {
                                    case AudioManager.AUDIOFOCUS_GAIN:
                                        AppLogger.logInfo("AUDIOFOCUS_GAIN");
                                        break;
                                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                                        AppLogger.logInfo("AUDIOFOCUS_GAIN_TRANSIENT");
                                        break;
                                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                                        AppLogger.logInfo("AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                                        break;
                                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                        AppLogger.logInfo("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                                        break;
                                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                        AppLogger.logInfo("AUDIOFOCUS_LOSS_TRANSIENT");
                                        if (ExoPlayerPool.isPlaying()) {
                                            ExoPlayerPool.pauseOrStop(false);
                                        }
                                        break;
                                    case AudioManager.AUDIOFOCUS_LOSS:
                                        AppLogger.logInfo("AUDIOFOCUS_LOSS");
                                        if (ExoPlayerPool.isPlaying()) {
                                            ExoPlayerPool.pauseOrStop(false);
                                        }
                                        break;
                                }
                            }
                        };
            AudioManager am = (AudioManager) App.me.getSystemService(App.me.AUDIO_SERVICE);
            int result = am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // do nothing
            } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                AppLogger.logInfo("Warning: audio focus not granted!");
            }
        } catch (Throwable e) {
            AppLogger.logInfo("request focus failed:" + e.getMessage());
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Starts a loop only when none exists or the previous one was cancelled, so repeated
     * addListener calls don't stack duplicate loops on the handler.
     */
    private static void startPoolUpdater() {
        if ((poolUpdater == null) || poolUpdater.cancelled) {
            stopPoolUpdater();
            poolUpdater = new PoolUpdater();
            handler.post(poolUpdater);
            AppLogger.logInfo("started exo player pool updater...");
        }
    }

    public static void notifyListenersPlay() {
        for (PlayerListener listener : listeners) {
            try {
                listener.onPlay();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only sets the flag. A run already posted to the handler still executes, sees the flag and
     * returns without reposting.
     */
    private static void stopPoolUpdater() {
        if (poolUpdater != null) {
            poolUpdater.cancel();
        }
    }

    /**
     * Gives the player's duration in ms only when the file is the current path. Other files, a
     * non-positive duration or any error give 0.
     */
    public static Long getDurationOf(File file) {
        try {
            if (ExoPlayerPool.isCurrentPath(file.getAbsolutePath())) {
                MediaPlayer mediaPlayer = ExoPlayerPool.getPlayer();
                return mediaPlayer.getDuration() > 0 ? (long) mediaPlayer.getDuration() : 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    public static void notifyListenersPlayState(boolean state) {
        for (PlayerListener listener : listeners) {
            try {
                listener.onPlayStateChanged(state);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A path other than the current one marks the player unprepared before startPlayback resets
     * onto it. Either way, the updater is then rescheduled so listeners hear of the change within
     * 50 ms instead of waiting a full step.
     */
    public static void togglePlayback(String path) {
        if (path == null) return;
        try {
            if (!isCurrentPath(path)) {
                prepared = false;
            }
            if (isPlayingPath(path))
                pauseOrStop(false);
            else {
                startPlayback(path);
            }
            if (poolUpdater != null)
                poolUpdater.reschedule();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on the current path and an existing player, shifting by amount ms in either
     * direction. The result is clamped at 0 below; overshooting the end lands 1 s before it. For
     * example, 118 s plus 5 s on a 120 s track seeks to 119 s.
     */
    public static void seekBy(String path, int amount) {
        try {
            if (isCurrentPath(path)) {
                if (mediaPlayer != null) {
                    long pos = mediaPlayer.getCurrentPosition();
                    pos += amount;
                    if (pos < 0) pos = 0;
                    if (pos > mediaPlayer.getDuration()) pos = mediaPlayer.getDuration() - 1000;
                    mediaPlayer.seekTo((int) pos);
                    if (poolUpdater != null)
                        poolUpdater.reschedule();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Two routes. For the current path, it resumes, preparing first only if the flag was cleared.
     * For any other path, it stops the old source, then resets and loads the new one. Focus is
     * requested right before each start.
     */
    private static void startPlayback(String path) {
        MediaPlayer mediaPlayer = getPlayer();
        if (isCurrentPath(path)) {
            if (isPlayingPath(path)) return;
            try {
                if (!prepared) {
                    mediaPlayer.prepare();
                    prepared = true;
                }
                ExoPlayerPool.requestAudioFocus();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                prepared = false;
            }
            return;
        }
        try {
            // stop can throw when the player holds nothing. That is why it has its own try: the
            // reset and load below must still run.
            mediaPlayer.stop();
            ExoPlayerPool.abandonAudioFocus();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        currentPath = path;
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(currentPath);
            mediaPlayer.prepare();
            prepared = true;
            ExoPlayerPool.requestAudioFocus();
            mediaPlayer.start();
        } catch (Throwable e) {
            mediaPlayer.release();
            // the released player can't be reused, let getPlayer() create a new one
            ExoPlayerPool.mediaPlayer = null;
            // Empty rather than null, so isCurrentPath fails for real paths.
            currentPath = "";
            e.printStackTrace();
            prepared = false;
        }
    }

    public static boolean isPlayingPath(String path) {
        return isCurrentPath(path) && isPlaying();
    }

    public static boolean isCurrentPath(String path) {
        // Letter case is ignored, so two paths differing only in case count as the same source.
        return currentPath != null && currentPath.equalsIgnoreCase(path);
    }

    /**
     * stop=true also forgets currentPath, so a later toggle reloads from scratch. A pause keeps
     * the path, so startPlayback can resume without preparing again. Focus is abandoned only when
     * the player was actually playing.
     */
    public static void pauseOrStop(boolean stop) {
        try {
            if (currentPath == null) {
                return;
            }
            MediaPlayer mediaPlayer = getPlayer();
            if (mediaPlayer.isPlaying()) {
                if (stop) {
                    currentPath = null;
                    mediaPlayer.stop();
                    ExoPlayerPool.abandonAudioFocus();
                } else {
                    mediaPlayer.pause();
                    ExoPlayerPool.abandonAudioFocus();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same rules as getDurationOf, but returns the current position in ms.
     */
    public static Long getPositionOf(File file) {
        try {
            if (ExoPlayerPool.isCurrentPath(file.getAbsolutePath())) {
                MediaPlayer mediaPlayer = ExoPlayerPool.getPlayer();
                return mediaPlayer.getCurrentPosition() > 0 ? (long) mediaPlayer.getCurrentPosition() : 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * Removing the last listener stops the poll loop. addListener starts it again.
     */
    public static void removeListener(PlayerListener listener) {
        if (listener == null) return;
        try {
            listeners.remove(listener);
            if (listeners.size() == 0) {
                stopPoolUpdater();
                AppLogger.logInfo("Exo: No listeners, stopped notifier completely");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Caps the list before adding. Above 30 entries it is emptied; from 21 to 30, the ten oldest
     * are dropped, so 25 listeners become 15 before the new one is appended. An already present
     * listener isn't added twice, and startPoolUpdater runs each time.
     */
    public static void addListener(PlayerListener listener) {
        try {
            if (listeners.size() > 30) {
                AppLogger.logInfo("WARNING: clearing, q size exceeded");
                listeners.clear();
            } else if (listeners.size() > 20) {
                AppLogger.logInfo("WARNING: trimming first items, q size exceeded");
                for (int i = 0; i < 10; i++)
                    listeners.remove(0);
            }
            if (!listeners.contains(listener))
                listeners.add(listener);
            startPoolUpdater();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the same cached listener that requestAudioFocus registered, so the system can match
     * the registration it is releasing.
     */
    private static void abandonAudioFocus() {
        try{
            AudioManager am = (AudioManager) App.me.getSystemService(App.me.AUDIO_SERVICE);
            am.abandonAudioFocus(focusListener);
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Only onSourceChanged is driven by PoolUpdater here. The other three callbacks fire only
     * through the public notify methods.
     */
    public interface PlayerListener {
        void onPlayStateChanged(boolean isPlaying);

        void onPlay();

        void onSourceChanged(String path);

        void onTick();
    }

    /**
     * Used as a Runnable: it runs by being posted to the main-looper handler and reposts itself
     * every stepMillis.
     */
    static class PoolUpdater extends Thread {
        /**
         * Only cancel sets this. A cancelled updater is replaced rather than revived.
         */
        private boolean cancelled;
        int stepMillis = 500;

        /**
         * Short tracks get finer ticks: under 5 s gives 100 ms, under 12 s gives 200 ms, and
         * longer tracks or a paused player get 500 ms. For example, a 9,800 ms clip gives 9 s and
         * 200 ms steps.
         */
        private void adjustStep() {
            stepMillis = 500;
            if (ExoPlayerPool.isPlaying()) {
                MediaPlayer mediaPlayer = ExoPlayerPool.getPlayer();
                int seconds = mediaPlayer.getDuration() / 1000;
                if (seconds > 0) {
                    if (seconds < 5) stepMillis = 100;
                    else if (seconds < 12) stepMillis = 200;
                }
            }
            AppLogger.logInfo("exo step set to " + stepMillis);
        }

        /**
         * Recomputes the step and collapses any pending post into a single run 50 ms out, so
         * updates come quickly after a toggle or seek without doubling the loop.
         */
        public void reschedule() {
            try {
                adjustStep();
                handler.removeCallbacks(this);
                handler.postDelayed(this, 50);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {

                // Returning without reposting ends the loop. After cancel or removal of the last
                // listener, a new updater has to be posted by startPoolUpdater.
                if (cancelled || listeners.size() == 0) return;
                if (ExoPlayerPool.updateSending) {
                    for (PlayerListener listener : listeners) {
                        try {
                            listener.onSourceChanged(currentPath);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Checked again because a listener callback may have cancelled the updater, for
                // example by removing itself.
                if (cancelled) return;
                handler.postDelayed(this, stepMillis);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public void cancel() {
            AppLogger.logInfo("cancelled exo updater thread.");
            cancelled = true;
        }
    }
}
