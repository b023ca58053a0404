package com.solrafen.snappii.formulas;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.location.LocationStrategy;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.database.orm.DatabaseHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

/**
 * Evaluates the formulas of a form's controls (value, default value, enabled, shown, the shown
 * pages of containers) against the form's values, and reports the results to the listeners.
 * Formulas read other fields by id (see FormulasEngine); a field's formulas run again when a field
 * they read changes. Two special names: {@code [#location]} is the device location ("latitude,
 * longitude"), {@code [#submissions]} the number of submissions waiting to be sent.
 *
 * <p>Value formulas that read one another in a circle are reported to the cyclic callback when the
 * manager is made, and then no formula of the form runs. The formulas of fields that a calculate
 * button or the submit computes ("manual" fields) run only when asked (recalculateCalcManual), or
 * in recalculateAll when not skipped. Listeners are called on the caller's thread; the asynchronous
 * methods run on the main thread.
 */
public class ControlValueFormulasManager {

    /**
     * Matched against the text between the brackets after trimming, so "[ #location ]" reads the
     * same value.
     */
    public static final String LOCATION = "#location";
    public static final String SUBMISSIONS = "#submissions";

    /** Told when a recalculation has finished. */
    public interface CompletionListener {
        void onComplete();
    }

    /** Told of a formula that reads itself through other formulas. */
    public interface CyclicCallback {
        void onCyclicFormula(String formula, Control control);
    }

    /** The form values of the managers by key, for server filters that read form fields. */
    private static final Map<String, WeakReference<SFormValue>> formValuesByKey = new ConcurrentHashMap<>();
    /**
     * Written by setKey on any thread. It is weak so that this static field does not keep a
     * finished form's values alive.
     */
    private static volatile WeakReference<SFormValue> lastFormValue = new WeakReference<>(null);

    private final Formulas formulas;
    private final SFormValue formValue;
    /**
     * Anything posted here runs on the main thread, whichever thread posted it. stop() clears
     * every pending post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String key;
    private boolean enabled = true;
    private boolean stopped;

    private ResultHandler.OnDefaultValueRecalculatedListener defaultValueListener;
    private ResultHandler.OnEnableRecalculatedListener enableListener;
    private ResultHandler.OnItemListValueRecalculatedListener itemListValueListener;
    private ResultHandler.OnShowListRecalculatedListener showListListener;
    private ResultHandler.OnShowRecalculatedListener showListener;
    private ResultHandler.OnValueRecalculatedListener valueListener;

    public ControlValueFormulasManager(List<Control> controls, SFormValue formValue) {
        // This default callback only logs a warning. The cyclic form still runs no formulas.
        this(controls, formValue, (formula, control) ->
                Timber.w("Cyclic formula %s of %s", formula, control));
    }

    public ControlValueFormulasManager(List<Control> controls, SFormValue formValue, CyclicCallback cyclicCallback) {
        this(new Formulas(controls, cyclicCallback), formValue);
    }

    /** A manager with the prototype's formulas for another form value (e.g. another list cell). */
    public ControlValueFormulasManager(ControlValueFormulasManager prototype, SFormValue formValue) {
        // Shares the prototype's parsed and ordered formulas instead of parsing them again. A
        // cyclic prototype therefore gives a manager that never recalculates either.
        this(prototype.formulas, formValue);
    }

    private ControlValueFormulasManager(Formulas formulas, SFormValue formValue) {
        this.formulas = formulas;
        this.formValue = formValue;
        // Runs even for a null key, so a new manager always becomes the one getFormValue(null)
        // returns.
        setKey(formValue.getKey());
    }

    /**
     * The form value of the manager with this key; for a null key, that of the manager made or
     * keyed last. Null when there is none.
     */
    public static SFormValue getFormValue(String key) {
        WeakReference<SFormValue> reference = key == null ? lastFormValue : formValuesByKey.get(key);
        return reference != null ? reference.get() : null;
    }

    public String getKey() {
        return key;
    }

    /** The key under which this manager's form value is found (see getFormValue). */
    public void setKey(String key) {
        this.key = key;
        // Weak so the static registry holds no form value alive. A collected value makes
        // getFormValue return null while its map entry stays.
        WeakReference<SFormValue> reference = new WeakReference<>(formValue);
        // ConcurrentHashMap rejects null keys, so a null key only updates lastFormValue.
        if (key != null) {
            formValuesByKey.put(key, reference);
        }
        lastFormValue = reference;
    }

