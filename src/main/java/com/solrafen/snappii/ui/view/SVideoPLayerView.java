package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.values.SVideoValue;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class SVideoPLayerView extends ImageIconInputView<SVideoValue> {

    SVideoValue value;

    public static SVideoPLayerView createView(Context context, VideoPlayer videoPlayer) {
        SVideoPLayerView playerView = new SVideoPLayerView(context);

        playerView.setControlId(videoPlayer.getControlId());
        playerView.setRequired(false);

        return playerView;
    }

    public SVideoPLayerView(Context context) {
        super(context);
    }

    @Override
    public SVideoValue getValue() {
        return value;
    }

    @Override
    public void setValue(SVideoValue value) {
        // A null argument becomes an empty value tagged with this control id, so the field is
        // never null after this call.
        if (value == null) {
            this.value = SVideoValue.createEmpty();
            this.value.setControlId(getControlId());
        } else {
            this.value = value.clone(getControlId());
        }

        if (this.value.isEmpty()) {
            hideImage();
            setIconResourceId(R.drawable.ic_play_circle_outline_black_48dp);
        } else {
            showImage(this.value.getThumbnail());
        }
    }

    @Override
    protected void onClickInternal(View v) {
        // A tap does nothing while there is no value or the value is empty.
        if (value != null && !value.isEmpty()) {
            final RxPermissionDispatcherActivity activity = (RxPermissionDispatcherActivity) getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            try {
                intent.setDataAndType(Uri.parse(value.getPath()), "video/*");
                // Checks that some app can handle the intent before starting it, which avoids an
                // exception when no video app is installed.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                } else {
                    Timber.e("No video players found on device");
                    Toast.makeText(activity, "No video players found on device", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(getContext(), "Invalid video URL", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
