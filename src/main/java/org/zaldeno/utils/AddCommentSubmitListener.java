/*
 * Checks and submits the add-comment form when its submit button is clicked. With a rating above
 * zero it locks the form and starts an AddCommentSubmitThread. With a zero rating it only queues a
 * ZeroRatingToast.
 */
package org.zaldeno.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.app.Dialog;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;

class AddCommentSubmitListener implements View.OnClickListener {

    final AddCommentTask task;
    final RatingBar ratingBar;
    final TextView messageText;
    final TextView nameText;
    final Dialog dialog;
    final Button submitButton;

    AddCommentSubmitListener(AddCommentTask task, RatingBar ratingBar, TextView messageText, TextView nameText, Dialog dialog, Button submitButton) {
        this.task = task;
        this.ratingBar = ratingBar;
        this.messageText = messageText;
        this.nameText = nameText;
        this.dialog = dialog;
        this.submitButton = submitButton;
    }

    @Override
    public void onClick(View v) {
        // A RatingBar progress of 0 means no star was chosen, and that case is rejected.
        if (ratingBar.getProgress() > 0) {
            final String comment = messageText.getText().toString().trim();
            String nickname = nameText.getText().toString().trim();
            // An empty nickname falls back to the device model name. The final value is saved
            // under PREFS_LAST_NICKNAME, and AddCommentTask fills the name field from it next
            // time.
            if (nickname.length() == 0)
                nickname = Build.MODEL;
            UserPrefs.setPref("PREFS_LAST_NICKNAME", nickname);
            AppUtils.hideKeyboard(task.activity, dialog.getWindow().getDecorView());
            // Disabling the button blocks a second submission while the request runs.
            // AddCommentResultHandler or the dialog's cancel button enables it again.
            submitButton.setEnabled(false);
            dialog.findViewById(R.id.progress_center).setVisibility(View.VISIBLE);
            new Thread(new AddCommentSubmitThread(this, comment, nickname)).start();
        } else {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new ZeroRatingToast(this));
        }
    }
}
