package org.zaldeno.evillage.facade;

import java.util.List;

import org.zaldeno.hermes.json.model.TranscriptSeries;

/**
 * The series shown together in one SeriesGroupCell.
 */
public class SeriesGroup {
    public List<TranscriptSeries> series;

    public SeriesGroup(List<TranscriptSeries> series) {
        this.series = series;
    }
}
