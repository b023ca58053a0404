/*
 * Holds a form field's postal address. setAddress stores an Address and updates the inherited
 * empty flag so that it is true only when the address is null. Address is Serializable, so it goes
 * along with the value wherever Java serialization is used.
 */
package com.solrafen.snappii.values;

import java.io.Serializable;

/**
 * A postal address chosen or entered in an address input.
 */
public class SAddressInputValue extends SValue {

    private Address address;

    public SAddressInputValue(String controlId) {
        super(controlId);
    }

    public Address getAddress() {
        return address;
    }

    /** Holding an address makes the value non-empty. */
    public void setAddress(Address address) {
        this.address = address;
        // Passing null clears the address and marks the value empty again, so emptiness always
        // follows the last call.
        setEmpty(address == null);
    }

    /**
     * The lines of a postal address.
     */
    public static class Address implements Serializable {

        /**
         * All six lines are final and set only in the constructor, so an Address never changes
         * once made; another address replaces it through setAddress.
         */
        private final String line1;
        private final String line2;
        private final String city;
        private final String state;
        private final String country;
        private final String zip;

        public Address(String line1, String line2, String city, String state, String country, String zip) {
            this.line1 = line1;
            this.line2 = line2;
            this.city = city;
            this.state = state;
            this.country = country;
            this.zip = zip;
        }

        public String getLine1() {
            return line1;
        }

        public String getLine2() {
            return line2;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getCountry() {
            return country;
        }

        public String getZip() {
            return zip;
        }
    }
}
