package stubs.billing;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IDummyTest;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.trdrivesample.util.DriveSampleUtil;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/**
 * Stand-in (test scope) for the store app's in-app billing service, bound under Robolectric for the
 * intent DriveSampleUtil binds. Nothing is bought: the owned list is empty until a test itself
 * calls recordPurchase. Purchases are signed with the store's private key (stubs/data/billing),
 * whose public half is the app's R.string.rsa.
 */
public class StoreBillingService extends IDummyTest.Stub {
    public static final String ACTION_BUY = "stubs.billing.BUY";

    private final Application app;
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    private StoreBillingService(Application app) {
        this.app = app;
    }

    /**
     * Binds a new service with no purchases for the app's market.
     */
    public static StoreBillingService install(Application app) {
        StoreBillingService service = new StoreBillingService(app);
        Intent intent = DriveSampleUtil.billingServiceIntent(PremiumSkus.getMarketId());
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(intent.getPackage(), StoreBillingService.class.getName()), service);
        return service;
    }

    @Override
    public boolean isBillingSupported() {
        return true;
    }

    @Override
    public Bundle getPurchases(String packageName, String type) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] p : owned.values()) {
            if (p[0].equals(type)) {
                data.add(p[1]);
                signatures.add(p[2]);
            }
        }
        Bundle b = new Bundle();
        b.putInt(DriveSampleUtil.RESPONSE_CODE, DriveSampleUtil.BILLING_RESPONSE_RESULT_OK);
        b.putStringArrayList(DriveSampleUtil.RESPONSE_INAPP_PURCHASE_DATA_LIST, data);
        b.putStringArrayList(DriveSampleUtil.RESPONSE_INAPP_SIGNATURE_LIST, signatures);
        return b;
    }

    /**
     * The store's purchase screen; what the user does there is up to the test (recordPurchase).
     */
    @Override
    public Bundle getBuyIntent(String packageName, String sku, String type, String developerPayload) {
        Intent buy = new Intent(ACTION_BUY).putExtra("sku", sku).putExtra("type", type);
        Bundle b = new Bundle();
        b.putInt(DriveSampleUtil.RESPONSE_CODE, DriveSampleUtil.BILLING_RESPONSE_RESULT_OK);
        b.putParcelable(DriveSampleUtil.RESPONSE_BUY_INTENT,
                PendingIntent.getActivity(app, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    /**
     * For tests only: the user bought sku in the store. Returns the result data the store's
     * purchase screen sends back.
     */
    public Intent recordPurchase(String sku) {
        try {
            String type = PremiumSkus.getSkuType(sku);
            JSONObject json = new JSONObject();
            json.put("orderId", UUID.randomUUID().toString());
            json.put("packageName", app.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", "token-" + UUID.randomUUID());
            String data = json.toString();
            String signature = sign(data);
            owned.put(sku, new String[]{type, data, signature});
            return new Intent()
                    .putExtra(DriveSampleUtil.RESPONSE_CODE, DriveSampleUtil.BILLING_RESPONSE_RESULT_OK)
                    .putExtra(DriveSampleUtil.RESPONSE_INAPP_PURCHASE_DATA, data)
                    .putExtra(DriveSampleUtil.RESPONSE_INAPP_SIGNATURE, signature);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String data) throws Exception {
        InputStream in = StoreBillingService.class.getClassLoader().getResourceAsStream("stubs/billing/store_private_key.txt");
        String b64 = new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(b64, Base64.DEFAULT)));
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(key);
        s.update(data.getBytes("utf-8"));
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }
}
