/*
 * Replaces the span's text with a filled arrow pointing right, drawn inside a box as wide as the
 * text and as tall as the line, less a bottom margin. Subclasses can override getRotation to turn
 * the arrow around the box center; save and restore keep the rotation off later drawing. One Path
 * is created lazily and rewound on each draw.
 */
package app.markup.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import org.zaldeno.utils.AppUtils;

public class RotatableIconSpan extends ReplacementSpan {

    protected int color;
    protected Path path;

    private boolean compact;

    public RotatableIconSpan(int color, boolean isCompactRowLayout) {
        this.color = color;
        this.compact = isCompactRowLayout;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        String tag = text.subSequence(start, end).toString();
        float width = paint.measureText(tag);

        // The bottom margin is 4dp for compact rows and 2dp otherwise.
        RectF rect = new RectF(x, top, x + width, bottom - AppUtils.dpToPx(compact ? 4f : 2f));
        paint.setColor(color);
        if (this.path == null) path = new Path();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(color);

        canvas.save();
        int r = getRotation();
        if(r != 0) canvas.rotate(r, rect.left + rect.width() / 2, rect.top + rect.height() / 2);

        this.path.rewind();

        float cx = rect.left;
        float cy = rect.top;
        float rw = rect.width();
        float rh = rect.height();

        // The margins are truncated to int. A 40x48 box gives margins of 5 and 8, which leaves a
        // 30x32 area for the arrow.
        int triangleMarginLeft = (int)(rw / 8);
        int triangleMarginTop = (int)(rh / 6);

        cx = cx + triangleMarginLeft;
        rw = rw - triangleMarginLeft * 2;
        cy = cy + triangleMarginTop;
        rh = rh - triangleMarginTop * 2;

        // This is an offset from cx, while _73w_10 below is an absolute x.
        float _69_10 = 6.9f * rw / 10;
        float h_4 = rh / 4;
        float w = rw  + cx;
        float h_2 = rh / 2 + cy;
        float _3h_4 = 3 * rh / 4 + cy;
        // With cx 5 and width 30, the back of the head is at x 25.7, the shaft meets the head at
        // 26.9, and the tip is at 35.
        float _73w_10 = 7.3f * rw / 10 + cx;
        // The shaft runs between 7/16 and 9/16 of the area's height, so it is one eighth of the
        // height thick.
        float _9h_16 = 9 * rh / 16 + cy;
        float _7h_16 = 7 * rh / 16 + cy;

        // arrow pointing right: head, then the shaft back to the left edge
        this.path.moveTo((cx + _69_10), (cy + h_4));
        this.path.lineTo(w, h_2);
        this.path.lineTo((cx + _69_10), _3h_4);
        this.path.lineTo(_73w_10, _9h_16);
        this.path.lineTo(cx, _9h_16);
        this.path.lineTo(cx, _7h_16);
        this.path.lineTo(_73w_10, _7h_16);
        this.path.lineTo((cx + _69_10), (cy + h_4));

        canvas.drawPath(this.path, paint);
        canvas.restore();
    }

    /**
     * Rotation in degrees, applied only when it is not zero.
     */
    protected int getRotation(){
        return 0;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        // The fractional text width is truncated, so the arrow takes about the same space as the
        // text it replaces.
        return (int) paint.measureText(text.subSequence(start, end).toString());
    }

}
