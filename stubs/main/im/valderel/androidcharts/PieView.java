/*
 * Draws the slices as a centred square pie inside the padding, 3.6° of sweep per percent, starting
 * at −90° (the top); percents are not normalised, so a total under 100 leaves a gap and one over
 * 100 overlaps.
 */
package im.valderel.androidcharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for PieView of the charts library the code names im.valderel.androidcharts (served by
 * no registry): draws its slices (PieSlice) clockwise from the top, optionally with their percent.
 */
public class PieView extends View {
    private final List<PieSlice> data = new ArrayList<>();
    private boolean showPercentLabel = false;
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF pieRect = new RectF();

    public PieView(Context context) {
        this(context, null);
    }

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Sets the colour of the percent labels.
     */
    public void setPercentLabelColor(int color) {
        labelPaint.setColor(color);
        invalidate();
    }

    /**
     * Shows or hides the percent labels.
     */
    public void setShowPercentLabel(boolean show) {
        showPercentLabel = show;
        invalidate();
    }

    public void setData(ArrayList<PieSlice> pieData) {
        data.clear();
        data.addAll(pieData);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        if (size <= 0 || data.isEmpty()) return;
        float left = getPaddingLeft() + (w - size) / 2f;
        float top = getPaddingTop() + (h - size) / 2f;
        pieRect.set(left, top, left + size, top + size);
        float start = -90;
        for (PieSlice slice : data) {
            float sweep = 360f * slice.percent / 100f;
            slicePaint.setColor(slice.color);
            canvas.drawArc(pieRect, start, sweep, true, slicePaint);
            if (showPercentLabel && sweep > 0) {
                double mid = Math.toRadians(start + sweep / 2f);
                float r = size / 3f;
                float x = (float) (pieRect.centerX() + r * Math.cos(mid));
                float y = (float) (pieRect.centerY() + r * Math.sin(mid)) - (labelPaint.ascent() + labelPaint.descent()) / 2f;
                canvas.drawText(Math.round(slice.percent) + "%", x, y, labelPaint);
            }
            start += sweep;
        }
    }
}
