/*
 * Holds the process-wide application singleton, which other code reaches through static getters
 * for the form manager, config, theme and context. onCreate sets the static instance first. It
 * then starts logging, Glide's view tag, the storage providers, ads, the AWS caching configuration
 * and the leak watcher, in that order. Config, user info, location and the processor URL all go
 * through an app module that is set later from outside; until setAppModule is called, these
 * getters fall back to null, an empty user or a default URL provider. Memory callbacks trim Glide,
 * clear the data source, formula and font caches, and record whether the app went to the
 * background.
 */
package com.solrafen.snappii;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.logger.Log;
import com.solrafen.snappii.ads.SAds;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.location.LocationStrategy;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.logger.Analytics;
import com.solrafen.snappii.logger.CrashlyticsReportingTree;
import com.solrafen.snappii.logger.FirebaseKitEventLogger;
import com.solrafen.snappii.navigation.FormManager;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.storage.ExternalStorageProvider;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.storage.StorageConfiguration;

import leakcanary.AppWatcher;

import timber.log.Timber;

public class SnappiiApplication extends Application {


	/**
	 * Set by onTrimMemory when the UI is hidden or the app is on the background list; read and
	 * written through the static accessors at the bottom.
	 */
	private static boolean fromBackground = false;

	/**
	 * Device identifiers handed to SAds.init in onCreate.
	 */
	private static final String[] ADS_TEST_DEVICES = new String[]{
			"47516513320978CADB43E397C2F9478B",
			"78EE44CA42D66F1AB05C701D365CC94F"
	};

	/**
	 * Assigned as the first step of onCreate, and the static getters dereference it, so they work
	 * only once onCreate has begun.
	 */
	protected static SnappiiApplication instance;
	protected FormManager formManager;

	private SnappiiAppModule appModule;
	private PurchasesInfo purchasesInfo;

	public static SnappiiApplication getInstance()
	{
		return instance;
    }

	public static FormManager getFormManager()
	{
		return instance.formManager;
	}

	public static Context getContext()
	{
		return getInstance().getApplicationContext();
	}

	public static Config getConfig()
	{
		// Returns null until setAppModule has supplied a module, so callers such as getAppTheme
		// must handle a null config.
		return getInstance().getAppModule() != null? getInstance().getAppModule().getConfig() : null;
	}

	public static AppTheme getAppTheme()
	{
		Config config = getConfig();
		return config != null ? config.getAppTheme() : null;
	}

	public boolean isPreview()
	{
		return getResources().getBoolean(com.snappii.construction_photos_app.R.bool.isPreviewApp);
	}

	@Override
	public void onCreate() {
		// Set before super.onCreate and every other step, so code run during initialization can
		// already reach getInstance().
		instance = this;

		super.onCreate();
		// Loggers start first so that the Timber call below and every later init step are already
		// reported.
		initLoggers();
		Timber.i("onCreate");

		// Glide stores its request on views under this resource id instead of the plain view tag,
		// which leaves setTag free for other code.
		ViewTarget.setTagId(com.snappii.construction_photos_app.R.id.glide_tag);

		Context context = getApplicationContext();
		formManager = new FormManager();


		StorageConfiguration configuration = new StorageConfiguration.Builder(context).build();
		InternalStorageProvider.getInstance().init(configuration);
		ExternalStorageProvider.getInstance().init(configuration);
		// Sets ORMLite's logging level through the system property that library reads.
		System.setProperty("com.j256.ormlite.logger.level", Log.Level.INFO.name());

		SAds.init(ADS_TEST_DEVICES);


		AwsWrapper.loadCachingConfiguration(this);
		// The watcher that FormFragment uses; its own provider is not in the app's manifest.
		if (!AppWatcher.INSTANCE.isInstalled()) {
			AppWatcher.INSTANCE.manualInstall(this);
		}
	}

	private void initLoggers() {
		final CrashlyticsReportingTree tree = new CrashlyticsReportingTree();

		// Build identifiers are attached as Crashlytics custom keys so that each crash report
		// carries them.
		FirebaseCrashlytics.getInstance().setCustomKey("build_version", "cce49319e");
		FirebaseCrashlytics.getInstance().setCustomKey("build_date", "2021-04-23 16:04:39");
		FirebaseCrashlytics.getInstance().setCustomKey("code_version", 49);
		Analytics.addEventLogger(FirebaseKitEventLogger.create(FirebaseAnalytics.getInstance(this)));

		Timber.plant(tree);
	}

