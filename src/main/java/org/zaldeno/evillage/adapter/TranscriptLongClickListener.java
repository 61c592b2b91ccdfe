/*
 * Long-press handler that forwards the pressed view, plus the SubTranscript and row position fixed
 * at construction, to a TranscriptRowListener, then returns false so the long click counts as not
 * consumed.
 */
package org.zaldeno.evillage.adapter;

import android.view.View;

import org.zaldeno.evillage.comp.TranscriptRowListener;
import org.zaldeno.hermes.json.model.SubTranscript;

public class TranscriptLongClickListener implements View.OnLongClickListener {

    private TranscriptRowListener actions;
    private int position;
    private SubTranscript transcript;

    public TranscriptLongClickListener(TranscriptRowListener actions, View v, SubTranscript t, int position) {
        this.actions = actions;
        this.transcript = t;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View v) {
        actions.onRowLongClicked(v, transcript, position);
        return false;
    }
}
