package com.oblavia.android.apps.live;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.NetworkMonitor;
import com.oblavia.android.apps.live.model.Tech149Profile;

/**
 * Handles connection-changed events: checks the pending alarm time and the
 * notificationNeedRun flag, and, if the device is connected, schedules the
 * connection-changed alarm 45 seconds later to avoid quick repeats.
 */
public class ConnChangedHandler
    extends IntentService
{
    // ====================================
    // Constants
    // ====================================

    /** 
     * Delay before the scheduled connection-changed alarm.
     */
    private static final long WAIT_TIME = 45 * 1000L;

    /*
     * Wake lock instance that keeps the CPU awake until the intent is processed.
     */
    private static PowerManager.WakeLock wakeLock = null;

    /*
     * Guards access to the wake lock.
     */
    private static final Object wakeLockLock = new Object();

    // ====================================
    // Members
    // ====================================

    private boolean handlerPrepared = false;

    // ====================================
    // Public methods
    // ====================================

    /**
     * Constructor.
     */
    public ConnChangedHandler()
    {
        // The name given to super names the worker thread on which IntentService runs
        // onHandleIntent.
        super("149 Live Calendar Connection Changed Service");

        /*
         * OS resubmit intent on failure.
         */
        setIntentRedelivery(true);

        // This is per instance, so each new service instance calls AppConfig.init again on its
        // first intent.
        handlerPrepared = false;
    }

    // ====================================
    // Private methods
    // ====================================

    /**
     * Creates the static wake lock if necessary and acquires it with a
     * timeout.
     */
    private static void acquireWakeLock(Context context)
    {
        // The lock is static and shared by every start request, so creating and acquiring it must
        // not interleave with releaseWakeLock on the worker thread.
        synchronized (wakeLockLock) {
            // The lock is created once per process and then reused. Wake locks are
            // reference-counted by default, so each start adds one hold that one release removes.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "149:ConnChangedHandler");
                }
            }
            // The timeout caps each hold at 5 minutes (300,000 ms), even if onHandleIntent never
            // runs to release it.
            wakeLock.acquire(5*60*1000L /*5 minutes*/);
        } // end-synchronized
    } // end acquireWakeLock()

    /**
     * Initializes the app configuration once.
     */
    private void prepareOnce()
    {
        if (!handlerPrepared) {
            AppConfig.init(this, false);
            handlerPrepared = true;
        }
    } // end prepareOnce()

    /**
     * Releases the static wake lock if held, and flushes the log buffer.
     */
    private static void releaseWakeLock()
    {
        synchronized (wakeLockLock) {
            if (wakeLock != null) {
                // A timed hold may already have expired, and releasing an unheld reference-counted
                // lock throws.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                // When several starts acquired the lock, one release leaves it still held, and
                // that case is logged.
                if (wakeLock.isHeld()) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConnChangedHandler",
                                 "releaseWakeLock sHeld=true");
                }
            } else {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConnChangedHandler",
                             "releaseWakeLock wakeLock=null");
            }
        }
        // Buffered log lines from this run are written out as the last step of every intent.
        DebugLog.flushBuffer();
    } // end releaseWakeLock()

    /**
     * Starts the connection-changed service.
     */
    public static void startConnChangedService(Context context)
    {
        /*
         * Acquires a wake lock before starting the service, which releases it
         * when the intent is processed.
         */
        acquireWakeLock(context);
        // The wake lock is already held here, so a failed start must release it in the catch, or
        // it stays held until the timeout.
        try {
            Intent intent = new Intent(context, ConnChangedHandler.class);
            context.startService(intent);
        } catch(Exception ex) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConnChangedHandler",
                         "runIntentInService: EXCEPTION e=" + ex);
            // The receiver is disabled after a failed start only on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnChangedManager.disableConnChangedReceiver(context);
            }
            releaseWakeLock();
        }
    } // end startConnChangedService

    /**
     * Processes the "connection changed" event: if no alarm is pending, the
     * notificationNeedRun flag is set and the device is connected, schedules
     * the connection-changed alarm.
     */
    @Override
    protected final void onHandleIntent(Intent intent)
    {
        prepareOnce();
        try {
            long now = System.currentTimeMillis();
            long pending = Tech149Profile.getLong(this, "connectionChangedAlarm", 0L);
            // pending is the time of the last scheduled alarm. While now is at or before it, the
            // alarm is still due and nothing is scheduled. The default 0 lets the first event
            // through.
            if (now <= pending) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConnChangedHandler",
                             "onHandleIntent exiting. pending=true nAT=" + CalendarUtil.formatDate(pending));
                return;
            }

            int flags;
            // 0 means no notification work is waiting, so the connection-changed state is cleared
            // and nothing is scheduled.
            flags = Tech149Profile.getInt(this, "notificationNeedRun", 0);
            if (flags == 0) {
                ConnChangedManager.clearConnChanged(this);
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConnChangedHandler",
                             "onHandleIntent exiting. what=0");
                return;
            }

            // Connectivity is refreshed first so that isConnected2 reflects the network at this
            // event.
            NetworkMonitor.updateConnected(this);
            if (!NetworkMonitor.isConnected2()) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConnChangedHandler",
                             "onHandleIntent exiting. isConnected=false");
                return;
            }

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConnChangedHandler",
                         "onHandleIntent");

            // Never try again within 45 seconds of most recent attempt.
            pending = now + WAIT_TIME;
            // Example: an event at now = 1,000,000 ms schedules the alarm at 1,045,000 ms. Every
            // event until then exits at the pending check above.
            AlarmHandler.scheduleConnChangeAlarm(this, pending);
            // The time is stored as a decimal string and read back above with getLong, so both
            // calls must use the same key.
            Tech149Profile.setSystemString(this, "connectionChangedAlarm", String.valueOf(pending), false);
        } finally {
            // Every exit, including the early returns, releases the wake lock acquired in
            // startConnChangedService.
            releaseWakeLock();
        }
    } // end onHandleIntent

} // end class ConnChangedHandler
