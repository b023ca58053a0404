/*
 * Carries what the processor sends back about the subscription recorded for one store purchase,
 * exposed only through toString.
 */
package com.solrafen.snappii.network.responses;

/**
 * The subscription the processor recorded for a reported store purchase.
 */
public class SubscriptionInfoResponse {
    private String storePurchaseId;
    private String snappiiProductId;
    private int productType;
    private String userId;

    @Override
    public String toString() {
        // Every field is printed by name; null strings print as "null" and productType prints as
        // its number.
        return "SubscriptionInfoResponse{storePurchaseId=" + storePurchaseId
                + ", snappiiProductId=" + snappiiProductId
                + ", productType=" + productType
                + ", userId=" + userId + "}";
    }
}
