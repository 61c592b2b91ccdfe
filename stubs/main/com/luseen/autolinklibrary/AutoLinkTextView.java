/*
 * Links the text inside setText itself, so the modes must be added before the text is set: a text
 * set earlier stays plain. Each later setText rebuilds the spans, and a mode added earlier claims
 * an overlapping match first.
 */
package com.luseen.autolinklibrary;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for AutoLinkTextView of com.luseen autolinklibrary, which no registry serves: a
 * TextView that turns hashtags, e-mail addresses and URLs in the text it is given into tappable
 * links of the modes added, and reports taps to its AutoLinkOnClickListener.
 */
public class AutoLinkTextView extends TextView {
    private static final Pattern HASHTAG_PATTERN = Pattern.compile("#[\\w\\u0600-\\u06FF]+");

    private List<AutoLinkMode> autoLinkModes;
    private AutoLinkOnClickListener autoLinkOnClickListener;
    private boolean underLineEnabled = false;

    public AutoLinkTextView(Context context) {
        super(context);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAutoLinkMode(AutoLinkMode... modes) {
        if (autoLinkModes == null) {
            autoLinkModes = new ArrayList<>();
        }
        for (AutoLinkMode mode : modes) {
            if (!autoLinkModes.contains(mode)) {
                autoLinkModes.add(mode);
            }
        }
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        autoLinkOnClickListener = listener;
    }

    public void enableUnderLine() {
        underLineEnabled = true;
        invalidate();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // also called by TextView's constructor, before the fields are set
        if (autoLinkModes == null || autoLinkModes.isEmpty() || text == null || text.length() == 0) {
            super.setText(text, type);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        for (AutoLinkMode mode : autoLinkModes) {
            Matcher matcher = patternFor(mode).matcher(text);
            while (matcher.find()) {
                // an e-mail address is not linked again as a URL
                if (spannable.getSpans(matcher.start(), matcher.end(), LinkSpan.class).length > 0) continue;
                spannable.setSpan(new LinkSpan(mode, matcher.group()), matcher.start(), matcher.end(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setMovementMethod(LinkMovementMethod.getInstance());
        super.setText(spannable, BufferType.SPANNABLE);
    }

    private static Pattern patternFor(AutoLinkMode mode) {
        switch (mode) {
            case MODE_EMAIL:
                return Patterns.EMAIL_ADDRESS;
            case MODE_URL:
                return Patterns.WEB_URL;
            default:
                return HASHTAG_PATTERN;
        }
    }

    private class LinkSpan extends ClickableSpan {
        private final AutoLinkMode mode;
        private final String matchedText;

        LinkSpan(AutoLinkMode mode, String matchedText) {
            this.mode = mode;
            this.matchedText = matchedText;
        }

        @Override
        public void onClick(View widget) {
            if (autoLinkOnClickListener != null) {
                autoLinkOnClickListener.onAutoLinkTextClick(mode, matchedText);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(underLineEnabled);
        }
    }
}
