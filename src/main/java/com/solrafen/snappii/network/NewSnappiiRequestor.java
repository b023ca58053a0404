/*
 * Builds API commands from the processor URL, loaded app and logged-in user, all read from the
 * application at call time, and runs them through the shared API client. The callback methods go
 * through send(). It subscribes on the io scheduler, maps the response to the handler's type and
 * posts the result to the main looper through deliver(). destroy() cuts this off in two ways: it
 * disposes the pending subscriptions and sets a flag that is checked on the main thread. The
 * blocking methods instead call executeSync on the caller's thread and throw the client exception,
 * holding that thread until the answer arrives.
 */
package com.solrafen.snappii.network;

import android.os.Handler;
import android.os.Looper;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.orm.DataSourceRecord;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.commands.AddQuestionCommand;
import com.solrafen.snappii.network.commands.AddRecordCommand;
import com.solrafen.snappii.network.commands.AddResponseCommand;
import com.solrafen.snappii.network.commands.BaseApiRequest;
import com.solrafen.snappii.network.commands.GetAppInfoCommand;
import com.solrafen.snappii.network.commands.GetConfigCommand;
import com.solrafen.snappii.network.commands.GetDealsCommand;
import com.solrafen.snappii.network.commands.GetQuestionsCommand;
import com.solrafen.snappii.network.commands.GetResponsesCommand;
import com.solrafen.snappii.network.commands.RemoveRecordCommand;
import com.solrafen.snappii.network.commands.ResetPasswordCommand;
import com.solrafen.snappii.network.commands.SelectRecordsCommand;
import com.solrafen.snappii.network.commands.VerifyOAuthCommand;
import com.solrafen.snappii.network.exceptions.SnappiiClientException;
import com.solrafen.snappii.network.responses.BaseResponse;
import com.solrafen.snappii.network.transferobjects.AppVersionInfo;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDealValue;

import java.util.List;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * Callback-style access to the API processor for the loaded app and the logged-in user. The
 * requests run on the io scheduler; the handlers are called on the main thread, and no longer
 * once destroy() was called.
 */
public class NewSnappiiRequestor {

    private static NewSnappiiRequestor sharedInstance;

    /**
     * Bound to the main looper, so every handler callback runs on the UI thread, whichever thread
     * finished the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the subscriptions still waiting for an answer, so destroy() can dispose them all at
     * once.
     */
    private final CompositeDisposable requests = new CompositeDisposable();
    /**
     * Volatile so the check in deliver() sees a destroy() made on any thread.
     */
    private volatile boolean destroyed;

