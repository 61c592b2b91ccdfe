/*
 * On dismissal of the link confirmation dialog, asks the owning link box to seek the transcript to
 * the clicked link's stored time.
 */
package org.zaldeno.evillage.comp;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnDismissListener {
    final LinkClickListener outer;

    ExitDialogListener(LinkClickListener linkClickListener) {
        this.outer = linkClickListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.outer.linkBox.onLinkChosen(this.outer.transcript, this.outer.parts[1]);
    }
}
