/*
 * Variant of the note bar with its own layout and an always-visible edit button that only reports
 * note clicks to the row listener. It has no long-press handling, shows the same edit icon whether
 * or not a note exists, sends background changes to the button, and hides itself with GONE.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.zaldeno.evillage.R;
import org.zaldeno.evillage.adapter.SubTranscriptNotes;
import org.zaldeno.hermes.json.model.SubTranscript;

public class UserSubNoteBarConversationStyleOnlyAddOrEditNote extends UserSubNoteBar {

    public UserSubNoteBarConversationStyleOnlyAddOrEditNote(Context context) {
        super(context);
    }

    public UserSubNoteBarConversationStyleOnlyAddOrEditNote(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public UserSubNoteBarConversationStyleOnlyAddOrEditNote(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UserSubNoteBarConversationStyleOnlyAddOrEditNote(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void bind(SubTranscriptNotes subTranscriptNotes, SubTranscript subTranscript,
                  TranscriptRowListener listener, int position) {
        // Unlike the parent, bind never reads the note's text and always makes both the button and
        // the bar visible, without touching the enabled flag.
        this.subTranscript = subTranscript;
        this.listener = listener;
        this.position = position;
        noteButton.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
        // Both branches set the same edit icon, so whether a note exists doesn't change the
        // button.
        if(subTranscriptNotes==null || subTranscriptNotes.getNote(subTranscript)==null){
            if(noteButton instanceof ImageView)
                noteButton.setImageResource(R.drawable.ic_edit_white);
        } else{
            if(noteButton instanceof ImageView)
                noteButton.setImageResource(R.drawable.ic_edit_white);
        }
    }

    @Override
    protected void initViews() {
        LinearLayout.inflate(getContext(), R.layout.user_sub_note_strip, this);
        noteButton = (ImageView)findViewById(R.id.btnNote);


        noteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyNoteClicked( true);
            }
        });
    }

    @Override
    public void setBackgroundResource(int withBkg) {
        // Applies the background to the note button, not to the bar itself.
        noteButton.setBackgroundResource(withBkg);

    }

    @Override
    public void hide(){
        // GONE removes the bar from the layout, unlike the parent's setEnabled(false), which keeps
        // its space.
        setVisibility(View.GONE);
    }

}
