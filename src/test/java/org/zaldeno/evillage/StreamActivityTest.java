/*
 * Exercises the stream screens under Robolectric: the all-streams grid with its category and
 * archive tabs, and one series' grid with its own archive view. Each test swipes a transcript
 * left, polls the catalog until that transcript's user flags turn even, then lays the window out
 * and checks that the cell left the grid and shows in the archive listing. setUp installs the
 * catalog before each test, so both tests start from the same transcripts.
 */
package org.zaldeno.evillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.utils.DictTests;

@RunWith(RobolectricTestRunner.class)
public class StreamActivityTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the transcripts the screens list exist in the catalog before
        // any activity is built.
        HomeTests.installCatalog();
    }

    @Test
    public void categoryTabsAndSwipeToArchive() throws Exception {
        StreamActivity a = Robolectric.buildActivity(StreamActivity.class, new Intent(RuntimeEnvironment.getApplication(), StreamActivity.class)
                .putExtra("streamFlag", 3).putExtra("archivedRequested", false)).setup().get();
        View decor = a.getWindow().getDecorView();
        View tabs = a.findViewById(R.id.booksBar);
        // "all streams" first: the stream series' transcripts, newest first
        View newest = HomeTests.waitText(decor, "News Stream, part 3");
        RecyclerView grid = a.findViewById(R.id.recycler_view);
        HomeTests.swipeLeft(grid, newest);
        // The swipe is stored in the background, so the test polls until transcript 113's flags
        // are even (lowest bit clear) rather than asserting straight away.
        DictTests.waitFor(() -> TranscriptCatalog.findById(113L).getUserFlags() % 2 == 0);
        // Lays the window out again so the removed cell is gone from the view tree before the null
        // check reads it.
        DictTests.layout(decor);
        assertNull(HomeTests.withText(decor, "News Stream, part 3"));

        // the category tab holds the others; the archive tab the swiped one
        HomeTests.tap(HomeTests.waitText(tabs, "\u0639\u0645\u0648\u0645\u06cc"));
        HomeTests.waitText(decor, "News Stream, part 2");
        // The archive tab is found by the app's own string resource, so the lookup follows the
        // current locale.
        HomeTests.tap(HomeTests.withText(tabs, a.getString(R.string.archive)));
        HomeTests.waitText(decor, "News Stream, part 3");
        assertNull(HomeTests.withText(decor, "News Stream, part 2"));
    }

    @Test
    public void seriesGridSwipesToItsArchive() throws Exception {
        // as a stream series' cell opens it (AppUtils.openSeriesActivity)
        Intent open = new Intent(RuntimeEnvironment.getApplication(), StreamSeriesTranscriptsActivity.class)
                .putExtra("transcriptSeries", TranscriptSeriesRepository.findById(5L));
        StreamSeriesTranscriptsActivity a = Robolectric.buildActivity(StreamSeriesTranscriptsActivity.class, open).setup().get();
        View decor = a.getWindow().getDecorView();
        HomeTests.waitText(decor, "News Stream, part 3");
        // The swiped cell is awaited by its text first, since the grid fills asynchronously after
        // setup.
        HomeTests.swipeLeft(a.findViewById(R.id.recycler_view), HomeTests.waitText(decor, "News Stream, part 1"));
        DictTests.waitFor(() -> TranscriptCatalog.findById(111L).getUserFlags() % 2 == 0);
        DictTests.layout(decor);
        assertNull(HomeTests.withText(decor, "News Stream, part 1"));

        a.findViewById(R.id.btnArchiveds).performClick();
        // Robolectric records the started activity without launching it, so the test builds the
        // archive screen itself from the recorded intent, which must carry archivedRequested true.
        Intent archive = HomeTests.nextStarted();
        assertEquals(true, archive.getBooleanExtra("archivedRequested", false));
        StreamSeriesTranscriptsActivity b = Robolectric.buildActivity(StreamSeriesTranscriptsActivity.class, archive).setup().get();
        HomeTests.waitText(b.getWindow().getDecorView(), "News Stream, part 1");
        // Only the swiped chapter belongs in the archive, so part 2 must be absent there.
        assertNull(HomeTests.withText(b.getWindow().getDecorView(), "News Stream, part 2"));
    }
}
