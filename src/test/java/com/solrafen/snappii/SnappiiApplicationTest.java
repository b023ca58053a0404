/*
 * Checks that onCreate of the Robolectric-created application sets up shared state: the static
 * instance and form manager, a crash-reporting Timber tree planted first, an existing photos
 * folder, and a working Glide setup.
 */
package com.solrafen.snappii;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.logger.CrashlyticsReportingTree;
import com.solrafen.snappii.storage.InternalStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class SnappiiApplicationTest {

    @Test
    public void onCreateSetsUpTheProcessWideState() {
        SnappiiApplication app = (SnappiiApplication) RuntimeEnvironment.getApplication();
        assertSame(app, SnappiiApplication.getInstance());
        assertNotNull(SnappiiApplication.getFormManager());
        assertTrue(Timber.forest().get(0) instanceof CrashlyticsReportingTree);
        assertTrue(InternalStorageProvider.getInstance().getAppStorage().photos().newFile("a.jpg")
                .getParentFile().isDirectory());

        ImageView view = new ImageView(app);
        // Glide stores its request as a tag on the target view, so finding a tag under glide_tag
        // shows that this id is the one in use.
        GlideApp.with(app).load(new ColorDrawable()).into(view);
        assertNotNull(view.getTag(R.id.glide_tag));
    }
}
