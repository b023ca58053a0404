/*
 * A form control that captures a scanned QR or barcode and shows a thumbnail of the stored code
 * image. A tap hides the keyboard. With no stored image it starts a scan at once; otherwise it
 * opens a result dialog with Scan, Clear and OK. A scan is started through the inherited
 * `sButtonClickListener`. The result comes back through `onActivityResult`, is matched by control
 * id, and is handed to `EncodeCodeHelper` as an async task with this view as handler. A good
 * result reopens the result dialog so the user can confirm it, and a null result or an error
 * offers a retry.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.asynctask.EncodeCodeHelper;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCodeValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SCodeInputView extends ImageIconInputView<SCodeValue> implements AsyncHandler<SCodeValue>, SCanBeChanged, SCanBeCleared, SView<SCodeValue>, WaitActivityResult {

    /**
     * Always a clone tagged with this control's id; null until the first `setValue`.
     */
    private SCodeValue value;

    public SCodeInputView(Context context) {
        super(context);
    }

    @Override
    public SCodeValue getValue() {
        // Hands out a copy, so callers cannot change the stored value.
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SCodeValue value) {
        // The argument must be non-null. Cloning also re-tags it with this control's id.
        this.value = value.clone(getControlId());
        String path = this.value.getPath();

        // `isBlank` also treats a whitespace-only path as missing, so no image is loaded for it.
        if (this.value.isEmpty() || StringUtils.isBlank(path)) {
            hideImage();
        } else {
            showImage(path);
        }
        // Runs on every set, including `clear`.
        notifyViewListener(this.value);
    }

    public static SCodeInputView createView(Context context, CodeInput config) {
        SCodeInputView view = new SCodeInputView(context);
        view.setScaleType(config.getImageScaleType());
        view.setControlId(config.getControlId());
        view.setRequired(config.isRequired());
        view.initIconResourceId(config.isQRCode()
                ? R.drawable.ic_qrcode_scan_black_48dp
                : R.drawable.ic_barcode_scan_black_48dp);
        return view;
    }

    @Override
    protected void onClickInternal(View v) {
        Utils.hideKeyboard(getContext(), v);
        // The context must be an Activity, or the cast throws.
        showScanDialog(getValue(), (Activity) getContext());
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Results for other controls return false so another view can take them. A matching result
        // returns true even when the scan was cancelled.
        if (getControlId().equals(bundle.getControlId())) {
            Timber.d(bundle.toString());
            if (bundle.getResultCode() == Activity.RESULT_OK) {
                // Encoding runs in the background and replies to `onSuccess` or `onError`. The
                // user-input listener is told right after the task starts, before any result has
                // arrived.
                EncodeCodeHelper.encodeFromAsync(getContext(), this,
                        getValue(), bundle.getData(), 0, 0).execute();
                notifyUserInputListener();
            }
            return true;
        }
        return false;
    }

    private void showRetryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Code scanned incorrectly. Please, try again")
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("retryButton", "Retry"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Retry goes back through the same listener path as a normal scan.
                                startScanner();
                            }
                        })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showScanDialog(final SCodeValue result, final Activity activity) {
        // With nothing to show, the scanner starts directly and no dialog appears.
        if (result == null || result.isEmpty() || StringUtils.isBlank(result.getPath())) {
            startScanner();
        } else {
            final Dialog dialog = new Dialog(activity);
            dialog.setContentView(R.layout.scan_code);
            dialog.setTitle("Scan Result");

            // This image id comes from the ZXing library's resources, not the app's, so the
            // `scan_code` layout must contain that id.
            ImageView imageView = dialog.findViewById(com.google.zxing.client.android.R.id.image_view);
            String path = result.getPath();

            // Both of Glide's caches are bypassed, so the file at this path is read fresh every
            // time the dialog opens.
            GlideApp.with(getContext())
                    .load(path)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(imageView);
            TextView textView = dialog.findViewById(R.id.contents_text_view);
            textView.setText(result.getTextValue());

            dialog.setCancelable(true);

            // The stored value stays unchanged until the new scan result arrives.
            dialog.findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    startScanner();
                    dialog.cancel();
                }
            });

            dialog.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clear();
                    dialog.cancel();
                }
            });

            // A fresh encode result becomes the stored value only through this OK button.
            // Dismissing the dialog with Back leaves the old value in place.
            dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(result);
                    dialog.cancel();
                }
            });

            dialog.show();
        }
    }

    @Override
    public void clear() {
        setValue(SCodeValue.createEmpty());
    }

    private void startScanner() {
        // With no listener set, a scan request does nothing.
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real change, and copies the enabled flag onto the stored value as well.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (this.value != null) {
                this.value.setEnabled(enabled);
            }
        }
    }

    @Override
    public void onSuccess(SCodeValue value) {
        // A null result is treated as a failed scan.
        if (value != null) {
            showScanDialog(value, (Activity) getContext());
        } else {
            showRetryDialog();
        }
    }

    @Override
    public void onError(Exception ex) {
        // Encoding failed too, so the user is offered a rescan.
        Timber.e(ex);
        showRetryDialog();
    }
}
