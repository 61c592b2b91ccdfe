/*
 * Shows a video transcript's subtitles in a RecyclerView, fetching them on a background thread and
 * layering three lazily created panels (paragraph menu, note panel, grammar panel) over the list.
 * onViewCreated reads the transcript from the arguments and calls loadSubtitles, which flags any
 * earlier loader as cancelled and starts a LoadSubtitlesThread. That thread fetches the subtitles,
 * builds subtitleAdapter, then on the UI thread installs a TranscriptAdapter3 whose row listener
 * opens the panels, each opening hiding the others first. showSubtitleAt highlights the row at a
 * playback time through noteStore, which the fragment shares with the adapter, while onPause and
 * onResume stop and restart reading tracking.
 */
package org.zaldeno.ebookpal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.comp.GrammarPanel;
import org.zaldeno.ebookpal.comp.ParagraphMenu;
import org.zaldeno.ebookpal.comp.TranscriptNotePanel;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.NotificationUtils;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.adapter.ImpException3;
import org.zaldeno.evillage.adapter.SubTranscriptNotes;
import org.zaldeno.evillage.adapter.TranscriptAdapter3;
import org.zaldeno.evillage.comp.TranscriptRowListener;
import org.zaldeno.evillage.video.XMoviePlayerActivity;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.VideoTranscript;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.hermes.util.VideoReadingTracker;
import org.zaldeno.utils.AppUtils;

public class SubtitleFragment extends BaseFragment {

    /**
     * Set in onViewCreated from the "videoTranscript" argument before any load starts; the loader
     * thread, the panels and saveReadingPosition all read it.
     */
    private VideoTranscript transcript;

    private RecyclerView recyclerView;
    private TranscriptNotePanel noteMenu;

    /**
     * The same instance is handed to TranscriptAdapter3 through NoteStoreProvider; its defaultInt
     * holds the highlighted row position, which showSubtitleAt compares and updates.
     */
    private DefaultValues noteStore = new DefaultValues();

    /**
     * Built by the loader thread and passed both to TranscriptAdapter3 and to the note panel;
     * NotifyItemRunnable reloads it after a note changes.
     */
    private SubTranscriptNotes subtitleAdapter;
    /**
     * Written from the loader thread; showSubtitleAt does nothing while it is still null.
     */
    private List<SubTranscript> subtitles;
    /**
     * Only the most recent loader is kept here; earlier ones are just flagged cancelled, not
     * stopped.
     */
    private LoadSubtitlesThread loaderThread;
    /**
     * Becomes true only after a non-empty fetch, so onResume restarts reading tracking only for a
     * loaded transcript.
     */
    private boolean dataLoaded = false;
    private GrammarPanel grammarNoteMenu;
    private ParagraphMenu paragraphMenu;

    /**
     * Prefers the first fully visible row; findFirstCompletelyVisibleItemPosition gives -1 when no
     * row fits entirely on screen, and then the first partly visible row is used. The cast relies
     * on the GridLayoutManager the loader installs.
     */
    private int getFirstVisiblePosition() {
        int firstVisiblePosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == -1) {
            firstVisiblePosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        return firstVisiblePosition;
    }

    /**
     * Single row with id -2 carrying a prompt; it stands in for the real subtitles when the
     * fragment isn't in single mode.
     */
    private List<SubTranscript> createPlaceholderList() {
        List<SubTranscript> transcripts = new ArrayList<>();
        SubTranscript tr = new SubTranscript();
        tr.setId(-2L);
        tr.setEn("Click PLAY to view subtitle here...");
        transcripts.add(tr);
        return transcripts;
    }


    /**
     * Does something only when hosted by XMoviePlayerActivity, asking it to dismiss its own panel
     * before this fragment opens one.
     */
    private void notifyPlayerActivity() {
        if (getActivity() != null && getActivity() instanceof XMoviePlayerActivity) {
            ((XMoviePlayerActivity) getActivity()).dismissPanel();
        }
    }

