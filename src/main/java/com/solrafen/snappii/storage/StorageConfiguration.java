/*
 * Reads the app's private files folder, its cache folder and its external files folder from a
 * context, once, when the Builder builds the object. Storage providers then choose their roots
 * from these three folders.
 */
package com.solrafen.snappii.storage;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files: the private files and cache folders and the external files folder.
 */
public class StorageConfiguration {

    private final File internalRoot;
    private final File cacheRoot;
    private final File externalRoot;

    /**
     * The folders are read at construction, so later changes such as external storage coming or
     * going are not reflected.
     */
    private StorageConfiguration(Builder builder) {
        internalRoot = builder.context.getFilesDir();
        cacheRoot = builder.context.getCacheDir();
        // With null as the type, this is the top of the app's external files folder; it is null
        // when external storage is not available.
        externalRoot = builder.context.getExternalFilesDir(null);
    }

    public File getInternalRoot() {
        return internalRoot;
    }

    public File getCacheRoot() {
        return cacheRoot;
    }

    public File getExternalRoot() {
        return externalRoot;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            // Keeping the application context, rather than the one passed in, avoids holding on to
            // an activity.
            this.context = context.getApplicationContext();
        }

        public StorageConfiguration build() {
            return new StorageConfiguration(this);
        }
    }
}
