package org.zaldeno.ebookpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.ebookpal.activity.BillingTests.*;
import static org.zaldeno.utils.DictTests.idle;
import static org.zaldeno.utils.DictTests.waitFor;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SyncClient;

/**
 * The screens that lead to the purchase screen from a notification: the discount check and the two
 * message screens, each opened with the extras its senders put.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseMessagesTest {
    @Before
    public void setUp() throws Exception {
        setUpStore();
    }

    /**
     * Polls until the activity is finishing, then reads the next intent Robolectric recorded as
     * started and checks that it targets InAppActivity.
     */
    private static void assertOpensStore(Activity a) throws InterruptedException {
        waitFor(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(InAppActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void offPriceCheckerOpensStoreWhileTheOfferHolds() throws Exception {
        JsonObject prices = server.store.object("config.json").getAsJsonObject("sonSkuPrices");
        // The offer now on the server is 300000, the same as the first notification's extra.
        prices.addProperty("skuPremiumOffPrice", 300000);
        try {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), OffPriceCheckerActivity.class);
            OffPriceCheckerActivity a = Robolectric.buildActivity(OffPriceCheckerActivity.class,
                    i.putExtra("offPriceShouldBe", 300000)).setup().get();
            assertOpensStore(a);
            // a notification of an earlier offer: the user is told it has ended and may go on
            OffPriceCheckerActivity old = Robolectric.buildActivity(OffPriceCheckerActivity.class,
                    new Intent(i).putExtra("offPriceShouldBe", 250000)).setup().get();
            waitFor(() -> old.getString(R.string.off_is_gone).equals(dialogMessage()));
            pressDialog(android.R.id.button1);
            assertOpensStore(old);
        } finally {
            // Puts back 400000, the premium price InAppActivityTest expects, then reloads the
            // config.
            prices.addProperty("skuPremiumOffPrice", 400000);
            SyncClient.ConfigHolder.refreshConfig(true, false);
        }
    }

    @Test
    public void inAppDelegateMessageShowsMessageThenOpensStore() throws Exception {
        InAppDelegateMessageActivity a = Robolectric.buildActivity(InAppDelegateMessageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InAppDelegateMessageActivity.class)
                        .putExtra("message", "Your subscription was removed")).setup().get();
        // Lets the main looper run so the message dialog exists before its text is read.
        idle();
        assertEquals("Your subscription was removed", dialogMessage());
        pressDialog(android.R.id.button1);
        assertOpensStore(a);
    }

}
