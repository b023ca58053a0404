package com.solrafen.snappii.config.controls;

/**
 * The form a user logs in with.
 */
public class LoginControl extends UniversalForm {
}
