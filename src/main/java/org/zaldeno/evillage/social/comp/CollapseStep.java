/*
 * Runs one collapse frame on the UI thread, posted by the collapse timer thread. Since stepSize is
 * negative here, each frame narrows the middle view and moves the open button left. Once the next
 * frame would reach 35dp, it snaps to the final collapsed layout and ends the transition.
 */
package org.zaldeno.evillage.social.comp;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

class CollapseStep implements Runnable {
    final CollapseRunner runner;

    CollapseStep(CollapseRunner collapseRunner) {
        runner = collapseRunner;
    }

    @Override
    public void run() {
        // Example with step -16 px and 35dp as 105 px: an offset of 120 gives 104, which is not
        // above 105, so this frame is the last.
        if (runner.cell.stripOffset + runner.cell.stepSize > AppUtils.dpToPx(35)) {

            runner.middleParams.width += runner.cell.stepSize;
            runner.cell.stripOffset += runner.cell.stepSize;
            runner.openParams.leftMargin = runner.cell.stripOffset;

            runner.cell.middleView.requestLayout();
            runner.cell.openPlayerButton.requestLayout();

        } else {

            runner.cell.openPlayerButton.setImageResource(R.drawable.ic_next_item_white);
            runner.cell.transitionDone = true;
            runner.cell.collapsed = true;
            // The button lands at exactly 35dp, whatever the last partial step left, and a width
            // of 0 hides the middle view.
            runner.openParams.leftMargin = AppUtils.dpToPx(35);
            runner.middleParams.width = 0;

            runner.cell.openPlayerButton.requestLayout();
            runner.cell.middleView.requestLayout();

        }
    }
}
