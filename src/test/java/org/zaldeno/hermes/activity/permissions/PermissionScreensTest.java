/*
 * Robolectric checks of the permission screens. askAndAnswer builds a screen, presses its request
 * button, and checks that exactly one permission was asked for. It then answers that request by
 * hand, either granting or denying it. The camera and microphone screens finish once granted. The
 * notification screen stays open on denial and leads to the app-details settings page. A fresh
 * notification screen finishes during setup once the permission is held.
 */
package org.zaldeno.hermes.activity.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.zaldeno.evillage.DashboardActivityClassic;
import org.zaldeno.evillage.HomeTests;
import org.zaldeno.evillage.R;

@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {
    /** Presses the screen's button, checks what it asked for, answers and returns the screen. */
    private static Activity askAndAnswer(Class<? extends Activity> screen, String permission, boolean grant) {
        // The screen must still be open after setup, which means it has not been granted anything
        // yet.
        Activity a = Robolectric.buildActivity(screen).setup().get();
        assertFalse(a.isFinishing());
        a.findViewById(R.id.btnRequestPermissions).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The request must hold this one permission and nothing else.
        assertArrayEquals(new String[]{permission}, asked.requestedPermissions);
        if (grant) {
            // The grant is recorded in the shadow application before the result callback, so any
            // permission check the screen makes inside the callback already sees it granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        // The result is delivered explicitly with the request's own code, because Robolectric does
        // not answer a permission request by itself.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return a;
    }

    @Test
    public void screensAskAndCloseOnceGranted() throws Exception {
        // the general screen has nothing to ask in this version: it goes straight on to the dashboard
        Activity general = Robolectric.buildActivity(PermissionRequestActivity.class).setup().get();
        assertTrue(general.isFinishing());
        assertEquals(DashboardActivityClassic.class.getName(), HomeTests.nextStarted().getComponent().getClassName());

        assertTrue(askAndAnswer(CameraPermissionRequestActivity.class, Manifest.permission.CAMERA, true).isFinishing());
        assertTrue(askAndAnswer(MicPermissionRequestActivity.class, Manifest.permission.RECORD_AUDIO, true).isFinishing());

        // a denial the system will not ask again offers the app's settings page
        Activity notif = askAndAnswer(NotifPostingPermissionRequestActivity.class, Manifest.permission.POST_NOTIFICATIONS, false);
        assertFalse(notif.isFinishing());
        // The prompt shown after a denial is accepted through HomeTests.confirm, and accepting it
        // must start the app-details settings intent.
        HomeTests.confirm();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, HomeTests.nextStarted().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission already granted, a new screen finishes during setup without asking
        // for anything.
        assertTrue(Robolectric.buildActivity(NotifPostingPermissionRequestActivity.class).setup().get().isFinishing());
    }
}
