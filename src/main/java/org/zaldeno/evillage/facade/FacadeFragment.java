/*
 * Shows a vertical list of strips of transcript series for one of two content types, chosen by the
 * "contentType" argument. loadStrips runs buildStrips on a worker thread, which reads
 * TranscriptSeriesRepository and the synced config to build titled strips. It then switches to the
 * UI thread, adds fixed rows at the top and copies the result into the strips field that
 * StripAdapter reads. StripAdapter turns each strip into a row; content rows hold a nested
 * horizontal RecyclerView fed by SeriesCellAdapter or GroupCellAdapter. A loading flag stops loads
 * from overlapping, and scrolling, touching or pausing closes any open action popup.
 */
package org.zaldeno.evillage.facade;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.DashboardActivityClassic;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.SeriesesFragment;
import org.zaldeno.evillage.adapter.ImpException3;
import org.zaldeno.evillage.comp.BooksBar;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.evillage.comp.SeriesGroupCell;
import org.zaldeno.evillage.comp.TrSeriesCell;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SonCampaign;
import org.zaldeno.hermes.json.model.SonPromoteApp;
import org.zaldeno.hermes.json.model.SonSkuPrices;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;

public class FacadeFragment extends FacadeListenerBase implements BooksBar.BookClickListener, SeriesCellHelper.FacadeListener {

    /**
     * Compared with the "contentType" argument. buildStrips treats any other value as the series
     * page, so SERIES_CONTENT_TYPE is never tested by value in this class.
     */
    public static int BOOKS_CONTENT_TYPE = 12;
    public static int SERIES_CONTENT_TYPE = 14;
    /**
     * Content strips from the most recent successful load, without the purchase strip and without
     * the rows added on the UI thread. They are handed to the books bar, and onBookClick finds a
     * row again by matching a clicked code against strip titles.
     */
    private List<FacadeStrip> loadedStrips = new ArrayList<>();

    /**
     * Set in onCreateView and never cleared here. buildStrips gives a strip its description text
     * only once this is true; before that it passes null, and binding then hides the description
     * view.
     */
    private boolean viewCreated = false;

    /**
     * Grammar and flag callbacks from FacadeManager are accepted but have no effect on this page.
     */
    @Override
    public void onGrammarStatusChanged(Grammar grammar, FacadeManager.Flag flag) {

    }

    @Override
    public void onFlagChanged(FacadeManager.Flag flag) {

    }

    /**
     * Set when loadStrips starts and cleared when its worker or UI step finishes or bails out.
     * While it is true, reloadBooksAndSeries, loadStripsWhenVisible and loadStrips itself return
     * at once. onViewCreated clears it, so a load begun for an earlier view cannot block loading
     * for a new one.
     */
    private boolean loading = false;

    /**
     * Finds the first purchase strip (isPurchase) in the shown list and removes it through the
     * adapter, so the row animates out. It does nothing if the view is not ready, no load has
     * filled strips yet, or no purchase strip is present.
     */
    private void removeHintStrip() {
        if (!isViewReady() || strips == null) return;
        int remIndex = -1;
        for (int i = 0; i < strips.size(); i++) {
            FacadeStrip strip = strips.get(i);
            if (strip.isPurchase) {
                remIndex = i;
                break;
            }
        }
        // A value of -1 means the loop found no purchase strip, so nothing is removed.
        if (remIndex != -1) {
            ((StripAdapter) rv.getAdapter()).removeStripAt(remIndex);
        }
    }

