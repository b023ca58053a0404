/*
 * Shows a list-type form value as delimited text and lets the user pick its entries from a choice
 * dialog, where the choices come either from a static option set in the control's configuration or
 * from a data source query. init asks a small factory for one AbstractChoicesSource
 * implementation, and dialogs and refreshes are delegated to it. Each source keeps a set of
 * checked keys and writes every selection back through valueChanged, which stores the value,
 * rebuilds the text and the required-field error, and notifies the SViewListener. The data-source
 * path builds a select query, optionally narrowed by the selection of a parent multichoice
 * control, runs it on an io thread and handles the result on the main thread. The result either
 * fills a dialog or silently re-selects matching rows. init must run before any other method, and
 * clear needs a value to have been set first.
 */
package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.ChoiceFromDBOptions;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.MultipleChoiceList.ChoiceListSource;
import com.solrafen.snappii.config.controls.MultipleChoiceList.ViewMode;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.ui.adapters.FilteredChoiceListAdapter;
import com.solrafen.snappii.ui.adapters.FilteredChoiceListAdapter.ChoicesListener;
import com.solrafen.snappii.ui.adapters.FilteredChoiceListAdapter.ChooseItemTransformer;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.advanced.list.presenter.DataSourceDataPager;
import com.solrafen.snappii.ui.view.advanced.list.presenter.DataSourceInteractor;
import com.solrafen.snappii.ui.view.customListDialog.CustomListDialog;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SValue;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * A form view whose value is an SListValue; taps are forwarded to an SButtonListener, and the
 * choice dialog is opened only through showChoicesDialog.
 */
