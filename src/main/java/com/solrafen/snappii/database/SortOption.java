package com.solrafen.snappii.database;

/**
 * A sort rule of a list: the field, the direction and whether the user has it on.
 */
public class SortOption {

    private String fieldId;
    /**
     * A new option sorts ascending and is on. selectSync skips unchecked options, but they still
     * count in the query's cache key.
     */
    private boolean ascending = true;
    private boolean checked = true;

    public SortOption() {
    }

    /**
     * A copy, so one list's options can be edited without changing another's.
     */
    public SortOption(SortOption other) {
        this.fieldId = other.fieldId;
        this.ascending = other.ascending;
        this.checked = other.checked;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
