/*
 * Shows one list of transcript series in a RecyclerView. The list is chosen by the Type argument:
 * recent, bookmarked, library, archived or a catalog filter. loadSeries starts a SeriesLoader
 * thread, and its LoadCallback fills the adapter; the loading and endReached flags stop
 * overlapping loads, and binding the last row of a catalog list requests the next page. A popup
 * opened from each cell, and swiping in the archived list, change series flags through
 * FacadeManager, edit the adapter in place and reload sibling fragments of related types. The
 * adapter works out reading progress and time spent for each row and caches each value for 1.5
 * seconds.
 */
package org.zaldeno.evillage;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zaldeno.ebookpal.comp.AutofitGridRecyclerView;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.comp.HistoryStrip;
import org.zaldeno.evillage.comp.TrSeriesCell;
import org.zaldeno.evillage.comp.UserMainLevelCell;
import org.zaldeno.evillage.facade.FacadeListener;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.json.model.UserAccount;
import org.zaldeno.hermes.util.CrashLogger;
import org.zaldeno.hermes.views.ActionPopup;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class SeriesesFragment extends BaseFragment
        implements View.OnClickListener, HistoryStrip.RefreshListener {
    /**
     * Ids of the library's placeholder header and stats rows. Because they are negative,
     * firstRealItemIndex, hasRealSeries and indexOfFirstRealSeries skip them.
     */
    static final Long HEADER_ID = -2L;
    static final Long STAT_ID = -3L;
    /**
     * Created in registerFlagListener, only for the library, archived and recent types; for other
     * types it stays null. It is passed to the FacadeManager calls made here and removed in
     * onDestroy.
     */
    private FacadeListener flagListener;
    /**
     * Set by SeriesLoader each time the library list is loaded. refreshIfLibraryChanged compares
     * it with the repository's last add time.
     */
    long lastUpdateTime = 0;
    /**
     * True from loadSeries until LoadCallback ends. While it is set, loadSeries and reloadSeries
     * return at once.
     */
    boolean loading = false;
    /**
     * Set when a page brings fewer than ten items, or for the recent list. loadSeries does nothing
     * while it is set, and only reloadSeries clears it.
     */
    boolean endReached = false;
    /**
     * Maps a series id to the last computed progress percent. Binding reuses an entry only while
     * it is younger than 1.5 seconds.
     */
    Map<Long, TimedHolder> progressCache = new HashMap<Long, TimedHolder>();
    /**
     * Maps a series id to the time spent, with the same 1.5 second freshness rule. Both maps are
     * emptied by clearCaches on history changes and in onDestroy.
     */
    Map<Long, TimedHolder> timeCache = new HashMap<Long, TimedHolder>();
    private ActionPopup actionMenu;
    private RecyclerView recyclerView;
    /**
     * The cell whose popup or archive button was used last. Menu actions run their adapter edits
     * through its runAfterSlideIn.
     */
    private TrSeriesCell selectedCell;
    /**
     * Created in onViewCreated; it posts the delayed reloads of the flag listeners.
     */
    private Handler handler;
    /**
     * One runnable shared by both listener kinds. Each new event cancels the pending post and
     * posts it again, so a burst of events gives a single reload 800 ms after the last one.
     */
    private Runnable refreshRunnable;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param type
     * @param level
     * @return A new instance of SeriesesFragment.
     */
    public static Fragment newInstance(int pagerPosition, Type type, Level level, SeriesType[] seriesTypes,
            boolean dontRepeat) {
        // Type and level are saved by enum name and read back by getType and getLevelArgument. The
        // series-type array is saved as a serializable. A null argument is simply not stored, so
        // getType then returns null.
        SeriesesFragment fragment = new SeriesesFragment();
        BaseFragment.setPagerPosition(fragment, pagerPosition);
        if (type != null) {
            fragment.getArguments().putSerializable("type", type.name());
        }
        if (level != null) {
            fragment.getArguments().putSerializable("level", level.name());
        }
        if (seriesTypes != null) {
            fragment.getArguments().putSerializable("seriesTypes", seriesTypes);
        }
        return fragment;
    }

    /**
     * True only when this call closed a showing popup.
     */
    @Override
    public boolean isPageActive() {
        return this.dismissOpenPopup();
    }

    /**
     * Returns null until the view and the RecyclerView exist, and after the view is gone, so
     * callers that may run late check it first.
     */
    final SeriesAdapter getSeriesAdapter() {
        if (getView() != null && recyclerView != null) {
            return (SeriesAdapter) recyclerView.getAdapter();
        } else {
            return null;
        }
    }

    /**
     * Any failure while reading the arguments is printed and gives null, which SeriesLoader passes
     * to findFiltered as it is.
     */
    final String getLevelArgument() {
        try {
            return getArguments().getString("level");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void setProgressVisible(boolean visible) {
        super.setProgressVisible(visible);
    }

    /**
     * Same fallback as getLevelArgument: a failure gives null.
     */
    final SeriesType[] getSeriesTypesArgument() {
        try {
            return (SeriesType[]) getArguments().getSerializable("seriesTypes");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows the archive hint once. It runs only while the preference is still true and more than
     * five days (1000*60*60*24*5 ms) have passed since first launch. The preference is set to
     * false before the dialog opens. The dialog's cancel listener opens
     * MyLibraryBooksLeveledActivity with index 1.
     */
    private void maybeShowArchiveHint() {
        if (UserPrefs.getBoolPref("p111", true) && AppUtils.millisSinceFirstLaunch() > 1000L * 60 * 60 * 24 * 5) {
            UserPrefs.setPref("p111", "false");
            DialogHelper.showConfirmDialog(getActivity(), null,
                    getString(R.string.about_archived_cleanup_2) + "\n\n" + getString(R.string.about_archived_cleanup_3),
                    getString(R.string.close), getString(R.string.goto_archive), null,

                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent(getActivity(), MyLibraryBooksLeveledActivity.class);
                            intent.putExtra("index", 1);
                            startActivity(intent);
                        }
                    });
        }
    }

    /**
     * Only catalog types page. The four user lists load whole, so LoadCallback replaces their rows
     * instead of appending, and binding their last row requests nothing.
     */
    final boolean supportsPaging() {
        return !(getType() == Type.ARCHIVED || getType() == Type.BOOKMARKED || getType() == Type.MY_LIBRARY
                || getType() == Type.RECENT);
    }

    /**
     * Called by other fragments through refreshFragmentsOfTypes.
     */
    void refresh() {
        reloadSeries();
    }

    /**
     * Library and archived lists react to the library, archive and library-refreshed flags. The
     * recent list reacts to the recent flag. Other types register no listener.
     */
    private void registerFlagListener() {
        if (getType().equals(Type.MY_LIBRARY) || getType().equals(Type.ARCHIVED)) {
            flagListener = new FacadeListener() {

                @Override
                public void onSeriesStatusChanged(TranscriptSeries series, FacadeManager.Flag flag) {
                    AppLogger.logInfo("onSeriesFlagChanged +" + flag + " " + getType());
                    // The shared runnable is created on the first event. Later events remove its
                    // pending post first, so reloads coalesce.
                    if (refreshRunnable == null) {
                        refreshRunnable = new Runnable() {
                            @Override
                            public void run() {
                                reloadSeries();
                            }
                        };
                    } else {
                        handler.removeCallbacks(refreshRunnable);
                    }

                    handler.postDelayed(refreshRunnable, 800);

                }

                @Override
                public void onGrammarStatusChanged(Grammar grammar, FacadeManager.Flag flag) {
                }

                @Override
                public void onFlagChanged(FacadeManager.Flag flag) {
                    AppLogger.logInfo("flag changed +" + flag + " " + getType());
                }

                @Override
                public boolean isInterestedIn(FacadeManager.Flag flag) {
                    return flag == FacadeManager.Flag.MY_LIBRARY || flag == FacadeManager.Flag.ARCHIVE
                            || flag == FacadeManager.Flag.LIBRARY_REFRESHED;
                }
            };
            FacadeManager.getInstance().addListener(flagListener);
        } else if (getType().equals(Type.RECENT)) {
            flagListener = new FacadeListener() {

                @Override
                public void onSeriesStatusChanged(TranscriptSeries series, FacadeManager.Flag flag) {
                    // Same 800 ms debounce as the library listener.
                    if (refreshRunnable == null) {
                        refreshRunnable = new Runnable() {
                            @Override
                            public void run() {
                                reloadSeries();
                            }
                        };
                    } else {
                        handler.removeCallbacks(refreshRunnable);
                    }

                    handler.postDelayed(refreshRunnable, 800);
                }

                @Override
                public void onGrammarStatusChanged(Grammar grammar, FacadeManager.Flag flag) {
                }

                @Override
                public void onFlagChanged(FacadeManager.Flag flag) {
                }

                @Override
                public boolean isInterestedIn(FacadeManager.Flag flag) {
                    return flag == FacadeManager.Flag.RECENT;
                }
            };
            FacadeManager.getInstance().addListener(flagListener);
        }
    }

    /**
     * Full reload, skipped while a load runs or before the view is ready. endReached must be
     * cleared first because loadSeries refuses to run after paging has ended. Passing true makes
     * LoadCallback clear the adapter before adding rows.
     */
    private void reloadSeries() {
        if (!isViewReady() || loading) {
            return;
        }
        endReached = false;
        loadSeries(true);

    }

    final void onListChanged() {

    }

    /**
     * Swipe handling is attached only in the archived list. A swiped row is removed and the series
     * is passed to archiveSeries.
     */
    private void attachSwipeToArchive() {
        if (getType() != Type.ARCHIVED) {
            return;
        }
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                    RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int pos = viewHolder.getAdapterPosition();
                SeriesAdapter adapter = getSeriesAdapter();
                TranscriptSeries series = null;
                // The removal and the facade call hold the lock on the adapter list, the same lock
                // replaceAll takes.
                synchronized (adapter.items) {
                    series = adapter.removeAt(pos);
                    FacadeManager.getInstance().archiveSeries(series, flagListener);
                }
            }

            @Override
            public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
                // A row counts as swiped once it has moved 40% of its width.
                return 0.4f;
            }

            // The default drawing helper moves only the card foreground, which shows the archive
            // overlay and its label underneath. A failed view lookup is printed, so drawing goes
            // on.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                    int actionState, boolean isCurrentlyActive) {
                try {
                    View foregroundView = viewHolder.itemView.findViewById(R.id.cell)
                            .findViewById(R.id.cardSelector);
                    viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.archiveOverlay)
                            .setVisibility(View.VISIBLE);
                    TextView textInfo = ((TextView) viewHolder.itemView.findViewById(R.id.cell)
                            .findViewById(R.id.textSwipeInfoOnBg));
                    textInfo.setText(getType() == Type.ARCHIVED ? R.string.unarchive_it : R.string.archive);
                    ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY,
                            actionState, isCurrentlyActive);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Rows without an adapter position, such as rows being removed, cannot be swiped. All
            // other rows swipe left only.
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return 0;
                }
                if (!(getSeriesAdapter().items
                        .get(viewHolder.getAdapterPosition()) instanceof TranscriptSeries)) {
                    return 0;
                }
                return ItemTouchHelper.LEFT;
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                    int actionState, boolean isCurrentlyActive) {
                try {
                    View foregroundView = viewHolder.itemView.findViewById(R.id.cell)
                            .findViewById(R.id.cardSelector);
                    viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.archiveOverlay)
                            .setVisibility(View.VISIBLE);
                    TextView textInfo = ((TextView) viewHolder.itemView.findViewById(R.id.cell)
                            .findViewById(R.id.textSwipeInfoOnBg));
                    textInfo.setText(getType() == Type.ARCHIVED ? R.string.unarchive_it : R.string.archive);
                    ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY,
                            actionState, isCurrentlyActive);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // After a swipe ends or is cancelled, resets the foreground offset and hides the
            // overlay again.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                try {
                    View foregroundView = viewHolder.itemView.findViewById(R.id.cell)
                            .findViewById(R.id.cardSelector);
                    ItemTouchHelper.Callback.getDefaultUIUtil().clearView(foregroundView);
                    viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.archiveOverlay)
                            .setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.serieses_fragment_cardstyle, container,
                false);
    }

    /**
     * Removes the flag listener so FacadeManager no longer calls into a destroyed fragment, and
     * drops the cached values.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (flagListener != null) {
            FacadeManager.getInstance().removeListener(flagListener);
        }
        clearCaches();
    }

    @Override
    public void onChanged(long arg0) {
    }

    /**
     * Order matters: the adapter is set before reloadSeries so that getSeriesAdapter is not null
     * when the load starts, and the swipe helper needs the RecyclerView that is found here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler = new Handler();
        actionMenu = new ActionPopup(getActivity(),
                new org.zaldeno.hermes.views.ActionPopup.PopupMenuListener() {
                    @Override
                    public void onItemSelected(Object target, String text, int position) {
                        // The series is read again from the repository by id, and its row is
                        // looked up. If the row is gone, the action is ignored.
                        final TranscriptSeries series = TranscriptSeriesRepository
                                .findById(((TranscriptSeries) target).getId());
                        final int index = indexOfSeries(series);
                        if (index == -1) {
                            return;
                        }

                        // Menu entries are matched by their shown text, so each branch must
                        // compare against the same strings the cell click listener adds.
                        if (text.equals(getString(R.string.archive_and_remove_it))
                                || text.equals(getString(R.string.unarchive_it))) {
                            toggleArchive(series, index);
                        } else if (text.equals(getString(R.string.add_to_bookmarks))
                                || text.equals(getString(R.string.remove_from_bookmarks))) {
                            FacadeManager.getInstance().bookmarkSeries(series, flagListener);

                            if (selectedCell != null) {
                                selectedCell.reloadSeries();
                            }

                            // In the bookmarks list a toggled series leaves the list, so its row
                            // is removed after the cell's slide animation. In other lists the row
                            // is replaced with the re-read series and a toast appears.
                            if (getType() == Type.BOOKMARKED) {
                                Runnable removeRunnable = new Runnable() {

                                    @Override
                                    public void run() {
                                        getSeriesAdapter().removeAt(index);
                                        refreshFragmentsOfTypes(Type.MY_LIBRARY, Type.RECENT);
                                    }
                                };

                                selectedCell.runAfterSlideIn(removeRunnable);
                            } else {
                                Runnable r = new Runnable() {

                                    @Override
                                    public void run() {
                                        TextView toast = (TextView) getView().findViewById(R.id.mytoast);
                                        // The toast checks whether the flags are divisible by the
                                        // bookmark flag.
                                        NotificationUtils.showToast(null, toast,
                                                series.getUserFlags() % TranscriptSeries.USER_FLAG_BOOKMARKED == 0 ? getString(R.string.added_to_bookrmarks)
                                                        : getString(R.string.removed_from_bookmarks),
                                                2000);
                                        getSeriesAdapter().items.set(index, series);
                                        refreshFragmentsOfTypes(Type.BOOKMARKED, Type.RECENT);
                                    }
                                };

                                r.run();
                            }
                        } else if (text.equals(getString(R.string.add_to_my_library))
                                || text.equals(getString(R.string.remove_from_my_library))) {
                            FacadeManager.getInstance().addSeriesToLibrary(series, flagListener);

                            // Same pattern for the library: in the library list the row goes away
                            // after the animation, and in other lists it is updated and a toast
                            // appears.
                            if (getType() == Type.MY_LIBRARY) {
                                Runnable removeRunnable = new Runnable() {

                                    @Override
                                    public void run() {
                                        getSeriesAdapter().removeAt(index);
                                    }
                                };

                                selectedCell.runAfterSlideIn(removeRunnable);
                            } else {

                                Runnable r = new Runnable() {

                                    @Override
                                    public void run() {
                                        TextView toast = (TextView) getView().findViewById(R.id.mytoast);
                                        NotificationUtils.showToast(null, toast,
                                                series.getUserFlags() % TranscriptSeries.USER_FLAG_MY_LIBRARY == 0 ? getString(R.string.added_to_my_lib)
                                                        : getString(R.string.removed_from_my_lib),
                                                2000);
                                        getSeriesAdapter().items.set(index, series);
                                        refreshFragmentsOfTypes(Type.MY_LIBRARY, Type.RECENT);
                                    }
                                };

                                r.run();
                            }
                        } else if (text.equalsIgnoreCase(getString(R.string.reset_history))) {

                            // decide if it should warn or do it directly
                            if (UserPrefs.getBoolPrefRaw("HINT_RESETTING_HISTORY")) {
                                // The warning appears only the first time, because the preference
                                // is cleared before the dialog is shown; dismissing the dialog
                                // deletes the history. Later resets delete at once.
                                UserPrefs.setPref("HINT_RESETTING_HISTORY", "false");
                                DialogHelper.showConfirmDialog(getActivity(), getString(R.string.reset_history),
                                        getString(R.string.hint_rest_hinstory_will_remove_all),
                                        getString(R.string.delete), getString(R.string.cancel),
                                        new DialogInterface.OnDismissListener() {

                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                deleteSeries(series, index);
                                            }
                                        }, null);
                            } else {
                                deleteSeries(series, index);
                            }
                        } else if (text.equalsIgnoreCase(getString(R.string.manage_audio))) {
                            ManageAudioFilesForSeriesActivity.start(getActivity(), series);
                        } else if (text.equalsIgnoreCase(getString(R.string.play_podcast_for_series))) {
                            Intent intent2 = new Intent(getActivity(), PodcastModeActivity.class);
                            intent2.putExtra("transcriptSeries", series);
                            startActivity(intent2);
                        } else if (text.equalsIgnoreCase(getString(R.string.move_to_top))) {
                            // Moving to the top needs the row to be below the first real series in
                            // the library, which comes after the placeholders, or below row 0 in
                            // other lists. Example: placeholders at 0 and 1 give firstRealIndex 2,
                            // so a row at index 3 or more moves to index 2.
                            int firstRealIndex = firstRealItemIndex();
                            if (getType().equals(Type.MY_LIBRARY) && index >= firstRealIndex + 1
                                    || !getType().equals(Type.MY_LIBRARY) && index >= 1) {
                                // The new added-to-library time is saved to the repository before
                                // the row moves in the adapter.
                                series.setAddedToLibDate(System.currentTimeMillis());
                                TranscriptSeriesRepository.update(series);
                                Runnable r = new Runnable() {

                                    @Override
                                    public void run() {
                                        getSeriesAdapter().removeAt(index);
                                        getSeriesAdapter().insertAt(getType() == Type.MY_LIBRARY ? firstRealIndex : 0,
                                                series);
                                    }
                                };
                                selectedCell.runAfterSlideIn(r);
                            }
                        } else if (text.equalsIgnoreCase(getString(R.string.delete_from_history))) {
                            // The series history is closed in the repository first; the row is
                            // removed after the slide animation.
                            HistoryRepo.closeSeriesHistory(series);
                            Runnable r = new Runnable() {

                                @Override
                                public void run() {
                                    getSeriesAdapter().removeAt(index);
                                }
                            };
                            selectedCell.runAfterSlideIn(r);
                        }
                    }
                });

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        attachScrollTracker(this, recyclerView);
        // Touching or scrolling the list closes any open popup. Returning false leaves the touch
        // to the list, so it still scrolls.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                SeriesesFragment.this.dismissOpenPopup();
                return false;
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                SeriesesFragment.this.dismissOpenPopup();
            }
        });

        if (getType() == Type.MY_LIBRARY && recyclerView instanceof AutofitGridRecyclerView) {
            ((AutofitGridRecyclerView) recyclerView).setColumnWidth(-1);
        }

        // The adapter starts empty; reloadSeries below fills it.
        recyclerView.setAdapter(new SeriesAdapter(new ArrayList<TranscriptSeries>()));
        // With change animations off, notifyItemChanged rebinds a row in place without a
        // cross-fade.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        attachSwipeToArchive();
        reloadSeries();
        registerFlagListener();
    }

    /**
     * The empty panel shows when the adapter has no rows, or, for the library, when only
     * placeholder rows (negative ids) are left.
     */
    final void updateEmptyView() {
        if (!isViewReady()) {
            return;
        }
        View linNoItemInHistory = getView().findViewById(R.id.linNoItemInHistory);
        boolean empty = (getSeriesAdapter().getItemCount() == 0)
                || getType() == Type.MY_LIBRARY && !getSeriesAdapter().hasRealSeries();
        if (empty) {
            NotificationUtils.hideNotification(getView());
            linNoItemInHistory.setVisibility(View.VISIBLE);
            TextView textEmpty = (TextView) linNoItemInHistory.findViewById(R.id.textEmpty);
            View updateCatalog = linNoItemInHistory.findViewById(R.id.btnGotoOnlineLibrary);

            int width = AppUtils.getScreenWidth();
            int height = AppUtils.getScreenHeightPixels(getActivity());
            // The illustration shows only on portrait screens of at least 340 by 420 dp.
            if (width >= AppUtils.dpToPx(340) && height >= AppUtils.dpToPx(420) && width < height) {
                getView().findViewById(R.id.imgEmpty).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.imgEmpty).setVisibility(View.GONE);
            }

            // The online-library button is hidden by default and shown only for the library. Its
            // click goes to the activity when the activity is a click listener, otherwise to this
            // fragment.
            updateCatalog.setVisibility(View.GONE);
            switch (getType()) {
                case MY_LIBRARY:
                    textEmpty.setVisibility(View.GONE);
                    updateCatalog.setVisibility(View.VISIBLE);
                    if (getActivity() instanceof View.OnClickListener) {
                        updateCatalog.setOnClickListener((View.OnClickListener) getActivity());
                    } else {
                        updateCatalog.setOnClickListener(this);
                    }
                    textEmpty.setText(R.string.no_item_my_lib);
                    break;
                case BOOKMARKED:
                    textEmpty.setText(R.string.no_item_bookrmaked);
                    textEmpty.setVisibility(View.VISIBLE);
                    break;
                case ARCHIVED:
                    textEmpty.setText(R.string.no_item_in_read);
                    textEmpty.setVisibility(View.VISIBLE);
                    break;
                case RECENT:
                    textEmpty.setText(R.string.no_item_in_history);
                    textEmpty.setVisibility(View.VISIBLE);
                    break;
                default:
                    textEmpty.setText(R.string.all_items_read_already);
                    textEmpty.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            linNoItemInHistory.setVisibility(View.GONE);
        }
    }

    private void clearCaches() {
        progressCache.clear();
        timeCache.clear();
    }

    /**
     * Index of the first row with a positive id, skipping the placeholders. It returns 0 when
     * there is none or the view is not ready. Example: ids -3, -2, 17 give 2.
     */
    private int firstRealItemIndex() {
        if (!isViewReady() || getSeriesAdapter() == null) {
            return 0;
        }
        int res = 0;
        for (TranscriptSeries series : getSeriesAdapter().items) {
            if (series != null && series.getId() > 0) {
                return res;
            }
            res++;
        }
        return 0;
    }

    /**
     * Besides saving the position, reloads when the list is still empty or has no adapter.
     */
    @Override
    public void saveScrollPosition() {
        if (!isViewReady()) {
            return;
        }
        super.saveScrollPosition();

        if (getSeriesAdapter() == null || getSeriesAdapter().getItemCount() == 0) {
            reloadSeries();
        }
    }

    @Override
    public void onPageHidden() {
        if (!isViewReady()) {
            return;
        }
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Only the recent and library lists handle clearing. For recent, confirming closes all history
     * and reloads. For the library, confirming runs addAllSeriesToLibrary on a worker thread,
     * shows a progress dialog when there are more than fifteen rows, then closes the dialog and
     * reloads on the UI thread.
     */
    public void clearAllItems() {
        if (!isViewReady()) {
            return;
        }
        if (getType() == Type.RECENT && getSeriesAdapter() != null) {
            if (getSeriesAdapter().getItemCount() == 0) {
                NotificationUtils.showToast(null, (TextView) getView().findViewById(R.id.mytoast),
                        getString(R.string.history_is_empty), 1500);
            } else {
                DialogHelper.showConfirmDialog(getActivity(), null, getString(R.string.remove_all_recently_items),
                        getString(R.string.delete), getString(R.string.cancel),
                        new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                HistoryRepo.closeAllHistory();
                                reloadSeries();
                            }
                        }, null);
            }
        } else if (getType() == Type.MY_LIBRARY) {
            // The library counts as empty when no row has an id of zero or more, so only
            // placeholders are left.
            int pos = getSeriesAdapter() != null ? getSeriesAdapter().indexOfFirstRealSeries() : -1;
            if (getSeriesAdapter() == null || pos < 0) {
                NotificationUtils.showToast(null, (TextView) getView().findViewById(R.id.mytoast),
                        getString(R.string.mylib_is_empty), 1500);
            } else {
                DialogHelper.showConfirmDialog(getActivity(), null,
                        getString(R.string.ask_remove_all_mylib_items) + "\n\n" + getString(R.string.ask_remove_all_mylib_items_2),
                        getString(R.string.delete), getString(R.string.cancel),
                        new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (getSeriesAdapter().getItemCount() > 15) {
                                    DialogHelper.showProgressDialog(getActivity(), null, getString(R.string.hang_on), false, false, null, null);
                                }
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        FacadeManager.getInstance().addAllSeriesToLibrary(getSeriesAdapter().items, null, handler);
                                        runOnUiThread2(new Runnable() {

                                            @Override
                                            public void run() {
                                                DialogHelper.dismissCurrentDialog(getActivity());
                                                reloadSeries();
                                            }
                                        });

                                    }
                                }).start();
                            }
                        }, null);
            }
        }
    }

    /**
     * Rebuilds the Type from the name saved by newInstance, or returns null when none was saved.
     */
    public Type getType() {

        return getArguments().get("type") != null
                ? Type.valueOf(getArguments().getString("type")) : null;
    }

    /**
     * Reloads the library only when the repository recorded an addition after this list was last
     * loaded.
     */
    public void refreshIfLibraryChanged() {
        if (getType() == Type.MY_LIBRARY && TranscriptSeriesRepository.lastLibAddTime > lastUpdateTime) {
            reloadSeries();
        }
    }

    /**
     * Returns true only when a showing popup was closed; isPageActive passes this result on.
     */
    @Override
    public boolean dismissOpenPopup() {
        if (!isViewReady()) {
            return false;
        }
        if (actionMenu != null && actionMenu.isShowing()) {
            actionMenu.dismiss();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a SeriesLoader thread unless a load is running or paging has ended. loading stays
     * true until LoadCallback clears it. Binding passes false for next-page loads, and
     * reloadSeries passes true.
     */
    private void loadSeries(boolean reset) {
        if (loading || endReached) {
            return;
        }
        loading = true;
        setProgressVisible(true);
        new Thread(new SeriesLoader(this, reset)).start();
    }

    /**
     * Deletes the series history, empties the caches and, when needed, writes a new closed entry.
     * Then it rebinds the row and announces HISTORY_STATUS_CHANGED, so bound cells clear their
     * caches and rebind.
     */
    private void deleteSeries(final TranscriptSeries series, final int index) {
        if (series != null) {
            HistoryRepo.deleteSeriesHistory(series);
        }

        clearCaches();
        // The timestamp is compared with the first-launch preference divided by 1000. When it is
        // not earlier, a closed READING entry with zero progress and zero time for today is saved.
        if (series.getTimeStamp() >= UserPrefs.getLongPrefOrZero("PREFS_FIRST_LAUNCH_TIME_STAMP") / 1000) {
            History history = new History();
            history.setClassName(TranscriptSeries.class.getSimpleName());
            history.setDayId(AppUtils.toLocalDayIndex(System.currentTimeMillis()));
            history.setCreated(System.currentTimeMillis());
            history.setItemId(series.getId());
            history.setProgress(0l);
            history.setStatus("closed");
            history.setTimeSpent(0l);
            history.setWhat(History.WHAT.READING);
            HistoryRepo.saveHistory(history);
        }

        // A negative index skips the row update and the toast; the status change is announced
        // anyway.
        if (index >= 0) {
            getSeriesAdapter().notifyItemChanged(index);
            NotificationUtils.showToast(null, (TextView) getView().findViewById(R.id.mytoast), getString(R.string.deleted),
                    1000);
        }

        FacadeManager.getInstance().notifySeriesStatusChanged(series, FacadeManager.Flag.HISTORY_STATUS_CHANGED, null);
    }

    /**
     * True when the flags are a multiple of flag. Example: flags 15 matches 3 and 5 but not 2. A null
     * series never matches.
     */
    private boolean matchesFlag(TranscriptSeries series, int flag) {
        if (series == null) {
            return false;
        }
        return series.getUserFlags() % flag == 0;
    }

    /**
     * Passes the series to archiveSeries. After the cell's slide animation it shows a toast chosen
     * by whether the flags are divisible by the archive flag, removes the row, reloads the other
     * list (archived when called from the library, library otherwise) and may show the archive
     * hint.
     */
    private void toggleArchive(final TranscriptSeries series, final int index) {
        if (index == -1) {
            return;
        }
        FacadeManager.getInstance().archiveSeries(series, flagListener);

        Runnable archiveRunnable = new Runnable() {

            @Override
            public void run() {
                TextView toast = (TextView) getView().findViewById(R.id.mytoast);
                NotificationUtils.showToast(null, toast,
                        series.getUserFlags() % TranscriptSeries.USER_FLAG_ARCHIVED == 0 ? getString(R.string.archived) : getString(R.string.unarchived),
                        2000);

                getSeriesAdapter().removeAt(index);
                if (getType() == Type.MY_LIBRARY) {
                    refreshFragmentsOfTypes(Type.ARCHIVED);
                } else {
                    refreshFragmentsOfTypes(Type.MY_LIBRARY);
                }
                maybeShowArchiveHint();
            }
        };

        selectedCell.runAfterSlideIn(archiveRunnable);
    }

    /**
     * A second tap on the same series closes its popup. Otherwise an open popup is replaced, and
     * an empty item list shows nothing. The last show argument is true for single-language series.
     */
    private void showActionMenu(View view, TranscriptSeries series, String[] items) {
        if (series == null) {
            return;
        }

        if (actionMenu.isShowingFor(series)) {
            actionMenu.dismiss();
        } else if (!actionMenu.isShowing() || items.length <= 0) {
            if (items.length > 0) {
                actionMenu.show(view, series, items, null, true, !series.getMultiLang());
            }
        } else {
            actionMenu.dismiss();
            actionMenu.show(view, series, items, null, true, !series.getMultiLang());
        }
    }

    /**
     * Reloads each attached SeriesesFragment whose type is listed, but never one of this
     * fragment's own type, whose list the caller has already edited in place. Errors are printed,
     * not thrown.
     */
    public void refreshFragmentsOfTypes(Type... types) {
        try {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (getActivity() instanceof FragmentActivity) {
                List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
                if (fragments != null) {
                    for (Fragment f : fragments) {
                        if (f != null && f instanceof SeriesesFragment) {
                            Type fType = ((SeriesesFragment) f).getType();
                            for (Type type : types) {
                                if (fType == type && type != getType()) {
                                    ((SeriesesFragment) f).refresh();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Linear search by id that returns -1 when the series is absent or there is no adapter. Ids
     * are compared with equals because they are Long objects.
     */
    private int indexOfSeries(TranscriptSeries series) {
        if (getSeriesAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < getSeriesAdapter().getItemCount(); i++) {
            if (getSeriesAdapter().items.get(i).getId().equals(series.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * SINGLE_LANG and both MULTI_LANG types page from the catalog. The two MULTI_LANG types set
     * the multi-language argument of findFiltered in SeriesLoader.
     */
    public enum Type {
        RECENT, BOOKMARKED, MY_LIBRARY, SINGLE_LANG, MULTI_LANG_BOOK, MULTI_LANG_SERIES, ARCHIVED
    }

    public enum Level {
        elementary, intermediate, advanced, original, all
    }

    public enum SeriesType {
        stream, series, book, grammar_book, song, conversation, words, podcast, podcast_hoge, ielts
    }

    /**
     * Holds the rows that the loader callbacks fill. In the library the two placeholder rows come
     * first and get their own view types.
     */
    class SeriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected List<TranscriptSeries> items = new ArrayList<TranscriptSeries>();

        public SeriesAdapter(List<TranscriptSeries> items) {
            this.items = items;
        }

        /**
         * An index out of range returns null and changes nothing.
         */
        public TranscriptSeries removeAt(int index) {
            if (index < 0 || index >= getItemCount()) {
                return null;
            }
            TranscriptSeries res = items.remove(index);
            notifyItemRemoved(index);

            try {
                // Rows from the removed index on are rebound because their click listeners keep
                // their bind position. If that notification throws, the whole list is refreshed.
                notifyItemRangeChanged(index, getItemCount() - index);
            } catch (Throwable t) {
                t.printStackTrace();
                notifyDataSetChanged();
            }

            onListChanged();
            updateEmptyView();
            return res;
        }

        /**
         * Clears and refills while holding the list lock that the swipe handler also takes.
         */
        public void replaceAll(List<TranscriptSeries> items) {
            synchronized (this.items) {
                this.items.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        /**
         * First row whose id is zero or more, or -1 when there are no rows or only placeholders.
         */
        public int indexOfFirstRealSeries() {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getId() != null && items.get(i).getId() >= 0) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Library placeholders get type 3 for the header and 4 for the stats row. Other rows get 1
         * when multi-language and 2 otherwise. onCreateViewHolder maps these types back to
         * layouts.
         */
        @Override
        public int getItemViewType(int position) {
            if (getType() == Type.MY_LIBRARY) {
                if (HEADER_ID.equals(items.get(position).getId())) {
                    return 3;
                }
                if (STAT_ID.equals(items.get(position).getId())) {
                    return 4;
                }
            }
            return items.get(position).getMultiLang() ? 1 : 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Header rows only refresh their history strip when it is stale, and stats rows need
            // no binding.
            if (viewHolder instanceof HistoryStripViewHolder) {
                ((HistoryStripViewHolder) viewHolder).historyStrip.refreshIfStale();
                return;
            }

            if (viewHolder instanceof UserLevelViewHolder) {

                return;
            }

            if (!(viewHolder instanceof SeriesCellViewHolder)
                    && !(viewHolder instanceof OverlaySeriesViewHolder)) {
                return;
            }

            final SeriesCellViewHolder holder = (SeriesCellViewHolder) viewHolder;
            final TranscriptSeries series = items.get(position);
            holder.seriesCell.bind(series, getType() == Type.RECENT || getType() == Type.MY_LIBRARY,
                    false, getType() == Type.ARCHIVED, new View.OnClickListener() {

                        @Override
                        public void onClick(final View view) {
                            // The listener keeps the position from bind time. If rows were removed
                            // since then it can be past the end, so the list is rebound instead.
                            if (position >= items.size()) {
                                notifyDataSetChanged();
                                AppLogger.logInfo("invalid index.");
                                return;
                            }
                            // The flags are read again from the repository so the menu shows the
                            // current state, not the bound copy.
                            TranscriptSeries series = TranscriptSeriesRepository.findById(items.get(position).getId());
                            selectedCell = holder.seriesCell;
                            List<String> items = new ArrayList<String>();
                            // Menu entries depend on the list type, and their text must match the
                            // branches in onItemSelected. In the library, "add to bookmarks"
                            // appears only when the flags are not divisible by the bookmark flag.
                            // In catalog lists each add entry appears only when its flag is
                            // missing.
                            if (getType() == Type.RECENT) {
                                items.add(getString(R.string.delete_from_history));
                                items.add(getString(R.string.manage_audio));
                            } else if (getType() == Type.MY_LIBRARY) {
                                items.add(getString(R.string.move_to_top));
                                items.add(getString(R.string.manage_audio));
                                if (!matchesFlag(series, TranscriptSeries.USER_FLAG_BOOKMARKED)) {
                                    items.add(getString(R.string.add_to_bookmarks));
                                }
                                items.add(getString(R.string.archive_and_remove_it));
                                items.add(getString(R.string.reset_history));
                                items.add(getString(R.string.remove_from_my_library));
                            } else if (getType() == Type.BOOKMARKED) {
                                items.add(getString(R.string.remove_from_bookmarks));
                                items.add(getString(R.string.manage_audio));
                            } else if (getType() == Type.ARCHIVED) {
                                items.add(getString(R.string.unarchive_it));
                                items.add(getString(R.string.manage_audio));
                            } else {
                                if (series.getUserFlags() % TranscriptSeries.USER_FLAG_MY_LIBRARY != 0) {
                                    items.add(getString(R.string.add_to_my_library));
                                }
                                if (series.getUserFlags() % TranscriptSeries.USER_FLAG_ARCHIVED != 0) {
                                    items.add(getString(R.string.archive_and_remove_it));
                                }
                                if (series.getUserFlags() % TranscriptSeries.USER_FLAG_BOOKMARKED != 0) {
                                    items.add(getString(R.string.add_to_bookmarks));
                                }
                                items.add(getString(R.string.manage_audio));
                            }
                            showActionMenu(view, series, items.toArray(new String[]{}));
                        }
                    }, position);

            holder.overlay.setVisibility(View.GONE);
            // Binding the last row of a pageable list requests the next page. loadSeries ignores
            // this while a load runs or after the end.
            if (position == getItemCount() - 1 && supportsPaging()) {
                loadSeries(false);
            }
            if (viewHolder instanceof OverlaySeriesViewHolder) {
                OverlaySeriesViewHolder _holder = (OverlaySeriesViewHolder) viewHolder;
                _holder.bindSeries(series);
                boolean isPodcaster = AppUtils.isPodcastSeries(series);
                boolean originalStuff = AppUtils.isNewOriginalSeries(series);
                boolean isWords = AppUtils.isWordsSeries(series);
                float progress = 0;
                // Progress younger than 1.5 s is taken from the cache. Stream series get -1 and,
                // like zero progress, show no bar.
                TimedHolder th = progressCache.get(series.getId());
                if (th != null && th.isFresh(1500L)) {
                    progress = (Float) th.value;
                } else if (AppUtils.isStreamSeries(series)) {
                    progress = -1;
                } else {

                    // Podcast and original series use playing history, others reading history. The
                    // progress field of that entry is used as the id of the current transcript.
                    final History h = isPodcaster || originalStuff ? HistoryRepo.findLatestHistory(series.getId(),
                            TranscriptSeries.class.getSimpleName(), History.WHAT.PLAYING, null)
                            : HistoryRepo.findLatestHistory(series.getId(),
                                    TranscriptSeries.class.getSimpleName(), History.WHAT.READING, null);
                    if (h != null) {
                        try {
                            Transcript currentT = TranscriptCatalog.findById(h.getProgress());
                            Integer size = series.getTranscriptsCount();
                            if (size != null && size > 0 && currentT != null) {
                                int currentIndex = TranscriptCatalog.indexInSeries(currentT, series);
                                if (currentIndex != -1) {
                                    Integer subSize = currentT.getSubTranscriptsCount();
                                    History history = isPodcaster || originalStuff
                                            ? HistoryRepo.findLatestHistory(currentT.getId(),
                                                    currentT.getClass().getSimpleName(), History.WHAT.PLAYING, null)
                                            : HistoryRepo.findLatestHistory(currentT.getId(),
                                                    currentT.getClass().getSimpleName(), History.WHAT.READING, null);
                                    // For word, podcast, song, conversation, grammar-book, exam
                                    // and the second podcast kind, progress counts steps; all
                                    // other series count time.
                                    if (history != null && (isWords
                                            || isPodcaster || AppUtils.isSongSeries(series) || AppUtils.isConversationSeries(series)
                                            || AppUtils.isGrammarBookSeries(series) || AppUtils.isIeltsSeries(series)
                                            || AppUtils.isPodcastHogeSeries(series))) {
                                        // Calculate progress by step indices from history.
                                        float fakeSteps = isPodcaster || originalStuff || isWords || subSize == 0 || subSize <= 0
                                                ? 1
                                                : Math.min(1,
                                                        (history.getProgress() + 1 + 6) / (float) subSize);

                                        // fakeSteps is the finished share of the current
                                        // transcript. It is 1 for podcast, original or word series
                                        // and when there are no sub-transcripts; otherwise it is
                                        // (step+7)/subSize, at most 1. Example: step 2 of 20 gives
                                        // 9/20 = 0.45, and at index 3 of 10 transcripts progress
                                        // is (3+0.45)*100/10 = 34.5.
                                        progress = (currentIndex + fakeSteps) * 100 / size;
                                        // From 90 on, time spent adds up to one more transcript's
                                        // share, measured against the level's time goal. Podcast
                                        // and original series above 97 count as 100.
                                        if (progress >= 90) {
                                            Long timeGoal = getSeriesTimeGoal(series);
                                            progress += Math.min(1, (float) h.getTimeSpent() / timeGoal) * 100 / size;

                                            if ((isPodcaster || originalStuff) && progress > 97) {
                                                progress = 100;
                                            }
                                        }
                                    } else {
                                        // Calculate progress by time spent.
                                        Long timeGoal = getSeriesTimeGoal(series);
                                        // Finished transcripts plus the share of the time goal
                                        // spent. Example: index 2 of 8 with half the goal spent
                                        // gives (2+0.5)*100/8 = 31.25.
                                        progress = (currentIndex + Math.min(1, (float) h.getTimeSpent() / timeGoal))
                                                * 100 / size;
                                    }
                                    // Only successful results are cached, so a failed or skipped
                                    // computation runs again on the next bind.
                                    progressCache.put(series.getId(), new TimedHolder(progress));
                                }
                            }
                        } catch (Throwable t) {
                            // A failure is reported and logged, and the row still binds with the
                            // progress reached so far.
                            SyncClient.reportException(t);
                            SyncClient.reportSilently("crashed seriesfragment progress procedure: "
                                    + t.getMessage()
                                    + CrashLogger.stackTraceToString(t, true));
                            AppLogger.logInfo("crashed seriesfragment progress fidning procedure");
                            t.printStackTrace();
                        }
                    }
                }
                // The cap keeps the step bonus and the time bonus from passing 100.
                progress = Math.min(100, progress);
                long timeSpent = 0;
                // Time spent is cached like progress. It is summed over playing history for
                // podcast and original series and over reading history for others.
                th = timeCache.get(series.getId());
                if (th != null && th.isFresh(1500L)) {
                    timeSpent = (Long) th.value;
                } else {
                    timeSpent = isPodcaster || originalStuff ? HistoryRepo.seriesTimeSpentFiltered(series, null,
                            History.WHAT.PLAYING, null)
                            : HistoryRepo.seriesTimeSpentFiltered(series, null,
                                    History.WHAT.READING, null);
                    timeCache.put(series.getId(), new TimedHolder(timeSpent));
                }

                // The archive button appears only above 95% progress and more than ten minutes
                // (1000*60*10 ms) spent.
                if (progress > 95 && timeSpent > 1000 * 60 * 10) {
                    _holder.archiveButton.setVisibility(View.VISIBLE);
                } else {
                    _holder.archiveButton.setVisibility(View.GONE);
                }

                _holder.levelView.setText(AppUtils.levelStringRes(series.getLevel()));
                _holder.timeView.setText(AppUtils.formatDurationShort(getActivity(), timeSpent));
                if (timeSpent > 1000) { // if bigger than one second
                    _holder.timeView.setText(AppUtils.formatDurationShort(getActivity(), timeSpent));
                    _holder.timeView.setVisibility(View.VISIBLE);
                    _holder.timeIcon.setVisibility(View.VISIBLE);
                } else {
                    _holder.timeView.setVisibility(View.INVISIBLE);
                    _holder.timeIcon.setVisibility(View.INVISIBLE);
                }

                _holder.titleView.setText(AppUtils.getDisplayTitle(series));
                String author = AppUtils.getDisplayAuthor(series);

                if (TextUtils.isEmpty(author)) {
                    _holder.authorView.setVisibility(View.GONE);
                } else {
                    _holder.authorView.setVisibility(View.VISIBLE);
                    _holder.authorView.setText(author);
                }
                _holder.authorView.setVisibility(View.GONE);

                // Stream series always show an empty bar.
                if (position < items.size() && AppUtils.isStreamSeries(items.get(position))) {
                    _holder.progressBar.setProgress(0);
                } else {
                    _holder.progressBar.setProgress((int) progress);
                }

                // The bar is hidden for stream series and for zero progress.
                if (!AppUtils.isStreamSeries(items.get(position)) && progress != 0) {
                    _holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    _holder.progressBar.setVisibility(View.INVISIBLE);
                }

                // The stats card opens the series screen.
                _holder.statCard.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AppUtils.openSeriesActivity(getActivity(), series);
                    }
                });
            }
        }

        /**
         * In the library every row that is not a placeholder uses the historied layout and an
         * attachable holder that listens for history changes. Other lists use the overlay-mode
         * layout with a plain cell holder, which skips the stats binding. Any other type returns
         * null.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            if (getType() == Type.MY_LIBRARY) {
                if (type == 3) {
                    View row = LayoutInflater.from(getActivity()).inflate(
                            R.layout.row_tr_history_series_header_rounded, recyclerView, false);
                    return new HistoryStripViewHolder(row);
                }
                if (type == 4) {
                    View row = LayoutInflater.from(getActivity())
                            .inflate(R.layout.row_tr_history_series_stat_rounded, recyclerView, false);
                    return new UserLevelViewHolder(row);
                } else {
                    View row = LayoutInflater.from(getActivity()).inflate(
                            R.layout.row_tr_series_cell_historied, recyclerView, false);
                    return new AttachableSeriesViewHolder(row);
                }
            }

            if (type == 1 || type == 2) {
                View row = LayoutInflater.from(getActivity()).inflate(
                        R.layout.row_tr_series_cell_overlay_mode, recyclerView, false);
                return new SeriesCellViewHolder(row);
            }
            return null;
        }

        /**
         * Same test as indexOfFirstRealSeries: true once any row has an id of zero or more.
         */
        public boolean hasRealSeries() {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getId() != null && items.get(i).getId() >= 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Time goal by level: elementary 10, intermediate 25, advanced 35, and any other level 45
         * minutes, all in ms. Example: intermediate single-language gives 1,500,000 * 1.4 =
         * 2,100,000 ms.
         */
        private Long getSeriesTimeGoal(TranscriptSeries series) {
            int timeGoal = 1000 * 60 * 45; // 45 minutes
            switch (series.getLevel()) {
                case "elementary":
                    timeGoal = 1000 * 60 * 10;
                    break;
                case "intermediate":
                    timeGoal = 1000 * 60 * 25;
                    break;
                case "advanced":
                    timeGoal = 1000 * 60 * 35;
                    break;
            }

            if (!series.getMultiLang()) {
                // The compound assignment casts the result back to int.
                timeGoal *= 1.4;
            }
            return Long.valueOf(timeGoal);
        }

        /**
         * Adds rows after the existing ones and notifies only the inserted range, so earlier rows
         * keep their views.
         */
        public void appendAll(List<TranscriptSeries> items) {
            int oldSize = getItemCount();
            this.items.addAll(items);
            if (oldSize >= 0) {
                notifyItemRangeInserted(oldSize, items.size());
            } else {
                notifyDataSetChanged();
            }
        }

        public void insertAt(int index, TranscriptSeries series) {
            items.add(index, series);
            notifyItemInserted(index);
            // Every row is rebound because the insert shifts the positions that click listeners
            // keep.
            notifyItemRangeChanged(0, items.size());
            updateEmptyView();
        }

        private class UserLevelViewHolder extends RecyclerView.ViewHolder {
            protected final UserMainLevelCell levelCell;

            private UserLevelViewHolder(View itemView) {
                super(itemView);

                levelCell = (UserMainLevelCell) itemView.findViewById(R.id.cell);
                // Hints are shown during the first day after first launch, or while the pending
                // level time read and played is under 20 minutes.
                levelCell.setShowHintComponents(AppUtils.millisSinceFirstLaunch() < 1000 * 60 * 60 * 24
                        || UserAccount.computePendingUserLevelTimeReadAndPlayed(getActivity()) < 1000 * 60 * 20);
            }
        }

        private class HistoryStripViewHolder extends RecyclerView.ViewHolder {
            protected final HistoryStrip historyStrip;

            private HistoryStripViewHolder(View itemView) {
                super(itemView);
                historyStrip = (HistoryStrip) itemView.findViewById(R.id.cell);
            }
        }

        private class SeriesCellViewHolder extends RecyclerView.ViewHolder {
            protected final TrSeriesCell seriesCell;
            public View overlay;

            private SeriesCellViewHolder(View itemView) {
                super(itemView);
                seriesCell = (TrSeriesCell) itemView.findViewById(R.id.cell);
                overlay = itemView.findViewById(R.id.overlay);
            }
        }

        /**
         * Adds the stats widgets and an archive button. As a FacadeListener it clears the caches
         * and rebinds its row when a history change concerns the series it shows.
         */
        protected class OverlaySeriesViewHolder extends SeriesCellViewHolder implements FacadeListener, View.OnClickListener {
            protected final TextView levelView;
            protected final TextView titleView;
            protected final TextView authorView;
            protected final TextView timeView;
            protected final View timeIcon;
            protected final RoundCornerProgressBar progressBar;
            protected final View statCard;
            private final View archiveButton;
            protected TranscriptSeries currentSeries;

            protected OverlaySeriesViewHolder(View itemView) {
                super(itemView);
                levelView = (TextView) itemView.findViewById(R.id.textBookLevel);
                titleView = (TextView) itemView.findViewById(R.id.textMyLibBookTitle);
                authorView = (TextView) itemView.findViewById(R.id.textMyLibBookAuthor);
                timeView = (TextView) itemView.findViewById(R.id.textBookTimeSpentReading);
                timeIcon = itemView.findViewById(R.id.imgBookTimeSpentReading);
                progressBar = (RoundCornerProgressBar) itemView.findViewById(R.id.seekArcBookProgress);
                statCard = itemView.findViewById(R.id.cardSelectorStat);
                archiveButton = itemView.findViewById(R.id.btnDoArchiveThisItem);

                archiveButton.setOnClickListener(this);
            }

            /**
             * Records this cell as selected so that toggleArchive animates it.
             */
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btnDoArchiveThisItem) {
                    selectedCell = seriesCell;
                    toggleArchive(currentSeries, indexOfSeries(currentSeries));
                }
            }

            public void bindSeries(TranscriptSeries series) {
                currentSeries = series;
            }

            @Override
            public void onGrammarStatusChanged(Grammar grammar, FacadeManager.Flag flag) {
            }

            @Override
            public void onSeriesStatusChanged(TranscriptSeries series, FacadeManager.Flag flag) {
                if (!isViewReady()) {
                    return;
                }
                if (currentSeries == null || series == null || !currentSeries.getId().equals(series.getId())) {
                    return;
                }
                // A negative position means the holder is not in the adapter, so nothing is
                // rebound.
                int position = getAdapterPosition();
                if (position >= 0) {
                    clearCaches();
                    getSeriesAdapter().notifyItemChanged(position);
                }
            }

            @Override
            public boolean isInterestedIn(FacadeManager.Flag flag) {
                return flag == FacadeManager.Flag.HISTORY_STATUS_CHANGED;
            }

            @Override
            public void onFlagChanged(FacadeManager.Flag flag) {
            }
        }

        /**
         * Registers with FacadeManager only while its view is attached to a window, so detached
         * cells get no events.
         */
        private class AttachableSeriesViewHolder extends OverlaySeriesViewHolder implements View.OnAttachStateChangeListener {
            /**
             * {@code v} has been attached to a window.
             */
            @Override
            public void onViewAttachedToWindow(View v) {
                if (isViewReady()) {
                    FacadeManager.getInstance().addListener(this);
                }
            }

            /**
             * {@code v} has been detached from its window.
             */
            @Override
            public void onViewDetachedFromWindow(View v) {
                FacadeManager.getInstance().removeListener(this);
            }

            private AttachableSeriesViewHolder(View itemView) {
                super(itemView);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    try {
                        // Removing before adding keeps the listener from being registered twice.
                        itemView.removeOnAttachStateChangeListener(this);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    itemView.addOnAttachStateChangeListener(this);
                }
            }
        }
    }
}
