/*
 * Starts the app's own server with AppStart on a temporary data folder, builds SplashScreen
 * activities and drives AppStart.load through the dialogs the splash shows. load returns null
 * while a dialog waits for the user and an Intent once the app can open. Each test therefore
 * asserts null, answers the dialog with tap or a list click, and loads again. write changes the
 * server's files between steps, and the server is stopped after each test.
 */
package com.solrafen.snappii.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solrafen.snappii.AppStart;
import com.solrafen.snappii.ContentApp;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.server.ApiServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The splash's dialogs (START-5..7), from the app's start with what the owner set on the server. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        // startServer seeds the folder itself; the saved-version test reads config/1001.json from
        // it.
        server = AppStart.startServer(data.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void write(String path, String text) throws Exception {
        File file = new File(data.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    /**
     * Clicks a button of the newest dialog and idles the main looper so the click's handlers run
     * before the test goes on.
     */
    private static AlertDialog tap(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void withASavedVersionTheUserChoosesWhichToLoad() throws Exception {
        // The saved branch is a copy of the app's config under another name, so the loaded
        // config's name shows which version was chosen.
        String saved = new String(Files.readAllBytes(new File(data.getRoot(), "config/1001.json").toPath()))
                .replace("\"Construction Photos\"", "\"Saved Photos\"");
        write("config/1001-0.json", saved);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertNull(AppStart.load(splash));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getCount());
        // Item 1 is the saved version, as the expected app name afterwards shows.
        shadowOf(dialog.getListView()).performItemClick(1);
        Intent main = AppStart.load(splash);
        assertEquals(TabBottomAppActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Saved Photos", SnappiiApplication.getConfig().getAppName());
    }

    @Test
    public void aNewerStoreVersionOffersThePlayStoreOrLoadsOnNo() throws Exception {
        // A store version of 99 makes the splash offer an update.
        write("apps/1001.json", "{\"storeVersion\": \"99\"}");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertNull(AppStart.load(splash));
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.snappii.construction_photos_app",
                shadowOf(splash).getNextStartedActivity().getDataString());
        assertTrue(splash.isFinishing());

        // A fresh splash, because the first one is finishing; its negative button skips the
        // update, and the next load goes ahead.
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertNull(AppStart.load(splash));
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(AppStart.load(splash));
    }

    @Test
    public void aLoadErrorOffersRetryAndCancel() throws Exception {
        write("apps/1001.json", "{\"disabled\": true}");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertNull(AppStart.load(splash));
        // The owner setting is cleared before Retry so the retried load succeeds.
        write("apps/1001.json", "{}");
        tap(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(AppStart.load(splash));

        write("apps/1001.json", "{\"disabled\": true}");
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertNull(AppStart.load(splash));
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aUserTheOwnerDisabledIsToldSoAtTheLoadAndLoggedOut() throws Exception {
        // The first load runs with no user and succeeds; the user logs in only afterwards and is
        // then disabled, so the second load hits the disabled-user error.
        assertNotNull(AppStart.load(Robolectric.buildActivity(SplashScreen.class).setup().get()));
        ContentApp.logIn("ann@example.com");
        write("apps/1001.json", "{\"disabledUsers\": [\"ann@example.com\"]}");
        assertNull(AppStart.load(Robolectric.buildActivity(SplashScreen.class).setup().get()));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("The user is disabled", message.getText().toString());
        // The error also logs the user out: the stored user is the EMPTY_USER instance itself.
        assertSame(UserLoginInfo.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());
    }
}
