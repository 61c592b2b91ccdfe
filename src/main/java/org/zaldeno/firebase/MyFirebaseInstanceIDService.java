package org.zaldeno.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.PrefsStore;
import org.zaldeno.hermes.json.model.ModelSyncer;

/**
 * Saves each refreshed instance-ID token as pending, then starts a model sync.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {


    private void storePendingToken(String token) {
        // The token is stored before sync() is called.
        PrefsStore.putString("PREFS_FIREBASE_TOKEN_NEW_PENDING", token);
        ModelSyncer.sync();
    }

    @Override
    public void onTokenRefresh() {
        App.latestAction = "onTokenRefresh";
        // Any failure is swallowed, and the earlier pending token is then left as it was.
        try {
            storePendingToken(FirebaseInstanceId.getInstance().getToken());
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
