package org.zaldeno.evillage.social.comp;

import android.widget.RelativeLayout;

/**
 * Timer thread for collapsing. It posts one CollapseStep every frameDelayMs until a step sets
 * transitionDone. Layout is changed only in the posted steps. A cell that leaves its window runs
 * no posted step, so the transition ends there.
 */
class CollapseRunner implements Runnable {
    final PlayerStripCell cell;
    final RelativeLayout.LayoutParams middleParams;
    final RelativeLayout.LayoutParams openParams;

    CollapseRunner(PlayerStripCell playerStripCell, RelativeLayout.LayoutParams mParams, RelativeLayout.LayoutParams oParams) {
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

            cell.post(new CollapseStep(this));
        }
    }
}
