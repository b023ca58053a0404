/*
 * Runs NewSnappiiRequestor's calls against the in-process server from ApiServerRule: community
 * questions, offer read state, data-source OAuth and config branches. Asynchronous calls go
 * through await, which hands them a handler and pumps the main looper until a result or error
 * lands. Between calls, the API client is used synchronously to change server state.
 */
package com.solrafen.snappii.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.commands.MarkDealAsReadCommand;
import com.solrafen.snappii.network.commands.StartOAuthCommand;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDealValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import okhttp3.Request;
import okhttp3.Response;

/** The requestor's calls against the server replacement; results arrive on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class NewSnappiiRequestorTest {

    @Rule
    public final ApiServerRule server = new ApiServerRule();

    private final NewSnappiiRequestor requestor = new NewSnappiiRequestor();

    @Test
    public void questionsNeedALoggedInUserAndComeBackNewestFirst() throws Exception {
        // Before signUp there is no logged-in user, so adding a question must fail with the API
        // exception that await rethrows.
        assertThrows(SnappiiApiException.class, () -> this.<CommunityQuestion>await(h -> requestor.addQuestion("Anyone?", h)));

        server.signUp("ann@example.com", "secret", "Ann");
        this.<CommunityQuestion>await(h -> requestor.addQuestion("Is the coating waterproof?", h));
        this.<CommunityQuestion>await(h -> requestor.addQuestion("Which primer?", h));

        CommunityQuestionsResult page = await(h -> requestor.getQuestions(0, h));
        assertEquals(2, page.getTotal());
        // Two questions were added, so index 0 holding the later one shows the newest-first order.
        assertEquals("Which primer?", page.getQuestions().get(0).getText());
        assertEquals("Ann", page.getQuestions().get(0).getUser().getName());
        // Expects a numeric date with a four-digit year, then a time with hours, minutes, seconds
        // and AM or PM.
        assertTrue(page.getQuestions().get(0).getDate().matches("\\d+/\\d+/\\d{4} \\d+:\\d+:\\d+ [AP]M"));
    }

    @Test
    public void anOfferStaysUnreadUntilTheUserMarksItRead() throws Exception {
        // The owner file defines one offer with id 5, which the signed-up user sees as the first
        // notification.
        server.write("apps/1001.json", "{\"offers\": [{\"id\": 5, \"text\": \"10% off paint\"}]}");
        int userId = server.signUp("ann@example.com", "secret", "Ann").getID();

        List<SDealValue> deals = await(h -> requestor.getNotifications(0, h));
        assertEquals("10% off paint", deals.get(0).getNotificationText());
        assertTrue(deals.get(0).isUnread());

        SnappiiApiClient.getInstance().executeSync(new MarkDealAsReadCommand.Builder(server.processorUrl())
                .setDealId(deals.get(0).getId()).setAppId(ApiServerRule.APP_ID)
                .setUserId(userId).setDeviceId("device-1").build());
        List<SDealValue> again = await(h -> requestor.getNotifications(0, h));
        assertFalse(again.get(0).isUnread());
    }

    @Test
    public void aDataSourceIsAuthorizedOnceTheUserAllowsIt() throws Exception {
        // Without authorization the server answers with the string "False", not a boolean.
        assertEquals("False", this.<String>await(h -> requestor.verifyOAuth(3, h)));

        String page = SnappiiApiClient.getInstance().executeSync(new StartOAuthCommand.Builder(server.processorUrl())
                .setDataSourceId(3).setDeviceId(Utils.getDeviceId()).setUserId(-1)
                .build()).getData().getAuthenticationUrl();
        // Requesting the allow path with the same query is the user's approval; the assert checks
        // that the redirects end at /oauthSuccess.
        String allow = page.replace("oauth?", "oauth/allow?");
        try (Response response = HttpClientFactory.createHttpClient().newCall(new Request.Builder().url(allow).build()).execute()) {
            assertTrue(response.request().url().toString().endsWith("/oauthSuccess"));
        }

        assertEquals("True", this.<String>await(h -> requestor.verifyOAuth(3, h)));
    }

    @Test
    public void theDefinitionOfTheAskedBranchIsServedAndTheSavedBranchIsListed() throws Exception {
        // Writing config/1001-0.json adds a saved branch 0 beside the app's branch 2, so
        // getAppInfo lists both and getConfig serves each branch's own definition.
        server.write("config/1001-0.json", "{\"appId\": \"guid-1001\", \"appName\": \"Saved\"}");

        assertEquals(Arrays.asList(0, 2), requestor.getAppInfo(1001, 2, null).getBranches());
        assertTrue(requestor.getConfig(1001, 0).contains("Saved"));
        assertFalse(requestor.getConfig(1001, 2).contains("Saved"));
    }

    /** Runs the call and gives its result (or throws its error), checking it came on the main thread. */
    @SuppressWarnings("unchecked")
    private <T> T await(Consumer<AsyncHandler<T>> call) throws Exception {
        // A one-element array because the anonymous handler can only capture effectively final
        // locals; null means nothing has arrived yet.
        Object[] result = new Object[1];
        call.accept(new AsyncHandler<T>() {
            @Override
            public void onSuccess(T value) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                result[0] = value;
            }

            @Override
            public void onError(Exception e) {
                result[0] = e;
            }
        });
        // At most 1000 rounds of 10 ms (about ten seconds). A success value of null looks like no
        // result, so the loop runs to the limit and null is returned.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The error from onError is rethrown so tests can assert on it like a synchronous failure.
        if (result[0] instanceof Exception) {
            throw (Exception) result[0];
        }
        return (T) result[0];
    }
}
