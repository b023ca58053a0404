package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a form.
 */
public class SnappiiPage {

    private String title;
    private List<Control> controls = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public List<Control> getControls() {
        return controls;
    }
}
