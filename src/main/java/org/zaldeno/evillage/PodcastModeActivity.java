/*
 * Screen that plays a transcript series as a podcast. It lists the series' published transcripts,
 * plays those whose audio file exists through PlayListService and PlaybackService, and downloads
 * missing audio with AudioDownloadTask. loadSeriesFromIntent is the central path: it picks the
 * series from the intent or from recent history, fills transcripts (the listed rows) and
 * playableTranscripts (the rows with audio on disk, in playlist order), then sets up the adapter,
 * the playlist and the player. When no transcripts are stored locally, PodcastSeriesLoader fetches
 * them on a worker thread and calls loadSeriesFromIntent again on the UI thread. An auto-stop
 * timer panel is driven through PlayUtil.
 */
package org.zaldeno.evillage;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.ebookpal.activity.BasePlayerActivity;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.activity.SearchWordActivity;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.adapter.ImpException3;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;
import org.zaldeno.utils.Placeholder;
import org.zaldeno.utils.ShowcaseHelper;
import org.talroro.play.PlayListItem;
import org.talroro.play.PlayListService;
import org.talroro.play.PlaybackService;
import org.talroro.play.PlayUtil;

public class PodcastModeActivity extends BasePlayerActivity implements View.OnClickListener, View.OnLongClickListener {

    private ImageButton forwardButton;
    private ImageButton replayButton;

    /**
     * Duration in milliseconds per transcript id, read from file metadata by getDurationMs.
     * buildPlayList clears it, so durations are read again after each playlist rebuild.
     */
    Map<Long, Integer> durationCache = new HashMap<>();
    private RecyclerView recycler;
    private ViewGroup gotoPaperPageLayout;
    private Spinner spinner;
    /**
     * Main-thread handler for the delayed refresh, play, hint and previous/next posts. onCreate
     * creates it before calling super.onCreate.
     */
    public Handler handler;
    /**
     * Built by the first showSeriesChooser call and reused afterwards, so later changes to history
     * or to the catalog do not show up in this instance.
     */
    private List<TranscriptSeries> seriesChoices;
    /**
     * Position last picked in the series picker; it is passed back to the picker as the
     * preselected item.
     */
    private int chooserIndex = 0;
    private TextView titleView;
    /**
     * The transcripts whose audio file exists, kept in the same order as transcripts.
     * buildPlayList turns this list into the playlist, so its positions are playlist indices.
     */
    private List<Transcript> playableTranscripts = new ArrayList<>();
    /**
     * Registered in onResume for the "PlayUtil.triggered_stop" local broadcast and unregistered in
     * onPause. This refreshes the timer panel when a scheduled stop fires while the screen is
     * visible.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSchedulerUi();
        }
    };
    public int currentIndex = 0;
    /**
     * Replays the entry at currentIndex. While audio is playing, it goes through
     * playOrDownloadTranscript with a 100 ms delay. Otherwise it only moves the playlist to that
     * index and prepares the player at offset 0. A currentIndex of -1 makes it do nothing.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (currentIndex == -1 || isFinishing())
                return;
            if (PlaybackService.isPlaying()) {
                playOrDownloadTranscript(playableTranscripts.get(currentIndex), currentIndex, 100);
            } else {
                PlayListService.getInstance().setCurrentIndex(currentIndex);
                PlaybackService.initPlayer(PodcastModeActivity.this, 0);
            }

        }
    };
    /**
     * Only one refresh is kept pending. Each playback state change removes the previous one, so a
     * burst of changes within 200 ms ends in a single list refresh.
     */
    private Runnable pendingRefresh;
    /**
     * Published transcripts of the current series after the hierarchy filter. These are the
     * adapter rows, including those without downloaded audio.
     */
    private List<Transcript> transcripts;
    /**
     * Last scheduled DelayedPlayTask. It is removed before a new one is posted, so rapid taps play
     * only the last choice.
     */
    private DelayedPlayTask pendingPlayTask;
    /**
     * Worker that fetches the current series' transcripts from the server when none are stored;
     * each startSeriesLoad replaces it.
     */
    private PodcastSeriesLoader seriesLoader;
    /**
     * Position in playableTranscripts where playback starts after a load. It comes from the
     * intent's transcript, from history, or is 0.
     */
    private int selectedIndex;
    /**
     * Start offset taken from history and passed to initPlayer. It is reset to 0 after each load,
     * so it applies only once.
     */
    private int savedTimeSpent = 0;
    /**
     * Optional filter read from the intent extra of the same name; filterByHierarchy applies it on
     * each load.
     */
    private String hierarchyPrefix = null;
    /**
     * Guards the view lookups in loadSeriesFromIntent, because that method runs again when the
     * series changes.
     */
    private boolean viewsInitialized = false;

