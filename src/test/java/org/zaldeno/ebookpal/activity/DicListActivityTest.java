package org.zaldeno.ebookpal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.stubs.dict.DictionaryFiles;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;
import org.zaldeno.utils.FileStorage;

@RunWith(RobolectricTestRunner.class)
public class DicListActivityTest {
    @Before
    public void setUp() throws Exception {
        ServerStandIn.forApp();
    }

    /** The grid's row shows its dictionary as installed (the list refreshes once the install is done). */
    private static boolean installed(DicListActivity a, GridView grid, int row) {
        // Rows exist as children only after a layout pass, and a finished install redraws them, so
        // each check lays out before calling getChildAt.
        DictTests.layout(grid);
        return a.getString(R.string.is_installed).equals(((TextView) grid.getChildAt(row).findViewById(R.id.author)).getText().toString());
    }

    @Test
    public void downloadsInstallsEnablesAndOrders() throws Exception {
        ActivityController<DicListActivity> c = Robolectric.buildActivity(DicListActivity.class).setup();
        DicListActivity a = c.get();
        GridView grid = a.getGridView();
        DictTests.layout(grid);
        // The screen starts with exactly two rows, and the first row's author line offers the
        // download.
        assertEquals(2, grid.getCount());
        assertEquals(a.getString(R.string.click_download), ((TextView) grid.getChildAt(0).findViewById(R.id.author)).getText().toString());

        // the first row (the Persian dictionary) is not installed: tapping offers the download
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Lets the main looper run so the download question's dialog exists before it is read.
        DictTests.idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        // button1 is the dialog's positive button, which starts the download.
        ask.findViewById(android.R.id.button1).performClick();
        // Polls for both the directory on disk and the redrawn row, since the download and the
        // list refresh each finish asynchronously.
        DictTests.waitFor(() -> FileStorage.getKfaDir().exists() && installed(a, grid, 0));
        assertEquals(DictionaryFiles.KFA_SIZE, FileStorage.getKfaDir().length());

        // enable / disable is stored under the dictionary's key
        CheckBox enable = grid.getChildAt(0).findViewById(R.id.checkActivateDic);
        // Flipping the current state keeps the test free of any default; the pref holds the string
        // form of the new state, "true" or "false".
        enable.setChecked(!enable.isChecked());
        assertEquals(String.valueOf(enable.isChecked()), UserPrefs.getPref("PREFS_ACTIVATE_GOOGLE_DIC"));
        // Switched off again so that App.DictionaryPrefs reports the Google dictionary as
        // disabled.
        enable.setChecked(false);
        assertFalse(App.DictionaryPrefs.isGoogleDicEnabled());

        // install Oxford too, then move it up: the priorities follow the new order
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        DictTests.idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The second download gets a longer limit of 20000 ms.
        DictTests.waitFor(() -> FileStorage.getOxfordDir().exists() && installed(a, grid, 1), 20000);
        // The row's name is captured before the move, so the check below compares the same row
        // after it moves.
        String second = ((TextView) grid.getChildAt(1).findViewById(R.id.name)).getText().toString();
        grid.getChildAt(1).findViewById(R.id.btnMoveUp).performClick();
        DictTests.layout(grid);
        assertEquals(second, ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // After the move, the priority stored for Oxford must be the larger number.
        assertTrue(Integer.parseInt(UserPrefs.getPref("PREFS_PRIORITY_OXFORD_DIC")) > Integer.parseInt(UserPrefs.getPref("PREFS_PRIORITY_GOOGLE_DIC")));
    }

    @Test
    public void failedDownloadIsReportedAndBackNeedsAnActiveDictionary() throws Exception {
        ServerStandIn.forApp().setFailing(true);
        ActivityController<DicListActivity> c = Robolectric.buildActivity(DicListActivity.class).setup();
        DicListActivity a = c.get();
        GridView grid = a.getGridView();
        DictTests.layout(grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        DictTests.idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The failure text only shows once the background download gives up, so the test polls up
        // to 10000 ms.
        DictTests.waitFor(() -> a.getString(R.string.failed_download_dic).equals(message()), 10000);
        // A failed download leaves no dictionary directory behind.
        assertFalse(FileStorage.getKfaDir().exists());

        // nothing installed and the light dictionary switched off: back is refused with a message
        UserPrefs.setPref("PREFS_ACTIVATE_GOOGLE_DIC", "false");
        UserPrefs.setPref("PREFS_ACTIVATE_OXFORD_LIGHT_DIC", "false");
        a.onBackPressed();
        DictTests.idle();
        assertEquals(a.getString(R.string.no_active_dic_selected), message());
        // The refusal keeps the screen open; only the positive button on the message dialog
        // finishes it.
        assertFalse(a.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * Returns null when there is no dialog yet or it has no dialogpal_message view, so waitFor
     * conditions can poll it without throwing.
     */
    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView m = d == null ? null : d.findViewById(R.id.dialogpal_message);
        return m == null ? null : m.getText().toString();
    }
}
