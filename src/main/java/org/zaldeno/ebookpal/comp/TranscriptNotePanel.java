/*
 * Shows a bottom panel for editing the user's note on one paragraph and stores the result through
 * UserNoteCatalog. bind() loads the paragraph's existing note from SubTranscriptNotes, or a new
 * unsaved one, fills the editor, builds a save/clear/delete popup, and slides the panel in. hide()
 * can save through saveNote(), which creates, updates or deletes the stored note and then requests
 * a sync before it closes the panel and runs onHidden. Touching the title or the editor closes the
 * popup. The note, transcript and subTranscript fields are set only by bind(), so bind must run
 * before any hide that saves.
 */
package org.zaldeno.ebookpal.comp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.zaldeno.ebookpal.dal.catalog.UserNoteCatalog;
import org.zaldeno.ebookpal.dal.model.UserSubTranscriptNote;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.adapter.SubTranscriptNotes;
import org.zaldeno.evillage.receiver.SyncAlarmReceiver;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.VideoTranscript;
import org.zaldeno.hermes.views.ActionPopup;
import org.zaldeno.utils.AppUtils;

public class TranscriptNotePanel implements View.OnTouchListener {

    private final EditText noteEdit;
    private final TextView titleView;
    private final ViewGroup panel;
    private final View moreButton;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private Activity activity;
    private boolean animatePanel;
    /**
     * The note being edited: a catalog record when its id is set, or a new record that saveNote
     * will create.
     */
    private UserSubTranscriptNote note;
    private boolean animating;
    private Transcript transcript;
    private SubTranscript subTranscript;
    private Runnable onHidden;
    private ActionPopup menu;

