/*
 * Holds purchases in the order they were added, duplicates kept; the package-private queries let
 * PurchaseHelper ask by item type or by product id.
 */
package com.solrafen.snappii.iap;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases that the user owns.
 */
public class PurchasesInfo {

    private final List<Purchase> purchases = new ArrayList<>();

    public void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /**
     * Linear scan; an empty list gives false, so nothing counts as owned.
     */
    boolean hasPurchaseOfType(String itemType) {
        for (Purchase purchase : purchases) {
            if (itemType.equals(purchase.getItemType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the product id exactly; used to leave owned subscriptions out of offers.
     */
    boolean hasPurchaseOfSku(String sku) {
        for (Purchase purchase : purchases) {
            if (sku.equals(purchase.getSku())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "PurchasesInfo" + purchases;
    }
}
