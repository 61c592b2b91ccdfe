/*
 * Renders one SubTranscript as a transcript row inflated from row_subtranscript. The main text is
 * an STextView with word taps, long-press and line data, and there can also be a secondary "fa"
 * text, a section or subsection header with a play button, an inline grammar button, user and
 * grammar note bars, an image, or a centered decoration for "***". bind reads the item's control
 * markers, the series and user prefs, and stores the chosen colors and bold flag in fields.
 * applyTextPrefs then applies them, and final text layout is handed to a JustifyTextTask posted on
 * the caller's handler. applyTextPrefs and bindNoteBar can be called again for the item bound
 * last, and updateTextStates refreshes highlights across the subtree.
 */
package org.zaldeno.evillage.comp.subelements;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.ebookpal.comp.StretchingImageView;
import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.adapter.SubTranscriptNotes;
import org.zaldeno.evillage.adapter.TranscriptLongClickListener;
import org.zaldeno.evillage.comp.GrammarNoteBar;
import org.zaldeno.evillage.comp.TranscriptRowListener;
import org.zaldeno.evillage.comp.UserSubNoteBar;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.AppUtils;

public class SubTranscriptView extends LinearLayout {

    private int layoutPass;
    private TextView sectionNameView;
    private LinearLayout sectionNameLayout;
    private ImageButton playButton;
    private TextView sectionDescView;
    private STextView mainText;
    private TextView secondaryText;
    private StretchingImageView image;
    private UserSubNoteBar userNoteBar;
    private GrammarNoteBar grammarNoteBar;

    /**
     * The item bound last; it is null until bind runs, and while it is null, applyTextPrefs and
     * bindNoteBar do nothing.
     */
    private SubTranscript subTranscript;
    private View centerDecoration;
    private TranscriptRowListener listener;
    private int position;

    /**
     * Decided in bind and read by applyTextPrefs to pick both typefaces.
     */
    private boolean boldText;

    /**
     * Day-mode colors chosen by bind; night mode uses resource colors instead.
     */
    private int mainTextColor, secondaryTextColor;

    /**
     * Set to true by bind after its first run.
     */
    private boolean rendered = false;
    private View inlineGrammarTitle;
    private TextView inlineHintView;
    private Button inlineGrammarButton;

    public SubTranscriptView(Context context) {
        super(context);
        initViews(context, null);
    }

    /**
     * Every constructor calls this, so the cached child views are looked up once from the inflated
     * layout.
     */
    private void initViews(Context context, AttributeSet attrs) {
        if (attrs != null) {
            attrs.getAttributeValue(null, "displayMode");
        }
        inflate(context, R.layout.row_subtranscript, this);
        sectionNameView = (TextView) findViewById(R.id.textSectionName);
        sectionDescView = (TextView) findViewById(R.id.textSectionDesc);
        playButton = (ImageButton) findViewById(R.id.imgPlaySectionOn);
        sectionNameLayout = (LinearLayout) findViewById(R.id.linSectionName);
        mainText = (STextView) findViewById(R.id.text1);
        secondaryText = (TextView) findViewById(R.id.text2);

        centerDecoration = findViewById(R.id.imgCenterDecoration);
        image = (StretchingImageView) findViewById(R.id.img);


        userNoteBar = (UserSubNoteBar) findViewById(R.id.userSubNoteBarLeft);
        grammarNoteBar = (GrammarNoteBar) findViewById(R.id.grammarNoteBarLeft);

        inlineGrammarTitle = findViewById(R.id.linInlineGrammarTitle);
        inlineHintView = (TextView) findViewById(R.id.textInlineHintForSub);
        inlineGrammarButton = (Button) findViewById(R.id.btnInlineGrammarForSub);
        inlineGrammarVisibility = findViewById(R.id.btnInlineGrammarForSubVisibility);
    }

    private View inlineGrammarVisibility;


