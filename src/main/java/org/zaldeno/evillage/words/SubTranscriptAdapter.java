/*
 * Binds each SubTranscript of a list to one RecyclerView row by inflating row_subtranscript_view
 * and passing the whole row to SubTranscriptView.bind, along with the shared transcript, the
 * listeners, the highlight words and one Handler. The adapter keeps the list reference it is
 * given, so getItemCount and every bind read the caller's current list. Only one view type exists,
 * so onCreateViewHolder ignores viewType.
 */
package org.zaldeno.evillage.words;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.TranscriptRowListener;
import org.zaldeno.evillage.comp.subelements.SubTranscriptView;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.Transcript;

class SubTranscriptAdapter extends RecyclerView.Adapter {

    private final List<SubTranscript> subTranscripts;
    private final Transcript transcript;
    private final RuntimeWordFragment.TranscriptAdapterProvider notesProvider;
    private final TranscriptRowListener rowListener;
    private final Handler handler;
    private final List<String> highlightWords;
    private STextView.OnWordClickListener wordClickListener;

    public SubTranscriptAdapter(Activity activity, Transcript transcript, List<SubTranscript> subTranscripts, boolean isTablet, TranscriptRowListener rowListener,
                                STextView.OnWordClickListener wordClickListener, boolean readAlongTextEnabled, RuntimeWordFragment.TranscriptAdapterProvider notesProvider, List<String> highlightWords) {
        this.wordClickListener = wordClickListener;
        this.notesProvider = notesProvider;
        this.highlightWords = highlightWords;
        // The no-argument Handler binds to the Looper of the thread that builds the adapter, so
        // construction needs a thread with a Looper, normally the main thread. The same Handler is
        // shared by every row.
        this.handler = new Handler();
        this.transcript = transcript;
        this.subTranscripts = subTranscripts;
        this.rowListener = rowListener;
    }

    @Override
    public int getItemCount() {
        return subTranscripts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder is the only place holders are made here.
        SubTranscriptViewHolder h = ((SubTranscriptViewHolder) holder);
        h.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The layout's root
        // must be a SubTranscriptView, or the holder's constructor throws ClassCastException.
        return new SubTranscriptViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript_view, parent, false));
    }


    private class SubTranscriptViewHolder extends RecyclerView.ViewHolder {
        private final SubTranscriptView view;

        public SubTranscriptViewHolder(View itemView) {
            super(itemView);
            view = ((SubTranscriptView) itemView);
        }

        public void bind(int index) {
            SubTranscript sub = subTranscripts.get(index);
            // Grammar listeners are created only when the sub has grammar; otherwise null is
            // passed for both. The notes are asked of the provider on every bind, so a rebind
            // picks up changes.
            view.bind(sub, transcript, index, rowListener, wordClickListener, sub.hasGrammar() ? new GrammarClickListener(rowListener, sub, sub.getGrammarIdentifier2(), sub.getGrammarTitle()) : null, sub.hasGrammar() ? new ViewGrammarClickListener(rowListener, itemView, sub.getGrammarIdentifier2(), sub.getGrammarTitle()) : null, notesProvider.getNotes(transcript), false, null, true, highlightWords, handler);
        }
    }
}
