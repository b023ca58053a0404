package com.solrafen.snappii.config.controls;

/**
 * A group of controls on pages of their own, shown inside a form.
 */
public class ContainerControl extends Control {
}
