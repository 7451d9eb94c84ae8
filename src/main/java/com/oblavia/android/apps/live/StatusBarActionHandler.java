/*
 * Handles taps and dismissals on the app's status-bar notifications in a background IntentService,
 * one intent at a time. Each intent runs under a partial wake lock. The service initializes config
 * and analytics once per instance, reads the command and identifier extras, requires a logged-in
 * session, clears the notification from the status bar, and then routes the command value to one
 * handler. Handlers remove cached notifications, mark to-dos done, answer calendar share requests,
 * snooze, or only log dismissals, and each reports an analytics event. The log buffer is flushed
 * and the wake lock released in a finally block.
 */
package com.oblavia.android.apps.live;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.calutil.ToDoEventUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.integration.CalendarSharing;
import com.oblavia.android.apps.live.model.Tech149DailyQuote;
import com.oblavia.android.apps.live.model.Tech149Notification;

public class StatusBarActionHandler extends IntentService {
    /**
     * Static, so every service instance shares one lock object; it is created lazily on the first
     * acquire and reused afterwards, with all access guarded by wakeLockMonitor.
     */
    private static PowerManager.WakeLock wakeLock = null;
    private static final Object wakeLockMonitor = new Object();

	/**
	 * Per-instance flag, so AppConfig setup and the session analytics report run once per service
	 * object rather than once per intent.
	 */
	private boolean initialized = false;

    public StatusBarActionHandler() {
        super("149 Live Status Bar Action Handler Service");

        // With redelivery enabled, if the process is killed before onHandleIntent returns, the
        // system restarts the service and delivers the same intent again.
        setIntentRedelivery(true);

		initialized = false;
    }

	/**
	 * Without a cache id nothing happens. With one, the cached notification is always removed and
	 * the event is logged. The to-do is marked done only when both the item id and event time
	 * extras are present, otherwise that step is skipped silently.
	 */
	private void handleTodoDone(long userID, Bundle startArgs) {
		if (startArgs == null)
			return;

		long cacheId = startArgs.getLong("com.oblavia.android.apps.live.MainActivity_intentExtraCacheId",-1);
		if (cacheId == -1)
			return;

		Tech149Notification.removePendingNotificationById(this, userID, cacheId);

		long itemId = startArgs.getLong("com.oblavia.android.apps.live.MainActivity_intentExtraItemId",-1);
		long itemPos = startArgs.getLong("com.oblavia.android.apps.live.MainActivity_intentExtraEventTime",-1);

		// set the todo event as done
		if (itemId != -1 && itemPos != -1)
			ToDoEventUtil.markAsDone(this, itemId, itemPos);

		trackNotificationEvent("todo", "tech149_done");
	}

	/**
	 * Needs no locking because IntentService calls onHandleIntent on a single worker thread, the
	 * only place this runs.
	 */
	private void ensureInitialized() {
		if(initialized == false) {
			AppConfig.init(this, false);
			reportSessionToAnalytics();
			initialized = true;
		}
	}

	/**
	 * The action params extra carries the sender's email, and the item id extra carries the
	 * calendar id, which defaults to -1 when absent and is passed on as is. The confirm flag
	 * selects both the reply sent and the analytics event name.
	 */
	private void handleCalendarShareResponse(boolean confirm, Bundle startArgs) {
		if (startArgs == null)
			return;

		long cacheId = startArgs.getLong("com.oblavia.android.apps.live.MainActivity_intentExtraCacheId",-1);
		if (cacheId == -1)
			return;

		String senderEmail = startArgs.getString("com.oblavia.android.apps.live.MainActivity_intentExtraActionParams");
		long calId = startArgs.getLong("com.oblavia.android.apps.live.MainActivity_intentExtraItemId",-1);

		CalendarSharing.sendShareConfirm(this, cacheId, senderEmail, calId, confirm);

		trackNotificationEvent("calendar", confirm ? "tech149_notif_share_confirm" : "tech149_notif_share_deny");
	}

	/**
	 * A missing cache id is treated as a group dismissal that clears every status-bar notification
	 * of type 4. Otherwise the single cached notification is looked up and removed, and analytics
	 * is logged only if the lookup found it. The next alarm is rescheduled in both branches.
	 */
	private void handleEventNotification(long userID, Bundle startArgs) {
		if (startArgs == null)
			return;

		long cacheId = startArgs.getLong("com.oblavia.android.apps.live.MainActivity_intentExtraCacheId",-1);
		if (cacheId == -1) {
			Tech149Notification.removeOnStatusBarForType(this, userID, 4);
			trackNotificationEvent("event", "tech149_notif_dismiss_group");
		} else {
			Tech149Notification localNotification = Tech149Notification.findById(this, userID, cacheId);
			Tech149Notification.removePendingNotification(this, userID, localNotification);
			if (localNotification != null)
				trackNotificationEvent(localNotification.getTypeKey(), "tech149_notif_dismiss");
		}
		AlarmHandler.scheduleNextAlarm(this, userID);
	}

	private void handleSharedCalendarDismiss() {
		trackNotificationEvent("shared_calendar", "tech149_notif_dismiss");
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarActionHandler", "deletedNotification content=calShareContent");
	}

	private void handleMissedCallDismiss() {
		trackNotificationEvent("missed_calls", "tech149_notif_dismiss");
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarActionHandler", "deletedNotification content=missedCall");
	}

	/**
	 * The incremented dismiss count is only written to the log line.
	 */
	private void handleDailyQuoteDismiss() {
		int dismissCnt = Tech149DailyQuote.incrementNotifDismissCount(this);

		trackNotificationEvent("daily_quote", "tech149_notif_dismiss");
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarActionHandler", "deletedNotification content=dailyQuote dismissCnt=" + dismissCnt);
	}

