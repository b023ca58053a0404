/*
 * Location input that shows a map image for a stored latitude and longitude and accepts picks
 * returned by a map activity. setValue clones the incoming value. If it is empty and marked
 * default, it is filled from the app's device location once that has a non-zero latitude. If it
 * has coordinates but no path, it gets a map image URL from LocationUtils. internalSetValue then
 * stores the value and shows or hides the image. onActivityResult builds a value from the result
 * extras, stores it the same way and notifies both listeners.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.values.SLocationValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SLocationInputView extends ImageIconInputView<SLocationValue>
        implements SCanBeChanged, SCanBeCleared, SView<SLocationValue>, WaitActivityResult {

    private SLocationValue location = SLocationValue.createEmpty();
    /**
     * -1 until a map activity result supplies "mapType".
     */
    private int mapType = -1;

    // <editor-fold desc="Constructors">

    public SLocationInputView(Context context) {
        super(context);

        initIconResourceId(R.drawable.ic_location_black_48dp);
    }

    // </editor-fold>

    @Override
    public SLocationValue getValue() {
        return location != null ? location.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SLocationValue value) {
        final SLocationValue newValue;
        if (value == null) {
            newValue = SLocationValue.createEmpty();
            newValue.setControlId(getControlId());

        } else {
            newValue = value.clone(getControlId());
        }

        // An empty value marked default is filled from the device location once there is a fix
        // (latitude 0 means none yet). isDefault may be null, so it is checked before unboxing.
        final boolean initializeLocation =
                newValue.isEmpty() && newValue.isDefault() != null && newValue.isDefault()
                        && SnappiiApplication.getInstance().getLocation().getLatitude() != 0;
        // A value with coordinates but a blank path gets its map image URL rebuilt before display.
        final boolean updateLocation =
                !newValue.isEmpty() && StringUtils.isBlank(newValue.getPath());

        if (initializeLocation) {
            final Location deviceLocation = SnappiiApplication.getInstance().getLocation();

            newValue.setLatitude(deviceLocation.getLatitude());
            newValue.setLongitude(deviceLocation.getLongitude());
            // The path is built from the device coordinates just copied in, before the value is
            // marked non-empty.
            updatePath(newValue);
            newValue.setEmpty(false);
            // setValue notifies the view listener only when it changed the value itself, in this
            // branch or the next one.
            notifyViewListener(newValue);

        } else if (updateLocation) {
            updatePath(newValue);
            notifyViewListener(newValue);
        }

        // Always runs, so the display follows the value even when no listener was called.
        internalSetValue(newValue);
    }

    private void internalSetValue(final SLocationValue location) {
        this.location = location;
        final String path = this.location.getPath();
        if (StringUtils.isNotBlank(path)) {
            showImage(path);
        } else {
            hideImage();
        }
    }

    /**
     * Sets the path to the map image URL for the value's own coordinates.
     */
    private static void updatePath(SLocationValue sLocation) {
        final String path =
                LocationUtils.getMapImageUrl(sLocation.getLatitude(), sLocation.getLongitude());

        sLocation.setPath(path);
    }

    public static SLocationInputView createView(Context context, LocationInput locationInput) {
        SLocationInputView view = new SLocationInputView(context);

        view.setControlId(locationInput.getControlId());
        view.setRequired(locationInput.isRequired());
        view.setScaleType(locationInput.getImageScaleType());

        return view;
    }

    @Override
    protected void onClickInternal(View view) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    public boolean isEmpty() {
        // Reads the clone from getValue; a stored null counts as empty.
        final SLocationValue value = getValue();
        return value == null || value.isEmpty();
    }

    @Override
    public void clear() {
        final SLocationValue locationValue = SLocationValue.createEmpty();
        locationValue.setControlId(getControlId());

        // Goes straight to internalSetValue, so none of setValue's default-location or path logic
        // refills the cleared value.
        internalSetValue(locationValue);

        notifyViewListener(locationValue);
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        if (!getControlId().equals(bundle.getControlId())) return false;

        Timber.d(bundle.toString());

        if (bundle.getResultCode() == Activity.RESULT_OK) {
            final Bundle extras = bundle.getData().getExtras();
            // Missing coordinates read as 0.0 from the extras.
            double longitude = extras.getDouble("longitude");
            double latitude = extras.getDouble("latitude");
            String address = extras.getString("address");
            String absolutePath = extras.getString("file");
            mapType = extras.getInt("mapType", -1);

            final SLocationValue value = new SLocationValue(latitude, longitude, address);
            value.setControlId(getControlId());
            value.setPath(absolutePath);
            // Marks the pick as the user's own, so setValue's device-location fill does not apply
            // to it.
            value.setDefault(false);

            internalSetValue(value);

            notifyViewListener(value);

            notifyUserInputListener();
        }
        // Returns false even after handling a matching result.
        return false;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (location != null) {
                location.setEnabled(enabled);
            }
        }
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * The user-input listener runs before clear, while the old value is still stored.
     */
    public void onClearInput() {
        notifyUserInputListener();
        clear();
    }
}
