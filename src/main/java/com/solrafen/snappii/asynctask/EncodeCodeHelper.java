package com.solrafen.snappii.asynctask;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.values.SCodeValue;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Turns the result of the bar/QR code scanner into a code value: the scanned text and a picture
 * of the code drawn anew (zxing), stored as a PNG among the app's pictures.
 */
public class EncodeCodeHelper {

    /** Extras of the scanner's result: the text read and the code's format (a zxing BarcodeFormat name). */
    public static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";
    public static final String EXTRA_SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";

    /**
     * Pixel sizes used when the caller passes 0: square for 2D codes, 600x300 for linear ones.
     */
    private static final int QR_SIZE = 400;
    private static final int BARCODE_WIDTH = 600;
    private static final int BARCODE_HEIGHT = 300;

    private final AsyncHandler<SCodeValue> handler;
    private final SCodeValue current;
    private final Intent scanResult;
    private final int width;
    private final int height;

    private EncodeCodeHelper(AsyncHandler<SCodeValue> handler, SCodeValue current, Intent scanResult, int width, int height) {
        this.handler = handler;
        this.current = current;
        this.scanResult = scanResult;
        this.width = width;
        this.height = height;
    }

    /**
     * A task that, once executed, encodes off the main thread and answers the handler on it:
     * onSuccess with the new value (a copy of the current one with the scan's text and picture),
     * onSuccess(null) when the result can't be drawn as its format, onError when the picture can't
     * be stored. A width or height of 0 takes the format's usual size.
     */
    public static EncodeCodeHelper encodeFromAsync(Context context, AsyncHandler<SCodeValue> handler,
                                                   SCodeValue current, Intent scanResult, int width, int height) {
        return new EncodeCodeHelper(handler, current, scanResult, width, height);
    }

    public void execute() {
        // Returns at once; the encode runs on an io thread and the handler is answered on the main
        // thread. The subscription is not kept, so it cannot be cancelled.
        Single.fromCallable(this::encode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> handler.onSuccess(result.value),
                        e -> handler.onError(e instanceof Exception ? (Exception) e : new Exception(e)));
    }

    private Result encode() throws IOException {
        // A missing intent or empty text answers onSuccess(null), not an error.
        String text = scanResult != null ? scanResult.getStringExtra(EXTRA_SCAN_RESULT) : null;
        if (StringUtils.isEmpty(text)) {
            // Wrapped because RxJava 2 does not allow fromCallable to return null.
            return new Result(null);
        }
        String formatName = scanResult.getStringExtra(EXTRA_SCAN_RESULT_FORMAT);
        BarcodeFormat format;
        BitMatrix matrix;
        try {
            // No format extra means QR_CODE; an unknown name makes valueOf throw
            // IllegalArgumentException, handled below as "can't be drawn".
            format = formatName != null ? BarcodeFormat.valueOf(formatName) : BarcodeFormat.QR_CODE;
            boolean square = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX
                    || format == BarcodeFormat.AZTEC;
            // Example: QR_CODE with 0 x 0 is 400x400, CODE_128 with 0 x 0 is 600x300, and a given
            // width of 800 is used as is.
            int w = width > 0 ? width : square ? QR_SIZE : BARCODE_WIDTH;
            int h = height > 0 ? height : square ? QR_SIZE : BARCODE_HEIGHT;
            // zxing may return a matrix bigger than w x h when the text needs it; toBitmap uses
            // the matrix's own size.
            matrix = new MultiFormatWriter().encode(text, format, w, h);
        } catch (WriterException | IllegalArgumentException e) {
            // Text the format can't hold (wrong length or characters) ends as onSuccess(null), and
            // no file is made.
            return new Result(null);
        }

        // A new file for every encode; earlier pictures are not removed here.
        File file = InternalStorageProvider.getInstance().getAppStorage().pictures()
                .newFile("code_" + System.currentTimeMillis() + ".png");
        // An IOException while writing goes to onError, and the file may be left partly written.
        try (OutputStream out = new FileOutputStream(file)) {
            toBitmap(matrix).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The copy keeps the current value's control id; with no current value an empty one is
        // made.
        SCodeValue value = current != null ? current.clone(current.getControlId()) : SCodeValue.createEmpty();
        value.setTextValue(text);
        value.setPath(file.getAbsolutePath());
        value.setEmpty(false);
        return new Result(value);
    }

    private static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Row-major, one ARGB int per module: a 400x400 matrix needs 160000 ints.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Set bits are dark modules on a white ground.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Carries a value that may be null through the Single. */
    private static class Result {
        final SCodeValue value;

        Result(SCodeValue value) {
            this.value = value;
        }
    }
}
