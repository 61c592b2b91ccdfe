/*
 * Plays the playlist's current item through one static MediaPlayer inside a started Android
 * service, and mirrors its state into a MediaSession, a foreground notification and app-local
 * broadcasts. Callers use the static request, seek and init methods. These act on the player
 * directly when the service instance and player exist; otherwise, or when the direct call throws,
 * they send an action intent. onStartCommand queues each intent onto a worker HandlerThread, and
 * handleIntent dispatches it there. Loading runs through prepareCurrent or prepareWithSeek, then
 * finishPreparing and startPlayback, while an UpdateThread broadcasts progress. Shared static
 * flags coordinate these paths, guarded partly by playerLock and partly by the class monitor.
 */
package org.talroro.play;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.PlaybackSpeedStore;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.PodcastModeActivity;
import org.zaldeno.evillage.PodcastModeActivityExtended;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.TranscriptActivity;
import org.zaldeno.evillage.adapter.ImpException3;
import org.zaldeno.evillage.receiver.HeadSetPlugReceiver;
import org.zaldeno.evillage.words.Transcript504Activity;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.TranscriptSessionTracker;
import org.zaldeno.utils.AppUtils;

/**
 * Nearly all state is static, so the player, the flags and the update thread are shared by any
 * service instance. isServiceRunning reads instance to decide between calling player code directly
 * and sending an intent.
 */
@SuppressLint({"WrongConstant"})
public class PlaybackService extends Service implements PlayListObserver {

    // Set in onCreate and cleared in onDestroy, so it is non-null only while a service instance is
    // alive.
    private static PlaybackService instance;

    // Cached progress Intent that carries only updateAction, with no extras, and is reused by
    // sendProgressUpdate. reportPlaybackStarted, notifyPaused, reportStopped and releasePlayer
    // null it, so the next progress tick builds a fresh one.
    static Intent updateIntent;

    // Single player shared by every instance. initMediaPlayer replaces it and releasePlayer nulls
    // it, so several static readers check for null before using it.
    @SuppressLint("StaticFieldLeak")
    private static MediaPlayer mediaPlayer;
    // Item the player was last loaded with. playCurrentEntry compares it with the playlist's
    // current item to choose between toggling the loaded item and loading a new one.
    private static PlayListItem currentEntry;

    // Becomes true only after a prepare completes, and is cleared on reset, stop, error and
    // release. Pause, seek and position reads are gated on it because MediaPlayer throws
    // IllegalStateException when called in the wrong state.
    private static boolean prepared;
    // Set by startPlayback and resumePlayback. onError broadcasts a stop and resets the player
    // only when this is true.
    private static boolean playRequested;
    // startUpdateThread cancels the previous thread before starting its replacement, and this
    // field always points at the newest one.
    private static UpdateThread updateThread;

    // Package name plus ".PlaybackService", with no separator before the suffixes appended below.
    // The start action, for example, is the package name followed by ".PlaybackServiceSTART".
    public static String actionPrefix = App.me.getPackageName() + ".PlaybackService";
    private static final String eqTrue = actionPrefix + "EQ_TRUE";
    private static final String eqFalse = actionPrefix + "EQ_FALSE";
    // toggleForegroundAction is the intent action. The START, STOP and PAUSE strings below travel
    // in its "toggleStatus" extra, and handleIntent compares them case-insensitively to post or
    // remove the foreground notification.
    private static final String toggleForegroundAction = actionPrefix + "TOGGLE_FOREGROUND";
    private static final String toggleForegroundStartAction = actionPrefix + "TOGGLE_FOREGROUND_START";
    private static final String toggleForegroundStopAction = actionPrefix + "TOGGLE_FOREGROUND_STOP";
    private static final String toggleForegroundPauseAction = actionPrefix + "TOGGLE_FOREGROUND_PAUSE";

    // Action names that handleIntent accepts. The static helpers send them when they cannot act on
    // the player directly. playSingleAction and playEntryAction are both handled as a play/pause
    // toggle.
    public static final String playSingleAction = actionPrefix + "PLAY_SINGLE";
    public static final String playEntryAction = actionPrefix + "PLAY_ENTRY";
    public static final String playAlbumAction = actionPrefix + "PLAY_ALBUM";
    public static final String stopCurrentAction = actionPrefix + "STOP_CURRENT";
    public static final String back30Action = actionPrefix + "BACK_30";
    public static final String serviceSeekAction = actionPrefix + "SERVICE_SEEK";
    public static final String seekToAction = actionPrefix + "SEEK_TO";
    public static final String playNextAction = actionPrefix + "PLAYNEXT";
    public static final String playPreviousAction = actionPrefix + "PLAYPREVIOUS";
    public static final String playCurrentAction = actionPrefix + "PLAYCURRENT";
    public static final String serviceDeleteAction = actionPrefix + "SERVICE_DELETE";
    public static final String statusAction = actionPrefix + "STATUS";
    public static final String clearPlayerAction = actionPrefix + "CLEAR_PLAYER";
    public static final String serviceRefreshMediaSessionAction = actionPrefix + "SERVICE_REFRESH_MEDIA_SESSION";
    public static final String serviceRefreshMediaSessionForwRevAction = actionPrefix + "SERVICE_REFRESH_MEDIA_SESSION_FORW_REV";
    public static final String serviceInitAction = actionPrefix + "SERVICE_INIT";
    // Holds the same string as seekToAction. It is used as the extra key for absolute seek targets
    // in seek and init intents, and is read with a default of 0.
    public static final String seekPositionExtra = actionPrefix + "SEEK_TO";

    // Relative offset in milliseconds for serviceSeekAction; the notification's replay button
    // sends -10000.
    public static final String extraSeekMilli = actionPrefix + "EXTRA_SEEK_MILLI";
    // Put as false on the updateAction broadcasts sent when no prepared player exists.
    public static final String extraIsPlaying = actionPrefix + "IS_PLAYING";

    // Broadcast names: START and PAUSE carry duration and position extras, STOP carries none, and
    // closeAction is sent by sendClose from onDestroy.
    private static final String changeAction = actionPrefix + "CHANGE";
    public static final String closeAction = actionPrefix + "CLOSE";
    public static final String updateAction = actionPrefix + "UPDATE";
    public static final String startAction = actionPrefix + "START";
    public static final String pauseAction = actionPrefix + "PAUSE";
    public static final String stopAction = actionPrefix + "STOP";
    private static final String equalized = actionPrefix + "EQUALIZED";
    private static final String numOfBand = actionPrefix + "NUM_OF_BAND";
    private static final String eqLevel = actionPrefix + "EQ_LEVEL";
    private static final String eqVisibility = actionPrefix + "EQ_VISIBILITY";
    private static final String bass = actionPrefix + "BASS";
    private static final String downloaded = actionPrefix + "DOWNLOADED";
    // Extra keys for duration and position in milliseconds, and for whether a START was a resume.
    public static final String extraDuration = actionPrefix + "DURATION";
    public static final String extraPosition = actionPrefix + "POSITION";
    public static final String extraResuming = actionPrefix + "RESUMING";

    // Fetched in onCreate, with getNotificationManager fetching it lazily if it is still null.
    private NotificationManager notificationManager;


    // Default progress tick; setUpdateInterval replaces it, including from initPlayerWithInterval.
    private static UpdateInterval updateInterval = UpdateInterval.UPDATE500;


    // Seek target for the next start. startPlayback applies it only if it is above 0;
    // resumePlayback applies it if it is non-zero. Both then reset it. handleIntent overwrites it
    // from the "seek" extra for every action, setting 0 when the extra is absent.
    private static int pendingSeekMillis = 0;
    // Wall-clock time of the last focus loss that paused playback. A later focus gain restarts
    // playback only within 300000 ms of it and then zeroes it.
    private static long focusLossTimeMillis = 0;
    // Deferred load posted by playNextDelayed or playPreviousDelayed. A new request first removes
    // the previous runnable from the handler it was given, then posts its own.
    private static Runnable pendingRunnable;
    // Worker looper and handler created in onCreate. Each onStartCommand intent is handled there
    // in arrival order, off the main thread; onDestroy quits the looper.
    private Looper looper;
    private MessageHandler handler;
    // True while a synchronous prepare runs under playerLock. stopPlayback uses it to defer a stop
    // through stopAfterPrepare.
    private static boolean preparing = false;
    // When set, finishPreparing stops instead of starting. Play-type requests clear it, so a later
    // play is not cancelled by an earlier stop.
    private static boolean stopAfterPrepare = false;
    // Registered for HEADSET_PLUG in onCreate and unregistered in onDestroy.
    HeadSetPlugReceiver headsetReceiver;
    private MediaSession mediaSession;