    /** Sets all listeners at once; nulls remove them. */
    public void setListeners(ResultHandler.OnDefaultValueRecalculatedListener defaultValueListener,
                             ResultHandler.OnEnableRecalculatedListener enableListener,
                             ResultHandler.OnItemListValueRecalculatedListener itemListValueListener,
                             ResultHandler.OnShowListRecalculatedListener showListListener,
                             ResultHandler.OnShowRecalculatedListener showListener,
                             ResultHandler.OnValueRecalculatedListener valueListener) {
        this.defaultValueListener = defaultValueListener;
        this.enableListener = enableListener;
        this.itemListValueListener = itemListValueListener;
        this.showListListener = showListListener;
        this.showListener = showListener;
        this.valueListener = valueListener;
    }

    public void setValueRecalculatedListener(ResultHandler.OnValueRecalculatedListener listener) {
        valueListener = listener;
    }

    public void setDefaultValueRecalculatedListener(ResultHandler.OnDefaultValueRecalculatedListener listener) {
        defaultValueListener = listener;
    }

    public void setEnableRecalculatedListener(ResultHandler.OnEnableRecalculatedListener listener) {
        enableListener = listener;
    }

    public void setShowRecalculatedListener(ResultHandler.OnShowRecalculatedListener listener) {
        showListener = listener;
    }

    public void setItemListValueRecalculatedListener(ResultHandler.OnItemListValueRecalculatedListener listener) {
        itemListValueListener = listener;
    }

    /** While disabled, changed values do not recalculate their dependents. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Ends the manager: pending recalculations are dropped and nothing is reported any more. */
    public void stop() {
        stopped = true;
        // A runnable already running is not interrupted. It sees stopped and skips its callback.
        handler.removeCallbacksAndMessages(null);
    }

    public boolean needLocationPermission() {
        return formulas.references(LOCATION);
    }

    public boolean containsSubmissions() {
        return formulas.references(SUBMISSIONS);
    }

    /** Runs every formula but the manual ones, defaults included, now. */
    public void recalculateAll() {
        // Runs synchronously on the caller's thread, unlike the overload that posts to the main
        // thread.
        recalculate(formulas.entries, true, false);
    }

    /** Runs every formula on the main thread, then done (not when stopped meanwhile). */
    public void recalculateAll(final boolean skipManual, final boolean skipDefaults, final Runnable done) {
        handler.post(() -> {
            recalculate(formulas.entries, skipManual, skipDefaults);
            // recalculate returns early once stopped, but the stop can come while it runs. This
            // check keeps done from being called after stop().
            if (!stopped) {
                done.run();
            }
        });
    }

    /** Runs the formulas that read the value's field, and those that read their results. */
    public void recalculateDependentCalc(SValue value) {
        recalculateDependentCalc(Collections.singleton(value.getControlId()));
    }

    public void recalculateDependentCalc(Set<String> controlIds) {
        // While disabled, neither the dependents nor the upload inputs hear of the change.
        if (!enabled) {
            return;
        }
        // The changed fields themselves go to the upload inputs first. recalculate then reports
        // only the fields its formulas changed.
        reportUploadFields(controlIds);
        recalculate(formulas.dependentsOf(controlIds), true, false);
    }

    /** Runs the value formulas of the given (manual) fields and their dependents on the main thread. */
    public void recalculateCalcManual(final Set<String> controlIds, final CompletionListener listener) {
        handler.post(() -> {
            List<Formula> selected = new ArrayList<>();
            for (Formula formula : formulas.entries) {
                // Only the value formulas of the named fields. Their default, enable and
                // visibility formulas are left alone.
                if (formula.kind == Kind.VALUE && controlIds.contains(formula.controlId)) {
                    selected.add(formula);
                }
            }
            // skipManual is false here so the manual fields run. The dependents below run with
            // skipManual true, so a dependent that is itself manual is not run.
            recalculate(selected, false, false);
            recalculateDependentCalc(controlIds);
            if (!stopped) {
                listener.onComplete();
            }
        });
    }

