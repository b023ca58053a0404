/*
 * Runs the app end to end under Robolectric and prints a text snapshot of its main screen. The
 * stub server is started on a temporary folder and AppStart opens the main activity. The test then
 * writes out the app name, each tab title, the current tab and every non-empty visible text view
 * found by walking the window's view tree. It asserts nothing: the printed output is its result.
 */
package com.solrafen.snappii;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.server.ApiServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's host here, run by the README's start command: with the server replacement running,
 * Robolectric launches the launcher activity, which loads the app and opens the main screen; this
 * prints what a user would see there.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        ApiServer server = AppStart.startServer(data.getRoot());
        try {
            ActivityController<TabBottomAppActivity> controller = AppStart.start();
            TabBottomAppActivity activity = controller.get();
            System.out.println("App: " + SnappiiApplication.getConfig().getAppName());
            StringBuilder tabs = new StringBuilder("Tabs:");
            for (Control tab : SnappiiApplication.getConfig().getTabs()) {
                tabs.append(" [").append(tab.getTitle()).append(']');
            }
            System.out.println(tabs);
            System.out.println("Current tab: " + SnappiiApplication.getFormManager().getCurrentTab());
            System.out.println("Screen text:");
            print(activity.getWindow().getDecorView());
            // Closing through pause, stop and destroy takes the activity off the event bus before
            // the server goes down in the finally block.
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // A view that is INVISIBLE or GONE hides its whole subtree, so the walk returns without
        // visiting its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
