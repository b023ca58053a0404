package com.solrafen.snappii.storage;

import okio.ByteString;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * One folder of the app's storage. New files get the given name; cached files are named after a
 * hash of their key (usually a URL), so the same key always maps to the same file.
 */
public class StorageFolder {

    private final File folder;
    private final File cacheFolder;

    StorageFolder(File root, File cacheRoot, String name) {
        folder = new File(root, name);
        cacheFolder = new File(cacheRoot, name);
    }

    public File newFile(String name) {
        return new File(prepare(folder), name);
    }

    public File newCachedFile(String key) {
        return newCachedFile(key, null, 0);
    }

    public File newCachedFile(String key, String extension) {
        return newCachedFile(key, extension, 0);
    }

    public File newCachedFile(String key, int maxAgeDays) {
        return newCachedFile(key, null, maxAgeDays);
    }

    /**
     * A cached file older than maxAgeDays (when above 0) is deleted, so that it is fetched anew;
     * null when the cache folder can't be made.
     */
    public File newCachedFile(String key, String extension, int maxAgeDays) {
        File dir = prepare(cacheFolder);
        if (dir == null) {
            return null;
        }
        // The MD5 hex is 32 characters, e.g. extension "jpg" gives a 36-character name; the same
        // key always gives the same name.
        String name = ByteString.encodeUtf8(key).md5().hex() + (extension != null ? "." + extension : "");
        File file = new File(dir, name);
        // Age comes from the last-modified time; the File is returned even after deletion, so the
        // caller writes the fetched data to the same path.
        if (maxAgeDays > 0 && file.isFile()
                && System.currentTimeMillis() - file.lastModified() > TimeUnit.DAYS.toMillis(maxAgeDays)) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        return file;
    }

    private static File prepare(File dir) {
        // A folder already there counts as ready; mkdirs also makes any missing parents.
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }
}
