/*
 * Draws a row of rounded bars, one per page, each coloured by whether its page comes before, at or
 * after the current page, and turns taps back into a page index. setPageCount and setCurrentPage
 * store state and call invalidate so onDraw repaints. onDraw and onTouchEvent both size bars
 * through tabWidth, so the drawn bars and the tap areas line up. While the page count is zero or
 * less, nothing is drawn and taps go to the default handling.
 */
package org.zaldeno.hermes.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

/**
 * A row of small bars, one per pager page: pages already passed are drawn in grey, the current one
 * in the accent colour, the rest in a light grey. Tapping a bar asks the listener for that page.
 */
public class StepPagerStrip extends View {

    /**
     * Receives the index of the tapped bar, already clamped to the range 0 to pageCount minus 1.
     */
    public interface OnPageSelectedListener {
        void onPageSelected(int index);
    }

    private int pageCount;
    private int currentPage;
    private OnPageSelectedListener onPageSelectedListener;

    private final Paint donePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Height of every bar; half of it is the corner radius, which gives the bars fully rounded
     * ends.
     */
    private final float tabHeight;
    private final float tabSpacing;

    public StepPagerStrip(Context context) {
        this(context, null);
    }

    public StepPagerStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepPagerStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        donePaint.setColor(context.getResources().getColor(R.color.text_color_grey));
        currentPaint.setColor(context.getResources().getColor(R.color.colored));
        nextPaint.setColor(context.getResources().getColor(R.color.text_color_light));
        tabHeight = AppUtils.dpToPx(4);
        tabSpacing = AppUtils.dpToPx(4);
    }

    public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
        this.onPageSelectedListener = onPageSelectedListener;
    }

    public void setPageCount(int count) {
        pageCount = count;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    private float tabWidth() {
        if (pageCount <= 0)
            return 0;
        // The gaps between bars are removed first and the rest is shared evenly; with a 300px
        // width, no padding, 4 pages and 10px spacing, 270 remains and each bar is 67.5 wide.
        float usable = getWidth() - getPaddingLeft() - getPaddingRight() - tabSpacing * (pageCount - 1);
        return usable / pageCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 0)
            return;
        float width = tabWidth();
        float top = (getHeight() - tabHeight) / 2f;
        float left = getPaddingLeft();
        for (int i = 0; i < pageCount; i++) {
            rect.set(left, top, left + width, top + tabHeight);
            // If currentPage is out of range, every bar is drawn as done or every bar as next.
            Paint paint = i < currentPage ? donePaint : (i == currentPage ? currentPaint : nextPaint);
            canvas.drawRoundRect(rect, tabHeight / 2f, tabHeight / 2f, paint);
            left += width + tabSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Adds 8dp on top of the bar and padding, so there is room around the vertically centred
        // bar.
        int minHeight = (int) (tabHeight + getPaddingTop() + getPaddingBottom()) + AppUtils.dpToPx(8);
        setMeasuredDimension(View.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                View.resolveSize(minHeight, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pageCount <= 0)
            return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float width = tabWidth() + tabSpacing;
            if (width > 0) {
                // Each slot is one bar plus the gap after it; in the example above a slot is 77.5,
                // so a tap at x=160 gives index 2, and a tap in a gap selects the bar to its left.
                int index = (int) ((event.getX() - getPaddingLeft()) / width);
                index = Math.max(0, Math.min(pageCount - 1, index));
                if (onPageSelectedListener != null)
                    onPageSelectedListener.onPageSelected(index);
            }
        }
        // Consuming every event, including ACTION_DOWN, keeps the gesture coming to this view
        // until ACTION_UP arrives.
        return true;
    }
}
