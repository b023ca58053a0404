package com.solrafen.snappii.config.controls;

/**
 * What a text field holds.
 */
public enum DataType {
    TEXT,
    NUMBER,
    CURRENCY,
    WEB_SITE,
    PHONE,
    EMAIL,
    PASSWORD,
    CUSTOM,
    SSN,
    ZIP,
    /**
     * DatetimeInput shows the time with the date only for DATETIME.
     */
    DATETIME
}
