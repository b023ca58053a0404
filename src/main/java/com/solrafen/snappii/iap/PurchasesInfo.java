package com.solrafen.snappii.iap;

/**
 * The purchases that the user owns.
 */
public class PurchasesInfo {
}
