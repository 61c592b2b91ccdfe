/*
 * Card showing one sentence piece, inflated from a layout holding a TextView with id text1, which
 * both text accessors look up on each call. It also remembers the bottom-area container it started
 * in, so a piece moved to the top area can be put back there.
 */
package org.zaldeno.gvillage.tag.sentenceOrdering;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;

public class SentenceOrderTextView extends LinearLayout {
    /**
     * Set once when the piece is built and read when it returns from the top area; nothing here
     * changes it when the piece moves.
     */
    private SentenceOrderingMovableTextViewContainer bottomOriginalContainer;

    public SentenceOrderTextView(Context context) {
        super(context);
    }

    public SentenceOrderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public SentenceOrderTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SentenceOrderTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        inflate(context, R.layout.inflate_sentence_order_textview, this);
    }

    public SentenceOrderingMovableTextViewContainer getBottomOriginalContainer() {
        return bottomOriginalContainer;
    }

    public String getText() {
        return ((TextView) findViewById(R.id.text1)).getText().toString();
    }

    public void setBottomOriginalContainer(SentenceOrderingMovableTextViewContainer bottomOriginalContainer) {
        this.bottomOriginalContainer = bottomOriginalContainer;
    }

    public void setText(String text) {
        TextView textView = (TextView) findViewById(R.id.text1);
        // One below the adjusted size preference, so a preference of 16 gives 15, in sp as
        // setTextSize(float) uses.
        textView.setTextSize(UserPrefs.getAdjustedTextSize(true) - 1);
        textView.setText(text);
    }
}
