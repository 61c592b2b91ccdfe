/*
 * Opens GrammarSampleActivity for grammar 201, with grammars synced, and walks its second row
 * through three states. An unpaid install shows a purchase row, a failing server after buying
 * shows a retry row, and the server's samples appear once a retry succeeds. Each state is read
 * from the adapter's view type at position 1.
 */
package org.zaldeno.grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;

@RunWith(RobolectricTestRunner.class)
public class GrammarSampleActivityTest {
    @Test
    public void purchaseRowThenServerSamplesWithRetry() throws Exception {
        ServerStandIn server = ServerStandIn.forApp();
        assertTrue(SyncClient.syncGrammars());
        // as the lesson's footer opens it
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GrammarSampleActivity.class).putExtra("grammar", GrammarDao.findById(201L));
        GrammarSampleActivity a = Robolectric.buildActivity(GrammarSampleActivity.class, i).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        DictTests.layout(list);
        // View type 4 is the purchase row; later the test expects 3 for the retry row and 2 for
        // the samples.
        assertEquals(4, list.getAdapter().getItemViewType(1)); // unpaid: the purchase row
        list.getChildAt(1).findViewById(R.id.btnGotoPurchase).performClick();
        assertEquals(InAppActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // bought, but the server is down: a retry row
        DictTests.buyPremium(a);
        server.setFailing(true);
        // Delivering RESULT_OK from InAppActivity makes the screen load samples from the server,
        // which fails while the failing flag is set.
        shadowOf(a).receiveResult(new Intent(a, InAppActivity.class), Activity.RESULT_OK, null);
        DictTests.waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getAdapter().getItemViewType(1) == 3, 5000);
        server.setFailing(false);
        DictTests.layout(list);
        // The server is restored before the retry button is clicked, so this second download
        // succeeds.
        list.getChildAt(1).findViewById(R.id.btnDownloadServerSubs).performClick();
        DictTests.waitFor(() -> list.getAdapter().getItemCount() > 1 && list.getAdapter().getItemViewType(1) == 2, 5000);
        DictTests.layout(list);
        String shown = DictTests.texts(list);
        assertTrue(shown, shown.contains("She reads a book every week.") && shown.contains("او هر هفته یک کتاب می‌خواند."));
    }
}
