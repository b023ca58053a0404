/*
 * Sends the form submissions queued in the local database, oldest first, each time the service is
 * started. Every start hands the work to one background thread and then stops itself for that
 * start id. Nothing is tried without a config or a network connection. Each submission that is
 * sent is removed from the queue and announced on the event bus. A thrown error ends the run and
 * leaves the current task and all later ones in the queue.
 */
package com.solrafen.snappii.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.j256.ormlite.dao.Dao;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.orm.DatabaseHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.submit.Submitter;
import com.solrafen.snappii.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Sends the queued submissions, oldest first, while the network is there; a sent one leaves the
 * queue, and the first failure leaves the rest for the next start.
 */
public class OfflineSubmitService extends Service {

    /**
     * With a single thread, work from repeated starts runs one run after another and never at the
     * same time over the same queue.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static String getOfflineSubmitIntentAction(Context context) {
        return context.getPackageName() + ".OFFLINE_SUBMIT";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executor.execute(() -> {
            sendQueued();
            // stopSelf(startId) ends the service only when no newer start has come in, so a later
            // start's work still runs.
            stopSelf(startId);
        });
        // Not sticky: if the process is killed, the system doesn't restart the service, and the
        // queue waits for the next explicit start.
        return START_NOT_STICKY;
    }

    private void sendQueued() {
        Config config = SnappiiApplication.getConfig();
        // Returning here leaves the queue untouched.
        if (config == null || !Utils.isConnected()) {
            return;
        }
        try {
            Dao<FormSubmitTaskRecord, Integer> dao = DatabaseHelper.getInstance(this).getDao(FormSubmitTaskRecord.class);
            // Ascending createdAt sends the oldest submission first.
            for (FormSubmitTaskRecord task : dao.queryBuilder().orderBy("createdAt", true).query()) {
                Submitter.send(task.getFormId(), task.getFormValueJson(), task.getActionsJson(),
                        task.getReportType().getValue(), task.getFiles());
                // The record is deleted only after send returns; if send throws, the loop ends and
                // the record stays queued.
                dao.delete(task);
                // Posted once for each removed record, so listeners can refresh their count of
                // unfinished submissions.
                EventBus.getDefault().post(new BusMessages.ChangeUnfinishedSubmissions());
            }
        } catch (Exception e) {
            Timber.e(e, "Offline submit stopped");
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
