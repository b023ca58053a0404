package com.solrafen.snappii.iap;

/**
 * What the app sells through in-app billing: its subscription products, and whether buying
 * needs a registered user.
 */
public class PurchaseConfig {

    private boolean enforceRegistration;
    /**
     * Either SKU may be empty or null; an empty one counts as not sold (see
     * PurchaseHelper.isEnabledIap).
     */
    private String monthlySubscriptionSku;
    private String yearlySubscriptionSku;

    public boolean isEnforceRegistration() {
        return enforceRegistration;
    }

    public String getMonthlySubscriptionSku() {
        return monthlySubscriptionSku;
    }

    public String getYearlySubscriptionSku() {
        return yearlySubscriptionSku;
    }
}
