/*
 * Runs GuideActivity as DashboardActivityClassic starts it for an app that still needs its
 * install, against ServerStandIn. A successful install fetches the install package, fills series,
 * transcripts and grammars from the server's JSON files, and returns to the dashboard. A failing
 * server shows a toast and a retry button. A minimum version above the app's shows an update
 * dialog that sends the user to the store. GuideActivity.isInstallNeeded reports whether the
 * install has completed.
 */
package org.zaldeno.hermes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.evillage.DashboardActivityClassic;
import org.zaldeno.evillage.R;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh ServerStandIn, whose failing flag and config the tests change.
        server = ServerStandIn.forApp();
    }

    /** The Guide the Dashboard sends a not yet installed app to. */
    private GuideActivity startFromDashboard() {
        DashboardActivityClassic dashboard = Robolectric.buildActivity(DashboardActivityClassic.class).setup().get();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        // The dashboard finishes itself after starting the guide, and the guide is built from that
        // same intent.
        assertTrue(dashboard.isFinishing());
        return Robolectric.buildActivity(GuideActivity.class, next).setup().get();
    }

    @Test
    public void firstRunInstallFillsCatalogAndReturnsToDashboard() throws Exception {
        int before = server.store.requests.size();
        GuideActivity guide = startFromDashboard();
        // The install runs asynchronously, and the next started activity appearing marks its end.
        DictTests.waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null);

        assertEquals(DashboardActivityClassic.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
        assertTrue(!GuideActivity.isInstallNeeded());
        // Only requests made after the baseline are searched, so the install package request must
        // come from this run.
        assertTrue(server.store.requests.subList(before, server.store.requests.size()).contains("/eVillage/efacade.php getInstallPackage"));
        // Every id in the server's series, transcripts and grammars files must then be found in
        // the local stores.
        for (JsonElement s : server.store.array("serieses.json")) {
            assertNotNull(TranscriptSeriesRepository.findById(s.getAsJsonObject().get("id").getAsLong()));
        }
        for (JsonElement t : server.store.array("transcripts.json")) {
            assertNotNull(TranscriptCatalog.findById(t.getAsJsonObject().get("id").getAsLong()));
        }
        for (JsonElement g : server.store.array("grammars.json")) {
            assertNotNull(GrammarDao.findById(g.getAsJsonObject().get("id").getAsLong()));
        }
    }

    @Test
    public void failingServerShowsRetryAndRetrySucceeds() throws Exception {
        server.setFailing(true);
        GuideActivity guide = startFromDashboard();
        View retry = guide.findViewById(R.id.btnRetry);
        DictTests.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(guide.getString(R.string.error_connecting), ShadowToast.getTextOfLatestToast());
        assertTrue(GuideActivity.isInstallNeeded());

        server.setFailing(false);
        retry.performClick();
        DictTests.waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null);
        assertEquals(DashboardActivityClassic.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!GuideActivity.isInstallNeeded());
    }

    @Test
    public void tooOldAppIsSentToTheStore() throws Exception {
        // Integer.MAX_VALUE exceeds any version code, so this config blocks the app.
        server.store.object("config.json").addProperty("minNonBlockedVersion", Integer.MAX_VALUE);
        GuideActivity guide;
        try {
            guide = startFromDashboard();
            DictTests.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        } finally {
            // The finally block puts the minimum version back to 1 even if the wait fails, because
            // the store's config object is changed in place.
            server.store.object("config.json").addProperty("minNonBlockedVersion", 1);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(guide.getString(R.string.update_required), ((TextView) dialog.findViewById(R.id.dialogpal_message)).getText().toString());
        assertEquals(View.GONE, guide.findViewById(R.id.btnRetry).getVisibility());
        // button1 is the dialog's positive button; clicking it opens this package's market URI and
        // finishes the guide.
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals("market://details?id=" + guide.getPackageName(), shadowOf(guide).getNextStartedActivity().getDataString());
        assertTrue(guide.isFinishing());
        assertTrue(GuideActivity.isInstallNeeded());
    }
}
