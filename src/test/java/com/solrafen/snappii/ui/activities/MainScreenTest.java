/*
 * Exercises the main tab activity end to end under Robolectric. Each test starts the ApiServer
 * over a new temporary folder, may rewrite config/1001.json by plain text replacement, then starts
 * the activity and drives it through bottom bar taps, options menu items, dialog buttons, sticky
 * EventBus posts and lifecycle calls. The helpers idle the main looper after every action so
 * posted work runs before the assertions. Restarts are counted as SplashScreen intents recorded by
 * the shadow activity, after start() has drained whatever the launch itself started. Teardown
 * destroys the activity, clears sticky events and then stops the server.
 */
package com.solrafen.snappii.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.AppStart;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.orm.DatabaseHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.network.SnappiiApiClient;
import com.solrafen.snappii.network.commands.UserAddCommand;
import com.solrafen.snappii.presentation.SplashScreen;
import com.solrafen.snappii.server.ApiServer;
import com.solrafen.snappii.service.ShadowSubmitService;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.ui.applayouts.BottomNavigationBar.BottomNavigationBar;
import com.solrafen.snappii.ui.fragments.CustomLoginSignupFormFragment;
import com.solrafen.snappii.ui.view.DataPreloadManager;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SFormValue;

import com.j256.ormlite.dao.Dao;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The main screen's jobs (START-13..38) from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The rule gives each test a new data root and deletes it afterwards, so config edits made in
     * one test never reach the next.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private ApiServer server;
    /**
     * Set only by start(); stays null when a test fails before starting, which teardown checks.
     */
    private ActivityController<TabBottomAppActivity> controller;
    private TabBottomAppActivity activity;

    @Before
    public void startServer() throws Exception {
        server = AppStart.startServer(data.getRoot());
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Sticky events stay on the default bus after the activity is gone, and a sticky
        // subscriber registering in a later test would get the last one on registration, so they
        // are cleared here.
        EventBus.getDefault().removeAllStickyEvents();
        server.stop();
    }

    private void start() throws Exception {
        start(null);
    }

    private void start(Intent launch) throws Exception {
        controller = AppStart.start(launch);
        activity = controller.get();
        // Empties the queue of started activities so that restarts() later counts only intents
        // caused by the test's own actions, not by the launch.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drops what the start left
        }
    }

    /**
     * Edits the raw file by exact string replacement, so the from literal must match the file's
     * spacing; if it doesn't occur, the file is rewritten unchanged and the test runs on the
     * default definition. Tests call it before start() so the launch loads the edited text.
     */
    private void config(String from, String to) throws Exception {
        File file = new File(data.getRoot(), "config/1001.json");
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath())).replace(from, to).getBytes());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls at most 200 times, sleeping 25 ms and idling each round, so background work gets about
     * 5 s; unlike MainScreen.idleUntil it never asserts, and the caller checks the outcome itself.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    /**
     * Posts sticky so a subscriber that registers later still receives the event, then idles so
     * main-thread handlers run before the caller asserts.
     */
    private void post(Object event) {
        EventBus.getDefault().postSticky(event);
        idle();
    }

    /**
     * Each call builds a new MenuBuilder and lets onCreateOptionsMenu fill it, so item visibility
     * reflects the app state at the time of the call, not a cached toolbar menu.
     */
    private Menu menu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * The item is handed straight to onOptionsItemSelected whether it is visible or not, so tests
     * check visibility separately through menu().
     */
    private void tapMenu(int id) {
        activity.onOptionsItemSelected(menu().findItem(id));
        idle();
    }

    private void tapTab(int index) {
        tabView(index).performClick();
        idle();
    }

    /**
     * Finds tabs by layout position: the first child of navigation_container is the bar, and the
     * bar's last child holds one view per tab, index 0 being the first tab. A layout change there
     * breaks this lookup.
     */
    private View tabView(int index) {
        ViewGroup bar = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.navigation_container)).getChildAt(0);
        return ((ViewGroup) bar.getChildAt(bar.getChildCount() - 1)).getChildAt(index);
    }

    /**
     * Presses a button on whichever AlertDialog was shown last, so the dialog under test must be
     * the latest one.
     */
    private static void tap(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private int restarts() {
        int count = 0;
        // Reading the queue also empties it, so a second call counts only newer starts; any
        // started activity other than SplashScreen fails the assertion.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals(SplashScreen.class.getName(), i.getComponent().getClassName());
            count++;
        }
        return count;
    }

    private static String currentTab() {
        return SnappiiApplication.getFormManager().getCurrentTab();
    }

    @Test
    public void theCookieQuestionIsAskedOnceAndTheAnswerKept() throws Exception {
        start();
        // The cookie prompt is the latest dialog right after start.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This app uses cookies. Do you accept them?", shadowOf(dialog).getMessage());
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(SnappiiApplication.getInstance().getAppModule().getAppPrefsProvider().getAppPrefs().isAcceptedCookies());

        // Rendering again must not raise the prompt once accepted, so the latest dialog stays the
        // very same object.
        activity.renderApp();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tabsChangeByTapAndByLinkAndTheSameTabGoesBackToItsRoot() throws Exception {
        start();
        tapTab(1);
        assertEquals("tab-media", currentTab());
        // In the sample definition tab index 1 is tab-media; pushing a form makes that tab's stack
        // two deep, and tapping the already current tab pops it back to its root.
        SnappiiApplication.getFormManager().pushForm(new SFormValue("site-form"));
        idle();
        assertEquals(2, SnappiiApplication.getFormManager().getCurrentTabSize());
        tapTab(1);
        assertEquals("tab-media", currentTab());
        assertEquals(1, SnappiiApplication.getFormManager().getCurrentTabSize());

        // newIntent hands the link to the running activity; the bar must then select index 4,
        // where tab-maps sits, and clear index 1.
        controller.newIntent(link("tab-maps"));
        idle();
        assertEquals("tab-maps", currentTab());
        assertTrue(tabView(4).isSelected());
        assertFalse(tabView(1).isSelected());
    }

    private static Intent link(String tab) {
        // Builds a VIEW intent whose tab query parameter names the tab to open.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/open?tab=" + tab));
    }

    @Test
    public void aLinkThatLaunchesTheAppOpensItsTab() throws Exception {
        // Here the link is the launch intent itself rather than a later onNewIntent.
        start(link("tab-lists"));
        assertEquals("tab-lists", currentTab());
    }

    @Test
    public void backTwiceClosesTheApp() throws Exception {
        // Switching backButtonFunction away from None makes the first back press show the exit
        // warning.
        config("\"backButtonFunction\": \"None\"", "\"backButtonFunction\": \"Close the app\"");
        start();
        activity.onBackPressed();
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        // Idling 2.1 s of looper time lets the warning window run out; the test expects the next
        // press to warn again rather than close, and only a press within the window to finish the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse("too late: asks again", activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuLoginAndLogoutEachRestartTheAppOnce() throws Exception {
        // Blanks defaultLoginFormId before start; with it blank, the test expects menu Login to
        // open the user_info_fragment dialog.
        config("\"defaultLoginFormId\": \"login-form\"", "\"defaultLoginFormId\": \"\"");
        // Registers Ann on the test server through the API client before the app starts, so the
        // login below has an account to match.
        UserLoginInfo ann = UserLoginInfo.from(SnappiiApiClient.getInstance().executeSync(
                new UserAddCommand.Builder(activityUrl()).setAppId("1001").setAppState("2").setDeviceId("d")
                        .setEmail("ann@example.com").setPassword("secret1").setUserName("Ann").build()).getData());
        start();
        assertTrue(menu().findItem(R.id.menu_login).isVisible());
        assertFalse(menu().findItem(R.id.menu_logout).isVisible());
        tapMenu(R.id.menu_login);
        View login = ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("user_info_fragment")).getView();
        ((EditText) login.findViewById(R.id.txt_login_email)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.txt_login_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        // Login ends asynchronously by finishing the activity, so the looper is idled until that
        // happens.
        waitFor(() -> activity.isFinishing());
        assertEquals(ann.getID(), SnappiiApplication.getInstance().getUserInfo().getID());
        assertEquals(1, restarts());

        // Stands for the restart: this activity is destroyed and a fresh one started, which now
        // sees Ann logged in and hides Login.
        controller.pause().stop().destroy();
        start();
        assertFalse(menu().findItem(R.id.menu_login).isVisible());
        tapMenu(R.id.menu_logout);
        // Confirms the logout dialog; the user becomes the shared EMPTY_USER instance and the app
        // restarts once more.
        tap(DialogInterface.BUTTON_POSITIVE);
        assertSame(UserLoginInfo.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());
        assertEquals(1, restarts());
    }

    private String activityUrl() {
        return SnappiiApplication.getContext().getString(R.string.processor_url);
    }

    @Test
    public void menuSettingsOpensSettingsAndOfflineModeShowsItsDialogAndMenuItem() throws Exception {
        start();
        assertTrue(menu().findItem(R.id.menu_settings).isVisible());
        tapMenu(R.id.menu_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Robolectric only records the intent, so the settings screen is built from it by hand to
        // check its fragment.
        Activity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        idle();
        assertTrue(screen.getFragmentManager().findFragmentByTag("settingsFragment") instanceof CustomLoginSignupFormFragment);
        // On tab index 1 the settings item is hidden, so its visibility depends on the current
        // tab.
        tapTab(1);
        assertFalse(menu().findItem(R.id.menu_settings).isVisible());

        assertFalse(menu().findItem(R.id.menu_offline).isVisible());
        // Going offline shows an explanatory dialog and sends the CONNECTIVITY_CHANGE broadcast,
        // expected as the application's first broadcast, and makes the offline menu item visible.
        DataPreloadManager.getInstance().changeOfflineState();
        idle();
        assertEquals("Your app is working in offline mode", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("com.snappii.construction_photos_app.CONNECTIVITY_CHANGE",
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(menu().findItem(R.id.menu_offline).isVisible());
        // The tap counts once the preload of the server's data sources is over.
        waitFor(() -> {
            // Each polling round rebuilds the menu and taps again; the wait ends at the first tap
            // that takes effect, so the state is not toggled back to offline.
            tapMenu(R.id.menu_offline);
            return !DataPreloadManager.getInstance().isOffline();
        });
        assertEquals("Your app is working in online mode", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(DataPreloadManager.getInstance().isOffline());
    }

    @Test
    public void appEventsReloadOnceAndLogOut() throws Exception {
        start();
        // Reload and Refresh posted back to back must together cause a single restart, not two.
        post(new BusMessages.ReloadApplication());
        post(new BusMessages.RefreshApplication());
        assertEquals(1, restarts());
        assertTrue(activity.isFinishing());

        // Posted after the restart has begun; the user info must still reset to EMPTY_USER.
        post(new BusMessages.LogoutUser());
        assertSame(UserLoginInfo.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());
    }

    @Test
    public void anExitEventClosesTheAppAtOnce() throws Exception {
        start();
        // The exit needs no dialog or delay: one idle inside post is enough to finish the
        // activity.
        post(new BusMessages.ExitFromApplication());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSubmitShowsTheProgressUntilItFinishes() throws Exception {
        start();
        View loader = activity.findViewById(R.id.loader);
        post(new BusMessages.ShowProgressBar("Sending"));
        assertEquals(View.VISIBLE, loader.getVisibility());
        assertEquals("Sending", ((TextView) activity.findViewById(R.id.loader_label)).getText().toString());
        // The content's parent turns INVISIBLE rather than GONE, so it keeps its layout space
        // while the loader shows.
        assertEquals(View.INVISIBLE, ((View) activity.findViewById(R.id.app_content).getParent()).getVisibility());

        // Finishing the submit hides the loader and consumes the sticky event, so a later
        // subscriber does not see a stale finish.
        post(new BusMessages.SubmitFinishedEvent("tab-report"));
        assertEquals(View.GONE, loader.getVisibility());
        assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.app_content).getParent()).getVisibility());
        assertNull(EventBus.getDefault().getStickyEvent(BusMessages.SubmitFinishedEvent.class));
    }

    @Test
    public void anActivityResultReachesTheBundleThatAskedForIt() throws Exception {
        start();
        SBundle bundle = new SBundle("project-notes");
        // The bus issues the request code for this bundle; onActivityResult routes by that code,
        // sets the result code and data on the bundle and files the bundle among finished results
        // under the same code.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        Intent result = new Intent();
        activity.onActivityResult(requestCode, Activity.RESULT_OK, result);
        assertEquals(Activity.RESULT_OK, bundle.getResultCode());
        assertSame(result, bundle.getData());
        assertSame(bundle, ActivityResultBus.getInstance().getFinishedResults().get(requestCode));
    }

    @Test
    public void rotationKeepsTheTab() throws Exception {
        start();
        tapTab(2);
        Bundle state = new Bundle();
        // Saves state before destroy and rebuilds a new activity from the same intent with that
        // state, as a configuration change does; tab index 2 (tab-people) must return both as the
        // current tab and as the bar's selection.
        controller.pause().saveInstanceState(state).stop().destroy();
        controller = Robolectric.buildActivity(TabBottomAppActivity.class, activity.getIntent()).setup(state);
        activity = controller.get();
        idle();
        assertEquals("tab-people", currentTab());
        ViewGroup bar = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.navigation_container)).getChildAt(0);
        assertEquals(2, ((BottomNavigationBar) bar).getSelectedTabPosition());
    }

    @Test
    public void aReturnFromTheBackgroundRunsTheShadowSubmitOnce() throws Exception {
        // Appends autoUpdateFormId right after the useCookie entry, which must exist in the file
        // for the replacement to apply.
        config("\"useCookie\": true", "\"useCookie\": true, \"autoUpdateFormId\": \"site-form\"");
        start();
        // The start alone issues one ShadowSubmitService start; a plain pause and resume issues
        // none, and only a resume after TRIM_MEMORY_UI_HIDDEN issues another.
        assertEquals(1, shadowSubmits());
        controller.pause().resume();
        assertEquals(0, shadowSubmits());
        controller.pause();
        activity.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        controller.resume();
        assertEquals(1, shadowSubmits());
    }

    private int shadowSubmits() {
        int count = 0;
        // Draining the application's started-service queue consumes other services too, but only
        // ShadowSubmitService starts are counted.
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            count += ShadowSubmitService.class.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aQueuedSubmitNeedingOAuthIsDroppedWhenTheUserClosesTheProviderPage() throws Exception {
        start();
        Dao<FormSubmitTaskRecord, Integer> tasks = DatabaseHelper.getInstance(activity).getDao(FormSubmitTaskRecord.class);
        FormSubmitTaskRecord task = new FormSubmitTaskRecord();
        // A bare task row is stored so the OAuth event refers to a real id.
        tasks.create(task);
        // Remembers the cookie dialog so the wait below ends when a different dialog, the OAuth
        // page, appears.
        Dialog cookies = ShadowDialog.getLatestDialog();
        post(new BusMessages.OAuthRegistrationEvent(7, task.getId()));
        waitFor(() -> ShadowDialog.getLatestDialog() != cookies);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.oauth_web_view) != null);
        // Cancelling the provider page must delete the queued task; the deletion is awaited by
        // polling the row, and SQLException is wrapped because BooleanSupplier cannot throw
        // checked exceptions.
        ShadowDialog.getLatestDialog().cancel();
        waitFor(() -> {
            try {
                return tasks.queryForId(task.getId()) == null;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
        assertNull(tasks.queryForId(task.getId()));
    }

    @Test
    public void aNewVersionPushAsksToRestartIntoIt() throws Exception {
        start();
        post(new BusMessages.NewVersionAppEvent(1001, 2, null, "Construction Photos"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The restart prompt cannot be dismissed without a choice; pressing the positive button
        // restarts the app once into SplashScreen and finishes the activity.
        assertFalse(shadowOf(dialog).isCancelable());
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, restarts());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTextInputWithoutItsOwnThemeGetsTheDefaultInputTheme() throws Exception {
        start();
        // Expected sizes are 13 and 14 times the app's scale factor; the 0.01 delta absorbs float
        // rounding.
        float scale = (float) activity.getSnappiiResources().getScale();
        assertEquals(13 * scale, textSize(activity.getWindow().getDecorView(), "project-notes"), 0.01);
        assertEquals(14 * scale, textSize(activity.getWindow().getDecorView(), "project-name"), 0.01);
    }

    /**
     * Depth-first search of the view tree for the SView with the given control id, whose second
     * child is taken to be its EditText. Returns 0 when no match is found, which fails the
     * caller's assertion; a match with size 0 would also be skipped and the search would go on.
     */
    private static float textSize(View view, String controlId) {
        if (view instanceof SView && controlId.equals(((SView<?>) view).getControlId())) {
            return ((EditText) ((ViewGroup) view).getChildAt(1)).getTextSize();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                float size = textSize(((ViewGroup) view).getChildAt(i), controlId);
                if (size > 0) {
                    return size;
                }
            }
        }
        return 0;
    }
}
