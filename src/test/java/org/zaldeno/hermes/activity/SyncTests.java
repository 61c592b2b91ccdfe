package org.zaldeno.hermes.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.zaldeno.stubs.server.ServerStandIn;

/** The sync area's test helpers: waiting for the app's threads, an installed app. */
public class SyncTests {
    /** Idles the main looper until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The app installed from the stand-in by the first run (GuideActivityTest covers that path). */
    public static ServerStandIn installed() throws Exception {
        ServerStandIn server = ServerStandIn.forApp();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null);
        assertTrue(!GuideActivity.isInstallNeeded());
        return server;
    }
}
