/*
 * Groups five named folders, downloads, pictures, photos, media and thumbnails, each with one
 * place under the storage root and one under the cache root. The folders are made once when the
 * object is built, and their getters always return those same objects.
 */
package com.solrafen.snappii.storage;

import java.io.File;

/**
 * The app's folders under one storage root.
 */
public class AppStorage {

    private final StorageFolder downloads;
    private final StorageFolder pictures;
    private final StorageFolder photos;
    private final StorageFolder media;
    private final StorageFolder thumbnails;

    /**
     * Package-private, so the storage providers build it. Each folder pairs root/name with
     * cacheRoot/name, for example root/photos and cacheRoot/photos; no directory is created here.
     */
    AppStorage(File root, File cacheRoot) {
        downloads = new StorageFolder(root, cacheRoot, "downloads");
        pictures = new StorageFolder(root, cacheRoot, "pictures");
        photos = new StorageFolder(root, cacheRoot, "photos");
        media = new StorageFolder(root, cacheRoot, "media");
        thumbnails = new StorageFolder(root, cacheRoot, "thumbnails");
    }

    public StorageFolder downloads() {
        return downloads;
    }

    public StorageFolder pictures() {
        return pictures;
    }

    public StorageFolder photos() {
        return photos;
    }

    public StorageFolder media() {
        return media;
    }

    public StorageFolder thumbnails() {
        return thumbnails;
    }
}
