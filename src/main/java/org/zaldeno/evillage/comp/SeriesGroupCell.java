/*
 * A card for a group of series. bind shows the first series' title, hides the new-count badge and
 * fills a container with one TrSeriesCell per series. Each cell gets a SeriesCellHelper built over
 * the whole group, the series itself and its index.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.zaldeno.ebookpal.comp.StretchingImageView;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.facade.SeriesCellHelper;
import org.zaldeno.evillage.facade.SeriesGroup;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.AppUtils;

public class SeriesGroupCell extends BaseCardLayout {

    private List<TranscriptSeries> seriesList;
    private TextView newCount;
    private TextView titleView;

    public SeriesGroupCell(Context context) {
        super(context);
        initView(null);
    }

    protected void initView(AttributeSet attrs) {
        int color = getResources().getColor(R.color.bg_menu_light);

        RelativeLayout.inflate(getContext(), R.layout.series_group_cell, this);
        newCount = (TextView) findViewById(R.id.textNewCount);
        StretchingImageView image = (StretchingImageView) findViewById(R.id.img);
        titleView = (TextView) findViewById(R.id.text1);
        // Setting a listener, even an empty one, makes the selector clickable.
        if(findViewById(R.id.cardSelector) != null)
            findViewById(R.id.cardSelector).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
    }

    public SeriesGroupCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    @TargetApi(11)
    public SeriesGroupCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    @TargetApi(21)
    public SeriesGroupCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    public void bind(Context context, SeriesGroup group,final SeriesCellHelper.FacadeListener facadeListener){
        this.seriesList = group.series;
        Handler handler = new Handler();

        // This reads the first entry, so group.series must not be empty.
        if(titleView != null)
            titleView.setText(seriesList.get(0).getTitle());

        if (newCount != null)
            newCount.setVisibility(View.GONE);

        final LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) findViewById(R.id.linSeriesCellContainers);
        // Clearing first lets bind run again without stacking rows from an earlier group.
        container.removeAllViews();
        int idx =0;
        for(TranscriptSeries series : group.series){
            // The row is inflated without attaching so it can be added below with its own layout
            // params.
            View row = vi.inflate(R.layout.row_tr_series_cell_overlay_mode_sized_book_no_card, container, false);
            TrSeriesCell cell = (TrSeriesCell)row.findViewById(R.id.cell);
            // Every cell in the group is switched to the smaller group size before it is bound.
            cell.setMakeSmallerForSeriesGroup(true);
            // idx equals the series' position in group.series, which the helper receives along
            // with the full list.
            cell.bind(series, false, true, true, new SeriesCellHelper(getContext(),group.series, series, idx, facadeListener, cell), idx);
            // Each row gets a fixed width of 110dp and wraps its height.
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ll.width = AppUtils.dpToPx(110);
            container.addView(row, ll);
            idx++;
        }
    }

    public void reset(){

    }
}
