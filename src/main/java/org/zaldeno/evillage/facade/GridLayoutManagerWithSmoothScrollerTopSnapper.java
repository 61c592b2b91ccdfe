/*
 * A GridLayoutManager with a smooth scroll that brings the target item to the top edge. The scroll
 * is slowed by an adjustable multiplier. Extra layout space can be supplied, with the default used
 * when none is set.
 */
package org.zaldeno.evillage.facade;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class GridLayoutManagerWithSmoothScrollerTopSnapper extends GridLayoutManager {

    /**
     * Scales milliseconds per pixel, so 2 makes the scroll take twice as long; values below 1 are
     * refused, so it never runs faster than the default.
     */
    private float speedMultiplier = 1f;
    private Integer extraLayoutSpace = null;

    public GridLayoutManagerWithSmoothScrollerTopSnapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // Null or non-positive values fall back to the default extra space from GridLayoutManager.
        return extraLayoutSpace != null && extraLayoutSpace > 0 ? extraLayoutSpace : super.getExtraLayoutSpace(state);
    }

    public void scrollToPositionSmoothly(RecyclerView recyclerView, int position) {
        TopSnapSmoothScroller smoothScroller = new TopSnapSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        // The scroller asks this manager for the scroll direction through
        // computeScrollVectorForPosition.
        startSmoothScroll(smoothScroller);

    }

    private class TopSnapSmoothScroller extends LinearSmoothScroller {

        public TopSnapSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return GridLayoutManagerWithSmoothScrollerTopSnapper.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Example: with multiplier 3, a distance that takes 100 ms by default takes 300 ms.
            return super.calculateSpeedPerPixel(displayMetrics) * speedMultiplier;
        }

        @Override
        protected int getVerticalSnapPreference() {
            // Aligns the target's top with the list's top instead of scrolling the least distance
            // needed to show it.
            return SNAP_TO_START;
        }
    }

    public GridLayoutManagerWithSmoothScrollerTopSnapper(Context context, int spanCount) {
        super(context, spanCount);
    }

    public void setSpeedMultiplier(float speedMultiplier) {
        if (speedMultiplier >= 1)
            this.speedMultiplier = speedMultiplier;
    }
}
