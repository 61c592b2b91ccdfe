/*
 * Opens the two-item hidden panel list on a long press, throttled by the host activity's shared
 * lastHiddenPanelClickMillis stamp.
 */
package org.zaldeno.ebookpal.activity;

import android.view.View;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

class HiddenPanelLongClickListener implements View.OnLongClickListener {
    final AboutFragmentActivity host;

    HiddenPanelLongClickListener(AboutFragmentActivity activity) {
        host = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        // The stamp is shared with the icon long press, so a list opened through either path
        // within the last 4000 ms makes this press return false without consuming it.
        if (AppUtils.millisSince(host.lastHiddenPanelClickMillis) < 4000) return false;
        host.lastHiddenPanelClickMillis = System.currentTimeMillis();
        DialogHelper.showListDialog(host, new String[]{host.getString(R.string.manual_freeze), host.getString(R.string.switch_samsung_pen_prev_to_seek)}, new HiddenPanelItemClickListener(this), null, true, false);
        // Returns true, consuming the press once the list has been shown.
        return true;
    }
}
