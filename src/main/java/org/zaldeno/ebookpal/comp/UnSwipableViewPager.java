/*
 * A ViewPager whose swiping is off until setPagingEnabled(true) is called. While swiping is off it
 * neither intercepts nor handles touches, so those touches go to the pages' views or to the
 * parents.
 */
package org.zaldeno.ebookpal.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class UnSwipableViewPager extends ViewPager {

    /**
     * Starts false, so a new pager cannot be swiped; setCurrentItem still changes pages.
     */
    private boolean pagingEnabled = false;

    public UnSwipableViewPager(Context context) {
        super(context);
    }

    public UnSwipableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        // Not intercepting leaves every touch to the views on the current page.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    public void setPagingEnabled(boolean b) {
        this.pagingEnabled = b;
    }

}
