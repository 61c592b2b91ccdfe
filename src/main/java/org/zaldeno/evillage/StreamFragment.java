/*
 * Lists transcripts in a two-column staggered grid and lets the user archive one by swiping it
 * left. The extraParam argument picks the list: the all-streams title, the archive title, or
 * otherwise a category name. onViewCreated sets up the grid and swipe handling, then startLoad
 * queries the catalog on a background thread and loadItems installs a new adapter on the UI
 * thread. After each load and each swipe, updateEmptyState shows or hides the banner through
 * NotificationUtils.
 */
package org.zaldeno.evillage;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.List;

import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.evillage.adapter.TranscriptAdapter;
import org.zaldeno.hermes.json.model.Transcript;

public class StreamFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;

    /**
     * The cast holds because loadItems is the only place here that sets an adapter. Returns null
     * until the first load finishes.
     */
    private TranscriptAdapter getStreamAdapter() {
        return (TranscriptAdapter) recyclerView.getAdapter();
    }

    /**
     * Without an activity the archive title is an empty string, which matches only an empty
     * extraParam. A missing extraParam makes equalsIgnoreCase return false.
     */
    private boolean isArchiveStream() {
        return getArchiveTitle(getActivity()).equalsIgnoreCase(getArguments().getString("extraParam"));
    }

    /**
     * Starts a new plain thread on each call so the catalog query stays off the UI thread.
     */
    private void startLoad() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadItems();

            }
        }).start();
    }


    /**
     * The all-streams title gives the unflagged transcripts with limit Long.MAX_VALUE, the archive
     * title gives findLatestForSeries, and any other value is passed on as a category. Both title
     * queries get null as their first argument. extraParam must be set, because the first
     * comparison is called on it.
     */
    private List<Transcript> loadTranscripts() {
        String extra = (String) getArguments().get("extraParam");
        if (extra.equalsIgnoreCase(getAllStreamsTitle(getActivity()))) {
            return TranscriptCatalog.findUnflaggedLimited(null, Long.MAX_VALUE);
        } else if (extra.equalsIgnoreCase(getArchiveTitle(getActivity()))) {
            return TranscriptCatalog.findLatestForSeries(null);
        } else {
            return TranscriptCatalog.findByCategory(extra);
        }
    }

    /**
     * isViewReady is checked before the query and again on the UI thread, since the view can be
     * destroyed while the query runs. In that case a late result is dropped.
     */
    private void loadItems() {
        if (!isViewReady()) return;
        final List<Transcript> transcripts = loadTranscripts();
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                if (!isViewReady()) return;
                recyclerView.setAdapter(new TranscriptAdapter(getActivity(), recyclerView, transcripts, isArchiveStream()));
                updateEmptyState();
            }
        });


    }

    /**
     * The banner is shown only when an adapter exists and holds no items, so before the first load
     * it is hidden. The archive tab and the other tabs get different messages, both with the
     * archive icon and no dismiss button.
     */
    private void updateEmptyState() {
        String message = null;
        if (recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() == 0) {
            if (getArchiveTitle(getActivity()).equalsIgnoreCase(getArguments().getString("extraParam"))) {
                message = getString(R.string.swipe_left_to_archive);
            } else {
                message = getString(R.string.all_items_archived_already);
            }
        }

        if (message != null) {
            NotificationUtils.showNotificationWithIcon(getView(), message, false, null, R.drawable.ic_archive_white_x2);
        } else {
            NotificationUtils.hideNotification(getView());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getLayoutInflater().inflate(R.layout.stream_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        // Two spans, vertical.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // Lets the RecyclerView's own size change as items are added or removed.
        recyclerView.setHasFixedSize(false);
        // Turning off change animations stops rows from cross-fading when an item is updated in
        // place.
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // No drag directions, with left or right swipes allowed. The per-row directions are
        // narrowed by getSwipeDirs below.
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            // Drag is disabled, so moves are always refused.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
                // A row must be dragged 40% of its width before the release counts as a swipe.
                return 0.4f;
            }

            // Removes the swiped row and passes the removed transcript to scaleUserFlags with
            // USER_FLAG_ARCHIVED. Locking on the items list makes the removal and the flag update
            // one step for other code that locks the same list. Swiping the last row leaves an
            // empty adapter, so updateEmptyState then shows the message.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                TranscriptAdapter adapter = getStreamAdapter();
                Object item = adapter.items.get(position);
                if (item instanceof Transcript) {
                    synchronized (adapter.items) {

                        TranscriptCatalog.scaleUserFlags(
                                (Transcript) adapter.removeItem(position),
                                Transcript.USER_FLAG_ARCHIVED);
                    }
                    updateEmptyState();
                }
            }

            // Only the cardSelector foreground is handed to the default UI util, so it slides
            // while the rest of the cell stays put and shows the archive label. Exceptions from a
            // cell without these views are printed, so drawing goes on.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                try {
                    View fg = viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.cardSelector);

                    TextView textInfo = (TextView) viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.textSwipeInfoOnBg);
                    textInfo.setVisibility(View.VISIBLE);
                    textInfo.setText(R.string.archive);
                    ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, fg, dX, dY, actionState, isCurrentlyActive);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Same views as onChildDraw, for the pass that draws over the other rows.
            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                try {
                    View fg = viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.cardSelector);
                    TextView textInfo = (TextView) viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.textSwipeInfoOnBg);
                    textInfo.setVisibility(View.VISIBLE);
                    textInfo.setText(R.string.archive);

                    ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, fg, dX, dY, actionState, isCurrentlyActive);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Called when the swipe ends or is cancelled. Resets the foreground's translation and
            // hides the label again.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                try {
                    View fg = viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.cardSelector);
                    ItemTouchHelper.Callback.getDefaultUIUtil().clearView(fg);
                    TextView textInfo = (TextView) viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.textSwipeInfoOnBg);
                    textInfo.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Narrows swipes per row. It returns 0 while the row has no adapter position, such as
            // during a layout change, and for rows that are not Transcripts. Transcript rows can
            // swipe only left, even though the callback allows right as well.
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return 0;
                if (getStreamAdapter().items.get(viewHolder.getAdapterPosition()) instanceof Transcript) {
                    return ItemTouchHelper.LEFT;
                }
                return 0;
            }
        };
        itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);


        // Loading starts after the swipe helper is attached; the adapter arrives later from the
        // background thread.
        startLoad();
    }

    /**
     * Returns an empty string when there is no context, such as after the fragment is detached, so
     * comparisons with it match only an empty value.
     */
    public static String getAllStreamsTitle(Context context) {
        if (context == null) return "";
        return context.getString(R.string.all_streams);
    }

    public static String getArchiveTitle(Context context) {
        if (context == null) return "";
        return context.getString(R.string.archive);
    }


    /**
     * extraParam is written into the bundle from getArguments after setPagerPosition. A null
     * categoryOrEpisode leaves it unset, and loadTranscripts requires it.
     */
    public static org.zaldeno.evillage.StreamFragment newInstance(int position, String categoryOrEpisode) {
        StreamFragment fragment = new StreamFragment();

        setPagerPosition(fragment, position);
        if (categoryOrEpisode != null) {
            fragment.getArguments().putString("extraParam", categoryOrEpisode);
        }
        return fragment;
    }
}
