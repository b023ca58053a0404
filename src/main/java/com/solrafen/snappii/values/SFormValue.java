package com.solrafen.snappii.values;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a whole form (or of one table row or list cell), one per control id.
 */
public class SFormValue extends SValue {

    public static final int MODE_ADD = 1;
    public static final int MODE_EDIT = 2;

    private final ArrayList<SValue> values = new ArrayList<>();
    private int mode = MODE_ADD;
    private String parentControlId;
    private DatasourceItem datasourceItem;

    public SFormValue(String controlId) {
        super(controlId);
    }

    @Override
    public SFormValue clone(String controlId) {
        return (SFormValue) super.clone(controlId);
    }

    /** The key under which formulas and server filters of this form keep their state. */
    public String getKey() {
        return getControlId();
    }

    public SValue getValueByControlId(String controlId) {
        return getValueByControlId(controlId, false);
    }

    /**
     * The value of the control; with deep, the values of nested forms are searched too when this
     * form holds none for it.
     */
    public SValue getValueByControlId(String controlId, boolean deep) {
        for (SValue value : values) {
            if (value.getControlId() != null && value.getControlId().equals(controlId)) {
                return value;
            }
        }
        if (deep) {
            for (SValue value : values) {
                if (value instanceof SFormValue) {
                    SValue nested = ((SFormValue) value).getValueByControlId(controlId, true);
                    if (nested != null) {
                        return nested;
                    }
                }
            }
        }
        return null;
    }

    public boolean containsValueForControl(String controlId) {
        return getValueByControlId(controlId) != null;
    }

    public List<SValue> getValues() {
        return values;
    }

    /** Stores the value, replacing the one held for the same control id in its place. */
    public void addControlValue(SValue value) {
        for (int i = 0; i < values.size(); i++) {
            String controlId = values.get(i).getControlId();
            if (controlId != null && controlId.equals(value.getControlId())) {
                values.set(i, value);
                return;
            }
        }
        values.add(value);
    }

    public void addControlValues(List<SValue> values) {
        for (SValue value : values) {
            addControlValue(value);
        }
    }

    public void clearValues() {
        values.clear();
    }

    /** 1 adds a record, 2 edits one. */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** The data-source row the form shows or edits, or null. */
    public DatasourceItem getDatasourceItem() {
        return datasourceItem;
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    /** The control whose form opened this one. */
    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }
}
