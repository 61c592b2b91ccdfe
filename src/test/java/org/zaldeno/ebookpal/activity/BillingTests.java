package org.zaldeno.ebookpal.activity;

import static org.zaldeno.utils.DictTests.idle;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.stubs.server.ServerStandIn;

import stubs.billing.StoreBillingService;

/**
 * Helpers of the purchase tests: the app pointed at the server stand-in with its config loaded and
 * the store's billing stand-in bound (nothing bought), layout, shown texts, dialogs.
 */
public class BillingTests {
    public static ServerStandIn server;

    public static StoreBillingService setUpStore() throws Exception {
        server = ServerStandIn.forApp();
        SyncClient.ConfigHolder.refreshConfig(true, false);
        return StoreBillingService.install(RuntimeEnvironment.getApplication());
    }


    /** Measures and lays out a view so that pagers make their pages. */
    public static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
        idle();
    }

    /** Every shown text under a view, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v != null && v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) {
                out.add(((TextView) v).getText().toString());
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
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
