package com.solrafen.snappii.application.live;

/**
 * Reads a customizable app's info from the server; blocking.
 */
public class CustomAppInfoLoader extends LiveAppInfoLoader {

    /**
     * Sends the same request as LiveAppInfoLoader, including the stored user's id.
     */
    public CustomAppInfoLoader(CustomizedAppModule module) {
        super(module);
    }
}
