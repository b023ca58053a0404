package com.solrafen.snappii.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.AccountApp;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.ApiServerRule;
import com.solrafen.snappii.utils.LoginUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The login dialog against the server replacement's users. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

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
    public void eachSignedUpUserLogsInAndAWrongPasswordIsRefused() throws Exception {
        int ann = server.signUp("ann@example.com", "secret1", "Ann").getID();
        int bob = server.signUp("bob@example.com", "secret2", "Bob").getID();
        LoginUtils.logout();

        UserLoginInfo[] told = {null};
        LoginFragment refused = login("ann@example.com", "wrong", info -> told[0] = info);
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isAdded());
        assertTrue(refused.getView().findViewById(R.id.btn_login).isEnabled());
        assertSame(UserLoginInfo.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());

        LoginFragment loggedIn = login("ann@example.com", "secret1", info -> told[0] = info);
        assertFalse(loggedIn.isAdded());
        assertEquals("Your login is successful.", ShadowToast.getTextOfLatestToast());
        assertEquals(ann, told[0].getID());

        login("bob@example.com", "secret2", info -> told[0] = info);
        assertEquals(bob, SnappiiApplication.getInstance().getUserInfo().getID());
    }

    @Test
    public void anEmptyEmailIsRefusedAndSignUpOpensTheSignUpDialog() {
        LoginFragment fragment = login("", "secret1", null);
        assertEquals("Please enter your e-mail address", ShadowToast.getTextOfLatestToast());

        fragment.getView().findViewById(R.id.btn_signup).performClick();
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("dialog"));
        assertTrue(activity.getFragmentManager().findFragmentByTag("dialog") instanceof SignupFragment);
    }

    private LoginFragment login(String email, String password, com.solrafen.snappii.interfaces.LoginListener listener) {
        LoginFragment fragment = new LoginFragment();
        fragment.setLoginListener(listener);
        fragment.show(activity.getFragmentManager(), "login");
        activity.getFragmentManager().executePendingTransactions();
        View view = fragment.getView();
        ((EditText) view.findViewById(R.id.txt_login_email)).setText(email);
        ((EditText) view.findViewById(R.id.txt_login_password)).setText(password);
        view.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }
}
