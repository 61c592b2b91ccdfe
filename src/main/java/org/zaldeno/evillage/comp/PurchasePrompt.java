/*
 * Shows or hides an activity's purchase banner for a transcript series, with all view work posted
 * to the UI thread. When showing, the button label depends on pending purchase credit. The button
 * click opens InAppActivity.start2 with 1334 and the series. The root then fades in or out.
 */
package org.zaldeno.evillage.comp;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.AppUtils;

public class PurchasePrompt {
    public static void showPurchasePrompt(final Activity activity, final TranscriptSeries series, final boolean show){
        // Finishing activities are skipped, so no views are touched and no listeners are set on a
        // screen that is closing.
        if(activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View root = activity.findViewById(R.id.linPurchasePrompt);
                    // When hiding, the button keeps its label and listener, and only the fade
                    // below runs.
                    if (show) {
                        Button btnStartFlow = (Button) activity.findViewById(R.id.btnStartPurchaseFlow);
                        if (AppUtils.hasPendingPurchaseCredit()) {
                            btnStartFlow.setText(R.string.purchase_off_price_now);
                        } else {
                            btnStartFlow.setText(R.string.purchase);
                        }
                        // Each show replaces the earlier listener, so a click always passes the
                        // series from the latest call.
                        btnStartFlow.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                InAppActivity.start2(activity, 1334, series);
                            }

                        });
                    }
                    // Runs in both cases, and show picks fade-in or fade-out of linPurchasePrompt.
                    AppUtils.fadeInOrOut(activity, root, show);
                }
            });
        }
    }
}