    /** Runs the formulas that read the number of waiting submissions, and their dependents. */
    public void recalculateAllSubmissions() {
        recalculate(formulas.dependentsOf(Collections.singleton(SUBMISSIONS)), true, false);
    }

    /** Runs the given formulas in dependency order, unless stopped or the formulas are cyclic. */
    private void recalculate(Collection<Formula> selected, boolean skipManual, boolean skipDefaults) {
        // cyclic is only set at construction, so a cyclic form never runs any formula again.
        if (stopped || formulas.cyclic) {
            return;
        }
        // Ordered and without duplicates: a field with both a value and a default formula is
        // reported once.
        Set<String> changed = new LinkedHashSet<>();
        for (Formula formula : selected) {
            if ((skipManual && formula.kind == Kind.VALUE && formulas.manualControlIds.contains(formula.controlId))
                    || (skipDefaults && formula.kind == Kind.DEFAULT)) {
                continue;
            }
            if (run(formula)) {
                changed.add(formula.controlId);
            }
        }
        reportUploadFields(changed);
    }

    /** Runs one formula and reports its result; true when it stored a new value. */
    private boolean run(Formula formula) {
        Object result;
        try {
            result = formula.expression.evaluate(this::resolve);
        } catch (FormulasEngine.FormulaException e) {
            Timber.w(e, "Formula of %s failed", formula.controlId);
            // A failing value or default formula stores an empty text. A failing enable or
            // visibility formula gives true, so the control stays enabled and shown.
            result = formula.kind == Kind.VALUE || formula.kind == Kind.DEFAULT ? "" : Boolean.TRUE;
        }
        switch (formula.kind) {
            case VALUE: {
                SValue value = createValue(formula, result);
                formValue.addControlValue(value);
                if (valueListener != null) {
                    valueListener.valueRecalculated(formula.controlId, value);
                }
                // Reports a change whenever it stores, even when the text equals the old one.
                return true;
            }
            case DEFAULT: {
                SValue existing = formValue.getValueByControlId(formula.controlId);
                // A missing or null default flag counts as a default. Only a value explicitly
                // marked as not default, such as one the user entered, is kept.
                if (existing != null && existing.isDefault() != null && !existing.isDefault()) {
                    return false;
                }
                SValue value = createValue(formula, result);
                // Marked as default so that later runs of the same formula may replace it again.
                value.setDefault(true);
                formValue.addControlValue(value);
                if (defaultValueListener != null) {
                    defaultValueListener.defaultValueRecalculated(formula.controlId, value);
                }
                return true;
            }
            case ENABLE:
                if (enableListener != null) {
                    enableListener.enableRecalculated(formula.controlId, FormulasEngine.toBoolean(result));
                }
                return false;
            case VISIBLE:
                if (showListener != null) {
                    showListener.showRecalculated(formula.controlId, FormulasEngine.toBoolean(result));
                }
                return false;
            // PAGE_VISIBLE, the only kind left. It is the one with a pageId.
            default:
                if (showListListener != null) {
                    showListListener.showListRecalculated(formula.controlId, formula.pageId,
                            FormulasEngine.toBoolean(result));
                }
                return false;
        }
    }

    /** Tells the upload inputs that send the changed fields along of their new values. */
    private void reportUploadFields(Set<String> changedControlIds) {
        if (stopped || itemListValueListener == null) {
            return;
        }
        for (FileUploadInput upload : formulas.uploads) {
            for (String controlId : changedControlIds) {
                SValue value = formValue.getValueByControlId(controlId);
                // A non-null field id means this upload input sends that field along.
                if (value != null && upload.getFieldIdByFormulaField(controlId) != null) {
                    itemListValueListener.itemListValueRecalculated(upload.getControlId(), controlId, value);
                }
            }
        }
    }

    /**
     * A copy of the field's current value (so its type stays) holding the result as text; a list
     * value also gets the result's items.
     */
    private SValue createValue(Formula formula, Object result) {
        String text = FormulasEngine.toText(result);
        SValue current = formValue.getValueByControlId(formula.controlId);
        // Cloning keeps the subclass of the current value (for example SListValue). A plain SValue
        // is made only when the field has no value yet.
        SValue value = current != null ? current.clone(formula.controlId) : new SValue(formula.controlId);
        value.setTextValue(text);
        // Keeps the empty flag in step with the text, so textOf reads an empty result as "".
        value.setEmpty(text.isEmpty());
        if (value instanceof SListValue) {
            String delimiter = formula.control instanceof MultipleChoiceList
                    ? ((MultipleChoiceList) formula.control).getDelimiter().trim() : ",";
            Set<String> items = new LinkedHashSet<>();
            for (String item : StringUtils.splitByWholeSeparator(text, delimiter)) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
            ((SListValue) value).setData(items);
        }
        return value;
    }

