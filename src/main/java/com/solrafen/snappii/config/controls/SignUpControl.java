package com.solrafen.snappii.config.controls;

/**
 * The form a user signs up with.
 */
public class SignUpControl extends UniversalForm {
}
