package com.solrafen.snappii.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers: local paths, MIME types, copying, unzipping, and sharing files with other apps
 * through the app's FileProvider.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** True for an absolute local path or a file:// URI. */
    public static boolean isLocalFile(String path) {
        return path.startsWith("/") || path.startsWith("file://");
    }

    /** The type the content provider reports, or the one its file extension gives. */
    public static String getMimeType(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        // The extension comes from the URI text, so a path without one gives no type.
        return getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    public static String getMimeType(Context context, File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // "photo.JPG" gives "image/jpeg"; a name without a dot gives null.
        return dot < 0 ? null : getMimeTypeFromExtension(name.substring(dot + 1));
    }

    private static String getMimeTypeFromExtension(String extension) {
        // Lowercased because MimeTypeMap looks up lower-case extensions.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    public static boolean isImageMimeType(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    /** Copies the stream into the file and closes the stream. */
    public static void writeStreamToFile(InputStream stream, File file) throws IOException {
        // The stream is in the resource list, so it is closed even when the copy fails.
        try (InputStream in = stream; OutputStream out = new FileOutputStream(file)) {
            IOUtils.copy(in, out);
        }
    }

    /** Extracts the zip stream into the folder; entries that would land outside it fail. */
    public static void unzip(InputStream stream, File dir) throws IOException {
        // The trailing separator stops a sibling such as "/data/out2" from passing the prefix
        // check for "/data/out".
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(stream)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                // The canonical path resolves ".." and links, so an entry like "../x" fails before
                // anything is written for it.
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // The parent folders are made here because a file entry need not come after
                    // its folder's entry.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        // The zip stream ends at the current entry's end, so only this entry is
                        // copied. Only out is closed; the zip stays open for the next entry.
                        IOUtils.copy(zip, out);
                    }
                }
            }
        }
    }

    /** A content:// URI for the file that other apps may be granted. */
    public static Uri convertUriForFileProvider(Context context, File file) {
        // The authority has to match the FileProvider declared in the manifest, or getUriForFile
        // throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** Lets the apps that can handle the intent read and write the URI. */
    public static void grantUriPermissionForFileProvider(Context context, Uri uri, Intent intent) {
        // The flags cover the app that ends up taking the intent. The grants below cover every app
        // that could take it, for example when a chooser is shown.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            context.grantUriPermission(info.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }
}