    /** The text of a field for formulas: this form's value, else its parent form's; "" if none. */
    private Object resolve(String name) {
        if (LOCATION.equals(name)) {
            LocationStrategy strategy = SnappiiApplication.getInstance().getLocationStrategy();
            // No location strategy reads as an empty text, which counts as 0 in arithmetic.
            if (strategy == null) {
                return "";
            }
            Location location = strategy.getLocation();
            return location.getLatitude() + ", " + location.getLongitude();
        }
        if (SUBMISSIONS.equals(name)) {
            try {
                // Counts every row of the submit task table. Any failure reads as "0" so the
                // formula still evaluates.
                return String.valueOf(DatabaseHelper.getInstance(SnappiiApplication.getContext())
                        .getDao(FormSubmitTaskRecord.class).countOf());
            } catch (Exception e) {
                Timber.e(e);
                return "0";
            }
        }
        SValue value = formValue.getValueByControlId(name);
        // Only one level up: a field missing here and in the parent reads as "".
        if (value == null && formValue.getParentValue() != null) {
            value = formValue.getParentValue().getValueByControlId(name);
        }
        return textOf(value);
    }

    /** The text of a field's value as formulas read it: "" when empty, a list's items joined. */
    public static String textOf(SValue value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        if (value instanceof SListValue) {
            // Joined with ", ". With the default "," delimiter, createValue splits this back into
            // the same items, e.g. [a, b] → "a, b" → a, b.
            return StringUtils.join(((SListValue) value).getData(), ", ");
        }
        if (value instanceof SLocationValue) {
            return value.toString();
        }
        return StringUtils.defaultString(value.getTextValue());
    }

    private enum Kind {
        /**
         * PAGE_VISIBLE is the only kind with a pageId; the others carry null.
         */
        VALUE, DEFAULT, ENABLE, VISIBLE, PAGE_VISIBLE
    }

    /** One formula of one control (or of one page of a container). */
    private static final class Formula {
        final Kind kind;
        final Control control;
        final String controlId;
        final String pageId;
        final String text;
        final FormulasEngine.Expression expression;

        Formula(Kind kind, Control control, String pageId, String text, FormulasEngine.Expression expression) {
            this.kind = kind;
            this.control = control;
            this.controlId = control.getControlId();
            this.pageId = pageId;
            this.text = text;
            this.expression = expression;
        }
    }

    /**
     * The parsed formulas of a set of controls, in dependency order, shared by the managers made
     * from one prototype.
     */
    private static final class Formulas {
        /** Value and default formulas first, each after the formulas of the fields it reads. */
        final List<Formula> entries = new ArrayList<>();
        /**
         * The fields of calculate buttons, plus calculated fields recalculated on submit.
         */
        final Set<String> manualControlIds = new HashSet<>();
        final List<FileUploadInput> uploads = new ArrayList<>();
        /**
         * Set only in the constructor. When true, entries holds just the value formulas ordered
         * before the cycle and no enable or visibility formulas.
         */
        boolean cyclic;

