/*
 * Drives a bottom sheet that shows a translation or grammar note for one SubTranscript, built from
 * views already present in the activity's layout. create binds those views and wires the close,
 * maximize and send-to-Anki buttons. display fills in the text and rebuilds the options popup,
 * then calls showPanel, which sizes the sheet and slides or fades it in. hide reverses this and
 * runs the onDone callback that display stored. The animating flag is shared by the slide-out
 * listener, showPanel and hide, so a running slide-out is either finished or cancelled before the
 * panel changes state again.
 */
package org.zaldeno.ebookpal.comp;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.views.ActionPopup;
import org.zaldeno.utils.AppUtils;

public class GrammarPanel implements View.OnTouchListener {
    private TextView nameView;
    private WebView webView;
    private TextView textView;
    private View moreButton;
    private View closeButton;
    private final View maximizeButton;
    private final View sendButton;
    private final TextView errorView;
    private ActionPopup actionPopup;
    private ViewGroup panelContainer;
    private Activity activity;
    private SubTranscript subTranscript;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    /**
     * True only while the slide-out runs. hide refuses to act while it is set, and showPanel
     * cancels the slide-out by clearing it.
     */
    private boolean animating;
    /**
     * Stored by display and run by hide when runDone is true.
     */
    private Runnable onDone;
    /**
     * Read from user prefs on each display. When false, show and hide skip the slide animations.
     */
    private boolean animateEnabled;
    /**
     * Full-height mode, toggled by the maximize button. showPanel resets it to false on every
     * display.
     */
    private boolean expanded = false;

