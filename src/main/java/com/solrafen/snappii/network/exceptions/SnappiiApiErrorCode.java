package com.solrafen.snappii.network.exceptions;

/**
 * The API codes of the processor's error answers that the app tells apart; the localisation
 * keys are CommandExceptionCode + apiCode.
 */
public enum SnappiiApiErrorCode {
    UNKNOWN(0),
    DATA_SOURCE_ERROR(10),
    USER_ID_DISABLED(21),
    APP_IS_DISABLED(22),
    PDF_PASSWORD_PROTECTED(31),
    FORM_IS_NOT_FOUND(36),
    TRIAL_IS_EXPIRED(40);

    public final int apiCode;

    SnappiiApiErrorCode(int apiCode) {
        this.apiCode = apiCode;
    }

    /**
     * This is a linear search over the values. A code that no constant matches gives UNKNOWN.
     */
    public static SnappiiApiErrorCode fromApiCode(int apiCode) {
        for (SnappiiApiErrorCode code : values()) {
            if (code.apiCode == apiCode) {
                return code;
            }
        }
        // UNKNOWN also covers an error whose code is 0.
        return UNKNOWN;
    }
}
