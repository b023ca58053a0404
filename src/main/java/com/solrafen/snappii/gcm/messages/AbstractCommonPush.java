/*
 * Turns a push's data map into one call of the subclass's sendNotification, converting appId to a
 * number first. Subclasses build the notification with the helpers here: getContentIntent for what
 * a tap opens, loadImage for the picture.
 */
package com.solrafen.snappii.gcm.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.solrafen.snappii.gcm.NotificationHelper;
import com.solrafen.snappii.gcm.NotificationIdGenerator;
import com.solrafen.snappii.ui.activities.NotificationViewActivity;

import org.apache.commons.lang3.StringUtils;

import java.util.Map;

import timber.log.Timber;

/**
 * A message push (data title, message, action, picture, appId, appName, version) shown as a
 * notification that opens NotificationViewActivity.
 */
public abstract class AbstractCommonPush implements PushMessage {

    /**
     * Gets each data field as sent, any of which may be null, with appId already numeric.
     */
    public abstract void sendNotification(Context context, String title, String message, String action, String picture, long appId, String appName, String version);

    @Override
    public void process(Context context, Map<String, String> data) {
        String appId = data.get("appId");
        // Only an appId made of digits is parsed, so "42" gives 42; null, empty or anything else
        // such as "-5" gives 0.
        sendNotification(context, data.get("title"), data.get("message"), data.get("action"), data.get("picture"),
                StringUtils.isNumeric(appId) ? Long.parseLong(appId) : 0, data.get("appName"), data.get("version"));
    }

    protected PendingIntent getContentIntent(Context context, String title, String message, String action, String picture, long appId, String appName, String version) {
        // A fresh id per call becomes the PendingIntent's request code, so stacked notifications
        // keep their own extras instead of FLAG_UPDATE_CURRENT overwriting one shared intent; the
        // activity also gets the id as an extra.
        int notificationId = NotificationIdGenerator.nextID(context);
        Intent intent = new Intent(context, NotificationViewActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("image_url", picture)
                .putExtra("message", message)
                .putExtra("web_link", action)
                .putExtra("app_name", appName)
                .putExtra("app_id", appId)
                .putExtra("version_type", version)
                .putExtra("notificationId", notificationId);
        return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Blocking; null without a picture or when it can't be loaded. */
    protected Bitmap loadImage(Context context, String url) {
        // Skips loading when the push has no picture.
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        try {
            return NotificationHelper.loadNormalImage(context, url);
        } catch (Exception e) {
            // A failed load gives a notification without a picture rather than dropping the push.
            Timber.e(e, "Push picture");
            return null;
        }
    }
}