    // Created once and reused, so the same object goes to requestAudioFocus and abandonAudioFocus.
    // AudioManager matches focus requests by listener.
    private static AudioManager.OnAudioFocusChangeListener audioFocusListener;

    // Monitor for player reset, prepare, stop and release. It is a different monitor from the
    // class lock taken by the static synchronized methods, so holding one does not exclude code
    // guarded by the other.
    private static final Boolean playerLock = true;
    // While true, UpdateThread skips its progress broadcast; it is raised during seeks and during
    // a thread swap.
    private static boolean seeking = false;
    // Latest start id recorded by MessageHandler. clearPlayerAction passes it to stopSelfResult,
    // which stops the service only if no newer start request has arrived.
    private int startId;

    // Each construction replaces the static player through initMediaPlayer, unless the existing
    // player is currently playing, in which case it is kept.
    public PlaybackService(){
        initMediaPlayer();
    }

    // Runs right after a successful synchronous prepare in prepareCurrent, re-entering playerLock,
    // which that thread already holds. It marks the player prepared if one exists, then either
    // honours a stop requested during the prepare or starts playback. In both cases it starts a
    // fresh UpdateThread outside the lock.
    public static void finishPreparing() {
        synchronized (playerLock) {
            preparing = false;
            if (mediaPlayer != null) {
                prepared = true;
            }

            if (stopAfterPrepare) {
                AppLogger.logInfo("stopped after prepare by flag!");
                stopAfterPrepare = false;
                stopPlayback(false, true);
            } else {
                startPlayback();
            }
        }
        startUpdateThread();
    }


    // UpdateThread maps UPDATE320 to a 320 ms sleep and UPDATE500 to a 1000 ms sleep, each doubled
    // while not playing.
    public enum UpdateInterval {
        UPDATE320,
        UPDATE500
    }


    // initMediaPlayer creates one instance per player, and it receives all five player callbacks.
    // onPrepared is empty; prepareCurrent calls finishPreparing itself after the synchronous
    // prepare.
    static class PlayerListener implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {
        PlayerListener() {
        }

        /**
         * Releases audio focus, then calls playNextEntry(true). That records the finished item,
         * loads and starts the next one, and stops and reports when there is none. Exceptions are
         * printed, not rethrown into MediaPlayer.
         */
        public void onCompletion(MediaPlayer mp) {
            AppLogger.logInfo("onComplete");
            abandonAudioFocus();

            // Locks this listener object, not playerLock. The block only logs when the item never
            // reached the prepared state.
            synchronized (this) {
                if (!prepared) {
                    AppLogger.logInfo("MediaPlayer refused to play current item. Bailing on prepare." + String.valueOf(currentEntry));

                }
            }

            try {
                playNextEntry(true);

            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }

        /**
         * Returning true marks the error as handled, so MediaPlayer does not also call
         * onCompletion and the playlist does not advance. The method stops progress ticks and
         * clears prepared. If playback had been requested, it broadcasts a stop and resets the
         * player to idle so it can take a new data source.
         */
        public boolean onError(MediaPlayer mp, int what, int extra) {
            abandonAudioFocus();

            if (updateThread != null) {
                updateThread.cancel();
            }
            synchronized (this) {
                AppLogger.logInfo("media player onError(" + what + ", " + extra + ")");
                if (!prepared) {
                    AppLogger.logInfo("MediaPlayer refused to play current item. Was not prepared." + String.valueOf(currentEntry));
                }
                prepared = false;
                if (playRequested) {
                    try {
                        reportStopped();
                        mp.reset();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
                return true;
            }
        }

        /**
         * Only logs; returning false reports the info event as unhandled.
         */
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            AppLogger.logInfo("onInfo(" + what + ", " + extra + ")");
            return false;
        }

        public void onPrepared(MediaPlayer player) {
        }

        /**
         * Buffering ticks double as progress broadcasts once the player is prepared.
         */
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (prepared) {
                sendProgressUpdate();
            }
        }
    }

    // Creates the session whose callback turns hardware and headset media keys into request calls.
    // The session declares that it handles media buttons and transport controls, routes button
    // broadcasts to the androidx MediaButtonReceiver, and becomes active at once.
    private void initMediaSession() {
        mediaSession = new MediaSession(getApplicationContext(), "Tagx");


        mediaSession.setCallback(new android.media.session.MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                AppLogger.logInfo("onMediaButtonEvent: ");
                try {
                    // An intent without a key event gives null here; the resulting exception is
                    // caught below and the event is reported as unhandled.
                    KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    int keyCode = keyEvent.getKeyCode();
                    int keyAction = keyEvent.getAction();
                    // Only key-down is acted on, so the matching key-up does not trigger a second
                    // action.
                    if (keyAction != KeyEvent.ACTION_DOWN) return false;
                    // With an empty playlist, keys are reported as unhandled.
                    if (PlayListService.getInstance().isEmpty()) {
                        AppLogger.logInfo("empty playlist, skipped handling media button");
                        return false;
                    }


                    switch (keyCode) {
                        // In single-transcript mode with the media-key-seek preference on, next
                        // and previous seek by the preset step instead of changing items.
                        case KeyEvent.KEYCODE_MEDIA_NEXT: {
                            AppLogger.logInfo("next...");
                            if (PlayListService.getInstance().isSingleTranscriptMode() && UserPrefs.isMediaKeySeekEnabled(PlaybackService.this)) {
                                seekByPreset(true);
                            } else {
                                requestNext(PlaybackService.this);
                            }
                            return true;
                        }

                        // The headset hook and play/pause keys toggle based on the current player
                        // state.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                            AppLogger.logInfo("toggling...");
                            if (isPlaying()) {
                                requestPause(PlaybackService.this);
                            } else {
                                requestPlay(PlaybackService.this);
                            }
                            return true;
                        }

                        case KeyEvent.KEYCODE_MEDIA_PLAY: {
                            AppLogger.logInfo("play...");
                            if (!isPlaying()) {
                                requestPlay(PlaybackService.this);
                            }
                            return true;
                        }


                        // Stop is treated as a pause, so the item stays loaded and can be resumed.
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_STOP: {
                            AppLogger.logInfo("stop, pausing...");
                            if (isPlaying()) {
                                requestPause(PlaybackService.this);
                            }
                            return true;
                        }


                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                            AppLogger.logInfo("prev...");
                            if (PlayListService.getInstance().isSingleTranscriptMode() && UserPrefs.isMediaKeySeekEnabled(PlaybackService.this)) {
                                seekByPreset(false);
                            } else {
                                requestPrevious(PlaybackService.this);
                            }
                            return true;
                        }


                        default:
                            return false;

                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                return false;
            }

            @Override
            public void onPause() {
                AppLogger.logInfo("onPause");
                super.onPause();
            }

            @Override
            public void onPlay() {
                AppLogger.logInfo("onPlay");
                super.onPlay();
            }

            // Seek requests from system controls arrive here. The position is cast from long to
            // int milliseconds and goes through the same seekTo path as the app's own seeks.
            @Override
            public void onSeekTo(long pos) {
                AppLogger.logInfo("onSeek");
                seekTo(PlaybackService.this, (int) pos);
                super.onSeekTo(pos);
            }

            @Override
            public void onCommand(String command, Bundle extras, ResultReceiver cb) {
                super.onCommand(command, extras, cb);
            }

            @Override
            public void onSkipToNext() {
                AppLogger.logInfo("onSkipToNext");
                super.onSkipToNext();
            }
        });

