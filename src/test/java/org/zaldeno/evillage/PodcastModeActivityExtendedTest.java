/*
 * Robolectric tests of the extended podcast player. Playing a chapter of series 4 must bring up
 * its subtitles in the slide-up panel. A series id missing from the catalog must make the screen
 * show the item-deleted toast and finish during setup. setUp syncs the catalog, and tearDown stops
 * the player.
 */
package org.zaldeno.evillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zaldeno.evillage.ReaderTests.*;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.talroro.play.PlaybackService;
import org.zaldeno.evillage.comp.MySlideupPanel;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;

@RunWith(RobolectricTestRunner.class)
public class PodcastModeActivityExtendedTest {
    @Before
    public void setUp() throws Exception {
        syncCatalog();
    }

    @After
    public void tearDown() {
        stopPlayer();
    }

    /** A podcast's text is its subtitles, shown in the panel that slides up over the playing chapter. */
    @Test
    public void playingPodcastChapterShowsSubtitlesPanel() throws Exception {
        TranscriptSeries s = series(4);
        Transcript free = chapters(s).get(0);
        // opened as the player's notification opens it
        Intent open = intent(PodcastModeActivityExtended.class, s, free).putExtra("hierarchyPrefix", free.getHierarchy());
        PodcastModeActivityExtended e = Robolectric.buildActivity(PodcastModeActivityExtended.class, open).setup().get();
        RecyclerView list = e.findViewById(R.id.recycler_view);
        waitFor(() -> rows(list).size() > 0);
        // The first tap downloads the audio, and the wait then checks that the row is present and
        // the playlist holds one item. The second tap plays it.
        rowOf(list, free.getTitle()).performClick();
        waitFor(() -> rowOf(list, free.getTitle()) != null && org.talroro.play.PlayListService.getInstance().getSize() == 1);
        rowOf(list, free.getTitle()).performClick();
        waitFor(PlaybackService::isPlaying);
        // the playing chapter's sentences, in the panel slid up over the list
        View subs = e.findViewById(R.id.placeholderFragmentSubs);
        // The panel must reach the collapsed state, and the subtitle fragment's list must exist
        // and contain a sentence. These arrive separately, so all three are polled together.
        waitFor(() -> e.slideupPanel.getState() == MySlideupPanel.PanelState.collapsed && subs.findViewById(R.id.recycler_view_sub_fragment) != null
                && rows(subs.findViewById(R.id.recycler_view_sub_fragment)).contains("Where are you going?"));
        assertTrue(subs.isShown());
        assertTrue(rows(subs.findViewById(R.id.recycler_view_sub_fragment)).containsAll(Arrays.asList("I am fine, thank you.", "I am going to the library.", "The weather is nice this morning.")));
    }

    /** A series deleted since the screen was asked for: its notice shows and the screen closes. */
    @Test
    public void deletedSeriesShowsItsNoticeAndCloses() {
        TranscriptSeries gone = new TranscriptSeries();
        // An id assumed to be absent from the synced catalog, so the screen cannot find the
        // series.
        gone.setId(999999L);
        PodcastModeActivityExtended e = Robolectric.buildActivity(PodcastModeActivityExtended.class, intent(PodcastModeActivityExtended.class, gone, null)).setup().get();
        // The screen finishes during setup itself, without any further interaction.
        assertTrue(e.isFinishing());
        assertEquals(e.getString(R.string.item_deleted), ShadowToast.getTextOfLatestToast());
    }
}
