/*
 * Supplies the default submitter: each call builds a new Submitter from exactly the arguments
 * given, so the caller's connection flag alone decides whether that submitter sends to the
 * processor or stores the form in the offline queue.
 */
package com.solrafen.snappii.submit;

import android.content.Context;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;

/** Submitters that send online and queue offline. */
public class SimpleSubmitterFactory implements SubmitterFactory {
    @Override
    public Submitter getSubmitter(Context context, UniversalForm form, SFormValue value, List<FormAction> actions,
                                  FormSubmitTaskRecord.UserChosenReportType reportType, boolean isConnected) {
        return new Submitter(context, form, value, actions, reportType, isConnected);
    }
}
