package org.zaldeno.evillage.facade;

import android.content.Context;
import android.view.View;

import java.util.List;

import org.zaldeno.evillage.comp.TrSeriesCell;
import org.zaldeno.hermes.json.model.TranscriptSeries;

/**
 * The "more" action of a series cell on a facade strip: it runs the cell's own more action (add to
 * my library, or take out of the archive); only the cell is kept.
 */
public class SeriesCellHelper implements View.OnClickListener {

    /**
     * Hosts of facade strips; they hear of the change through FacadeManager.
     */
    public interface FacadeListener extends org.zaldeno.evillage.facade.FacadeListener {
    }

    private final TrSeriesCell cell;

    public SeriesCellHelper(Context context, List<TranscriptSeries> list, TranscriptSeries series, int position, FacadeListener listener, TrSeriesCell cell) {
        this.cell = cell;
    }

    @Override
    public void onClick(View v) {
        if (cell != null) {
            cell.performMoreAction();
        }
    }
}
