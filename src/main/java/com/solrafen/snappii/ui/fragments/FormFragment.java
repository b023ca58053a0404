/*
 * Hosts a FormView in an Android fragment and connects it to the action bar title, the options
 * menu, the login flow, activity results and ads. onCreateView builds a new form state or restores
 * one through FormFragmentHelper, and onSaveInstanceState stores the view's state under the same
 * "mainSaveState" key that restoration reads. The menu is rebuilt on every prepare pass. Custom
 * items added through the AppMenuProvider methods go into group 1000, with an id-to-action map,
 * and standard save, clear, submit and reset items go into group 100 according to the control
 * type. onOptionsItemSelected dispatches by those groups and ids. formView is set in onCreateView
 * and cleared in onDestroyView, so methods that use it without a null check must run while the
 * view exists.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.ads.SAds;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.ui.view.form.FormViewLayout;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import leakcanary.AppWatcher;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class FormFragment extends Fragment implements LoginListener, AppMenuProvider, FormView.NeedLoginListener, FormView.OnChangeTitleListener {
    /**
     * Set in onCreateView and set back to null in onDestroyView; it stays null when no config was
     * loaded and onCreateView returned no view.
     */
    private FormView formView = null;
    /**
     * Holds the items supplied through the AppMenuProvider callbacks across menu rebuilds; they
     * become real menu entries only in fillCustomMenuItems.
     */
    private List<CustomMenuItem> customMenuItems = new ArrayList<>();

    /**
     * Maps each generated custom menu item id to its action; it is cleared and refilled on each
     * prepare pass, so an id never points at an action from an earlier menu.
     */
    private HashMap<Integer, Runnable> customMenuItemsActions = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        // Without this the framework would not call onCreateOptionsMenu, onPrepareOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        Timber.d("onCreateView");
        Config config = SnappiiApplication.getConfig();
        // Without a config the fragment shows no view, and formView stays null for the later
        // lifecycle calls.
        if (config == null) {
            Timber.d("Config is null");
            return null;
        }
        View view = inflater.inflate(R.layout.base_fragment, container, false);
        formView = view.findViewById(R.id.form_view);
        // The fragment registers itself for login, title and menu callbacks; onDestroyView removes
        // these so the view keeps no reference to the fragment afterwards.
        formView.setNeedLoginListener(this);
        formView.setChangeTitleListener(this);
        formView.setAppMenuProvider(this);

        final Bundle args = getArguments();
        FormFragmentHelper helper = new FormFragmentHelper(args);
        // savedState is non-null when the system recreates the fragment, and the FormView.State
        // stored by onSaveInstanceState is then handed to the helper instead of starting a fresh
        // form.
        if (savedState != null) {
            //restoring saved form state
            final Serializable serializable = savedState.getSerializable("mainSaveState");
            helper.restoreState(formView, config, serializable);
        } else {
            helper.initNewState(formView, config);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Timber.d("onViewCreated");
        final Bundle args = getArguments();
        // "action_to" holds the navigation action that opened this form; only the five kinds
        // listed below lead to showAd, so other ways of reaching the form show no ad.
        final NavigationAction action = (NavigationAction) args.get("action_to");

        if ((action == NavigationAction.DEFAULT
                || action == NavigationAction.CHANGE_TAB
                || action == NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT
                || action == NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW
                || action == NavigationAction.NAVIGATION_BUTTON_CLICK
        )) {
            // The inflated root is cast to FormViewLayout because showAd places the banner into
            // it.
            showAd((FormViewLayout) view);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Timber.d("onCreateOptionsMenu");

        Config config = SnappiiApplication.getConfig();
        if (config == null) return;

        // A form with an empty title falls back to the app name, and the title goes through the
        // action bar presenter.
        String title = formView.getTitle();
        if (StringUtils.isEmpty(title)) {
            title = config.getAppName();
        }
        SnappiiApplication.getInstance().getAppModule().getActionBarPresenter().setTitle(getActivity(), title);
    }

    @Override
    public void onResume() {
        Timber.d("onResume");
        // Results that finished while this fragment was in the background are delivered before the
        // form view resumes.
        sendActivityResults();

        formView.onResume();
        SAds.resume();

        super.onResume();
    }

    public void sendActivityResults() {
        formView.sendActivityResults(getActivityResults());
    }

    private Collection<SBundle> getActivityResults() {
        Map<Integer, SBundle> results = ActivityResultBus.getInstance().getFinishedResults();
        // The finished results are cleared right after they are read, so a later resume does not
        // hand the same results to the form again.
        ActivityResultBus.getInstance().clearFinishedResults();
        return results.values();
    }

    @Override
    public void onStop() {
        Timber.i("onStop");

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Timber.d("onDestroyView");
        // formView is null here when onCreateView returned early for a missing config.
        if (formView != null) {
            formView.setNeedLoginListener(null);
            formView.setChangeTitleListener(null);
            formView.setAppMenuProvider(null);

            formView.onDestroyView();
        }
        // Together with SAds.pause and SAds.resume, this ties the ad lifecycle to the fragment's
        // view.
        SAds.destroy();
        formView = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Timber.i("onDestroy");
        super.onDestroy();
        // LeakCanary's object watcher reports the destroyed fragment if it stays reachable after
        // garbage collection.
        AppWatcher.INSTANCE.getObjectWatcher().watch(this);
    }

    @Override
    public void onPause() {
        Timber.d("onPause");
        formView.onPause();
        SAds.pause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Timber.d("onSaveInstanceState");
        // When no view exists nothing is stored, and a later recreation passes a null state to
        // restoreState.
        if (formView != null) {
            outState.putSerializable("mainSaveState", getFormState());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows no ad when offline, when no config is loaded or when ad removal was purchased. An
     * interstitial appears once the application's counter reaches the random bound, and the
     * counter is then reset: with bound 3, a count of 2 shows nothing and a count of 3 shows the
     * ad and sets it to 0. A missing setting or a bound of 0 turns interstitials off.
     */
    private void showAd(FormViewLayout v) {
        if (!Utils.isConnected()) {
            return;
        }
        SnappiiApplication application = SnappiiApplication.getInstance();
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return;
        }
        if (PurchaseHelper.isAdRemovePurchased()) {
            return;
        }

        InterstitialAdSettings interSettings = config.getInterstitialAdSettings();
        if (interSettings != null && interSettings.getRandomBound() > 0) {
            int adBoundsCount = application.getAdBoundsCount();
            if (adBoundsCount >= interSettings.getRandomBound()) {
                SAds.showInterstitial(getActivity(), interSettings.getAdUnitId());
                Timber.d("Ad show: " + adBoundsCount + " : " + formView.getControl().toString());
                application.setAdBoundsCount(0);
            }
        }

        // The banner is decided by the form control's own settings, separately from the
        // interstitial; any position other than "bottom" keeps the layout's default placement.
        final AdSettings formAdSettings = formView.getControl().getAdSettings();
        if (formAdSettings != null && formAdSettings.isShowFixedBannerAd()) {
            String position = formAdSettings.getFixedPosition();
            if ("bottom".equals(position)) {
                // 1 places the banner below the form
                v.setAdditionalViewPosition(1);
            }
            SAds.showBanner(v, formAdSettings.getAdUnitId());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // A null result means no branch handled the item, so it goes to super; a group-100 item
        // with an unknown id also ends up there.
        Boolean result = null;
        if (menuItem.getItemId() == android.R.id.home) {
            // The home arrow goes through goBack and is reported as handled even when goBack did
            // nothing.
            goBack();
            result = true;
        } else if (menuItem.getGroupId() == 1000) {
            // custom menu items group
            Runnable action = customMenuItemsActions.get(menuItem.getItemId());
            // An id with no mapped action is still reported as handled.
            if (action != null) {
                action.run();
            }
            result = true;
        } else if (menuItem.getGroupId() == 100) {
            // standard form menu group: 101 submit, 102 clear, 103 save, 104 reset
            switch (menuItem.getItemId()) {
                case 103:
                    formView.formSave();
                    result = true;
                    break;
                case 102:
                    // Clear and reset also call resetSavedData after changing the fields; save and
                    // submit do not.
                    formView.formClear(true);
                    formView.resetSavedData();
                    result = true;
                    break;
                case 104:
                    formView.reset(true);
                    formView.resetSavedData();
                    result = true;
                    break;
                case 101:
                    formView.formSubmit();
                    result = true;
                    break;
            }
        }
        if (result == null) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            return result;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both groups are removed and added again on every prepare pass, so repeated
        // invalidateOptionsMenu calls never duplicate items.
        fillCustomMenuItems(menu);
        fillStandardMenuItems(menu, formView.getControl());
    }

    private void fillCustomMenuItems(Menu menu) {
        customMenuItemsActions.clear();
        // Ids come from a sequence seeded with 1001 and are taken in menu order.
        Utils.Sequence id = new Utils.Sequence(1001);
        menu.removeGroup(1000);
        for (CustomMenuItem mi : customMenuItems) {
            // An item with an empty submenu becomes a plain option. Otherwise a holder takes one
            // id without an action, and each child gets its own id and action. For a plain item A
            // followed by B with children B1 and B2, the four take the next four sequence values
            // in that order, and only A, B1 and B2 get map entries.
            if (mi.subMenu.isEmpty()) {
                int menuItemId = id.next();
                createMenuOption(menu, 1000, menuItemId, mi.title, mi.icon);
                customMenuItemsActions.put(menuItemId, mi.action);
            } else {
                MenuItem parentMenu = createMenuSubMenuHolder(menu, 1000, id.next(), mi.title, mi.icon);
                for (CustomMenuItem miSub : mi.subMenu) {
                    int subMenuItemId = id.next();
                    createMenuOption(parentMenu.getSubMenu(), 1000, subMenuItemId, miSub.title, miSub.icon);
                    customMenuItemsActions.put(subMenuItemId, miSub.action);
                }
            }

        }
    }

    /**
     * Every branch assigns all four final flags, so the compiler checks that no control type
     * leaves one undecided.
     */
    private void fillStandardMenuItems(Menu menu, Control control) {
        menu.removeGroup(100);

        final boolean showSave;
        final boolean showSubmit;
        final boolean showClear;
        final boolean showReset;
        String submitButtonLabel = null;

        if (PdfFormControl.isPdfFormControl(control)) {
            PdfFormControl pdfFormControl = PdfFormControl.getPdfControl(control);

            NavigationAction action = (NavigationAction) getArguments().get("action_to");
            // A PDF opened for editing an uploaded document offers Save instead of Submit; any
            // other PDF opening offers Submit, using the form's own label when it is not blank.
            if (action == NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT) {
                showSubmit = false;
                showSave = true;
            } else {
                showSubmit = true;
                showSave = false;
                if (StringUtils.isNotBlank(pdfFormControl.getSubmitButtonLabel())) {
                    submitButtonLabel = pdfFormControl.getSubmitButtonLabel();
                }
            }
            showClear = pdfFormControl.isShowClearButton();
            showReset = pdfFormControl.isShowResetButton();
        } else if (control instanceof UniversalForm) {
            UniversalForm universalForm = (UniversalForm) control;
            // Calculator forms offer Clear and nothing else.
            if (universalForm.isCalculator()) {
                showSubmit = false;
                showClear = true;
                showReset = false;
                showSave = false;
            } else {
                showClear = universalForm.isShowClearButton();
                // Submit or Save appears only when the button is enabled and is either shown on
                // every page or the user is on the last page. The button type picks which one
                // appears, and a type matching neither shows neither.
                if (universalForm.isShowSubmitButton() && (universalForm.isSubmitButtonOnEachPage() || isOnLastPage())) {
                    // submit button type: 16 submits, 32 saves
                    showSubmit = (universalForm.getSubmitButtonType() == UniversalForm.SUBMIT_BUTTON);
                    showSave = (universalForm.getSubmitButtonType() == UniversalForm.SAVE_BUTTON);
                    if (StringUtils.isNotBlank(universalForm.getSubmitButtonLabel())) {
                        submitButtonLabel = universalForm.getSubmitButtonLabel();
                    }
                } else {
                    showSubmit = false;
                    showSave = false;
                }
                showReset = universalForm.isShowResetButton();
            }
        } else if (control instanceof AbstractTableInput) {
            AbstractTableInput tableInput = (AbstractTableInput) control;
            showSubmit = false;
            showClear = tableInput.isShowClearButton();
            showReset = tableInput.isShowResetButton();
            showSave = true;
        } else if (TableSelectionControl.isTableSelectionControl(control)) {
            showSubmit = false;
            showClear = false;
            showReset = false;
            showSave = true;
        } else if (control instanceof AbstractListInput) {
            showSubmit = false;
            showClear = true;
            showReset = false;
            showSave = true;
        } else {
            showSubmit = false;
            showClear = false;
            showReset = false;
            showSave = false;
        }

        // Items are added in the order Save, Clear, Submit, Reset, all with order 0.
        if (showSave) {
            createMenuOption(menu, 100, 103, Utils.getLocalString("saveButton", "Save"), null);
        }
        if (showClear) {
            createMenuOption(menu, 100, 102, Utils.getLocalString("clearButton", "Clear"), null);
        }
        if (showSubmit) {
            // Without a custom label, Submit uses the localized default.
            if (submitButtonLabel == null) {
                submitButtonLabel = Utils.getLocalString("submitButton", "Submit");
            }
            createMenuOption(menu, 100, 101, submitButtonLabel, null);
        }
        if (showReset) {
            createMenuOption(menu, 100, 104, Utils.getLocalString("resetButton", "Reset"), null);
        }
    }

    private MenuItem createMenuSubMenuHolder(Menu menu, int groupId, int menuItemId, String title, Drawable icon) {
        // The holder takes the group and the id given, so removeGroup takes it away again and each
        // holder gets its own children.
        MenuItem mi = menu.addSubMenu(groupId, menuItemId, Menu.NONE, title).getItem();

        if (StringUtils.isNotBlank(title)) {
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            mi.setTitle(title);
        } else {
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (icon != null) {
            mi.setIcon(icon);
        }
        return mi;
    }

    /**
     * Non-blank titles show as text on the action bar; blank ones show as an action alone and
     * depend on the icon being set.
     */
    private MenuItem createMenuOption(Menu menu, int groupId, int menuItemId, String title, Drawable icon) {
        MenuItem mi = menu.add(groupId, menuItemId, 0, title);

        if (StringUtils.isNotBlank(title)) {
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            mi.setTitle(title);
        } else {
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (icon != null) {
            mi.setIcon(icon);
        }
        return mi;
    }

    /**
     * Pages are indexed from zero, so with 3 pages the current page 2 is the last. A form whose
     * page list is null always counts as being on its last page.
     */
    private boolean isOnLastPage() {
        List<SnappiiPage> pages = formView.getControl().getPages();
        int currentPage = formView.getCurrentPage();

        return pages == null || currentPage == pages.size() - 1;
    }

    public FormView.State getFormState() {
        return formView.getState();
    }

    @Override
    public void needLogin() {
        // The form data is stored and the control is marked as waiting before login starts. The
        // default login dialog is shown, or the configured login form is pushed on the form
        // manager, and onLogin later decides whether to submit.
        formView.storeFormDataToDatabase();
        LoginUtils.waitForLogin(formView.getControl().getControlId());
        Config config = SnappiiApplication.getConfig();
        // if login form id is not set -> use default login dialog
        if (StringUtils.isBlank(config.getDefaultLoginFormId())) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            LoginFragment dialog = new LoginFragment();
            dialog.setLoginListener(this);
            dialog.show(ft, "dialog");
        } else {
            SFormValue formValue = new SFormValue(config.getDefaultLoginFormId());
            SnappiiApplication.getFormManager().pushForm(formValue);
        }
    }

    @Override
    public void onChangeTitle(boolean needInvalidateMenu, String newTitle) {
        Activity activity = getActivity();
        if (activity == null) return;
        SnappiiApplication.getInstance().getAppModule().getActionBarPresenter().setTitle(activity, newTitle);
        if (needInvalidateMenu) {
            // Invalidating the menu reruns onPrepareOptionsMenu, so the standard items follow any
            // change of page or form.
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onLogin(UserLoginInfo userLoginInfo) {
        // A login that reloads the app finishes this screen: the form submits as the reload opens it.
        if (!getActivity().isFinishing() && LoginUtils.endLoginWait(formView.getControl().getControlId())) {
            formView.formSubmit();
        }
    }

    /**
     * The form view gets the back press first. Otherwise, when the current tab holds more than one
     * form, the form is saved and left. With a single form, goBack returns false so the caller can
     * handle the press.
     */
    public boolean goBack() {
        boolean result = false;
        if (formView != null && formView.onBackButtonPressed()) return true;
        int currentTabSize = SnappiiApplication.getFormManager().getCurrentTabSize();
        if (currentTabSize > 1) {
            formView.saveAndBack(false);
            result = true;
        }
        return result;
    }

    @Override
    public void addCustomMenuItem(CustomMenuItem customMenuItem) {
        customMenuItems.add(customMenuItem);
        // Invalidating the menu makes onPrepareOptionsMenu turn the stored items into menu
        // entries; this needs an attached activity.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void addCustomMenuItems(List<CustomMenuItem> customMenuItems) {
        this.customMenuItems.addAll(customMenuItems);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void clearAllCustomMenuItems() {
        // Nothing is invalidated when there is nothing to remove.
        if (!customMenuItems.isEmpty()) {
            customMenuItems.clear();
            getActivity().invalidateOptionsMenu();
        }
    }

    public void saveFormData(final Executor submitExecutor) {
        formView.saveFormData(submitExecutor, true);
    }

    public void notifyUnfinishedSubmissionsChanged() {
        // These notifications can arrive while no view exists, so they are dropped when formView
        // is null.
        if (formView != null)
            formView.notifyUnfinishedSubmissionsChanged();
    }

    public void notifySubmitSuccessfullyFinished(String formId) {
        if (formView != null)
            formView.notifySubmitSuccessfullyFinished(formId);
    }
}
