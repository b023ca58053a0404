package com.solrafen.snappii.navigation;

/** Told when a form change has been carried out. */
public interface TransactionCallback {
    /**
     * No outcome is passed. The call itself marks the end of the change.
     */
    void onTransactionCompleted();
}
