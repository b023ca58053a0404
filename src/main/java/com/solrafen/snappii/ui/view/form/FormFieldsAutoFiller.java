package com.solrafen.snappii.ui.view.form;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Form-level auto-fill: each control of the form that names a linked control starts with a copy of
 * that control's value in the form shown on the current tab (searched through nested forms). When
 * that form is this one, opened to edit a row, each control bound to a field the row holds starts
 * with the row's value.
 */
public class FormFieldsAutoFiller {
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public List<SValue> getAutoFillValues(Control control) {
        List<SValue> result = new ArrayList<>();
        SFormValue source = SnappiiApplication.getFormManager().getCurrentValue();
        if (source == null || control.getPages() == null) {
            return result;
        }
        DatasourceItem row = source.getMode() == SFormValue.MODE_EDIT && source.getControlId().equals(key)
                ? source.getDatasourceItem() : null;
        collect(control.getPages(), source, row, result);
        return result;
    }

    private void collect(List<SnappiiPage> pages, SFormValue source, DatasourceItem row, List<SValue> result) {
        for (SnappiiPage page : pages) {
            for (Control child : page.getControls()) {
                if (child.getPages() != null) {
                    collect(child.getPages(), source, row, result);
                }
                if (row != null && child instanceof HasFieldId
                        && row.getRawValues().get(((HasFieldId) child).getFieldId().getId()) != null) {
                    result.add(SValueFactory.createControlValue(child, row));
                    continue;
                }
                String linkedId = child.getLinkedControlId();
                if (StringUtils.isBlank(linkedId) || linkedId.equals(key)) {
                    continue;
                }
                SValue linked = source.getValueByControlId(linkedId, true);
                if (linked != null) {
                    SValue copy = linked.clone(child.getControlId());
                    copy.setDefault(false);
                    result.add(copy);
                }
            }
        }
    }
}
