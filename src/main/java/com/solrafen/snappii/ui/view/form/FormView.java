/*
 * Hosts one data-entry form described by a Control config: the form's SFormValue is loaded in the
 * background, pages of child SViews are built through a FormPageAdapter and an IViewPager, and
 * this view listens to every child and to the formula manager. The shared SFormValue is the single
 * source of values: formula callbacks, user edits, results from other screens and the clear and
 * reset paths write into it and then push the matching SValue to the attached view. Calls must
 * follow an order: initView before setValue, which runs loadData, then rebuildingContent, then
 * createPages, and the adapter finally calls back into onPageCreated. Work asked for before the
 * pages exist (activity results, restored state, resume, behaviour tasks, navigation) is queued in
 * afterPageCreatedTasks and run at the end of onPageCreated. The needRecalculate flag, exposed
 * through wantReceive, keeps programmatic view updates from being treated as input while pages are
 * built or values are pushed.
 */
package com.solrafen.snappii.ui.view.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.snappii.construction_photos_app.R;
import com.snappii.library.pdf.PdfOverlayBinder;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.location.LocationStrategy;
import com.solrafen.snappii.asynctask.FormFillingPercent;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AbstractItemsSetInput;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedList;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.ContainerControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.MultilineEntryInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.config.controls.PdfControl;
import com.solrafen.snappii.config.controls.PdfForm;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TableSelectionDataMapping;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.formulas.ControlValueFormulasManager;
import com.solrafen.snappii.formulas.ResultHandler;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.interfaces.ActivityLifecycleListener;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.OAuthHelper;
import com.solrafen.snappii.payments.PaymentService;
import com.solrafen.snappii.payments.util.CreditCardValidator;
import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.submit.SimpleSubmitterFactory;
import com.solrafen.snappii.submit.Submitter;
import com.solrafen.snappii.submit.SubmitterFactory;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.adapters.BaseFormPageAdapter;
import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.fragments.AppMenuProvider;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.ui.validation.FormValidator;
import com.solrafen.snappii.ui.validation.ValidationResult;
import com.solrafen.snappii.ui.view.BackButtonListener;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView;
import com.solrafen.snappii.ui.view.DataPreloadManager;
import com.solrafen.snappii.ui.view.FullScreenProgressDialog;
import com.solrafen.snappii.ui.view.IViewPager;
import com.solrafen.snappii.ui.view.MultiTab.MultiTabView;
import com.solrafen.snappii.ui.view.MultiplePageViewPager;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.RadioInputManager;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SCanBeCleared;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SMultiChoiceView;
import com.solrafen.snappii.ui.view.SOfflineButtonProgressView;
import com.solrafen.snappii.ui.view.SSearchable;
import com.solrafen.snappii.ui.view.SSelectContactView;
import com.solrafen.snappii.ui.view.STableInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.SinglePageViewPager;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.WantToAppMenu;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.advanced.list.view.SBaseListView;
import com.solrafen.snappii.ui.view.pdf.FormMode;
import com.solrafen.snappii.ui.view.pdf.SnappiiPdfFormView;
import com.solrafen.snappii.ui.view.pdf.SnappiiPdfFormViewKt;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.utils.LazyViewsProcessor;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.utils.filter.QueryUtils;
import com.solrafen.snappii.utils.view.TableUtils;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SCardInputValue;
import com.solrafen.snappii.values.SContainerValue;
import com.solrafen.snappii.values.SDataUploadValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SOfflineDataPreloadValue;
import com.solrafen.snappii.values.SPdfDocumentValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SRadioInputValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionButtonValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.STableValueBase;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;
import com.viewpagerindicator.UnderlinePageIndicator;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

/**
 * Implements the child-view listener interfaces so it can hand itself to every child, the formula
 * manager and the data-source managers. Because it is also an SView of SFormValue, a FormView can
 * sit on a page of another FormView, which is why clear, submit notification, activity results,
 * destroy and lifecycle calls recurse into child FormViews.
 */
