/*
 * Covers SWebView, SYoutubeView and SVideoPLayerView on the media tab, plus the RSS and nearby
 * list adapters, with the app run by the ContentApp rule. Child 0 of SWebView is the WebView,
 * whose Robolectric shadow records the last URL or data loaded; setValue swaps what the same view
 * shows. web() starts the app, so a test that edits config files under app.getRoot() must do so
 * before calling it. The adapter tests bind rows through getView with a throwaway FrameLayout
 * parent and read TextViews by id through text.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.ContentApp;
import com.solrafen.snappii.api.JsApi;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.rssfeeds.RssItem;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.adapters.NearbyListArrayAdapter;
import com.solrafen.snappii.ui.adapters.RSSArrayAdapter;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SWebViewValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The media tab of the sample app (web page, YouTube, video player) and the RSS and nearby rows. */
@RunWith(RobolectricTestRunner.class)
public class ContentViewsTest {

    @Rule
    public final ContentApp app = new ContentApp();

    /**
     * Starts the app and opens the tab in one call, so any file changes under the rule's root must
     * come before it.
     */
    private SWebView web() throws Exception {
        app.start();
        return app.open("tab-media", SWebView.class);
    }

    /**
     * Builds a value for the "media-web" control that carries only a URL; passing it to setValue
     * loads another page in the same view.
     */
    private static SWebViewValue url(String url) {
        SWebViewValue value = new SWebViewValue("media-web");
        value.setUrl(url);
        return value;
    }

