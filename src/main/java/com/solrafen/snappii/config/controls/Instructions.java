package com.solrafen.snappii.config.controls;

/**
 * What a text field accepts.
 */
public class Instructions {

    /**
     * Null when the config gives no pattern; there is no default.
     */
    private String validationRegex;

    public String getValidationRegex() {
        return validationRegex;
    }
}
