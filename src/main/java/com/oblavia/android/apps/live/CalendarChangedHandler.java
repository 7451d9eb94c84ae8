/*
 * Reacts to calendar provider changes and keeps the change listener registered. Below Android N, a
 * manifest receiver calls runIntentService, which takes a shared wake lock and starts this
 * IntentService. onHandleIntent then queues a refresh, arms a short update alarm when widgets
 * exist, and releases the lock. From N on, manageReceiver instead schedules a content-triggered
 * job for CalendarChangedJobService. Each acquire in runIntentService is paired with a release,
 * either in its failure path or in onHandleIntent.
 */
package com.oblavia.android.apps.live;

import static com.oblavia.android.apps.live.framework.DebugLog.LogCategory.EXTDEBUG;
import static com.oblavia.android.apps.live.framework.DebugLog.LogCategory.EXTSERVICE;
import static com.oblavia.android.apps.live.framework.DebugLog.LogCategory.LIFECYCLE;

import android.app.IntentService;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.PermissionHelper;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.screen_widgets.BaseWidgetProvider;

import java.util.Iterator;
import java.util.List;

public class CalendarChangedHandler extends IntentService {
    private static final String TAG = "CalendarChangedHandler";
    /**
     * Static, so the lock and the wake lock it guards are shared by the static entry points and
     * every service instance in the process.
     */
    private static final Object lock = new Object();
    private static PowerManager.WakeLock wakeLock;

    private boolean initialized = false;

    public CalendarChangedHandler() {
        super("149 Live Calendar Changed Service");
        // With redelivery on, an intent still pending when the process is killed is delivered
        // again after restart rather than dropped.
        setIntentRedelivery(true);
        initialized = false;
    }

    private void initialize() {
        if (!initialized) {
            AppConfig.init(this, false);
            initialized = true;
        }
    }

