/*
 * Opens the finished-cards browser for all boxes and pages through the two type 3 cards, leaving
 * out the new card gamma. Resetting beta returns it to study and drops it from the list. Deleting
 * alpha removes it from storage and shows the empty panel.
 */
package org.zaldeno.anki;

import static org.junit.Assert.assertEquals;
import static org.zaldeno.anki.AnkiTests.*;
import static org.zaldeno.utils.DictTests.idle;
import static org.zaldeno.utils.DictTests.waitFor;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.evillage.R;

@RunWith(RobolectricTestRunner.class)
public class AnkiNewOrFinishedActivityTest {
    @Test
    public void browsesFinishedCardsResetsAndDeletes() throws Exception {
        AnkiCard alpha = card("alpha", AnkiCardBox.DEFAULT_BOX.getTitle(), 3, 10 * DAY);
        AnkiCard beta = card("beta", "Verbs", 3, 20 * DAY);
        card("gamma", "Verbs", 0, 0);
        // as the Leitner home's "done" cell starts it, with ALL selected
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnkiNewOrFinishedActivity.class)
                .putExtra("type", (short) 3).putExtra("box", new AnkiCardBox(AnkiCardBox.ALL.getTitle()));
        AnkiNewOrFinishedActivity a = Robolectric.buildActivity(AnkiNewOrFinishedActivity.class, intent).setup().get();
        // Progress reads 1/2 once both finished cards are loaded, with alpha shown first.
        waitFor(() -> text(a.getWindow().getDecorView(), R.id.textPageProgress).equals("1/2"));
        assertEquals("alpha", text(a.getWindow().getDecorView(), R.id.textWord));
        a.findViewById(R.id.btnNextCard).performClick();
        idle();
        assertEquals("beta", text(a.getWindow().getDecorView(), R.id.textWord));
        assertEquals("2/2", text(a.getWindow().getDecorView(), R.id.textPageProgress));

        // a finished card can be put back to study
        a.findViewById(R.id.btnResetCard).performClick();
        press(android.R.id.button1);
        // The reset card is stored as type 1 and leaves this list, so progress shrinks to 1/1 and
        // alpha is shown again.
        assertEquals(1, (int) new AnkiCardCatalog().getCardById(beta.getId()).getType());
        assertEquals("1/1", text(a.getWindow().getDecorView(), R.id.textPageProgress));
        assertEquals("alpha", text(a.getWindow().getDecorView(), R.id.textWord));

        a.findViewById(R.id.btnDelete).performClick();
        press(android.R.id.button1);
        waitFor(() -> a.findViewById(R.id.linEmptyCard).getVisibility() == View.VISIBLE);
        // alpha is gone, while beta (now type 1) and gamma remain, 2 cards in all.
        assertEquals(null, new AnkiCardCatalog().getCardById(alpha.getId()));
        assertEquals(2, new AnkiCardCatalog().countAllCards());
    }
}
