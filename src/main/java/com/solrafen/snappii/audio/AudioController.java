package com.solrafen.snappii.audio;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one audio file at a time for the app.
 */
public class AudioController {

    private static AudioController instance;

    private PlaybackSession currentPlaying;

    /**
     * One instance for the whole app, so any play() stops whatever another caller started.
     */
    public static synchronized AudioController getInstance(Context context) {
        if (instance == null) {
            instance = new AudioController();
        }
        return instance;
    }

    /** Null while nothing plays. */
    public PlaybackSession getCurrentPlaying() {
        return currentPlaying;
    }

    /** Stops what plays and plays the file. */
    public PlaybackSession play(String path) throws IOException {
        if (currentPlaying != null) {
            // Released before the new file is opened, so only one MediaPlayer is held at a time.
            currentPlaying.release();
        }
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        // prepare() blocks the caller until the file is ready; a bad path throws IOException and
        // nothing new plays.
        player.prepare();
        player.start();
        currentPlaying = new PlaybackSession(player);
        // After the file ends, getCurrentPlaying() returns null.
        player.setOnCompletionListener(mp -> currentPlaying = null);
        return currentPlaying;
    }
}
