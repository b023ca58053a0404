/*
 * Hosts a WebView in a frame layout with a centered progress spinner and a message text, and
 * showProgress, hideProgress and showMessage switch which of them is visible. setValue must run
 * before anything is shown. It either serves an unzipped HTML bundle from the download cache,
 * downloading and unzipping it on a background thread if needed, or calls startBrowser.
 * startBrowser wires the chrome client, a JavaScript bridge with a work folder derived from the
 * value, link handling and file downloads, then loads a URL, a PDF through a hosted viewer, or
 * inline HTML. Background downloads share one CompositeDisposable that is cleared when the view is
 * destroyed.
 */
package com.solrafen.snappii.ui.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.api.JsApi;
import com.solrafen.snappii.asynctask.FileLoader;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.interfaces.ActivityLifecycleListener;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.pdfviewer.PdfViewerIntent;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SWebViewValue;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Custom web view
 */
public class SWebView extends FrameLayout implements ActivityLifecycleListener, ViewLifecycleListener, BackButtonListener, SView<SWebViewValue> {
    /**
     * Holds the subscriptions started by onDownloadDocument and loadHtmlBundle, so onDestroyView
     * can drop them together.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private final WebView webView;
    private final LinearLayout progressLayout;
    private final TextView progressLabel;
    private final ProgressBar progressBar;
    private final TextView emptyText;
    /**
     * Set by setValue. startBrowser, getWorkFolder and showHtmlBundle dereference it without null
     * checks, so setValue has to have run first.
     */
    private SWebViewValue value;
    /**
     * While true, the next setValue only stores the value and resets the flag, without reloading
     * anything.
     */
    private boolean isJsApiResume = false;
    /**
     * Rebuilt on every startBrowser run and null before the first one, which is why onPause checks
     * it.
     */
    private JsApi jsApi;
    private String controlId;
    /**
     * Address that onPageFinished last reloaded. It is never cleared, so returning later to the
     * same blank address gets no second reload.
     */
    private String reloadedUrl;

    /**
     * Children are stacked in z-order: the web view at the bottom, the message text over it, and
     * on top the centered progress layout with its spinner above its label. Only the web view
     * starts visible.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public SWebView(Context context, Control control) {
        super(context);

        webView = new CustomWebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        emptyText = new TextView(context);
        emptyText.setVisibility(GONE);
        addView(emptyText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressLayout = new LinearLayout(context);
        progressLayout.setOrientation(LinearLayout.VERTICAL);
        final int padding = getResources().getDimensionPixelSize(R.dimen.small_padding_size);
        progressLayout.setVisibility(GONE);
        progressBar = new ProgressBar(context);
        progressLabel = new TextView(context);
        progressLabel.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressLayout.addView(progressBar, progressParams);
        progressParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressLayout.addView(progressLabel, progressParams);
        addView(progressLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        controlId = control.getControlId();
    }

    /**
     * Pauses the page and detaches the bridge's listeners. onResume only resumes the page and
     * registers nothing again.
     */
    @Override
    public void onPause() {
        webView.onPause();
        if (jsApi != null) {
            jsApi.unregisterListeners();
        }
    }

    @Override
    public void onResume() {
        webView.onResume();
    }

    public void showHtmlBundle(File file) {
        final String url = Uri.fromFile(file).toString() + "/" + value.getIndexPath()
                + "?user=" + URLEncoder.encode(Utils.getUserInfoInJSON());

        value.setUrl(url);
        startBrowser();
    }

