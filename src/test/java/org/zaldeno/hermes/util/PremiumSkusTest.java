/*
 * Robolectric test of how PremiumSkus keeps a purchase in UserPrefs. A purchase recorded through
 * StoreBillingService is stored, and its token, time and sku are read back. Access to locked book
 * series then follows the sku's level. Cutting the stored blob, corrupting the token, or changing
 * the first-launch stamp each withdraws what the purchase granted.
 */
package org.zaldeno.hermes.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.trdrivesample.util.DriveSampleUtil;
import org.zaldeno.trdrivesample.util.Purchase;

import stubs.billing.StoreBillingService;

@RunWith(RobolectricTestRunner.class)
public class PremiumSkusTest {

    /**
     * Builds a locked book series; only the level differs between the two series the test uses.
     */
    private static TranscriptSeries lockedBook(long id, String level) {
        TranscriptSeries s = new TranscriptSeries();
        s.setId(id);
        s.setLevel(level);
        s.setSeriesType("book");
        s.setLocked(true);
        return s;
    }

    @Test
    public void purchaseKeptInPrefsCountsOnlyIntactOnThisInstallAndForItsLevel() throws Exception {
        String sku = PremiumSkus.elementarySku.getSku();
        Intent bought = StoreBillingService.install(RuntimeEnvironment.getApplication()).recordPurchase(sku);
        // The Purchase is built from the purchase-data extra of the billing result, in the same
        // way a store response carries it.
        Purchase p = new Purchase("inapp", bought.getStringExtra(DriveSampleUtil.RESPONSE_INAPP_PURCHASE_DATA));
        PremiumSkus.storePurchase(p);
        assertEquals(p.getToken(), PremiumSkus.getToken(sku));
        assertEquals(p.getPurchaseTime(), (long) PremiumSkus.getTimestamp(sku));
        assertEquals(sku, PremiumSkus.getSkuByToken(p.getToken()));
        TranscriptSeries elementary = lockedBook(1, "elementary"), advanced = lockedBook(4, "advanced");
        assertTrue(PremiumSkus.isAccessible(elementary));
        // The elementary sku unlocks the elementary book but not the advanced one.
        assertFalse(PremiumSkus.isAccessible(advanced));
        // blobs that no longer decrypt (cut, or not ciphertext at all) count as nothing
        String blob = UserPrefs.getPref(sku);
        // Keeping only the first 20 characters of the stored blob makes it fail to decrypt.
        UserPrefs.setPref(sku, blob.substring(0, 20));
        assertFalse(PremiumSkus.isAccessible(elementary));
        // The token is stored under the sku name with a _tk suffix. Overwriting it makes the
        // lookup fail both ways: token by sku and sku by token.
        UserPrefs.setPref(sku + "_tk", "garbage");
        assertNull(PremiumSkus.getToken(sku));
        assertNull(PremiumSkus.getSkuByToken(p.getToken()));
        // the same prefs copied to another install do not unlock it
        UserPrefs.setPref(sku, blob);
        assertTrue(PremiumSkus.isAccessible(elementary));
        // Restoring the intact blob grants access again. Under a different first-launch stamp the
        // same blob is refused and no sku counts as owned, so the stored record is tied to that
        // stamp.
        UserPrefs.setPref("PREFS_FIRST_LAUNCH_TIME_STAMP", "1");
        assertFalse(PremiumSkus.isAccessible(elementary));
        assertTrue(PremiumSkus.getOwnedSkus().isEmpty());
    }
}
