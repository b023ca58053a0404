package com.solrafen.snappii.application;

import android.location.Address;
import android.location.Location;

import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.config.UserLoginInfo;

/**
 * The app's EventBus events.
 */
public final class BusMessages {

    /**
     * Not to be made; this class only holds the event types.
     */
    private BusMessages() {
    }

    /** The app is restarted, e.g. after a login change. */
    public static class RefreshApplication {
    }

    /** The app definition is loaded again. */
    public static class ReloadApplication {
    }

    /**
     * Carries no data; receivers act on the type alone.
     */
    public static class ExitFromApplication {
    }

    /**
     * Carries no data; receivers act on the type alone.
     */
    public static class LogoutUser {
    }

    /**
     * Carries no data; receivers act on the type alone.
     */
    public static class ChangeUnfinishedSubmissions {
    }

    /** A submit needs the platform subscription (the trial has expired). */
    public static class NeedSnappiiSubscription {
    }

    /** A submit of the control needs an in-app subscription. */
    public static class NeedIapSubscription {
        public final String callerControlId;

        public NeedIapSubscription(String callerControlId) {
            this.callerControlId = callerControlId;
        }
    }

    public static class ShowProgressBar {
        /**
         * Null when built with no argument.
         */
        public final String label;

        public ShowProgressBar() {
            this(null);
        }

        public ShowProgressBar(String label) {
            this.label = label;
        }
    }

    public static class SubmitFinishedEvent {
        /**
         * Null when built with no argument.
         */
        public final String formId;

        public SubmitFinishedEvent() {
            this(null);
        }

        public SubmitFinishedEvent(String formId) {
            this.formId = formId;
        }
    }

    public static class UpdateLocation {
        public final Location location;
        public final Address address;

        /**
         * The location and its address travel in one event; receivers must not assume the address
         * was resolved.
         */
        public UpdateLocation(Location location, Address address) {
            this.location = location;
            this.address = address;
        }
    }

    public static class UserInfoChanged {
        /**
         * The login the change was made to.
         */
        public final UserLoginInfo loginInfo;

        public UserInfoChanged(UserLoginInfo loginInfo) {
            this.loginInfo = loginInfo;
        }
    }

    /** The user picked a product; purchaseItemType is "subs" or "inapp". */
    public static class StartPurchaseEvent {
        public final String productId;
        public final String purchaseItemType;
        public final String controlId;

        public StartPurchaseEvent(String productId, String purchaseItemType, String controlId) {
            this.productId = productId;
            this.purchaseItemType = purchaseItemType;
            this.controlId = controlId;
        }
    }

    /** A newer version of an app was announced; appBranch is 0 (saved) or 2 (published). */
    public static class NewVersionAppEvent {
        public final long appId;
        public final int appBranch;
        public final ConfigVersion version;
        public final String appName;

        public NewVersionAppEvent(long appId, int appBranch, ConfigVersion version, String appName) {
            this.appId = appId;
            this.appBranch = appBranch;
            this.version = version;
            this.appName = appName;
        }
    }

    public static class ChangeTab {
        /**
         * The id of the tab to switch to.
         */
        public final String tabId;

        public ChangeTab(String tabId) {
            this.tabId = tabId;
        }
    }

    /** A queued submit needs the data source's OAuth authorisation. */
    public static class OAuthRegistrationEvent {
        /**
         * Boxed, so it may be null; submitTaskRecordId always holds a number.
         */
        public final Integer datasourceId;
        public final int submitTaskRecordId;

        public OAuthRegistrationEvent(Integer datasourceId, int submitTaskRecordId) {
            this.datasourceId = datasourceId;
            this.submitTaskRecordId = submitTaskRecordId;
        }
    }
}
