package org.zaldeno.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.hermes.json.model.SyncClient;

/**
 * Saves each refreshed instance-ID token as pending, then registers it with the server.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {


    private void storePendingToken(String token) {
        // The token is stored before registerPush() reads it.
        UserPrefs.setPref("PREFS_FIREBASE_TOKEN_NEW_PENDING", token);
        SyncClient.registerPush();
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
