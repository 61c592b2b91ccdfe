/*
 * Applies one collapse frame on the UI thread, sliding the open-player button left by the negative
 * slideStep and shrinking the middle view by the same amount.
 */
package org.zaldeno.ebookpal.activity;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

class CollapseStep implements Runnable {
    final CollapseAnimator animator;

    CollapseStep(CollapseAnimator animator) {
        this.animator = animator;
    }

    @Override
    public void run() {
        // Steps continue while the next offset stays above 35 dp. Otherwise the strip snaps to the
        // collapsed layout used by collapsePlayerStrip.
        if (animator.toggleListener.activity.slideOffset+animator.toggleListener.activity.slideStep > AppUtils.dpToPx(35)) {
            // With slideStep -16, slideOffset 600 and 35 dp as 70 px, 584 is above 70, so the
            // width drops by 16 and the margin becomes 584. At offset 80 the sum 64 fails the test
            // and the strip snaps shut.
            animator.middleParams.width += animator.toggleListener.activity.slideStep;
            animator.toggleListener.activity.slideOffset+=animator.toggleListener.activity.slideStep;
            animator.buttonParams.leftMargin = animator.toggleListener.activity.slideOffset;
            animator.toggleListener.activity.middleView.requestLayout();
            animator.toggleListener.activity.openPlayerButton.requestLayout();
        } else {
            // Setting showNextIcon to true makes the next click on the button expand the strip
            // again.
            animator.toggleListener.activity.openPlayerButton.setImageResource(R.drawable.ic_next_item_white);
            animator.toggleListener.activity.animationDone = true;
            animator.toggleListener.activity.showNextIcon = true;
            animator.buttonParams.leftMargin = AppUtils.dpToPx(35);
            animator.middleParams.width = 0;
            animator.toggleListener.activity.openPlayerButton.requestLayout();
            animator.toggleListener.activity.middleView.requestLayout();
        }
    }
}
