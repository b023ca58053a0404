package com.solrafen.snappii.storage;

/**
 * The app's files on external storage; without external storage the private files stand in.
 */
public class ExternalStorageProvider {

    private static final ExternalStorageProvider instance = new ExternalStorageProvider();

    private AppStorage appStorage;

    public static ExternalStorageProvider getInstance() {
        return instance;
    }

    public void init(StorageConfiguration configuration) {
        // getExternalFilesDir gives null when external storage is unavailable; the private root is
        // used then.
        appStorage = new AppStorage(configuration.getExternalRoot() != null
                ? configuration.getExternalRoot() : configuration.getInternalRoot(), configuration.getCacheRoot());
    }

    /**
     * Null until init has run.
     */
    public AppStorage getAppStorage() {
        return appStorage;
    }
}
