/*
 * Holds one shared AppStorage built on the app's private files folder and its cache folder.
 */
package com.solrafen.snappii.storage;

/**
 * The app-private files.
 */
public class InternalStorageProvider {

    private static final InternalStorageProvider instance = new InternalStorageProvider();

    private AppStorage appStorage;

    public static InternalStorageProvider getInstance() {
        return instance;
    }

    public void init(StorageConfiguration configuration) {
        // Must be called before getAppStorage, which returns null until then; a new call replaces
        // the stored AppStorage.
        appStorage = new AppStorage(configuration.getInternalRoot(), configuration.getCacheRoot());
    }

    public AppStorage getAppStorage() {
        return appStorage;
    }
}