    /**
     * Reads the prefs on every call, so calling it after a pref change restyles the bound row.
     * Line spacing is applied only on API 14 and above.
     */
    public void applyTextPrefs() {
        if (subTranscript != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mainText.setLineSpacing(AppUtils.dpToPx(UserPrefs.getLineSpacingPref()), 1.0f);
                secondaryText.setLineSpacing(AppUtils.dpToPx(UserPrefs.getLineHeight()), 1.0f);
            }

            mainText.setTextSize(UserPrefs.getAdjustedTextSize(false));
            mainText.setTypeface(UserPrefs.getCurrentTypeface(boldText));
            secondaryText.setTypeface(UserPrefs.getIranSansTypeface(boldText));

            if (UserPrefs.isNightModeActive()) {
                mainText.setTextColor(getContext().getResources().getColor(R.color.text_night_mode));
                secondaryText.setTextColor(getContext().getResources().getColor(R.color.text_night_mode_darker));
            } else {
                mainText.setTextColor(mainTextColor);
                secondaryText.setTextColor(secondaryTextColor);
            }
        }

    }

    /**
     * Shows or hides both note-bar containers together; a later bind sets them again on its own
     * terms.
     */
    public void setNoteBarsVisible(boolean visible) {
        View userNoteBarContainer = findViewById(R.id.userSubNoteBarLeftContainer);
        userNoteBarContainer.setVisibility(visible ? View.VISIBLE : View.GONE);

        View grammarNoteBarContainer = findViewById(R.id.grammarNoteBarLeftContainer);
        grammarNoteBarContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public SubTranscriptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    @TargetApi(11)
    public SubTranscriptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    @TargetApi(21)
    public SubTranscriptView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }

    /**
     * Rebinds every part of the row for one item. The order matters: colors and bold are decided
     * before applyTextPrefs runs, and the text is set on mainText before the JustifyTextTask is
     * built with its owner id.
     */
    public void bind(SubTranscript subTranscript, Transcript transcript, int position, TranscriptRowListener listener, STextView.OnWordClickListener wordClickListener, View.OnClickListener grammarClickListener, View.OnClickListener grammarVisibilityClickListener, SubTranscriptNotes userNotes, boolean dented, View.OnClickListener clickListener, boolean justifyEnabled, List<String> lineEnds, Handler handler) {
        this.subTranscript = subTranscript;
        this.listener = listener;
        this.position = position;

        // Reset before deciding; the "***" branch keeps black, while the other branch overwrites
        // both colors.
        this.mainTextColor = Color.BLACK;
        this.secondaryTextColor = Color.BLACK;


        if (playButton != null)
            playButton.setOnClickListener(clickListener);

        boolean nightMode = UserPrefs.isNightModeActive();

        TranscriptSeries transcriptSeries = transcript.getTranscriptSeries();
        // The fa text is allowed when there is no series or the series is multi-language, and the
        // state pref is off or auto.
        boolean showFa = (transcriptSeries == null || transcriptSeries.getMultiLang()) && UserPrefs.isStateOffOrAuto();

        mainText.setLongListener(new TranscriptLongClickListener(listener, this, subTranscript, position));
        String en = subTranscript.getEnCleanedUp();
        String speaker = subTranscript.getSpeaker();

        // Justification for the task needs both the caller's flag and a non-empty main text.
        boolean justifyText = justifyEnabled && !TextUtils.isEmpty(en);

        String fa = subTranscript.getFaDecrypted();
        boolean fatext = !TextUtils.isEmpty(fa) && showFa;

        // When fa is not shown, the secondary text is left as it is; its visibility is set further
        // down.
        if (fatext) {
            secondaryText.setText(fa);
            secondaryText.setTextSize(UserPrefs.getAdjustedTextSize(true));
        }

        boolean center = false;
        // A "***" line becomes a centered decoration, so fa is turned off here and the texts,
        // image, header and play button are hidden below.
        if (en != null && en.trim().equalsIgnoreCase("***")) {
            center = true;
            mainText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            secondaryText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            fatext = false;
        } else {
            mainText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            secondaryText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }

        // Line justification for mainText is turned off for centered items, whatever the text
        // content.
        boolean justifyLines = !subTranscript.isCentered() && justifyEnabled;

        inlineHintView.setVisibility(View.GONE);

        // For a grammar item, the item's note is cleared. The inline button is shown when no
        // Grammar record exists or its user "dont show until" time has passed.
        if (subTranscript.hasGrammar()) {
            subTranscript.setNote(null);
            Grammar gr = org.zaldeno.ebookpal.dal.catalog.GrammarDao.findByIdentifier(subTranscript.getGrammarIdentifier2());
            boolean showButton = gr == null || gr.getUserDontShowUntil() < System.currentTimeMillis();

            if (showButton) {
                inlineGrammarTitle.setVisibility(VISIBLE);
                inlineGrammarButton.setText(subTranscript.getGrammarTitle());
                inlineGrammarButton.setOnClickListener(grammarClickListener);
                inlineGrammarVisibility.setOnClickListener(grammarVisibilityClickListener);
            }

        } else {
            inlineGrammarTitle.setVisibility(GONE);
        }

        bindNoteBar(userNotes);

        // The grammar note bar container shows only when a listener is given; bindNoteBar above
        // uses the listener stored at the top of bind.
        if (listener == null) {
            View grammarNoteBarContainer = findViewById(R.id.grammarNoteBarLeftContainer);
            grammarNoteBarContainer.setVisibility(GONE);
        } else {
            View grammarNoteBarContainer = findViewById(R.id.grammarNoteBarLeftContainer);
            grammarNoteBarContainer.setVisibility(VISIBLE);
        }
        grammarNoteBar.bind(subTranscript, listener, position);


        if (center) {
            mainText.setVisibility(View.GONE);
            secondaryText.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
            sectionNameLayout.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            centerDecoration.setVisibility(VISIBLE);
            if (nightMode) {
                centerDecoration.setBackgroundResource(R.drawable.bg_decoration_center_rev);
            } else {
                centerDecoration.setBackgroundResource(R.drawable.bg_decoration_center);
            }
        } else {
            // Reads the per-item control markers that decide bold, side padding, color, centering
            // and section kind.
            boolean bold = subTranscript.controls("[bold]");
            String paddingStr = subTranscript.getControlValue("[dented:]");
            String colorStr = subTranscript.getControlValueFull("[color:");

            // Sample items always get a fixed color, overriding any color control.
            if (subTranscript.controlsFull(RuntimeWord.CONTROL_SAMPLE)) {
                colorStr = "#606060";
            }
            boolean colored = subTranscript.controls("[colored]");
            boolean centered = subTranscript.isCentered();
            boolean sec = subTranscript.controls("[section:]");
            boolean subSec = subTranscript.controls("[subsection:]");
            sectionNameLayout.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            // A story title is forced centered and bold with a fixed color; the section branches
            // below can still clear bold.
            if (subTranscript.controlsFull(RuntimeWord.CONTROL_STORY_TITLE)) {
                centered = true;
                bold = true;
                colorStr = "#616ca1";
            }
            // A section row shows its name as a label with the text beside it as the description,
            // and hides the label when the name is empty. The play button appears only when the
            // item has a start time.
            if (sec) {
                sectionNameView.setVisibility(View.VISIBLE);
                String secName = subTranscript.getControlValue("[section:]");
                if (!TextUtils.isEmpty(secName))
                    sectionNameView.setText(secName);
                else
                    sectionNameView.setVisibility(View.GONE);

                sectionDescView.setText(en);
                sectionNameLayout.setVisibility(VISIBLE);
                if (centered) {
                    sectionNameLayout.setGravity(Gravity.CENTER);
                } else {
                    sectionNameLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                }
                sectionNameView.setBackgroundResource(R.drawable.bg_section_textview_rounded);
                // A name longer than one character gets 8 dp of side padding; a one-character name
                // gets none.
                if (secName.length() > 1) {
                    sectionNameView.setPadding(AppUtils.dpToPx(8), sectionNameView.getPaddingTop(), AppUtils.dpToPx(8), sectionNameView.getPaddingBottom());
                } else {
                    sectionNameView.setPadding(0, sectionNameView.getPaddingTop(), 0, sectionNameView.getPaddingBottom());
                }
                bold = false;
                if (subTranscript.getStartTimeAsMilli() != null) {
                    playButton.setVisibility(View.VISIBLE);
                }
            } else if (subSec) {
                sectionNameView.setVisibility(View.VISIBLE);
                String secName = subTranscript.getControlValue("[subsection:]");
                if (!TextUtils.isEmpty(secName))
                    sectionNameView.setText(secName);
                else
                    sectionNameView.setVisibility(View.GONE);
                sectionDescView.setText(en);
                sectionNameLayout.setVisibility(VISIBLE);
                if (centered) {
                    sectionNameLayout.setGravity(Gravity.CENTER);
                } else {
                    sectionNameLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                }
                sectionNameView.setBackgroundResource(R.drawable.bg_subsection_textview_rounded);
                if (secName.length() > 1) {
                    sectionNameView.setPadding(AppUtils.dpToPx(8), sectionNameView.getPaddingTop(), AppUtils.dpToPx(8), sectionNameView.getPaddingBottom());
                } else {
                    sectionNameView.setPadding(0, sectionNameView.getPaddingTop(), 0, sectionNameView.getPaddingBottom());
                }
                bold = false;
            }
            centerDecoration.setVisibility(GONE);
            if (centered) {
                mainText.setGravity(Gravity.CENTER);
                secondaryText.setGravity(Gravity.CENTER);
            }
            // The returned owner id is passed to the JustifyTextTask below.
            long ownerId = mainText.setTextWithSpeaker(en != null ? en : "", position, speaker);
            mainText.setLines(lineEnds);
            mainText.setJustifyEnabled(justifyLines);
            mainText.setListener(wordClickListener);
            // Dented display needs the caller's flag, a series that is not IELTS, series or
            // grammar-book, and the HIGHLIGHT_LEITNER_STYLE pref not equal to "1".
            mainText.setDented(dented && !AppUtils.isIeltsSeries(transcriptSeries) && !AppUtils.isSeries(transcriptSeries) && !AppUtils.isGrammarBookSeries(transcriptSeries) && !UserPrefs.getPref("HIGHLIGHT_LEITNER_STYLE").equals("1"));

            // Color priority runs as follows: explicit, sample or story-title color first, then
            // [no audio], [colored], section, subsection, and finally the defaults.
            // Color.parseColor throws IllegalArgumentException on a malformed string.
            if (colorStr != null) {
                mainTextColor = Color.parseColor(colorStr);
                secondaryTextColor = Color.parseColor(colorStr);

            } else {
                if (subTranscript.controls("[no audio]")) {
                    mainTextColor = getContext().getResources().getColor(R.color.text_color_fourth);
                    secondaryTextColor = getContext().getResources().getColor(R.color.text_color_fourth);
                } else if (colored) {
                    mainTextColor = getContext().getResources().getColor(R.color.bg_menu_dark);
                    secondaryTextColor = getContext().getResources().getColor(R.color.bg_menu_dark);
                } else if (sec) {
                    mainTextColor = getContext().getResources().getColor(R.color.section);
                    secondaryTextColor = getContext().getResources().getColor(R.color.section);
                } else if (subSec) {
                    mainTextColor = getContext().getResources().getColor(R.color.subsection);
                    secondaryTextColor = getContext().getResources().getColor(R.color.subsection);
                } else {
                    mainTextColor = getContext().getResources().getColor(R.color.text_color);
                    secondaryTextColor = getContext().getResources().getColor(R.color.text_color_third);
                }
            }
            // "[dented:]" expects "left,right" in dp; for example, "10, 20" gives left dpToPx(10)
            // and right dpToPx(20). Any other count of parts falls back to no side padding, and
            // the bottom padding is always 15 dp.
            if (paddingStr == null) {
                setPadding(0, 0, 0, AppUtils.dpToPx(15));
            } else {
                String[] split = paddingStr.split(",");
                if (split.length != 2)
                    setPadding(0, 0, 0, AppUtils.dpToPx(15));
                else
                    setPadding(AppUtils.dpToPx(Integer.valueOf(split[0].trim())), 0, AppUtils.dpToPx(Integer.valueOf(split[1].trim())), AppUtils.dpToPx(15));
            }
            // Stored before applyTextPrefs, which reads it.
            boldText = bold;

            applyTextPrefs();

            if (rendered)
                mainText.setVisibility(INVISIBLE);
            else
                mainText.setVisibility(VISIBLE);

            // Shown fa text is set INVISIBLE rather than GONE so it keeps its space; empty or
            // hidden fa collapses.
            if (fatext) {
                if (!TextUtils.isEmpty(secondaryText.getText()))
                    secondaryText.setVisibility(INVISIBLE);
                else
                    secondaryText.setVisibility(GONE);
            } else {
                secondaryText.setVisibility(GONE);
            }
            // The main text is made invisible whatever was set just above, before the task is
            // handed the views.
            mainText.setVisibility(INVISIBLE);
            JustifyTextTask jtt = new JustifyTextTask(getContext(), handler, subTranscript, mainText, secondaryText, image, fatext,
                    justifyText, en, false, ownerId);

            rendered = true;

            // rendered is true at this point, so the task is posted to the handler and runs after
            // the current message.
            if (rendered) {
                handler.post(jtt);
            } else {
                if (mainText.getPaint() == null || layoutPass < 1) {
                    rendered = true;
                    //layout parameters are not set yet. A post operation is required for delaying the rendering operation
                    handler.post(jtt);
                } else {
                    //layout parameters are set, immediate rendering is possible
                    jtt.run();
                }

            }

            // The image is shown only when the item gives a width, and it is sized from the width
            // and height.
            if (subTranscript.getImageW() != null) {
                image.setVisibility(View.VISIBLE);
                image.setImageSize(subTranscript.getImageW(), subTranscript.getImageH());
            } else {
                image.setVisibility(View.GONE);
            }

            AppUtils.dpToPx(16);

        }


    }

    /**
     * Uses the listener and position from the last bind; null notes hide the user note bar
     * container.
     */
    public void bindNoteBar(SubTranscriptNotes userNotes) {
        if (subTranscript != null) {
            if (userNotes == null) {
                findViewById(R.id.userSubNoteBarLeftContainer).setVisibility(GONE);
            } else {
                findViewById(R.id.userSubNoteBarLeftContainer).setVisibility(VISIBLE);
                userNoteBar.bind(userNotes, subTranscript, listener, position);
            }
        }
    }

    /**
     * Walks the whole subtree, so every STextView in the row is refreshed, not only mainText.
     */
    public void updateTextStates() {
        List<STextView> allTextViews = new ArrayList<>();
        collectTextViews(this, allTextViews);
        for (STextView textView : allTextViews) {
            textView.refreshHighlights(false, true);
        }
    }

    /**
     * Depth-first search that adds each STextView it finds and does not search inside one.
     */
    private void collectTextViews(View v, List<STextView> container) {
        if (v instanceof STextView) {
            container.add((STextView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTextViews(((ViewGroup) v).getChildAt(i), container);
            }
        }
    }
}
