/*
 * Turns one filled form into a submission and routes it. Forms carrying a login or sign-up action
 * go to AccountFormSubmitter instead. Every other form is flattened by toJson into a JSON string
 * while device files are collected by name, then sent with send or stored with queue on an IO
 * thread, chosen by the connection flag fixed at construction. The listener hears started, then
 * finished or error on the main thread, and any reports from the processor are saved under the
 * form's title. The static send takes the same form id, JSON strings, report type and files that
 * queue stores in its record.
 */
package com.solrafen.snappii.submit;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.asynctask.SubmittedReports;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.orm.DatabaseHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.network.SnappiiApiClient;
import com.solrafen.snappii.network.commands.SubmitFormCommand;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCardInputValue;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SPhotoSetValue;
import com.solrafen.snappii.values.STableValueBase;
import com.solrafen.snappii.values.SValue;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Sends one form, with the files its values name: online as a submitForm command to the processor;
 * offline (or when sending fails for want of a connection) into the offline queue (FormSubmitTaskRecord).
 */
public class Submitter {
    private final Context context;
    private final UniversalForm form;
    private final SFormValue value;
    private final List<FormAction> actions;
    private final FormSubmitTaskRecord.UserChosenReportType reportType;
    private final boolean isConnected;
    /**
     * Must be set before submit(), which calls it without a null check on every path.
     */
    private SubmissionListener listener;
    /**
     * The running work, kept so destroy() can cancel it; null until submit() runs.
     */
    private Disposable disposable;
    /** The reports the processor made of the sent form. */
    private List<SharedReport> reports = Collections.emptyList();

    public Submitter(Context context, UniversalForm form, SFormValue value, List<FormAction> actions,
                     FormSubmitTaskRecord.UserChosenReportType reportType, boolean isConnected) {
        this.context = context;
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
        // The listener is handed over whole, so the account path reports its own start, finish and
        // error, and nothing is serialized, sent or queued here.
        if (accountAction != null) {
            disposable = AccountFormSubmitter.submit(context, form, value, accountAction, listener);
            return;
        }
        final String valuesJson;
        // Keyed by file name, so two files with the same name from different folders end up as one
        // entry, the later one.
        final Map<String, File> files = new TreeMap<>();
        try {
            // Serialization runs on the calling thread before onSubmissionStarted, so a
            // JSONException is reported as an error with no started event.
            valuesJson = toJson(value, files).toString();
        } catch (JSONException e) {
            listener.onSubmissionError(e);
            return;
        }
        final String actionsJson = new Gson().toJson(actions);
        listener.onSubmissionStarted();
        // Only a send replaces reports; when the form is queued, reports keeps its earlier value,
        // which is the empty list on a new Submitter.
        Single<Boolean> work = Single.fromCallable(() -> {
            if (isConnected) {
                reports = send(form.getControlId(), valuesJson, actionsJson, reportType.getValue(), files.values());
            } else {
                queue(valuesJson, actionsJson, files.values());
            }
            // The value carries no meaning; it only marks that the send or queue step completed
            // without throwing.
            return true;
        });
        // An exception thrown by send or queue reaches onSubmissionError, and both outcomes are
        // delivered on the main thread.
        disposable = work.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(done -> {
                    // This also runs after queueing, then with the reports left from before,
                    // normally none.
                    SubmittedReports.save(context, form.getTitle(), reports);
                    listener.onSubmissionFinished();
                }, listener::onSubmissionError);
    }

