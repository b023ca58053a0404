/*
 * Saves, loads and deletes one draft record per form, keyed by the form control's id plus the
 * data-source row's primary key when the form value has one. Storing serializes the form value's
 * values list into a byte array with Java serialization. Loading reads that list back, flags each
 * value as non-default and adds the values to the given form value. Each database, serialization
 * or cast failure is logged and swallowed, so callers see only a false result from loading or
 * nothing at all.
 */
package com.solrafen.snappii.ui.view.form;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.orm.DatabaseHelper;
import com.solrafen.snappii.database.orm.FormDraftRecord;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Form drafts in the local database, one per form control and data-source row.
 */
public class FormValueDatabaseInteractor {
    private final Context context;

    public FormValueDatabaseInteractor(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Puts the stored draft's values into the form value; false when there is none. */
    @SuppressWarnings("unchecked")
    public boolean loadFormInputsFromDatabase(Control control, SFormValue formValue) {
        try {
            FormDraftRecord record = dao().queryForId(key(formValue, control));
            if (record == null) {
                return false;
            }
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(record.getValues()));
            List<SValue> values = (List<SValue>) in.readObject();
            for (SValue value : values) {
                value.setDefault(false);
            }
            formValue.addControlValues(values);
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    public void resetSavedData(SFormValue formValue, Control control) {
        try {
            dao().deleteById(key(formValue, control));
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public void storeFormDataToDatabase(SFormValue formValue, Control control) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // Copies into an ArrayList so the stored object is a List that loading can cast back
            // to List<SValue>; each value must be Serializable, or the write throws and is only
            // logged.
            out.writeObject(new ArrayList<>(formValue.getValues()));
            // Closing flushes the object stream before its bytes are taken.
            out.close();
            // createOrUpdate overwrites an earlier draft with the same key instead of adding a
            // second one.
            dao().createOrUpdate(new FormDraftRecord(key(formValue, control), bytes.toByteArray(),
                    System.currentTimeMillis()));
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    private Dao<FormDraftRecord, String> dao() throws java.sql.SQLException {
        return DatabaseHelper.getInstance(context).getDao(FormDraftRecord.class);
    }

    private static String key(SFormValue formValue, Control control) {
        // A container's wrapped control gives the id. For example, a control with id orders and a
        // row whose primary key is 42 gives orders/42, and without a row it gives orders.
        Control form = control.isControlContainer() ? control.getWrappedControl() : control;
        String row = formValue != null && formValue.getDatasourceItem() != null
                ? formValue.getDatasourceItem().getPrimaryKey() : null;
        return row == null ? form.getControlId() : form.getControlId() + "/" + row;
    }
}
