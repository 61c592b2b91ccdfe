/*
 * Click handler for a play button: it forwards the sub-transcript to onPlayRowClicked with
 * fromHere. RuntimeWordFragment passes true for the play-from-here button and false for the
 * play-to-end button.
 */
package org.zaldeno.evillage.words;

import android.view.View;

import org.zaldeno.evillage.comp.TranscriptRowListener;
import org.zaldeno.hermes.json.model.SubTranscript;

class SubTranscriptClickListener implements View.OnClickListener {
    private boolean fromHere;
    private TranscriptRowListener listener;
    private SubTranscript subTranscript;

    SubTranscriptClickListener(TranscriptRowListener listener, SubTranscript subTranscript, boolean fromHere) {
        this.listener = listener;
        this.subTranscript = subTranscript;
        this.fromHere = fromHere;
    }

    @Override
    public void onClick(View v) {
        // A null listener or a null sub-transcript makes the tap do nothing.
        if (listener != null && subTranscript != null) {
            if (fromHere) {
                listener.onPlayRowClicked(subTranscript, true);
            } else {
                listener.onPlayRowClicked(subTranscript, false);
            }
        }
    }
}
