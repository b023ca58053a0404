/*
 * Holds the ids of the fields this button recalculates; the list is empty unless the config fills
 * it.
 */
package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * A button that recalculates fields.
 */
public class CalculateButton extends SnappiiButton {

    private List<String> calculatedFieldsId = new ArrayList<>();

    public List<String> getCalculatedFieldsId() {
        return calculatedFieldsId;
    }
}