    /**
     * Looks up every child view under the container, so containerViewId must name a layout holding
     * all these ids. The holder is emptied and given an inflated placeholder, whose text view is
     * what display fills.
     */
    private GrammarPanel(Activity activity, int containerViewId) {
        this.activity = activity;
        panelContainer = activity.findViewById(containerViewId);
        nameView =  panelContainer.findViewById(R.id.editName);
        errorView =  panelContainer.findViewById(R.id.textErrorInflatingWebViewGrammar);
        errorView.setVisibility(View.GONE);
        ViewGroup holder = panelContainer.findViewById(R.id.linWebViewContainer);
        holder.setVisibility(View.VISIBLE);
        holder.removeAllViews();
        webView = null;
        View placeholder = activity.getLayoutInflater().inflate(R.layout.merge_webview_compat_textview, holder, false);
        textView = placeholder.findViewById(R.id.textviewWeb);
        holder.addView(placeholder);
        moreButton =  panelContainer.findViewById(R.id.btnMoreOptionsForNote);
        closeButton =  panelContainer.findViewById(R.id.btnCloseGrammar);
        maximizeButton =  panelContainer.findViewById(R.id.btnMaximizeGrammar);
        sendButton =  panelContainer.findViewById(R.id.btnSendGrammarToAnki);
        if (webView != null) {
            webView.clearCache(true);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setJavaScriptEnabled(false);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(true, true);
            }
        });

        maximizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {toggleExpanded();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Blank lines are collapsed once before the note goes to the card dialog. "a\n\nb"
                // becomes "a\nb", but a run of three newlines only shrinks to two.
                String content = textView.getText().toString().replace("\n\n", "\n");
                AnkiCardHelper.showAddCardDialog(activity, "", content, null, null, null, null);
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (actionPopup != null) actionPopup.dismiss();
        }
        return false;
    }

    private Context getContext() {
        return activity;
    }

    /**
     * Computes the content height from the parent's current height. Expanded means full height. On
     * tablets it is half in portrait and two thirds in landscape. On phones it is half plus 100 dp
     * in portrait and all but 50 dp in landscape; for example, a 1,600 px parent in portrait with
     * dpToPx(100) = 200 gives 1,000 px. If the content's current height is within 10 dp of the
     * target, the current height is kept.
     */
    private int computeTargetHeight() {
        View parent = (View) panelContainer.getParent();
        int parentHeight = parent.getHeight();
        int target;

        if (expanded) {
            target = parentHeight;
        } else if (AppUtils.isTabletScreen()) {
            target = AppUtils.isScreenPortrait() ? (parentHeight / 2) : (2 * parentHeight / 3);
        } else {
            target = AppUtils.isScreenPortrait()
                    ? (parentHeight / 2 + AppUtils.dpToPx(100))
                    : (parentHeight - AppUtils.dpToPx(50));
        }

        View content = panelContainer.findViewById(R.id.linGrammarPanelBottomContent);
        int wrappedHeight = content.getHeight();

        // Use the wrapped height if it is within 10dp of the target
        boolean useWrapped = AppUtils.isWithinTolerance(wrappedHeight, target, AppUtils.dpToPx(10));
        return useWrapped ? wrappedHeight : target;
    }

    /**
     * Built once and cached. When the slide-in ends, the dim fades in, so the background darkens
     * only after the sheet arrives.
     */
    private Animation getSlideInAnimation() {
        if (slideInAnimation == null) {
            slideInAnimation =
                    AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
            slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    fadeBackground(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        return slideInAnimation;
    }

    /**
     * Cached like the slide-in. animating is set when the slide starts and checked when it ends.
     * If showPanel cleared the flag to cancel the slide, the end handler neither hides the panel
     * nor wipes its new content.
     */
    private Animation getSlideOutAnimation() {
        if (slideOutAnimation == null) {
            slideOutAnimation =
                    AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_down);
            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!animating) return;
                    animating = false;
                    panelContainer.setVisibility(View.GONE);
                    clearContent();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        return slideOutAnimation;
    }

    /**
     * Resets to the collapsed height and clears the dim. If a slide-out is in flight, it is
     * cancelled and the panel is hidden at once so it can be shown again below.
     */
    private void showPanel() {
        expanded = false;
        int target = computeTargetHeight();
        View content = panelContainer.findViewById(R.id.linGrammarPanelBottomContent);
        content.getLayoutParams().height = target;
        content.requestLayout();
        panelContainer.setBackgroundColor(Color.parseColor("#00000000"));
        View notWrapped = panelContainer.findViewById(R.id.notWrappedContent);
        notWrapped.setVisibility(View.INVISIBLE);
        notWrapped.setVisibility(View.VISIBLE);
        View containerActions = panelContainer.findViewById(R.id.linGrammarNoteContainer);
        View titleContainer = panelContainer.findViewById(R.id.linTitleContainer);

        if (animating) {
            animating = false;
            panelContainer.clearAnimation();
            panelContainer.setVisibility(View.GONE);
        }
        // If the panel is already visible, only its height changes. Otherwise it is made visible
        // and animated in a later message, after the height change above has been requested.
        if (!isVisible()) {
            panelContainer.post(new Runnable() {
                @Override
                public void run() {
                    panelContainer.setVisibility(View.VISIBLE);
                    if (animateEnabled)
                        panelContainer.startAnimation(getSlideInAnimation());
                    else
                        fadeBackground(true);
                }
            });
        }
    }

    /**
     * Resets the text and its scroll parent to the top and empties the text, so the next display
     * starts without a stale note.
     */
    private void clearContent() {
        if (textView != null) {
            textView.scrollTo(0, 0);
            textView.setText("");
            if (textView.getParent() != null) {
                textView.getParent().requestLayout();
                ((ViewGroup) textView.getParent()).scrollTo(0, 0);
            }
        }
    }

    /**
     * Flips expanded and animates the content height from its current value to the new target over
     * 300 ms, writing each frame into the layout params.
     */
    private void toggleExpanded() {
        expanded = !expanded;
        int target = computeTargetHeight();
        View content = panelContainer.findViewById(R.id.linGrammarPanelBottomContent);
        ValueAnimator height = ValueAnimator.ofObject(new IntEvaluator(), content.getHeight(), target);
        height.setDuration(300);
        height.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                View content = panelContainer.findViewById(R.id.linGrammarPanelBottomContent);
                ViewGroup.LayoutParams result = content.getLayoutParams();
                //noinspection RedundantCast
                result.height = (Integer) animation.getAnimatedValue();
                content.requestLayout();
            }
        });
        height.start();
    }

    public static GrammarPanel create(Activity activity, int containerViewId) {
        return new GrammarPanel(activity, containerViewId);
    }

    public boolean isVisible() {
        return panelContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing on an empty translation, leaving the panel as it was. Otherwise it stores the
     * callback and transcript, rebuilds the popup, renders the translation and shows the panel.
     * Any failure shows a toast and is reported to Crashlytics instead of propagating.
     */
    public void display(SubTranscript subTranscript, String translation, Runnable onDone) {
        if (TextUtils.isEmpty(translation)) return;
        this.onDone = onDone;
        this.animateEnabled = UserPrefs.getPref("PREFS_ANIMATE_T_PANEL").equals("true");
        this.subTranscript = subTranscript;
        actionPopup = new ActionPopup(getContext(), new ActionPopup.PopupMenuListener() {
            @Override
            public void onItemSelected(Object moreKey, String selected, int index) {

            }
        });
        nameView.setOnTouchListener(this);

        moreButton.setOnClickListener(new View.OnClickListener() {
            // Tapping again for the same transcript closes the popup. If the popup is open for
            // another transcript, it is closed and reopened anchored to this button.
            private void togglePopup(View view, SubTranscript subTranscript, String[] items) {
                if (actionPopup.isShowingFor(subTranscript)) {
                    actionPopup.dismiss();
                } else if (actionPopup.isShowing()) {
                    actionPopup.dismiss();
                    actionPopup.show(view, subTranscript, items, null, true, true);
                } else {
                    actionPopup.show(view, subTranscript, items, null, true, true);
                }
            }

            @Override
            public void onClick(View v) {
                // Reads the field at click time, so the popup targets the transcript from the
                // latest display call.
                togglePopup(v, GrammarPanel.this.subTranscript,
                        new String[]{getContext().getString(R.string.save), getContext().getString(R.string.delete), getContext().getString(R.string.clear)});
            }
        });
        nameView.setText(subTranscript.getEnCleanedUp());
        String html = translation;
        if (webView != null) {
            html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\n" +
                    "        \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                    "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns=\"http://www.w3.org/1999/html\">\n" +
                    "\n" +
                    "<head>\n" +
                    "    <meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\"/>\n" +
                    "    <link rel=\"stylesheet\" href=\"css.css\" type=\"text/css\">\n" +
                    "<style type=\"text/css\">\n" +
                    "@font-face {\n" +
                    "    font-family: MyFont;\n" +
                    "    src: url(\"file:///android_asset/fonts/en/IranSansMobile-Regular.ttf\")\n" +
                    "}\n" +
                    "body {\n" +
                    "    font-family: MyFont;\n" +
                    "    font-size: medium;\n" +
                    "    text-align: justify;\n" +
                    "}\n" +
                    "</style></head>\n" +
                    "\n" +
                    "<body background=\"transparent\" dir=\"ltr\">" + html + "</body>\n" +
                    "\n" +
                    "</html>";
        }
        try {
            String base64Coded = Base64.encodeToString(html.getBytes("UTF-8"), Base64.DEFAULT);
            if (webView != null)
                webView.loadData(base64Coded, "text/html; charset=utf-8", "base64");
            else if (textView != null) {
                // Parses the raw translation rather than the wrapped document, then scrolls both
                // the text and its parent back to the top.
                textView.setText(Html.fromHtml(translation), TextView.BufferType.SPANNABLE);
                textView.scrollTo(0, 0);
                if (textView.getParent() != null) {
                    textView.getParent().requestLayout();
                    ((ViewGroup) textView.getParent()).scrollTo(0, 0);
                }
            }
            showPanel();
        } catch (Throwable e) {
            Toast.makeText(activity, "error displaying grammar, retry in a few minutes.", Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Fades the dim in by animating 0..50 over 300 ms and scaling to an alpha of 0..90. For
     * example, 25 becomes 45, hex 2d, giving #2d000000. Single hex digits are zero-padded so
     * parseColor always gets eight digits. Fading out is an immediate switch to transparent.
     */
    private void fadeBackground(boolean in) {
        if (in) {
            ValueAnimator colorAnimation = ValueAnimator.ofInt(0, 50);
            colorAnimation.setDuration(300);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int animatedValue = (int) animator.getAnimatedValue();
                    int value = animatedValue * 90 / 50;
                    String hex = Integer.toHexString(value);
                    if (hex.length() == 1) hex = "0" + hex;
                    panelContainer.setBackgroundColor(Color.parseColor("#" + hex + "000000"));
                }

            });
            colorAnimation.start();
        } else {
            panelContainer.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Returns false and does nothing while a slide-out runs or when the panel is already hidden.
     * Otherwise it closes the popup, drops the dim, hides the panel with or without the slide, and
     * runs onDone if runDone is set. With the slide, onDone runs before the panel is actually
     * gone.
     */
    public boolean hide(boolean animate, boolean runDone) {
        if (animating)
            return false;
        dismissPopup();
        boolean supressDone = false;
        if (isVisible()) {
            supressDone = false;
            fadeBackground(false);
        } else {
            return false;
        }
        if (isVisible() && !animating)
            if (animateEnabled && animate)
                panelContainer.startAnimation(getSlideOutAnimation());
            else {
                panelContainer.setVisibility(View.GONE);
                clearContent();
            }
        if (!supressDone && onDone != null && runDone)
            onDone.run();
        return true;
    }

    /**
     * Returns true only when it actually closed a showing popup.
     */
    public boolean dismissPopup() {
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Matches by transcript id, and only while the panel is visible. A null on either side gives
     * false.
     */
    public boolean isShowingFor(SubTranscript subTranscript) {
        return isVisible() && this.subTranscript != null && subTranscript != null && this.subTranscript.getId().equals(subTranscript.getId());
    }
}
