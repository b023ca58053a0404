package com.solrafen.snappii.ui.activities;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import com.snappii.construction_photos_app.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The store licence key (R.string.iap, blank in the app) of the build under test: the public half
 * of a key pair whose private half only the test, acting as the store, signs purchases with.
 */
@Implements(Resources.class)
public class ShadowLicenceKey extends ShadowResources {

    public static String key;

    @RealObject
    private Resources real;

    @Implementation
    protected CharSequence getText(int id) {
        return id == R.string.iap && key != null ? key : reflector(Real.class, real).getText(id);
    }

    @ForType(Resources.class)
    interface Real {
        @Direct
        CharSequence getText(int id);
    }
}
