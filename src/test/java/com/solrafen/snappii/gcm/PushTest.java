/*
 * Tests push handling through a ContentApp rule that provides the app, its server and a root
 * folder. It covers device registration through RegistrationIntentService and its reversal, and
 * messages passed to SnappiiMessagingService that post notifications or open an update dialog. It
 * also covers push picture loading and how notification channels and ids are assigned. Most tests
 * call app.start first, but the picture and channel tests do not. Work that ends on other threads
 * is awaited with ContentApp.waitFor or a bounded sleep loop.
 */
package com.solrafen.snappii.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.ContentApp;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.ui.activities.NotificationViewActivity;
import com.solrafen.snappii.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

/** Push registration at the server replacement, and pushes handed to the app's message service while the app runs. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final ContentApp app = new ContentApp();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric shadows this manager, so posted notifications and channels can be read back.
     */
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void theAppRegistersItsDeviceAtStartAndTakesTheTokenBack() throws Exception {
        app.start();
        // onHandleWork runs on a built service directly, with appGuid 1001, the current user's id
        // and appState 2.
        Robolectric.setupService(RegistrationIntentService.class).onHandleWork(new Intent().putExtra("appGuid", "1001")
                .putExtra("userId", String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID())).putExtra("appState", "2"));

        String sender = context.getString(R.string.gcm_defaultSenderId);
        // Reading the token with the same sender id and messaging scope gives the value that the
        // server should hold for this device.
        String token = FirebaseInstanceId.getInstance().getToken(sender, FirebaseMessaging.INSTANCE_ID_SCOPE);
        // The server keeps the registration under app 1001 and this device's id.
        Map<String, String> device = app.server.registration(1001, Utils.getDeviceId());
        assertEquals(token, device.get("deviceToken"));
        assertEquals("2", device.get("platform"));

        SnappiiApplication.getInstance().getAppModule().getNotificationSupport().unregister(context, sender);
        // Polls up to 100 times, 10 ms apart (about a second), until unregistering has changed the
        // token.
        for (int i = 0; i < 100 && token.equals(FirebaseInstanceId.getInstance().getToken(sender, FirebaseMessaging.INSTANCE_ID_SCOPE)); i++) {
            Thread.sleep(10);
        }
        assertNotEquals(token, FirebaseInstanceId.getInstance().getToken(sender, FirebaseMessaging.INSTANCE_ID_SCOPE));
    }

    @Test
    public void aMessagePushIsShownAndOpensTheViewer() throws Exception {
        app.start();
        Notification notification = receive(new Intent().putExtra("message", "Site visit at 9")
                .putExtra("action", "https://example.com/visit").putExtra("appId", "1001")
                .putExtra("appName", "Construction Photos").putExtra("version", "live"));
        // A message push goes to the PUSH channel.
        assertEquals(NotificationChannelType.PUSH.getValue(), notification.getChannelId());

        // The content intent is unwrapped to the intent it would start, and the viewer is built
        // from that intent.
        AppCompatActivity viewer = Robolectric.buildActivity(NotificationViewActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertEquals("Construction Photos", viewer.getSupportActionBar().getTitle());
        assertEquals("Site visit at 9", ((TextView) viewer.findViewById(R.id.msg_notification)).getText().toString());
        // Installing a handler gives the view intent an activity to resolve to.
        ContentApp.installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/visit")));
        viewer.findViewById(R.id.btn_web_link_notification).performClick();
        assertEquals("https://example.com/visit", shadowOf(viewer).getNextStartedActivity().getDataString());
        viewer.findViewById(R.id.btn_open_app_notification).performClick();
        // Open app starts the app loader for id 1001 and finishes the viewer.
        assertEquals(1001, AppLoadRequest.extractResult(shadowOf(viewer).getNextStartedActivity()).getAppId());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aNewVersionPushWhileTheAppRunsAsksToLoadIt() throws Exception {
        app.start();
        // This push carries a version and no message. While the main activity runs, it appears as
        // a dialog titled with the app name.
        Robolectric.buildService(SnappiiMessagingService.class, new Intent().putExtra("appId", "1001").putExtra("appVersion", "7")
                .putExtra("appType", "live").putExtra("appName", "Construction Photos")).create().startCommand(0, 1);
        ContentApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).contains("Construction Photos"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The push appears only as the dialog, and nothing is posted under id 100.
        assertNull(shadowOf(manager).getNotification(100));
        // Back presses and outside touches cannot dismiss the dialog, so a button must be chosen.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting finishes the main activity and starts the loader with UPDATE_STATE_UPDATE.
        ContentApp.waitFor(app.main::isFinishing);
        Intent load = shadowOf(app.main).getNextStartedActivity();
        assertEquals(AppLoadRequest.UPDATE_STATE_UPDATE, AppLoadRequest.extractResult(load).getUpdateState());
        assertTrue(app.main.isFinishing());
    }

    @Test
    public void aPushPictureIsLoadedAt64dp() throws Exception {
        // The file is written under the rule's root, where the URL built from processor_url finds
        // it.
        File png = new File(app.getRoot(), "files/logo.png");
        png.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        // Loading runs off the test thread and is awaited with waitFor.
        Future<Bitmap> picture = Executors.newSingleThreadExecutor().submit(() ->
                NotificationHelper.loadNormalImage(context, context.getString(R.string.processor_url) + "files/logo.png"));
        ContentApp.waitFor(picture::isDone);
        // At Robolectric's default density one dp is one pixel, so the 200 × 200 source arrives as
        // 64x64. Comparing one string reports both sides on failure.
        assertEquals("64x64", picture.get().getWidth() + "x" + picture.get().getHeight());
    }

    @Test
    public void everyChannelTypeGoesToAChannelThatExistsAndStackedIdsSkipTheFixedOnes() {
        // Seeding last_id with 99 makes stacked ids continue past it. The test then expects a
        // notification under id 102.
        context.getSharedPreferences("notification_ids", Context.MODE_PRIVATE).edit().putInt("last_id", 99).commit();
        for (NotificationChannelType type : NotificationChannelType.values()) {
            // Each channel type gets one notification, shown through the builder.
            new SnappiiNotification.Builder(context, type).setTitle("Report").setMessage("Saved").build().show(context);
        }
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(NotificationChannelType.values().length, shown.size());
        for (Notification notification : shown) {
            // Each notification's channel must exist in the manager. The channel id is the failure
            // message.
            assertNotNull(notification.getChannelId(), manager.getNotificationChannel(notification.getChannelId()));
        }
        assertNotNull(shadowOf(manager).getNotification(102));
    }

    /** Hands the push to the app's message service and gives the notification it posts. */
    private Notification receive(Intent push) throws Exception {
        // startCommand delivers the push with flags 0 and start id 1.
        Robolectric.buildService(SnappiiMessagingService.class, push).create().startCommand(0, 1);
        ContentApp.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getAllNotifications().get(0);
    }
}
