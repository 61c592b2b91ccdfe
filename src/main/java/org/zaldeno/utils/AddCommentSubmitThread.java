/*
 * Runs the comment upload off the main thread. It then posts the reply, null or not, to the main
 * looper, where AddCommentResultHandler handles it.
 */
package org.zaldeno.utils;

import android.os.Handler;
import android.os.Looper;

import org.zaldeno.hermes.json.model.SonResponse;
import org.zaldeno.hermes.json.model.SyncClient;

class AddCommentSubmitThread implements Runnable {
    final AddCommentSubmitListener listener;
    final String comment;
    final String nickname;


    AddCommentSubmitThread(AddCommentSubmitListener listener, String comment, String nickname) {
        this.listener = listener;
        this.comment = comment;
        this.nickname = nickname;
    }

    @Override
    public void run() {
        final SonResponse resp;
        // The rating is read from the RatingBar when this thread runs. The transcript, video
        // transcript and grammar come from the AddCommentTask that opened the dialog.
        resp = SyncClient.addComment(comment, listener.ratingBar.getProgress(), nickname, listener.task.transcript, listener.task.videoTranscript, listener.task.grammar);
        Handler reportHandler = new Handler(Looper.getMainLooper());
        reportHandler.post(new AddCommentResultHandler(this, resp));
    }
}
