/*
 * Holds a form field's payment card. setCreditCard stores a CreditCard and sets the inherited
 * empty flag to whether the card is null. CreditCard is a mutable Serializable holder of strings,
 * so filling in its fields after setCreditCard does not change the empty flag.
 */
package com.solrafen.snappii.values;

import java.io.Serializable;

/**
 * A payment card chosen or entered in a card input.
 */
public class SCardInputValue extends SValue {

    private CreditCard creditCard;

    public SCardInputValue(String controlId) {
        super(controlId);
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    /** Holding a card makes the value non-empty. */
    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
        // A null card marks the value empty; any non-null card counts as non-empty, even one whose
        // fields are all still null.
        setEmpty(creditCard == null);
    }

    /**
     * The card's number, expiry, security code, holder and billing address.
     */
    public static class CreditCard implements Serializable {

        /**
         * Each field is a plain String whose setter stores it as given, so spaces or leading zeros
         * stay in the stored text.
         */
        private String number;
        /**
         * Month and year are kept apart as text; for example, "07" keeps its leading zero rather
         * than becoming the number 7.
         */
        private String expMonth;
        private String expYear;
        private String cvc;
        private String cardholderName;
        /**
         * The billing address is kept as flat fields on the card and does not use the address
         * input's Address type.
         */
        private String addressLine1;
        private String addressLine2;
        private String addressCity;
        private String addressState;
        private String addressCountry;
        private String addressZip;
        private String brand;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getExpMonth() {
            return expMonth;
        }

        public void setExpMonth(String expMonth) {
            this.expMonth = expMonth;
        }

        public String getExpYear() {
            return expYear;
        }

        public void setExpYear(String expYear) {
            this.expYear = expYear;
        }

        public String getCvc() {
            return cvc;
        }

        public void setCvc(String cvc) {
            this.cvc = cvc;
        }

        public String getCardholderName() {
            return cardholderName;
        }

        public void setCardholderName(String cardholderName) {
            this.cardholderName = cardholderName;
        }

        public String getAddressLine1() {
            return addressLine1;
        }

        public void setAddressLine1(String addressLine1) {
            this.addressLine1 = addressLine1;
        }

        public String getAddressLine2() {
            return addressLine2;
        }

        public void setAddressLine2(String addressLine2) {
            this.addressLine2 = addressLine2;
        }

        public String getAddressCity() {
            return addressCity;
        }

        public void setAddressCity(String addressCity) {
            this.addressCity = addressCity;
        }

        public String getAddressState() {
            return addressState;
        }

        public void setAddressState(String addressState) {
            this.addressState = addressState;
        }

        public String getAddressCountry() {
            return addressCountry;
        }

        public void setAddressCountry(String addressCountry) {
            this.addressCountry = addressCountry;
        }

        public String getAddressZip() {
            return addressZip;
        }

        public void setAddressZip(String addressZip) {
            this.addressZip = addressZip;
        }

        /** The card brand as CreditCardValidator.getType names it. */
        public String getBrand() {
            return brand;
        }

        /**
         * The brand is stored as given and is not worked out from the number here.
         */
        public void setBrand(String brand) {
            this.brand = brand;
        }
    }
}
