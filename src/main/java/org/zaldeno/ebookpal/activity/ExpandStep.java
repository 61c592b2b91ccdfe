/*
 * Applies one expand frame on the UI thread, sliding the open-player button right by slideStep and
 * widening the middle view until the button would pass the right edge of linPlayerControl.
 */
package org.zaldeno.ebookpal.activity;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

class ExpandStep implements Runnable {
    final ExpandAnimator animator;

    ExpandStep(ExpandAnimator animator) {
        this.animator = animator;
    }

    @Override
    public void run() {
        // Example with container 600, button 48 and step 16: at offset 520, 520+48+16=584 is below
        // 600, so the button moves to 536. At 536 the sum of 600 is not below 600, so the end
        // layout is applied.
        if (animator.toggleListener.activity.slideOffset+
                animator.toggleListener.activity.openPlayerButton.getWidth()+animator.toggleListener.activity.slideStep
                < animator.toggleListener.activity.findViewById(R.id.linPlayerControl).getWidth()) {
            animator.middleParams.width += animator.toggleListener.activity.slideStep;
            animator.toggleListener.activity.slideOffset += animator.toggleListener.activity.slideStep;
            animator.buttonParams.leftMargin = animator.toggleListener.activity.slideOffset;
            animator.toggleListener.activity.middleView.requestLayout();
            animator.toggleListener.activity.openPlayerButton.requestLayout();
        }else {
            animator.toggleListener.activity.animationDone = true;
            animator.toggleListener.activity.showNextIcon = false;
            animator.toggleListener.activity.openPlayerButton.setImageResource(R.drawable.ic_prev_item_white);
            // The button is pinned flush to the container's right edge, and the middle view spans
            // to it from the play button plus the 24 dp start width. The previous icon and
            // showNextIcon false make the next click collapse the strip.
            animator.buttonParams.leftMargin = animator.toggleListener.activity.findViewById(R.id.linPlayerControl).getWidth() - animator.toggleListener.activity.openPlayerButton.getWidth();
            animator.middleParams.width = animator.toggleListener.activity.findViewById(R.id.linPlayerControl).getWidth() - animator.toggleListener.activity.openPlayerButton.getWidth() - animator.toggleListener.activity.playPauseButton.getWidth() + AppUtils.dpToPx(24);
            animator.toggleListener.activity.openPlayerButton.requestLayout();
            animator.toggleListener.activity.middleView.requestLayout();
        }
    }
}
