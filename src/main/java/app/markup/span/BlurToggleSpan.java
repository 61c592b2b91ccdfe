/*
 * Blurs the text it covers with a mask filter, and each click flips the blur flag and redraws the
 * view. The blur radius is fixed from the TextView's text size at construction.
 */
package app.markup.span;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Displays the text blurred; each click toggles the blur on or off.
 */
public class BlurToggleSpan extends ClickableSpan {
    private boolean enabled = true;
    private MaskFilter blurFilter;

    public BlurToggleSpan(int color, TextView view) {
        // BlurMaskFilter is ignored by hardware-accelerated canvases, so the view is switched to a
        // software layer.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The radius scales with the text size, so 26px text gives about 10.01. The added 0.01
        // keeps the radius above zero, which BlurMaskFilter requires.
        blurFilter = new BlurMaskFilter(
                view.getTextSize() / 2.6f + 0.01f, /*blur radius*/
                BlurMaskFilter.Blur.NORMAL);

    }

    @Override
    public void onClick(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            this.enabled = !enabled;
            // A transparent highlight stops the click from flashing a background over the text.
            textView.setHighlightColor(Color.TRANSPARENT);
            view.postInvalidate();
        }
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.linkColor = Color.TRANSPARENT;
        tp.setUnderlineText(false);
        tp.bgColor = Color.TRANSPARENT;
        // Only the mask filter changes between the two states; link color, underline and
        // background are always neutralized.
        if (enabled) {
            tp.setColorFilter(null);
            tp.setMaskFilter(blurFilter);
        } else {
            tp.setMaskFilter(null);
            tp.setColorFilter(null);
        }
    }
}
