/*
 * Second step of the manual-freeze chain: takes the server code passed to reject, asks for a day
 * count, and hands both to a DaysInputCallback.
 */
package org.zaldeno.ebookpal.activity;

import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.Placeholder;

class ServerCodeCallback extends Placeholder {
    final HiddenPanelItemClickListener owner;

    ServerCodeCallback(HiddenPanelItemClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void reject(String s) {
        // The code s is stored in the DaysInputCallback now, because the next prompt's callback
        // receives only the day text.
        DialogHelper.showEditValueDialog(owner.panel.host, "", "How many days?",
                "Ok",
                false,
                new DaysInputCallback(this, s));
    }
}
