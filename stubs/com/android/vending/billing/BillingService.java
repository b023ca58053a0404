// Stand-in for Google Play's in-app billing service (run by the Play Store app), an outside
// service: it answers unpaid. The user owns no purchases and no product is offered for sale,
// unless a test's own call adds an owned purchase or offers a product; a test then answers the
// buy screen itself with a result intent carrying the EXTRA_ values.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class BillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ERROR = 6;

    /** Extras of the buy screen's result: the response code, the purchase (JSON) and its signature. */
    public static final String EXTRA_RESPONSE_CODE = "responseCode";
    public static final String EXTRA_PURCHASE_DATA = "purchaseData";
    public static final String EXTRA_SIGNATURE = "signature";

    /** Action of the buy screen's intent, with the product id and item type as extras. */
    public static final String ACTION_BUY = "com.android.vending.billing.BUY";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_ITEM_TYPE = "itemType";

    private static final Map<Context, BillingService> SERVICES = new WeakHashMap<>();

    private final List<String[]> owned = new ArrayList<>();
    private final Map<String, String> offered = new HashMap<>();

    private BillingService() {
    }

    /** The billing service of the app that the context belongs to. */
    public static synchronized BillingService of(Context context) {
        Context app = context.getApplicationContext();
        BillingService service = SERVICES.get(app);
        if (service == null) {
            service = new BillingService();
            SERVICES.put(app, service);
        }
        return service;
    }

    /** Whether the item type ("inapp" or "subs") can be bought. */
    public boolean isBillingSupported(String itemType) {
        return "inapp".equals(itemType) || "subs".equals(itemType);
    }

    /** The owned purchases of the item type, each as {purchase JSON, signature}. */
    public synchronized List<String[]> getPurchases(String itemType) {
        List<String[]> purchases = new ArrayList<>();
        for (String[] purchase : owned) {
            if (purchase[0].equals(itemType)) {
                purchases.add(new String[]{purchase[1], purchase[2]});
            }
        }
        return purchases;
    }

    /** The buy screen's intent for an offered product, or null when it isn't offered. */
    public synchronized Intent getBuyIntent(String sku, String itemType) {
        if (!offered.containsKey(itemType + "/" + sku)) {
            return null;
        }
        return new Intent(ACTION_BUY).putExtra(EXTRA_SKU, sku).putExtra(EXTRA_ITEM_TYPE, itemType);
    }

    /** The offered product's details as JSON {productId, type, price}, or null when not offered. */
    public synchronized String getSkuDetails(String sku, String itemType) {
        String price = offered.get(itemType + "/" + sku);
        return price == null ? null
                : "{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"" + itemType + "\",\"price\":" + JSONObject.quote(price) + "}";
    }

    /** For tests: the user owns this purchase. */
    public synchronized void addPurchase(String itemType, String purchaseJson, String signature) {
        owned.add(new String[]{itemType, purchaseJson, signature});
    }

    /** For tests: the product is offered for sale. */
    public synchronized void offer(String sku, String itemType) {
        offer(sku, itemType, "");
    }

    /** For tests: the product is offered for sale at the price (a display text). */
    public synchronized void offer(String sku, String itemType, String price) {
        offered.put(itemType + "/" + sku, price);
    }
}
