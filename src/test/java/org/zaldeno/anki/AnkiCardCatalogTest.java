/*
 * Checks the catalog rules that the Leitner screens rely on. Cards are created through the shared
 * card helper and read back through AnkiCardCatalog. The interval test traces nextInterval for a
 * new card and for cards with longer last steps, then runs reviewCard to show the ninety-day cap
 * finishing a card and RESET reopening it. The other tests cover per-type counts with a due-by
 * cutoff, and box creation, rename, merge and delete refusals, including through the box dialog.
 * They also check that backup files restore nothing when their version is too new or their bytes
 * are cut short.
 */
package org.zaldeno.anki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.zaldeno.anki.AnkiCardCatalog.Easing.*;
import static org.zaldeno.anki.AnkiCardCatalog.nextInterval;
import static org.zaldeno.anki.AnkiTests.*;

import android.app.Activity;
import android.widget.EditText;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.Placeholder;
import org.zaldeno.utils.ServiceError;

/** The rules under the screens: intervals, counts due by tonight, box merge and refusals, restore failures. */
@RunWith(RobolectricTestRunner.class)
public class AnkiCardCatalogTest {
    /**
     * Cards made with card(...) are read back through this one instance, so each assertion depends
     * on both writing to the same store.
     */
    private final AnkiCardCatalog catalog = new AnkiCardCatalog();

    @Test
    public void intervalsFollowEasingUpToFinishedCap() {
        AnkiCard c = AnkiCardHelper.createCard("w", null, null); // a new card: 10-minute step
        assertEquals(600000L, nextInterval(c, AGAIN));
        // For a new card, HARD and GOOD both give one day, EASY gives four days and RESET gives
        // zero.
        assertEquals(DAY, nextInterval(c, HARD));
        assertEquals(DAY, nextInterval(c, GOOD));
        assertEquals(4 * DAY, nextInterval(c, EASY));
        assertEquals(0L, nextInterval(c, RESET));
        // With a 3-day last step, HARD keeps 3 days, GOOD doubles it to 6 and EASY multiplies it
        // by four to 12, while AGAIN still falls back to ten minutes (600000 ms).
        c.setLastStep(3 * DAY);
        assertEquals(600000L, nextInterval(c, AGAIN));
        assertEquals(3 * DAY, nextInterval(c, HARD));
        assertEquals(6 * DAY, nextInterval(c, GOOD));
        assertEquals(12 * DAY, nextInterval(c, EASY));
        // At 30 days GOOD doubles to 60 days, but EASY's fourfold 120 days is cut down to the
        // 90-day cap.
        c.setLastStep(30 * DAY);
        assertEquals(60 * DAY, nextInterval(c, GOOD));
        assertEquals(90 * DAY, nextInterval(c, EASY)); // not 120
        // describeEasing puts the easing label and the interval on two lines, and the capped 90
        // days reads as 3 months.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.easing_easy) + "\n3 "
                + RuntimeEnvironment.getApplication().getString(R.string.easing_month), AnkiCardHelper.describeEasing(c, EASY));

        // reaching the cap finishes the card; RESET makes it new and due again
        AnkiCard stored = card("w", AnkiCardBox.DEFAULT_BOX.getTitle(), 2, 0);
        // From a 60-day step, GOOD would give 120 days; reviewCard caps it at NINETY_DAYS_MILLIS
        // and stores type 3, so the card reads back as finished.
        stored.setLastStep(60 * DAY);
        catalog.reviewCard(stored, GOOD);
        // getCardById rereads the stored card, so the checks see what reviewCard wrote rather than
        // the object that was passed in.
        AnkiCard done = catalog.getCardById(stored.getId());
        assertEquals(3, (int) done.getType());
        assertEquals(AnkiCardCatalog.NINETY_DAYS_MILLIS, (long) done.getLastStep());
        catalog.reviewCard(done, RESET);
        AnkiCard reset = catalog.getCardById(stored.getId());
        assertEquals(0, (int) reset.getType());
        assertEquals(0, (int) reset.getViewCount());
        assertTrue(reset.getDueDate() <= System.currentTimeMillis());

