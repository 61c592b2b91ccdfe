/*
 * Main-thread runnable that shows the text-too-short toast for the edit-value dialog, using the
 * context of the SearchDialogTask behind the listener.
 */
package org.zaldeno.utils;

import android.widget.Toast;

import org.zaldeno.evillage.R;

class ShortTextToast implements Runnable {
    final SearchOkClickListener listener;

    ShortTextToast(SearchOkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Toast.makeText(listener.task.context, R.string.short_text, Toast.LENGTH_SHORT).show();
    }
}
