/*
 * Runs as a scheduled JobService that posts a study reminder when cards are waiting. onStartJob
 * hands the JobParameters to a worker thread whose run() calls notifyIfDue and then jobFinished.
 * notifyIfDue throttles by a stored timestamp, sums three card counts and, if any are waiting,
 * saves the time and posts the notification from buildNotification. That preference is the only
 * state kept between runs.
 */
package org.zaldeno.anki;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

import org.zaldeno.ebookpal.dal.catalog.CatalogDatabaseHelper;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
public class AnkiNotifJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        NotifJobThread thread = new NotifJobThread(params);
        thread.start();
        // Returning true tells the system the job is still running after this call; the worker
        // thread ends it through jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to reschedule the job if it is stopped early.
        return false;
    }


    private class NotifJobThread extends Thread {

        private JobParameters jobParameters;

        public NotifJobThread(JobParameters jobParameters) {
            this.jobParameters = jobParameters;
        }

        public void notifyIfDue(final Context context) {
            // Holds the epoch-millisecond time of the last posted notification as a decimal
            // string, written when a notification is posted.
            long lastAnkiNotifyTimeMS = UserPrefs.getLongPrefOrZero("PREFS_LAST_ANKI_NOTIF");
            // notify at most once every ten minutes
            if (AppUtils.millisSince(lastAnkiNotifyTimeMS) < 10 * 60 * 1000L) {
                // For example, 9 minutes after the last reminder millisSince gives 540000, below
                // 600000, so the run returns; after 11 minutes it continues.
                return;
            }
            // Counting runs on this job thread, so run() calls jobFinished only after any
            // notification is posted.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // When the schema check fails nothing is stored, so the next run tries
                        // again without the ten-minute wait.
                        if (CatalogDatabaseHelper.isSchemaCurrent(context)) {
                            long[] counts = AnkiCardRouter.getCardCounts(null, null);
                            // Only the first three entries are added; when all are zero nothing is
                            // posted and the timestamp stays unchanged.
                            long sum = counts[0] + counts[1] + counts[2];
                            if (sum > 0) {
                                // The time is stored before posting, so a failing notify still
                                // counts toward the throttle.
                                UserPrefs.setPref("PREFS_LAST_ANKI_NOTIF", System.currentTimeMillis() + "");
                                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                // The fixed id 144 makes each post replace the previous reminder
                                // instead of adding another.
                                nm.notify(144, buildNotification(context, sum));
                            }
                        }
                    } catch (Throwable th) {
                        // Failures are logged and not rethrown, so run() still reaches
                        // jobFinished.
                        th.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(th);
                    }
                }
            }).run();
        }

        @Override
        public void run() {
            AppLogger.logInfo("called anki job timer " + new Date());
            // Uses the application context, which outlives the service.
            Context context = AnkiNotifJobService.this.getApplicationContext();
            notifyIfDue(context);

            // Passing false reports the work as done without asking for a retry.
            AnkiNotifJobService.this.jobFinished(jobParameters, false);
        }


        protected Notification buildNotification(Context context, long numberOfCardsFinalized){
            Intent intent = new Intent(context, AnkiFacadeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("autoStartReviewForAll", true);
            // A random request code keeps this PendingIntent from matching earlier ones, so
            // FLAG_UPDATE_CURRENT does not rewrite an older reminder's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    AppUtils.nextRandomInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, "CHANNEL_ID_GENERAL");
            mBuilder.setAutoCancel(true);
            // Together with the default sound, each repost under id 144 alerts again.
            mBuilder.setOnlyAlertOnce(false);
            // Ongoing stops the reminder from being swiped away; auto-cancel still removes it when
            // tapped.
            mBuilder.setOngoing(true);
            mBuilder.setSmallIcon(R.drawable.ic_notif);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));

            mBuilder.setContentTitle(context.getString(R.string.app_name_fa));
            mBuilder.setContentText(numberOfCardsFinalized + " " + context.getString(R.string._leitner_cards_are_available_ro_study));
            mBuilder.setColor(context.getResources().getColor(
                    R.color.bg_menu));

            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            mBuilder.setContentIntent(pendingIntent);
            return mBuilder.build();
        }


    }

}
