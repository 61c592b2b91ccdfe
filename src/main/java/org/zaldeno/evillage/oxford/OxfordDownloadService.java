/*
 * Downloads pronunciation audio for fixed word lists as a foreground IntentService. A client calls
 * startDownload, which packs the chosen accents into the intent. It binds to get a DownloadBinder
 * for registering OxfordDownloadListener callbacks and for cancelling. onHandleIntent runs on the
 * worker thread: it checks premium status, reads the word lists from assets, skips words already
 * cached, and downloads the rest in batches through OxfordPronounceAudio. It reports start,
 * percent progress and a final message to the listeners, and every change to and iteration over
 * the shared listeners list synchronizes on that list.
 */
package org.zaldeno.evillage.oxford;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.ServiceError;

public class OxfordDownloadService extends IntentService {

    /**
     * Set once the premium check passes and cleared by stopWithMessage or onDestroy;
     * onHandleIntent returns at once while it is true, and clients read it through the binder.
     */
    private boolean downloading = false;
    /**
     * Written by DownloadBinder.cancel on the client's thread and read by the worker loop, so it
     * is volatile; it is reset at the start of each handled intent.
     */
    private volatile boolean cancelled = false;

    /**
     * Returned to every client by onBind; its methods act on this service instance.
     */
    DownloadBinder binder = new DownloadBinder();

    public class DownloadBinder extends Binder {
        public boolean isDownloading() {
            return OxfordDownloadService.this != null && OxfordDownloadService.this.downloading;
        }

        public void removeListener(OxfordDownloadListener listener) {
            if (listener != null) {
                synchronized (OxfordDownloadService.this.listeners) {
                    OxfordDownloadService.this.listeners.remove(listener);
                    AppLogger.logInfo("removed listener from oxford");
                }
            }
        }

        public void addListener(OxfordDownloadListener listener) {
            if (listener != null) {
                // A listener already present is not added again, so it receives each callback
                // once.
                if (!OxfordDownloadService.this.listeners.contains(listener)) {
                    synchronized (OxfordDownloadService.this.listeners) {
                        OxfordDownloadService.this.listeners.add(listener);
                        AppLogger.logInfo("added listener for oxford: count is now " + OxfordDownloadService.this.listeners.size());
                    }
                }
            }
        }

        /**
         * Only raises the flag; the worker checks it after the cache scan and at every pair of the
         * download loop, then ends with the aborted message.
         */
        public void cancel() {
            OxfordDownloadService.this.cancelled = true;
        }
    }

    /**
     * Callbacks run on the worker thread while this lock is held, so binder add and remove calls
     * wait until a notification round has finished.
     */
    final List<OxfordDownloadListener> listeners = new ArrayList<>();

    private void beginDownload() {
        // Enters the foreground with the ongoing notification before listeners hear onStart;
        // stopWithMessage removes it again.
        startForeground(508, buildNotification());
        synchronized (listeners) {
            for (OxfordDownloadListener listener : listeners) {
                listener.onStart();
            }
        }
    }

