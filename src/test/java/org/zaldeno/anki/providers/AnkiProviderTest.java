/*
 * Exercises the card content provider as a companion app sees it, using a package registered under
 * the companion's name with a given version code. Queries go through the ContentResolver, and a
 * RemoteAnkiCatalog aimed at this app's package has its reads and writes checked against the local
 * AnkiCardCatalog. At version 129 the query gets a null cursor; at 130 it is answered.
 */
package org.zaldeno.anki.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.anki.AnkiTests.*;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.anki.AnkiCard;
import org.zaldeno.anki.AnkiCardBox;
import org.zaldeno.anki.AnkiCardCatalog;
import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.anki.AnkiProviderInfo;
import org.zaldeno.anki.RemoteAnkiCatalog;
import org.zaldeno.anki.WordBox;

@RunWith(RobolectricTestRunner.class)
public class AnkiProviderTest {
    /**
     * Registers the companion package with this version code in Robolectric's package manager; the
     * second call in the test re-registers it at the new version.
     */
    private static void installCompanion(int versionCode) {
        PackageInfo companion = new PackageInfo();
        companion.packageName = "org.zaldeno.bookworm";
        companion.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(companion);
    }

    @Test
    public void answersCompanionAppOnlyFromCompatibleVersion() throws Exception {
        AnkiCardCatalog local = new AnkiCardCatalog();
        local.createBox("Verbs");
        // This card is overdue by a day and of type 2, so it is the only card the type query
        // matches and the only one counted as due in Verbs.
        card("run", "Verbs", 2, -DAY);
        card("table", AnkiCardBox.DEFAULT_BOX.getTitle(), 0, 0);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // too old a companion gets nothing
        installCompanion(129);
        assertNull(resolver.query(AnkiProviderInfo.CARD_URI, null, null, null, null));

        installCompanion(130);
        try (Cursor c = resolver.query(AnkiProviderInfo.CARD_URI, new String[]{"word", "box"}, "type = ?", new String[]{"2"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("run", c.getString(0));
            assertEquals("Verbs", c.getString(1));
        }
        // the companion's side: the same RemoteAnkiCatalog, pointed at this app
        RemoteAnkiCatalog remote = new RemoteAnkiCatalog("org.zaldeno.evillage");
        assertEquals(2, remote.getAllCards().size());
        assertEquals(1, remote.countCards("Verbs", System.currentTimeMillis(), (short) 2));
        List<String> boxes = new ArrayList<>();
        for (WordBox b : remote.getBoxItems()) boxes.add(b.box.getTitle());
        assertEquals("[ALL, DEFAULT, Verbs]", boxes.toString());
        // it adds a card and reviews one here
        AnkiCard added = AnkiCardHelper.createCard("walk", "راه رفتن", null);
        added.setBox("Verbs");
        remote.addCard(added);
        assertEquals("راه رفتن", local.getCardById(added.getId()).getUserNote());
        AnkiCard table = remote.findCardsByWord("table").get(0);
        // Reviewing the type-0 card as GOOD leaves it at type 2 in the local store.
        remote.reviewCard(table, AnkiCardCatalog.Easing.GOOD);
        assertEquals(2, (int) local.getCardByWord("table").getType());
        // The two cards are run and the added walk.
        assertEquals(2, local.countCardsInBox("Verbs"));
        // a reserved box title is refused
        assertEquals(false, remote.createBox(AnkiCardBox.DEFAULT_BOX.getTitle()));
    }
}
