/*
 * Turns a sub-transcript's text into a scrollable list of tappable links that seek the transcript
 * to a time. bind() extracts the plain text and populateLinks() builds one row per link. Each
 * row's LinkClickListener calls back into onLinkChosen(), which passes the parsed seconds to the
 * row listener.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.zaldeno.ebookpal.comp.TextViewEnExtended;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.Transcript;

import app.markup.MarkupRenderer;

public class LinkBox extends LinearLayout {

    /**
     * Package-visible so LinkClickListener can check it before acting on a click.
     */
    TranscriptRowListener listener;

    public LinkBox(Context context) {
        super(context);
        init(context);
    }

    /**
     * Links are separated by "||" and each holds "label|seconds", so "Intro|0||Review|95.5" yields
     * two rows seeking to 0 and 95.5. A row is still added when its node does not split into
     * exactly two parts, but it then gets no text or click handler.
     */
    private void populateLinks(final Transcript transcript, String links) {
        final ViewGroup scrollerInner = (ViewGroup) findViewById(R.id.scrollerContainer);
        scrollerInner.removeAllViews();
        LinearLayout linkLinearLayout;
        if (links != null) {
            for (String linkNode : links.split("\\|\\|")) {
                linkLinearLayout  = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.inflate_xbox_link, scrollerInner, false);
                scrollerInner.addView(linkLinearLayout);
                String[] linkTiny = linkNode.split("\\|");
                if (linkTiny.length == 2) {

                    TextViewEnExtended txt = (TextViewEnExtended) linkLinearLayout.findViewById(R.id.textBoxContent);
                    MarkupRenderer.render(getContext(), txt, linkTiny[0].trim(), null, false);

                    // Text size is the adjusted preference size minus 2, and touch handling on the
                    // extended view is switched off.
                    txt.setTextSize(UserPrefs.getAdjustedTextSize(true) - 2);
                    txt.setTypeface(UserPrefs.getCurrentTypeface(false));
                    txt.setTouchEnabled(false);

                    txt.setOnClickListener(new LinkClickListener(this, transcript, linkTiny));
                }
            }
        }
    }

    public LinkBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(11)
    public LinkBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    void init(Context context) {
        Handler handler = new Handler();
        inflate(context, R.layout.inflate_xbox_link_scroller, this);
    }

    /**
     * Errors while extracting or building links are printed and swallowed.
     */
    public void bind(Transcript transcript, SubTranscript sub, TranscriptRowListener listener) {
        this.listener = listener;
        try {
            String content = sub.getEnDecrypted();
            MarkupRenderer.trimNewlines(content);
            TagParser mParser = new TagParser(content);
            content = mParser.getText();
            populateLinks(transcript, content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(21)
    public LinkBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Parses the link's time text as float seconds. A malformed number or a missing listener
     * raises inside the try and is only printed.
     */
    final void onLinkChosen(Transcript transcript, String secsStr) {
        try {
            listener.onSeekRequested(transcript, Float.parseFloat(secsStr));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


}
