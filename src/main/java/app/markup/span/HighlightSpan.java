/*
 * Draws a colored band behind the text and then the text itself in the paint's own color, so it
 * works like a highlighter stroke. The span reports the text's own width, so layout does not
 * change.
 */
package app.markup.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import org.zaldeno.utils.AppUtils;

public class HighlightSpan extends ReplacementSpan {

    private final int color;
    /**
     * Moves the band up by 2dp from the vertical center.
     */
    private float offset;

    public HighlightSpan(int color) {
        this.offset = AppUtils.dpToPx(2f);
        this.color = color;
    }

    private float measureText(Paint paint, CharSequence text, int start, int end) {

        return paint.measureText(text, start, end);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                     int baseline, int bottom, Paint paint) {
        final int oldColor;
        oldColor = paint.getColor();
        // This is integer division, so top 0 and bottom 31 give a middle of 15.
        float middle = (top + bottom) / 2;
        // With top 0 and bottom 30, back is 18 and back/3 is 6, so the band spans 9 to 21, then
        // moves up by the 2dp offset.
        float back = (bottom - top) * 0.6f;

        paint.setColor(color);
        try {
            // The band is inset by 1dp on each side. If this throws, the catch block draws the
            // band again without the insets.
            canvas.drawRect(new RectF(
                    x + AppUtils.dpToPx(1f),
                    (middle - (back / 3)) - offset,
                    measureText(paint, text, start, end) + x - AppUtils.dpToPx(1f),
                    (middle + (back / 3)) - offset),
                    paint
            );
        } catch (Throwable e) {
            canvas.drawRect(new RectF(
                    x,
                    (middle - (back / 3)) - offset,
                    measureText(paint, text, start, end) + x,
                    (middle + (back / 3)) - offset),
                    paint
            );
        }
        // The original color is restored before the text is drawn, so the text is not painted in
        // the band color.
        paint.setColor(oldColor);

        canvas.drawText(text, start, end, x, baseline, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {

        return Math.round(measureText(paint, text, start, end));
    }
}
