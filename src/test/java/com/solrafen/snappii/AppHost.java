package com.solrafen.snappii;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.snappii.construction_photos_app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's host here, run by the README's start command: Robolectric creates the application
 * from the manifest, and this prints what a user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        SnappiiApplication app = (SnappiiApplication) RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        System.out.println("Started " + app.getString(R.string.app_name) + " (" + app.getPackageName() + ")");
        System.out.println("Launcher activity: " + (info != null ? info.activityInfo.name : "none"));
        System.out.println("API processor: " + app.getProcessorUrl());
    }
}
