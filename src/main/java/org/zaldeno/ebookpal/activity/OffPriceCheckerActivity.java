/*
 * Refreshes the remote config behind a cancellable wait dialog, then decides whether a discount
 * the user was told about still applies and leads to the purchase screen through
 * InAppActivity.start2. A warning comes first when the discount looks gone or the config is stale.
 * The optional "offPriceShouldBe" extra narrows the check to one price; without it, pending
 * purchase credit alone is enough. Cancelling the wait dialog or a warning just finishes the
 * activity.
 */
package org.zaldeno.ebookpal.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SonConfig;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class OffPriceCheckerActivity extends BaseActivity {

    /**
     * -1 means no specific price was requested, which makes checkOffPrice skip the price test.
     */
    private int shouldBePrice=-1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.off_price_checker_activity);

        if(getIntent().hasExtra("offPriceShouldBe")){
             shouldBePrice = getIntent().getIntExtra("offPriceShouldBe",-1);
        }

        DialogHelper.showProgressDialog(this, null, getString(R.string.please_wait), false, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }, null);

        // The config refresh blocks, so it runs on its own thread; if the user cancelled the wait
        // dialog meanwhile, isFinishing stops the result from being shown.
        new Thread(new Runnable() {
            public void run() {
                SyncClient.ConfigHolder.refreshConfig(true,false);
                if(isFinishing()){
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissCurrentDialogDelayed(OffPriceCheckerActivity.this);
                        checkOffPrice();
                    }
                });
            }
        }).start();
    }

    private void checkOffPrice(){
        SonConfig config = SyncClient.ConfigHolder.getConfig();
         // The discount counts as valid when there is pending credit and either no price was
         // passed or the config says the premium sku is discounted at exactly that price.
         if(AppUtils.hasPendingPurchaseCredit() && (shouldBePrice==-1 || SyncClient.ConfigHolder.isSkuPremiumOffPriceAt(shouldBePrice))){
             // A config older than 60 minutes may no longer reflect the discount, so the user is
             // warned but can still continue to the purchase screen.
             if (AppUtils.isConfigOlderThanMinutes(config, 60)) {
                 DialogHelper.showConfirmDialog(OffPriceCheckerActivity.this, null,
                         getString(R.string.off_might_be_gone), getString(R.string.continue_), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                             @Override
                             public void onDismiss(DialogInterface dialog) {
                                 InAppActivity.start2(OffPriceCheckerActivity.this, -1, null);
                                 finish();
                             }
                         }, new DialogInterface.OnCancelListener() {
                             @Override
                             public void onCancel(DialogInterface dialog) {
                                 finish();
                             }
                         });
             } else {
                 // A fresh config with a valid discount goes straight to the purchase screen with
                 // no prompt.
                 InAppActivity.start2(OffPriceCheckerActivity.this, -1, null);
                 finish();
             }
         } else {
             // Otherwise the user is told the discount is gone; continuing still opens the
             // purchase screen.
             DialogHelper.showConfirmDialog(OffPriceCheckerActivity.this, null,
                     getString(R.string.off_is_gone), getString(R.string.continue_), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                         @Override
                         public void onDismiss(DialogInterface dialog) {
                             InAppActivity.start2(OffPriceCheckerActivity.this, -1, null);;
                             finish();
                         }
                     }, new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface dialog) {
                             finish();
                         }
                     });
         }

    }
}
