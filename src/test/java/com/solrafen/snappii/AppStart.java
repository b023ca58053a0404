package com.solrafen.snappii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.application.service.AppLoaderService;
import com.solrafen.snappii.presentation.SplashScreen;
import com.solrafen.snappii.server.ApiServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * Starts the app as a user would, under Robolectric: the server replacement on the configured
 * processor URL with the sample app, the launcher activity, the loader service it starts, and
 * the main screen the splash opens.
 */
public final class AppStart {

    private AppStart() {
    }

    /** The server replacement with a copy of the sample definition, its owner's settings and files in the given data folder. */
    public static ApiServer startServer(File dataDir) throws Exception {
        // Files.copy fails when the target already exists, so each call needs a fresh data folder.
        // The name 1001 matches the app id the tests sign up with.
        File config = new File(dataDir, "config/1001.json");
        config.getParentFile().mkdirs();
        Files.copy(new File("stubs/server-data/config/1001.json").toPath(), config.toPath());
        new File(dataDir, "apps").mkdirs();
        Files.copy(new File("stubs/server-data/apps/1001.json").toPath(), new File(dataDir, "apps/1001.json").toPath());
        File files = new File(dataDir, "files");
        files.mkdirs();
        Files.copy(new File("stubs/server-data/files/inspection.pdf").toPath(), new File(files, "inspection.pdf").toPath());
        // Listens on the same processor URL resource the app reads, so the app reaches this server
        // and no other.
        return ApiServer.start(RuntimeEnvironment.getApplication().getString(R.string.processor_url), dataDir);
    }

    /** Runs the splash's load; the intent the splash then starts, or null (also once it shows a dialog). */
    public static Intent load(SplashScreen splash) throws Exception {
        // The dialog shown before this load started, so an older dialog still on screen does not
        // count as the load's result.
        Dialog before = ShadowDialog.getLatestDialog();
        // The loader's start, past the services that an earlier main screen started.
        Intent service;
        // getNextStartedService gives null once the queue is empty, so if the splash never started
        // AppLoaderService this loop throws a NullPointerException.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!AppLoaderService.class.getName().equals(service.getComponent().getClassName()));
        // Robolectric only records started services and does not run them, so the service is built
        // and its start command is called here with startId 1.
        Robolectric.buildService(AppLoaderService.class, service).create().get().onStartCommand(service, 0, 1);
        // Polls up to 200 times every 25 ms, about 5 seconds, and idles the main looper each time
        // so the loader's posted results reach the splash.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            // A splash that finishes without starting anything returns null.
            if (next != null || splash.isFinishing()) {
                return next;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != before && dialog.isShowing()) {
                return null;
            }
        }
        // A timeout also returns null, so a null result does not tell a timeout apart from a
        // dialog or a finish.
        return null;
    }

    /** The started main screen; close it with pause().stop().destroy() so it leaves the event bus. */
    public static ActivityController<TabBottomAppActivity> start() throws Exception {
        return start(null);
    }

    /** As {@link #start()}, launched by the given intent (e.g. a link). */
    public static ActivityController<TabBottomAppActivity> start(Intent launch) throws Exception {
        // FileProvider keeps the paths of the first application it served; each test has new ones.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // EventBus's poster to the main thread stays stuck once a test ends with a post to it
        // pending (the main looper is emptied between tests): each start has a new default bus.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // A null launch intent is an ordinary start from the launcher.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        Intent main = load(splash);
        ActivityController<TabBottomAppActivity> controller = Robolectric.buildActivity(TabBottomAppActivity.class, main).setup();
        // Runs what setup() posted to the main looper, so the screen's first content is in place
        // when the controller is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