        Formulas(List<Control> controls, CyclicCallback cyclicCallback) {
            // Value and default formulas are grouped per control so both are ordered after the
            // fields either one reads.
            Map<String, List<Formula>> valueFormulas = new HashMap<>();
            List<Formula> others = new ArrayList<>();
            for (Control control : controls) {
                add(valueFormulas, Kind.VALUE, control, null, control.getFormula());
                add(valueFormulas, Kind.DEFAULT, control, null, control.getDefaultValueFormula());
                add(others, Kind.ENABLE, control, null, control.getEnableFormula());
                add(others, Kind.VISIBLE, control, null, control.getVisibleFormula());
                for (SnappiiPage page : control.getPages()) {
                    add(others, Kind.PAGE_VISIBLE, control, page.getPageId(), page.getVisibleFormula());
                }
                if (control instanceof CalculateButton) {
                    manualControlIds.addAll(((CalculateButton) control).getCalculatedFieldsId());
                }
                if (control instanceof CalculatedField && ((CalculatedField) control).isRecalculateOnSubmit()) {
                    manualControlIds.add(control.getControlId());
                }
                if (control instanceof FileUploadInput) {
                    uploads.add((FileUploadInput) control);
                }
            }
            Set<String> done = new HashSet<>();
            // HashMap order: independent chains may come in any order, but each formula still
            // follows the formulas it reads.
            for (String controlId : valueFormulas.keySet()) {
                // A fresh path per root. done is shared so each control's formulas are added once.
                if (!order(controlId, valueFormulas, done, new LinkedHashSet<>(), cyclicCallback)) {
                    cyclic = true;
                    return;
                }
            }
            // Enable and visibility formulas come after all value formulas, so in one pass they
            // read this pass's results.
            entries.addAll(others);
        }

        private static void add(Map<String, List<Formula>> byControl, Kind kind, Control control, String pageId, String text) {
            List<Formula> list = new ArrayList<>();
            add(list, kind, control, pageId, text);
            // Creates the control's map entry only when a formula was actually parsed.
            if (!list.isEmpty()) {
                byControl.computeIfAbsent(control.getControlId(), id -> new ArrayList<>()).addAll(list);
            }
        }

        private static void add(List<Formula> list, Kind kind, Control control, String pageId, String text) {
            // A blank formula means the control has none of that kind.
            if (StringUtils.isBlank(text)) {
                return;
            }
            try {
                list.add(new Formula(kind, control, pageId, text, FormulasEngine.parse(text)));
            } catch (FormulasEngine.FormulaException e) {
                // An unparsable formula is dropped; the control behaves as if it had none of that
                // kind.
                Timber.e(e, "Formula of %s ignored", control.getControlId());
            }
        }

        /**
         * Adds the value formulas of the control after those of the fields they read (depth
         * first); false, after telling the callback, when they read themselves.
         */
        private boolean order(String controlId, Map<String, List<Formula>> valueFormulas, Set<String> done,
                              Set<String> path, CyclicCallback cyclicCallback) {
            List<Formula> own = valueFormulas.get(controlId);
            // Ends the walk at fields without value or default formulas (plain inputs, special
            // names) and at controls already ordered.
            if (own == null || done.contains(controlId)) {
                return true;
            }
            path.add(controlId);
            for (Formula formula : own) {
                for (String reference : formula.expression.getReferences()) {
                    // path is the chain being ordered. A reference back into it is a cycle, e.g. A
                    // reads B and B reads A, or A reads itself.
                    if (path.contains(reference)) {
                        cyclicCallback.onCyclicFormula(formula.text, formula.control);
                        return false;
                    }
                    if (!order(reference, valueFormulas, done, path, cyclicCallback)) {
                        return false;
                    }
                }
            }
            // Leaving the path after the children means a shared input (A reads B and C, both read
            // D) is not taken for a cycle.
            path.remove(controlId);
            done.add(controlId);
            entries.addAll(own);
            return true;
        }

        boolean references(String name) {
            for (Formula formula : entries) {
                // Names as written between brackets, after trimming.
                if (formula.expression.getReferences().contains(name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The formulas that read any of the fields, directly or through the results of other
         * formulas, in dependency order.
         */
        List<Formula> dependentsOf(Set<String> controlIds) {
            // Copied so the caller's set is not modified. It grows as formulas whose results are
            // affected are found.
            Set<String> changed = new HashSet<>(controlIds);
            List<Formula> result = new ArrayList<>();
            for (Formula formula : entries) {
                // One pass is enough because entries is in dependency order. If C reads B and B
                // reads A, changing A picks up B, adds B's id, then picks up C.
                if (!Collections.disjoint(formula.expression.getReferences(), changed)) {
                    result.add(formula);
                    // Enable and visibility results are not field values, so nothing reading the
                    // control id is triggered by them.
                    if (formula.kind == Kind.VALUE || formula.kind == Kind.DEFAULT) {
                        changed.add(formula.controlId);
                    }
                }
            }
            return result;
        }
    }
}
