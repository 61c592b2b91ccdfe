/*
 * Checks the state of market purchases in two ways. checkSubscriptionsAsync re-sends stored market
 * SKUs to SyncClient on a background thread and may raise a notification. checkMarketPurchases
 * runs only within four hours of first launch and at most once per ten minutes; it sets up a
 * DriveSampleUtil billing helper, queries its inventory and passes each market SKU to
 * storeOwnedPurchase. The helper is held in billingHelper between the asynchronous setup and
 * inventory callbacks, and releaseBillingHelper disposes of it once the query ends or setup fails.
 * Both paths catch their own exceptions.
 */
package org.zaldeno.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.activity.InAppDelegateMessageActivity;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.trdrivesample.util.DriveSampleUtil;
import org.zaldeno.trdrivesample.util.IabResult;
import org.zaldeno.trdrivesample.util.Inventory;
import org.zaldeno.trdrivesample.util.Purchase;
import org.json.Sku;

public class BillingChecker {
    /**
     * Wall-clock time of the last checkMarketPurchases run that got past the throttle and the
     * owned-premium check; starts at 0.
     */
    private long lastCheckTime = 0;
    /**
     * Billing helper that lives from setup through the inventory callback; it is null once
     * released.
     */
    private DriveSampleUtil billingHelper;

    /**
     * Does nothing unless PremiumSkus.hasPremium() is true; otherwise all work runs on a new
     * thread, so the caller never waits on PremiumSkus or SyncClient.
     */
    public static void checkSubscriptionsAsync() {
        if (!PremiumSkus.hasPremium())
            return;

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Sku[] skus = PremiumSkus.getMarketSkus();
                    boolean needNotification = false;
                    // Each market SKU is decided on its own: a stored purchase is always replayed,
                    // and otherwise only a valid SKU of type "subs" (any case) can be replayed or
                    // cleared by its age.
                    for (Sku activity : skus) {
                        String sku = activity.getSku();
                        //by default a replay is not needed
                        boolean replay = false;
                        if (PremiumSkus.hasStoredPurchase(activity.getSku()))
                            replay = true;
                        else if (PremiumSkus.getSkuType(activity.getSku()).equalsIgnoreCase("subs"))
                            if (PremiumSkus.isPurchaseValid(activity.getSku())) {
                                Long time = PremiumSkus.getElapsedTime(activity.getSku());
                                Long failCount = 0L;
                                if (failCount > 5 && AppUtils.millisSince(time) > DateUtils.DAY_IN_MILLIS * 30) {
                                    SyncClient.reportSilently("Deleting invalid subs " + sku + " for " + PremiumSkus.getToken(sku));
                                    PremiumSkus.clearPurchase(sku);
                                    needNotification = true;
                                } else if (failCount >= 1) {
                                    replay = true;
                                } else if (AppUtils.millisSince(time) > DateUtils.DAY_IN_MILLIS * 7)
                                    replay = true;
                            }
                        // Replays pass false as the last reportSku argument, whereas
                        // storeOwnedPurchase passes true for a newly found purchase.
                        if (replay) {
                            SyncClient.reportSku(sku, PremiumSkus.getTimestamp(sku), PremiumSkus.getToken(sku), false);
                        }
                    }
                    // The notification is raised at most once per run, after the loop, however
                    // many subscriptions were cleared.
                    if (needNotification)
                        showInvalidSubsNotification();
                } catch (Throwable th) {
                    // A failure on any single SKU ends the whole loop and is only printed.
                    th.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Disposes of the helper and drops the field, so later code sees null; any failure here is
     * ignored.
     */
    private void releaseBillingHelper() {
        try {
            if (billingHelper != null)
                billingHelper.dispose();
            billingHelper = null;
        } catch (Throwable th) {

        }
    }

    public void checkMarketPurchases(final Activity activity) {
        try {
            // Throttle: a call made 9 minutes after the last recorded run returns without touching
            // billing, while one made 11 minutes after it proceeds.
            if (AppUtils.millisSince(lastCheckTime) < 10 * DateUtils.MINUTE_IN_MILLIS)
                return;

            if (PremiumSkus.isSkuOwned(PremiumSkus.premiumSku))
                return;
            // The time is stamped only after the owned-premium check, so calls that return early
            // for an owner never move the ten-minute window.
            lastCheckTime = System.currentTimeMillis();
            Long firstLaunchTimeStamp = UserPrefs.getLongPrefOrZero("PREFS_FIRST_LAUNCH_TIME_STAMP");
            // Market queries happen only within four hours of the stored first-launch time; a
            // missing pref reads as zero.
            boolean isFirstDay = AppUtils.millisSince(firstLaunchTimeStamp) < DateUtils.HOUR_IN_MILLIS * 4;
            if (isFirstDay) {
                {
                    if (PremiumSkus.hasPremium()) {
                        for (Sku marketSku : PremiumSkus.getMarketSkus()) {
                            String suspiciousToken = PremiumSkus.getToken(marketSku.getSku());
                            // Tokens shorter than five characters after trimming, such as "abc",
                            // are reported silently but left in place.
                            if (suspiciousToken != null && suspiciousToken.trim().length() < 5) {
                                SyncClient.reportSilently("Suspicious purchase token detected: " + suspiciousToken +
                                        " for " + marketSku.getSku()
                                );
                            }
                        }
                    }
                    // The attempt time is stored as a string before setup begins, so it is saved
                    // even if setup later fails.
                    UserPrefs.setPref("PREFS_LAST_MARKET_PURCHASE_TRY", String.valueOf(System.currentTimeMillis()));

                    String base64EncodedPublicKey = activity.getString(R.string.rsa);
                    // Create the helper, passing it our context and the public key to verify signatures with
                    billingHelper = new DriveSampleUtil(activity, base64EncodedPublicKey);

                    // Start setup. This is asynchronous and the specified listener
                    // will be called once setup completes.
                    billingHelper.startSetup(new DriveSampleUtil.SetupFinishedListener() {
                        @Override
                        public void onSetupFinished(IabResult result) {
                            try {
                                if (billingHelper == null && activity.isFinishing()) {
                                    return;
                                }
                                // A failed setup ends the check here and releases the helper,
                                // because no inventory query will follow.
                                if (!result.isSuccess()) {
                                    // Oh noes, there was a problem.
                                    onBillingError(activity);
                                    releaseBillingHelper();
                                } else {
                                    // The inventory callback ends a successful check; the helper
                                    // is released after it on both the success and the failure
                                    // branch.
                                    billingHelper.queryInventoryAsync(new DriveSampleUtil.QueryInventoryFinishedListener() {

                                        @Override
                                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                            try {
                                                if (!result.isFailure()) {  // result is not failure
                                                    // The successful-check time is saved before any
                                                    // purchase is stored, and storeOwnedPurchase catches
                                                    // its own errors, so one bad SKU does not undo it.
                                                    UserPrefs.setPref("PREFS_LAST_MARKET_PURCHASE_SUCCESSFUL_CHECK", String.valueOf(System.currentTimeMillis()));
                                                    Sku[] skus = PremiumSkus.getMarketSkus();
                                                    for (Sku sku : skus) {
                                                        storeOwnedPurchase(inventory, sku);
                                                    }
                                                } else {
                                                    onBillingError(activity);
                                                }
                                            } catch (Throwable tr) {
                                                try {
                                                    onBillingError(activity);
                                                } catch (Throwable t) {
                                                    // If error handling itself throws, the helper is
                                                    // released before the throwable propagates, because
                                                    // the release after this block would not be reached.
                                                    releaseBillingHelper();
                                                    throw t;
                                                }
                                            }
                                            releaseBillingHelper();
                                        }
                                    });
                                }
                            } catch (Throwable th) {
                                onBillingError(activity);
                            }
                        }
                    }, PremiumSkus.getMarketId());
                }
            }

        } catch (Throwable th) {
            onBillingError(activity);
            FirebaseCrashlytics.getInstance().recordException(th);
        }
    }

