package com.solrafen.snappii.config.themes;

/**
 * The colours and fonts of the app, as the app definition gives them.
 */
public class AppTheme {
}
