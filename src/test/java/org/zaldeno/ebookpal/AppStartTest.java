/*
 * Checks what the application stores on its first start and on a later start taken as an upgrade.
 * The first start has already run when the test begins. The test then rewrites two prefs, creates
 * a second App on the same base context and calls its onCreate. Finally it compares prefs, night
 * mode and the ServerStandIn's update_install counter.
 */
package org.zaldeno.ebookpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.stubs.server.ServerStandIn;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.FileStorage;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The first start (Robolectric's), then a start after an upgrade with dark mode stored. */
    @Test
    public void startStoresInstallAndUpgradeAppliesStoredNightMode() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String installId = UserPrefs.getPref("PREFS_INID");
        assertNotNull(installId);
        String version = String.valueOf(AppUtils.getAppVersionCode());
        assertEquals(version, UserPrefs.getPref("PREFS_LATEST_VERSION_INSTALLED"));
        assertNotNull(UserPrefs.getLongPref("PREFS_FIRST_LAUNCH_TIME_STAMP"));
        // p95 is true after the first start and false after the upgrade start below.
        assertEquals("true", UserPrefs.getPref("p95"));
        for (String dir : new String[]{FileStorage.getAudioDir(), FileStorage.getJsonDir(), FileStorage.getThumbsDir(app)}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());

        ServerStandIn server = ServerStandIn.forApp();
        int upgrades = server.store.counters.getOrDefault("update_install", 0);
        // A stored version different from the current one makes the next start an upgrade, which
        // writes the current version back.
        UserPrefs.setPref("PREFS_LATEST_VERSION_INSTALLED", "4000");
        UserPrefs.setPref("p100", String.valueOf(AppCompatDelegate.MODE_NIGHT_YES));
        App restarted = new App();
        // attachBaseContext is protected, so it is called by reflection; the running app's base
        // context gives the new App the same prefs and files.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
                ClassParameter.from(Context.class, ((ContextWrapper) app).getBaseContext()));
        restarted.onCreate();

        assertEquals(installId, AppUtils.getInstallId());
        assertEquals(version, UserPrefs.getPref("PREFS_LATEST_VERSION_INSTALLED"));
        assertEquals("false", UserPrefs.getPref("p95"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(UserPrefs.isNightModeActive());
        // The upgrade report reaches the server later, so up to 200 rounds of idling and 50 ms
        // sleeps, about 10 s, wait for the counter to move.
        for (int i = 0; i < 200 && server.store.counters.getOrDefault("update_install", 0) == upgrades; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(upgrades + 1, (int) server.store.counters.getOrDefault("update_install", 0));
    }
}