    /**
     * Runs on the worker thread started by loadStrips and returns a new list; it never touches the
     * shared strips field. Base strips are added in a fixed order. Campaign and promotion strips
     * are then inserted at indexes taken from the config, and the purchase strip is inserted last
     * at index 0. Because of that order, later inserts shift the positions of earlier ones.
     */
    private List<FacadeStrip> buildStrips() {

        List<FacadeStrip> strips = new ArrayList<>();


        // Books page: level strips, then optional free, featured, promoted-app and purchase
        // strips.
        if (getContentType() == BOOKS_CONTENT_TYPE) {

            List<TranscriptSeries> freeSerieses = null;
            SonCampaign freeCampaign = null;

            // The free campaign is read only when the user owns no premium SKU. Otherwise
            // freeSerieses stays null and the free strip is skipped further down.
            if (PremiumSkus.getOwnedSkus().size() == 0) {
                freeCampaign = SyncClient.ConfigHolder.getConfig().getFreeSerieses();
                freeSerieses = freeCampaign != null ? TranscriptSeriesRepository.findByIds(freeCampaign.getIdsAsArray()) : null;
            }

            SonCampaign featuredCampaign = SyncClient.ConfigHolder.getConfig().getFeaturedSerieses();
            List<TranscriptSeries> featuredSerieses = featuredCampaign != null ? TranscriptSeriesRepository.findByIds(featuredCampaign.getIdsAsArray()) : null;

            // The three level queries pass true as the third argument, while the two single-lang
            // queries and the "original" query pass false. The fourth argument picks the level
            // string, and every query is limited to the book type.
            List<TranscriptSeries> elementarySerieses = TranscriptSeriesRepository.findFiltered(Long.MAX_VALUE, Long.MAX_VALUE, true, "elementary", new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.book}, 1);
            List<TranscriptSeries> intermediateSerieses = TranscriptSeriesRepository.findFiltered(Long.MAX_VALUE, Long.MAX_VALUE, true, "intermediate", new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.book}, 1);
            List<TranscriptSeries> advancedSerieses = TranscriptSeriesRepository.findFiltered(Long.MAX_VALUE, Long.MAX_VALUE, true, "advanced", new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.book}, 1);

            List<TranscriptSeries> intermediateSeriesesSingleLang = TranscriptSeriesRepository.findFiltered(Long.MAX_VALUE, Long.MAX_VALUE, false, "intermediate", new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.book}, 1);
            List<TranscriptSeries> advancedSeriesesSingleLang = TranscriptSeriesRepository.findFiltered(Long.MAX_VALUE, Long.MAX_VALUE, false, "advanced", new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.book}, 1);

            List<TranscriptSeries> originalSerieses = TranscriptSeriesRepository.findFiltered(Long.MAX_VALUE, Long.MAX_VALUE, false, "original", new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.book}, 1);

            // Every level strip is added even when its query returns an empty list. In
            // StripAdapter an empty strip gets the default card view type 3.
            FacadeStrip elementaryFree = new FacadeStrip(getString(R.string.level_elementary_fa_books), viewCreated ? getString(R.string.elementary_books_here) : null, R.drawable.btn_round_rect_multi_books, R.color.text_color, R.color.series_color_elementary_multi, elementarySerieses);
            strips.add(elementaryFree);

            FacadeStrip intermediateFree = new FacadeStrip(getString(R.string.level_intermediate_fa_books), viewCreated ? getString(R.string.intermediate_books_here) : null, R.drawable.btn_round_rect_multi_books, R.color.text_color, R.color.series_color_intermediate_multi, intermediateSerieses);
            strips.add(intermediateFree);

            FacadeStrip master = new FacadeStrip(getString(R.string.level_advanced_fa_books), viewCreated ? getString(R.string.advanced_books_here) : null, R.drawable.btn_round_rect_multi_books, R.color.text_color, R.color.series_color_advanced_multi, advancedSerieses);
            strips.add(master);

            FacadeStrip intermediateSingleLang = new FacadeStrip(getString(R.string.level_intermediate_fa_books_single_lang), viewCreated ? getString(R.string.single_intermediate_books_here) : null, R.drawable.btn_round_rect_single_books, R.color.text_color, R.color.series_color_intermediate_single, intermediateSeriesesSingleLang);
            strips.add(intermediateSingleLang);

            FacadeStrip masterSingleLang = new FacadeStrip(getString(R.string.level_advanced_fa_books_single_lang), viewCreated ? getString(R.string.single_advanced_books_here) : null, R.drawable.btn_round_rect_single_books, R.color.text_color, R.color.series_color_advanced_single, advancedSeriesesSingleLang);
            strips.add(masterSingleLang);

            FacadeStrip originalSingleLang = new FacadeStrip(getString(R.string.level_advanced_fa_books_single_lang_original), viewCreated ? getString(R.string.original_books_here) : null, R.drawable.btn_round_rect_single_books, R.color.text_color, R.color.series_color_original_single, originalSerieses);
            strips.add(originalSingleLang);

            // The insertion index is clamped to the current size. With the six level strips
            // present, a display index of 10 becomes min(10, 6) = 6 and appends at the end, while
            // an index of 2 places the strip between the second and third level strips.
            if (freeSerieses != null && freeSerieses.size() > 0 && freeCampaign != null) {
                strips.add(
                        Math.min(freeCampaign.getDisplayLocationIndex(), strips.size()),
                        new FacadeStrip(
                                freeCampaign.getTitle(),
                                freeCampaign.getDescription(),
                                R.drawable.btn_round_rect_new_books, R.color.text_color, R.color.series_color_featured_serieses, freeSerieses)
                );
            }

            // featuredSerieses is non-null only when featuredCampaign was non-null, so no separate
            // campaign check is needed. This insert runs after the free one, so a featured strip
            // with the same or a lower index ends up above the free strip.
            if (featuredSerieses != null && featuredSerieses.size() > 0) {
                strips.add(
                        Math.min(featuredCampaign.getDisplayLocationIndex(), strips.size()),
                        new FacadeStrip(featuredCampaign.getTitle(), featuredCampaign.getDescription(), R.drawable.btn_round_rect_new_books, R.color.text_color, R.color.series_color_featured_serieses, featuredSerieses)
                );
            }

            SonPromoteApp promoteApp = SyncClient.ConfigHolder.getConfig().getPromoteApp();

            // The promotion strip is added only when the config names an app and that package is
            // not installed on this device. Its position is clamped the same way as the campaign
            // strips.
            if (promoteApp != null) {
                if (!AppUtils.isPackageInstalled(
                        getActivity(),
                        promoteApp.getPackageName()
                )) {
                    strips.add(
                            Math.min(promoteApp.getDisplayLocationIndex(), strips.size()),
                            new FacadeStrip(promoteApp)
                    );
                }
            }

            SonSkuPrices sonSkuPrices = SyncClient.ConfigHolder.getConfig().getSonSkuPrices();
            // Requires a price config with the facade flag set and no owned SKU. Index 0 puts the
            // purchase strip above every other built strip, but loadStrips later adds its own rows
            // above it. loadStrips also keeps it out of loadedStrips.
            if (sonSkuPrices != null && sonSkuPrices.getShowInFacade() && PremiumSkus.getOwnedSkus().size() == 0) {
                strips.add(0,
                        new FacadeStrip(
                                R.color.text_color_light, R.color.bg_purchase_with_off_strip_color, true)
                );
            }

        } else {

            // Series page: each list is one type-filtered query with no third or fourth filter.
            List<TranscriptSeries> serieses = TranscriptSeriesRepository.findFiltered(Long.MAX_VALUE, Long.MAX_VALUE, null, null, new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.series}, 1);
            List<TranscriptSeries> convSerieses = TranscriptSeriesRepository.findFiltered(Long.MAX_VALUE, Long.MAX_VALUE, null, null, new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.conversation}, 1);

            List<TranscriptSeries> wordsSeries = TranscriptSeriesRepository.findFiltered(Long.MAX_VALUE, Long.MAX_VALUE, null, null, new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.words}, 1);
            List<TranscriptSeries> ieltsSerieses = TranscriptSeriesRepository.findFiltered(Long.MAX_VALUE, Long.MAX_VALUE, null, null, new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.ielts}, 1);
            List<TranscriptSeries> streamSerieses = TranscriptSeriesRepository.findFiltered(Long.MAX_VALUE, Long.MAX_VALUE, null, null, new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.stream}, 1);


            List<TranscriptSeries> podcastSeries = TranscriptSeriesRepository.findFiltered(Long.MAX_VALUE, Long.MAX_VALUE, null, null, new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.podcast}, 1);
            List<TranscriptSeries> podcastHogeSeries = TranscriptSeriesRepository.findFiltered(Long.MAX_VALUE, Long.MAX_VALUE, null, null, new SeriesesFragment.SeriesType[]{SeriesesFragment.SeriesType.podcast_hoge}, 1);


            // The multilang series strip is built in every case but added only outside Google Play
            // builds.
            FacadeStrip seriesStrip = new FacadeStrip(getString(R.string.multilang_serieses), viewCreated ? getString(R.string.serieses_here) : null,
                    R.drawable.btn_round_rect_multi_serieses, R.color.text_color, R.color.series_color_serieses_multi, serieses);
            if (!AppUtils.isGooglePlayBuild()) {
                strips.add(seriesStrip);
            }


            // The conversation list is rebuilt in place and keeps the query's order among the
            // entries it keeps. Long.equals matches only another Long of the same value, so
            // getId() must return a Long for either test to pass.
            if (AppUtils.isGooglePlayBuild()) {
                // keep only the conversation series with ids 201 and 173
                List<TranscriptSeries> convSerieses2 = new ArrayList<>();
                for (TranscriptSeries tr : convSerieses) {
                    if (tr.getId().equals(201l)
                            ||
                            tr.getId().equals(173l)) {
                        convSerieses2.add(tr);
                    }
                }
                convSerieses.clear();
                for (TranscriptSeries tr : convSerieses2) {
                    convSerieses.add(tr);
                }
            }

            // Always added, even if empty. In that case it falls through to the default card view
            // type in StripAdapter.
            FacadeStrip conversationStrip = new FacadeStrip(getString(R.string.level_conversations), viewCreated ? getString(R.string.level_conversations_here) : null,
                    R.drawable.btn_round_rect_multi_serieses, R.color.text_color, R.color.series_color_serieses_multi, convSerieses);
            strips.add(conversationStrip);

            String wordsCaption = getString(R.string.level_words_books);
            // Words, podcast and podcast_hoge strips all need a non-empty list and a build other
            // than Google Play. The ielts strip only needs a non-empty list.
            if (wordsSeries.size() > 0 && !AppUtils.isGooglePlayBuild()) {
                FacadeStrip wordsStrip = new FacadeStrip(wordsCaption, viewCreated ? getString(R.string.level_words_books_here) : null,
                        R.drawable.btn_round_rect_multi_serieses, R.color.text_color, R.color.series_color_serieses_multi, wordsSeries);
                strips.add(wordsStrip);
            }

            // The stream strip is added without a size check, so an empty stream list still yields
            // a row.
            FacadeStrip streamStrip = new FacadeStrip(getString(R.string.stream_fa), viewCreated ? getString(R.string.stream_here) : null, R.drawable.btn_round_rect_multi_serieses, R.color.text_color, R.color.series_color_serieses_multi,
                    streamSerieses
            );
            strips.add(streamStrip);

            if (ieltsSerieses.size() > 0) {
                FacadeStrip ieltsStrip = new FacadeStrip(getString(R.string.ielts_toefl), viewCreated ? getString(R.string.ielts_toefl_here) : null, R.drawable.btn_round_rect_multi_serieses, R.color.text_color, R.color.series_color_serieses_multi, ieltsSerieses);
                strips.add(ieltsStrip);
            }

            if (podcastSeries.size() > 0 && !AppUtils.isGooglePlayBuild()) {
                FacadeStrip podcastStrip = new FacadeStrip(getString(R.string.level_podcast_books), viewCreated ? getString(R.string.level_podcast_books_here) : null, R.drawable.btn_round_rect_multi_serieses, R.color.text_color, R.color.series_color_serieses_multi, podcastSeries);
                strips.add(podcastStrip);
            }

            if (podcastHogeSeries != null && podcastHogeSeries.size() > 0 && !AppUtils.isGooglePlayBuild()) {
                FacadeStrip podcastHogeStrip = new FacadeStrip(getString(R.string.level_podcast_books_hoge), viewCreated ? getString(R.string.level_podcast_books_hoge_here) : null, R.drawable.btn_round_rect_multi_serieses, R.color.text_color, R.color.series_color_serieses_multi, podcastHogeSeries);
                strips.add(podcastHogeStrip);
            }

        }

        return strips;

    }

    /**
     * Scrolls the outer list back to its first row when the page is hidden, so the page reopens at
     * the top.
     */
    @Override
    public void onPageHidden() {
        if (!isViewReady()) return;
        rv.smoothScrollToPosition(0);
    }

    /**
     * Public reload entry. It acts only after a first load has installed the adapter and while no
     * load is running, so it never performs the first load itself. It passes true to loadStrips,
     * which adds the 50 ms pause in the worker.
     */
    public void reloadBooksAndSeries() {
        if (!isViewReady()) return;
        if (loading) {
            return;
        }
        if (rv == null ||
                rv.getAdapter() == null
        ) {
            return;
        }
        AppLogger.logInfo("reloading for books and serieses...");
        this.loadStrips(true);
    }

    /**
     * Reads the value stored by newInstance. It needs the arguments bundle to be set, as
     * newInstance does.
     */
    protected int getContentType() {
        return getArguments().getInt("contentType");
    }

    /**
     * contentType is stored under "contentType". With isLazyLoad true, onViewCreated skips loading and
     * the first load waits for setUserVisibleHint(true).
     */
    public static Fragment newInstance(int pagerPosition, int contentType, boolean isLazyLoad) {
        FacadeFragment fragment = new FacadeFragment();
        Bundle args = new Bundle();
        args.putBoolean("lazyLoad", isLazyLoad);
        args.putInt("contentType", contentType);
        fragment.setArguments(args);
        BaseFragment.setPagerPosition(fragment, pagerPosition);
        return fragment;
    }

    /**
     * Adapter for the outer list. It keeps no copy of its data and reads the fragment's strips
     * field directly, so any change to that list must be followed by a notify call, as
     * removeStripAt and loadStrips do.
     */
    class StripAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Adapter for the horizontal row of series cells inside one content strip. It reads the
         * strip's own series list directly.
         */
        class SeriesCellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

            private class SeriesCellHolder extends RecyclerView.ViewHolder {
                private final TrSeriesCell cell;
                public View overlay;

                private SeriesCellHolder(View itemView) {
                    super(itemView);
                    this.cell = itemView.findViewById(R.id.cell);
                    overlay = itemView.findViewById(R.id.overlay);
                }
            }

            /**
             * The empty list is replaced in the constructor. getItemCount returns 0 if the given
             * list is null.
             */
            protected List<TranscriptSeries> series = new ArrayList<>();

            public SeriesCellAdapter(List<TranscriptSeries> series) {
                this.series = series;
            }

            @Override
            public int getItemCount() {
                return series == null ? 0 : series.size();
            }

            @Override
            public int getItemViewType(int position) {
                TranscriptSeries ts = series.get(position);
                if (AppUtils.isStreamSeries(ts) || AppUtils.isAnyPodcastSeries(ts)) {
                    return 2;
                }
                if (AppUtils.isSeries(ts)) {
                    return 3;
                }
                return 1;
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (viewType == 1) {
                    View cellView = inflater.inflate(R.layout.row_tr_series_cell_overlay_mode_sized_book_no_card, parent, false);
                    return new SeriesCellHolder(cellView);
                }
                if (viewType == 2) {
                    View cellView = inflater.inflate(R.layout.row_tr_stream_series_cell_overlay_mode_sized_book_strip, parent, false);
                    return new SeriesCellHolder(cellView);
                }
                if (viewType == 3) {
                    View cellView = inflater.inflate(R.layout.row_tr_series_cell_overlay_mode_sized_book_no_card, parent, false);
                    return new SeriesCellHolder(cellView);
                }
                return null;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof SeriesCellHolder) {
                    SeriesCellHolder seriesCellHolder = (SeriesCellHolder) holder;
                    // SeriesCellHelper receives the whole list along with this item and its
                    // position, and it reports back to this fragment as its FacadeListener.
                    TranscriptSeries transcriptSeries = series.get(position);
                    seriesCellHolder.cell.bind(
                            transcriptSeries,
                            false,
                            true,
                            false,
                            new SeriesCellHelper(getActivity(),
                                    series,
                                    transcriptSeries,
                                    position,
                                    FacadeFragment.this,
                                    seriesCellHolder.cell
                            ),
                            position
                    );
                    // The overlay is hidden on every bind, so each cell bound here shows no
                    // overlay, whatever the layout's default is.
                    seriesCellHolder.overlay.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Adapter for strips that carry groups instead of series. It has a single view type 0 and
         * uses the sized group layout.
         */
        class GroupCellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

            private class GroupCellHolder extends RecyclerView.ViewHolder {
                private final SeriesGroupCell cell;

                private GroupCellHolder(View itemView) {
                    super(itemView);
                    this.cell = itemView.findViewById(R.id.cell);
                }
            }

            protected List<SeriesGroup> groups = new ArrayList<>();

            public GroupCellAdapter(List<SeriesGroup> groups) {
                this.groups = groups;
            }

            @Override
            public int getItemCount() {
                return groups == null ? 0 : groups.size();
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (viewType == 0) {
                    View cellView = inflater.inflate(R.layout.row_series_group_cell_sized, parent, false);
                    return new GroupCellHolder(cellView);
                }
                return null;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof GroupCellHolder) {
                    GroupCellHolder groupCellHolder = (GroupCellHolder) holder;
                    SeriesGroup group = groups.get(position);
                    groupCellHolder.cell.bind(
                            getActivity(),
                            group,
                            FacadeFragment.this
                    );
                }
            }

            /**
             * Resets the group cell when its view leaves the window. Every non-null holder this
             * adapter creates is a GroupCellHolder, which is what makes the cast hold.
             */
            @Override
            public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
                super.onViewDetachedFromWindow(holder);
                ((GroupCellHolder) holder).cell.reset();
            }
        }

        public StripAdapter() {
        }

        /**
         * Positions outside the list are ignored, including -1, which getAdapterPosition returns
         * for a holder that is no longer bound. The row is removed from the shared list, and then
         * the rows after it are notified as changed. For example, removing position 2 from 8
         * strips leaves 7, so positions 2 to 6 are rebound. If that call throws, a full refresh is
         * used instead.
         */
        public void removeStripAt(int pos) {
            if (pos < 0 || pos >= getItemCount()) return;
            strips.remove(pos);
            notifyItemRemoved(pos);
            try {
                notifyItemRangeChanged(pos, getItemCount() - pos);
            } catch (Exception e) {
                e.printStackTrace();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return strips.size();
        }

        @Override
        public int getItemViewType(int position) {
            FacadeStrip strip = strips.get(position);
            if (strip.isPurchase) {
                return 1;
            }
            if (strip.promoteApp != null) {
                return 2;
            }
            if (strip.isBooksBar) {
                return 4;
            }
            if (strip.isUpdateApp) {
                return 5;
            }
            if (strip.isHint) {
                return 6;
            }
            if (strip.groups != null) {
                return 7;
            }
            if (strip.serieses.size() > 0 && AppUtils.isSeries(strip.serieses.get(0))) {
                return 8;
            }
            if (strip.serieses.size() > 0 && AppUtils.isConversationSeries(strip.serieses.get(0))) {
                return 9;
            }
            if (strip.serieses.size() > 0 && AppUtils.isWordsSeries(strip.serieses.get(0))) {
                return 11;
            }
            if (strip.serieses.size() > 0 && AppUtils.isStreamSeries(strip.serieses.get(0))) {
                return 10;
            }
            if (strip.serieses.size() > 0 && AppUtils.isAnyPodcastSeries(strip.serieses.get(0))) {
                return 12;
            }
            return 3;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            FacadeStrip strip = strips.get(position);

            if (holder instanceof BooksBarHolder) {
                BooksBarHolder tvh = (BooksBarHolder) holder;
                BooksBar booksBar = (BooksBar) tvh.itemView;
                booksBar.setListener(FacadeFragment.this);
                // The books bar gets loadedStrips, not strips. So it lists the built content
                // strips without the purchase strip and without the rows added on the UI thread,
                // including the books bar itself.
                booksBar.setBooks(loadedStrips.toArray(new FacadeStrip[0]), true);
            } else if (holder instanceof DismissHintHolder) {
                DismissHintHolder dhh = (DismissHintHolder) holder;
                TextView textHint = dhh.itemView.findViewById(R.id.textHint);
                // The hint text is taken from the strip's title field.
                textHint.setText(strip.title);
            } else if (holder instanceof UpdateAppHolder) {
                UpdateAppHolder dhh = (UpdateAppHolder) holder;
            } else if (holder instanceof PurchaseStripHolder) {
                PurchaseStripHolder dhh = (PurchaseStripHolder) holder;
                TextView textStripMasterTitle = dhh.itemView.findViewById(R.id.textStripMasterTitle);
                TextView textStripMasterDesc = dhh.itemView.findViewById(R.id.textStripMasterDesc);

                textStripMasterTitle.setVisibility(View.VISIBLE);
                int discountPercent = SyncClient.ConfigHolder.getTradeDiscountPercent();
                // Rounds the discount down to a multiple of 5. A discount of 23 becomes 20 and
                // takes the discount branch. A discount of 9 becomes 5 and, being below 10, shows
                // the plain purchase title.
                discountPercent = (discountPercent / 5) * 5;
                SonSkuPrices sonSkuPrices = SyncClient.ConfigHolder.getConfig().getSonSkuPrices();
                if (discountPercent < 10) {
                    textStripMasterTitle.setText(R.string.purchase);
                    // A non-empty off-price message from the config replaces the default
                    // description in both branches.
                    if (sonSkuPrices != null && !TextUtils.isEmpty(sonSkuPrices.getOffPriceMessage())) {
                        textStripMasterDesc.setText(sonSkuPrices.getOffPriceMessage());
                    } else {
                        textStripMasterDesc.setText(getString(R.string.purchase_for_full_access));
                    }
                } else {
                    textStripMasterTitle.setText(R.string.purchase_off_price_now);
                    if (sonSkuPrices != null && !TextUtils.isEmpty(sonSkuPrices.getOffPriceMessage())) {
                        textStripMasterDesc.setText(sonSkuPrices.getOffPriceMessage());
                    } else {
                        // The text is built from two string resources around the rounded percent.
                        // A discount of 20 gives the first string, " 20% ", and then the second
                        // string.
                        textStripMasterDesc.setText(getString(R.string.purchase_app_with_off_) + " " + discountPercent + "% " + getString(R.string._you_purchase));
                    }
                }
                textStripMasterDesc.setVisibility(View.VISIBLE);

                textStripMasterTitle.setTextColor(getResources().getColor(strip.textColor));
                textStripMasterDesc.setTextColor(getResources().getColor(R.color.text_color_light));

                dhh.itemView.setTag(strip.title);
            } else if (holder instanceof PromoteAppHolder) {
                PromoteAppHolder dhh = (PromoteAppHolder) holder;

                dhh.bindApp(strip);

                TextView textStripMasterTitle = dhh.itemView.findViewById(R.id.textStripMasterTitle);
                TextView textStripMasterDesc = dhh.itemView.findViewById(R.id.textStripMasterDesc);
                ImageView icImage = dhh.itemView.findViewById(R.id.icImage);
                // The icon width is one 3.2th of the screen width. A 1080 px wide screen gives
                // 337.5, which the int cast cuts to 337. requestLayout is needed because editing
                // the LayoutParams in place does not on its own trigger a new layout.
                icImage.getLayoutParams().width = (int) (getResources().getDisplayMetrics().widthPixels / 3.2f);
                icImage.requestLayout();

                if (!TextUtils.isEmpty(strip.promoteApp.getTitle())) {
                    textStripMasterTitle.setText(strip.promoteApp.getTitle());
                    textStripMasterTitle.setVisibility(View.VISIBLE);
                } else {
                    textStripMasterTitle.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(strip.promoteApp.getDescription())) {
                    textStripMasterDesc.setText(strip.promoteApp.getDescription());
                    textStripMasterDesc.setVisibility(View.VISIBLE);
                } else {
                    textStripMasterDesc.setVisibility(View.GONE);
                }

                // The icon address is built by ServerUrls from the promotion's icon name, and
                // GlideImages is given this fragment along with the target view.
                GlideImages.loadImage(
                        FacadeFragment.this
                        , ServerUrls.getThemeImageUrl(strip.promoteApp.getIconName())
                        , icImage);

                dhh.itemView.setTag(strip.title);
            } else if (holder instanceof StripHolderBase) {
                StripHolderBase crh = (StripHolderBase) holder;
                // The background and title colours come from the strip's resource ids. The
                // description always uses the grey text colour.
                crh.itemView.setBackgroundColor(getResources().getColor(strip.backgroundColor));
                if (!TextUtils.isEmpty(strip.title)) {
                    crh.titleText.setText(strip.title);
                    crh.titleText.setVisibility(View.VISIBLE);
                } else {
                    crh.titleText.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(strip.description)) {
                    crh.descText.setText(strip.description);
                    crh.descText.setVisibility(View.VISIBLE);
                } else {
                    crh.descText.setVisibility(View.GONE);
                }
                // The header view is always hidden on these rows, even though its colour is still
                // set just below.
                crh.headerText.setVisibility(View.GONE);

                crh.headerText.setTextColor(getResources().getColor(strip.textColor));
                crh.titleText.setTextColor(getResources().getColor(strip.textColor));
                crh.descText.setTextColor(getResources().getColor(R.color.text_color_grey));

                // A new inner adapter is made on every bind, over the strip's own series list.
                crh.stripRecycler.setAdapter(new SeriesCellAdapter(strip.serieses));
                crh.itemView.setTag(strip.title);
            } else if (holder instanceof StripRecyclerHolder) {
                StripRecyclerHolder crh = (StripRecyclerHolder) holder;
                crh.itemView.setBackgroundColor(getResources().getColor(strip.backgroundColor));
                if (!TextUtils.isEmpty(strip.title)) {
                    crh.titleText.setText(strip.title);
                    crh.titleText.setVisibility(View.VISIBLE);
                } else {
                    crh.titleText.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(strip.description)) {
                    crh.descText.setText(strip.description);
                    crh.descText.setVisibility(View.VISIBLE);
                } else {
                    crh.descText.setVisibility(View.GONE);
                }
                crh.headerText.setVisibility(View.GONE);

                crh.headerText.setTextColor(getResources().getColor(strip.textColor));
                crh.titleText.setTextColor(getResources().getColor(strip.textColor));
                crh.descText.setTextColor(getResources().getColor(R.color.text_color_grey));

                // Only group strips (view type 7) reach this branch. Their groups list feeds a
                // GroupCellAdapter.
                crh.stripRecycler.setAdapter(new GroupCellAdapter(strip.groups));
                crh.itemView.setTag(strip.title);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Types 7 to 12 all inflate the right-side-image layout but differ in holder class.
            // Type 7 alone gets StripRecyclerHolder and so a group adapter. Types 3 and 8 share
            // the CardStripHolder class but use different layouts.
            RecyclerView.ViewHolder holder = null;

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            switch (viewType) {

                case 1:
                    View master = inflater.inflate(R.layout.merge_purchase_strip, parent, false);
                    holder = new PurchaseStripHolder(master);
                    break;
                case 2:
                    View promoteApp = inflater.inflate(R.layout.merge_promote_app, parent, false);
                    holder = new PromoteAppHolder(promoteApp);
                    break;
                case 3:
                    View cardTypeRecycler = inflater.inflate(R.layout.merge_recycler_strip_card, parent, false);
                    holder = new CardStripHolder(cardTypeRecycler);
                    break;
                case 4:
                    View booksBar = inflater.inflate(R.layout.merge_books_bar, parent, false);
                    holder = new BooksBarHolder(booksBar);
                    break;
                case 5:
                    View updateApp = inflater.inflate(R.layout.merge_update_app_strip, parent, false);
                    holder = new UpdateAppHolder(updateApp);
                    break;
                case 6:
                    View hintDismiss = inflater.inflate(R.layout.merge_hint_message_like_recycler, parent, false);
                    holder = new DismissHintHolder(hintDismiss);
                    break;
                case 7:
                    View groupHeader = inflater.inflate(R.layout.merge_recycler_strip_right_side_image, parent, false);
                    holder = new StripRecyclerHolder(groupHeader);
                    break;
                case 8:
                    View libHeader = inflater.inflate(R.layout.merge_recycler_strip_right_side_image, parent, false);
                    holder = new CardStripHolder(libHeader);
                    break;
                case 9:
                    View conversationHeader = inflater.inflate(R.layout.merge_recycler_strip_right_side_image, parent, false);
                    holder = new LibraryStripHolder(conversationHeader);
                    break;
                case 10:
                    View collectionHeader = inflater.inflate(R.layout.merge_recycler_strip_right_side_image, parent, false);
                    holder = new CollectionStripHolder(collectionHeader);
                    break;
                case 11:
                    View featuredHeader = inflater.inflate(R.layout.merge_recycler_strip_right_side_image, parent, false);
                    holder = new FeaturedStripHolder(featuredHeader);
                    break;
                case 12:
                    View newBooksHeader = inflater.inflate(R.layout.merge_recycler_strip_right_side_image, parent, false);
                    holder = new NewBooksStripHolder(newBooksHeader);
                    break;
            }
            return holder;
        }

        private class DismissHintHolder extends RecyclerView.ViewHolder {
            private DismissHintHolder(View master) {
                super(master);
                // The row's position is read at click time, so it stays correct after rows above
                // it have been removed. Any error thrown by the removal is printed and swallowed.
                master.findViewById(R.id.btnDismissHint).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ((StripAdapter) rv.getAdapter()).removeStripAt(getAdapterPosition());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        private class BooksBarHolder extends RecyclerView.ViewHolder {
            private BooksBarHolder(View master) {
                super(master);
            }
        }

        private class UpdateAppHolder extends RecyclerView.ViewHolder {
            private UpdateAppHolder(View master) {
                super(master);
                // A tap opens the store page for this app's own package.
                master.findViewById(R.id.cardSelector).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openMarketPage(getActivity(), App.me.getPackageName());
                    }
                });

                // The what's-new text is read from the config once, when the holder is created,
                // not on each bind. A non-empty summary is aligned right; otherwise a fixed notice
                // is centred.
                String newVersionSummary = SyncClient.ConfigHolder.getConfig().getNewVersionSummary();
                TextView textWhatsNew = master.findViewById(R.id.textWhatsNew);
                if (!TextUtils.isEmpty(newVersionSummary)) {
                    textWhatsNew.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    textWhatsNew.setText(newVersionSummary);
                } else {
                    textWhatsNew.setGravity(Gravity.CENTER);
                    textWhatsNew.setText(R.string.old_version_will_not_receive_new_books);
                }
            }
        }

        private class PromoteAppHolder extends RecyclerView.ViewHolder {
            private PromoteAppHolder(View master) {
                super(master);
            }

            /**
             * Sets the click listener on every bind, so a reused holder copies the package name of
             * the strip it now shows, not the one it first showed.
             */
            public void bindApp(FacadeStrip strip) {
                String packageName = strip.promoteApp.getPackageName();
                itemView.findViewById(R.id.cardSelector).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.copyToClipboard(getActivity(), packageName);
                    }
                });
            }
        }

        /**
         * Holder for group strips. Its setup is the same as StripHolderBase, but it is a separate
         * class, so group rows take their own branch in onBindViewHolder.
         */
        private class StripRecyclerHolder extends RecyclerView.ViewHolder {

            private final TextView headerText, titleText, descText;
            private final RecyclerView stripRecycler;

            private StripRecyclerHolder(View master) {
                super(master);
                this.stripRecycler = master.findViewById(R.id.recycler_view);
                this.headerText = master.findViewById(R.id.textStripHeader);
                this.titleText = master.findViewById(R.id.textStripMasterTitle);
                this.descText = master.findViewById(R.id.textStripMasterDesc);
                // The true argument reverses the layout, so the first item sits at the right edge
                // and the list scrolls toward the left.
                stripRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, true));
                stripRecycler.setOnTouchListener(new View.OnTouchListener() {
                    // Returning false lets the touch reach the inner list after the popup is
                    // closed, so the strip still scrolls.
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        dismissOpenPopup();
                        return false;
                    }
                });
                // Both the outer list and every inner list share the same scroll listener, so
                // scrolling in either direction closes the popup.
                stripRecycler.addOnScrollListener(stripScrollListener);
                stripRecycler.setNestedScrollingEnabled(false);
                stripRecycler.setHasFixedSize(true);
            }
        }

        /**
         * These four subclasses add no behaviour. They only give each view type its own holder
         * class, and all of them bind through the StripHolderBase branch.
         */
        private class LibraryStripHolder extends CardStripHolder {
            private LibraryStripHolder(View master) {
                super(master);
            }
        }

        private class CollectionStripHolder extends CardStripHolder {
            private CollectionStripHolder(View master) {
                super(master);
            }
        }

        private class FeaturedStripHolder extends CardStripHolder {
            private FeaturedStripHolder(View master) {
                super(master);
            }
        }

        private class NewBooksStripHolder extends CardStripHolder {
            private NewBooksStripHolder(View master) {
                super(master);
            }
        }

        protected class CardStripHolder extends StripHolderBase {

            protected CardStripHolder(View master) {
                super(master);
            }
        }

        /**
         * Base for the series content rows. It looks up the inner recycler and the three text
         * views and configures the inner list. The layout given to it must contain those ids.
         */
        private class StripHolderBase extends RecyclerView.ViewHolder {

            protected final TextView headerText, titleText, descText;
            protected final RecyclerView stripRecycler;

            protected StripHolderBase(View master) {
                super(master);
                this.stripRecycler = master.findViewById(R.id.recycler_view);
                this.headerText = master.findViewById(R.id.textStripHeader);
                this.titleText = master.findViewById(R.id.textStripMasterTitle);
                this.descText = master.findViewById(R.id.textStripMasterDesc);
                stripRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, true));
                stripRecycler.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        dismissOpenPopup();
                        return false;
                    }
                });
                stripRecycler.addOnScrollListener(stripScrollListener);
                stripRecycler.setNestedScrollingEnabled(false);
                stripRecycler.setHasFixedSize(true);
            }
        }

        private class PurchaseStripHolder extends RecyclerView.ViewHolder {

            private PurchaseStripHolder(View master) {
                super(master);
                // With no owned SKU, a tap opens InAppActivity with request code 200, which
                // onActivityResult handles. If a SKU is already owned, the tap removes the
                // purchase strip and shows a short toast instead.
                master.findViewById(R.id.cardSelector).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PremiumSkus.getOwnedSkus().size() == 0) {
                            startActivityForResult(new Intent(getActivity(), InAppActivity.class), 200);
                        } else {
                            removeHintStrip();
                            Toast.makeText(getActivity(), R.string.activated, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200 && PremiumSkus.getOwnedSkus().size() > 0) {
            removeHintStrip();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set before the layout is inflated. From this point buildStrips includes strip
        // descriptions.
        viewCreated = true;
        return inflater.inflate(R.layout.new_facade_fragment_recyclerview, container, false);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Closes the action popup so it does not stay open while the page is paused.
        dismissOpenPopup();
    }

    /**
     * The list the outer adapter reads. It stays null until the first load finishes on the UI
     * thread, and it is changed only there, by loadStrips and removeStripAt. The worker thread
     * uses its own local list.
     */
    private List<FacadeStrip> strips;
    private RecyclerView rv;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Clears loading before anything else, so a load that began for an earlier view cannot
        // block this one.
        loading = false;
        super.onViewCreated(view, savedInstanceState);
        rv = getView().findViewById(R.id.recycler_viewOuter);
        rv.addOnScrollListener(stripScrollListener);
        // The shared scroll listener and the scroll tracker are attached before any load, so they
        // are in place before the first rows appear.
        attachScrollTracker(this, rv);
        boolean lazyLoad = getArguments().getBoolean("lazyLoad", false);
        // With lazyLoad set, nothing loads here; the first load waits for
        // setUserVisibleHint(true).
        if (!lazyLoad) {
            loadStrips(false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Each time the page becomes visible a load is requested. loadStripsWhenVisible skips
            // it once an adapter is installed, so showing the page again does not reload it.
            loadStripsWhenVisible(true);
        }
    }

    @Override
    public boolean dismissOpenPopup() {
        if (!isViewReady()) {
            return false;
        }
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
            return true;
        } else {
            return false;
        }
    }

    /**
     * One listener shared by the outer list and every inner strip list; any scroll step closes the
     * popup.
     */
    RecyclerView.OnScrollListener stripScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            dismissOpenPopup();
        }
    };

    /**
     * Sequence: show progress, set loading, then build on a worker thread. Next come optional
     * pauses and a check that the view still exists, and finally the result is applied on the UI
     * thread. A second call while loading is logged and ignored.
     */
    private void loadStrips(boolean withDelay) {
        if (loading) {
            AppLogger.logInfo("already loading. skipped.");
            return;
        }
        setProgressVisible(true);
        loading = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isViewReady()) {
                    loading = false;
                    return;
                }
                final List<FacadeStrip> strips;
                // Built from the same FacadeStrip objects as strips, minus the purchase strip. It
                // becomes loadedStrips for the books bar.
                final List<FacadeStrip> clonedStrips = new ArrayList<>();
                try {
                    strips = buildStrips();
                    clonedStrips.clear();
                    for (FacadeStrip strip : strips) {
                        if (!strip.isPurchase) {
                            clonedStrips.add(strip);
                        }
                    }
                } catch (Throwable e) {
                    SyncClient.reportException(new ImpException3("get strips failed in online facade", e));
                    e.printStackTrace();
                    AppLogger.log(e.getMessage(), e);
                    setProgressVisible(false);
                    loading = false;
                    return;
                }

                // Reloads pass true and add a 50 ms pause before the result goes to the UI thread.
                // Every load then pauses 10 ms after hiding the progress.
                if (withDelay) {
                    try {
                        Thread.sleep(50);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                setProgressVisible(false);

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked again after the pauses, since the view may have been destroyed while the
                // worker slept.
                if (!isViewReady()) {
                    loading = false;
                    return;
                }
                runOnUiThread2(new Runnable() {
                    @Override
                    public void run() {
                        // Checked once more on the UI thread, because the view can go away between
                        // posting and running.
                        if (!isViewReady()) {
                            loading = false;
                            return;
                        }
                        // loadedStrips is refreshed before the activity check, so the books bar
                        // data updates even if nothing else is applied.
                        loadedStrips.clear();
                        loadedStrips.addAll(clonedStrips);

                        if (getActivity() == null) {
                            return;
                        }
                        // Each add at index 0 pushes the earlier rows down. The row built from
                        // (true, false) goes in first, so an update row, when added, sits above
                        // it, and a hint row would sit above both.
                        strips.add(0, new FacadeStrip(true, false));
                        if (AppUtils.isUpdateAvailable() && getContentType() == BOOKS_CONTENT_TYPE) {
                            strips.add(0, new FacadeStrip(false, true));
                        }
                        // The hint is considered only when no update is available, so the update
                        // and hint rows never appear together. The hint needs the raw pref to be
                        // true.
                        boolean showLibHint = !AppUtils.isUpdateAvailable() && UserPrefs.getBoolPrefRaw("PREF_HINT_ADD_BOOKS_TO_LIB_FOR_STUDY");
                        if (showLibHint) {
                            long started = UserPrefs.getLongPrefOrZero("PREFS_FIRST_LAUNCH_TIME_STAMP");
                            long elapsed = AppUtils.millisSince(started);
                            // show the hint only after four hours since first launch
                            if (elapsed > 4 * 60 * 60 * 1000) {
                                UserPrefs.setPref("PREF_HINT_ADD_BOOKS_TO_LIB_FOR_STUDY", "false");
                                // Looks up series carrying the library user flag. The hint row is
                                // added only when none are found.
                                List<TranscriptSeries> userSerieses = TranscriptSeriesRepository.findByUserFlagModulo(TranscriptSeries.USER_FLAG_MY_LIBRARY, 1L);
                                if (userSerieses.size() == 0) {
                                    strips.add(0, new FacadeStrip(getString(R.string.hint_add_book_to_lib_or_study_here)));
                                }
                            }
                        }

                        // The view cache is sized to the number of rows, so rows scrolled off
                        // screen can stay cached instead of being bound again.
                        rv.setItemViewCacheSize(strips.size());
                        rv.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getActivity(), RecyclerView.VERTICAL, false));
                        // The shared list is filled in place rather than replaced, because the
                        // adapter reads this field. Only the first load creates it.
                        if (FacadeFragment.this.strips == null) {
                            FacadeFragment.this.strips = new ArrayList<>();
                        } else {
                            FacadeFragment.this.strips.clear();
                        }
                        FacadeFragment.this.strips.addAll(strips);
                        // The first load installs the adapter; later loads keep the same adapter
                        // and refresh every row.
                        if (rv.getAdapter() == null) {
                            rv.setAdapter(new StripAdapter());
                        } else {
                            rv.getAdapter().notifyDataSetChanged();
                        }
                        loading = false;
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean isPageActive() {
        return this.dismissOpenPopup();
    }

    public void loadStripsWhenVisible(boolean withDelay) {
        // If the view is not ready, one retry is posted after 500 ms on the calling thread's
        // looper. If the view is still not ready then, or a load is running, or an adapter already
        // exists, nothing more happens.
        if (!isViewReady()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLogger.logInfo("posting with 500 milli delay...");
                    if (!isViewReady()) return;
                    if (loading) return;
                    if (rv.getAdapter() == null) {
                        loadStrips(withDelay);
                    }
                }
            }, 500);
            return;
        }
        // Loads only when nothing has been loaded yet (no adapter) and no load is running, so it
        // never replaces rows that are already shown.
        if (isViewReady() && !loading && rv.getAdapter() == null) {
            loadStrips(withDelay);
        }
    }

    @Override
    public void onBookClick(String qcode) {
        int foundAt = -1;
        for (int i = 0; i < strips.size(); i++) {
            FacadeStrip strip = strips.get(i);
            String stripQcode = strip.title;
            if (stripQcode != null && stripQcode.equals(qcode)) {
                foundAt = i;
                break;
            }
        }
        if (foundAt != -1) {
            rv.smoothScrollToPosition(foundAt);
            if (getActivity() instanceof DashboardActivityClassic && this.getContentType() == BOOKS_CONTENT_TYPE) {
                ((DashboardActivityClassic) getActivity()).onContentRefreshed();
            }
        }
    }

    @Override
    public boolean handleTouchEvent(MotionEvent e) {
        // Closes any open popup before passing the touch to the base handler, whose result is
        // returned.
        dismissOpenPopup();
        return super.handleTouchEvent(e);
    }
}
