/*
 * Holds the value text of a yes/no switch, "Yes" unless configured otherwise.
 */
package com.solrafen.snappii.config.controls;

/**
 * A yes/no switch.
 */
public class BooleanInput extends FormInput {

    private String yesValue = "Yes";

    public String getYesValue() {
        return yesValue;
    }
}
