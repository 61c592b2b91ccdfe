/*
 * Changes each kind of control on the settings screen: the font-size button, buttons that open a
 * list dialog, spinners and checkboxes. It checks the preference values written and that a newly
 * built screen shows them again. Dialog picks go through choose, and spinner picks through
 * spinner, which then calls settle. settle alternates layout passes with 50 ms of main-looper
 * time. The second test fills a cache, clears it after confirming, and checks that the
 * dictionaries button starts DicListActivity.
 */
package org.zaldeno.ebookpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.HomeTests;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The screen under test; it is replaced when the screen is reopened, and the helpers always
     * read the current one.
     */
    private SettingsActivity a;

    // The screen re-selects the stored value after each pick; Robolectric's spinner reports every
    // setSelection as a pick (a device only reports changes), which would loop: use the real one.
    @Before
    public void setUp() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        // Cleared so the real-spinner setting does not carry over to other test classes in the
        // same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Opens a setting's list dialog by its button and picks the row at position. */
    private void choose(int button, int position) {
        // Opens the setting's dialog; idling lets it show before its list is read.
        a.findViewById(button).performClick();
        DictTests.idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_anything);
        // Clicks the view the adapter builds for that row, passing the position as both the index
        // and the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        DictTests.idle();
    }

    private void spinner(int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        settle();
    }

    /** Lets the screen lay out (a spinner reports its pick then) and run its short delays. */
    private void settle() {
        // Three rounds give 150 ms of looper time in all, between layout passes.
        for (int i = 0; i < 3; i++) {
            DictTests.layout(a.getWindow().getDecorView());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsAreStoredAndReadBack() throws Exception {
        a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        // Read before the tap so the check is relative: one tap on btnIncFont raises the size by
        // 2.
        int size = UserPrefs.getTextSize();
        a.findViewById(R.id.btnIncFont).performClick();
        choose(R.id.btnFont, 1);
        choose(R.id.btnTrasnlationStyle, 0);
        choose(R.id.btnPanelPosition, 0);
        choose(R.id.btnAutoPronounceAccent, 2);
        choose(R.id.btnPlayerJumpAmount, 1);
        spinner(R.id.spinnerHighlight, 1);
        spinner(R.id.spinnerStreakPolicy, 2);
        spinner(R.id.spinnerEnFaTextMasterMode, 1);
        int[] checks = {R.id.checkConfirmExit, R.id.checkAnimate, R.id.checkCopyOnSelcetion, R.id.checkFreeOrientation,
                R.id.checkNakedList, R.id.checkDirectlyOpenLastBook, R.id.checkOnlineGoogleTranslate};
        String[] keys = {"CONFIRM_EXIT", "PREFS_ANIMATE_T_PANEL", "PREFS_COPY_ON_SELECTION", "PREFS_FREE_ORIENTATION",
                "PREFS_NAKED_LIST", "PREFS_DIRECTLY_OPEN_LAST_BOOK", "PREFS_ONLINE_GOOGLE_TRNALSATE_ENABLED"};
        String[] before = new String[keys.length];
        // Each stored value is read before its checkbox is clicked once; afterwards the opposite
        // string is expected, and any value other than "true", null included, counts as false, so
        // null before expects "true".
        for (int i = 0; i < checks.length; i++) {
            before[i] = UserPrefs.getPref(keys[i]);
            ((CheckBox) a.findViewById(checks[i])).performClick();
        }

        // the values the reader, the player, the streaks and the lookups read
        assertEquals(size + 2, UserPrefs.getTextSize());
        String font = UserPrefs.getFontList()[1];
        // The current family is the font list entry at index 1 cut at its first dot, so a name
        // like X.ttf gives X.
        assertEquals(font.substring(0, font.indexOf('.')), UserPrefs.getCurrentFontFamily());
        assertEquals("TRANSLATION_PANEL_STYLE_CLASSIC_PAGER", UserPrefs.getPref("PREFS_TRANSLATION_PANEL_STYLE2"));
        // Row 0 for the panel position is stored as "3", which the reopened screen shows as
        // bottom_of_page.
        assertEquals("3", UserPrefs.getPref("PREFS_TRANSLATION_PANEL_POSTION_IN_LANDSCAPE"));
        assertEquals("2", UserPrefs.getPref("PREFS_AUTO_PRONOUNCE2"));
        // Row 1 for the jump amount reads back as 10 under p35; the reopened screen shows it again
        // as 10 seconds.
        assertEquals(10, UserPrefs.getIntPrefOr("p35", 10));
        assertEquals("1", UserPrefs.getPref("HIGHLIGHT_LEITNER_STYLE"));
        // Streak spinner position 2 is stored as the int 3 under p78.
        assertEquals(3, UserPrefs.getIntPref("p78"));
        assertTrue(UserPrefs.getBoolPrefRaw("p83"));
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], String.valueOf(!"true".equals(before[i])), UserPrefs.getPref(keys[i]));
        }

        // the screen itself shows the stored choices when opened again
        a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        // The stored "2" for auto-pronounce shows as uk_en on the button.
        assertEquals(a.getString(R.string.uk_en), text(R.id.btnAutoPronounceAccent));
        assertEquals("10 " + a.getString(R.string.second), text(R.id.btnPlayerJumpAmount));
        assertEquals(a.getString(R.string.bottom_of_page), text(R.id.btnPanelPosition));
        assertEquals(a.getString(R.string.trasnlation_panel_style_classic), text(R.id.btnTrasnlationStyle));
        assertEquals(1, ((Spinner) a.findViewById(R.id.spinnerHighlight)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) a.findViewById(R.id.spinnerStreakPolicy)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) a.findViewById(R.id.spinnerEnFaTextMasterMode)).getSelectedItemPosition());
        // Of the checkboxes, only the first one's state is checked on the reopened screen.
        assertEquals(!"true".equals(before[0]), ((CheckBox) a.findViewById(checks[0])).isChecked());
    }

    @Test
    public void clearsTheCacheAndOpensTheDictionaryList() throws Exception {
        ServerStandIn.forApp();
        // Fetching server messages makes the cache size at index 1 greater than zero before it is
        // cleared.
        SyncClient.getServerMessages(DateUtils.DAY_IN_MILLIS);
        assertTrue(SyncClient.getCacheSizes()[1] > 0);
        a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The cache button gets its listener only later, so the test polls for it before clicking.
        DictTests.waitFor(() -> a.findViewById(R.id.btnCacheUsage).hasOnClickListeners());
        a.findViewById(R.id.btnCacheUsage).performClick();
        // Answers the confirmation dialog that the cache button opens.
        HomeTests.confirm();
        DictTests.waitFor(() -> a.getString(R.string.cleared_cache).equals(ShadowToast.getTextOfLatestToast()));
        // After the confirmation, the cache size at index 1 is zero.
        assertEquals(0, SyncClient.getCacheSizes()[1]);

        a.findViewById(R.id.btnDics).performClick();
        assertEquals(DicListActivity.class.getName(), HomeTests.nextStarted().getComponent().getClassName());
    }
}
