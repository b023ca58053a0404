package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import android.os.Bundle;

import com.solrafen.snappii.imageloader.Photo;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.values.SPhotoSetValue;

import java.io.File;
import java.util.List;

import snappii.store2phone.com.permissiondispatcher.PermissionsReport;

/**
 * The multiple-photo input: a grid of photos (View) driven by MultiplePhotoPresenter.
 */
public interface MultiplePhotoContract {

    interface View {
        void setPresenter(Presenter presenter);

        void setDrawableFactory(DrawableFactoryImpl drawableFactory);

        /** 1 edit (photos can be added), 0 show only. */
        void setViewMode(int viewMode);

        void setPadding(int left, int top, int right, int bottom);

        /** Builds the view once presenter, drawables, mode and padding are set. */
        void init();

        /** Lets the user pick how to add photos; the pick goes to Presenter.actionChosen. */
        void showActionDialog(List<SelectionItems> items);

        /** Opens the album screen of the photos (extras in the bundle) for a result. */
        void showAlbum(int requestCode, Bundle bundle);

        /** Asks for the permission; the report goes to Presenter.processPermissionReport. */
        void checkPermissions(String permission);

        /** Starts the camera, which writes the photo into the output file. */
        void openCamera(int requestCode, File output);

        /** Starts the gallery picker (Matisse). */
        void openLibrary(int requestCode);

        /** Starts the document picker for images (cloud storage). */
        void openCloud(int requestCode);

        void showError(int resId);

        void showError(String message);

        boolean checkNeedShowingRationale(String permission);

        void showRationaleForPermission();

        void showLoading();

        void hideLoading();

        void setRequired(boolean required);

        void clearAll();

        void showPhotoItem(List<Photo> photos);

        void setEnabled(boolean enabled);
    }

    interface Presenter {
        void addNewPhotoItem();

        void showPhotoItemInFullScreen(int position);

        void actionChosen(String actionId);

        boolean onActivityResult(SBundle bundle);

        void processPermissionReport(PermissionsReport report);

        SPhotoSetValue getValue();

        void setValue(SPhotoSetValue value);

        String getControlId();

        void setViewEnabled(boolean enabled);

        void setSViewListener(SViewListener listener);

        void setUserInputListener(UserInputListener listener);

        void onAttachedView();

        void onDetachedView();

        void onDestroyView();
    }

    /** One way to add photos: its title and its action id ("actionCamera"...). */
    class SelectionItems {
        public final String title;
        public final String id;

        public SelectionItems(String title, String id) {
            this.title = title;
            this.id = id;
        }
    }
}
