/*
 * Wraps a definition's version number in a Serializable type so it can travel inside events;
 * toString gives the bare number, for example 42 becomes "42".
 */
package com.solrafen.snappii.application.configloader;

import java.io.Serializable;

/**
 * The version of an app definition.
 */
public class ConfigVersion implements Serializable {

    private final long version;

    public ConfigVersion(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return Long.toString(version);
    }
}
