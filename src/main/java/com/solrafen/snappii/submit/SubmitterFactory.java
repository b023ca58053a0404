/*
 * Links a screen that submits a form to the Submitter it uses: an implementation gets the form,
 * its values, actions, report type and connection state, and returns a Submitter ready for a
 * listener and submit().
 */
package com.solrafen.snappii.submit;

import android.content.Context;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;

/** Makes the submitter of one form submission. */
public interface SubmitterFactory {
    Submitter getSubmitter(Context context, UniversalForm form, SFormValue value, List<FormAction> actions,
                           FormSubmitTaskRecord.UserChosenReportType reportType, boolean isConnected);
}
