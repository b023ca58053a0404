package com.solrafen.snappii.utils;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.DatabaseHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;

import org.greenrobot.eventbus.EventBus;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Helpers of form submission.
 */
public final class SubmitUtils {

    private SubmitUtils() {
    }

    /** The actions a submit of the form runs (of the wrapped form for a container); none for other controls. */
    public static List<FormAction> getFormAction(Control control) {
        // Only one level of wrapping is taken off.
        Control form = control.isControlContainer() ? control.getWrappedControl() : control;
        return form instanceof UniversalForm ? ((UniversalForm) form).getActions() : Collections.emptyList();
    }

    /** Drops a submission from the offline queue and tells the app that the queue changed. */
    public static void removeFormSubmissionTask(Context context, int submitTaskRecordId) {
        try {
            Dao<FormSubmitTaskRecord, Integer> dao = DatabaseHelper.getInstance(context).getDao(FormSubmitTaskRecord.class);
            dao.deleteById(submitTaskRecordId);
            // Posted only after the delete succeeds; a failed delete is logged and nothing is
            // posted. An id with no record deletes nothing, and the message is still posted.
            EventBus.getDefault().post(new BusMessages.ChangeUnfinishedSubmissions());
        } catch (SQLException e) {
            Timber.e(e);
        }
    }
}
