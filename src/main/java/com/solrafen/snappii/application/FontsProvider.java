package com.solrafen.snappii.application;

import android.graphics.Typeface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fonts of the loaded app, kept in memory once read.
 */
public class FontsProvider {

    /**
     * A concurrent map, so fonts can be read and cleared from different threads.
     */
    private final Map<String, Typeface> fonts = new ConcurrentHashMap<>();

    public void clearMemoryCache() {
        // Fonts are read in again the next time they are asked for.
        fonts.clear();
    }
}
