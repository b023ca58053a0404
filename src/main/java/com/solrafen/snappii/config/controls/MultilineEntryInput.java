package com.solrafen.snappii.config.controls;

/**
 * A list of entries, each filled in from the pages of this control.
 */
public class MultilineEntryInput extends AbstractItemsSetInput {
}
