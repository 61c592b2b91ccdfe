/*
 * Builds and shows a one-field text dialog on the main thread, posted by
 * DialogHelper.showEditValueDialog. It fills in the hint, button label and starting text, focuses
 * the field with the keyboard up, and wires OK to SearchOkClickListener. Cancel paths hide the
 * keyboard and call callback.reset(), while a valid OK calls reject with the text. The callback
 * may be null only if OK is never pressed with valid text.
 */
package org.zaldeno.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.zaldeno.evillage.R;

class SearchDialogTask implements Runnable {

    final Context context;

    final String hint;
    final String buttonText;
    final String initialText;
    final Placeholder callback;
    final boolean keepKeyboard;

    SearchDialogTask(Context context, String hint,
                     String buttonText, String initialText, Placeholder callback,
                     boolean keepKeyboard) {
        this.context = context;
        this.hint = hint;
        this.buttonText = buttonText;
        this.initialText = initialText;
        this.callback = callback;
        this.keepKeyboard = keepKeyboard;
    }

    @Override
    public void run() {
        final Dialog dialog = new Dialog(new ContextThemeWrapper(context, DialogHelper.dialogTheme));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature has to come before content is set. If show throws, the task stops before
        // any view lookup.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        try {
            dialog.show();
        } catch (Throwable ee) {
            return;
        }

        dialog.setContentView(R.layout.dialogpal_edit_value);
        dialog.setCancelable(true);

        final EditText editText = (EditText) dialog.findViewById(R.id.dialogpal_message);
        if (hint != null)
            editText.setHint(hint);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // The keyboard's done action only hides the keyboard. It does not submit, so the
                // OK button stays the only way to confirm.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AppUtils.hideKeyboard(context, editText);
                    return true;
                }
                return false;
            }
        });
        Button buttonOk = (Button) dialog.findViewById(android.R.id.button1);
        Button buttonCancel = (Button) dialog.findViewById(android.R.id.button2);

        buttonOk.setText(buttonText);
        // The cursor is moved to the end 200 ms later, after setText and the focus handling below.
        if (initialText != null) {
            editText.setText(initialText);
            //put cursor at end
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    editText.setSelection(editText.getText().length());
                }
            }, 200);
        }
        AppUtils.focusEditTextWithTouch(editText);

        // Clearing these flags lets the field take focus and the keyboard appear, as
        // SOFT_INPUT_STATE_VISIBLE requests.
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        editText.requestFocus();
        // Back or an outside touch lands here. The keyboard is hidden and reset is called when a
        // callback exists.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AppUtils.hideKeyboard(context, dialog.getWindow().getDecorView());
                dialog.cancel();
                if (callback != null)
                    callback.reset();
            }
        });
        buttonOk.setOnClickListener(new SearchOkClickListener(this, editText, dialog));

        // dismiss does not fire the cancel listener, so reset is called only once on this path.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(context, dialog.getWindow().getDecorView());
                dialog.dismiss();
                if (callback != null)
                    callback.reset();
            }
        });
    }
}
