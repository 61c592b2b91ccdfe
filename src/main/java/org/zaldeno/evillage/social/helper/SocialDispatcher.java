/*
 * Runs each like or follow request on a new background thread. When SocialRequests returns a
 * non-null successful response, it posts a notify task to the caller's Handler, which then calls
 * every registered listener. The listener list is the only shared state. Adding, removing and each
 * notify loop hold its lock, so a notify in progress blocks registration on other threads. Profile
 * changes skip the thread hop: notifyProfileChanged calls listeners on whatever thread invokes it.
 */
package org.zaldeno.evillage.social.helper;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.evillage.social.json.SonSocialResponse;
import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.evillage.social.model.SocialUser;

/**
 * Singleton that passes like and follow results on to the registered listeners. Post and user
 * events reach listeners on the thread of the Handler given to the like or follow call.
 */
public class SocialDispatcher {
    /**
     * Built lazily by getInstance. destroy resets it to null, so the next getInstance returns a
     * fresh dispatcher with no listeners.
     */
    private static SocialDispatcher instance;
    final List<SocialListener> listeners = new ArrayList<>();

    private SocialDispatcher() { }

    public static SocialDispatcher getInstance() {
        if (instance == null)
            instance = new SocialDispatcher();
        return instance;
    }

    /**
     * Listeners are cleared under their lock before the instance is dropped, so a notify task
     * still holding the old dispatcher finds nobody to call.
     */
    public static void destroy() {
        if (instance != null) {
            synchronized (instance.listeners) {
                instance.listeners.clear();
            }
            instance = null;
        }
    }

    public void addListener(SocialListener listener) {
        if (listener == null)
            return;
        synchronized (listeners) {
            // keep the listener queue bounded: drop everything when far too large, else trim the oldest ones
            if (listeners.size() > 100) {
                AppLogger.logInfo("WARNING: clearing, q size exceeded");
                listeners.clear();
            } else if (listeners.size() > 90) {
                AppLogger.logInfo("WARNING: trimming first items, q size exceeded");
                for (int i=0; i < 5; i++) {
                    if (listeners.size() > 0)
                        listeners.remove(0);
                }
            }
            // No duplicate check here, so a listener added twice is called twice per event.
            listeners.add(listener);
        }
    }

    public void removeListener(SocialListener listener) {
        if (listener == null)
            return;
        synchronized (listeners) {
            // Removes only the first equal entry, so a listener added twice stays registered once.
            listeners.remove(listener);
        }
    }

    /**
     * Returns at once. Listeners get onUserUpdated on postHandler's thread only after a successful
     * response; a failed or null response produces no callback.
     */
    public void followOrUnfollowUser(SocialUser user, boolean followIt, Handler postHandler) {
        new Thread(new FollowTask(this, user, followIt, postHandler)).start();
    }
    public void likeOrUnlikePost(SocialPost post, boolean likeIt, Handler postHandler) {
        new Thread(new LikeTask(this, post, likeIt, postHandler)).start();
    }

    static class LikeTask implements Runnable {
        final SocialDispatcher dispatcher;
        final SocialPost post;
        final boolean likeIt;
        final Handler handler;
        LikeTask(SocialDispatcher dispatcher, SocialPost post, boolean likeIt, Handler handler) {
            this.dispatcher = dispatcher;
            this.post = post;
            this.likeIt = likeIt;
            this.handler = handler;
        }

        @Override
        public void run() {
            SonSocialResponse resp = SocialRequests.likeOrUnlikePost(post, likeIt);
            if (resp != null && resp.isSuccess()) {
                handler.post(new PostNotifyTask(this));
            }
        }

        /**
         * Carries the whole finished task, so the notify, run on the handler's thread, reaches the
         * same dispatcher and post that the request used.
         */
        static class PostNotifyTask implements Runnable {
            final LikeTask fetchTask;

            PostNotifyTask(LikeTask fetchTask) {
                this.fetchTask = fetchTask;
            }

            @Override
            public void run() {
                fetchTask.dispatcher.notifyPost(fetchTask.post);
            }
        }
    }
    static class FollowTask implements Runnable {
        final SocialDispatcher dispatcher;
        final SocialUser user;
        final boolean followIt;
        final Handler handler;
        FollowTask(SocialDispatcher dispatcher, SocialUser user, boolean followIt, Handler handler) {
            this.dispatcher = dispatcher;
            this.user = user;
            this.followIt = followIt;
            this.handler = handler;
        }

        @Override
        public void run() {
            SonSocialResponse resp = SocialRequests.followOrUnfollowUser(user, followIt);
            if (resp != null && resp.isSuccess()) {
                handler.post(new UserNotifyTask(this));
            }
        }

        static class UserNotifyTask implements Runnable {
            final FollowTask fetchTask;

            UserNotifyTask(FollowTask fetchTask) {
                this.fetchTask = fetchTask;
            }

            @Override
            public void run() {
                fetchTask.dispatcher.notifyUser(fetchTask.user);
            }
        }
    }

    private void notifyPost(SocialPost post) {
        // The lock is held while each listener runs, so a slow listener delays addListener and
        // removeListener on other threads.
        synchronized (listeners) {
            for (SocialListener listener: listeners) {
                if (listener != null)
                    listener.onPostUpdated(post);
            }
        }
    }
    private void notifyUser(SocialUser user) {
        synchronized (listeners) {
            for (SocialListener listener: listeners) {
                if (listener != null)
                    listener.onUserUpdated(user);
            }
        }
    }

    /**
     * Unlike post and user updates, there is no background request or Handler here; callbacks run
     * synchronously on the calling thread.
     */
    public void notifyProfileChanged() {
        synchronized (listeners) {
            for (SocialListener listener: listeners) {
                if (listener != null)
                    listener.onProfileChanged();
            }
        }
    }
}
