/*
 * Shows one video series as a scrolling list: a header row with the cover, titles, info and
 * rating, followed by that series' transcripts. The "archivedItems" argument decides whether the
 * transcripts shown are archived or live. onViewCreated looks the series up by "videoSeriesId",
 * wires the RecyclerView and calls reload, which clears the adapter and starts loadTranscripts on
 * a background thread. That thread queries the catalog, inserts a placeholder at index 0 for the
 * header, and hands the list to the adapter on the UI thread. When a live series has no
 * transcripts at all, syncSeries fetches them through SyncClient and reloads on success, or offers
 * a retry.
 */
package org.zaldeno.evillage;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.dal.catalog.VideoSeriesCatalog;
import org.zaldeno.ebookpal.dal.catalog.VideoTranscriptCatalog;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.evillage.comp.VideoTranscriptCell;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.json.model.VideoSeries;
import org.zaldeno.hermes.json.model.VideoTranscript;
import org.zaldeno.hermes.views.ActionPopup;
import org.zaldeno.utils.AppUtils;

public class VideoSeriesFragment extends BaseFragment {
    private VideoSeries series;
    /**
     * Set after a successful sync so that loadTranscripts does not start another sync when the
     * series still returns nothing; it is only ever set to true, so after one success no further
     * automatic sync happens in this fragment instance.
     */
    private boolean seriesAdded = false;
    private RecyclerView recyclerView;

    // popup menu
    private ActionPopup popup;


    /**
     * Shows the empty-state panel with a message chosen by archive mode, or hides the panel when
     * the list has transcripts.
     */
    private void updateEmptyView() {
        // we cant reach this if adapter is not issued
        if (getTranscriptAdapter() == null)
            return;

        // The threshold is 1, not 0, because after a load the header placeholder at index 0 counts
        // as an item, so one item means the header alone.
        if (getTranscriptAdapter().getItemCount() <= 1) {
            getView().findViewById(R.id.linNoItemInHistory).setVisibility(View.VISIBLE);
            TextView txt = (TextView) getView().findViewById(R.id.linNoItemInHistory).findViewById(R.id.textEmpty);
            if (isArchived())
                txt.setText(R.string.archived_movies_appear_here);
            else
                txt.setText(R.string.all_items_archived_already);
        } else
            getView().findViewById(R.id.linNoItemInHistory).setVisibility(View.GONE);
    }

    /**
     * Position 0 renders the series header from the fragment's series field, and every other
     * position renders the VideoTranscript at that index. The list must therefore carry a
     * placeholder at index 0 so that row positions line up with list indexes.
     */
    class SeriesTranscriptAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected final List<VideoTranscript> items = new ArrayList<>();



