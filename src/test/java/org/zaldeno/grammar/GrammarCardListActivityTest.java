/*
 * Syncs grammars from ServerStandIn and opens GrammarCardListActivity for the intermediate level.
 * It then checks the cards: the item count, which titles show a lock icon, and the progress text.
 */
package org.zaldeno.grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.GrammarsByLevelWrapper;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;

@RunWith(RobolectricTestRunner.class)
public class GrammarCardListActivityTest {
    @Test
    public void showsTheLevelsCards() throws Exception {
        ServerStandIn.forApp();
        // The cards come from the synced catalog, so the sync must report success first.
        assertTrue(SyncClient.syncGrammars());
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GrammarCardListActivity.class)
                .putExtra("grammarsByLevelWrapper", GrammarsByLevelWrapper.newInstance(Grammar.GrammarLevels.intermediateLevel));
        GrammarCardListActivity a = Robolectric.buildActivity(GrammarCardListActivity.class, i).setup().get();
        RecyclerView cards = a.findViewById(R.id.recycler_view);
        // RecyclerView creates its child cells during layout, so the list is laid out before its
        // children are read.
        DictTests.layout(cards);
        // the intermediate grammars only, the locked one with its lock on an unpaid install
        Map<String, Integer> locks = new HashMap<>();
        for (int c = 0; c < cards.getChildCount(); c++) {
            View cell = cards.getChildAt(c);
            // Each title is mapped to the visibility of its lock icon, so the cards are checked by
            // title regardless of their order.
            locks.put(((TextView) cell.findViewById(R.id.text1)).getText().toString(), cell.findViewById(R.id.iconLock).getVisibility());
        }
        assertEquals(2, cards.getAdapter().getItemCount());
        assertEquals(View.GONE, (int) locks.get("Past Continuous"));
        assertEquals(View.VISIBLE, (int) locks.get("Conditionals"));
        assertEquals("1/2", ((TextView) a.findViewById(R.id.textCurrentGrammarProgress)).getText().toString());
    }
}
