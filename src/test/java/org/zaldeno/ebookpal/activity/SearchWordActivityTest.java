/*
 * Installs the kfa and oxford test dictionaries, enables Oxford and its samples, and drives the
 * search screen. Typing a prefix fills the list in the background, and tapping the first hit
 * records a start of the word view. That view is built from the recorded intent to check the entry
 * text it shows.
 */
package org.zaldeno.ebookpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zaldeno.ebookpal.dal.model.HasWord;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.DictTests;

@RunWith(RobolectricTestRunner.class)
public class SearchWordActivityTest {

    @Test
    public void findsAsYouTypeAndShowsTheEntry() throws Exception {
        DictTests.installDic("kfa");
        DictTests.installDic("oxford");
        // Oxford and its samples are switched on so the definition and sample checks below can
        // pass.
        UserPrefs.setPref("PREFS_ACTIVATE_OXFORD_DIC", "true");
        UserPrefs.setPref("PREFS_OXFORD_SAMPLES", "true");
        SearchWordActivity a = Robolectric.buildActivity(SearchWordActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.editSearch)).setText("ru");
        ListView list = a.findViewById(R.id.grid);
        // The list fills asynchronously; the wait also requires the first word to start with ru,
        // so a list that doesn't yet match the typed text is not accepted.
        DictTests.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && ((HasWord) list.getAdapter().getItem(0)).getWord().startsWith("ru"), 5000);
        DictTests.layout(list);
        // run must sort first among the ru words.
        assertEquals("run", ((HasWord) list.getItemAtPosition(0)).getWord());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Robolectric records the intent rather than starting the activity, so the next step
        // builds WordViewActivity from it.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WordViewActivity.class.getName(), next.getComponent().getClassName());

        WordViewActivity w = Robolectric.buildActivity(WordViewActivity.class, next).setup().get();
        // The entry loads in the background; the texts are read only once the centre progress view
        // is GONE.
        DictTests.waitFor(() -> w.findViewById(R.id.progress_center).getVisibility() == View.GONE, 5000);
        String shown = DictTests.texts(w.findViewById(R.id.linPlaceHolder));
        // The shown text must hold the kfa entry, the Oxford definition and sample, the past form
        // and the phonetic spelling.
        assertTrue(shown, shown.contains("دویدن"));
        assertTrue(shown, shown.contains("to move using your legs"));
        assertTrue(shown, shown.contains("Can you run as fast as Mike?"));
        assertTrue(shown, shown.contains("ran"));
        assertTrue(shown, shown.contains("/rʌn/"));
    }
}
