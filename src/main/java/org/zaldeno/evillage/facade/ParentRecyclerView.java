/*
 * A RecyclerView that stops intercepting a touch gesture once the total horizontal travel since
 * ACTION_DOWN exceeds the total vertical travel. That leaves the gesture to the children. In every
 * other case the default interception applies.
 */
package org.zaldeno.evillage.facade;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class ParentRecyclerView extends RecyclerView {

    public ParentRecyclerView(Context context) {
        super(context);
    }

    public ParentRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParentRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Totals are reset on every ACTION_DOWN; the -1 starts are replaced there before any move is
     * measured.
     */
    private float lastX = -1, lastY = -1, totalDx, totalDy;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev == null)
            return false;
        float x = ev.getX();
        float y = ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                totalDy = totalDx = 0;
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Absolute steps are summed, so back-and-forth moves count fully: moves of
                // (+10,+3) then (-10,+3) give totalDx 20 and totalDy 6, so the gesture is not
                // intercepted.
                totalDx += Math.abs(x - lastX);
                totalDy += Math.abs(y - lastY);
                lastX = x;
                lastY = y;

                // leave mostly horizontal drags to the children
                if (totalDx > totalDy) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
