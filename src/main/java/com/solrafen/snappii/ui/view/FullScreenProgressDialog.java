/*
 * Builds a Dialog with no title that holds a centred ProgressBar. It stretches the window over the
 * screen on a half-transparent black background and shows it at once. The returned object only
 * allows dismissing it.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinner over the whole screen that the user can't dismiss.
 */
public class FullScreenProgressDialog {

    private final Dialog dialog;

    private FullScreenProgressDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public static FullScreenProgressDialog show(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout content = new FrameLayout(activity);
        content.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(content);
        // Back presses and outside taps can't close it, so the caller must call dismiss().
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        // Alpha 0x80 is about half opacity, which dims the screen behind the spinner.
        window.setBackgroundDrawable(new ColorDrawable(Color.argb(0x80, 0, 0, 0)));
        // MATCH_PARENT in both directions stretches the window over the screen instead of wrapping
        // the spinner.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
        return new FullScreenProgressDialog(dialog);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
