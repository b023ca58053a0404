package com.solrafen.snappii.utils;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.solrafen.snappii.storage.ExternalStorageProvider;

import java.io.File;

/**
 * Helpers for views.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /** Shows the view, or takes it out of the layout (GONE). */
    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * INVISIBLE and GONE both count as not visible.
     */
    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /** Puts the app's text for the key into the TextView of that id; its own text is the fallback. */
    public static void localizeView(View root, int viewId, String key) {
        View view = root.findViewById(viewId);
        // A missing id, or a view that is not a TextView, is left as it is.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setText(Utils.getLocalString(key, textView.getText().toString()));
        }
    }

    /**
     * For a scrolling view inside a scrolling parent: while the finger is down the parents don't
     * take the gesture, so the inner view scrolls.
     */
    public static void processInnerScroll(View view, MotionEvent event) {
        ViewParent parent = view.getParent();
        if (parent == null) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                parent.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // UP and CANCEL hand the gesture back, so the parents can scroll again from the
                // next touch.
                parent.requestDisallowInterceptTouchEvent(false);
                break;
        }
    }

    /** Makes the content the container's only child, taking it from its former parent. */
    public static void replaceView(ViewGroup container, View content) {
        container.removeAllViews();
        // A view can have only one parent, and addView throws IllegalStateException while content
        // still has one. Removing all the views first also covers content that already sits in the
        // container.
        ViewParent parent = content.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(content);
        }
        container.addView(content);
    }

    /** The file a screenshot to share is written to; other apps can read it. */
    public static File getScreenShotFile() {
        // The name holds the current time in ms, so each call gives a new file name.
        return ExternalStorageProvider.getInstance().getAppStorage().pictures()
                .newFile("screenshot_" + System.currentTimeMillis() + ".png");
    }
}
