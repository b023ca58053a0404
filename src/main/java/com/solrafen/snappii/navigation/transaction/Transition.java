package com.solrafen.snappii.navigation.transaction;

/** A change of the shown form, made by the form manager for its dispatcher. */
public abstract class Transition {
}
