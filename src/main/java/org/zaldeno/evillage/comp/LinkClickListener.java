/*
 * Handles a tap on one link row. Without a row listener it does nothing; otherwise it seeks to the
 * link's time, going through a one-time confirmation dialog first.
 */
package org.zaldeno.evillage.comp;

import android.view.View;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.DialogHelper;

class LinkClickListener implements View.OnClickListener {
    final LinkBox linkBox;
    final Transcript transcript;
    final String[] parts;

    LinkClickListener(LinkBox linkBox, Transcript transcript, String[] linkTiny) {
        this.linkBox = linkBox;
        this.transcript = transcript;
        this.parts = linkTiny;
    }

    @Override
    public void onClick(final View view) {
        try {
            if (this.linkBox.listener != null) {
                // Preference p119 defaults to true and is cleared before the dialog is shown, so
                // later taps skip the dialog and seek directly. On the first tap, seeking waits
                // for the dialog's dismissal via ExitDialogListener.
                if (UserPrefs.getBoolPref("p119", true)) {
                    UserPrefs.setPref("p119", "false");
                    DialogHelper.showConfirmDialog(this.linkBox.getContext(), null, this.linkBox.getContext().getString(R.string.ask_exitting_to_another_chapter_linkbox), this.linkBox.getContext().getString(R.string.ok), this.linkBox.getContext().getString(R.string.cancel), new ExitDialogListener(this), null);
                } else {
                    this.linkBox.onLinkChosen(this.transcript, this.parts[1]);
                }
            }
        } catch (Throwable e) {

            e.printStackTrace();
        }
    }
}
