package com.solrafen.snappii.interfaces;

import java.io.Serializable;

/**
 * A view whose state is saved and restored across recreation.
 */
public interface HasSerializableState {
    /**
     * Whatever getState returns is what loadState receives after recreation, so it must serialize
     * completely.
     */
    Serializable getState();

    void loadState(Serializable state);
}
