/*
 * Handles a push-triggered background job: startWork hands the job's input Data to a new
 * PushTaskThread and returns at once, and that thread does all the work. The thread skips the job
 * if one was handled within the last 30 minutes or if push handling is off in the server config.
 * Otherwise it records the handling time and dispatches on the "action" value to SyncClient calls
 * that refresh config, discount prices, grammars, series, transcripts or quizzes. It can post a
 * notification through showNotification, and it sends a report-back counter at the end when the
 * payload asks for one.
 */
package org.zaldeno.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SonConfig;
import org.zaldeno.hermes.json.model.SonSkuPrices;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;

public class MyJobService extends ListenableWorker
{

    public MyJobService(Context context, WorkerParameters params)
    {
        super(context, params);
    }

    /**
     * Posts a notification whose body is msg and whose tap opens intent. The request code comes
     * from msg.hashCode(), so different messages usually get distinct PendingIntents. The
     * notification id is fixed, so each call replaces the notification this method posted before.
     */
    public static void showNotification(Context context,String msg,Intent intent)
    {
        final int requestCode = msg.hashCode();
        // CLEAR_TOP closes any activities above an already running instance of the target instead
        // of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);


        // On Android 8 and later the notification appears only if a channel with this id exists.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "CHANNEL_ID_GENERAL");
        mBuilder.setSmallIcon(R.drawable.ic_notif);
        String title = App.me.getString(R.string.app_name_fa);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(msg);
        // Auto-cancel removes the notification once the user taps it.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(406, mBuilder.build());
    }

    @Override
    public ListenableFuture<Result> startWork() {
        // The payload arrives as string values in this Data, and PushTaskThread reads every
        // parameter from it.
        Data data = getInputData();

        PushTaskThread refreshThread = new PushTaskThread(data);
        // The thread is not joined. startWork returns before payload processing starts, and the
        // thread's outcome never reaches the returned future.
        refreshThread.start();

        // the work runs on its own thread; the returned future reports done right away
        return new ListenableFuture<Result>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {

            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public Result get() {
                // Both get overloads return null immediately rather than a Result.
                return null;
            }

            @Override
            public Result get(long timeout, TimeUnit unit) {
                return null;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }
        };
    }

    /**
     * Runs one push job; it keeps the input Data passed to startWork and reads every parameter
     * from it as a string.
     */
    private class PushTaskThread extends Thread
    {
        private Data data;
        public PushTaskThread(Data data)
        {
            this.data = data;
        }

