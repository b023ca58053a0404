package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Several validations; the value is valid when it meets all, and the first that fails gives the
 * result.
 */
public class CompoundValidation implements Validation {

    /**
     * Checked in the order added; with none added, every value passes.
     */
    private final List<Validation> validations = new ArrayList<>();

    public void add(Validation validation) {
        validations.add(validation);
    }

    public boolean isEmpty() {
        return validations.isEmpty();
    }

    @Override
    public ValidationResult validate(SValue value) {
        for (Validation validation : validations) {
            ValidationResult result = validation.validate(value);
            // Stops at the first failure, so later rules never run and the order of adding decides
            // which message shows.
            if (result.getStatus() != ValidationResult.VALID) {
                return result;
            }
        }
        return ValidationResult.valid();
    }
}
