/*
 * Runs on the UI thread to justify an STextView once, but only if the view still holds the text
 * this task was built for. It calls refresh(false) at once when a width is known. Otherwise it
 * retries through the handler after 2, 50 and 100 ms. The retries chain, so the last one fires
 * about 152 ms after run, and it refreshes whether or not a width exists. In the same pass it sets
 * caption visibility, and image visibility, click and loading, from the constructor flags and the
 * transcript; these steps do not wait for the delayed refreshes.
 */
package org.zaldeno.evillage.comp.subelements;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.evillage.social.SocialViewImageActivity;
import org.zaldeno.hermes.json.model.SubTranscript;

public class JustifyTextTask implements Runnable {

    SubTranscript transcript;
    private Context context;
    private Handler handler;

    private TextView captionView;
    private ImageView imageView;
    private STextView justifiedText;
    private boolean hasCaption;
    private boolean justify;
    private String expectedText;
    private boolean visibleBeforeJustify;
    /**
     * Text timestamp captured when the task was built; compared with the view's current stamp to
     * detect a later text change.
     */
    private long timeStamp;

    public JustifyTextTask(Context context, Handler handler, SubTranscript transcript, STextView justifiedText, TextView captionView, ImageView imageView, boolean hasCaption, boolean justify, String expectedText, boolean visibleBeforeJustify, long textChangeTimeStamp) {
        this.context = context;
        this.handler = handler;
        this.transcript = transcript;
        this.justifiedText = justifiedText;
        this.captionView = captionView;
        this.imageView = imageView;
        this.hasCaption = hasCaption;
        this.justify = justify;
        this.expectedText = expectedText;
        this.visibleBeforeJustify = visibleBeforeJustify;
        this.timeStamp = textChangeTimeStamp;
    }

    @Override
    public void run() {
        try {
            String currentText = justifiedText.getText().toString();
            // Skips only when both the timestamp and the text differ; if either still matches,
            // justification goes ahead, e.g. a new stamp with identical text still justifies.
            if (timeStamp != justifiedText.getMyTextTimeStamp() && !currentText.equals(expectedText)) {
                AppLogger.logInfo("text changed, ignoring justify!");
                return;
            }
            if (currentText == null && expectedText != null) {
                return;
            }
            if (expectedText == null && currentText != null) {
                return;
            }
            // With justify false, the justified view is hidden and no retries are scheduled, but
            // caption and image handling below still runs.
            if (justify) {
                // Shows the text before a width exists, so it may appear unjustified until a later
                // refresh.
                if (visibleBeforeJustify)
                    justifiedText.setVisibility(View.VISIBLE);
                // The pre-layout temporary width counts only on this first attempt; the delayed
                // retries check getWidth() alone.
                if (justifiedText.getWidth() > 0 || justifiedText.getTempWidthBeforeLayoutSet() > 0) {
                    justifiedText.refresh(false);
                } else {
                    // width not known yet: retry a few times before justifying anyway
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The text may be replaced during the delay, so the staleness check is
                            // repeated; unlike the first check, null text also counts as changed.
                            if (timeStamp != justifiedText.getMyTextTimeStamp() && (justifiedText.getText() == null || !justifiedText.getText().toString().equals(expectedText))) {
                                AppLogger.logInfo("inner check: text changed, ignoring justify!");
                                return;
                            }

                            if (justifiedText.getWidth() > 0) {
                                justifiedText.refresh(false);
                            } else {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (timeStamp != justifiedText.getMyTextTimeStamp() && (justifiedText.getText() == null || !justifiedText.getText().toString().equals(expectedText))) {
                                            AppLogger.logInfo("  inner check: text changed, ignoring justify!");
                                            return;
                                        }
                                        if (justifiedText.getWidth() > 0) {
                                            justifiedText.refresh(false);
                                        } else {
                                            // Last retry: by now 2 + 50 ms have passed, and after
                                            // this 100 ms more the refresh is forced.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Read before the staleness check; it only feeds the
                                                    // log line and does not gate the refresh.
                                                    boolean hasWidth = justifiedText.getWidth() > 0;
                                                    if (timeStamp != justifiedText.getMyTextTimeStamp() && (justifiedText.getText() == null || !justifiedText.getText().toString().equals(expectedText))) {
                                                        AppLogger.logInfo("   inner check2: text changed, ignoring justify!");
                                                        return;
                                                    }
                                                    AppLogger.logInfo("           Justifier final ahs width?  " + hasWidth);
                                                    justifiedText.refresh(false);
                                                }
                                            }, 100);
                                        }
                                    }
                                }, 50);
                            }
                        }
                    }, 2);
                }
            } else {
                justifiedText.setVisibility(View.GONE);
            }

            if (hasCaption) {
                // TextUtils.isEmpty treats null and "" alike, so a caption with no text is hidden
                // even when hasCaption is true.
                if (!TextUtils.isEmpty(captionView.getText())) {

                    captionView.setVisibility(View.VISIBLE);
                } else {
                    captionView.setVisibility(View.GONE);
                }
            } else
                captionView.setVisibility(View.GONE);

            // Visibility is keyed on getImageW() being non-null, while the URL comes from
            // getImageName(); the click listener and the load below use the same URL.
            if (transcript.getImageW() != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(SocialViewImageActivity.openImageOnClick(context, ServerUrls.getThemeImageUrl(transcript.getImageName()), imageView, true));
                GlideImages.loadImage(context, ServerUrls.getThemeImageUrl(transcript.getImageName()), imageView);
            } else

                imageView.setVisibility(View.GONE);

        } catch (Throwable e) {
            // Any failure, such as a view that is already gone, is printed and swallowed; steps
            // after the failing one are skipped for this run.
            e.printStackTrace();
        }
    }
}
