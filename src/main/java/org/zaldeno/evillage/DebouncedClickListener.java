package org.zaldeno.evillage;

import android.content.Context;
import android.view.View;

import org.zaldeno.utils.AppUtils;

public class DebouncedClickListener implements View.OnClickListener {
    private long lastClickTime = -1;
    private OnDebouncedClickListener callback;
    public DebouncedClickListener(Context context, OnDebouncedClickListener callback){
        super();
        this.callback = callback;
    }
    @Override
    public void onClick(View v) {
        // the callback fires only when this click follows the previous one within 450 ms
        if (callback != null && AppUtils.millisSince(lastClickTime) < 450){
            callback.onDebouncedClick(v);
        }
        // Stamped on every click, fired or not, so each click is timed against the one just before
        // it. Clicks 300 ms apart keep firing.
        lastClickTime = System.currentTimeMillis();
    }
    public static interface OnDebouncedClickListener {
        public void onDebouncedClick(View v);
    }
}
