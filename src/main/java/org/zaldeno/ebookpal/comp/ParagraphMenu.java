/*
 * Shows a bottom action panel for one paragraph (a SubTranscript) and tracks which paragraph and
 * list position it was opened for. Build the panel with create(), then call bind() each time a
 * paragraph is picked. bind() stores the paragraph, callback and position, sets which actions are
 * visible, and slides the panel in. Every action view except close reports to the one listener
 * passed in, which can read getSubTranscript() and getPosition() to act on the bound paragraph.
 * hide() closes the panel and can run the callback. The animate flag and the animating flag are
 * shared by show, hide and the slide-out listener.
 */
package org.zaldeno.ebookpal.comp;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.utils.AppUtils;

public class ParagraphMenu {

    private final View addNoteView;
    private final ViewGroup panel;
    private final View grammarView;
    private final View copyView;
    private final View playFromHereView;
    private final View shareView;
    private final View closeView;
    private final View askView;
    private final View askGrammarView;
    private final View reportIssueView;
    private final TextView titleView;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private Activity activity;
    /**
     * Read from the animation preference on each bind, not once at construction.
     */
    private boolean animate;
    /**
     * Set only by the slide-out listener, so it is true only while the panel is sliding out.
     */
    private boolean animating;
    private SubTranscript subTranscript;
    private int position;
    private Runnable callback;

    private ParagraphMenu(Activity context, int panelId, View.OnClickListener listener, boolean hideAddNote) {
        super();
        this.activity = context;
        // panelId must name a ViewGroup in the activity's current layout, or the cast or the
        // lookups below fail.
        panel = (ViewGroup) context.findViewById(panelId);
        playFromHereView = panel.findViewById(R.id.linPlayFromHereSideMenu);
        shareView = panel.findViewById(R.id.liSocialParagSendThisParag);
        copyView = panel.findViewById(R.id.linCopyEnText);
        addNoteView = panel.findViewById(R.id.linAddNote);
        grammarView = panel.findViewById(R.id.linSubGrammar);
        askGrammarView = panel.findViewById(R.id.linSubAskForGrammar);
        reportIssueView = panel.findViewById(R.id.linSubReportIssueForThisSub);
        askView = panel.findViewById(R.id.linAsk);
        titleView = (TextView) panel.findViewById(R.id.editName);
        closeView = panel.findViewById(R.id.btnCloseParagMenu);
        // The action views all share the caller's listener, so that listener has to tell them
        // apart by view; close gets its own listener below.
        copyView.setOnClickListener(listener);
        addNoteView.setOnClickListener(listener);
        grammarView.setOnClickListener(listener);
        askGrammarView.setOnClickListener(listener);
        reportIssueView.setOnClickListener(listener);
        askView.setOnClickListener(listener);
        playFromHereView.setOnClickListener(listener);
        shareView.setOnClickListener(listener);

        if (SocialSession.verboseLogging)
            shareView.setVisibility(View.VISIBLE);
        else
            shareView.setVisibility(View.GONE);

        // With hideAddNote, the add-note action is hidden.
        if (hideAddNote)
            addNoteView.setVisibility(View.GONE);
        else
            addNoteView.setVisibility(View.VISIBLE);

        // The config is read only here, so a later change to auto scroll does not affect a menu
        // that was already built.
        if (SyncClient.ConfigHolder.getConfig().getAutoScrollEnabled())
            playFromHereView.setVisibility(View.VISIBLE);
        else
            playFromHereView.setVisibility(View.GONE);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button animates out when the preference allows, and runs the bound
                // callback.
                hide(true, true);
            }
        });
        // Ask is always hidden, even though it has a listener attached above.
        askView.setVisibility(View.GONE);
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
     * The listener is attached once, when the animation is first loaded; the panel only becomes
     * GONE when the slide finishes, so isVisible() stays true during the slide.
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
        notWrappedContentContainer.setVisibility(View.VISIBLE);
        // If a slide-out is still running, cancel it and force the panel GONE so the check below
        // treats it as hidden and slides it in again.
        if (animating) {
            panel.clearAnimation();
            animating = false;
            panel.setVisibility(View.GONE);
        }
        if (!isVisible()) {
            // The visibility change and slide-in run in a posted task, not right away; a panel
            // that is already visible is only refreshed with the new data.
            panel.post(new Runnable() {
                @Override
                public void run() {
                    panel.setVisibility(View.VISIBLE);
                    if (animate)
                        panel.startAnimation(getSlideInAnimation());
                }
            });
        }
    }

    public SubTranscript getSubTranscript() {
        return subTranscript;
    }

    public boolean isVisible() {
        return panel.getVisibility() == View.VISIBLE;
    }

    public static ParagraphMenu create(Activity context, int panelId, View.OnClickListener listener, boolean hideAddNote) {
        return new ParagraphMenu(context, panelId, listener, hideAddNote);
    }

    public void bind(SubTranscript subTranscript, Runnable callback, int position) {
        this.callback = callback;
        this.position = position;
        // Calls equals on the preference value, so getPref must not return null here; only the
        // exact string "true" enables animation.
        animate = UserPrefs.getPref("PREFS_ANIMATE_T_PANEL").equals(String.valueOf(true));
        this.subTranscript = subTranscript;
        if (AppUtils.isRegularSubTranscript(subTranscript))
            copyView.setVisibility(View.VISIBLE);
        else
            copyView.setVisibility(View.GONE);
        titleView.setText(subTranscript.getEnCleanedUp());
        // On every bind, grammar and ask-grammar are hidden and report-issue is shown, whatever
        // the previous paragraph showed.
        grammarView.setVisibility(View.GONE);
        askGrammarView.setVisibility(View.GONE);
        reportIssueView.setVisibility(View.VISIBLE);
        show();
    }

    /**
     * Returns false and does nothing, not even the callback, while sliding out or when already
     * hidden; otherwise returns true.
     */
    public boolean hide(boolean animateOut, boolean runCallback) {
        if (animating)
            return false;
        if (!isVisible())
            return false;
        if (isVisible() && !animating) {
            // The panel animates only if both the preference and the caller allow it; otherwise it
            // disappears at once.
            if (animate && animateOut)
                panel.startAnimation(getSlideOutAnimation());
            else
                panel.setVisibility(View.GONE);
        }
        // The callback runs right away, so with animation it runs before the panel is gone: for
        // example, hide(true, true) starts the slide, runs the callback, returns true, and the
        // panel becomes GONE only when the slide ends.
        if (callback != null && runCallback)
            callback.run();
        return true;
    }


    public int getPosition() {
        return position;
    }

}
