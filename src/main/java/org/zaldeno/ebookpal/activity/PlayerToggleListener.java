/*
 * Handles clicks on the open-player button by toggling the strip: a collapsed strip is expanded by
 * an ExpandAnimator thread and an expanded one is collapsed by a CollapseAnimator thread. Clicks
 * are ignored while an animation runs or before the button has been laid out.
 */
package org.zaldeno.ebookpal.activity;

import android.view.View;
import android.widget.RelativeLayout;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

class PlayerToggleListener implements View.OnClickListener {
    final AudioPlayerActivity activity;

    PlayerToggleListener(AudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // animation to expand the next button
        if (!activity.animationDone) return;
        if (v.getWidth() == 0) {
            // not laid out yet
            return;
        }
        RelativeLayout.LayoutParams middleParams = (RelativeLayout.LayoutParams) activity.middleView.getLayoutParams();
        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) activity.openPlayerButton.getLayoutParams();
        if (activity.showNextIcon) {
            // The expansion starts 12 dp back from the play button's right edge, from a 24 dp wide
            // middle view as tall as the play button.
            middleParams.leftMargin = activity.playPauseButton.getWidth() - AppUtils.dpToPx(12);
            buttonParams.leftMargin = activity.playPauseButton.getWidth() - AppUtils.dpToPx(12);
            middleParams.width = AppUtils.dpToPx(24);
            middleParams.height = activity.playPauseButton.getHeight();
            // The arithmetic is done in long and then truncated: a 600 px container gives
            // 600*4/150 = 16 px per frame, about 38 frames across.
            activity.slideStep = (int)(activity.findViewById(R.id.linPlayerControl).getWidth()*activity.animFrameDelay/ activity.animDuration);
            activity.animationDone = false;
            activity.slideOffset = buttonParams.leftMargin;
            new Thread(new ExpandAnimator(this, v, middleParams, buttonParams)).start();
        } else {
            activity.slideStep = -(int)(activity.findViewById(R.id.linPlayerControl).getWidth()*activity.animFrameDelay/activity.animDuration);
            activity.animationDone = false;
            // Collapsing starts from wherever the last expansion left the button margin.
            activity.slideOffset=buttonParams.leftMargin;
            new Thread(new CollapseAnimator(this, v, middleParams, buttonParams)).start();
        }
    }

}
