package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.values.SValue;

/**
 * A rule that a control's value must meet.
 */
public interface Validation {
    /**
     * Returns a result whose status is VALID when the rule is met.
     */
    ValidationResult validate(SValue value);
}
