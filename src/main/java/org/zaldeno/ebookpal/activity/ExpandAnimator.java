/*
 * Background loop for expanding: every animFrameDelay ms it posts an ExpandStep to the view's UI
 * thread, where layout params are changed, until a step sets animationDone or the activity is
 * finishing.
 */
package org.zaldeno.ebookpal.activity;

import android.view.View;
import android.widget.RelativeLayout;

class ExpandAnimator implements Runnable {
    final PlayerToggleListener toggleListener;
    final View view;
    final RelativeLayout.LayoutParams middleParams;
    final RelativeLayout.LayoutParams buttonParams;

    ExpandAnimator(PlayerToggleListener toggleListener, View view, RelativeLayout.LayoutParams middleParams, RelativeLayout.LayoutParams buttonParams) {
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
            // Because the flag is checked only after sleeping, an extra step can follow the final
            // one, and ExpandStep then reapplies the end layout.
            view.post(new ExpandStep(this));
        }
    }
}
