/*
 * Reserves the width of its text but draws nothing, which leaves a blank gap of the same size.
 */
package app.markup.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class SpacerSpan extends ReplacementSpan {

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end, Paint.FontMetricsInt fm) {
        String tag = text.subSequence(start, end).toString();
        return (int) (paint.measureText(tag));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {

    }
}
