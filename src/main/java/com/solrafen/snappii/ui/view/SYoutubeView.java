/*
 * Embeds a YouTube player fragment for a video button control and plays the video code taken from
 * the value's text. The constructor inflates the layout and, only when the activity's mainFragment
 * is visible on JELLY_BEAN_MR1 or later, places the player fragment into the container. setValue
 * then initializes the fragment, and onInitializationSuccess cues the video. Entering fullscreen
 * hands the video to an external activity through the activity result bus, and the matching
 * onActivityResult turns fullscreen off again.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.VideoButton;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class SYoutubeView extends FrameLayout implements YouTubePlayer.OnInitializedListener, SView, WaitActivityResult {

	private SValue sValue;
	private YouTubePlayer player;
	/**
	 * Set while an external fullscreen launch is outstanding, so a repeated fullscreen event does
	 * not launch a second one.
	 */
	private boolean fullScreen = false;
	private String controlId;
    /**
     * Null when the constructor found no visible mainFragment, and then setValue does nothing.
     */
    private CustomYouTubePlayerFragment fragment;

	public SYoutubeView(Context context, VideoButton control) {
		super(context);
		controlId = control.getControlId();

        // The context must be an RxPermissionDispatcherActivity, or this cast throws.
        RxPermissionDispatcherActivity activity = (RxPermissionDispatcherActivity) getContext();
        activity.getLayoutInflater().inflate(R.layout.youtube_layer, this, true);

        Fragment parent = activity.getFragmentManager().findFragmentByTag("mainFragment");
        if (parent != null && parent.isVisible() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            FragmentManager fragmentManager = parent.getChildFragmentManager();
            fragment = CustomYouTubePlayerFragment.newInstance();
            // Tagged with the control id. replace removes whatever fragment is already in the
            // container.
            fragmentManager.beginTransaction().replace(R.id.youtube_container, fragment, controlId).commit();
        }
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
		// For a restored player nothing is set up and player is not assigned, so onActivityResult
		// has nothing to leave fullscreen on.
		if (!wasRestored) {
			youTubePlayer.setFullscreenControlFlags(8);
			youTubePlayer.setShowFullscreenButton(true);
			String videoCode = getValue().getTextValue();
			youTubePlayer.cueVideo(videoCode);
			youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
				@Override
				public void onFullscreen(boolean isFullscreen) {
					// Entering fullscreen opens the video address at the current whole second in
					// an external activity; for example, 95400 ms gives #t=95. Any other change,
					// including a second fullscreen event while one is pending, drops fullscreen
					// and resets the flag.
					if (isFullscreen && !fullScreen) {
						fullScreen = true;
						Activity activity = (Activity) getContext();
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoCode
								+ "#t=" + youTubePlayer.getCurrentTimeMillis() / 1000));
						i.putExtra("finish_on_ended", true);
						i.putExtra("force_fullscreen", true);
                        SBundle sBundle = new SBundle(getControlId());
						// The request code comes from the result bus, registered with an SBundle
						// for this control, so the result can be routed back to onActivityResult.
						activity.startActivityForResult(i, ActivityResultBus.getInstance().generateRequestCode(sBundle));
					} else {
						youTubePlayer.setFullscreen(false);
						fullScreen = false;
					}
				}
			});
			player = youTubePlayer;
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
		Toast.makeText(getContext(),"error",Toast.LENGTH_SHORT).show();
		// Recoverable errors get the library's error dialog with request code 1. Other errors only
		// get a long toast naming the result.
		if (youTubeInitializationResult.isUserRecoverableError()) {
			youTubeInitializationResult.getErrorDialog((Activity) getContext(), 1).show();
		} else {
			String errorMessage = String.format("There was an error initializing the YouTubePlayer (%1$s)",
					youTubeInitializationResult.toString());
			Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean isVisible() {
		return ViewUtils.isVisible(this);
	}

	@Override
	public SValue getValue() {
		return sValue;
	}

	@Override
	public void setValue(SValue value) {
		// With no fragment or a null value the call is ignored, and sValue keeps its previous
		// value.
		if (value != null && fragment != null) {
			sValue = value;
			String developerKey = getContext().getString(R.string.youtubeDeveloperKey);
			fragment.initialize(developerKey, this);
		}
	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String id) {
		controlId = id;
	}

	@Override
	public void setSViewListener(SViewListener listener) {
		/* NOP */
	}

	@Override
	public boolean isViewEnabled() {
		return isEnabled();
	}

	@Override
	public void setViewEnabled(boolean enable) {
		setEnabled(enable);
	}

	@Override
	public void setVisible(boolean visible) {
		ViewUtils.setVisible(this, visible);
	}

	@Override
	public boolean onActivityResult(SBundle bundle) {
		// Only results for this control id are consumed, and returning true marks them handled.
		if (getControlId().equals(bundle.getControlId())) {
			if (player != null) {
				player.setFullscreen(false);
			}
			return true;
		}
		return false;
	}

    public static class CustomYouTubePlayerFragment extends YouTubePlayerFragment {
        public static CustomYouTubePlayerFragment newInstance() {
            return new CustomYouTubePlayerFragment();
        }

        /**
         * Turns off state saving for the direct children of the fragment's view and does not call
         * the superclass, so this fragment writes no instance state.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            View view = getView();
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    viewGroup.getChildAt(i).setSaveFromParentEnabled(false);
                }
            }
        }
    }
}
