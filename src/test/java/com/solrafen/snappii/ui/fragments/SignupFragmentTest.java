package com.solrafen.snappii.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.AccountApp;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.ApiServerRule;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.ForgotPasswordListener;
import com.solrafen.snappii.utils.LoginUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Sign-up, password reset and logout against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignupFragmentTest {

    @Rule
    public final ApiServerRule server = new ApiServerRule();

    private AccountApp app;
    private Activity activity;

    @Before
    public void setUp() {
        app = new AccountApp("{\"appId\": \"guid-1001\", \"appDbId\": 1001, \"appState\": \"2\", \"memberType\": \"open\"}");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().removeAllStickyEvents();
        app.close();
    }

    @Test
    public void twoUsersSignUpAndEachBecomesTheLoggedInUser() {
        List<UserLoginInfo> told = new ArrayList<>();
        UserLoginInfo ann = signUp("ann@example.com", "Ann", "secret1", told);
        assertEquals("You have successfully registered", ShadowToast.getTextOfLatestToast());
        UserLoginInfo bob = signUp("bob@example.com", "Bob", "secret2", told);

        assertNotEquals(ann.getID(), bob.getID());
        assertEquals(2, told.size());
        assertEquals(bob, SnappiiApplication.getInstance().getUserInfo());
        assertTrue(LoginUtils.isSignUpEnabled());
    }

    @Test
    public void aPasswordResetIsAskedForAKnownEmailOnly() {
        signUp("ann@example.com", "Ann", "secret1", new ArrayList<>());
        EditText login = new EditText(activity);
        View link = new View(activity);
        link.setOnClickListener(new ForgotPasswordListener(login, new NewSnappiiRequestor()));

        login.setText("nobody@example.com");
        link.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No user with the e-mail nobody@example.com", ShadowToast.getTextOfLatestToast());

        login.setText("ann@example.com");
        link.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A password reset link was sent to ann@example.com", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggingOutAfterConfirmingForgetsTheUser() {
        UserLoginInfo ann = signUp("ann@example.com", "Ann", "secret1", new ArrayList<>());
        boolean[] loggedOut = {false};
        LoginUtils.logoutConfirmation(activity, () -> loggedOut[0] = true);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertSame(ann, SnappiiApplication.getInstance().getUserInfo());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(loggedOut[0]);
        assertSame(UserLoginInfo.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());
        BusMessages.UserInfoChanged changed = EventBus.getDefault().getStickyEvent(BusMessages.UserInfoChanged.class);
        assertSame(UserLoginInfo.EMPTY_USER, changed.loginInfo);
    }

    private UserLoginInfo signUp(String email, String name, String password, List<UserLoginInfo> told) {
        SignupFragment fragment = new SignupFragment();
        fragment.setListener(told::add);
        show(fragment);
        fill(fragment.getView(), email, name, password);
        fragment.getView().findViewById(R.id.btn_signup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isAdded());
        return SnappiiApplication.getInstance().getUserInfo();
    }

    private <F extends android.app.DialogFragment> F show(F fragment) {
        fragment.show(activity.getFragmentManager(), "dialog");
        activity.getFragmentManager().executePendingTransactions();
        return fragment;
    }

    private static void fill(View view, String email, String name, String password) {
        ((EditText) view.findViewById(R.id.txt_signup_email)).setText(email);
        ((EditText) view.findViewById(R.id.txt_signup_username)).setText(name);
        ((EditText) view.findViewById(R.id.txt_signup_password)).setText(password);
    }
}
