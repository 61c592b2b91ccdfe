/*
 * Replaces the span's text with a filled triangle pointing right, centered in a box the width of
 * the text and the line height less a bottom margin. One Path is created lazily and rewound on
 * each draw.
 */
package app.markup.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import org.zaldeno.utils.AppUtils;

public class TriangleSpan extends ReplacementSpan {

    protected int color;
    protected Path path;

    private boolean compact;

    public TriangleSpan(int color, boolean isCompactRowLayout) {
        this.color = color;
        this.compact = isCompactRowLayout;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        String tag = text.subSequence(start, end).toString();
        float width = paint.measureText(tag);

        // The bottom margin is 4dp for compact rows and 2dp otherwise, which shifts the center up.
        RectF rect = new RectF(x, top, x + width, bottom - AppUtils.dpToPx(compact ? 4f : 2f));
        paint.setColor(color);
        if (this.path == null) path = new Path();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(color);

        canvas.save();

        this.path.rewind();
        // square box centered in the rect, holding a right-pointing triangle
        float size = Math.min(rect.width() * 0.9f, rect.height() * 0.56f);
        float halfSize = size / 2;

        final float mx = rect.centerX() - halfSize;
        final float my = rect.centerY() - halfSize;

        this.path.moveTo(mx, my);
        // The tip is pulled back by 1dp from the square's right edge.
        this.path.lineTo(mx + size - AppUtils.dpToPx(1f), my + halfSize);
        this.path.lineTo(mx, my + size);

        // The path goes back to the first vertex to close the triangle.
        this.path.lineTo(mx, my);

        canvas.drawPath(this.path, paint);

        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        String tag = text.subSequence(start, end).toString();
        return (int) (paint.measureText(tag));
    }
}
