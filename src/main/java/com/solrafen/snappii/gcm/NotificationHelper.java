package com.solrafen.snappii.gcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.TypedValue;

import com.bumptech.glide.Glide;
import com.snappii.construction_photos_app.R;

import java.util.concurrent.ExecutionException;

import timber.log.Timber;

public class NotificationHelper {
	/**
	 * Returns the channel ID for the type, creating the channel on first use. Only the channel
	 * APIs of API 26+ are used, so callers check isNotificationChannelSupported first.
	 */
	static String getActiveChannelID(Context context, NotificationChannelType type) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String id = type.getValue();
		NotificationChannel channel = notificationManager.getNotificationChannel(id);
		// An existing channel is kept as is, so later changes to name or importance in the getters
		// below never reach devices that already have it.
		if (channel != null) {
			return id;
		}
		Timber.d("Create new channel = %s", id);
		switch (type) {
			case OFFLINE_SUBMIT:
				channel = getOfflineSubmitChannel(context);
				break;
			case SERVICE:
				channel = getServiceChannel(context);
				break;
			case PUSH:
				channel = getPushChannel(context);
				break;
			// Any type without its own channel (for example REPORTS or REMINDER) goes to the
			// default channel.
			default:
				channel = getDefaultChannel(context);
				id = NotificationChannelType.DEFAULT.getValue();
		}
		notificationManager.createNotificationChannel(channel);
		return id;
	}

	//region Notification Channels
	/**
	 * Return notification channel for Push Notification.
	 * Will be visible in (Application breadcrumb) -> settings.
	 * Can be disabled by user. Will show badge in App icon if enabled
	 * <p>
	 * Importance level = IMPORTANCE_HIGH which allows the system to show notifications
	 * <p>
	 * Channel ID = NotificationChannelType.PUSH
	 */
	@TargetApi(Build.VERSION_CODES.O)
	static NotificationChannel getPushChannel(Context context) {
		//the user-visible name of the channel.
		CharSequence name = context.getResources().getString(R.string.push_notification_channel_name);
		NotificationChannel channel = new NotificationChannel(
				NotificationChannelType.PUSH.getValue(),
				name,
				NotificationManager.IMPORTANCE_HIGH
		);
		channel.setShowBadge(true);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		return channel;
	}

	/**
	 * Return notification channel for default Notification.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	static NotificationChannel getDefaultChannel(Context context) {
		//the user-visible name of the channel.
		CharSequence name = context.getResources().getString(R.string.default_notification_channel_name);
		return new NotificationChannel(
				NotificationChannelType.DEFAULT.getValue(),
				name,
				NotificationManager.IMPORTANCE_HIGH
		);
	}

	/**
	 * Return notification channel for Offline submit.
	 * Will be visible in (Application breadcrumb) -> settings.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	static NotificationChannel getOfflineSubmitChannel(Context context) {
		//the user-visible name of the channel.
		CharSequence name = context.getResources().getString(R.string.offline_submit_notification_channel_name);
		return new NotificationChannel(
				NotificationChannelType.OFFLINE_SUBMIT.getValue(),
				name,
				NotificationManager.IMPORTANCE_HIGH
		);
	}

	/**
	 * Return notification channel for Service.
	 * Will be visible in (Application breadcrumb) -> settings.
	 * Can be disabled by user.
	 * <p>
	 * Importance level = IMPORTANCE_DEFAULT
	 * <p>
	 * Channel ID = NotificationChannelType.SERVICE
	 */
	@TargetApi(Build.VERSION_CODES.O)
	static NotificationChannel getServiceChannel(Context context) {
		//the user-visible name of the channel.
		CharSequence name = context.getResources().getString(R.string.service_notification_channel_name);
		return new NotificationChannel(
				NotificationChannelType.SERVICE.getValue(),
				name,
				NotificationManager.IMPORTANCE_DEFAULT
		);
	}
	//endregion

	static int getNotificationId(Context context, NotificationChannelType type) {
		switch (type) {
			case OFFLINE_SUBMIT:
				return 101;
			case SERVICE:
				return 100;
			default:
				return NotificationIdGenerator.nextID(context);
		}
	}

	public static boolean isNotificationChannelSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/**
	 * Blocks until Glide has loaded the image, so it must not run on the main thread. The image is
	 * sized to 64 dp, which is 128 px at a density of 2.0.
	 */
	public static Bitmap loadNormalImage(Context context, String imageUrl) throws ExecutionException, InterruptedException {
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64f, context.getResources().getDisplayMetrics());

		return Glide.with(context.getApplicationContext())
				.asBitmap()
				.load(imageUrl)
				.submit(size, size)
				.get();
	}
}