    /**
     * Reads the sticky battery broadcast: registerReceiver with a null receiver returns the last
     * ACTION_BATTERY_CHANGED intent without registering anything. The result is false only when
     * the device is not charging and level/scale is at most 0.15. For example, level 12 of scale
     * 100 gives 0.12 and returns false when not charging; exactly 15% also counts as low. Any
     * exception leaves the result true.
     */
    private boolean isBatteryOk() {
        boolean batteryOk = true;
        try {
            Intent intent = registerReceiver(null, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            float batteryPct = level / (float) scale;
            AppLogger.logInfo("battery is %" + batteryPct + ", charging? " + isCharging);
            if (!isCharging && !(batteryPct > 0.15)) {
                batteryOk = false;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return batteryOk;
    }

    /**
     * Flags the previous loader to stop and starts a new one for currentSeries. Unlike
     * requestStop, setting the flag directly does not hide the progress indicator.
     */
    private void startSeriesLoad() {
        if (seriesLoader != null)
            seriesLoader.stopRequested = true;
        seriesLoader = new PodcastSeriesLoader(currentSeries);
        seriesLoader.start();
    }

    private TranscriptAdapter getTranscriptAdapter() {
        return (TranscriptAdapter) recycler.getAdapter();
    }

    /**
     * Stops the series loader first, so its result is not applied to a screen that is leaving.
     */
    @Override
    public void stopAndExit() {
        if (seriesLoader != null) {
            seriesLoader.requestStop();
        }
        super.stopAndExit();
    }

    /**
     * History type key for podcast listening, which evaluates to "TranscriptSeries.Podcast";
     * restoreHistoryPosition looks up history with it.
     */
    public static String getPodcastHistoryType() {
        return TranscriptSeries.class.getSimpleName() + ".Podcast";
    }

    @Override
    protected TranscriptSeries getTranscriptSeries() {
        return currentSeries;
    }

    /**
     * Debounces list refreshes after playback state changes. The adapter redraw, the current-item
     * update and the scheduler panel run 200 ms after the last change.
     */
    @Override
    public void onPlaybackStateChanged(Intent intent) {
        if (isFinishing())
            return;
        onPlaybackChanged();
        if (pendingRefresh != null)
            handler.removeCallbacks(pendingRefresh);
        pendingRefresh = new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                if (recycler != null && recycler.getAdapter() != null) {
                    recycler.getAdapter().notifyDataSetChanged();
                    updateCurrentItem(false, false);
                }
                updateSchedulerUi();
            }
        };
        handler.postDelayed(pendingRefresh, 200);
    }

    /**
     * Copies the playlist's current transcript into the intent extra, so onNewIntent compares a
     * new intent against what is actually playing.
     */
    @Override
    protected void onAfterUpdate() {
        super.onAfterUpdate();
        PlayListItem item = PlayListService.getInstance().getCurrentItem();
        if (item != null && item.data instanceof Transcript) {
            getIntent().putExtra("transcript", (Serializable) item.data);
        }
    }

    /**
     * Creates one playlist item per playable transcript that has an audio path, in
     * playableTranscripts order. Because of this order, adapter lookups by downloaded position
     * match playlist indices.
     */
    private List<PlayListItem> buildPlayList() {
        durationCache.clear();
        List<PlayListItem> list = new ArrayList<>();
        for (Transcript t : playableTranscripts) {
            File f = FileStorage.getTranscriptAudioFile(t);
            if (f != null)
                list.add(new PlayListItem(f.getAbsolutePath(), t));
        }
        return list;
    }

    private TranscriptSeries currentSeries;

    private void onPlaybackChanged() {
    }

    /**
     * Opens TranscriptActivity for the series and, when the playlist has a current item, for that
     * transcript. stopAndExit runs before startActivity.
     */
    private void openTranscriptActivity() {
        Intent intent = new Intent(PodcastModeActivity.this, TranscriptActivity.class);
        intent.putExtra("transcriptSeries", currentSeries);
        if (PlayListService.getInstance().getCurrentItem() != null && PlayListService.getInstance().getCurrentItem().data != null) {
            intent.putExtra("transcript", (Serializable) PlayListService.getInstance().getCurrentItem().data);
        }
        stopAndExit();
        startActivity(intent);
    }

    private void hideSchedulerViews() {
        findViewById(R.id.linScheduler).setVisibility(View.GONE);
        findViewById(R.id.linSchedulerActiveTime).setVisibility(View.GONE);
    }

    /**
     * The history record's progress field is used as a transcript id and looked up in
     * playableTranscripts. An id that is not found gives index 0, the first playable transcript.
     * The record's time spent becomes the start offset.
     */
    private void restoreHistoryPosition() {
        History recent = HistoryRepo.findLatestHistory(currentSeries.getId(), getPodcastHistoryType(), History.WHAT.PLAYING_PODCAST, null);
        if (recent != null) {
            selectedIndex = indexOfTranscriptId(playableTranscripts, recent.getProgress());
            savedTimeSpent = recent.getTimeSpent().intValue();
        }
    }

    /**
     * Shows the theme background and loads the series image into it. Any error is printed, and the
     * screen continues without the image.
     */
    private void loadBackgroundImage() {
        try {
            findViewById(R.id.linBackgroundThemeForSong).setVisibility(View.VISIBLE);
            GlideImages.loadImage(this, ServerUrls.getThemeImageUrl(currentSeries.getImageName()), (ImageView) findViewById(R.id.bgTheme));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counting missing audio checks files, so it runs on a new thread. The result comes back to
     * the UI thread, where the download-all header shows when at least one file is missing
     * (sizes[0] > 0). Clicking the header opens the download confirmation.
     */
    final void updateTopHeaderVisibility() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long[] sizes = AppUtils.countMissingAudio(transcripts);

                if (!isFinishing()) runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sizes[0] > 0) {
                            findViewById(R.id.playlistTopHeader).setVisibility(View.VISIBLE);
                            findViewById(R.id.playlistTopHeader).setOnClickListener(PodcastModeActivity.this);
                        } else {
                            findViewById(R.id.playlistTopHeader).setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Handles three states. With no transcripts, the pending stop is cancelled and the schedule
     * button is hidden. With no remaining stop time, the button shows and the panels hide. With a
     * running timer, the button hides and showSchedulerState draws the panel.
     */
    private void updateSchedulerUi() {
        if (transcripts == null || transcripts.size() == 0) {
            PlayUtil.cancelStop();
            findViewById(R.id.btnSchedule).setVisibility(View.GONE);
            return;
        }
        if (PlayUtil.getRemainingStopSeconds() == null) {
            findViewById(R.id.btnSchedule).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSchedule).setOnClickListener(PodcastModeActivity.this);
            hideSchedulerViews();
        } else {
            findViewById(R.id.btnSchedule).setVisibility(View.GONE);
            showSchedulerState();
        }
    }

    /**
     * Rebuilt under the list's own lock. A transcript is playable when it has an audio name and
     * size and its file exists on disk.
     */
    private void refreshPlayableTranscripts() {
        synchronized (playableTranscripts) {
            playableTranscripts.clear();
            for (Transcript t : transcripts) {
                File f = FileStorage.getTranscriptAudioFile(t);
                // only transcripts whose audio file exists
                if (t.getAudioName() != null && t.getAudioSize() != null && f != null && f.exists())
                    playableTranscripts.add(t);
            }
        }
    }

    /**
     * With no stop time requested, shows the chooser (spinner and OK button). Once a stop time
     * exists, shows the active panel with that time of day formatted.
     */
    private void showSchedulerState() {
        Long trig = PlayUtil.getStopRequestedFor();
        if (trig == null) {
            findViewById(R.id.linScheduler).setVisibility(View.VISIBLE);
            findViewById(R.id.btnOkSchedule).setVisibility(View.VISIBLE);
            findViewById(R.id.linSchedulerChooser).setVisibility(View.VISIBLE);
            findViewById(R.id.linSchedulerMonitor).setVisibility(View.GONE);
        } else {
            findViewById(R.id.linScheduler).setVisibility(View.GONE);
            findViewById(R.id.linSchedulerActiveTime).setVisibility(View.VISIBLE);
            String s = AppUtils.formatTimeOfDay(trig, false);
            ((TextView) findViewById(R.id.textAutoStopTime)).setText(getString(R.string.auto_stop_at) + ": " + s);
        }
    }

    /**
     * The showcase runs only once more than a day has passed since first launch, and it is posted
     * 750 ms later. The delayed run checks isFinishing because the screen may have closed in the
     * meantime.
     */
    private void showSeriesChooserHint() {
        if (!(AppUtils.millisSinceFirstLaunch() > DateUtils.DAY_IN_MILLIS))
            return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PodcastModeActivity.this.isFinishing()) return;
                ShowcaseHelper.showShowcase(PodcastModeActivity.this, new int[]{R.id.btnChooseSeries}, new int[]{R.string.empty_string, R.string.empty_string}, new int[]{R.string.hint_select_book_for_podcasting}, "MShowcaseHelper.p11");
            }
        }, 750);
    }

    /**
     * The first call builds the choices in priority order: up to 100 recent podcasts, 4 recently
     * played series, 4 recently read series, then the whole catalog. addVisibleSeries drops
     * duplicates and hidden ids, and grammar books are removed last. Picking a series with a
     * different id stores it in the intent and drops the transcript extra, so history decides
     * where to start. It then pauses playback and reloads with a server check.
     */
    public void showSeriesChooser() {
        if (seriesChoices == null) {
            seriesChoices = new ArrayList<>();
            List<TranscriptSeries> podcasts = TranscriptSeriesRepository.findRecentPodcasts(100);
            List<TranscriptSeries> fromAllPlaying_temporarilyhidden = TranscriptSeriesRepository.findRecentPlayingSeries(4);
            List<TranscriptSeries> fromAllRead = TranscriptSeriesRepository.findRecentReadSeries(4);
            List<TranscriptSeries> frombtcatalog = TranscriptSeriesRepository.findAllOrdered();
            Long[] hiddenIdsArray = AppUtils.splitToLongs(SyncClient.ConfigHolder.getConfig().getHideSerieses(), ",");
            // Hidden series ids come from the synced config as a comma-separated list. A null or
            // empty split result means none are hidden.
            List<Long> hiddenIds = hiddenIdsArray != null && hiddenIdsArray.length > 0 ? Arrays.asList(hiddenIdsArray) : new ArrayList<Long>();
            addVisibleSeries(seriesChoices, podcasts, hiddenIds);
            addVisibleSeries(seriesChoices, fromAllPlaying_temporarilyhidden, hiddenIds);
            addVisibleSeries(seriesChoices, fromAllRead, hiddenIds);
            addVisibleSeries(seriesChoices, frombtcatalog, hiddenIds);
            removeGrammarBooks(seriesChoices);
        }
        DialogHelper.showSeriesPicker(this, getString(R.string.choose_book_podcast), seriesChoices, new DialogHelper.ItemSelectListener() {
            @Override
            public void onItemSelected(Object data, Dialog dialog, int index) {
                PodcastModeActivity.this.chooserIndex = index;
                TranscriptSeries newSeries = (TranscriptSeries) data;
                if (!currentSeries.getId().equals(newSeries.getId())) {
                    getIntent().putExtra("transcriptSeries", newSeries);
                    getIntent().removeExtra("transcript");
                    if (PlaybackService.isPlaying()) {
                        PlaybackService.requestPause(PodcastModeActivity.this);
                    }
                    loadSeriesFromIntent(true);
                }
                dialog.dismiss();
            }
        }, false, chooserIndex, null);
    }

    /**
     * Back first closes the stop-time chooser if it is open and no stop has been requested yet.
     * Otherwise it leaves through stopAndExit.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.linScheduler).getVisibility() == View.VISIBLE && PlayUtil.getStopRequestedFor() == null) {
            hideSchedulerViews();
        } else {
            stopAndExit();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnGotoDicSearch:
                startActivity(new Intent(this, SearchWordActivity.class));
                break;
            case R.id.btnCancelSChedulerAutoStopTime:
            case R.id.btnCancelSchedule:
                PlayUtil.cancelStop();
                updateSchedulerUi();
                break;
            // Below the battery threshold, a warning is confirmed first and the chooser opens from
            // the dialog's dismiss listener. Otherwise the chooser opens at once.
            case R.id.btnSchedule:
                boolean batteryOk = isBatteryOk();
                if (!batteryOk) {
                    DialogHelper.showConfirmDialog(this, null, getString(R.string.warn_battery_low), getString(R.string.continue_), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showSchedulerState();
                        }
                    }, null);
                } else {
                    showSchedulerState();
                }
                break;
            // The entered text arrives as the argument of reject and is passed to
            // AnkiCardHelper.showAddCardDialog. The Runnable shows the "added" hint afterwards.
            case R.id.btnAddCustomWordToLeitner:
                DialogHelper.showEditValueDialog(this, "", getString(R.string.word_en), getString(R.string.continue_), false, new Placeholder() {
                    @Override
                    public void reject(String reason) {
                        AnkiCardHelper.showAddCardDialog(PodcastModeActivity.this, reason, null, null, null, new Runnable() {
                            @Override
                            public void run() {
                                NotificationUtils.showToast(findViewById(R.id.linHintLoopStatus), (TextView) findViewById(R.id.textHintLoopStatus), getString(R.string.added), 1200);
                            }
                        }, null);
                    }
                });
                break;
            // The spinner position indexes the minute values array; for example, position 2 picks
            // its third entry. The position is saved under "p72" so that loadSeriesFromIntent can
            // restore the spinner selection.
            case R.id.btnOkSchedule:
                int min = getResources().getIntArray(R.array.podcast_scheduler_stop_values)[spinner.getSelectedItemPosition()];
                UserPrefs.setPref("p72", String.valueOf(spinner.getSelectedItemPosition()));
                PlayUtil.scheduleStop(min);
                updateSchedulerUi();
                break;
            case R.id.btnSignoutGoogle:
                // Podcast series show their info text, or a generic notice when that text is
                // empty, and new original series show a notice. Neither case reaches
                // TranscriptActivity.
                if (AppUtils.isAnyPodcastSeries(currentSeries)) {
                    if (TextUtils.isEmpty(currentSeries.getFacadeFaInfo())) {
                        DialogHelper.showAlert(this, null, getString(R.string.alert_no_text_for_podcasts));
                    } else {
                        DialogHelper.showAlert(this, null, currentSeries.getFacadeFaInfo());
                    }
                    return;
                } else if (AppUtils.isNewOriginalSeries(currentSeries)) {
                    DialogHelper.showAlert(this, null, getString(R.string.alert_no_text_for_new_original_books));
                    return;
                }
                // The hint flag is cleared as soon as it is read, so the confirmation appears only
                // the first time. Later clicks open TranscriptActivity directly.
                boolean hintleavingbook1 = UserPrefs.getBoolPrefRaw("HINT_LEAVING_PODCAST_TO_GOTO_CHAPTER");
                if (hintleavingbook1)
                    UserPrefs.setPref("HINT_LEAVING_PODCAST_TO_GOTO_CHAPTER", "false");
                if (hintleavingbook1) {
                    DialogHelper.showConfirmDialog(this, null, getString(R.string.ask_exit_podcast_to_book), getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            openTranscriptActivity();
                        }
                    }, null);
                } else {
                    openTranscriptActivity();
                }
                break;
            // While playing, the service steps back after a delay. While paused, the playlist
            // moves back and the player is prepared at offset 0 without starting. Nothing happens
            // when there are no playable transcripts.
            case R.id.btnPrev:
                if (playableTranscripts.size() > 0) {
                    if (PlaybackService.isPlaying()) {
                        PlaybackService.playPreviousDelayedFromContext(handler, this);
                    } else {
                        if (PlayListService.getInstance().hasPrevious()) {
                            PlayListService.getInstance().previous();
                            PlaybackService.initPlayer(this, 0);
                        }
                    }
                }
                break;
            case R.id.playlistTopHeader:
                //first check license. if not accessible return
                if (!PremiumSkus.isAccessible(currentSeries) || PremiumSkus.getOwnedSkus().size() == 0) {
                    //redirect to inapp purchase, to give chance to purchase
                    if (currentSeries.getTranscriptsCount() > 1) {
                        InAppActivity.showActivationPrompt(this, getString(R.string.activation_needed_for_download_all_audios));
                        return;
                    }
                    //else falls here, for the series with one file.
                }

                // countMissingAudio returns the number of missing files in [0] and their total
                // size in [1], and both appear in the confirmation text.
                List<Transcript> notDownloaded = TranscriptCatalog.findPublishedPage(currentSeries.getId(), Long.MAX_VALUE, Long.MAX_VALUE, true);
                long[] sizes = AppUtils.countMissingAudio(notDownloaded);
                DialogHelper.showConfirmDialog(this, null, sizes[0] + " " + getString(R.string._files_with_size) + " " + AppUtils.formatFileSize(sizes[1], false) + " " + getString(R.string._from_this_series_will_be_downloaded), getString(R.string.download), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The list is queried again when the dialog closes, so the download works
                        // on the state at that moment.
                        List<Transcript> notDownloaded = TranscriptCatalog.findPublishedPage(currentSeries.getId(), Long.MAX_VALUE, Long.MAX_VALUE, true);
                        downloadTranscripts(notDownloaded);
                    }
                }, null);
                break;

            case R.id.btnCloseWhatArePodcasts:
                findViewById(R.id.linHintWhatArePodcasts).setVisibility(View.GONE);
                break;
            // Mirrors btnPrev in the forward direction.
            case R.id.btnNext:
                if (playableTranscripts.size() > 0) {
                    if (PlaybackService.isPlaying()) {
                        PlaybackService.playNextDelayedFromContext(handler, this);
                    } else {
                        if (PlayListService.getInstance().hasNext()) {
                            PlayListService.getInstance().next(false);
                            PlaybackService.initPlayer(this, 0);
                        }
                    }
                }
                break;
            case R.id.btnChooseSeries:
                showSeriesChooser();
                break;
            case R.id.btnToggleLoop:
                super.onClick(view);
                break;

            case R.id.btnPreview:
                // The seek step in seconds is stored under "p35". For example, a value of 10 seeks
                // -10000 ms here and +10000 ms for btnForward.
                seekBy(-UserPrefs.getIntPref("p35") * 1000);
                break;
            case R.id.btnForward:
                seekBy(UserPrefs.getIntPref("p35") * 1000);
                break;
            default:
                super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Handler() binds to the main looper here. It is created before super.onCreate so it
        // already exists during that call.
        handler = new Handler();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_mode_activity);
        // loadSeriesFromIntent hides btnSignoutGoogle on its first run. The setVisibility calls
        // below run after it and show the button again.
        loadSeriesFromIntent(true);
        updateSchedulerUi();

        findViewById(R.id.btnGotoDicSearch).setOnClickListener(this);
        findViewById(R.id.btnCloseWhatArePodcasts).setOnClickListener(this);
        this.replayButton = (ImageButton) findViewById(R.id.btnPreview);
        replayButton.setOnClickListener(this);
        this.forwardButton = (ImageButton) findViewById(R.id.btnForward);
        forwardButton.setOnClickListener(this);
        onPlayerChanged();
        forwardButton.setOnLongClickListener(this);
        replayButton.setOnLongClickListener(this);
        findViewById(R.id.btnChooseSeries).setVisibility(View.VISIBLE);
        findViewById(R.id.btnSignoutGoogle).setVisibility(View.VISIBLE);
        findViewById(R.id.btnGotoDicSearch).setVisibility(View.VISIBLE);

        findViewById(R.id.btnAddCustomWordToLeitner).setVisibility(View.VISIBLE);
        findViewById(R.id.btnAddCustomWordToLeitner).setOnClickListener(this);
    }

    /**
     * A step of 10 selects the 10-second icons, and any other value gets the 5-second ones. The
     * method does nothing until both buttons have been looked up.
     */
    @Override
    protected void onPlayerChanged() {
        if (replayButton != null && forwardButton != null) {
            if (UserPrefs.getIntPref("p35") == 10) {
                forwardButton.setImageResource(R.drawable.ic_forward_10_white);
                replayButton.setImageResource(R.drawable.ic_replay_10_white);

            } else {
                forwardButton.setImageResource(R.drawable.ic_forward_5_white);
                replayButton.setImageResource(R.drawable.ic_replay_5_white);
            }
        }
    }

    @Override
    protected boolean isPlayerReady() {
        return playableTranscripts != null && playableTranscripts.size() > 0;
    }

    /**
     * A long press on either seek button toggles the step: 10 becomes 5 and any other value
     * becomes 10, so 5 becomes 10. The icons update and a hint shows the new value.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.btnForward:
            case R.id.btnPreview:
                //toggle 5<->10
                int pref = UserPrefs.getIntPref("p35");
                pref = pref == 10 ? 5 : 10;
                UserPrefs.setIntPref("p35", pref);
                onPlayerChanged();
                NotificationUtils.showToast(findViewById(R.id.linHintLoopStatus), (TextView) findViewById(R.id.textHintLoopStatus), pref + " " + getString(R.string.second), 1200);
                return true;
            default:
                return false;
        }
    }

    /**
     * setIntent runs first so that getIntent and loadSeriesFromIntent see the new extras, while
     * old keeps the previous ones. currentSeries is re-read by id. A full reload with server check
     * happens when the series is gone or its id differs. A local reload happens when a transcript
     * is newly given or differs from the old one. Otherwise nothing changes, and any error is
     * printed and reported.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Intent old = getIntent();
        setIntent(intent);
        super.onNewIntent(intent);
        try {
            TranscriptSeries newSeries = (TranscriptSeries) intent.getSerializableExtra("transcriptSeries");
            if (currentSeries != null)
                currentSeries = TranscriptSeriesRepository.findById(currentSeries.getId());
            if (currentSeries == null || !currentSeries.getId().equals(newSeries.getId()))  //series changed.really load it!
                loadSeriesFromIntent(true);
            else if (!old.hasExtra("transcript") && intent.hasExtra("transcript")) {
                //is specific.
                loadSeriesFromIntent(false);
            } else if (old.hasExtra("transcript") && intent.hasExtra("transcript")) {
                //is specific.
                Transcript oldTranscript = (Transcript) old.getSerializableExtra("transcript");
                Transcript newTr = (Transcript) intent.getSerializableExtra("transcript");
                if (!oldTranscript.getId().equals(newTr.getId()))
                    loadSeriesFromIntent(false);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            SyncClient.reportException(new ImpException3("podcastactivity.onnewintent" + ex.getMessage(), ex));
        }
    }

    @Override
    protected void onPause() {
        // Hides the in-screen notification and drops the stop receiver that onResume registered.
        super.onPause();
        NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
        AppUtils.unregisterLocalReceivers(this, new BroadcastReceiver[]{stopReceiver});
    }

    @Override
    protected void onResume() {
        // Re-registers the stop receiver and redraws the list, since playback may have changed
        // while the screen was paused.
        super.onResume();
        if (playableTranscripts == null) return;
        updateSchedulerUi();
        AppUtils.registerLocalReceiver(this, stopReceiver, new IntentFilter("PlayUtil.triggered_stop"));
        if (recycler != null && recycler.getAdapter() != null) {
            recycler.getAdapter().notifyDataSetChanged();
            onPlaybackChanged();
            updateCurrentItem(false, false);
        }
    }

    /**
     * True only for a transcript with a known audio size whose file exists.
     */
    private boolean isAudioDownloaded(Transcript t) {
        if (t.getAudioSize() == null) return false;
        File f = FileStorage.getTranscriptAudioFile(t);
        if (f != null && f.exists())
            return true;
        return false;
    }

    /**
     * Compares the playlist's current item with t by transcript id. It is false when there is no
     * current item or no data.
     */
    private boolean isCurrentlyPlaying(Transcript t) {
        return PlayListService.getInstance().getCurrentItem() != null && PlayListService.getInstance().getCurrentItem().data != null && PlayListService.getInstance().getCurrentItem().data != null && ((Transcript) PlayListService.getInstance().getCurrentItem().data).getId().equals(t.getId());
    }

    /**
     * Uses the completely visible range. When the first and last completely visible positions are
     * equal, including when both are NO_POSITION, it reports true, so updateCurrentItem does not
     * scroll.
     */
    private boolean isPositionVisible(int pos) {
        if (recycler.getAdapter() == null || recycler.getAdapter().getItemCount() == 0) return false;
        int firstVisibleItemPosition = ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        int lastVisibleItemPosition = ((LinearLayoutManager) recycler.getLayoutManager()).findLastCompletelyVisibleItemPosition();
        if (firstVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition != RecyclerView.NO_POSITION) {
            if (pos >= firstVisibleItemPosition && pos <= lastVisibleItemPosition)
                return true;
        }
        if (firstVisibleItemPosition == lastVisibleItemPosition) {
            return true;
        }
        return false;
    }

    /**
     * Called from DownloadProgressListener after a file is installed. On the UI thread it rebuilds
     * playableTranscripts and inserts the item at the transcript's position among downloaded ones,
     * which matches playlist order. For example, with A, B, C listed, A and C downloaded and B
     * just finished, B goes in at index 1. Only that row is redrawn.
     */
    void addDownloadedToPlaylist(final Transcript t) {
        if (!isAudioDownloaded(t) || isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                refreshPlayableTranscripts();
                int index = PodcastModeActivity.this.getTranscriptAdapter().indexOfDownloadedTranscript(t);
                PlayListService.getInstance().insertItem(index, new PlayListItem(FileStorage.getTranscriptAudioFile(t).getAbsolutePath(), t));
                onPlaybackChanged();
                PodcastModeActivity.this.getTranscriptAdapter().notifyItemChanged(PodcastModeActivity.this.getTranscriptAdapter().indexOfTranscript(t));
            }
        });
    }

    /**
     * Debounces play requests. A new request within the delay replaces the pending one, so only
     * the last tapped transcript starts.
     */
    private void scheduleDelayedPlay(Transcript downloadedTranscript, int indexWhenSpecified, long playinDelay) {
        if (pendingPlayTask != null)
            handler.removeCallbacks(pendingPlayTask);
        pendingPlayTask = new DelayedPlayTask(downloadedTranscript, indexWhenSpecified);
        handler.postDelayed(pendingPlayTask, playinDelay);
    }

    /**
     * Returns true when a series with transcripts was loaded and playback was set up. It returns
     * false when the activity finishes for lack of a series, when the series was deleted, or while
     * its transcripts are still being fetched.
     */
    private boolean loadSeriesFromIntent(boolean checkServer) {
        // Stops a running loader, so its late result cannot reload an older series.
        if (seriesLoader != null)
            seriesLoader.requestStop();
        findViewById(R.id.btnNext).setOnTouchListener(null);
        NotificationUtils.hideRetry(PodcastModeActivity.this);
        hierarchyPrefix = getIntent().getStringExtra("hierarchyPrefix");
        // Without a series extra, it falls back in order: the most recent podcast, then up to 5
        // recently played series, then up to 5 recently read series (both without grammar books),
        // then the latest series. The first match is put in the intent, and the method calls
        // itself once, which then takes the path below.
        if (!getIntent().hasExtra("transcriptSeries")) {
            List<TranscriptSeries> recentlyPodcast = TranscriptSeriesRepository.findRecentPodcasts(1);
            if (recentlyPodcast.size() == 0)
                recentlyPodcast = TranscriptSeriesRepository.findRecentPlayingSeries(5);
            removeGrammarBooks(recentlyPodcast);
            if (recentlyPodcast.size() == 0)
                recentlyPodcast = TranscriptSeriesRepository.findRecentReadSeries(5);
            removeGrammarBooks(recentlyPodcast);
            if (recentlyPodcast.size() == 0) {
                recentlyPodcast = TranscriptSeriesRepository.findLatestSeries(1);
            }
            if (recentlyPodcast.size() > 0) {
                getIntent().putExtra("transcriptSeries", recentlyPodcast.get(0));
                return loadSeriesFromIntent(checkServer);
            }
            Toast.makeText(this, R.string.no_books_in_system, Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }
        // The serialized series is replaced by the stored copy looked up by id. That copy is null
        // when the series was deleted.
        this.currentSeries = (TranscriptSeries) getIntent().getSerializableExtra("transcriptSeries");
        if (this.currentSeries != null) {
            this.currentSeries = TranscriptSeriesRepository.findById(this.currentSeries.getId());
        }

        if (currentSeries != null)
            GlideImages.loadImage(this, ServerUrls.getThemeImageUrl(currentSeries.getCoverName()), (ImageView) findViewById(R.id.imgCover));

        // For podcast series, a full load reports a stat and calls maybeSyncSeries. The
        // what-are-podcasts hint shows once, more than two days after first launch, and its flag
        // "p77" is cleared.
        if (currentSeries != null && AppUtils.isAnyPodcastSeries(currentSeries)) {
            if (checkServer) {
                SyncClient.reportStat(this, null, null, null, currentSeries, null, null, null);
                SyncClient.maybeSyncSeries(currentSeries);
            }
            if (UserPrefs.getBoolPrefRaw("p77") && AppUtils.millisSinceFirstLaunch() > 2 * DateUtils.DAY_IN_MILLIS) {
                UserPrefs.setPref("p77", "false");
                findViewById(R.id.linHintWhatArePodcasts).setVisibility(View.VISIBLE);
            }
        }

        if (!viewsInitialized) {
            spinner = (Spinner) findViewById(R.id.spinnerTimes);
            setupSeekBar();
            findViewById(R.id.btnSignoutGoogle).setVisibility(View.GONE);
            recycler = (RecyclerView) findViewById(R.id.recycler_view);
            gotoPaperPageLayout = (ViewGroup) findViewById(R.id.linGotoPaperPage);
            titleView = ((TextView) findViewById(R.id.textTitle));
            viewsInitialized = true;
        }

        // A deleted series leaves the activity open with a toast, and nothing else is loaded.
        if (currentSeries == null) {
            AppLogger.logInfo("deleted series!");
            Toast.makeText(this, R.string.item_deleted, Toast.LENGTH_SHORT).show();
            return false;
        }
        titleView.setText(TextUtils.isEmpty(currentSeries.getTitleFa()) ? currentSeries.getTitle() : currentSeries.getTitleFa());
        titleView.setVisibility(View.VISIBLE);


        transcripts = TranscriptCatalog.findPublishedPage(currentSeries.getId(), Long.MAX_VALUE, Long.MAX_VALUE, true);
        filterByHierarchy(transcripts, hierarchyPrefix);
        updateSchedulerUi();
        updateTopHeaderVisibility();
        // With no local transcripts, the server loader is started; when it finds some, it calls
        // this method again.
        if (transcripts.size() == 0) {
            startSeriesLoad();
            return false;
        }

        findViewById(R.id.btnGotoDicSearch).setVisibility(View.VISIBLE);
        findViewById(R.id.btnAddCustomWordToLeitner).setVisibility(View.VISIBLE);

        refreshPlayableTranscripts();

        // A transcript in the intent sets the start index if it is playable, with offset 0.
        // Otherwise history decides. A transcript that is not among the playable ones leaves the
        // index at 0.
        selectedIndex = 0;
        if (getIntent().hasExtra("transcript")) {
            Transcript trs = (Transcript) getIntent().getSerializableExtra("transcript");
            for (int i = 0; i < playableTranscripts.size(); i++) {
                if (playableTranscripts.get(i).getId().longValue() == trs.getId().longValue()) {
                    selectedIndex = i;
                    savedTimeSpent = 0;
                    break;
                }
            }
        } else {
            restoreHistoryPosition();
        }

        // The adapter is created once. Later loads redraw it, and a full load scrolls back to the
        // top.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new TranscriptAdapter());
        } else {
            if (checkServer && recycler.getAdapter().getItemCount() > 0) {
                recycler.scrollToPosition(0);
            }
            recycler.getAdapter().notifyDataSetChanged();
        }
        gotoPaperPageLayout.setVisibility(View.VISIBLE);
        boolean schedulingAlive = PlayUtil.getRemainingStopSeconds() != null;
        List<PlayListItem> list = buildPlayList();
        // When setPlayList returns false, the index the service already has is adopted if nothing
        // else was chosen, and playback stops for an empty list. When it returns true, the player
        // is prepared at selectedIndex with the history offset.
        if (!PlayListService.getInstance().setPlayList(currentSeries.getTitle(), list, PlayListService.PlayListMode.list_podcast)) {
            // keep the position the service already has
            if (selectedIndex == 0 && PlayListService.getInstance().getCurrentIndex() > 0) {
                selectedIndex = PlayListService.getInstance().getCurrentIndex();
            }
            if (list.size() == 0) {
                PlaybackService.requestStop(this);
            }
        } else {
            PlayListService.getInstance().setCurrentIndex(selectedIndex);
            PlaybackService.initPlayer(this, savedTimeSpent);
        }
        // Cleared so that a later reload does not reuse the history offset.
        savedTimeSpent = 0;
        // With a stop timer running, PlayUtil receives the playlist's current session id.
        if (schedulingAlive) {
            PlayUtil.updateSessionId(PlayListService.getInstance().getSessionId());
        }
        gotoPaperPageLayout.setVisibility(View.VISIBLE);
        loadBackgroundImage();
        if (spinner.getAdapter() == null) {
            ArrayAdapter ad = new ArrayAdapter<>(this, R.layout.simple_spinner_item_white, getResources().getStringArray(R.array.podcast_scheduler_stop_labels));
            ad.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(ad);
        }
        // Restores the spinner position saved under "p72" when it is within the spinner's range.
        // The post runs after the adapter has been set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int current = UserPrefs.getIntPref("p72");
                    if (current < spinner.getCount()) {
                        spinner.setSelection(current);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });
        findViewById(R.id.btnCancelSChedulerAutoStopTime).setOnClickListener(this);
        findViewById(R.id.btnOkSchedule).setOnClickListener(this);
        findViewById(R.id.btnCancelSchedule).setOnClickListener(this);
        findViewById(R.id.btnSignoutGoogle).setOnClickListener(this);
        findViewById(R.id.btnChooseSeries).setOnClickListener(this);
        // Refreshes the download-all header without scrolling.
        updateCurrentItem(false, true);
        showSeriesChooserHint();
        return true;
    }

    /**
     * Case-insensitive prefix filter, applied in place to the caller's list. A transcript is kept
     * when its hierarchy starts with the prefix, or when its hierarchy plus "|" does. For example,
     * prefix "a|b|" keeps "a|b" and "a|b|c" but not "a|bc". A null or empty prefix keeps
     * everything; otherwise transcripts without a hierarchy are dropped.
     */
    private void filterByHierarchy(List<Transcript> transcripts, String hierarchy) {
        if (TextUtils.isEmpty(hierarchy)) return;
        hierarchy = hierarchy.toLowerCase();

        List<Transcript> result = new ArrayList<>();
        for (Transcript t : transcripts) {
            if (t.getHierarchy() != null && (t.getHierarchy().toLowerCase().startsWith(hierarchy) || (t.getHierarchy().toLowerCase() + "|").startsWith(hierarchy))) {
                result.add(t);
            }
        }
        transcripts.clear();
        transcripts.addAll(result);
    }

    /**
     * Removes, in place, series whose type equals the grammar_book name, ignoring case.
     */
    private void removeGrammarBooks(List<TranscriptSeries> list) {
        List<TranscriptSeries> nonGrammarSeries = new ArrayList<>();
        for (TranscriptSeries ts : list) {
            if (!ts.getSeriesType().equalsIgnoreCase(SeriesesFragment.SeriesType.grammar_book.name()))
                nonGrammarSeries.add(ts);
        }
        list.clear();
        list.addAll(nonGrammarSeries);
    }

    /**
     * Returns 0, the first position, when the id is not in the list.
     */
    private int indexOfTranscriptId(List<Transcript> list, Long id) {
        int i = 0;
        for (Transcript trs : list) {
            if (trs.getId().equals(id)) return i;
            i++;
        }
        return 0;
    }

    /**
     * Downloaded audio is played after playInDelay through scheduleDelayedPlay. If the audio is
     * not downloaded and has no size, a notice is shown. A missing file of a locked transcript in
     * a series that is not accessible shows the activation prompt. Any other missing file is
     * downloaded on its own on a new thread.
     */
    public void playOrDownloadTranscript(final Transcript transcript, final int index, long playInDelay) {
        if (transcript == null || transcript.getTranscriptSeries() == null) return;
        if (!isAudioDownloaded(transcript)) {
            if (transcript.getAudioSize() == null) {
                Toast.makeText(this, R.string.no_audio_for_this_transcript, Toast.LENGTH_SHORT).show();
            } else if (!FileStorage.getTranscriptAudioFile(transcript).exists()) {
                if (!PremiumSkus.isAccessible(currentSeries) && transcript.getLocked()) {
                    InAppActivity.showActivationPrompt(PodcastModeActivity.this, getString(R.string.activation_needed_for_download_this_audio));
                    return;
                }
                List<Transcript> list = new ArrayList<>();
                list.add(transcript);
                downloadTranscripts(list);
            }
            return;
        } else {
            scheduleDelayedPlay(transcript, index, playInDelay);
            return;
        }
    }

    /**
     * Optionally refreshes the header. It then scrolls to the playing transcript's adapter row,
     * but only when that row is not completely visible.
     */
    private void updateCurrentItem(boolean scrollToit, boolean updateHeader) {
        PlayListItem playListItem = PlayListService.getInstance().getCurrentItem();
        //currently playing.
        if (updateHeader) updateTopHeaderVisibility();
        if (scrollToit && playListItem != null) {
            Transcript data = (Transcript) playListItem.data;
            int index = ((TranscriptAdapter) recycler.getAdapter()).indexOfTranscript(data);
            if (index >= 0 && !isPositionVisible(index)) {
                recycler.scrollToPosition(index);
            }
        }
    }

    /**
     * Appends series that are not already in list (checked with contains, which uses equals) and
     * whose id is not hidden, keeping source order.
     */
    private void addVisibleSeries(List<TranscriptSeries> list, List<TranscriptSeries> listSource, List<Long> hiddens) {
        for (TranscriptSeries s : listSource) {
            if (!list.contains(s) && !hiddens.contains(s.getId()))
                list.add(s);
        }
    }

    /**
     * Each call starts its own AudioDownloadTask thread.
     */
    private void downloadTranscripts(List<Transcript> notDownloaded) {
        new Thread(new AudioDownloadTask(this, notDownloaded)).start();
    }


    /**
     * Fetches the series from the server on its own thread. It applies the result only if no stop
     * was requested and the activity is not finishing. Found transcripts trigger
     * loadSeriesFromIntent on the UI thread. A failed fetch offers a retry that starts a new
     * loader. A successful fetch with no transcripts shows a not-yet-published hint.
     */
    class PodcastSeriesLoader extends Thread {
        boolean stopRequested = false;
        private TranscriptSeries series;
        private boolean alreadyLoaded = false;

        public PodcastSeriesLoader(TranscriptSeries series) {
            this.series = series;
        }

        /**
         * Used when the loader is replaced or the screen exits; it hides the progress indicator at
         * once.
         */
        void requestStop() {
            stopRequested = true;
            setProgressVisible(false);
        }

        @Override
        public void run() {
            // If this loader has already filled the series, running it again finishes the activity
            // instead of fetching.
            if (alreadyLoaded) {
                AppLogger.logInfo("wrong call to download trs again. already gotten! finishing it.");
                PodcastModeActivity.this.finish();
                return;
            }
            final Long previousId = series.getId();
            setProgressVisible(true);
            boolean done = true;
            boolean isFilled = false;
            List<TranscriptSeries> list = new ArrayList<>();
            list.add(series);
            if (!SyncClient.downloadTranscriptSeries(list, null)) {
                done = false;
            } else {
                List<Transcript> transcripts = TranscriptCatalog.findPublishedPage(series.getId(), Long.MAX_VALUE, Long.MAX_VALUE, true);
                if (transcripts.size() != 0) {
                    alreadyLoaded = true;
                    isFilled = true;
                }
            }
            // The stop check comes after the network call, so a replaced loader still downloads
            // but leaves the screen as it is.
            if (stopRequested || !previousId.equals(series.getId())) {

                AppLogger.logInfo("id changed, skipping series load");
                return;
            }
            if (isFinishing()) return;

            setProgressVisible(false);

            if (done && isFilled) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadSeriesFromIntent(true);
                    }
                });
            } else if (!done) {
                NotificationUtils.showRetry(PodcastModeActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        startSeriesLoad();
                    }
                });
            } else if (done && !isFilled) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationUtils.showToast(PodcastModeActivity.this.findViewById(R.id.linHintLoopStatus), (TextView) PodcastModeActivity.this.findViewById(R.id.textHintLoopStatus), PodcastModeActivity.this.getString(R.string.transcript_is_not_published_yet), 1600);
                    }
                });
            }
        }
    }

    /**
     * Plays the chosen transcript. If it is not the current item, playback stops and the playlist
     * jumps to its position among downloaded transcripts before play is requested. If it is
     * current but paused, play resumes. If it is already playing, nothing changes. Errors are
     * reported instead of being thrown from the handler.
     */
    class DelayedPlayTask implements Runnable {
        private Transcript transcript;

        public DelayedPlayTask(Transcript transcript, int index) {
            this.transcript = transcript;
        }

        @Override
        public void run() {
            try {
                boolean isCurrentlyPlaying = isCurrentlyPlaying(transcript);
                if (!isCurrentlyPlaying || !PlaybackService.isPlaying()) {
                    if (!isCurrentlyPlaying) {
                        PlaybackService.requestStop(PodcastModeActivity.this);
                        PlayListService.getInstance().getSelectedIndex();
                        PlayListService.getInstance().setCurrentIndex(PodcastModeActivity.this.getTranscriptAdapter().indexOfDownloadedTranscript(transcript));
                    }
                    PlaybackService.requestPlay(PodcastModeActivity.this);

                    recycler.getAdapter().notifyDataSetChanged();
                    onPlaybackChanged();
                    updateCurrentItem(false, false);
                    // Kept in the intent so onAfterUpdate and onNewIntent see the transcript that was
                    // last chosen.
                    getIntent().putExtra("transcript", transcript);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                SyncClient.reportException(new ImpException3("PlayWithDelay failed", exception));
            }
        }
    }

    /**
     * Adapter over the transcripts list, including transcripts without audio. Positions here
     * differ from playlist indices, which count only downloaded transcripts.
     */
    public class TranscriptAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        boolean showEnglish = true;

        /**
         * Returns the adapter position for the transcript's id, or -1.
         */
        public int indexOfTranscript(Transcript data) {
            for (int i = 0; i < transcripts.size(); i++) {
                if (transcripts.get(i).getId().equals(data.getId()))
                    return i;
            }
            return -1;
        }

        /**
         * Position among downloaded transcripts in list order, which is the playlist index. For
         * example, with A and C downloaded and B not, C gives 1. Returns -1 for a transcript that
         * is not downloaded or not listed.
         */
        public int indexOfDownloadedTranscript(Transcript data) {
            int i = -1;
            for (Transcript t : transcripts) {
                if (isAudioDownloaded(t)) {
                    i++;
                    if (t.getId().equals(data.getId()))
                        return i;
                }
            }
            return -1;
        }

        public class TranscriptViewHolder extends RecyclerView.ViewHolder {
            private final ImageView englishDownloadIcon;
            private final TextView englishDuration;
            private final TextView englishSubtitle;
            private final TextView englishTitle;
            private final ImageView englishPlayIndicator;
            private final View englishBottomRow;
            private final View englishRow;

            private final ImageView persianDownloadIcon;
            private final TextView persianDuration;
            private final TextView persianSubtitle;
            private final TextView persianTitle;
            private final ImageView persianPlayIndicator;
            private final View persianBottomRow;
            private final View persianRow;


            public TranscriptViewHolder(View itemView) {
                super(itemView);
                englishRow = itemView.findViewById(R.id.linEn);
                englishBottomRow = itemView.findViewById(R.id.linEnBottom);
                englishPlayIndicator = ((ImageView) itemView.findViewById(R.id.imgEnIndicator));
                englishTitle = ((TextView) itemView.findViewById(R.id.text1En));
                englishSubtitle = ((TextView) itemView.findViewById(R.id.text2En));
                englishDuration = ((TextView) itemView.findViewById(R.id.textEnDuraion));
                englishDownloadIcon = ((ImageView) itemView.findViewById(R.id.imgEnDownloadIndicator));


                persianRow = itemView.findViewById(R.id.linFa);
                persianBottomRow = itemView.findViewById(R.id.linFaBottom);
                persianPlayIndicator = ((ImageView) itemView.findViewById(R.id.imgFaIndicator));
                persianTitle = ((TextView) itemView.findViewById(R.id.text1Fa));
                persianSubtitle = ((TextView) itemView.findViewById(R.id.text2Fa));
                persianDuration = ((TextView) itemView.findViewById(R.id.textFaDuraion));
                persianDownloadIcon = ((ImageView) itemView.findViewById(R.id.imgFaDownloadIndicator));
            }
        }

        @Override
        public int getItemCount() {
            return transcripts.size();
        }

        /**
         * Hides both language rows and shows one of them: the English row when showEnglish is set
         * or there is no Persian title. Rows are numbered from 1. The duration column shows the
         * file's metadata duration when available, otherwise the audio size, otherwise "-".
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, final int position) {
            final Transcript transcript = transcripts.get(position);
            TranscriptViewHolder holder = ((TranscriptViewHolder) h);

            holder.persianRow.setVisibility(View.GONE);
            holder.englishRow.setVisibility(View.GONE);

            boolean toShowEnglish = TextUtils.isEmpty(transcript.getTitleFa()) || showEnglish;

            boolean currentPlaying;
            if (!toShowEnglish) {
                holder.persianRow.setVisibility(View.VISIBLE);
                holder.persianTitle.setText((position + 1) + ". " + transcript.getTitleFa());
                if (TextUtils.isEmpty(transcript.getSubtitleFa())) {
                    holder.persianBottomRow.setVisibility(View.GONE);
                } else {
                    holder.persianBottomRow.setVisibility(View.VISIBLE);
                    holder.persianSubtitle.setText(transcript.getSubtitleFa());
                }
                Integer duration = getDurationMs(transcript);
                if (duration == null || duration < 0)
                    holder.persianDuration.setText(transcript.getAudioSize() == null ? "-" : AppUtils.formatFileSize(transcript.getAudioSize(), true));
                else
                    holder.persianDuration.setText(formatTime(duration / 1000));

                if (!isCurrentlyPlaying(transcript)) {
                    holder.persianPlayIndicator.setVisibility(View.INVISIBLE);
                    currentPlaying = false;
                } else {
                    currentPlaying = true;
                    holder.persianPlayIndicator.setVisibility(View.VISIBLE);
                    holder.persianPlayIndicator.setImageResource(R.drawable.ic_btn_play_rtl);
                }
            } else {
                holder.englishRow.setVisibility(View.VISIBLE);
                holder.englishTitle.setText((position + 1) + ". " + transcript.getTitle());
                if (TextUtils.isEmpty(transcript.getSubtitle())) {
                    holder.englishBottomRow.setVisibility(View.GONE);
                } else {
                    holder.englishBottomRow.setVisibility(View.VISIBLE);
                    holder.englishSubtitle.setText(transcript.getSubtitle());
                }
                Integer duration = getDurationMs(transcript);
                if (duration == null || duration < 0)
                    holder.englishDuration.setText(transcript.getAudioSize() == null ? "-" : AppUtils.formatFileSize(transcript.getAudioSize(), true));
                else
                    holder.englishDuration.setText(formatTime(duration / 1000));
                if (!isCurrentlyPlaying(transcript)) {
                    holder.englishPlayIndicator.setVisibility(View.INVISIBLE);
                    currentPlaying = false;
                } else {
                    currentPlaying = true;
                    holder.englishPlayIndicator.setVisibility(View.VISIBLE);
                    holder.englishPlayIndicator.setImageResource(R.drawable.ic_btn_play_grey_white);
                }
            }

            // Tapping a row plays or downloads it after 100 ms.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playOrDownloadTranscript(transcript, position, 100);
                }
            });

            // Both title views get the same typeface: the true variant for the playing row and the
            // false variant for others.
            if (currentPlaying) {
                holder.persianTitle.setTypeface(UserPrefs.getIranSansTypeface(true));
                holder.englishTitle.setTypeface(UserPrefs.getIranSansTypeface(true));
            } else {
                holder.persianTitle.setTypeface(UserPrefs.getIranSansTypeface(false));
                holder.englishTitle.setTypeface(UserPrefs.getIranSansTypeface(false));
            }

            // A locked transcript the user cannot access shows a lock instead of the download
            // icon. Downloaded rows hide the icon and use normal colors, and other rows are grey.
            // A transcript without an audio size shows a warning icon.
            if (!PremiumSkus.isAccessible(currentSeries) && transcript.getLocked()) {
                holder.englishDownloadIcon.setImageResource(R.drawable.ic_lock_grey_white);
                holder.persianDownloadIcon.setImageResource(R.drawable.ic_lock_grey_white);
            } else {
                holder.englishDownloadIcon.setImageResource(R.drawable.ic_download_audio_grey_white);
                holder.persianDownloadIcon.setImageResource(R.drawable.ic_download_audio_grey_white);
            }
            if (isAudioDownloaded(transcript)) {
                holder.englishDownloadIcon.setVisibility(View.INVISIBLE);
                holder.persianDownloadIcon.setVisibility(View.INVISIBLE);
                holder.englishTitle.setTextColor(getResources().getColor(R.color.text_color_second));
                holder.englishSubtitle.setTextColor(getResources().getColor(R.color.text_color_fourth));
                holder.persianTitle.setTextColor(getResources().getColor(R.color.text_color_second));
                holder.persianSubtitle.setTextColor(getResources().getColor(R.color.text_color_fourth));
                holder.persianDuration.setTextColor(getResources().getColor(R.color.text_color_fourth));
                holder.englishDuration.setTextColor(getResources().getColor(R.color.text_color_fourth));
            } else {
                holder.englishDownloadIcon.setVisibility(View.VISIBLE);
                holder.persianDownloadIcon.setVisibility(View.VISIBLE);
                holder.englishTitle.setTextColor(getResources().getColor(R.color.text_color_grey));
                holder.englishSubtitle.setTextColor(getResources().getColor(R.color.text_color_grey));
                holder.persianTitle.setTextColor(getResources().getColor(R.color.text_color_grey));
                holder.persianSubtitle.setTextColor(getResources().getColor(R.color.text_color_grey));
                holder.persianDuration.setTextColor(getResources().getColor(R.color.text_color_grey));
                holder.englishDuration.setTextColor(getResources().getColor(R.color.text_color_grey));
                if (transcript.getAudioSize() == null) {
                    holder.englishDownloadIcon.setImageResource(R.drawable.ic_warning_grey);
                    holder.persianDownloadIcon.setImageResource(R.drawable.ic_warning_grey);
                }
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.row_podcast_transcript, null);
            return new TranscriptViewHolder(v);
        }
    }

    /**
     * A cached duration is returned directly. Otherwise the metadata duration of an existing file
     * is parsed, cached and returned, and the retriever is released in every case. A missing file
     * returns null without caching, so it is tried again on the next bind. A read or parse error
     * is recorded in Crashlytics and also gives null.
     */
    public Integer getDurationMs(Transcript transcript) {
        try {
            if (durationCache.get(transcript.getId()) != null)
                return durationCache.get(transcript.getId());
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                File f = FileStorage.getTranscriptAudioFile(transcript);
                if (f != null && f.exists()) {
                    mmr.setDataSource(f.getAbsolutePath());
                    int duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    durationCache.put(transcript.getId(), duration);
                    return duration;
                }
            } finally {
                mmr.release();
            }
        } catch (Throwable ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        return null;
    }
}
