package com.solrafen.snappii.iap;

import com.android.vending.billing.BillingService;

/**
 * The outcome of a billing operation: a Play response code (negative codes are the helper's own
 * errors) and a message.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /**
     * Only RESULT_OK counts as success; every other code, including the helper's negative ones, is
     * a failure.
     */
    public boolean isSuccess() {
        return response == BillingService.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
