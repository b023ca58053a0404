package com.solrafen.snappii.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AbstractAppModule;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.ConfigTest;
import com.solrafen.snappii.network.ApiServerRule;
import com.solrafen.snappii.ui.activities.NotificationViewActivity;
import com.solrafen.snappii.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** Push registration at the server replacement, and pushes handed to the message service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final ApiServerRule server = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void theServerKeepsTheRegisteredDeviceUntilItsTokenIsTakenBack() throws Exception {
        String sender = context.getString(R.string.gcm_defaultSenderId);
        Robolectric.setupService(RegistrationIntentService.class).onHandleWork(new Intent()
                .putExtra("appGuid", ApiServerRule.APP_ID).putExtra("userId", "7").putExtra("appState", "2"));

        Map<String, String> device = server.server().registration(1001, Utils.getDeviceId());
        String token = FirebaseInstanceId.getInstance().getToken(sender, FirebaseMessaging.INSTANCE_ID_SCOPE);
        assertEquals(token, device.get("deviceToken"));
        assertEquals("7", device.get("userId"));
        assertEquals("2", device.get("platform"));

        SnappiiApplication.getInstance().getAppModule().getNotificationSupport().unregister(context, sender);
        for (int i = 0; i < 100 && token.equals(FirebaseInstanceId.getInstance().getToken(sender, FirebaseMessaging.INSTANCE_ID_SCOPE)); i++) {
            Thread.sleep(10);
        }
        assertNotEquals(token, FirebaseInstanceId.getInstance().getToken(sender, FirebaseMessaging.INSTANCE_ID_SCOPE));
    }

    @Test
    public void aMessagePushIsShownAndOpensTheViewerWithTheAppsName() throws Exception {
        Notification notification = receive(new Intent().putExtra("message", "Site visit at 9")
                .putExtra("action", "https://example.com/visit").putExtra("appId", "1001")
                .putExtra("appName", "Construction Photos").putExtra("version", "dev"));
        assertEquals(NotificationChannelType.PUSH.getValue(), notification.getChannelId());

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        AppCompatActivity viewer = Robolectric.buildActivity(NotificationViewActivity.class, open).setup().get();
        assertEquals("Construction Photos", viewer.getSupportActionBar().getTitle());
        assertEquals("Site visit at 9", ((TextView) viewer.findViewById(R.id.msg_notification)).getText().toString());
        assertEquals("https://example.com/visit", ((TextView) viewer.findViewById(R.id.url_web_link_notification)).getText().toString());

        viewer.findViewById(R.id.btn_open_app_notification).performClick();
        AppLoadRequest request = AppLoadRequest.extractResult(shadowOf(viewer).getNextStartedActivity());
        assertEquals(1001, request.getAppId());
        assertEquals(0, request.getBranch());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aNewVersionPushOfTheLoadedAppOffersToLoadIt() throws Exception {
        ((AbstractAppModule<?>) SnappiiApplication.getInstance().getAppModule()).setConfig(ConfigTest.readSample());
        EventBus.getDefault().removeAllStickyEvents();

        Notification notification = receive(new Intent().putExtra("appId", "1001").putExtra("appVersion", "7")
                .putExtra("appType", "live").putExtra("appName", "Construction Photos"));
        assertEquals(NotificationChannelType.SERVICE.getValue(), notification.getChannelId());
        assertNotNull(shadowOf(manager).getNotification(100));
        Intent load = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(AppLoadRequest.UPDATE_STATE_UPDATE, AppLoadRequest.extractResult(load).getUpdateState());
        assertEquals(1001, EventBus.getDefault().getStickyEvent(BusMessages.NewVersionAppEvent.class).appId);
    }

    @Test
    public void everyChannelTypeGoesToAChannelThatExistsAndStackedIdsSkipTheFixedOnes() {
        context.getSharedPreferences("notification_ids", Context.MODE_PRIVATE).edit().putInt("last_id", 99).commit();
        for (NotificationChannelType type : NotificationChannelType.values()) {
            new SnappiiNotification.Builder(context, type).setTitle("Report").setMessage("Saved").build().show(context);
        }
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(NotificationChannelType.values().length, shown.size());
        for (Notification notification : shown) {
            assertNotNull(notification.getChannelId(), manager.getNotificationChannel(notification.getChannelId()));
        }
        assertNotNull(shadowOf(manager).getNotification(102));
    }

    /** Hands the push to the app's message service and gives the notification it posts. */
    private Notification receive(Intent push) throws Exception {
        Robolectric.buildService(SnappiiMessagingService.class, push).create().startCommand(0, 1);
        for (int i = 0; i < 300 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(manager).getAllNotifications().get(0);
    }
}