    private TranscriptNotePanel(Activity activity, int panelId) {
        super();
        this.activity = activity;
        panel = (ViewGroup) activity.findViewById(panelId);
        titleView = (TextView) panel.findViewById(R.id.editName);
        noteEdit = (EditText) panel.findViewById(R.id.dialogpal_message);
        moreButton = panel.findViewById(R.id.btnMoreOptionsForNote);
        ViewGroup notWrappedContentContainer = panel.findViewById(R.id.notWrappedContent);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A press on the title or the editor closes the popup; returning false lets the view still
        // handle the touch itself, such as placing the cursor.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (menu != null)
                menu.dismiss();
        }
        return false;
    }

    private Context getContext() {
        return activity;
    }

    private Animation getSlideInAnimation() {
        if (slideInAnimation == null) {
            slideInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
        }
        return slideInAnimation;
    }

    /**
     * The listener is attached once; the panel becomes GONE only when the slide ends, so
     * isVisible() stays true until then.
     */
    private Animation getSlideOutAnimation() {
        if (slideOutAnimation == null) {
            slideOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_down);
            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    panel.setVisibility(View.GONE);
                }
            });
        }
        return slideOutAnimation;
    }

    private void show() {
        View notWrappedContentContainer = panel.findViewById(R.id.notWrappedContent);
        notWrappedContentContainer.setVisibility(View.INVISIBLE);
        notWrappedContentContainer.setVisibility(View.VISIBLE);
        final View linNoteContainer = panel.findViewById(R.id.linNoteContainer);
        final View linTitleContainer = panel.findViewById(R.id.linTitleContainer);
        // Cancels a slide-out still in progress and forces the panel GONE so it is shown and slid
        // in again below.
        if (animating) {
            panel.clearAnimation();
            animating = false;
            panel.setVisibility(View.GONE);
        }
        if (!isVisible()) {
            // Showing is posted rather than done at once; a panel that is already visible only
            // gets its new content.
            panel.post(new Runnable() {
                @Override
                public void run() {
                    panel.setVisibility(View.VISIBLE);
                    if (animatePanel)
                        panel.startAnimation(getSlideInAnimation());
                }
            });
        }
    }

    /*
        Returns true if the note was saved
     */
    private boolean saveNote() {
        // The text is trimmed, so text of only spaces counts as empty and trimmed length is what
        // the 4000 limit checks.
        final String note = noteEdit.getText().toString().trim();
        // Outside conversation series (and for video notes, which have no transcript), empty text
        // is still stored as an empty note. In a conversation series, empty text stores nothing and instead deletes a note already
        // stored.
        if (transcript == null || !AppUtils.isConversationSeries(transcript.getTranscriptSeries()) || !TextUtils.isEmpty(note)) {
            // Text over 4000 characters is not stored; the toast is posted to the main looper and
            // the note record is left unchanged.
            if (note.length() > 4000) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), R.string.long_text, Toast.LENGTH_SHORT).show();
                    }
                });
                return false;
            }
            // The update time is set on every save; the creation time and subTranscriptId are set
            // only while the record has no id, that is, before its first create.
            this.note.setNote(note);
            this.note.setUpdated(System.currentTimeMillis());
            if (this.note.getId() == null) {
                this.note.setCreated(System.currentTimeMillis());
                this.note.setSubTranscriptId(subTranscript.getId());
            }
            if (transcript != null) {
                this.note.setTranscriptId(transcript.getId());
            }
            // The excerpt is rebuilt from the paragraph text on each save, truncated to 100 by
            // AppUtils.truncate.
            this.note.setParagraphExcerpt(AppUtils.truncate(subTranscript.getEnCleanedUp(), 100));
            // An id marks a stored note, so it decides update versus create.
            if (this.note.getId() != null)
                UserNoteCatalog.update(this.note);
            else
                UserNoteCatalog.create(this.note);
            return true;
        } else {
            if (this.note != null && this.note.getId() != null) {
                // Hides the panel at once without saving and runs onHidden, then removes the
                // stored note; a note never stored is left alone.
                hide(false, true, false);
                // making sure we delete that note
                UserNoteCatalog.deleteById(this.note.getId());
            }
            return false;
        }

    }

    public boolean isVisible() {
        return panel.getVisibility() == View.VISIBLE;
    }

    public static TranscriptNotePanel create(Activity context, int panelId) {
        return new TranscriptNotePanel(context, panelId);
    }

    /**
     * binds this panel to data
     */
    public void bind(Transcript transcript, VideoTranscript videoTranscript, SubTranscript subTranscript, SubTranscriptNotes notes, Runnable onHidden) {
        this.transcript = transcript;
        this.onHidden = onHidden;
        // Same preference as the paragraph menu: only the exact string "true" turns on slide
        // animations, and getPref must not return null.
        animatePanel = UserPrefs.getPref("PREFS_ANIMATE_T_PANEL").equals(String.valueOf(true));
        this.subTranscript = subTranscript;
        UserSubTranscriptNote note = notes.getNote(subTranscript);
        if (note != null) {
            this.note = note;
        } else {
            // A fresh record has a null id and null text, so saveNote will create it and the
            // editor starts empty.
            this.note = new UserSubTranscriptNote();
        }
        // A new popup is built on each bind, and its actions are matched by their localized label
        // strings.
        menu = new ActionPopup(getContext(), new ActionPopup.PopupMenuListener() {

            @Override
            public void onItemSelected(Object ref, String action, int position) {
                if (action.equals(getContext().getString(R.string.save))) {
                    // Save hides with saving, animates out, and runs onHidden.
                    hide(true, true, true);
                }
                else if (action.equals(getContext().getString(R.string.delete))) {
                    // Delete hides at once without saving, runs onHidden, and only then removes
                    // the note by id.
                    hide(false, true, true);
                    UserNoteCatalog.deleteById(TranscriptNotePanel.this.note.getId());
                }
                else if (action.equals(getContext().getString(R.string.clear))) {
                    // Clear only empties the editor; nothing is stored until a save.
                    noteEdit.setText("");
                }
            }
        });

        titleView.setOnTouchListener(this);
        noteEdit.setOnTouchListener(this);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu(v, TranscriptNotePanel.this.note, new String[]{getContext().getString(R.string.save), getContext().getString(R.string.clear), getContext().getString(R.string.delete)});
            }

            // Tapping again for the same note closes the popup; if it is open for another note, it
            // is closed and reopened anchored to this button.
            private void toggleMenu(View v, UserSubTranscriptNote ref, String[] actions) {
                if (menu.isShowingFor(ref)) {
                    menu.dismiss();
                } else {
                    if (menu.isShowing()) {
                        menu.dismiss();
                        menu.show(v, ref, actions, null, true, true);
                    } else {
                        menu.show(v, ref, actions, null, true, true);
                    }
                }

            }
        });
        if (this.note.getNote() != null) {
            noteEdit.setText(this.note.getNote());
        } else {
            noteEdit.setText("");
            // For a note with no text, the window flags that block focus and the input method are
            // cleared and the keyboard is asked to show, so typing can begin at once.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        titleView.setText(subTranscript.getEnCleanedUp());
        show();
    }

    /**
     * Hides the panel
     *
     * @param save       true if this note should be saved
     * @return true if the panel was hidden and false otherwise
     */
    public boolean hide(boolean save, boolean animateOut, boolean runCalback) {
        // While sliding out, returns false and leaves the popup and keyboard as they are.
        if (animating)
            return false;
        // The popup and keyboard are closed before the visibility check, so even a call on a
        // hidden panel closes them.
        dismissMenu();
        AppUtils.hideKeyboard(activity, noteEdit);
        if (!isVisible())
            return false;
        if (save) {
            // A sync is requested only when saveNote stored something. The trimmed length is
            // checked again to tell the too-long failure apart from the empty conversation-series
            // case. For example, 4001 characters returns true with the panel open and no onHidden;
            // empty text in a conversation series goes on to the hiding steps below.
            if (saveNote()) {
                // request for a sync on this note
                SyncAlarmReceiver.requestSync();
            } else if (noteEdit.getText().toString().trim().length() > 4000) {
                // Too long to store: the panel stays open with the text, and the press counts as handled.
                return true;
            }
        }
        // The panel slides out only when both the preference and the caller allow it; otherwise it
        // is hidden at once.
        if (isVisible() && !animating) {
            if (animatePanel && animateOut)
                panel.startAnimation(getSlideOutAnimation());
            else
                panel.setVisibility(View.GONE);
        }
        // onHidden runs right away, before an animated slide-out has finished.
        if (onHidden != null && runCalback)
            onHidden.run();
        return true;
    }

    /**
     * Returns whether a popup was actually closed; it is false before the first bind, when no
     * popup exists yet.
     */
    public boolean dismissMenu() {
        if (menu != null && menu.isShowing()) {
            menu.dismiss();
            return true;
        }
        return false;
    }

}
