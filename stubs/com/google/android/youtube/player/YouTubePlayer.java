// Stand-in for the YouTube Android Player API, which can't be had (it plays through the YouTube
// app): the player's interface and listeners.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void setFullscreenControlFlags(int flags);

    void setShowFullscreenButton(boolean show);

    /** Loads the video's thumbnail without playing it. */
    void cueVideo(String videoId);

    void setOnFullscreenListener(OnFullscreenListener listener);

    int getCurrentTimeMillis();

    void setFullscreen(boolean fullscreen);

    /** What gives out players. */
    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }
}
