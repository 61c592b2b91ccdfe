/*
 * Exercises the grammar lesson screen on a tall screen, with grammars synced from ServerStandIn
 * before each test. The first test opens a lesson from its cell on GrammarCardListActivity and
 * checks the rendered parts. It then follows an inline link, answers a question, and sets the done
 * and bookmark flags that the card then shows. Other tests check that a locked grammar shows a
 * purchase prompt instead of content, and that GrammarRenderer.parseGrammar reports a faulty
 * lesson without an uncaught throwable. A recursive walk of the view tree serves the text and
 * radio lookups.
 */
package org.zaldeno.grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.GrammarCell;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.GrammarsByLevelWrapper;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp") // a tall screen: the whole lesson is laid out at once
public class GrammarHtmlViewActivityTest {
    @Before
    public void setUp() throws Exception {
        ServerStandIn.forApp();
        assertTrue(SyncClient.syncGrammars());
    }

    @Test
    public void opensFromItsCellRendersAndKeepsFlags() throws Exception {
        // the level's cards (as the grammar facade's level strip opens them)
        Intent level = new Intent(RuntimeEnvironment.getApplication(), GrammarCardListActivity.class)
                .putExtra("grammarsByLevelWrapper", GrammarsByLevelWrapper.newInstance(Grammar.GrammarLevels.elementaryLevel));
        GrammarCardListActivity cards = Robolectric.buildActivity(GrammarCardListActivity.class, level).setup().get();
        RecyclerView cardList = cards.findViewById(R.id.recycler_view);
        DictTests.layout(cardList);
        GrammarCell cell = cellTitled(cardList, "Present Simple");
        cell.findViewById(R.id.cardSelector).performClick();
        // The click only starts an activity, so the recorded intent is reused to build
        // GrammarHtmlViewActivity with exactly the extras the cell sent.
        Intent open = shadowOf(cards).getNextStartedActivity();
        assertEquals(GrammarHtmlViewActivity.class.getName(), open.getComponent().getClassName());

        GrammarHtmlViewActivity g = Robolectric.buildActivity(GrammarHtmlViewActivity.class, open).setup().get();
        RecyclerView lesson = g.findViewById(R.id.recycler_view_grammar);
        // The adapter is set some time after setup, so the test waits up to 5000 ms for it, then
        // idles so that its rows bind.
        DictTests.waitFor(() -> lesson.getAdapter() != null, 5000);
        DictTests.idle();
        // All the lesson's texts are joined into one string, and each expected part must appear in
        // it, from rule and example to word meaning, phonetics and the blank of a question.
        String shown = DictTests.texts(lesson);
        for (String part : new String[]{"Present Simple", "Add -s", "With he, she and it the verb takes -s.", "I play football every Sunday.",
                "do / does", "work", "کار کردن", "US: /wɜːrk/", "Past Continuous", " ...... "}) {
            assertTrue(part + " in " + shown, shown.contains(part));
        }
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.imgGrammarBulb).getVisibility()); // tip with bulb
        assertNotNull(lesson.findViewById(R.id.cardView)); // the card cell
        assertNotNull(lesson.findViewById(R.id.image1)); // the image
        assertNotNull(lesson.findViewById(R.id.grammarPronounceView)); // the phonetics row

        // a link opens the other grammar inline
        TextView link = textContaining(lesson, "see Past Continuous");
        // The span's onClick is called directly, so there is no need to find the link's position
        // on screen.
        ClickableUrlSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), ClickableUrlSpan.class);
        spans[0].onClick(link);
        Intent inline = shadowOf(g).getNextStartedActivity();
        assertEquals(InlineGrammarHtmlViewActivity.class.getName(), inline.getComponent().getClassName());
        // The intent carries the linked grammar itself, id 203, not the open lesson, which is 201.
        assertEquals(203L, (long) ((Grammar) inline.getSerializableExtra("grammar")).getId());

        // a question keeps its answer when its row is bound again
        radio(lesson, "works").performClick();
        // answerStore keys each answer by the question text, blank included, and maps it to the
        // chosen option's text.
        assertEquals("works", g.answerStore.get("She  ......  in a bank."));
        // Rebinding every row must bring the radio back checked from answerStore; the explanation
        // view two parents above it must stay visible.
        lesson.getAdapter().notifyDataSetChanged();
        DictTests.idle();
        assertTrue(radio(lesson, "works").isChecked());
        assertEquals(View.VISIBLE, ((View) radio(lesson, "works").getParent().getParent()).findViewById(R.id.textExtraDescription).getVisibility());

        // done and bookmark: the flags are stored and the cell on the level's cards shows them
        g.findViewById(R.id.btnMakeGrammarDone).performClick();
        Toolbar toolbar = g.findViewById(R.id.flexible_example_toolbar);
        // Clicking each ImageButton on the toolbar opens a PopupWindow menu, and the latest
        // popup's first entry is then clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(0).performClick();
        DictTests.idle();
        Grammar stored = GrammarDao.findById(201L);
        // Grammar 201 must now carry user flags 2 and 3, one for each of the two actions above.
        assertTrue(GrammarDao.hasUserFlag(stored, 2));
        assertTrue(GrammarDao.hasUserFlag(stored, 3));
        // The card list is laid out again so the earlier cell rebinds and shows the done and
        // bookmark marks.
        DictTests.layout(cardList);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.textDoneStatus).getVisibility());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.icBookmark).getVisibility());
    }

    @Test
    public void lockedGrammarOnUnpaidInstallShowsThePurchasePrompt() throws Exception {
        Grammar locked = GrammarDao.findById(202L);
        assertTrue(locked.getLocked());
        // The intent carries the grammar together with its level's wrapper, as the card list sends
        // them.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GrammarHtmlViewActivity.class).putExtra("grammar", locked)
                .putExtra("grammarsByLevelWrapper", GrammarsByLevelWrapper.newInstance(locked.getLevel()));
        GrammarHtmlViewActivity g = Robolectric.buildActivity(GrammarHtmlViewActivity.class, open).setup().get();
        DictTests.idle();
        assertEquals(View.VISIBLE, g.findViewById(R.id.linPurchasePrompt).getVisibility());
        // A null adapter shows that no lesson content was built for the locked grammar.
        assertEquals(null, ((RecyclerView) g.findViewById(R.id.recycler_view_grammar)).getAdapter());
        g.findViewById(R.id.btnStartPurchaseFlow).performClick();
        assertEquals(org.zaldeno.ebookpal.activity.InAppActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
    }

    /** A lesson whose markup fails part way keeps the items read before the fault, and the app keeps running. */
    @Test
    public void aFaultyLessonKeepsItsFirstItemsAndTheAppRunning() throws Exception {
        // A CopyOnWriteArrayList holds the uncaught throwables, since the handler may add to it
        // from other threads while the test reads it.
        List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler receives throwables that escape any thread, and the finally block
        // restores the previous handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            ServerStandIn server = ServerStandIn.forApp();
            // The request count taken before parsing is the baseline for spotting the report sent
            // after the fault.
            int sent = server.store.requests.size();
            // Of the two paragraphs, only the first becomes an item; the styled second paragraph
            // is where parsing fails.
            List<GrammarItem> items = GrammarRenderer.parseGrammar(GrammarDao.findById(201L),
                    "<p>Add -s</p><p style=\"height:1.5\">x</p>", RuntimeEnvironment.getApplication());
            assertEquals(1, items.size());
            DictTests.waitFor(() -> server.store.requests.size() > sent); // the fault is reported
            // The short sleep gives any late throwable time to reach the handler before the list
            // is checked for emptiness.
            Thread.sleep(300);
            assertEquals(List.of(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * Searches only the cells currently attached to the list and matches the title exactly; an
     * absent title fails the test.
     */
    private static GrammarCell cellTitled(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            GrammarCell c = list.getChildAt(i).findViewById(R.id.cell);
            if (title.equals(((TextView) c.findViewById(R.id.text1)).getText().toString())) {
                return c;
            }
        }
        throw new AssertionError("no cell " + title);
    }

    private static TextView textContaining(View v, String part) {
        List<View> all = new ArrayList<>();
        collect(v, all);
        for (View x : all) {
            if (x instanceof TextView && ((TextView) x).getText().toString().contains(part)) {
                return (TextView) x;
            }
        }
        throw new AssertionError("no text " + part);
    }

    private static RadioButton radio(View v, String text) {
        List<View> all = new ArrayList<>();
        collect(v, all);
        for (View x : all) {
            // Only visible radio buttons with exactly this text match, and the first one in tree
            // order wins.
            if (x instanceof RadioButton && x.getVisibility() == View.VISIBLE && text.equals(((RadioButton) x).getText().toString())) {
                return (RadioButton) x;
            }
        }
        throw new AssertionError("no radio " + text);
    }

    /**
     * Each view is added before its children, which gives pre-order depth-first traversal of the
     * whole tree.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
