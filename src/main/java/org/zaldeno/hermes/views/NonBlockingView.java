/*
 * A LinearLayout whose own onTouchEvent logs every event it receives and returns false. That makes
 * the layout itself consume nothing, so events no child handles travel back up to its parent.
 */
package org.zaldeno.hermes.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import org.zaldeno.ebookpal.util.AppLogger;

/**
 *  view that never blocks touch
 */

public class NonBlockingView extends LinearLayout {

    public NonBlockingView(Context context) {
        super(context);
    }

    public NonBlockingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonBlockingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NonBlockingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returning false on ACTION_DOWN also means this layout receives no later events from that
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        AppLogger.logInfo("non-blocked touch");
        return false;
    }
}
