package com.solrafen.snappii.config.controls;

/**
 * A payment card; the ids name the inputs of the card form that hold its parts.
 */
public class CardInput extends FormInput {

    /**
     * Each of these ids names an input inside the card form, and each is null when the config
     * omits it.
     */
    private String cardNumberCtrlId;
    private String expMonthCtrlId;
    private String expYearCtrlId;
    private String cvcCtrlId;
    private String cardholderNameCtrlId;

    public String getCardNumberCtrlId() {
        return cardNumberCtrlId;
    }

    public String getExpMonthCtrlId() {
        return expMonthCtrlId;
    }

    public String getExpYearCtrlId() {
        return expYearCtrlId;
    }

    public String getCvcCtrlId() {
        return cvcCtrlId;
    }

    public String getCardholderNameCtrlId() {
        return cardholderNameCtrlId;
    }
}
