package com.solrafen.snappii.navigation;

/**
 * Keeps the stack of open forms of each tab and turns pushes and pops into transitions for the
 * registered dispatcher.
 */
public class FormManager {
}
