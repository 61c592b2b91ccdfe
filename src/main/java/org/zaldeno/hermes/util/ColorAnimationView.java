/*
 * A View that registers itself as a ViewPager's page change listener. It turns the scroll position
 * into a value from 0 to 3000 across the whole pager and passes every callback on to an optional
 * outer listener. bindPager must run after the pager has an adapter. It stores the page count and
 * installs the internal listener with the pager's setOnPageChangeListener, which replaces any
 * listener set that way before.
 */
package org.zaldeno.hermes.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ColorAnimationView extends View {
    /**
     * There is one instance per view, so binding another pager reuses it and overwrites its page
     * count.
     */
    private PageChangeListener internalListener = new PageChangeListener();
    /**
     * Receives every callback after the internal handling. It may be null, in which case callbacks
     * are simply not forwarded.
     */
    ViewPager.OnPageChangeListener pageChangeListener;

    public ColorAnimationView(Context context) {
        this(context, null, 0);
    }

    /**
     * Can be called before or after bindPager, because the internal listener reads this field on
     * each callback.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public ColorAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Throws IllegalStateException if the pager has no adapter yet. With no slideOffsets the view
     * is reset; otherwise the given offsets are applied.
     */
    public void bindPager(ViewPager viewPager, int pageCount, int... slideOffsets) {
        if (viewPager.getAdapter() == null)
            throw new IllegalStateException("ViewPager does not have adapter instance.");

        internalListener.setPageCount(pageCount);
        viewPager.setOnPageChangeListener(internalListener);

        if (slideOffsets.length == 0) {
            reset();
        } else {
            applyOffsets(slideOffsets);
        }

    }

    public ColorAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Not static, so it can reach the outer pageChangeListener field for forwarding.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        private int pageCount;

        public void setPageCount(int pageCount) {
            this.pageCount = pageCount;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // This is pageCount from bindPager minus one. When it is 0 (pageCount 1), the
            // division is skipped.
            int numberPages = getPageCount() - 1;

            if (numberPages != 0) {
                // Example: pageCount 5 gives 4. Position 2 at offset 0.5 gives 2.5 / 4 = 0.625,
                // and 0.625 * 3000 = 1875. The int cast truncates toward zero.
                float offset = (position + positionOffset) / numberPages;
                applyDuration((int) (offset * 3000));
            }

            // Forwarding happens after applyDuration, so the outer listener sees each scroll after
            // this view has handled it.
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }


        @Override
        public void onPageSelected(int position) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        public int getPageCount() {
            return pageCount;
        }

    }

    private void applyOffsets(int... slideOffsets) {
        // NO-OP
    }

    private void applyDuration(long duration) {
        // NO-OP
    }

    private void reset() {
        // NO-OP
    }
}
