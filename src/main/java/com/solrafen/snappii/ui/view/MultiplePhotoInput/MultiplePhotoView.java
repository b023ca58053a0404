package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.MultiplePhotoInput;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.imageloader.Photo;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.ui.SnappiiContext;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SPhotoSetValue;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.util.List;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * The multiple-photo input: a grid of the photos, newest first, and (in edit mode) a button that
 * adds photos. A tap on a photo opens the album screen. The host activity starts the pickers and
 * must be an RxPermissionDispatcherActivity.
 */
public class MultiplePhotoView extends LinearLayout implements MultiplePhotoContract.View,
        PhotoSetRecyclerAdapter.OnPhotoClickListener, SView<SPhotoSetValue>, SCanBeChanged,
        WaitActivityResult, ViewLifecycleListener {

    private static final int COLUMNS = 4;

    private MultiplePhotoContract.Presenter presenter;
    private DrawableFactoryImpl drawableFactory;
    private int viewMode;
    private PhotoSetRecyclerAdapter adapter;
    private SquareImageView addButton;
    private ProgressBar progressBar;

    public MultiplePhotoView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public static MultiplePhotoView createView(Context context, MultiplePhotoInput control) {
        MultiplePhotoView view = new MultiplePhotoView(context);
        MultiplePhotoPresenter presenter = new MultiplePhotoPresenter(control, view);
        double scale = context instanceof SnappiiContext
                ? ((SnappiiContext) context).getSnappiiResources().getScale()
                : context.getResources().getDisplayMetrics().density;
        presenter.init(SnappiiApplication.getAppTheme(), scale);
        presenter.setValue(null);
        return view;
    }

    @Override
    public void setPresenter(MultiplePhotoContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void setDrawableFactory(DrawableFactoryImpl drawableFactory) {
        this.drawableFactory = drawableFactory;
    }

    @Override
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public void init() {
        removeAllViews();
        RecyclerView grid = new RecyclerView(getContext());
        grid.setLayoutManager(new GridLayoutManager(getContext(), COLUMNS));
        grid.setNestedScrollingEnabled(false);
        adapter = new PhotoSetRecyclerAdapter(this, GlideApp.with(getContext()).asDrawable().centerCrop());
        grid.setAdapter(adapter);
        addView(grid, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout addRow = new FrameLayout(getContext());
        addButton = new SquareImageView(getContext());
        addButton.setBackground(drawableFactory.createCellBackground());
        addButton.setImageResource(R.drawable.ic_input_photo);
        addButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addButton.setOnClickListener(v -> presenter.addNewPhotoItem());
        int size = getResources().getDimensionPixelSize(R.dimen.input_icon_size) * 2;
        addRow.addView(addButton, new FrameLayout.LayoutParams(size, size, Gravity.START));
        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(GONE);
        addRow.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ViewUtils.setVisible(addButton, viewMode == 1);
        addView(addRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void showActionDialog(List<MultiplePhotoContract.SelectionItems> items) {
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).title;
        }
        new AlertDialog.Builder(getContext())
                .setItems(titles, (dialog, which) -> presenter.actionChosen(items.get(which).id))
                .setNegativeButton(Utils.getLocalString("cancelButton"), null)
                .show();
    }

    @Override
    public void showAlbum(int requestCode, Bundle bundle) {
        Intent intent = new Intent(getContext(), PhotoAlbumActivity.class).putExtras(bundle);
        getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public void checkPermissions(String permission) {
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) getActivity())
                .requestReport(permission)
                .subscribe(report -> presenter.processPermissionReport(report));
    }

    @Override
    public void openCamera(int requestCode, File output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = FileUtils.convertUriForFileProvider(getContext(), output);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        FileUtils.grantUriPermissionForFileProvider(getContext(), uri, intent);
        getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public void openLibrary(int requestCode) {
        Matisse.from(getActivity()).choose(MimeType.ofImage()).forResult(requestCode);
    }

    @Override
    public void openCloud(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public void showError(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean checkNeedShowingRationale(String permission) {
        return RxPermissionDispatcher.shouldShowRequestPermissionRationale(getActivity(), permission);
    }

    @Override
    public void showRationaleForPermission() {
        PermissionDialog.Builder.withContext(getContext())
                .setMessage("Camera and storage permissions are needed to add photos")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }

    @Override
    public void showLoading() {
        progressBar.setVisibility(VISIBLE);
        addButton.setEnabled(false);
    }

    @Override
    public void hideLoading() {
        progressBar.setVisibility(GONE);
        addButton.setEnabled(isEnabled());
    }

    @Override
    public void setRequired(boolean required) {
        adapter.setRequired(required);
        addButton.setRequired(required);
    }

    @Override
    public void clearAll() {
        adapter.clear();
    }

    @Override
    public void showPhotoItem(List<Photo> photos) {
        adapter.setItems(photos);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        adapter.setEnabled(enabled);
        addButton.setEnabled(enabled);
    }

    @Override
    public void onPhotoClick(int position) {
        presenter.showPhotoItemInFullScreen(position);
    }

    private Activity getActivity() {
        return (Activity) getContext();
    }

    // SView: the value lives in the presenter.

    @Override
    public String getControlId() {
        return presenter.getControlId();
    }

    @Override
    public void setControlId(String controlId) {
        // The control id is the control's own (MultiplePhotoPresenter.getControlId).
    }

    @Override
    public SPhotoSetValue getValue() {
        return presenter.getValue();
    }

    @Override
    public void setValue(SPhotoSetValue value) {
        presenter.setValue(value);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        presenter.setSViewListener(listener);
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        presenter.setViewEnabled(enabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        presenter.setUserInputListener(listener);
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        return presenter.onActivityResult(bundle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        presenter.onAttachedView();
    }

    @Override
    protected void onDetachedFromWindow() {
        presenter.onDetachedView();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDestroyView() {
        presenter.onDestroyView();
    }
}
