/*
 * Handles app broadcasts for Anki study reminders and builds the reminder notification. onReceive
 * ignores broadcasts until the initial sync flag is set, and also while the catalog schema is not
 * current or the database was busy recently. It then dispatches on the action: a scheduled
 * reminder, a request to clear all reminder timers, or removal of notification 406.
 * showAnkiNotificationIfDue allows at most one reminder per 30 minutes and counts due cards on its
 * own thread before posting. The notification's action button sends the clear-timers broadcast
 * back to this receiver.
 */
package org.zaldeno.evillage.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.anki.AnkiCardRouter;
import org.zaldeno.anki.AnkiFacadeActivity;
import org.zaldeno.anki.AnkiScheduleStore;
import org.zaldeno.ebookpal.dal.catalog.CatalogDatabaseHelper;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

public class GeneralReceiver extends BroadcastReceiver {

    public void showAnkiNotificationIfDue(final Context context) {
        final long sinceLastNotif = AppUtils.millisSince(UserPrefs.getLongPrefOrZero("PREFS_LAST_ANKI_NOTIF"));
        // 1800000 ms is 30 minutes, so a second call 10 minutes after a posted reminder returns
        // here without counting any cards.
        if (sinceLastNotif < 1800000L) {
            return;
        }
        // Card counts come from the database, so nothing is queried while its schema is not
        // current.
        if (!CatalogDatabaseHelper.isSchemaCurrent(context)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The count runs off the caller's thread. The first three entries are summed
                    // as the due total; for example, 3, 0 and 2 give 5.
                    long [] result = AnkiCardRouter.getCardCounts(null, null);
                    final long dueCardCount = result[0]+result[1]+result[2];
                    if (dueCardCount > 0) {
                        // The throttle time is stored only when a notification is posted. A check
                        // that finds zero due cards leaves the next call free to check again at
                        // once.
                        UserPrefs.setPref("PREFS_LAST_ANKI_NOTIF", String.valueOf(System.currentTimeMillis()));
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The fixed id 144 makes each new reminder replace the previous one
                        // instead of stacking.
                        mNotificationManager.notify(144, buildAnkiNotification(context, dueCardCount));
                    }
                }
                catch (Throwable e) {
                    // Any failure, errors included, is printed and dropped, so the worker thread
                    // ends without crashing the process.
                    e.printStackTrace();
                }
            }
        }).start();
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent != null && intent.getAction() != null) {

                // No action is handled until the first sync has completed.
                if (!UserPrefs.getBoolPrefRaw("PREFS_INITIAL_SYNC_DONE")) {
                    return;
                }

                if (!CatalogDatabaseHelper.isSchemaCurrent(context) || CatalogDatabaseHelper.isBusyRecently()) {
                    AppLogger.logInfo("db is set to locked. auto skipping sync.");
                    return;
                }

                if (intent.getAction() != null && intent.getAction().equals("org.zaldeno.evillage.ANKI_NOTIF")) {
                    if (intent.getExtras() != null) {
                        // An absent itemId reads as -1. When the schedule store has no item for
                        // the id, that id's alarm is cancelled so it stops firing, and no reminder
                        // is shown.
                        long itemId = intent.getLongExtra("itemId", -1);
                        AppLogger.logInfo("anki scheduler item id is " + itemId);
                        if (AnkiScheduleStore.getItem(itemId) == null) {
                            AppLogger.logInfo("---skipped notif, not found anki scheduler item id " + itemId);
                            AnkiCardHelper.cancelScheduledAlarm(context, itemId);
                            return;
                        }
                    }
                    // Reached with no extras at all or with a known item; the 30-minute throttle
                    // still applies.
                    showAnkiNotificationIfDue(context);
                    return;
                }

                if (intent.getAction() != null && intent.getAction().equals("org.zaldeno.evillage.anki.DELETE_ALL_NOTIF_TIMERS")) {
                    if (CatalogDatabaseHelper.isSchemaCurrent(context)) {
                        // Removes every stored schedule item and cancels the reminder. This branch
                        // is the target of the notification's disable-all button.
                        AnkiScheduleStore.clearItems();
                        AnkiCardHelper.cancelAnkiNotification(context);
                        AppLogger.logInfo("deleted all timers.");
                    }
                    return;
                }

                if (intent.getAction() != null && intent.getAction().equals("org.zaldeno.evillage.push.REMOVE_NOTIF")) {
                    AppUtils.cancelNotification(context, 406);
                    return;
                }

                long updatedTime = UserPrefs.getLongPrefOrZero("PREFS_UPDATED_TIMESTAMP");
                // Any other action only logs, and only when the update timestamp is within 10
                // minutes (600000 ms) of now. absoluteDifference also counts a stored time in the
                // future.
                if (AppUtils.absoluteDifference(System.currentTimeMillis(), updatedTime) < 10 * 60 * 1000) {
                    AppLogger.logInfo("skipped handling net change receiver, less than 10 min ago app was updated.");
                    return;
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected Notification buildAnkiNotification(Context context, long nCards) {

        Intent intent = new Intent(context, AnkiFacadeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("autoStartReviewForAll", true);
        // A fresh random request code keeps each content PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite an earlier one with the same intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, AppUtils.nextRandomInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANNEL_ID_GENERAL");
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(false);
        // Ongoing blocks swipe dismissal, while auto-cancel still removes the notification on tap.
        // The user must open it or use the disable action.
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_notif);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        builder.setContentTitle(context.getString(R.string.app_name_fa));
        // The count is put in front of the localized text; for example, 5 gives "5 " followed by
        // the string.
        builder.setContentText(nCards + " " + context.getString(R.string._leitner_cards_are_available_ro_study));
        builder.setColor(context.getResources().getColor(R.color.bg_menu));
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setContentIntent(pendingIntent);


        // The explicit component and package send the disable-all broadcast to this receiver,
        // which handles it in the DELETE_ALL_NOTIF_TIMERS branch of onReceive.
        Intent aIntent = new Intent(context, GeneralReceiver.class);
        aIntent.setAction("org.zaldeno.evillage.anki.DELETE_ALL_NOTIF_TIMERS");
        aIntent.setPackage(context.getPackageName());

        PendingIntent aPendingIntent = PendingIntent.getBroadcast(context, AppUtils.randomIntBelow(1000), aIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(new NotificationCompat.Action(
                R.drawable.ic_close_white, context.getString(R.string.disable_all_anki_notif), aPendingIntent));

        return builder.build();
    }
}
