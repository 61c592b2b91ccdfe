/*
 * A ViewPager that swaps its internal scroller for a ScaledScroller, so setScrollDurationFactor
 * can pass a scale factor to the page scroll. Swiping can be turned off with
 * setPagingFlingEnabled, overscroll glow is disabled, and exceptions thrown while drawing are
 * printed instead of passed on.
 */
package org.zaldeno.ebookpal.comp;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import app.scroll.ScaledScroller;

import java.lang.reflect.Field;

public class ScrollablePager extends ViewPager {

    public ScrollablePager(Context context) {
        super(context);
        init();
    }

    private boolean pagingFlingEnabled = true;

    private void init() {
        setOverScrollMode(OVER_SCROLL_NEVER);
        replaceScroller();
    }

    private ScaledScroller scroller;

    /**
     * Uses reflection to replace ViewPager's private mScroller with a ScaledScroller built from
     * the pager's own static sInterpolator, which is read with a null receiver because it is
     * static.
     */
    private void replaceScroller() {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            scroller = new ScaledScroller(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, scroller);
        } catch (Exception e) {
        }
    }

    // little fix for crash
    public void draw(Canvas canvas) {
        try {
            super.draw(canvas);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When paging is disabled, the pager neither intercepts nor consumes touches, so children
        // still get events but swipes don't change pages.
        if (pagingFlingEnabled)
            return super.onInterceptTouchEvent(event);
        else
            return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pagingFlingEnabled)
            return super.onTouchEvent(event);
        else
            return false;
    }

    public void setPagingFlingEnabled(boolean pagingFlingEnabled) {
        this.pagingFlingEnabled = pagingFlingEnabled;
    }

    /**
     * Passes the factor to the scroller that replaceScroller installed.
     */
    public void setScrollDurationFactor(double scrollFactor) {
        scroller.setScaleFactor(scrollFactor);
    }

    public ScrollablePager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // When child drawing order is in effect, children are drawn in their plain index order
        // instead of the order ViewPager would compute.
        return i;
    }
}