    /**
     * Uses the application instance App.me, so it can run from the background thread. The short
     * text goes into the notification, and the five-part full text travels to
     * InAppDelegateMessageActivity as the "message" extra. Failures are dropped.
     */
    public static void showInvalidSubsNotification() {
        try {
            String notificationTitle = App.me.getString(R.string.evillage);
            String notificationMessage = App.me.getString(R.string.subs_removed_due_to_status_check_failure_notif);
            Intent intent = new Intent(App.me, InAppDelegateMessageActivity.class);
            intent.putExtra("message",
                    App.me.getString(R.string.subs_removed_due_to_status_check_failure_full_1) + "\n\n" +
                            App.me.getString(R.string.subs_removed_due_to_status_check_failure_full_1_1) + "\n" +
                            App.me.getString(R.string.subs_removed_due_to_status_check_failure_full_2) + "\n" +
                            App.me.getString(R.string.subs_removed_due_to_status_check_failure_full_3) + "\n\n" +
                            App.me.getString(R.string.subs_removed_due_to_status_check_failure_full_4)
            );
            AppUtils.showNotification(App.me, notificationTitle, notificationMessage, intent);
        } catch (Throwable th) {
        }
    }

    private void onBillingError(final Activity activity) {
    }

    /**
     * Stores and reports a purchase only when the inventory holds one for the SKU and no token is
     * stored yet, so a purchase that is already known is neither stored nor reported again.
     */
    public static void storeOwnedPurchase(Inventory inventory, Sku sku) {
        try {
            Purchase purchase = inventory.getPurchase(sku.getSku());
            if (purchase != null && PremiumSkus.getToken(sku.getSku()) == null) {
                PremiumSkus.storePurchase(purchase);
                SyncClient.reportSku(purchase.getSku(), purchase.getPurchaseTime(), purchase.getToken(), true);
            }

        } catch (Throwable th) {
            // NOT NOTIFY INVALID SUBS HERE!
        }
    }
}
