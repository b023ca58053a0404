package com.solrafen.snappii.config.controls;

/**
 * An input that holds a list of entries, each edited in a form of its own.
 */
public abstract class AbstractListInput extends FormInput {
}
