/*
 * Feeds data-only RemoteMessages straight into MyFirebaseMessagingService.onMessageReceived and
 * inspects the notifications it posts, through the notification manager's shadow. The tests cover
 * a message push addressed by install id, the gates that drop a push, a sync push that runs a
 * worker against the server, a push that deletes a stored purchase, and token-refresh
 * registration. HomeTests.installCatalog returns the ServerStandIn whose recorded request list the
 * tests count before and after an action.
 */
package org.zaldeno.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.ebookpal.activity.MessageActivity;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.HomeTests;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.trdrivesample.util.DriveSampleUtil;
import org.zaldeno.trdrivesample.util.Purchase;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DictTests;

import stubs.billing.StoreBillingService;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private ServerStandIn server;
    /**
     * JUnit creates one test object per test method, so each test gets its own service and starts
     * with no posted notifications.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        // A device names the app's process after its package (WorkManager runs work only in that
        // process); Robolectric leaves the name unset.
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = RuntimeEnvironment.getApplication().getPackageName();
        server = HomeTests.installCatalog();
        // pushes are left alone in the first 5 minutes after an update
        UserPrefs.setLongPref("PREFS_UPDATED_TIMESTAMP", System.currentTimeMillis() - 3600000L);
    }

    private void push(String... keysAndValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("stand-in@fcm");
        // Arguments are read as key and value pairs, so callers must pass an even count; an odd
        // count would index past the array on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            b.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The service is called directly on the test thread, and the tests check the posted
        // notifications as soon as push returns.
        service.onMessageReceived(b.build());
    }

    private Intent opens(Notification n) {
        // The saved Intent inside the content PendingIntent tells which activity the notification
        // opens and which extras it carries.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void messagePushShowsANotificationOpeningTheMessage() {
        // for another install it is dropped
        push("action", "show_notif_message", "installationId", "someone-else", "notifyMessage", "Hello there");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        push("action", "show_notif_message", "installationId", AppUtils.getInstallId(), "notifyMessage", "Hello there");
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hello there", shadowOf(n).getContentText().toString());
        assertEquals(MessageActivity.class.getName(), opens(n).getComponent().getClassName());
        assertEquals("Hello there", opens(n).getStringExtra("message"));
    }

    @Test
    public void pushesNotMeantForThisAppAreDropped() {
        String id = AppUtils.getInstallId();
        int version = AppUtils.getAppVersionCode();
        // Each pair is one gate, and each must drop the push on its own: a validity time already
        // past, another market, a maximum version below this app's, a minimum version above it,
        // and a premium_user purchase state.
        String[][] dropped = {
                {"validTill", String.valueOf(System.currentTimeMillis() - 1000)},
                {"market", "some-other-store"},
                {"maxVersion", String.valueOf(version - 1)},
                {"minVersion", String.valueOf(version + 1)},
                {"purchaseState", "premium_user"}};
        for (String[] gate : dropped) {
            push("action", "show_notif_message", "installationId", id, "notifyMessage", "Hi", gate[0], gate[1]);
        }
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // the same push id twice in a row is handled once
        push("action", "show_notif_message", "installationId", id, "notifyMessage", "Hi", "pushIdString", "p-1", "market", "all");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        notifications.cancelAll();
        // This push omits market, which the first test shows does not block a push, so only the
        // repeated id can account for it being dropped.
        push("action", "show_notif_message", "installationId", id, "notifyMessage", "Hi", "pushIdString", "p-1");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void syncPushSchedulesTheWorkerWhichSyncsFromTheServer() throws Exception {
        // Each recorded request ends with a space and the method name, so requests are counted by
        // that suffix.
        long before = server.store.requests.stream().filter(r -> r.endsWith(" getSerieses")).count();
        // Removing the success timestamp makes any later positive value proof that this push's
        // sync ran.
        UserPrefs.removePref("PREFS_LAST_SYNC_NEW_SUCCESS");
        push("action", "sync", "newSync", "true", "delaySeconds", "5");
        // the worker waits its initial delay (2 s for short delays), then syncs
        DictTests.waitFor(() -> UserPrefs.getLongPrefOrZero("PREFS_LAST_SYNC_NEW_SUCCESS") > 0);
        assertTrue(server.store.requests.stream().filter(r -> r.endsWith(" getSerieses")).count() > before);
    }

    @Test
    public void deletePurchaseTokenPushClearsThatPurchase() throws Exception {
        String sku = PremiumSkus.elementarySku.getSku();
        // StoreBillingService records a purchase of the elementary sku and returns a result
        // intent; its purchase data builds a Purchase, and storing that Purchase maps its token to
        // the sku.
        Intent bought = StoreBillingService.install(RuntimeEnvironment.getApplication()).recordPurchase(sku);
        Purchase p = new Purchase("inapp", bought.getStringExtra(DriveSampleUtil.RESPONSE_INAPP_PURCHASE_DATA));
        PremiumSkus.storePurchase(p);
        assertEquals(sku, PremiumSkus.getSkuByToken(p.getToken()));

        push("action", "delete_purchase_token", "purchaseTokenToDelete", p.getToken(), "deletePurchasedTokenMessage", "Your purchase was refunded");
        // The push clears both the token lookup and the owned skus, and it posts a notification
        // whose intent carries the message and "InAppActivity" as its target.
        assertNull(PremiumSkus.getSkuByToken(p.getToken()));
        assertTrue(PremiumSkus.getOwnedSkus().isEmpty());
        Intent opens = opens(shadowOf(notifications).getAllNotifications().get(0));
        assertEquals("Your purchase was refunded", opens.getStringExtra("message"));
        assertEquals("InAppActivity", opens.getStringExtra("target"));
    }

    @Test
    public void instanceIdServiceRegistersTheRefreshedToken() throws Exception {
        long before = server.store.requests.stream().filter(r -> r.endsWith(" registerPush")).count();
        // without Google's services there is no token to read (null): the service registers anyway
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        // Exactly one new registerPush request must follow the single refresh.
        assertEquals(before + 1, server.store.requests.stream().filter(r -> r.endsWith(" registerPush")).count());
    }
}
