package com.solrafen.snappii.config.controls;

/**
 * A video played in place.
 */
public class VideoPlayer extends Control {

    /**
     * Null unless the config gives one.
     */
    private String videoUrl;

    public String getVideoUrl() {
        return videoUrl;
    }
}
