package com.solrafen.snappii.config.controls;

/**
 * The offers (deals) the app sends its users.
 */
public class NotificationsControl extends Control {
}
