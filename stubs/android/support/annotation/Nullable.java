// Replaces the Android support library's @Nullable (not on Maven Central), named by the
// SwipeLayout library (com.daimajia.swipelayout 1.2.0).
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A value that may be null. */
@Retention(RetentionPolicy.CLASS)
public @interface Nullable {
}
