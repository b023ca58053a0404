// Replaces the Android support library's ViewDragHelper (not on Maven Central), which the
// SwipeLayout library (com.daimajia.swipelayout 1.2.0) calls; it hands the work to androidx's.
package android.support.v4.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/** Drags a child view of a parent, through androidx.customview's ViewDragHelper. */
public class ViewDragHelper {

    /** What the parent allows and is told while a child is dragged. */
    public abstract static class Callback {
        /**
         * Unlike the support library's Callback, this one has no onViewCaptured,
         * onViewDragStateChanged or edge callbacks, so the androidx helper keeps its own defaults
         * for those events.
         */
        public abstract boolean tryCaptureView(View child, int pointerId);

        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return 0;
        }

        public int clampViewPositionVertical(View child, int top, int dy) {
            return 0;
        }

        public int getViewHorizontalDragRange(View child) {
            return 0;
        }

        public int getViewVerticalDragRange(View child) {
            return 0;
        }

        public void onViewReleased(View releasedChild, float xvel, float yvel) {
        }

        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
        }
    }

    private final androidx.customview.widget.ViewDragHelper helper;

    private ViewDragHelper(ViewGroup parent, final Callback callback) {
        helper = androidx.customview.widget.ViewDragHelper.create(parent,
                new androidx.customview.widget.ViewDragHelper.Callback() {
                    @Override
                    public boolean tryCaptureView(View child, int pointerId) {
                        return callback.tryCaptureView(child, pointerId);
                    }

                    @Override
                    public int clampViewPositionHorizontal(View child, int left, int dx) {
                        return callback.clampViewPositionHorizontal(child, left, dx);
                    }

                    @Override
                    public int clampViewPositionVertical(View child, int top, int dy) {
                        return callback.clampViewPositionVertical(child, top, dy);
                    }

                    @Override
                    public int getViewHorizontalDragRange(View child) {
                        return callback.getViewHorizontalDragRange(child);
                    }

                    @Override
                    public int getViewVerticalDragRange(View child) {
                        return callback.getViewVerticalDragRange(child);
                    }

                    @Override
                    public void onViewReleased(View releasedChild, float xvel, float yvel) {
                        callback.onViewReleased(releasedChild, xvel, yvel);
                    }

                    @Override
                    public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                        callback.onViewPositionChanged(changedView, left, top, dx, dy);
                    }
                });
    }

    /**
     * Unlike the support library, there is no overload taking a touch sensitivity, so the androidx
     * helper always uses its default sensitivity.
     */
    public static ViewDragHelper create(ViewGroup parent, Callback callback) {
        return new ViewDragHelper(parent, callback);
    }

    public boolean continueSettling(boolean deferCallbacks) {
        return helper.continueSettling(deferCallbacks);
    }

    public float getMinVelocity() {
        return helper.getMinVelocity();
    }

    public void processTouchEvent(MotionEvent event) {
        helper.processTouchEvent(event);
    }

    public boolean smoothSlideViewTo(View child, int finalLeft, int finalTop) {
        return helper.smoothSlideViewTo(child, finalLeft, finalTop);
    }
}
