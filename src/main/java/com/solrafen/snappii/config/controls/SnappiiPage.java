package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a form.
 */
public class SnappiiPage {

    private String pageId;
    private String title;
    /**
     * Starts empty, never null, so a page without controls can still be iterated.
     */
    private List<Control> controls = new ArrayList<>();
    /** The formula that says whether the page (a container's tab) is shown; null for always. */
    private String visibleFormula;

    public String getPageId() {
        return pageId;
    }

    public String getTitle() {
        return title;
    }

    public List<Control> getControls() {
        return controls;
    }

    public String getVisibleFormula() {
        return visibleFormula;
    }
}
