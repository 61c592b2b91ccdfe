/*
 * Screen that lists the transcripts of one series, plays the ones whose audio is stored locally,
 * and manages downloads, a sleep timer and a slide-up panel of sub-transcripts. initScreen, called
 * from onCreate and onNewIntent, loads the series and its transcripts, optionally narrows them by
 * hierarchy prefix, builds the playable subset and hands it to the shared PlayListService as a
 * playlist. Two lists are kept in step: allTranscripts holds one row per transcript,
 * playableTranscripts holds the playlist order, and adapter helpers translate between the two
 * positions. Row taps either schedule playback after a short delay or start a DownloadAllTask,
 * whose completion calls onTranscriptReady to insert the new file into the playlist. Playback
 * itself runs in PlaybackService; this screen refreshes itself from its state callbacks.
 */
package org.zaldeno.evillage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.ebookpal.activity.AudioPlayerActivity;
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
import org.zaldeno.evillage.comp.MySlideupPanel;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;
import org.zaldeno.utils.Placeholder;
import org.talroro.play.PlayListItem;
import org.talroro.play.PlayListService;
import org.talroro.play.PlayUtil;
import org.talroro.play.PlaybackService;

public class PodcastModeActivityExtended extends AudioPlayerActivity implements View.OnClickListener, View.OnLongClickListener, MySlideupPanel.PanelListener {

    /**
     * Every transcript shown as a row, in catalog order and after the hierarchy filter;
     * RecyclerView positions index this list.
     */
    private List<Transcript> allTranscripts;

    /**
     * Key used both when the history of played podcasts is looked up here and wherever else that
     * history is stored under the same key.
     */
    public static String getHistoryKey() {
        return TranscriptSeries.class.getSimpleName() + ".Podcast";
    }

    /**
     * Subset of allTranscripts whose audio file exists locally, in the same order; the playlist is
     * built from it so playlist indexes equal its indexes.
     */
    private List<Transcript> playableTranscripts = new ArrayList<>();
    /**
     * Playback offset read from history and passed to initPlayer once; reset to 0 after each
     * initScreen so it applies only to that first start.
     */
    private int resumeTimeSpent = 0;
    /**
     * Optional hierarchy from the intent; when non-empty only transcripts in that hierarchy are
     * listed.
     */
    private String hierarchyPrefix = null;
    /**
     * Set when a background sync of missing transcripts starts; while true,
     * downloadMissingTranscripts returns at once.
     */
    private boolean isSyncing;
    private TranscriptSeries transcriptSeries;
    MySlideupPanel slideupPanel;
    private TextView titleView;
    private RecyclerView transcriptList;
    private ViewGroup paperPageContainer;
    private Spinner stopTimeSpinner;
    /**
     * Main-thread handler used for the delayed play task, the debounced refresh and the panel
     * layout retries.
     */
    public Handler uiHandler;
    private ImageButton replayButton;
    private ImageButton forwardButton;
    private SubTranscriptFragment subFragment;
    private SeriesLoadThread seriesLoadThread;
    /**
     * Registered in onResume for the sleep timer's stop broadcast so the scheduler buttons update
     * when the timer fires.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateScheduleUi();
        }
    };

    /**
     * Passing a null receiver to registerReceiver returns the sticky battery intent without
     * registering anything. Example: level 12 of scale 100 while discharging gives 0.12, which is
     * not above 0.15, so false is returned. Any failure while reading the status returns true, so
     * the timer is never blocked by a read error.
     */
    private boolean isBatteryOk() {
        try {
            Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            float batteryPct = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            AppLogger.logInfo("battery is %" + batteryPct + ", charging? " + isCharging);
            return isCharging || batteryPct > 0.15;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return true;
        }

    }

    /**
     * The previous load thread is only flagged, not stopped; when it finishes it sees the flag and
     * discards its result.
     */
    private void startSeriesLoad() {
        if (seriesLoadThread != null) {
            seriesLoadThread.cancelled = true;
        }
        seriesLoadThread = new SeriesLoadThread(transcriptSeries);
        seriesLoadThread.start();
    }


