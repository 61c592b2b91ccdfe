package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the SeekArc view of com.triggertrap:seekarc, which no registry serves: an arc that
 * shows a progress value. Only the members this app calls. Un-namespaced XML attributes read:
 * max (default 100), progress, startAngle (default 0, at the top), sweepAngle (default 360).
 */
public class SeekArc extends View {
    private int max = 100;
    private int progress = 0;
    private int startAngle = 0;
    private int sweepAngle = 360;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            max = attrs.getAttributeIntValue(null, "max", max);
            progress = attrs.getAttributeIntValue(null, "progress", progress);
            startAngle = attrs.getAttributeIntValue(null, "startAngle", startAngle);
            sweepAngle = attrs.getAttributeIntValue(null, "sweepAngle", sweepAngle);
        }
        float stroke = 4 * getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#009688"));
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Kept within 0..max.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /**
     * Draws only the track and the progress arc, with no thumb, and the view handles no touch, so
     * progress changes only through setProgress; the library's SeekArc draws a thumb that the user
     * drags to change it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float inset = progressPaint.getStrokeWidth();
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) - 2 * inset;
        if (size <= 0) return;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        arcRect.set(left, top, left + size, top + size);
        // 0 degrees is at the top of the arc
        float start = startAngle - 90;
        canvas.drawArc(arcRect, start, sweepAngle, false, arcPaint);
        if (max > 0 && progress > 0) {
            canvas.drawArc(arcRect, start, sweepAngle * progress / (float) max, false, progressPaint);
        }
    }
}
