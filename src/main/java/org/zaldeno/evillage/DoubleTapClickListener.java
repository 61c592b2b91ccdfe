/*
 * Detects double taps on whatever view it is attached to. It remembers when the last click
 * happened and passes the clicked view to the callback when the next click follows soon enough.
 */
package org.zaldeno.evillage;

import android.content.Context;
import android.view.View;

import org.zaldeno.utils.AppUtils;

public class DoubleTapClickListener implements View.OnClickListener {
    private long lastClickTime = -1;
    private OnDoubleTapListener callback;
    public DoubleTapClickListener(Context context, OnDoubleTapListener callback){
        super();
        this.callback = callback;
    }
    @Override
    public void onClick(View v) {
        // the callback fires only when this click follows the previous one within 450 ms
        if (callback != null && AppUtils.millisSince(lastClickTime) < 450){
            callback.onDoubleTap(v);
        }
        // The time is stamped after the check on every click, so a third quick click fires again.
        // The context argument is not kept.
        lastClickTime = System.currentTimeMillis();
    }
    public static interface OnDoubleTapListener {
        public void onDoubleTap(View v);
    }
}
