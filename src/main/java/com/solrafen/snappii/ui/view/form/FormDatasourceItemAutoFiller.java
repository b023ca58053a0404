package com.solrafen.snappii.ui.view.form;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.values.SFormValue;

/**
 * Gives a form that adds a record (type 1, add mode, no item yet) an empty item of the data source
 * its submit writes to; a form opened with a row keeps it, other forms have none (null).
 */
public class FormDatasourceItemAutoFiller {
    private final int type;
    private String key;

    public FormDatasourceItemAutoFiller(int type) {
        this.type = type;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public DatasourceItem getAutoFillDatasourceItem(Control control, DatasourceItem current, int mode) {
        if (current != null) {
            return current;
        }
        if (type != 1 || mode != SFormValue.MODE_ADD) {
            return null;
        }
        for (FormAction action : SubmitUtils.getFormAction(control)) {
            if (action.isDataSourceAction()) {
                DatasourceItem item = DatasourceItem.createEmpty();
                item.setDataSourceId(action.getDataSourceId());
                return item;
            }
        }
        return null;
    }
}
