package com.solrafen.snappii.ui.listeners;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.values.SFormValue;

/**
 * Switches the main screen to another tab: the form stack of that tab shows, and a tab change
 * counts towards the next interstitial when ads show on tabs.
 */
public class TabChanger {

    /** False when the config has no such tab. */
    public boolean changeTab(String tabId, TabBottomAppActivity activity) {
        Config config = SnappiiApplication.getConfig();
        // No config or unknown tab: nothing is counted and nothing is pushed.
        if (config == null || config.getControlById(tabId) == null) {
            return false;
        }
        InterstitialAdSettings adSettings = config.getInterstitialAdSettings();
        if (adSettings != null && adSettings.isShowAdsOnTabs()) {
            SnappiiApplication application = SnappiiApplication.getInstance();
            // Counted only when ads show on tabs, and before the push.
            application.setAdBoundsCount(application.getAdBoundsCount() + 1);
        }
        // A new, empty value for the tab each time.
        SnappiiApplication.getFormManager().pushForm(new SFormValue(tabId), NavigationAction.CHANGE_TAB, null);
        return true;
    }
}
