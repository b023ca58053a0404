package com.solrafen.snappii.values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The photos of a multiple-photo input, newest first.
 */
public class SPhotoSetValue extends SValue {

    private ArrayList<PhotoItem> data = new ArrayList<>();

    public SPhotoSetValue(String controlId) {
        super(controlId);
    }

    /** The photos; always an ArrayList. */
    public List<PhotoItem> getData() {
        return data;
    }

    /** Keeps a copy of the given photos. */
    public void setData(List<PhotoItem> data) {
        this.data = new ArrayList<>(data);
    }

    public void addAll(int index, List<PhotoItem> items) {
        data.addAll(index, items);
    }

    /** Empty while it holds no photo. */
    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    /**
     * One photo: the URL or path of the image and of its thumbnail (null when there is none).
     */
    public static class PhotoItem implements Serializable {

        private final String url;
        private final String thumbUrl;

        public PhotoItem(String url, String thumbUrl) {
            this.url = url;
            this.thumbUrl = thumbUrl;
        }

        public String getUrl() {
            return url;
        }

        public String getThumbUrl() {
            return thumbUrl;
        }
    }
}
