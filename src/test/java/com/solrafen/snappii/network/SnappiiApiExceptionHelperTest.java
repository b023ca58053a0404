/*
 * Logs in against the in-process server while rewriting the owner's settings file for app 1001,
 * then checks how the client's exceptions are classified: wrong password, disabled user, disabled
 * app and expired trial. A second case checks that the localized message depends on the stored
 * user's type. A third parses raw error bodies with fromResponse without a server. logIn turns a
 * rejected login into its exception and fails the test if the login is accepted.
 */
package com.solrafen.snappii.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.commands.UserLoginCommand;
import com.solrafen.snappii.network.exceptions.AuthenticationTokenExpiredException;
import com.solrafen.snappii.network.exceptions.SnappiiApiErrorCode;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;
import com.solrafen.snappii.network.transferobjects.UserData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ACCOUNT-8: the API's error answers, through the real client against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SnappiiApiExceptionHelperTest {

    @Rule
    public final ApiServerRule server = new ApiServerRule();

    @Test
    public void ownerSettingsComeBackAsTheErrorsTheAppTellsApart() throws Exception {
        server.signUp("ann@example.com", "secret", "Ann");

        // A wrong password gives HTTP 401 with no specific error code, and must not be taken for a
        // disabled user.
        SnappiiApiException wrongPassword = logIn("ann@example.com", "guess");
        assertEquals(401, wrongPassword.getHttpStatus());
        assertEquals(SnappiiApiErrorCode.UNKNOWN, wrongPassword.getSnappiiApiErrorCode());
        assertFalse(SnappiiApiExceptionHelper.isUserDisabledException(wrongPassword));

        // Each write replaces the whole owner file, so each setting below applies alone; the
        // disabled-user list is gone once the app is disabled.
        server.write("apps/1001.json", "{\"disabledUsers\": [\"ann@example.com\"]}");
        assertTrue(SnappiiApiExceptionHelper.isUserDisabledException(logIn("ann@example.com", "secret")));

        server.write("apps/1001.json", "{\"disabled\": true}");
        SnappiiApiException appDisabled = logIn("ann@example.com", "secret");
        assertTrue(SnappiiApiExceptionHelper.isAppDisabledException(appDisabled));
        // A disabled app is not reported as a disabled user.
        assertFalse(SnappiiApiExceptionHelper.isUserDisabledException(appDisabled));

        // A trial end date in the past makes the login fail with TRIAL_IS_EXPIRED.
        server.write("apps/1001.json", "{\"trialEnds\": \"2000-01-31\"}");
        assertEquals(SnappiiApiErrorCode.TRIAL_IS_EXPIRED, logIn("ann@example.com", "secret").getSnappiiApiErrorCode());
    }

    @Test
    public void anAnonymousUserWhoseTrialEndedIsAskedToSubscribe() throws Exception {
        server.write("apps/1001.json", "{\"trialEnds\": \"2000-01-31\"}");
        SnappiiApiException trialExpired = logIn("ann@example.com", "secret");
        String subscribe = SnappiiApplication.getContext().getString(R.string.anonimousSubscriptionError);

        // The user type is read from the server's answer, so it is not the "anonymous" literal.
        server.setUser(UserLoginInfo.from(new Gson().fromJson("{\"id\": 7, \"userType\": \"anonymous\"}", UserData.class)));
        // The same exception gives the subscription message only while the stored user's type is
        // anonymous; EMPTY_USER gets a different message.
        assertEquals(subscribe, SnappiiApiExceptionHelper.getLocalizedMessageError(trialExpired));

        server.setUser(UserLoginInfo.EMPTY_USER);
        assertNotEquals(subscribe, SnappiiApiExceptionHelper.getLocalizedMessageError(trialExpired));
    }

    @Test
    public void onlyAnExpiredDataSourceTokenNeedsANewAuthorization() {
        String expired = "{\"error\": {\"code\": 10, \"message\": \"Token expired\", \"internalErrorInfo\": {\"code\": -2}}}";
        String failed = "{\"error\": {\"code\": 10, \"message\": \"Source down\", \"internalErrorInfo\": {\"code\": -1}}}";

        // Both bodies share the outer code 10 and differ only in internalErrorInfo's code. Only
        // the first maps to AuthenticationTokenExpiredException; the other stays a plain API
        // exception with DATA_SOURCE_ERROR.
        assertTrue(SnappiiApiExceptionHelper.fromResponse(expired, 403) instanceof AuthenticationTokenExpiredException);
        SnappiiApiException other = SnappiiApiExceptionHelper.fromResponse(failed, 500);
        assertFalse(other instanceof AuthenticationTokenExpiredException);
        assertEquals(SnappiiApiErrorCode.DATA_SOURCE_ERROR, other.getSnappiiApiErrorCode());
    }

    private SnappiiApiException logIn(String email, String password) throws Exception {
        try {
            SnappiiApiClient.getInstance().executeSync(new UserLoginCommand.Builder(server.processorUrl())
                    .setAppId(ApiServerRule.APP_ID).setAppState("2").setDeviceId("device-1")
                    .setEmail(email).setPassword(password)
                    .build());
        } catch (SnappiiApiException e) {
            return e;
        }
        // fail throws, so the return after it only satisfies the compiler.
        fail("The login was accepted");
        return null;
    }
}