        @Override
        public void run()
        {
            // The whole job sits in one try. Any exception, including a malformed number in the
            // payload, is printed and ends the job, which skips the report-back counter at the
            // end.
            try
            {
                //if recently handled (within last 30 minutes)
                long recentHandled = UserPrefs.getLongPrefOr("p128",0l);
                // 30*60*1000 is 1,800,000 ms. A job arriving 10 minutes (600,000 ms) after the
                // last handled one is dropped, and one arriving 31 minutes after is processed. The
                // default of 0 for an unset value never blocks.
                if(recentHandled > 0 && AppUtils.millisSince(recentHandled) < 30*60*1000)
                {
                    AppLogger.logInfo("MyJobService ignored, too recently handled one.");
                    return;
                }
                // This is checked after the throttle and before the timestamp is written, so a job
                // skipped because push handling is off does not start a new 30-minute window.
                if(!SyncClient.ConfigHolder.getConfig().getHandlePush())
                    return;

                // The timestamp is saved before any work, so the window starts even if the job
                // later fails or the payload is null.
                UserPrefs.setLongPref("p128",Long.valueOf(System.currentTimeMillis()));
                if(data != null)
                {
                    String reportBackReceived = null;
                    // Kept as the raw string and handled after all action branches.
                    if(data.getString("reportBackPushReceived") != null)
                        reportBackReceived = data.getString("reportBackPushReceived");

                    boolean forceTextRefresh = false;
                    // Boolean.parseBoolean treats anything other than a case-insensitive "true" as
                    // false.
                    if(data.getString("forceTextRefresh") != null)
                        forceTextRefresh = Boolean.parseBoolean(data.getString("forceTextRefresh"));

                    String action = data.getString("action");
                    AppLogger.logInfo("push jobtask processing thread started: " + action);
                    // Comma-separated id lists. The forceSyncItem branch uses the series,
                    // transcript, grammar and quiz lists, while added_transcripts uses only the
                    // first series id.
                    Long[] seriesIds = AppUtils.splitToLongs(data.getString("transcriptSeriesIds"), ",");
                    Long[] tscIds = AppUtils.splitToLongs(data.getString("transcriptIds"), ",");
                    Long[] quizIds = AppUtils.splitToLongs(data.getString("quizIds"), ",");
                    Long[] grammarIds = AppUtils.splitToLongs(data.getString("grammarIds"), ",");
                    Long quizId = null;
                    if(data.getString("quizId") != null)
                        quizId = Long.valueOf(data.getString("quizId"));

                    // Both discount actions run the same steps, and only for users who own no
                    // premium SKUs.
                    if(action.equalsIgnoreCase("discount") || action.equalsIgnoreCase("discount_short_time"))
                    {
                        if(PremiumSkus.getOwnedSkus().size() == 0)
                        {
                            //put sonSkuPrices if already in push
                            try
                            {
                                // The inner try keeps a bad price payload from aborting the job,
                                // so the refresh and notification below still run.
                                final String JSON_SON_SKU_PRICES = "sonSkuPricesText";
                                String sonSkuPricesTxt = data.getString(JSON_SON_SKU_PRICES);
                                if (sonSkuPricesTxt != null)
                                {
                                    SonConfig config = SyncClient.ConfigHolder.getConfig();
                                    SonSkuPrices sonSkuPrices = SyncClient.parseSkuPrices(sonSkuPricesTxt);
                                    if (sonSkuPrices != null)
                                    {
                                        // Prices from the push are saved into the config before
                                        // the refresh call below.
                                        config.setSonSkuPrices(sonSkuPrices);
                                        SyncClient.ConfigHolder.saveConfig(config);
                                    }
                                }
                            }
                            catch (Throwable t)
                            {
                              t.printStackTrace();
                            }

                            SyncClient.ConfigHolder.refreshConfig(true,false);

                            // The notification and the got_discount counter need both a pending
                            // purchase credit and a non-empty msg. Otherwise the branch ends after
                            // the refresh.
                            if(AppUtils.hasPendingPurchaseCredit())
                            {
                                String msg = data.getString("msg");
                                if(!TextUtils.isEmpty(msg))
                                {
                                    showNotification(getApplicationContext(), msg, new Intent(App.me, InAppActivity.class));
                                    // Waits one second plus AppUtils.randomIntBelow(5000)
                                    // milliseconds after showing the notification, before the
                                    // counter is sent.
                                    Thread.sleep(AppUtils.randomIntBelow(5000) + 1000);
                                    SyncClient.sendCounter("got_discount");
                                }
                            }
                        }
                    }
                    else if(action.equalsIgnoreCase("syncConfig"))
                    {
                        // Refreshes the config first, then validates the bonus.
                        SyncClient.ConfigHolder.refreshConfig(true,false);
                        SyncClient.validateBonus(true);
                    }
                    else if(action.equalsIgnoreCase("refreshZaldenoConfig"))
                    {
                        // Three server fetches run one after another, with one-second pauses
                        // between them.
                        SyncClient.getServerMessages(1000l);
                        Thread.sleep(1000l);
                        SyncClient.getStatusMessages(1000l);
                        Thread.sleep(1000l);
                        SyncClient.syncSecurityConfig(1000l);
                    }
                    else if(action.equalsIgnoreCase("new_book_released"))
                    {
                        SyncClient.syncTranscriptSerieses(false);
                    }
                    else if(action.equalsIgnoreCase("new_grammar_released") || action.equalsIgnoreCase("update_grammars"))
                    {
                        SyncClient.syncGrammars();
                    }
                    else if(action.equalsIgnoreCase("new_stream_released"))
                    {
                        SyncClient.syncSeriesNewest();
                    }
                    else if(action.equalsIgnoreCase("added_transcripts"))
                    {
                        // Only the first listed series is handled, and only if it is already in
                        // the local repository; otherwise nothing happens.
                        if(seriesIds != null && seriesIds.length > 0)
                        {
                            List<TranscriptSeries> list = new ArrayList<>();
                            TranscriptSeries series = TranscriptSeriesRepository.findById(seriesIds[0]);
                            if(series != null)
                            {
                                list.add(series);
                                SyncClient.downloadTranscriptSeries(list, Long.valueOf(200));
                                // Pauses 5 seconds plus a whole number of seconds from
                                // AppUtils.randomIntBelow(20) between the download and
                                // maybeSyncSeries.
                                Thread.sleep(5000 + AppUtils.randomIntBelow(20) * 1000);
                                SyncClient.maybeSyncSeries(series);
                            }
                        }
                    }
                    else if(action.equalsIgnoreCase("forceSyncItem"))
                    {
                        // Four independent blocks run in fixed order: series, grammars,
                        // transcripts, quizzes. Each list that holds ids is synced and followed by
                        // a one-second pause.
                        if(seriesIds.length > 0)
                        {
                            SyncClient.syncSeriesByIds(seriesIds);
                            // With exactly one series and no transcript ids, the transcripts
                            // stored locally for that series are synced too. They are also
                            // re-fetched as text when forceTextRefresh is set.
                            if (seriesIds.length == 1 && (tscIds == null || tscIds.length == 0))
                            {
                                List<Transcript> tscList = TranscriptCatalog.findForSeries(seriesIds[0]);
                                if(tscList != null && tscList.size() > 0)
                                {
                                    List<Long> transcriptIds = new ArrayList<>();
                                    for(Transcript tsc : tscList)
                                    {
                                        transcriptIds.add(tsc.getId());
                                    }
                                    Long[] tscArr = transcriptIds.toArray(new Long[0]);
                                    SyncClient.syncTranscripts(tscArr);
                                    if(forceTextRefresh)
                                    {
                                        SyncClient.refreshTranscripts(tscArr);
                                    }
                                }
                            }
                            Thread.sleep(1000l);
                        }

                        if(grammarIds.length > 0)
                        {
                            SyncClient.syncGrammarsByIds(grammarIds);
                            if(forceTextRefresh)
                            {
                                SyncClient.refreshGrammars(grammarIds);
                            }
                            Thread.sleep(1000l);
                        }

                        if(tscIds != null && tscIds.length > 0)
                        {
                            // A single transcript id is synced only if it is already in the local
                            // catalog; two or more are synced without that check. For example,
                            // [42] with 42 unknown is skipped, while [42, 43] is synced.
                            if(tscIds.length >= 2 || TranscriptCatalog.findById(tscIds[0]) != null)
                            {
                                SyncClient.syncTranscripts(tscIds);
                                if(forceTextRefresh)
                                {
                                    SyncClient.refreshTranscripts(tscIds);
                                }
                                Thread.sleep(1000l);
                            }
                        }

                        if(quizIds.length > 0)
                        {
                            SyncClient.syncQuizzes(quizIds);
                            Thread.sleep(1000l);
                        }
                    }
                    else if(action.equalsIgnoreCase("sync"))
                    {
                        // force and newSync count as true only for a case-insensitive "true", and
                        // a missing key means false. Nothing runs unless newSync is true.
                        boolean force = data.getString("force") != null && data.getString("force").equalsIgnoreCase("true");
                        boolean processServerSync = data.getString("newSync") != null && data.getString("newSync").equalsIgnoreCase("true");
                        if(processServerSync)
                            SyncClient.syncNew(force);
                    }

                    // Runs after every branch, including actions that matched none of them.
                    if(!TextUtils.isEmpty(reportBackReceived))
                    {
                        if(reportBackReceived.equals("true")) //generic shortcut
                            SyncClient.sendCounter("push_received");
                        else
                            SyncClient.sendCounter(reportBackReceived); //provided key
                    }
                    AppLogger.logInfo("push task done.");
                }
            }
            catch(Throwable t)
            {
                t.printStackTrace();
            }
        }
    }
}
