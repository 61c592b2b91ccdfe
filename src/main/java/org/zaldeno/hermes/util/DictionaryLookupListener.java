/*
 * Turns a double tap on a TextView into a dictionary lookup of the word under the finger. onTouch
 * feeds every event to a gesture detector built on first use, and a double tap runs
 * handleDoubleTap, which cuts out the word between delimiters, highlights it and calls lookUp.
 * lookUp stamps lastLookupTime and queues a WordLookupTask on one background thread; the task
 * gives up if a newer tap has changed that stamp, else opens the word view for one match or a pick
 * list for several. The toast, popup, executor and stamp are static, so every instance shares
 * them.
 */
package org.zaldeno.hermes.util;

import android.content.Context;
import android.graphics.CornerPathEffect;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zaldeno.ebookpal.activity.WordViewActivity;
import org.zaldeno.ebookpal.dal.model.IregularVerb;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.service.DicLookup;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class DictionaryLookupListener implements View.OnTouchListener, View.OnClickListener {
    protected static Toast toast;
    protected static PopupWindow popup;
    /**
     * One worker thread runs lookups in tap order, so a task queued behind a newer tap finds a
     * changed lastLookupTime and returns without a lookup.
     */
    protected static ExecutorService executor = Executors.newFixedThreadPool(1);

    public static boolean isPopupShowing() {
        return popup != null && popup.isShowing();
    }

    /**
     * The task captures the same value stored here, which is how it later tells whether it is
     * still the latest request.
     */
    protected synchronized void lookUp(final Context context, String word, View view) {
        try {
            if (toast != null) {
                toast.cancel();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        lastLookupTime = System.currentTimeMillis();
        executor.submit(new WordLookupTask(context, word, lastLookupTime, view));
    }


    /**
     * The detector is bound to the first view seen and kept for the life of this listener.
     * Returning true claims every event, so the view's own onTouchEvent is not called.
     */
    public boolean onTouch(View viewParent, MotionEvent event) {
        if (detector == null) {
            detector = new DoubleTapDetector(viewParent);
        }
        detector.onTouchEvent(event);
        return true;
    }

    class DoubleTapDetector extends GestureDetector {
        final View view;

        public DoubleTapDetector(final View view) {
            super(new SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    handleDoubleTap(view.getContext(), e);
                    return super.onDoubleTap(e);
                }
            });
            this.view = view;
        }
    }

    protected DoubleTapDetector detector;
    /**
     * Characters that end a word. Apostrophe and em dash are included but hyphen is not, so
     * "well-known" stays whole while "don't" splits.
     */
    protected static String delimiters = ".,?!\"'\n\r;: ()—";

    /**
     * popup is cleared in finally, so even if dismiss throws, isPopupShowing reports false
     * afterwards.
     */
    public static void dismissPopup() {
        try {
            if (popup != null) {
                popup.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            popup = null;
        }
    }

    protected void handleDoubleTap(Context context, MotionEvent event) {
        try {

            TextView widget = (TextView) detector.view;
            Layout layout = widget.getLayout();
            if (layout != null) {
                int action = event.getAction();
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Padding is removed and scroll added to move the touch point into the layout's
                // coordinates, which getLineForVertical and getOffsetForHorizontal expect.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Ignores a tap both below the found line and right of its text, i.e. blank space
                // past the last line.
                if (layout.getLineBottom(line) < y && x > layout.getLineRight(line))
                    return;

                String textStr = widget.getText().toString();
                if (textStr.charAt(off) == ' ') {
                    return;
                }
                if (off == textStr.length()) {
                    // touched at the end of text.
                    return;
                }

                // get start offset
                boolean delimiterFound = false;
                // Walks left to a delimiter or the text start; start++ then steps onto the first
                // letter. For "Hello world." tapped on "r" at 8, the walk stops at the space at 5
                // and start becomes 6.
                int start = off;


                enclosure:
                while (start >= 0) {
                    for (Character del : delimiters.toCharArray()) {
                        delimiterFound = textStr.charAt(start) == del;
                        if (delimiterFound)
                            break enclosure;
                    }
                    start--;
                }
                start++;

                // If the tapped character is itself a delimiter, start lands one past it; another
                // delimiter there means no word, so the tap is ignored.
                if (delimiters.contains("" + textStr.charAt(start)))
                    return;

                // get end offset
                delimiterFound = false;
                // Walks right to the first delimiter; end is exclusive. In the example it stops at
                // "." at 11, giving substring(6, 11), "world". With no delimiter after the word,
                // end is the text length.
                int end = start;
                enclosure:
                while (end < textStr.length()) {
                    for (Character del : delimiters.toCharArray()) {
                        delimiterFound = textStr.charAt(end) == del;
                        if (delimiterFound)
                            break enclosure;
                    }
                    end++;
                }

                if (delimiterFound) {
                    if (!delimiters.contains("" + textStr.charAt(end))) {
                        end++;
                    }
                }

                String word = textStr.substring(start, end);
                // Built from the plain String, so an earlier tap's highlight is dropped and only
                // the new word is marked.
                SpannableStringBuilder builder = new SpannableStringBuilder(textStr);
                String selectedWord = textStr.substring(start, end);
                builder.setSpan(new HighlightSpan(context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                widget.setText(builder, TextView.BufferType.SPANNABLE);

                lookUp(widget.getContext(), word, widget);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        DictionaryLookupListener.dismissPopup();
    }

    protected static volatile long lastLookupTime;

    class WordLookupTask implements Runnable {
        protected final Context context;
        protected final String word;
        protected final long requestTime;

        public WordLookupTask(Context context, String word, long requestTime, View viewParent) {
            this.context = context;

            this.word = word;
            this.requestTime = requestTime;
        }

        public void run() {
            try {
                // a newer lookup has superseded this one
                if (requestTime != lastLookupTime) {
                    return;
                }

                IregularVerb iverb = DicLookup.findIrregularVerb(word);
                // When the tapped word is an irregular verb form, its present form goes first. If
                // that form is "go" and "went" was tapped, the list is ["go", "went"]; tapping
                // "go" removes and re-adds it, leaving ["go"].
                List<String> toLookup = new ArrayList<String>();
                DicServiceFacade facade = DicServiceFacade.getInstance();
                toLookup.add(word);
                if (iverb != null) {
                    if (!toLookup.contains(iverb)) {
                        toLookup.remove(iverb.getPresent());
                    }
                    toLookup.add(0, iverb.getPresent());

                }
                final List<Word> results = facade.lookupAll(toLookup.toArray(new String[0]), null, true);

                // Checked again because lookupAll can take long enough for a newer tap to arrive.
                if (requestTime != lastLookupTime) {
                    return;
                }

                // With no results nothing is shown.
                if ((results == null || results.size() == 0)) {

                } else {
                    UserPrefs.setPref("HINT_DOUBLE_TOUCH_OXFORD_FOR_TOAST2", "false");
                    if (results.size() == 1) {
                        WordViewActivity.start(context, results.get(0).getWord());
                    } else {
                        DialogHelper.showListDialog(context, AppUtils.wordsToStrings(results), new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                WordViewActivity.start(context, results.get(position).getWord());
                            }
                        }, null, true, true);
                    }
                }
            } catch (Throwable e) {
                AppLogger.log("failed look up, ", e);
            }
        }
    }

    class HighlightSpan extends ClickableSpan {
        private Context context;

        public HighlightSpan(Context context) {
            this.context = context;
        }

        /**
         * Not calling super skips ClickableSpan's link color and underline, leaving only a
         * background color with corners rounded at radius 3.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.bgColor = context.getResources().getColor(R.color.highlight_text_lighter);
            ds.setPathEffect(new android.graphics.CornerPathEffect(3));
        }

        @Override
        public void onClick(View widget) {

        }
    }
}
