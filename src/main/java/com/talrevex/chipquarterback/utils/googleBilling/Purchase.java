/*
 * Parses one billing purchase record: the constructor reads order id, product id, purchase state
 * and token out of the purchase JSON once, and keeps the raw JSON, item type and signature as
 * given. The getters return those stored values, and isPurchased compares the stored state with 0.
 */
package com.talrevex.chipquarterback.utils.googleBilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its item type, the purchase data JSON and the
 * store's signature of that JSON.
 */
public class Purchase {
    String itemType;
    String orderId;
    String sku;
    int purchaseState;
    String token;
    String originalJson;
    String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        // Malformed JSON makes the constructor throw JSONException, so no half-filled Purchase is
        // built.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string for an absent key, so missing ids read as "" rather than
        // null.
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        // optInt gives 0 when purchaseState is absent, which isPurchased then reads as purchased.
        this.purchaseState = o.optInt("purchaseState");
        // The "token" key wins; without it the "purchaseToken" key is used, and without both the
        // token is "".
        this.token = o.optString("token", o.optString("purchaseToken"));
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /** State 0 is purchased; 1 cancelled, 2 refunded. */
    public boolean isPurchased() {
        return purchaseState == 0;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
