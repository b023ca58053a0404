package com.solrafen.snappii.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SnappiiGlideModuleTest {

    @Test
    public void loadsAPhotosThumbnailAndDrawableStrings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File original = new File(app.getCacheDir(), "a_orig.png");
        File thumb = new File(app.getCacheDir(), "a_thumb.png");
        writePng(original, 40);
        writePng(thumb, 8);

        Drawable photo = await(GlideApp.with(app).load(new Photo(original.getPath(), thumb.getPath()))
                .submit());
        // The original is 40 pixels wide and the thumbnail 8, so a width of 8 shows the thumbnail
        // was decoded.
        assertEquals(8, photo.getIntrinsicWidth());

        Drawable icon = await(GlideApp.with(app).load("drawable://" + android.R.drawable.star_on).submit());
        assertNotNull(icon);
    }

    private static void writePng(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Idles the main looper and sleeps in 10 ms steps, at most 500 times (about five seconds), so
     * callbacks posted to the main thread can run; get then blocks for the result or throws the
     * request's failure.
     */
    private static <T> T await(FutureTarget<T> target) throws Exception {
        for (int i = 0; i < 500 && !target.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return target.get();
    }
}
