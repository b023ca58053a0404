package com.solrafen.snappii.config.controls;

/**
 * A list input whose entries are sets of values.
 */
public abstract class AbstractItemsSetInput extends AbstractListInput {
}
