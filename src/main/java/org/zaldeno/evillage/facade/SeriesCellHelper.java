package org.zaldeno.evillage.facade;

import android.content.Context;
import android.view.View;

import java.util.List;

import org.zaldeno.evillage.comp.TrSeriesCell;
import org.zaldeno.hermes.json.model.TranscriptSeries;

/**
 * The "more" action of a series cell on a facade strip: it runs the cell's own more action (add to
 * my library, or take out of the archive). The list and position say where the cell sits in its
 * strip.
 */
public class SeriesCellHelper implements View.OnClickListener {

    /**
     * Hosts of facade strips; they hear of the change through FacadeManager.
     */
    public interface FacadeListener extends org.zaldeno.evillage.facade.FacadeListener {
    }

    private final Context context;
    private final List<TranscriptSeries> list;
    private final TranscriptSeries series;
    private final int position;
    private final FacadeListener listener;
    private final TrSeriesCell cell;

    public SeriesCellHelper(Context context, List<TranscriptSeries> list, TranscriptSeries series, int position, FacadeListener listener, TrSeriesCell cell) {
        this.context = context;
        this.list = list;
        this.series = series;
        this.position = position;
        this.listener = listener;
        this.cell = cell;
    }

    @Override
    public void onClick(View v) {
        if (cell != null) {
            cell.performMoreAction();
        }
    }
}
