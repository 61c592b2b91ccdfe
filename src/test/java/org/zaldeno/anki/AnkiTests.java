package org.zaldeno.anki;

import static org.zaldeno.utils.DictTests.idle;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/**
 * Small helpers of the flashcard tests: cards stored as the app stores them, and pressing the
 * buttons of the latest dialog (idling and waiting are DictTests').
 */
public class AnkiTests {
    public static final long DAY = 86400000L;

    /** Stores a card of the given type and box, due in dueIn ms (negative: overdue). */
    public static AnkiCard card(String word, String box, int type, long dueIn) {
        AnkiCard c = AnkiCardHelper.createCard(word, "meaning of " + word, null);
        c.setBox(box);
        c.setType((short) type);
        c.setDueDate(System.currentTimeMillis() + dueIn);
        new AnkiCardCatalog().addCard(c);
        return c;
    }


    public static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the view with this id in the latest dialog. */
    public static void press(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
