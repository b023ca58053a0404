// Replaces the Android support library's GravityCompat (not on Maven Central): the member the
// SwipeLayout library (com.daimajia.swipelayout 1.2.0) calls.
package android.support.v4.view;

import android.view.Gravity;

/** Gravity calls of the platform, as the support library gave them. */
public class GravityCompat {

    public static int getAbsoluteGravity(int gravity, int layoutDirection) {
        return Gravity.getAbsoluteGravity(gravity, layoutDirection);
    }
}
