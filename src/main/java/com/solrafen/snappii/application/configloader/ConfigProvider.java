package com.solrafen.snappii.application.configloader;

/**
 * Supplies the app definition as text, with its version.
 */
public abstract class ConfigProvider {

    public abstract ConfigVersion getVersion();

    public abstract boolean isRemote();

    /**
     * May throw any failure to produce the text.
     */
    public abstract String getConfig() throws Exception;
}
