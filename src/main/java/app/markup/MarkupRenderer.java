/*
 * Turns a lightweight inline markup string into a styled Spannable and puts it on a TextView.
 * render picks the text colour from the night-mode preference and hands non-empty text to
 * buildSpans. buildSpans uses tokenize to split the text into plain runs, paired-marker runs such
 * as "**x**" and standalone block markers. It then asks createSpan for the span, or array of
 * spans, that styles each run. Markers are stripped from the output, and only block markers leave
 * visible characters. Any exception while rendering is caught, replaced by a failure message and
 * reported.
 */
package app.markup;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import app.markup.span.BlurToggleSpan;
import app.markup.span.HighlightSpan;
import app.markup.span.RotatableIconSpan;
import app.markup.span.SmartChoiceSpan;
import app.markup.span.SpacerSpan;
import app.markup.span.TriangleSpan;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zaldeno.ebookpal.comp.TextViewEnExtended;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SyncClient;

public class MarkupRenderer {
    /**
     * Paired markers: a run is written as marker, text, same marker, e.g. "^^word^^"; buildSpans
     * recognises a run by its prefix and createSpan compares tags ignoring case.
     */
    static String pathTag = "$$";
    static String fadedTag = "##";
    static String highlightTag = "^^";
    static String boldTag = "**";
    static String accentTag = "@@";
    static String tagBackgroundTag = "&&";
    static String italicTag = "__";
    static String strikeTag = "<s>";
    static String underlineTag = "<u>";
    static String heading1Tag = "<h1>";
    static String heading2Tag = "<h2>";
    static String heading3Tag = "<h3>";
    static String heading4Tag = "<h4>";
    static String heading4BoldTag = "<h4b>";
    static String smallTag = "<small>";
    static String miniTag = "<mini>";
    static String microTag = "<micro>";
    static String bgGreenTag = "<bg-green>";
    static String bgYellowTag = "<bg-yellow>";
    static String greenTag = "<green>";
    /**
     * Standalone markers: tokenize isolates each occurrence on its own, and buildSpans replaces it
     * with a short character run that carries the block span.
     */
    static String arrowTag = "->";
    static String indentTag = ">>";
    @Deprecated
    static String tabTag = "<tab>";

    /**
     * Order matters twice: tokenize tries these alternatives left to right at each position, and
     * buildSpans uses the first entry the token starts with.
     */
    private static final String[] markupTags = {boldTag, highlightTag, pathTag, accentTag, tagBackgroundTag, italicTag, strikeTag, underlineTag,
            heading1Tag, heading2Tag, heading3Tag, heading4Tag, heading4BoldTag, smallTag, microTag, miniTag, fadedTag, bgGreenTag, bgYellowTag, greenTag};

    private static final String[] blockTags = {arrowTag, indentTag};

    /**
     * Joins the speaker prefix to the lede text before tokenizing; its trimmed length is zero, so
     * the speaker colour range in buildSpans covers only the speaker characters.
     */
    public static String indentText = "    "; // 4 spaces

