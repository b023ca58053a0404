/*
 * Handles a push that announces a new configuration version of an app. The payload's app id and
 * type are checked against the app module that is currently loaded. Only when both match does it
 * post a service notification whose action restarts the app in update mode. It also posts a sticky
 * event bus message about the new version. Pushes for other apps, or pushes that arrive when no
 * module is loaded, are dropped.
 */
package com.solrafen.snappii.gcm.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.gcm.NotificationChannelType;
import com.solrafen.snappii.gcm.SnappiiNotification;
import com.solrafen.snappii.utils.Utils;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class UpdatePush implements PushMessage {

    @Override
    public void process(Context context, Map<String, String> data) {
        try {
            // A missing or non-numeric "appId" or "appVersion" makes parseLong throw; the catch
            // below logs it and the push is ignored.
            long appId = Long.parseLong(data.get("appId"));
            ConfigVersion version = new ConfigVersion(Long.parseLong(data.get("appVersion")));
            // "dev" apps are type 0, all others type 2
            int appType = "dev".equals(data.get("appType")) ? 0 : 2;
            String appName = data.get("appName");

            SnappiiApplication app = SnappiiApplication.getInstance();

            SnappiiAppModule appModule = app.getAppModule();

            // With no app module loaded there is nothing to compare against, so the push is
            // dropped.
            if (appModule != null) {

                // The loaded app's state maps onto the same 0/2 encoding as the payload. For
                // example, a payload with appType "dev" gives 0, and a module whose state is "1"
                // also gives 0, so the two match.
                int currentType = "2".equals(appModule.getConfig().getAppState()) ? 2 : 0;

                // The notification and the bus event are both sent only when the push targets the
                // running app in the same mode.
                if (appId == appModule.getAppId() && appType == currentType) {
                    sendNotification(context, appId, version, appType, appName);
                    sendEvent(appId, version, appType, appName);
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    private void sendNotification(Context context, long appId, ConfigVersion version, int appType, String appName) {
        Timber.d("appId: %d App type: %s %s", appId, appType, version);

        PendingIntent updatePendingIntent = createUpdateAppPendingIntent(context, appId, appType);

        // The action is created with icon id 0, so only its label is supplied.
        NotificationCompat.Action proceedAction = new NotificationCompat.Action(0, context.getResources().getString(R.string.okButtonNewVersionAppNotification), updatePendingIntent);

        final SnappiiNotification notification = new SnappiiNotification.Builder(context, NotificationChannelType.SERVICE)
                .setTitle(Utils.getLocalString(context, "refreshNotificationAlertMessage", R.string.refreshNotificationAlertMessage, appName))
                .setMessage(Utils.getLocalString(context, "refreshNotificationDialogMessage", R.string.refreshNotificationDialogMessage, appName))
                .addAction(proceedAction)
                .setAutoCancel(true)
                .build();
        notification.show(context);
    }

    private static PendingIntent createUpdateAppPendingIntent(Context context, long appId, int appType) {
        // The request is marked as an update with the branch already selected and update checking
        // left on, then handed to the app restarter to build the launch intent.
        AppLoadRequest updateRequest = new AppLoadRequest(appId, appType);
        updateRequest.setUpdateState(AppLoadRequest.UPDATE_STATE_UPDATE);
        updateRequest.setBranchSelected(true);
        updateRequest.setNotCheckUpdate(false);

        SnappiiAppModule appModule = ((SnappiiApplication) context.getApplicationContext()).getAppModule();
        Intent startAppIntent = appModule.getAppRestarter().forceStart(context, updateRequest);

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0 and the same
        // intent, and FLAG_ONE_SHOT lets this one fire at most once.
        return PendingIntent.getActivity(context, 0, startAppIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void sendEvent(long appId, ConfigVersion version, int appType, String appName) {
        // A sticky post keeps the latest event on the bus, so subscribers that register later
        // still receive it.
        EventBus.getDefault().postSticky(new BusMessages.NewVersionAppEvent(appId, appType, version, appName));
    }
}
