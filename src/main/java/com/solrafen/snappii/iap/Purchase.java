package com.solrafen.snappii.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase the user made, read from the purchase JSON that Play signed.
 */
public class Purchase {

    private final String itemType;
    private final String orderId;
    private final String sku;

    /** Throws when the JSON can't be read. */
    public Purchase(String itemType, String purchaseJson) throws JSONException {
        this.itemType = itemType;
        JSONObject json = new JSONObject(purchaseJson);
        // orderId is optional and becomes an empty string when absent. A missing productId throws
        // instead, so every Purchase has a SKU.
        orderId = json.optString("orderId");
        sku = json.getString("productId");
    }

    /** "subs" or "inapp". */
    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return itemType + ":" + sku + " (order " + orderId + ")";
    }
}
