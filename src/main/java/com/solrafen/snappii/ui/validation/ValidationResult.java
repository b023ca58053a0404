package com.solrafen.snappii.ui.validation;

/**
 * The outcome of a validation: status 0 when valid; otherwise the failed control, its page and the
 * localisation key of the message to show.
 */
public class ValidationResult {

    public static final int VALID = 0;
    /** A required value is missing. */
    public static final int EMPTY = 1;
    /** The value does not have the form its data type needs. */
    public static final int INVALID = 2;

    /**
     * Its fields are final, so this one instance serves every valid() call.
     */
    private static final ValidationResult VALID_RESULT = new ValidationResult(VALID, null, 0, null);

    private final int status;
    private final String controlId;
    private final int page;
    private final String message;

    /**
     * A valid result has a null control id and message, and page 0.
     */
    public ValidationResult(int status, String controlId, int page, String message) {
        this.status = status;
        this.controlId = controlId;
        this.page = page;
        this.message = message;
    }

    public static ValidationResult valid() {
        return VALID_RESULT;
    }

    /** A failure of a single value, not yet tied to a control of a form. */
    public static ValidationResult failure(int status, String message) {
        // The control id stays null until FormValidator copies the failure into a result that
        // carries its control.
        return new ValidationResult(status, null, 0, message);
    }

    public int getStatus() {
        return status;
    }

    public String getControlId() {
        return controlId;
    }

    public int getPage() {
        return page;
    }

    /** The localisation key of the message, or null. */
    public String getMessage() {
        return message;
    }
}
