/*
 * Shows one DrawingView as the whole screen. The view keeps a white bitmap the size of the view. A
 * stroke is built in a Path while the finger moves and drawn onto the bitmap when the finger
 * lifts. The Done item writes the bitmap as a PNG into the app's picture storage and returns its
 * absolute path with the paint's width and colour.
 */
package com.solrafen.snappii.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * The drawing pad of a drawing input: the user draws with a finger in the brush given by the
 * extras "stroke_width" and "brush_color"; Done returns the picture's path ("image_uri") with the
 * brush used.
 */
public class DrawingActivity extends AppCompatActivity {

    /**
     * Id of the single menu item this screen adds.
     */
    public static final int MENU_DONE = 1;

    private DrawingView drawing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The brush falls back to a width of 10 and black when the extras are missing.
        drawing = new DrawingView(this, getIntent().getFloatExtra("stroke_width", 10f),
                getIntent().getIntExtra("brush_color", Color.BLACK));
        setContentView(drawing);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_DONE, 0, Utils.getLocalString("doneButton", "Done"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, or Done pressed before the view has a size and so has no bitmap, goes to
        // default handling and the screen stays open.
        if (item.getItemId() != MENU_DONE || drawing.bitmap == null) {
            return super.onOptionsItemSelected(item);
        }
        // Named by the current time in milliseconds plus ".png".
        File file = InternalStorageProvider.getInstance().getAppStorage().pictures()
                .newFile(System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the stored picture matches the bitmap pixel for pixel.
            drawing.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Timber.e(e);
            // Returning true consumes the tap, so a failed write leaves the screen open without
            // setting a result.
            return true;
        }
        // The brush values come from the paint, which only the constructor sets, so they match the
        // extras or their defaults.
        setResult(RESULT_OK, new Intent().putExtra("image_uri", file.getAbsolutePath())
                .putExtra("stroke_width", drawing.paint.getStrokeWidth())
                .putExtra("brush_color", drawing.paint.getColor()));
        finish();
        return true;
    }

    /** Draws finger strokes onto a white bitmap of its own size. */
    private static class DrawingView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private Bitmap bitmap;
        private Canvas canvas;

        DrawingView(Context context, float strokeWidth, int color) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(color);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Each size change starts a new blank white bitmap, so strokes drawn before it are not
            // carried over.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas screen) {
            // The committed strokes are drawn first and the stroke in progress on top of them.
            if (bitmap != null) {
                screen.drawBitmap(bitmap, 0, 0, null);
            }
            screen.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only down, move and up are handled; any other action returns false and does not
            // redraw.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    // Before the first size change there is no canvas, so the stroke is dropped
                    // but the path is still reset.
                    if (canvas != null) {
                        canvas.drawPath(path, paint);
                    }
                    // Cleared after committing, so the next stroke starts with an empty path and
                    // is not drawn twice.
                    path.reset();
                    break;
                default:
                    return false;
            }
            // Redraws so the stroke in progress follows the finger.
            invalidate();
            return true;
        }
    }
}
