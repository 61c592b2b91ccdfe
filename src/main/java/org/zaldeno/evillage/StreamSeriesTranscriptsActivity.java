/*
 * Shows the transcripts of one series, or of every stream series when none is passed, in a
 * two-column staggered grid, and lets the user swipe a transcript card left to pass it to the
 * catalog with the archived flag. onCreate looks the series up again by id, then either builds the
 * adapter at once from catalog data or first downloads streams on a background thread through
 * fetchSeries; after that it sets up the header and the swipe handler. Every step reads back the
 * intent extras that the static start method writes, and the archive button relaunches this same
 * activity in archive mode. archivedCount, raised by swipes, decides the result code sent back on
 * back press.
 */
package org.zaldeno.evillage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.evillage.adapter.StreamAdapter;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.AppUtils;

public class StreamSeriesTranscriptsActivity extends BaseDrawerActivity implements View.OnClickListener {


    /**
     * Created in onCreate, so setupAdapter, getSeriesAdapter and onActivityResult all rely on
     * onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Null means all stream series are shown; otherwise onCreate replaces it with the repository
     * copy found by id.
     */
    private TranscriptSeries series;
    /**
     * Request code for the archive-mode launch; onActivityResult does not check it, so any
     * RESULT_OK reloads the grid.
     */
    private static final Integer REQUEST_ARCHIVE = 13;
    /**
     * Number of transcripts swiped away on this screen; any value above zero makes back press
     * return RESULT_OK so the caller reloads.
     */
    private int archivedCount = 0;
    private ItemTouchHelper itemTouchHelper;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


    }

    /**
     * Downloads streams for every stream series, not only this.series, on a new thread; on success
     * it builds the adapter on the UI thread, and on failure the retry action calls fetchSeries
     * again, which starts a fresh thread.
     */
    private void fetchSeries() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                setProgressVisible(true);
                TranscriptSeriesRepository.clearStreamIdCache();
                boolean success = SyncClient.downloadSeriesStreams(TranscriptSeriesRepository.findStreamSeries());
                // If the user left during the download, nothing more touches the views.
                if (isFinishing()) {
                    return;
                }
                setProgressVisible(false);
                if(success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupAdapter();
                        }
                    });


                } else {
                    NotificationUtils.showRetry(StreamSeriesTranscriptsActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            fetchSeries();
                        }
                    });
                }
            }
        }).start();


    }

    /**
     * The title is the series display title, or the stream_fa string when all series are shown; on
     * ICE_CREAM_SANDWICH and later, archive mode hides the archive button and shows the archive
     * title instead, while below that version the button is left as inflated.
     */
    private void setupHeader() {
        TextView text = (TextView) findViewById(R.id.textTitle);
        text.setVisibility(View.VISIBLE);
        text.setText(series!=null?AppUtils.getDisplayTitle(series):getString(R.string.stream_fa));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if(!isArchiveRequested(getIntent())) {
                findViewById(R.id.btnArchiveds).setVisibility(View.VISIBLE);
                findViewById(R.id.btnArchiveds).setOnClickListener(this);
                text.setText(series!=null?AppUtils.getDisplayTitle(series):getString(R.string.stream_fa));
            } else {
                findViewById(R.id.btnArchiveds).setVisibility(View.GONE);
                text.setText(R.string.archive);
            }

        }
    }

    /**
     * A null intent or a missing extra both give false.
     */
    private Boolean isArchiveRequested(Intent intent) {
        return intent == null ? false : intent.getBooleanExtra("archivedRequested", false);
    }

    /**
     * Returns null until setupAdapter has run.
     */
    public StreamAdapter getSeriesAdapter() {
        return ((StreamAdapter) recyclerView.getAdapter());
    }

    /**
     * Each call builds a new StreamAdapter from the current intent extras; the first call sets it,
     * later calls swap it with removeAndRecycleExistingViews true so old view holders are not
     * reused by the new adapter.
     */
    protected void setupAdapter() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new StreamAdapter(this
                    , recyclerView
                    , series!=null?series.getId():null
                    , getStreamFlag(getIntent())
                    , isArchiveRequested(getIntent())));
        } else {
            recyclerView.swapAdapter(new StreamAdapter(this
                    , recyclerView
                    , series!=null?series.getId():null
                    , getStreamFlag(getIntent())
                    , isArchiveRequested(getIntent())), true);
        }

    }



    /**
     * Reloads on any RESULT_OK, for example when the archive screen returns after the user swiped
     * items there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            ((StreamAdapter)recyclerView.getAdapter()).reload();
        }
    }

    /**
     * Calls finish directly instead of super, after choosing the result from archivedCount.
     */
    @Override
    public void onBackPressed() {

        setResult(archivedCount>0 ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Opens the same series and stream flag in archive mode, for result, so this list reloads
        // when the user returns.
        if(v.getId() == R.id.btnArchiveds) {
            start(this, series, getStreamFlag(getIntent()), true, REQUEST_ARCHIVE);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stream_series_facade_activity);
        setupDrawer();

        // The extra is only present when start was given a non-null series.
        if(getIntent().hasExtra("transcriptSeries")) {
            series = (TranscriptSeries)getIntent().getSerializableExtra("transcriptSeries");
        }

        if(series!=null) {
            // Looks the series up again by id; if it no longer exists the screen closes before the
            // grid is wired, although the layout and drawer are already set.
            series = TranscriptSeriesRepository.findById(series.getId());
            if (series == null) {
                AppLogger.logInfo("no series");
                finish();
                return;
            }
        }

        // Stats are reported only when a single series is shown.
        if(series!=null) {
            SyncClient.reportStat(this
                    , null
                    , null
                    , null
                    , series
                    , null
                    , null
                    , null);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // Turning off change animations stops item updates from crossfading.
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }



        // This local list hides the field: it holds one element for a given series, or every
        // stream series; an empty list closes the screen.
        List<TranscriptSeries> series = this.series!=null?Collections.singletonList(this.series):TranscriptSeriesRepository.findStreamSeries();
        if(series.size() == 0) {
            AppLogger.logInfo("no stream series! returning.");
            finish();
            return;
        }
        // The ids feed the catalog count that decides between showing local data and downloading
        // first.
        List<Long> seriesIds = new ArrayList<>();
        for(TranscriptSeries s : series) {
            seriesIds.add(s.getId());
        }

        // Nothing cached locally yet: download first, unless only the archive is shown
        if(TranscriptCatalog.countForSeries(seriesIds.toArray(new Long[0]))>0 || isArchiveRequested(getIntent())) {
            setupAdapter();
        } else {
            fetchSeries();
        }


        BookDownloadService.stopServiceIfIdle(this);

        setupHeader();



        // Swiping a transcript card archives it
        ItemTouchHelper.SimpleCallback swipeHandler = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            // Moves only the inner cardSelector view, so the label in textSwipeInfoOnBg stays
            // visible behind it; the label reads unarchive in archive mode, and any failure to
            // find the views is printed and swallowed so drawing goes on.
            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                try {
                    View cardv = viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.cardSelector);
                    TextView info = (TextView) (viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.textSwipeInfoOnBg));
                    info.setVisibility(View.VISIBLE);
                    info.setText(isArchiveRequested(getIntent()) ? R.string.unarchive_it : R.string.archive);
                    ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, cardv, dX, dY, actionState, isCurrentlyActive);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // getSwipeDirs only allows swipes on Transcript items at a real position, so this
                // index refers to a transcript.
                int swipePosition = viewHolder.getAdapterPosition();
                StreamAdapter adapter = getSeriesAdapter();
                if(adapter.items.get(swipePosition) instanceof Transcript) {
                    // Removing from the list and setting the flag both happen while holding the
                    // items list's monitor.
                    synchronized (adapter.items) {
                        Transcript t = (Transcript) adapter.removeItem(swipePosition);
                        TranscriptCatalog.scaleUserFlags(t, Transcript.USER_FLAG_ARCHIVED);
                    }

                    // Only the first archive blinks the button; three swipes blink it once and
                    // leave archivedCount at 3.
                    if(archivedCount == 0) {
                        AppUtils.blinkView(findViewById(R.id.btnArchiveds));
                    }
                    archivedCount++;

                }

            }

            // The callback was built with LEFT and RIGHT, but this narrows it to LEFT for
            // Transcript items and 0 for everything else; NO_POSITION, seen while the layout is
            // changing, returns 0 before items is indexed with -1.
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if(viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return 0;
                }
                if(getSeriesAdapter().items.get(viewHolder.getAdapterPosition()) instanceof Transcript) {
                    return ItemTouchHelper.LEFT;
                }
                return 0;
            }

            @Override
            public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
                // The card must move 40 percent of its width before it counts as swiped.
                return 0.4f;
            }

            // Resets the translation that onChildDraw applied to cardSelector and hides the label
            // again, so recycled cells come back clean.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                try {
                    View cardv = viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.cardSelector);

                    ItemTouchHelper.Callback.getDefaultUIUtil().clearView(cardv);

                    TextView info = (TextView) (viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.textSwipeInfoOnBg));
                    info.setVisibility(View.GONE);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // Same drawing as onChildDrawOver, for the normal draw pass.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                try {
                    View cardv = viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.cardSelector);
                    TextView info = (TextView) (viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.textSwipeInfoOnBg));
                    info.setVisibility(View.VISIBLE);
                    info.setText(isArchiveRequested(getIntent()) ? R.string.unarchive_it : R.string.archive);
                    ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, cardv, dX, dY, actionState, isCurrentlyActive);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Drag directions are 0, so moves never happen; false keeps the list order unchanged.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }
        };
        itemTouchHelper = new ItemTouchHelper(swipeHandler);
        itemTouchHelper.attachToRecyclerView(recyclerView);

    }

    @Override
    protected int getSelectedItemId() {
        return R.drawable.ic_view_stream_grey;
    }

    /**
     * Posts the change to the UI thread so fetchSeries can call it from its worker thread; nothing
     * is posted once the activity is finishing.
     */
    @Override
    protected void setProgressVisible(final boolean visible) {
        if (!isFinishing())
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.progress_center).setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
    }






    /**
     * Falls back to 3 when the extra is absent; unlike isArchiveRequested, this expects a non-null
     * intent.
     */
    protected Integer getStreamFlag(Intent intent) {

        return intent.getIntExtra("streamFlag", 3);
    }

    /**
     * A null series leaves out the transcriptSeries extra, which makes the screen show all stream
     * series; a null returnRequest starts the activity without expecting a result.
     */
    public static void start(Activity context, TranscriptSeries series, int streamFlag, boolean archivedRequested, Integer returnRequest) {

        Intent intent = new Intent(context, StreamSeriesTranscriptsActivity.class);
        if(series!=null) {
            intent.putExtra("transcriptSeries", series);
        }
        intent.putExtra("streamFlag", streamFlag);
        intent.putExtra("archivedRequested", archivedRequested);

        if(returnRequest == null) {
            context.startActivity(intent);
        } else {
            context.startActivityForResult(intent, returnRequest);
        }

    }


}
