/*
 * Shows a general push notification. It builds the tap intent and loads the picture through the
 * inherited helpers, then posts an auto-cancelling notification on the push channel with the
 * message, icon and optional image.
 */
package com.solrafen.snappii.gcm.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.gcm.NotificationChannelType;
import com.solrafen.snappii.gcm.SnappiiNotification;

import timber.log.Timber;

public class CommonPush extends AbstractCommonPush {

    @Override
    public void sendNotification(Context context, String title, String message, String action, String picture, long appId, String appName, String version) {
        try {
            final PendingIntent pendingIntent = getContentIntent(context, title, message, action, picture, appId, appName, version);
            final Bitmap pictureBitmap = loadImage(context, picture);

            // On Android N and later no title is set; on older releases the app name is passed as
            // the title instead.
            String fallbackTitle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? null : appName;

            final SnappiiNotification notification = new SnappiiNotification.Builder(context, NotificationChannelType.PUSH)
                    .setSmallIconId(R.drawable.notification_icon)
                    .setTitle(fallbackTitle)
                    .setMessage(message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setCustomImage(pictureBitmap)
                    .build();
            notification.show(context);
        } catch (Exception e) {
            // Any failure while building the intent, loading the image or showing the notification
            // is logged here and not rethrown, so the push handler never sees it.
            Timber.e(e, "Common notification");
        }

    }
}
