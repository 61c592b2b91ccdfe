/*
 * Robolectric test of the online word-sample screen for "book". Without premium it must show only
 * a header and a purchase row, and send no sample request to the server. After premium is bought
 * and the purchase screen returns RESULT_OK, the samples load from the server and the centre
 * progress indicator is hidden.
 */
package org.zaldeno.evillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;

@RunWith(RobolectricTestRunner.class)
public class OnlineWordSampleActivityTest {
    /**
     * The server handle, whose store.requests records request paths. The test counts the ones
     * ending in getSubTranscriptsByName.
     */
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = ServerStandIn.forApp();
    }

    @Test
    public void unpaidSeesPurchaseRowThenServerSamples() throws Exception {
        // Counted before the activity starts, so a later equal count proves that the screen sent
        // no sample request of its own.
        long asked = server.store.requests.stream().filter(r -> r.endsWith("getSubTranscriptsByName")).count();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlineWordSampleActivity.class).putExtra("word", "book");
        OnlineWordSampleActivity a = Robolectric.buildActivity(OnlineWordSampleActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        DictTests.layout(list);
        // unpaid: the header and the purchase row, nothing asked of the server
        assertEquals(2, list.getAdapter().getItemCount());
        // View type 4 marks the purchase row. Once samples load, position 1 holds type 2 instead,
        // which the wait below looks for.
        assertEquals(4, list.getAdapter().getItemViewType(1));
        assertEquals(asked, server.store.requests.stream().filter(r -> r.endsWith("getSubTranscriptsByName")).count());
        list.getChildAt(1).findViewById(R.id.btnGotoPurchase).performClick();
        assertEquals(InAppActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // bought: coming back from the purchase screen loads the samples
        DictTests.buyPremium(a);
        // Delivers RESULT_OK as if the purchase screen had returned it, which makes the screen
        // retry the load.
        shadowOf(a).receiveResult(new Intent(a, InAppActivity.class), android.app.Activity.RESULT_OK, null);
        // The 5000 timeout allows for the server round trip. Both conditions must hold, because
        // the purchase row also makes the count exceed 1.
        DictTests.waitFor(() -> list.getAdapter().getItemCount() > 1 && list.getAdapter().getItemViewType(1) == 2, 5000);
        DictTests.layout(list);
        String shown = DictTests.texts(list);
        // The message argument prints every shown text if the sentence is missing.
        assertTrue(shown, shown.contains("She reads a book every week."));
        assertEquals(View.GONE, a.findViewById(R.id.progress_center).getVisibility());
    }
}
