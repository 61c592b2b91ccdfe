/*
 * Opens the word-of-day screen for the word with id 1 after a full sync, the way WordCell opens
 * it, and checks the headword and the sample text its list shows.
 */
package org.zaldeno.evillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.ebookpal.dal.catalog.WordOfDayDal;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.WordOfDay;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;

@RunWith(RobolectricTestRunner.class)
public class WordOfDayActivityTest {
    @Test
    public void showsTheWordAndItsSamples() throws Exception {
        ServerStandIn.forApp();
        SyncClient.syncNew(true);
        // The range 0 to Long.MAX_VALUE takes in every stored word; get() throws if the sync
        // brought no word with id 1.
        WordOfDay word = WordOfDayDal.loadWordsOfDay(0L, Long.MAX_VALUE).stream().filter(w -> w.getId() == 1L).findFirst().get();
        // as WordCell opens it
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WordOfDayActivity.class).putExtra("wordOfDay", word);
        WordOfDayActivity a = Robolectric.buildActivity(WordOfDayActivity.class, i).setup().get();
        assertEquals("abandon", ((TextView) a.findViewById(R.id.textWord)).getText().toString());
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // The list's adapter arrives after setup(), so the test waits up to 5000 for it before
        // laying the list out.
        DictTests.waitFor(() -> list.getAdapter() != null, 5000);
        DictTests.layout(list);
        // texts() gathers the list's text, and that text becomes the failure message if either
        // expected string is missing.
        String shown = DictTests.texts(list);
        assertTrue(shown, shown.contains("He was keen to abandon the plan.") && shown.contains("رها کردن"));
    }
}
