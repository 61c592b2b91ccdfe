/*
 * Talks to a store app's in-app billing service through a bound IDummyTest interface. startSetup
 * binds to the service chosen by market id and reports through its listener whether billing is
 * supported. The service field is set when the connection arrives, and queryInventoryAsync and
 * launchPurchaseFlow refuse to run until it is. queryInventoryAsync gathers owned in-app items and
 * then subscriptions on a background thread, while launchPurchaseFlow records a request code and
 * listener that handleActivityResult later matches to finish the purchase. Both paths pass each
 * purchase through verifyPurchase, and dispose unbinds and clears the shared state.
 */
package org.zaldeno.trdrivesample.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IDummyTest;

import org.json.JSONException;
import org.zaldeno.hermes.util.PremiumSkus;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing through the store app's billing service (bound as IDummyTest): setup, the owned
 * items, the purchase flow. Purchases whose signature does not verify against the app's public key
 * are dropped. Listeners are called on the main thread.
 */
public class DriveSampleUtil {
    /**
     * Codes as they come back in RESPONSE_CODE; IabResult treats only 0 as success, and this class
     * also produces 3 and 6 itself for an unavailable service and for local errors.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * Keys of the service's reply bundles and result extras; the two list keys are read together,
     * purchase JSON and signature paired by position.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /**
     * Item types passed to getPurchases; an inventory query asks for both, in-app first.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Application context from the constructor, used for binding and for the package name sent to
     * the service; dispose sets it to null.
     */
    private Context context;
    private final String publicKey;
    private boolean debugLog = false;
    /**
     * Set by dispose so that a connection arriving afterwards is ignored and its listener never
     * called.
     */
    private boolean disposed = false;
    /**
     * Set in onServiceConnected, cleared on disconnect or dispose; checkSetupDone treats null as
     * not set up.
     */
    private IDummyTest service;
    private ServiceConnection serviceConn;

    /**
     * State of the one pending purchase, filled in only after a buy intent is obtained;
     * handleActivityResult matches requestCode and consumes purchaseListener, so one flow is
     * tracked at a time.
     */
    private int requestCode;
    private String purchasingItemType;
    private PurchaseFinishedListener purchaseListener;

