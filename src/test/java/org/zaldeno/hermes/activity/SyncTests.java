package org.zaldeno.hermes.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.DictTests;

/** The sync area's test helper: an installed app. */
public class SyncTests {
    /** The app installed from the stand-in by the first run (GuideActivityTest covers that path). */
    public static ServerStandIn installed() throws Exception {
        ServerStandIn server = ServerStandIn.forApp();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        DictTests.waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null);
        assertTrue(!GuideActivity.isInstallNeeded());
        return server;
    }
}
