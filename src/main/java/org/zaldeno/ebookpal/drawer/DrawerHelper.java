/*
 * Wraps a DrawerLayout found in the given activity for a drawer on the right edge: it sets a
 * translucent scrim, adds the given listener and offers open, close, toggle and lock calls.
 */
package org.zaldeno.ebookpal.drawer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/*
 * Handles the right side drawer.
 */

@Deprecated
public class DrawerHelper {
    private final DrawerLayout drawer;
    private Activity activity;

    public DrawerHelper(Activity activity, int drawerLayoutResId, DrawerLayout.DrawerListener drawerListener) {
        super();
        this.activity = activity;
        drawer = this.activity.findViewById(drawerLayoutResId);
        drawer.setScrimColor(Color.parseColor("#35000000"));
        // While the right drawer is open, touches on the layout also go to its onTouchEvent.
        // Returning false lets normal handling go on.
        drawer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                    drawer.onTouchEvent(event);
                }
                return false;
            }
        });
        drawer.requestDisallowInterceptTouchEvent(true);
        drawer.addDrawerListener(drawerListener);
    }

    public void lockDrawer() {
        // setDrawerLockMode with no gravity applies to every edge, while isDrawerLocked checks the
        // right edge only.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public boolean isDrawerLocked() {
        return drawer.getDrawerLockMode(Gravity.RIGHT) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }

    public void toggleDrawer() {
        if (drawer != null) {
            if (drawer.isDrawerOpen(Gravity.RIGHT))
                drawer.closeDrawer(Gravity.RIGHT);
            else
                drawer.openDrawer(Gravity.RIGHT);
        }
    }

    public boolean closeDrawerIfOpen() {
        if (drawer != null) {
            if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                drawer.closeDrawer(Gravity.RIGHT);
                return true;
            }
            return false;
        } else
            return false;
    }

    /**
     * The runnable runs 300 ms later on the calling thread's looper, whether or not a drawer was
     * open.
     */
    public void closeDrawerThen(Runnable runnable) {
        closeDrawerIfOpen();
        if (runnable != null) {
            Handler handler = new Handler();
            handler.postDelayed(runnable, 300);
        }

    }

}
