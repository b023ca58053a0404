// Replaces the Android support library's ViewCompat (not on Maven Central): the members the
// SwipeLayout library (com.daimajia.swipelayout 1.2.0) calls.
package android.support.v4.view;

import android.view.View;

/** View calls of the platform, as the support library gave them. */
public class ViewCompat {

    public static int getLayoutDirection(View view) {
        return view.getLayoutDirection();
    }

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