    /**
     * The text colour is chosen before anything else, so it is set even when the text is empty or
     * rendering fails; speakerText may be null and showBlocks is passed on to the block-marker
     * spans.
     */
    public static void render(Context ctx, TextView textView, String ledeText, String speakerText, boolean showBlocks) {
        try {

            if (UserPrefs.isNightModeActive()){
                textView.setTextColor(textView.getContext().getResources().getColor(R.color.text_night_mode));

            } else {
                textView.setTextColor(textView.getContext().getResources().getColor(R.color.text_color));
            }

            // LinkMovementMethod lets clickable spans in the rendered text react to touches;
            // without it a TextView does not deliver clicks to them.
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            // Null or empty lede text clears the view to an empty spannable even when a speaker is
            // given, so a speaker label is never shown alone.
            if (TextUtils.isEmpty(ledeText))
                textView.setText("", TextView.BufferType.SPANNABLE);
            else {
                SpannableStringBuilder spannable = buildSpans(ctx, ledeText, speakerText, textView, showBlocks);
                // TextViewEnExtended receives the builder through setSpanText; every other
                // TextView gets it as a SPANNABLE buffer.
                if (textView instanceof TextViewEnExtended)
                    ((TextViewEnExtended)textView).setSpanText(spannable);
                else
                    textView.setText(spannable, TextView.BufferType.SPANNABLE);
            }

        } catch (Throwable e) {
            // Throwable is caught so a malformed string or a span error does not crash the caller;
            // the view shows a fixed message instead.
            textView.setText("Render failed.");

            e.printStackTrace();
            // Reporting happens only when there was text to render, and the lede text is included
            // in the report.
            if (!TextUtils.isEmpty(ledeText)) {
                SyncClient.reportSilently("GTagHelper.populate() exception: " + e.getMessage() + " for " + ledeText);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Strips leading and trailing '\n' characters, then outer whitespace with trim. Example: "\n\n
     * a \n" loses two leading newlines and one trailing newline to give " a ", which trim turns
     * into "a". Null returns null.
     */
    public static String trimNewlines(String str) {
        if (str != null) {
            while (str.startsWith("\n")) {
                str = str.substring(1);
            }
            while (str.endsWith("\n")) {
                str = str.substring(0, str.length() - 1);
            }
        }
        return str == null ? null : str.trim();
    }

    /**
     * When speakerText is set, the input is speakerText + four spaces + ledeText, so the speaker
     * occupies offsets 0 up to its length in the builder as long as it contains no markers that
     * get stripped.
     */
    private static SpannableStringBuilder buildSpans(Context ctx, String ledeText, String speakerText, TextView textView, boolean showBlocks) {
        List<String> tokens = tokenize(speakerText != null ? speakerText + indentText + ledeText : ledeText, markupTags, blockTags);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The builder is attached as the view's tag before any token is appended, so anything
        // reading the tag gets this same builder.
        textView.setTag(builder);

        for (String token : tokens) {
            // should not be triggered
            if (TextUtils.isEmpty(token))
                continue;

            // render blocks
            boolean rendered = false;
            // A block marker must equal the whole token; the comparison ignores case.
            for (String blockTag: blockTags) {
                if (token.equalsIgnoreCase(blockTag)) {
                    rendered = true;

                    int from = builder.length();

                    // The marker is lengthened before appending: "->" becomes "->->" (4
                    // characters) and ">>" becomes ">>-" (3), and the span covers exactly those
                    // characters.
                    if (arrowTag.equalsIgnoreCase(token)) {
                        token = token + token;
                    } else if (indentTag.equalsIgnoreCase(token)) {
                        token = token + "-";
                    }

                    builder.append(token);
                    Object span = createSpan(ctx, blockTag, textView, from, from + token.length(), null, showBlocks);
                    if (span != null) {
                        // createSpan returns either one span or an Object[]; each element of an
                        // array is set over the same range, so styles such as bold plus colour
                        // stack.
                        if (span instanceof Object[]) {
                            for (Object s : (Object[]) span) {
                                builder.setSpan(s, from, from + token.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        } else {
                            builder.setSpan(span, from, from + token.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    break;
                }
            }
            if (rendered)
                continue;

            // render other tags
            for (String markupTag: markupTags) {
                // A token counts as a paired run if it starts with a marker, checked in markupTags
                // order; an unclosed "**abc" that tokenize left as plain text also starts with
                // "**" and is styled here.
                if (token.startsWith(markupTag)) {
                    rendered = true;
                    // replace drops every occurrence of the marker in the token, so "**bold**"
                    // leaves "bold".
                    token = token.replace(markupTag, "");

                    int from = builder.length();
                    String tokenToSpan = null;
                    // Path runs hold segments separated by '/': the first segment becomes extra
                    // for SmartChoiceSpan and only the rest is shown. "$$a/b/c$$" shows "b/c" with
                    // extra "a"; "$$abc$$" has one segment, so nothing is shown and extra is
                    // "abc".
                    if (markupTag.equalsIgnoreCase(pathTag)) {
                        String[] parts = token.split("/");
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i < parts.length; i++) {
                            sb.append(parts[i]);
                            if (i != parts.length -1) {
                                sb.append("/");
                            }
                        }
                        token = sb.toString();
                        tokenToSpan = parts[0];
                        builder.append(token);
                    } else {
                        builder.append(token);
                    }

                    // The range is computed from the text after marker removal and path splitting,
                    // so it matches exactly what was appended.
                    Object span = createSpan(ctx, markupTag, textView, from, from + token.length(), tokenToSpan, showBlocks);
                    if (span != null) {
                        if (span instanceof Object[]) {
                            for (Object s : (Object[]) span) {
                                builder.setSpan(s, from, from + token.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        } else {
                            builder.setSpan(span, from, from + token.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    break;
                }
            }
            if (rendered)
                continue;

            // default
            builder.append(token);
        }

        // The speaker colour is applied last over the start of the builder; speakerLen adds
        // indentText.trim().length(), which is 0, so a speaker "Ann:" yields the range 0 to 4.
        if (speakerText != null) {
            int speakerLen = speakerText.length() + indentText.trim().length();
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(textView.getContext().getResources().getColor(R.color.speakerColorWithColons));
            builder.setSpan(foregroundColorSpan, 0, speakerLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

    /**
     * Maps a tag to its styling: one span object, an Object[] of spans to stack over the same
     * range, or null. csFrom, csTo and extra reach only SmartChoiceSpan, and renderBlocks reaches
     * only the arrow and triangle spans. Colours are read from resources on each call, so the
     * accent colour follows the night-mode setting at render time. Size tags scale text relative
     * to the view's size, from 1.8 for h1 down to 0.56 for micro.
     */
    private static Object createSpan(Context ctx, String tag, TextView textView, int csFrom, int csTo, String extra, boolean renderBlocks) {
        // highlight
        if (tag.equalsIgnoreCase(highlightTag))
            return new Object[]{new StyleSpan(Typeface.BOLD),
                    new BlurToggleSpan(ctx.getResources().getColor(R.color.text_highlight_def), textView)
            };

        // path
        else if (tag.equalsIgnoreCase(pathTag))
            return new Object[]{new StyleSpan(Typeface.BOLD),
                new SmartChoiceSpan(ctx.getResources().getColor(R.color.g_blue_darker),
                    tag, csFrom, csTo, extra, textView)};

        // bold
        else if (tag.equalsIgnoreCase(boldTag))
            return new StyleSpan(Typeface.BOLD);

        // italics
        else if (tag.equalsIgnoreCase(italicTag))
            return new StyleSpan(Typeface.ITALIC);

        // strike-through
        else if (tag.equalsIgnoreCase(strikeTag))
            return new StrikethroughSpan();

        // underline
        else if (tag.equalsIgnoreCase(underlineTag))
            return new UnderlineSpan();

        // accent
        else if (tag.equalsIgnoreCase(accentTag))
            return new Object[]{new StyleSpan(Typeface.BOLD),
                    new ForegroundColorSpan(UserPrefs
                            .isNightModeActive() ? ctx.getResources().getColor(R.color.text_highlight_def) : ctx.getResources().getColor(R.color.g_blue_darker))};

        // foreground green
        else if (tag.equalsIgnoreCase(greenTag))
            return new Object[]{new StyleSpan(Typeface.BOLD),
                    new ForegroundColorSpan(ctx.getResources().getColor(R.color.tag_foreground_green))};

        // faded
        else if (tag.equalsIgnoreCase(fadedTag))
            return new ForegroundColorSpan(ctx.getResources().getColor(R.color.tag_faded_text_foreground));

        // background green
        else if (tag.equalsIgnoreCase(bgGreenTag))
            return new BackgroundColorSpan(ctx.getResources().getColor(R.color.tag_bg_green));

        // background yellow
        else if (tag.equalsIgnoreCase(bgYellowTag))
            return new BackgroundColorSpan(ctx.getResources().getColor(R.color.tag_bg_yellow));

        // tag background
        else if (tag.equalsIgnoreCase(tagBackgroundTag))
            return new Object[] {new StyleSpan(Typeface.BOLD),
                new HighlightSpan(ctx.getResources().getColor(R.color.bg_tag_background_color_partly))};

        // arrow
        else if (tag.equalsIgnoreCase(arrowTag))
            return new RotatableIconSpan(ctx.getResources().getColor(R.color.bullet), renderBlocks);

        // triangle indent
        else if (tag.equalsIgnoreCase(indentTag))
            return new TriangleSpan(ctx.getResources().getColor(R.color.bullet), renderBlocks);

            // tab
        else if (tag.equalsIgnoreCase(tabTag))
            return new SpacerSpan();

        // h1
        else if (tag.equalsIgnoreCase(heading1Tag))
            return new RelativeSizeSpan(1.8f);

        // h2
        else if (tag.equalsIgnoreCase(heading2Tag))
            return new RelativeSizeSpan(1.5f);

        // h3
        else if (tag.equalsIgnoreCase(heading3Tag))
            return new RelativeSizeSpan(1.3f);

        // h4
        else if (tag.equalsIgnoreCase(heading4Tag))
            return new RelativeSizeSpan(1.15f);

        // h4 bold
        else if (tag.equalsIgnoreCase(heading4BoldTag))
            return new Object[] {new StyleSpan(Typeface.BOLD),
                    new RelativeSizeSpan(1.12f)};

        else if (tag.equalsIgnoreCase(smallTag))
            return new RelativeSizeSpan(0.88f);

        // mini
        else if (tag.equalsIgnoreCase(miniTag))
            return new RelativeSizeSpan(0.76f);

        // micro
        else if (tag.equalsIgnoreCase(microTag))
            return new RelativeSizeSpan(0.56f);

        // Reached for any tag without a case above; the caller then keeps the appended text
        // without a span.
        return null;
    }

    /**
     * Splits input into plain-text runs and marker runs, in order and with no characters lost.
     * Each paired tag becomes a quoted alternative with a lazy (.*?) body, and each block tag
     * becomes a quoted alternative on its own. Example: "Go **now** ->" gives "Go ", "**now**", "
     * ", "->". Empty input gives an empty list.
     */
    public static List<String> tokenize(String input, String[] tags, String[] blockTags) {
        StringBuilder patternSb = new StringBuilder();
        for (String tag : tags) {
            if (patternSb.length() > 0) {
                patternSb.append("|");
            }

            patternSb.append("(");
            patternSb.append(Pattern.quote(tag));
            // The lazy body stops at the first closing marker, and since '.' does not match line
            // breaks, a paired run cannot cross a newline.
            patternSb.append("(.*?)");
            patternSb.append(Pattern.quote(tag));
            patternSb.append(")");
        }
        for (String tag : blockTags) {
            if (patternSb.length() > 0) {
                patternSb.append("|");
            }

            patternSb.append("(");
            patternSb.append(Pattern.quote(tag));
            patternSb.append(")");
        }

        // Create pattern of the format "%(.*?)%|#(.*?)#"
        String patternString = patternSb.toString();

        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(input);
        List<String> parts = new ArrayList<>();

        int lastEnd = 0;
        // find resumes after the previous match, so matches do not overlap, and where several
        // alternatives could start at one position the first listed one wins.
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();

            if (start < lastEnd && lastEnd != 0)
                continue;

            // Add plain text before the match
            String plainText = input.substring(lastEnd, start);
            if (plainText.length() > 0) {
                parts.add(plainText);
            }

            // lastEnd marks where the next plain run starts; after the loop, any text past it
            // becomes the trailing plain run.
            lastEnd = end;

            // Add the matched text
            parts.add(matcher.group());
        }

        // Add remaining plain text
        if (lastEnd < input.length()) {
            parts.add(input.substring(lastEnd));
        }

        return parts;
    }

    /**
     * Tells whether the text, ignoring line breaks and outer whitespace, is enclosed in square
     * brackets: " [a]\n" gives true and "[a" gives false. grammar must not be null.
     */
    public static boolean isBracketed(String grammar) {
        String str = grammar.replace("\n", "").trim();
        return str.startsWith("[") && str.endsWith("]");
    }
}
