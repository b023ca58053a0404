// Stand-in for the app's ads over Google Mobile Ads, an outside ad network: keeps the test devices
// it is given and shows no ads.
package com.solrafen.snappii.ads;

import android.app.Activity;
import android.view.ViewGroup;

public final class SAds {

    private static String[] testDevices = new String[0];

    private SAds() {
    }

    public static void init(String[] testDeviceIds) {
        testDevices = testDeviceIds.clone();
    }

    public static void showInterstitial(Activity activity, String adUnitId) {
    }

    /** The fixed banner goes into the container; no ad is shown. */
    public static void showBanner(ViewGroup container, String adUnitId) {
    }

    public static void resume() {
    }

    public static void pause() {
    }

    public static void destroy() {
    }
}