        // what the study screen offers per type
        c.setType((short) 0);
        // The offered easings depend on type: a new card gets no HARD, type 2 gets all four
        // grades, and a finished card only RESET and AGAIN, each list ending with FINISH.
        assertEquals("[AGAIN, GOOD, EASY, FINISH]", Arrays.toString(AnkiCardCatalog.availableEasings(c)));
        c.setType((short) 2);
        assertEquals("[AGAIN, HARD, GOOD, EASY, FINISH]", Arrays.toString(AnkiCardCatalog.availableEasings(c)));
        c.setType((short) 3);
        assertEquals("[RESET, AGAIN, FINISH]", Arrays.toString(AnkiCardCatalog.availableEasings(c)));
    }

    @Test
    public void countsTakeCardsDueByTonightOnly() {
        String def = AnkiCardBox.DEFAULT_BOX.getTitle();
        // Negative offsets put restudy and today before now, so both are due; soon lies two days
        // ahead and so misses tonight's cutoff.
        card("new", def, 0, 5 * DAY);
        card("done", def, 3, 80 * DAY);
        card("restudy", "Verbs", 1, -600000L);
        card("today", def, 2, -3600000L);
        card("soon", "Verbs", 2, 2 * DAY);
        // new and finished count whatever their due date; the others when due by tonight
        assertArrayEquals(new long[]{1, 1, 1, 1}, AnkiCardRouter.getCardCounts(AnkiCardBox.ALL, null));
        // The four slots read as types 0 to 3. Long.MAX_VALUE moves the cutoff past every due
        // date, so in Verbs soon counts alongside restudy, giving {0, 1, 1, 0}.
        assertArrayEquals(new long[]{0, 1, 1, 0}, AnkiCardRouter.getCardCounts(new AnkiCardBox("Verbs"), Long.MAX_VALUE));
    }

    @Test
    public void boxesMergeAndRefuseReservedOrTakenTitles() {
        assertTrue(catalog.createBox("Verbs"));
        assertTrue(catalog.createBox("Nouns"));
        // Titles are compared without case: verbs is refused once Verbs exists, and so is the
        // lower-cased default title; the ALL title and the empty string are refused too.
        assertFalse(catalog.createBox("verbs"));
        assertFalse(catalog.createBox(AnkiCardBox.ALL.getTitle()));
        assertFalse(catalog.createBox(AnkiCardBox.DEFAULT_BOX.getTitle().toLowerCase()));
        assertFalse(catalog.createBox(""));
        card("run", "Verbs", 0, 0);
        card("table", "Nouns", 0, 0);

        assertFalse(catalog.renameBox("Verbs", "Nouns")); // taken
        // renameBox refuses renaming the default box and refuses a target equal to the ALL title;
        // deleteBox refuses the default box.
        assertFalse(catalog.renameBox(AnkiCardBox.DEFAULT_BOX.getTitle(), "Mine"));
        assertFalse(catalog.renameBox("Verbs", AnkiCardBox.ALL.getTitle()));
        assertFalse(catalog.deleteBox(AnkiCardBox.DEFAULT_BOX.getTitle()));

        assertFalse(catalog.mergeBox("Verbs", AnkiCardBox.ALL.getTitle()));
        // Merging moves Verbs' card into Nouns, which then holds 2, and removes Verbs, so
        // listBoxes shows only Nouns; the default box is not part of that list.
        assertTrue(catalog.mergeBox("Verbs", "Nouns"));
        assertEquals(2, catalog.countCardsInBox("Nouns"));
        assertEquals("[Nouns]", titles());

        // the box dialog: a taken name offers to merge; the box's own name just closes
        catalog.createBox("Colours");
        card("red", "Colours", 0, 0);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> renamed = new ArrayList<>();
        // The callback records each title passed to reject, which lets the test tell a merge (one
        // call with the target title) from a plain close (no call).
        Placeholder callback = new Placeholder() {
            @Override
            public void reject(String title) {
                renamed.add(title);
            }
        };
        // Confirming with the box's own name unchanged neither calls the callback nor changes the
        // listed boxes.
        AnkiCardHelper.showAddBoxDialog(a, null, new AnkiCardBox("Colours"), callback);
        press(android.R.id.button1);
        assertTrue(renamed.isEmpty());
        assertEquals("[Nouns, Colours]", titles());
        AnkiCardHelper.showAddBoxDialog(a, null, new AnkiCardBox("Colours"), callback);
        ((EditText) dialog().findViewById(R.id.dialogpal_message)).setText("Nouns");
        // Typing a taken name asks whether to merge; confirming that second dialog merges Colours
        // into Nouns, which then holds 3 cards, and reports Nouns through reject.
        press(android.R.id.button1);
        assertEquals(a.getString(R.string.ask_merge_anki_groups), text(dialog().getWindow().getDecorView(), R.id.dialogpal_message));
        press(android.R.id.button1);
        assertEquals("[Nouns]", renamed.toString());
        assertEquals(3, catalog.countCardsInBox("Nouns"));
        assertEquals("[Nouns]", titles());

        // a title matches only itself: _ is no wildcard
        assertTrue(catalog.createBox("Unit 2"));
        // Both titles can exist side by side, and deleting Unit_2 leaves Unit 2 listed.
        assertTrue(catalog.createBox("Unit_2"));
        assertTrue(catalog.deleteBox("Unit_2"));
        assertEquals("[Nouns, Unit 2]", titles());
    }

    @Test
    public void restoreRefusesUnknownVersionAndKeepsCardsWhenFileIsCut() throws Exception {
        card("one", AnkiCardBox.DEFAULT_BOX.getTitle(), 0, 0);
        card("two", AnkiCardBox.DEFAULT_BOX.getTitle(), 2, DAY);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File good = new File(dir, "good.leitner");
        AnkiCardHelper.backupCards(good, null);
        // The backup holds only the two earlier cards; three is added afterwards, so a restore
        // that replaced the cards would change the count from 3.
        card("three", AnkiCardBox.DEFAULT_BOX.getTitle(), 0, 0);

        File newer = new File(dir, "newer.leitner");
        // This header starts with version 3, then an int 0 and a timestamp; restoreCards answers
        // VERSION_TOO_NEW and leaves all three cards in place.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(newer))) {
            out.writeInt(3);
            out.writeInt(0);
            out.writeLong(System.currentTimeMillis());
        }
        assertEquals(ServiceError.VERSION_TOO_NEW, AnkiCardHelper.restoreCards(newer, null));
        assertEquals(3, catalog.countAllCards());

        File cut = new File(dir, "cut.leitner");
        byte[] bytes = Files.readAllBytes(good.toPath());
        // Dropping the last 6 bytes cuts the good backup short: readBackupHeader returns null, and
        // restoreCards throws IOException without touching the three cards.
        Files.write(cut.toPath(), Arrays.copyOf(bytes, bytes.length - 6));
        assertNull(AnkiCardHelper.readBackupHeader(cut)); // not listed
        try {
            AnkiCardHelper.restoreCards(cut, null);
            fail("a cut file restores nothing");
        } catch (IOException expected) {
        }
        assertEquals(3, catalog.countAllCards());

        // no cards: no (empty) backup file
        catalog.deleteAll();
        File empty = new File(dir, "empty.leitner");
        AnkiCardHelper.backupCards(empty, null);
        assertFalse(empty.exists());
    }

    /**
     * Lists box titles in the order listBoxes returns them, as a bracketed string for direct
     * comparison.
     */
    private String titles() {
        List<String> t = new ArrayList<>();
        for (AnkiCardBox b : catalog.listBoxes()) t.add(b.getTitle());
        return t.toString();
    }
}
