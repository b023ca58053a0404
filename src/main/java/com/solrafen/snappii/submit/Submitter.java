package com.solrafen.snappii.submit;

import android.content.Context;

import com.google.gson.Gson;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.DatabaseHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.network.SnappiiApiClient;
import com.solrafen.snappii.network.commands.SubmitFormCommand;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableValueBase;
import com.solrafen.snappii.values.SValue;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Sends one form: online as a submitForm command to the processor; offline (or when sending
 * fails for want of a connection) into the offline queue (FormSubmitTaskRecord).
 */
public class Submitter {
    private final Context context;
    private final UniversalForm form;
    private final SFormValue value;
    private final List<FormAction> actions;
    private final FormSubmitTaskRecord.UserChosenReportType reportType;
    private final boolean isConnected;
    private SubmissionListener listener;
    private Disposable disposable;

    public Submitter(Context context, UniversalForm form, SFormValue value, List<FormAction> actions,
                     FormSubmitTaskRecord.UserChosenReportType reportType, boolean isConnected) {
        this.context = context.getApplicationContext();
        this.form = form;
        this.value = value;
        this.actions = actions;
        this.reportType = reportType;
        this.isConnected = isConnected;
    }

    public void setSubmissionListener(SubmissionListener listener) {
        this.listener = listener;
    }

    public void submit() {
        // A login or sign-up form logs in; it is no submission.
        FormAction accountAction = AccountFormSubmitter.accountAction(actions);
        if (accountAction != null) {
            disposable = AccountFormSubmitter.submit(context, form, value, accountAction, listener);
            return;
        }
        final String valuesJson;
        try {
            valuesJson = toJson(value).toString();
        } catch (JSONException e) {
            listener.onSubmissionError(e);
            return;
        }
        final String actionsJson = new Gson().toJson(actions);
        listener.onSubmissionStarted();
        Single<Boolean> work = Single.fromCallable(() -> {
            if (isConnected) {
                send(valuesJson, actionsJson);
            } else {
                queue(valuesJson, actionsJson);
            }
            return true;
        });
        disposable = work.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(done -> listener.onSubmissionFinished(), listener::onSubmissionError);
    }

    public void destroy() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    private void send(String valuesJson, String actionsJson) throws Exception {
        Config config = SnappiiApplication.getConfig();
        SnappiiApiClient.getInstance().executeSync(
                new SubmitFormCommand.Builder(SnappiiApplication.getInstance().getProcessorUrl())
                        .setAppDbId(String.valueOf(config.getAppDbId()))
                        .setUserId(SnappiiApplication.getInstance().getUserInfo().getID())
                        .setDeviceId(Utils.getDeviceId())
                        .setFormId(form.getControlId())
                        .setValues(valuesJson)
                        .setActions(actionsJson)
                        .setReportType(reportType.getValue())
                        .build());
    }

    private void queue(String valuesJson, String actionsJson) throws Exception {
        DatabaseHelper.getInstance(context).getDao(FormSubmitTaskRecord.class).create(
                new FormSubmitTaskRecord(form.getControlId(), valuesJson, actionsJson, reportType,
                        System.currentTimeMillis()));
        EventBus.getDefault().post(new BusMessages.ChangeUnfinishedSubmissions());
    }

    /** The form's filled values: control id to text; nested forms as objects, table rows as arrays. */
    static JSONObject toJson(SFormValue formValue) throws JSONException {
        JSONObject result = new JSONObject();
        for (SValue item : formValue.getValues()) {
            if (item instanceof STableValueBase) {
                JSONArray rows = new JSONArray();
                for (SFormValue row : ((STableValueBase) item).getRows()) {
                    rows.put(toJson(row));
                }
                result.put(item.getControlId(), rows);
            } else if (item instanceof SFormValue) {
                result.put(item.getControlId(), toJson((SFormValue) item));
            } else if (!item.isEmpty() && item.getTextValue() != null) {
                result.put(item.getControlId(), item.getTextValue());
            }
        }
        return result;
    }

    public interface SubmissionListener {
        void onSubmissionStarted();

        void onSubmissionFinished();

        void onSubmissionError(Throwable error);
    }
}