    /**
     * Created on the first call, and the method is synchronized, so concurrent first calls still
     * share one instance.
     */
    public static synchronized NewSnappiiRequestor getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NewSnappiiRequestor();
        }
        return sharedInstance;
    }

    /** Drops the requests in flight and every callback not yet delivered. */
    public void destroy() {
        destroyed = true;
        // Disposing also makes later add() calls dispose the new observer at once, so requests
        // sent after this never reach their handlers.
        requests.dispose();
        // Removes results already posted but not yet run; results posted later are stopped by the
        // destroyed flag instead.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** Answers "True" when the user has authorized the data source, "False" when not yet. */
    public void verifyOAuth(Integer dataSourceId, AsyncHandler<String> handler) {
        // The device id and the current user's id are read while the command is built, on the
        // caller's thread.
        VerifyOAuthCommand command = new VerifyOAuthCommand.Builder(processorUrl())
                .setDataSourceId(dataSourceId)
                .setDeviceId(Utils.getDeviceId())
                .setUserId(userId())
                .build();
        send(command, response -> Boolean.TRUE.equals(response.getData()) ? "False" : "True", handler);
    }

    /** Page 0 holds the newest questions. */
    public void getQuestions(int page, AsyncHandler<CommunityQuestionsResult> handler) {
        GetQuestionsCommand command = new GetQuestionsCommand.Builder(processorUrl())
                .setAppDbId(appDbId())
                .setPage(page)
                .build();
        // BaseResponse::getData passes the response's payload through as the handler's result
        // type.
        send(command, BaseResponse::getData, handler);
    }

    public void addQuestion(String text, AsyncHandler<CommunityQuestion> handler) {
        AddQuestionCommand command = new AddQuestionCommand.Builder(processorUrl())
                .setAppDbId(appDbId())
                .setUserId(userId())
                .setText(text)
                .build();
        send(command, BaseResponse::getData, handler);
    }

    public void getResponses(int questionId, AsyncHandler<List<CommunityResponse>> handler) {
        GetResponsesCommand command = new GetResponsesCommand.Builder(processorUrl())
                .setAppDbId(appDbId())
                .setQuestionId(questionId)
                .build();
        send(command, BaseResponse::getData, handler);
    }

    public void addResponse(int questionId, String text, AsyncHandler<CommunityResponse> handler) {
        AddResponseCommand command = new AddResponseCommand.Builder(processorUrl())
                .setAppDbId(appDbId())
                .setQuestionId(questionId)
                .setUserId(userId())
                .setText(text)
                .build();
        send(command, BaseResponse::getData, handler);
    }

    /** The app's offers, 50 a page; unread flags are those of the logged-in user. */
    public void getNotifications(int page, AsyncHandler<List<SDealValue>> handler) {
        GetDealsCommand command = new GetDealsCommand.Builder(processorUrl())
                .setAppDbId(appDbId())
                .setUserId(userId())
                .setPage(page)
                .build();
        send(command, BaseResponse::getData, handler);
    }

    /** Asks for a password reset of the app's user with the e-mail; answers the processor's text. */
    public void resetPassword(String email, AsyncHandler<String> handler) {
        ResetPasswordCommand command = new ResetPasswordCommand.Builder(processorUrl())
                .setAppDbId(appDbId())
                .setEmail(email)
                .setDeviceId(Utils.getDeviceId())
                .build();
        send(command, BaseResponse::getData, handler);
    }

    /**
     * Blocking; the branches the processor holds for the app and the version of the asked one. With
     * the id of the stored login (or null), a user the owner disabled is refused.
     */
    public AppVersionInfo getAppInfo(long appId, int branch, Integer userId) throws SnappiiClientException {
        // Unlike the callback methods, the app id comes from the argument and not from the loaded
        // app module; a null userId is passed to the builder as it is.
        GetAppInfoCommand command = new GetAppInfoCommand.Builder(processorUrl())
                .setAppDbId(String.valueOf(appId))
                .setBranch(branch)
                .setUserId(userId)
                .build();
        // Runs on the caller's thread and throws the client exception rather than reporting it to
        // a handler.
        return SnappiiApiClient.getInstance().executeSync(command).getData();
    }

    /** Blocking; the app's definition (JSON text) for the branch. */
    public String getConfig(long appId, int branch) throws SnappiiClientException {
        GetConfigCommand command = new GetConfigCommand.Builder(processorUrl())
                .setAppDbId(String.valueOf(appId))
                .setBranch(branch)
                .build();
        // The payload is turned into text with toString(), which is what callers receive as the
        // definition.
        return SnappiiApiClient.getInstance().executeSync(command).getData().toString();
    }

    /** Blocking; the rows of a data source that the processor keeps. */
    public List<DataSourceRecord> selectRecords(int dataSourceId) throws SnappiiClientException {
        SelectRecordsCommand command = new SelectRecordsCommand.Builder(processorUrl())
                .setAppDbId(appDbId())
                .setDataSourceId(dataSourceId)
                .setUserId(userId())
                .build();
        return SnappiiApiClient.getInstance().executeSync(command).getData();
    }

    /** Blocking; adds a row (JSON of field id to text) and gives the stored row. */
    public DataSourceRecord addRecord(int dataSourceId, String primaryKey, String valuesJson) throws SnappiiClientException {
        AddRecordCommand command = new AddRecordCommand.Builder(processorUrl())
                .setAppDbId(appDbId())
                .setDataSourceId(dataSourceId)
                .setUserId(userId())
                .setPrimaryKey(primaryKey)
                .setValues(valuesJson)
                .build();
        return SnappiiApiClient.getInstance().executeSync(command).getData();
    }

    /** Blocking; removes the row with the primary key, true when there was one. */
    public boolean removeRecord(int dataSourceId, String primaryKey) throws SnappiiClientException {
        RemoveRecordCommand command = new RemoveRecordCommand.Builder(processorUrl())
                .setAppDbId(appDbId())
                .setDataSourceId(dataSourceId)
                .setPrimaryKey(primaryKey)
                .build();
        return SnappiiApiClient.getInstance().executeSync(command).getData();
    }

    /**
     * Each request gets its own observer, and result maps the typed response to what the handler
     * expects; the mapping runs on the io thread along with the request.
     */
    private <R, T> void send(BaseApiRequest<R> command, Function<R, T> result, AsyncHandler<T> handler) {
        DisposableSingleObserver<T> observer = new DisposableSingleObserver<T>() {
            @Override
            public void onSuccess(T value) {
                // delete drops the finished observer from the set without disposing it, so the set
                // holds only requests in flight.
                requests.delete(this);
                deliver(() -> handler.onSuccess(value));
            }

            @Override
            public void onError(Throwable e) {
                requests.delete(this);
                // AsyncHandler takes an Exception, so an Error or other Throwable is wrapped; for
                // example, an OutOfMemoryError arrives as a RuntimeException whose cause is that
                // error.
                Exception error = e instanceof Exception ? (Exception) e : new RuntimeException(e);
                deliver(() -> handler.onError(error));
            }
        };
        // Added before subscribing, so a destroy() while the request runs disposes it and neither
        // callback fires.
        requests.add(observer);
        // subscribeOn moves the command's execution and the map onto an io thread, so the caller
        // returns at once.
        SnappiiApiClient.getInstance().execute(command)
                .map(result)
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    private void deliver(Runnable callback) {
        mainHandler.post(() -> {
            // Checked when the post runs, not when it is made, because a request can finish on an
            // io thread after destroy() has already cleared the queue.
            if (!destroyed) {
                callback.run();
            }
        });
    }

    private static String processorUrl() {
        // Read per call, so each request uses the processor URL the application holds at that
        // moment.
        return SnappiiApplication.getInstance().getProcessorUrl();
    }

    private static int userId() {
        // Read per call as well, so requests follow a change of logged-in user.
        return SnappiiApplication.getInstance().getUserInfo().getID();
    }

    private static String appDbId() {
        return String.valueOf(SnappiiApplication.getInstance().getAppModule().getAppId());
    }
}