    /**
     * Checked before and after background work so nothing touches views after the activity
     * finishes or the fragment's view is destroyed.
     */
    private boolean isFragmentGone() {
        return getActivity() == null || getActivity().isFinishing() || getView() == null;
    }

    /**
     * Handed to the note panel as its completion callback: reloads subtitleAdapter off the UI
     * thread, then redraws only the row at the captured position.
     */
    class NotifyItemRunnable implements Runnable {
        int position;

        public NotifyItemRunnable(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            if (isFragmentGone()) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // reload runs on this worker thread; the fragment may be torn down meanwhile,
                    // hence the second check just below.
                    subtitleAdapter.reload();
                    if (isFragmentGone()) {
                        return;
                    }
                    runOnUiThread2(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // loadSubtitles sets the adapter to null while a new load runs, so
                                // the row refresh is skipped in that window.
                                if (recyclerView == null || recyclerView.getAdapter() == null) {
                                    return;
                                }
                                recyclerView.getAdapter().notifyItemChanged(position);
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Created on first use inside the activity's linParamMenuContainer. "Add note" hides this
     * menu, the player's panel, notifications and the grammar panel, then opens the note panel for
     * the menu's subtitle and row; "copy" puts the trimmed, cleaned-up English text on the
     * clipboard and shows the copied hint for 1500 ms.
     */
    public ParagraphMenu getParagraphMenu() {
        if (paragraphMenu == null) {
            paragraphMenu = ParagraphMenu.create(getActivity(), R.id.linParamMenuContainer, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.linAddNote:
                                    // Records the bookmark hint preference as "false" once the
                                    // user adds a note from this menu.
                                    UserPrefs.setPref("PREFS_HINT_ADD_BOOKMARK_FOR_BOOK2", "false");
                                    getParagraphMenu().hide(true, true);
                                    notifyPlayerActivity();
                                    NotificationUtils.hideNotification(getView());
                                    getGrammarNoteMenu().hide(false, true);
                                    // The row position is read from the menu now and captured in
                                    // the runnable, so the later refresh targets the row the menu
                                    // was opened on.
                                    getNoteMenu().bind(null, transcript, getParagraphMenu().getSubTranscript(), subtitleAdapter, new NotifyItemRunnable(getParagraphMenu().getPosition()));
                                    break;
                                case R.id.linCopyEnText:
                                    if (AppUtils.copyToClipboard(getActivity(), paragraphMenu.getSubTranscript().getEnCleanedUp().trim())) {
                                        NotificationUtils.showToast(getView().findViewById(R.id.linHintLoopStatus), (TextView) getView().findViewById(R.id.textHintLoopStatus), getString(R.string.copied), 1500);
                                    }
                                    break;
                            }
                        }
                    },
                    true);
        }
        return paragraphMenu;
    }

    /**
     * Only hides all three panels on the UI thread; the subtitle list itself is not reloaded here.
     */
    public void refreshSubtitles() {
        if (!isFragmentGone()) {
            runOnUiThread2(new Runnable() {
                @Override
                public void run() {
                    getParagraphMenu().hide(true, true);
                    getNoteMenu().hide(true, true, true);
                    getGrammarNoteMenu().hide(true, true);
                }
            });
        }
    }

    /**
     * Mode 0 from the arguments means single mode: the adapter then gets the real subtitles
     * instead of the placeholder row.
     */
    protected boolean isSingleMode() {
        return getArguments().getInt("mode") == 0;
    }

    /**
     * Fetch-and-install sequence for one load; network work runs on this thread and all view work
     * is posted to the UI thread.
     */
    class LoadSubtitlesThread extends Thread {
        /**
         * Set by loadSubtitles when a newer loader starts; it is checked once, right after the
         * fetch, so a thread already past that point still completes.
         */
        public boolean cancelled = false;

