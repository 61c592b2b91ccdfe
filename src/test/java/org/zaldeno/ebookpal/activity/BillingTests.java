package org.zaldeno.ebookpal.activity;

import static org.zaldeno.utils.DictTests.idle;

import android.app.Dialog;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.stubs.server.ServerStandIn;

import stubs.billing.StoreBillingService;

/**
 * Helpers of the purchase tests: the app pointed at the server stand-in with its config loaded and
 * the store's billing stand-in bound (nothing bought), dialogs.
 */
public class BillingTests {
    public static ServerStandIn server;

    public static StoreBillingService setUpStore() throws Exception {
        server = ServerStandIn.forApp();
        SyncClient.ConfigHolder.refreshConfig(true, false);
        return StoreBillingService.install(RuntimeEnvironment.getApplication());
    }

    /** The message of the app dialog on screen, or null. */
    public static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.dialogpal_message)).getText().toString() : null;
    }

    /** Presses the dialog's button (android.R.id.button1 positive, button2 negative). */
    public static void pressDialog(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }
}
