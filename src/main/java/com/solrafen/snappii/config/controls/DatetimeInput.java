package com.solrafen.snappii.config.controls;

/**
 * A date and time.
 */
public class DatetimeInput extends FormInput {

    private String defaultValue;

    public String getDefaultValue() {
        return defaultValue;
    }
}
