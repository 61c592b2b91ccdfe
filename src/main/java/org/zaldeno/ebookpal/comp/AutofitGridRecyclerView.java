/*
 * Sets the number of grid columns to fit the measured width. It owns a GridLayoutManager, and
 * after each measure the span count becomes the width divided by a target column width. That
 * target comes from android:columnWidth in XML or from setColumnWidth. Without a positive target
 * the grid keeps one span.
 */
package org.zaldeno.ebookpal.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutofitGridRecyclerView extends RecyclerView {

    private GridLayoutManager layoutManager;
    /**
     * -1 means unset; onMeasure recomputes spans only while this is positive.
     */
    private int columnWidth = -1;
    private int spanCount = 1;
    /**
     * Returns the span count from the last measure, or 1 before any auto-fit.
     */
    public long getSpanCount(){
        return spanCount;
    }

    public AutofitGridRecyclerView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public AutofitGridRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public AutofitGridRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = new int[]{
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        layoutManager = new GridLayoutManager(context, spanCount);
        setLayoutManager(layoutManager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            // For example, a width of 1080 with 300-pixel columns gives 3 spans; a view narrower
            // than one column still gets 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            this.spanCount = spanCount;
            layoutManager.setSpanCount(spanCount);
        }
    }

    public void setColumnWidth(int newColumnWidth) {
        columnWidth = newColumnWidth;
        // The layout request leads to a new measure, which recomputes the span count from the new
        // width.
        requestLayout();
    }
}
