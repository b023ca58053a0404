package com.solrafen.snappii.values;

/**
 * A scanned bar or QR code: the scanned text and the path of the code's image.
 */
public class SCodeValue extends SFileValue {

    public SCodeValue() {
    }

    public SCodeValue(String controlId) {
        super(controlId);
    }

    public static SCodeValue createEmpty() {
        return new SCodeValue();
    }

    @Override
    public SCodeValue clone(String controlId) {
        return (SCodeValue) super.clone(controlId);
    }
}
