package com.solrafen.snappii.config.controls;

/**
 * A date and time.
 */
public class DatetimeInput extends FormInput {

    /**
     * It is null when the config gives no default.
     */
    private String defaultValue;
    /**
     * It is null when omitted, which shows the date alone.
     */
    private DataType dataType;

    public String getDefaultValue() {
        return defaultValue;
    }

    /** DATETIME shows the time with the date; otherwise the date alone. */
    public DataType getDataType() {
        return dataType;
    }
}
