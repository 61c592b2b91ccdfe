/*
 * Parses a store's purchase JSON once, in the constructor, into sku, time and token, keeping the
 * raw string and the item type it was queried under for toString.
 */
package org.zaldeno.trdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the signed JSON (productId, purchaseTime, purchaseToken).
 */
public class Purchase {
    String itemType;
    String originalJson;
    String sku;
    long purchaseTime;
    String token;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString and optLong give an empty string and 0 for absent keys, so only text that is
        // not a JSON object throws.
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.token = o.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