        // Media button intents reach MediaButtonReceiver through this PendingIntent, and
        // setActive(true) makes the session eligible to receive keys.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        mediaSession.setMediaButtonReceiver(mbrIntent);
        mediaSession.setActive(true);
    }

    // Registers on each call and reuses the existing receiver object; onCreate calls it once per
    // service instance.
    private void registerHeadsetReceiver() {
        IntentFilter intentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        if (headsetReceiver == null) {
            headsetReceiver = new HeadSetPlugReceiver();
        }
        registerReceiver(headsetReceiver, intentFilter);
    }

    // Binding is not supported; clients interact only by starting the service with action intents
    // or through the static methods.
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Reads the raw loop preference.
    public static boolean isLoopEnabled() {
        return UserPrefs.getBoolPrefRaw("PREF_LOOP_PLAYING");
    }

    // Class-locked. It checks prepared and null first, so mediaPlayer.isPlaying is never reached
    // on an unprepared or released player.
    public static synchronized boolean isPlaying() {
        return prepared && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    // Publishes instance first, so static helpers switch to direct calls. It then calls
    // PlayListService.getInstance() before other setup and creates the media session, the headset
    // receiver and the worker thread that handles start intents.
    public void onCreate() {
        super.onCreate();
        instance = this;
        PlayListService.getInstance();
        initMediaSession();
        registerHeadsetReceiver();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        HandlerThread thread = new HandlerThread("PlaybackService:WorkerThread");
        thread.start();
        looper = thread.getLooper();
        handler = new MessageHandler(looper);
    }

    // Tears down in this order: drop audio focus, unregister the receiver (errors are printed,
    // such as when it is not registered), stop if playing, stop progress ticks, release the player
    // under playerLock, release the session, clear instance, quit the worker looper, and broadcast
    // closeAction. Looper.quit discards intents still queued for handleIntent.
    @Override
    public void onDestroy() {
        super.onDestroy();
        abandonAudioFocus();
        try {
            unregisterReceiver(headsetReceiver);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        if (isPlaying()) {
            stopPlayback(true, true);
        }

        if (updateThread != null) {
            updateThread.cancel();
            updateThread = null;
        }

        synchronized (playerLock) {
            releasePlayer();
        }
        if (mediaSession != null) {
            mediaSession.release();
        }
        instance = null;
        looper.quit();
        sendClose();
    }

    // Only queues the intent together with its start id, so the caller returns at once and
    // handling runs on the worker thread.
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // schedule the intent handling
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);

        // the system does not recreate the service after killing it
        return Service.START_NOT_STICKY;
    }

    // Uses the direct path when the service runs. Otherwise, or on an exception, it sends
    // playPreviousAction, which handleIntent also routes to playPreviousDelayed with a main-looper
    // handler.
    public static void playPreviousDelayedFromContext(Handler handler, Context context) {
        if (isServiceRunning()) {
            try {
                playPreviousDelayed(handler);
            } catch (Exception ex) {
                ex.printStackTrace();
                Intent intent = new Intent(context, PlaybackService.class);
                intent.setAction(playPreviousAction);
                context.startService(intent);
            }

        } else {
            Intent intent = new Intent(context, PlaybackService.class);
            intent.setAction(playPreviousAction);
            context.startService(intent);
        }

    }

    // Does nothing for a null context or when the playlist has no next item. The direct path loads
    // the next item immediately with playNextEntry(false); the intent path uses the variant that
    // loads 400 ms later.
    public static void requestNext(Context context) {
        if (context == null) {
            return;
        }
        if (!PlayListService.getInstance().hasNext()) {
            return;
        }

        if (isServiceRunning()) {
            try {
                playNextEntry(false);
            } catch (Exception ex) {
                ex.printStackTrace();
                Intent intent = new Intent(context, PlaybackService.class);
                intent.setAction(playNextAction);
                context.startService(intent);
            }

        } else {
            Intent intent = new Intent(context, PlaybackService.class);
            intent.setAction(playNextAction);
            context.startService(intent);
        }

    }

    // Acts only while playing. The fallback intent uses playEntryAction, which handleIntent treats
    // as a toggle and which therefore pauses a playing player.
    public static void requestPause(Context context) {
        if (isPlaying()) {
            if (isServiceRunning()) {
                try {
                    pausePlayback();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    SyncClient.reportException(new ImpException3("could not pause using static stop!", ex));
                    Intent intent = new Intent(context, PlaybackService.class);
                    intent.setAction(playEntryAction);
                    context.startService(intent);
                }

            } else {
                Intent intent = new Intent(context, PlaybackService.class);
                intent.setAction(playEntryAction);
                context.startService(intent);
            }
        }
    }

    // Clears any pending stop-after-prepare first. Because playCurrentEntry pauses a playing
    // current item, this also acts as a toggle when that item is already playing.
    public static void requestPlay(Context context) {
        if (isServiceRunning()) {
            try {
                stopAfterPrepare = false;
                playCurrentEntry();
            } catch (Exception ex) {
                ex.printStackTrace();
                Intent intent = new Intent(context, PlaybackService.class);
                intent.setAction(playCurrentAction);
                context.startService(intent);
            }

        } else {
            Intent intent = new Intent(context, PlaybackService.class);
            intent.setAction(playCurrentAction);
            context.startService(intent);
        }

    }

    // The direct path uses playPreviousEntry, which restarts the item after more than 10 s of
    // playing rather than moving back.
    public static void requestPrevious(Context context) {
        if (context == null) {
            return;
        }
        if (isServiceRunning()) {
            try {
                playPreviousEntry();
            } catch (Exception ex) {
                ex.printStackTrace();
                Intent intent = new Intent(context, PlaybackService.class);
                intent.setAction(playPreviousAction);
                context.startService(intent);
            }

        } else {
            Intent intent = new Intent(context, PlaybackService.class);
            intent.setAction(playPreviousAction);
            context.startService(intent);
        }

    }

    // Records the session and history through reportPlayback before stopping. It passes
    // allowWaitForPrepare, so a stop issued during a prepare is applied when the prepare ends.
    public static void requestStop(Context context) {

        if (isServiceRunning()) {
            try {
                reportPlayback();
                stopPlayback(true, true);
            } catch (Exception ex) {
                ex.printStackTrace();
                SyncClient.reportException(new ImpException3("could not stop using static stop!", ex));
                Intent intent = new Intent(context, PlaybackService.class);
                intent.setAction(stopCurrentAction);
                context.startService(intent);
            }

        } else {
            Intent intent = new Intent(context, PlaybackService.class);
            intent.setAction(stopCurrentAction);
            context.startService(intent);
        }
    }

    // Starts the service with no action, which handleIntent ignores; the call only creates the
    // service and its worker thread.
    public static void ensureStarted(Context context) {
        try {
            context.startService(new Intent(context, PlaybackService.class));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    // Shows fast-forward or rewind in the session after a seek made while not playing, with the
    // current position and the series' stored speed. Any failure, such as having no current item,
    // is printed and leaves the session state as it was.
    private void updatePlaybackState(boolean forward) {
        try {
            mediaSession.setPlaybackState(
                    new PlaybackState.Builder()
                            .setState(forward ? PlaybackState.STATE_FAST_FORWARDING : PlaybackState.STATE_REWINDING, getCurrentPosition(), PlaybackSpeedStore.getSpeed(getSeriesId(PlayListService.getInstance().getCurrentItem().data)))
                            .setActions(PlaybackState.ACTION_SEEK_TO).build()
            );
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    // Clears the cached progress intent. With a prepared player it broadcasts START with duration,
    // position and the resuming flag, and tells the session tracker the transcript began;
    // otherwise it broadcasts UPDATE with isPlaying false. Either way it asks the service to go
    // foreground with a fresh notification.
    public static void reportPlaybackStarted(boolean resuming) {
        updateIntent = null;
        if (mediaPlayer != null && prepared) {

            int duration = getDuration();

            int position = mediaPlayer.getCurrentPosition();
            Intent intent = new Intent(startAction);
            intent.putExtra(extraDuration, duration);
            intent.putExtra(extraPosition, position);
            intent.putExtra(extraResuming, resuming);
            broadcast(intent);
            if (currentEntry != null) {
                TranscriptSessionTracker.startPlaying(((Transcript) currentEntry.data));
            }

        } else {
            Intent intent = new Intent(updateAction);
            intent.putExtra(extraIsPlaying, false);
            broadcast(intent);
        }

        // Falls back to App.me when the service instance is gone.
        toggleForeground(instance == null ? App.me : instance, toggleForegroundStartAction);

    }

    // Goes through an intent so that startForeground and stopForeground run in the service's own
    // handleIntent. From Android O, start and pause use startForegroundService, which lets a
    // background app start the service but obliges it to call startForeground soon; handleIntent
    // does so for both statuses. Stop uses plain startService. If sending a stop fails,
    // notification 6532 is cancelled directly.
    public static void toggleForeground(Context context, String toggleStatus) {

        try {
            Context base = App.me.getBaseContext();
            Intent intent = new Intent(base, PlaybackService.class);
            intent.setAction(toggleForegroundAction);
            intent.putExtra("toggleStatus", toggleStatus);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !toggleStatus.equalsIgnoreCase(toggleForegroundStopAction)) {
                base.startForegroundService(intent);
            } else {
                base.startService(intent);
            }

        } catch (Throwable ex) {
            if (toggleStatus.equalsIgnoreCase(toggleForegroundStopAction)) {
                try {
                    NotificationManager manager = (NotificationManager) App.me.getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(6532);
                    AppLogger.logInfo("Called cancel for notif out of service");
                } catch (Exception exn) {
                    exn.printStackTrace();
                }
            }
            ex.printStackTrace();
        }
    }

    // Cancels progress ticks, then, under playerLock, resets the player, sets the entry's path and
    // prepares synchronously on the calling thread before handing over to finishPreparing. An
    // IllegalStateException recreates the player and retries once with allowRetry false. Other
    // exceptions are logged and leave prepared false. With no current entry it stops instead.
    private static void prepareCurrent(boolean allowRetry) throws IOException {
        if (updateThread != null) {
            updateThread.cancel();
        }
        if (currentEntry != null) {

            progressPastThreshold = false;
            synchronized (playerLock) {
                try {
                    prepared = false;
                    // reset returns the player to the idle state, which setDataSource needs when a
                    // previous item was loaded.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(currentEntry.getPath());
                    preparing = true;
                    mediaPlayer.prepare();
                    finishPreparing();

                } catch (IllegalStateException ex) {
                    preparing = false;
                    AppLogger.log(ex.getMessage(), ex);
                    if (allowRetry) {
                        AppLogger.logInfo("retrying once...");
                        initMediaPlayer();
                        prepareCurrent(false);
                    }
                } catch (Exception ex) {
                    preparing = false;
                    AppLogger.log(ex.getMessage(), ex);
                }
            }

        } else {
            stopPlayback(false, true);

        }

    }

    // Continues a prepared, paused player. It applies a non-zero pending seek before starting,
    // applies the series speed, requests focus, and reports START with resuming true. An
    // unprepared player is left untouched.
    private static synchronized void resumePlayback() {
        if (prepared) {
            if (pendingSeekMillis != 0) {
                mediaPlayer.seekTo(pendingSeekMillis);
            }

            applyPlaybackSpeed(getSeriesId(PlayListService.getInstance().getCurrentItem().data));
            mediaPlayer.start();

            requestAudioFocus();

            noOp(true);
            pendingSeekMillis = 0;
            playRequested = true;
            reportPlaybackStarted(true);

        }

    }

    // Reports seconds, not milliseconds, to the tracker: a position of 95400 ms and a duration of
    // 1800000 ms become 95 and 1800. It then saves history.
    private static void reportPlayback() {
        TranscriptSessionTracker.stopPlaying(PlaybackService.getCurrentPosition() / 1000, PlaybackService.getDuration() / 1000);

        saveHistory();
    }

    // Writes a PLAYING_PODCAST history for the current item's series, deleting existing histories
    // for that series id and podcast type through HistoryRepo before saving. Nothing is written in
    // single-transcript mode or without a current item, and failures are logged and swallowed.
    private static void saveHistory() {
        try {
            if (PlayListService.getInstance().isSingleTranscriptMode()) {
                return;
            }
            PlayListItem currentItem = PlayListService.getInstance().getCurrentItem();
            List<PlayListItem> items = PlayListService.getInstance().getItems();

            if (currentItem == null) {
                return;
            }

            History h = new History();
            Long itemId = ((Transcript) currentItem.data).getTranscriptSeriesId();
            h.setItemId(itemId);
            h.setWhat(History.WHAT.PLAYING_PODCAST);
            h.setClassName(PodcastModeActivity.getPodcastHistoryType());
            h.setCreated(System.currentTimeMillis());
            h.setStatus("open");
            h.setDayId(AppUtils.toLocalDayIndex(System.currentTimeMillis()));
            // These defaults remain only when the playlist is empty. Otherwise progress holds the
            // current transcript's id and timeSpent holds the player position in milliseconds.
            h.setProgress(-1L);
            h.setTimeSpent(0L);


            if (items.size() > 0) {
                h.setProgress(((Transcript) currentItem.data).getId());
                h.setTimeSpent((long) getPosition());
            }
            HistoryRepo.deleteHistoriesFor(itemId, PodcastModeActivity.getPodcastHistoryType());
            HistoryRepo.saveHistory(h);

            AppLogger.logInfo("saved podcast history");
        } catch (Throwable ex) {
            ex.printStackTrace();
            AppLogger.logInfo("Warning " + ex.getMessage());
        }
    }

    // seeking is raised around the swap, so the old thread skips its broadcast if it wakes in the
    // meantime.
    private static void startUpdateThread() {
        AppLogger.logInfo("starting update thread playback service");
        if (updateThread != null) {
            seeking = true;
            // cancel only raises a flag. The old thread returns when it next wakes and reaches
            // the loop check, without sending another update.
            updateThread.cancel();
        }
        updateThread = new UpdateThread();
        updateThread.start();
        seeking = false;
    }

    // Loops until it is cancelled or anything throws, including an interrupt during sleep. Each
    // pass broadcasts progress unless seeking is set, then sleeps according to updateInterval;
    // with UPDATE500 while paused, that is 1000 × 2 = 2000 ms.
    static class UpdateThread extends Thread {
        /**
         * Read only at the top of each pass.
         */
        boolean cancelled = false;
        long sleepMillis;

        UpdateThread() {
        }

        void cancel() {
            this.cancelled = true;
        }

        public void run() {
            while (true) {
                if (cancelled) {
                    return;
                }
                try {
                    if (!seeking)
                        sendProgressUpdate();
                    if (getUpdateInterval() == UpdateInterval.UPDATE320)
                        sleepMillis = 320;
                    else if (getUpdateInterval() == UpdateInterval.UPDATE500) {
                        sleepMillis = 1000;
                    }
                    //If it's not playing, check less often
                    if (!PlaybackService.isPlaying()) {
                        sleepMillis *= 2;
                    }
                    Thread.sleep(sleepMillis);
                } catch (Throwable ex) {
                    return;
                }
            }
        }
    }

    // Package-level entry to prepareCurrent, used by the delayed next and previous runnables.
    static void loadCurrent(boolean allowRetry) throws IOException {
        prepareCurrent(allowRetry);
    }

    // Acts as play/pause for the playlist's current item. If the player holds a different item or
    // none, that item is loaded and starts through finishPreparing, returning true. For the same
    // item, a playing player pauses, a prepared paused one resumes, and an unprepared one reloads;
    // the pause and resume branches return false.
    private static boolean playCurrentEntry() {
        if (currentEntry == null || !currentEntry.equals(PlayListService.getInstance().getCurrentItem())) {
            currentEntry = PlayListService.getInstance().getCurrentItem();
            try {
                prepareCurrent(true);
                return true;
            } catch (IOException ex) {
                AppLogger.log("Error in playCurrentEntry", ex);
                return false;
            }
        } else if (currentEntry.equals(PlayListService.getInstance().getCurrentItem())) {
            //If we're already playing it
            if (isPlaying()) {
                pausePlayback();
            } else {
                if (prepared) {
                    resumePlayback();
                } else {
                    currentEntry = PlayListService.getInstance().getCurrentItem();
                    try {
                        prepareCurrent(true);
                        return true;
                    } catch (IOException ex) {
                        AppLogger.log("Error in playCurrentEntry", ex);
                        return false;
                    }
                }
            }

        }

        return false;
    }

    // Acts only on Android R and later when the media-style notification is in use. The refresh
    // itself runs in handleIntent because the session belongs to the service instance.
    public static void requestMediaSessionRefresh() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !SyncClient.isLegacyPlayerNotif()) {
            try {
                Intent intent = new Intent(App.me, PlaybackService.class);
                intent.setAction(serviceRefreshMediaSessionAction);
                App.me.startService(intent);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    // Both the instance and the player must exist; only then do the static request methods call
    // player code directly.
    private static boolean isServiceRunning() {
        return instance != null && mediaPlayer != null;
    }

    // Speed control through PlaybackParams needs API 23 (M).
    public static boolean supportsPlaybackParams() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // More than 10000 ms into a playing item, this restarts the item at 0; otherwise the playlist
    // steps back and the new entry is loaded and started at once. At 12 s, previous restarts; at 8
    // s, it changes item.
    private static boolean playPreviousEntry() {
        if (isPlaying() && PlaybackService.getPlayerPosition() > 10000) {
            mediaPlayer.seekTo(0);
            return true;
        }
        currentEntry = PlayListService.getInstance().previous();

        try {
            prepareCurrent(true);
            return true;
        } catch (IOException ex) {
            AppLogger.log("Error in playPreviousEntry", ex);
            return false;
        }
    }

    // Broadcasts the cached update intent whether or not the player is prepared. With a prepared
    // player it first sets progressPastThreshold once the position exceeds a tenth of the
    // duration, for example past 60000 ms of a 600000 ms item. Errors are printed, so UpdateThread
    // keeps running.
    public static void sendProgressUpdate() {
        try {
            if (updateIntent == null) {
                updateIntent = new Intent(updateAction);
            }

            if (mediaPlayer != null && prepared) {

                int duration = getDuration();
                int position = mediaPlayer.getCurrentPosition();

                if (!progressPastThreshold && position > duration / 10) {
                    progressPastThreshold = true;
                }

                broadcast(updateIntent);
            } else {
                broadcast(updateIntent);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }

    // Requests focus with the shared listener; a denied request is only logged and playback
    // continues. The listener pauses on permanent or transient loss and notes the time. On
    // regaining focus it restarts through startPlayback only within five minutes of that loss.
    // Duck-related changes are only logged and leave the volume unchanged.
    @SuppressLint("WrongConstant")
    private static void requestAudioFocus() {
        try {
            if (audioFocusListener == null) {
                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {


                    public void onAudioFocusChange(int focusChange) {

                        switch (focusChange) {
                            case AudioManager.AUDIOFOCUS_GAIN:
                                AppLogger.logInfo("AUDIOFOCUS_GAIN");
                                // 5 × 60 × 1000 = 300000 ms window since the loss.
                                if (AppUtils.millisSince(focusLossTimeMillis) < 5 * 60 * 1000) {
                                    focusLossTimeMillis = 0;
                                    startPlayback();
                                }
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS:
                                AppLogger.logInfo("AUDIOFOCUS_LOSS");
                                if (isPlaying()) {
                                    focusLossTimeMillis = System.currentTimeMillis();
                                    pausePlayback();
                                }
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                AppLogger.logInfo("AUDIOFOCUS_LOSS_TRANSIENT");
                                if (isPlaying()) {
                                    focusLossTimeMillis = System.currentTimeMillis();
                                    pausePlayback();
                                }
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                AppLogger.logInfo("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                                break;
                            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                                AppLogger.logInfo("AUDIOFOCUS_GAIN_TRANSIENT");
                                break;
                            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                                AppLogger.logInfo("AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                                break;

                        }
                    }
                };
            }
            AudioManager audioManager = (AudioManager) App.me.getSystemService(Context.AUDIO_SERVICE);
            // Request audio focus for playback
            int result = audioManager.requestAudioFocus(audioFocusListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                AppLogger.logInfo("Warning: audio focus not granted!");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    // Returns 0 on any failure, including a null or released player, and does not check prepared.
    public static int getPosition() {
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (Throwable ex) {
            return 0;
        }
    }

    // Null-safe and clamps negative values to 0; the session state and the tracker reports use it.
    public static int getCurrentPosition() {
        try {

            if (mediaPlayer == null) {
                return 0;
            }

            int pos = mediaPlayer.getCurrentPosition();
            return pos >= 0 ? pos : 0;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;

    }

    // Returns 0 when there is no player, on an error, or when MediaPlayer returns a negative
    // duration such as -1 for an unknown length.
    public static int getDuration() {

        if (mediaPlayer != null) {
            try {
                int dur = mediaPlayer.getDuration();
                return dur >= 0 ? dur : 0;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

        }

        return 0;

    }

    // Gated on prepared and returns 0 otherwise, so the 10-second restart check cannot trigger on
    // an unloaded player.
    private synchronized static int getPlayerPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    // Reset to false on each load and set by sendProgressUpdate once a tenth of the item has
    // played.
    static private boolean progressPastThreshold;

    public static UpdateInterval getUpdateInterval() {
        return PlaybackService.updateInterval;
    }

    // Leaves a playing player alone. Otherwise it cancels progress ticks and releases the old
    // player, nulling it even if release throws. It then builds a new player with one
    // PlayerListener for all callbacks on the music stream. Callers must still set a data source
    // and prepare.
    private static void initMediaPlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            AppLogger.logInfo("player is playing. skipping initMediaPlayer!");
            return;
        }

        if (updateThread != null) {
            updateThread.cancel();
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Throwable ex) {
                ex.printStackTrace();
            } finally {
                mediaPlayer = null;
            }

        }
        mediaPlayer = new MediaPlayer();
        PlayerListener listener = new PlayerListener();

        mediaPlayer.setOnBufferingUpdateListener(listener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(listener);
        mediaPlayer.setOnInfoListener(listener);
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    // Lazy fallback for when onCreate has not set the manager.
    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) App.me.getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    // Takes effect on the next UpdateThread pass.
    public static void setUpdateInterval(UpdateInterval interval) {
        PlaybackService.updateInterval = interval;
    }

    // Cancels ticks without starting a replacement; a later load starts a new thread.
    public static void stopUpdateThread(Context context) {
        if (updateThread != null) {
            updateThread.cancel();
        }
    }

    // Loads the current item without starting it, optionally seeked. The direct path calls
    // initEntry with the seek, or 0 when it is null. Otherwise it sends serviceInitAction, adding
    // the seek extra only when it is non-null. Failures to start the service are sent to
    // Crashlytics.
    public static void initPlayerWithInterval(Context context, Integer seek, UpdateInterval interval) {
        setUpdateInterval(interval);
        if (isServiceRunning()) {
            try {
                stopAfterPrepare = false;
                PlaybackService.initEntry(seek != null ? seek : 0);
            } catch (Throwable ex) {
                ex.printStackTrace();
                Intent intent = new Intent(context, PlaybackService.class);
                intent.setAction(serviceInitAction);
                if (seek != null) {
                    intent.putExtra(seekPositionExtra, seek);
                }
                try {
                    context.startService(intent);
                } catch (Exception exn) {
                    exn.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(exn);
                }
            }

        } else {
            try {
                Intent intent = new Intent(context, PlaybackService.class);
                intent.setAction(serviceInitAction);
                if (seek != null) {
                    intent.putExtra(seekPositionExtra, seek);
                }
                context.startService(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

    }

    // stopService leads to onDestroy, which stops playback and releases the player.
    public static void shutdownService(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        context.stopService(intent);
    }

    // The step is the "p35" preference in seconds, 10 by default. Forward clamps to one second
    // before the end and skips the seek if that target is not ahead: at 55000 of 60000 ms the
    // target 65000 becomes 59000, and at 59500 nothing happens. Back stops at 0, so 5000 − 10000
    // gives 0.
    private void seekByPreset(boolean forward) {
        int seekTimeMillis = UserPrefs.getIntPrefOr("p35",10) * 1000;
        int currentPosition = getPosition();
        if (forward) {
            int seekTo = currentPosition + seekTimeMillis;
            if (seekTo > getDuration()) {
                seekTo = getDuration() - 1000;
            }
            if (seekTo > currentPosition) {
                seekTo(PlaybackService.this, seekTo);
            }
        } else {
            seekTo(PlaybackService.this, Math.max(0, currentPosition - seekTimeMillis));
        }
    }

    // Ignored until the player is prepared. Negative targets clamp to 0, and seekToMillis handles
    // the end; -30000 at 12000 ms seeks to 0.
    private synchronized void seekRelative(int millis) {
        if (!prepared) {
            return;
        }
        int seekTo = getPosition() + millis;

        if (seekTo < 0) {
            seekTo = 0;
        }
        PlaybackService.seekToMillis(seekTo);
    }

    // Releases focus held by the shared listener; failures go to Crashlytics.
    private static void abandonAudioFocus() {
        try {
            ((AudioManager) App.me.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
        } catch (Throwable ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);

        }
    }

    private static void noOp(boolean ignored) {
    }

    // Builds the notification used on Android R and later, tied to the media session. Tapping
    // opens the screen for the playlist mode: a transcript screen in single-transcript mode (words
    // series use Transcript504Activity), the extended podcast screen with the hierarchy prefix in
    // list mode, or the podcast screen otherwise. The buttons send back-10-seconds, play/pause and
    // delete intents to this service.
    private Notification buildMediaStyleNotification(boolean playing) {
        if (instance == null) {
            return null;
        }
        // Assumes a current item exists. A null item throws, and handleIntent's foreground branch,
        // its only caller path, catches and reports it.
        PlayListItem item = PlayListService.getInstance().getCurrentItem();
        Transcript transcript = (Transcript) item.data;
        TranscriptSeries series = transcript.getTranscriptSeries();

        Intent clickedIntent;
        if (PlayListService.getInstance().isSingleTranscriptMode()) { //you are in reading mode of one transcript
            if (AppUtils.isWordsSeries(series)) {
                clickedIntent = new Intent(instance, Transcript504Activity.class);
            } else {
                clickedIntent = new Intent(instance, TranscriptActivity.class);
            }
        } else if (PlayListService.getInstance().isListMode()) {
            clickedIntent = new Intent(instance, PodcastModeActivityExtended.class);
            if (transcript.getHierarchy() != null) {
                clickedIntent.putExtra("hierarchyPrefix", transcript.getHierarchy());
            }
        } else {
            clickedIntent = new Intent(instance, PodcastModeActivity.class);
        }
        clickedIntent.putExtra("transcriptSeries", series);
        clickedIntent.putExtra("transcript", transcript);
        clickedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each PendingIntent gets a random request code below 1000.
        PendingIntent piMain = PendingIntent.getActivity(instance, AppUtils.randomIntBelow(1000), clickedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent playPauseIntent = new Intent(this, PlaybackService.class);
        playPauseIntent.setAction(playCurrentAction);
        playPauseIntent.setPackage(this.getPackageName());
        PendingIntent piPlayPause = PendingIntent.getService(getBaseContext(), AppUtils.randomIntBelow(1000), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent closeIntent = new Intent(this, PlaybackService.class);
        closeIntent.setAction(serviceDeleteAction);
        closeIntent.setPackage(this.getPackageName());
        PendingIntent piClose = PendingIntent.getService(getBaseContext(), AppUtils.randomIntBelow(1000), closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Indices into the three actions set below, in the order back-10, play/pause, close, so
        // all three appear in the compact view.
        int[] actions = {0, 1, 2};


        Intent seekBack10Intent = new Intent(this, PlaybackService.class);
        seekBack10Intent.setAction(serviceSeekAction);
        seekBack10Intent.putExtra(extraSeekMilli, -10 * 1000);
        seekBack10Intent.setPackage(this.getPackageName());
        PendingIntent piSeekBack10 = PendingIntent.getService(getBaseContext(), AppUtils.randomIntBelow(1000), seekBack10Intent, PendingIntent.FLAG_UPDATE_CURRENT);


        Notification.Action actionBack10 = new Notification.Action(R.drawable.ic_replay_10_white, this.getString(R.string.seek_back10s_en), piSeekBack10);
        Notification.Action actionClose = new Notification.Action(R.drawable.ic_close_white, this.getString(R.string.stop_en), piClose);
        // The icon and label follow the playing argument. Both variants send playCurrentAction,
        // which toggles the current item.
        Notification.Action actionvPlayPause = playing ? new Notification.Action(R.drawable.ic_pause_white, this.getString(R.string.pause_en), piPlayPause) :
                new Notification.Action(R.drawable.ic_play_arrow_white, this.getString(R.string.play_en), piPlayPause);

        // The series title, falling back to the app name, is the content text; the item title is
        // the content title.
        String title = transcript.getTranscriptSeries() != null ? transcript.getTranscriptSeries().getTitle() : null;
        title = title != null ? title : getString(R.string.app_name_en);
        Notification.Builder builder = new Notification.Builder(instance, "CHANNEL_ID_PLAYER")
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentText(title)
                .setContentTitle(item.getTitle())
                .setActions(actionBack10, actionvPlayPause, actionClose)
                .setColor(getResources().getColor(R.color.bg_menu_darker_very))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(piMain);

        Notification.MediaStyle style = new Notification.MediaStyle();

        Bitmap largeIcon = null;
        try {
            // Waits at most 100 ms for the cover image. On timeout or failure the art stays null
            // and the metadata is built without it.
            RequestBuilder<Bitmap> coverRequest = Glide.with(this.getApplicationContext()).asBitmap();
            coverRequest.load(ServerUrls.getThemeImageUrl(series.getCoverName()));

            largeIcon = coverRequest.submit().get(100, TimeUnit.MILLISECONDS);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        MediaMetadata metaData = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, item.getTitle())
                .putLong(MediaMetadata.METADATA_KEY_DURATION, getDuration())
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, largeIcon)
                .build();
        mediaSession.setMetadata(metaData);

        // Keeps the session's playing or paused state in step with this notification's button.
        refreshMediaSession();
        style.setMediaSession(mediaSession.getSessionToken());


        style.setShowActionsInCompactView(actions);
        builder.setStyle(style);

        return builder
                .build();
    }

    // Uses the media-style notification on Android R and later unless the legacy flag is set.
    // Otherwise it builds a NotificationCompat version with the same tap target and the same three
    // actions. It returns null when the service instance is gone.
    private Notification buildNotification(boolean playing) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !SyncClient.isLegacyPlayerNotif()) {
            return buildMediaStyleNotification(playing);
        } else { //CompatStyle
            if (instance == null) {
                return null;
            }
            PlayListItem item = PlayListService.getInstance().getCurrentItem();
            Transcript transcript = (Transcript) item.data;
            TranscriptSeries series = transcript.getTranscriptSeries();

            Intent clickedIntent;
            if (PlayListService.getInstance().isSingleTranscriptMode()) { //you are in reading mode of one transcript
                if (AppUtils.isWordsSeries(series)) {
                    clickedIntent = new Intent(instance, Transcript504Activity.class);
                } else {
                    clickedIntent = new Intent(instance, TranscriptActivity.class);
                }
            } else if (PlayListService.getInstance().isListMode()) {
                clickedIntent = new Intent(instance, PodcastModeActivityExtended.class);
                if (transcript.getHierarchy() != null) {
                    clickedIntent.putExtra("hierarchyPrefix", transcript.getHierarchy());
                }
            } else {
                clickedIntent = new Intent(instance, PodcastModeActivity.class);
            }
            clickedIntent.putExtra("transcriptSeries", series);
            clickedIntent.putExtra("transcript", transcript);
            clickedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent piMain = PendingIntent.getActivity(instance, AppUtils.randomIntBelow(1000), clickedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent playPauseIntent = new Intent(this, PlaybackService.class);
            playPauseIntent.setAction(playCurrentAction);
            playPauseIntent.setPackage(this.getPackageName());
            PendingIntent piPlayPause = PendingIntent.getService(getBaseContext(), AppUtils.randomIntBelow(1000), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent closeIntent = new Intent(this, PlaybackService.class);
            closeIntent.setAction(serviceDeleteAction);
            closeIntent.setPackage(this.getPackageName());
            PendingIntent piClose = PendingIntent.getService(getBaseContext(), AppUtils.randomIntBelow(1000), closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            int[] actions = {0, 1, 2};


            Intent seekBack10Intent = new Intent(this, PlaybackService.class);
            seekBack10Intent.setAction(serviceSeekAction);
            seekBack10Intent.putExtra(extraSeekMilli, -10 * 1000);
            seekBack10Intent.setPackage(this.getPackageName());
            PendingIntent piSeekBack10 = PendingIntent.getService(getBaseContext(), AppUtils.randomIntBelow(1000), seekBack10Intent, PendingIntent.FLAG_UPDATE_CURRENT);


            @SuppressLint("RestrictedApi") NotificationCompat.Action actionBack10 = new NotificationCompat.Action(R.drawable.ic_replay_10_white, this.getString(R.string.seek_back10s_en), piSeekBack10);
            NotificationCompat.Action actionClose = new NotificationCompat.Action(R.drawable.ic_close_white, this.getString(R.string.stop_en), piClose);
            NotificationCompat.Action actionvPlayPause = playing ? new NotificationCompat.Action(R.drawable.ic_pause_white, this.getString(R.string.pause_en), piPlayPause) :
                    new NotificationCompat.Action(R.drawable.ic_play_arrow_white, this.getString(R.string.play_en), piPlayPause);

            String title = transcript.getTranscriptSeries() != null ? transcript.getTranscriptSeries().getTitle() : null;
            title = title != null ? title : this.getString(R.string.app_name_en);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(instance, "CHANNEL_ID_PLAYER")
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentText(title)
                    .setContentTitle(item.getTitle())
                    .setColor(instance.getResources().getColor(R.color.bg_menu))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(piMain);

            // Only on API 22 and below is the app icon set as the large icon.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){
                builder.setLargeIcon(BitmapFactory.decodeResource(instance.getResources(), R.drawable.icon));
            }

            builder.addAction(actionBack10);
            builder.addAction(actionvPlayPause);
            builder.addAction(actionClose);

            // MediaStyle is skipped only for devices whose model contains "huawei" at API 22 or
            // below.
            if (!SyncClient.deviceModel().toLowerCase().contains("huawei") || Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();

                style.setShowActionsInCompactView(actions);
                builder.setStyle(style);
            }

            return builder
                    .build();

        }
    }

    // Records the finished item first, then asks the playlist for the next one. A next item is
    // loaded and started at once, and the series history is saved again for it. With none, the
    // player is stopped, prepared is cleared and a stop is broadcast. onCompletion calls it with
    // loop true and requestNext with false.
    private static boolean playNextEntry(boolean loop) {

        reportPlayback();
        currentEntry = PlayListService.getInstance().next(loop);

        if (currentEntry != null) {

            try {
                prepareCurrent(true);
                // The series' history now points at the new item, at its own position.
                saveHistory();
                return true;
            } catch (Exception ex) {
                AppLogger.log("Error in playNextEntry", ex);
                return false;
            }
        }

        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                prepared = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        reportStopped();
        return false;
    }

    // Status intents go through the app-local broadcast helper.
    private static void broadcast(Intent intent) {
        AppUtils.sendLocalBroadcast(App.me, intent);
    }

    // On a prepared player it pauses if playing, seeks, and restarts with speed and focus
    // reapplied. Targets within 1000 ms of the end move back 1000 ms, so 59500 of 60000 becomes
    // 58500. When unprepared, it loads the current item at the target through
    // initPlayerWithInterval without starting it. It then sends progress, a forward or rewind
    // state only if the player had not been playing, and a session refresh.
    private synchronized static void seekToMillis(int millis) {
        boolean wasPlaying = false;
        Boolean up = null;
        if (prepared) {
            seeking = true;
            wasPlaying = isPlaying();
            if (wasPlaying) {
                mediaPlayer.pause();
            }
            int duration = getDuration();
            // Stays null when unprepared, and sendSeekDirection then sends nothing.
            up = millis > getPosition() ? true : false;

            if (duration > 0 && duration - millis < 1000) {
                millis = millis - 1000;
            }

            mediaPlayer.seekTo(millis);

            if (wasPlaying) {
                applyPlaybackSpeed(getSeriesId(PlayListService.getInstance().getCurrentItem().data));
                mediaPlayer.start();
                requestAudioFocus();
                noOp(true);
            }
            noOp(true);
            seeking = false;
        } else {
            pendingSeekMillis = 0;
            initPlayerWithInterval(App.me, millis, updateInterval);
        }
        sendProgressUpdate();
        if (!wasPlaying) {
            sendSeekDirection(up);
        }
        requestMediaSessionRefresh();

    }

    // Sets the stored per-series speed on a prepared player on API 23 and later. It reads the
    // player's PlaybackParams and writes them back with the new speed. The session refresh is
    // requested even when no speed was applied.
    @TargetApi(Build.VERSION_CODES.M)
    public static void applyPlaybackSpeed(Long seriesId) {
        try {
            if (seriesId != null && supportsPlaybackParams() && mediaPlayer != null && prepared) {
                float speed = PlaybackSpeedStore.getSpeed(seriesId);
                PlaybackParams pp = mediaPlayer.getPlaybackParams();
                pp.setSpeed(speed);
                mediaPlayer.setPlaybackParams(pp);
            }
            PlaybackService.requestMediaSessionRefresh();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public void sendClose() {
        Intent intent = new Intent(closeAction);
        broadcast(intent);
    }

    // Runs on the worker looper, records the start id, and passes non-null intents to handleIntent
    // one at a time.
    private final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            PlaybackService.this.startId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            if (intent != null) {
                handleIntent(intent);
            }

        }
    }


    // Loads like prepareCurrent but does not start playback. After a reset and a file-exists
    // check, it prepares synchronously and seeks only when the target is positive and more than
    // 2000 ms before the end: 30000 of 60000 seeks, while 58500 stays at 0. It then marks the
    // player prepared and starts progress ticks. Any exception retries once.
    private static void prepareWithSeek(Integer pos, boolean allowRetry) {

        if (currentEntry != null) {

            progressPastThreshold = false;
            synchronized (playerLock) {
                try {
                    prepared = false;
                    mediaPlayer.reset();
                    File file = new File(currentEntry.getPath());
                    // A missing file leaves the player reset and unprepared, and the request
                    // returns without retrying.
                    if (!file.exists()) {
                        AppLogger.logInfo(currentEntry.getPath() + " not exists. playback service ignored init request.");
                        return;
                    }
                    mediaPlayer.setDataSource(currentEntry.getPath());
                    preparing = true;
                    mediaPlayer.prepare();
                    if (pos != null && pos > 0) {
                        int duration = getDuration();
                        if (duration > 0 && duration - pos > 2000) {
                            mediaPlayer.seekTo(pos);
                        }
                    }
                    preparing = false;
                    if (mediaPlayer != null) {
                        prepared = true;
                    }

                    startUpdateThread();

                } catch (Exception ex) {
                    preparing = false;

                    if (allowRetry) {
                        AppLogger.logInfo("failed init, restarting prepare one more time....");
                        prepareWithSeek(pos, false);
                    } else {
                        AppLogger.log(ex.getMessage(), ex);
                    }

                }
            }

        } else {
            stopPlayback(false, true);

        }

    }

    // Every action first overwrites pendingSeekMillis from the "seek" extra, 0 if absent. Any
    // Throwable is printed and reported, so one failing intent does not stop later ones on the
    // worker queue.
    protected void handleIntent(Intent intent) {
        try {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            pendingSeekMillis = intent.getIntExtra("seek", 0);
            // Single and entry actions toggle: pause if playing, resume if prepared, otherwise
            // load the current item.
            if (action.equals(playSingleAction) || action.equals(playEntryAction)) {

                stopAfterPrepare = false;

                if (isPlaying()) {
                    pausePlayback();
                } else {
                    if (prepared) {
                        resumePlayback();

                    } else {
                        playCurrentEntry();
                    }
                }
            } else if (action.equals(stopCurrentAction)) {
                stopPlayback(true, true);
            } else if (action.equals(serviceDeleteAction)) {
                // The notification's close button pauses and then removes the foreground
                // notification; the player stays prepared.
                pausePlayback();
                PlaybackService.toggleForeground(this, toggleForegroundStopAction);

            } else if (action.equals(playCurrentAction)) {
                stopAfterPrepare = false;
                playCurrentEntry();

            } else if (action.equals(serviceInitAction)) {
                stopAfterPrepare = false;
                // Without extras the seek is null; with extras but no seek key it is 0.
                initEntry(intent.getExtras() != null ? intent.getExtras().getInt(seekPositionExtra, 0) : null);

            } else if (action.equals(toggleForegroundAction)) {

                // A missing extras bundle or status throws and is reported, and the foreground
                // state stays unchanged.
                try {
                    Bundle extras = intent.getExtras();
                    String toggleStatus = extras.getString("toggleStatus");

                    if (toggleStatus.equalsIgnoreCase(toggleForegroundStopAction)) {
                        stopForeground(true);
                        getNotificationManager().cancel(6532);

                    } else if (toggleStatus.equalsIgnoreCase(toggleForegroundStartAction)) {
                        // Start and pause both post notification 6532 through startForeground,
                        // rendering the play/pause button from the current state.
                        startForeground(6532, buildNotification(isPlaying()));

                    } else if (toggleStatus.equalsIgnoreCase(toggleForegroundPauseAction)) {
                        startForeground(6532, buildNotification(isPlaying()));
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    SyncClient.reportException(new ImpException3("failed start/stop foreground for service, App.me=" + App.me, ex));
                }
            } else if (action.equals(playAlbumAction)) {
                stopAfterPrepare = false;
                playCurrentEntry();

            } else if (action.equals(back30Action)) {
                seekRelative(-30 * 1000);
            } else if (action.equals(serviceSeekAction)) {
                seekRelative(intent.getIntExtra(extraSeekMilli, 0));
            } else if (action.equals(seekToAction)) {
                PlaybackService.seekToMillis(intent.getIntExtra(seekPositionExtra, 0));

            } else if (action.equals(playNextAction)) {
                // Next and previous requests that arrive by intent run their delayed load on the
                // main looper.
                playNextDelayed(new Handler(Looper.getMainLooper()), false);

            } else if (action.equals(playPreviousAction)) {
                playPreviousDelayed(new Handler(Looper.getMainLooper()));

            } else if (action.equals(statusAction)) {
                //the UI can re-parse whatever is currently playing.
                sendProgressUpdate();

            } else if (action.equals(clearPlayerAction)) {
                // stopSelfResult stops only if startId is the latest start request.
                if (!isPlaying()) {
                    stopSelfResult(startId);
                }
            } else if (action.equals(serviceRefreshMediaSessionAction)) {
                refreshMediaSession();
            } else if (action.equals(serviceRefreshMediaSessionForwRevAction)) {
                if (intent != null && intent.getExtras() != null)
                    updatePlaybackState(intent.getBooleanExtra("forward", false));
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
            SyncClient.reportException(new ImpException3("while handling playbackservice intent", ex));
        }

    }

    // Publishes playing or paused, the position and the series' stored speed, advertising only
    // seek. Failures, such as having no current item, are printed.
    private void refreshMediaSession() {
        try {
            mediaSession.setPlaybackState(
                    new PlaybackState.Builder()
                            .setState(isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, getCurrentPosition(), PlaybackSpeedStore.getSpeed(getSeriesId(PlayListService.getInstance().getCurrentItem().data)))
                            .setActions(PlaybackState.ACTION_SEEK_TO).build()
            );
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    // Acts only on Android R and later with the media-style notification; a null direction sends
    // nothing.
    public static void sendSeekDirection(Boolean wentUp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && wentUp != null && !SyncClient.isLegacyPlayerNotif()) {
            try {
                Intent intent = new Intent(App.me, PlaybackService.class);
                intent.setAction(serviceRefreshMediaSessionForwRevAction);
                intent.putExtra("forward", wentUp);
                App.me.startService(intent);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    // Returns null for null or non-Transcript data; otherwise it returns the transcript's series
    // id, which is the key for the stored speed.
    private static Long getSeriesId(Object data) {
        return data != null && data instanceof Transcript ? ((Transcript) data).getTranscriptSeries().getId() : null;
    }

    // Cancels ticks, takes the playlist's current item and loads it without starting through
    // prepareWithSeek. It returns true unless an exception escapes.
    private static boolean initEntry(Integer seek) {
        if (updateThread != null) {
            updateThread.cancel();
        }
        currentEntry = PlayListService.getInstance().getCurrentItem();
        try {
            prepareWithSeek(seek, true);
            return true;
        } catch (Exception ex) {
            AppLogger.log("Error in initEntry", ex);
            return false;
        }

    }

    // Uses the UPDATE500 tick, that is 1000 ms while playing.
    public static void initPlayer(Context context, Integer seek) {
        initPlayerWithInterval(context, seek, UpdateInterval.UPDATE500);
    }

    // Seeks directly when the service runs. Otherwise, or on an exception, it sends seekToAction
    // with the absolute target in seekPositionExtra.
    public static void seekTo(Context context, int millis) {
        if (isServiceRunning()) {
            try {
                seekToMillis(millis);
            } catch (Exception ex) {
                ex.printStackTrace();
                Intent intent = new Intent(context, PlaybackService.class);
                intent.setAction(seekToAction);
                intent.putExtra(seekPositionExtra, millis);
                context.startService(intent);
            }

        } else {
            Intent intent = new Intent(context, PlaybackService.class);
            intent.setAction(seekToAction);
            intent.putExtra(seekPositionExtra, millis);
            context.startService(intent);
        }
    }

    // Returns early when there is no next item; otherwise it runs the delayed next directly or
    // sends playNextAction.
    public static void playNextDelayedFromContext(Handler handler, Context context) {
        if (!PlayListService.getInstance().hasNext()) {
            return;
        }

        if (isServiceRunning()) {
            try {
                playNextDelayed(handler, false);
            } catch (Exception ex) {
                ex.printStackTrace();
                Intent intent = new Intent(context, PlaybackService.class);
                intent.setAction(playNextAction);
                context.startService(intent);
            }

        } else {
            Intent intent = new Intent(context, PlaybackService.class);
            intent.setAction(playNextAction);
            context.startService(intent);
        }


    }

    // Advances the playlist immediately but defers loading by 400 ms, dropping a load still
    // pending on the same handler, so rapid taps load only the last item reached. Without loop and
    // without a next item it does nothing. A null next entry broadcasts a stop.
    private static boolean playNextDelayed(Handler handler, boolean loop) {

        if (loop || PlayListService.getInstance().hasNext()) {
            currentEntry = PlayListService.getInstance().next(loop);
        } else {
            return false;
        }

        if (currentEntry != null) {

            try {
                if (pendingRunnable != null) {
                    handler.removeCallbacks(pendingRunnable);
                }

                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadCurrent(true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };

                handler.postDelayed(pendingRunnable, 400);
                return true;
            } catch (Exception ex) {
                AppLogger.log("Error in playNextEntry", ex);
                return false;
            }
        }

        reportStopped();
        return false;
    }

    // Applies the same 10-second restart rule as playPreviousEntry; otherwise it steps back and
    // schedules the load 400 ms later.
    private static boolean playPreviousDelayed(Handler handler) {
        if (isPlaying() && getPlayerPosition() > 10000) {
            mediaPlayer.seekTo(0);
            return true;
        }
        currentEntry = PlayListService.getInstance().previous();

        try {
            if (pendingRunnable != null) {
                handler.removeCallbacks(pendingRunnable);
            }
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        loadCurrent(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            handler.postDelayed(pendingRunnable, 400);

            return true;
        } catch (Exception ex) {
            AppLogger.log("Error in playPreviousEntry", ex);
            return false;
        }
    }

    // Pauses only a prepared player. notifyPaused then broadcasts PAUSE, updates the notification
    // and records the session and history.
    private synchronized static void pausePlayback() {

        if (prepared) {
            mediaPlayer.pause();
            noOp(false);
            notifyPaused();
        }
    }

    // Clears any earlier stop-after-prepare request, then stops a prepared player and reports the
    // stop if asked. If a prepare is still running and waiting is allowed, it sets
    // stopAfterPrepare instead, so finishPreparing stops rather than starts. A stopped MediaPlayer
    // needs a new prepare before it can play, so prepared is cleared.
    private static void stopPlayback(boolean allowWaitForPrepare, boolean notifyStopped) {
        if (mediaPlayer != null) {
            synchronized (playerLock) {
                stopAfterPrepare = false;

                if (prepared) {

                    prepared = false;
                    mediaPlayer.stop();
                    noOp(false);
                    if (notifyStopped) {
                        reportStopped();
                    }

                } else if (preparing && allowWaitForPrepare) {
                    //Sometimes we might skip quickly through songs when they are not prepared...
                    AppLogger.logInfo("scheduled to be stopped after prepare...");
                    stopAfterPrepare = true;
                }
            }

        }
    }

    // Needs a prepared player and a non-empty playlist. Speed is applied before start, and a
    // positive pending seek is applied just after start and then cleared. It reports START with
    // resuming false.
    private synchronized static void startPlayback() {
        if (!prepared) {
            return;
        }
        if (PlayListService.getInstance().isEmpty()) {
            return;
        }

        noOp(true);
        applyPlaybackSpeed(getSeriesId(PlayListService.getInstance().getCurrentItem().data));
        mediaPlayer.start();

        requestAudioFocus();

        if (pendingSeekMillis > 0) {
            mediaPlayer.seekTo(pendingSeekMillis);
        }
        pendingSeekMillis = 0;
        playRequested = true;

        reportPlaybackStarted(false);
    }


    // Releases the player and nulls it and prepared even if release throws; a new player then
    // needs initMediaPlayer. onDestroy calls it under playerLock.
    public static void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                PlaybackService.noOp(false);
                mediaPlayer.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                mediaPlayer = null;
                prepared = false;
            }

        }
        updateIntent = null;
    }

    // Broadcasts PAUSE with duration and position from a prepared player, or UPDATE with isPlaying
    // false otherwise. It then refreshes the foreground notification to show play and records the
    // session and history.
    public static void notifyPaused() {
        updateIntent = null;
        if (mediaPlayer != null && prepared) {
            int duration = getDuration();
            int position = mediaPlayer.getCurrentPosition();


            Intent intent = new Intent(pauseAction);
            intent.putExtra(extraDuration, duration);
            intent.putExtra(extraPosition, position);
            broadcast(intent);
        } else {
            Intent intent = new Intent(updateAction);
            intent.putExtra(extraIsPlaying, false);
            broadcast(intent);
        }

        toggleForeground(instance == null ? App.me : instance, toggleForegroundPauseAction);
        reportPlayback();


    }

    // Broadcasts STOP while a player object exists, otherwise UPDATE with isPlaying false, then
    // asks to leave the foreground. An exception from that last step is reported and rethrown to
    // the caller.
    public static void reportStopped() {
        updateIntent = null;
        if (mediaPlayer != null) {
            Intent intent = new Intent(stopAction);
            broadcast(intent);
        } else {
            Intent intent = new Intent(updateAction);
            intent.putExtra(extraIsPlaying, false);
            broadcast(intent);
        }

        try {
            toggleForeground(instance == null ? App.me : instance, toggleForegroundStopAction);
        } catch (Exception ex) {
            ex.printStackTrace();
            SyncClient.reportException(new ImpException3("reportstopped failed", ex));
            throw ex;
        }
    }

}
