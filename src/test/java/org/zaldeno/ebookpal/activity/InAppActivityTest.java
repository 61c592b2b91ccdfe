package org.zaldeno.ebookpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zaldeno.ebookpal.activity.BillingTests.*;
import static org.zaldeno.utils.DictTests.idle;
import static org.zaldeno.utils.DictTests.waitFor;

import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.utils.DictTests.layout;
import static org.zaldeno.utils.DictTests.texts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.evillage.R;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.trdrivesample.util.DriveSampleUtil;
import org.zaldeno.utils.AppUtils;

import stubs.billing.StoreBillingService;

@RunWith(RobolectricTestRunner.class)
public class InAppActivityTest {
    private StoreBillingService store;

    @Before
    public void setUp() throws Exception {
        store = setUpStore();
    }

    /**
     * The pager's adapter is set after setup returns, so each poll lays out the decor view until a
     * child page exists.
     */
    private InAppActivity open() throws Exception {
        InAppActivity a = Robolectric.buildActivity(InAppActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InAppActivity.class)).setup().get();
        ViewPager pager = a.findViewById(R.id.pager);
        waitFor(() -> { layout(a.getWindow().getDecorView()); return pager.getAdapter() != null && pager.getChildCount() > 0; });
        return a;
    }

    /**
     * Selects page i without animation and lays out so the page exists, then returns all texts
     * under the pager's child at index i.
     */
    private static String page(InAppActivity a, int i) {
        ViewPager pager = a.findViewById(R.id.pager);
        pager.setCurrentItem(i, false);
        layout(a.getWindow().getDecorView());
        return texts(pager.getChildAt(i));
    }

    /**
     * Builds a price as a page shows it: for example, 400000 becomes AppUtils' thousands form of
     * the number, a space, and the toman string.
     */
    private static String price(int toman) {
        return AppUtils.formatThousands(toman) + " " + RuntimeEnvironment.getApplication().getString(R.string.toman);
    }

    @Test
    public void showsSkuPagesUnpaid() throws Exception {
        InAppActivity a = open();
        // With nothing owned there are two pages: premium at index 0 and the annual subscription
        // at index 1.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
        String premium = page(a, 0);
        assertTrue(premium, Stream.of(PremiumSkus.premiumSku.getSkuTitle(),
                a.getString(R.string.nonpurchased_desc1), price(400000), a.getString(R.string.purchase)).allMatch(premium::contains));
        String annual = page(a, 1);
        assertTrue(annual, Stream.of(a.getString(R.string.sku_premium_subs_annual),
                a.getString(R.string.nonpurchased_desc1), price(90000)).allMatch(annual::contains));
        // The refresh control is visible in this unpaid state.
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgRefresh).getVisibility());
        assertTrue(PremiumSkus.getOwnedSkus().isEmpty());
    }

    @Test
    public void recordedPurchaseIsStoredAndUnlocksLockedSeries() throws Exception {
        assertTrue(SyncClient.syncTranscriptSerieses(true));
        TranscriptSeries locked = TranscriptSeriesRepository.findById(8L);
        assertTrue(locked.getLocked());
        assertFalse(PremiumSkus.isAccessible(locked));
        InAppActivity a = open();
        ((ViewPager) a.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.btnStartPurchaseFlow).performClick();
        idle();
        // The purchase button launched the store through an intent sender with request code 10001,
        // which the result below reuses.
        assertEquals(10001, shadowOf(a).getLastIntentSenderRequest().requestCode);
        Intent bought = store.recordPurchase(PremiumSkus.premiumSku.getSku());
        a.onActivityResult(10001, Activity.RESULT_OK, bought);
        idle();
        // The outcome appears as text in the screen's own textToast view.
        assertTrue(texts(a.findViewById(R.id.textToast)).contains(a.getString(R.string.purchase_applied_thank_you)));
        assertTrue(PremiumSkus.isAccessible(locked));
        waitFor(() -> server.store.reports.stream().anyMatch(r -> PremiumSkus.premiumSku.getSku().equals(r.get("sku"))));
        // the purchase kept in prefs reads back on the next visit: one page, purchased
        InAppActivity again = open();
        // A reopened screen reads the stored purchase and shows a single page with both purchased
        // lines joined by a newline.
        assertEquals(1, ((ViewPager) again.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(page(again, 0).contains(a.getString(R.string.purchased_desc1) + "\n" + a.getString(R.string.purchased_desc2)));
    }

    @Test
    public void tamperedOrCancelledPurchaseUnlocksNothing() throws Exception {
        InAppActivity a = open();
        ((ViewPager) a.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.btnStartPurchaseFlow).performClick();
        idle();
        // a purchase of a pack whose data is changed to premium after the store signed it
        Intent bought = store.recordPurchase(PremiumSkus.elementarySku.getSku());
        String data = bought.getStringExtra(DriveSampleUtil.RESPONSE_INAPP_PURCHASE_DATA);
        // Only the sku inside the purchase data is swapped; the rest of the recorded intent stays
        // as the store produced it.
        bought.putExtra(DriveSampleUtil.RESPONSE_INAPP_PURCHASE_DATA, data.replace(PremiumSkus.elementarySku.getSku(), PremiumSkus.premiumSku.getSku()));
        a.onActivityResult(10001, Activity.RESULT_OK, bought);
        idle();
        // The changed purchase is rejected: error_buying is shown and premium is not granted.
        assertTrue(texts(a.findViewById(R.id.textToast)).contains(a.getString(R.string.error_buying)));
        assertFalse(PremiumSkus.hasPremium());
        // the user leaves the store's purchase screen
        ((ViewPager) a.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.btnStartPurchaseFlow).performClick();
        idle();
        // A cancelled result carries no data intent.
        a.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(PremiumSkus.getOwnedSkus().isEmpty());
        // Neither result added an owned sku, so the screen still shows both unpaid pages.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
