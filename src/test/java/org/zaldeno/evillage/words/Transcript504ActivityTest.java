/*
 * Drives Transcript504Activity under Robolectric and reads the pager's current page as trimmed
 * text lines. One test pages through two word pages and a story page of the first chapter. It then
 * pages past the end and checks that the activity moves to the next chapter. The other test taps a
 * sample word, keeps it from the translation panel, and follows the words button into
 * TranscriptWordsFragmentActivity, where the kept word and the chapter's vocabulary must be
 * listed.
 */
package org.zaldeno.evillage.words;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldeno.evillage.ReaderTests.*;
import static org.zaldeno.utils.DictTests.layout;
import static org.zaldeno.utils.DictTests.texts;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zaldeno.ebookpal.activity.TranscriptWordsFragmentActivity;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;

@RunWith(RobolectricTestRunner.class)
public class Transcript504ActivityTest {
    @Before
    public void setUp() throws Exception {
        // Each test reads series and chapters from the catalog, so the catalog is synced before
        // every test.
        syncCatalog();
    }

    /** The texts of the pager's current page. */
    static List<String> page(Transcript504Activity a) {
        ViewPager pager = a.findViewById(R.id.viewPager);
        // The fragment manager can also hold fragments for neighbouring pages, so the shown one is
        // picked by matching its pager position to the current item and by requiring that its view
        // exists.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof RuntimeWordFragment && BaseFragment.getPagerPosition((BaseFragment) f) == pager.getCurrentItem() && f.getView() != null) {
                // The page is laid out before its text is read, and each line is trimmed so that
                // the assertions compare bare strings.
                layout(f.getView());
                return texts(f.getView()).lines().map(String::trim).collect(Collectors.toList());
            }
        }
        // An empty list means no page is ready yet, which the waitFor conditions use to keep
        // polling.
        return java.util.Collections.emptyList();
    }

    @Test
    public void pagesThroughWordsAndStoryIntoNextChapter() throws Exception {
        TranscriptSeries s = series(3);
        List<Transcript> chapters = chapters(s);
        Transcript504Activity a = Robolectric.buildActivity(Transcript504Activity.class, intent(Transcript504Activity.class, s, chapters.get(0))).setup().get();
        ViewPager pager = a.findViewById(R.id.viewPager);
        // Setup returns before the pager is filled, so the test polls until an adapter exists and
        // the current page shows text.
        waitFor(() -> pager.getAdapter() != null && !page(a).isEmpty());
        // a word page: the word, its meaning, number, synonyms, pronunciations and samples
        assertEquals(Arrays.asList("happy", "خوشحال", "1", "glad, cheerful", "US: /ˈhæpi/", "UK: /ˈhæpi/", "1", "She was happy to see her friend.", "او از دیدن دوستش خوشحال بود."), page(a));
        pager.setCurrentItem(1);
        idle();
        // Only the headword, the first line of the second word page, is checked here.
        assertEquals("water", page(a).get(0));
        // the story page
        pager.setCurrentItem(2);
        idle();
        assertEquals(Arrays.asList("A Day at the Lake", "The children were happy at the lake.", "بچه‌ها کنار دریاچه خوشحال بودند.", "The water was cold and clear.", "آب سرد و زلال بود."), page(a));
        // paging past the last page opens the next chapter's first word
        pager.setCurrentItem(3);
        // Paging past the last page loads the next chapter into the pager, so the wait needs a
        // non-empty adapter and the new first word before the current transcript is checked.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0 && page(a).contains("house"));
        assertEquals(chapters.get(1).getId(), a.getCurrentTranscript().getId());
    }

    @Test
    public void keptWordAndServerWordsShowInWordsList() throws Exception {
        TranscriptSeries s = series(3);
        List<Transcript> chapters = chapters(s);
        Transcript504Activity a = Robolectric.buildActivity(Transcript504Activity.class, intent(Transcript504Activity.class, s, chapters.get(0))).setup().get();
        ViewPager pager = a.findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter() != null && !page(a).isEmpty());
        pager.setCurrentItem(1);
        idle();
        // tap a word of the sample, keep it from the translation panel
        View window = a.getWindow().getDecorView();
        // The sample appears only after layout, so the window is laid out on each poll; tapWord
        // then taps the word "Water" inside that sample.
        waitFor(() -> { layout(window); return findText(window, "Water is good") != null; });
        tapWord(findText(window, "Water is good"), "Water");
        // The wait requires the keep button to be shown, not just present, along with the
        // translation text.
        waitFor(() -> { layout(window); return findText(window, "آب") != null && a.findViewById(R.id.btnKeepInBookHistory) != null && a.findViewById(R.id.btnKeepInBookHistory).isShown(); });
        a.findViewById(R.id.btnKeepInBookHistory).performClick();
        idle();
        a.findViewById(R.id.btnWords).performClick();
        // The words button only starts an activity, so its recorded intent is used to build a real
        // TranscriptWordsFragmentActivity.
        Intent words = shadowOf(a).getNextStartedActivity();
        TranscriptWordsFragmentActivity w = Robolectric.buildActivity(TranscriptWordsFragmentActivity.class, words).setup().get();
        // "my words" holds the kept word, "server words" the chapter's vocabulary
        View pages = w.findViewById(R.id.pager);
        // The five lines are the one kept word, followed by the two vocabulary words, each with
        // its meaning.
        waitFor(() -> { layout(pages); return texts(pages).lines().count() == 5; });
        assertEquals("water\nhappy\nخوشحال\nwater\nآب\n", texts(pages));
    }
}
