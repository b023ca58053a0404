/*
 * An abstract ImageView base for form inputs that shows either a tinted placeholder icon, drawn as
 * one layer of the view's background, or an image loaded with Glide and clipped to rounded
 * corners. showImage hides the icon and starts a load with this view as the request listener, so
 * onResourceReady and onLoadFailed both keep the icon hidden, and hideImage cancels the load and
 * shows the icon again. The icon's tint follows the drawable state, which onCreateDrawableState
 * extends with the required state while needRequiredState holds. That is why setRequired,
 * setIconResourceId and showIcon refresh drawable state. Subclasses react to clicks through
 * onClickInternal, which onClick throttles.
 */
package com.solrafen.snappii.ui.view.styled;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.imageloader.FixedSizeDrawable;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.imageloader.Photo;
import com.solrafen.snappii.imageloader.Tinter;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.validation.ValidationsFactory;
import com.solrafen.snappii.ui.view.CustomViewStates;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import java.util.List;

import timber.log.Timber;

public abstract class ImageIconInputView<V extends SValue> extends ImageView implements View.OnClickListener, RequestListener<Drawable>, ViewLifecycleListener, SCanBeChanged, SClickable, SView<V> {

    private String controlId;
    private boolean required;
    private String path;
    /**
     * Inner corner radius used to clip the image in onDraw; init computes it once from resources.
     */
    private int cornerRadius = 0;
    /**
     * Resource id of the icon currently placed in the background's icon layer; 0 until
     * initIconResourceId first runs.
     */
    private int backgroundIconResource;

    /**
     * Reused by every onDraw call, so drawing allocates no new rect or path.
     */
    private final RectF mDstRect = new RectF();
    private final Path mClipPath = new Path();

    private UserInputListener userInputListener;
    /**
     * Starts as the DUMMY listener, but onDestroyView sets it to null, which is why
     * notifyViewListener checks for null.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    protected SButtonListener sButtonClickListener = null;

    public ImageIconInputView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setAdjustViewBounds(true);
        setScaleType(ScaleType.CENTER_CROP);
        setOnClickListener(this);
        // This background must be a LayerDrawable with the layer id image_input_icon_layer,
        // because getCustomBackground casts to LayerDrawable and showIcon looks that layer up.
        setBackgroundResource(R.drawable.image_input_background_with_icon);
        // Subtracting half the border width keeps the clip inside the border stroke; the int cast
        // truncates, so a 8px radius with a 2px border gives 8 - 1.0 = 7, and a 3px border gives
        // 6.5, stored as 6.
        cornerRadius = (int) (getResources().getDimensionPixelSize(R.dimen.input_field_corner_radius) - getResources().getDimensionPixelSize(R.dimen.input_field_border_width) / 2f);
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    public void setIconResourceId(int resId) {
        if (initIconResourceId(resId)) {
            refreshDrawableState();
            invalidate();
        }
    }

    /**
     * Returns false, changing nothing, when the same non-zero id is already set; an id of 0 is
     * never treated as already set. setIconResourceId refreshes and redraws only when this returns
     * true.
     */
    public boolean initIconResourceId(int resId) {
        if (resId != 0 && resId == backgroundIconResource) {
            return false;
        }
        Drawable icon = getIconById(resId);
        Drawable iconInLayers = getCustomBackground().findDrawableByLayerId(R.id.image_input_icon_layer);
        // Copies the old icon's state onto the new one, so its tint matches the current enabled
        // and required state before the next state refresh.
        if (iconInLayers != null) {
            icon.setState(iconInLayers.getState());
        }
        getCustomBackground().setDrawableByLayerId(R.id.image_input_icon_layer, icon);
        backgroundIconResource = resId;
        return true;
    }

