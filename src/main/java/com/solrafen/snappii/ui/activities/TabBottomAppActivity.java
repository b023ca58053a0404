/*
 * Hosts the app's main screen and its app-wide event handling. When the config has a purchase
 * config, onCreate first asks for the billing permission and runs in-app billing setup and an
 * inventory query before renderApp; otherwise it renders at once. Each failure branch of that flow
 * also calls renderApp, as does the inventory callback. After rendering, the chosen navigation
 * presenter, the form manager and the action bar presenter drive tabs, the back button and the
 * options menu, and onTransactionCompleted reapplies navigation after each form transaction.
 * Between onResumeFragments and onPause the activity listens to the EventBus, connectivity
 * broadcasts, the preload manager and location updates. Only the current tab id survives
 * recreation, through the serializable State.
 */
package com.solrafen.snappii.ui.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.audio.AudioController;
import com.solrafen.snappii.audio.PlaybackSession;
import com.solrafen.snappii.broadcastreceiver.ConnectivityChangeReceiver;
import com.solrafen.snappii.config.CanvasSettings;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.iap.IabResult;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.iap.Purchase;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.iap.SkuDetails;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.navigation.AppDispatcher;
import com.solrafen.snappii.navigation.FormManager;
import com.solrafen.snappii.navigation.TransactionCallback;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.OAuthHelper;
import com.solrafen.snappii.network.SnappiiApiClient;
import com.solrafen.snappii.network.commands.SendSubscriptionInfoCommand;
import com.solrafen.snappii.network.responses.SubscriptionInfoResponse;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.service.ShadowSubmitService;
import com.solrafen.snappii.ui.SnappiiContext;
import com.solrafen.snappii.ui.SnappiiResources;
import com.solrafen.snappii.ui.applayouts.BottomNavigationFactory;
import com.solrafen.snappii.ui.applayouts.NavigationFactory;
import com.solrafen.snappii.ui.applayouts.NavigationPresenter;
import com.solrafen.snappii.ui.applayouts.RootViewHolderImpl;
import com.solrafen.snappii.ui.applayouts.SideNavigationFactory;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.fragments.IapSubscriptionsDialogFragment;
import com.solrafen.snappii.ui.fragments.SnappiiSubscriptionsDialogFragment;
import com.solrafen.snappii.ui.listeners.TabChanger;
import com.solrafen.snappii.ui.popupreminder.PopupReminders;
import com.solrafen.snappii.ui.view.DataPreloadManager;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.CookieConfirmationDialog;
import com.solrafen.snappii.utils.DoubleActionHandler;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.StartupManager;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

/**
 * Implements the billing, navigation and offline-state listener interfaces so that the activity
 * itself is passed as the callback to PurchaseHelper's setup, inventory and purchase calls, to
 * AppDispatcher and to DataPreloadManager.
 */
