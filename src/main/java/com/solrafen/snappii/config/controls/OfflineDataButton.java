package com.solrafen.snappii.config.controls;

/**
 * The switch that turns offline data on or off (DataPreloadManager).
 */
public class OfflineDataButton extends Control {
}
