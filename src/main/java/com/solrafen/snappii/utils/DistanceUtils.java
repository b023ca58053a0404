/*
 * Uses fixed factors of 1.609344 km and 1760 yards per mile. For example, km2mi(1.609344) gives 1
 * and mi2yd(0.5) gives 880.
 */
package com.solrafen.snappii.utils;

/**
 * Conversions between kilometres, metres, miles and yards.
 */
public final class DistanceUtils {

    private static final double KM_PER_MILE = 1.609344;
    private static final double YARDS_PER_MILE = 1760;

    private DistanceUtils() {
    }

    public static double km2m(double km) {
        return km * 1000;
    }

    public static double km2mi(double km) {
        return km / KM_PER_MILE;
    }

    public static double mi2km(double mi) {
        return mi * KM_PER_MILE;
    }

    public static double mi2yd(double mi) {
        return mi * YARDS_PER_MILE;
    }
}
