/*
 * Starts an upload of user data through its own broadcast. requestSync passes a chain of checks,
 * records the time and broadcasts to this receiver. Its onReceive then runs
 * SyncClient.syncUpUserData(false) on a new thread. The static lastSyncTime is shared by every
 * caller in the process and limits requests to one per five minutes.
 */
package org.zaldeno.evillage.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.zaldeno.account.SignInActivity;
import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;

public class SyncAlarmReceiver extends BroadcastReceiver {
    public SyncAlarmReceiver() {
    }

    /**
     * Set only by requestSync after all checks pass; it starts at zero in each new process.
     */
    static long lastSyncTime;
    @Deprecated
    public static void cancelSyncAlarm(Context context){
        if (context == null) {
            return;
        }
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, GeneralReceiver.class);
            intent.setPackage(context.getPackageName());

            intent.setAction("org.zaldeno.evillage.SYNC");
            intent.putExtra("newSync", true);

            // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches,
            // so an alarm is cancelled only if one exists. Matching compares action, component and
            // package, not the newSync extra.
            PendingIntent pi = PendingIntent.getBroadcast(App.me, 9509, intent, PendingIntent.FLAG_NO_CREATE);

            if (pi != null) {
                am.cancel(pi);
                AppLogger.logInfo("cancelled alarm completely");
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

    }
    public static void requestSync() {
        if (App.me == null) {
            return;
        }
        // 300000 ms is five minutes, so a second request two minutes after a sync returns here.
        if (AppUtils.millisSince(lastSyncTime) < 300000L) {
            return;
        }
        if (!PremiumSkus.hasPremium()) {
            return;
        }
        if (AppUtils.isAppVersionBlocked()) {
            return;
        }
        if (SignInActivity.getSignedInAccount() == null) {
            return;
        }

        // The time is recorded only after every check has passed, then the sync is sent to
        // onReceive.
        lastSyncTime = System.currentTimeMillis();
        App.me.sendBroadcast(new Intent(App.me, SyncAlarmReceiver.class).setAction("org.zaldeno.evillage.SYNC"));
    }

    /**
     * Sends the library flags of the series to the server off the main thread.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SyncClient.syncUpUserData(false);
            }
        }).start();
    }
}
