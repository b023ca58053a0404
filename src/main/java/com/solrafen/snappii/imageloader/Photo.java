package com.solrafen.snappii.imageloader;

import com.solrafen.snappii.values.SPhotoSetValue;

import java.util.Objects;

/**
 * A photo to show: its original (local path, file:// URI or URL) and, when there is one, a smaller
 * thumbnail, which is loaded instead. Loaded by Glide through SnappiiGlideModule.
 */
public class Photo {

    private final String path;
    private final String thumbPath;

    public Photo(String path, String thumbPath) {
        this.path = path;
        this.thumbPath = thumbPath;
    }

    /**
     * A null thumbnail URL makes loading fall back to the original URL.
     */
    public Photo(SPhotoSetValue.PhotoItem item) {
        this(item.getUrl(), item.getThumbUrl());
    }

    public String getPath() {
        return path;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    /** The image to load: the thumbnail when there is one, else the original. */
    public String getSourcePath() {
        // Only null counts as no thumbnail; an empty string is used as it is.
        return thumbPath != null ? thumbPath : path;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both paths match, so the same original with a different thumbnail is a
        // different photo. hashCode uses the same two fields.
        if (!(o instanceof Photo)) {
            return false;
        }
        Photo photo = (Photo) o;
        return Objects.equals(path, photo.path) && Objects.equals(thumbPath, photo.thumbPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, thumbPath);
    }
}
