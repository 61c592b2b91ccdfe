package org.zaldeno.evillage.social.comp;

import android.widget.RelativeLayout;

/**
 * Timer thread for expanding. It posts one ExpandStep every frameDelayMs until a step sets
 * transitionDone. All layout changes happen in the posted steps on the UI thread. A cell that
 * leaves its window runs no posted step, so the transition ends there; the next animateStrip
 * lays the strip out again.
 */
class ExpandRunner implements Runnable {
    final PlayerStripCell cell;
    final RelativeLayout.LayoutParams middleParams;
    final RelativeLayout.LayoutParams openParams;

    ExpandRunner(PlayerStripCell playerStripCell, RelativeLayout.LayoutParams mParams, RelativeLayout.LayoutParams oParams) {
        cell=playerStripCell;
        middleParams=mParams;
        openParams=oParams;
    }

    @Override
    public void run() {
        while (!cell.transitionDone) {
            if (cell.getWindowToken() == null) {
                cell.transitionDone = true;
                return;
            }
            try {
                Thread.sleep(cell.frameDelayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            cell.post(new ExpandStep(this));


        }
    }
}