	private void handleWeatherDismiss() {
		trackNotificationEvent("weather", "tech149_notif_dismiss");
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarActionHandler", "deletedNotification content=weather");
	}

	/**
	 * A missing command reads as -1 and, like any unlisted value, matches no case, so nothing
	 * further happens. The caller has already cancelled the notification by then.
	 */
	private void dispatchCommand(long userID, Bundle startArgs) {
		if (startArgs == null)
			return;

		switch(startArgs.getInt("com.oblavia.android.apps.live.MainActivity_intentExtraCmd",-1)) {
			case 129:
				handleEventNotification(userID, startArgs);
				break;
			case 130:
				handleCalendarShareResponse(true, startArgs);
				break;
			case 131:
				handleCalendarShareResponse(false, startArgs);
				break;
			case 133:
				handleDailyQuoteDismiss();
				break;
			case 134:
				handleWeatherDismiss();
				break;
			case 137:
				handleMissedCallDismiss();
				break;
			case 138:
				handleSharedCalendarDismiss();
				break;
			case 142:
				handleTodoDone(userID, startArgs);
				break;
			case 127:
				handleSnooze(userID, startArgs);
				break;
		}
	}

	/**
	 * Each call adds one hold. Android wake locks are reference-counted by default, so each
	 * acquire needs one release, which the finally block in onHandleIntent provides.
	 */
	private static void acquireWakeLock(Context context) {
		synchronized(wakeLockMonitor) {
			if(wakeLock == null) {
				PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "149_SBACTION");
			}

			wakeLock.acquire();
		}
	}

	/**
	 * Any exception, including a failed cast of the application object, is swallowed so analytics
	 * can never interrupt intent handling.
	 */
	public void reportSessionToAnalytics() {
		try
		{
			Tech149Application application = (Tech149Application)getApplication();
			application.sendUserAnalytics();
		}
		catch (Exception e)
		{
		}
	}

    /**
     * Drops one hold. If the lock is still held afterwards because another acquire is outstanding,
     * this is logged rather than forced off.
     */
    private static void releaseWakeLock() {
        synchronized (wakeLockMonitor)
        {
            if (wakeLock != null)
            {
                if (wakeLock.isHeld()) wakeLock.release();
                if (wakeLock.isHeld()) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarActionHandler", "releaseWakeLock sHeld=true");
                }
            }
            else {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarActionHandler", "releaseWakeLock wakeLock=null");
            }
        }
    }

	/**
	 * Stops silently when there is no cache id or no cached notification. After snoozing, the next
	 * alarm is rescheduled so it reflects the notification's new time.
	 */
	private void handleSnooze(long userID, Bundle startArgs) {
		if (startArgs == null)
			return;
		long cacheId = startArgs.getLong("com.oblavia.android.apps.live.MainActivity_intentExtraCacheId",-1);
		if (cacheId == -1)
			return;

		Tech149Notification localNotification = Tech149Notification.findById(this, userID, cacheId);
		if (localNotification == null)
			return;

		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarActionHandler", "snoozing nId=" + localNotification.getItemId());
		localNotification.snooze(this);

		AlarmHandler.scheduleNextAlarm(this, userID);

		trackNotificationEvent(localNotification.getTypeKey(), "tech149_notif_snooze");
	}

	private void trackNotificationEvent(String category, String eventName) {
		try
		{
			Tech149Application application = (Tech149Application)getApplication();
			application.logEvent("StatusBarActionHandler", category, eventName);
		}
		catch (Exception e)
		{
		}
	}

    @Override
    protected final void onHandleIntent(Intent intent)
    {
        // Taken before initialization so the device stays awake for all the work. Every path
        // through the try below, early returns included, ends in the matching release.
        acquireWakeLock(this);
		ensureInitialized();

        try {
			Bundle startArgs = intent.getExtras();
			if (startArgs == null) {
				DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarActionHandler", "onHandleIntent: startArgs=null");
				return;
			}
			// Absent int and long extras read as 0. The cache id alone defaults to -1 so it can be
			// tested for presence below.
			int statusBarNotifId = startArgs.getInt("com.oblavia.android.apps.live.MainActivity_intentExtraNotificationId");
			int notifCmd = startArgs.getInt("com.oblavia.android.apps.live.MainActivity_intentExtraCmd");
			long referencedNotifItemId = startArgs.getLong("com.oblavia.android.apps.live.MainActivity_intentExtraItemId");
			long cacheId = startArgs.getLong("com.oblavia.android.apps.live.MainActivity_intentExtraCacheId",-1);
			String notifChannel = startArgs.getString("com.oblavia.android.apps.live.MainActivity_intentExtraNotificationChannel");

			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarActionHandler", "onHandleIntent: statusBarNotifId=" + statusBarNotifId + " cmd=" + notifCmd + " itemId=" + referencedNotifItemId + " cacheId=" + cacheId);

			// With async false, a pending session is loaded from the local cache only, without a
			// server sync. With no logged-in session, handling stops before the notification is
			// cancelled.
			Tech149Session session = Tech149Session.getValidSession(this, "sbna", false);
			if (session == null) {
				DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarActionHandler", "onHandleIntent: session=null");
				return;
			}

			long userID = session.getUserId();
			// The cached entry is removed only when a cache id exists. The system notification is
			// cancelled by channel and id every time, before the command runs.
			if (cacheId != -1)
				Tech149Notification.removeFromStatusBarById(this, userID, cacheId);
			StatusBarNotification.cancelNotification(this, userID, notifChannel, statusBarNotifId);
			dispatchCommand(userID, startArgs);
        } finally {
            DebugLog.flushBuffer();
            releaseWakeLock();
        }
    }
}
