/*
 * Robolectric test that opens series 9's tree screen, expands a top level, and follows a leaf into
 * the extended podcast player. It then checks that the player lists that part's lessons, downloads
 * one on the first tap and plays it on the second. setUp syncs the catalog through ReaderTests,
 * and tearDown stops the player the test started.
 */
package org.zaldeno.evillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.evillage.ReaderTests.*;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.talroro.play.PlayListService;
import org.talroro.play.PlaybackService;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;

@RunWith(RobolectricTestRunner.class)
public class HogeExpandableActivityTest {
    @Before
    public void setUp() throws Exception {
        syncCatalog();
    }

    @After
    public void tearDown() {
        stopPlayer();
    }

    @Test
    public void treeFromHierarchyOpensLeafInExtendedPlayer() throws Exception {
        TranscriptSeries s = series(9);
        List<Transcript> chapters = chapters(s);
        HogeExpandableActivity h = Robolectric.buildActivity(HogeExpandableActivity.class, intent(HogeExpandableActivity.class, s, null)).setup().get();
        RecyclerView tree = h.findViewById(R.id.recycler_view);
        // the header, then the top level of "Level 1|Unit 1", "Level 1|Unit 1", "Level 2|Unit 1"
        waitFor(() -> rows(tree).contains("Level 1"));
        // rows returns the visible row texts in order: two header texts, then the collapsed top
        // levels. Two chapters under "Level 1" still produce a single "Level 1" row.
        assertEquals(Arrays.asList("Everyday English Course", "2 lessons", "Level 1", "Level 2"), rows(tree));
        // Clicking a top level expands it in place, inserting its child row right after it.
        rowOf(tree, "Level 1").performClick();
        waitFor(() -> rows(tree).contains("1. Unit 1"));
        assertEquals(Arrays.asList("Everyday English Course", "2 lessons", "Level 1", "1. Unit 1", "Level 2"), rows(tree));

        // a leaf opens the extended player on that part of the series
        rowOf(tree, "1. Unit 1").performClick();
        Intent open = shadowOf(h).getNextStartedActivity();
        // The leaf passes its hierarchy path, joined with "|", as "hierarchyPrefix", and the
        // player below is built from that exact intent.
        assertEquals("Level 1|Unit 1", open.getStringExtra("hierarchyPrefix"));
        PodcastModeActivityExtended e = Robolectric.buildActivity(PodcastModeActivityExtended.class, open).setup().get();
        RecyclerView list = e.findViewById(R.id.recycler_view);
        waitFor(() -> rows(list).size() > 0);
        // Each lesson contributes three texts in order: its numbered title, its subtitle and its
        // file size.
        assertEquals(Arrays.asList("1. Greetings", "Lesson 1", "4KB", "2. Introductions", "Lesson 2", "4KB"), rows(list));
        // a lesson is downloaded on the first tap and played on the next
        rowOf(list, "1. Greetings").performClick();
        // The first tap is done once the playlist holds one item, and only then does the second
        // tap start playback.
        waitFor(() -> PlayListService.getInstance().getSize() == 1);
        rowOf(list, "1. Greetings").performClick();
        waitFor(PlaybackService::isPlaying);
        assertTrue(PlayListService.getInstance().isListMode());
        // The playing item must be the series' first chapter, compared by id.
        assertEquals(chapters.get(0).getId(), ((Transcript) PlayListService.getInstance().getCurrentItem().data).getId());
    }
}
