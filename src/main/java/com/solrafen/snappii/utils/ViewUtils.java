package com.solrafen.snappii.utils;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.snappii.storage.InternalStorageProvider;

import java.io.File;

/**
 * View helpers.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Shows the view, or removes it from the layout (GONE). */
    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /** Gives the text view of the id inside root the app's text for the key (keeping its own text when there is none). */
    public static void localizeView(View root, int viewId, String key) {
        TextView view = root.findViewById(viewId);
        view.setText(Utils.getLocalString(key, view.getText().toString()));
    }

    /**
     * Lets a scrolling view inside a scrolling parent keep the gesture: the parents may not take
     * the touch while it lasts.
     */
    public static void processInnerScroll(View view, MotionEvent event) {
        int action = event.getActionMasked();
        boolean inGesture = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        if (view.getParent() != null) {
            view.getParent().requestDisallowInterceptTouchEvent(inGesture);
        }
    }

    /** Makes content the only child of the container, filling it. */
    public static void replaceView(ViewGroup container, View content) {
        container.removeAllViews();
        if (content.getParent() != null) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        container.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The file a screenshot to be shared is written to. */
    public static File getScreenShotFile() {
        return InternalStorageProvider.getInstance().getAppStorage().pictures().newFile("screenshot.png");
    }
}
