/*
 * Wraps a product JSON string and keeps its productId for lookup, while toString reports the whole
 * raw JSON.
 */
package org.zaldeno.trdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String json;
    String productId;

    /**
     * The sku argument is not stored. A missing productId key yields an empty string, but
     * malformed JSON throws JSONException from the JSONObject constructor.
     */
    public SkuDetails(String sku, String json) throws JSONException {
        this.json = json;
        JSONObject jsonObject = new JSONObject(this.json);
        this.productId = jsonObject.optString("productId");
        jsonObject.optString("type");
        jsonObject.optString("price");
        jsonObject.optString("title");
        jsonObject.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
