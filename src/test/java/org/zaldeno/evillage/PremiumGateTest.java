/*
 * Checks the premium gate on a locked chapter. With the store set up and no purchase, it syncs
 * series 8, opens TranscriptActivity on a locked chapter, and taps the purchase button in the
 * list. That tap must open InAppActivity for a result with request code 1334 and the series
 * attached.
 */
package org.zaldeno.evillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.ebookpal.activity.BillingTests.*;
import static org.zaldeno.utils.DictTests.waitFor;
import static org.zaldeno.utils.DictTests.layout;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;

@RunWith(RobolectricTestRunner.class)
public class PremiumGateTest {

    @Test
    public void lockedChapterOnUnpaidInstallLeadsToPurchasePrompt() throws Exception {
        // The billing setup comes before the sync, so the catalog is loaded for an install without
        // premium.
        setUpStore();
        assertTrue(SyncClient.syncTranscriptSerieses(true));
        TranscriptSeries series = TranscriptSeriesRepository.findById(8L);
        SyncClient.downloadTranscriptSeries(Collections.singletonList(series), (Long) null);
        Transcript locked = null;
        // The loop keeps the last locked chapter of the page. If none is locked, the extra is put
        // as null.
        for (Transcript t : TranscriptCatalog.findPublishedPage(series.getId(), Long.MAX_VALUE, Long.MAX_VALUE, true)) {
            if (t.getLocked()) {
                locked = t;
            }
        }
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TranscriptActivity.class)
                .putExtra("transcriptSeries", series).putExtra("transcript", locked);
        TranscriptActivity a = Robolectric.buildActivity(TranscriptActivity.class, open).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        View[] button = new View[1];
        // Lays out the list each round because rows are bound asynchronously. The one-element
        // array lets the lambda hand back the button it found.
        waitFor(() -> {
            layout(list);
            for (int i = 0; i < list.getChildCount() && button[0] == null; i++) {
                button[0] = list.getChildAt(i).findViewById(R.id.btnStartPurchaseFlow);
            }
            return button[0] != null;
        });
        button[0].performClick();
        // The store is started for a result, so the test reads it from the for-result queue, not
        // the plain started-activity queue.
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(InAppActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(1334, next.requestCode);
        // The store screen receives the series under the "series" extra, and it must be the same
        // series by id.
        assertEquals(series.getId(), ((TranscriptSeries) next.intent.getSerializableExtra("series")).getId());
    }
}