public class FormView extends FrameLayout implements ViewPager.OnPageChangeListener,
        DataSourceInvalidateListener,
        ResultHandler.OnDefaultValueRecalculatedListener,
        ResultHandler.OnEnableRecalculatedListener,
        ResultHandler.OnItemListValueRecalculatedListener,
        ResultHandler.OnShowListRecalculatedListener,
        ResultHandler.OnShowRecalculatedListener,
        ResultHandler.OnValueRecalculatedListener,
        ActivityLifecycleListener,
        HasSerializableState,
        InvalidateListener,
        Refreshable,
        SViewListener,
        ViewLifecycleListener,
        BaseFormPageAdapter.Listener,
        UserInputListener,
        BackButtonListener,
        DataPreloadManager.OfflineStateChangeListener,
        SButtonListener,
        SView<SFormValue>,
        WaitActivityResult,
        SBaseListView.SearchListener {

    /**
     * Compared with 1 and 2 in formSave, prepareFormsToSave and createControlValues; set through
     * setType or restored by loadState, and passed to FormDatasourceItemAutoFiller.
     */
    private int type;
    /**
     * Starts as an empty string so getControlId().equals(...) in notifySubmitSuccessfullyFinished
     * works even before initView has run.
     */
    private String controlId = "";
    /**
     * The config this form renders; may be a container whose wrapped control is used for database
     * loading and save decisions.
     */
    private Control control;
    /**
     * Shared value tree for the whole form. Views receive the SValue matching their control id,
     * and edits are merged back with addControlValue; replaced wholesale by setValue.
     */
    private SFormValue formValue = null;
    /**
     * Loads, stores and resets the locally saved copy of this form's values; supplied by initView
     * and required before setValue.
     */
    private FormValueDatabaseInteractor formValueDatabaseInteractor;

    private SViewFactory sViewFactory;
    private boolean showFormFillingPercent = false;
    /**
     * Created on a background thread inside loadData, so it is null until the first load reaches
     * that stage; showRecalculated, formClear and reset rely on it.
     */
    private RadioInputManager radioInputManager;
    private TextView fillingPercentView;

    /**
     * Set by onUserInput and onFormResult, cleared after clear, reset and a handled submit;
     * prepareFormsToSave uses it to decide whether this form is offered for saving.
     */
    private boolean hasUserInput = false;
    /**
     * Returned by wantReceive. Kept false while pages are built or values are pushed into views,
     * and while it is false the filling percentage is not recalculated.
     */
    private boolean needRecalculate = false;
    /**
     * Parent to forward invalidations to; when null this form refreshes its own views instead.
     */
    private InvalidateListener invalidateListener;

    /**
     * Built in loadData from all controls of the config; it reports recalculated values, enabled
     * and visible state back through the six listener interfaces this class implements.
     */
    private ControlValueFormulasManager formulasManager;
    /**
     * Drained once, in insertion order, at the end of onPageCreated; each task is removed after it
     * runs.
     */
    private List<Runnable> afterPageCreatedTasks = new ArrayList<>();
    /**
     * Child views that implement ContainerDataObserver are registered here in onPageCreated and
     * told about value, enable and visibility changes.
     */
    private ContainerDataObservable dataObservable;

    /**
     * Scroll position restored from State; applied to the page numbered initPageNumber once it is
     * created and only when greater than zero.
     */
    private int initScrollY;
    /**
     * Snapshot taken by SaveInitialStateTask; reset(true) adds these values back so a
     * user-requested reset returns to this snapshot rather than to plain defaults.
     */
    private List<SValue> initialValues;
    private OnChangeTitleListener changeTitleListener = null;

    protected FormPageAdapter pagerAdapter;
    private IViewPager viewPager;
    private int initPageNumber;

    /**
     * Both come from the loadData pipeline and are reused by reset to rebuild values without
     * reloading them.
     */
    private DatasourceItem datasourceItemForAutoFill = null;
    private List<SValue> formLevelAutoFillValues = null;
    private FormBehaviourConfig behaviourConfig = new FormBehaviourConfig();
    /**
     * Ids of controls that a SelectButton selects or DSCalculatedField ids a CalculateButton
     * targets; refreshViews and formClear skip them unless the behaviour config asks for manual
     * controls to be refreshed.
     */
    private List<String> manualRefreshedControlIds = new ArrayList<>();
    private SubmitterFactory submitterFactory;

    private String parentControlId;
    private boolean isDestroyed = false;
    /**
     * Main-looper handler for posted UI work; setValue and destroy remove every pending callback,
     * so posted scroll, navigation or reset work is dropped when the form reloads or dies.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Submitter submitter = null;
    private SButtonActionFactory buttonListenerFactory = null;
    private UnderlinePageIndicator pageIndicator = null;
    private ProgressBar progressBar = null;
    /**
     * Holds the loadData pipeline and the location update; cleared on a new load and on destroy so
     * stale results do not reach this view.
     */
    private CompositeDisposable compositeDisposable;
    /**
     * Filled by the formula manager's cycle callback. When cyclicFormula is non-null, pages are
     * built without the initial recalculation and an alert names the formula.
     */
    private String cyclicFormula = null;
    private Control cyclicControl = null;
    /**
     * Ids of CalculatedFields marked recalculate-on-submit; empty or null means submit and save
     * skip the manual recalculation step.
     */
    private Set<String> recalculateOnSubmitControlIds;
    private NeedLoginListener needLoginListener;
    private AppMenuProvider appMenuProvider;
    /**
     * True between submission start and finish or error; while set, back presses are consumed, a
     * second submit returns early and data-source invalidations do not reset the form.
     */
    private boolean formSubmissionInProgress;
    /**
     * Cleared by setValue and set at the end of onPageCreated; guards every method that needs the
     * adapter's attached views.
     */
    private boolean pageCreated;

    public FormView(Context context) {
        super(context);
        init();
    }

    public FormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The indeterminate progress bar is added once here and kept across reloads, because
     * cleanContent skips ProgressBar children; loadData shows it and createPages or the error
     * consumer hides it.
     */
    private void init() {
        dataObservable = new ContainerDataObservable();
        compositeDisposable = new CompositeDisposable();
        submitterFactory = new SimpleSubmitterFactory();
        progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(progressBar, params);
    }

    /**
     * Must be called before setValue, since loadData reads control and the interactor. For a
     * PaymentControl the user's stored cards are fetched by user id and replace the control's card
     * list in place.
     */
    public void initView(Control control, FormValueDatabaseInteractor formValueDatabaseInteractor) {
        this.control = control;
        this.controlId = control.getControlId();
        this.formValueDatabaseInteractor = formValueDatabaseInteractor;
        this.buttonListenerFactory = new SButtonActionFactory()
                .setRequestor(NewSnappiiRequestor.getSharedInstance())
                .setParentView(this);
        if (control instanceof PaymentControl) {
            // The user's saved cards for the card fields; saveAndBack clears them again.
            List<DatasourceItem> cards = ((PaymentControl) control).getUserCards();
            cards.clear();
            cards.addAll(PaymentService.of(getContext()).getCards(SnappiiApplication.getInstance().getUserInfo().getID()));
        }
    }

    /**
     * For a container control the wrapped control is what the interactor reads. The returned flag
     * reports whether saved data was loaded, and rebuildingContent uses it to skip default-value
     * calculation.
     */
    public boolean loadFormDataFromDatabase(SFormValue formValue) {
        Control control = this.control.isControlContainer() ? this.control.getWrappedControl() : this.control;
        return formValueDatabaseInteractor.loadFormInputsFromDatabase(control, formValue);
    }

    /**
     * Applies a recalculated default only while the existing value is still a default; a null flag
     * counts as default and is marked true first. Example: once the user edits the field,
     * isDefault is false and later default recalculations are ignored.
     */
    @Override
    public void defaultValueRecalculated(String controlId, SValue value) {
        SValue existingValue = formValue.getValueByControlId(controlId);
        if (existingValue.isDefault() == null || existingValue.isDefault()) {
            existingValue.setDefault(true);
            valueRecalculated(controlId, value);
        }
    }

    /**
     * Observers hear about every non-null value, even when its view is not attached to a created
     * page.
     */
    @Override
    public void valueRecalculated(String controlId, SValue value) {
        Timber.d("value recalculated " + controlId + "   " + value);
        if (value == null) {
            return;
        }
        dataObservable.notifyValueChanged(value);
        SView view = getAttachedViewById(controlId);
        if (view == null) {
            return;
        }
        // Refreshable views, except DS calculated fields and multi-choice views, rebuild
        // themselves from the form value instead of taking the SValue, and nested FormViews are
        // reset.
        if (view instanceof Refreshable
                && !(view instanceof DSCalculatedFieldView)
                && !(view instanceof SMultiChoiceView)) {
            forceRefreshView(view);
            return;
        }
        // A multi-choice view given a non-default value re-applies its filter; a default value is
        // set directly.
        if (view instanceof SMultiChoiceView && (value == null || value.isDefault() == null || !value.isDefault())) {
            ((SMultiChoiceView)view).filterChanged();
        } else {
            view.setValue(value);
        }
    }

    /**
     * Linear scan of the adapter's attached views; returns null before pages are created or when
     * the control has no attached view.
     */
    private SView getAttachedViewById(String controlId) {
        if (pagerAdapter == null) {
            return null;
        }
        for (SView view : pagerAdapter.getAttachedViews()) {
            if (view.getControlId().equals(controlId)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Invisible table selections have no view to build their query, so before values are used
     * their where clause is formatted from the formula manager's current filter key. When that key
     * is not ready for the control, the clause is set to null; JSON formatting errors are logged
     * and the loop goes on.
     */
    private void updateInvisibleTableSelectionWhereClause() {
        for (Control control : getAllControls()) {
            if (!(control instanceof TableSelectionControl)) {
                continue;
            }
            TableSelectionControl tableControl = (TableSelectionControl) control;
            if (tableControl.getControlType() != ControlType.INVISIBLE) {
                continue;
            }

            SValue tableControlValue = formValue.getValueByControlId(control.getControlId());
            if (tableControlValue == null) {
                continue;
            }

            String filterKey = formulasManager.getKey();
            SelectDataQuery query = QueryUtils.createQueryForControl(tableControl, filterKey);
            try {
                STableSelectionValue selectionValue = (STableSelectionValue) tableControlValue;
                if (tableControl.getServerSearchOptions().isFilterReady(filterKey)) {
                    selectionValue.setWhereClause(query.formatWhereClauses().toString());
                } else {
                    selectionValue.setWhereClause(null);
                }
            } catch (JSONException jsonException) {
                Timber.e(jsonException);
            }
        }
    }
    /**
     * Value state is updated first so views created later pick it up in onPageCreated.
     */
    @Override
    public void enableRecalculated(String controlId, boolean isEnabled) {
        SValue existingValue = formValue.getValueByControlId(controlId);
        if (existingValue != null) {
            existingValue.setEnabled(isEnabled);
        }
        // Before pages exist there is no view to update, so the enabled flag is also copied onto
        // the value of the control's linked control, if any, and observers are not notified.
        if (!pageCreated) {
            Control control = SnappiiApplication.getConfig().getControlById(controlId);
            SValue linkedValue = getLinkedValue(control);
            if (linkedValue != null) {
                linkedValue.setEnabled(isEnabled);
            }
            return;
        }

        boolean processed = false;
        if (existingValue != null) {
            for (SView view : pagerAdapter.getAttachedViews()) {
                if (controlId.equals(view.getControlId())) {
                    processed = true;
                    // needRecalculate is turned off around setViewEnabled, so any listener events
                    // this triggers are ignored by wantReceive(). Its earlier state is restored
                    // afterwards.
                    boolean wasNeedRecalculate = needRecalculate;
                    setNeedRecalculate(false);
                    view.setViewEnabled(isEnabled);
                    setNeedRecalculate(wasNeedRecalculate);
                    break;
                }
            }
        }
        // Reached when the form has no value for this id or no attached view matched; the view is
        // still updated, without the listener suppression used above.
        if (!processed) {
            for (SView view : pagerAdapter.getAttachedViews()) {
                if (controlId.equals(view.getControlId())) {
                    view.setViewEnabled(isEnabled);
                    break;
                }
            }
        }
        // Observers are notified after the view so they see the new enabled state in the view as
        // well.
        dataObservable.notifyEnableChanged(controlId, isEnabled);
    }

    private void setNeedRecalculate(boolean needRecalculate) {
        this.needRecalculate = needRecalculate;
    }

    /**
     * Stores the flag on the value, re-evaluates the radio group the control belongs to, and after
     * pages exist updates the view, notifies observers and reflows the current page layout.
     */
    @Override
    public void showRecalculated(String controlId, boolean isShown) {
        SValue existingValue = formValue.getValueByControlId(controlId);
        if (existingValue != null) {
            existingValue.setVisible(isShown);
        }
        Config config = SnappiiApplication.getConfig();
        // No config means the control cannot be looked up, so the radio group, linked value and
        // view updates are all skipped.
        if (config == null) {
            return;
        }
        Control control = config.getControlById(controlId);
        if (control instanceof RadioInput) {
            radioInputManager.enableRadioGroup(((RadioInput) control).getGroupId(), formValue.getValues());
        }

        if (!pageCreated) {
            SValue linkedValue = getLinkedValue(control);
            if (linkedValue != null) {
                linkedValue.setVisible(isShown);
            }
            return;
        }

        for (SView view : pagerAdapter.getAttachedViews()) {
            if (controlId.equals(view.getControlId())) {
                view.setVisible(isShown);
                break;
            }
        }

        dataObservable.notifyVisibleChanged(controlId, isShown);

        refreshFormLayout();
    }

    /**
     * Returns the form's value for the control's linked control id, or null when the control is
     * null or has no linked id.
     */
    private SValue getLinkedValue(Control ctrl) {
        if (ctrl == null) {
            return null;
        }
        String linkedControlId = ctrl.getLinkedControlId();
        if (StringUtils.isNotBlank(linkedControlId)) {
            return formValue.getValueByControlId(linkedControlId);
        }
        return null;
    }

    /**
     * Toggles one page (tab) of a container value; after pages exist the matching MultiTabView is
     * told to show or hide that tab.
     */
    @Override
    public void showListRecalculated(String controlId, String listId, boolean isShown) {
        SValue existingValue = formValue.getValueByControlId(controlId);
        if (existingValue instanceof SContainerValue) {
            SContainerValue.Page pageValue = ((SContainerValue) existingValue).getPageById(listId);
            if (pageValue != null) {
                pageValue.setVisible(isShown);
            }
        }

        if (!pageCreated) {
            return;
        }

        SView view = null;
        for (SView attachedView : pagerAdapter.getAttachedViews()) {
            if (controlId.equals(attachedView.getControlId())) {
                view = attachedView;
                break;
            }
        }
        if (view instanceof MultiTabView) {
            MultiTabView multiTabView = (MultiTabView) view;
            multiTabView.visibilityOfTabChanged(listId, isShown);
        }
    }

    /**
     * Only file upload values take item-level formula results: the formula field name is mapped to
     * a file field id on the FileUploadInput, and the value's text is stored under it.
     */
    @Override
    public void itemListValueRecalculated(String controlId, String field, SValue value) {
        SValue existingValue = formValue.getValueByControlId(controlId);
        if (existingValue instanceof SDataUploadValue) {
            FileUploadInput controlField = (FileUploadInput)control.getControlByControlId(controlId);
            if (controlField != null) {
                String fileId = controlField.getFieldIdByFormulaField(field);
                ((SDataUploadValue)existingValue).setFormulasFields(fileId, value.getTextValue());
            }
        }
    }

    /**
     * Re-lays out the currently shown page only; a missing page view returns early and any
     * exception is logged rather than thrown.
     */
    private void refreshFormLayout() {
        int currentPage = viewPager.getCurrentPage();
        try {
            FormLayout formLayout = viewPager.getPageView(currentPage);
            if (formLayout == null) {
                return;
            }
            formLayout.refreshFormLayout();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Results that arrive before the pages are created are queued as an ActivityResultsTask and
     * applied in onPageCreated.
     */
    public void sendActivityResults(Collection<SBundle> data) {
        if (pageCreated) {
            applyActivityResults(data);
        } else {
            Runnable task = new ActivityResultsTask(data);
            afterPageCreatedTasks.add(task);
        }
    }

    /**
     * Refreshes every attached Refreshable view; views listed in manualRefreshedControlIds are
     * left alone unless the behaviour config sets needRefreshManualControls.
     */
    public void refreshViews() {
        if (pagerAdapter == null) {
            return;
        }
        for (SView view : pagerAdapter.getAttachedViews()) {
            if (view instanceof Refreshable &&
                    (behaviourConfig.needRefreshManualControls ||
                            !manualRefreshedControlIds.contains(view.getControlId()))) {
                refreshView(view);
            }
        }
    }

    /**
     * Forced refresh for an explicit id list: nested forms are reset and DS calculated fields
     * refreshed even if they are manual-refresh controls. A null or empty list does nothing.
     */
    public void refreshViews(List<String> controlIds) {
        if (controlIds == null || controlIds.isEmpty()) {
            return;
        }
        for (SView view : pagerAdapter.getAttachedViews()) {
            if (controlIds.contains(view.getControlId())) {
                forceRefreshView(view);
            }
        }
    }

    /**
     * Chooses the refresh action by view kind: nested forms reset without user request, DS
     * calculated fields call their own refresh, others go through refreshView.
     */
    private void forceRefreshView(SView view) {
        if (view instanceof FormView) {
            ((FormView) view).reset(false);
        } else if (view instanceof DSCalculatedFieldView) {
            ((DSCalculatedFieldView) view).refresh();
        } else {
            refreshView(view);
        }
    }

    /**
     * DS calculated fields are excluded here because they are refreshed only through
     * forceRefreshView; any view that reaches this without qualifying is logged as an error.
     */
    private void refreshView(SView view) {
        if (view instanceof Refreshable && !(view instanceof DSCalculatedFieldView)) {
            ((Refreshable) view).refresh();
        } else {
            Timber.e("View with Id = " + view.getControlId() + "want to be Refreshable");
        }
    }

    /**
     * Save path for the form's save action. After recalculate-on-submit and lazy view flushing,
     * the control kind picks the outcome: table inputs validate, save input history and close;
     * table selections close; forms whose type is not 1 and that are not advanced or list controls
     * close only when they are PDF form controls (after their saved data is reset); other controls
     * submit.
     */
    public void formSave() {
        recalculateOnSubmit(new Runnable() {
            @Override
            public void run() {
                updateValue(new Runnable() {
                    @Override
                    public void run() {
                        Control control = getControl();
                        if (control instanceof AbstractTableInput) {
                            ValidationResult validationResult = formValidate();
                            if (validationResult.getStatus() == ValidationResult.VALID) {
                                saveInputHistory();
                                saveAndBack(true);
                            } else {
                                showValidationError(validationResult);
                            }
                        } else if (TableSelectionControl.isTableSelectionControl(control)) {
                            saveAndBack(true);
                        } else if (getType() != 1
                                && !(getControl() instanceof AdvancedControl)
                                && !(getControl() instanceof AbstractListInput)) {
                            if (PdfFormControl.isPdfFormControl(control)) {
                                resetSavedData();
                                saveAndBack(true);
                            }
                        } else {
                            formSubmit();
                        }
                    }
                });
            }
        });

    }

    /**
     * Closes the form through the form manager. When the pages exist, lazy views are flushed first
     * and, with showSaveDialog, the save-data prompt may be shown (without it unsaved input is
     * stored unasked), so unsaved input can be stored before the pop.
     */
    public void saveAndBack(boolean showSaveDialog) {
        // Done before leaving so the keyboard does not stay up and server filter values entered
        // here are not carried into the next use of these controls.
        keyboardHide();
        clearFilters();
        Control control = getControl();
        if (control instanceof PaymentControl) {
            ((PaymentControl) control).clearUserCards();
        }
        Executor executor = new Executor() {
            @Override
            public void execute() {
                SnappiiApplication.getFormManager().popForm(formValue, showSaveDialog);
            }
        };
        // With pages built, lazy views are flushed and unsaved input may be stored before the pop;
        // without pages there is nothing to flush, so the form is popped at once.
        if (pageCreated) {
            updateValue(() -> saveFormData(executor, showSaveDialog));
        } else {
            executor.execute();
        }
    }

    /**
     * While a submission is running every back press is consumed; otherwise the first view on the
     * current page that handles the press consumes it, and false lets the caller close the form.
     */
    @Override
    public boolean onBackButtonPressed() {
        boolean dispatchedToChildren = formSubmissionInProgress || dispatchBackEventToChildren();
        if (dispatchedToChildren) {
            return true;
        }

        return false;
    }

    /**
     * Only views on the currently shown page are asked, in page order; returns false before the
     * adapter or pager exist.
     */
    private boolean dispatchBackEventToChildren() {
        if (pagerAdapter != null && viewPager != null) {
            int currentPageNum = viewPager.getCurrentPage();
            List<SView> views = pagerAdapter.getViewsOnPage(currentPageNum);
            for (SView view : views) {
                if (view instanceof BackButtonListener) {
                    boolean dispatched = ((BackButtonListener) view).onBackButtonPressed();
                    if (dispatched) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clears filter values stored on the controls' config objects, including those nested in
     * containers.
     */
    private void clearFilters() {
        for (Control control : getAllControls()) {
            if (control instanceof ServerFilteredControl) {
                ((ServerFilteredControl) control).clearFilterValues();
            }
        }
    }

    /**
     * Clears the views of server-filtered controls that are attached and support clearing;
     * controls without an attached view are skipped.
     */
    private void clearServerFilteredControls() {
        List<ServerFilteredControl> controls = FluentIterable.from(getAllControls())
                .filter(ServerFilteredControl.class)
                .toList();
        for (ServerFilteredControl item : controls) {
            SView view = findViewByControlId(((Control) item).getControlId());
            if (view != null && view instanceof SCanBeCleared) {
                SCanBeCleared clearableView = (SCanBeCleared) view;
                clearableView.clear();
            }
        }
    }

    /**
     * An empty list means nothing qualifies for saving, so the executor runs without any dialog.
     * Otherwise the user is asked, or with showSaveDialog false every listed form is stored before
     * the executor runs.
     */
    public void saveFormData(final Executor executor, boolean showSaveDialog) {
        final List<FormView> formViews = prepareFormsToSave();
        if (formViews.isEmpty()) {
            executor.execute();
            return;
        }

        if (showSaveDialog) {
            showSaveDialog(executor, formViews);
        } else {
            saveAllFormDataToLocalDatabase(formViews);
            executor.execute();
        }
    }

    /**
     * Builds the list of forms whose values should be stored. This form is put first when it has
     * user input, its (unwrapped) control is a UniversalForm and either its type is not 2 or it is
     * a PDF form control; an attached PdfViewer also qualifies it when this form has input, and
     * the viewer's value is merged into the form value. Nested forms are appended when they have
     * input and their control is a UniversalForm with at least one action.
     */
    private List<FormView> prepareFormsToSave() {
        boolean thisFormUsesLocalDatabaseStorage = false;
        Control control = null;
        if (this.control.isControlContainer()) {
            control = this.control.getWrappedControl();
        } else {
            control = this.control;
        }
        if (hasUserInput() && control instanceof UniversalForm && (getType() != 2 || control instanceof PdfFormControl)) {
            thisFormUsesLocalDatabaseStorage = true;
        }

        List<FormView> formsToSave = new ArrayList<>();
        for (SView attachedView : pagerAdapter.getAttachedViews()) {
            if (attachedView instanceof PdfViewer) {
                PdfViewer pdfViewer = (PdfViewer) attachedView;
                SPdfFormValue formValue = pdfViewer.getValue();
                if (hasUserInput()) {
                    thisFormUsesLocalDatabaseStorage = true;
                }
                this.formValue.addControlValue(formValue);
            }
            if (attachedView instanceof FormView) {
                FormView formView = (FormView) attachedView;
                if (!formView.hasUserInput()) {
                    continue;
                }
                String controlId = attachedView.getControlId();
                Control childControl = SnappiiApplication.getConfig().getControlById(controlId);
                if (childControl instanceof UniversalForm && !((UniversalForm) childControl).getActions().isEmpty()) {
                    formsToSave.add(formView);
                }
            }
        }
        if (thisFormUsesLocalDatabaseStorage) {
            formsToSave.add(0, this);
        }
        return formsToSave;
    }

    /**
     * No closes without saving, Yes stores every listed form then closes, Cancel only dismisses
     * and the form stays open because the executor is not run. The dialog cannot be dismissed by
     * tapping outside.
     */
    private void showSaveDialog(final Executor executor, final List<FormView> formsToSave) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(Utils.getLocalString("saveDataInForm", "Do you want to save data in form fields?"))
                .setCancelable(false)
                .setNegativeButton(Utils.getLocalString("noButton", "No"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                                executor.execute();
                            }
                        })
                .setPositiveButton(Utils.getLocalString("yesButton", "Yes"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                                saveAllFormDataToLocalDatabase(formsToSave);
                                executor.execute();
                            }
                        })
                .setNeutralButton(Utils.getLocalString("cancelButton", "Cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each form stores its own value tree through its own interactor, in list order.
     */
    private void saveAllFormDataToLocalDatabase(List<FormView> formsToSave) {
        for (FormView formView : formsToSave) {
            formView.storeFormDataToDatabase();
        }
    }

    /**
     * True once any child reported input since the last clear, reset or handled submit.
     */
    public boolean hasUserInput() {
        return hasUserInput;
    }

    public void resetSavedData() {
        formValueDatabaseInteractor.resetSavedData(formValue, control);
    }

    public void storeFormDataToDatabase() {
        formValueDatabaseInteractor.storeFormDataToDatabase(formValue, control);
    }

    public Control getControl() {
        return control;
    }

    /**
     * Submits with the actions that SubmitUtils derives from this form's control.
     */
    public void formSubmit() {
        formSubmit(SubmitUtils.getFormAction(getControl()));
    }

    /**
     * Submission pipeline: hide the keyboard, run recalculate-on-submit, flush lazy views, then
     * check in order that no submission is running, that registration is not required, that
     * validation passes and, when an OAuth data source applies and the network is up, that OAuth
     * is valid before startSubmit.
     */
    public void formSubmit(final List<FormAction> formAction) {
        keyboardHide();
        recalculateOnSubmit(new Runnable() {
            @Override
            public void run() {
                Timber.d("Recalculate on submit finished");
                updateValue(new Runnable() {
                    @Override
                    public void run() {
                        if (formSubmissionInProgress) {
                            return;
                        }

                        PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
                        // Non-login forms stop here when the purchase config enforces
                        // registration, a subscription is bought and no user is logged in; the
                        // login listener, if set, is asked to show login.
                        if (!(getControl() instanceof LoginControl) &&
                                purchaseConfig != null &&
                                purchaseConfig.isEnforceRegistration() &&
                                PurchaseHelper.isSubscriptionPurchased() &&
                                SnappiiApplication.getInstance().getUserInfo().equals(UserLoginInfo.EMPTY_USER)) {
                            if (needLoginListener != null) {
                                needLoginListener.needLogin();
                            }
                            return;
                        }
                        ValidationResult validationResult = formValidate();
                        if (validationResult.getStatus() == ValidationResult.VALID) {
                            Integer oAuthDatasourceId = OAuthHelper.getOAuthDatasourceId(control);
                            // Without a network connection the OAuth check is skipped and the
                            // submit goes ahead directly.
                            if (oAuthDatasourceId != null && Utils.isNetworkConnected()) {
                                final FullScreenProgressDialog progressDialog =
                                        FullScreenProgressDialog.show((Activity)getContext());
                                NewSnappiiRequestor.getSharedInstance()
                                        .verifyOAuth(oAuthDatasourceId, new AsyncHandler<String>(){

                                            @Override
                                            public void onSuccess(String res) {
                                                progressDialog.dismiss();
                                                // Only the exact reply "True" counts as verified;
                                                // any other reply starts the OAuth flow, which
                                                // submits when it succeeds.
                                                if (res.equals("True")) {
                                                    startSubmit(formAction);
                                                } else {
                                                    startOAuth(oAuthDatasourceId, formAction);
                                                }
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                progressDialog.dismiss();
                                                showTooltip(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error"));
                                            }
                                        });
                            } else {
                                startSubmit(formAction);
                            }
                        } else {
                            showValidationError(validationResult);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shown when a login or sign-up submit is attempted without a connection.
     */
    private void showInternetError() {
        new AlertDialog.Builder(getContext())
                .setMessage(Utils.getLocalString("noInternetConnection", "No Internet connection"))
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("okButton"),
                        (dialog, id) -> dialog.cancel())
                .create()
                .show();
    }

    /**
     * Asks the user for a report format only when needUserFormatChoice allows it; otherwise the
     * callback runs at once with DEFAULT.
     */
    public static void chooseReportFormat(Context context, UniversalForm form,
                                          SFormValue formValue, ChooseFormatCallback callback) {
        if (needUserFormatChoice(form, formValue)) {
            askReportFormat(context, callback);
        } else {
            callback.onReportFormatSelected(FormSubmitTaskRecord.UserChosenReportType.DEFAULT);
        }
    }

    /**
     * The dialog preselects the third item ("Both"). The checked position plus one is passed to
     * fromValue, so Excel at position 0 gives fromValue(1), PDF gives 2 and Both gives 3.
     */
    private static void askReportFormat(Context context, final ChooseFormatCallback callback) {
        String title = Utils.getLocalString("chooseFormatDialogTitle", "Choose format of report");
        final CharSequence[] items = {
                Utils.getLocalString("xlsFormat", "Excel"),
                Utils.getLocalString("pdfFormat", "PDF"),
                Utils.getLocalString("bothFormat", "Both")
        };
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, 2, null)
                .setPositiveButton(Utils.getLocalString("okButton", "Ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        FormSubmitTaskRecord.UserChosenReportType reportFormat = FormSubmitTaskRecord.UserChosenReportType.fromValue(selectedPosition + 1);
                        callback.onReportFormatSelected(reportFormat);
                        dialog.dismiss();
                    }})
                .show();
    }

    /**
     * Requires the form to allow format choice and to have report sharing enabled. In
     * BY_INPUT_CHOICE mode with a configured boolean input, the choice is asked only when that
     * input's text equals its yes value; if the input control or its value cannot be found, the
     * method falls through and returns true.
     */
    private static boolean needUserFormatChoice(UniversalForm form, SFormValue formValue) {
        if (!form.isAllowUserChooseFormat()) {
            return false;
        }

        if (!form.isEnableFormReportSharing()) {
            return false;
        }

        if (form.getFormReportSharingMode() == UniversalForm.FormReportSharingMode.BY_INPUT_CHOICE) {
            String booleanInputId = form.getBooleanInputForChoiceId();
            if (StringUtils.isNotBlank(booleanInputId)) {
                Control choiceControl = form.getControlByControlId(booleanInputId);
                SValue choiceValue = formValue.getValueByControlId(booleanInputId);
                if (choiceControl instanceof BooleanInput && choiceValue != null) {
                    String value = choiceValue.getTextValue();
                    return ((BooleanInput) choiceControl).getYesValue().equals(value);
                }
            }
        }

        return true;
    }

    /**
     * With nothing marked recalculate-on-submit the follow-up runs synchronously; otherwise it
     * runs from the formula manager's completion callback. A null follow-up is allowed.
     */
    private void recalculateOnSubmit(final Runnable afterRecalculate) {
        if (recalculateOnSubmitControlIds == null || recalculateOnSubmitControlIds.isEmpty()) {
            Timber.v("Recalculate on submit not started. Nothing to recalculate");
            if (afterRecalculate != null) {
                afterRecalculate.run();
            }
            return;
        }

        Timber.v("Recalculate on submit started");
        formulasManager.recalculateCalcManual(recalculateOnSubmitControlIds,
                new ControlValueFormulasManager.CompletionListener() {
                    @Override
                    public void onComplete() {
                        if (afterRecalculate != null) {
                            afterRecalculate.run();
                        }
                    }
                });
    }

    /**
     * Subscription checks come first and post a bus event instead of submitting.
     * needIAPSubscription calls hasFreeSubmits, which counts a free submission each time it allows
     * one.
     */
    private void startSubmit(List<FormAction> formAction) {
        if (needSnappiiSubscription(control)) {
            showSubscriptionDialog(true);
            return;
        } else if (needIAPSubscription(control)) {
            showSubscriptionDialog(false);
            return;
        }

        // Only UniversalForms and PDF form controls have a form to submit; for other controls the
        // submit ends here silently.
        final UniversalForm universalForm = getUniversalForm();
        if (universalForm == null) {
            return;
        }
        // Ties the submitter to this view: the started and finished callbacks toggle
        // formSubmissionInProgress and post progress and finish events on the EventBus. The finish
        // event is sticky and carries the form id on success, but no id on error.
        final Submitter.SubmissionListener submissionListener = new Submitter.SubmissionListener() {

            @Override
            public void onSubmissionStarted() {
                formSubmissionInProgress = true;
                BusMessages.ShowProgressBar message;
                // With messages enabled, the progress event carries the form's custom message or
                // the localized default from getProgressMessage.
                if (universalForm.isShowMessages()) {
                    String progressMessage = getProgressMessage(universalForm);
                    message = new BusMessages.ShowProgressBar(progressMessage);
                } else {
                    message = new BusMessages.ShowProgressBar();
                }
                EventBus.getDefault().post(message);
            }

            @Override
            public void onSubmissionFinished() {
                formSubmissionInProgress = false;
                EventBus.getDefault().postSticky(new BusMessages.SubmitFinishedEvent(universalForm.getControlId()));
            }

            @Override
            public void onSubmissionError(Throwable ex) {
                Timber.e(ex);
                formSubmissionInProgress = false;
                EventBus.getDefault().postSticky(new BusMessages.SubmitFinishedEvent());

                // On an error, a CLOSE form still closes. hasUserInput is cleared first, so this
                // form is neither prompted for nor stored.
                if (universalForm.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.CLOSE) {
                    hasUserInput = false;
                    saveAndBack(false);
                }
            }
        };

        chooseReportFormat(getContext(), universalForm, formValue,
                (reportFormat) -> runSubmit(universalForm, formValue, submissionListener, formAction, reportFormat));
    }

    /**
     * Login and sign-up actions need a connection and show an alert offline. Other actions build a
     * submitter that is told whether the device is connected; the submitter is kept so destroy can
     * release it.
     */
    public void runSubmit(final UniversalForm universalForm, final SFormValue value,
                          final Submitter.SubmissionListener listener,
                          final List<FormAction> formAction, FormSubmitTaskRecord.UserChosenReportType reportFormat) {
        boolean isConnected = Utils.isConnected();
        if (!isConnected && isLoginOrSignUpAction(getControl())) {
            showInternetError();
            return;
        }

        submitter = submitterFactory.getSubmitter(getContext(), universalForm, value, formAction,
                reportFormat, isConnected);
        submitter.setSubmissionListener(listener);
        submitter.submit();
    }

    /**
     * Returns this control as a UniversalForm, or the PDF control of a PDF form control, or null
     * for anything else.
     */
    public UniversalForm getUniversalForm() {
        Control control = this.control;
        UniversalForm form = null;
        if (control instanceof UniversalForm) {
            form = (UniversalForm) control;
        } else if (PdfFormControl.isPdfFormControl(control)) {
            form = PdfFormControl.getPdfControl(control);
        }
        return form;
    }

    /**
     * A blank custom submit message falls back to the localized waitForSubmit string.
     */
    String getProgressMessage(UniversalForm universalForm) {
        String customMessage = universalForm.getSubmitStartedMessage();
        if (!StringUtils.isNotBlank(customMessage)) {
            customMessage = Utils.getLocalString("waitForSubmit");
        }
        return customMessage;
    }

    /**
     * Login forms are exempt; a missing app module counts the same as an expired trial.
     */
    private boolean needSnappiiSubscription(Control control) {
        if (control instanceof LoginControl) {
            return false;
        }
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        return appModule == null || appModule.isTrialAndExpired();
    }

    /**
     * Login forms are exempt; otherwise a subscription is needed when in-app purchase is on, none
     * is bought and no free submission remains.
     */
    private boolean needIAPSubscription(Control control) {
        if (control instanceof LoginControl) {
            return false;
        }
        return PurchaseHelper.isEnabledIap() &&
                !PurchaseHelper.isSubscriptionPurchased() &&
                !hasFreeSubmits(control);
    }

    /**
     * Non-UniversalForm controls and forms without a free-submission limit always pass. Anonymous
     * users, expired trials and a missing app module fail. Otherwise the stored per-form count is
     * compared with the limit and incremented on success. Example: limit 3 and count 2 stores 3
     * and returns true; the next call sees 3 and returns false.
     */
    private boolean hasFreeSubmits(Control control) {
        if (!(control instanceof UniversalForm)) {
            return true;
        }

        UniversalForm universalForm = (UniversalForm) control;
        Integer freeSubmissionsLimit = universalForm.getFreeSubmissionsLimit();
        if (freeSubmissionsLimit == null) {
            return true;
        }

        if (SnappiiApplication.getInstance().getUserInfo().isAnonymous()
                || PurchaseHelper.isTrialEnabledAndExpired()) {
            return false;
        }

        String formControlId = universalForm.getControlId();
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        if (appModule == null) {
            return false;
        }
        AppPrefs appPrefs = appModule
                .getAppPrefsProvider().getAppPrefs();
        int submitCount = appPrefs.getFormSubmissionCount(formControlId);
        if (submitCount >= freeSubmissionsLimit) {
            return false;
        } else {
            appPrefs.setFormSubmissionCount(formControlId, submitCount + 1);
            return true;
        }
    }

    /**
     * The subscription screen is shown by whoever handles these EventBus messages; the IAP variant
     * carries this form's control id.
     */
    private void showSubscriptionDialog(boolean isSnappiiSubscription) {
        Object value = isSnappiiSubscription ? new BusMessages.NeedSnappiiSubscription() :
                new BusMessages.NeedIapSubscription(getControlId());
        EventBus.getDefault().post(value);
    }

    /**
     * A successful OAuth flow re-enters startSubmit, so the subscription checks run again;
     * failures are shown as a toast with the exception message.
     */
    private void startOAuth(int oAuthDatasourceId, List<FormAction> formAction) {
        OAuthHelper.startOAuth(oAuthDatasourceId, null, getContext(), new AsyncHandler<String>() {
            @Override
            public void onSuccess(String res) {
                startSubmit(formAction);
            }

            @Override
            public void onError(Exception e) {
                showTooltip(e.getMessage());
            }
        });
    }

    /**
     * Clears every value to empty. Recalculation is suppressed first, empty values are created for
     * all radio inputs plus all form inputs on the adapter's pages (the radio list doubles as the
     * accumulator), filters and server-filtered views are cleared, and then every attached view
     * gets its new value. Afterwards listeners are rebound, all formulas recalculate, and layout,
     * percentage and input history are refreshed.
     */
    public void formClear(boolean userRequested) {
        setNeedRecalculate(false);
        Timber.d("Clear form");
        keyboardHide();
        List<SView> attachedViews = pagerAdapter.getAttachedViews();
        List<SnappiiPage> pages = pagerAdapter.getAllPage();
        List<Control> radioInputs = radioInputManager.getAllRadioInputs(pages);
        radioInputs.addAll(getAllFormInputs());
        createEmptyValues(radioInputs);
        clearFilters();
        clearServerFilteredControls();

        // Table selection values on the adapter's top-level pages are emptied in place, since
        // createEmptyValues only covers radio and form inputs.
        SValue value;
        int pageCount = pagerAdapter.getCount();
        for (int i = 0; i < pageCount; i++) {
            SnappiiPage page = pagerAdapter.getPage(i);
            for (Control control : page.getControls()) {
                if (TableSelectionControl.isTableSelectionControl(control)) {
                    value = formValue.getValueByControlId(control.getControlId());
                    if (value instanceof STableInputValue) {
                        ((STableInputValue) value).clear();
                    }
                }
            }
        }

        // PDF viewers clear themselves; every other view receives the freshly created value with
        // its current enabled state.
        for (SView view : attachedViews) {
            if (view instanceof PdfViewer) {
                PdfViewer pdfViewer = (PdfViewer)view;
                pdfViewer.clear(userRequested);
            } else {
                String controlId = view.getControlId();
                value = formValue.getValueByControlId(controlId);
                if (value != null) {
                    // The cleared value is enabled as its view is; visibility is kept apart.
                    value.setEnabled(view.isViewEnabled());
                    value.setParentValue(formValue);
                    view.setValue(value);
                }
                if (!(view instanceof Refreshable)) {
                    continue;
                }
                // Nested forms clear recursively instead of being refreshed.
                if (view instanceof FormView) {
                    ((FormView) view).formClear(userRequested);
                    continue;
                }
                if (!manualRefreshedControlIds.contains(view.getControlId())) {
                    refreshView(view);
                }
            }
        }

        // Listeners are bound again before recalculateAll so its callbacks reach this view; the
        // empty values are marked non-default, so recalculated defaults do not refill them through
        // defaultValueRecalculated.
        formulasManager.setListeners(this, this, this, this, this, this);
        formulasManager.recalculateAll();
        setNeedRecalculate(true);
        refreshFormLayout();
        recalculateFilledPercentage();
        loadInputHistory();
        // Cleared last so the values pushed above do not leave the form flagged as edited, and
        // closing the cleared form does not prompt for saving.
        hasUserInput = false;
    }

    /**
     * Keeps view creation from being treated as user input until onPageCreated turns recalculation
     * back on.
     */
    @Override
    public void onPageCreationStarted(final BaseFormPageAdapter adapter, int pageNum) {
        setNeedRecalculate(false);
    }

    /**
     * Wires each view of the newly created page: applies state and value, binds PDF overlays, and
     * registers this view as click, value, search and input listener and the data observable as
     * needed. Then it refreshes the page, runs queued tasks, connects nested forms and marks the
     * pages as created.
     */
    @Override
    public void onPageCreated(final BaseFormPageAdapter formPageAdapter, int position, FormLayout formLayout) {
        Timber.d("onPageCreated");
        keyboardHide();
        // Posted so the jump happens after the page has been laid out; only the page that was
        // current when state was saved is scrolled.
        if (initPageNumber == position && initScrollY > 0) {
            handler.post(() -> formLayout.jumpFormToY(initScrollY));
        }
        SValue controlValue;
        final boolean isPdfForm = control instanceof PdfForm;
        List<SView> pageViews = formPageAdapter.getViewsOnPage(position);
        for (SView formView : pageViews) {
            String controlId = formView.getControlId();
            Control control = this.control.getControlByControlId(controlId);
            controlValue = formValue.getValueByControlId(controlId);

            // Visibility and enabled state come from the value, so formula results computed before
            // the page existed are applied here.
            if (controlValue != null) {
                formView.setVisible(controlValue.isVisible());
                formView.setViewEnabled(controlValue.isEnabled());
                controlValue.setParentValue(formValue);
            }
            // Table rows are fully recalculated before the view receives the value so derived
            // cells are already filled.
            if (formView instanceof STableInputView) {
                TableUtils.fullRecalculateTableRows((STableInputValue)controlValue, (AbstractTableInput) control);
            }
            // Inside a multiline entry, an empty date-time value whose control has a default is
            // set to the current time in the control's data type.
            if (this.control instanceof MultilineEntryInput
                    && controlValue != null
                    && controlValue.isEmpty()
                    && control instanceof DatetimeInput && StringUtils.isNotBlank(((DatetimeInput)control).getDefaultValue()) && controlValue instanceof SCalendarValue) {

                ((SCalendarValue) controlValue).setNow(((DatetimeInput) control).getDataType());
            }
            formView.setValue(controlValue);
            // In a PDF form, controls with a PDF frame get an overlay bound to their view on the
            // page's PDF view and synced once.
            if (isPdfForm && control instanceof PdfControl) {
                PdfControl pdfControl = (PdfControl) control;
                if (pdfControl.getPdfFrame() != null) {
                    formLayout.getPdfView()
                            .bind(formView, pdfControl)
                            .syncOverlay();
                }
            }
            if (formView instanceof SClickable) {
                SClickable clickableView = (SClickable) formView;
                clickableView.setSButtonClickListener(this);
            }

            // History support follows the FormInput's saveInputHistory flag; stored history is
            // loaded into the view only when it is enabled.
            if (formView instanceof HasInputHistory && control instanceof FormInput) {
                HasInputHistory hasInputHistoryView = (HasInputHistory) formView;
                FormInput formInput = (FormInput) control;
                hasInputHistoryView.setHistoryEnabled(formInput.isSaveInputHistory());
                if (formInput.isSaveInputHistory()) {
                    InputHistoryManager.setInputHistory(controlId, hasInputHistoryView);
                }
            }
            formView.setSViewListener(this);

            if (formView instanceof SSearchable) {
                ((SSearchable) formView).setSearchListener(this);
            }
            // Nested UniversalForms share this form's behaviour config object, so they see the
            // same refresh and load flags.
            if (formView instanceof FormView &&
                    ((FormView) formView).getControl() instanceof UniversalForm) {
                ((FormView) formView).setBehaviourConfig(getBehaviourConfig());
            }
            if (formView instanceof SCanBeChanged) {
                SCanBeChanged canBeChanged = (SCanBeChanged) formView;
                canBeChanged.setUserInputListener(this);
            }
            if (formView instanceof ContainerDataObserver) {
                ContainerDataObserver dataObserver = (ContainerDataObserver) formView;
                dataObservable.registerObserver(dataObserver);
            }
        }
        // The whole page is refreshed and radio groups recomputed before queued tasks run, so
        // tasks such as restored state or activity results see fully set views.
        refreshViews();
        radioInputManager.updateGroupsValue();
        Timber.d("requestLayout before afterPageCreatedTasks ");
        refreshFormLayout();
        for (Iterator<Runnable> iterator = afterPageCreatedTasks.iterator(); iterator.hasNext(); ) {
            Runnable task = iterator.next();
            task.run();
            iterator.remove();
        }
        // Nested forms bubble invalidations to this form, and performBehaviour queues their own
        // behaviour tasks, which run when their pages are created.
        for (final SView formView : pageViews) {
            if (formView instanceof SAdvancedListView) {
                ((SAdvancedListView) formView).setInvalidateListener(this);
            } else if (formView instanceof FormView) {
                FormView nestedFormView = (FormView)formView;
                nestedFormView.setInvalidateListener(this);
                nestedFormView.performBehaviour();
            }
        }
        checkAndDisableSharingButtons(pageViews);
        // Only now are the pages marked created and recalculation enabled, so the filling
        // percentage is computed from the fully wired page.
        pageCreated = true;
        setNeedRecalculate(true);
        recalculateFilledPercentage();
    }

    /**
     * Clones each value under its own control id so later edits do not change the snapshot.
     */
    private void saveInitialState() {
        initialValues = new ArrayList<>();
        for (SValue value : formValue.getValues()) {
            initialValues.add(value.clone(value.getControlId()));
        }
    }

    /**
     * Entry point for edits from child views. Radio values go through the radio manager, which may
     * replace the value or return null to drop it. The result is merged into the form value,
     * dependent formulas recalculate, share buttons and child multi-choice lists are updated, the
     * percentage is refreshed and the PDF overlay for the control is synced.
     */
    @Override
    public void onValueChanged(SValue value) {
        Timber.d("logging onValueChanged()");
        SValue updatedValue = value;
        if (value instanceof SRadioInputValue) {
            updatedValue = radioInputManager.onValueUpdated((SRadioInputValue) value,
                    pagerAdapter.getAttachedViews());
        }
        // Focus is captured before the updates and requested again afterwards so view updates do
        // not move it away from the field being edited.
        View currentFocus = findFocus();
        if (updatedValue == null) {
            return;
        }
        List<SView> attachedViews = pagerAdapter.getAttachedViews();
        formValue.addControlValue(updatedValue);
        formulasManager.recalculateDependentCalc(updatedValue);
        checkAndDisableSharingButtons(attachedViews);
        String controlId = value.getControlId();
        // Any list value is assumed to belong to a MultipleChoiceList, whose dependent lists then
        // update their selection.
        if (value instanceof SListValue) {
            MultipleChoiceList control = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(controlId);
            updateChildMultichoice(control);
        }
        recalculateFilledPercentage();
        if (currentFocus != null) {
            currentFocus.requestFocus();
        }
        syncPdfOverlay(controlId);
    }

    /**
     * Searches the PDF views page by page and syncs and redraws the first overlay bound to this
     * control id, then stops.
     */
    private void syncPdfOverlay(String controlId) {
        final int pageCount = pagerAdapter.getCount();
        for (int pageNum = 0; pageNum < pageCount; pageNum++) {
            SnappiiPdfFormView view = pagerAdapter.getPdfView(pageNum);
            if (view != null) {
                PdfOverlayBinder binder = view.getBinder(controlId);
                if (binder != null) {
                    binder.syncOverlay();
                    view.redraw();
                    return;
                }
            }
        }
    }

    /**
     * Syncs every overlay for the page's controls and redraws once; pages without a PDF view are
     * skipped.
     */
    private void syncPdfOverlaysOnPage(int pageNum) {
        SnappiiPdfFormView view = pagerAdapter.getPdfView(pageNum);
        if (view != null) {
            SnappiiPage page = pagerAdapter.getPage(pageNum);
            if (page != null) {
                for (Control control : page.getControls()) {
                    PdfOverlayBinder binder = view.getBinder(control.getControlId());
                    if (binder != null) {
                        binder.syncOverlay();
                    }
                }
            }
            view.redraw();
        }
    }

    private void syncPdfOverlays() {
        final int pageCount = pagerAdapter.getCount();
        for (int pageNum = 0; pageNum < pageCount; pageNum++) {
            syncPdfOverlaysOnPage(pageNum);
        }
    }

    /**
     * Share buttons that are not limited to predefined content are enabled only while at least one
     * sharing-enabled control has a non-empty value, as decided by isShareFormEmpty.
     */
    private void checkAndDisableSharingButtons(List<SView> views) {
        List<Control> controls = getAllVisibleControls();
        for (Control control : controls) {
            if ((control instanceof ShareButton) && !((ShareButton) control).isSharePredefinedOnly()) {
                for (SView view : views) {
                    if (view.getControlId().equals(control.getControlId())) {
                        if (view instanceof SCustomButtonView) {
                            SCustomButtonView buttonView = (SCustomButtonView) view;
                            buttonView.setEnabled(!isShareFormEmpty());
                        }
                    }
                }
            }
        }
    }

    /**
     * Invisible table selections get their where clause refreshed first, then lazy views hand their
     * pending input over as typed changes (dependent formulas recalculate), and only then does the
     * runnable run.
     */
    public void updateValue(Runnable runnable) {
        updateInvisibleTableSelectionWhereClause();
        LazyViewsProcessor.process(pagerAdapter.getAttachedViews(), this, runnable);
    }

    /**
     * Uses the config's pages, which can include pages the adapter does not show;
     * getAllVisibleControls uses the adapter's pages instead.
     */
    private List<Control> getAllControls() {
        return getAllControls(getControl().getPages());
    }

    /**
     * Depth-first flattening: a container is listed before its children. Example: a page with A,
     * container C holding B, then D yields A, C, B, D.
     */
    private List<Control> getAllControls(List<SnappiiPage> pages) {
        List<Control> result = new ArrayList<>();
        List<Control> controls;
        for (SnappiiPage page : pages) {
            controls = page.getControls();
            for (Control control : controls) {
                if (control instanceof ContainerControl) {
                    result.add(control);
                    result.addAll(getAllControls(control.getPages()));
                } else {
                    result.add(control);
                }
            }
        }
        return result;
    }

    /**
     * Same walk keyed by control id; a container's children are put before the container itself,
     * and a later control with the same id replaces an earlier one.
     */
    private Map<String, Control> getControlsOnAllPages(List<SnappiiPage> pages) {
        Map<String, Control> result = new HashMap<>();
        List<Control> controls;
        for (SnappiiPage page : pages) {
            controls = page.getControls();
            for (Control control : controls) {
                if (control instanceof ContainerControl) {
                    ContainerControl containerControl = (ContainerControl) control;
                    result.putAll(getControlsOnAllPages(containerControl.getPages()));
                }
                result.put(control.getControlId(), control);
            }
        }
        return result;
    }

    private List<Control> getAllVisibleControls() {
        return getAllControls(pagerAdapter.getAllPage());
    }

    /**
     * Returns false as soon as one sharing-enabled control on the shown pages has a non-empty
     * value; true when none has.
     */
    private boolean isShareFormEmpty() {
        List<Control> controls = getAllVisibleControls();
        for (Control control : controls) {
            String controlId = control.getControlId();
            if (control.isSharingEnabled() && !formValue.getValueByControlId(controlId).isEmpty()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Finds the multi-choice lists whose database options name the changed list as parent and asks
     * their attached views to update their selection; those views are cast to SMultiChoiceView.
     */
    private void updateChildMultichoice(MultipleChoiceList control) {
        List<SView> attachedViews = pagerAdapter.getAttachedViews();
        List<MultipleChoiceList> childMultichoice = new ArrayList<>();
        for (Control formControl : getAllVisibleControls()) {
            if (formControl instanceof MultipleChoiceList) {
                MultipleChoiceList formMultiControl = (MultipleChoiceList) formControl;
                if (formMultiControl.getDbOptions() != null) {
                    if (control.getControlId().equals(formMultiControl.getDbOptions().getParentMultipleInputId())) {
                        childMultichoice.add(formMultiControl);
                    }
                }
            }
        }
        for (MultipleChoiceList multiChoice : childMultichoice) {
            for (SView view : attachedViews) {
                if (view.getControlId().equals(multiChoice.getControlId())) {
                    SMultiChoiceView multiView = (SMultiChoiceView) view;
                    multiView.updateSelection();
                }
            }
        }
    }

    /**
     * Runs the filling-percentage task over all config controls only when the form shows the
     * percentage and recalculation is enabled.
     */
    private void recalculateFilledPercentage() {
        if (showFormFillingPercent && needRecalculate) {
            FormFillingPercent task =
                    new FormFillingPercent(getAllControls(), formValue, fillingPercentView);
            task.execute();
        }
    }

    /**
     * Child views check this before reporting changes; it follows needRecalculate.
     */
    @Override
    public boolean wantReceive() {
        return needRecalculate;
    }

    @Override
    public void onSearchStarted(String query, String columnName) {
        keyboardHide();
    }

    /**
     * Hides the soft keyboard for this view's window.
     */
    public void keyboardHide() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Idempotent teardown. Subscriptions and posted callbacks are cancelled first so no async
     * result lands on a dead view; then the adapter, pager and indicator are detached, observers
     * dropped, the formula manager unhooked and stopped, and any submitter destroyed.
     */
    private void destroy() {
        if (isDestroyed) {
            return;
        }
        isDestroyed = true;
        compositeDisposable.clear();
        DataSourceManager.getInstance().unregisterInvalidateListener(this);
        handler.removeCallbacksAndMessages(null);
        if (pageIndicator != null) {
            pageIndicator.setOnPageChangeListener(null);
            pageIndicator.setViewPager(null);
            pageIndicator = null;
        }
        if (pagerAdapter != null) {
            pagerAdapter.setListener(null);
            pagerAdapter.setFormValue(null);
            pagerAdapter = null;
        }
        if (viewPager != null) {
            viewPager.setAdapter(null);
            viewPager = null;
        }
        dataObservable.unregisterAll();
        if (formulasManager != null) {
            formulasManager.setListeners(null, null, null, null, null, null);
            formulasManager.stop();
        }
        sViewFactory = null;
        buttonListenerFactory = null;
        if (submitter != null) {
            submitter.destroy();
            submitter = null;
        }
    }

    public boolean isDestroyed() {
        return isDestroyed;
    }

    /**
     * The button's action comes from the factory configured with the visible controls and the
     * current form value; a button with no action is ignored. The click is reported as handled in
     * both cases.
     */
    @Override
    public boolean onSButtonClick(final SView view) {
        List<Control> controls = getAllVisibleControls();
        Executor executor = buttonListenerFactory
                .setButtons(controls)
                .setFormValue(formValue)
                .getListener(view);
        if (executor == null) {
            return true;
        }
        executor.execute();
        keyboardHide();
        return true;
    }

    /**
     * Updates the title listener, syncs PDF overlays on the new page, rebuilds the page's menu
     * items and chooses the keyboard adjustment mode for it.
     */
    @Override
    public void onPageSelected(final int position) {
        if (changeTitleListener != null) {
            Control control = getControl();
            String title = getTitle();
            // True when the form is a UniversalForm whose submit button is not repeated on each
            // page.
            boolean submitOnThisPage = control instanceof UniversalForm && !((UniversalForm) control).isSubmitButtonOnEachPage();
            changeTitleListener.onChangeTitle(submitOnThisPage, title);
        }
        syncPdfOverlaysOnPage(position);
        addCustomMenuItems(position);
        setKeyboardType(position);
    }

    /**
     * Rebuilds the app menu for one page from its WantToAppMenu views. For controls that can be
     * shown as a PDF form, an extra item switches the adapter between form and PDF mode and then
     * rebuilds the menu for the same page.
     */
    private void addCustomMenuItems(final int pageNum) {
        if (appMenuProvider != null) {
            appMenuProvider.clearAllCustomMenuItems();
            List<SView> views = pagerAdapter.getViewsOnPage(pageNum);
            List<CustomMenuItem> items = new ArrayList<>();
            for (SView view : views) {
                if (view instanceof WantToAppMenu) {
                    WantToAppMenu pageMenuView = (WantToAppMenu) view;
                    items.addAll(pageMenuView.getCustomMenuItem());
                }
            }
            if (!items.isEmpty()) {
                appMenuProvider.addCustomMenuItems(items);
            }

            // add item to switch between form/pdf mode
            if (SnappiiPdfFormViewKt.canDisplayAsPdfForm(control)) {
                CustomMenuItem switchModeItem = null;
                switch (pagerAdapter.getMode()) {
                    case FORM:
                        switchModeItem = new CustomMenuItem("PDF", new Runnable() {
                            @Override
                            public void run() {
                                pagerAdapter.switchMode(FormMode.PDF);
                                addCustomMenuItems(pageNum);
                            }
                        });
                        switchModeItem.icon = getResources().getDrawable(R.drawable.ic_form_mode_pdf);
                        break;
                    case PDF:
                        switchModeItem = new CustomMenuItem("FORM", new Runnable() {
                            @Override
                            public void run() {
                                pagerAdapter.switchMode(FormMode.FORM);
                                addCustomMenuItems(pageNum);
                            }
                        });
                        switchModeItem.icon = getResources().getDrawable(R.drawable.ic_form_mode_form);
                        break;
                }
                appMenuProvider.addCustomMenuItem(switchModeItem);
            }
        }
    }

    /**
     * Returns 0 before the pager exists.
     */
    public int getCurrentPage() {
        if (viewPager != null) {
            return viewPager.getCurrentPage();
        } else {
            return 0;
        }
    }

    /**
     * Uses the current page's title from the config pages and falls back to the control's title
     * when the page title is blank or the page index is out of range.
     */
    public String getTitle() {
        int currentPage = getCurrentPage();
        String titlePage = "";
        List<SnappiiPage> pages = control.getPages();
        if (pages != null && currentPage < pages.size()) {
            SnappiiPage page = pages.get(currentPage);
            titlePage = page.getTitle();
        }
        if (StringUtils.isBlank(titlePage)) {
            titlePage = getControl().getTitle();
        }
        return titlePage;
    }

    /**
     * Framed-view forms keep the window's mode. Otherwise a page with a framed or full-screen
     * advanced list, or a table input with cell controls, uses adjust-pan; other pages, and forms
     * without pages, use adjust-resize.
     */
    private void setKeyboardType(int position) {
        Control control = getControl();
        if (control instanceof UniversalForm &&
                ((UniversalForm) control).getFrameType() == UniversalForm.FrameType.FRAMED_VIEW) {
            return;
        }
        List<SnappiiPage> pages = getControl().getPages();
        List<Control> controls = null;
        if (pages != null && !pages.isEmpty()) {
            SnappiiPage page = pages.get(position);
            controls = page.getControls();
        }
        boolean setAdjustPan;
        if (controls != null) {
            setAdjustPan = false;
            for (Control ctrl : controls) {
                if ((ctrl instanceof AdvancedList &&
                            (ctrl.getControlType() == ControlType.FRAME ||
                            ctrl.getControlType() == ControlType.FULL_SCREEN)) ||
                        (ctrl instanceof TableInput && ((TableInput)ctrl).getCellControls() != null)) {
                    setAdjustPan = true;
                    break;
                }
            }
        } else {
            setAdjustPan = false;
        }
        int softInputMode = setAdjustPan ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        ((Activity) getContext()).getWindow().setSoftInputMode(softInputMode);
    }

    public void setChangeTitleListener(OnChangeTitleListener listener) {
        this.changeTitleListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Invalidations bubble up through parent forms; the topmost form, having no listener,
     * refreshes its own views.
     */
    @Override
    public void invalidated(Object element) {
        notifyInvalidated(element);
    }

    private void notifyInvalidated(Object element) {
        Timber.i("notifyInvalidated");
        if (invalidateListener != null) {
            invalidateListener.invalidated(element);
        } else {
            refresh();
        }
    }

    /**
     * Rebuilds values without reloading the form. Ignored before pages exist. Formulas are
     * disabled while values are rebuilt from the form-level auto-fill values, plus the initial
     * snapshot when the user asked for the reset, plus freshly created values for every control
     * still missing one. Radio groups and preload state are then updated and all formulas
     * recalculate.
     */
    public void reset(boolean userRequested) {
        Timber.d("reset");
        if (!pageCreated) {
            return;
        }
        if (userRequested) {
            Utils.hideKeyboard(getContext(), this);
        }
        setNeedRecalculate(false);
        formulasManager.setEnabled(false);
        clearFilters();
        clearServerFilteredControls();
        formValue.clearValues();
        formValue.addControlValues(formLevelAutoFillValues);
        if (userRequested && initialValues != null) {
            formValue.addControlValues(initialValues);
        }
        List<SValue> createdValues = createControlValues(datasourceItemForAutoFill,
                getControl().getPages(),
                formValue.getValues(),
                getType(),
                formValue.getMode());
        formValue.addControlValues(createdValues);
        radioInputManager.updateValues();
        radioInputManager.updateGroupsValue();
        DataPreloadManager.updateValue(formValue);
        formulasManager.setEnabled(true);
        formulasManager.setListeners(this, this, this, this, this, this);
        // The follow-up runs after the asynchronous recalculation, so it first checks that the
        // form was not destroyed meanwhile, then pushes values to views, refreshes, re-enables
        // recalculation and marks the form as having no user input.
        formulasManager.recalculateAll(true, false, new Runnable() {
            @Override
            public void run() {
                if (isDestroyed) return;
                for (SView view : pagerAdapter.getAttachedViews()) {
                    if (view instanceof PdfViewer) {
                        ((PdfViewer) view).reset(userRequested);
                    } else {
                        SValue value = formValue.getValueByControlId(view.getControlId());
                        if (value != null) {
                            value.setEnabled(view.isViewEnabled());
                            value.setParentValue(formValue);
                            view.setValue(value);
                        }
                    }
                }
                refreshViews();
                refreshFormLayout();
                setNeedRecalculate(true);
                recalculateFilledPercentage();
                loadInputHistory();
                syncPdfOverlays();
                hasUserInput = false;
            }
        });
    }

    /**
     * Reloads stored history into every attached view that has history enabled.
     */
    private void loadInputHistory() {
        for (SView view : pagerAdapter.getAttachedViews()) {
            if (view instanceof HasInputHistory) {
                HasInputHistory hasInputHistoryView = (HasInputHistory) view;
                if (hasInputHistoryView.isHistoryEnabled()) {
                    InputHistoryManager.setInputHistory(view.getControlId(), hasInputHistoryView);
                }
            }
        }
    }

    @Override
    public void refresh() {
        refreshViews();
    }

    /**
     * Searches this form and its nested forms for the one whose control id matches the finished
     * submission; that form runs its after-submit action and true stops the search.
     */
    public boolean notifySubmitSuccessfullyFinished(String controlId) {
        if (pagerAdapter == null) {
            return false;
        }

        if (getControlId().equals(controlId)) {
            doAfterFormSubmit();
            return true;
        }

        for (SView childView : pagerAdapter.getAttachedViews()) {
            if (!(childView instanceof FormView)) {
                continue;
            }

            FormView childFormView = ((FormView) childView);
            if (childFormView.notifySubmitSuccessfullyFinished(controlId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Children are updated first, then this form's submission formulas recalculate if it has any.
     */
    public void notifyUnfinishedSubmissionsChanged() {
        if (pagerAdapter == null) {
            return;
        }

        for (SView childView : pagerAdapter.getAttachedViews()) {
            if (!(childView instanceof FormView)) {
                continue;
            }

            FormView childFormView = ((FormView) childView);
            childFormView.notifyUnfinishedSubmissionsChanged();
        }

        if (formulasManager != null && formulasManager.containsSubmissions()) {
            formulasManager.recalculateAllSubmissions();
        }
    }

    public void setInvalidateListener(InvalidateListener listener) {
        this.invalidateListener = listener;
    }

    /**
     * Before pages exist or after destroy, an empty State is returned. Otherwise the state holds
     * the flags, behaviour config, type, current page, its scroll offset and each stateful child's
     * state keyed by control id.
     */
    @Override
    public State getState() {
        State state = new State();
        if (!pageCreated || isDestroyed) {
            return state;
        }
        state.hasUserInput = hasUserInput();
        state.formBehaviourConfig = getBehaviourConfig();
        state.parentControlId = this.parentControlId;
        state.formViewType = this.type;
        state.currentPageNumber = viewPager.getCurrentPage();
        FormLayout formLayout = viewPager.getPageView(state.currentPageNumber);
        if (formLayout != null) {
            int scrollY = formLayout.getFormScrollY();
            Timber.d("saveState scrollY: %s", scrollY);
            state.scrollY = scrollY;
        }
        for (final SView attachedView : pagerAdapter.getAttachedViews()) {
            if (attachedView instanceof HasSerializableState) {
                state.nestedViewState.put(attachedView.getControlId(), ((HasSerializableState) attachedView).getState());
            }
        }
        // Lazy views on the current page flush their pending input into the form value; the
        // returned state does not wait for that to finish.
        LazyViewsProcessor.process(pagerAdapter.getViewsOnPage(state.currentPageNumber),
                this,
                new Runnable() {
                    @Override
                    public void run() {
                        Timber.i("Form saveState. LazyViews processing finished");
                    }
                });
        return state;
    }

    public FormBehaviourConfig getBehaviourConfig() {
        return behaviourConfig;
    }

    public void setBehaviourConfig(FormBehaviourConfig behaviourConfig) {
        this.behaviourConfig = behaviourConfig;
    }

    /**
     * Values other than State are ignored. Nested view states are applied by a LoadStateTask after
     * the pages are created.
     */
    @Override
    public void loadState(Serializable state) {
        if (state instanceof State) {
            State formState = (State) state;

            hasUserInput = formState.hasUserInput;
            parentControlId = formState.parentControlId;
            type = formState.formViewType;
            behaviourConfig = formState.formBehaviourConfig;

            // page and scroll position are applied once the pages are created
            initPageNumber = formState.currentPageNumber;
            initScrollY = formState.scrollY;

            Runnable restoreState = new LoadStateTask(formState.nestedViewState);

            afterPageCreatedTasks.add(restoreState);
        }
    }
    /**
     * Applies a value returned from another screen according to the navigation action, collects
     * the changed values by control id, optionally submits this form for a payment control, and
     * finally pushes the collected values to their attached views and recalculates dependents.
     */
    public void onFormResult(FormResult formResult) {
        NavigationAction navigationAction = formResult.resultNavigationAction;
        SFormValue resultValue = formResult.resultValue;
        Map<String, SValue> itemsForUpdate = new HashMap<>();
        if (navigationAction == NavigationAction.ENTER_TABLE_ADD_FORM ||
                navigationAction == NavigationAction.ENTER_TABLE_EDIT_FORM) {

            if (formResult.tableId == null || formResult.position == null) {
                Timber.e("Empty arguments from table");
            } else {
                String tableId = formResult.tableId;
                int position = formResult.position;
                STableValueBase tableValue = (STableValueBase) formValue.getValueByControlId(tableId, true);
                if (tableValue != null) {
                    formResult.resultValue.setParentValue(formValue);
                    // Position -1 appends the returned row; any other position replaces the row at
                    // that index.
                    if (position == -1) {
                        tableValue.add(formResult.resultValue);
                    } else {
                        tableValue.set(position, formResult.resultValue);
                    }
                    itemsForUpdate.put(tableId, tableValue);
                }
            }
        } else if (navigationAction == NavigationAction.ENTER_TABLE_SELECTION) {
            // The result must hold exactly one value, and it must be a table selection value;
            // otherwise only an error is logged.
            if (resultValue.getValues().size() != 1 || !(resultValue.getValues().get(0) instanceof STableSelectionValue)) {
                Timber.e("Invalid value for table selectiobn result");
            } else {
                STableSelectionValue selectionValue = (STableSelectionValue) resultValue.getValues().get(0);
                TableSelectionControl selectionControl = (TableSelectionControl) SnappiiApplication.getConfig()
                        .getControlById(selectionValue.getControlId());
                List<SFormValue> selectedValues = selectionValue.getRows();
                // In data-mapping mode the selection is stored on the selection button's value.
                // One selected row copies its values onto inputs the form already has; no selected
                // row empties every mapped input; more rows change only the button value.
                if (selectionControl.getSelectionMode() == TableSelectionControl.SelectionMode.DATA_MAPPING) {
                    SValue tableSelectionButton = formValue.getValueByControlId(formResult.parentControlId);
                    if (tableSelectionButton instanceof STableSelectionButtonValue) {
                        ((STableSelectionButtonValue) tableSelectionButton).setTableSelectionValue(selectionValue);
                    }
                    if (selectedValues.size() == 1) {
                        for (SValue value : selectedValues.get(0).getValues()) {
                            String inputId = value.getControlId();

                            if (formValue.containsValueForControl(inputId)) {
                                formValue.addControlValue(value);
                                itemsForUpdate.put(inputId, value);
                            }
                        }
                    } else if (selectedValues.size() == 0) {
                        for (TableSelectionDataMapping dataMapping : selectionControl.getFields()) {
                            SValue mappedInputValue = formValue.getValueByControlId(dataMapping.getInputFieldId());
                            if (mappedInputValue != null) {
                                mappedInputValue.setTextValue("");
                                mappedInputValue.setEmpty(true);
                                itemsForUpdate.put(dataMapping.getInputFieldId(), mappedInputValue);
                            }
                        }
                    }
                } else {
                    // Otherwise the selected rows replace the rows the table got from earlier
                    // selections. Each row starts from a template of empty values for the table's
                    // FormInput columns, is overlaid with the selected values, gets a copy of its
                    // data source item retargeted to the table's data source, and is added with
                    // the hash code at the same index.
                    String tableId = selectionControl.getTableInputId();
                    STableInputValue tableValue = (STableInputValue) formValue
                            .getValueByControlId(tableId);
                    if (tableValue != null) {
                        AbstractTableInput tableInput = (AbstractTableInput) SnappiiApplication
                                .getConfig().getControlById(tableId);
                        tableValue.clearRowsFromTableSelection();
                        List<Integer> rowHashCodes = selectionValue.getItemsHashCodes();
                        SFormValue rowTemplate = new SFormValue(tableId);
                        for (Control control : tableInput.getControls()) {
                            if (control instanceof FormInput) {
                                rowTemplate.addControlValue(SValueFactory.createControlValue(control, null));
                            }
                        }
                        for (int i = 0; i < selectedValues.size(); i++) {
                            SFormValue preparedRow = rowTemplate.clone(tableId);
                            for (SValue value : selectedValues.get(i).getValues()) {
                                preparedRow.addControlValue(value);
                            }
                            if (selectedValues.get(i).getDatasourceItem() != null) {
                                preparedRow.setDatasourceItem(selectedValues.get(i).getDatasourceItem().copy());
                                preparedRow.getDatasourceItem().setDataSourceId(tableInput.getDataSourceId());
                            }
                            tableValue.addRowFromTableSelection(preparedRow, rowHashCodes.get(i));
                        }
                        TableUtils.fullRecalculateTableRows(tableValue, tableInput);
                        itemsForUpdate.put(tableId, tableValue);
                    } else {
                        Timber.e("cannot find table value for table selection");
                    }
                }
            }
        } else if (navigationAction == NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT) {
            // The edited PDF form is cloned under the parent control's id and copied into a new
            // document value with its form fields, which replaces the parent's value.
            if (formResult.parentControlId == null || StringUtils.isEmpty(formResult.parentControlId)) {
                Timber.e("Empty arguments from pdf editor");
            } else {
                final String parentControlId = formResult.parentControlId;
                if (StringUtils.isNotEmpty(parentControlId)) {
                    SPdfFormValue pdfFormValue = ((SPdfFormValue)resultValue.getValues().get(0)).clone(parentControlId);
                    SPdfDocumentValue pdfDocumentValue = new SPdfDocumentValue(parentControlId);
                    pdfFormValue.copyTo(pdfDocumentValue);
                    pdfDocumentValue.setPdfFormFields(pdfFormValue.getPdfFormFields());
                    formValue.addControlValue(pdfDocumentValue);
                    itemsForUpdate.put(parentControlId, pdfDocumentValue);

                }
            }
        } else if (navigationAction == NavigationAction.SELECT_ADDRESS_FROM_LIST || navigationAction == NavigationAction.SELECT_CREDIT_CARD_FROM_LIST) {
            if (formResult.tableId == null) {
                Timber.e("Empty arguments from input with list");
            } else if (resultValue.getValues().size() != 1) {
                Timber.e("Invalid value for list selection result");
            } else {
                String tableId = formResult.tableId;
                SValue result = resultValue.getValues().get(0);
                SValue value = formValue.getValueByControlId(tableId);
                if (value != null && result != null) {
                    if (navigationAction == NavigationAction.SELECT_ADDRESS_FROM_LIST) {
                        SAddressInputValue addressValue = ((SAddressInputValue) value);
                        addressValue.setAddress(((SAddressInputValue) result).getAddress());
                    } else {
                        SCardInputValue cardValue = ((SCardInputValue) value);
                        cardValue.setCreditCard(((SCardInputValue) result).getCreditCard());
                    }
                    itemsForUpdate.put(tableId, value);
                }
            }
        } else if (navigationAction == NavigationAction.ADD_CREDIT_CARD_FORM) {
            if (formResult.tableId == null) {
                Timber.e("Empty arguments from card input");
            } else {
                String tableId = formResult.tableId;
                SCardInputValue value = (SCardInputValue)formValue.getValueByControlId(tableId);
                if (value != null) {
                    SCardInputValue.CreditCard creditCard = new SCardInputValue.CreditCard();
                    CardInput control = (CardInput) SnappiiApplication.getConfig().getControlById(tableId);
                    for (SValue item : resultValue.getValues()) {
                        if (item.getControlId().equals(control.getCardNumberCtrlId())) {
                            creditCard.setNumber(item.getTextValue());
                        } else if (item.getControlId().equals(control.getExpMonthCtrlId())) {
                            creditCard.setExpMonth(item.getTextValue());
                        } else if (item.getControlId().equals(control.getExpYearCtrlId())) {
                            creditCard.setExpYear(item.getTextValue());
                        } else if (item.getControlId().equals(control.getCvcCtrlId())) {
                            creditCard.setCvc(item.getTextValue());
                        } else if (item.getControlId().equals(control.getCardholderNameCtrlId())) {
                            creditCard.setCardholderName(item.getTextValue());
                        } else if (item instanceof SAddressInputValue) {
                            if (!item.isEmpty()) {
                                SAddressInputValue.Address address = ((SAddressInputValue) item).getAddress();
                                creditCard.setAddressLine1(address.getLine1());
                                creditCard.setAddressLine2(address.getLine2());
                                creditCard.setAddressCity(address.getCity());
                                creditCard.setAddressState(address.getState());
                                creditCard.setAddressCountry(address.getCountry());
                                creditCard.setAddressZip(address.getZip());
                            }

                        }
                        creditCard.setBrand(new CreditCardValidator().getType(creditCard.getNumber()));
                    }
                    value.setCreditCard(creditCard);
                    itemsForUpdate.put(tableId, value);
                }
            }
        }
        // A payment control configured to submit its parent submits this form when the returned
        // value's parent is this form.
        if (resultValue != null) {
            String controlId = resultValue.getControlId();
            Control control = SnappiiApplication.getConfig().getControlById(controlId);
            if (control instanceof PaymentControl &&
                    ((PaymentControl) control).isSubmitParentForm() &&
                    resultValue.getParentControlId().equals(getControlId())) {
                formSubmit();
            }
        }

        // Updated values lose their default flag so later default recalculations do not overwrite
        // them, and the form is marked as edited.
        if (!itemsForUpdate.isEmpty()) {
            for (SView formView : pagerAdapter.getAttachedViews()) {
                String controlId = formView.getControlId();
                if (itemsForUpdate.containsKey(controlId)) {
                    SValue updatedValue = itemsForUpdate.get(controlId);
                    updatedValue.setParentValue(formValue);
                    updatedValue.setDefault(false);
                    setNeedRecalculate(true);
                    formView.setValue(updatedValue);
                }
            }
            formulasManager.recalculateDependentCalc(itemsForUpdate.keySet());
            radioInputManager.updateValues();
            onUserInput();
        }
    }

    /**
     * Queues, in this order, a submit, the pending form result and an initial-state snapshot, each
     * only when its behaviour flag is set; they run in onPageCreated.
     */
    public void performBehaviour() {
        if (behaviourConfig != null) {
            if (behaviourConfig.needSubmitAfterLoad) {
                Runnable runnable = new FormSubmitTask();
                afterPageCreatedTasks.add(runnable);
            }

            if (behaviourConfig.needProcessResult) {
                Runnable runnable = new FormResultTask();
                afterPageCreatedTasks.add(runnable);
            }
            if (behaviourConfig.needSaveInitialState) {
                Runnable runnable = new SaveInitialStateTask();
                afterPageCreatedTasks.add(runnable);
            }
        }
    }

    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }

    /**
     * Collects FormInputs from the adapter's pages, descending into containers without listing the
     * containers themselves.
     */
    private List<FormInput> getAllFormInputs() {
        return getAllFormInputs(pagerAdapter.getAllPage());
    }

    private List<FormInput> getAllFormInputs(List<SnappiiPage> pages) {
        List<FormInput> result = new ArrayList<>();
        List<Control> controls;
        for (SnappiiPage page : pages) {
            controls = page.getControls();
            for (Control control : controls) {
                if (control instanceof ContainerControl) {
                    result.addAll(getAllFormInputs(control.getPages()));
                } else if (control instanceof FormInput) {
                    result.add((FormInput) control);
                }
            }
        }
        return result;
    }

    /**
     * Recalculation is forced on while results are delivered so value changes they cause are
     * processed, then restored. Nested forms receive the results through sendActivityResults,
     * which queues them if their pages are not built yet; every other waiting view gets every
     * bundle.
     */
    private void applyActivityResults(Collection<SBundle> data) {
        boolean isNeedRecalculate = wantReceive();
        setNeedRecalculate(true);
        Timber.d("logging sendActivityResults()");
        for (SView view : pagerAdapter.getAttachedViews()) {
            if (view instanceof FormView) {
                ((FormView) view).sendActivityResults(data);
            } else {
                for (SBundle bundle : data) {
                    if (view instanceof WaitActivityResult) {
                        WaitActivityResult viewActivityResult = (WaitActivityResult) view;
                        prepareWaitActivity(view);
                        viewActivityResult.onActivityResult(bundle);
                    }
                }
            }
        }
        setNeedRecalculate(isNeedRecalculate);
    }

    /**
     * Contact selection views receive the attached views before the result is delivered to them.
     */
    private void prepareWaitActivity(SView viewForPrepare) {
        if (viewForPrepare instanceof SSelectContactView) {
            ((SSelectContactView) viewForPrepare).setViews(pagerAdapter.getAttachedViews());
        }
    }

    /**
     * Validates all form inputs on the adapter's pages against the current form value.
     */
    public ValidationResult formValidate() {
        return new FormValidator().validateForm(getAllFormInputs(), formValue);
    }

    /**
     * A result with a message shows a dialog and navigates after OK; without a message the
     * navigation is posted directly. Navigation goes to the failing control, or to the reported
     * page when no control id is given.
     */
    private void showValidationError(final ValidationResult validationResult) {
        if (validationResult.getStatus() == ValidationResult.VALID) {
            return;
        }

        final Runnable navigateToMistake = new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isNotEmpty(validationResult.getControlId())) {
                    navigateToControl(validationResult.getControlId());
                } else {
                    // Used when the validation result has no control id, only a page index.
                    viewPager.setCurrentPage(validationResult.getPage());
                }
            }
        };
        if (validationResult.getMessage() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(Utils.getLocalString(validationResult.getMessage()))
                    .setCancelable(false)
                    .setPositiveButton(Utils.getLocalString("okButton"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    navigateToMistake.run();
                                }
                            });
            builder.create().show();
        } else {
            handler.post(navigateToMistake);
        }
    }

    /**
     * Controls for which the factory returns no value are skipped; the rest get a value marked
     * empty and not default, replacing the current one.
     */
    private void createEmptyValues(List<Control> controls) {
        for (Control item : controls) {
            SValue value = SValueFactory.createControlValue(item, null);
            if (value != null) {
                value.setEmpty(true);
                value.setDefault(false);
                formValue.addControlValue(value);
            }
        }
    }

    /**
     * True when any of the form's actions is a login or sign-up submission.
     */
    private boolean isLoginOrSignUpAction(Control control) {
        if (control instanceof UniversalForm) {
            for (FormAction action : ((UniversalForm) control).getActions()) {
                boolean isLogin = "submitLogin".equals(action.getActionType()) ||
                        "submitSignUp".equals(action.getActionType());
                if (isLogin) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Runs when this form's submission succeeded. Input is marked clean, history saved and saved
     * local data reset. Items-set inputs close by default; UniversalForms and PDF form controls
     * follow their action after submit, which can be close, reset or clear.
     */
    private void doAfterFormSubmit() {
        hasUserInput = false;

        saveInputHistory();
        resetSavedData();

        boolean closeForm = control instanceof AbstractItemsSetInput;
        boolean resetForm = false;
        boolean clearForm = false;

        if (control instanceof UniversalForm || PdfFormControl.isPdfFormControl(control)) {
            UniversalForm universalForm;
            if (control instanceof UniversalForm) {
                universalForm = (UniversalForm) control;
            } else {
                universalForm = PdfFormControl.getPdfControl(control);
            }
            clearForm = universalForm.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.CLEAR;
            resetForm = universalForm.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.RESET;
            closeForm = universalForm.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.CLOSE;
        }

        if (closeForm) {
            // Only payment controls pass true here; other forms close with the save prompt turned
            // off.
            saveAndBack(control instanceof PaymentControl);
        } else if (resetForm) {
            reset(false);
        } else if (clearForm) {
            formClear(false);
        }

        // After a reset or clear the pager goes back to the first page.
        if (resetForm || clearForm) {
            viewPager.setCurrentPage(0);
        }

    }

    /**
     * Each FormInput with history enabled adds its non-empty, non-blank text to the stored
     * history.
     */
    private void saveInputHistory() {
        for (FormInput formInput : getAllFormInputs()) {
            if (formInput.isSaveInputHistory()) {
                SValue inputValue = formValue.getValueByControlId(formInput.getControlId());
                if (!inputValue.isEmpty() && StringUtils.isNotBlank(inputValue.getTextValue())) {
                    InputHistoryManager.addToHistory(formInput.getControlId(), inputValue.getTextValue());
                }
            }
        }
    }

    @Override
    public void onUserInput() {
        hasUserInput = true;
    }

    public void setAppMenuProvider(AppMenuProvider appMenuProvider) {
        this.appMenuProvider = appMenuProvider;
    }

    /**
     * Pauses stateful children and stops listening to data-source and preload events until
     * onResume.
     */
    @Override
    public void onPause() {
        if (!isDestroyed && pageCreated) {
            for (SView child : pagerAdapter.getAttachedViews()) {
                if (child instanceof ActivityLifecycleListener) {
                    ((ActivityLifecycleListener) child).onPause();
                }
            }
        }
        DataSourceManager.getInstance().unregisterInvalidateListener(this);
        DataPreloadManager.getInstance().unregisterStateChangedListener(this);
    }

    /**
     * Re-registers for data-source invalidation and preload events; resuming children is queued
     * when pages are not built yet.
     */
    @Override
    public void onResume() {
        Runnable onResumeTask = new ResumeTask();
        if (control != null) {
            initInvalidateWhenDataSourceChanged();
        }
        if (pageCreated) {
            onResumeTask.run();
        } else {
            afterPageCreatedTasks.add(onResumeTask);
        }
        updateAppInfo();
        DataPreloadManager.getInstance().registerStateChangedListener(this);
    }

    /**
     * Ignored while a submission is running. The reset runs on the main thread through the
     * handler, so setValue or destroy dropping the handler's callbacks also drops a pending reset.
     */
    @Override
    public void onDataSourceInvalidated(int dataSourceId, DataSourceInvalidateListener.Reason reason,
                                        List<String> primaryKeyFieldIds, Map<String, String> filterValuesMap) {
        if (formSubmissionInProgress) {
            return;
        }
        handler.post(() -> reset(false));
    }

    /**
     * Finds the page whose top-level controls contain the id; if it is on several pages, the last
     * one wins, and an id not found there leaves page 0. Scrolling happens now if the page's views
     * exist, otherwise after it is created, and the pager moves to that page.
     */
    public void navigateToControl(String controlIdToOpen) {
        final int pageCount = pagerAdapter.getCount();
        int pageNum = 0;
        for (int page = 0; page < pageCount; page++) {
            SnappiiPage snappiiPage = pagerAdapter.getPage(page);
            List<Control> controls = snappiiPage.getControls();
            for (Control control : controls) {
                String controlId = control.getControlId();
                if (controlId.equals(controlIdToOpen)) {
                    pageNum = page;
                    break;
                }
            }
        }
        Runnable navigationRunnable = new NavigateToViewTask(controlIdToOpen, pageNum);
        List<SView> views = pagerAdapter.getViewsOnPage(pageNum);
        if (views.isEmpty()) {
            afterPageCreatedTasks.add(navigationRunnable);
        } else {
            navigationRunnable.run();
        }

        if (viewPager.getCurrentPage() != pageNum) {
            viewPager.setCurrentPage(pageNum);
        }
    }

    /**
     * Returns the first attached view with this control id, or null.
     */
    private SView findViewByControlId(final String controlId) {
        Optional<SView> viewOptional =  FluentIterable.from(pagerAdapter.getAttachedViews())
                .firstMatch(new Predicate<SView>() {
                    @Override
                    public boolean apply(SView sView) {
                        return sView != null && controlId.equals(sView.getControlId());
                    }
                });
        return viewOptional.isPresent() ? viewOptional.get() : null;
    }

    /**
     * A nested FormView reports through its own listeners, so the parent's listener is not stored.
     */
    @Override
    public void setSViewListener(SViewListener viewListener) {
        //do nothing
    }

    /**
     * Children are told before destroy clears the adapter that holds them.
     */
    @Override
    public void onDestroyView() {
        dispatchOnDestroyView();
        destroy();
    }

    private void dispatchOnDestroyView() {
        if (!pageCreated || isDestroyed) {
            return;
        }
        for (final SView attachedView : pagerAdapter.getAttachedViews()) {
            if (attachedView instanceof ViewLifecycleListener) {
                ((ViewLifecycleListener) attachedView).onDestroyView();
            }
        }
    }

    public void setSubmitterFactory(SubmitterFactory submitterFactory) {
        this.submitterFactory = submitterFactory;
    }

    /**
     * Pushes the new offline state to every offline-preload button, marking its value non-empty so
     * it is shown.
     */
    @Override
    public void onOfflineStateChanged(boolean isOfflineDataEnabled) {
        for (SView view : pagerAdapter.getAttachedViews()) {
            if (view instanceof SOfflineButtonProgressView) {
                SOfflineButtonProgressView offlineView = ((SOfflineButtonProgressView) view);
                SOfflineDataPreloadValue value = offlineView.getValue();
                value.setChecked(isOfflineDataEnabled);
                value.setEmpty(false);
                offlineView.setValue(value);
            }
        }
    }

    /**
     * Same as above for the preload's progress flag.
     */
    @Override
    public void onProgressStateChanged(boolean inProgress) {
        for (SView view : pagerAdapter.getAttachedViews()) {
            if (view instanceof SOfflineButtonProgressView) {
                SOfflineButtonProgressView offlineView = ((SOfflineButtonProgressView) view);
                SOfflineDataPreloadValue value = offlineView.getValue();
                value.setLoadingInProgress(inProgress);
                value.setEmpty(false);
                offlineView.setValue(value);
            }
        }
    }

    /**
     * Only preview production modules refresh app info, on a new background thread.
     */
    public void updateAppInfo() {
        final SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        if (appModule == null) {
           return;
        }
        if (appModule.isPreviewProductionModule()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    appModule.updateAppInfo();
                }
            }).start();
        }
    }

    public void setNeedLoginListener(NeedLoginListener needLoginListener) {
        this.needLoginListener = needLoginListener;
    }

    public NeedLoginListener getNeedLoginListener() {
        return needLoginListener;
    }

    public ControlValueFormulasManager getFormulasManager() {
        return formulasManager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //not used
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //not used
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public SFormValue getValue() {
        return formValue;
    }

    @Override
    public void setValue(SFormValue value) {
        // Pending posted work belongs to the old value, so it is removed; the pages are torn down
        // and the load pipeline starts for the new value.
        handler.removeCallbacksAndMessages(null);
        pageCreated = false;
        cleanContent();
        formValue = value;
        loadData();
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    /**
     * Forwards the bundle to every waiting attached view and reports it as not consumed.
     */
    @Override
    public boolean onActivityResult(SBundle bundle) {
        for (SView attachedView : pagerAdapter.getAttachedViews()) {
            if (attachedView instanceof WaitActivityResult) {
                ((WaitActivityResult) attachedView).onActivityResult(bundle);
            }
        }
        return false;
    }

    /**
     * Removes the built page content but keeps the progress bar created in init.
     */
    private void cleanContent() {
        Timber.d("cleanContent()");
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof ProgressBar) {
                continue;
            }
            removeViewInLayout(child);
        }
    }


    /**
     * Loads the form in stages on background threads: form-level auto-fill values, a data source
     * item for auto-fill, values for every control still without one, optional saved data, then
     * radio groups, formula setup and location permission. The result, whether saved data was
     * loaded, reaches onDataLoaded on the main thread.
     */
    private void loadData() {
        progressBar.setVisibility(View.VISIBLE);
        compositeDisposable.clear();

        Disposable disposable = Single.<List<SValue>>create(emitter -> {
            FormFieldsAutoFiller formFieldsAutoFiller = new FormFieldsAutoFiller();
            formFieldsAutoFiller.setKey(formValue.getKey());
            List<SValue> values = formFieldsAutoFiller.getAutoFillValues(control);
            if (!emitter.isDisposed()) {
                emitter.onSuccess(values);
            }
        })
                .subscribeOn(Schedulers.io())
                .flatMap((Function<List<SValue>, SingleSource<Optional<DatasourceItem>>>) values -> {
                    // Kept so reset can add the same values again without reloading.
                    formLevelAutoFillValues = values;
                    FormDatasourceItemAutoFiller formDatasourceItemAutoFiller = new FormDatasourceItemAutoFiller(type);
                    formDatasourceItemAutoFiller.setKey(formValue.getKey());
                    DatasourceItem datasourceItem = formDatasourceItemAutoFiller.getAutoFillDatasourceItem(control, formValue.getDatasourceItem(), formValue.getMode());
                    if (datasourceItem != null) {
                        formValue.setDatasourceItem(datasourceItem);
                    }
                    return Single.just(Optional.fromNullable(datasourceItem));
                })
                .subscribeOn(Schedulers.io())
                .flatMap((Function<Optional<DatasourceItem>, SingleSource<List<SValue>>>) autoFillItem -> {
                    // Form-level auto-fill values only fill controls the current form value has no
                    // value for.
                    datasourceItemForAutoFill = autoFillItem.isPresent() ? autoFillItem.get() : null;
                    for (SValue value : formLevelAutoFillValues) {
                        SValue existingValue = formValue.getValueByControlId(value.getControlId());
                        if (existingValue == null) {
                            formValue.addControlValue(value);
                        }
                    }

                    return Single.just(createControlValues(datasourceItemForAutoFill,
                            getControl().getPages(),
                            formValue.getValues(),
                            getType(),
                            formValue.getMode()));
                })
                .subscribeOn(Schedulers.io())
                .flatMap((Function<List<SValue>, SingleSource<Map<String, Object>>>) values -> {
                    // Saved data is read after the created values are added, so loaded values can
                    // replace them.
                    formValue.addControlValues(values);
                    final boolean savedState;
                    if (behaviourConfig.needLoad) {
                        savedState = loadFormDataFromDatabase(formValue);
                    } else {
                        savedState = false;
                    }

                    radioInputManager = new RadioInputManager(formValue);
                    radioInputManager.updateValues();
                    radioInputManager.updateGroupsValue();
                    List<Control> controls = getAllControls();
                    recalculateOnSubmitControlIds = collectRecalculateOnSubmitControls(controls);
                    // Both sets are derived from the full config control list, including controls
                    // nested in containers.
                    manualRefreshedControlIds = collectManualRefreshedViews(controls);
                    // The callback records a detected cycle; rebuildingContent then skips the
                    // initial recalculation and shows an alert.
                    formulasManager = new ControlValueFormulasManager(controls, formValue,
                            (formula, formulaControl) -> {
                                cyclicFormula = formula;
                                cyclicControl = formulaControl;
                            });

                    final Map<String, Object> result = new HashMap<>();
                    result.put("savedState", savedState);
                    result.put("isPermissionGranted", false);
                    final Single single;
                    // When formulas need a location, permission is requested through the activity,
                    // which must be an RxPermissionDispatcherActivity; a grant also starts a
                    // single location update.
                    if (formulasManager.needLocationPermission()) {
                        LocationStrategy strategy =
                                SnappiiApplication.getInstance().getAppModule()
                                        .getLocationProvider().getStrategy();
                        single = strategy.checkLocation((RxPermissionDispatcherActivity) getContext())
                                .doOnSuccess(isGranted -> {
                                    if (isGranted) {
                                        compositeDisposable.add(strategy.singleUpdate().subscribe(location -> { }, Timber::e));
                                        result.put("isPermissionGranted", true);
                                    }
                                })
                                .flatMap(isGranted -> {
                                    result.put("savedState", savedState);
                                    return Single.just(result);
                                });
                    } else {
                        single = Single.just(result);
                    }

                    return single;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .flatMap((Function<Map<String, Object>, SingleSource<Boolean>>) result -> {
                    // Polling checks the latitude once per second; a value of 0 is treated as no
                    // fix yet.
                    Boolean savedState = (Boolean) result.get("savedState");
                    boolean isLocationPermissionGranted = (boolean) result.get("isPermissionGranted");
                    final LocationStrategy strategy =
                            SnappiiApplication.getInstance().getAppModule().getLocationProvider().getStrategy();
                    if (isLocationPermissionGranted) {
                        // wait up to 15 seconds for the first location fix
                        int timer = 15;
                        do {
                            if (strategy.getLocation().getLatitude() != 0) {
                                break;
                            }
                            Thread.sleep(1000);
                        } while(--timer > 0);
                    }
                    return Single.just(savedState);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccessConsumer(), onErrorConsumer());
        compositeDisposable.add(disposable);
    }

    private void showCyclicDependencyAlert() {
        StringBuilder sb = new StringBuilder();
        sb.append("Cyclic dependency found in formula ")
                .append(cyclicFormula);
        if (cyclicControl != null) {
            sb.append("\n")
                    .append("Control name: ")
                    .append(cyclicControl.getName())
                    .append(",").append(" control type: ")
                    .append(cyclicControl.getClass().getSimpleName());
        }
        sb.append("\n").append("Formulas will not work on this page");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle("Warning")
                .setMessage(sb)
                .setPositiveButton("OK", (dialog, which) -> {
            //do nothing
        });
        alertDialog.create().show();
    }

    /**
     * Successful loads build the pages.
     */
    private Consumer<? super Boolean> onSuccessConsumer() {
        return this::onDataLoaded;
    }

    /**
     * A failed load hides the progress bar and shows the error message as a toast; no pages are
     * built.
     */
    private Consumer<? super Throwable> onErrorConsumer() {
        return throwable -> {
            Timber.e(throwable);
            progressBar.setVisibility(View.GONE);
            showTooltip(throwable.getMessage());
        };
    }

    /**
     * Pages are built before this form registers for data-source invalidations.
     */
    private void onDataLoaded(Boolean savedState) {
        rebuildingContent(savedState);
        initInvalidateWhenDataSourceChanged();
    }

    /**
     * Only UniversalForms with connected data sources register; invalidations then trigger a
     * reset.
     */
    private void initInvalidateWhenDataSourceChanged() {
        if (control instanceof UniversalForm) {
            Collection<Integer> connectedDatasources = ((UniversalForm) control).getConnectedDatasources();
            if (connectedDatasources != null && !connectedDatasources.isEmpty()) {
                DataSourceManager.getInstance().registerInvalidateListener(this, connectedDatasources.toArray(
                        new Integer[connectedDatasources.size()]));
            }
        }
    }

    /**
     * Enables formulas and binds this view as their listener. Without a cycle all formulas
     * recalculate first and the pages are built in the completion callback; defaults are not
     * calculated when the config turns them off or saved data was loaded.
     */
    private void rebuildingContent(boolean savedState) {
        Timber.d("logging rebuildingContent()");
        if (control instanceof UniversalForm) {
            showFormFillingPercent = ((UniversalForm) control).isPercent();
        }
        DataPreloadManager.updateValue(formValue);
        formulasManager.setEnabled(true);
        formulasManager.setListeners(this, this, this, this, this, this);
        if (cyclicFormula != null) {
            createPages();
            showCyclicDependencyAlert();
        } else {
            formulasManager.recalculateAll(!behaviourConfig.needRefreshManualControls,
                    !behaviourConfig.needCalcDefault || savedState, () -> createPages());
        }
    }

    /**
     * Hides the progress bar and builds the view factory, adapter and pager; page creation then
     * calls back into onPageCreated.
     */
    private void createPages() {
        progressBar.setVisibility(View.GONE);
        sViewFactory = new SViewFactory(getContext(), NewSnappiiRequestor.getSharedInstance());
        pagerAdapter = createPageAdapter(sViewFactory, formValue);
        createViewPager();
        setFocusIfNeed();
    }

    private void showTooltip(String errorMessage) {
        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Framed-view forms do not take focus; other forms take focus themselves before their children
     * so no input field gets it on open.
     */
    private void setFocusIfNeed() {
        Control control = getControl();
        boolean needFocusLayout = true;
        if (control instanceof UniversalForm) {
            needFocusLayout = !UniversalForm.FrameType.FRAMED_VIEW.equals(((UniversalForm) control).getFrameType());
        }
        if (needFocusLayout) {
            setFocusableInTouchMode(true);
            setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            requestFocus();
        }
    }

    /**
     * The adapter gets the config's pages, the form value and this view as listener; PDF-capable
     * controls start in PDF or form mode as configured.
     */
    public FormPageAdapter createPageAdapter(SViewFactory factory, SFormValue formValue) {
        FormPageAdapter formPageAdapter = new FormPageAdapter(factory);
        formPageAdapter.addPageAll(getControl().getPages());
        formPageAdapter.setFormValue(formValue);
        formPageAdapter.setListener(this);
        if (SnappiiPdfFormViewKt.canDisplayAsPdfForm(control)) {
            final PdfForm pdfControl = (PdfForm) control;
            formPageAdapter.switchMode(pdfControl.isViewAsPdf() ? FormMode.PDF : FormMode.FORM);
        }
        return formPageAdapter;
    }

    /**
     * More than one page inflates the pager layout with a page indicator and the
     * filling-percentage view and opens the restored page; a single page uses a single-page pager
     * without those views.
     */
    protected void createViewPager() {
        if (pagerAdapter.getCount() > 1) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            final View formViewLayout = inflater.inflate(R.layout.form_view, this, true);
            final MultiplePageViewPager pager = formViewLayout
                    .findViewById(R.id.pager);
            viewPager = pager;
            viewPager.setAdapter(pagerAdapter);
            pageIndicator = formViewLayout
                    .findViewById(R.id.pagerTitleStrip);
            pageIndicator.setFades(false);
            pageIndicator.setViewPager(pager);
            pageIndicator.setOnPageChangeListener(this);
            viewPager.setCurrentPage(initPageNumber);
            fillingPercentView = formViewLayout.findViewById(R.id.fillingPercent);
            fillingPercentView.setVisibility(showFormFillingPercent ? VISIBLE : GONE);
            fillingPercentView.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
        } else {
            viewPager = new SinglePageViewPager(this);
            viewPager.setOnPageChangeListener(this);
            viewPager.setAdapter(pagerAdapter);
        }
    }

    /**
     * Collects ids of CalculatedFields marked to recalculate on submit.
     */
    private static Set<String> collectRecalculateOnSubmitControls(List<Control> controls) {
        final Set<String> controlIdList = new HashSet<>();
        for (Control control : controls) {
            if (!(control instanceof CalculatedField)) {
                continue;
            }
            if (((CalculatedField)control).isRecalculateOnSubmit()) {
                controlIdList.add(control.getControlId());
            }
        }
        return controlIdList;
    }

    /**
     * SelectButtons contribute all the controls they select; CalculateButtons contribute only
     * their targets that are DS calculated fields.
     */
    private static List<String> collectManualRefreshedViews(List<Control> controls) {
        ArrayList<String> viewIds = new ArrayList<>();
        for (Control control : controls) {
            if (control instanceof SelectButton) {
                viewIds.addAll(((SelectButton) control).getSelectControls());
            } else if (control instanceof CalculateButton) {
                for (String fieldId : ((CalculateButton) control).getCalculatedFieldsId()) {
                    Control formulaControl = SnappiiApplication.getConfig().getControlById(fieldId);
                    if (formulaControl instanceof DSCalculatedField) {
                        viewIds.add(fieldId);
                    }
                }
            }
        }
        return viewIds;
    }

    /**
     * Creates values only for controls that have no value yet, filled from the data source item.
     * Example: in edit mode a table input gets an empty value, and when formType is 1 every
     * FormInput does too; other cases get values filled from the item.
     */
    private List<SValue> createControlValues(DatasourceItem item, List<SnappiiPage> pages, List<SValue> values, int formType, int mode) {
        Map<String, Control> controls = getControlsOnAllPages(pages);
        for (SValue itemValue : values) {
            controls.remove(itemValue.getControlId());
        }
        List<SValue> result = new ArrayList<>();
        for (Control control : controls.values()) {
            boolean createEmptyValue = false;
            if ((formType == 1)
                    && (mode == SFormValue.MODE_EDIT)
                    && (control instanceof FormInput)) {
                createEmptyValue = true;
            }

            if ((mode == SFormValue.MODE_EDIT)
                    && (control instanceof AbstractTableInput)) {
                createEmptyValue = true;
            }
            result.add(SValueFactory.createControlValue(control, item, createEmptyValue));
        }
        return result;
    }

    public interface OnChangeTitleListener {
        void onChangeTitle(boolean submitButtonsOnPage, String title);
    }

    public interface NeedLoginListener {
        void needLogin();
    }

    /**
     * Defers activity results until the pages exist.
     */
    private final class ActivityResultsTask implements Runnable {
        private final Collection<SBundle> data;

        ActivityResultsTask(Collection<SBundle> data) {
            this.data = data;
        }

        @Override
        public void run() {
            applyActivityResults(data);
        }
    }

    /**
     * Applies saved child states by control id once the pages exist, then empties the map.
     */
    private final class LoadStateTask implements Runnable {
        private final HashMap<String, Serializable> nestedViewState;

        LoadStateTask(HashMap<String, Serializable> nestedViewState) {
            this.nestedViewState = nestedViewState;
        }

        @Override
        public void run() {
            for (final SView attachedView : pagerAdapter.getAttachedViews()) {
                if ((attachedView instanceof HasSerializableState)
                        && nestedViewState.containsKey(attachedView.getControlId())) {
                    ((HasSerializableState) attachedView).loadState(nestedViewState.get(attachedView.getControlId()));
                }
            }
            nestedViewState.clear();
        }
    }

    /**
     * Queued by performBehaviour when the form should submit right after loading.
     */
    private final class FormSubmitTask implements Runnable {
        @Override
        public void run() {
            formSubmit();
        }
    }

    /**
     * Resumes stateful children once pages exist.
     */
    private final class ResumeTask implements Runnable {
        @Override
        public void run() {
            for (final SView view : pagerAdapter.getAttachedViews()) {
                if (view instanceof ActivityLifecycleListener) {
                    ((ActivityLifecycleListener) view).onResume();
                }
            }
        }
    }

    /**
     * Takes the snapshot that reset(true) restores.
     */
    private final class SaveInitialStateTask implements Runnable {
        @Override
        public void run() {
            saveInitialState();
        }
    }

    /**
     * Applies the form result carried in the behaviour config once pages exist.
     */
    private final class FormResultTask implements Runnable {
        @Override
        public void run() {
            onFormResult(behaviourConfig.formResult);
        }
    }

    /**
     * Scrolls to the top of the matching view on the given page, posted so the view's position is
     * current; a missing page layout is only logged.
     */
    private final class NavigateToViewTask implements Runnable {
        final String controlIdToOpen;
        final int pageNum;

        NavigateToViewTask(String controlIdToOpen, int pageNum) {
            this.controlIdToOpen = controlIdToOpen;
            this.pageNum = pageNum;
        }

        @Override
        public void run() {
            List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(pageNum);
            for (final SView sView : viewsOnPage) {
                if (sView.getControlId().equals(controlIdToOpen)) {
                    FormLayout formLayout = viewPager.getPageView(pageNum);
                    if (formLayout != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                int scrollTo = ((View) sView).getTop();
                                formLayout.scrollFormToY(scrollTo);
                            }
                        });
                    } else {
                        Timber.d("NavigateToViewTask: FormLayout is null. pageNumber = " + pageNum);
                    }
                }
            }
        }
    }

    public interface ChooseFormatCallback {
        void onReportFormatSelected(FormSubmitTaskRecord.UserChosenReportType report);
    }

    /**
     * Serializable snapshot produced by getState and consumed by loadState; nestedViewState maps
     * child control ids to their own states.
     */
    public static class State implements Serializable {
        private static final long serialVersionUID = -1151384338040462737L;

        boolean hasUserInput = false;
        public String parentControlId = "";
        int formViewType = 0;
        int currentPageNumber;
        int scrollY;
        HashMap<String, Serializable> nestedViewState = new HashMap<>();
        private FormBehaviourConfig formBehaviourConfig = new FormBehaviourConfig();
    }
}
