package com.solrafen.snappii.config.controls;

/**
 * A list or gallery of data-source rows.
 */
public class AdvancedList extends AdvancedControl {
}
