/*
 * Builds, posts and cancels one system notification. The nested Builder collects text, icon,
 * image, actions, tap intent and flags, and build() applies them to a NotificationCompat.Builder.
 * On Android 8.0 and later the channel comes from NotificationHelper.getActiveChannelID, which
 * creates it when it is missing; on older versions a high priority is set instead.
 * NotificationHelper.getNotificationId supplies the id: offline-submit and service types get fixed
 * ids, so a new one of those replaces the one on screen, and other types get generated ids. show
 * posts the result once, and cancel removes it and allows it to be posted again.
 */
package com.solrafen.snappii.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.snappii.construction_photos_app.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SnappiiNotification {
	private int notificationID;
	private NotificationCompat.Builder mBuilder;
	/**
	 * Tracks only calls made through this object, so if the user or auto-cancel dismisses the
	 * notification, show does nothing until cancel is called.
	 */
	private boolean isShown = false;

	private SnappiiNotification(NotificationCompat.Builder builder, int notificationID) {
		mBuilder = builder;
		this.notificationID = notificationID;
	}

	public void show(Context context) {
		Timber.d("Show notification");
		final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// If the manager is null, isShown stays false, so a later show can try again.
		if (!isShown && mNotificationManager != null) {
			mNotificationManager.notify(notificationID, mBuilder.build());
			isShown = true;
		}
	}

	public void cancel(Context context) {
		Timber.d("Cancel notification");
		final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager != null) {
			mNotificationManager.cancel(notificationID);
		}
		// Reset even when the manager is null, so the next show posts again.
		isShown = false;
	}

	public boolean isShown() {
		return isShown;
	}

	public static class Builder {
		private final Context context;
		private final NotificationChannelType channelType;
		private String title = null;
		private String message = null;
		private Uri sound = null;
		private boolean isOngoing;
		boolean isAutoCancel = false;
		boolean isShowWhen = false;
		boolean showIndeterminateProgress = false;
		private int smallIconId = R.drawable.notification_icon;

		private Bitmap customImage;

		private PendingIntent contentIntent = null;

		public ArrayList<NotificationCompat.Action> notificationActions = new ArrayList<>();

		private int accentColor = 0;
		// No default sound: build() always sets one, which the default-sound flag would override.
		private int notificationDefaults = NotificationCompat.DEFAULT_VIBRATE;

		public Builder(Context context, NotificationChannelType type) {
			this.context = context;
			this.channelType = type;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setOngoing(boolean ongoing) {
			isOngoing = ongoing;
			return this;
		}

		public Builder showIndeterminateProgress() {
			showIndeterminateProgress = true;
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			isAutoCancel = autoCancel;
			return this;
		}

		public Builder addAction(final NotificationCompat.Action action) {
			notificationActions.add(action);
			return this;
		}

		public Builder setContentIntent(PendingIntent pendingIntent) {
			contentIntent = pendingIntent;
			return this;
		}

		public Builder setSmallIconId(int smallIconId) {
			this.smallIconId = smallIconId;
			return this;
		}

		public Builder setCustomImage(Bitmap customImage) {
			this.customImage = customImage;
			return this;
		}

		public SnappiiNotification build() {
			// Returns null when context is null or message is null or empty, so callers must check
			// the result; a missing title is allowed.
			if (context == null || StringUtils.isEmpty(message)) {
				return null;
			}

			NotificationCompat.Builder mBuilder = createNotificationBuilder(context, channelType);

			// The timestamp is always set, but it stays hidden unless isShowWhen is true, which
			// defaults to false.
			mBuilder.setSmallIcon(smallIconId)
					.setContentIntent(contentIntent)
					.setAutoCancel(isAutoCancel)
					.setDefaults(notificationDefaults)
					.setShowWhen(isShowWhen)
					.setWhen(Calendar.getInstance().getTimeInMillis());
			if (isOngoing) {
				mBuilder.setOngoing(true);
			}
			if (sound != null) {
				mBuilder.setSound(sound);
			} else {
				mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification"));
			}

			if (showIndeterminateProgress) {
				// Max 0, progress 0 and indeterminate true give an animated bar with no fixed
				// value.
				mBuilder.setProgress(0, 0, true);
			}

			for (NotificationCompat.Action action : notificationActions) {
				mBuilder.addAction(action);
			}
			// Without a title, the message goes into a custom layout inside
			// DecoratedCustomViewStyle, which keeps the system header, and the image view is made
			// visible only when an image was given. With a title, the standard fields are used and
			// the image becomes the large icon, where null leaves no icon.
			if (title == null) {
				RemoteViews customNotificationView = new RemoteViews(context.getPackageName(), R.layout.notification_view_normal);
				customNotificationView.setTextViewText(R.id.notification_msg, message);
				if (customImage != null) {
					customNotificationView.setImageViewBitmap(R.id.notification_img, customImage);
					customNotificationView.setViewVisibility(R.id.notification_img, View.VISIBLE);
				}
				mBuilder.setCustomContentView(customNotificationView)
						.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
			} else {
				mBuilder.setContentTitle(title)
						.setLargeIcon(customImage)
						.setContentText(message);
			}

			// Before channels existed, priority decided how prominently a notification showed, so
			// each listed type gets PRIORITY_HIGH; a type not listed keeps the default priority.
			if (!NotificationHelper.isNotificationChannelSupported()) {
				// If not have NotificationChannel -> use priority for show notification
				switch (channelType) {
					case OFFLINE_SUBMIT:
					case REPORTS:
					case REMINDER:
					case SERVICE:
					case PUSH:
					case DEFAULT:
						mBuilder.setPriority(Notification.PRIORITY_HIGH);
						break;
				}
			}
			int notificationId = NotificationHelper.getNotificationId(context, channelType);
			return new SnappiiNotification(mBuilder, notificationId);
		}

		private NotificationCompat.Builder createNotificationBuilder(Context context, NotificationChannelType type) {
			NotificationCompat.Builder mBuilder;
			if (NotificationHelper.isNotificationChannelSupported()) {
				// The returned id can differ from the type's own value, because types without
				// their own channel are sent to the default channel.
				String channelId = NotificationHelper.getActiveChannelID(context, type);
				mBuilder = new NotificationCompat.Builder(context, channelId);
			} else {
				// Versions before 8.0 have no channels, so this older constructor, which takes no
				// channel id, is used.
				@SuppressWarnings("deprecation") NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				mBuilder = builder;
			}
			return mBuilder;
		}
	}
}
