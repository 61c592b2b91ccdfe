/*
 * Builds and shows the add-comment dialog on the main thread, posted there by
 * DialogHelper.showAddCommentDialog. It holds the content being commented on and the caller's
 * callback. AddCommentSubmitListener, AddCommentSubmitThread and AddCommentResultHandler reach
 * these through their chain of back references. The name field is filled from the last saved
 * nickname.
 */
package org.zaldeno.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.VideoTranscript;

class AddCommentTask implements Runnable {

    final Activity activity;
    final Transcript transcript;
    final VideoTranscript videoTranscript;
    final Grammar grammar;
    final DialogHelper.ReportCallback callback;

    AddCommentTask(Activity activity, Transcript transcript,
                   VideoTranscript videoTranscript, Grammar grammar,
                   DialogHelper.ReportCallback callback) {
        this.activity = activity;
        this.transcript = transcript;
        this.videoTranscript = videoTranscript;
        this.grammar = grammar;
        this.callback = callback;
    }

    @Override
    public void run() {
        final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, DialogHelper.dialogTheme));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature has to come before any content is set, so it runs before show and
        // setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // If showing throws, the method returns before any view lookup and nothing is wired up.
        try {
            dialog.show();
        } catch (Throwable ee) {
            return;
        }

        // Outside touches do not close the dialog, but back still cancels it. Cancelling only
        // closes it and notifies no callback.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialogpal_add_comment);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        final TextView textViewTitle = ((TextView) dialog.findViewById(R.id.dialogpal_title));
        textViewTitle.setText(activity.getString(R.string.comment_single));
        final TextView messageText = (TextView) dialog.findViewById(R.id.dialogpal_message);
        final TextView nameText = (TextView) dialog.findViewById(R.id.editName);
        nameText.setText(UserPrefs.getPref("PREFS_LAST_NICKNAME"));
        final RatingBar ratingBar = ((RatingBar) dialog.findViewById(R.id.rate));
        final Button submitButton = (Button) dialog.findViewById(android.R.id.button1);
        final Button btn2 = (Button) dialog.findViewById(android.R.id.button2);
        // Clearing these flags lets the text fields take focus and the soft keyboard appear.
        // SOFT_INPUT_STATE_VISIBLE then asks for the keyboard.
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        submitButton.setOnClickListener(new AddCommentSubmitListener(this, ratingBar, messageText, nameText, dialog, submitButton));

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submit button is disabled only while a request is in flight. When it is
                // enabled, this button closes the dialog. Otherwise it only unlocks the form and
                // hides the spinner; the background request keeps running, and its result handler
                // still acts on the dialog afterwards.
                if (submitButton.isEnabled()){
                    if (dialog != null) {
                        dialog.cancel();
                        AppUtils.hideKeyboard(activity, dialog.getWindow().getDecorView());
                    }
                } else {
                    submitButton.setEnabled(true);
                    dialog.findViewById(R.id.progress_center).setVisibility(View.GONE);
                }
            }
        });
    }
}