public class TabBottomAppActivity extends RxPermissionDispatcherActivity implements
        PurchaseHelper.OnIabPurchaseFinishedListener,
        PurchaseHelper.OnIabSetupFinishedListener,
        PurchaseHelper.QueryInventoryFinishedListener,
        HasSerializableState,
        TransactionCallback,
        SnappiiContext ,
        DataPreloadManager.OfflineStateChangeListener {

    /**
     * Bundle key under which onSaveInstanceState stores getState's State and under which onCreate
     * reads it back; it is built from the simple class name, giving "TabBottomAppActivity_state".
     */
    private static final String STATE_KEY = TabBottomAppActivity.class.getSimpleName() + "_state";

    private AppDispatcher navigator;
    private NewSnappiiRequestor requestor;

    /**
     * Set to "" by initFirstRun or restored by loadState, then handed to
     * navigationPresenter.setup. onTabChanged calls equals on it, so it relies on one of those two
     * having set it first.
     */
    private String currentTabId;
    /**
     * Kept so that a newer NewVersionAppEvent can dismiss the dialog that is still showing before
     * it builds a new one.
     */
    private AlertDialog updateAppDialog;
    /**
     * Created only when the billing permission is granted. onDestroy disposes it and sets it to
     * null, and the result, purchase, subscription-dialog and setup-finished paths each check it
     * for null before use.
     */
    private PurchaseHelper purchaseHelper;
    /**
     * Built lazily by getSnappiiResources; onConfigurationChanged updates it only once it exists.
     */
    private SnappiiResources snappiiResources = null;
    private ConnectivityChangeReceiver connectivityChangeReceiver;
    /**
     * exitFromApp exits only when execute() returns true and otherwise shows the "press again"
     * toast; onPause calls cancel on it.
     */
    private DoubleActionHandler doubleBackPressHandler = new DoubleActionHandler(2000L);
    /**
     * Created by renderApp and null until then, for example while billing setup is still running;
     * onBackPressed checks it for null.
     */
    private NavigationPresenter navigationPresenter;
    /**
     * Also created by renderApp; the progress handlers and setVisibility do nothing while it is
     * null.
     */
    private RootViewHolderImpl rootViewHolder;

    public TabBottomAppActivity() {
        updateAppDialog = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Timber.i("onCreate %s", savedInstanceState);
        super.onCreate(savedInstanceState);

        // When the helper returns true, onCreate stops here, before requestor, navigator or the
        // connectivity receiver are created.
        if (Utils.checkConfigAndGoodbye(this)) {
            return;
        }
        requestor = new NewSnappiiRequestor();
        // Hides the platform action bar; renderApp later installs the layout's toolbar as the
        // support action bar instead.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Config config = SnappiiApplication.getConfig();
        // A null bundle means a fresh start, so initFirstRun resets tabs and starts the services.
        // On recreation, only the tab id is restored.
        if (savedInstanceState == null) {
            initFirstRun(config);
        } else {
            loadState(savedInstanceState.getSerializable(STATE_KEY));
        }
        //Connectivity change
        connectivityChangeReceiver = new ConnectivityChangeReceiver();
        //Navigation
        navigator = new AppDispatcher(this);
        // With this activity as the callback, the dispatcher reaches onTransactionCompleted after
        // each form transaction; onDestroy clears it again.
        navigator.setCallback(this);
        // Registered here and again in each onResumeFragments, because onPause unregisters the
        // dispatcher.
        SnappiiApplication.getFormManager().registerDispatcher(navigator);

        // Reminders are initialised from the config here, before onResumeFragments calls
        // showPopups.
        PopupReminders.init(config.getPopupMessageSettings());

        // With a purchase config present, renderApp runs only at the end of the permission and
        // billing chain that starts in applyPurchase.
        boolean needPurchase = config.getPurchaseConfig() != null;
        if (needPurchase) {
            applyPurchase();
        } else {
            renderApp();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only an existing instance is updated; if none exists yet, getSnappiiResources later
        // builds one from the current resources.
        if (snappiiResources != null) {
            DisplayMetrics displayMetrics = super.getResources().getDisplayMetrics();
            snappiiResources.updateConfiguration(newConfig, displayMetrics);
        }
    }


    @Override
    public SnappiiResources getSnappiiResources() {
        // Builds the instance on first use. A null config passes null canvas settings to the
        // SnappiiResources constructor, together with the platform resources.
        if (snappiiResources == null) {
            Config config = SnappiiApplication.getConfig();
            CanvasSettings canvasSettings = config != null ? config.getCanvasSettings() : null;
            snappiiResources = new SnappiiResources(canvasSettings, super.getResources());
        }
        return snappiiResources;
    }

    @Override
    public boolean isOrientationChanged() {
        return getSnappiiResources().isOrientationChanged();
    }

    @Override
    public float getFontSize(float fontSize) {
        return getSnappiiResources().getFontSize(fontSize);
    }

    @Override
    public SnappiiFrame getSnappiiFrame(SnappiiFrame frame) {
        return getSnappiiResources().getSnappiiFrame(frame);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Each registration in this method has a matching unregister in onPause, so the activity
        // listens for bus events, location and connectivity only while resumed.
        SnappiiApplication.getFormManager().registerDispatcher(navigator);
        // Registering with the EventBus also delivers any sticky event that was posted while the
        // activity was paused, which the sticky handlers below rely on.
        EventBus.getDefault().register(this);
        SnappiiApplication.getInstance().getAppModule().getLocationProvider().getStrategy().subscribeToUpdates();
        //Connectivity change
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.snappii.construction_photos_app.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityChangeReceiver, intentFilter);
        DataPreloadManager.getInstance().registerStateChangedListener(this);

        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            String autoUpdateFormId = config.getAutoUpdateFormId();
            // The shadow submit service starts only when the config names an auto-update form and
            // the app is flagged as coming back from background. The flag is then cleared, so a
            // later resume does not start it again unless the flag is set once more.
            if (autoUpdateFormId != null && SnappiiApplication.isFromBackground()) {
                ShadowSubmitService.startService(this);
                SnappiiApplication.setFromBackground(false);
            }
        }
        showPopups();
    }

    /**
     * Called from onCreate, from each end of the billing chain, and again after a successful
     * purchase. Each call inflates a new layout and replaces rootViewHolder and
     * navigationPresenter.
     */
    public void renderApp() {
        Timber.i("renderApp");
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();

        NavigationFactory navigationFactory = getNavigationFactory(appModule);
        //Add navigation view
        View decorView = this.getWindow().getDecorView();
        // The decor view only supplies layout parameters; with attachToRoot false, the inflated
        // view is not added to the window at this point.
        ViewGroup originalView = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.app_activity_layout,
                (ViewGroup) decorView, false);
        rootViewHolder = new RootViewHolderImpl(originalView);

        navigationPresenter = navigationFactory.createPresenter(rootViewHolder);

        //Setup action bar
        setSupportActionBar(rootViewHolder.getToolbar());

        //Setup navigation

        FormManager formManager = SnappiiApplication.getFormManager();
        AppTheme theme = SnappiiApplication.getAppTheme();
        // Passing currentTabId lets the presenter reopen the tab that was saved before recreation;
        // after a first run it is the empty string.
        navigationPresenter.setup(this, formManager, currentTabId);

        ActionBarPresenter actionBarPresenter = appModule.getActionBarPresenter();
        actionBarPresenter.applyStyle(this, theme);
        // Applies the navigation state for the initial form, in the same way as after each later
        // form transaction.
        onTransactionCompleted();

        // Startup handling from the launch intent runs only for a custom startup here, whereas
        // onNewIntent runs it for every new intent.
        if (StartupManager.isCustomStartup(getIntent())) {
            StartupManager.doStartup(this, getIntent(), requestor);
        }

        //Check accepted cookies
        if (appModule.getConfig().isUseCookie()) {
            // The cookie dialog appears only when the config uses cookies and no choice is stored
            // yet; either button passes its answer to setAcceptedCookies.
            boolean isChoosedCookies = appModule.getAppPrefsProvider().getAppPrefs().isChoosedCookies();
            if (!isChoosedCookies) {
                CookieConfirmationDialog.show(this, new CookieConfirmationDialog.Listener() {
                    @Override
                    public void onCancel() {
                        setAcceptedCookies(false);
                    }

                    @Override
                    public void onAccept() {
                        setAcceptedCookies(true);
                    }
                });
            }
        }
    }

    private NavigationFactory getNavigationFactory(SnappiiAppModule appModule) {
        // Navigation type 0 selects bottom navigation; any other value, for example 1, selects
        // side navigation.
        int navigationType = appModule.getConfig().getNavigationSettings().getNavigationType();
        if (navigationType == 0) {
            return new BottomNavigationFactory(appModule);
        } else {
            return new SideNavigationFactory(appModule);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved state holds only the current tab id, which loadState reads back in onCreate.
        outState.putSerializable(STATE_KEY, getState());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After this call, events posted to the bus are not delivered to this activity; sticky
        // ones are delivered on the next register in onResumeFragments.
        EventBus.getDefault().unregister(this);
        // Pauses whatever audio is currently playing, if anything, so playback does not continue
        // while the screen is paused.
        PlaybackSession playbackSession = AudioController.getInstance(this).getCurrentPlaying();
        if (playbackSession != null) {
            playbackSession.pause();
        }
        // Re-registered in onResumeFragments; between the two calls, the form manager has no
        // dispatcher from this activity.
        SnappiiApplication.getFormManager().unregisterDispatcher();
        doubleBackPressHandler.cancel();
        SnappiiApplication.getInstance().getAppModule().getLocationProvider().getStrategy().unsubscribeToUpdates();
        //Connectivity change
        unregisterReceiver(connectivityChangeReceiver);
        DataPreloadManager.getInstance().unregisterStateChangedListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the callback stops the dispatcher from calling onTransactionCompleted on this
        // activity after it is destroyed.
        if (navigator != null) {
            navigator.setCallback(null);
            navigator = null;
        }
        if (requestor != null) {
            requestor.destroy();
        }
        if (purchaseHelper != null) {
            Timber.d("Destroying IAP helper");
            // After disposal, the field is set to null so that a late onIabSetupFinished takes its
            // "disposed" branch, and the other purchase paths see no helper.
            purchaseHelper.disposeWhenFinished();
            purchaseHelper = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling runs in this order: the navigation presenter, then the fragment back
        // stack, then the main form's own goBack, and only then the configured back button
        // function.
        if (navigationPresenter != null && navigationPresenter.backButtonPressed()) {
            return;
        }

        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
        } else {
            boolean isNavigateBack = navigateBack();
            if (!isNavigateBack && SnappiiApplication.getConfig() != null) {
                String backFunction = SnappiiApplication.getConfig().getBackButtonFunction();
                // "None" does nothing, "Close the app" calls exitFromApp(false), which needs a
                // second press in time, and any other value is ignored.
                switch (backFunction) {
                    case "None":
                        break;
                    case "Close the app":
                        exitFromApp(false);
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        SnappiiApplication application = SnappiiApplication.getInstance();
        SnappiiAppModule appModule = application.getAppModule();
        // Returning false here means no options menu is shown while the module or its action bar
        // presenter is missing.
        if (appModule == null) {
            return false;
        }
        ActionBarPresenter actionBarPresenter = appModule.getActionBarPresenter();
        if (actionBarPresenter == null) {
            return false;
        }
        inflater.inflate(actionBarPresenter.getMenu(), menu);
        // The menu is configured for the tab that the navigation presenter reports as current.
        actionBarPresenter.configureMenu(this,
                menu,
                appModule,
                SnappiiApplication.getConfig(),
                SnappiiApplication.getFormManager(),
                navigationPresenter.getCurrentTabIndex());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SnappiiApplication application = SnappiiApplication.getInstance();
        SnappiiAppModule appModule = application.getAppModule();
        ActionBarPresenter actionBarPresenter = appModule.getActionBarPresenter();
        // Evaluation stops at the first handler that returns true: the action bar presenter first,
        // then the platform default, then the navigation presenter.
        return actionBarPresenter.processMenuItemClick(this, item) ||
                super.onOptionsItemSelected(item) ||
                navigationPresenter.optionsItemSelected(item);
    }

    private void refresh() {
        Timber.i("Refresh activity");
        // recreate keeps the process and passes through onSaveInstanceState, so the current tab id
        // comes back through loadState.
        recreate();
    }

    private void reloadApp() {
        // A login or logout from the menu posts both UserInfoChanged and RefreshApplication: one restart.
        if (isFinishing()) {
            return;
        }
        // The restarter builds the restart intent from the module. Finishing after startActivity
        // removes this instance from the stack.
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        Intent intent = appModule.getAppRestarter().getRestartIntent(appModule);
        startActivity(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.i("onActivityResult");
        try {
            // A result registered on ActivityResultBus for this request code is stored in its
            // bundle. Otherwise, only request code 5080, which is the code the purchase flows are
            // launched with, goes to the purchase helper.
            SBundle bundle = ActivityResultBus.getInstance().getData(requestCode);
            if (bundle != null) {
                bundle.setResultCode(resultCode);
                bundle.setData(data);
            } else {
                if (purchaseHelper != null &&
                        requestCode == 5080) {
                    // Pass on the activity result to the helper for handling
                    purchaseHelper.handleActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {
            // Any exception is only logged, and the super call below still runs.
            Timber.e(e, "OnActivityResult base activity");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void exitFromApp(boolean force) {
        // force, as sent by the ExitFromApplication event, skips the double-press check; the back
        // button passes false.
        if (force || doubleBackPressHandler.execute()) {
            SnappiiApplication.getInstance().getAppModule().getExitBehaviour().exit(this);
        } else {
            Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean navigateBack() {
        // "mainFragment" is the tag that the submit and unfinished-submission handlers also look
        // up; without that fragment, back is not consumed here.
        FormFragment mainFormFragment = (FormFragment) getFragmentManager().findFragmentByTag("mainFragment");
        if (mainFormFragment != null) {
            return mainFormFragment.goBack();
        }
        return false;
    }

    @Override
    public Serializable getState() {
        // Only the tab id is saved; all other fields are rebuilt on creation.
        State state = new State();
        state.currentTab = currentTabId;
        return state;
    }

    @Override
    public void loadState(Serializable state) {
        // Anything that is not a State, including null, leaves currentTabId unchanged.
        if (state instanceof State) {
            currentTabId = ((State) state).currentTab;
        }
    }

    /**
     * Runs only on a fresh start: it resets tabs, sets up notifications and ads, stores theme
     * colours and starts the offline submit service.
     */
    public void initFirstRun(Config config) {
        Timber.i("initFirstRun");
        // The empty string means no tab yet, so the first real tab id always goes through
        // TabChanger.
        currentTabId = "";
        SnappiiApplication.getFormManager().resetTabs();
        applyNotifications();
        initAdSettings(config);
        saveColorSetting(SnappiiApplication.getAppTheme());
        startOfflineSubmitService();
    }


    public void onTabChanged(String newTabId) {
        Utils.hideKeyboard(this, getCurrentFocus());
        // Selecting the current tab again returns it to its root form. For example, with "a"
        // current, choosing "a" calls backToRootForm, while choosing "b" asks TabChanger and makes
        // "b" current only if that call returns true.
        if (currentTabId.equals(newTabId)) {
            SnappiiApplication.getFormManager().backToRootForm();
            currentTabId = newTabId;
        } else {
            if (new TabChanger().changeTab(newTabId, this)) {
                currentTabId = newTabId;
            }
        }
    }

    private void saveColorSetting(AppTheme appTheme) {
        // Stores the theme's background and foreground colours as ints in the "colortheme"
        // preferences, under "background" and "foreground".
        SharedPreferences.Editor prefs = PreferenceManager.getSharedPreferences("colortheme").edit();
        prefs.putInt("background", appTheme.getBackgroundColor());
        prefs.putInt("foreground", appTheme.getForegroundColor());
        prefs.apply();
    }

    private void initAdSettings(Config config) {
        InterstitialAdSettings interstitialAdSettings = config.getInterstitialAdSettings();
        if (interstitialAdSettings != null && interstitialAdSettings.isShowAdsOnTabs()) {
            // Only a first run with tab ads enabled sets this application-wide count; a recreated
            // activity leaves it as it is.
            SnappiiApplication.getInstance().setAdBoundsCount(-1);
        }
    }

    private void applyNotifications() {
        // Depending on whether push notifications are supported, the app registers with the app id
        // or unregisters with the sender id.
        if (appSupportPushNotifications()) {
            registryNotification();
        } else {
            Timber.d("Notifications permission is not granted");
            disableNotifications();
        }
    }

    private boolean appSupportPushNotifications() {
        return SnappiiApplication.getInstance().getAppModule().getNotificationSupport().isSupportPushNotifications();
    }

    private void disableNotifications() {
        SnappiiApplication.getInstance().getAppModule().getNotificationSupport()
                .unregister(this, getString(R.string.gcm_defaultSenderId));
    }

    private void applyPurchase() {
        RxPermissionDispatcher rxPermissionDispatcher = new RxPermissionDispatcher(this);
        // Every outcome leads to rendering: a grant starts billing setup, while a refusal shows a
        // toast and renders, and an error is logged and renders.
        rxPermissionDispatcher.request("com.android.vending.BILLING")
                .subscribe(granted -> {
                    if (granted) {
                        initPurchase();
                    } else {
                        Toast.makeText(this, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        renderApp();
                    }
                }, error -> {
                    Timber.e(error);
                    renderApp();
                });
    }

    private void initPurchase() {
        Timber.i("Start init purchases");
        // Create the helper, passing it our context and the public key to verify signatures with
        String iapKey = getString(R.string.iap);
        // The helper is built with the application context and the key from resources; the
        // activity is passed only as a listener, in startSetup and in the later calls.
        purchaseHelper = new PurchaseHelper(SnappiiApplication.getContext(), iapKey);

        // enable debug logging (for a production application, you should set this to false).
        purchaseHelper.enableDebugLogging(true);
        // Setup reports back through onIabSetupFinished on this activity.
        purchaseHelper.startSetup(this);
    }

    private void startOfflineSubmitService() {
        final Intent intent = new Intent(this, OfflineSubmitService.class);
        // The action comes from OfflineSubmitService. The same intent is also sent after a
        // non-cancelled OAuth dialog.
        intent.setAction(OfflineSubmitService.getOfflineSubmitIntentAction(this));
        startService(intent);
    }

    private void showPopups() {
        PopupReminders.showReminders(this);
    }

    private void registryNotification() {
        SnappiiApplication application = SnappiiApplication.getInstance();
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            // Registration needs the config's app id, so nothing is registered while the config is
            // null.
            application.getAppModule().getNotificationSupport().register(getApplicationContext(), config.getAppId());
        }
    }

    @Override
    public void onOfflineStateChanged(boolean isOffline) {
        // A dialog is shown for both directions, offline and online, with localised text and a
        // built-in fallback.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg;
        if (isOffline) {
            msg = Utils.getLocalString("offlineModeMessage", "Your app is working in offline mode");
        } else {
            msg = Utils.getLocalString("onlineModeMessage", "Your app is working in online mode");
        }
        builder.setMessage(msg)
                .setPositiveButton("Ok", null)
                .setCancelable(true)
                .create()
                .show();
        // Broadcasts the app's own action, which the receiver registered in onResumeFragments also
        // listens for; invalidateOptionsMenu then makes onCreateOptionsMenu rebuild the menu.
        sendBroadcast(new Intent("com.snappii.construction_photos_app.CONNECTIVITY_CHANGE"));
        invalidateOptionsMenu();
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        Timber.i("Purchase finished: %s", result);
        // A failed result or a null purchase does nothing, and the app is not rendered again.
        if (result.isSuccess() && purchase != null) {
            sendSubscriptionInfo(purchase);

            PurchasesInfo purchasesInfo = SnappiiApplication.getInstance().getPurchasesInfo();
            // Starts a new PurchasesInfo when none is stored yet, so that the first purchase has
            // somewhere to be recorded.
            if (purchasesInfo == null) {
                purchasesInfo = new PurchasesInfo();
            }
            purchasesInfo.addPurchase(purchase);
            SnappiiApplication.getInstance().setPurchasesInfo(purchasesInfo);
            // Renders again with the updated purchase info; this replaces the layout that was
            // already built.
            renderApp();
        }
    }

    private void sendSubscriptionInfo(Purchase purchase) {
        final String appDbId = String.valueOf(SnappiiApplication.getInstance().getAppModule().getAppId());
        final String userId = String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID());
        // "subs" maps to product type 0 and any other item type, for example "inapp", maps to 1.
        final int productType = "subs".equals(purchase.getItemType()) ? 0 : 1;
        final String processorUrl = SnappiiApplication.getInstance().getProcessorUrl();

        SendSubscriptionInfoCommand.SendSubscriptionInfoRequestBuilder builder = new SendSubscriptionInfoCommand.SendSubscriptionInfoRequestBuilder(processorUrl);
        SendSubscriptionInfoCommand command = builder.
                setAppDbId(appDbId).
                setUserId(userId).
                setDeviceId(Utils.getDeviceId()).
                setDeviceType(Utils.getDeviceType()).
                setProductType(productType).
                setStorePurchaseId(purchase.getOrderId()).
                setSnappiiProductId(purchase.getSku()).
                build();
        // The request runs on the io scheduler and its result arrives on the main thread; both
        // success and failure are only logged, so the purchase flow does not wait for it.
        SnappiiApiClient.getInstance().execute(command)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        (baseResponse) -> {
                            SubscriptionInfoResponse subscriptionInfoResponse = baseResponse.getData();
                            Timber.i("sendSubscriptionInfo result = %s", subscriptionInfoResponse);
                        },
                        (throwable) -> Timber.e(throwable, "sendSubscriptionInfo")
                );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After the same config check as onCreate, startup handling runs for every new intent, not
        // only for custom startups.
        if (Utils.checkConfigAndGoodbye(this)) {
            return;
        }
        StartupManager.doStartup(this, intent, requestor);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.ShowProgressBar showProgressBar) {
        if (rootViewHolder != null) {
            setVisibility(false);
            rootViewHolder.getProgressLayout().setVisibility(View.VISIBLE);
            rootViewHolder.getProgressBar().setIndeterminate(true);
            rootViewHolder.getProgressBar().setVisibility(View.VISIBLE);
            if (StringUtils.isNotBlank(showProgressBar.label)) {
                rootViewHolder.getProgressLabel().setText(showProgressBar.label);
                rootViewHolder.getProgressLabel().setVisibility(View.VISIBLE);
            } else {
                rootViewHolder.getProgressLabel().setVisibility(View.GONE);
            }
        }
    }

    private void setVisibility(boolean isVisible) {
        if (rootViewHolder != null) {
            // INVISIBLE, not GONE, keeps each hidden child's space in the layout. For example, a
            // root holding a toolbar, the content and the loader hides the first two.
            int visibility = isVisible ? View.VISIBLE : View.INVISIBLE;
            ViewGroup viewGroup = rootViewHolder.getRootView();
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = viewGroup.getChildAt(i);
                // The child with the loader id is skipped, so the progress layout it holds stays
                // visible while everything else is hidden.
                if (R.id.loader != child.getId()) {
                    child.setVisibility(visibility);
                }
            }
        }
    }

    private void setAcceptedCookies(boolean isAccepted) {
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        if (appModule != null) {
            appModule.getAppPrefsProvider().getAppPrefs().setAcceptedCookies(isAccepted);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BusMessages.SubmitFinishedEvent event) {
        if (rootViewHolder != null) {
            rootViewHolder.getProgressBar().setIndeterminate(false);
            rootViewHolder.getProgressLayout().setVisibility(View.GONE);
            setVisibility(true);
            // The main form is told which form finished submitting only when the event carries a
            // non-blank form id.
            if (StringUtils.isNotBlank(event.formId)) {
                Fragment fragment = getFragmentManager().findFragmentByTag("mainFragment");
                if (fragment instanceof FormFragment) {
                    ((FormFragment) fragment).notifySubmitSuccessfullyFinished(event.formId);
                }
            }
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.LogoutUser logoutUser) {
        LoginUtils.logout();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BusMessages.RefreshApplication refreshApplication) {
        // The event is removed first so that a later register does not deliver it again before
        // reloadApp restarts the app.
        EventBus.getDefault().removeStickyEvent(refreshApplication);
        reloadApp();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BusMessages.ExitFromApplication exitFromApplication) {
        // Forced exit: no second back press is needed.
        EventBus.getDefault().removeStickyEvent(exitFromApplication);
        exitFromApp(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BusMessages.ReloadApplication reloadApplication) {
        EventBus.getDefault().removeStickyEvent(reloadApplication);
        reloadApp();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BusMessages.UserInfoChanged userInfoChanged) {
        EventBus.getDefault().removeStickyEvent(userInfoChanged);
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        // The module decides whether the login change needs a full restart, which also clears the
        // load request state, or only a recreate of this activity.
        if (appModule.shouldReloadAfterLoginChange(userInfoChanged.loginInfo)) {
            resetLoadRequestState(appModule);
            reloadApp();
        } else {
            refresh();
        }
    }

    private void resetLoadRequestState(SnappiiAppModule appModule) {
        if (appModule == null) {
            return;
        }
        AppLoadRequest appLoadRequest = appModule.getAppLoadRequest();
        if (appLoadRequest == null) {
            return;
        }
        // Resets the load request to update state 0 with no branch selected; a new-version event
        // sets 1 and true instead.
        appLoadRequest.setUpdateState(0);
        appLoadRequest.setBranchSelected(false);
        appLoadRequest.setNotCheckUpdate(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BusMessages.StartPurchaseEvent startPurchaseEvent) {
        EventBus.getDefault().removeStickyEvent(startPurchaseEvent);
        // The helper is null when billing was never set up, for example after a refused
        // permission, so the purchase cannot start.
        if (purchaseHelper == null) {
            Timber.e("PurchaseHelper is null while trying to launch purchase process for item %s", startPurchaseEvent.productId);
            return;
        }
        try {
            // "subs" starts the subscription flow and "inapp" starts the one-time purchase flow;
            // any other type does nothing. Both use request code 5080 and report to
            // onIabPurchaseFinished.
            switch (startPurchaseEvent.purchaseItemType) {
                case "subs":
                    purchaseHelper.launchSubscriptionPurchaseFlow(this,
                            startPurchaseEvent.productId,
                            5080,
                            this);
                    break;
                case "inapp":
                    purchaseHelper.launchPurchaseFlow(
                            this,
                            startPurchaseEvent.productId,
                            5080,
                            this
                    );
                    break;
            }
        } catch (IllegalStateException ise) {
            // An IllegalStateException is shown to the user as a toast, while a purchase flow
            // already in progress is only logged.
            Timber.e(ise);
            Toast.makeText(this, "An error occured. Please try again", Toast.LENGTH_SHORT).show();
        } catch (PurchaseHelper.IabAsyncInProgressException e) {
            Timber.e(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.NeedSnappiiSubscription p) {
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return;
        }
        int accentColor = config.getAppTheme().getNavBarColor();
        // The user is the app owner when the signed-in numeric id, written as a string, equals the
        // config's user id. For example, 42 and "42" match.
        final int userId = SnappiiApplication.getInstance().getUserInfo().getID();
        final String appUserId = config.getUserId();
        final boolean isAppOwner = String.valueOf(userId).equals(appUserId);

        Config.OwnerInfo ownerInfo = config.getOwnerInfo();
        // Owner contact details are optional; without owner info, both phone and email are passed
        // to the dialog as null.
        String phone = ownerInfo != null ? ownerInfo.phone : null;
        String email = ownerInfo != null ? ownerInfo.email : null;

        SnappiiSubscriptionsDialogFragment fragment = SnappiiSubscriptionsDialogFragment.newInstance(phone, email, accentColor, isAppOwner);
        fragment.show(getFragmentManager(), SnappiiSubscriptionsDialogFragment.TAG);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.NeedIapSubscription p) {
        showIapSubscriptionsDialog(p.callerControlId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BusMessages.NewVersionAppEvent newVersionAppEvent) {
        // Removal by class clears every sticky event of this type. The rest of the method uses
        // only the delivered event.
        EventBus.getDefault().removeStickyEvent(BusMessages.NewVersionAppEvent.class);
        Utils.cancelNotification(this, 100);
        // The request is built before the dialog appears and is captured by the positive button,
        // which restarts the app into that version.
        AppLoadRequest appLoadRequest = new AppLoadRequest(newVersionAppEvent.appId, newVersionAppEvent.appBranch);
        appLoadRequest.setUpdateState(1);
        appLoadRequest.setBranchSelected(true);
        appLoadRequest.setNotCheckUpdate(false);
        // Any earlier update dialog that is still showing is dismissed, so at most one is visible.
        if (updateAppDialog != null && updateAppDialog.isShowing()) {
            updateAppDialog.dismiss();
        }
        updateAppDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(Utils.getLocalString(this, "refreshNotificationAlertMessage",
                        R.string.refreshNotificationAlertMessage, newVersionAppEvent.appName))
                .setMessage(Utils.getLocalString(this, "refreshNotificationDialogMessage",
                        R.string.refreshNotificationDialogMessage, newVersionAppEvent.appName))
                .setPositiveButton(R.string.okButtonNewVersionAppNotification, (dialog, which) -> {
                    dialog.dismiss();
                    restartAppToNewVersion(appLoadRequest);
                })
                .setNegativeButton(Utils.getLocalString(this, "cancelButton", R.string.cancelButton),
                        (dialog, which) -> dialog.dismiss()
                )
                .show();
    }

    private void restartAppToNewVersion(AppLoadRequest appLoadRequest) {
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        if (appModule != null) {
            // The restarter's forceStart intent replaces this activity; if the module is missing,
            // the event is only logged.
            startActivity(appModule.getAppRestarter().forceStart(this, appLoadRequest));
            finish();
        } else {
            Timber.e("AppModule is null");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BusMessages.ChangeTab changeTab) {
        // The event is removed before switching tabs, so each posted ChangeTab is applied once.
        EventBus.getDefault().removeStickyEvent(changeTab);
        onTabChanged(changeTab.tabId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BusMessages.OAuthRegistrationEvent oAuthRegistrationEvent) {
        EventBus.getDefault().removeStickyEvent(oAuthRegistrationEvent);

        // The dialog gets only a weak reference to the activity. Its result is observed on the
        // main thread, because the callbacks show toasts and start services.
        OAuthHelper.showOAuthDialog(new WeakReference<>(this), oAuthRegistrationEvent.datasourceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Integer>() {
                    @Override
                    public void onSuccess(Integer statusCode) {
                        // A cancelled dialog (OAUTH_CANCELLED) removes the pending submission task. Any
                        // status code restarts the offline submit service so queued submissions are retried.
                        if (statusCode == OAuthHelper.OAUTH_CANCELLED) {
                            SubmitUtils.removeFormSubmissionTask(TabBottomAppActivity.this,
                                    oAuthRegistrationEvent.submitTaskRecordId);
                        } else {
                            startOfflineSubmitService();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // On error, only a toast is shown; the submission task is neither removed
                        // nor retried.
                        String errorMsg = Utils.getLocalString(
                                "OAuthUnknownErrorMsg",
                                "Unknown error"
                        );

                        Toast.makeText(
                                TabBottomAppActivity.this,
                                errorMsg,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                });
    }

    @Override
    public void onTransactionCompleted() {
        // Called from renderApp and from the dispatcher after each transaction; the presenter gets
        // whether the current form is the first one of its tab.
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        ActionBarPresenter actionBarPresenter = appModule.getActionBarPresenter();
        FormManager formManager = SnappiiApplication.getFormManager();
        boolean firstFormForTab = formManager.isFirstFormForTab(formManager.getCurrentTab());
        navigationPresenter.applyNavigation(this, actionBarPresenter, firstFormForTab);
    }

    private void showIapSubscriptionsDialog(String callerControlId) {
        // The stored purchase info and the purchase config both go to the helper, which works out
        // the subscriptions the user does not own.
        PurchasesInfo purchasesInfo = SnappiiApplication.getInstance().getPurchasesInfo();
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return;
        }
        PurchaseConfig purchaseConfig = config.getPurchaseConfig();
        if (purchaseConfig == null) {
            return;
        }
        // The dialog receives only the "monthly" and "yearly" entries, either of which may be
        // absent from the map; without billing (refused or failed) both are.
        Map<String, SkuDetails> skuDetailsMap = purchaseHelper == null ? Collections.emptyMap()
                : purchaseHelper.subscriptionsNotOwnedUser(purchasesInfo, purchaseConfig);
        int accentColor = config.getAppTheme().getNavBarColor();
        Config.OwnerInfo ownerInfo = config.getOwnerInfo();
        String phone = ownerInfo != null ? ownerInfo.phone : null;
        String email = ownerInfo != null ? ownerInfo.email : null;
        IapSubscriptionsDialogFragment fragment = IapSubscriptionsDialogFragment.newInstance(
                phone,
                email,
                callerControlId,
                accentColor,
                skuDetailsMap.get("monthly"),
                skuDetailsMap.get("yearly"));
        fragment.show(getFragmentManager(), IapSubscriptionsDialogFragment.TAG);
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // Each early exit renders the app without billing, so a setup problem never leaves the
        // screen unrendered.
        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            Timber.e("Problem setting up in-app billing: %s", result);
            renderApp();
            return;
        }

        // Have we been disposed of in the meantime? If so, quit.
        if (purchaseHelper == null) {
            Timber.e("PurchaseHelper is null. IabResult: %s", result);
            renderApp();
            return;
        }

        // IAB is fully set up. Now, let's get an inventory of stuff we own.
        Timber.i("Purchases setup finished. %s", result);

        try {
            // Success continues in onQueryInventoryFinished, which renders the app; if another
            // async operation is running, the app is rendered here instead.
            purchaseHelper.updatePurchaseInfo(this);
        } catch (PurchaseHelper.IabAsyncInProgressException e) {
            Timber.e(e, "queryPurchasedAsync");

            renderApp();
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, PurchasesInfo info) {
        Timber.i("Query PurchaseInfo finished.");
        // A failed query keeps any earlier purchase info, but renderApp runs either way.
        updatePurchasesInfo(result, info);
        renderApp();
    }

    private void updatePurchasesInfo(IabResult result, PurchasesInfo purchasesInfo) {
        if (result.isFailure()) {
            Timber.e("Failed to query PurchaseInfo: %s", result);
            return;
        }
        Timber.i("Query PurchaseInfo was successful. PurchasesInfo: %s", purchasesInfo);
        SnappiiApplication.getInstance().setPurchasesInfo(purchasesInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.ChangeUnfinishedSubmissions ev) {
        // Only a FormFragment under the "mainFragment" tag is told that the unfinished submissions
        // changed.
        Fragment fragment = getFragmentManager().findFragmentByTag("mainFragment");
        if (fragment instanceof FormFragment) {
            ((FormFragment) fragment).notifyUnfinishedSubmissionsChanged();
        }
    }

    @Override
    public void onProgressStateChanged(boolean inProgress) {
    }

    /**
     * Holds the tab id that onSaveInstanceState writes into the bundle. The fixed serialVersionUID
     * keeps saved instances readable while the class keeps the same shape.
     */
    public static class State implements Serializable {
        private static final long serialVersionUID = 6118888163027278892L;
        String currentTab;
    }
}
