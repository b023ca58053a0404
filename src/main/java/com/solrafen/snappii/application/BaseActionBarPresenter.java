/*
 * Implements the action bar behavior shared by activities: showing the bar, setting its color,
 * title and up arrow, tinting the status bar, and deciding which menu items appear and what they
 * do. Each public call wraps the activity in a fresh wrapper, choosing the AppCompat support bar
 * for AppCompatActivity and the framework bar otherwise. Every wrapper method does nothing when
 * the bar is null. Menu configuration localizes titles and sets visibility from the config, the
 * current tab, the login state and the offline state. Click handling opens login or settings,
 * confirms logout, or toggles offline mode. Subclasses supply the menu resource and may extend
 * styling or per-item handling.
 */
package com.solrafen.snappii.application;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.SignUpControl;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.interfaces.LogoutListener;
import com.solrafen.snappii.navigation.FormManager;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.ui.view.DataPreloadManager;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public abstract class BaseActionBarPresenter implements ActionBarPresenter {

	/**
	 * Adapter over the framework action bar, for activities that are not AppCompatActivity.
	 */
	private static final class ActionBarWrapperImpl implements ActionBarWrapper {
		private final Activity activity;

		public ActionBarWrapperImpl(Activity activity) {
			this.activity = activity;
		}


		@Override
		public void setBackground(@Nullable Drawable background) {
			final ActionBar actionBar = getActionBar();
			if (actionBar == null) {
				return;
			}
			actionBar.setBackgroundDrawable(background);
		}

		@Override
		public void setTitle(@Nullable String title) {
			final ActionBar actionBar = getActionBar();
			if (actionBar == null) {
				return;
			}
			actionBar.setTitle(title);
		}

		@Override
		public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
			final ActionBar actionBar = getActionBar();
			if (actionBar == null) {
				return;
			}
			actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
		}

		@Override
		public void show() {
			final ActionBar actionBar = getActionBar();
			if (actionBar == null) {
				return;
			}
			actionBar.show();
		}

		/**
		 * The bar is looked up on each call rather than cached, so a bar set after the wrapper was
		 * built is still found.
		 */
		@Nullable
		private ActionBar getActionBar() {
			return activity.getActionBar();
		}

		@Override
		public void setTypeface(Typeface typeface) {

		}

	}

	/**
	 * The same adapter over getSupportActionBar, for AppCompatActivity, whose support bar is
	 * separate from the framework one.
	 */
	private static final class AppCompatActionBarWrapper implements ActionBarWrapper {

		private final AppCompatActivity activity;

		public AppCompatActionBarWrapper(AppCompatActivity activity) {
			this.activity = activity;
		}


		@Override
		public void setBackground(@Nullable Drawable background) {
			final androidx.appcompat.app.ActionBar actionBar = getActionBar();
			if (actionBar == null) {
				return;
			}
			actionBar.setBackgroundDrawable(background);
		}

		@Override
		public void setTitle(@Nullable String title) {
			final androidx.appcompat.app.ActionBar actionBar = getActionBar();
			if (actionBar == null) {
				return;
			}
			actionBar.setTitle(title);
		}

		@Override
		public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
			final androidx.appcompat.app.ActionBar actionBar = getActionBar();
			if (actionBar == null) {
				return;
			}
			actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
		}

		@Override
		public void show() {
			final androidx.appcompat.app.ActionBar actionBar = getActionBar();
			if (actionBar == null) {
				return;
			}
			actionBar.show();
		}

		@Nullable
		private androidx.appcompat.app.ActionBar getActionBar() {
			return activity.getSupportActionBar();
		}

		@Override
		public void setTypeface(Typeface typeface) {

		}
	}

	/**
	 * AppCompatActivity is tested first because it is also an Activity; a new, stateless wrapper
	 * is made on every call.
	 */
	private ActionBarWrapper get(Activity activity) {
		if (activity instanceof AppCompatActivity) {
			return new AppCompatActionBarWrapper((AppCompatActivity) activity);
		}
		return new ActionBarWrapperImpl(activity);
	}

	/**
	 * portraitOrientation is passed straight through as the up-arrow setting, so the up arrow
	 * shows in portrait and is hidden otherwise.
	 */
	@Override
	public void applyNavigation(Activity activity, boolean portraitOrientation) {
		applyNavigationInternal(get(activity), portraitOrientation);
	}

	private void applyNavigationInternal(
			ActionBarWrapper actionBar,
			boolean showHomeAsUp) {
		actionBar.show();
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	@Override
	public final void applyStyle(
			Activity activity,
			AppTheme appTheme) {
		applyStyleInternal(activity, get(activity), appTheme);
	}

	/**
	 * Reached only through the final applyStyle; an override can add styling on top and call super
	 * to keep the bar color and the status bar tint.
	 */
	protected void applyStyleInternal(Activity activity, ActionBarWrapper actionBar, AppTheme appTheme) {
		actionBar.show();
		actionBar.setBackground(
				new ColorDrawable(appTheme.getNavBarColor()));
		actionBar.setTypeface(StylingUtils.getAppTypeFace());
		// Window.setStatusBarColor exists only from API 21, so older devices keep their default
		// status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().setStatusBarColor(getStatusBarColor(appTheme));
		}
	}

	// Status bar uses the nav bar color darkened to 75%.
	private int getStatusBarColor(AppTheme appTheme) {
		// For example, a nav bar color of rgb(200, 100, 40) becomes rgb(150, 75, 30). The int
		// casts truncate, so 255 gives 191, and Color.rgb makes the result fully opaque whatever
		// the original alpha.
		int color = appTheme.getNavBarColor();
		return Color.rgb(
				(int) (Color.red(color) * 0.75),
				(int) (Color.green(color) * 0.75),
				(int) (Color.blue(color) * 0.75)
		);
	}

	@Override
	public final void setTitle(Activity activity, String title) {
		get(activity).setTitle(title);
	}

	@Override
	public final void configureMenu(Activity activity,
									Menu menu,
									SnappiiAppModule module,
									Config config,
									FormManager formManager,
									int position) {

		// Each item is localized first and then given its visibility. Both protected steps return
		// whether they handled the item; that result is ignored here but lets overriding
		// subclasses tell what the base took care of.
		for (int menuIndex = 0; menuIndex < menu.size(); menuIndex++) {
			MenuItem item = menu.getItem(menuIndex);
			localizeItem(item);
			checkItemVisibility(item, module, config, formManager, position);
		}
	}

	/**
	 * Login and logout appear only at position 0, and only when all of these hold: the config
	 * enables the first-tab login button, the current tab's first form is showing, the navigation
	 * type is 0, and the current tab's control is neither a sign-up nor a login control. Login
	 * shows when logged out, logout when logged in. With a null config every config-based
	 * condition is false, so login, logout and settings are hidden, while the offline item follows
	 * the preload manager alone.
	 */
	protected boolean checkItemVisibility(MenuItem menuItem, SnappiiAppModule module, Config config, FormManager formManager, int position) {
		boolean processed = true;
		final boolean isFirstTab = position == 0;
		final String currentTab = formManager.getCurrentTab();
		boolean isFirstTabForm = SnappiiApplication.getFormManager().isFirstFormForTab(currentTab);
		boolean showLoginButtonOnFirstTab = config != null && config.isShowLoginButtonOnFirstTab();
		final boolean disableLoginButtonForSignUpAndLogin = config != null &&
				(config.getControlById(currentTab) instanceof SignUpControl ||
						config.getControlById(currentTab) instanceof LoginControl);
		final boolean isTabNavigation = config != null && config.getNavigationSettings().getNavigationType() == 0;
		final boolean loginVisibility = isFirstTab
				&& !disableLoginButtonForSignUpAndLogin
				&& showLoginButtonOnFirstTab
				&& isFirstTabForm
				&& isTabNavigation;
		final UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
		// This identity check relies on getUserInfo returning the EMPTY_USER constant itself
		// whenever no user is stored.
		final boolean isLoggedIn = userInfo != UserLoginInfo.EMPTY_USER;
		final boolean showSettings = config != null && config.isShowSettingsButtonOnFirstTab();
		switch (menuItem.getItemId()) {
			case com.snappii.construction_photos_app.R.id.menu_login:
				menuItem.setVisible(loginVisibility && !isLoggedIn);
				break;
			case com.snappii.construction_photos_app.R.id.menu_logout:
				menuItem.setVisible(loginVisibility && isLoggedIn);
				break;
			case com.snappii.construction_photos_app.R.id.menu_settings:
				menuItem.setVisible(isFirstTab && showSettings && isTabNavigation);
				break;
			case com.snappii.construction_photos_app.R.id.menu_offline:
				menuItem.setVisible(DataPreloadManager.getInstance().isOffline());
				break;
			default:
				processed = false;
				break;
		}
		return processed;
	}

	/**
	 * Looks up each title by key through Utils.getLocalString, passing an English default. Returns
	 * false for unhandled ids, including menu_offline, whose title is left unchanged.
	 */
	protected boolean localizeItem(MenuItem menuItem) {
		boolean processed = true;
		switch (menuItem.getItemId()) {
			case com.snappii.construction_photos_app.R.id.menu_login:
				menuItem.setTitle(Utils.getLocalString("loginButton", "Login"));
				break;
			case com.snappii.construction_photos_app.R.id.menu_logout:
				menuItem.setTitle(Utils.getLocalString("logoutButton", "Logout"));
				break;
			case com.snappii.construction_photos_app.R.id.menu_settings:
				menuItem.setTitle(Utils.getLocalString("settingsButton", "Settings"));
				break;
			default:
				processed = false;
				break;
		}
		return processed;
	}

	@Override
	public boolean processMenuItemClick(Activity activity, MenuItem item) {
		switch (item.getItemId()) {
			case com.snappii.construction_photos_app.R.id.menu_login:
				// Requires a loaded config, since getDefaultLoginFormId is called on it directly.
				// A non-blank default login form id opens that form through the form manager;
				// otherwise a LoginFragment dialog is shown, and it refreshes the app after a
				// login.
				Config config = SnappiiApplication.getConfig();
				if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
					SFormValue sFormValue = new SFormValue(config.getDefaultLoginFormId());
					SnappiiApplication.getFormManager().pushForm(sFormValue);
				} else {
					FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
					LoginFragment fragment = new LoginFragment();
					fragment.setLoginListener(new LoginListener() {
						@Override
						public void onLogin(UserLoginInfo info) {
							refreshApp();
						}
					});
					fragment.show(ft, "user_info_fragment");
				}
				return true;
			case com.snappii.construction_photos_app.R.id.menu_logout:
				// refreshApp runs from the listener's onLogout callback rather than immediately.
				LoginUtils.logoutConfirmation(activity, new LogoutListener() {
					@Override
					public void onLogout() {
						refreshApp();
					}
				});
				return true;
			case com.snappii.construction_photos_app.R.id.menu_settings:
				// A failure to start the settings screen is logged and swallowed, and the click
				// still counts as handled.
				try {
					activity.startActivity(new Intent(activity, SettingsActivity.class));
				} catch (Exception e) {
					Timber.e(e, "Open settings dialog error");
				}
				return true;
			case com.snappii.construction_photos_app.R.id.menu_offline:
				DataPreloadManager.getInstance().changeOfflineState();
				return true;
			// Unhandled ids return false so that other handlers can process them.
			default:
				return false;
		}
	}

	/**
	 * Posted as a sticky event, so a subscriber that registers after the post still receives the
	 * refresh request.
	 */
	protected void refreshApp() {
		EventBus.getDefault()
				.postSticky(new BusMessages.RefreshApplication());
	}

	@Override
	public void setDisplayHomeAsUpEnabled(Activity activity, boolean showHomeAsUp) {
		get(activity).setDisplayHomeAsUpEnabled(showHomeAsUp);
	}
}