	/**
	 * Synchronized on the application instance; uses the module's provider when one is set,
	 * otherwise the shared default provider.
	 */
	public synchronized String getProcessorUrl()
	{
		if (appModule != null) {
			return appModule.getProcessorUrlProvider().getProcessorUrl();
		}
		return DefaultProcessorUrlProvider.getInstance().getProcessorUrl();
	}

	public UserLoginInfo getUserInfo() {
		UserLoginInfo userInfo = getAppModule() != null?
				getAppModule().getUserCredentialsProvider().getUserInfo() : null;
		// Never returns null: a missing module and a missing stored user both yield
		// UserLoginInfo.EMPTY_USER, which callers compare by identity to detect the logged-out
		// state.
		return userInfo == null? UserLoginInfo.EMPTY_USER : userInfo;
	}

	public void setUserInfo(UserLoginInfo userInfo) {
		// If no module has been set yet, the info is dropped without notice.
		if (getAppModule() != null) {
			getAppModule().getUserCredentialsProvider().storeUserInfo(userInfo);
		}
	}

	public Location getLocation() {
		return getLocationStrategy().getLocation();
	}

	/**
	 * Null until an app module is set; getLocation, getAddress and getDistanceUnits call through
	 * this result directly.
	 */
	@Nullable
	public LocationStrategy getLocationStrategy() {
		return getAppModule() != null? getAppModule().getLocationProvider().getStrategy() : null;
	}

	public Address getAddress() {
		return getLocationStrategy().getAddress();
	}

	private int adBoundsCount;

	public String getDistanceUnits() {
		return getLocationStrategy().getDistanceUnits();
	}

	public int getAdBoundsCount() {
		return adBoundsCount;
	}

	public void setAdBoundsCount(int adBoundsCount) {
		this.adBoundsCount = adBoundsCount;
	}


	public PurchasesInfo getPurchasesInfo() {
		return purchasesInfo;
	}

	public void setPurchasesInfo(PurchasesInfo purchasesInfo) {
		this.purchasesInfo = purchasesInfo;
	}

	public SnappiiAppModule getAppModule() {
		return appModule;
	}

	public void setAppModule(SnappiiAppModule appModule) {
		this.appModule = appModule;
	}

	/**
	 * Clears the in-memory data source and formula caches, plus the font cache when a module
	 * exists; onTrimMemory calls this at every level.
	 */
	private void clearMemoryCache() {
		DataSourceManager.getInstance().clearMemoryCache();
		FormulasEngine.clearCache();
		if (appModule != null) {
			appModule.getFontsProvider().clearMemoryCache();
		}
	}

	@Override
	public void onTrimMemory(int level) {
		Timber.i("onTrimMemory at level %s", level);
		// TRIM_MEMORY_UI_HIDDEN - no UI components of the app are user-visible.
		// TRIM_MEMORY_BACKGROUND - app's UI is no longer visible, and it moved to the background LRU list.
		setFromBackground(level == TRIM_MEMORY_UI_HIDDEN || level == TRIM_MEMORY_BACKGROUND);
		super.onTrimMemory(level);
		// Glide trims according to the level, whereas the app's own caches below are cleared
		// whatever the level.
		GlideApp.get(this).trimMemory(level);
		clearMemoryCache();
	}

	@Override
	public void onLowMemory()
	{
		Timber.i("onLowMemory");
		super.onLowMemory();

		// Only Glide's memory cache is cleared here; the app caches are left to onTrimMemory.
		GlideApp.get(this).clearMemory();
	}

	public static boolean isFromBackground()
	{
		return fromBackground;
	}

	/**
	 * onTrimMemory also writes this, setting it to false at any level other than UI hidden and
	 * background.
	 */
	public static void setFromBackground(boolean fromBackground)
	{
		SnappiiApplication.fromBackground = fromBackground;
	}
}
