/*
 * Shows the sub-transcripts of one transcript, passed in the arguments by newInstance, as a
 * single-column list. onViewCreated wires the side margin bars and calls loadSubTranscripts, which
 * fetches on a worker thread. On the UI thread it then shows a retry bar on failure, or installs
 * the adapter and scrolls back to the last reading position found in history. Reading sessions
 * start after loading and on resume, and stop with the first visible row on pause. Double taps on
 * the right margin toggle playback, and on the left they jump back five seconds.
 */
package org.zaldeno.evillage;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.evillage.adapter.TranscriptAdapter2;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.util.TranscriptSessionTracker;
import org.zaldeno.utils.AppUtils;
import org.talroro.play.PlaybackService;

public class SubTranscriptFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set from the arguments in onCreate; it stays null when the fragment has no arguments.
     */
    private Transcript transcript;
    /**
     * Null until fetched, and also null when the fetch returns null. It is written on the worker
     * thread and read on the UI thread.
     */
    private List<SubTranscript> subTranscripts;
    RecyclerView recyclerView;
    /**
     * A row index from history to scroll to once after loading; it is cleared after the scroll.
     */
    private Integer savedPosition = null;

    /**
     * Prefers the first fully visible row and falls back to the first partly visible one, for
     * example when one row is taller than the screen. It can still return NO_POSITION for an empty
     * list. The cast relies on the GridLayoutManager set in onViewCreated.
     */
    private int getFirstVisiblePosition() {
        int firstVisible = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        return firstVisible;
    }

    /**
     * Shows the spinner and fetches on a new thread. On the UI thread it then shows the retry bar
     * when the result is null, or builds the adapter and restores the position. Each retry tap
     * calls this again and starts another thread.
     */
    private void loadSubTranscripts() {
        if (!isViewReady()) return;
        getView().findViewById(R.id.progress_center_fragment_sub).setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    subTranscripts =  SyncClient.getSubTranscripts(transcript,null,null,false,false);
                    if (!isViewReady())
                        return; //discard data
                    runOnUiThread2(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewReady()) return;
                            getView().findViewById(R.id.progress_center_fragment_sub).setVisibility(View.GONE);
                            if (subTranscripts == null) {
                                getView().findViewById(R.id.linRetrySubDownload).setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.linRetrySubDownload).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        getView().findViewById(R.id.linRetrySubDownload).setVisibility(View.GONE);
                                        loadSubTranscripts();

                                    }
                                });
                                return;
                            }
                            // Reads the saved position before the adapter is set, so the check
                            // below sees it.
                            loadProgress();
                            recyclerView.setAdapter(new TranscriptAdapter2(getActivity(), transcript,
                                    subTranscripts, false, false, false, false, false, true, true,
                                    false, false, null, null, false, false, null, false));
                            if (savedPosition != null) {
                                //Load recycler view in invisible and move it to saved position, then show it
                                recyclerView.setVisibility(View.INVISIBLE);
                                // Waits 60 ms on a Handler created on the UI thread. If the view
                                // is gone by then, the list is not shown and savedPosition is
                                // kept.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isViewReady()) {
                                            recyclerView.setVisibility(View.VISIBLE);
                                            if (isViewReady())
                                                recyclerView.scrollToPosition(savedPosition);
                                            savedPosition = null;
                                        }
                                    }

                                }, 60);

                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                            // Reading time starts only after a successful load; onResume restarts
                            // it only when rows exist.
                            TranscriptSessionTracker.startReading(transcript);
                        }
                    });
                } catch (OutOfMemoryError ex) {
                    // Only OutOfMemoryError is caught here. The spinner stays visible and a short
                    // toast is shown.
                    ex.printStackTrace();
                    runOnUiThread2(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.outofmemory, Toast.LENGTH_SHORT).show();
                        }
                    });
                }


            }
        }).start();
    }

    /**
     * Uses the latest READING history for this transcript and takes its progress as an int row
     * index. With no history, savedPosition keeps its current value.
     */
    private void loadProgress() {
        if (transcript == null) return;
        History history = HistoryRepo.findLatestHistory(transcript.getId(), Transcript.class.getSimpleName(), History.WHAT.READING, null);
        if (history != null) {
            savedPosition = history.getProgress().intValue();
        }
    }
    /**
     * Skipped when nothing is loaded or the list is empty. Otherwise the first visible row is
     * passed as the progress.
     */
    private void saveScrollProgress(){
        if (recyclerView == null || recyclerView.getAdapter() == null || transcript == null) return;
        if (subTranscripts == null || subTranscripts.size() == 0) return;
        TranscriptSessionTracker.stopReading(getFirstVisiblePosition(), transcript.getId());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }


    /**
     * Reads the transcript from the "transcript" argument. Without arguments it stays null, which
     * loadProgress and isSameTranscript treat as having no transcript.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.transcript = (Transcript) getArguments().getSerializable("transcript");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.subtranscript_view_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, after super.onPause, so the position is saved each time the
        // fragment leaves the foreground.
        saveScrollProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts reading time on return only when rows were loaded, matching the check in
        // saveScrollProgress.
        if (subTranscripts != null && subTranscripts.size() > 0)
            TranscriptSessionTracker.startReading(transcript);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view_sub_fragment);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        // One listener serves both margin bars, so they share one last-click time. A tap on one
        // bar followed quickly by a tap on the other counts as a double tap on the second.
        DoubleTapClickListener doubleTapClickListener = new DoubleTapClickListener(getActivity(), new DoubleTapClickListener.OnDoubleTapListener() {
            @Override
            public void onDoubleTap(View v) {
                if (!isViewReady()) return;
                switch (v.getId()) {
                    case R.id.linRightSideMarginBar:
                        // Toggles playback only when sub-transcripts are loaded and the
                        // transcript's audio is downloaded.
                        if (subTranscripts != null && AppUtils.hasDownloadedAudio(transcript)) {
                            if (PlaybackService.isPlaying()) {
                                PlaybackService.requestPause(getActivity());
                            } else {
                                PlaybackService.requestPlay(getActivity());
                            }
                        }
                        break;
                    case R.id.linLeftSideMarginBar:
                        if (subTranscripts != null && AppUtils.hasDownloadedAudio(transcript)) {
                            // Jumps back 5000 ms, clamped at 0. For example, position 3200 seeks
                            // to 0 and 12000 seeks to 7000.
                            PlaybackService.seekTo(getActivity(), Math.max(0, PlaybackService.getPosition() - 5000));
                        }
                        break;

                }
            }
        });
        getView().findViewById(R.id.linRightSideMarginBar).setOnClickListener(doubleTapClickListener);
        getView().findViewById(R.id.linLeftSideMarginBar).setOnClickListener(doubleTapClickListener);
        loadSubTranscripts();
    }

    /**
     * Stores the transcript under the "transcript" key that onCreate reads.
     */
    public static org.zaldeno.evillage.SubTranscriptFragment newInstance(Transcript transcript) {
        SubTranscriptFragment fragment = new SubTranscriptFragment();
        Bundle args = new Bundle();
        args.putSerializable("transcript", transcript);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Compares by id, and returns false when either transcript is null.
     */
    public boolean isSameTranscript(Transcript transcript) {
        return this.transcript != null && transcript != null && this.transcript.getId().equals(transcript.getId());
    }


}
