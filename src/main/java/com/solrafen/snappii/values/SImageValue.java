package com.solrafen.snappii.values;

/**
 * A photo or drawing; its path may also be "drawable://<resId>".
 */
public class SImageValue extends SFileValue {

    public SImageValue() {
    }

    public SImageValue(String controlId) {
        super(controlId);
    }

    public static SImageValue createEmpty() {
        return new SImageValue();
    }

    @Override
    public SImageValue clone(String controlId) {
        return (SImageValue) super.clone(controlId);
    }
}
