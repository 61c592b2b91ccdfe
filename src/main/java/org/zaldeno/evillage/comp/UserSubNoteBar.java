/*
 * Note bar for one transcript row: bind stores the subtranscript, listener and row position, and
 * shows the note icon only when the notes holder has a note for that subtranscript, with a
 * separate icon for a note with empty text. A tap on the icon and a long press on the bar root
 * both go through notifyNoteClicked to the row listener. setEnabled doubles as show and hide, and
 * bind re-enables the bar on every call.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.zaldeno.ebookpal.dal.model.UserSubTranscriptNote;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.adapter.SubTranscriptNotes;
import org.zaldeno.hermes.json.model.SubTranscript;

/**
 * Composite component showing the note icon of a subtranscript
 */
public class UserSubNoteBar extends LinearLayout {

    protected SubTranscript subTranscript;
    protected TranscriptRowListener listener;
    protected int position;
    /**
     * Checked only by the long-press handler; while false, the long press is ignored.
     */
    boolean enabled = true;
    protected ImageView noteButton;
    protected View rootView;
    public UserSubNoteBar(Context context) {
        super(context);
        initialize(null);
    }

    public UserSubNoteBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public UserSubNoteBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UserSubNoteBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(attrs);
    }

    /**
     * Called by every constructor; subclasses override initViews to use another layout.
     */
    protected void initialize(AttributeSet attrs) {
        initViews();
    }

    protected void initViews() {
        LinearLayout.inflate(getContext(), R.layout.user_sub_note_bar, this);

        noteButton = (ImageView) findViewById(R.id.btnNote);

        rootView =  findViewById(R.id.barRoot);
        // Layouts without a barRoot view get no long-press handling.
        if(rootView!=null)
            rootView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(!enabled)
                    return false;
                notifyNoteClicked( false );
                // Returning false reports the long press to Android as not consumed.
                return false;
            }
        });

        noteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyNoteClicked( true );
            }
        });
    }

    public void hide(){
        // no-op here; subclasses may hide themselves
    }
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled=enabled;
        // Disabling keeps the bar's space with INVISIBLE instead of removing it with GONE.
        if(enabled)
            setVisibility(View.VISIBLE);
        else
            setVisibility(View.INVISIBLE);
    }

    public void bind(SubTranscriptNotes subTranscriptNotes, SubTranscript subTranscript,
                  TranscriptRowListener listener, int position) {
        this.subTranscript = subTranscript;
        this.listener = listener;
        this.position = position;
        // A null notes holder or a missing note for this subtranscript hides only the icon; the
        // bar itself stays visible.
        if(noteButton!=null){
            if(subTranscriptNotes==null) {
                noteButton.setVisibility(View.GONE);
            } else {
                UserSubTranscriptNote note = subTranscriptNotes.getNote(subTranscript);
                if(note==null) {
                    noteButton.setVisibility(View.GONE);
                } else {
                    noteButton.setVisibility(View.VISIBLE);
                    if(TextUtils.isEmpty(note.getNote())){
                        noteButton.setImageResource(R.drawable.ic_sticky_note_no_text);
                    } else {
                        noteButton.setImageResource(R.drawable.ic_sticky_note);
                    }
                }

            }

        }
        // Re-enables the bar on every bind, so a bar disabled for an earlier row shows again when
        // reused.
        setEnabled( true );
    }

    /**
     * true reports a note-button click, false a long press (the paragraph menu). Nothing
     * happens without a listener.
     */
    protected void notifyNoteClicked(boolean fromButton) {
        if(listener !=null){
            if(fromButton)
                listener.onNoteClicked(subTranscript, position);
            else
                listener.onParagraphMenuRequested(subTranscript, position);

        }
    }
}