    /**
     * The wake lock is created once and reused. Android wake locks are reference counted by
     * default, so each acquire adds a hold that one release must remove.
     */
    private static void acquireWakeLock(Context context) {
        synchronized (lock) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "149_CALCHANGED");
            }
            wakeLock.acquire();
        }
    }

    private static void releaseWakeLock() {
        synchronized (lock) {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                    // A lock still held after one release means another acquire is outstanding;
                    // this is only logged.
                    if (wakeLock.isHeld()) {
                        DebugLog.log(LIFECYCLE, TAG, "releaseWakeLock sHeld=true");
                    }
                } else {
                    DebugLog.log(LIFECYCLE, TAG, "releaseWakeLock not releasing sHeld=false");
                }
            } else {
                DebugLog.log(LIFECYCLE, TAG, "releaseWakeLock wakeLock=null");
            }
        }
        DebugLog.flushBuffer();
    }

    public static void runIntentService(Context context) {
        acquireWakeLock(context);
        // The lock is taken before startService, so the device stays awake until onHandleIntent
        // runs and releases it.
        try {
            context.startService(new Intent(context, CalendarChangedHandler.class));
        } catch (Exception e) {
            DebugLog.log(LIFECYCLE, TAG, "runIntentInService: EXCEPTION e=" + e);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                disableComponent(context);
            }
            releaseWakeLock();
        }
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        initialize();

        // Without permission code 2, the listener is turned off and the lock released before
        // returning, because the finally below is not reached from here.
        if (!PermissionHelper.hasPermission(this, 2)) {
            disableReceiver(this);
            releaseWakeLock();
            return;
        }

        try {
            long nowMillis = System.currentTimeMillis();
            long lastUpdateMillis = Tech149Profile.getLong(this, "calUpdateAndroidEvents", 0L);
            long nextAlarmMillis = Tech149Profile.getLong(this, "calUpdateAndroidAlarm", 0L);
            // Changes are debounced: a refresh is queued only when more than 30 000 ms have passed
            // since the "calUpdateAndroidEvents" time. For example, a change 20 000 ms after it is
            // only logged. This method reads that time but never writes it.
            long elapsed = nowMillis - lastUpdateMillis;

            if (elapsed > DateUtils.MINUTE_IN_MILLIS / 2) {
                CalendarRefreshJob.addWhat(this, 8);
                boolean alarmPending = false;
                // An alarm counts as pending until now passes the stored "calUpdateAndroidAlarm"
                // time, so repeated changes do not stack alarms.
                if (nowMillis <= nextAlarmMillis) {
                    alarmPending = true;
                }
                boolean anyWidgetPresent = BaseWidgetProvider.isAnyWidgetPresent(this);
                DebugLog.log(LIFECYCLE, TAG, "onHandleIntent alarmPending=" + alarmPending + " hasWidgets=" + anyWidgetPresent + " nAT=" + CalendarUtil.formatDate(nextAlarmMillis));
                // With widgets and no pending alarm, the alarm is set two minutes out and its time
                // is saved. For example, now = 1 000 000 ms gives 1 120 000 ms, and later changes
                // before then see alarmPending.
                if (anyWidgetPresent && !alarmPending) {
                    long calUpdateAlarmDelayMillis = DateUtils.MINUTE_IN_MILLIS * 2;
                    nextAlarmMillis = nowMillis + calUpdateAlarmDelayMillis;
                    AlarmHandler.scheduleCalUpdateAlarm(this, nextAlarmMillis);
                    Tech149Profile.setSystemString(this, "calUpdateAndroidAlarm", String.valueOf(nextAlarmMillis), false);
                }
            } else {
                DebugLog.log(LIFECYCLE, TAG, "onHandleIntent: event change within MINSPAN");
            }
        } finally {
            releaseWakeLock();
        }
    }

    /**
     * Turns off the manifest receiver without killing the app; any failure is ignored.
     */
    private static void disableComponent(Context ctx) {
        try {
            ComponentName componentName = new ComponentName(ctx, CalendarChangedReceiver.class);
            ctx.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception ignored) {
        }
    }

    /**
     * Delegates with alwaysSet false, so on N and later an already pending job is left untouched.
     */
    public static void disableReceiver(Context ctx) {
        manageReceiver(ctx, false);
    }

    /**
     * alwaysSet sets the duplicate check. With false it returns once any job with id 1279 is
     * pending; with true it returns only when more than one is pending, so the job service can
     * reschedule after firing. For example, one pending job stops a false call but not a true one.
     */
    public static void manageReceiver(Context ctx, boolean alwaysSet) {
        int JOB_ID = 1279;
        boolean havePerm = PermissionHelper.hasPermission(ctx, 2);

        try {
            // From N on, a JobScheduler content-URI trigger takes the receiver's place; such
            // triggers fire once, so the job has to be scheduled again after each run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                JobScheduler jobScheduler = (JobScheduler)ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (jobScheduler == null) {
                    DebugLog.log(EXTSERVICE, TAG, "manageReceiver: jobScheduler=null");
                    return;
                }

                // See if the job is already scheduled
                List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
                int countPendingJobs = 0;
                if (jobs != null && !jobs.isEmpty()) {
                    Iterator<JobInfo> it = jobs.iterator();
                    while (it.hasNext()) {
                        JobInfo info = it.next();
                        if (info != null && info.getId() == JOB_ID) {
                            countPendingJobs++;
                        }
                    }
                }

                if (!alwaysSet && countPendingJobs > 0) {
                    DebugLog.log(EXTSERVICE, TAG, "manageReceiver: havePendingJobService=true");
                    return;
                }
                if (alwaysSet && countPendingJobs > 1) {
                    DebugLog.log(EXTSERVICE, TAG, "manageReceiver: havePendingJobServiceCount=" + countPendingJobs);
                    return;
                }

                // Without permission nothing is scheduled, and any existing job is left as is.
                // Scheduling with the same id replaces an earlier job that has that id.
                if (havePerm) {
                    ComponentName componentName = new ComponentName(ctx, CalendarChangedJobService.class);
                    JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName);
                    builder.addTriggerContentUri(new JobInfo.TriggerContentUri(CalendarContract.CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
                    builder.setTriggerContentUpdateDelay(120 * DateUtils.SECOND_IN_MILLIS); // Batch events with 2 minute delay
                    builder.setTriggerContentMaxDelay(150 * DateUtils.SECOND_IN_MILLIS);  // Don't wait for more than 2.5 minutes
                    builder.setRequiresCharging(false);
                    builder.setRequiresDeviceIdle(false);
                    JobInfo jobInfo = builder.build();
                    int scheduleRc = jobScheduler.schedule(jobInfo);
                    if (scheduleRc != JobScheduler.RESULT_SUCCESS) {
                        DebugLog.log(EXTSERVICE, TAG, "manageReceiver: havePerms=" + havePerm + " scheduleRc=" + scheduleRc);
                    } else {
                        DebugLog.log(EXTSERVICE, TAG, "manageReceiver: scheduledJob updateDelay=" + jobInfo.getTriggerContentUpdateDelay());
                    }
                }
            } else {
                ComponentName componentName = new ComponentName(ctx, CalendarChangedReceiver.class);
                PackageManager pm = ctx.getPackageManager();

                if (!havePerm) {
                    // When a receiver that was enabled is disabled, a refresh with code 8 is
                    // queued first, since calendar changes will no longer be reported.
                    if (pm.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        CalendarRefreshJob.addWhat(ctx, 8);
                        DebugLog.log(EXTDEBUG, TAG, "manageReceiver havePerms=false enabled=true");
                    }
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    DebugLog.log(EXTDEBUG, TAG, "manageReceiver enabled=false");
                } else {
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    DebugLog.log(EXTDEBUG, TAG, "manageReceiver enabled=true");
                }
            }
        } catch (Exception e) {
            DebugLog.log(LIFECYCLE, TAG, "manageReceiver: EXCEPTION e=" + e);
        }
    }
}
