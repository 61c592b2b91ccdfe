/*
 * Header frame shown above a word card; it inflates a layout holding a title and an add-word
 * button. Every constructor runs initViews, so the two view fields are set however the view is
 * created. bind() takes the word from the RuntimeWord and falls back to the text "Story" when it
 * is null. It then either shows the add button and subscribes to the scroll view's scroll events,
 * or hides the button and unsubscribes. Each scroll event calls hideTitle.
 */
package org.zaldeno.evillage.words;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import org.zaldeno.ebookpal.comp.select.ObservableScrollView;
import org.zaldeno.ebookpal.comp.select.ScrollListener;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.subelements.RuntimeWord;

public class ParallaxBox extends FrameLayout implements ScrollListener {

    private TextView title;
    private ImageButton addButton;

    public ParallaxBox(Context context) {
        super(context);
        initViews();
    }

    public ParallaxBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ParallaxBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ParallaxBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.inflate_word_header_parallax_box, this);
        findViewById(R.id.linTopStripForButtons);
        title = (TextView) findViewById(R.id.textWordHeaderTitle);
        addButton = (ImageButton) findViewById(R.id.btnAddWord504ToLeitner);
    }

    public void bind(ObservableScrollView scroller, RuntimeWord runtimeWord) {
        String title = runtimeWord.getWord();
        this.title.setText(title != null ? title : "Story");
        hideTitle(scroller);
        if (title != null) {
            addButton.setVisibility(VISIBLE);
            this.title.setVisibility(VISIBLE);
            // The other branch removes the listener because the same box can be bound again, for
            // example through reloadWord, with a story instead of a word.
            scroller.addScrollListener(this);
        } else {
            addButton.setVisibility(GONE);
            this.title.setVisibility(GONE);
            scroller.removeScrollListener(this);
        }
        this.title.setVisibility(GONE);
    }

    @Override
    public void onScrollChanged(ObservableScrollView who, int l, int t, int oldl, int oldt) {
        hideTitle(who);
    }

    public void hideTitle(ObservableScrollView who) {
        if (title != null)
            title.setVisibility(GONE);
    }

}
