package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * A business found by a nearby search.
 */
public class Business {

    private String name;
    /**
     * It starts empty, so a business without addresses can still be iterated.
     */
    private List<Address> addresses = new ArrayList<>();
    private double distance;
    /**
     * It starts as "" rather than null, so a missing logo reads as no logo.
     */
    private String logo = "";

    public String getName() {
        return name;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    /** Kilometres from the user. */
    public double getDistance() {
        return distance;
    }

    /** The logo's URL; "" when there is none. */
    public String getLogo() {
        return logo;
    }
}
