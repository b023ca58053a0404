package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AbstractAppModule;
import com.solrafen.snappii.config.ConfigTest;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.ApiServerRule;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.snappii.rssfeeds.RssItem;
import com.solrafen.snappii.ui.adapters.NearbyListArrayAdapter;
import com.solrafen.snappii.ui.adapters.QuestionArrayAdapter;
import com.solrafen.snappii.ui.adapters.RSSArrayAdapter;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDealValue;
import com.solrafen.snappii.values.SVideoValue;
import com.solrafen.snappii.values.SWebViewValue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Web, video, offer and list-row views of the sample app, hosted as the main screen would. */
@RunWith(RobolectricTestRunner.class)
public class ContentViewsTest {

    @Rule
    public final ApiServerRule server = new ApiServerRule();

    private InputHostActivity host;

    @Before
    public void setUp() throws Exception {
        ((AbstractAppModule<?>) SnappiiApplication.getInstance().getAppModule()).setConfig(ConfigTest.readSample());
        host = Robolectric.buildActivity(InputHostActivity.class).setup().get();
    }

    @Test
    public void aWebControlCompletesTheSchemeAndShowsInlineHtmlOverTheAssets() {
        SWebView web = host.show(new SWebView(host, SnappiiApplication.getConfig().getControlById("media-web")));
        SWebViewValue page = new SWebViewValue("media-web");
        page.setUrl("www.example.com/rules?page=2");
        web.setValue(page);
        WebView webView = (WebView) web.getChildAt(0);
        assertEquals("http://www.example.com/rules?page=2", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        SWebViewValue html = new SWebViewValue("media-web");
        html.setHtml("<p>Wear a helmet</p>");
        web.setValue(html);
        assertEquals("file:///android_asset/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void anOfflinePdfWithoutACachedFileSaysSoInsteadOfOpeningTheViewer() {
        ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SWebView web = host.show(new SWebView(host, SnappiiApplication.getConfig().getControlById("media-web")));
        SWebViewValue pdf = new SWebViewValue("media-web");
        pdf.setUrl(server.processorUrl() + "files/plan.pdf");
        pdf.setPDFViewer(true);
        web.setValue(pdf);

        WebView webView = (WebView) web.getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("File not found."));
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void anHtmlBundleIsDownloadedUnzippedAndOpenedWithTheUser() throws Exception {
        File zip = new File(server.getRoot(), "files/site.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<h1>Site rules</h1>".getBytes(StandardCharsets.UTF_8));
        }
        SWebView web = host.show(new SWebView(host, SnappiiApplication.getConfig().getControlById("media-web")));
        SWebViewValue bundle = new SWebViewValue("media-web");
        bundle.setCodeSource("Zip file");
        bundle.setZipFileUrl(server.processorUrl() + "files/site.zip");
        bundle.setIndexPath("index.html");
        web.setValue(bundle);

        WebView webView = (WebView) web.getChildAt(0);
        for (int i = 0; i < 500 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Uri opened = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("file", opened.getScheme());
        assertTrue(new File(opened.getPath()).isFile());
        assertEquals(Utils.getUserInfoInJSON(), opened.getQueryParameter("user"));
    }

    @Test
    public void aVideoIsPlayedInAnOutsidePlayer() {
        SVideoPLayerView player = host.show(SVideoPLayerView.createView(host, (VideoPlayer) SnappiiApplication.getConfig().getControlById("media-player")));
        SVideoValue video = new SVideoValue("media-player");
        video.setPath("http://127.0.0.1:8090/files/walk.mp4");
        video.setEmpty(false);
        player.setValue(video);
        ResolveInfo outsidePlayer = new ResolveInfo();
        outsidePlayer.activityInfo = new ActivityInfo();
        outsidePlayer.activityInfo.packageName = "com.example.player";
        outsidePlayer.activityInfo.name = "Player";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(video.getPath()), "video/*"), outsidePlayer);
        player.performClick();

        Intent play = shadowOf(host).getNextStartedActivity();
        assertEquals("video/*", play.getType());
        assertEquals(Uri.parse("http://127.0.0.1:8090/files/walk.mp4"), play.getData());
    }

