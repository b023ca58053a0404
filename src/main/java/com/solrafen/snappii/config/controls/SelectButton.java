package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * A button that selects the controls it names.
 */
public class SelectButton extends SnappiiButton {

    /**
     * Control ids; empty when the config names none.
     */
    private List<String> selectControls = new ArrayList<>();

    public List<String> getSelectControls() {
        return selectControls;
    }
}
