/*
 * Drives the add-card dialog the way the reader calls it, then a second time for the same word.
 * The first pass creates a box from a suggested title, saves a typed meaning and checks the stored
 * card. The second pass picks the stored card from the offered list and edits it in place, leaving
 * one card for the word.
 */
package org.zaldeno.anki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zaldeno.anki.AnkiTests.*;
import static org.zaldeno.utils.DictTests.idle;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.zaldeno.evillage.R;

@RunWith(RobolectricTestRunner.class)
public class AnkiCardHelperTest {
    @Test
    public void addsCardFromReaderIntoSuggestedBoxAndEditsItLater() throws Exception {
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger added = new AtomicInteger();
        // as WordSaveClickListener calls it: word, no meaning, the paragraph as sample, series titles as box suggestions
        AnkiCardHelper.showAddCardDialog(reader, "apple", null, "An apple a day||Health||12", new String[]{"Health", ""}, added::incrementAndGet, null);
        Dialog edit = dialog();
        assertEquals("apple", text(edit.getWindow().getDecorView(), R.id.editName));
        // a new box from the series title the reader suggests
        edit.findViewById(R.id.btnAddGroup).performClick();
        press(android.R.id.button1); // the one-time hint
        // Tapping the suggested series title fills the new box's name with Health before it is
        // confirmed.
        press(R.id.linSeriesTitleEn);
        assertEquals("Health", text(dialog().getWindow().getDecorView(), R.id.dialogpal_message));
        press(android.R.id.button1);
        // no dictionary has the word: the user types the meaning
        edit.findViewById(R.id.radioFromUser).performClick();
        ((EditText) edit.findViewById(R.id.dialogpal_message)).setText("سیب");
        edit.findViewById(android.R.id.button1).performClick();
        // idle() runs pending work, so the save has finished before the callback count and the
        // stored card are read.
        idle();
        assertEquals(1, added.get());
        AnkiCard stored = new AnkiCardCatalog().getCardByWord("apple");
        assertEquals("Health", stored.getBox());
        assertEquals("سیب", stored.getUserNote());
        // The sample is kept whole with its || separators, and the new card is type 0.
        assertEquals("An apple a day||Health||12", stored.getSample());
        assertEquals(0, (int) stored.getType());

        // the same word again (after the 1.5 s guard): the stored card is offered next to "new card"
        ReflectionHelpers.setStaticField(AnkiCardHelper.class, "lastShowTime", 0L);
        AnkiCardHelper.showAddCardDialog(reader, "apple", null, null, null, added::incrementAndGet, null);
        GridView list = dialog().findViewById(R.id.dialogpal_grid);
        // The grid holds two entries, the new-card entry and the stored apple card; clicking
        // position 1 opens that stored card for editing.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        edit = dialog();
        ((EditText) edit.findViewById(R.id.dialogpal_message)).setText("سیب سرخ");
        edit.findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals(2, added.get());
        List<AnkiCard> cards = new AnkiCardCatalog().findCardsByWord("apple");
        // Editing replaces the note without adding a card or changing the box, and added rises to
        // 2 because the callback also runs for edits.
        assertEquals(1, cards.size());
        assertEquals("سیب سرخ", cards.get(0).getUserNote());
        assertTrue(cards.get(0).getBox().equals("Health"));
    }
}
