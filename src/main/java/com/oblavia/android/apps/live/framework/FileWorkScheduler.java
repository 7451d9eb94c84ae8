/*
 * Queues background file downloads and uploads for one event attachment record (xProp) and reports
 * their state. The two public enqueue methods differ only in the constraints they pass to
 * enqueueFileWork. enqueueFileWork checks the session and the record, skips work that is already
 * live, and appends a one-time request to a single unique WorkManager chain. It then stores the
 * request's UUID on the record and publishes a calendar event. getWorkInfo and isActive later turn
 * that stored UUID back into a running-or-waiting answer.
 */
package com.oblavia.android.apps.live.framework;

import android.content.Context;
import android.os.Bundle;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;

import com.google.common.util.concurrent.ListenableFuture;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.model.Tech149EventXProp;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class FileWorkScheduler {
    static final String TAG = "FileWorker";

    /**
     * Publish a file sync event for the given event id.
     */
    static void emitFileEvent(long eventId) {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "emitEvent id=" + eventId);

        // Type 2 and action 5 are fixed codes sent with the event id on the event_calendar
        // channel.
        Bundle args = new Bundle();
        args.putInt("Tech149Event_type", 2);
        args.putInt("Tech149Event_action", 5);
        args.putLong("Tech149Event_id", eventId);

        EventBus.publish("event_calendar", args);
    }

    /**
     * Enqueue WorkRequest to download the file from the server.
     */
    public static void enqueueDownload(Context context, long xPropServerId) {
        // Downloads wait only for some connected network.
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        enqueueFileWork(context, xPropServerId, FileDownloadWorker.class, builder.build());
    }

    /**
     * Enqueue WorkRequest to upload the file to the server.
     */
    public static void enqueueUpload(Context context, long xPropServerId) {
        // Uploads need both an unmetered network and a battery that is not low before WorkManager
        // starts them.
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiresBatteryNotLow(true);
        builder.setRequiredNetworkType(NetworkType.UNMETERED);
        enqueueFileWork(context, xPropServerId, FileUploadWorker.class, builder.build());
    }


    /**
     * Enqueue file work.
     */
    private static void enqueueFileWork(Context context, long serverId, Class<? extends Worker> workerClass,
            Constraints constraints) {
        // Nothing is queued without an active session or for a trial user, and the caller gets no
        // signal either way.
        Tech149Session sess = Tech149Session.getActiveSession();
        if (sess == null || Tech149Session.isTrialUser()) {
            return;
        }
        long userId = sess.getUserId();
        // The record is looked up by server id for this user. Its event id goes into the worker
        // input, and its stored worker UUID decides whether work is already live.
        Tech149EventXProp xProp = Tech149EventXProp.findByServerId(context, userId, serverId);
        if (xProp == null) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "enqueueFileWork: xProp=null xPropServerId=" + serverId);
            return;
        }

        // The worker reads server_id, user_id and event_id from this input data under these exact
        // keys.
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putLong("server_id", serverId);
        dataBuilder.putLong("user_id", userId);
        dataBuilder.putLong("event_id", xProp.getEventId());
        Data data = dataBuilder.build();
        OneTimeWorkRequest.Builder whBuilder = new OneTimeWorkRequest.Builder(workerClass);
        whBuilder.setInputData(data);
        whBuilder.addTag("com.oblavia.android.apps.live.framework.FILE_WORKER");
        if (constraints != null) {
            whBuilder.setConstraints(constraints);
        }
        OneTimeWorkRequest wh = whBuilder.build();
        WorkManager wm = WorkManager.getInstance();

        // If the worker last recorded on this record is RUNNING, ENQUEUED or BLOCKED, no second
        // request is queued. An empty, malformed or unknown UUID reads as inactive.
        if (isActive(getWorkInfo(xProp.getLocalWorkerUUID()))) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "enqueueFileWork: isWorkRunningOrWaiting=true xPropServerId=" + serverId);
            return;
        }

        // When no file work is pending, pruneWork deletes finished work records first, so the
        // appended request does not sit behind finished entries of the same unique name.
        if (!hasActiveWork(wm)) {
            wm.pruneWork();
        }
        // APPEND puts the request after any pending file work under the shared unique name, so
        // file jobs run one after another rather than in parallel.
        wm.enqueueUniqueWork("com.oblavia.android.apps.live.framework.FILE_WORKER", ExistingWorkPolicy.APPEND, wh);
        // Store the UUID, because we can check the status on it later.
        UUID uuid = wh.getId();
        // The UUID is saved before the event is published, so it is on the record when the event
        // goes out.
        xProp.setLocalWorkerUUID(uuid.toString());
        xProp.save(context);
        // Send a notification event for the file work
        emitFileEvent(xProp.getEventId());
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "enqueueFileWork: UUID=" + uuid + " userId=" + userId + " xPropServerId=" + serverId);
    }


    private static WorkInfo.State getWorkInfoById(WorkManager manager, String strUuid) {

        // An empty id gives null without calling WorkManager. A malformed UUID, or any failure
        // while waiting, also gives null. The get call blocks the calling thread until WorkManager
        // answers.
        if (Utility.isEmpty(strUuid)) {
            return null;
        }
        try {
            UUID jobId = UUID.fromString(strUuid);
            WorkInfo wi = manager.getWorkInfoById(jobId).get();
            return wi.getState();
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Get the state of the given file worker job.
     */
    public static WorkInfo.State getWorkInfo(String strUuid) {
        WorkManager wm = WorkManager.getInstance();
        return getWorkInfoById(wm, strUuid);
    }

    /**
     *  Build the session and device info.
     */
    static JSONObject buildDeviceInfo() {
        // session_token is added only when there is an active session with a non-empty token.
        // sw_version and android_id are added in every case.
        JSONObject info = new JSONObject();
        Tech149Session sess = Tech149Session.getActiveSession();
        if (sess != null && !Utility.isEmpty(sess.getSessionToken())) {
            JsonUtils.putString(info, "session_token", sess.getSessionToken());
        }
        JsonUtils.putString(info, "sw_version", AppConfig.getBuildNumber());
        JsonUtils.putString(info, "android_id", AppConfig.getAndroidId());

        return info;
    }



    /**
     * Null counts as inactive. RUNNING, ENQUEUED and BLOCKED count as active, while SUCCEEDED,
     * FAILED and CANCELLED do not.
     */
    static public boolean isActive(WorkInfo.State state) {
        if (state == null) {
            return false;
        }

        return ( state == WorkInfo.State.RUNNING
                || state == WorkInfo.State.ENQUEUED
                || state == WorkInfo.State.BLOCKED );
    }


    /**
     * Check if the file worker queue already contains tasks.
     *
     * @return true if the queue contains tasks that are running or waiting.
     */
    private static boolean hasActiveWork(WorkManager wm) {
        // The two counters only feed the log line; the result is whether any work under the file
        // worker name is active. The get call blocks, and any exception yields false, which lets
        // the caller prune.
        int eorCnt = 0;
        int totalCnt = 0;
        try {
            ListenableFuture<List<WorkInfo>> future = wm.getWorkInfosForUniqueWork("com.oblavia.android.apps.live.framework.FILE_WORKER");
            List<WorkInfo> wil = future.get();
            boolean ret = false;
            for (WorkInfo wi : wil) {
                if (isActive(wi.getState())) {
                    // A task is in RUNNING or WAITING state.
                    ret = true;
                    eorCnt++;
                }
                totalCnt++;
            }
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "isWorkRunningOrEnqueued: totalCnt=" + totalCnt + " eorCnt=" + eorCnt);
            return ret;
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "isWorkRunningOrEnqueued: EXCEPTION e=" + e);
        }
        return false;
    }
}
