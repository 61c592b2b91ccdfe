package org.zaldeno.ebookpal.activity;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.DashboardActivityClassic;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.activity.SyncTests;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;

@RunWith(RobolectricTestRunner.class)
public class ConfigRefreshTest {
    /**
     * The waits and the dialog check compare against this exact text, so it must match what is
     * added to config.json.
     */
    private static final String MSG = "Support by e-mail only this week";

    /** About, opened on its contact tab (AboutOptionsFragment with the report button). */
    private static AboutFragmentActivity about() {
        return Robolectric.buildActivity(AboutFragmentActivity.class).setup().get();
    }

    @Test
    public void dashboardRefreshesStaleConfigAndAboutReadsIt() throws Exception {
        ServerStandIn server = SyncTests.installed();
        AboutFragmentActivity before = about();
        // Baseline before the message exists: the button is fully opaque, within a tolerance of
        // 0.01.
        assertEquals(1f, before.findViewById(R.id.btnReportIssue).getAlpha(), 0.01f);
        before.finish();

        server.store.object("config.json").addProperty("disableDirectSupportMsg", MSG);
        DashboardActivityClassic dashboard = null;
        try {
            // Seven hours since the last refresh: the Dashboard's start refreshes the config.
            UserPrefs.setLongPref("PREFS_LATEST_CONFIG_SUCCESS_STAMP", System.currentTimeMillis() - 7 * 3600 * 1000L);
            // Both the success and the attempt stamps are set back, so neither one counts as
            // recent; seven hours is 7 * 3600 * 1000 = 25,200,000 ms.
            UserPrefs.setLongPref("PREFS_LATEST_CONFIG_ATTEMP_STAMP", System.currentTimeMillis() - 7 * 3600 * 1000L);
            dashboard = Robolectric.buildActivity(DashboardActivityClassic.class).setup().get();
            // Starting the dashboard doesn't finish the refresh, so waitFor polls until the
            // in-memory config holds MSG.
            DictTests.waitFor(() -> MSG.equals(SyncClient.ConfigHolder.getConfig().getDisableDirectSupportMsg()));

            AboutFragmentActivity after = about();
            // Built after the refresh, this About screen reads the new config and dims the button.
            assertEquals(0.45f, after.findViewById(R.id.btnReportIssue).getAlpha(), 0.01f);
            after.findViewById(R.id.btnReportIssue).performClick();
            // The dialog may come up after performClick returns, so the test polls for one that is
            // showing before reading it.
            DictTests.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(MSG, ((TextView) dialog.findViewById(R.id.dialogpal_message)).getText().toString());
        } finally {
            // Runs even when an assertion fails, so the server's config loses the property before
            // other tests run.
            server.store.object("config.json").remove("disableDirectSupportMsg");
            if (dashboard != null) {
                dashboard.finish();
            }
            SyncClient.ConfigHolder.refreshConfig(true, false); // the JVM's later tests share the config in memory
        }
    }
}
