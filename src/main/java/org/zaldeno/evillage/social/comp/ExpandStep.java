/*
 * Runs one expand frame on the UI thread, posted by the expand timer thread. The middle view and
 * the open button grow by stepSize until the button would pass the cell's right edge. Both then
 * snap to sizes taken from linPlayerControl.
 */
package org.zaldeno.evillage.social.comp;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

class ExpandStep implements Runnable {
    final ExpandRunner runner;

    ExpandStep(ExpandRunner expandRunner) {
        runner=expandRunner;
    }

    @Override
    public void run() {
        // Example with a 600 px cell, a 48 px button and a 16 px step: offset 520 gives 584, which
        // is below 600, so it steps. Offset 536 reaches 600 and ends the transition.
        if (runner.cell.stripOffset + runner.cell.openPlayerButton.getWidth() + runner.cell.stepSize < runner.cell.getWidth()) {
            runner.middleParams.width += runner.cell.stepSize;
            runner.cell.stripOffset += runner.cell.stepSize;
            runner.openParams.leftMargin = runner.cell.stripOffset;

            runner.cell.middleView.requestLayout();
            runner.cell.openPlayerButton.requestLayout();

        } else {
            runner.cell.transitionDone = true;
            runner.cell.collapsed = false;

            runner.cell.openPlayerButton.setImageResource(R.drawable.ic_prev_item_white);
            runner.openParams.leftMargin = runner.cell.findViewById(R.id.linPlayerControl).getWidth() - runner.cell.openPlayerButton.getWidth();
            // The middle view starts 12dp inside the play button (see animateStrip), so this width
            // makes it end 12dp under the open button.
            runner.middleParams.width = runner.cell.findViewById(R.id.linPlayerControl).getWidth() - runner.cell.openPlayerButton.getWidth() - runner.cell.playPauseButton.getWidth() + AppUtils.dpToPx(24);

            runner.cell.openPlayerButton.requestLayout();
            runner.cell.middleView.requestLayout();


        }
    }
}
