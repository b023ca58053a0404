// Stand-in for the YouTube Android Player API, which can't be had (it plays through the YouTube
// app): a framework fragment that shows a black area with a full-screen button and gives out a
// player that plays nothing.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private final SilentPlayer player = new SilentPlayer();

    /**
     * Reports the player to the listener on the main thread, or a failure when the developer key
     * is blank.
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(developerKey)) {
                listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
            } else {
                listener.onInitializationSuccess(this, player, false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        ImageButton fullscreenButton = new ImageButton(inflater.getContext());
        fullscreenButton.setContentDescription("Full screen");
        fullscreenButton.setOnClickListener(v -> player.setFullscreen(player.showFullscreenButton));
        view.addView(fullscreenButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        return view;
    }

    /** Keeps what it is told; its video never starts, so its time stays 0. */
    private static class SilentPlayer implements YouTubePlayer {

        private String videoId;
        private int fullscreenControlFlags;
        private boolean showFullscreenButton;
        private boolean fullscreen;
        private OnFullscreenListener fullscreenListener;

        @Override
        public void setFullscreenControlFlags(int flags) {
            fullscreenControlFlags = flags;
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
            showFullscreenButton = show;
        }

        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public int getCurrentTimeMillis() {
            return 0;
        }

        /** Tells the fullscreen listener when the state changes. */
        @Override
        public void setFullscreen(boolean fullscreen) {
            if (this.fullscreen != fullscreen) {
                this.fullscreen = fullscreen;
                if (fullscreenListener != null) {
                    fullscreenListener.onFullscreen(fullscreen);
                }
            }
        }
    }
}
