/*
 * Holds a file value plus a thumbnail path; createEmpty gives an instance with no control id, and
 * clone narrows the parent's copy to this type.
 */
package com.solrafen.snappii.values;

/**
 * A video file and the path of its thumbnail image.
 */
public class SVideoValue extends SFileValue {

    private String thumbnail;

    public SVideoValue() {
    }

    public SVideoValue(String controlId) {
        super(controlId);
    }

    public static SVideoValue createEmpty() {
        return new SVideoValue();
    }

    @Override
    public SVideoValue clone(String controlId) {
        // The cast throws ClassCastException unless super.clone returns an SVideoValue.
        return (SVideoValue) super.clone(controlId);
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
