package com.solrafen.snappii.config.controls;

/**
 * A calculated field whose formula reads a data source.
 */
public class DSCalculatedField extends CalculatedField {
}
