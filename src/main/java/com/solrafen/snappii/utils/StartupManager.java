package com.solrafen.snappii.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import org.greenrobot.eventbus.EventBus;

/**
 * Opens the tab that a link names in its "tab" parameter. The splash hands on the launch intent in
 * the extra "intent"; a new intent of the running screen comes as it is.
 */
public final class StartupManager {

    private StartupManager() {
    }

    /**
     * The link of the intent the splash passed in the "intent" extra, else of the intent itself;
     * null when neither has data.
     */
    private static Uri getLink(Intent intent) {
        Intent original = intent != null ? intent.getParcelableExtra("intent") : null;
        Intent real = original != null ? original : intent;
        return real != null ? real.getData() : null;
    }

    public static boolean isCustomStartup(Intent intent) {
        Uri link = getLink(intent);
        // Uri.getQueryParameter throws on an opaque URI such as "mailto:x", hence the hierarchical
        // check first.
        return link != null && link.isHierarchical() && link.getQueryParameter("tab") != null;
    }

    public static void doStartup(Activity activity, Intent intent, NewSnappiiRequestor requestor) {
        if (isCustomStartup(intent)) {
            // Sticky, so the screen with the tabs gets the tab even if it subscribes after this
            // post.
            EventBus.getDefault().postSticky(new BusMessages.ChangeTab(getLink(intent).getQueryParameter("tab")));
        }
    }
}