    public OxfordDownloadService() {
        super("OxfordDownloadService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.logInfo("created service");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        downloading = false;
        AppLogger.logInfo("oxford service destroyed");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cleared for each intent so that a cancel from an earlier run does not abort this one.
        cancelled = false;
        if (downloading)
            return;
        try {
            // Without premium, listeners get onFinished with the purchase message and no onStart.
            if (!PremiumSkus.hasPremium()) {
                stopWithMessage(getString(R.string.purchase_required));
                return;
            }
            downloading = true;
            beginDownload();

            // Both lists are read even if only one accent is chosen; an IOException here reaches
            // the catch below and ends with the retry message.
            List<String> us = readWordList("data/w504US.txt");
            List<String> uk = readWordList("data/w504UK.txt");

            String[] accents = intent.getStringArrayExtra("accents");
            int total = 0, alreadyDownloaded = 0;
            boolean withUs = false, withUk = false;

            // total counts every entry of each chosen list, including blanks and cached words, so
            // percentages are relative to the full lists; e.g. two lists of 500 words give total
            // 1000.
            if (containsAccent(accents, OxfordPronounceAudio.americanAccent)) {
                total += us.size();
                withUs = true;
            }

            if (containsAccent(accents, OxfordPronounceAudio.britishAccent)) {
                total += uk.size();
                withUk = true;
            }

            // With no accents extra, or neither accent in it, listeners are told to choose one;
            // onStart has already been sent by now.
            if (!withUs && !withUk) {
                stopWithMessage(getString(R.string.choose_one_accent_at_least));
                return;
            }

            // pairs holds the word and accent pairs still to fetch; _25batch gathers pairs for the
            // next downloadBatch call.
            List<WordAccentPair> pairs = new ArrayList<>(), _25batch = new ArrayList<>();
            notifyProgress(0, getString(R.string.checking_words_to_download));

            // Blank entries and words already cached for that accent count as done, which raises
            // the starting percentage.
            if (withUs) {
                for (String raw : us) {
                    String item = raw.trim().toLowerCase();
                    if (TextUtils.isEmpty(item) || OxfordPronounceAudio.hasCachedPronounce(item, OxfordPronounceAudio.americanAccent)) {
                        alreadyDownloaded += 1;
                        continue;
                    }
                    pairs.add(new WordAccentPair(item, OxfordPronounceAudio.americanAccent));
                }
            }
            if (withUk) {
                for (String raw : uk) {
                    String item = raw.trim().toLowerCase();
                    if (TextUtils.isEmpty(item) || OxfordPronounceAudio.hasCachedPronounce(item, OxfordPronounceAudio.britishAccent)) {
                        alreadyDownloaded += 1;
                        continue;
                    }
                    pairs.add(new WordAccentPair(item, OxfordPronounceAudio.britishAccent));
                }
            }

            // Checked once after the scan, which queries the cache for every word.
            if (cancelled) {
                stopWithMessage(ServiceError.ABORTED.message);
                return;
            }

            // readWordList always returns at least one entry, so total is at least 1 once an
            // accent was chosen; e.g. total 1000 with 400 done reports 40 and "600 … (400/1000)".
            notifyProgress(alreadyDownloaded * 100 / total, (total - alreadyDownloaded + " " + getString(R.string.word_fa) + " " + getString(R.string.remained) + " (" + alreadyDownloaded + "/" + total + ")"));
            ServiceError lastError = ServiceError.OK;
            long started = System.currentTimeMillis();
            int counter = -1;
            // Each pair is checked against the cache again, since it may have been cached after
            // the scan; such a pair counts as done and is not fetched.
            for (WordAccentPair pair : pairs) {
                counter++;
                // The elapsed-time check runs only at counter 0, 50, 100 and so on, so the limit
                // of 900000 ms can be passed by the time those 50 pairs take.
                if (counter % 50 == 0) {
                    // give up after 15 minutes
                    if (AppUtils.millisSince(started) > 1*60*15*1000) {
                        stopWithMessage(ServiceError.GENERAL.message);
                        return;
                    }
                }
                if (!OxfordPronounceAudio.hasCachedPronounce(pair.getWord(), pair.getAccent())) {
                    _25batch.add(pair);
                } else
                    alreadyDownloaded += 1;

                if (cancelled) {
                    stopWithMessage(ServiceError.ABORTED.message);
                    return;
                } else if (_25batch.size() > 25 || counter == pairs.size() - 1) {
                    lastError = OxfordPronounceAudio.downloadBatch(OxfordPronounceAudio.wordsOf(_25batch), OxfordPronounceAudio.accentsOf(_25batch));
                    // Any result other than OK stops the whole run with that error's message.
                    if (!lastError.equals(ServiceError.OK)) {
                        stopWithMessage(lastError.message);
                        return;
                    }
                    else {
                        // Counted only after a batch succeeds, so progress moves in batch-sized
                        // steps.
                        alreadyDownloaded = alreadyDownloaded + _25batch.size();
                        _25batch.clear();
                    }
                    //notify progress
                    notifyProgress(alreadyDownloaded * 100 / total, (total - alreadyDownloaded + " " + getString(R.string.word_fa) + " " + getString(R.string.remained) + " (" + alreadyDownloaded + "/" + total + ")"));
                    // remaining is negative only when the done count exceeds total, and then the
                    // loop ends early.
                    int remaining = total - alreadyDownloaded;
                    if (remaining < 0)
                        break;
                }
            }


            // Reached after all pairs are processed, or at once when everything was already
            // cached.
            stopWithMessage(getString(R.string.done));
            AppLogger.logInfo("Oxford service over.");
        } catch (Throwable ex) {
            ex.printStackTrace();
            stopWithMessage(getString(R.string.error_retry_again));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // resume the download.
        return Service.START_NOT_STICKY;
    }


    /**
     * Reads the whole asset as text in 10240-char chunks with the default charset, then splits on
     * single spaces; two spaces in a row yield an empty entry, which the caller counts as done.
     */
    private List<String> readWordList(String assetName) throws IOException {
        InputStream is = getAssets().open(assetName);
        InputStreamReader reader = new InputStreamReader(is);
        char[] buffer = new char[10240];
        StringBuffer sb = new StringBuffer();
        int count;
        while ((count = reader.read(buffer)) != -1) {
            sb.append(new String(buffer, 0, count));
        }
        reader.close();
        is.close();
        return Arrays.asList(sb.toString().trim().split(" "));
    }


    /**
     * Every path past the downloading check ends here: it clears downloading, drops the foreground
     * notification and gives each listener the final message.
     */
    private void stopWithMessage(String message) {
        downloading = false;
        stopForeground(true);
        synchronized (listeners) {
            for (OxfordDownloadListener listener : listeners) {
                listener.onFinished(message);
            }
        }
    }

    private void notifyProgress(int percent, String msg) {
        synchronized (listeners) {
            for (OxfordDownloadListener listener : listeners) {
                listener.onProgress(percent, msg);
            }
        }
    }


    /**
     * The match ignores case; a null array matches no accent.
     */
    private boolean containsAccent(String[] accents, String accent) {
        if (accents != null) {
            for (String item : accents) {
                if (accent.equalsIgnoreCase(item))
                    return true;
            }
        }
        return false;
    }


    /**
     * The flags become the "accents" string-array extra read by onHandleIntent; with both false
     * the service reports that an accent must be chosen.
     */
    public static void startDownload(Context ctx, boolean us, boolean uk) {
        Intent service = new Intent(ctx, OxfordDownloadService.class);
        List<String> list = new ArrayList<>();
        if (us)
            list.add(OxfordPronounceAudio.americanAccent);
        if (uk)
            list.add(OxfordPronounceAudio.britishAccent);
        service.putExtra("accents", list.toArray(new String[0]));
        ctx.startService(service);
    }

    private Notification buildNotification() {
        // Tapping the notification opens OxfordDownloadAudioMonitoringActivity;
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service context.
        Intent intent = new Intent(this, OxfordDownloadAudioMonitoringActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "CHANNEL_ID_GENERAL");

        b.setAutoCancel(false);
        // Ongoing and not auto-cancelled, so it stays until stopForeground(true) removes it.
        b.setOngoing(true);
        b.setOnlyAlertOnce(true);
        b.setSmallIcon(R.drawable.ic_notif);
        b.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon));
        b.setContentTitle(getString(R.string.app_name_fa));
        b.setContentText(getString(R.string.download_oxford_audios_pack) + "...");
        b.setColor(getResources().getColor(R.color.bg_menu));
        b.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        b.setContentIntent(contentIntent);
        return b.build();
    }
}
