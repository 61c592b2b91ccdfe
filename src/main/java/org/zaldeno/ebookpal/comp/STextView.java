/*
 * Displays a passage of book or transcript text, justified by padding spaces between words, and
 * turns a tap on a word into a shared highlight, a listener callback and a local broadcast
 * carrying the word. setTextWithSpeaker stores the raw text and a fresh timestamp; refresh then
 * runs relayout, which wraps and justifies the text with wrapText and justifyLine, builds the
 * spannable with dent, speaker and search spans, and starts the card and word highlight tasks.
 * Those tasks scan a copy of the text or the live spannable and post their spans back through
 * mergeSpans, but only while their timestamp still equals textTimeStamp. The tap highlight span
 * and the view that owns it are static, so one highlight exists across all instances and is moved,
 * cleared or reapplied through the static methods. Touch handling needs the handler and listener
 * set up in init, and word lookup needs cachedText and spannable from an earlier relayout.
 */
package org.zaldeno.ebookpal.comp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zaldeno.anki.AnkiCard;
import org.zaldeno.anki.AnkiCardRouter;
import org.zaldeno.anki.AnkiCardStore;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.adapter.TranscriptLongClickListener;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.utils.AppUtils;

public class STextView extends TextView {
    /**
     * Static and shared by every instance; setCurrentTextSize writes it and init applies it, so in
     * this code a change reaches only views constructed afterwards.
     */
    public static int textSize;
    /**
     * The single tap highlight across all instances; activeView names the view whose spannable
     * holds it.
     */
    public static HighlightSpan tapHighlightSpan;
    /**
     * Characters that end a word when a tap is expanded to a word in onWordTapped; a tap on one of
     * them selects nothing.
     */
    static String DELIMITERS = ".,?!\"\'\n\r;: ()—";
    /**
     * View holding tapHighlightSpan; onDetachedFromWindow resets it to null, and the static
     * highlight methods return early when it is null.
     */
    protected static STextView activeView;
    /**
     * Grown by makeSpaces and reused across calls, so it only ever gets longer.
     */
    protected static String spaces = "     ";
    /**
     * Stored trimmed and lower-cased, matching the lower-cased text that applySearchHighlight
     * searches.
     */
    private static String globalSearchTerm;
    /**
     * Plain text of what is shown, justification spaces included, so layout offsets from a tap
     * index into it directly.
     */
    protected String cachedText;
    /**
     * Unjustified text with any speaker prefix; relayout rebuilds the display from it and
     * ParagraphFinder receives it.
     */
    protected String rawText;
    /**
     * Width used by getTextAreaWidth while getWidth() is still 0, so the text can be justified
     * before the first layout pass.
     */
    protected int tempWidth = 0;
    /**
     * When set, the first character is drawn 1.8 times larger and the first wrapped line is
     * shortened to make room for it.
     */
    protected boolean dented = false;
    protected boolean justify = true;
    protected final Boolean lock = false;
    /**
     * -1 means detached, 0 attached with no text set yet; otherwise the stamp of the latest
     * setTextWithSpeaker call, which highlight tasks compare against to drop stale work.
     */
    public long textTimeStamp = -1;
    private String[] highlightWords;
    /**
     * Lower-case words to underline, used only when isFeatureEnabled() is true.
     */
    private List<String> lines;
    /**
     * Span-carrying copy of the displayed text, rebuilt on every relayout; tap, search and card
     * highlights are all placed on it.
     */
    private SpannableStringBuilder spannable;
    private Handler handler;
    /**
     * Item position passed back to OnWordClickListener along with the tapped word.
     */
    private int position = -1;
    private int touchX, touchY;
    private boolean longPressed;
    private OnWordClickListener listener;
    private String speakerPrefix;
    /**
     * Time of the latest tap; clearTapHighlight compares it later to tell whether a newer tap has
     * happened.
     */
    private long clickTime = -1;
    private boolean disabled = false;
    private boolean touchEnabled = true;
    private TranscriptLongClickListener longClickListener;
    /**
     * Posted on ACTION_DOWN; if it fires before ACTION_UP the gesture counts as a long press and
     * the tap lookup is skipped.
     */
    private Runnable longPressTimeout = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            if (longClickListener != null)
                longClickListener.onLongClick(STextView.this);
        }
    };
    /**
     * Records the touch point on every event because onWordTapped reads touchX and touchY rather
     * than the event itself.
     */
    OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // With touch disabled the event is not consumed, so it passes on to other handlers.
            if (!touchEnabled)
                return false;
            touchX = (int) event.getX();
            touchY = (int) event.getY();
            try {
                // Filled lazily for text set without a relayout, since onWordTapped indexes into
                // cachedText.
                if (cachedText == null)
                    cachedText = getText().toString();
                TextView widget = (TextView) v;

                Layout layout = widget.getLayout();

                if (layout != null) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_UP:
                            handler.removeCallbacks(longPressTimeout);
                            // A long press that already fired must not also count as a tap.
                            if (!longPressed)
                                onWordTapped();
                            break;
                        case MotionEvent.ACTION_DOWN:
                            longPressed = false;
                            // Uses the system long-press delay, so long presses here take as long
                            // as elsewhere on the device.
                            handler.postDelayed(longPressTimeout, ViewConfiguration.getLongPressTimeout());
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            handler.removeCallbacks(longPressTimeout);
                            break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Consumes every event while touch is enabled, even when there is no layout yet or the
            // handling threw.
            return true;
        }
    };

    /**
     * Unlike the other constructors this one does not call init, so no handler or touch listener
     * is set.
     */
    public STextView(Context context) {
        super(context);
    }

    /**
     * Falls back to the displayed text when setTextWithSpeaker was never called.
     */
    private String getRawText() {
        return rawText == null ? getText().toString() : rawText;
    }

    private int getSearchHighlightColor() {
        return getContext().getResources().getColor(R.color.highlight_text_searching_daymode);
    }

    public static void setGlobalSearchHighlight(String searchTerm) {
        globalSearchTerm = searchTerm != null ? searchTerm.trim().toLowerCase() : null;
    }

    public long getMyTextTimeStamp() {
        return textTimeStamp;
    }

    public SpannableStringBuilder getSsb() {
        return spannable;
    }

    public int getTempWidthBeforeLayoutSet() {
        return tempWidth;
    }

    /**
     * Text width inside the padding, rounded down to an even number; e.g. width 320 with 10
     * padding on each side gives 300, and 301 would become 300. A result of 0 tells wrapText that
     * layout is not ready.
     */
    protected int getTextAreaWidth() {
        int w = 0;
        if (getWidth() > 0) {
            w = getWidth() - getPaddingLeft() - getPaddingRight();
        } else if (tempWidth > 0) {
            w = tempWidth - getPaddingLeft() - getPaddingRight();
        } else {
            w = 0; // not ready
        }
        if (w % 2 == 1)
            w--;
        return w;
    }

    protected TextPaint getTextPaint() {
        return getPaint();
    }

    /**
     * Uses the same 1.8 factor as the RelativeSizeSpan placed on the dented first character, so
     * wrapText measures the dent at its drawn size.
     */
    protected TextPaint getTextPaintLarge() {
        TextPaint tp = new TextPaint(getPaint());
        tp.setTextSize(getPaint().getTextSize() * 1.8f);
        return tp;
    }

    @Override
    protected void onAttachedToWindow() {
        // Moves the stamp off -1 so the static highlight methods no longer treat the view as
        // detached; a stamp set before attach is kept.
        if (textTimeStamp == -1)
            textTimeStamp = 0;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching the active view drops its tap highlight and the static reference, so pending
        // tap-highlight work returns early and the view does not outlive its screen.
        if (equals(activeView)) {
            if (spannable != null && tapHighlightSpan != null) {
                spannable.removeSpan(tapHighlightSpan);
                setText(spannable, BufferType.SPANNABLE);
            }
            activeView = null;
        }
        // Marks the view detached; running highlight tasks see their stamp differ and stop, and
        // the static methods return early.
        textTimeStamp = -1;
        super.onDetachedFromWindow();
    }

    public void setCurrentTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setDented(boolean dented) {
        this.dented = dented;
    }

    public void setJustifyEnabled(boolean justify) {
        this.justify = justify;
    }

    public void setListener(OnWordClickListener listener) {
        this.listener = listener;
    }

    public void setLongListener(TranscriptLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setTempWidthBeforeLayoutSet(int tempWidth) {
        this.tempWidth = tempWidth;
    }

    /**
     * Together with a non-null lines list, enables underlining of marked words in
     * AnkiHighlightTask.
     */
    private boolean isFeatureEnabled() {
        return UserPrefs.getBoolPrefRaw("p52");
    }

    /**
     * Removes the tap highlight 250 ms later, but only if clickTime has not changed in the
     * meantime, so a highlight made by a newer tap survives.
     */
    public static void clearTapHighlight() {
        try {
            if (activeView == null || activeView.getContext() == null || activeView.textTimeStamp == -1)
                return;
            if (activeView.getContext() instanceof Activity && ((Activity) activeView.getContext()).isFinishing())
                return;
            // Captured now and compared when the delayed runnable fires; any tap in between
            // changes clickTime.
            final long tapTime = activeView.clickTime;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (activeView.clickTime == tapTime) {
                            activeView.spannable.removeSpan(tapHighlightSpan);
                            activeView.setText(activeView.spannable, BufferType.SPANNABLE);
                        } else
                            AppLogger.logInfo("click process time changed.");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 250);
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Card highlighting is off when highlights were disabled for this view or the style preference
     * is "-1"; with requireCards it also needs at least one card in the store, which costs a count
     * query.
     */
    private boolean isLeitnerHighlightEnabled(boolean requireCards) {
        if (disabled)
            return false;
        if (UserPrefs.getPref("HIGHLIGHT_LEITNER_STYLE").equals("-1"))
            return false;
        if (!requireCards)
            return true;
        long totalCount = AnkiCardRouter.selectStore(true).countCardsInBox(null);
        return totalCount > 0;
    }

    /**
     * Posts the work to the handler of the calling thread, and skips the card-count query.
     */
    public static void highlightTapped(final Context context, final String word) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                applyTapHighlight(context, word, true);
            }
        });
    }

    /**
     * Rebuilds the active view's text, which discards the old tap span, then puts a new highlight
     * over the same range and reports the word to the listener. Returns quietly when there is no
     * active view, it is detached, or its activity is finishing.
     */
    private static void applyTapHighlight(Context context, String word, boolean skipCardCountCheck) {
        try {
            if (activeView == null || activeView.getContext() == null || activeView.textTimeStamp == -1)
                return;
            if (activeView.getContext() instanceof Activity && ((Activity) activeView.getContext()).isFinishing())
                return;
            // With skipCardCountCheck true the card-count query is skipped. With it false,
            // highlighting also requires at least one card in the store.
            if (!activeView.isLeitnerHighlightEnabled(!skipCardCountCheck))
                return;
            // The range is saved before refresh because relayout replaces spannable and the old
            // span goes with it.
            int tapHighStart = -1;
            int tapHighEnd = -1;
            if (activeView != null && activeView.spannable != null && tapHighlightSpan != null) {
                tapHighStart = activeView.spannable.getSpanStart(tapHighlightSpan);
                tapHighEnd = activeView.spannable.getSpanEnd(tapHighlightSpan);
            }
            // Rebuilds the text so card highlights reflect any card change; with short text the
            // highlight tasks run inline here.
            activeView.refresh(true);
            // Reapplied only if a tap highlight existed; the saved range is reused as is on the
            // rebuilt spannable.
            if (activeView != null && activeView.spannable != null && tapHighStart >= 0) {
                tapHighlightSpan = new HighlightSpan(context);
                activeView.spannable.setSpan(tapHighlightSpan, tapHighStart, tapHighEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                activeView.setText(activeView.spannable, BufferType.SPANNABLE);
            }
            // The word may be null when called through refreshTapHighlight.
            if (activeView.listener != null)
                activeView.listener.onWordClicked(activeView.position, word);
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Applies the shared static text size, then creates the handler that long-press detection and
     * highlight tasks post to.
     */
    public void init(AttributeSet attrs) {
        super.setTextSize(textSize);
        // Simple breaking fills each line greedily, matching how wrapText fills lines.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        handler = new Handler();
        this.setOnTouchListener(touchListener);
    }

    public STextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * The width argument is ignored.
     */
    public void cacheText(int width) {
        cachedText = getText().toString();
    }

    /**
     * Unlike highlightTapped this runs on the calling thread and requires at least one card in the
     * store.
     */
    public static void lookUp(Context context, String word) {
        applyTapHighlight(context, word, false);
    }

    /**
     * Rebuilds the active view and keeps its tap highlight without reporting a word.
     */
    public static void refreshTapHighlight(Context context) {
        applyTapHighlight(context, null, false);
    }

    /**
     * Maps an offset in justified text, where justifyLine widened gaps, to the offset with every
     * run of spaces collapsed to one and the space kept before a line break dropped. Example:
     * text "a   b", offset 4: prefix "a   " collapses to
     * "a ", so 4 - (4 - 2) = 2.
     */
    protected int collapsedOffset(int offset, String text) {
        int initial = text.substring(0, offset).length();
        String s = text.substring(0, offset).replace(" \n", "\n");
        while (s.contains("  "))
            s = s.replace("  ", " ");
        int collapsed = s.length();
        return offset - (initial - collapsed);
    }

    /**
     * Turns the last touch point into a word of cachedText, moves the shared tap highlight onto it
     * and broadcasts it; returns false when the touch lands on empty space, a space or a
     * delimiter.
     */
    private boolean onWordTapped() {
        int x = touchX;
        int y = touchY;
        Layout layout = getLayout();
        if (layout == null)
            return false;
        // Converts view coordinates into layout coordinates by removing padding and adding scroll.
        x -= getTotalPaddingLeft();
        y -= getTotalPaddingTop();

        x += getScrollX();
        y += getScrollY();
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);

        int lnBottom = layout.getLineBottom(line);
        // A touch below the bottom of the line found and right of its text is treated as empty
        // space.
        if (lnBottom < y)
            if (x > layout.getLineRight(line)) // if space at end of line
                return false;

        if (cachedText.charAt(offset) == ' ')
            return false;

        if (offset == cachedText.length())
            return false;

        int start = 0, end = 0;
        boolean found = false;
        // Scans back from the tapped offset to the nearest delimiter; the word starts just after
        // it, or at 0 when none is found. For "go, now" tapped on 'o' of "now", the ' ' at index 3
        // gives start 4.
        for (int i = offset; i >= 0; i--) {
            for (Character delimiter : DELIMITERS.toCharArray()) {
                if (cachedText.charAt(i) == delimiter) {
                    start = i + 1;
                    found = true;
                    break;
                }
            }
            if (found)
                break;
        }
        // Rejects taps that resolve to a delimiter, such as a tap on a comma whose next character
        // is a space.
        if (DELIMITERS.contains(Character.valueOf(cachedText.charAt(start)) + ""))
            return false;
        found = false;
        // Scans forward to the first delimiter or the end of the text; end is exclusive, so for
        // "go, now" from start 4 the word is "now".
        for (end = start; end < cachedText.length(); end++) {
            for (Character delimiter : DELIMITERS.toCharArray()) {
                if (cachedText.charAt(end) == delimiter) {
                    found = true;
                    break;
                }
            }
            if (found)
                break;
        }
        if (found && !DELIMITERS.contains(Character.valueOf(cachedText.charAt(end)) + ""))
            end++;
        String word = cachedText.substring(start, end);


        // Set before the highlight changes so a pending clearTapHighlight from an earlier tap sees
        // a different time and leaves this highlight alone.
        clickTime = System.currentTimeMillis();

        try {
            // Removes the highlight from whichever view held it, possibly another instance, before
            // this view takes ownership.
            if (activeView != null && activeView.spannable != null && tapHighlightSpan != null) {
                activeView.spannable.removeSpan(tapHighlightSpan);
                activeView.setText(activeView.spannable, BufferType.SPANNABLE);
            }
        } catch (Throwable e) {
        }
        String selectedText = cachedText.substring(start, end);
        tapHighlightSpan = new HighlightSpan(getContext());
        // Placed on this view's spannable, so a relayout must already have built it.
        spannable.setSpan(tapHighlightSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        activeView = this;
        setText(spannable, BufferType.SPANNABLE);
        Intent intent = new Intent("PARAM_PAGE");
        String fullText = getText().toString();
        // Up to 40 characters of displayed text starting at the word, sent as PARAM_STRING.
        String prefetchText = fullText.substring(start, Math.min(fullText.length(), start + 40));
        // Converts the displayed offsets, which include justification spaces, into offsets for the
        // raw text given to ParagraphFinder.
        int collapsedStart = collapsedOffset(start, cachedText);
        int collapsedEnd = collapsedStart + selectedText.length();
        ParagraphFinder.getInstance().setSelection(collapsedStart, collapsedEnd);
        ParagraphFinder.setText(getRawText());
        intent.putExtra("PARAM_STRING", prefetchText);
        intent.putExtra("PARAM_SELECTED_WORD", word);
        AppUtils.sendLocalBroadcast(getContext(), intent);
        return true;
    }

    /**
     * Resets word highlights and marked words, stores the text with an optional speaker prefix and
     * shows it unjustified; a later refresh justifies and highlights it. The returned stamp
     * identifies this text.
     */
    public long setTextWithSpeaker(String text, int position, String speakerName) {
        highlightWords = null;
        lines = null;
        this.position = position;
        speakerPrefix = null;
        if (TextUtils.isEmpty(speakerName))
            rawText = text;
        else {
            // The prefix is part of rawText, so wrapping and tap offsets count it like any other
            // text.
            speakerPrefix = speakerName.trim() + SubTranscript.SPEAKER_SEPARATOR_REPLACEMENT_FOR_DISPLAY;
            rawText = speakerPrefix + text;
        }
        // A new stamp makes highlight tasks started for earlier text see isCurrent() false and
        // drop their results; the random term keeps two calls in the same millisecond from sharing
        // a stamp.
        textTimeStamp = System.currentTimeMillis() + AppUtils.nextRandomInt();
        setText(rawText);
        return textTimeStamp;
    }

    public STextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }


    /**
     * Rebuilds spannable from rawText: justified lines if enabled, then dent, speaker and search
     * spans, then shows it and starts the card and word highlight tasks.
     */
    protected void relayout(boolean async) {
        synchronized (this) {
            // An invisible view is made visible once its text is laid out.
            if (getVisibility() == INVISIBLE)
                setVisibility(VISIBLE);
            String finalText = rawText;
            if (justify) {
                List<String> lines = wrapText(rawText);
                // Null means no width is known yet, so the raw text is shown unjustified.
                if (lines == null)
                    finalText = rawText;
                else {
                    StringBuilder sb = new StringBuilder();
                    for (String line : lines)
                        sb.append(line + "\n");
                    finalText = sb.toString();
                    // Drops the newline appended after the last line.
                    if (finalText.length() > 0)
                        finalText = finalText.substring(0, finalText.length() - 1);
                }
            }
            if (finalText == null)
                finalText = "";
            spannable = new SpannableStringBuilder(finalText);
            // Checks the same condition as wrapText, so the enlarged character is the one whose
            // space wrapText reserved.
            if (dented && AppUtils.startsWithAlphanumeric(spannable.toString())) {
                RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.8f);
                spannable.setSpan(sizeSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (speakerPrefix != null) {
                int speakerPrefixColor = getContext().getResources().getColor(R.color.speakerColorWithColons);
                // Justification can widen the spaces inside a multi-word prefix, changing its
                // length in finalText, so the coloured range ends at the first separator found
                // instead.
                if (speakerPrefix.contains(" ")) {  // more than one word
                    String initialWithColon = SubTranscript.SPEAKER_SEPARATOR_REPLACEMENT_FOR_DISPLAY;
                    int indexEndChar = finalText.indexOf(initialWithColon) + initialWithColon.length();
                    spannable.setSpan(new ForegroundColorSpan(speakerPrefixColor), 0, indexEndChar, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else
                    spannable.setSpan(new ForegroundColorSpan(speakerPrefixColor), 0, speakerPrefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Searched on the justified text, so the search has to tolerate widened spaces and
            // inserted line breaks.
            applySearchHighlight(spannable, globalSearchTerm);
            setText(spannable);
            cacheText(0);
            // Highlights are applied after setText and reach the screen either inline or later
            // through mergeSpans.
            refreshHighlights(async, false);
        }
    }

    /**
     * Copies every span from a task's builder onto the live spannable at the same offsets and
     * flags.
     */
    private boolean mergeSpans(SpannableStringBuilder from) {
        // Spans found on another layout of the text would land on wrong offsets or past its end.
        if (spannable == null || !spannable.toString().equals(from.toString()))
            return false;
        for (Object span : from.getSpans(0, from.length(), Object.class))
            spannable.setSpan(span, from.getSpanStart(span), from.getSpanEnd(span), from.getSpanFlags(span));
        return true;
    }

    /**
     * Style preference "0" selects the foreground form of the colour span; any other value the
     * background form.
     */
    private void applyHighlight(SpannableStringBuilder spannable, int bgColor, int start, int end) {
        AppUtils.applyColorSpan(spannable, bgColor, start, end, UserPrefs.getPref("HIGHLIGHT_LEITNER_STYLE").equals("0"));
    }

    /**
     * Takes lock first; relayout then also locks on the view itself.
     */
    public void refresh(boolean async) {
        synchronized (lock) {
            relayout(async);
        }
    }

    /**
     * Chooses a colour by card state: new unless the card type is not 0 and getLastStep() is at
     * least 600000; then up to 691200000 counts as review and above it as learned. E.g. type 1
     * with getLastStep() 700000 gives the review colour, and a null step gives the new colour.
     */
    private int ankiColor(AnkiCard card, boolean foreground) {
        int type = 0; // new
        if (card.getType() != 0 && card.getLastStep() != null && card.getLastStep() >= 600000L) {
            type = (card.getLastStep() <= 691200000L) ? 1 : 2; // learning or learned
        }
        if (foreground) {
            switch (type) {
                case 0:
                    return getResources().getColor(R.color.highlight_anki_forground_new);
                case 1:
                    return getResources().getColor(R.color.highlight_anki_forground_review);
                default:
                    return getResources().getColor(R.color.highlight_anki_forground_learned);
            }
        }
        switch (type) {
            case 0:
                return getResources().getColor(R.color.highlight_anki_bg_new);
            case 1:
                return getResources().getColor(R.color.highlight_anki_bg_review);
            default:
                return getResources().getColor(R.color.highlight_anki_bg_learned);
        }
    }

    /**
     * Doubles the shared spaces string until it is long enough and returns a prefix; for length 12
     * it grows from 5 to 10 to 20 and returns the first 12.
     */
    public static String makeSpaces(int length) {
        while (spaces.length() < length)
            spaces = spaces + spaces;
        return spaces.substring(0, length);
    }

    /**
     * Case-insensitive match against the list of words to bold; false when no list is set.
     */
    private boolean isHighlightWord(String word) {
        if (highlightWords == null)
            return false;
        for (String varWord : highlightWords)
            if (varWord.equalsIgnoreCase(word))
                return true;
        return false;
    }

    /**
     * Breaks text into lines that fit the text width, each widened by justifyLine to exactly fill
     * it, except the last line of each paragraph, which is left ragged. Returns null while the
     * width is 0.
     */
    protected List<String> wrapText(String text) {
        String dentStr = "";
        // The dent is the first character plus any spaces right after it; it is cut off before
        // wrapping and put back on the first line.
        if (dented && AppUtils.startsWithAlphanumeric(text)) {
            dentStr = text.charAt(0) + "";
            int i = 1;
            while (i < text.length() && text.charAt(i++) == ' ')
                dentStr = dentStr + " ";
        }
        if (dentStr.length() > 0)
            text = text.substring(dentStr.length());

        List<String> wrapped = new ArrayList<String>();
        String[] lines = text.split("\n");

        int width = getTextAreaWidth();
        if (width == 0)
            return null; // not ready

        // The first line is narrower by the dent's width measured at the enlarged size.
        int lineWidth = (int) (width - (dented ? getTextPaintLarge().measureText(dentStr) : 0));

        String str = "";
        for (int u = 0; u < lines.length; u++) {
            String[] words = lines[u].split(" ");
            for (int i = 0; i < words.length; i++) {
                // Only the first line of a dented text uses the reduced width.
                int w = wrapped.size() == 0 && dented ? lineWidth : width;
                str += words[i] + " ";
                float tw = getTextPaint().measureText(str);
                // An exact fit keeps the line as is, trailing space included.
                if (w == tw) {
                    wrapped.add(str);
                } else if (w < tw) {
                    String plainWord = words[i];
                    str = str.substring(0, str.length() - plainWord.length() - 1);
                    // A single word wider than the line is placed alone on its own line
                    // unjustified.
                    if (str.trim().length() == 0) {
                        wrapped.add(plainWord);
                        str = "";
                        continue;
                    }
                    str = justifyLine(getTextPaint(), str.trim(), w);
                    wrapped.add(str);
                    i--;
                    str = "";
                } else if (i == words.length - 1)
                    wrapped.add(str);
                else
                    continue;

                // Reached after an exact fit or after the ragged last line of a paragraph; starts
                // a fresh line.
                str = "";

            }
        }

        // Puts back the dent removed at the start, so the first line begins with the enlarged
        // character.
        if (dented && wrapped.size() > 0 && dentStr.length() > 0) {
            wrapped.set(0, dentStr + wrapped.get(0));
        }

        return wrapped;
    }

    /**
     * Pads the gaps between words with whole spaces so the line approaches lineWidth. Example:
     * three words with room for 5 more spaces give r = 5 + 2 = 7, q = 3, rem = 1, so the gaps get
     * 4 and 3 spaces.
     */
    protected String justifyLine(TextPaint textPaint, String str, int lineWidth) {
        float delta = lineWidth - textPaint.measureText(str);
        float sepWidth = textPaint.measureText(" ");

        float remaining = (delta / sepWidth);

        int r = (int) remaining;

        // A line already at or beyond the width gets no extra spaces, only its original single
        // gaps.
        if (r < 0)
            r = 0;

        try {
            String[] ws = str.split(" ");
            // Counts the original one space per gap, since split removes them.
            r += ws.length - 1; // adding per space
            // distribute
            int q = (ws.length - 1 > 0) ? r / (ws.length - 1) : 0;
            int rem = (ws.length - 1 > 0) ? r % (ws.length - 1) : 0;

            String spaces = makeSpaces(q);

            for (int i = 0; i < ws.length - 1; i++)
                ws[i] += spaces;

            for (int i = 0; i < rem; i++)
                ws[i] += " ";
            str = "";
            for (String x : ws)
                str += x;
        } catch (Exception e) {
            AppLogger.logInfo("justify exception" + e.getMessage());
            e.printStackTrace();
        }
        return str;
    }


    /**
     * Makes isLeitnerHighlightEnabled return false for this view from now on.
     */
    public void disableHighlights() {
        disabled = true;
    }

    /**
     * Marked words for underlining; the list is read at refreshHighlights time, and
     * setTextWithSpeaker clears it.
     */
    public void setLines(List<String> lines) {
        this.lines = lines;
    }

    /**
     * With justClear, first strips search, foreground and background colour spans
     * (SearchHighlightSpan is also a BackgroundColorSpan) from the current spannable, then starts
     * highlight tasks for card words and for bold words.
     */
    public void refreshHighlights(boolean async, boolean justClear) {
        if (spannable == null)
            return;
        if (justClear) {
            SearchHighlightSpan[] colorSpans = spannable.getSpans(0, spannable.length(), SearchHighlightSpan.class);
            if (colorSpans != null) {
                for (SearchHighlightSpan span : colorSpans)
                    spannable.removeSpan(span);
            }

            ForegroundColorSpan[] fcSpans = spannable.getSpans(0, spannable.length(), ForegroundColorSpan.class);
            if (colorSpans != null) {
                for (ForegroundColorSpan span : fcSpans)
                    spannable.removeSpan(span);
            }

            BackgroundColorSpan[] bcSpans = spannable.getSpans(0, spannable.length(), BackgroundColorSpan.class);
            if (colorSpans != null) {
                for (BackgroundColorSpan span : bcSpans)
                    spannable.removeSpan(span);
            }
        }
        if (isLeitnerHighlightEnabled(true) || (lines != null && isFeatureEnabled())) {
            // With async set and raw text under 1000 characters the task runs inline on the live
            // spannable; otherwise it runs on its own thread against a plain-text copy, whose
            // spans mergeSpans copies back later.
            AnkiHighlightTask aht = new AnkiHighlightTask(async && rawText.length() < 1000 ? spannable : new SpannableStringBuilder(spannable.toString()), textTimeStamp, lines);
            if (async && rawText.length() < 1000)
                aht.run();
            else
                aht.start();
        }
        if (highlightWords != null) {
            WordHighlightTask aht = new WordHighlightTask(async && rawText.length() < 1000 ? spannable : new SpannableStringBuilder(spannable.toString()), textTimeStamp);
            if (async && rawText.length() < 1000)
                aht.run();
            else
                aht.start();
        }
    }

    /**
     * Replaces earlier search spans with a span over each occurrence of the search term, letting
     * whitespace in either the text or the term be skipped independently so a phrase still matches
     * across widened gaps and inserted line breaks.
     */
    private void applySearchHighlight(SpannableStringBuilder spannable, String searchTerm) {
        try {
            SearchHighlightSpan[] colorSpans = spannable.getSpans(0, spannable.length(), SearchHighlightSpan.class);
            if (colorSpans != null)
                for (SearchHighlightSpan span : colorSpans)
                    spannable.removeSpan(span);
            // An empty or null term only clears old search spans.
            if (TextUtils.isEmpty(searchTerm))
                return;
            int color = getSearchHighlightColor();
            // Lower-cased to match globalSearchTerm, which is stored lower-cased; toLowerCase
            // keeps the length for most text, so offsets line up with spannable.
            String text = spannable.toString().toLowerCase();
            // Candidate starts are found by the first word of the term and each is then checked
            // against the whole term.
            String firstWord = searchTerm.split(" ")[0];  // just get the first word
            int index = -1;
            // Moves index one past the previous match before searching again; starting from -1 the
            // first search begins at 0.
            while (index++ < spannable.length()) {
                index = text.indexOf(firstWord, index);
                if (index == -1)
                    return;
                String substring = text.substring(index);
                int textIndex = 0;
                int termIndex = 0;
                for (int i = 0; i < substring.length() && textIndex <= substring.length() - 1 && termIndex <= searchTerm.length() - 1; i++) {
                    char textChar = substring.charAt(textIndex);
                    char termChar = searchTerm.charAt(termIndex);
                    // Example: term "new york" against text "new  york" skips both text spaces
                    // against the one term space and matches to 'k', giving a span over all nine
                    // characters.
                    if (textChar == '\n' || textChar == ' ' || termChar == ' ') { // any whitespace
                        if (textChar == '\n' || textChar == ' ')
                            textIndex++;
                        if (termChar == ' ')
                            termIndex++;
                        continue;
                    }
                    if (textChar == termChar) {
                        if (termIndex == searchTerm.length() - 1) { // full match
                            // The span ends just past the text character that matched the last
                            // term character.
                            spannable.setSpan(new SearchHighlightSpan(color), index, index + textIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                        }
                        textIndex++;
                        termIndex++;
                        continue;
                    }
                    break;
                }
            }
        } catch (Throwable ne) {
            ne.printStackTrace();
        }
    }

    /**
     * Background scan that colours words that have a card and underlines marked words, writing
     * into its own builder and handing results to the UI thread only if the text has not changed
     * since it started.
     */
    private class AnkiHighlightTask extends Thread {
        private final SpannableStringBuilder spannable;
        private final long timeStamp;
        private List<String> markedWords;

        public AnkiHighlightTask(SpannableStringBuilder spannable, long timeStamp, List<String> markedWords) {
            this.spannable = spannable;
            this.timeStamp = timeStamp;
            this.markedWords = markedWords;
        }

        public void run() {
            // Flags are read again when the task runs, since preferences or the card store may
            // have changed since refreshHighlights.
            boolean leitnerHighlightActive = isLeitnerHighlightEnabled(true);
            boolean featureEnabled = isFeatureEnabled();
            try {
                if (!leitnerHighlightActive && (markedWords == null || !featureEnabled))
                    return;
                try {
                    AnkiCardStore cards = leitnerHighlightActive ? AnkiCardRouter.selectStore(true) : null;
                    // A run of word characters or hyphens followed by one punctuation or
                    // whitespace character; the terminator is excluded from the word, so an
                    // apostrophe also ends a word.
                    Pattern pattern = Pattern.compile("[\\w-]+[.|,|?|!|\"|”|“|'|’|‘|;|:| |\r\n|\n|)|—]");
                    String text = (spannable.toString());
                    // The appended space gives a word at the very end of the text a terminator to
                    // match.
                    Matcher matcher = pattern.matcher(text + " ");
                    boolean foregroundStyle = UserPrefs.getPref("HIGHLIGHT_LEITNER_STYLE").equals("0");
                    while (matcher.find()) {
                        int start = matcher.start(), end = matcher.end() - 1;
                        String word = text.substring(start, end);
                        if (word == null || word.trim().length() == 0)
                            continue;
                        // Stops as soon as the view has new text or was detached, since offsets
                        // would then belong to other text.
                        if (!isCurrent()) {
                            break;
                        }
                        List<String> variants = AppUtils.getSearchVariants(word);
                        if (variants != null) {
                            for (String variant : variants) {
                                if (!isCurrent()) {
                                    break;
                                }
                                AnkiCard card = leitnerHighlightActive ? cards.getCardByWord(variant) : null;
                                if (!isCurrent()) {
                                    break;
                                }
                                // A card on any variant colours the word and ends the search;
                                // later variants are then not checked for underlining.
                                if (card != null) {
                                    applyHighlight(spannable, ankiColor(card, foregroundStyle), start, end);
                                    break; // only the root/first variant
                                }
                                if (!isCurrent()) {
                                    break;
                                }
                                if (featureEnabled && markedWords != null && markedWords.contains(variant.toLowerCase())) {
                                    AppUtils.applyUnderline(spannable, start, end);
                                }
                            }
                        }
                    }

                    // Spans are handed over on the UI thread, where currency is checked again and
                    // the text must still be identical before merging.
                    if (isCurrent()) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (isCurrent() && getOuter().mergeSpans(spannable))
                                    getOuter().setText(getOuter().spannable, BufferType.SPANNABLE);
                            }
                        });
                    }
                } catch (Throwable e1) {
                    e1.printStackTrace();
                    AppLogger.logInfo("failed highlighter " + e1);
                }
            } catch (Throwable e1) {
                e1.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e1);
            }
        }

        /**
         * Current only while no new text has been set and the view has not been detached since the
         * task was created.
         */
        private boolean isCurrent() {
            return timeStamp == textTimeStamp;
        }

        final STextView getOuter() {
            return STextView.this;
        }
    }

    /**
     * Bolds words that appear in highlightWords, using the same word pattern and merge path as
     * AnkiHighlightTask.
     */
    private class WordHighlightTask extends Thread {
        private final SpannableStringBuilder spannable;
        private final long timeStamp;

        public WordHighlightTask(SpannableStringBuilder spannable, long timeStamp) {
            this.spannable = spannable;
            this.timeStamp = timeStamp;
        }

        public void run() {
            // Runs only for unjustified text that has words to bold.
            if (justify || highlightWords == null)
                return;
            try {
                Pattern pattern = Pattern.compile("[\\w-]+[.|,|?|!|\"|”|“|'|’|‘|;|:| |\r\n|\n|)|—]");
                String text = (spannable.toString());
                Matcher matcher = pattern.matcher(text + " ");
                while (matcher.find()) {
                    int start = matcher.start(), end = matcher.end() - 1;
                    String word = text.substring(start, end);
                    if (word == null || word.trim().length() == 0)
                        continue;
                    if (!isCurrent())
                        break;
                    List<String> variants = AppUtils.getSearchVariants(word);
                    if (variants != null) {
                        for (String variant : variants) {
                            if (!isCurrent()) {
                                break;
                            }
                            boolean highlightMatched = isHighlightWord(variant);
                            if (!isCurrent()) {
                                break;
                            }
                            if (highlightMatched) {
                                AppUtils.applyBoldSpan(spannable, start, end);
                                break; // only the root/first variant
                            }
                        }
                    }
                }

                if (isCurrent()) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (isCurrent() && getOuter().mergeSpans(spannable))
                                getOuter().setText(getOuter().spannable, BufferType.SPANNABLE);
                        }
                    });
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                AppLogger.logInfo("failed highlighter " + e1);
            }
        }

        private boolean isCurrent() {
            return timeStamp == textTimeStamp;
        }

        final STextView getOuter() {
            return STextView.this;
        }
    }

    public interface OnWordClickListener {
        void onWordClicked(int position, String word);
    }

    /**
     * A distinct span type so applySearchHighlight can find and remove its own spans without
     * touching other background colour spans.
     */
    class SearchHighlightSpan extends BackgroundColorSpan {
        public SearchHighlightSpan(int color) {
            super(color);
        }
    }
}
