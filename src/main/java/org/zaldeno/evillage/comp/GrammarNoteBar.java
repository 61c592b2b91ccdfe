/*
 * Shows a note button for one transcript row and forwards its clicks, with the row and position,
 * to a row listener. The mode attribute, "bar" by default or "strip", picks the layout. It also
 * decides whether background changes apply to the whole bar or only to the button.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SubTranscript;

public class GrammarNoteBar extends LinearLayout {

    private View noteButton;
    private String mode; //bar / strip
    private TranscriptRowListener listener;
    private SubTranscript subTranscript;
    private int position;

    /**
     * In strip mode the background goes to the note button instead of the bar itself.
     */
    @Override
    public void setBackgroundResource(int resid) {
        if (mode.equalsIgnoreCase("strip")) {
            noteButton.setBackgroundResource(resid);
        }
        else {
            super.setBackgroundResource(resid);
        }
    }

    /**
     * Mode matching ignores case. Any other value throws, so a bad attribute fails at
     * construction.
     */
    private void inflateForMode() {
        if (mode.equalsIgnoreCase("bar")) {
            inflate(getContext(), R.layout.grammar_note_bar, this);
        }
        else if (mode.equalsIgnoreCase("strip")) {
            inflate(getContext(), R.layout.grammar_note_bar_strip, this);
        }
        else {
            throw new IllegalArgumentException("invalid mode: " + mode);
        }

        noteButton = findViewById(R.id.btnNote);
        noteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onNoteClicked();
            }
        });
    }

    /**
     * Clicks before bind(), or with no listener, are dropped.
     */
    private void onNoteClicked() {
        if (listener != null) {
            listener.onGrammarNoteClicked(subTranscript, position);
        }
    }

    public GrammarNoteBar(Context context) {
        super(context);
        init(null);
    }

    /**
     * Reads the no-namespace mode attribute; absent attributes or a missing value default to
     * "bar".
     */
    protected void init(AttributeSet attrs) {
        mode = attrs != null ? attrs.getAttributeValue(null, "mode") : null;
        if (mode == null) {
            mode = "bar";
        }
        inflateForMode();
    }

    public GrammarNoteBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    @TargetApi(11)
    public GrammarNoteBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(21)
    public GrammarNoteBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Stores the row context that later clicks report. The button is hidden when the row has no
     * note.
     */
    public void bind(SubTranscript sub, TranscriptRowListener listener, int position) {
        this.subTranscript = sub;
        this.listener = listener;
        this.position = position;

        if (sub.getNote() == null) {
            noteButton.setVisibility(GONE);
        }
        else {
            noteButton.setVisibility(View.VISIBLE);
        }
    }
}
