package com.solrafen.snappii.config.controls;

/**
 * A field whose value a formula gives.
 */
public class CalculatedField extends FormInput {

    /**
     * This is false when the config omits it, so there is no recalculation on submit.
     */
    private boolean recalculateOnSubmit;

    public boolean isRecalculateOnSubmit() {
        return recalculateOnSubmit;
    }
}
