/*
 * Handles the OK button of the edit-value dialog. The trimmed text must be between 1 and 120
 * characters. Otherwise a toast is queued and the dialog stays open.
 */
package org.zaldeno.utils;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

class SearchOkClickListener implements View.OnClickListener {

    final SearchDialogTask task;
    final EditText editText;
    final Dialog dialog;

    SearchOkClickListener(SearchDialogTask task, EditText editText, Dialog dialog) {
        this.task = task;
        this.editText = editText;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String name = editText.getText().toString().trim();
        // For example, 121 characters after trimming queues LongTextToast, and whitespace only
        // queues ShortTextToast.
        if (name.length() > 120) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new LongTextToast(this));
        } else if (name.length() == 0) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new ShortTextToast(this));
        } else {
            // The keyboard stays up only when the task asked for it. The dialog closes before the
            // callback runs, and the callback is used without a null check.
            if (!task.keepKeyboard)
                AppUtils.hideKeyboard(task.context, dialog.getWindow().getDecorView());
            dialog.dismiss();
            task.callback.reject(name);
        }
    }
}