    /**
     * Starts a background sync when the local catalog has fewer transcripts than the series says
     * it should, at most once per hour across all instances.
     */
    private void downloadMissingTranscripts() {
        if (isSyncing)
            return;
        // Example: 40 local transcripts for a series reporting 45 passes on; 0 local ones, or 45
        // or more, return, since an empty catalog is handled by the series load instead.
        if (allTranscripts == null || transcriptSeries == null || allTranscripts.size() <= 0 || allTranscripts.size() >= transcriptSeries.getTranscriptsCount())
            return;
        AppLogger.logInfo("Warning: Mismatching transcript.size() and series.getTrCount(), ... " + allTranscripts.size() + " ? " + transcriptSeries.getTranscriptsCount());

        // lastSyncMillis is static, so a sync started 30 minutes earlier from any instance of this
        // screen skips this one.
        if (AppUtils.millisSince(lastSyncMillis) < 60 * 60 * 1000) {
            AppLogger.logInfo("skipped download due to one hour limit.");
            return;
        }

        if (SyncClient.ConfigHolder.getConfig().getEmergencyMode()) {
            AppLogger.logInfo("skipped download due to emer mode.");
            return;
        }

        AppLogger.logInfo("syncing trs...");
        lastSyncMillis = System.currentTimeMillis();
        isSyncing = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A short pause before the sync; an interrupt only cuts the pause short and
                    // the sync still runs.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                List<TranscriptSeries> list = new ArrayList<>();
                list.add(transcriptSeries);
                SyncClient.downloadTranscriptSeries(list, null);
            }
        }).start();
    }

    /**
     * Time of the last sync started by downloadMissingTranscripts, shared by all instances; 0
     * until the first sync.
     */
    static long lastSyncMillis;


    /**
     * The list only ever gets a TranscriptAdapter, set in initScreen.
     */
    private TranscriptAdapter getTranscriptAdapter() {
        return (TranscriptAdapter) transcriptList.getAdapter();
    }

    private List<PlayListItem> buildPlayList() {
        // Durations are cached per transcript id; clearing here makes rows read durations again
        // from the files in the new playlist.
        durationCache.clear();
        List<PlayListItem> playlist = new ArrayList<>();
        for (Transcript transcript : playableTranscripts) {
            File file = FileStorage.getTranscriptAudioFile(transcript);
            // Adds one item per playable transcript, in order. The playlist index equals the
            // playableTranscripts index and the adapter's indexOfDownloadedTranscript() position.
            if (file != null) {
                playlist.add(new PlayListItem(file.getAbsolutePath(), transcript));
            }
        }
        return playlist;
    }

    /**
     * Passes the current playlist item's transcript, if any, so the transcript screen opens at
     * what is playing.
     */
    private void openTranscriptScreen() {
        Intent i = new Intent(PodcastModeActivityExtended.this, TranscriptActivity.class);
        i.putExtra("transcriptSeries", transcriptSeries);
        PlayListItem item = PlayListService.getInstance().getCurrentItem();
        if (item != null && item.data != null) {
            i.putExtra("transcript", (Serializable) item.data);
        }
        // This screen is closed before the new one is started, which also cancels any pending
        // series load.
        closeActivity();
        startActivity(i);
    }

    private void hideSchedulerPanel() {
        findViewById(R.id.linScheduler).setVisibility(View.GONE);
        findViewById(R.id.linSchedulerActiveTime).setVisibility(View.GONE);
    }

    /**
     * Returns the playlist start index from the latest podcast history for this series, or 0 when
     * there is none.
     */
    private int restoreSavedProgress() {
        int startIndex = 0;
        History history = HistoryRepo.findLatestHistory(transcriptSeries.getId(), getHistoryKey(), History.WHAT.PLAYING_PODCAST, null);

        if (history != null) {
            // The history's progress value is used as a transcript id; a missing id gives index 0,
            // the first playable transcript.
            startIndex = indexOfTranscriptId(playableTranscripts, history.getProgress());
            resumeTimeSpent = history.getTimeSpent().intValue();
        }
        return startIndex;
    }

    /**
     * Sizes the collapsed slide-up panel to fill the main content above the paper-page bar, then
     * shows it collapsed if it was hidden.
     */
    private void layoutSlideupPanel() {
        if (isFinishing()) {
            return;
        }
        // wait until the list has been laid out
        if (findViewById(R.id.linRecycler).getHeight() == 0) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutSlideupPanel();
                }
            }, 30);
            return;
        }
        // Example: 1200 px of main content, a 200 px bar and 22 dp equal to 44 px on a 2x screen
        // give a collapsed height of 956 px.
        int h = findViewById(R.id.linPodcastExtendedMainContentWindow).getHeight() - findViewById(R.id.linGotoPaperPage).getHeight() - AppUtils.dpToPx(22);
        slideupPanel.setCollapsedHeight(h);
        // Only a hidden panel is collapsed; an already expanded panel keeps its state.
        if (slideupPanel.getState() == MySlideupPanel.PanelState.hidden) {
            slideupPanel.setState(MySlideupPanel.PanelState.collapsed);
        }
        findViewById(R.id.btnDragFoldIcon).setOnClickListener(this);
    }

    @Override
    public void closeActivity() {
        // Stops a running series load so it does not reinitialise the screen after it is closed.
        if (seriesLoadThread != null) {
            seriesLoadThread.cancelLoad();
        }
        super.closeActivity();
    }

    @Override
    protected void resumePlayback() {
        PlaybackService.requestPlay(this);
    }

    @Override
    protected TranscriptSeries getCurrentSeries() {
        return transcriptSeries;
    }

    /**
     * Failures while loading the background image are only printed; the screen works without it.
     */
    private void loadCoverBackground() {
        try {
            findViewById(R.id.linBackgroundThemeForSong).setVisibility(View.VISIBLE);
            GlideImages.loadImage(this, ServerUrls.getThemeImageUrl(transcriptSeries.getImageName()), (ImageView) findViewById(R.id.bgTheme));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * Counting missing audio touches files, so it runs on a new thread and only the visibility
     * change is posted back to the UI thread.
     */
    final void refreshDownloadAllButton() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long[] downloads = null;
                try {
                    downloads = AppUtils.countMissingAudio(allTranscripts);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    AppLogger.logInfo("important exception occured in refreshNumberOfAudioDownloads");
                    // The failure is recorded and reported, and the button is left as it was.
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                    SyncClient.reportException(throwable);
                    return;
                }
                if (!isFinishing()) {
                    final long[] finalDownloads = downloads;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The button is shown when at least one audio file is missing and
                            // hidden when none is.
                            if (finalDownloads[0] > 0) {
                                findViewById(R.id.btnDownloadAllAudios).setVisibility(View.VISIBLE);
                                findViewById(R.id.btnDownloadAllAudios).setOnClickListener(PodcastModeActivityExtended.this);
                            } else {
                                findViewById(R.id.btnDownloadAllAudios).setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * The refresh posted by the most recent onStateChanged, kept so a later call can cancel it.
     */
    private Runnable pendingRefreshTask;


    @Override
    protected void onStateChanged() {
        if (isFinishing()) {
            return;
        }
        // Each state change cancels the pending refresh and posts a new one 200 ms later, so a
        // burst of changes leads to one list refresh.
        if (pendingRefreshTask != null)
            uiHandler.removeCallbacks(pendingRefreshTask);
        pendingRefreshTask = new Runnable() {
            @Override
            public void run() {
                // Checked again when the task runs, because the activity may have begun finishing
                // during the 200 ms delay.
                if (!isFinishing()) {
                    if (transcriptList != null && transcriptList.getAdapter() != null) {
                        transcriptList.getAdapter().notifyDataSetChanged();
                        scrollToCurrent(false, false);
                    }
                    updateScheduleUi();
                }
            }
        };
        uiHandler.postDelayed(pendingRefreshTask, 200);
    }

    @Override
    protected void onPlaylistChanged() {
        super.onPlaylistChanged();
        PlayListItem playListItem = PlayListService.getInstance().getCurrentItem();
        if (playListItem != null && (playListItem.data instanceof Transcript)) {
            // Storing the new current transcript in the intent keeps onNewIntent's comparison and
            // a later initScreen in step with what the player moved to.
            getIntent().putExtra("transcript", (Serializable) playListItem.data);
        }
        showSubTranscripts(getCurrentTranscript());
    }

    private void updateScheduleUi() {
        // With no transcripts there is nothing to stop after, so any pending sleep timer is
        // cancelled and its button hidden.
        if (allTranscripts == null || allTranscripts.size() == 0) {
            PlayUtil.cancelStop();
            findViewById(R.id.btnSchedule).setVisibility(View.GONE);
            return;
        }
        // A null remaining time means no timer is set: the schedule button is offered; otherwise
        // the timer state is shown instead.
        if (PlayUtil.getRemainingStopSeconds() == null) {
            findViewById(R.id.btnSchedule).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSchedule).setOnClickListener(this);
            hideSchedulerPanel();
        } else {
            findViewById(R.id.btnSchedule).setVisibility(View.GONE);
            showSchedulerState();
        }
    }

    protected void updateSkipIcons() {
        if (replayButton == null || forwardButton == null) {
            return;
        }
        // Preference p35 holds the skip step in seconds; 10 selects the 10-second icons and any
        // other value the 5-second icons.
        if (UserPrefs.getIntPref("p35") == 10) {
            forwardButton.setImageResource(R.drawable.ic_forward_10_white);
            replayButton.setImageResource(R.drawable.ic_replay_10_white);
        } else {
            forwardButton.setImageResource(R.drawable.ic_forward_5_white);
            replayButton.setImageResource(R.drawable.ic_replay_5_white);
        }
    }

    private void rebuildPlayableList() {
        // Rebuilt under a lock on the list itself so a concurrent read of the same list holding
        // that lock does not see it half-filled.
        synchronized (playableTranscripts) {
            playableTranscripts.clear();
            for (Transcript transcript : allTranscripts) {
                File file = FileStorage.getTranscriptAudioFile(transcript);
                // A transcript is playable only when it has an audio name and size and its file
                // exists locally.
                if (transcript.getAudioName() != null && transcript.getAudioSize() != null && file != null && file.exists()) {
                    playableTranscripts.add(transcript);
                }
            }
        }
    }

    private void removeSubFragment() {
        try {
            if (subFragment != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(subFragment);
                // State-loss commit lets removal proceed even after the activity state has been
                // saved; the field is cleared either way.
                ft.commitAllowingStateLoss();
            }
            subFragment = null;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    private void showSchedulerState() {
        Long stopAt = PlayUtil.getStopRequestedFor();
        // With no stop time requested yet the chooser is shown with its OK button; once a stop
        // time exists the active-time view shows it as a time of day.
        if (stopAt == null) {
            findViewById(R.id.linScheduler).setVisibility(View.VISIBLE);
            findViewById(R.id.btnOkSchedule).setVisibility(View.VISIBLE);
            findViewById(R.id.linSchedulerChooser).setVisibility(View.VISIBLE);
            findViewById(R.id.linSchedulerMonitor).setVisibility(View.GONE);
        } else {
            findViewById(R.id.linScheduler).setVisibility(View.GONE);
            findViewById(R.id.linSchedulerActiveTime).setVisibility(View.VISIBLE);
            String HM_time = AppUtils.formatTimeOfDay(stopAt, false);
            ((TextView) findViewById(R.id.textAutoStopTime)).setText(getString(R.string.auto_stop_at) + ": " + HM_time);
        }
    }

    @Override
    protected boolean isPlayerReady() {
        // True as soon as one transcript has local audio; the list may still contain rows without
        // audio.
        return playableTranscripts != null && playableTranscripts.size() > 0;
    }

    protected Transcript getCurrentTranscript() {
        try {
            // The playlist index maps directly to playableTranscripts; an index past the end
            // returns null, and any exception, such as a negative index, is logged and also gives
            // null.
            if (PlayListService.getInstance().getCurrentIndex() < playableTranscripts.size())
                return playableTranscripts.get(PlayListService.getInstance().getCurrentIndex());
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logInfo("get current failed!!");
        }
        return null;
    }

    @Override
    protected boolean isPlaying() {
        return PlaybackService.isPlaying();
    }

    /**
     * Back closes layers in order: translation panel (the base class), expanded slide-up panel,
     * scheduler chooser not yet confirmed. Only then does the base class leave the screen.
     */
    @Override
    protected boolean isSubViewOpen() {
        if (slideupPanel.getState() == MySlideupPanel.PanelState.expanded) {
            slideupPanel.setState(MySlideupPanel.PanelState.collapsed);
            return true;
        }
        // The scheduler panel is only closed by back while no stop time is set; an active timer
        // view stays.
        if (findViewById(R.id.linScheduler).getVisibility() == View.VISIBLE && PlayUtil.getStopRequestedFor() == null) {
            hideSchedulerPanel();
            return true;
        }

        return false;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSchedule:
                if (isBatteryOk())
                    showSchedulerState();
                else {
                    DialogHelper.showConfirmDialog(this, null, getString(R.string.warn_battery_low),
                            getString(R.string.continue_), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    showSchedulerState();
                                }
                            }, null);
                }
                break;
            case R.id.btnOkSchedule:
                int PODCAST_SCHEDULER_STOP_ITEM_VALUES[] = getResources().getIntArray(R.array.podcast_scheduler_stop_values);
                // The spinner's position selects a value from the stop-values array; the position
                // is saved in p72 so initScreen can restore the selection.
                int stopTime = PODCAST_SCHEDULER_STOP_ITEM_VALUES[stopTimeSpinner.getSelectedItemPosition()];
                UserPrefs.setPref("p72", String.valueOf(stopTimeSpinner.getSelectedItemPosition()));
                PlayUtil.scheduleStop(stopTime);
                updateScheduleUi();
                break;
            case R.id.btnCancelSChedulerAutoStopTime:
            case R.id.btnCancelSchedule:
                PlayUtil.cancelStop();
                updateScheduleUi();
                break;
            case R.id.btnPrev:
                if (playableTranscripts.size() > 0) {
                    // While playing the move is delegated to the service with a delay; while
                    // paused the index moves and the player is prepared from 0 ms without
                    // starting.
                    if (PlaybackService.isPlaying())
                        PlaybackService.playPreviousDelayedFromContext(uiHandler, this);
                    else if (PlayListService.getInstance().hasPrevious()) {
                        PlayListService.getInstance().previous();
                        PlaybackService.initPlayer(this, 0);
                    }
                }
                break;
            case R.id.btnNext:
                if (playableTranscripts.size() > 0) {
                    if (PlaybackService.isPlaying()) {
                        PlaybackService.playNextDelayedFromContext(uiHandler, this);
                    } else if (PlayListService.getInstance().hasNext()) {
                        PlayListService.getInstance().next(false);
                        PlaybackService.initPlayer(this, 0);
                    }
                }
                break;
            case R.id.btnPreview:
                // p35 holds seconds; with 10 the seek is -10000 ms, with 5 it is -5000 ms.
                seekBy(-1 * 1000 * UserPrefs.getIntPref("p35"));
                break;
            case R.id.btnForward:
                seekBy(1000 * UserPrefs.getIntPref("p35"));
                break;

            case R.id.btnDragFoldIcon:
                slideupPanel.toggle();
                break;
            case R.id.btnSignoutGoogle:
                // For podcast series this button shows the series information text, or a standard
                // notice when there is none, and does not leave the screen.
                if (AppUtils.isPodcastSeries(transcriptSeries)) {
                    if (TextUtils.isEmpty(transcriptSeries.getFacadeFaInfo())) {
                        DialogHelper.showMessageDialog(this, null, getString(R.string.alert_no_text_for_podcasts), null);
                    } else {
                        DialogHelper.showMessageDialog(this, null, transcriptSeries.getFacadeFaInfo(), null);
                    }
                    return;
                }

                // The hint flag is read and then set to false, so the confirmation appears only
                // the first time; after that the transcript screen opens directly.
                boolean showAlert = UserPrefs.getBoolPrefRaw("HINT_LEAVING_PODCAST_TO_GOTO_CHAPTER");
                if (showAlert) {
                    UserPrefs.setPref("HINT_LEAVING_PODCAST_TO_GOTO_CHAPTER", "false");
                }
                if (showAlert) {
                    DialogHelper.showConfirmDialog(this, null, getString(R.string.ask_exit_podcast_to_book), getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            openTranscriptScreen();

                        }
                    }, null);
                } else {
                    openTranscriptScreen();
                }
                break;
            case R.id.btnDownloadAllAudios:
                // Allowed when the series is accessible and at least one SKU is owned, or when the
                // series has one transcript or fewer; otherwise an activation prompt is shown.
                if (PremiumSkus.isAccessible(transcriptSeries) && PremiumSkus.getOwnedSkus().size() != 0 || transcriptSeries.getTranscriptsCount() <= 1) {
                    List<Transcript> transcripts = TranscriptCatalog.findPublishedPage(transcriptSeries.getId(), Long.MAX_VALUE, Long.MAX_VALUE, true);
                    // Element 0 is the number of missing files and element 1 their total size,
                    // both shown in the confirmation text.
                    final long[] sizes = AppUtils.countMissingAudio(transcripts);
                    DialogHelper.showConfirmDialog(this, null, sizes[0] + " " + getString(R.string._files_with_size) + " " + AppUtils.formatFileSize(sizes[1], false) + " " + getString(R.string._from_this_series_will_be_downloaded), getString(R.string.download),
                            getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // The list is queried again in the callback, so the download
                                    // uses the catalog as it is at that moment.
                                    List<Transcript> transcripts = TranscriptCatalog.findPublishedPage(transcriptSeries.getId(), Long.MAX_VALUE, Long.MAX_VALUE, true);
                                    downloadTranscripts(transcripts);
                                }
                            }, null);
                } else {
                    InAppActivity.showActivationPrompt(this, getString(R.string.activation_needed_for_download_all_audios));
                }
                break;
            case R.id.btnChooseSeries:
                Intent intent = new Intent(this, HogeExpandableActivity.class);
                intent.putExtra("transcriptSeries", transcriptSeries);
                startActivity(intent);
                break;
            case R.id.btnAddCustomWordToLeitner:
                // The string given to the callback is passed as the word to the card dialog; a
                // short hint confirms the card was added.
                DialogHelper.showEditValueDialog(this, "", getString(R.string.word_en), getString(R.string.continue_), false, new Placeholder() {
                    @Override
                    public void reject(String extra) {
                        AnkiCardHelper.showAddCardDialog(PodcastModeActivityExtended.this, extra, null, null, null, new Runnable() {
                            @Override
                            public void run() {
                                NotificationUtils.showToast(findViewById(R.id.linHintLoopStatus), (TextView) findViewById(R.id.textHintLoopStatus), getString(R.string.added), 1200);
                            }
                        }, null);
                    }
                });
                break;
            case R.id.btnGotoDicSearch:
                startActivity(new Intent(this, SearchWordActivity.class));
                break;
            case R.id.btnToggleLoop:
                super.onClick(view);
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * Runnable posted by schedulePlay; only the most recently posted one runs, because each new
     * schedule removes the previous one.
     */
    class DelayedPlayTask implements Runnable {
        private Transcript transcript;

        public DelayedPlayTask(Transcript transcript, int position) {
            this.transcript = transcript;
        }

        @Override
        public void run() {
            try {
                // Compares against the playlist's current item, not the playback state, so a
                // paused current transcript counts as already selected.
                boolean wasAlreadyPlaying = isCurrentlyPlaying(transcript);
                // The current transcript that is already playing is not restarted; its
                // sub-transcripts are still shown below.
                if (wasAlreadyPlaying && PlaybackService.isPlaying()) {
                    // already playing this transcript, nothing to restart
                } else {
                    // For a different transcript the player is stopped and the playlist index set
                    // to the transcript's position among downloaded ones; for the paused current
                    // one playback just resumes.
                    if (!wasAlreadyPlaying) {
                        PlaybackService.requestStop(PodcastModeActivityExtended.this);
                        int position = getTranscriptAdapter().indexOfDownloadedTranscript(transcript);
                        PlayListService.getInstance().setCurrentIndex(position);
                    }
                    PlaybackService.requestPlay(PodcastModeActivityExtended.this);
                    transcriptList.getAdapter().notifyDataSetChanged();
                    scrollToCurrent(false, false);
                    getIntent().putExtra("transcript", transcript);
                }
                showSubTranscripts(transcript);
            } catch (Exception throwable) {
                throwable.printStackTrace();
                SyncClient.reportException(new ImpException3("PlayWithDelay failed", throwable));
            }

        }
    }


    private DelayedPlayTask delayedPlayTask;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FragmentManager fm = getSupportFragmentManager();
        // Nothing is done unless a sub-transcript fragment is attached.
        if (fm.findFragmentById(R.id.placeholderFragmentSubs) == null) {
            return;
        }
        removeSubFragment();
        slideupPanel.setState(MySlideupPanel.PanelState.hidden);
        // The fragment is rebuilt 500 ms after removal, for the transcript current at that time,
        // so it is laid out for the new configuration.
        runDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (getCurrentTranscript() != null) {
                        showSubTranscripts(getCurrentTranscript());
                    }
                }
            }
        }, 500);

    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        if (id == R.id.btnForward || id == R.id.btnPreview) {
            int seconds = UserPrefs.getIntPref("p35");
            // Toggles the skip step: 10 becomes 5, and 5 or any other value becomes 10, then icons
            // and a short hint follow.
            seconds = seconds == 10 ? 5 : 10;
            UserPrefs.setIntPref("p35", seconds);
            updateSkipIcons();

            NotificationUtils.showToast(findViewById(R.id.linHintLoopStatus), (TextView) findViewById(R.id.textHintLoopStatus)
                    , seconds + " " + getString(R.string.second), 1200);
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate so it is not null if an override that uses it, such as
        // onStateChanged, runs during base setup.
        uiHandler = new Handler();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_mode_activity_extended);
        View slideupPanelSkeleton = findViewById(R.id.mySlideup);
        slideupPanel = MySlideupPanel.create(slideupPanelSkeleton, this);
        initViews();

        // The first build of the screen scrolls the list to its top.
        initScreen(true);
        updateScheduleUi();

        findViewById(R.id.btnGotoDicSearch).setOnClickListener(this);
        replayButton = (ImageButton) findViewById(R.id.btnPreview);
        replayButton.setOnClickListener(this);
        forwardButton = (ImageButton) findViewById(R.id.btnForward);
        forwardButton.setOnClickListener(this);
        updateSkipIcons();
        findViewById(R.id.btnAddCustomWordToLeitner).setOnClickListener(this);
        forwardButton.setOnLongClickListener(this);
        replayButton.setOnLongClickListener(this);
        findViewById(R.id.btnGotoDicSearch).setVisibility(View.VISIBLE);
        findViewById(R.id.btnAddCustomWordToLeitner).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The previous intent is kept so its transcript extra can be compared with the new one.
        Intent prev = getIntent();
        setIntent(intent);
        super.onNewIntent(intent);
        try {
            TranscriptSeries series = (TranscriptSeries) intent.getSerializableExtra("transcriptSeries");
            if (transcriptSeries != null) {
                // The current series is refreshed from the repository before its id is compared
                // with the new intent's series.
                transcriptSeries = TranscriptSeriesRepository.findById(transcriptSeries.getId());
            }
            if (transcriptSeries != null && transcriptSeries.getId().equals(series.getId())) {
                // Same series: the screen is rebuilt without scrolling only when the new intent
                // names a transcript and either the old one named none or named one with a
                // different id; otherwise it is left alone.
                if (prev.hasExtra("transcript") || !intent.hasExtra("transcript")) {
                    if (prev.hasExtra("transcript") && intent.hasExtra("transcript")) {
                        Transcript prev_transcript = (Transcript) prev.getSerializableExtra("transcript");
                        Transcript new_transcript = (Transcript) intent.getSerializableExtra("transcript");
                        if (!prev_transcript.getId().equals(new_transcript.getId())) {
                            initScreen(false);
                        }
                    }
                } else {
                    initScreen(false);
                }
            } else {
                // A different series, or a current series missing from the repository, rebuilds
                // the screen with scrolling.
                initScreen(true);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            SyncClient.reportException(new ImpException3("podcastactivity.onnewintent", throwable));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
        // Paired with the registration in onResume, so the stop broadcast is only handled while
        // the screen is in the foreground.
        AppUtils.unregisterLocalReceivers(this, refreshReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playableTranscripts == null) {
            return;
        }

        updateScheduleUi();

        // Registered here and unregistered in onPause.
        AppUtils.registerLocalReceiver(this, refreshReceiver, new IntentFilter("PlayUtil.triggered_stop"));
        if (transcriptList != null && transcriptList.getAdapter() != null) {
            // The list is refreshed on resume because playback may have moved on while the screen
            // was hidden.
            transcriptList.getAdapter().notifyDataSetChanged();
            scrollToCurrent(false, false);
            showSubTranscripts(getCurrentTranscript());
        }
    }


    /**
     * Returns true when the screen was built with transcripts; false when the screen finishes or a
     * background series load was started instead.
     */
    private boolean initScreen(boolean scroll) {
        // A load started for an earlier series must not rebuild the screen for this one.
        if (seriesLoadThread != null) {
            seriesLoadThread.cancelLoad();
        }
        showSubTranscripts(null);
        findViewById(R.id.btnNext).setOnTouchListener(null);

        NotificationUtils.hideRetry(this);

        hierarchyPrefix = getIntent().getStringExtra("hierarchyPrefix");
        if (getIntent().hasExtra("transcriptSeries")) {
            transcriptSeries = (TranscriptSeries) getIntent().getSerializableExtra("transcriptSeries");
            if (transcriptSeries != null) {
                // The serialized series from the intent is replaced by the stored copy; if the
                // series is no longer stored the screen finishes.
                transcriptSeries = TranscriptSeriesRepository.findById(transcriptSeries.getId());
            }
            if (transcriptSeries == null) {
                AppLogger.logInfo("deleted series!");
                Toast.makeText(this, R.string.item_deleted, Toast.LENGTH_SHORT).show();
                finish();
                return false;
            }
            GlideImages.loadImage(this, ServerUrls.getThemeImageUrl(transcriptSeries.getCoverName()), (ImageView) findViewById(R.id.imgCover));
            // The statistic report and series sync happen only for podcast series and only on a
            // scrolling build.
            if (AppUtils.isPodcastSeries(transcriptSeries) && scroll) {
                SyncClient.reportStat(this, null, null, null, transcriptSeries, null, null, null);
                SyncClient.maybeSyncSeries(transcriptSeries);
            }

            stopTimeSpinner = (Spinner) findViewById(R.id.spinnerTimes);
            rebuildPanel();

            findViewById(R.id.btnSignoutGoogle).setVisibility(View.GONE);
            transcriptList = (RecyclerView) findViewById(R.id.recycler_view);
            paperPageContainer = (ViewGroup) findViewById(R.id.linGotoPaperPage);
            titleView = (TextView) findViewById(R.id.textTitle);

            titleView.setText(!TextUtils.isEmpty(transcriptSeries.getTitleFa()) ? transcriptSeries.getTitleFa() : transcriptSeries.getTitle());
            titleView.setVisibility(View.INVISIBLE);
            allTranscripts = TranscriptCatalog.findPublishedPage(transcriptSeries.getId(), Long.MAX_VALUE, Long.MAX_VALUE, true);

            // No transcripts stored yet: a background load fetches the series and calls
            // initScreen(true) again when it has published transcripts.
            if (allTranscripts.size() == 0) {
                startSeriesLoad();
                return false;
            }

            // Runs before filtering, so it compares the full catalog count with the series count.
            downloadMissingTranscripts();
            // Filters in place; if the hierarchy matches nothing the screen reports an error and
            // finishes.
            filterTranscripts(allTranscripts, hierarchyPrefix);
            if (allTranscripts.size() == 0) {
                Toast.makeText(PodcastModeActivityExtended.this, "Error: no item to display!", Toast.LENGTH_SHORT).show();
                finish();
                return false;
            }

            rebuildPlayableList();
            updateScheduleUi();
            refreshDownloadAllButton();

            int startIndex = 0;
            // A transcript named in the intent sets the start index and starts from 0 ms; if it
            // has no local audio the index stays 0.
            if (getIntent().hasExtra("transcript")) {
                Transcript intentTranscript = (Transcript) getIntent().getSerializableExtra("transcript");
                for (int i = 0; i < playableTranscripts.size(); i++) {
                    if (playableTranscripts.get(i).getId().longValue() == intentTranscript.getId().longValue()) {
                        startIndex = i;
                        resumeTimeSpent = 0;
                        break;
                    }
                }
            } else {
                startIndex = restoreSavedProgress();
            }

            transcriptList.setLayoutManager(new GridLayoutManager(this, 1));
            // The adapter is created once; later builds only notify it, and a scrolling build
            // jumps back to the first row.
            if (transcriptList.getAdapter() == null)
                transcriptList.setAdapter(new TranscriptAdapter());
            else {
                if (scroll && transcriptList.getAdapter().getItemCount() > 0) {
                    transcriptList.scrollToPosition(0);
                }
                transcriptList.getAdapter().notifyDataSetChanged();
            }
            paperPageContainer.setVisibility(View.VISIBLE);


            // Read before the playlist changes so the sleep timer can be bound to the new session
            // below.
            boolean hasScheduledTime = PlayUtil.getRemainingStopSeconds() != null;
            List<PlayListItem> playlist = buildPlayList();
            // When setPlayList reports a new playlist the start index and resume offset are
            // applied; otherwise the current position in the existing playlist is kept.
            boolean loadNew = PlayListService.getInstance().setPlayList(transcriptSeries.getTitle(), playlist, PlayListService.PlayListMode.list_hoge);
            if (loadNew) {
                // startIndex indexes playableTranscripts. It can be used directly as the playlist
                // index because buildPlayList adds one item per playable transcript in the same
                // order.
                PlayListService.getInstance().setCurrentIndex(startIndex);
                if (startIndex < playableTranscripts.size())
                    showSubTranscripts(playableTranscripts.get(startIndex));
                // resumeTimeSpent is the offset from history, or 0 when the intent named a
                // transcript.
                PlaybackService.initPlayer(this, resumeTimeSpent);
            } else {
                if (startIndex == 0) {
                    int pos = PlayListService.getInstance().getCurrentIndex();
                    if (pos > 0) {
                        PlayListService.getInstance().getCurrentIndex();
                    }
                }
                if (playlist.size() == 0)
                    PlaybackService.requestStop(this);
            }
            resumeTimeSpent = 0;
            if (hasScheduledTime) {
                // Binds a running sleep timer to the session of the playlist just set.
                PlayUtil.updateSessionId(PlayListService.getInstance().getSessionId());
            }

            paperPageContainer.setVisibility(View.VISIBLE);
            loadCoverBackground();

            if (stopTimeSpinner.getAdapter() == null) {
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_white, getResources().getStringArray(R.array.podcast_scheduler_stop_labels));
                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                stopTimeSpinner.setAdapter(adapter);
            }
            // Posted so the saved spinner position is applied after the adapter is attached; a
            // saved position beyond the list is ignored.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int spinnerGapPos = UserPrefs.getIntPref("p72");
                        if (spinnerGapPos < stopTimeSpinner.getCount()) {
                            stopTimeSpinner.setSelection(spinnerGapPos);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });


            findViewById(R.id.btnCancelSChedulerAutoStopTime).setOnClickListener(this);
            findViewById(R.id.btnOkSchedule).setOnClickListener(this);
            findViewById(R.id.btnCancelSchedule).setOnClickListener(this);
            // The series chooser and the chapter button are shown only for hoge podcast series.
            if (!AppUtils.isPodcastHogeSeries(transcriptSeries)) {
                findViewById(R.id.btnChooseSeries).setVisibility(View.GONE);
                findViewById(R.id.btnSignoutGoogle).setVisibility(View.GONE);
                findViewById(R.id.btnGotoDicSearch).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btnChooseSeries).setVisibility(View.VISIBLE);
                findViewById(R.id.btnSignoutGoogle).setVisibility(View.VISIBLE);
                findViewById(R.id.btnGotoDicSearch).setVisibility(View.VISIBLE);
            }
            // Also refreshes the download-all button, whose visibility depends on the new
            // transcripts.
            scrollToCurrent(false, true);
            afterScreenInit();

            if (PlaybackService.isPlaying()) {
                showSubTranscripts(getCurrentTranscript());
            }
            return true;
        } else {
            // no series given: fall back to the first available one
            List<TranscriptSeries> series = TranscriptSeriesRepository.findRecentPlayingSeries(1L);
            if (series.size() == 0) {
                series = TranscriptSeriesRepository.findRecentPodcasts(1L);
            }
            if (series.size() == 0) {
                series = TranscriptSeriesRepository.findRecentReadSeries(1L);
            }
            if (series.size() == 0) {
                series = TranscriptSeriesRepository.findLatestSeries(1L);
            }
            if (series.size() > 0) {
                // The chosen series is put in the intent and initScreen runs again; that call
                // takes the series branch, so the fallback runs at most once.
                getIntent().putExtra("transcriptSeries", series.get(0));
                return initScreen(scroll);
            }

        }
        // Reached only when no series exists at all.
        Toast.makeText(this, R.string.no_books_in_system, Toast.LENGTH_SHORT).show();
        finish();
        return false;
    }

    private void afterScreenInit() {
    }

    private void showSubTranscripts(Transcript transcript) {

        if (isFinishing()) {
            return;
        }
        // A fragment is shown only for podcast series whose transcript has sub-transcripts; a null
        // transcript or any other case removes it and hides the panel.
        if (transcript != null && AppUtils.isPodcastSeries(transcriptSeries)
                && transcript.getSubTranscriptsCount() > 0) {

            // The fragment is replaced only when it shows a different transcript, so repeated
            // calls for the same one keep its state.
            if (subFragment == null || !subFragment.isSameTranscript(transcript)) {
                subFragment = SubTranscriptFragment.newInstance(transcript);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.placeholderFragmentSubs, subFragment);
                ft.commitAllowingStateLoss();
                layoutSlideupPanel();
            }
            if (findViewById(R.id.placeholderFragmentSubs) != null) {
                // The fragment container's background follows night mode on each call, even when
                // the fragment is kept.
                if (UserPrefs.isNightModeActive()) {
                    findViewById(R.id.placeholderFragmentSubs).setBackgroundColor(getResources().getColor(R.color.bg_night_mode));
                } else {
                    findViewById(R.id.placeholderFragmentSubs).setBackgroundColor(getResources().getColor(R.color.theme_color_pinkish));
                }
            }
        } else {
            removeSubFragment();
            if (slideupPanel.getState() != MySlideupPanel.PanelState.hidden) {
                slideupPanel.setState(MySlideupPanel.PanelState.hidden);
            }
            return;
        }
    }

    /**
     * Uses completely visible positions; the list's layout manager is a GridLayoutManager, which
     * extends LinearLayoutManager.
     */
    private boolean isItemVisible(int position) {
        if (transcriptList.getAdapter() == null || transcriptList.getAdapter().getItemCount() == 0) {
            return false;
        }
        int firstVisible = ((LinearLayoutManager) transcriptList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        int lastVisible = ((LinearLayoutManager) transcriptList.getLayoutManager()).findLastCompletelyVisibleItemPosition();

        if (firstVisible != RecyclerView.NO_POSITION && lastVisible != RecyclerView.NO_POSITION && position >= firstVisible && position <= lastVisible) {
            return true;
        } else {
            // When first and last are equal, including both being NO_POSITION, the item is treated
            // as visible and no scroll follows.
            if (firstVisible == lastVisible) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Checks only the audio size and the file; unlike rebuildPlayableList it does not require an
     * audio name.
     */
    private boolean hasLocalAudio(Transcript transcript) {
        if (transcript == null || transcript.getAudioSize() == null) {
            return false;
        }
        File file = FileStorage.getTranscriptAudioFile(transcript);
        return file != null && file.exists();
    }

    @Override
    public void onPanelStateChanged(View panel, MySlideupPanel.PanelState prevState, MySlideupPanel.PanelState newState) {
        if (isFinishing()) {
            return;
        }

        // Collapsing shows the maximize icon, expanding shows the remove icon, and any other state
        // hides the button.
        if (newState == MySlideupPanel.PanelState.collapsed) {
            findViewById(R.id.btnDragFoldIcon).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.btnDragFoldIcon)).setImageResource(R.drawable.ic_maximize_grey);
            dismissPanel();
        } else if (newState == MySlideupPanel.PanelState.expanded) {
            findViewById(R.id.btnDragFoldIcon).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.btnDragFoldIcon)).setImageResource(R.drawable.ic_remove_grey);
        } else {
            findViewById(R.id.btnDragFoldIcon).setVisibility(View.INVISIBLE);
        }
    }


    protected boolean hasSlideupPanel() {
        return true;
    }

    /**
     * Duration in milliseconds per transcript id, filled by getDurationMs and cleared by
     * buildPlayList.
     */
    Map<Long, Integer> durationCache = new HashMap<>();

    public Integer getDurationMs(Transcript transcript) {
        MediaMetadataRetriever mr = null;
        try {
            // Cached values are returned without touching the file; a failed read is not cached,
            // so it is retried on the next bind.
            if (durationCache.get(transcript.getId()) != null) {
                return durationCache.get(transcript.getId());
            }

            mr = new MediaMetadataRetriever();
            File file = FileStorage.getTranscriptAudioFile(transcript);
            if (file != null && file.exists()) {
                mr.setDataSource(file.getAbsolutePath());
                String val = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The duration metadata is a string in milliseconds; a missing or non-numeric
                // value throws, which is recorded and gives null.
                int ms = Integer.parseInt(val);
                durationCache.put(transcript.getId(), ms);
                return ms;
            }
        } catch (Throwable throwable) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
            throwable.printStackTrace();
        } finally {
            if (mr != null) {
                try {
                    // The retriever is released in every path that created it, including the cache
                    // miss with no file.
                    mr.release();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Works in place so the list object held by the caller keeps its identity; an empty or null
     * hierarchy leaves it unchanged.
     */
    private void filterTranscripts(List<Transcript> list, String chapter_hierarchy) {
        if (TextUtils.isEmpty(chapter_hierarchy)) {
            return;
        }
        List<Transcript> filtered = new ArrayList<>();

        for (Transcript tr : list) {
            if (AppUtils.isInHierarchy(tr, chapter_hierarchy)) {
                filtered.add(tr);
            }
        }
        list.clear();
        list.addAll(filtered);
    }

    /**
     * Each call cancels the previous pending task, so only the last tap plays: taps at 0 ms and 50
     * ms with a 100 ms delay start just the second one, at 150 ms.
     */
    private void schedulePlay(Transcript transcript, int position, long defaultDelay) {
        if (delayedPlayTask != null) {
            uiHandler.removeCallbacks(delayedPlayTask);
        }
        delayedPlayTask = new DelayedPlayTask(transcript, position);
        uiHandler.postDelayed(delayedPlayTask, defaultDelay);
    }

    /**
     * Returns the first index whose id equals transcriptId, or 0 when none does, which starts at
     * the first playable transcript.
     */
    private int indexOfTranscriptId(List<Transcript> transcripts, Long transcriptId) {
        int index = 0;
        for (Transcript transcript : transcripts) {
            if (transcript.getId().equals(transcriptId)) {
                return index;
            }
            index++;
        }
        return 0;
    }

    /**
     * Strips the hierarchy's last pipe segment from titles that repeat it, keeping the full title
     * when stripping leaves nothing.
     */
    private String getDisplayTitle(Transcript transcript, int position) {
        String hier = AppUtils.getLastPipeSegment(transcript.getHierarchy().trim());

        if (TextUtils.isEmpty(hier)) {
            return transcript.getTitle();
        } else {
            // The first row keeps its title unless it contains one of the listed words. Example:
            // last segment "Chapter 1", title "Chapter 1 Intro" at position 2 gives " Intro";
            // title "Chapter 1" alone stays as is.
            if (position != 0 || transcript.getTitle().contains("POV") || transcript.getTitle().contains("Mini Story") || transcript.getTitle().contains("Vocabulary") || transcript.getTitle().contains("Commentary")) {
                if (transcript.getTitle().trim().replace(hier, "").length() == 0) {
                    return transcript.getTitle();
                } else {
                    if (transcript.getTitle().startsWith(hier)) {
                        return transcript.getTitle().trim().replace(hier, "");
                    }
                    return transcript.getTitle();
                }
            } else {
                return transcript.getTitle();
            }
        }
    }

    /**
     * Rows with local audio are queued for playback; rows without audio get a notice; rows with a
     * missing file start a single download if allowed.
     */
    public void onTranscriptClicked(Transcript transcript, int position, long defaultDelay) {
        if (transcript == null || transcript.getTranscriptSeries() == null) {
            return;
        }
        if (hasLocalAudio(transcript)) {
            schedulePlay(transcript, position, defaultDelay);
        } else if (transcript.getAudioSize() == null) {
            Toast.makeText(this, R.string.no_audio_for_this_transcript, Toast.LENGTH_SHORT).show();
        } else {
            File file = FileStorage.getTranscriptAudioFile(transcript);
            if (!file.exists()) {
                // Download is allowed when the series is accessible or the transcript is not
                // locked; otherwise an activation prompt is shown.
                if (PremiumSkus.isAccessible(transcriptSeries) || !transcript.getLocked()) {
                    List<Transcript> list = new ArrayList<>();
                    list.add(transcript);
                    downloadTranscripts(list);
                } else {
                    InAppActivity.showActivationPrompt(this, getString(R.string.activation_needed_for_download_this_audio));
                }
            }
        }
    }

    private void scrollToCurrent(boolean scroll, boolean downloadAllAudios) {
        PlayListItem playListItem = PlayListService.getInstance().getCurrentItem();
        // The download-all button is refreshed first, even when no scroll happens.
        if (downloadAllAudios)
            refreshDownloadAllButton();
        if (scroll && playListItem != null) {
            final Transcript scrollToItem = (Transcript) playListItem.data;
            // indexOfTranscript() gives the row position in allTranscripts, which is what the RecyclerView scrolls
            // by.
            int position = getTranscriptAdapter().indexOfTranscript(scrollToItem);
            // The list scrolls only when the current item is found and not already fully in view.
            if (position >= 0 && !isItemVisible(position)) {
                transcriptList.scrollToPosition(position);
            }
        }

    }

    /**
     * Background fetch of a series whose transcripts are not stored yet; it rebuilds the screen,
     * offers a retry or shows a hint.
     */
    class SeriesLoadThread extends Thread {
        /**
         * Set by startSeriesLoad or cancelLoad; checked once after the download returns.
         */
        boolean cancelled = false;
        private TranscriptSeries series;

        public SeriesLoadThread(TranscriptSeries series) {
            this.series = series;
        }

        /**
         * Also hides the progress indicator at once, since the thread will not reach its own hide
         * call.
         */
        void cancelLoad() {
            cancelled = true;
            setProgressVisible(false);
        }

        @Override
        public void run() {
            Long seriesId = series.getId();
            setProgressVisible(true);

            List<TranscriptSeries> seriesList = new ArrayList<>();
            seriesList.add(this.series);
            boolean ok = SyncClient.downloadTranscriptSeries(seriesList, null);
            // Empty means the download succeeded yet the catalog still has no published
            // transcripts for the series.
            boolean emptySeries = ok && TranscriptCatalog.findPublishedPage(series.getId(), Long.MAX_VALUE, Long.MAX_VALUE, true).size() == 0;

            // A cancelled load returns without touching the UI or the progress indicator.
            if (cancelled || !seriesId.equals(series.getId())) {
                AppLogger.logInfo("id changed, skipping series load");
                return;
            }
            if (isFinishing()) {
                return;
            }
            setProgressVisible(false);

            // Success with transcripts rebuilds the screen on the UI thread; failure offers a
            // retry that starts a fresh load; success without transcripts shows a hint.
            if (ok && !emptySeries) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initScreen(true);
                    }
                });
            } else if (!ok) {
                NotificationUtils.showRetry(PodcastModeActivityExtended.this, new Runnable() {
                    @Override
                    public void run() {
                        startSeriesLoad();
                    }
                });
            } else if (ok && emptySeries) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationUtils.showToast(findViewById(R.id.linHintLoopStatus), (TextView) findViewById(R.id.textHintLoopStatus)
                                , getString(R.string.transcript_is_not_published_yet), 1600);
                    }
                });
            }
        }
    }


    /**
     * Each call starts its own thread running a DownloadAllTask for the given list.
     */
    private void downloadTranscripts(List<Transcript> transcripts) {
        new Thread(new DownloadAllTask(this, transcripts)).start();
    }


    @Override
    public void onDismiss2() {

    }

    /**
     * The screen's content is built by initScreen, from onCreate and onNewIntent.
     */
    @Override
    protected void setupContent() {

    }

    /**
     * Called from a download thread after a file is installed; it adds the transcript to the
     * playlist and refreshes its row on the UI thread.
     */
    void onTranscriptReady(Transcript transcript, boolean reload) {
        if (transcript == null) {
            return;
        }
        // Only transcripts whose hierarchy equals hierarchyPrefix ignoring case are inserted; with
        // a null prefix equalsIgnoreCase returns false, so nothing is inserted.
        if (transcript.getHierarchy() != null && transcript.getHierarchy().equalsIgnoreCase(hierarchyPrefix) && hasLocalAudio(transcript)) {
            if (isFinishing()) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rebuildPlayableList();
                    // Called after the playable list is rebuilt, so indexOfDownloadedTranscript() is the playlist slot the
                    // new file is inserted at.
                    int position = getTranscriptAdapter().indexOfDownloadedTranscript(transcript);
                    // Inserting rather than rebuilding keeps the current playlist position and
                    // playback.
                    PlayListService.getInstance().insertItem(position, new PlayListItem(FileStorage.getTranscriptAudioFile(transcript).getAbsolutePath(), transcript));
                    // Row updates use indexOfTranscript(), the row position, not the playlist index.
                    getTranscriptAdapter().notifyItemChanged(getTranscriptAdapter().indexOfTranscript(transcript));
                    if (isCurrentlyPlaying(transcript)) {
                        showSubTranscripts(transcript);
                    }
                }
            });
        }
    }

    /**
     * Matches by id against the playlist's current item, whether or not it is playing.
     */
    private boolean isCurrentlyPlaying(Transcript transcript) {
        if (transcript == null) {
            return false;
        }

        PlayListItem playListItem = PlayListService.getInstance().getCurrentItem();

        return playListItem != null && playListItem.data != null && ((Transcript) playListItem.data).getId().equals(transcript.getId());
    }

    @Override
    protected void onWordShown() {

    }

    protected void onPanelHidden() {

    }

    @Override
    public void onPanelStateChanging(View panel, MySlideupPanel.PanelState prevState, MySlideupPanel.PanelState newState) {

    }


    /**
     * Binds one row per entry of allTranscripts, read on every call so it reflects rebuilds and
     * in-place filtering.
     */
    public class TranscriptAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Never changed in the shown code, so rows use the English layout.
         */
        boolean showEnglish = true;

        /**
         * Returns the row position in allTranscripts, or -1 when the id is absent.
         */
        public int indexOfTranscript(Transcript transcript) {
            for (int i = 0; i < allTranscripts.size(); i++) {
                if (allTranscripts.get(i).getId().equals(transcript.getId())) {
                    return i;
                }
            }
            return -1;

        }

        // index among the transcripts whose audio is already downloaded
        public int indexOfDownloadedTranscript(Transcript transcript) {
            // Example: rows A with audio, B without, C with audio: A gives 0, C gives 1 and B
            // gives -1.
            int index = -1;
            for (Transcript tr : allTranscripts) {
                if (hasLocalAudio(tr)) {
                    index++;
                    if (tr.getId().equals(transcript.getId())) {
                        return index;
                    }
                }
            }
            return -1;
        }

        /**
         * Holds both the English and Farsi layouts of a row; only one is made visible per bind.
         */
        public class TranscriptViewHolder extends RecyclerView.ViewHolder {
            private final View enContainer;
            private final View enBottom;
            private final ImageView enIndicator;
            private final TextView enTitle;
            private final TextView enSubtitle;
            private final TextView enDuration;
            private final ImageView enDownloadIndicator;
            private final View faContainer;
            private final View faBottom;
            private final ImageView faIndicator;
            private final TextView faTitle;
            private final TextView faSubtitle;
            private final TextView faDuration;
            private final ImageView faDownloadIndicator;

            public TranscriptViewHolder(View rootView) {
                super(rootView);
                enContainer = rootView.findViewById(R.id.linEn);
                enBottom = rootView.findViewById(R.id.linEnBottom);
                enIndicator = (ImageView) rootView.findViewById(R.id.imgEnIndicator);
                enTitle = (TextView) rootView.findViewById(R.id.text1En);
                enSubtitle = (TextView) rootView.findViewById(R.id.text2En);
                enDuration = (TextView) rootView.findViewById(R.id.textEnDuraion);
                enDownloadIndicator = (ImageView) rootView.findViewById(R.id.imgEnDownloadIndicator);
                faContainer = rootView.findViewById(R.id.linFa);
                faBottom = rootView.findViewById(R.id.linFaBottom);
                faIndicator = (ImageView) rootView.findViewById(R.id.imgFaIndicator);

                faTitle = (TextView) rootView.findViewById(R.id.text1Fa);
                faSubtitle = (TextView) rootView.findViewById(R.id.text2Fa);
                faDuration = (TextView) rootView.findViewById(R.id.textFaDuraion);
                faDownloadIndicator = (ImageView) rootView.findViewById(R.id.imgFaDownloadIndicator);
            }


        }


        @Override
        public int getItemCount() {
            return allTranscripts.size();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            // Both layouts are hidden first so a recycled view never shows the layout used by its
            // previous row.
            final Transcript transcript = allTranscripts.get(position);
            TranscriptViewHolder holder = (TranscriptViewHolder) viewHolder;
            holder.faContainer.setVisibility(View.GONE);
            holder.enContainer.setVisibility(View.GONE);
            boolean isPlaying = false;

            // The Farsi layout is used only when showEnglish is false and a Farsi title exists.
            // Otherwise the English layout is bound.
            if (!TextUtils.isEmpty(transcript.getTitleFa()) && !showEnglish) {
                holder.faContainer.setVisibility(View.VISIBLE);
                // Rows are numbered from 1 by position, so numbering follows the filtered list.
                holder.faTitle.setText((position + 1) + ". " + transcript.getTitleFa());
                if (TextUtils.isEmpty(transcript.getSubtitleFa())) {
                    holder.faBottom.setVisibility(View.GONE);
                } else {
                    holder.faBottom.setVisibility(View.VISIBLE);
                    holder.faSubtitle.setText(transcript.getSubtitleFa());
                }

                // Without a readable duration the file size is shown, or "-" when the size is
                // unknown.
                Integer durationMs = getDurationMs(transcript);
                if (durationMs == null || durationMs < 0) {
                    holder.faDuration.setText(transcript.getAudioSize() != null ? AppUtils.formatFileSize(transcript.getAudioSize(), true) : "-");
                } else {
                    holder.faDuration.setText(AudioPlayerActivity.formatTime(durationMs / 1000));
                }

                if (isCurrentlyPlaying(transcript)) {
                    holder.faIndicator.setVisibility(View.VISIBLE);
                    holder.faIndicator.setImageResource(R.drawable.ic_btn_play_rtl);
                    isPlaying = true;
                } else {
                    isPlaying = false;
                    holder.faIndicator.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.enContainer.setVisibility(View.VISIBLE);
                holder.enTitle.setText((position + 1) + ". " + getDisplayTitle(transcript, position));
                if (TextUtils.isEmpty(transcript.getSubtitle())) {
                    holder.enBottom.setVisibility(View.GONE);
                } else {
                    holder.enBottom.setVisibility(View.VISIBLE);
                    holder.enSubtitle.setText(transcript.getSubtitle());
                }

                Integer durationMs = getDurationMs(transcript);
                if (durationMs == null || durationMs < 0) {
                    holder.enDuration.setText(transcript.getAudioSize() != null ? AppUtils.formatFileSize(transcript.getAudioSize(), true) : "-");
                } else {
                    holder.enDuration.setText(AudioPlayerActivity.formatTime(durationMs / 1000));
                }
                if (isCurrentlyPlaying(transcript)) {
                    holder.enIndicator.setVisibility(View.VISIBLE);
                    holder.enIndicator.setImageResource(R.drawable.ic_btn_play_grey_white);
                    isPlaying = true;
                } else {
                    isPlaying = false;
                    holder.enIndicator.setVisibility(View.INVISIBLE);
                }
            }
            // The click listener captures this bind's position; it is passed along to schedulePlay
            // and not used there.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTranscriptClicked(transcript, position, 100);
                }
            });
            // Both titles get the bold or regular typeface, whichever layout is visible, so a
            // recycled view keeps no stale style.
            if (isPlaying) {
                holder.faTitle.setTypeface(UserPrefs.getCurrentTypeface(true));
                holder.enTitle.setTypeface(UserPrefs.getCurrentTypeface(true));
            } else {
                holder.faTitle.setTypeface(UserPrefs.getCurrentTypeface(false));
                holder.enTitle.setTypeface(UserPrefs.getCurrentTypeface(false));
            }
            // The lock icon marks locked transcripts of inaccessible series; others get the
            // download icon.
            if (!PremiumSkus.isAccessible(transcriptSeries) && transcript.getLocked()) {
                holder.enDownloadIndicator.setImageResource(R.drawable.ic_lock_grey_white);
                holder.faDownloadIndicator.setImageResource(R.drawable.ic_lock_grey_white);
            } else {
                holder.enDownloadIndicator.setImageResource(R.drawable.ic_download_audio_grey_white);
                holder.faDownloadIndicator.setImageResource(R.drawable.ic_download_audio_grey_white);
            }
            // Rows with local audio hide the indicator and use normal colors; others are grey with
            // the indicator visible.
            if (hasLocalAudio(transcript)) {
                holder.enDownloadIndicator.setVisibility(View.INVISIBLE);
                holder.faDownloadIndicator.setVisibility(View.INVISIBLE);

                holder.enTitle.setTextColor(getResources().getColor(R.color.text_color_second));
                holder.enSubtitle.setTextColor(getResources().getColor(R.color.text_color_fourth));
                holder.faTitle.setTextColor(getResources().getColor(R.color.text_color_second));
                holder.faSubtitle.setTextColor(getResources().getColor(R.color.text_color_fourth));
                holder.faDuration.setTextColor(getResources().getColor(R.color.text_color_fourth));
                holder.enDuration.setTextColor(getResources().getColor(R.color.text_color_fourth));
            } else {
                holder.enDownloadIndicator.setVisibility(View.VISIBLE);
                holder.faDownloadIndicator.setVisibility(View.VISIBLE);

                holder.enTitle.setTextColor(getResources().getColor(R.color.text_color_grey));
                holder.enSubtitle.setTextColor(getResources().getColor(R.color.text_color_grey));

                holder.faTitle.setTextColor(getResources().getColor(R.color.text_color_grey));
                holder.faSubtitle.setTextColor(getResources().getColor(R.color.text_color_grey));
                holder.faDuration.setTextColor(getResources().getColor(R.color.text_color_grey));
                holder.enDuration.setTextColor(getResources().getColor(R.color.text_color_grey));
                // With no audio at all the indicator becomes a warning, replacing the lock or
                // download icon set above.
                if (transcript.getAudioSize() == null) {
                    holder.enDownloadIndicator.setImageResource(R.drawable.ic_warning_grey);
                    holder.faDownloadIndicator.setImageResource(R.drawable.ic_warning_grey);

                }

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the row's layout parameters from its root are not
            // applied against the list.
            return new TranscriptViewHolder(getLayoutInflater().inflate(R.layout.row_podcast_transcript, null));
        }

    }


}
