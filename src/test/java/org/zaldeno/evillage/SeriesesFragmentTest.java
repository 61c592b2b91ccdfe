/*
 * Checks the series list on the dashboard's library tab. Setup puts series 2, 6 and 8 in the
 * library, with reading history on 2. The test then uses each cell's popup menu to move, bookmark,
 * archive, reset, remove and unarchive series, and checks that the list, the adapter's change
 * notifications and the repository stay in step. It also reopens the dashboard and the library
 * activity to confirm the state is stored. Helpers read the adapter's ids and pick a menu entry by
 * its text.
 */
package org.zaldeno.evillage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.evillage.comp.TrSeriesCell;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.DictTests;

@RunWith(RobolectricTestRunner.class)
public class SeriesesFragmentTest {
    @Before
    public void setUp() throws Exception {
        // Installs the catalog first, because the repository lookups below must find series 2, 6
        // and 8.
        HomeTests.installCatalog();
        // three series put in the library (as the facades' more button does), one with reading history
        for (long id : new long[]{2, 6, 8}) {
            FacadeManager.getInstance().addSeriesToLibrary(TranscriptSeriesRepository.findById(id), null);
            // The short sleep gives each addition a distinct time. The list is then expected
            // newest first: 8, 6, 2.
            Thread.sleep(5);
        }
        HistoryRepo.addSeriesHistory(TranscriptSeriesRepository.findById(2L));
    }

    private static List<Long> ids(SeriesesFragment f) {
        List<Long> ids = new ArrayList<>();
        for (TranscriptSeries s : f.getSeriesAdapter().items) {
            // Items with an id of zero or below are left out, so only real series are compared.
            if (s.getId() > 0) {
                ids.add(s.getId());
            }
        }
        return ids;
    }

    /** Chooses a menu entry of the series cell showing title. */
    private static void menu(SeriesesFragment f, String title, int entry) throws InterruptedException {
        HomeTests.waitText(f.getView(), title);
        TrSeriesCell cell = HomeTests.withText(f.getView(), title, TrSeriesCell.class);
        // A cell shows one of two more buttons, and whichever is shown is tapped.
        View more = cell.findViewById(R.id.btnMore).isShown() ? cell.findViewById(R.id.btnMore) : cell.findViewById(R.id.btnMoreFa);
        more.performClick();
        // The menu opens as a popup window, so its entries are found in the application's latest
        // popup rather than in the fragment.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        HomeTests.withText(popup, f.getString(entry)).performClick();
        DictTests.idle();
    }

    private static SeriesesFragment library(ActivityController<DashboardActivityClassic> c) throws InterruptedException {
        // The library list is the fragment at position 3 of the dashboard.
        SeriesesFragment f = (SeriesesFragment) BaseFragment.findFragmentByPosition(c.get().getSupportFragmentManager(), 3);
        DictTests.waitFor(() -> f.getSeriesAdapter() != null && f.getSeriesAdapter().getItemCount() > 0);
        // Laying out the window creates the cells that menu searches by title.
        DictTests.layout(c.get().getWindow().getDecorView());
        return f;
    }

    @Test
    public void libraryMenuChangesTheListAndSurvivesAReload() throws Exception {
        ActivityController<DashboardActivityClassic> c = Robolectric.buildActivity(DashboardActivityClassic.class).setup();
        SeriesesFragment f = library(c);
        assertEquals(List.of(8L, 6L, 2L), ids(f));

        // the list is told of each row the adapter adds or removes, so its count follows the adapter's
        int[] announced = {f.getSeriesAdapter().getItemCount()};
        // The observer adds inserted counts and subtracts removed ones, so its total matches the
        // item count only if every change is notified.
        f.getSeriesAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                announced[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                announced[0] -= count;
            }
        });
        // Moving series 2 to the top turns 8, 6, 2 into 2, 8, 6.
        menu(f, "Short Stories", R.string.move_to_top);
        DictTests.waitFor(() -> ids(f).equals(List.of(2L, 8L, 6L)));
        assertEquals(f.getSeriesAdapter().getItemCount(), announced[0]);
        menu(f, "The Little Prince", R.string.add_to_bookmarks);
        // Archiving series 6 leaves 2 and 8 in the library.
        menu(f, "IELTS Listening", R.string.archive_and_remove_it);
        DictTests.waitFor(() -> ids(f).equals(List.of(2L, 8L)));
        // resetting history asks first (once)
        menu(f, "Short Stories", R.string.reset_history);
        // The reset asks for confirmation once before the history is cleared.
        HomeTests.confirm();
        DictTests.waitFor(() -> HistoryRepo.findLatestHistory(2L, "TranscriptSeries", History.WHAT.READING, null) == null);
        // Series 8 was bookmarked first, so removing it from the library still leaves it in the
        // bookmarks.
        menu(f, "The Little Prince", R.string.remove_from_my_library);
        DictTests.waitFor(() -> ids(f).equals(List.of(2L)));

        // a new dashboard reads the same list back; the others sit in the bookmarks and the archive
        c.get().finish();
        // The first dashboard is fully destroyed so the next one must read the list back from
        // storage.
        c.pause().stop().destroy();
        c = Robolectric.buildActivity(DashboardActivityClassic.class).setup();
        SeriesesFragment g = library(c);
        DictTests.waitFor(() -> ids(g).equals(List.of(2L)));
        ActivityController<MyLibraryBooksLeveledActivity> lib = Robolectric.buildActivity(MyLibraryBooksLeveledActivity.class,
                new Intent().putExtra("index", 0)).setup();
        // The library activity's page 0 is expected to show bookmarks and page 1 the archive.
        SeriesesFragment bookmarks = (SeriesesFragment) BaseFragment.findFragmentByPosition(lib.get().getSupportFragmentManager(), 0);
        DictTests.waitFor(() -> bookmarks.getSeriesAdapter() != null && ids(bookmarks).equals(List.of(8L)));
        SeriesesFragment archive = (SeriesesFragment) BaseFragment.findFragmentByPosition(lib.get().getSupportFragmentManager(), 1);
        DictTests.waitFor(() -> archive.getSeriesAdapter() != null && ids(archive).equals(List.of(6L)));
        DictTests.layout(lib.get().getWindow().getDecorView());
        // Unarchiving series 6 moves it out of the archive and back into the dashboard list after
        // series 2.
        menu(archive, "IELTS Listening", R.string.unarchive_it);
        DictTests.waitFor(() -> ids(archive).isEmpty());
        DictTests.waitFor(() -> ids(g).equals(List.of(2L, 6L)));

        // clear-all empties the library after asking
        c.get().findViewById(R.id.btnClearAll).performClick();
        // Clear-all asks for confirmation before emptying the list.
        HomeTests.confirm();
        DictTests.waitFor(() -> ids(g).isEmpty());
        // Besides the empty list, the repository query with these arguments must return no series.
        assertEquals(0, TranscriptSeriesRepository.findByFlagsAndSort(5, 2, 10).size());
        c.get().finish();
    }
}
