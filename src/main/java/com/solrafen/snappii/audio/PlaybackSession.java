/*
 * Wraps one MediaPlayer. Pause acts only while it is playing, and release, which is
 * package-private, frees the player for good.
 */
package com.solrafen.snappii.audio;

import android.media.MediaPlayer;

/**
 * One audio file being played.
 */
public class PlaybackSession {

    private final MediaPlayer player;

    PlaybackSession(MediaPlayer player) {
        this.player = player;
    }

    public void pause() {
        if (player.isPlaying()) {
            player.pause();
        }
    }

    void release() {
        player.release();
    }
}
