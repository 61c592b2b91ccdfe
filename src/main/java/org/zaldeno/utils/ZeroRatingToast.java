/*
 * Main-thread runnable that shows a fixed toast when the comment form is submitted with a zero
 * rating. It uses the comment task's activity as the context.
 */
package org.zaldeno.utils;

import android.widget.Toast;

class ZeroRatingToast implements Runnable {
    final AddCommentSubmitListener listener;

    ZeroRatingToast(AddCommentSubmitListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Toast.makeText(listener.task.activity, "لطفا امتیاز بالاتر از صفر انتخاب کنید!", Toast.LENGTH_SHORT).show();
    }
}
