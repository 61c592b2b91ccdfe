package org.zaldeno.evillage.words;

import android.view.View;

import org.zaldeno.evillage.comp.TranscriptRowListener;

/**
 * Passes the fragment root view captured at bind time, not the tapped view, to
 * onGrammarViewClicked. A null listener makes the tap do nothing.
 */
class ViewGrammarClickListener implements View.OnClickListener {
    private final String grammarIdentifier;
    private final String grammarTitle;
    private TranscriptRowListener listener;
    private View view;

    ViewGrammarClickListener(TranscriptRowListener listener, View view, String grammarIdentifier, String grammarTitle) {
        this.listener = listener;
        this.view = view;
        this.grammarIdentifier = grammarIdentifier;
        this.grammarTitle = grammarTitle;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onGrammarViewClicked(view, grammarIdentifier, grammarTitle);
        }
    }
}
