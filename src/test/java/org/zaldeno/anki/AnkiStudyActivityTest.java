/*
 * Runs a study session on the default box with four due cards and one card not yet due, answering
 * each card with a chosen grade. After the summary reports four reviews, each stored card is
 * checked for its type, last step, due date and view count against the interval its grade gives.
 */
package org.zaldeno.anki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zaldeno.anki.AnkiTests.*;
import static org.zaldeno.utils.DictTests.idle;
import static org.zaldeno.utils.DictTests.waitFor;

import android.content.Intent;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.evillage.R;

@RunWith(RobolectricTestRunner.class)
public class AnkiStudyActivityTest {
    @Test
    public void studyMovesCardsByEasingAndStoresDueDates() throws Exception {
        String box = AnkiCardBox.DEFAULT_BOX.getTitle();
        AnkiCard fresh = card("fresh", box, 0, 0);
        AnkiCard failed = card("failed", box, 1, -60000);
        AnkiCard hard = card("hard", box, 2, -2 * 60000);
        AnkiCard easy = card("easy", box, 2, -3 * 60000);
        // hard and easy get a 2-day last step, so their grades act on an existing interval: HARD
        // keeps 2 days and EASY gives 2 × 4 = 8 days.
        for (AnkiCard c : new AnkiCard[]{hard, easy}) {
            c.setLastStep(2 * DAY);
            new AnkiCardCatalog().updateCard(c);
        }
        card("later", box, 2, 3 * DAY); // not due: not in the session
        // Maps each word to the grade button pressed when that word shows, so the order in which
        // the cards appear does not matter.
        Map<String, Integer> answers = new HashMap<>();
        answers.put("fresh", R.id.btnGood);
        answers.put("failed", R.id.btnAgain);
        answers.put("hard", R.id.btnHard);
        answers.put("easy", R.id.btnEasy);

        // as the Leitner home starts it for the selected box
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnkiStudyActivity.class).putExtra("box", new AnkiCardBox(box));
        AnkiStudyActivity a = Robolectric.buildActivity(AnkiStudyActivity.class, intent).setup().get();
        TextView word = a.findViewById(R.id.textWord);
        long start = System.currentTimeMillis();
        String last = "";
        for (int i = 0; i < 4; i++) {
            // prev copies last because the lambda can only capture an effectively final local; the
            // wait ends when a mapped word different from the previous one is shown.
            String prev = last;
            waitFor(() -> answers.containsKey(word.getText().toString()) && !word.getText().toString().equals(prev));
            last = word.getText().toString();
            a.findViewById(R.id.btnShowAnswer).performClick();
            idle();
            // The answer is shown first, then the grade chosen for this word is pressed.
            a.findViewById(answers.get(last)).performClick();
            idle();
        }
        // the summary counts up to the cards reviewed
        waitFor(() -> text(a.findViewById(R.id.linEmptyCard), R.id.textSummaryReviewedCount).equals("4"));
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.linEmptyCard).getVisibility());

        AnkiCardCatalog catalog = new AnkiCardCatalog();
        // fresh gets one day and type 2 from GOOD; failed gets ten minutes from AGAIN and stays
        // type 1.
        assertState(catalog.getCardById(fresh.getId()), 2, DAY, start);
        assertState(catalog.getCardById(failed.getId()), 1, 600000L, start);
        assertState(catalog.getCardById(hard.getId()), 2, 2 * DAY, start);
        assertState(catalog.getCardById(easy.getId()), 2, 8 * DAY, start);
    }

    /**
     * The due date must lie between start + step and now + step, which shows it was set from the
     * review time; every card was viewed exactly once.
     */
    private static void assertState(AnkiCard c, int type, long step, long start) {
        assertEquals(c.getWord(), type, (int) c.getType());
        assertEquals(c.getWord(), step, (long) c.getLastStep());
        assertTrue(c.getWord(), c.getDueDate() >= start + step && c.getDueDate() <= System.currentTimeMillis() + step);
        assertEquals(c.getWord(), 1, (int) c.getViewCount());
    }
}
