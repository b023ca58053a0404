package com.solrafen.snappii.values;

/**
 * The value of one radio input; its text is the input's value while it is the chosen one of its
 * group.
 */
public class SRadioInputValue extends SValue {

    public SRadioInputValue(String controlId) {
        super(controlId);
    }
}