        @Override
        public void run() {
            try {
                System.gc();
                // A locked transcript without video access stops here with the progress hidden,
                // leaving the list empty and dataLoaded false.
                if (transcript.getLocked() && (PremiumSkus.hasAccessToVideo(transcript.getVideoSeries()) == false)) {
                    setProgressVisible(false);
                    return;
                }
                setProgressVisible(true);
                // Blocking fetch on this worker thread.
                subtitles = SyncClient.getSubTranscripts(null, null, transcript, false, false);
                if (cancelled || isFragmentGone()) return;
                // Null or empty result shows the retry fragment, whose action runs loadSubtitles
                // again from scratch.
                if (subtitles == null || subtitles.size() <= 0) {
                    setProgressVisible(false);
                    NotificationUtils.showRetryFragment(SubtitleFragment.this, new Runnable() {
                        @Override
                        public void run() {
                            loadSubtitles();
                        }
                    });
                    return;
                }

                // Adapter creation, the stat report, dataLoaded and reading tracking all happen
                // before the list is installed on the UI thread.
                subtitleAdapter = SubTranscriptNotes.create(null, transcript, subtitles);
                SyncClient.reportStat(getActivity(), null, null, null, null, null, transcript, null);
                dataLoaded = true;
                VideoReadingTracker.startReading(transcript);

                runOnUiThread2(new Runnable() {
                    @Override
                    public void run() {
                        if (transcript == null) {
                            Toast.makeText(getActivity(), R.string.error_series_not_downloaded_yet, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The provider returns the live noteStore, so the adapter sees every later
                        // change to the highlighted position; in non-single mode the list shows
                        // only the placeholder row.
                        TranscriptAdapter3 adapter = new TranscriptAdapter3(getActivity(), new NoteStoreProvider() {
                            @Override
                            public DefaultValues getNoteStore() {
                                return noteStore;
                            }
                        }, transcript, isSingleMode() ? subtitles : createPlaceholderList(), false, false, false, false, false, false, isSingleMode(), false, new TranscriptRowListener() {


                            // Of the callbacks below, only scroll-to-top, paragraph menu, note and
                            // grammar note do anything; the rest are empty or return false, 0,
                            // null or an empty array.
                            @Override
                            public void onAutoScrollChanged(boolean autoScroll) {
                            }

                            @Override
                            public TranscriptEntry getCurrentPlayingEntry() {
                                return null;
                            }

                            @Override
                            public void onScrollToTopClicked() {
                                recyclerView.scrollToPosition(0);
                            }

                            @Override
                            public void onPlayerSettingsClicked() {

                            }

                            @Override
                            public void onParagraphMenuRequested(SubTranscript entry, int position) {
                                // Order matters: the player's panel, notifications and the other
                                // two panels are cleared before the paragraph menu is bound to
                                // this row.
                                notifyPlayerActivity();
                                NotificationUtils.hideNotification(getView());
                                getGrammarNoteMenu().hide(false, true);
                                getNoteMenu().hide(true, false, true);
                                getParagraphMenu().bind(entry, null, position);
                            }

                            @Override
                            public boolean isSinglePlayActive() {
                                return false;
                            }

                            @Override
                            public void onNextChapterClicked(Transcript transcript) {

                            }

                            @Override
                            public void onPlayFromRow(SubTranscript entry) {

                            }

                            @Override
                            public void onGrammarClicked(SubTranscript entry, String grammarIdentifier, String grammarTitle) {

                            }

                            @Override
                            public void onRowWordClicked(String word, int position) {

                            }

                            @Override
                            public void onChapterStep(int offset) {

                            }

                            @Override
                            public int getReadingProgressPercent() {
                                return 0;
                            }

                            @Override
                            public Transcript getTranscriptAt(int position) {
                                return null;
                            }

                            @Override
                            public int[] getChapterIndexAndCount() {
                                // An empty array rather than null, so callers get a non-null
                                // value.
                                return new int[0];
                            }

                            @Override
                            public Integer getPlayingRowPosition() {
                                return null;
                            }

                            @Override
                            public void onSeekRequested(Transcript transcript, float seconds) {

                            }

                            @Override
                            public void onRowLongClicked(View view, SubTranscript entry, int position) {

                            }

                            @Override
                            public void onRecordClicked(SubTranscript entry, View view) {

                            }

                            @Override
                            public void onGrammarViewClicked(View view, String grammarIdentifier, String grammarTitle) {

                            }

                            @Override
                            public void onPlayRowClicked(SubTranscript s, boolean single) {

                            }

                            @Override
                            public void onNoteClicked(SubTranscript s, int position) {
                                // Unlike the paragraph path, notifications are hidden from the
                                // root view here.
                                NotificationUtils.hideNotification(getView().getRootView());
                                notifyPlayerActivity();
                                getGrammarNoteMenu().hide(false, true);
                                getParagraphMenu().hide(false, true);
                                getNoteMenu().bind(null, transcript, s, subtitleAdapter, new NotifyItemRunnable(position));
                            }


                            @Override
                            public void onGrammarNoteClicked(SubTranscript entry, int position) {
                                NotificationUtils.hideNotification(getView().getRootView());
                                notifyPlayerActivity();
                                getNoteMenu().hide(true, false, true);
                                getParagraphMenu().hide(false, true);
                                // The grammar panel is shown with the row's own note.
                                getGrammarNoteMenu().display(entry, entry.getNote(), null);

                            }
                        }, subtitleAdapter, true, false, false);

                        // With no adapter attached, a one-column GridLayoutManager is set first,
                        // which getFirstVisiblePosition casts to. Otherwise swapAdapter replaces
                        // the adapter and, with true, discards the existing row views.
                        if (recyclerView.getAdapter() == null) {
                            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
                            recyclerView.setAdapter(adapter);
                        } else {
                            recyclerView.swapAdapter(adapter, true);
                        }

                        // A pool size of zero for view types 2, 3, 4, 7 and 8 means rows of those
                        // types are always created fresh rather than reused.
                        recyclerView.getRecycledViewPool().setMaxRecycledViews(3, 0);
                        recyclerView.getRecycledViewPool().setMaxRecycledViews(2, 0);
                        recyclerView.getRecycledViewPool().setMaxRecycledViews(4, 0);
                        recyclerView.getRecycledViewPool().setMaxRecycledViews(7, 0);
                        recyclerView.getRecycledViewPool().setMaxRecycledViews(8, 0);

                        setProgressVisible(false);
                        if (isFragmentGone()) return;
                        runOnUiThread2(new Runnable() {
                            @Override
                            public void run() {


                            }
                        });
                    }
                });
            } catch (Exception e1) {
                // Any failure in the sequence is printed, reported wrapped in ImpException3, and
                // followed by a retry toast on the UI thread.
                e1.printStackTrace();
                SyncClient.reportException(new ImpException3("asyncloader failed", e1));
                runOnUiThread2(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.error_occured_retry, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }


    /**
     * Touches views, so it must run on the UI thread. It resets dataLoaded, hides notifications
     * and the retry fragment, empties the list, flags the previous loader cancelled and starts a
     * new one; any throwable is reported and shown as a toast.
     */
    public void loadSubtitles() {
        try {
            dataLoaded = false;
            NotificationUtils.hideNotification(getView().getRootView());
            NotificationUtils.hideRetryFragment(this);
            recyclerView.setAdapter(null);
            if (loaderThread != null) {
                loaderThread.cancelled = true;
            }
            loaderThread = new LoadSubtitlesThread();
            loaderThread.start();
        } catch (Throwable t) {
            SyncClient.reportException(t);
            t.printStackTrace();
            Toast.makeText(getActivity(), R.string.error_retry_again, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops reading tracking with the first visible row and the transcript id. With no adapter
     * attached, e.g. while a load is running or after a failed one, nothing is recorded;
     * throwables are only printed.
     */
    public void saveReadingPosition() {
        try {

            if (recyclerView.getAdapter() == null) {
                return;

            } else {
                VideoReadingTracker.stopReading(getFirstVisiblePosition(), transcript.getId());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Only inflates the layout; views are looked up and loading starts in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_transcript_subs_tab_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the position on every pause; onResume restarts tracking only if data was loaded.
        saveReadingPosition();
    }

    /**
     * Reading is restarted only after a successful load. onPause stops it through
     * saveReadingPosition().
     */
    @Override
    public void onResume() {
        super.onResume();
        if (dataLoaded) {
            VideoReadingTracker.startReading(transcript);
        }
    }

    /**
     * The transcript is read from the arguments before loadSubtitles because the loader thread
     * uses it immediately.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        transcript = (VideoTranscript) getArguments().getSerializable("videoTranscript");
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);

        loadSubtitles();
    }

    /**
     * Tries, in order, to dismiss the note menu, then hide the paragraph menu, note panel and
     * grammar panel, returning true at the first call that reports true, so one call closes at
     * most one layer.
     */
    @Override
    public boolean isPageActive() {
        if (getNoteMenu().dismissMenu()) {
            return true;
        }
        if (getParagraphMenu().hide(true, true)) {
            return true;
        }
        if (getNoteMenu().hide(true, true, true))
            return true;
        if (getGrammarNoteMenu().hide(true, true)) {
            return true;
        }
        return false;
    }

    /**
     * Created on first use inside the activity's linGrammarNoteContainer; later calls return the
     * same panel.
     */
    public GrammarPanel getGrammarNoteMenu() {
        if (grammarNoteMenu == null) {
            grammarNoteMenu = GrammarPanel.create(getActivity(), R.id.linGrammarNoteContainer);
        }
        return grammarNoteMenu;
    }

    /**
     * Created on first use inside the activity's linNoteContainer; later calls return the same
     * panel.
     */
    public TranscriptNotePanel getNoteMenu() {
        if (noteMenu == null) {
            noteMenu = TranscriptNotePanel.create(getActivity(), R.id.linNoteContainer);
        }
        return noteMenu;
    }

    /**
     * Highlights and scrolls to the row playing at positionMillis (the playback position in ms), looked up
     * among the adapter's rows. The highlighted row's position is kept in noteStore.
     */
    public void showSubtitleAt(int positionMillis) {
        // Ignores playback updates until a load has installed an adapter and the subtitles are
        // known.
        if (!isViewReady() || subtitles == null || recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }
        // The lookup runs over the adapter's items, which in non-single mode is the single
        // placeholder row.
        int position = AppUtils.findSubTranscriptIndexAtTime(((TranscriptAdapter3) recyclerView.getAdapter()).getItems(), positionMillis);
        // Skips when no row matches the time or the matching row is already highlighted, avoiding
        // repeated redraws and scrolls.
        if (position == -1 || position == noteStore.defaultInt) {
            return;
        }
        // E.g. previous 3, new 5: defaultInt becomes 5, rows 3 and 5 are redrawn and the list
        // scrolls to 5; a negative previous value skips the first redraw.
        int previous = noteStore.defaultInt;
        noteStore.defaultInt = position;
        if (previous >= 0)
            recyclerView.getAdapter().notifyItemChanged(previous);
        recyclerView.getAdapter().notifyItemChanged(position);
        recyclerView.smoothScrollToPosition(position);
    }


    /**
     * Lets the adapter fetch the fragment's noteStore when it needs it rather than holding a copy.
     */
    public interface NoteStoreProvider {
        DefaultValues getNoteStore();
    }

    /**
     * The mode is stored with putSerializable and read back through getInt in isSingleMode; 0
     * selects single mode.
     */
    public static Fragment newInstance(VideoTranscript transcript, int mode) {
        Fragment f = new SubtitleFragment();
        Bundle args = new Bundle();
        args.putSerializable("videoTranscript", transcript);
        args.putSerializable("mode", mode);
        f.setArguments(args);
        return f;
    }
}
