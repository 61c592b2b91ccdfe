/*
 * Tap handler for a sub-transcript's grammar link: it forwards the sub-transcript, together with
 * the grammar identifier and title fixed at construction, to the listener's onGrammarClicked.
 * RuntimeWordFragment creates one only when the sub-transcript has grammar, and a null listener
 * makes taps do nothing.
 */
package org.zaldeno.evillage.words;

import android.view.View;

import org.zaldeno.evillage.comp.TranscriptRowListener;
import org.zaldeno.hermes.json.model.SubTranscript;

class GrammarClickListener implements View.OnClickListener {
    private final String grammarIdentifier;
    private final String grammarTitle;
    private TranscriptRowListener listener;
    private SubTranscript subTranscript;

    GrammarClickListener(TranscriptRowListener listener, SubTranscript subTranscript, String grammarIdentifier, String grammarTitle) {
        this.listener = listener;
        this.subTranscript = subTranscript;
        this.grammarIdentifier = grammarIdentifier;
        this.grammarTitle = grammarTitle;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onGrammarClicked(subTranscript, grammarIdentifier, grammarTitle);
        }
    }
}
