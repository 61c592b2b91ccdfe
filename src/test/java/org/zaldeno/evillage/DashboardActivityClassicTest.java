/*
 * Robolectric tests that drive the classic dashboard through its nav bar, its title-search picker
 * dialog, its header buttons and its side drawer, checking which pages, texts and started
 * activities each action produces. setUp installs the catalog through HomeTests before the
 * activity is built, then lays out the window so that views have real sizes. Because the app loads
 * content on its own threads, every action is followed by a wait for the page, text, dialog or
 * intent it should yield. HomeTests.nextStarted returns only the newest started intent and drops
 * the older ones, so each check sees just the latest launch.
 */
package org.zaldeno.evillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zaldeno.anki.AnkiFacadeActivity;
import org.zaldeno.ebookpal.activity.AboutFragmentActivity;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.activity.SearchWordActivity;
import org.zaldeno.ebookpal.activity.SettingsActivity;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.serverBackup.UserDataServerActivity;
import org.zaldeno.evillage.comp.TrSeriesCell;
import org.zaldeno.grammar.GrammarHtmlViewActivity;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.DictTests;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityClassicTest {
    /**
     * The dashboard under test, built fresh for each test in setUp and finished in tearDown.
     */
    private DashboardActivityClassic a;
    private View decor;

    @Before
    public void setUp() throws Exception {
        HomeTests.installCatalog();
        a = Robolectric.buildActivity(DashboardActivityClassic.class).setup().get();
        decor = a.getWindow().getDecorView();
        // tab() computes its touch point from the nav bar's width and height, and these stay zero
        // until the views have been laid out.
        DictTests.layout(decor);
    }

    @After
    public void tearDown() {
        // its background chain checks this between steps: it stops instead of running into the next test
        a.finish();
    }

    /**
     * Taps the centre of slot i of the nav bar's four equal slots, waits for the pager to reach
     * page i, then returns that page's fragment view. For i = 1 on a 400-pixel bar, x = (1 + 0.5)
     * * 400 / 4 = 150, and y is half the bar's height.
     */
    private View tab(int i) throws InterruptedException {
        View bar = a.findViewById(R.id.navBar);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, (i + 0.5f) * bar.getWidth() / 4, bar.getHeight() / 2f, 0));
        ViewPager pager = a.findViewById(R.id.viewPager);
        // The fragment is looked up only after the pager reports page i, so the view returned
        // belongs to the page just selected and not the previous one.
        DictTests.waitFor(() -> pager.getCurrentItem() == i);
        return BaseFragment.findFragmentByPosition(a.getSupportFragmentManager(), i).getView();
    }

    @Test
    public void tabsShowSyncedContent() throws Exception {
        ViewPager pager = a.findViewById(R.id.viewPager);
        // The dashboard opens on page 3, the library. The library does not list "The Little
        // Prince" until that book's more button has been used on tab 2.
        assertEquals(3, pager.getCurrentItem());
        View library = BaseFragment.findFragmentByPosition(a.getSupportFragmentManager(), 3).getView();
        assertNull(HomeTests.withText(library, "The Little Prince"));

        HomeTests.waitText(tab(0), "Grammar in Use");
        View series = tab(1);
        HomeTests.waitText(series, "Short Stories");
        HomeTests.waitText(series, "News Stream");
        // The title text sits inside a TrSeriesCell, and ancestor climbs to that cell so that this
        // book's own more button is the one clicked.
        TrSeriesCell book = HomeTests.ancestor(HomeTests.waitText(tab(2), "The Little Prince"), TrSeriesCell.class);
        book.findViewById(R.id.btnMore).performClick();

        // After the more-button click, the library tab now lists the book.
        HomeTests.waitText(tab(3), "The Little Prince");
    }

    /** Picks the row showing text in the picker dialog the title search opened. */
    private void pick(String text) throws InterruptedException {
        a.findViewById(R.id.btnTitleSearch).performClick();
        DictTests.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View row = HomeTests.waitText(dialog, text);
        // Climbs from the matched TextView until its parent is the RecyclerView, which leaves row
        // as the item view the list holds, and that is what gets clicked.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    @Test
    public void titleSearchAndTitleButtonsOpenTheirScreens() throws Exception {
        // on the library page the search offers series, on the grammar page grammars
        pick("\u062f\u0627\u0633\u062a\u0627\u0646\u200c\u0647\u0627\u06cc \u06a9\u0648\u062a\u0627\u0647");
        // The picked series row opens the reader with that series as a serializable extra, whose
        // id must be 2.
        Intent opened = HomeTests.nextStarted();
        assertEquals(TranscriptActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2L, (long) ((TranscriptSeries) opened.getSerializableExtra("transcriptSeries")).getId());
        // Closes the first picker before the tab switch, so the next search opens on the grammar
        // page.
        ShadowDialog.getLatestDialog().dismiss();
        // On tab 0 the same search button lists grammars instead, so "Conditionals" resolves to
        // grammar 204.
        tab(0);
        pick("Conditionals");
        opened = HomeTests.nextStarted();
        assertEquals(GrammarHtmlViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(204L, (long) ((Grammar) opened.getSerializableExtra("grammar")).getId());

        a.findViewById(R.id.btnStream).performClick();
        assertEquals(StreamActivity.class.getName(), HomeTests.nextStarted().getComponent().getClassName());

        // the server's messages show as a count on the badge, which opens their list
        TextView count = a.findViewById(R.id.textNewCountServerMessages);
        // Waits until the badge is shown, and then expects it to count exactly one message.
        DictTests.waitFor(() -> count.isShown());
        assertEquals("1", count.getText().toString());
        a.findViewById(R.id.btnServerMessage).performClick();
        assertEquals(ServerMessagesActivity.class.getName(), HomeTests.nextStarted().getComponent().getClassName());
    }

    @Test
    public void drawerOpensItsItemsAndTogglesNightMode() throws Exception {
        a.findViewById(R.id.btnOpenMenu).performClick();
        // it slides open frame by frame (DrawerLayout.computeScroll, which drawing calls)
        DrawerLayout drawer = a.findViewById(R.id.drawer);
        // computeScroll advances the slide one step per call. Calling it in each poll takes the
        // place of the frame drawing that normally drives it, so the drawer finishes opening to
        // the right.
        DictTests.waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.RIGHT);
        });
        ListView list = a.findViewById(R.id.listDrawer);
        // Each row holds the drawer label's string resource, the activity it must start, and the
        // "startPage" extra it must pass. That extra is null where none is expected, and it is the
        // only thing that tells the three AboutFragmentActivity entries apart.
        Object[][] items = {
                {R.string.my_library, MyLibraryBooksLeveledActivity.class, null},
                {R.string.leitner_boxes, AnkiFacadeActivity.class, null},
                {R.string.podcast_player, PodcastModeActivity.class, null},
                {R.string.search_word_in_dic, SearchWordActivity.class, null},
                {R.string.backup_on_server_files, UserDataServerActivity.class, null},
                {R.string.purchase_and_activation, InAppActivity.class, null},
                {R.string.settings, SettingsActivity.class, null},
                {R.string.privacy_policy, AboutFragmentActivity.class, "privacy_policy.html"},
                {R.string.how_to_use, AboutFragmentActivity.class, "how_to_use.html"},
                {R.string.about, AboutFragmentActivity.class, null}};
        DictTests.installDic("kfa");
        for (Object[] item : items) {
            View row = HomeTests.waitText(list, a.getString((Integer) item[0]));
            list.performItemClick(row, list.getPositionForView(row), 0);
            // A one-element array, because the lambda below assigns the found intent and captured
            // locals must be effectively final.
            Intent[] opened = new Intent[1];
            // Polls until this row's launch arrives. Since nextStarted drops older intents, each
            // loop pass sees only the intent its own row started.
            DictTests.waitFor(() -> (opened[0] = HomeTests.nextStarted()) != null);
            assertEquals(((Class<?>) item[1]).getName(), opened[0].getComponent().getClassName());
            // getStringExtra yields null when the extra is absent, which matches the null entries
            // in items.
            assertEquals(item[2], opened[0].getStringExtra("startPage"));
        }

        // night mode: the header's toggle offers follow-system / off / on
        a.findViewById(R.id.btnToggleNightModeV29).performClick();
        // The latest popup the application recorded, which is the one the night-mode toggle just
        // opened.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        HomeTests.withText(popup, a.getString(R.string.night_mode_strategy_yes)).performClick();
        // Choosing "yes" must store mode 2 and make night mode active right away.
        assertEquals(2, UserPrefs.getStoredMode());
        assertTrue(UserPrefs.isNightModeActive());
    }
}
