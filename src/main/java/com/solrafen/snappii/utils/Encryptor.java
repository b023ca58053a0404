package com.solrafen.snappii.utils;

import android.content.res.AssetManager;

import java.io.FileNotFoundException;

/**
 * The reader of a config bundled in the app's assets. No config is bundled with this app, so there
 * is nothing to read: the config always comes from the server.
 */
public final class Encryptor {

    private Encryptor() {
    }

    /**
     * Every call throws, so callers have to read FileNotFoundException as "no bundled config".
     */
    public static String decryptConfig(AssetManager manager, String path) throws FileNotFoundException {
        throw new FileNotFoundException("No config is bundled with the app: " + path);
    }
}
