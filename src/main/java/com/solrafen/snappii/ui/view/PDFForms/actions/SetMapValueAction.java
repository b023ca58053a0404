/*
 * Fills a PDF form field from a location picked in LocationInActivity, in one of four forms chosen
 * by the type given to the constructor. run first calls the superclass run, then asks the app's
 * location strategy to check location access, and opens the picker once that check finishes,
 * whether it succeeds or fails. The request code comes from ActivityResultBus and is keyed by an
 * SBundle that carries the parent control id, the result type "map" and the field id.
 * setExternalValue takes the picked value as an SLocationValue, converts it according to the type
 * and reports the resulting string through notifyValueChanged. For TEXT_LOCATION fields that
 * string is replaced by a JSON object.
 */
package com.solrafen.snappii.ui.view.PDFForms.actions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.values.SLocationValue;

import io.reactivex.observers.DisposableSingleObserver;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class SetMapValueAction extends SetValueFromActivityAction {

    /**
     * Values for the constructor's type argument; the type picks both the icon and the way
     * setExternalValue turns a location into text.
     */
    public static final int MAP_COORDINATES = 1;
    public static final int MAP_IMAGE_LINK = 2;
    public static final int MAP_ADDRESS = 3;
    public static final int MAP_IMAGE = 4;
    /**
     * Set once in the constructor; any other number shows the map_image icon and matches no case
     * in setExternalValue.
     */
    private int type;

    public SetMapValueAction(Context context, String parentControlId, String controlId, PdfField pdfField, int type) {
        // The constructor takes parentControlId before controlId, but the superclass receives them
        // as controlId, pdfField, parentControlId, so keep this order when editing either
        // signature.
        super(context, controlId, pdfField, parentControlId);
        this.type = type;
    }

    @Override
    public int getIcon() {
        int res;
        switch (type) {
            case MAP_IMAGE:
                res = R.drawable.map_image;
                break;
            case MAP_COORDINATES:
                res = R.drawable.map_coordinates;
                break;
            case MAP_IMAGE_LINK:
                res = R.drawable.map_link;
                break;
            case MAP_ADDRESS:
                res = R.drawable.map_text_address;
                break;
            default:
                res = R.drawable.map_image;
        }

        return res;
    }

    @Override
    public void setExternalValue(Object value) {
        // The value must be an SLocationValue; any other type throws ClassCastException here,
        // before anything is reported.
        SLocationValue locationValue = (SLocationValue) value;

        // Stays empty when the type matches no case or when the link or image conversion throws,
        // and the empty string is then reported.
        String valueToSave = "";
        switch (type) {
            case MAP_COORDINATES:
                valueToSave = locationValue.toString();
                break;
            case MAP_IMAGE_LINK:
                try {
                    // Only the path part of the location's URI is passed to coverNotUploadedLink;
                    // any exception is logged and the value stays empty.
                    valueToSave = PdfViewer.coverNotUploadedLink(Uri.parse(locationValue.getPath()).getPath());
                } catch (Exception e) {
                    Timber.e(e);
                }
                break;
            case MAP_ADDRESS:
                valueToSave = locationValue.getDescription();
                break;
            case MAP_IMAGE:
                try {
                    // Glide's get() blocks the calling thread until the image is loaded and
                    // decoded at the field's width and height.
                    Bitmap bitmap = GlideApp.with(getContext())
                            .asBitmap()
                            .load(locationValue.getPath())
                            .submit(getItemOptions().width, getItemOptions().height)
                            .get();
                    // The bitmap is written through saveBitmapToFile, using the path part of the
                    // location's URI, and the string it returns becomes the value.
                    valueToSave = PdfViewer.saveBitmapToFile(bitmap, Uri.parse(locationValue.getPath()).getPath());
                } catch (Exception e) {
                    Timber.e(e);
                }
                break;
        }

        // For TEXT_LOCATION fields the switch result is discarded and JSON is saved instead,
        // shaped as {"value": description, "additionalValues": {"location": location text,
        // "map_image": path}}.
        if (getItemOptions().itemType == FieldType.TEXT_LOCATION) {
            JsonObject jsonObject = new JsonObject();
            JsonObject additionalValues = new JsonObject();
            additionalValues.addProperty("location", locationValue.toString());
            additionalValues.addProperty("map_image", locationValue.getPath());
            jsonObject.addProperty("value", locationValue.getDescription());
            jsonObject.add("additionalValues", additionalValues);
            valueToSave = jsonObject.toString();
        }


        notifyValueChanged(valueToSave);
    }

    @Override
    public void run() {
        super.run();
        startLocationActivity();
    }

    private void startLocationActivity() {
        // getContext() must be an RxPermissionDispatcherActivity or the cast throws. The Boolean
        // result is ignored, so the check only decides when the picker opens, never whether it
        // opens.
        SnappiiApplication
                .getInstance()
                .getAppModule()
                .getLocationProvider()
                .getStrategy()
                .checkLocation((RxPermissionDispatcherActivity) getContext())
                .subscribe(new DisposableSingleObserver<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        startIntent();
                    }

                    @Override
                    public void onError(Throwable e) {
                        startIntent();
                    }
                });

    }

    private void startIntent() {
        SBundle bundle = new SBundle(getParentControlId());
        // The extras below are put into the same bundle object after it has been passed to
        // generateRequestCode.
        int requestId = ActivityResultBus.getInstance().generateRequestCode(bundle);
        Intent intent = new Intent(getContext(), LocationInActivity.class);
        // The field id goes both on the intent and into the bundle kept with the request code.
        intent.putExtra("fieldId", getItemOptions().fieldId);
        bundle.getBundle().putString("activityResultType", "map");
        bundle.getBundle().putInt("fieldId", getItemOptions().fieldId);
        getActivityStarter().startActivityForResult(intent, requestId);
    }
}
