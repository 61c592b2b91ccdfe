/*
 * Handles the two entries of the hidden panel list. Position 0 starts the manual-freeze chain by
 * asking for a server code through ServerCodeCallback. Position 1 sets the p118 preference to
 * "false" with a toast when UserPrefs.isMediaKeySeekEnabled reports true, and otherwise to "true"
 * with an alert.
 */
package org.zaldeno.ebookpal.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.DialogHelper;

class HiddenPanelItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final HiddenPanelLongClickListener panel;

    HiddenPanelItemClickListener(HiddenPanelLongClickListener panel) {
        this.panel = panel;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the two-label array built in HiddenPanelLongClickListener; any other
        // position does nothing.
        if (position == 0) {
            DialogHelper.showEditValueDialog(panel.host, "", "Server code?",
                    "Ok",
                    false,
                    new ServerCodeCallback(this));
        } else if (position == 1) {
            // The branch is chosen by the current value of isMediaKeySeekEnabled, so each tap
            // flips the stored string between "false" and "true".
            if (UserPrefs.isMediaKeySeekEnabled(panel.host)) {
                UserPrefs.setPref("p118", "false");
                Toast.makeText(panel.host, "Disabled!", Toast.LENGTH_LONG).show();
            } else {
                UserPrefs.setPref("p118", "true");

                DialogHelper.showAlert(panel.host, null, panel.host.getString(R.string.msg_samsung_pen_switch_prev_seek_activated_for_player));
            }
        }

    }
}