    @Test
    public void theMediaTabShowsTheDefinitionsPage() throws Exception {
        WebView view = (WebView) web().getChildAt(0);
        // With the config left as it is, the web control loads its configured page by URL.
        assertEquals("http://127.0.0.1:8090/processor/files/safety.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aWebControlWithHtmlShowsItOverTheAssets() throws Exception {
        // Rewrites the config JSON on disk, replacing the control's url entry with an html entry.
        // The search string must match the file text exactly, or nothing is replaced and the view
        // loads the URL instead.
        Path config = new File(app.getRoot(), "config/1001.json").toPath();
        Files.write(config, new String(Files.readAllBytes(config)).replace("\"url\": \"http://127.0.0.1:8090/processor/files/safety.html\"",
                "\"html\": \"<p>Wear a helmet</p>\"").getBytes());
        WebView view = (WebView) web().getChildAt(0);
        // Inline HTML is loaded as data with the app's asset folder as its base URL.
        assertEquals("file:///android_asset/", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>Wear a helmet</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aPageWithoutSchemeOpensOverHttpWithTheBridge() throws Exception {
        SWebView web = web();
        // A URL without a scheme gets http in front, with its path and query kept; JavaScript is
        // enabled and a JsApi is bridged under "SnappiiDroid".
        web.setValue(url("www.example.com/rules?page=2"));
        WebView view = (WebView) web.getChildAt(0);
        assertEquals("http://www.example.com/rules?page=2", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(view).getJavascriptInterface("SnappiiDroid") instanceof JsApi);
    }

    @Test
    public void anOfflinePdfSaysItIsMissingOrOpensItsCachedFileThroughTheProvider() throws Exception {
        SWebView web = web();
        // No active network makes the device offline, so the PDF can only come from the downloads
        // cache.
        shadowOf((ConnectivityManager) app.main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SWebViewValue pdf = url(app.main.getString(R.string.processor_url) + "files/plan.pdf");
        pdf.setPDFViewer(true);
        WebView view = (WebView) web.getChildAt(0);
        // The URL shown before is remembered. When the file is missing, the message is loaded as
        // data and the last loaded URL stays the same.
        String shown = shadowOf(view).getLastLoadedUrl();
        web.setValue(pdf);
        assertTrue(shadowOf(view).getLastLoadData().data.contains("File not found."));
        assertEquals(shown, shadowOf(view).getLastLoadedUrl());

        // Writes a one-byte file where the downloads cache keeps this URL's PDF. The second
        // setValue finds it, and a tap opens it through an Intent whose data is a content URI.
        Files.write(InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(pdf.getUrl(), "pdf", 2).toPath(), new byte[]{1});
        web.setValue(pdf);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("content", shadowOf(app.main).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void anHtmlBundleIsDownloadedUnzippedAndOpenedWithTheUserAfterAFailedTry() throws Exception {
        SWebView web = web();
        SWebViewValue bundle = new SWebViewValue("media-web");
        // The zip does not exist yet, so this first load fails and the view's second child turns
        // visible.
        bundle.setCodeSource("Zip file");
        bundle.setZipFileUrl(app.main.getString(R.string.processor_url) + "files/site.zip");
        bundle.setIndexPath("index.html");
        web.setValue(bundle);
        ContentApp.waitFor(() -> web.getChildAt(1).getVisibility() == View.VISIBLE);

        // Writes the zip at the rule-root path that the processor URL's files address points to,
        // with a single index.html entry; the second setValue then downloads it successfully.
        File zip = new File(app.getRoot(), "files/site.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<h1>Site rules</h1>".getBytes(StandardCharsets.UTF_8));
        }
        web.setValue(bundle);
        WebView view = (WebView) web.getChildAt(0);
        // Polls until a file: URL is loaded. That path is the unzipped index on disk, and its
        // "user" query parameter carries Utils.getUserInfoInJSON().
        ContentApp.waitFor(() -> shadowOf(view).getLastLoadedUrl().startsWith("file:"));
        Uri opened = Uri.parse(shadowOf(view).getLastLoadedUrl());
        assertTrue(new File(opened.getPath()).isFile());
        assertEquals(Utils.getUserInfoInJSON(), opened.getQueryParameter("user"));
    }

    @Test
    public void aMailLinkOpensAnEmailAndAStoreLinkIsIgnored() throws Exception {
        SWebView web = web();
        web.setValue(url("https://www.example.com/"));
        WebView view = (WebView) web.getChildAt(0);
        // Returning true means the WebView does not load the link itself. A mailto link starts an
        // email Intent, with the address in EXTRA_EMAIL and the subject taken from the query. An
        // intent link with the market scheme also returns true but starts nothing.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:site@example.com?subject=Report"));
        Intent mail = shadowOf(app.main).getNextStartedActivity();
        assertArrayEquals(new String[]{"site@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "intent://details?id=x#Intent;scheme=market;end"));
        assertNull(shadowOf(app.main).getNextStartedActivity());
    }

    @Test
    public void backGoesBackInThePagesHistory() throws Exception {
        SWebView web = web();
        web.setValue(url("https://www.example.com/a"));
        WebView view = (WebView) web.getChildAt(0);
        // With no history, back is not consumed and false is returned; after two entries back
        // returns true and calls goBack once.
        assertEquals(false, web.onBackButtonPressed());
        shadowOf(view).pushEntryToHistory("https://www.example.com/a");
        shadowOf(view).pushEntryToHistory("https://www.example.com/b");
        assertTrue(web.onBackButtonPressed());
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void theYoutubePlayerGoesFullScreenInTheYoutubeAppAtTheCurrentSecond() throws Exception {
        app.start();
        SYoutubeView video = app.open("tab-media", SYoutubeView.class);
        // The player is a child fragment tagged with the control id inside "mainFragment"; its
        // view appears asynchronously, which is why the test waits for it.
        Fragment player = app.main.getFragmentManager().findFragmentByTag("mainFragment")
                .getChildFragmentManager().findFragmentByTag("media-youtube");
        ContentApp.waitFor(() -> player.getView() != null);
        assertEquals(R.id.youtube_container, ((View) player.getView().getParent()).getId());

        // The ImageButton in the player's view starts a watch Intent carrying the video id and a
        // #t= suffix for the current second, which is 0 because nothing has played. The view
        // returns true for a result bundle addressed to its control.
        ContentApp.find(player.getView(), ImageButton.class).performClick();
        Intent watch = shadowOf(app.main).getNextStartedActivity();
        assertEquals("http://www.youtube.com/watch?v=aaaaaaaaaaa#t=0", watch.getDataString());
        assertTrue(video.onActivityResult(new SBundle("media-youtube")));
    }

    @Test
    public void aTappedVideoPlaysInAnOutsidePlayer() throws Exception {
        app.start();
        SVideoPLayerView player = app.open("tab-media", SVideoPLayerView.class);
        Uri walk = Uri.parse("http://127.0.0.1:8090/files/walk.mp4");
        // Registers an activity for this video Intent so that the click can resolve an outside
        // player.
        ContentApp.installHandler(new Intent(Intent.ACTION_VIEW).setDataAndType(walk, "video/*"));
        player.performClick();
        Intent play = shadowOf(app.main).getNextStartedActivity();
        assertEquals("video/*", play.getType());
        assertEquals(walk, play.getData());
    }

    @Test
    public void rssRowsShowTheItemWithItsHtmlAsText() throws Exception {
        app.start();
        RSSArrayAdapter adapter = new RSSArrayAdapter(app.main, 14, GlideApp.with(app.main));
        // The content HTML is shown as styled text with its tags removed; trim drops the trailing
        // whitespace the paragraph leaves.
        adapter.addAll(Collections.singletonList(new RssItem("Site closed", "Mon, 02 Mar 2020", "<p>Closed for <b>inspection</b></p>", null)));
        View row = adapter.getView(0, null, new FrameLayout(app.main));
        assertEquals("Site closed", text(row, R.id.row_rss_title));
        assertEquals("Mon, 02 Mar 2020", text(row, R.id.row_rss_date));
        assertEquals("Closed for inspection", text(row, R.id.row_rss_content).trim());
    }

    @Test
    public void rssImagesTakeTheirRoomAndARebindCancelsThem() throws Exception {
        app.start();
        // A real 40x40 PNG for the first img tag; the second img has no src.
        File png = new File(app.main.getCacheDir(), "map.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RssItem map = new RssItem("Map", "", "<img src=\"" + png + "\"><img alt=\"plan\">", null);
        RSSArrayAdapter adapter = new RSSArrayAdapter(app.main, 14, GlideApp.with(app.main));
        // Rows 0 and 1 share the same item; row 2 has no images.
        adapter.addAll(Arrays.asList(map, map, new RssItem("Note", "", "", null)));
        FrameLayout parent = new FrameLayout(app.main);
        View row = adapter.getView(0, null, parent);
        Drawable cancelled = image(row);
        Rect placeholder = new Rect(cancelled.getBounds());
        // The image span starts with non-empty placeholder bounds, so the text leaves room for the
        // image before it arrives.
        assertFalse(placeholder.isEmpty());
        // Rebinding row 0's view to row 2 cancels row 0's pending load. A fresh row 1 loads
        // normally: the wait sees its bounds change, and the cancelled drawable still has the
        // placeholder bounds.
        adapter.getView(2, row, parent);
        Drawable loaded = image(adapter.getView(1, null, parent));
        ContentApp.waitFor(() -> !loaded.getBounds().equals(placeholder));
        assertEquals(placeholder, cancelled.getBounds());
    }

    /**
     * Takes the first ImageSpan in the row's content; this throws if the text has no image span.
     */
    private static Drawable image(View row) {
        TextView content = row.findViewById(R.id.row_rss_content);
        return ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class)[0].getDrawable();
    }

    @Test
    public void aRecycledNearbyRowWithoutALogoDropsTheLastOne() throws Exception {
        app.start();
        List<Business> businesses = new Gson().fromJson("[{\"name\": \"Paint Depot\", \"logo\": \"drawable://" + android.R.drawable.star_on
                + "\"}, {\"name\": \"Tool Shed\"}]", new TypeToken<List<Business>>() {}.getType());
        NearbyListArrayAdapter adapter = new NearbyListArrayAdapter(app.main, businesses);
        View row = adapter.getView(0, null, new FrameLayout(app.main));
        ImageView logo = row.findViewById(R.id.img_business_logo);
        ContentApp.waitFor(() -> logo.getDrawable() != null);
        // Rebinding the row to the business without a logo clears the image view instead of
        // keeping the earlier logo.
        adapter.getView(1, row, new FrameLayout(app.main));
        assertNull(logo.getDrawable());
    }

    @Test
    public void nearbyDistancesFollowTheCountrysUnits() throws Exception {
        app.start();
        List<Business> businesses = new Gson().fromJson("[{\"name\": \"Paint Depot\", \"distance\": 4.8, \"addresses\": [{\"street\": \"1 Main St\"}]},"
                + " {\"name\": \"Tool Shed\", \"distance\": 0.35, \"addresses\": [{\"street\": \"2 Oak Ave\"}]}]", new TypeToken<List<Business>>() {}.getType());
        // Rows read the default locale when they are built, so it is set before each row is made
        // and restored in finally.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            View depot = new NearbyListArrayAdapter(app.main, businesses).getView(0, null, new FrameLayout(app.main));
            // The numbers fit a distance in kilometres. For the US, 4.8 km ≈ 2.98 mi, shown as 3
            // mi, and 0.35 km = 350 m ≈ 382.8 yd, shown as 383 yd. For Germany the same values
            // show as 5 km and 350 m. A non-breaking space separates number and unit.
            assertEquals("Paint Depot (3\u00A0mi) 1 Main St", text(depot, R.id.nearby_item_title) + " " + text(depot, R.id.nearby_item_address));
            assertEquals("Tool Shed (383\u00A0yd)", nearby(businesses, 1));
            Locale.setDefault(Locale.GERMANY);
            assertEquals("Paint Depot (5\u00A0km)", nearby(businesses, 0));
            assertEquals("Tool Shed (350\u00A0m)", nearby(businesses, 1));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * A new adapter is built on each call, so the row is bound under whatever locale is set at
     * that moment.
     */
    private String nearby(List<Business> businesses, int position) {
        return text(new NearbyListArrayAdapter(app.main, businesses).getView(position, null, new FrameLayout(app.main)), R.id.nearby_item_title);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