public class SMultiChoiceView
        extends SEditTextView
        implements View.OnClickListener,
        ViewLifecycleListener,
        SCanBeChanged,
        SCanBeCleared,
        SClickable,
        SView<SListValue> {

    /**
     * Notified by the choice sources when the user confirms a dialog; AbstractChoicesSource reads
     * this field directly, and it is null after onDestroyView.
     */
    private UserInputListener listener;
    private SValue defaultValue;
    /**
     * Null until init runs; every dialog, refresh and checked-key operation goes through this
     * object.
     */
    private AbstractChoicesSource choiceSourceImpl;
    /**
     * Built in init and placed in beforeTextGroup; while a background load runs it is shown in
     * place of the hint.
     */
    private ProgressBar progressBar;
    /**
     * Null until setValue is first called; clear and setValue dereference it without a check, so a
     * value must be set before either is used.
     */
    private SListValue value;
    private MultipleChoiceList control;
    /**
     * Starts as DUMMY so valueChanged can call it before a real listener is registered;
     * onDestroyView sets it to null, which is why valueChanged checks for null.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * When this is null, onClick does nothing.
     */
    private SButtonListener sButtonListener;

    public SMultiChoiceView(Context applicationContext, String inputThemeName) {
        super(applicationContext,inputThemeName);
    }

    /**
     * Must be called once before the view is used, because the hint, font, required flag and
     * choice source all come from the control passed here.
     */
    public void init(MultipleChoiceList control) {

        progressBar = new ProgressBar(getContext());
        // The spinner is only as wide as it needs to be, fills the row's height and sits
        // vertically centred at the left edge.
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((LinearLayout.LayoutParams) progressBar.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

        // Stays hidden until showInternalProgress(true) is called for a background load.
        progressBar.setVisibility(GONE);
        beforeTextGroup.addView(progressBar);

        this.control = control;
        // A blank placeholder leaves whatever hint the view already had.
        if (StringUtils.isNotBlank(control.getPlaceHolder())) {
            setHint(control.getPlaceHolder());
        }
        setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()), StylingUtils.getStyleByName(control.getCustomFontStyle()));
        setOnClickListener(this);

        // The required flag also decides, in refreshInstructions, whether an empty value shows an
        // error.
        setRequired(control.isRequired());

        // The chosen source keeps a back-reference to this view and reads the value, context and
        // input listener through it.
        choiceSourceImpl = ChoiceSourceFactory.getChoiceSourceImpl(control, this);
    }

    /**
     * The control id is assigned before init, so getControlId is already valid when init and the
     * choice source run.
     */
    public static SView createView(Context applicationContext, MultipleChoiceList ctrl) {
        SMultiChoiceView v = new SMultiChoiceView(applicationContext, ctrl.getInputThemeName());
        v.setControlId(ctrl.getControlId());
        // The view is made non-focusable, so a tap is handled only as a click through onClick.
        v.setFocusable(false);
        v.init(ctrl);
        v.setOnClickListener(v);

        return v;
    }

    @SuppressWarnings("OverlyLongMethod")
    @Override
    public void onClick(View v) {
        // All three conditions must hold: the view is enabled, the view-level enabled flag is set,
        // and a button listener is registered. The dialog itself is not opened here; the listener
        // decides whether to call showChoicesDialog.
        if (isEnabled() && isViewEnabled() && sButtonListener != null) {
            sButtonListener.onSButtonClick(this);
        }
    }

    /**
     * For a data-source control the dialog appears only after the asynchronous load finishes; for
     * static options it opens at once.
     */
    public void showChoicesDialog() {
        getImplementation().showDialog();
    }

    private AbstractChoicesSource getImplementation() {
        return choiceSourceImpl;
    }

    @Override
    public void setSButtonClickListener(SButtonListener sButtonListener) {
        this.sButtonListener = sButtonListener;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SListValue getValue() {
        return value;
    }

    /**
     * The argument must not be null because clone is called on it. Before setValue the stored
     * value is null, and clear would fail.
     */
    @Override
    public void setValue(SListValue value) {
        //set controlId to new value
        this.value = value.clone(getControlId());
        // The displayed text is the data joined with the control's delimiter; for example, data
        // {"A", "B"} with delimiter ", " gives "A, B", and empty data gives an empty string.
        setText(StringUtils.join(this.value.getData(), control.getDelimiter()));
        refreshInstructions();
    }

    /**
     * Used for every change that originates inside this view (dialog selections, clear, automatic
     * reselection), so listeners always receive the stored value rather than the argument.
     */
    public void valueChanged(SListValue value) {
        setValue(value);

        // wantReceive lets a listener opt out of updates; the null check covers the time after
        // onDestroyView.
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this.value);
        }
    }

    /**
     * Does nothing when no instructions presenter exists; otherwise the error is shown only for a
     * required control whose value is null or empty.
     */
    private void refreshInstructions() {
        InstructionsPresenter presenter = getInstructionsPresenter();
        if (presenter != null) {
            if (control.isRequired() && (getValue() == null || getValue().isEmpty())) {
                presenter.showError();
            } else {
                presenter.hideError();
            }
        }
    }

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SValue value) {
        this.defaultValue = value;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Throws if no value has been set yet, since getValue() is dereferenced. The source's checked
     * keys are dropped before valueChanged, so the next dialog opens with nothing checked.
     */
    @Override
    public void clear() {
        // The cleared value is a clone of the current one, keeping its control id, with the empty
        // flag set and its data removed.
        SListValue empty = getValue().clone(getControlId());
        empty.setEmpty(true);
        empty.getData().clear();
        getImplementation().clearCheckedKeys();
        valueChanged(empty);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    @Override
    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        super.setViewEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    /**
     * Has no effect while the view is not VISIBLE, so a hidden control never shows the spinner.
     */
    private void showInternalProgress(boolean show) {
        if (getVisibility() != VISIBLE) {
            return;
        }
        if (show) {
            progressBar.setVisibility(VISIBLE);
            // The hint is blanked while the spinner is shown and the placeholder is restored
            // afterwards, so the two do not overlap.
            setHint("");
        } else {
            progressBar.setVisibility(GONE);
            setHint(control.getPlaceHolder());
        }
    }

    /**
     * A null or empty value skips the refresh, so nothing is reloaded when there is nothing to
     * re-select.
     */
    public void updateSelection() {
        //update selected data
        if (value != null && !value.getData().isEmpty()) {
            getImplementation().refresh();
        }
    }

    /**
     * Called when the server filter's inputs change; a filter that is not ready clears any
     * selected data instead of loading, because results under an incomplete filter would not
     * match.
     */
    public void filterChanged() {
        if (!control.getServerFilter().isFilterReady(null)) {
            Timber.d("search filter is not ready");
            //clear value if search is not ready
            if (value != null && !value.getData().isEmpty()) {
                clear();
            }
            return;
        }
        // For static options refresh does nothing; for a data source it decides in
        // DatasourceChoicesImpl.refresh whether to load or clear.
        getImplementation().refresh();
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.listener = listener;
    }

    /**
     * After this call the source's back-reference is dropped (or, for a data source, its pending
     * load and progress dialog are cancelled), so later callbacks cannot reach the destroyed view.
     */
    @Override
    public void onDestroyView() {
        sViewListener = null;
        this.listener = null;
        sButtonListener = null;
        if (choiceSourceImpl != null) {
            choiceSourceImpl.onDestroy();
        }
    }

    /**
     * DATA_SOURCE controls get a data-source implementation with its own loader; every other
     * source type gets the static option implementation.
     */
    private static class ChoiceSourceFactory {

        static AbstractChoicesSource getChoiceSourceImpl(MultipleChoiceList control, SMultiChoiceView parentView) {

            if (control.getChoiceListSource() == ChoiceListSource.DATA_SOURCE) {
                DataSourceChoicesLoader loader = DataSourceChoicesLoader.get(control);
                return new DatasourceChoicesImpl(control, parentView, loader);
            } else {
                return new StaticChoicesImpl(control, parentView);
            }
        }
    }

    /**
     * Turns a control's data-source options into a select query and fetches all matching rows
     * through a pager, narrowing by a parent multichoice control's selection when one is
     * configured.
     */
    public static class DataSourceChoicesLoader {

        private final MultipleChoiceList control;
        /**
         * Each loader owns its own pager, so the query installed by getData and the isLoading
         * state belong to this control only.
         */
        private final DataSourceDataPager dataPager;

        /**
         * Builds a new interactor and pager for each call, so no two controls share paging state.
         */
        public static DataSourceChoicesLoader get(MultipleChoiceList control) {
            DataSourceInteractor interactor = new DataSourceInteractor();
            DataSourceDataPager pager = new DataSourceDataPager(interactor);
            return new DataSourceChoicesLoader(control, pager);
        }

        DataSourceChoicesLoader(MultipleChoiceList control, DataSourceDataPager dataPager) {
            this.control = control;
            this.dataPager = dataPager;
        }

        /**
         * Returns null instead of a Single when the search filter is not ready, so callers must
         * check for null before subscribing.
         */
        public Single<List<DatasourceItem>> load() {
            ChoiceFromDBOptions dbOptions = control.getDbOptions();

            if (!dbOptions.getServerSearchOptions().isFilterReady(null)) {
                Timber.d("search filter is not ready");
                return null;
            }

            // With a parent input configured, the query first gets a bracketed clause derived from
            // the parent's selection; without one, getData starts from an empty list of
            // conditions.
            String parentMultipleInputId = dbOptions.getParentMultipleInputId();
            if (StringUtils.isNotBlank(parentMultipleInputId)) {
                // The configured parent id must name a MultipleChoiceList control, otherwise this
                // cast throws immediately from load rather than through the Single.
                MultipleChoiceList parentControl = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(parentMultipleInputId);
                return loadParentClauseToWhere(parentControl, control).flatMap(this::getData);
            } else {
                return getData(new ArrayList<>());
            }
        }

        /**
         * checkItems and checkByLabels consult this to skip work while the pager is still
         * fetching.
         */
        public boolean isLoading() {
            return dataPager.isLoading();
        }

        /**
         * Two chained stages. The first selects the parent data source's rows whose bound field
         * equals any value selected in the parent control. The second maps each of those rows
         * through the common relationship to an equality condition on the child's id field. For
         * example, a parent selection {"A", "B"} yields two parent rows, and their parent-id
         * values become two OR'd conditions on the child id field.
         */
        private Single<List<WhereItem>> loadParentClauseToWhere(MultipleChoiceList parentControl, MultipleChoiceList childControl) {
            // getParentData receives the child control; it is the child's dbOptions that name the
            // parent input whose value is read.
            return getParentData(childControl).flatMap(parentValues -> {

                ChoiceFromDBOptions dbOptions = parentControl.getDbOptions();

                List<WhereItem> whereItems = new ArrayList<>();

                ServerSearchConditions serverSearchConditions = dbOptions.getServerSearchOptions().replaceVariables(null);
                whereItems.addAll(serverSearchConditions.whereItems);

                DataField dataField = SnappiiApplication.getConfig()
                        .getDataSourceById(dbOptions.getDataSourceId())
                        .getFieldById(dbOptions.getFieldId());
                // The equality items sit between a LEFT_BRACKET and a RIGHT_BRACKET item joined
                // with AND; with an empty parent selection the group holds only the two bracket
                // items.
                whereItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
                for (String parentValue : parentValues) {
                    whereItems.add(new WhereItem(dataField, AdvancedSearchCondition.EQUALS, parentValue, "OR"));
                }
                whereItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));

                SelectDataQuery query = new SelectDataQuery();
                query.setWhereItems(whereItems);
                query.setRequestParams(serverSearchConditions.requestParams);
                query.setDataSourceId(dbOptions.getDataSourceId());
                query.setSortOptions(dbOptions.getSortOptions());
                // The maximum page size asks for all matching parent rows in one synchronous
                // select.
                query.setPageSize(Integer.MAX_VALUE);

                DataSourceSelectResult result;
                try {
                    result = DataSourceManager.getInstance().selectSync(query);
                } catch (Exception e) {
                    // Exceptions.propagate rethrows runtime exceptions as they are and wraps
                    // checked ones, so a failed select ends in the observer's onError.
                    throw Exceptions.propagate(e);
                }

                return Single.just(result.getItems());

            }).flatMap(items -> {

                // Builds the second clause, which getData later extends with the child's own
                // search conditions.
                List<WhereItem> whereItems = new ArrayList<>();

                ChoiceFromDBOptions parentDbOptions = parentControl.getDbOptions();
                ChoiceFromDBOptions dbOptions = childControl.getDbOptions();

                // The relationship links the child and parent data sources; its parent id field is
                // read from each parent row and its child id field is matched in the child query.
                Relationship relationship = RelationshipUtils.getCommonRelationship(dbOptions.getDataSourceId(), parentDbOptions.getDataSourceId());

                String parentIdField = relationship.getParentIdField();

                DataField childIdDataField = SnappiiApplication.getConfig()
                        .getDataSourceById(dbOptions.getDataSourceId())
                        .getFieldById(relationship.getChildIdField());

                whereItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
                for (DatasourceItem dsItem : items) {
                    // Rows flagged as deleted contribute no condition, so children of deleted
                    // parent rows are not matched.
                    if (dsItem.isSnappiiIsDeleted()) {
                        continue;
                    }

                    SValue value = dsItem.getValues().get(parentIdField);

                    // The parent row's id value is compared as text with the child's id field;
                    // each row adds one OR'd EQUALS item.
                    whereItems.add(new WhereItem(childIdDataField, AdvancedSearchCondition.EQUALS, value.getTextValue(), "OR"));
                }
                whereItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));

                return Single.just(whereItems);
            });
        }

        /**
         * Emits the parent control's current selected values. It fails with
         * IllegalArgumentException when the value found is not an SListValue, which includes the
         * case where no value exists for that id.
         */
        private static Single<Set<String>> getParentData(MultipleChoiceList parentControl) {
            return Single.create(e -> {
                SValue parentValue = getParentMultichoiceValue(parentControl);

                if (!(parentValue instanceof SListValue)) {

                    throw new IllegalArgumentException("Parent value for multiChoice is null. " +
                            "May be it is invalid controlId for parentMultiChoice");
                } else {
                    // The set is emitted only when the subscriber is still attached.
                    Set<String> data = ((SListValue) parentValue).getData();
                    if (!e.isDisposed()) {
                        e.onSuccess(data);
                    }
                }
            });
        }

        /**
         * Looks up, in the form's current value, the value whose control id is the
         * parentMultipleInputId of the given control.
         */
        private static SValue getParentMultichoiceValue(MultipleChoiceList multipleChoiceList) {
            return SnappiiApplication.getFormManager()
                    .getCurrentValue()
                    .getValueByControlId(multipleChoiceList.getDbOptions().getParentMultipleInputId());
        }

        /**
         * The query is built inside create, so the work happens at subscription time on the
         * subscribing scheduler. The pager then receives the new query, and the following flatMap
         * asks it for the next page, which is the first page of that query.
         */
        private Single<List<DatasourceItem>> getData(List<WhereItem> whereItems) {
            // The passed list is mutated: the child's own search conditions are appended after any
            // parent clause already in it.
            return Single.<Boolean>create(emitter -> {
                ServerSearchConditions serverSearchConditions = control.getDbOptions().getServerSearchOptions().replaceVariables(null);
                whereItems.addAll(serverSearchConditions.whereItems);

                SelectDataQuery query = new SelectDataQuery();
                query.setDataSourceId(control.getDbOptions().getDataSourceId());
                query.setWhereItems(whereItems);
                query.setRequestParams(control.getDbOptions().getServerSearchOptions().requestParams);
                query.setSortOptions(control.getDbOptions().getSortOptions());
                query.setPageSize(Integer.MAX_VALUE);
                // Request parameters come from the variable-replaced search conditions, the same
                // source as the appended where items.
                query.setRequestParams(serverSearchConditions.requestParams);

                // changeQuery must come before nextPage, which runs in the following flatMap once
                // true is emitted.
                dataPager.changeQuery(query);
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(true);
                }
            }).flatMap(res -> dataPager.nextPage());
        }

    }

    /**
     * Loads choices from the data source each time the dialog is opened or a qualifying refresh
     * happens. isAutoLoading decides whether a result fills a dialog or silently re-selects rows
     * in the current value.
     */
    static class DatasourceChoicesImpl extends AbstractChoicesSource<DatasourceItem> {

        /**
         * Holds at most the current load; it is cleared before each new load, when the progress
         * dialog is cancelled and in onDestroy, so an older result never reaches onDataLoaded.
         */
        private final CompositeDisposable compositeDisposable = new CompositeDisposable();
        private DsChooseItemTransformer dsItemTransformer;
        /**
         * False for loads started by showDialog and true for loads started by refresh; read when
         * loading starts, finishes and fails.
         */
        private boolean isAutoLoading;
        private DataSourceChoicesLoader loader;

        /**
         * Created on the first user-started load and reused for later ones.
         */
        private ProgressDialog progressDialog;

        public DatasourceChoicesImpl(MultipleChoiceList control, SMultiChoiceView parentView, DataSourceChoicesLoader loader) {
            super(control, parentView);
            this.loader = loader;
        }

        /**
         * Marks the load as user-started, so the progress dialog and then the choice dialog
         * appear.
         */
        @Override
        public void showDialog() {
            isAutoLoading = false;
            loadDataFromDataSource();
        }

        /**
         * Loads when a non-empty parent exists, when there are search variables and the filter is
         * ready, or when there is no parent but the value has current or initial data; otherwise
         * it clears the value if the parent is empty.
         */
        @Override
        public void refresh() {
            boolean hasVariables = !getControl().getDbOptions().getServerSearchOptions().getVariables().isEmpty();
            boolean isFilterReady = getControl().getServerFilter().isFilterReady(null);
            boolean hasParentInput = StringUtils.isNotBlank(getControl().getDbOptions().getParentMultipleInputId());
            boolean isParentEmpty = false;
            boolean isAutoFilling = isAutoFilling();

            // If the parent's value is missing, isParentEmpty stays false and a load is attempted;
            // getParentData then fails with IllegalArgumentException, which, being an automatic
            // load, ends without a toast.
            if (hasParentInput) {
                SValue parentValue = DataSourceChoicesLoader.getParentMultichoiceValue(getControl());
                if (parentValue != null) {
                    isParentEmpty = parentValue.isEmpty();
                }
            }

            // Example: a parent id is set and the parent has data, so the first term is true and a
            // silent load starts; with an empty parent, needToLoadData is false unless the
            // variable and filter term holds, and the value is cleared.
            boolean needToLoadData =
                    (hasParentInput && !isParentEmpty) || (hasVariables && isFilterReady) || (isAutoFilling && !hasParentInput);

            boolean needToClearParent = (hasParentInput && isParentEmpty);

            if (needToLoadData) {
                isAutoLoading = true;
                loadDataFromDataSource();
            } else if (needToClearParent) {
                clearParent();
            }
        }

        /**
         * Checks whether the parent value has initial or current data
         */
        private boolean isAutoFilling() {
            SListValue sListValue = getParentValue();
            return sListValue != null &&
                    ((sListValue.getInitialData() != null && !sListValue.getInitialData().isEmpty())
                            || !sListValue.getData().isEmpty());
        }

        /**
         * Does nothing while the pager is loading or when labels is null. Matching items are kept
         * in load order, and only the first item per label is kept.
         */
        private void checkByLabels(Set<String> labels, Set<DatasourceItem> items) {
            if (loader.isLoading() || labels == null) {
                return;
            }

            ChooseItemTransformer<DatasourceItem> transformer = getItemTransformer();

            // For example, labels {"A"} with loaded items labelled A, B, A leaves only the first A
            // item.
            Set<DatasourceItem> filtered = new LinkedHashSet<>();
            Set<String> addedLabels = new HashSet<>();

            for (DatasourceItem item : items) {
                String label = transformer.getLabel(item);
                if (labels.contains(label) && addedLabels.add(label)) {
                    filtered.add(item);
                }
            }

            // checkItems stores the filtered items in the view's value and replaces the checked
            // keys with their keys.
            checkItems(filtered);
        }

        /**
         * Skipped while the pager is loading, so a half-finished result cannot replace the checked
         * keys.
         */
        public void checkItems(Set<DatasourceItem> items) {
            if (loader.isLoading()) {
                return;
            }

            SListValue sListValue = getParentValue();
            if (sListValue != null) {
                sListValue.setDataSourceItems(items);
            }
            // Replaces the checked keys, which later seed the next dialog's adapter and the
            // automatic reselection in onDataLoaded.
            setCheckedKeys(getItemTransformer().getKeys(items));
        }

        /**
         * Disposing the pending load means its onSuccess or onError never runs after the view is
         * gone.
         */
        @Override
        public void onDestroy() {
            compositeDisposable.clear();
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        /**
         * Created lazily from the bound field id read at that moment; the same transformer is
         * reused afterwards.
         */
        @Override
        protected ChooseItemTransformer<DatasourceItem> getItemTransformer() {
            if (dsItemTransformer == null) {
                String fieldId = getControl().getDbOptions().getFieldId();
                dsItemTransformer = new DsChooseItemTransformer(fieldId);
            }

            return dsItemTransformer;
        }

        /**
         * The STANDARD view mode gets the plain list dialog; any other mode gets the extended
         * dialog with search and selection chips.
         */
        private void showChoiceDialog(Set<DatasourceItem> items, MultipleChoiceList control) {

            CustomListDialog dialog = getControl().getViewMode() == ViewMode.STANDARD ? createStandardDialog(items, control)
                    : createExtendedDialog(items, control);
            dialog.show();
        }

        /**
         * Like the standard dialog, but with a header holding a search field and, in multiple
         * selection, a row of removable chips that mirrors the checked items.
         */
        private CustomListDialog createExtendedDialog(Collection<DatasourceItem> items, final MultipleChoiceList control) {

            boolean multipleSelection = control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE;

            ChooseItemTransformer<DatasourceItem> transformer = getItemTransformer();
            final FilteredChoiceListAdapter<DatasourceItem> listAdapter = new FilteredChoiceListAdapter<>(getContext(), multipleSelection, items, null, transformer);

            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The header is inflated without a parent and is then used as the dialog's custom
            // title.
            View header = inflater.inflate(R.layout.extended_multichoice_header, null);

            final FlowLayout choicesContainer = header.findViewById(R.id.choicesContainer);

            final TextView searchInput = header.findViewById(R.id.searchInput);
            final CustomListDialog dialog = new CustomListDialog(getContext());

            dialog.setCustomTitle(header);

            // Single selection has no chip row; itemCheckedChanged also returns early in that
            // mode.
            if (control.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
                choicesContainer.setVisibility(GONE);
            }

            // The checked items are applied only from this button, so cancelling or dismissing the
            // dialog keeps the previous selection.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The input listener is notified before the selection is applied; any
                    // exception is logged instead of crashing from inside the dialog's click
                    // handler.
                    try {
                        notifyUserInputListener();
                        dialog.dismiss();
                        onItemsSelected(listAdapter.getCheckedItems());
                    } catch (Exception e) {
                        Timber.e(e, "Error on choice dialog");
                    }
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Keeps the chip row in step with the adapter's check state.
            listAdapter.setChoicesListener(new ChoicesListener<DatasourceItem>() {

                @Override
                public void itemCheckedChanged(FilteredChoiceListAdapter<DatasourceItem> adapter, final int position, boolean checked) {
                    if (control.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
                        return;
                    }

                    // The chip is tagged with the item's id from the whole unfiltered list, so it
                    // can be found again even when filtering has moved the item's visible
                    // position.
                    long id = adapter.getNotFilteredItemId(position);

                    if (checked) {

                        // One chip per checked item, inflated without a parent and added to the
                        // flow layout below.
                        final LinearLayout choice = (LinearLayout) inflater.inflate(R.layout.choice_selection_item, null);
                        TextView choiceTitle = choice.findViewById(R.id.choiceTitle);

                        DatasourceItem item = adapter.getNotFilteredItem(position);
                        String label = getItemTransformer().getLabel(item);

                        // An item without a value in the bound field is shown as "Unknown".
                        choiceTitle.setText(label == null ? "Unknown" : label);

                        ImageView removeButton = choice.findViewById(R.id.removeChoiceButton);

                        removeButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Unchecks the item in the adapter; the chip itself is removed
                                // only when the adapter reports the change back through
                                // itemCheckedChanged.
                                adapter.setNonFilteredItemCheck(position, false);
                            }
                        });

                        // The tag is the boxed long id, which findViewWithTag compares using
                        // equals.
                        choice.setTag(id);
                        choicesContainer.addView(choice);
                    } else {
                        // Unchecking removes the chip with the matching id tag, if one is present.
                        View viewForRemove = choicesContainer.findViewWithTag(id);
                        if (viewForRemove != null) {
                            choicesContainer.removeView(viewForRemove);
                        }
                    }

                }

                @Override
                public void choicesListChanged(FilteredChoiceListAdapter<DatasourceItem> adapter) {

                    // After the list changes, for example after filtering, all chips are rebuilt
                    // from the items of the whole list that are still checked, shown or hidden by
                    // the filter; a chip takes the item's position in the whole list (its id).
                    choicesContainer.removeAllViews();

                    // refresh checked
                    for (int position = 0; position < items.size(); position++) {
                        DatasourceItem item = listAdapter.getNotFilteredItem(position);
                        boolean isChecked = listAdapter.isChecked(item);
                        if (isChecked) {
                            // Reuses the checked branch, so each checked item gets a fresh chip
                            // after the row was emptied.
                            itemCheckedChanged(adapter, position, isChecked);
                        }

                    }
                }
            });

            // Hands the adapter the source's own checked-key set, so the dialog opens with the
            // last applied selection checked.
            listAdapter.setCheckedKeys(getCheckedKeys());

            dialog.getListView().setAdapter(listAdapter);
            dialog.getListView().setEmptyView(makeEmptyView(getContext()));
            // The list's choice mode follows the control's selection type.
            dialog.getListView().setChoiceMode(multipleSelection ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });

            // Clears the selection of whichever adapter is currently attached to the list.
            dialog.getClearButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((FilteredChoiceListAdapter) dialog.getListView().getAdapter()).setCheckedKeys(null);

                }
            });

            dialog.getClearButton().setText(Utils.getLocalString("multichoiceClearSelection", "Clear selection"));

            // The empty view and the search wiring are set up on show, when the dialog's views
            // exist.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(final DialogInterface dialogInterface) {
                    final CustomListDialog cListDialog = (CustomListDialog) dialogInterface;

                    addEmptyView(cListDialog);

                    // Clearing these window flags lets the search field take focus and receive the
                    // soft keyboard inside the dialog.
                    cListDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    cListDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    // ADJUST_RESIZE shrinks the dialog when the keyboard is open instead of
                    // covering the list.
                    cListDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                    // The search button is looked up in the shown dialog, not in the header
                    // inflated above.
                    final Button searchButton = cListDialog.findViewById(R.id.searchButton);
                    searchButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Empty text removes the filter and any other text filters the list;
                            // the keyboard is hidden first.
                            String filterString = searchInput.getText().toString();
                            searchInput.setSelected(false);

                            Utils.hideKeyboard(getContext(), searchInput);

                            if (StringUtils.isEmpty(filterString)) {
                                ((FilteredChoiceListAdapter) cListDialog.getListView().getAdapter()).clearFilter();
                            } else {
                                ((FilteredChoiceListAdapter) cListDialog.getListView().getAdapter()).filter(filterString);
                            }
                        }
                    });

                    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // The keyboard's search action goes through the button, so both ways
                            // of searching behave the same.
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                searchButton.performClick();
                                return true;
                            }
                            return false;
                        }
                    });

                    searchInput.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Clearing the text resets the filter at once, without another tap on
                            // search.
                            if (s.length() == 0) {
                                searchButton.performClick();
                                searchInput.clearFocus();
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                }
            });

            return dialog;
        }

        @SuppressWarnings("OverlyLongMethod")
        private void loadDataFromDataSource() {
            if (getContext() == null) {
                return;
            }

            // A null result means the search filter is not ready; no progress is shown in that
            // case.
            Single<List<DatasourceItem>> dataLoader = loader.load();
            if (dataLoader == null) {
                return;
            }

            compositeDisposable.clear();

            // Progress is shown before subscribing, so it is already visible while the io thread
            // works.
            onDataLoadingStarted();

            // The query work runs on the io scheduler and both callbacks run on the main thread,
            // where views and dialogs may be touched.
            DisposableSingleObserver<List<DatasourceItem>> observer =
                    dataLoader
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<List<DatasourceItem>>() {

                                @Override
                                public void onSuccess(List<DatasourceItem> list) {
                                    onDataLoaded(list);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    onDataLoadingError(e);
                                }
                            });

            compositeDisposable.add(observer);
        }

        /**
         * Hides the inline spinner and dismisses the progress dialog, keeping it for reuse.
         */
        private void cancelDataLoading() {
            showInternalProgress(false);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @SuppressWarnings("OverlyLongMethod")
        @Override
        protected void onItemsSelected(Set<DatasourceItem> items) {
            super.onItemsSelected(items);

            SListValue sListValue = getParentValue();
            if (sListValue == null) {
                return;
            }

            sListValue.setDataSourceItems(items);

            ChooseItemTransformer<DatasourceItem> tr = getItemTransformer();

            tr.getLabels(items);
            // The data is rebuilt from the items just stored on the value.
            sListValue.setData(getSelectedItemsFromDSItems(sListValue.getDataSourceItems()));
            sListValue.setEmpty(items.isEmpty());
            setParentValue(sListValue);
        }

        /**
         * Keeps load order and collapses duplicates; for example, items whose bound field holds
         * "A", "B", "A" give {"A", "B"}.
         */
        private Set<String> getSelectedItemsFromDSItems(Set<DatasourceItem> items) {

            String fieldId = getControl().getDbOptions().getFieldId();
            Set<String> result = new LinkedHashSet<String>();
            for (DatasourceItem item : items) {
                result.add(item.getRawValues().get(fieldId));
            }

            return result;
        }

        @SuppressWarnings("OverlyLongMethod")
        private void onDataLoadingStarted() {
            if (isAutoLoading) {
                showInternalProgress(true);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } else {
                showInternalProgress(false);

                if (progressDialog == null) {
                    try {
                        // The arguments give an empty title, an indeterminate spinner and a
                        // cancellable dialog; if creation throws, the error is logged and
                        // progressDialog stays null.
                        progressDialog = ProgressDialog.show(getContext(), "",
                                Utils.getLocalString("loadingLabel"), true, true, (DialogInterface dialog) ->
                                        compositeDisposable.clear());
                    } catch (Exception e) {
                        Timber.e(e.toString());
                    }
                } else {
                    // An existing dialog is shown again rather than a new one being created.
                    progressDialog.show();
                }
            }
        }

        @SuppressWarnings("OverlyLongMethod")
        private void onDataLoaded(List<DatasourceItem> list) {
            SListValue sListValue = getParentValue();
            if (sListValue == null) {
                return;
            }

            // The set keeps load order and drops duplicate items.
            Set<DatasourceItem> items = new LinkedHashSet<>(list);

            String fieldId = getControl().getDbOptions().getFieldId();
            // Without a bound field no label or key can be read, so a user load opens an empty
            // dialog and an automatic load just hides the spinner.
            if (StringUtils.isEmpty(fieldId) || StringUtils.equals(fieldId, "_nodata_")) {
                Timber.e("Empty bound fieldId. Can't show any data");

                // A null progress dialog here (creation failed earlier) ends in a caught and
                // logged exception.
                if (!isAutoLoading) {
                    checkByLabels(getDataSet(sListValue), items);
                    showChoiceDialog(new LinkedHashSet<>(), getControl());
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        Timber.e(e.toString());
                    }
                } else {
                    showInternalProgress(false);
                }
                return;
            }

            // An automatic load never opens a dialog; it narrows the value to the loaded rows that
            // are still checked.
            if (isAutoLoading) {
                // Checked keys are first rebuilt from the value's current or initial labels, but
                // only when the value has such data.
                if (isAutoFilling()) {
                    checkByLabels(getDataSet(sListValue), items);
                }
                Set<DatasourceItem> checkedItems = new LinkedHashSet<>();
                Set<String> checkedKeys = getCheckedKeys();
                ChooseItemTransformer<DatasourceItem> itemTransformer = getItemTransformer();
                Set<String> addedKeys = new HashSet<>();
                for (DatasourceItem item : items) {
                    String key = itemTransformer.getKey(item);
                    // Each key is taken once, so two loaded rows with the same key yield one
                    // checked item; matching goes through the project's containsTrimSpaces helper.
                    if (com.solrafen.snappii.utils.StringUtils.containsTrimSpaces(checkedKeys, key) && addedKeys.add(key)) {
                        checkedItems.add(item);
                    }
                }

                // The value's items, labels and empty flag are updated together before
                // valueChanged, so listeners see a consistent value.
                sListValue.setDataSourceItems(checkedItems);
                sListValue.setData(itemTransformer.getLabels(checkedItems));
                sListValue.setEmpty(checkedItems.isEmpty());
                setParentValue(sListValue);
                // checkItems stores the items again and replaces the checked keys with exactly
                // those that matched.
                checkItems(checkedItems);
                showInternalProgress(false);
            } else {
                // A user load checks the rows whose labels match the value, then opens the dialog
                // with all loaded rows.
                checkByLabels(getDataSet(sListValue), items);
                showChoiceDialog(items, getControl());
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Timber.e(e.toString());
                }
            }
        }

        /**
         * Falls back to the initial data when the current data is empty; that may be null, which
         * checkByLabels treats as nothing to check.
         */
        private Set<String> getDataSet(SListValue sListValue) {
            return sListValue.getData().isEmpty() ? sListValue.getInitialData() : sListValue.getData();
        }

        /**
         * Progress is always hidden; only user-started loads show a toast, so automatic refresh
         * failures stay silent.
         */
        private void onDataLoadingError(Throwable e) {
            cancelDataLoading();

            if (!isAutoLoading) {
                String errorMessage = e.getMessage();
                // An exception without a message is shown as the localized no-connection text.
                if (StringUtils.isEmpty(errorMessage)) {
                    errorMessage = Utils.getLocalString("noInternetConnection", "No internet connection");
                }
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Get label and key from DatasourceItem
         *
         */
        private static final class DsChooseItemTransformer implements ChooseItemTransformer<DatasourceItem> {

            /**
             * Label and key are both the item's raw value for this field, so two rows with the
             * same value are one choice.
             */
            private String fieldId;

            public DsChooseItemTransformer(String fieldId) {
                this.fieldId = fieldId;
            }

            /**
             * Returns null when the item has no value for the field.
             */
            @Override
            public String getLabel(DatasourceItem item) {
                return item.getRawValues().get(fieldId);
            }

            @Override
            public String getKey(DatasourceItem item) {
                return getLabel(item);
            }

            /**
             * toSet builds a Guava ImmutableSet, which keeps first-seen order, drops duplicates
             * and throws NullPointerException if any item lacks the field.
             */
            @Override
            public Set<String> getLabels(Set<DatasourceItem> items) {
                return FluentIterable.from(items).transform(new Function<DatasourceItem, String>() {
                    @Override
                    public String apply(DatasourceItem input) {
                        return DsChooseItemTransformer.this.getLabel(input);
                    }
                }).toSet();
            }

            @Override
            public Set<String> getKeys(Set<DatasourceItem> items) {
                return FluentIterable.from(items).transform(new Function<DatasourceItem, String>() {
                    @Override
                    public String apply(DatasourceItem input) {
                        return DsChooseItemTransformer.this.getKey(input);
                    }
                }).toSet();
            }
        }
    }

    /**
     * Choices come from the control's option set; when the control allows it, the user can add new
     * options from the dialog.
     */
    static class StaticChoicesImpl extends AbstractChoicesSource<String> {

        private StringItemTransformer stringItemTransformer;

        StaticChoicesImpl(MultipleChoiceList control, SMultiChoiceView parentView) {
            super(control, parentView);
        }

        @SuppressWarnings({"OverlyLongMethod", "OverlyNestedMethod"})
        @Override
        public void showDialog() {
            // Returns without a dialog when no value has been set on the view.
            final SListValue sListValue = getParentValue();
            if (sListValue == null) {
                return;
            }

            final MultipleChoiceList control = getControl();
            // Selected values are added to the set returned by getOptions, so a value not among
            // the configured options still appears in the list.
            Set<String> options = control.getOptions();

            Set<String> selectedElements = sListValue.getData();

            // Checking the selected values before building the dialog makes the adapter open with
            // them checked.
            if (!selectedElements.isEmpty()) {
                options.addAll(selectedElements);
                checkItems(selectedElements);
            }

            CustomListDialog dialog = createStandardDialog(options, control);

            // The extra button is added only when adding options is allowed and the source is not
            // a data source.
            if (control.isAllowAddOptions() && control.getChoiceListSource() != ChoiceListSource.DATA_SOURCE) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, Utils.getLocalString("multichoiceEnterNewOption"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog's checked items are captured before the input dialog
                                // opens, so the new option can be combined with them.
                                final Set<String> prevChecked = ((FilteredChoiceListAdapter) ((CustomListDialog) dialog).getListView().getAdapter()).getCheckedItems();
                                showNewOptionDialog(new AddNewOptionListener() {
                                    @Override
                                    public void onOptionAdded(String newOption) {
                                        saveNewOption(newOption);
                                        // In single selection the new option replaces the
                                        // selection and is applied at once, as if OK had been
                                        // pressed.
                                        if (control.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
                                            prevChecked.clear();
                                            prevChecked.add(newOption);
                                            notifyUserInputListener();
                                            onItemsSelected(prevChecked);
                                        } else if (control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE) {
                                            // In multiple selection the option joins the earlier
                                            // checked items.
                                            prevChecked.add(newOption);
                                            // Only the value's data changes here; the view's text
                                            // and listeners are updated later, when OK in the
                                            // reopened dialog applies the selection.
                                            sListValue.setData(prevChecked);
                                            sListValue.setEmpty(false);
                                            // Reopening runs the whole method again, so the new
                                            // option is part of the options and is checked.
                                            showDialog();
                                        }
                                    }
                                });
                            }
                        });
            }

            dialog.show();
        }

        /**
         * Options form a set, so entering an existing option adds nothing new.
         */
        private void saveNewOption(String newOption) {
            getControl().getOptions().add(newOption);
        }

        @SuppressWarnings("OverlyLongMethod")
        private void showNewOptionDialog(final AddNewOptionListener l) {
            final EditText input = new EditText(getContext());
            input.setSingleLine(true);
            final AlertDialog addNewOptionDialog = new AlertDialog.Builder(getContext())
                    .setTitle(Utils.getLocalString("multichoiceEnterNewOption", "Enter new option"))
                    .setView(input).setPositiveButton(Utils.getLocalString("okButton", "OK"), (dialog, whichButton) -> {
                        String newOption = input.getText().toString();
                        l.onOptionAdded(newOption);
                    }).create();

            // The watcher is attached after the dialog is created, and its button lookups run only
            // as text changes, when the dialog is already shown.
            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (StringUtils.isNotBlank(input.getText())) {
                        addNewOptionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        addNewOptionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }

                }
            });

            // The button is disabled after show because an AlertDialog creates its buttons only
            // when shown.
            addNewOptionDialog.show();
            // disable OK button
            addNewOptionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }

        /**
         * For static options the values are their own keys, so checking items means setting them
         * as the checked keys.
         */
        public void checkItems(Set<String> items) {
            setCheckedKeys(items);
        }

        @Override
        protected ChooseItemTransformer<String> getItemTransformer() {
            if (stringItemTransformer == null) {
                stringItemTransformer = new StringItemTransformer();
            }

            return stringItemTransformer;
        }

        @Override
        protected void onItemsSelected(Set<String> items) {
            // The value's empty flag and data follow the chosen strings, and valueChanged then
            // refreshes the text and notifies listeners.
            super.onItemsSelected(items);

            SListValue sListValue = getParentValue();
            if (sListValue != null) {
                sListValue.setEmpty(items.isEmpty());
                sListValue.setData(items);
                setParentValue(sListValue);
            }
        }

        @Override
        public void refresh() {//nothing to do here
        }

        /**
         * Identity mapping: each string is its own label and key, and the set methods return the
         * very set they are given.
         */
        private static class StringItemTransformer implements ChooseItemTransformer<String> {

            @Override
            public String getLabel(String v) {
                return v;
            }

            @Override
            public Set<String> getLabels(Set<String> items) {
                return items;
            }

            @Override
            public String getKey(String v) {
                return v;
            }

            @Override
            public Set<String> getKeys(Set<String> items) {
                return items;
            }
        }

        /**
         * Receives the text typed into the new-option dialog when its OK button is pressed.
         */
        interface AddNewOptionListener {
            void onOptionAdded(String newOptionValue);
        }
    }

    /**
     * Shared base for both choice sources. It holds a back-reference to the owning view and the
     * set of checked keys, and builds the standard list dialog.
     */
    abstract static class AbstractChoicesSource<T> {

        /**
         * Nulled by onDestroy; every helper that uses it checks for null and does nothing
         * afterwards.
         */
        private SMultiChoiceView parentView;
        private MultipleChoiceList control;
        /**
         * Insertion-ordered set of the keys currently checked. It is shared with dialogs through
         * getCheckedKeys.
         */
        private Set<String> checkedKeys = new LinkedHashSet<>();

        /**
         * Both arguments are kept as given; the control decides the selection type and the dialog
         * contents.
         */
        AbstractChoicesSource(MultipleChoiceList control, SMultiChoiceView parentView) {
            this.control = control;
            this.parentView = parentView;
        }

        public abstract void showDialog();

        public abstract void refresh();

        /**
         * After this, getContext and getParentValue return null and the helpers that call into the
         * view do nothing.
         */
        public void onDestroy() {
            parentView = null;
            control = null;
        }

        protected MultipleChoiceList getControl() {
            return control;
        }

        /**
         * Returns null once the source is destroyed; loadDataFromDataSource uses this to skip
         * loading.
         */
        protected Context getContext() {
            if (parentView == null) {
                return null;
            }
            return parentView.getContext();
        }

        /**
         * Maps items to labels for display and to keys for the checked-key set.
         */
        protected abstract ChooseItemTransformer<T> getItemTransformer();

        /**
         * Reaches the owning view's listener field directly and skips the call when either is
         * gone.
         */
        void notifyUserInputListener() {
            if (parentView != null && parentView.listener != null) {
                parentView.listener.onUserInput();
            }
        }

        /**
         * "Parent" here is the owning view, not a parent control; returns its current value or
         * null.
         */
        SListValue getParentValue() {
            return parentView != null ? parentView.getValue() : null;
        }

        void setParentValue(SListValue sListValue) {
            if (parentView != null) {
                parentView.valueChanged(sListValue);
            }
        }

        void clearParent() {
            if (parentView != null) {
                parentView.clear();
            }
        }

        void showInternalProgress(boolean show) {
            if (parentView != null) {
                parentView.showInternalProgress(show);
            }
        }

        /**
         * Builds a titled list dialog over the given items, with OK applying the checked items, a
         * clear-selection button and an empty-state view.
         */
        CustomListDialog createStandardDialog(Collection<T> items, MultipleChoiceList control) {
            CustomListDialog dialog = new CustomListDialog(getContext());

            // The selection mode is read from the source's own control.
            boolean multipleSelection = this.control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE;

            ChooseItemTransformer<T> transformer = getItemTransformer();

            final FilteredChoiceListAdapter<T> listAdapter = new FilteredChoiceListAdapter<>(getContext(), multipleSelection, items, null, transformer);

            dialog.setTitle(Utils.getLocalString("choicesButtonTitle"));

            // The input listener is notified before the dialog is dismissed and the checked items
            // are applied; failures are logged.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton"), (clickedDialog, which) -> {
                try {
                    notifyUserInputListener();
                    clickedDialog.dismiss();
                    onItemsSelected(listAdapter.getCheckedItems());
                } catch (Exception e) {
                    Timber.e(e, "Error on choice dialog");
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton"), (clickedDialog, which) -> {
            });

            // The adapter starts from the source's current checked keys.
            listAdapter.setCheckedKeys(getCheckedKeys());

            dialog.getListView().setAdapter(listAdapter);
            // This empty view is not in the layout; a visible one is added by addEmptyView when
            // the dialog shows.
            dialog.getListView().setEmptyView(makeEmptyView(getContext()));
            dialog.getListView().setChoiceMode(multipleSelection ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);

            // Clears the selection of whichever adapter is currently attached to the list.
            dialog.getClearButton().setOnClickListener(v -> ((FilteredChoiceListAdapter) dialog.getListView().getAdapter()).setCheckedKeys(null));


            dialog.getClearButton().setText(Utils.getLocalString("multichoiceClearSelection", "Clear selection"));

            // Adding the empty view on show places it next to the list once the dialog's layout
            // exists.
            dialog.setOnShowListener(dialogInterface -> {
                final CustomListDialog cListDialog = (CustomListDialog) dialogInterface;
                addEmptyView(cListDialog);
            });

            return dialog;
        }

        /**
         * Subclasses call this first, so the checked keys match the new selection before the value
         * is updated.
         */
        protected void onItemsSelected(Set<T> items) {
            setCheckedKeys(getKeysForItems(items));
        }

        /**
         * Keys keep the items' order, and two items with the same key add one entry.
         */
        private Set<String> getKeysForItems(Set<T> items) {
            Set<String> keys = new LinkedHashSet<>();
            ChooseItemTransformer<T> transformer = getItemTransformer();
            for (T item : items) {
                keys.add(transformer.getKey(item));
            }
            return keys;
        }

        /**
         * Inflates the empty-state layout without a parent and sets its text to "No data".
         */
        View makeEmptyView(Context context) {
            View emptyView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.multichoice_empty_view, null);
            TextView tv = emptyView.findViewById(R.id.multichoice_empty_text_view);
            tv.setText("No data");
            return emptyView;
        }

        /**
         * ListView only toggles its empty view's visibility, so the view must be in the layout;
         * this adds a fresh one to the list's parent and registers it.
         */
        void addEmptyView(CustomListDialog dialog) {
            View emptyView = makeEmptyView(dialog.getContext());
            ((ViewGroup) dialog.getListView().getParent()).addView(emptyView);
            dialog.getListView().setEmptyView(emptyView);
        }

        /**
         * Subclasses route every selection change through here, so the checked keys always reflect
         * the last applied or re-selected items.
         */
        void setCheckedKeys(Set<String> keys) {
            // The set's contents are replaced, not the set itself, so references from
            // getCheckedKeys stay valid.
            clearCheckedKeys();
            // keys must not be null; passing the set returned by getCheckedKeys would leave it
            // empty, because it is cleared before being read.
            this.checkedKeys.addAll(keys);
        }

        void clearCheckedKeys() {
            checkedKeys.clear();
        }

        /**
         * Returns the live set, so callers see later changes and any change they make alters the
         * source's state.
         */
        Set<String> getCheckedKeys() {
            return checkedKeys;
        }
    }
}
