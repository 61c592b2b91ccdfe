/*
 * Provides an abstract activity base that wires in-app billing through a DriveSampleUtil helper:
 * onCreate builds the helper, a subclass calls verifyBillingSetup to connect, and the helper later
 * reports back through the inventory and purchase listeners. Both listeners record owned or newly
 * bought skus, then hand control to the abstract hooks refreshPurchases and setProgressVisible2 so
 * the subclass can redraw. The helper field is the shared state: onDestroy disposes and nulls it,
 * and the two listeners and onActivityResult check it for null first, so results that arrive after
 * destruction are dropped.
 */
package app.billing;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.ebookpal.activity.HelpActivity;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.NotificationUtils;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.trdrivesample.util.DriveSampleUtil;
import org.zaldeno.trdrivesample.util.IabResult;
import org.zaldeno.trdrivesample.util.Inventory;
import org.zaldeno.trdrivesample.util.Purchase;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.BillingChecker;
import org.zaldeno.utils.DialogHelper;
import org.json.Sku;

abstract public class BillingBaseActivity extends AppBaseActivity {

    /**
     * Created in onCreate and set to null in onDestroy; null means the activity is torn down, and
     * the callbacks treat that as the signal to ignore results.
     */
    protected DriveSampleUtil billingHelper;

    /**
     * Runs when the helper finishes an inventory query. On success each market sku from
     * PremiumSkus is checked against the inventory and stored through BillingChecker; on failure
     * onInventoryFailed receives the result. In both cases onInventoryLoaded, then
     * refreshPurchases, then the progress hide run in that order, so the UI leaves its busy state
     * even after a failed query.
     */
    protected DriveSampleUtil.QueryInventoryFinishedListener inventoryListener = new DriveSampleUtil.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            if (result.isFailure()) {
                onInventoryFailed(result);
            } else {
                // check each market sku against the inventory
                for (Sku sku :PremiumSkus.getMarketSkus()) {
                    BillingChecker.storeOwnedPurchase(inventory, sku);
                }
            }
            onInventoryLoaded();
            refreshPurchases();
            setProgressVisible2(false);
        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After onDestroy the helper is gone, so the result is dropped without even reaching the
        // superclass.
        if (billingHelper == null) return;
        // The helper gets first look at every result, and only results it reports as not handled
        // fall through to the superclass.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("sout", "onActivityResult handled by IABUtil.");
        }
    }


    // Callback for when a purchase is finished
    protected DriveSampleUtil.PurchaseFinishedListener purchaseListener = new DriveSampleUtil.PurchaseFinishedListener() {
        // Ends every path with setProgressVisible2(false): after a failure, after a rejected
        // purchase, and after a stored one.
        @Override
        public void onPurchaseFinished(final IabResult result, Purchase purchase) {
            if (billingHelper == null) return;

            if (result.isFailure()) {
                // The toast and warning icon touch views, so they are posted with runOnUiThread;
                // the progress hide below is called directly and the method returns without
                // storing anything.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String show = getString(R.string.error_buying);
                        int time = 1000;
                        // The default text shows for 1000 ms; when the AppUtils device check
                        // passes and the store gave a non-empty message, that message is appended
                        // on a new line and the toast stays for 2000 ms.
                        if(!TextUtils.isEmpty(result.getMessage())&& AppUtils.isXiaomiDevice()){
                            show = show+"\n"+result.getMessage();
                            time = 2000;
                        }
                        NotificationUtils.showToast(findViewById(R.id.linToastContainer),
                                (TextView) findViewById(R.id.textToast),
                                show,
                                time);

                        AppLogger.logInfo(result.getMessage());
                        // For the same device check a warning icon is made visible, and tapping it
                        // opens a help page about the error.
                        if(AppUtils.isXiaomiDevice()) {
                            findViewById(R.id.imgWarning).setVisibility(View.VISIBLE);
                            findViewById(R.id.imgWarning).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    HelpActivity.start(BillingBaseActivity.this,"xiaomi-inapp-error-due-to-permissions.html");
                                }
                            });
                        }
                    }
                });
                setProgressVisible2(false);
                return;
            }

            // A purchase that fails isValidPurchase is neither stored nor reported to SyncClient.
            if (!isValidPurchase(purchase)) {
                setProgressVisible2(false);
                return;
            }
            // Stores the purchase locally first, then reports sku, purchase time and token to
            // SyncClient, then refreshes, so the subclass redraws from state that already includes
            // the new purchase.
            PremiumSkus.storePurchase(purchase);
            SyncClient.reportSku(purchase.getSku(),purchase.getPurchaseTime(),purchase.getToken(),true);
            refreshPurchases();
            setProgressVisible2(false);
        }
    };
    /**
     * Must be called after onCreate and before onDestroy, because billingHelper is used here
     * without a null check. Connects to the market given by PremiumSkus.getMarketId(); success
     * leads to onSetupSucceeded, and any failure shows a dialog whose dismiss and cancel listeners
     * both end in finish().
     */
    protected void verifyBillingSetup() {
        if(isFinishing())return;
        billingHelper.startSetup(new DriveSampleUtil.SetupFinishedListener() {
            public void onSetupFinished(IabResult result) {
                // Setup completes asynchronously, so the activity may already be finishing; in
                // that case no dialog or hook runs.
                if(isFinishing())return;
                if (!result.isSuccess()) {
                    // Response code 60 gets its own explanatory dialog; every other failure is
                    // treated as the store app being absent and offers to download it.
                    if(result.getResponse() == 60){


                        // Writes the marker preference only when it is unset, so an existing value
                        // is never overwritten.
                        if(UserPrefs.getPref("_report_test_incompat_dev_rpxv650")==null) {
                            UserPrefs.setPref("_report_test_incompat_dev_rpxv650", "done");
                        }
                        // The dismiss listener only closes the activity; the cancel listener opens
                        // a help page first and then closes it.
                        DialogHelper.showConfirmDialog(BillingBaseActivity.this,
                                null,
                                getString(R.string.error_failed_to_connenct_to_found_inapp_service)+"\n\n"+
                                        getString(R.string.error_failed_to_connenct_to_found_inapp_service2)
                                        +"\n"+
                                        getString(R.string.error_failed_to_connenct_to_found_inapp_service4)
                                ,
                                getString(R.string.ok),
                                getString(R.string.explain_more),
                                new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                HelpActivity.start(BillingBaseActivity.this,"huawei-inapp-error.html");
                                finish();
                            }
                        });

                    }else {
                        // Here the dismiss listener opens the website through AppUtils before
                        // finishing, while the cancel listener only finishes.
                        DialogHelper.showConfirmDialog(BillingBaseActivity.this,
                                null,
                                getString(R.string.for_activating_) + " "+ AppUtils.getStoreNameFa()+" " + getString(R.string._be_installed)+"\n"
                        + getString(R.string.you_might_need_to_reinstall_after_market_instalaltion)
                                ,
                                getString(R.string.download) + " " + AppUtils.getStoreNameFa() ,
                                getString(R.string.getback),
                                new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AppUtils.openWebsite(BillingBaseActivity.this);
                                finish();
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                    }
                } else {
                    onSetupSucceeded();
                }

            }
        },PremiumSkus.getMarketId());
    }



    /**
     * Called from verifyBillingSetup only after a successful setup result.
     */
    abstract protected void onSetupSucceeded();

    /**
     * Receives the failed inventory result; onInventoryLoaded and refreshPurchases still run after
     * it.
     */
    abstract protected void onInventoryFailed(IabResult result);

    abstract protected void onInventoryLoaded();

    /**
     * Called after an inventory query and after a stored purchase, to redraw from the recorded
     * purchase state.
     */
    abstract protected void refreshPurchases();

    //TODO validate purchase somehow
    public static boolean isValidPurchase(Purchase purchase) {
        return true;
    }

    /**
     * Shows or hides the subclass's progress UI; both listeners call it with false at the end of
     * every path.
     */
    abstract protected void setProgressVisible2(boolean visible);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create the helper, passing it our context and the public key to verify signatures with
        String base64EncodedPublicKey = getString(R.string.rsa);

        Log.d("sout", "Creating IAB helper.");
        // The helper exists before any subclass code can call verifyBillingSetup, and receives the
        // public key read from the rsa string resource.
        billingHelper = new DriveSampleUtil(BillingBaseActivity.this, base64EncodedPublicKey);

        // debug logging stays off
        billingHelper.enableDebugLogging(false);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing and nulling the helper makes pending listeners and onActivityResult return
        // early instead of touching a destroyed activity.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

}