        public SeriesTranscriptAdapter(List<VideoTranscript> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        public void setItems(List<VideoTranscript> items) {
            // Locks the list while swapping its contents, then triggers a full rebind.
            synchronized (this.items) {
                this.items.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        public void clearItems() {
           // Notifies only when something was removed, so clearing an already empty list causes no
           // rebind.
           if(this.items.size()>0) {
               this.items.clear();
               notifyDataSetChanged();
           }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SeriesHeaderViewHolder){
              SeriesHeaderViewHolder headerViewHolder = (SeriesHeaderViewHolder) holder;
                // The header ignores items.get(0) and reads the fragment's series field, so the
                // contents of the placeholder never matter.
                GlideImages.loadImage(VideoSeriesFragment.this, ServerUrls.getThemeImageUrl(series.getCoverName()
                        ), headerViewHolder.coverImage);
                headerViewHolder.infoText.setText(series.getFacadeFaInfo());
                headerViewHolder.titleFaText.setText(series.getTitleFa());
                headerViewHolder.titleText.setText(series.getTitle());
                // Top padding is 60% of the screen height, e.g. 1080 px on a 1800 px screen, which
                // pushes the header content down.
                headerViewHolder.rootLayout.setPadding(AppUtils.dpToPx(5.0F),
                        (int)(AppUtils.getScreenHeight()*0.6F),
                        AppUtils.dpToPx(5.0F),
                        AppUtils.dpToPx(5.0F));

                // The rate is truncated to an int for the progress bar, so 3.7 shows as 3.
                Double rate = VideoSeriesCatalog.calcVideoSeriesRate(series);
                headerViewHolder.ratingBar.setProgress(rate.intValue());

            }

            else if(holder instanceof SeriesTranscriptViewHolder){
                SeriesTranscriptViewHolder transcriptViewHolder = (SeriesTranscriptViewHolder) holder;

                // The position maps directly onto items because index 0 holds the header
                // placeholder.
                VideoTranscript transcript = items.get(position);
                transcriptViewHolder.cell.bind(transcript,VideoSeriesFragment.this.getView());


            }

        }



        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // View types come from getItemViewType: 0 is the header layout and 1 is the transcript
            // row; any other value returns null.
            switch (viewType) {
                case 0:
                    return new SeriesHeaderViewHolder(LayoutInflater.from(getActivity())
                                .inflate(R.layout.row_video_series_header, recyclerView, false));
                case 1:
                    return new SeriesTranscriptViewHolder(LayoutInflater.from(getActivity())
                            .inflate(R.layout.row_video_transcript, recyclerView, false));
            }

            return null;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the first position is a header; every other position is a transcript row.
            return position == 0 ? 0:1;
        }

        private class SeriesHeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleText;
            private final TextView titleFaText;
            private final TextView infoText;
            private final ImageView coverImage;
            private final RatingBar ratingBar;
            private final View rootLayout;

            private SeriesHeaderViewHolder(View itemView) {
                super(itemView);

               rootLayout = itemView.findViewById(R.id.linRootForHeader);
                titleText = (TextView) itemView.findViewById(R.id.textSeriesTitle);
                titleFaText = (TextView) itemView.findViewById(R.id.textSeriesTitleFa);
                infoText = (TextView) itemView.findViewById(R.id.textInfo);
                coverImage = (ImageView) itemView.findViewById(R.id.imgSeriesCover);
                ratingBar = (RatingBar) itemView.findViewById(R.id.rate);

            }
        }

        private class SeriesTranscriptViewHolder extends RecyclerView.ViewHolder {
            private final VideoTranscriptCell cell;

