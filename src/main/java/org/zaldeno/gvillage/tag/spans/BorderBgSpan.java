/*
 * Draws a run of text inside a rounded box, in one of two styles. STROKE, the default, draws a
 * colored outline with text in the same color; FILL draws a filled colored box with white text.
 * getSize measures the text with the given paint and stores the width in measuredWidth, and draw
 * reuses that stored width for the box. The layout's measuring call therefore has to come before
 * drawing. getSize ignores the font metrics argument, so the span does not change the line height.
 */
package org.zaldeno.gvillage.tag.spans;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.utils.AppUtils;

public class BorderBgSpan extends ReplacementSpan {
    /**
     * Written by getSize and read by draw; it stays 0 until the first measure.
     */
    int measuredWidth;

    enum BorderStyle {
        FILL,
        STROKE;
    }

    /**
     * Defaults to STROKE; the field is package-private, so code in this package can switch it to
     * FILL.
     */
    BorderStyle style = BorderStyle.STROKE;
    int color;
    /**
     * 1dp converted to pixels. It serves as both the outline width and the inset on every side of
     * the box.
     */
    private final int strokeWidth;


    public BorderBgSpan(int color) {

        this.color = color;
        strokeWidth = AppUtils.dpToPx(1);

    }


    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (style.equals(BorderStyle.STROKE)) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            try {
                // The box is inset by strokeWidth on each side. Its bottom is raised further by
                // dpToPx of (paint text size / UserPrefs.getTextSize() × 0.42), truncated to int.
                // For example, 48 / 16 = 3, and 3 × 0.42 = 1.26 truncates to 1dp. Corner radii are
                // 5dp. A failure is only logged, so the text below still draws.
                canvas.drawRoundRect(x + strokeWidth, top + strokeWidth, x + measuredWidth - strokeWidth, bottom - strokeWidth - AppUtils.dpToPx((int) (paint.getTextSize() / UserPrefs.getTextSize() * 0.42F)), AppUtils.dpToPx(5), AppUtils.dpToPx(5), paint);
            } catch (Throwable ex) {
                ex.printStackTrace();
                AppLogger.logInfo("BorderBgSpan.draw() ex caught: " + ex.getMessage());
            }

            // Switching back to FILL makes the text solid rather than outlined, in the same color
            // as the border.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(text, start, end, x, y, paint);
        } else if (style.equals(BorderStyle.FILL)) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(strokeWidth);
            try {
                // Uses the same box geometry as the STROKE branch, but filled.
                canvas.drawRoundRect(x + strokeWidth, top + strokeWidth, x + measuredWidth - strokeWidth, bottom - strokeWidth - AppUtils.dpToPx((int) (paint.getTextSize() / UserPrefs.getTextSize() * 0.42F)), AppUtils.dpToPx(5), AppUtils.dpToPx(5), paint);
            } catch (Throwable ex) {
                ex.printStackTrace();
                AppLogger.logInfo("BorderBgSpan.draw() ex caught: " + ex.getMessage());
            }

            // White text so it reads against the filled colored box.
            paint.setColor(Color.WHITE);
            canvas.drawText(text, start, end, x, y, paint);
        }


    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {


        // Rounds the float width. This one value serves both as the width reported to layout and
        // as the box width used in draw.
        this.measuredWidth = Math.round(paint.measureText(text, start, end));
        return this.measuredWidth;

    }
}
