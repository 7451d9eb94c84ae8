/*
 * Queues calendar work on a JobIntentService: either a range sync of one calendar type, or a sync
 * of all dirty data followed by a calendar refresh. Callers build a Task and store it in a shared
 * static map under a random token, and only that token travels in the work intent. onHandleWork
 * takes the task out of the map, runs it and reports start and finish to its optional callback.
 * Successful range syncs of type 0, and dirty syncs, then re-enqueue uploads for matching extended
 * properties.
 */
package com.oblavia.android.apps.live.calupd_service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.FileWorkScheduler;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149EventXProp;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs calendar sync tasks and date range updates in the background.
 * Tasks are kept in a map and passed to the work queue by a random token.
 */
public class CalUpdateService extends JobIntentService {
    /**
     * Tasks waiting for onHandleWork, keyed by token; each access locks on the map because tasks
     * are enqueued from callers while work runs on the service's background thread.
     */
    private static final Map<String, Task> pendingTasks = new HashMap<String, Task>();

    /**
     * Re-enqueues uploads of dirty properties of type 3 in the given range whose upload work is not active.
     */
    private void cancelStaleAlarms(long start, long end) {
        final List<Tech149EventXProp> l = Tech149EventXProp.queryListForEvent(this, start, end);
        for (final Tech149EventXProp p : l) {
            final int state = p.getState();
            // Only properties with a server id, type 3 and state 2 or -2 qualify, and only when
            // their local worker's work is not active, so an active upload is not enqueued twice.
            if (p.getServerId() != -1 && p.getPropType() == 3 &&
                    (state == 2 || state == -2) &&
                    !FileWorkScheduler.isActive(FileWorkScheduler.getWorkInfo(p.getLocalWorkerUUID()))) {
                FileWorkScheduler.enqueueUpload(this, p.getServerId());
            }
        }
    }

    public static void startUpdate(Context context, boolean force) {
        startUpdateWithCallback(context, force, null);
    }

    public static void startUpdateWithCallback(Context context, boolean force, Task.Callback callback) {
        // A pending value of 0 means nothing to sync: no task is queued and the callback is never
        // invoked.
        int what = CalendarRefreshJob.getPendingWhat(context);
        if (what == 0) {
            return;
        }
        Task t = Task.ofSync(what, force);
        t.setCallback(callback);
        runInService(context, t);
    }

    /**
     * True while a task is queued but not yet taken by onHandleWork.
     */
    public static boolean hasPendingTasks() {
        synchronized (pendingTasks) {
            return !pendingTasks.isEmpty();
        }
    }

    private static void runInService(Context context, Task t) {
        if (t == null) {
            return;
        }

        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "CalUpdateService", "runIntentInService mapSize=" + pendingTasks.size() + " task=" + t.task + " what=" + t.what + " iId=" + t.rangeEnd + " iType=" + t.calendarType);

        // The token is the current time in milliseconds followed by a 130-bit random number in
        // base 18, so tasks queued in the same millisecond are still told apart.
        final String token = t.newToken();
        if (Utility.isEmpty(token)) {
            return;
        }
        synchronized (pendingTasks) {
            // The task is stored before the work is enqueued, so it is in the map when the intent
            // arrives.
            pendingTasks.put(token, t);
        }

        Intent i = new Intent(context, CalUpdateService.class);
        i.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraItemId", token);
        JobIntentService.enqueueWork(context, CalUpdateService.class, 1002, i);
    }

    public static void startRangeUpdate(Context context, long startRange, long endRange, int calendarType) {
        final Task t = Task.ofRange(startRange, endRange, calendarType);
        runInService(context, t);
    }

    @Override
    protected final void onHandleWork(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        final String token = extras.getString("com.oblavia.android.apps.live.MainActivity_intentExtraItemId");
        if (token == null) {
            return;
        }
        final Task t;
        // Look-up and removal share one lock, so each token is handled at most once; an unknown
        // token is dropped without any callback.
        synchronized (pendingTasks) {
            t = pendingTasks.get(token);
            if (t == null) {
                return;
            }
            pendingTasks.remove(token);
        }
        if (t.callback != null) {
            t.callback.onStarted(this);
        }
        // Only range tasks change success; a sync task reports true whatever syncAllDirty returns.
        boolean success = true;
        if (t.isRangeTask()) {
            SyncJob.SyncResult result = SyncJob.runSync(this, t.rangeStart, t.rangeEnd, t.calendarType);
            success = result != null && !result.failed;
            // Example: a successful sync of type 0 over [start, end] rechecks properties in that
            // same range; other types and failed syncs skip it.
            if (success && t.calendarType == 0) {
                cancelStaleAlarms(t.rangeStart, t.rangeEnd);
            }
        } else if (t.isSyncTask()) {
            // Dirty ids are read before syncAllDirty runs, so the loop below sees events that were
            // dirty when the sync began.
            final List<Long> dirtyEvents = SyncJob.getDirtyEventIds(this, t.rangeStart);
            final boolean result = SyncJob.syncAllDirty(this);
            CalendarRefreshJob.startRefresh(this, t.force);
            if (result && !dirtyEvents.isEmpty()) {
                // Check the previous dirty events for further action
                for (final Long eventId : dirtyEvents) {
                    // Each dirty event id is passed as the end bound, with the session user id
                    // from rangeStart as the start.
                    cancelStaleAlarms(t.rangeStart, eventId);
                }
            }
        }

        if (t.callback != null) {
            t.callback.onFinished(this, success);
        }

    }

    /**
     * One unit of work; task selects TASK_RANGE or TASK_SYNC, and each constructor fills only the
     * fields its kind uses.
     */
    public static class Task {
        public interface Callback {
            void onStarted(Context context);

            void onFinished(Context context, boolean success);
        }

        private long task;
        private int what;
        private boolean force;
        private long rangeStart;
        private long rangeEnd;
        private int calendarType;
        private Callback callback = null;

        private Task(int task, int what, boolean force) {
            Tech149Session session = Tech149Session.getActiveSession();
            this.task = task;
            // For sync tasks rangeStart holds the active session's user id, or 0 with no session.
            this.rangeStart = session != null ? session.getUserId() : 0;
            this.what = what;
            this.force = force;
        }

        private Task(int task, long startRange, long endRange, int calendarType) {
            this.task = task;
            this.rangeStart = startRange;
            this.rangeEnd = endRange;
            this.calendarType = calendarType;
        }

        private String newToken() {
            long tokenLong = System.currentTimeMillis();
            SecureRandom random = new SecureRandom();
            String tokenStr = Long.toString(tokenLong) + new BigInteger(130, random).toString(18);
            return tokenStr;
        }

        private boolean isSyncTask() {
            return task == TASK_SYNC;
        }

        private boolean isRangeTask() {
            return task == TASK_RANGE;
        }

        private static final int TASK_RANGE = 0;
        private static final int TASK_SYNC = 1;

        private static Task ofSync(int what, boolean force) {
            return new Task(TASK_SYNC, what, force);
        }

        private static Task ofRange(long startRange, long endRange, int calendarType) {
            return new Task(TASK_RANGE, startRange, endRange, calendarType);
        }

        private void setCallback(Callback callback) {
            this.callback = callback;
        }
    }
}
