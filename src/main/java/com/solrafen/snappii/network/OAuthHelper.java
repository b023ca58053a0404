/*
 * Runs the OAuth sign-in for web-service data sources. It first decides whether a control's data
 * source needs OAuth. It can then ask the server whether this user and device still need
 * authorization, and it starts an OAuth session that returns an authentication URL. That URL is
 * shown in a full-screen WebView dialog until the page reaches the success or failure callback
 * path. Results come either through an AsyncHandler callback or as an RxJava Single. The Single
 * turns a user cancel into OAUTH_CANCELLED instead of an error.
 */
package com.solrafen.snappii.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.commands.StartOAuthCommand;
import com.solrafen.snappii.network.commands.VerifyOAuthCommand;
import com.solrafen.snappii.network.exceptions.SnappiiClientException;
import com.solrafen.snappii.network.responses.StartOAuthResponse;
import com.solrafen.snappii.network.responses.VerifyOAuthResponse;
import com.solrafen.snappii.ui.view.FullScreenProgressDialog;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class OAuthHelper {
    /** Emitted by the Single API when the user closed the dialog (RxJava 2 emits no null). */
    public static final int OAUTH_CANCELLED = -1;

    /**
     * Marks a dialog closed by the user, so the Single API can report it as a cancel (OAUTH_CANCELLED)
     * instead of an error.
     */
    private static class ClosedOAuthDialogException extends RuntimeException {
        private static final long serialVersionUID = 1012078967122873839L;

        ClosedOAuthDialogException(String message) {
            super(message);
        }
    }
    /**
     * For a form, returns the id of the first data-source action whose source needs OAuth; for an
     * advanced control, returns its own data source id if that source needs it; otherwise returns
     * null.
     */
    public static Integer getOAuthDatasourceId(Control ctrl) {
        if (ctrl instanceof UniversalForm) {
            UniversalForm form = (UniversalForm) ctrl;
            for (FormAction action : form.getActions()) {
                if (action.isDataSourceAction()) {
                    int dataSourceId = action.getDataSourceId();
                    if (OAuthHelper.needRegistrationOAuth(dataSourceId)) {
                        return dataSourceId;
                    }
                }
            }
        }
        else if (ctrl instanceof AdvancedControl) {
            int dataSourceId = ((AdvancedControl)ctrl).getDataSourceId();
            if (OAuthHelper.needRegistrationOAuth(dataSourceId)) {
                return dataSourceId;
            }

        }
        return null;
    }

    private static boolean needRegistrationOAuth(int datasourceId) {
        DataSource ds = SnappiiApplication.getConfig().getDataSourceById(datasourceId);
        // A source counts as needing OAuth when it exists, is a web service, and its OAuth mode is
        // anything other than "none", including null.
        return ds != null && DataSource.Type.WEB_SERVICE.equals(ds.getType()) && !"none".equals(ds.getWebSettings().getoAuthMode());
    }

    public static void startOAuth(Integer datasourceId, Integer consumerId, final Context context, final AsyncHandler<String> handler) {
        String processorUrl = SnappiiApplication.getInstance().getProcessorUrl();
        int userId = SnappiiApplication.getInstance().getUserInfo().getID();
        StartOAuthCommand command = new StartOAuthCommand.Builder(processorUrl)
                .setDataSourceId(datasourceId)
                .setConsumerId(consumerId)
                .setDeviceId(Utils.getDeviceId())
                .setUserId(userId)
                .build();

        // The context is cast to Activity here, so callers must pass an activity context or a
        // ClassCastException is thrown before any request is made.
        FullScreenProgressDialog progressDialog = FullScreenProgressDialog.show((Activity) context);

        SnappiiApiClient.getInstance().execute(command)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(new SingleObserver<StartOAuthResponse>() {
                @Override
                public void onSubscribe(Disposable d) {}

                @Override
                public void onSuccess(StartOAuthResponse response) {
                    progressDialog.dismiss();

                    // A response with no data or an empty authentication URL is reported as an
                    // unknown error instead of opening the dialog.
                    if (response.getData() != null && !StringUtils.isEmpty(response.getData().getAuthenticationUrl())) {
                        showOAuthDialog(response, context, handler);
                    }
                    else {
                        handler.onError(new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error")));
                    }
                }

                @Override
                public void onError(Throwable e) {
                    progressDialog.dismiss();
                    handler.onError((Exception)e);
                }
            });
    }

    /**
     * @return Single of an Integer (dataSourceId) which is passed if authorization was successful. If auth was
     *         cancelled then the returned SingleSource returns OAUTH_CANCELLED.
     */
    public static Single<Integer> startOAuth(final Integer dataSourceId, final Context context) {
        // Only a weak reference to the context is kept, because the dialog is created later, after
        // the network calls finish.
        final WeakReference<Context> contextWeakReference = new WeakReference<>(context);
        return Single.<Boolean>create(single -> {
            try {
                // checkOAuthStatus blocks on a network call. This Single sets no scheduler for
                // that step, so it runs on whichever thread subscribes.
                single.onSuccess(checkOAuthStatus(dataSourceId));
            } catch (Exception e) {
                single.onError(e);
            }
        }).flatMap(needAuthorization -> {
            // If the server says no authorization is needed, the data source id is emitted at once
            // and no dialog is shown.
            if (!needAuthorization) {
                return Single.just(dataSourceId);
            }
            return showOAuthDialog(contextWeakReference, dataSourceId);
        });
    }

    /**
     * @return single is an Integer (dataSourceId) which is passed if authorization was successful. If auth was
     *         cancelled then the returned SingleSource returns OAUTH_CANCELLED.
     */
    public static Single<Integer> showOAuthDialog(WeakReference<Context> contextWeakReference, final Integer datasourceId) {
        final String processorUrl = SnappiiApplication.getInstance().getProcessorUrl();
        // The processor URL and user id are read when this method is called, not when the Single
        // is subscribed.
        int userId = SnappiiApplication.getInstance().getUserInfo().getID();

        final StartOAuthCommand command = new StartOAuthCommand.Builder(processorUrl)
                .setDataSourceId(datasourceId)
                .setDeviceId(Utils.getDeviceId())
                .setUserId(userId)
                .build();

        return SnappiiApiClient.getInstance().execute(command)
            .subscribeOn(Schedulers.io())
            .flatMap(response -> {
                StartOAuthResponse.ResponseWrapper data = response.getData();
                if (data == null || StringUtils.isEmpty(data.getAuthenticationUrl())) {
                    // Throwing inside flatMap turns a missing authentication URL into an error on
                    // the returned Single.
                    throw new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error"));
                }
                return Single.just(response);
            })
            .flatMap(response ->
                Single.create((SingleOnSubscribe<Integer>) single -> OAuthHelper.showOAuthDialog(response, contextWeakReference.get(),  new AsyncHandler<String>() {
                    @Override
                    public void onSuccess(String data) {
                        single.onSuccess(datasourceId);
                    }

                    @Override
                    public void onError(Exception e) {
                        // Only a cancel by the user is turned into a success value; failure
                        // callbacks and malformed URLs still end the Single with an error.
                        if (e instanceof ClosedOAuthDialogException) {
                            // Emits OAUTH_CANCELLED when the user closes the dialog, so callers
                            // can tell cancel apart from failure.
                            single.onSuccess(OAUTH_CANCELLED);
                        } else {
                            single.onError(e);
                        }
                    }
                })).subscribeOn(AndroidSchedulers.mainThread()))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io());
    }

    /**
     * Returns true only when the source needs OAuth and the server's verify response data is
     * Boolean TRUE; null data counts as false. Client exceptions from the synchronous call are
     * passed on to the caller.
     */
    public static boolean checkOAuthStatus(Integer datasourceId) throws SnappiiClientException {
        boolean needAuthorization = false;
        if (OAuthHelper.needRegistrationOAuth(datasourceId)) {

            String processorUrl = SnappiiApplication.getInstance().getProcessorUrl();
            VerifyOAuthCommand command = new VerifyOAuthCommand.Builder(processorUrl)
                    .setDataSourceId(datasourceId)
                    .setDeviceId(Utils.getDeviceId())
                    .setUserId(SnappiiApplication.getInstance().getUserInfo().getID())
                    .build();

            VerifyOAuthResponse response = SnappiiApiClient.getInstance().executeSync(command);

            needAuthorization = Boolean.TRUE.equals(response.getData());
        }

        return needAuthorization;
    }

    /**
     * Opens a cancelable full-screen dialog with a WebView. JavaScript is enabled, form data and
     * password saving are off, and the cache is bypassed. The handler is called exactly once: on
     * the success path, on the failure path, on a malformed URL, or on a cancel.
     */
    private static void showOAuthDialog(final StartOAuthResponse oauthResponse, final Context context, final AsyncHandler<String> handler) {

        final Dialog oAuthDialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        oAuthDialog.setCancelable(true );
        oAuthDialog.setContentView(R.layout.oauth_dialog);

        oAuthDialog.setTitle(Utils.getLocalString("oAuthTitle", "Authentication Needed"));

        WebView webView = oAuthDialog.findViewById(R.id.oauth_web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Cookies are cleared before the page loads, so the sign-in starts without cookies from
        // earlier sessions.
        removeCookies();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String path;
                try {
                    path = new URL(url).getPath();
                } catch (MalformedURLException e) {
                    oAuthDialog.dismiss();
                    handler.onError(e);
                    return;
                }
                path = path.substring(path.lastIndexOf('/') + 1);

                String callbackUrl = view.getContext().getString(R.string.oauthCallbackSuccessUrl);
                String callbackUrlError = view.getContext().getString(R.string.oauthCallbackFailureUrl);

                if (callbackUrl.equals(path)) {
                    oAuthDialog.dismiss();

                    // On success, the user returned with the start response is logged in when it
                    // can be converted, and then the handler receives the final URL.
                    UserLoginInfo loginInfo = UserLoginInfo.from(oauthResponse.getData().getUser());
                    if (loginInfo != null) {
                        LoginUtils.loginUser(loginInfo);
                    }

                    handler.onSuccess(url);
                } else if (callbackUrlError.equals(path)) {
                    oAuthDialog.dismiss();
                    handler.onError(new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error")));
                }
            }
        });
        oAuthDialog.setCancelable(true);
        // Back or touch-outside cancels end in ClosedOAuthDialogException, which the Single
        // variant reports as OAUTH_CANCELLED.
        oAuthDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                handler.onError(new ClosedOAuthDialogException(Utils.getLocalString("OAuthVerificationErrorMsg", "Verification of credentials failed")));
            }
        });

        oAuthDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The authentication URL is loaded only after the dialog is shown.
                webView.loadUrl(oauthResponse.getData().getAuthenticationUrl());
            }
        });

        oAuthDialog.show();
    }

    private static void removeCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Before Lollipop the deprecated synchronous call is used; from Lollipop on, cookies are
        // removed asynchronously with no completion callback.
        if (cookieManager.hasCookies()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //noinspection deprecation
                cookieManager.removeAllCookie();
            } else {
                cookieManager.removeAllCookies(null);
            }
        }
    }
}
