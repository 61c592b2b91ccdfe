/*
 * Runs on a background thread started by PlayerToggleListener, sleeping animFrameDelay ms between
 * frames and posting each CollapseStep to the view's UI thread, where layout params are changed.
 * The loop ends once a step sets animationDone or the activity is finishing.
 */
package org.zaldeno.ebookpal.activity;

import android.view.View;
import android.widget.RelativeLayout;

class CollapseAnimator implements Runnable {
    final PlayerToggleListener toggleListener;
    final View view;
    final RelativeLayout.LayoutParams middleParams;
    final RelativeLayout.LayoutParams buttonParams;

    CollapseAnimator(PlayerToggleListener toggleListener, View view, RelativeLayout.LayoutParams middleParams, RelativeLayout.LayoutParams buttonParams) {
        this.toggleListener = toggleListener;
        this.view = view;
        this.middleParams = middleParams;
        this.buttonParams = buttonParams;
    }

    @Override
    public void run() {
        while (!toggleListener.activity.animationDone && !toggleListener.activity.isFinishing()) {
            try {
                Thread.sleep(toggleListener.activity.animFrameDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The flag is checked only after sleeping, so a step can still be queued when the
            // final one runs; CollapseStep's else branch then just reapplies the end layout.
            view.post(new CollapseStep(this));
        }
    }
}
