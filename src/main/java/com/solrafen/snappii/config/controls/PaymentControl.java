package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A form that takes a payment with one of the user's cards.
 */
public class PaymentControl extends UniversalForm {

    /** The cards of the user loaded for this payment. */
    private transient List<DatasourceItem> userCards = new ArrayList<>();

    private boolean submitParentForm;

    /** Whether a finished payment submits the form it was opened from. */
    public boolean isSubmitParentForm() {
        return submitParentForm;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<DatasourceItem> getUserCards() {
        return userCards;
    }

    /** Forgets the cards loaded for the user. */
    public void clearUserCards() {
        // Empties the same list getUserCards returned, so a caller still holding it sees it empty
        // too.
        userCards.clear();
    }
}
