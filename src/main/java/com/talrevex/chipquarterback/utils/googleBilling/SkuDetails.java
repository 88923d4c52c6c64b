/*
 * Wraps one product description: the constructor parses the JSON once to take productId as the
 * sku, keeps the item type and raw string, and toString prints that raw string.
 */
package com.talrevex.chipquarterback.utils.googleBilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the billing service describes it.
 */
public class SkuDetails {
    private final String itemType;
    private final String sku;
    private final String json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        // Malformed JSON throws JSONException from the constructor; a missing productId gives an
        // empty sku.
        this.sku = new JSONObject(jsonSkuDetails).optString("productId");
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return itemType;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
