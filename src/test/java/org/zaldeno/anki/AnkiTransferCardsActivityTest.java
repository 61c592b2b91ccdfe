/*
 * Checks the screen that moves every card of one box into another. The test stores cards, opens
 * the activity and reads its two box spinners. It presses the transfer button first with both
 * spinners on the same box, then from Verbs to Nouns, and afterwards counts the cards of each box
 * in a new catalog.
 */
package org.zaldeno.anki;

import static org.junit.Assert.assertEquals;
import static org.zaldeno.anki.AnkiTests.*;
import static org.zaldeno.utils.DictTests.idle;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.zaldeno.evillage.R;

@RunWith(RobolectricTestRunner.class)
public class AnkiTransferCardsActivityTest {
    @Test
    public void movesEveryCardOfOneBoxIntoAnother() throws Exception {
        String def = AnkiCardBox.DEFAULT_BOX.getTitle();
        // Both Verbs cards must move whatever their type or due date, while the card in the
        // default box must stay where it is.
        card("run", "Verbs", 0, 0);
        card("walk", "Verbs", 2, DAY);
        card("table", def, 0, 0);
        new AnkiCardCatalog().createBox("Verbs");
        new AnkiCardCatalog().createBox("Nouns");
        AnkiTransferCardsActivity a = Robolectric.buildActivity(AnkiTransferCardsActivity.class).setup().get();
        Spinner src = a.findViewById(R.id.ankiGroupComplexSrc).findViewById(R.id.spinnerGroups);
        Spinner dest = a.findViewById(R.id.ankiGroupComplexDest).findViewById(R.id.spinnerGroups);
        // no ALL box to move from or to
        assertEquals(3, src.getCount());

        // Nothing has been selected yet and both spinners show the same box, so the button only
        // shows the refusal toast.
        a.findViewById(R.id.btnTransferCardsNow).performClick();
        assertEquals(a.getString(R.string.src_and_dest_cannot_be_same), ShadowToast.getTextOfLatestToast());

        select(src, "Verbs");
        select(dest, "Nouns");
        a.findViewById(R.id.btnTransferCardsNow).performClick();
        idle();
        assertEquals(a.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        AnkiCardCatalog catalog = new AnkiCardCatalog();
        assertEquals(2, catalog.countCardsInBox("Nouns"));
        assertEquals(0, catalog.countCardsInBox("Verbs"));
        assertEquals(1, catalog.countCardsInBox(def));
        // the emptied box stays
        assertEquals(3, src.getCount());
    }

    /**
     * Selects the item whose box title matches; with no match the selection stays as it was.
     * Idling runs what the selection posted.
     */
    private static void select(Spinner spinner, String title) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((WordBox) spinner.getItemAtPosition(i)).box.getTitle().equals(title)) spinner.setSelection(i);
        }
        idle();
    }
}
