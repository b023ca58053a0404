/*
 * Gets a Firebase messaging token and posts it, together with app, user and device identifiers, to
 * the processor URL so that the server can reach this device with push notifications. start turns
 * Firebase auto-init on and queues the work with three string extras. onHandleWork runs on the
 * JobIntentService worker thread, where it checks the extras, fetches the token with a blocking
 * call and sends a form POST. If either step throws, unregister turns auto-init off again and
 * deletes the token on a separate thread.
 */
package com.solrafen.snappii.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class RegistrationIntentService extends JobIntentService {


    @Override
    protected void onHandleWork(Intent intent) {
        Timber.d("GCM start registration");
        Bundle extras = intent.getExtras();
        // Without extras none of the three ids can be read, so the job ends before it contacts
        // Firebase.
        if (extras == null) {
            Timber.e("extras is null");
            return;
        }
        String appGuid = extras.getString("appGuid", null);
        String userId = extras.getString("userId", null);
        String appState = extras.getString("appState", null);
        // appGuid must be non-empty, while userId and appState only need to be non-null, so an
        // empty string for either of those passes and is sent as an empty form value.
        if (StringUtils.isEmpty(appGuid)) {
            Timber.e("Unable to register for GCM without appGuid");
            return;
        }
        if (userId == null) {
            Timber.e("Unable to register for GCM without userId");
            return;
        }
        if (appState == null) {
            Timber.e("Unable to register for GCM without appState");
            return;
        }
        String senderId = getString(R.string.gcm_defaultSenderId);

        try {
            // getToken blocks until the token is available, which works here because onHandleWork
            // is not called on the main thread.
            String token = FirebaseInstanceId.getInstance().getToken(senderId, FirebaseMessaging.INSTANCE_ID_SCOPE);
            Timber.d("Refreshed token: %s", token);

            sendRegistrationToServer(token, appGuid, userId, appState);

        } catch (Exception e) {
            // Exception covers both a failed token fetch and an IOException from the POST, so a
            // failed server call also deletes the token and turns auto-init off.
            Timber.e(e, "Failed to complete token refresh");
            unregister(this, senderId);
        }

    }


    /**
     * Sends the token and ids as a URL-encoded form and runs the call synchronously with execute
     * on the worker thread. The response is only closed, which releases its connection.
     */
    private void sendRegistrationToServer(final String token, String appGuid, String userId, String appState) throws IOException {

        final String deviceId = Utils.getDeviceId();
        final String processorURL = SnappiiApplication.getInstance().getProcessorUrl();
        String appId = getPackageName();
        Timber.i("On register notification (new API): appId=" + appId + ", deviceId=" + deviceId);
        // tokenEmittingSystem is sent with the same Firebase scope constant that was used to
        // request the token.
        FormBody body = new FormBody.Builder()
                .add("cmd", "registerForNotification")
                .add("appId", appId)
                .add("userId", userId)
                .add("deviceId", deviceId)
                .add("deviceToken", token)
                .add("platform", Integer.toString(2))
                .add("appGUID", appGuid)
                .add("tokenEmittingSystem", FirebaseMessaging.INSTANCE_ID_SCOPE)
                .add("appState", appState)
                .build();


        final HttpUrl httpUrl = HttpUrl.parse(processorURL);
        OkHttpClient client = HttpClientFactory.createHttpClient();
        Request request = new Request.Builder()
                .post(body)
                .url(httpUrl)
                .build();

        Timber.d("--> " + System.currentTimeMillis() + formBodyToString(body));
        Response response = client.newCall(request).execute();
        if (response != null) {
            response.close();
        }

    }

    /**
     * Joins the encoded pairs into a query-style string such as
     * "cmd=registerForNotification&appId=...", which is used only for the debug log.
     */
    private String formBodyToString(FormBody body) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < body.size(); i++) {
            sb.append(i > 0 ? "&" : "").append(body.encodedName(i)).append("=").append(body.encodedValue(i));
        }
        return sb.toString();
    }

    /**
     * Unregister from GCM push notifications.
     */
    public static void unregister(Context context, final String senderId) {
        Timber.d("Unregister notifications from " + senderId);
        // Turning auto-init off before the delete keeps Firebase from generating a new token by
        // itself afterwards.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        // deleteToken blocks, so it runs on a new thread and the caller returns at once; a failure
        // is only logged.
        Thread thread = new Thread(() -> {
            try {
                FirebaseInstanceId.getInstance().deleteToken(senderId, FirebaseMessaging.INSTANCE_ID_SCOPE);
            } catch (Exception e) {
                Timber.e(e);
            }
        });
        thread.start();

    }

    /**
     * Start service for register on GCM push notifications in separate thread.
     * When register success RegistrationIntentService will automatically send registration data to the server
     */
    public static void start(Context context, String appGuid, String userId, String appState) {
        // Turns auto-init back on, which reverses the effect of an earlier unregister.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        Intent intent = new Intent(context, RegistrationIntentService.class);
        intent.putExtra("appGuid", appGuid);
        intent.putExtra("appState", appState);
        intent.putExtra("userId", userId);
        // enqueueWork needs the same job id on every call for one service class, so every start
        // shares 1026.
        enqueueWork(context, RegistrationIntentService.class, 1026, intent);
    }
}
