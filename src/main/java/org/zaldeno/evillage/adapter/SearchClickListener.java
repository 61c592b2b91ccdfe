/*
 * Click handler that passes the lower-cased term, deck, query and tags to
 * AnkiCardHelper.showAddCardDialog, together with a Runnable that runs STextView.lookUp on the
 * term in its original case.
 */
package org.zaldeno.evillage.adapter;

import android.content.Context;
import android.view.View;

import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.ebookpal.comp.STextView;

public class SearchClickListener implements View.OnClickListener {
    private final Context context;
    private final String term;
    private final String deck;
    private final String query;
    private final String[] tags;

    public SearchClickListener(Context context, String term, String deck, String searchQuery, String[] tags) {
        this.context = context;
        this.term = term;
        this.deck = deck;
        // The fixed suffix is appended once, at construction; a null searchQuery becomes the text
        // "null" followed by the suffix.
        this.query = searchQuery + "||-||-1";
        this.tags = tags;
    }

    @Override
    public void onClick(final View view) {
        AnkiCardHelper.showAddCardDialog(context, term.toLowerCase(), deck, query, tags, new Runnable() {
            @Override
            public void run()
            {
                // Uses the clicked view's context at run time, not the context stored at
                // construction.
                STextView.lookUp(view.getContext(), term);
            }
        }, null);
    }
}