    public DriveSampleUtil(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * The billing service of the store app for the market id of PremiumSkus.getMarketId().
     */
    public static Intent billingServiceIntent(int marketId) {
        // Each supported market id has its store's bind action; any other id, such as 3, throws
        // IllegalArgumentException, which propagates out of startSetup.
        String action;
        switch (marketId) {
            case 1:
                action = "com.ada.market.service.payment.BIND";
                break;
            case 2:
                action = "ir.cafebazaar.pardakht.InAppBillingService.BIND";
                break;
            case 4:
                action = "ir.mservices.market.InAppBillingService.BIND";
                break;
            case 5:
                action = "ir.tgbs.iranapps.billing.InAppBillingService.BIND";
                break;
            default:
                throw new IllegalArgumentException("invalid market " + marketId);
        }
        Intent intent = new Intent(action);
        // The package pins the intent to the store app from MarketPackages, which covers the same
        // four ids; bindService needs an explicit intent on newer Android versions.
        intent.setPackage(MarketPackages.getMarketPackageName(marketId));
        return intent;
    }

    public void startSetup(final SetupFinishedListener listener, int marketId) {
        logDebug("Starting in-app billing setup.");
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that completes after dispose is dropped without calling the
                // listener.
                if (disposed) return;
                // asInterface returns null for a null binder, which is reported as billing
                // unavailable.
                service = IDummyTest.Stub.asInterface(binder);
                if (service == null) {
                    listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // The service stays assigned even when billing is unsupported; only the
                    // listener's result tells the caller setup failed.
                    if (!service.isBillingSupported()) {
                        listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "In-app billing not supported."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "RemoteException while setting up in-app billing."));
                    return;
                }
                logDebug("Setup successful.");
                listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                service = null;
            }
        };
        // bindService returns false when no matching service can be bound; no callback will
        // follow, so the failure is reported here at once and the connection forgotten.
        if (!context.bindService(billingServiceIntent(marketId), serviceConn, Context.BIND_AUTO_CREATE)) {
            serviceConn = null;
            listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // Marked disposed before unbinding so a connection still in flight is ignored.
        disposed = true;
        if (serviceConn != null && context != null) {
            context.unbindService(serviceConn);
        }
        serviceConn = null;
        service = null;
        // Without a listener, a later handleActivityResult returns false instead of calling it.
        purchaseListener = null;
        context = null;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Throws IllegalStateException on the caller's thread, before any thread starts, when no
        // service is bound.
        checkSetupDone("queryInventory");
        // A handler on the main looper, so the result is posted there whichever thread called.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                // Subscriptions are queried only if in-app items succeeded; both fill the same
                // Inventory, so a failure on subscriptions still delivers the in-app purchases
                // found, with the failing code.
                int response = queryPurchases(inv, ITEM_TYPE_INAPP);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    response = queryPurchases(inv, ITEM_TYPE_SUBS);
                }
                final IabResult result = response == BILLING_RESPONSE_RESULT_OK
                        ? new IabResult(response, "Inventory refresh successful.")
                        : new IabResult(response, "Error refreshing inventory (querying owned items).");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inv, String itemType) {
        try {
            // The field is read once; if it is null by now the call throws and the catch below
            // turns that into code 6.
            IDummyTest s = service;
            Bundle owned = s.getPurchases(context.getPackageName(), itemType);
            // A reply bundle without RESPONSE_CODE counts as error 6.
            int response = owned.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // A missing data list means no purchases; each data entry is checked against the
            // signature at the same index.
            for (int i = 0; purchaseDataList != null && i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // A purchase that fails verification is logged and skipped without failing the
                // query, while unparsable JSON throws from the Purchase constructor and fails the
                // whole query with code 6.
                if (verifyPurchase(purchaseData, signature)) {
                    inv.addPurchase(new Purchase(itemType, purchaseData));
                } else {
                    Log.w("DriveSampleUtil", "Purchase signature verification failed, not adding item: " + purchaseData);
                }
            }
            return BILLING_RESPONSE_RESULT_OK;
        } catch (Exception e) {
            e.printStackTrace();
            return BILLING_RESPONSE_RESULT_ERROR;
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        // The type is looked up by sku and kept so the Purchase built on return carries it.
        String itemType = PremiumSkus.getSkuType(sku);
        try {
            Bundle buyIntentBundle = service.getBuyIntent(context.getPackageName(), sku, itemType, extraData);
            // A non-OK code from getBuyIntent ends the flow at once with nothing recorded, so
            // handleActivityResult will not claim a later result.
            int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Recorded before the store screen starts, because its outcome arrives through the
            // activity's result, which handleActivityResult matches against these fields.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            this.purchasingItemType = itemType;
            // The result reaches act's onActivityResult under this requestCode; the empty fill-in
            // Intent and zero flag values leave the store's intent as sent.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns whether the result belonged to the purchase flow; if so, its listener has been told.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no pending flow, leaves the result for the caller to
        // handle.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        // The listener is taken and cleared first so each flow finishes once, even if the same
        // result is handled again.
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (data == null) {
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK, so the outcome then rests on resultCode:
        // RESULT_OK with validly signed data is a success, RESULT_CANCELED gives code 1 whatever
        // the extras.
        int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            try {
                // The Purchase is built before verification so a failed check can still name the
                // sku and hand over the parsed purchase.
                Purchase purchase = new Purchase(purchasingItemType, purchaseData);
                // A failed check still passes the purchase along with error 6, so callers must go
                // by the result code, not by a non-null purchase.
                if (!verifyPurchase(purchaseData, dataSignature)) {
                    listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Signature verification failed for sku " + purchase.getSku()), purchase);
                    return true;
                }
                listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The activity finished normally but the service sent a non-OK code; that code is
            // passed through unchanged.
            listener.onPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else {
            // Any other activity result code is reported as error 6.
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * SHA1withRSA over the purchase JSON, against the Base64 X.509 public key given at creation.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Empty data, key or signature never verify, so an item with a missing signature is
        // dropped.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and parsed on every call; malformed Base64 or a bad key throws
            // into the catch and yields false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON text as received, which is
            // why Purchase keeps the original string rather than re-serialising.
            sig.update(signedData.getBytes("utf-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    private void checkSetupDone(String operation) {
        // The test is only that service is non-null, which holds from the moment the connection
        // arrives, whatever the setup result was.
        if (service == null) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void logDebug(String msg) {
        // Debug messages appear only after enableDebugLogging(true); the verification warning in
        // queryPurchases is logged regardless.
        if (debugLog) Log.d("DriveSampleUtil", msg);
    }
}