    private Drawable getIconById(int resId) {
        int iconSize = getResources().getDimensionPixelOffset(R.dimen.input_icon_size);

        int disabledColor = getResources().getColor(R.color.disabled_input_border_color);
        int errorColor = getResources().getColor(R.color.required_input_border_color);
        int normalColor = getResources().getColor(R.color.normal_input_border_color);

        // A ColorStateList takes the first matching row, so a required enabled field gets the
        // error color and any other enabled field the normal color. Anything disabled falls
        // through to the disabled color, either by the required-only row or the wildcard.
        int[][] states = {
                new int[]{R.attr.state_required, android.R.attr.state_enabled}, //required + enabled
                new int[]{-R.attr.state_required, android.R.attr.state_enabled}, //not required + enabled
                new int[]{R.attr.state_required}, //required + disabled
                StateSet.WILD_CARD//disabled
        };
        int[] colors = new int[]{
                errorColor,
                normalColor,
                disabledColor,
                disabledColor
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        Drawable sourceIconDrawable = ContextCompat.getDrawable(getContext(), resId).mutate();
        // Wraps the icon so it always reports a square of input_icon_size on each side, whatever
        // the source drawable's own size.
        FixedSizeDrawable fixedSizeDrawable = new FixedSizeDrawable(sourceIconDrawable.getConstantState().newDrawable(), iconSize, iconSize);
        return Tinter.tint(fixedSizeDrawable, colorStateList);
    }

    public void showImage(String path) {
        // Ignoring a repeated path stops the same image from being reloaded; hideImage resets path
        // to null so the same path can be shown again later.
        if(path == null || path.equals(this.path)) {
            return;
        }
        this.path = path;
        showIcon(false);
        Photo photo = getPhoto(path);
        // The load is cleared when the view detaches and waits for layout before sizing; this view
        // is the listener, so the icon stays hidden whether the load succeeds or fails.
        GlideApp.with(getContext())
                .load(photo)
                .placeholder(R.color.placeholder_color)
                .error(R.color.error_color)
                .listener(this)
                .into(this)
                .clearOnDetach()
                .waitForLayout();
    }

    private Photo getPhoto(String path) {
        String thumbPath = null;
        //remote S3 originals: derive the thumbnail URL from the original one
        if(!FileUtils.isLocalFile(path) && path.contains("s3.amazonaws.com")
                && path.contains("_orig")) {
            String[] parts = path.split("_orig");
            thumbPath = parts[0] + "_thumb.jpg";
        }
        return new Photo(path, thumbPath);
    }

    public void showIcon(boolean show) {
        // Alpha 0 hides the icon layer while keeping it in the background, so the icon can be
        // shown again without rebuilding it.
        int alpha = show ? 255 : 0;
        getCustomBackground().findDrawableByLayerId(R.id.image_input_icon_layer).setAlpha(alpha);
        refreshDrawableState();
    }

    public void hideImage() {
        path = null;
        GlideApp.with(getContext()).clear(this);
        setImageDrawable(null);
        // Applies the grayscale filter again to match the current enabled state after the image is
        // cleared.
        setImageEnabled(isEnabled());
        showIcon(true);
    }

    public void setRequired(boolean required) {
        this.required = required;
        refreshDrawableState();
    }

    protected void notifyUserInputListener() {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    protected void notifyViewListener(V value) {
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
    }

    private long lastClickMills = 0;

    @Override
    public void onClick(View v) {
        long clickTimeMills = System.currentTimeMillis();
        // Drops a click within 500 ms of the last accepted one; lastClickMills changes only on
        // accepted clicks, so clicks at 1000, 1400 and 1600 ms run the first and third (1600 -
        // 1000 = 600).
        if(clickTimeMills - lastClickMills < 500) {
            //we just got click, skip current
            return;
        }
        lastClickMills = clickTimeMills;
        onClickInternal(v);
    }

    protected void onClickInternal(View v) {

    }

    @Override
    public void setEnabled(boolean enabled) {
        // Returning early on no change avoids rebuilding the color filter each time.
        if (enabled == isEnabled()) {
            return;
        }
        setImageEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    private void setImageEnabled(boolean enabled) {
        if (!enabled) {
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 renders the loaded image in grayscale while the view is disabled.
            matrix.setSaturation(0);
            ColorMatrixColorFilter matrixColorFilter = new ColorMatrixColorFilter(matrix);
            setColorFilter(matrixColorFilter);
        } else {
            clearColorFilter();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so the required state can be merged into the array without
        // overflowing it.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (needRequiredState()) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if(drawable == null) {
            return;
        }
        // Drawables that report a zero width or height are not drawn at all.
        if(drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            return;
        }
        Matrix matrix = getImageMatrix();
        // The fast path draws without the rounded clip; it is taken only when there is no image
        // matrix and no top or left padding.
        if (matrix == null && getPaddingTop() == 0 && getPaddingLeft() == 0) {
            drawable.draw(canvas);
        } else {
            int saveCount = canvas.getSaveCount();
            canvas.save();

            // The clip rect is the content area inside the padding, in view-local coordinates. It
            // is clipped before the translate, so it stays in view coordinates while the image is
            // then placed by the padding offset and the image matrix.
            mDstRect.set(getPaddingLeft(), getPaddingTop(), getRight() - getLeft() - getPaddingRight(), getBottom() - getTop() - getPaddingBottom());
            mClipPath.reset();
            mClipPath.addRoundRect(mDstRect, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(mClipPath);

            canvas.translate(getPaddingLeft(), getPaddingTop());
            if (matrix != null) {
                canvas.concat(matrix);
            }
            drawable.draw(canvas);
            // Restoring to the saved count undoes both the clip and the transforms, so later
            // drawing is unaffected.
            canvas.restoreToCount(saveCount);
        }
    }

    private LayerDrawable getCustomBackground() {
        return (LayerDrawable) getBackground();
    }

    protected boolean needRequiredState() {
        if (!required) {
            return false;
        }
        // The required state shows only while the field is required and its value is null or fails
        // the empty check, where any status other than 0 counts as failing.
        if (getValue() == null || ValidationsFactory.empty().validate(getValue()).getStatus() != 0) {
            return true;
        }
        return false;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.userInputListener = listener;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    protected SViewListener getSViewListener() {
        return sViewListener;
    }

    @Override
    public void setSButtonClickListener(SButtonListener sButtonClickListener) {
        this.sButtonClickListener = sButtonClickListener;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        if(e != null) {
            logRootCauses(e);
            Timber.e(e, "Load failed for: %s", model);
        } else {
            Timber.e("Load failed for: %s", model);
        }
        showIcon(false);
        // Returning false lets Glide continue and put the configured error drawable into the view.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        showIcon(false);
        // Returning false lets Glide set the loaded drawable on the view as usual.
        return false;
    }

    public void logRootCauses(GlideException e) {
        List<Throwable> rootCauses = e.getRootCauses();
        int count = rootCauses.size();
        int i = 0;
        for (Throwable cause : rootCauses) {
            i++;
            // Each root cause is logged with its 1-based position, such as "2 of 3".
            Timber.i(cause, "Request failed, root cause (" + i + " of " + count + ")");
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the listener references when the view is destroyed; the value listener becomes
        // null, not DUMMY.
        setSButtonClickListener(null);
        setUserInputListener(null);
        setSViewListener(null);
    }
}
