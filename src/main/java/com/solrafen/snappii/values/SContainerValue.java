package com.solrafen.snappii.values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of a container of pages (tabs): which of its pages are shown.
 */
public class SContainerValue extends SValue {

    private final ArrayList<Page> pages = new ArrayList<>();

    public SContainerValue(String controlId) {
        super(controlId);
    }

    public List<Page> getPages() {
        return pages;
    }

    /** The page with the given id, or null. */
    public Page getPageById(String pageId) {
        for (Page page : pages) {
            if (page.getId().equals(pageId)) {
                return page;
            }
        }
        return null;
    }

    /**
     * One page (tab) of the container.
     */
    public static class Page implements Serializable {

        private final String id;
        private boolean visible = true;

        public Page(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }
}
