/*
 * Starts the app against an ApiServer rooted in a fresh temporary folder and checks one launch:
 * definition "1001" is loaded, "tab-report" is the current tab, the "mainFragment" fragment is
 * attached and the window gets the expected status bar colour. Server setup and teardown bracket
 * every test, so each run has its own folder.
 */
package com.solrafen.snappii.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;

import com.solrafen.snappii.AppStart;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        // The server must be up before AppStart.start() so the launch can load its definition.
        server = AppStart.startServer(data.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theAppLoadsItsDefinitionAndShowsItsFirstTab() throws Exception {
        ActivityController<TabBottomAppActivity> controller = AppStart.start();
        assertEquals("1001", SnappiiApplication.getConfig().getAppId());
        assertEquals("tab-report", SnappiiApplication.getFormManager().getCurrentTab());
        assertNotNull(controller.get().getFragmentManager().findFragmentByTag("mainFragment"));
        assertEquals(Color.rgb(15, 75, 144), controller.get().getWindow().getStatusBarColor());
        // Runs the activity through the rest of its lifecycle so it does not outlive the test.
        controller.pause().stop().destroy();
    }
}
