/*
 * Radio exclusivity is worked out per form value, with group membership taken from the app config.
 * Each SRadioInputValue is looked up by control id, and the group id of its RadioInput is used; a
 * value with no such control, or no config, belongs to no group. updateGroupsValue walks only the
 * map that updateValues rebuilds, so updateValues must run first. onValueUpdated reads the form's
 * values directly, and enableRadioGroup reads the list it is given. A radio counts as checked only
 * when it is non-empty and its text equals SRadioInputView.CHECKED, and unchecking empties the
 * value in place.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SRadioInputValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the radio inputs of each group of a form exclusive: at most one is checked. */
public class RadioInputManager {
    private final SFormValue formValue;
    /**
     * Maps each group id to its radio values in form order. LinkedHashMap keeps the groups in the
     * order their first member appears, and only updateValues fills it.
     */
    private final Map<String, List<SRadioInputValue>> groups = new LinkedHashMap<>();

    public RadioInputManager(SFormValue formValue) {
        this.formValue = formValue;
    }

    /** Re-reads the groups from the form's values. */
    public void updateValues() {
        // Cleared first so a group whose radios are gone keeps no stale values.
        groups.clear();
        for (SValue value : formValue.getValues()) {
            String groupId = groupOf(value);
            if (groupId != null) {
                List<SRadioInputValue> group = groups.get(groupId);
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(groupId, group);
                }
                // The cast holds because groupOf returns a group only for SRadioInputValue
                // instances.
                group.add((SRadioInputValue) value);
            }
        }
    }

    /** Leaves only the first checked radio of each group checked. */
    public void updateGroupsValue() {
        for (List<SRadioInputValue> group : groups.values()) {
            // Example: a group checked as [off, on, on] ends as [off, on, off], because the first
            // checked value in form order wins.
            boolean found = false;
            for (SRadioInputValue value : group) {
                if (isChecked(value)) {
                    if (found) {
                        uncheck(value);
                    }
                    found = true;
                }
            }
        }
    }

    /** A hidden radio of the group no longer counts as the checked one. */
    public void enableRadioGroup(String groupId, List<SValue> values) {
        for (SValue value : values) {
            // A null groupId matches nothing, so the call then changes nothing; visible radios are
            // never touched here.
            if (groupId != null && groupId.equals(groupOf(value)) && !value.isVisible() && isChecked(value)) {
                uncheck(value);
            }
        }
    }

    /**
     * Searches depth-first: a RadioInput is collected, and any other control with sub-pages is
     * searched recursively, but a RadioInput's own sub-pages are not.
     */
    public List<Control> getAllRadioInputs(List<SnappiiPage> pages) {
        List<Control> result = new ArrayList<>();
        for (SnappiiPage page : pages) {
            for (Control control : page.getControls()) {
                if (control instanceof RadioInput) {
                    result.add(control);
                } else if (control.getPages() != null) {
                    result.addAll(getAllRadioInputs(control.getPages()));
                }
            }
        }
        return result;
    }

    /**
     * Takes a radio value the user changed: when it is checked the others of its group are
     * unchecked (in the form and their views). Returns null when nothing changed.
     */
    public SValue onValueUpdated(SRadioInputValue value, List<SView> views) {
        SValue stored = formValue.getValueByControlId(value.getControlId());
        // When the stored copy has the same checked state there is nothing to do, so null is
        // returned; a control with no stored value always goes on.
        if (stored != null && isChecked(stored) == isChecked(value)) {
            return null;
        }
        String groupId = groupOf(value);
        // Only checking a radio affects the others; unchecking one leaves the rest alone, so a
        // group can end with none checked.
        if (groupId != null && isChecked(value)) {
            for (SValue other : formValue.getValues()) {
                // The changed value's own stored copy is skipped by control id so that it is not
                // unchecked here.
                if (groupId.equals(groupOf(other)) && !other.getControlId().equals(value.getControlId())
                        && isChecked(other)) {
                    uncheck(other);
                    // Each view showing an unchecked radio is given the emptied value so the
                    // screen matches the form.
                    for (SView view : views) {
                        if (other.getControlId().equals(view.getControlId())) {
                            view.setValue(other);
                        }
                    }
                }
            }
        }
        return value;
    }

    private static String groupOf(SValue value) {
        // With no config loaded there are no groups at all.
        if (!(value instanceof SRadioInputValue) || SnappiiApplication.getConfig() == null) {
            return null;
        }
        Control control = SnappiiApplication.getConfig().getControlById(value.getControlId());
        return control instanceof RadioInput ? ((RadioInput) control).getGroupId() : null;
    }

    private static boolean isChecked(SValue value) {
        return !value.isEmpty() && SRadioInputView.CHECKED.equals(value.getTextValue());
    }

    private static void uncheck(SValue value) {
        // Both the text and the empty flag are cleared, so isChecked fails on either test.
        value.setTextValue("");
        value.setEmpty(true);
    }
}
