/*
 * Submits the form that the config names as the auto-update form without showing any screen. On
 * each start it looks that form up, builds a value for every control on each of its pages through
 * SValueFactory with null as the second argument, and hands the form, these values and the form's
 * action to a Submitter. The service stops for that start id when the submission finishes or
 * fails, or at once when there is no config or the id doesn't name a UniversalForm. Errors are
 * only logged.
 */
package com.solrafen.snappii.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.submit.Submitter;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValueFactory;

import timber.log.Timber;

/**
 * Submits the config's auto-update form, with its controls' default values, without showing it.
 */
public class ShadowSubmitService extends Service {

    private Submitter submitter;

    public static void startService(Context context) {
        context.startService(new Intent(context, ShadowSubmitService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Config config = SnappiiApplication.getConfig();
        // With no config, control stays null, and the check below stops the service.
        Control control = config != null ? config.getControlById(config.getAutoUpdateFormId()) : null;
        // instanceof is also false for null, so both a missing control and a control of another
        // type end up here.
        if (!(control instanceof UniversalForm)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The form value is keyed by the form's control id and gets one child value for each
        // control, page by page in order.
        SFormValue value = new SFormValue(control.getControlId());
        for (SnappiiPage page : control.getPages()) {
            for (Control child : page.getControls()) {
                value.addControlValue(SValueFactory.createControlValue(child, null));
            }
        }
        // The report type is the default one; the connection state at this moment goes to the
        // Submitter.
        submitter = new Submitter(this, (UniversalForm) control, value, SubmitUtils.getFormAction(control),
                FormSubmitTaskRecord.UserChosenReportType.DEFAULT, Utils.isConnected());
        submitter.setSubmissionListener(new Submitter.SubmissionListener() {
            @Override
            public void onSubmissionStarted() {
            }

            @Override
            public void onSubmissionFinished() {
                // Stopping happens in the listener and not after submit(), because the submission
                // finishes later.
                stopSelf(startId);
            }

            @Override
            public void onSubmissionError(Throwable e) {
                Timber.e(e, "Shadow submit failed");
                stopSelf(startId);
            }
        });
        // Returns right away; the result comes through the listener above.
        submitter.submit();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // submitter stays null when the start returned early, so destroy is called only after a
        // submission was set up.
        if (submitter != null) {
            submitter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