            private SeriesTranscriptViewHolder(View itemView) {
                super(itemView);

                cell = (VideoTranscriptCell) itemView.findViewById(R.id.cell);
                View overLayout = itemView.findViewById(R.id.overlay);
            }
        }
    }


    /**
     * Returns null before the view exists or before onViewCreated assigns recyclerView; the
     * UI-thread callbacks check this so they skip work after the view is gone.
     */
    private SeriesTranscriptAdapter getTranscriptAdapter() {
        if (getView() == null || recyclerView==null)
            return null;
        return ((SeriesTranscriptAdapter) recyclerView.getAdapter());
    }

    /**
     * The query runs on a new thread so catalog access stays off the UI thread, and the results
     * are posted back with runOnUiThread2.
     */
    private void loadTranscripts() {
        setProgressVisible(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // USER_FLAG_ARCHIVED (2) is the one the swipe handler in the transcript list marks as the
                // archive bit. The archived view passes it first and the live view passes it
                // second.
                final List<VideoTranscript> items;
if(isArchived())
                items = VideoTranscriptCatalog.findForSeries(series, VideoTranscript.USER_FLAG_ARCHIVED, null
                        );
else
                items = VideoTranscriptCatalog.findForSeries(series, null
                        , VideoTranscript.USER_FLAG_ARCHIVED);

                // A sync is triggered only for the live view of a series not yet synced here, and
                // only when an unfiltered query also finds nothing; a series whose transcripts are
                // all archived is not re-synced.
                if (items.size() == 0 && !isArchived() & !seriesAdded) {

                    // check if they're archived
                    if (VideoTranscriptCatalog.findForSeries(series, null, null)
                            .size() == 0) {

                        // series not added?

                        setProgressVisible(false);
                        // syncSeries runs on this same background thread and posts its own reload
                        // on success, so this load ends here.
                        syncSeries();
                        return;
                    }
                }

                // The placeholder keeps position 0 free for the header row; this relies on the
                // catalog returning a list that accepts insertion.
                items.add(0, new VideoTranscript());


                runOnUiThread2(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been destroyed while the query ran.
                        if (getTranscriptAdapter()==null)
                            return;
                        getTranscriptAdapter().setItems(items);
                        setProgressVisible(false);
                        updateEmptyView();
                    }
                });
            }
        }).start();


    }

    /**
     * Requires an adapter already set on recyclerView; onViewCreated installs one before its first
     * call.
     */
    private void reload(){

if(getView()==null)
    return;

        if (getActivity()==null)
            return;

        // Clearing first removes the old rows while the new query runs.
        getTranscriptAdapter().clearItems();

        loadTranscripts();
    }

    /**
     * Downloads transcripts for this single series. SyncClient is called synchronously here, so
     * callers run this off the UI thread: either the loadTranscripts worker or the retry thread.
     */
    private void syncSeries(){

        if(!isViewReady())
            return;

        setProgressVisible(true);
        List<VideoSeries> list = new ArrayList<>();
        list.add(series);
        // x is true on success.
        boolean x = SyncClient.syncVideoTranscriptsForSeries(list,null);
        setProgressVisible(false);

        // On success, reload is posted to the UI thread because it touches the adapter.
        if(x){
            seriesAdded = true;
            // try loading
            runOnUiThread2(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
        }

        else {
            // On failure a retry screen is shown, and its action starts a new thread so the
            // blocking sync call stays off the UI thread.
            NotificationUtils.showRetryFragment(this, new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            syncSeries();
                        }
                    }).start();
                }
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.video_series_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // newInstance stores the id with putSerializable. The series must be loaded before any row
        // is bound, because the header reads it.
        Long seriesId = getArguments().getLong("videoSeriesId");

        series = VideoSeriesCatalog.findSeriesById(seriesId);

        super.onViewCreated(view, savedInstanceState);


        // The listener only checks whether the selected transcript is still in the adapter.
        // findPosition scans items linearly, compares ids with equals, and returns -1 when the
        // transcript is absent or the view is gone.
        popup = new ActionPopup(getActivity(), new ActionPopup.PopupMenuListener() {

            @Override
            public void onItemSelected(Object rel, String key, int index) {
                VideoTranscript transcript = VideoTranscriptCatalog.findById(((TranscriptSeries) rel).getId());
                if (findPosition(transcript) == -1)
                    return; // its removed
            }

            private int findPosition(VideoTranscript book) {
                if (getTranscriptAdapter()==null)
                    return -1;


                for (int i = 0; i < getTranscriptAdapter().getItemCount(); i++) {
                    if (getTranscriptAdapter().items.get(i).getId().
                            equals(book.getId()))
                        return i;
                }
                return -1;
            }
        });


        recyclerView = (RecyclerView)getView().
                findViewById(R.id.recycler_view);


        // Fades a color overlay over the activity's theme background as the list scrolls, and
        // keeps the toolbar hidden.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
                FrameLayout layout = (FrameLayout) getActivity().findViewById(R.id.linBackgroundThemeForSongInner);

                int scrollY = recyclerView.computeVerticalScrollOffset();

                ViewGroup header = (ViewGroup) getActivity().findViewById(R.id.toolbar);

                if(layout!=null){
                    // This cast depends on the GridLayoutManager set further down in this method.
                    int firstVisibleItemPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                                int tune = 255;

                                if (firstVisibleItemPosition == 0){
                                    // While the header row is visible, alpha grows with scroll
                                    // distance relative to two thirds of the screen height:
                                    // scrollY 400 on a 1800 px screen gives 400*255/1200 = 85.
                                    // Once the header row has scrolled off, tune stays 255.
                                    tune = scrollY * 255 / (AppUtils.getScreenHeight() * 2 / 3);
                                    header.setVisibility(View.GONE);
                                }
                                else{
                                    header.setVisibility(View.GONE);
                                }

                    // Alpha is capped at 200 and written as two hex digits: 85 becomes "55", 5
                    // becomes "5" and then "05", and 255 becomes "c8".
                    String finalTune = String.valueOf(Integer.toHexString(((tune > 200) ? 200 : tune)));
                                if (finalTune.length() == 1)
                                    finalTune = "0" + finalTune;
                    // A negative tune turns into an eight-digit hex string, which falls back to
                    // 200, "c8".
                    if (finalTune.length() > 2)
                        finalTune = Integer.toHexString(200);


                    // Integer.toHexString drops leading zeros, so an opaque ARGB color gives eight
                    // digits whose first two are its alpha. Those two are stripped and replaced by
                    // finalTune to form #AARRGGBB.
                    String currentColor = Integer.toHexString(
                                            ContextCompat.getColor(getActivity(),
                                            R.color.bg_menu_movies)
                                    );


                                if(currentColor.length()==8)
                                    currentColor = currentColor.substring(2);
                        String total = "#"+finalTune+currentColor;
                        layout.setForeground(new ColorDrawable(Color.parseColor(total)));

                }}
        });

        // Any touch on the list closes an open popup. Returning false lets the list still scroll
        // and deliver the touch to its rows.
        recyclerView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                dismissOpenPopup();

                return false;
            }
        });

        // A single-column vertical grid, so the layout behaves like a plain list.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 1,GridLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(manager);

        // The adapter starts empty and must be set before reload, which calls clearItems on it.
        recyclerView.setAdapter(new SeriesTranscriptAdapter(new ArrayList<>()));

        reload();

        // Hides the activity toolbar; the scroll listener also keeps it hidden.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);

    }

    /**
     * Read on every call, including from the loader thread; newInstance always sets this value.
     */
    private boolean isArchived() {
        return getArguments().getBoolean("archivedItems");
    }

    /**
     * Returns true only when a popup was showing and got dismissed; isPageActive passes this
     * result on.
     */
    @Override
    public boolean dismissOpenPopup() {

        // dismiss a pending popup
        if (popup!=null && popup.isShowing()) {

            popup.dismiss();
            return true;
        }
        return false;
    }

    /**
     * When the adapter already holds rows nothing is reloaded; otherwise the list is reloaded.
     */
    @Override
    public void saveScrollPosition() {

        if (getView()==null)
            return;
        if (getTranscriptAdapter()!=null && getTranscriptAdapter().getItemCount()!=0) {
            if (getTranscriptAdapter()==null || getTranscriptAdapter().getItemCount()==0) {


                // Waits 200 ms, then reloads on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        runOnUiThread2(new Runnable() {
                            @Override
                            public void run() {
                                reload();
                            }
                        });
                    }
                }).start();
            }
            return;
        }
        reload();
    }

    /**
     * Stores the series id and the archive mode as arguments. getArguments() is used right after
     * setPagerPosition, so that call must leave a Bundle in place.
     */
    public static Fragment newInstance(int position, Long seriesId, boolean archivedBook) {

        VideoSeriesFragment bookListFragment = new VideoSeriesFragment();
        BaseFragment.setPagerPosition(bookListFragment, position);
        bookListFragment.getArguments().putSerializable("videoSeriesId", seriesId);
        bookListFragment.getArguments().putBoolean("archivedItems", archivedBook);
        return bookListFragment;
    }

    @Override
    public boolean isPageActive() {
        return dismissOpenPopup();
    }
}
