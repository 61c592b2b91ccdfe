/*
 * Sets the number of columns of a vertical staggered grid to fit the measured width, dividing the
 * width by the android:columnWidth value read from XML on each measure. It starts with one span
 * and keeps one span if the attribute is absent.
 */
package org.zaldeno.ebookpal.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class AutofitStaggeredRecyclerView extends RecyclerView {
    private StaggeredGridLayoutManager layoutManager;
    private int columnWidth = -1;
    public int getColumnWidth(){
        return columnWidth;
    }

    public AutofitStaggeredRecyclerView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public AutofitStaggeredRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public AutofitStaggeredRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * The column width is read only from XML attributes; views built in code without an
     * AttributeSet keep -1.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = new int[]{
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            // A missing attribute yields -1, which disables the auto-fit in onMeasure.
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        // Starts with one vertical span until the first measure can compute the real count.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        setLayoutManager(layoutManager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            // For example, a width of 720 with 250-pixel columns gives 2 spans; widths under one
            // column are clamped to 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            layoutManager.setSpanCount(spanCount);
        }
    }


}
