/*
 * Runs account flows through the app's UI against the server AppStart starts on a temporary
 * folder. The published config drops the custom login and sign-up form ids, so the built-in
 * dialogs open. restart replaces the MainScreen, openLogin restarts and opens the login dialog
 * from the menu, login and signUp fill and submit forms, and logOut confirms logout and checks
 * that the user is cleared. The main field holds the one live screen, and tearDown closes it
 * before the server stops. user() reads the application's stored login, which tests poll with
 * idleUntil to know when a reply has landed.
 */
package com.solrafen.snappii.ui.activities;

import static com.solrafen.snappii.ui.activities.MainScreen.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.AppStart;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.orm.DatabaseHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.network.OAuthHelper;
import com.solrafen.snappii.presentation.SplashScreen;
import com.solrafen.snappii.server.ApiServer;
import com.solrafen.snappii.ui.fragments.CustomLoginSignupFormFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Accounts from the app's start: the built-in login and sign-up dialogs of the first tab's menu
 * (the owner publishes the app without custom login and sign-up forms), logout, password reset,
 * a form's OAuth data source, and an app whose trial is over.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private ApiServer server;
    private MainScreen main;

    @Before
    public void setUp() throws Exception {
        server = AppStart.startServer(data.getRoot());
        // Without both ids the menu opens the built-in dialogs; a test that wants the owner's
        // sign-up form republishes with its id added.
        MainScreen.publish(data.getRoot(), config -> {
            config.remove("defaultLoginFormId");
            config.remove("defaultSignUpFormId");
        });
    }

    @After
    public void tearDown() {
        // main stays null in tests that only load the splash.
        if (main != null) {
            main.close();
        }
        server.stop();
    }

    @Test
    public void twoUsersSignUpAndEachLogsInAndOut() throws Exception {
        // Users are compared by id, so the two sign-ups must give distinct ids.
        int ann = signUp("ann@example.com", "Ann", "secret1");
        assertEquals("You have successfully registered", ShadowToast.getTextOfLatestToast());
        logOut();
        int bob = signUp("bob@example.com", "Bob", "secret2");
        assertNotEquals(ann, bob);
        logOut();
        assertSame(UserLoginInfo.EMPTY_USER, user());

        // A wrong password leaves the dialog open with only a toast, so it is retried in place by
        // retyping the password; the email is kept.
        DialogFragment login = login("ann@example.com", "wrong");
        idleUntil(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isAdded());
        type(login, R.id.txt_login_password, "secret1");
        login.getView().findViewById(R.id.btn_login).performClick();
        idleUntil(() -> user().getID() == ann);
        assertEquals("Your login is successful.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isAdded());
        // The main screen restarts for the new user.
        assertTrue(main.activity().isFinishing());

        logOut();
        // The logout before this login means the wait below can only be satisfied by this login's
        // user.
        login("bob@example.com", "secret2");
        idleUntil(() -> user().getID() == bob);
    }

    @Test
    public void aReplyThatComesAfterTheScreenIsGoneIsDroppedByTheLoginAndSignUpDialogs() throws Exception {
        signUp("ann@example.com", "Ann", "secret1");
        logOut();
        DialogFragment login = openLogin();
        type(login, R.id.txt_login_email, "ann@example.com");
        type(login, R.id.txt_login_password, "secret1");
        // The same check runs for the login dialog here and for the sign-up dialog reached from a
        // new login dialog below.
        replyAfterTheScreenIsGone(login.getView().findViewById(R.id.btn_login));

        openLogin().getView().findViewById(R.id.btn_signup).performClick();
        MainScreen.idle();
        DialogFragment signUp = (DialogFragment) main.activity().getFragmentManager().findFragmentByTag("dialog");
        type(signUp, R.id.txt_signup_email, "bob@example.com");
        type(signUp, R.id.txt_signup_username, "Bob");
        type(signUp, R.id.txt_signup_password, "secret2");
        replyAfterTheScreenIsGone(signUp.getView().findViewById(R.id.btn_signup));
    }

    /** Taps the button, closes the screen before the request runs, then lets the reply come. */
    private void replyAfterTheScreenIsGone(View button) {
        // Routing Schedulers.io to a TestScheduler queues the request instead of running it, so
        // the screen can be closed first; triggerActions then runs the request and idle delivers
        // the reply. The reset sits in finally so later tests get the real scheduler even if a
        // step throws.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            button.performClick();
            main.close();
            io.triggerActions();
            MainScreen.idle();
        } finally {
            RxJavaPlugins.reset();
        }
        // The reply arrived after the screen was gone and must not have stored a user.
        assertSame(UserLoginInfo.EMPTY_USER, user());
    }

    @Test
    public void anEmptyEmailIsRefusedAndAForgottenPasswordIsReset() throws Exception {
        signUp("ann@example.com", "Ann", "secret1");
        logOut();
        // An empty email is refused before any request, so the toast is already there after the
        // click.
        DialogFragment login = login("", "secret1");
        assertEquals("Please enter your e-mail address", ShadowToast.getTextOfLatestToast());

        // A reset for an unknown address reports that no such user exists; for the signed-up
        // address it reports that the link was sent.
        type(login, R.id.txt_login_email, "nobody@example.com");
        login.getView().findViewById(R.id.btn_forgot_password).performClick();
        idleUntil(() -> "No user with the e-mail nobody@example.com".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.txt_login_email, "ann@example.com");
        login.getView().findViewById(R.id.btn_forgot_password).performClick();
        idleUntil(() -> "A password reset link was sent to ann@example.com".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signUpOpensTheOwnersSignUpFormWhenTheAppHasOne() throws Exception {
        // With defaultSignUpFormId set, the sign-up button opens the owner's form as a fragment in
        // the content view with one back stack entry, not the built-in dialog.
        MainScreen.publish(data.getRoot(), config -> config.addProperty("defaultSignUpFormId", "signup-form"));
        openLogin().getView().findViewById(R.id.btn_signup).performClick();
        MainScreen.idle();
        FragmentManager fragments = main.activity().getFragmentManager();
        assertTrue(fragments.findFragmentById(android.R.id.content) instanceof CustomLoginSignupFormFragment);
        assertEquals(1, fragments.getBackStackEntryCount());
    }

    @Test
    public void aFormsOAuthDataSourceIsAuthorisedAtTheProviderBeforeItsSubmit() throws Exception {
        // Adds web service data source 70 in oauth2 mode and an orders tab whose action uses it.
        MainScreen.publish(data.getRoot(), config -> {
            config.getAsJsonArray("dataSources").add(JsonParser.parseString("{\"id\": 70, \"name\": \"Orders\","
                    + " \"type\": \"WEB_SERVICE\", \"fields\": [], \"webSettings\": {\"oAuthMode\": \"oauth2\"}}"));
            MainScreen.addOrdersTab(config, "\"actions\": [{\"actionType\": \"dataSource\", \"dataSourceId\": 70}]");
        });
        main = new MainScreen();
        main.openTab("tab-orders");

        main.tap(101);
        // Cancelling the first provider page fails the verification, which shows as a toast.
        providerPage().cancel();
        idleUntil(() -> "Verification of credentials failed".equals(ShadowToast.getTextOfLatestToast()));
        main.tap(101);
        WebView page = providerPage().findViewById(R.id.oauth_web_view);
        String next;
        // Requesting the page's URL with the allow path approves it; the URL after redirects is
        // passed to the web view client as a finished page, so the app sees the provider's answer.
        try (Response allowed = HttpClientFactory.createHttpClient().newCall(new Request.Builder()
                .url(shadowOf(page).getLastLoadedUrl().replace("oauth?", "oauth/allow?")).build()).execute()) {
            next = allowed.request().url().toString();
        }
        shadowOf(page).getWebViewClient().onPageFinished(page, next);
        // The submit writes submissions/1001/1.json on the server, and the test waits for that
        // file.
        idleUntil(() -> new File(data.getRoot(), "submissions/1001/1.json").exists());
        assertFalse(OAuthHelper.checkOAuthStatus(70));

        // A queued submit whose data source asks again: closing the provider page drops the task.
        Dao<FormSubmitTaskRecord, Integer> tasks = DatabaseHelper.getInstance(main.activity()).getDao(FormSubmitTaskRecord.class);
        FormSubmitTaskRecord task = new FormSubmitTaskRecord("tab-orders", "{}", "[]", java.util.Collections.emptyList(),
                FormSubmitTaskRecord.UserChosenReportType.DEFAULT, 0);
        tasks.create(task);
        // Posted sticky, so a subscriber that registers later still receives it; it ties data
        // source 70 to the queued task's id.
        EventBus.getDefault().postSticky(new BusMessages.OAuthRegistrationEvent(70, task.getId()));
        providerPage().cancel();
        // countOf throws a checked SQLException, which the lambda wraps to fit idleUntil's
        // condition.
        idleUntil(() -> {
            try {
                return tasks.countOf() == 0;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void anAppWhoseTrialIsOverDoesNotLoadAndSaysWhy() throws Exception {
        // A trial end date in the past stops the load at the splash.
        File owner = new File(data.getRoot(), "apps/1001.json");
        owner.getParentFile().mkdirs();
        Files.write(owner.toPath(), "{\"trialEnds\": \"2020-01-31\"}".getBytes(StandardCharsets.UTF_8));
        assertNull(AppStart.load(Robolectric.buildActivity(SplashScreen.class).setup().get()));
        // The splash's error dialog carries the reason as its message text.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("The app's trial period has expired", message.getText().toString());
    }

    private static UserLoginInfo user() {
        return SnappiiApplication.getInstance().getUserInfo();
    }

    private static void type(DialogFragment dialog, int field, String text) {
        ((EditText) dialog.getView().findViewById(field)).setText(text);
    }

    /**
     * Waits for a showing dialog that contains the OAuth web view, so an earlier dialog is not
     * taken for the provider page.
     */
    private static Dialog providerPage() throws InterruptedException {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.oauth_web_view) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the current screen before opening a new one, so only one MainScreen is live at a
     * time.
     */
    private void restart() throws Exception {
        if (main != null) {
            main.close();
        }
        main = new MainScreen();
    }

    /** Starts the app anew and opens the login dialog from the first tab's menu. */
    private DialogFragment openLogin() throws Exception {
        restart();
        main.tap(R.id.menu_login);
        // The login dialog is found by its fragment tag "user_info_fragment".
        return (DialogFragment) main.activity().getFragmentManager().findFragmentByTag("user_info_fragment");
    }

    private DialogFragment login(String email, String password) throws Exception {
        DialogFragment login = openLogin();
        type(login, R.id.txt_login_email, email);
        type(login, R.id.txt_login_password, password);
        login.getView().findViewById(R.id.btn_login).performClick();
        MainScreen.idle();
        return login;
    }

    private int signUp(String email, String name, String password) throws Exception {
        DialogFragment login = openLogin();
        login.getView().findViewById(R.id.btn_signup).performClick();
        MainScreen.idle();
        // The sign-up dialog opened from the login dialog is found by the tag "dialog".
        DialogFragment signUp = (DialogFragment) main.activity().getFragmentManager().findFragmentByTag("dialog");
        type(signUp, R.id.txt_signup_email, email);
        type(signUp, R.id.txt_signup_username, name);
        type(signUp, R.id.txt_signup_password, password);
        signUp.getView().findViewById(R.id.btn_signup).performClick();
        // Waits until the stored user is no longer EMPTY_USER, then returns the new user's id.
        idleUntil(() -> user() != UserLoginInfo.EMPTY_USER);
        return user().getID();
    }

    private void logOut() throws Exception {
        restart();
        main.tap(R.id.menu_logout);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreen.idle();
        assertSame(UserLoginInfo.EMPTY_USER, user());
    }
}
