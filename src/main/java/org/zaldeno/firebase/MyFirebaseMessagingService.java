/*
 * Filters and acts on push messages: onMessageReceived runs a chain of gates and then dispatches
 * on the action key. The gates check that push handling is enabled, the initial sync is done,
 * there was no app update in the last five minutes, the catalog schema is current and idle, and
 * the version range, expiry, market, account, purchase state and repeated id all pass. Some
 * actions act at once, such as showing a notification, clearing a purchase or deleting catalog
 * rows or files. The sync-type actions go through scheduleSync, which hands the message data to
 * one replaceable WorkManager job running MyJobService after a delay from getInitDelay.
 */
package org.zaldeno.firebase;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zaldeno.account.SignInActivity;
import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.activity.MessageActivity;
import org.zaldeno.ebookpal.dal.catalog.CatalogDatabaseHelper;
import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.adapter.ImpException3;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.FileStorage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public MyFirebaseMessagingService() {
    }

    /**
     * Copies every key of the message data into WorkManager input Data as a string, so the job
     * sees the same keys the push carried. Enqueuing under the unique name pushJobTask with
     * REPLACE cancels a job still waiting from an earlier push, so a burst of pushes yields one
     * run, after the delay of the last one. An oversized payload makes Data.build throw, and the
     * caller's catch reports it.
     */
    private void scheduleSync(Map<String, String> data, int delaySeconds, String actionName) {
        int initDelay = getInitDelay(delaySeconds);
        AppLogger.logInfo("best init delay " + initDelay + " sec. for " + delaySeconds);

        Data.Builder builder = new Data.Builder();

        for (String key : data.keySet()) {
            builder.putString(key, data.get(key));
        }

        Data inputData = builder.build();

        OneTimeWorkRequest.Builder b = new OneTimeWorkRequest.Builder(MyJobService.class);
        OneTimeWorkRequest.Builder inData = b.setInputData(inputData);
        OneTimeWorkRequest.Builder time = inData.setInitialDelay(initDelay, TimeUnit.SECONDS);
        OneTimeWorkRequest rUpload = time.build();
        WorkManager.getInstance(this).enqueueUniqueWork("pushJobTask", ExistingWorkPolicy.REPLACE, rUpload);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // These first gates run outside the try block below. A message stopped by any of them is
        // dropped, not deferred.
        if (!SyncClient.ConfigHolder.getConfig().getHandlePush()) return;
        if (!UserPrefs.getBoolPrefRaw("PREFS_INITIAL_SYNC_DONE")) return;
        long lastUpdate = UserPrefs.getLongPrefOrZero("PREFS_UPDATED_TIMESTAMP");
        // 300000 ms is five minutes. Because the difference is absolute, this also blocks pushes
        // when the stored update timestamp lies up to five minutes in the future.
        if (AppUtils.absoluteDifference(System.currentTimeMillis(), lastUpdate) < 300000) {
            AppLogger.logInfo("skipped handling push, less than an 5 min ago app was updated.");
            return;
        }
        if (!CatalogDatabaseHelper.isSchemaCurrent(null) || CatalogDatabaseHelper.isBusyRecently()) {
            AppLogger.logInfo("db is set to locked. auto skipping push.");
            return;
        }
        try {

            // A missing minVersion allows every version, and a missing maxVersion sets no upper
            // bound. A non-numeric value throws NumberFormatException, which the catch reports, so
            // the push is dropped.
            int minVersionCode = remoteMessage.getData().get("minVersion") != null ? Integer.valueOf((String) remoteMessage.getData().get("minVersion")) : 0;
            int maxVersionCode = remoteMessage.getData().get("maxVersion") != null ? Integer.valueOf((String) remoteMessage.getData().get("maxVersion")) : Integer.MAX_VALUE;

            int versionCode = AppUtils.getAppVersionCode();

            if (versionCode < minVersionCode || versionCode > maxVersionCode) {
                AppLogger.logInfo("push min/max version not satisfied.");
                return;
            }
            // validTill is compared with System.currentTimeMillis, so it is read as epoch
            // milliseconds. Without it, the push never expires.
            long validTill = remoteMessage.getData().get("validTill") != null ? Long.valueOf((String) remoteMessage.getData().get("validTill")) : Long.MAX_VALUE;
            long currentTime = System.currentTimeMillis();
            if (currentTime > validTill) {
                AppLogger.logInfo("push expired");
                return;
            }
            // A missing market defaults to all. Otherwise it must equal, ignoring case, this
            // build's R.string.type resource, the same value send_back reports as market.
            String market = remoteMessage.getData().get("market") != null ? (String) remoteMessage.getData().get("market") : "all";
            if (market.equalsIgnoreCase("all") || market.equalsIgnoreCase(App.me.getString(R.string.type))) {

            } else {
                AppLogger.logInfo("skipped push, not for this market.");
                return;
            }
            // When gmail is present, the push is handled only if someone is signed in and the
            // trimmed value matches the account email, ignoring case. Without gmail, every account
            // passes.
            String gmailId = remoteMessage.getData().get("gmail") != null ? (String) remoteMessage.getData().get("gmail") : null;
            if (gmailId != null) {
                if (!(SignInActivity.isSignedIn() && gmailId.trim().equalsIgnoreCase(SignInActivity.getSignedInAccount().getEmail()))) {
                    return;
                }
            }
            // Only three values filter. premium_user needs a premium purchase, while
            // purchase_count_zero and non_premium_user both need none. Any other value, including
            // the default all, passes.
            String purchaseState = remoteMessage.getData().get("purchaseState") != null ? (String) remoteMessage.getData().get("purchaseState") : "all";
            if ("purchase_count_zero".equals(purchaseState) || "non_premium_user".equals(purchaseState) || "premium_user".equals(purchaseState)) {
                if ("premium_user".equals(purchaseState) && !PremiumSkus.hasPremium()) {
                    AppLogger.logInfo("push purchase state not satisfied " + purchaseState);
                    return;
                } else if ("purchase_count_zero".equals(purchaseState) || "non_premium_user".equals(purchaseState)) {
                    if (PremiumSkus.hasPremium()) {
                        AppLogger.logInfo("push purchase state not satisfied " + purchaseState);
                        return;
                    }
                }
            }
            // Only the last handled id is kept, in pref P16, so the same id arriving twice in a
            // row is skipped, while an id older than the last one is handled again. The id is
            // stored before the action runs, so a redelivery after a failed action is still
            // skipped.
            String pushIdString = (String) remoteMessage.getData().get("pushIdString");

            if (!TextUtils.isEmpty(pushIdString)) {
                String lastHandledString = UserPrefs.getPref("P16");

                if (lastHandledString != null && pushIdString.equals(lastHandledString)) {
                    AppLogger.logInfo("push already handled " + pushIdString);
                    return;
                } else {
                    UserPrefs.setPref("P16", pushIdString);
                }
            }

            String action = (String) remoteMessage.getData().get("action");
            AppLogger.logInfo("push action received: " + action);

            if ("test".equalsIgnoreCase(action)) {
                AppLogger.logInfo("test action got successfully! doing nothing.");
                return;
            }

            // The default of 60 seconds applies when the push has no delaySeconds. A non-numeric
            // value throws and drops the push through the catch.
            int delaySeconds = 60;
            String appSignatureToBlock = null;
            String purchaseTokenToDelete = null;
            String forceCrash = null;
            String reportBackPushReceived = null;
            String deletePurchasedTokenMessage = null;
            String oxfordPronounceFileToDelete = null;
            String pushId = null;
            String installationId = null;
            String notifyMessage = null;
            String delaySecondsString = remoteMessage.getData().get("delaySeconds") != null ? (String) remoteMessage.getData().get("delaySeconds") : null;
            if (delaySecondsString != null) {
                delaySeconds = Integer.valueOf(delaySecondsString);
            }
            if (remoteMessage.getData().get("appSignatureToBlock") != null) {
                appSignatureToBlock = (String) remoteMessage.getData().get("appSignatureToBlock");
            }
            if (remoteMessage.getData().get("purchaseTokenToDelete") != null) {
                purchaseTokenToDelete = (String) remoteMessage.getData().get("purchaseTokenToDelete");
            }
            if (remoteMessage.getData().get("forceCrash") != null) {
                forceCrash = (String) remoteMessage.getData().get("forceCrash");
            }
            if (remoteMessage.getData().get("deletePurchasedTokenMessage") != null) {
                deletePurchasedTokenMessage = (String) remoteMessage.getData().get("deletePurchasedTokenMessage");
            }
            if (remoteMessage.getData().get("pushId") != null) {
                pushId = (String) remoteMessage.getData().get("pushId");
            }
            if (remoteMessage.getData().get("installationId") != null) {
                installationId = (String) remoteMessage.getData().get("installationId");
            }
            if (remoteMessage.getData().get("notifyMessage") != null) {
                notifyMessage = (String) remoteMessage.getData().get("notifyMessage");
            }
            if (remoteMessage.getData().get("reportBackPushReceived") != null) {
                reportBackPushReceived = (String) remoteMessage.getData().get("reportBackPushReceived");
            }
            if (remoteMessage.getData().get("oxfordPronounceFileToDelete") != null) {
                oxfordPronounceFileToDelete = (String) remoteMessage.getData().get("oxfordPronounceFileToDelete");
            }
            // These comma-separated id lists are read by the deleteItem branch.
            final Long[] transcriptSeriesIds = AppUtils.splitToLongs(remoteMessage.getData().get("transcriptSeriesIds"), ",");
            final Long[] transcriptIds = AppUtils.splitToLongs(remoteMessage.getData().get("transcriptIds"), ",");
            final Long[] grammarIds = AppUtils.splitToLongs(remoteMessage.getData().get("grammarIds"), ",");

            // show_notif_message targets one device: installationId must be present and equal to
            // this install's id, and an empty notifyMessage shows nothing. The notification opens
            // MessageActivity with the message as an extra, and the display is reported back
            // through SyncClient.
            if (action.equalsIgnoreCase("show_notif_message")) {
                if (TextUtils.isEmpty(installationId)) return;
                if (!TextUtils.isEmpty(installationId) && !AppUtils.getInstallId().equals(installationId))
                    return;
                if (TextUtils.isEmpty(notifyMessage)) return;
                Intent viewIntent = new Intent(getApplicationContext(), MessageActivity.class);
                viewIntent.putExtra("message", notifyMessage);
                AppUtils.showNotification(getApplicationContext(), getString(R.string.evillage), notifyMessage, viewIntent);
                SyncClient.reportSilently("displayed message for user installationId: " + AppUtils.getInstallId());
            } else if (action.equalsIgnoreCase("notify_new_books")) {
                SyncClient.notifyNewBooks(true);
            } else if (action.equalsIgnoreCase("delete_cached_server_messages")) {
                SyncClient.deleteMessagesFile();
            } else if (action.equalsIgnoreCase("notify_new_version_available")) {
                // The prompt appears only when AppUtils.isUpdateAvailable is true. notifyMessage,
                // which may be null, is passed as its text.
                if (AppUtils.isUpdateAvailable())
                    SyncClient.showUpdatePrompt(notifyMessage);
            } else if (action.equalsIgnoreCase("send_back")) {
                // send_back needs a pushId or an installationId. An installationId must match this
                // install, while with only a pushId every device that passes the gates reports
                // back.
                if (TextUtils.isEmpty(pushId) && TextUtils.isEmpty(installationId)) return;
                if (!TextUtils.isEmpty(installationId) && !installationId.equals(AppUtils.getInstallId()))
                    return;
                // The two arrays line up entry by entry, nine names with nine values. debugMode is
                // always reported as false, and gmail is empty when nobody is signed in.
                String reportBack = AppUtils.concatNameAndValuesHtml(
                        new String[]{"rooted", "debugMode", "installationId", "pushId", "deviceId", "gmail", "device", "market", "version"},
                        new String[]{String.valueOf(AppUtils.isDeviceRooted()), String.valueOf(false), AppUtils.getInstallId(), pushId != null ? pushId : "", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), SignInActivity.isSignedIn() ? SignInActivity.getSignedInAccount().getEmail() : "", SyncClient.deviceModel(), getResources().getString(R.string.type), String.valueOf(AppUtils.getAppVersionCode())});
                SyncClient.reportSilently(reportBack);
            } else if (action.equalsIgnoreCase("delete_purchase_token")) {
                // Nothing happens unless the token maps to a SKU through PremiumSkus. Then the
                // purchase is cleared, the deletion is reported and the subscription cache is
                // cleared. If a message was sent, a notification opens MessageActivity with
                // InAppActivity as its target.
                if (purchaseTokenToDelete != null) {
                    String sku = PremiumSkus.getSkuByToken(purchaseTokenToDelete);
                    if (sku != null) {
                        PremiumSkus.clearPurchase(sku);
                        SyncClient.reportSilently("firebase deleted by token: " + purchaseTokenToDelete + ", device: " + SyncClient.deviceModel() + ", forcing crash: " + forceCrash);
                        SyncClient.clearSubsCache();
                        // With forceCrash set to true, the FORCE_UPDATE_SYNC_DATAS_ON_UPGRADE_V1
                        // pref is set to true three seconds later on the main looper. Otherwise
                        // this method uses forceCrash only in the report text.
                        if ("true".equalsIgnoreCase(forceCrash)) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    UserPrefs.setPref("FORCE_UPDATE_SYNC_DATAS_ON_UPGRADE_V1", "true");
                                }
                            }, 3000);
                        }
                        if (deletePurchasedTokenMessage != null) {
                            Intent viewIntent = new Intent(getApplicationContext(), MessageActivity.class);
                            viewIntent.putExtra("message", deletePurchasedTokenMessage);
                            viewIntent.putExtra("target", "InAppActivity");
                            AppUtils.showNotification(getApplicationContext(), getString(R.string.evillage), getString(R.string.inapp_status_needs_attention), viewIntent);
                        }
                    }
                }
            } else if (action.equalsIgnoreCase("delete_oxford_file")) {
                // The name from the push is joined to the pronunciations directory, and both paths
                // are canonicalized, so .. segments are resolved before the check;
                // getCanonicalPath can throw IOException into the catch. The trailing separator
                // rejects the directory itself and siblings sharing its name as a prefix: with dir
                // /p/words, /p/words/a.mp3 passes, but /p/words2/a.mp3 fails.
                if (oxfordPronounceFileToDelete != null) {
                    File pronunciationsDir = new File(FileStorage.getPronunciationsWordsDir());
                    File file = new File(FileStorage.getPronunciationsWordsDir() + "/" + oxfordPronounceFileToDelete);
                    if (file.getCanonicalPath().startsWith(pronunciationsDir.getCanonicalPath() + File.separator)) {
                        file.delete();
                    } else {
                        AppLogger.logInfo("skipped deleting file outside pronunciations dir.");
                    }
                }
            } else  if (action.equalsIgnoreCase("newChat_XXX")) {
                // ignored
            } else if (action.equalsIgnoreCase("sync")) {
                // Every sync-type branch makes the same call with the full message data, so the
                // action key reaches the job inside the input data and this method does not tell
                // the actions apart.
                scheduleSync(remoteMessage.getData(), delaySeconds, action);
            } else if (action.equalsIgnoreCase("new_book_released") || action.equalsIgnoreCase("new_grammar_released") || action.equalsIgnoreCase("new_stream_released")) {
                scheduleSync(remoteMessage.getData(), delaySeconds, action);
            } else if (action.equalsIgnoreCase("added_transcripts")) {
                scheduleSync(remoteMessage.getData(), delaySeconds, action);
            } else if (action.equalsIgnoreCase("update_grammars")) {
                scheduleSync(remoteMessage.getData(), delaySeconds, action);
            } else if (action.equalsIgnoreCase("discount") || action.equalsIgnoreCase("discount_short_time")) {
                scheduleSync(remoteMessage.getData(), delaySeconds, action);
            } else if (action.equalsIgnoreCase("deleteItem")) {
                // deleteItem removes catalog rows directly, without scheduling the job. Each empty
                // id list skips its own delete.
                if (transcriptSeriesIds.length > 0) {
                    TranscriptSeriesRepository.deleteByIds(transcriptSeriesIds);
                }

                if (transcriptIds.length > 0) {
                    TranscriptCatalog.deleteByIds(transcriptIds);
                }

                if (grammarIds.length > 0) {
                    GrammarDao.deleteAllByIds(grammarIds);
                }
            } else if (action.equalsIgnoreCase("syncConfig")) {
                scheduleSync(remoteMessage.getData(), delaySeconds, action);
            } else if (action.equalsIgnoreCase("refreshZaldenoConfig")) {
                scheduleSync(remoteMessage.getData(), delaySeconds, action);
            } else if (action.equalsIgnoreCase("clearThumbsCache")) {
                FileStorage.deleteFiles(new File(FileStorage.getThumbsDirPreferExternal(this)));
            } else if (action.equalsIgnoreCase("forceSyncItem")) {
                scheduleSync(remoteMessage.getData(), delaySeconds, action);
            }
        } catch (Throwable e) {
            // Catching Throwable means errors as well as exceptions from parsing, file access or
            // the data layer are printed and reported wrapped in ImpException3, and nothing is
            // rethrown to the messaging service.
            e.printStackTrace();
            SyncClient.reportException(new ImpException3("handling push failed", e));
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    /**
     * Spreads job starts over a random window of two thirds of the requested delay: 60 becomes
     * randomIntBelow(40), and 15 becomes randomIntBelow(10). Any delay under 15, including zero or
     * negative values, becomes a fixed 2 seconds.
     */
    private int getInitDelay(int delaySeconds) {
        if (delaySeconds >= 15) {
            return AppUtils.randomIntBelow(2 * delaySeconds / 3);
        } else return 2;
    }

    /**
     * Subscribes this install to the general_topics topic. A synchronous failure is printed and
     * recorded in Crashlytics instead of thrown, and the log line is written in both cases, so it
     * confirms only that the request was made.
     */
    public static void subscribeGeneralTopic() {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("general_topics");
        } catch (Throwable t) {
            t.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(t);
        }
        AppLogger.logInfo("firebase subscribed sent.");
    }

}
