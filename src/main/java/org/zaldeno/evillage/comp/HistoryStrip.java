/*
 * Shows recently read non-podcast series as a horizontal strip of cover-and-title items that open
 * the series on tap. refreshIfStale() loads the list from the repository. setTranscriptSeries()
 * swaps that list into the series field the adapter reads, then notifies the adapter. While
 * attached, the strip listens to the facade manager for history status changes and reloads,
 * skipping reloads that come within 100 ms of the last.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.facade.FacadeListener;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.AppUtils;

public class HistoryStrip extends BaseCardLayout implements FacadeListener {
    private RecyclerView recyclerView;
    /**
     * Wall-clock millis of the last reload; zero until the first reload.
     */
    private long lastRefresh = 0;

    @Override
    public void onFlagChanged(FacadeManager.Flag flag) {
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        private final ImageView coverImage;
        private final TextView titleText;

        public ItemHolder(View itemView) {
            super(itemView);
            this.coverImage = itemView.findViewById(R.id.imgCircle);
            this.titleText = itemView.findViewById(R.id.textTitle);
        }
    }

    /**
     * Reads the outer series field directly, so replacing the list must be followed by a notify,
     * as setTranscriptSeries() does.
     */
    private class SeriesAdapter extends RecyclerView.Adapter {
        private TranscriptSeries getItem(int pos) {
            return series.get(pos);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return series != null ? series.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ItemHolder holder = (ItemHolder) viewHolder;
            final TranscriptSeries item = getItem(position);

            holder.titleText.setText(AppUtils.getDisplayTitle(item));

            String imageUrl = ServerUrls.getThemeImageUrl(item.getCoverName());
            GlideImages.loadImage(getContext(), imageUrl, holder.coverImage);


            // The click handler captures this position's series, so it is rebound each time the
            // holder is reused.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.openSeriesActivity(getContext(), item);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(getContext()).inflate(R.layout.inflate_history_strip_item, parent, false));
        }

    }

    private List<TranscriptSeries> series;

    public HistoryStrip(Context context) {
        super(context);
        init(null);
    }


    private void initViews() {
        inflate(getContext(), R.layout.inflate_history_strip, this);
        recyclerView = findViewById(R.id.recycler_view_history);
        // A one-row horizontal grid with reverse layout, so items are placed from the opposite
        // end. Refreshes scroll back to position 0.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, true));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FacadeManager.getInstance().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FacadeManager.getInstance().removeListener(this);
    }

    /**
     * The first call creates the adapter; later calls notify it and scroll to the first item. The
     * strip itself becomes visible either way, while its inner section is hidden for a null or
     * empty list. Any error is printed and swallowed.
     */
    public void setTranscriptSeries(List<TranscriptSeries> series) {
        try {
            this.series = series;
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new SeriesAdapter());
            } else {
                recyclerView.getAdapter().notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
            }
            this.setVisibility(View.VISIBLE);

            if (series == null || series.size() == 0) {
                findViewById(R.id.linHistoryStripPart).setVisibility(GONE);
            } else {
                findViewById(R.id.linHistoryStripPart).setVisibility(VISIBLE);
                findViewById(R.id.recycler_view_history).setVisibility(VISIBLE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public HistoryStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    protected void init(AttributeSet attrs) {
        initViews();
    }

    @Override
    public boolean isInterestedIn(FacadeManager.Flag flag) {
        // Only history status changes are delivered here; the grammar and generic flag callbacks
        // have empty bodies.
        return flag == FacadeManager.Flag.HISTORY_STATUS_CHANGED;
    }

    @Override
    public void onSeriesStatusChanged(TranscriptSeries newFromDb, FacadeManager.Flag flag) {
        refreshIfStale();
    }

    /**
     * Reloads at most once per 100 ms, so two events 40 ms apart cause one query. Tablets fetch 10
     * recent series, other screens 6.
     */
    public void refreshIfStale() {
        if (AppUtils.millisSince(lastRefresh) > 100) {
            long limit = 6;
            if (AppUtils.isTabletScreen()) {
                limit = 10;
            }
            setTranscriptSeries(TranscriptSeriesRepository.findRecentReadNonPodcast(limit));
            // The timestamp is taken after loading, so the 100 ms window starts when the reload
            // finishes.
            lastRefresh = System.currentTimeMillis();
        }
    }

    @Override
    public void onGrammarStatusChanged(Grammar grammar, FacadeManager.Flag flag) {
        // Not used by this strip
    }

    public interface RefreshListener {
        void onChanged(long timestamp);
    }

    @TargetApi(11)
    public HistoryStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(21)
    public HistoryStrip(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }
}
