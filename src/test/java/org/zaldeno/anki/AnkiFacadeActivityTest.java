/*
 * Starts the Leitner home over five cards, one or more of each type, and checks the per-type
 * cells, the due-today strip and the box picker. It then adds, renames and deletes boxes through
 * the home's dialogs. A second test runs the delay-or-advance dialog from the More menu, checks
 * that every card's due date moves by the chosen amount whether overdue or not, and checks that
 * the home reloads. Counts may appear only after background work, so checks that follow a change
 * poll with waitFor.
 */
package org.zaldeno.anki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.anki.AnkiTests.*;
import static org.zaldeno.utils.DictTests.idle;
import static org.zaldeno.utils.DictTests.waitFor;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.evillage.R;

@RunWith(RobolectricTestRunner.class)
public class AnkiFacadeActivityTest {
    @Test
    public void showsCountsPerTypeAndManagesBoxes() throws Exception {
        card("new", AnkiCardBox.DEFAULT_BOX.getTitle(), 0, 0);
        card("again", AnkiCardBox.DEFAULT_BOX.getTitle(), 1, -1000);
        card("review1", "Verbs", 2, -1000);
        card("review2", "Verbs", 2, 5 * DAY);
        card("done", AnkiCardBox.DEFAULT_BOX.getTitle(), 3, 90 * DAY);
        AnkiFacadeActivity a = Robolectric.buildActivity(AnkiFacadeActivity.class).setup().get();
        // Both type 2 cards count in the review cell, including the one due in five days, so it
        // reads 2.
        waitFor(() -> text(a.findViewById(R.id.ankiCellReviewCards), R.id.textBigTitle).equals("2"));
        assertEquals("1", text(a.findViewById(R.id.ankiCellNewCards), R.id.textBigTitle));
        assertEquals("1", text(a.findViewById(R.id.ankiCellRestudyCards), R.id.textBigTitle));
        assertEquals("1", text(a.findViewById(R.id.ankiCellDoneCards), R.id.textBigTitle));
        // the strip counts only what is due today: one review card
        assertEquals("1", text(a.findViewById(R.id.linTop), R.id.textReviewCardsCount));

        // the box picker: ALL, DEFAULT and the box the cards name
        Spinner spinner = a.findViewById(R.id.spinnerGroups);
        assertEquals(3, spinner.getCount());

        // add a box (the one-time hint comes first)
        a.findViewById(R.id.btnAddGroup).performClick();
        press(android.R.id.button1);
        ((EditText) dialog().findViewById(R.id.dialogpal_message)).setText("Nouns");
        press(android.R.id.button1);
        // The new box adds a fourth picker entry and becomes the current group.
        assertEquals(4, spinner.getCount());
        assertEquals("Nouns", ((AnkiGroupComplexView) a.findViewById(R.id.ankiGroupComplex)).getCurrentGroup().getTitle());

        // rename the selected box
        a.findViewById(R.id.btnEditGroup).performClick();
        ((EditText) dialog().findViewById(R.id.dialogpal_message)).setText("Names");
        press(android.R.id.button1);
        // containsBox confirms that the rename replaced Nouns with Names instead of adding a
        // second box.
        assertTrue(new AnkiCardCatalog().containsBox("Names"));
        assertFalse(new AnkiCardCatalog().containsBox("Nouns"));

        // delete box Verbs with its cards
        for (int i = 0; i < spinner.getCount(); i++) {
            // Spinner items are WordBox entries, and the one whose box is Verbs gets selected.
            if (((WordBox) spinner.getItemAtPosition(i)).box.getTitle().equals("Verbs")) spinner.setSelection(i);
        }
        idle();
        assertEquals("Verbs", ((AnkiGroupComplexView) a.findViewById(R.id.ankiGroupComplex)).getCurrentGroup().getTitle());
        // Verbs holds no new cards, so the new cell reaching 0 shows that the selection change has
        // reloaded the counts before the delete.
        waitFor(() -> text(a.findViewById(R.id.ankiCellNewCards), R.id.textBigTitle).equals("0"));
        a.findViewById(R.id.btnDeleteGroup).performClick();
        press(android.R.id.button1);
        // Deleting Verbs drops it from the picker, back to 3 entries, and removes its two cards,
        // leaving 3 of 5; no remaining card is type 2, so the review cell ends at 0.
        assertEquals(3, spinner.getCount());
        assertEquals(3, new AnkiCardCatalog().countAllCards());
        waitFor(() -> text(a.findViewById(R.id.ankiCellReviewCards), R.id.textBigTitle).equals("0"));
    }

    @Test
    public void delayOrAdvanceShiftsEveryDueDate() throws Exception {
        // One card is an hour overdue and one is due in three days, so at start only the overdue
        // card counts in the strip.
        AnkiCard overdue = card("overdue", AnkiCardBox.DEFAULT_BOX.getTitle(), 2, -3600000L);
        AnkiCard later = card("later", "Verbs", 1, 3 * DAY);
        AnkiFacadeActivity a = Robolectric.buildActivity(AnkiFacadeActivity.class).setup().get();
        waitFor(() -> text(a.findViewById(R.id.linTop), R.id.textReviewCardsCount).equals("1"));
        // More > delay or advance cards
        a.findViewById(R.id.btnMore).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Menu items are matched by their text, and the delay-or-advance entry is clicked.
            if (((TextView) menu.getChildAt(i)).getText().toString().equals(a.getString(R.string.delay_or_advance_cards))) menu.getChildAt(i).performClick();
        }
        ((Spinner) dialog().findViewById(R.id.spinnerTimesDelay)).setSelection(3); // 1 week
        press(R.id.btnDelay);
        AnkiCardCatalog catalog = new AnkiCardCatalog();
        // Both dates move 7 days from their originals, the overdue card included, as read through
        // a fresh catalog.
        waitFor(() -> catalog.getCardById(overdue.getId()).getDueDate() == overdue.getDueDate() + 7 * DAY);
        assertEquals(later.getDueDate() + 7 * DAY, (long) catalog.getCardById(later.getId()).getDueDate());
        // the home reloads: nothing is due today any more
        waitFor(() -> text(a.findViewById(R.id.linTop), R.id.textReviewCardsCount).equals("0"));

        press(R.id.btnAdvance); // by the preset 2 days
        // Advancing takes the preset 2 days off the delayed dates, so each card ends 5 days after
        // where it began.
        waitFor(() -> catalog.getCardById(later.getId()).getDueDate() == later.getDueDate() + 5 * DAY);
        assertEquals(overdue.getDueDate() + 5 * DAY, (long) catalog.getCardById(overdue.getId()).getDueDate());
    }
}
