package com.solrafen.snappii.values;

/**
 * A location: coordinates, its address and the path of a map image (URL or file:// snapshot).
 */
public class SLocationValue extends SFileValue {

    private double latitude;
    private double longitude;
    private String description;

    public SLocationValue() {
    }

    /** A value holding the given location, so not empty. */
    public SLocationValue(double latitude, double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = address;
        setEmpty(false);
    }

    public static SLocationValue createEmpty() {
        return new SLocationValue();
    }

    @Override
    public SLocationValue clone(String controlId) {
        return (SLocationValue) super.clone(controlId);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** The address. */
    public String getDescription() {
        return description;
    }

    /** The coordinates, "latitude, longitude". */
    @Override
    public String toString() {
        return latitude + ", " + longitude;
    }
}
