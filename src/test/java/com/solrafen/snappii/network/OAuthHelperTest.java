package com.solrafen.snappii.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.AccountApp;
import com.solrafen.snappii.config.controls.Control;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;

import io.reactivex.observers.TestObserver;
import okhttp3.Request;
import okhttp3.Response;

/** A form's OAuth data source authorised through the provider page of the server replacement, or cancelled. */
@RunWith(RobolectricTestRunner.class)
public class OAuthHelperTest {

    @Rule
    public final ApiServerRule server = new ApiServerRule();

    private AccountApp app;
    private Activity activity;

    @Before
    public void setUp() {
        app = new AccountApp("{\"appId\": \"guid-1001\", \"appDbId\": 1001,"
                + " \"tabs\": [{\"type\": \"form\", \"controlId\": \"orders\", \"actions\": [{\"actionType\": \"email\"},"
                + " {\"actionType\": \"dataSource\", \"dataSourceId\": 8}, {\"actionType\": \"dataSource\", \"dataSourceId\": 7}]},"
                + " {\"type\": \"form\", \"controlId\": \"notes\", \"actions\": [{\"actionType\": \"dataSource\", \"dataSourceId\": 8}]}],"
                + " \"dataSources\": [{\"id\": 7, \"type\": \"WEB_SERVICE\", \"webSettings\": {\"oAuthMode\": \"oauth2\"}},"
                + " {\"id\": 8, \"type\": \"WEB_SERVICE\", \"webSettings\": {\"oAuthMode\": \"none\"}}]}");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void theUserAllowsTheDataSourceAtTheProvider() throws Exception {
        Control form = app.config.getControlById("orders");
        assertEquals(Integer.valueOf(7), OAuthHelper.getOAuthDatasourceId(form));
        assertNull(OAuthHelper.getOAuthDatasourceId(app.config.getControlById("notes")));
        assertTrue(OAuthHelper.checkOAuthStatus(7));

        TestObserver<Integer> result = OAuthHelper.startOAuth(7, activity).test();
        WebView page = dialogPage();
        String providerPage = shadowOf(page).getLastLoadedUrl();
        String next;
        try (Response allowed = HttpClientFactory.createHttpClient().newCall(new Request.Builder()
                .url(providerPage.replace("oauth?", "oauth/allow?")).build()).execute()) {
            next = allowed.request().url().toString();
        }
        shadowOf(page).getWebViewClient().onPageFinished(page, next);

        result.assertValue(7);
        assertFalse(OAuthHelper.checkOAuthStatus(7));
    }

    @Test
    public void closingTheProviderPageIsACancelNotAnError() {
        TestObserver<Integer> result = OAuthHelper.showOAuthDialog(new WeakReference<>(activity), 7).test();
        dialogPage();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        result.assertValue(OAuthHelper.OAUTH_CANCELLED);
    }

    private static WebView dialogPage() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.oauth_web_view);
    }
}