    @Test
    public void anOffersLinkWithoutSchemeOpensOverHttpWithItsQuery() {
        SNotificationItemView item = host.show(new SNotificationItemView(host));
        item.setValue(new Gson().fromJson("{\"id\": 3, \"notificationText\": \"10% off paint\","
                + " \"notificationURL\": \"www.example.com/offers/spring?id=3\"}", SDealValue.class));

        Button link = item.findViewById(R.id.txt_notification_url);
        assertTrue(link.getText().length() <= 40);
        assertTrue(link.getText().toString().startsWith(Utils.getLocalString("offersLinkText")));
        link.performClick();
        assertEquals(Uri.parse("http://www.example.com/offers/spring?id=3"), shadowOf(host).getNextStartedActivity().getData());
    }

    @Test
    public void questionRowsShowTheServersQuestions() throws Exception {
        server.signUp("ann@example.com", "secret", "Ann");
        NewSnappiiRequestor requestor = new NewSnappiiRequestor();
        this.<CommunityQuestion>await(h -> requestor.addQuestion("Is the coating waterproof?", h));
        this.<CommunityQuestion>await(h -> requestor.addQuestion("Which primer?", h));
        CommunityQuestionsResult page = await(h -> requestor.getQuestions(0, h));

        QuestionArrayAdapter adapter = new QuestionArrayAdapter(host);
        adapter.setQuestions(page.getQuestions());
        View row = adapter.getView(0, null, new FrameLayout(host));
        assertEquals(2, adapter.getCount());
        assertEquals("Ann", text(row, R.id.txt_question_item_user));
        assertEquals("Which primer?", text(row, R.id.txt_question_item_text));
        assertTrue(text(row, R.id.txt_question_item_responses).endsWith(": 0"));
    }

    @Test
    public void nearbyDistancesFollowTheCountrysUnits() {
        List<Business> businesses = new Gson().fromJson("[{\"name\": \"Paint Depot\", \"distance\": 4.8, \"addresses\": [{\"street\": \"1 Main St\"}]},"
                + " {\"name\": \"Tool Shed\", \"distance\": 0.35, \"addresses\": [{\"street\": \"2 Oak Ave\"}]}]",
                new TypeToken<List<Business>>() {}.getType());
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            NearbyListArrayAdapter miles = new NearbyListArrayAdapter(host, businesses);
            assertEquals("Paint Depot (3\u00A0mi)", text(miles.getView(0, null, new FrameLayout(host)), R.id.nearby_item_title));
            assertEquals("Tool Shed (383\u00A0yd)", text(miles.getView(1, null, new FrameLayout(host)), R.id.nearby_item_title));
            assertEquals("1 Main St", text(miles.getView(0, null, new FrameLayout(host)), R.id.nearby_item_address));

            Locale.setDefault(Locale.GERMANY);
            NearbyListArrayAdapter metric = new NearbyListArrayAdapter(host, businesses);
            assertEquals("Paint Depot (5\u00A0km)", text(metric.getView(0, null, new FrameLayout(host)), R.id.nearby_item_title));
            assertEquals("Tool Shed (350\u00A0m)", text(metric.getView(1, null, new FrameLayout(host)), R.id.nearby_item_title));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void rssRowsShowTheItemWithItsHtmlAsText() {
        RSSArrayAdapter adapter = new RSSArrayAdapter(host, 14, GlideApp.with(host));
        adapter.addAll(Collections.singletonList(new RssItem("Site closed", "Mon, 02 Mar 2020",
                "<p>Closed for <b>inspection</b></p>", null)));
        View row = adapter.getView(0, null, new FrameLayout(host));
        assertEquals("Site closed", text(row, R.id.row_rss_title));
        assertEquals("Mon, 02 Mar 2020", text(row, R.id.row_rss_date));
        assertEquals("Closed for inspection", text(row, R.id.row_rss_content).trim());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Runs the call and gives its result (or throws its error). */
    @SuppressWarnings("unchecked")
    private <T> T await(Consumer<AsyncHandler<T>> call) throws Exception {
        Object[] result = new Object[1];
        call.accept(new AsyncHandler<T>() {
            @Override
            public void onSuccess(T value) {
                result[0] = value;
            }

            @Override
            public void onError(Exception e) {
                result[0] = e;
            }
        });
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (result[0] instanceof Exception) {
            throw (Exception) result[0];
        }
        return (T) result[0];
    }
}
