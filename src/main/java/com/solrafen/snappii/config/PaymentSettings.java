package com.solrafen.snappii.config;

/**
 * Payment options of the app.
 */
public class PaymentSettings {

    /**
     * This is the default symbol used when nothing else sets one.
     */
    private String currencySymbol = "$";

    public String getCurrencySymbol() {
        return currencySymbol;
    }
}
