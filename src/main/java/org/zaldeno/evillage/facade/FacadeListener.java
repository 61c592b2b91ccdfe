/*
 * Callbacks a facade manager delivers; isInterestedIn filters each flag before onFlagChanged,
 * onSeriesStatusChanged or onGrammarStatusChanged is called.
 */
package org.zaldeno.evillage.facade;

import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.TranscriptSeries;

public interface FacadeListener {
    void onSeriesStatusChanged(TranscriptSeries series, FacadeManager.Flag flag);

    boolean isInterestedIn(FacadeManager.Flag flag);

    void onFlagChanged(FacadeManager.Flag flag);

    void onGrammarStatusChanged(Grammar grammar, FacadeManager.Flag flag);
}
