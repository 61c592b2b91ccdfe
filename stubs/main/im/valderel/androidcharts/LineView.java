/*
 * Draws everything in onDraw: labels are spread evenly between 24 dp side margins, and all lines
 * share one maximum, so only the highest value of all lines reaches the top area; null values draw
 * as 0.
 */
package im.valderel.androidcharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for LineView of the charts library the code names im.valderel.androidcharts (served by
 * no registry): one line per list of values over the bottom labels, each in the next colour of
 * the colour array, with dots, optional dotted guide lines and value popups.
 */
public class LineView extends View {
    public static final int SHOW_POPUPS_ALL = 1;
    public static final int SHOW_POPUPS_MAXMIN_ONLY = 2;

    private final List<String> bottomTexts = new ArrayList<>();
    private final List<List<Float>> dataLists = new ArrayList<>();
    private int[] colorArray = {Color.parseColor("#009688")};
    private boolean drawDotLine = false;
    private int showPopupType = 0;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public LineView(Context context) {
        this(context, null);
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStrokeWidth(2 * density);
        dotLinePaint.setStyle(Paint.Style.STROKE);
        dotLinePaint.setColor(Color.LTGRAY);
        dotLinePaint.setStrokeWidth(density);
        dotLinePaint.setPathEffect(new DashPathEffect(new float[]{4 * density, 4 * density}, 0));
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setColorArray(int[] colors) {
        colorArray = colors;
        invalidate();
    }

    public void setDrawDotLine(boolean drawDotLine) {
        this.drawDotLine = drawDotLine;
        invalidate();
    }

    /**
     * SHOW_POPUPS_ALL shows every value, SHOW_POPUPS_MAXMIN_ONLY the highest and lowest of each
     * line, anything else none.
     */
    public void setShowPopup(int popupType) {
        showPopupType = popupType;
        invalidate();
    }

    /**
     * Sets the bottom labels and the lines' values; each line has one value per label.
     */
    public void setData(ArrayList<String> labels, ArrayList<ArrayList<Float>> values) {
        bottomTexts.clear();
        bottomTexts.addAll(labels);
        dataLists.clear();
        dataLists.addAll(values);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultHeight = (int) (180 * density);
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = bottomTexts.size();
        if (count == 0) return;
        float side = 24 * density;
        float bottomArea = 24 * density;
        float topArea = 24 * density;
        // A single label has no step and is centred; five labels on a 1080 px view at density 1
        // give a step of (1080 − 48) / 4 = 258.
        float step = count > 1 ? (getWidth() - 2 * side) / (count - 1) : 0;
        float chartBottom = getHeight() - bottomArea;
        float chartHeight = chartBottom - topArea;

        float max = 0;
        for (List<Float> list : dataLists) {
            for (Float v : list) {
                if (v != null && v > max) max = v;
            }
        }
        // With no positive value the scale falls back to 1, which avoids dividing by zero; zeros
        // then sit on the chart bottom and negatives below it.
        if (max <= 0) max = 1;

        for (int i = 0; i < count; i++) {
            float x = count > 1 ? side + i * step : getWidth() / 2f;
            canvas.drawText(bottomTexts.get(i), x, getHeight() - bottomArea / 3f, textPaint);
            if (drawDotLine) {
                Path path = new Path();
                path.moveTo(x, topArea);
                path.lineTo(x, chartBottom);
                canvas.drawPath(path, dotLinePaint);
            }
        }

        for (int line = 0; line < dataLists.size(); line++) {
            List<Float> values = dataLists.get(line);
            int color = colorArray[line % colorArray.length];
            linePaint.setColor(color);
            int n = Math.min(count, values.size());
            float minValue = Float.MAX_VALUE, maxValue = -Float.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                float v = values.get(i) == null ? 0 : values.get(i);
                minValue = Math.min(minValue, v);
                maxValue = Math.max(maxValue, v);
            }
            float prevX = 0, prevY = 0;
            for (int i = 0; i < n; i++) {
                float v = values.get(i) == null ? 0 : values.get(i);
                float x = count > 1 ? side + i * step : getWidth() / 2f;
                float y = chartBottom - chartHeight * v / max;
                if (i > 0) {
                    canvas.drawLine(prevX, prevY, x, y, linePaint);
                }
                canvas.drawCircle(x, y, 3 * density, linePaint);
                boolean popup = showPopupType == SHOW_POPUPS_ALL
                        || (showPopupType == SHOW_POPUPS_MAXMIN_ONLY && (v == minValue || v == maxValue));
                if (popup) {
                    textPaint.setColor(color);
                    canvas.drawText(formatValue(v), x, y - 6 * density, textPaint);
                    textPaint.setColor(Color.GRAY);
                }
                prevX = x;
                prevY = y;
            }
        }
    }

    private static String formatValue(float v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.1f", v);
    }
}