    public void destroy() {
        // A no-op when submit() never ran; after dispose the chain no longer calls the listener.
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * Sends a submission (now or from the offline queue); blocking. The processor writes the form into
     * its data sources, which are then read afresh. The reports it made of the submission.
     */
    public static List<SharedReport> send(String formId, String valuesJson, String actionsJson, int reportType,
                                          Collection<File> files) throws Exception {
        // Blocking network call, so it must run off the main thread, as submit() does by using
        // Schedulers.io().
        Config config = SnappiiApplication.getConfig();
        List<SharedReport> reports = SnappiiApiClient.getInstance().executeSync(
                new SubmitFormCommand.Builder(SnappiiApplication.getInstance().getProcessorUrl())
                        .setAppDbId(String.valueOf(config.getAppDbId()))
                        .setUserId(SnappiiApplication.getInstance().getUserInfo().getID())
                        .setDeviceId(Utils.getDeviceId())
                        .setFormId(formId)
                        .setValues(valuesJson)
                        .setActions(actionsJson)
                        .setReportType(reportType)
                        .setFiles(files)
                        .build()).getData();
        // Reached only after executeSync returns, so later reads go back to the data sources and
        // see the rows the processor wrote. A failed send leaves the cache as it was.
        DataSourceManager.getInstance().clearMemoryCache();
        return reports;
    }

    private void queue(String valuesJson, String actionsJson, Collection<File> files) throws Exception {
        // The record holds the same form id, JSON strings, files and report type that send takes,
        // stamped with the current time.
        DatabaseHelper.getInstance(context).getDao(FormSubmitTaskRecord.class).create(
                new FormSubmitTaskRecord(form.getControlId(), valuesJson, actionsJson, files, reportType,
                        System.currentTimeMillis()));
        // Lets event-bus subscribers know that the set of unfinished submissions changed.
        EventBus.getDefault().post(new BusMessages.ChangeUnfinishedSubmissions());
    }

    /**
     * The form's filled values by control id: text; choices as an array of the picked items; a
     * location as latitude, longitude and address; a card as its fields; a PDF form as its fields
     * by id; a file on the device as its name (the file joins files), a code as its text and image,
     * photos as an array of names. Nested forms as objects, table rows as arrays. A form that edits
     * a row names it by its primaryKey.
     */
    static JSONObject toJson(SFormValue formValue, Map<String, File> files) throws JSONException {
        JSONObject result = new JSONObject();
        // Written first, so a control whose id equals PRIMARY_KEY_FIELD would overwrite it.
        if (formValue.getMode() == SFormValue.MODE_EDIT && formValue.getDatasourceItem() != null) {
            result.put(DatasourceItem.PRIMARY_KEY_FIELD, formValue.getDatasourceItem().getPrimaryKey());
        }
        for (SValue item : formValue.getValues()) {
            // Tables and nested forms are handled before the isEmpty check, so they are always
            // written: an empty table gives [] and an empty nested form gives {}, unless it edits
            // a row.
            if (item instanceof STableValueBase) {
                JSONArray rows = new JSONArray();
                for (SFormValue row : ((STableValueBase) item).getRows()) {
                    rows.put(toJson(row, files));
                }
                result.put(item.getControlId(), rows);
            } else if (item instanceof SFormValue) {
                result.put(item.getControlId(), toJson((SFormValue) item, files));
            } else if (item.isEmpty()) {
                // Every other empty value is left out of the object entirely rather than written
                // as null.
                continue;
            } else if (item instanceof SListValue) {
                result.put(item.getControlId(), new JSONArray(((SListValue) item).getData()));
            } else if (item instanceof SLocationValue) {
                SLocationValue location = (SLocationValue) item;
                result.put(item.getControlId(), new JSONObject().put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude()).put("address", location.getDescription()));
            } else if (item instanceof SCardInputValue) {
                // Goes through Gson and back into a JSONObject, so the card's fields appear as
                // Gson names them.
                result.put(item.getControlId(), new JSONObject(new Gson().toJson(((SCardInputValue) item).getCreditCard())));
            } else if (item instanceof SPdfFormValue) {
                JSONObject fields = new JSONObject();
                // Integer field ids become string keys, and each field value passes through
                // file(), so device files in the PDF form are uploaded too.
                for (Map.Entry<Integer, String> field : ((SPdfFormValue) item).getPdfFormFields().entrySet()) {
                    fields.put(String.valueOf(field.getKey()), file(field.getValue(), files));
                }
                result.put(item.getControlId(), fields);
            } else if (item instanceof SCodeValue) {
                // The text stays inline, while the image path is replaced by a file name when it
                // points at a file on the device.
                result.put(item.getControlId(), new JSONObject().put("text", item.getTextValue())
                        .put("image", file(((SCodeValue) item).getPath(), files)));
            } else if (item instanceof SFileValue) {
                result.put(item.getControlId(), file(((SFileValue) item).getPath(), files));
            } else if (item instanceof SPhotoSetValue) {
                JSONArray photos = new JSONArray();
                for (SPhotoSetValue.PhotoItem photo : ((SPhotoSetValue) item).getData()) {
                    photos.put(file(photo.getUrl(), files));
                }
                result.put(item.getControlId(), photos);
            } else if (item.getTextValue() != null) {
                result.put(item.getControlId(), item.getTextValue());
            }
        }
        return result;
    }

    /** A file on the device (path or file:// URI) joins files and is named by its name; other paths stay. */
    private static String file(String path, Map<String, File> files) {
        File file = path == null ? null : new File(path.startsWith("file:") ? Uri.parse(path).getPath() : path);
        // A null path, a remote URL or a path to a missing file or a directory is returned
        // unchanged and nothing is uploaded.
        if (file == null || !file.isFile()) {
            return path;
        }
        // A file with the same name as one already collected replaces it, and both JSON values
        // then name that single upload.
        files.put(file.getName(), file);
        return file.getName();
    }

    /**
     * On the send and queue path, finish and error come on the main thread, while a JSONException
     * error comes on the thread that called submit().
     */
    public interface SubmissionListener {
        void onSubmissionStarted();

        void onSubmissionFinished();

        void onSubmissionError(Throwable error);
    }
}
