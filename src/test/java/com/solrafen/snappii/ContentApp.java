package com.solrafen.snappii;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.network.SnappiiApiClient;
import com.solrafen.snappii.network.commands.UserAddCommand;
import com.solrafen.snappii.server.ApiServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.listeners.TabChanger;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The server replacement with the sample app for each test; start() opens the app's main screen, closed after the test. */
public class ContentApp extends TemporaryFolder {

    public ApiServer server;
    public TabBottomAppActivity main;
    protected ActivityController<TabBottomAppActivity> controller;

    /**
     * This rule is also the data folder: the folder is created before the server starts and
     * deleted only after the server stops.
     */
    @Override
    protected void before() throws Throwable {
        // Runs first so that getRoot() exists when the server is given it.
        super.before();
        server = AppStart.startServer(getRoot());
    }

    @Override
    protected void after() {
        // controller is set only by start(). Destroying is skipped when the test has already
        // destroyed the activity itself.
        if (controller != null && !main.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Sticky events stay on the default bus after a test, so they are cleared here and cannot
        // reach the next test's subscribers.
        EventBus.getDefault().removeAllStickyEvents();
        // The server is stopped before super.after() deletes the folder it serves files from.
        server.stop();
        super.after();
    }

    public TabBottomAppActivity start() throws Exception {
        controller = AppStart.start();
        main = controller.get();
        return main;
    }

    /** Switches to the tab and gives its view of the type. */
    public <T> T open(String tabId, Class<T> type) throws Exception {
        // The switch may finish only after later looper runs; find() waits for the view to appear.
        new TabChanger().changeTab(tabId, main);
        return find(type);
    }

    /** Waits for a shown view of the type on the main screen. */
    public <T> T find(Class<T> type) throws Exception {
        // Fails the test with an assertion error when no shown view of the type appears within
        // about 5 seconds.
        waitFor(() -> find(main.getWindow().getDecorView(), type) != null);
        return find(main.getWindow().getDecorView(), type);
    }

    /** The owner sets n items (e.g. offers) made from the format with their number, in apps/1001.json. */
    public void own(String key, int n, String format) throws Exception {
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            items.append(i > 1 ? "," : "").append(String.format(format, i));
        }
        Files.write(new File(getRoot(), "apps/1001.json").toPath(), ("{\"" + key + "\": [" + items + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /** Signs a user up at the server (password "secret") and keeps it as the app's logged-in user. */
    public static UserLoginInfo logIn(String email) throws Exception {
        UserLoginInfo user = signUp(email);
        SnappiiApplication.getInstance().getAppModule().getUserCredentialsProvider().storeUserInfo(user);
        return user;
    }

    /** Signs a user up at the server with the password "secret"; the app stays as it is. */
    public static UserLoginInfo signUp(String email) throws Exception {
        // Runs synchronously on the calling thread with a fixed app id "1001", app state "2",
        // device "device-1" and user name "Ann".
        return UserLoginInfo.from(SnappiiApiClient.getInstance().executeSync(
                new UserAddCommand.Builder(SnappiiApplication.getInstance().getProcessorUrl())
                        .setAppId("1001").setAppState("2").setDeviceId("device-1")
                        .setEmail(email).setPassword("secret").setUserName("Ann").build()).getData());
    }

    /** Installs an outside app that handles the intent. */
    public static void installHandler(Intent intent) {
        // The handler is registered only for this exact intent; other intents still resolve to
        // nothing.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.handler";
        handler.activityInfo.name = "Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    /** Installs an outside PDF viewer app: it views application/pdf. */
    public static void installPdfViewer() throws Exception {
        // Unlike installHandler, this registers an intent filter, so any ACTION_VIEW intent of
        // type application/pdf in the default category resolves to the viewer.
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.View");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** The first shown view of the type in the tree. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Measures and lays out the view at exactly 480 by 800 pixels, since views that are never
     * attached to a window would otherwise have no size.
     */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** The rows the query selects, as the app's data-source manager gives them. */
    public static List<DatasourceItem> selectSync(SelectDataQuery query) {
        try {
            return DataSourceManager.getInstance().selectSync(query).getItems();
        } catch (Exception e) {
            // Checked failures become an AssertionError, so callers need no throws clause and the
            // test fails with the cause.
            throw new AssertionError(e);
        }
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before the first sleep, then up to 500 times every 10 ms, about 5
        // seconds, idling the main looper between checks.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more, so a condition that never held fails the test here.
        assertTrue(done.getAsBoolean());
    }
}
