/*
 * Main-thread runnable that shows the text-too-long toast for the edit-value dialog. It uses the
 * context of the SearchDialogTask behind the clicked listener.
 */
package org.zaldeno.utils;

import android.widget.Toast;

import org.zaldeno.evillage.R;

class LongTextToast implements Runnable {
    final SearchOkClickListener listener;

    LongTextToast(SearchOkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Toast.makeText(listener.task.context, R.string.long_text, Toast.LENGTH_SHORT).show();
    }
}
