/*
 * Checks the Leitner backup list through one full round: it writes a backup of the card catalog,
 * shows a preview of its words, restores it over changed cards and then deletes the file. Cards
 * are made with the card helper from AnkiTests, and dialogs are answered with press. Backup,
 * restore and the list refresh finish asynchronously, so each step polls with waitFor before
 * asserting.
 */
package org.zaldeno.ebookpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.zaldeno.anki.AnkiTests.*;
import static org.zaldeno.utils.DictTests.waitFor;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.zaldeno.anki.AnkiCard;
import org.zaldeno.anki.AnkiCardBox;
import org.zaldeno.anki.AnkiCardCatalog;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.FileStorage;
import org.zaldeno.utils.ServiceError;

@RunWith(RobolectricTestRunner.class)
public class LeitnerBackupListActivityTest {
    @Test
    public void backsUpAndRestoresAllCards() throws Exception {
        AnkiCardCatalog catalog = new AnkiCardCatalog();
        catalog.createBox("Verbs");
        // The values 2 and 3 * DAY come back below as the restored type and as a due date three
        // days ahead.
        AnkiCard run = card("run", "Verbs", 2, 3 * DAY);
        // The sample, with its || separators, must come back unchanged after the restore.
        run.setSample("Run fast||Sport||-1");
        catalog.updateCard(run);
        card("table", AnkiCardBox.DEFAULT_BOX.getTitle(), 0, 0);
        // as the Leitner home starts it once a backup exists
        LeitnerBackupListActivity a = Robolectric.buildActivity(LeitnerBackupListActivity.class).setup().get();
        ListView list = a.findViewById(R.id.grid);
        // The adapter is set once loading ends, so the test polls for it; with no backup yet the
        // list is empty.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());

        a.findViewById(R.id.btnBackupLeinterBoxesNow).performClick();
        press(android.R.id.button1);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(a.getString(R.string.file_created), ShadowToast.getTextOfLatestToast());
        assertEquals(1, FileStorage.listLeitnerBackups().length);
        // The row's text2 preview lists the backed-up words, so both cards must appear in it.
        String preview = text(list.getAdapter().getView(0, null, list), R.id.text2);
        assertTrue(preview, preview.contains("run") && preview.contains("table"));

        // the cards change after the backup, then the backup is restored
        catalog.deleteAll();
        catalog.deleteBox("Verbs");
        card("stray", AnkiCardBox.DEFAULT_BOX.getTitle(), 0, 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        press(android.R.id.button1);
        // The restore reports success as a toast showing the string form of ServiceError.OK.
        waitFor(() -> ServiceError.OK.toString().equals(ShadowToast.getTextOfLatestToast()));
        assertNull(catalog.getCardByWord("stray"));
        assertEquals(2, catalog.countAllCards());
        AnkiCard restored = catalog.getCardByWord("run");
        // The card keeps its id through the restore.
        assertEquals(run.getId(), restored.getId());
        assertEquals("Verbs", restored.getBox());
        assertEquals("Run fast||Sport||-1", restored.getSample());
        assertEquals(2, (int) restored.getType());
        // due three days after the restore, as it was three days after the backup
        assertTrue(Math.abs(restored.getDueDate() - (System.currentTimeMillis() + 3 * DAY)) < 60000);
        // the box comes back with its cards
        List<String> boxes = new ArrayList<>();
        for (AnkiCardBox b : catalog.listBoxes()) boxes.add(b.getTitle());
        // The listed boxes come back as exactly Verbs; the default box that holds table does not
        // appear in listBoxes.
        assertEquals("[Verbs]", boxes.toString());
        assertTrue(catalog.containsBox("Verbs"));

        // deleting the backup file
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDeleteWord).performClick();
        press(android.R.id.button1);
        // The list is already empty right after the confirming press, with no wait.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, FileStorage.listLeitnerBackups().length);
    }
}