    /**
     * A PDF value with no connection stops early: it shows a tap-to-open placeholder if a cached
     * copy exists, or a not-found page otherwise, and nothing else is wired. Every other case
     * shows the loading label, installs the clients, the bridge and the download listener, and
     * then loads the URL or the inline HTML.
     */
    private void startBrowser() {
        final WebSettings settings = webView.getSettings();

        // Non-PDF values only log the user agent here. Both they and online PDF values fall
        // through to the common setup below.
        if (!value.isPDFViewer()) {
            Timber.d(settings.getUserAgentString());
        } else if (!Utils.isConnected()) {
            // The cached copy is looked up by the value's URL with a pdf extension.
            final File resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(value.getUrl(), "pdf", 2);
            if(resultFile.exists()) {
                webView.loadData("<HTML><BODY><h3>Tap to open file.</h3></BODY></HTML>", "text/html", "utf-8");

                // This listener replaces CustomWebView's inner-scroll listener, so the placeholder
                // does not pass scrolling on. Any finger lift opens the cached file through the
                // app's file provider authority.
                webView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            view.getContext().startActivity(PdfViewerIntent.create(view.getContext(),
                                    resultFile.getAbsolutePath(), view.getContext().getPackageName() + ".fileprovider"));
                        }
                        // Consuming every event keeps the web view itself from reacting to touches
                        // on the placeholder.
                        return true;
                    }
                });
            } else {
                webView.loadData("<HTML><BODY><h3>File not found.</h3></BODY></HTML>", "text/html", "utf-8");
            }
            return;
        }

        // The web view stays invisible until the chrome client below reports progress 100.
        showProgress(Utils.getLocalString("loadingLabel"));
        // Replaces the plain chrome client that CustomWebView.init installs.
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progress == 100) {
                    try {
                        hideProgress();
                    } catch (Exception ignore) {

                    }
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Answers the page's location prompt with whether the app holds location
                // permission. The last argument asks the web view to keep that decision for the
                // origin.
                if (callback != null) {
                    callback.invoke(origin, hasLocationPermissions(), true);
                }
            }

            private boolean hasLocationPermissions() {
                final PackageManager pm = getContext().getPackageManager();
                final String packageName = getContext().getPackageName();
                // Returns false only when both fine and coarse location are denied; either grant
                // alone gives true.
                if ((pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName) != PackageManager.PERMISSION_GRANTED) &&
                        (pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, packageName) != PackageManager.PERMISSION_GRANTED)) {
                    return false;
                }
                return true;
            }
        });

        // A new bridge is made on every run. Its work folder is null when the value has no usable
        // URL, HTML or zip link.
        jsApi = new JsApi(getContext(), webView, getWorkFolder());
        webView.addJavascriptInterface(jsApi, "SnappiiDroid");

        // Downloads triggered by the page are fetched and opened through onDownloadDocument.
        webView.setDownloadListener(this::onDownloadDocument);

        // For a new-web-tab value the client from CustomWebView.init stays in place, so the mail
        // handling, blank-viewer reload and error hooks below are not applied.
        if (!value.isNewWebTab()) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Timber.v("Started loading url: " + url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Timber.v("Finished loading url: " + url);

                    // A blank viewer page is reloaded once per address, not again and again.
                    if (view.getContentHeight() == 0 && value != null && value.isPDFViewer()  &&
                            !value.getUrl().isEmpty() && !StringUtils.equals(url, reloadedUrl)) {
                        // The height check treats a content height of 0 as a blank viewer.
                        // Recording the address before reloading makes the next finish of the same
                        // address skip this branch.
                        reloadedUrl = url;
                        webView.reload();
                    }
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                }

                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A mail link becomes a send intent built from its recipient, subject, body
                    // and cc. The page is then reloaded and the navigation consumed. With a null
                    // context, control falls through and the link loads in the view.
                    if (MailTo.isMailTo(url)) {
                        Activity activity = (Activity) getContext();
                        if (activity != null) {
                            MailTo mailTo = MailTo.parse(url);
                            Intent emailIntent = newEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                            activity.startActivity(emailIntent);
                            view.reload();
                            return true;
                        }
                    } else if (url.startsWith("intent:") && url.contains("market")) {
                        return true;
                    }

                    return false;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Timber.e("Error: " + errorCode + ", " + description + ", " + failingUrl);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    String message = "Can't load page. Invalid certificate";
                    Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();
                }
            });
        }

        // A URL takes precedence over inline HTML. If both are blank, nothing is loaded.
        if (StringUtils.isNotBlank(value.getUrl())) {
            openUrl(value.getUrl(), value.isPDFViewer());
        } else if (StringUtils.isNotBlank(value.getHtml())) {
            Timber.d("HTML: " + value.getHtml());
            // Inline HTML is loaded against the app's assets folder so relative references resolve
            // there. The #CDATAOPEN and #CDATACLOSE markers are first turned back into real CDATA
            // delimiters.
            webView.loadDataWithBaseURL("file:///android_asset/",
                    value.getHtml().replace("#CDATAOPEN", "<![CDATA[").replace("#CDATACLOSE", "]]>"),
                    "text/html", "utf-8", "");
        }
    }

    private void openUrl(String url, boolean isPDFViewer) {
        Uri uri;
        if (isPDFViewer) {
            Timber.d("PDF: %s", url);
            uri = Uri.parse("https://docs.google.com/gview?embedded=true&url="
                    + Uri.parse(url).buildUpon().scheme("https").build().toString());
        } else {
            Timber.d("URL: %s", url);
            uri = Uri.parse(url);
            if (StringUtils.isEmpty(uri.getScheme())) {
                uri = Uri.parse("http://" + url);
            }
        }

        final String finalUrl = uri.toString();
        Timber.v("Load url: %s", finalUrl);

        webView.loadUrl(finalUrl);
    }

    /**
     * Picks the key for the bridge's work folder: the zip link for zip bundles, otherwise the URL,
     * otherwise the raw HTML text itself. It returns null when the chosen key is null. The folder
     * sits in the download cache under the key plus _jsapi and is created when missing, so the
     * same content maps to the same folder key.
     */
    private File getWorkFolder() {
        String url;
        if ("Zip file".equals(value.getCodeSource())) {
            url = value.getZipFileUrl();
        } else if (StringUtils.isNotBlank(value.getUrl())) {
            url = value.getUrl();
        } else if (StringUtils.isNotBlank(value.getHtml())) {
            url = value.getHtml();
        } else {
            url = null;
        }
        if (url == null) {
            Timber.e("SWebViewValue does not contain a link to resource");
            return null;
        }
        final File workFolder = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url + "_jsapi");
        if (workFolder != null && !workFolder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            workFolder.mkdirs();
        }
        return workFolder;
    }

    /**
     * Each part is added only when present; for example, a mail link with only a subject yields
     * just EXTRA_SUBJECT. The body HTML is converted to styled text, and recipient and cc each go
     * in as one-element arrays.
     */
    private Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (address != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        intent.setType("text/html");
        return intent;
    }

    // PUBLIC

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SWebViewValue getValue() {
        return value;
    }

    /**
     * A zip bundle is shown from the cache folder keyed by its zip link when that folder exists.
     * Otherwise it is downloaded when online, or an offline message is shown. Every other code
     * source goes straight to startBrowser. Unless the resume flag is set, value must be non-null,
     * because getCodeSource is called on it.
     */
    @Override
    public void setValue(SWebViewValue value) {
        this.value = value;
        if (isJsApiResume) {
            isJsApiResume = false;
        } else if ("Zip file".equals(value.getCodeSource())) {
            File rootFolder = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(value.getZipFileUrl());
            if (rootFolder != null && rootFolder.exists()) {
                showHtmlBundle(rootFolder);
            } else if (Utils.isConnected()) {
                loadHtmlBundle(value.getZipFileUrl());
            } else {
                showMessage("Can't download HTML bundle.\n No Internet connection");
            }
        } else {
            startBrowser();
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String id) {
        controlId = id;
    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enable) {
        setEnabled(enable);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    /**
     * Returns true only when a history step was actually taken.
     */
    @Override
    public boolean onBackButtonPressed() {
        final boolean canGoBack = webView.canGoBack();
        if (canGoBack) {
            webView.goBack();
        }
        return canGoBack;
    }

    /**
     * Disposes pending downloads so their callbacks no longer touch this view. clear leaves the
     * container usable for later subscriptions.
     */
    @Override
    public void onDestroyView() {
        compositeDisposable.clear();
    }

    // PROTECTED

    protected void openDocument(File file) {
        Context context = getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mime = FileUtils.getMimeType(context, file);
        Uri uri = FileUtils.convertUriForFileProvider(context, file);
        intent.setDataAndType(uri, mime);
        FileUtils.grantUriPermissionForFileProvider(context, uri, intent);
        if(intent.resolveActivity(context.getPackageManager()) != null){
            Intent chooser = Intent.createChooser(intent, "");
            context.startActivity(chooser);
        } else {
            final String message = "No applications to open file found on device";
            Timber.e(message);
            showToast(message);
        }
    }

    private void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * The web view becomes INVISIBLE rather than GONE, so it keeps its layout while loading. Blank
     * text hides the label and leaves just the spinner.
     */
    public void showProgress(String text) {
        emptyText.setVisibility(GONE);
        webView.setVisibility(INVISIBLE);
        progressLayout.setVisibility(VISIBLE);
        progressLabel.setVisibility(StringUtils.isBlank(text) ? GONE : VISIBLE);
        progressLabel.setText(text);
    }

    public void hideProgress() {
        emptyText.setVisibility(GONE);
        webView.setVisibility(VISIBLE);
        progressLayout.setVisibility(GONE);
    }

    /**
     * Replaces both the web view and the spinner. A null exception message shows as empty text.
     */
    private void showMessage(String text) {
        emptyText.setVisibility(VISIBLE);
        webView.setVisibility(GONE);
        progressLayout.setVisibility(GONE);
        emptyText.setText(text);
    }

    /**
     * Fetches the file with FileLoader on the io scheduler and opens it on the main thread. The
     * user agent, disposition, MIME type and length reported by the web view are not used. A
     * failure replaces the page with the error message.
     */
    private void onDownloadDocument(String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
        showProgress("");
        Disposable disposable = Single.<File>create(emitter -> {
            try {
                File document = new FileLoader(url).load();
                // The disposed check skips delivery once onDestroyView has cleared the
                // subscription.
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(document);
                }
            } catch (Exception e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    hideProgress();
                    openDocument(result);
                }, e -> {
                    Timber.e(e);
                    showMessage(e.getMessage());
                });
        compositeDisposable.add(disposable);
    }

    /**
     * Unzips the archive into the cache folder keyed by url, the same folder setValue checks, so a
     * later setValue finds it and skips the download. A non-success status becomes an exception
     * carrying the status message, and that message is shown in place of the page.
     */
    private void loadHtmlBundle(final String url) {
        showProgress("");
        Disposable disposable = Single.<File>create(emitter -> {
            final File rootFolder = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url);
            try {
                rootFolder.mkdir();

                OkHttpClient httpClient = HttpClientFactory.createHttpClient();
                Request httpRequest = new Request.Builder().get().url(url).build();
                // try-with-resources closes the response, and with it the body stream, whether
                // unzipping finishes or fails.
                try (Response httpResponse = httpClient.newCall(httpRequest).execute()) {
                    if (!httpResponse.isSuccessful()) {
                        throw new Exception(httpResponse.message());
                    }

                    final InputStream stream = httpResponse.body().byteStream();
                    FileUtils.unzip(stream, rootFolder);
                }

                if (!emitter.isDisposed()) {
                    emitter.onSuccess(rootFolder);
                }
            } catch (Exception e) {
                // A failed download or unzip leaves no folder, so the next show downloads again.
                org.apache.commons.io.FileUtils.deleteQuietly(rootFolder);
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    hideProgress();
                    showHtmlBundle(result);
                }, e -> {
                    Timber.e(e);
                    showMessage(e.getMessage());
                });
        compositeDisposable.add(disposable);
    }

    // CLASS

    @SuppressLint("SetJavaScriptEnabled")
    public static class CustomWebView extends WebView {
        public CustomWebView(Context context) {
            super(context);
            init();
        }

        private void init() {
            WebSettings settings = getSettings();
            settings.setSupportZoom(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setBuiltInZoomControls(true);
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true); // allows window.open
            settings.setLoadsImagesAutomatically(true); // allows loading external images
            settings.setBlockNetworkLoads(false);
            settings.setBlockNetworkImage(false);
            settings.setDomStorageEnabled(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
            setWebChromeClient(new WebChromeClient());
            getSettings().setPluginState(WebSettings.PluginState.ON); // ON = plugins load and run automatically without need of user's action
            setWebViewClient(new WebViewClient()); // keeps navigation inside this view instead of the system browser
            // Returning false lets the web view handle every event after the inner-scroll helper
            // has seen it.
            setOnTouchListener((v, event) -> {
                ViewUtils.processInnerScroll(CustomWebView.this, event);
                return false;
            });

            setWebContentsDebuggingEnabled(true);
            setPadding(0, 0, 0, 0);
            setInitialScale(100);
        }

        /**
         * When the page is taller than the view, the parent is asked to stop intercepting touches,
         * so a surrounding scroll container does not take the gesture away from the page.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (checkIsScrollNeeded()) {
                ViewParent viewParent = getParent();
                if (viewParent != null) {
                    viewParent.requestDisallowInterceptTouchEvent(true);
                }
            }

            return super.onInterceptTouchEvent(ev);
        }

        private boolean checkIsScrollNeeded() {
            // True when content height plus vertical padding exceeds the view height. For example,
            // an 800-high view with content of 1200 and zero padding gives true.
            return getHeight() < getContentHeight() + getPaddingBottom() + getPaddingTop();
        }
    }
}
