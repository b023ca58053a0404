package com.solrafen.snappii.config.controls;

/**
 * A button that plays a YouTube video.
 */
public class VideoButton extends SnappiiButton {

    /**
     * Null unless the config gives a video.
     */
    private String videoUrl;

    public String getVideoUrl() {
        return videoUrl;
    }
}
