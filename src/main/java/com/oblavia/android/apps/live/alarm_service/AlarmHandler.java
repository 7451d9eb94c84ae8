/*
 * Schedules the app's one-shot AlarmManager alarms and handles them when they fire: events, boot,
 * widget midnight, weather, daily quote, calendar update, connection change, analytics and
 * five-minute alarms. Each alarm id maps to its own intent action, so setAlarm and cancelAlarm
 * build the same broadcast PendingIntent for one id. A fired broadcast reaches enqueueHandling,
 * which takes a shared static wake lock and queues work for onHandleWork; that method maps the
 * action back to an id, runs the matching branch, usually re-arms the alarm, and releases the wake
 * lock either at once or after a delay of up to 15 seconds. The next event alarm is kept in the
 * profile as a NextAlarmInfo string; scheduleNextAlarm, fireNotification, setNotificationKind and
 * onProfileLoaded all read or rewrite that one record.
 */
package com.oblavia.android.apps.live.alarm_service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.format.DateUtils;

import androidx.core.app.JobIntentService;

import com.oblavia.android.apps.live.ConnChangedManager;
import com.oblavia.android.apps.live.PopUpActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Application;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventIcons;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.ReminderUtils;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.EventTextFormatter;
import com.oblavia.android.apps.live.framework.NetworkMonitor;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149DailyQuote;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.screen_widgets.BaseWidgetProvider;
import com.oblavia.android.apps.live.screen_widgets.MonthViewWidgetProvider;
import com.oblavia.android.apps.live.screen_widgets.MonthViewWidgetUpdateService;
import com.oblavia.android.apps.live.screen_widgets.WeekViewWidgetProvider;
import com.oblavia.android.apps.live.screen_widgets.WeekViewWidgetUpdateService;
import com.oblavia.android.apps.live.weather.WeatherNotifications;
import com.oblavia.android.apps.live.widget.CalendarDayIcon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AlarmHandler extends JobIntentService {
    /**
     * Intent actions, one per alarm id; putActionForAlarm and actionToAlarmId convert between
     * them, and the action also keeps each alarm's PendingIntent separate from the others.
     */
    private static final String IntentActionEvents = "com.oblavia.android.apps.live.alarm_service.AlarmHandler.IntentActionEvents";
    private static final String IntentActionWidget = "com.oblavia.android.apps.live.alarm_service.AlarmHandler.IntentActionWidget";
    private static final String IntentActionWeather = "com.oblavia.android.apps.live.alarm_service.AlarmHandler.IntentActionWeather";
    private static final String IntentActionDailyQuote = "com.oblavia.android.apps.live.alarm_service.AlarmHandler.IntentActionDailyQuote";
    private static final String IntentActionCalendarUpdate = "com.oblavia.android.apps.live.alarm_service.AlarmHandler.IntentActionCalendarUpdate";
    private static final String IntentActionConnectionChange = "com.oblavia.android.apps.live.alarm_service.AlarmHandler.IntentActionConnectionChange";
    private static final String IntentActionAnalytics = "com.oblavia.android.apps.live.alarm_service.AlarmHandler.IntentActionAnalytics";
    private static final String IntentAction5Min = "com.oblavia.android.apps.live.alarm_service.AlarmHandler.IntentAction5Min";
    private static final String IntentActionOnBoot = "com.oblavia.android.apps.live.alarm_service.AlarmHandler.IntentActionOnBoot";
    // This long is the unique ID of the alarm.  Used to identify the source of the alarm
    public static final long AlarmIdEvents = 0;
    /**
     * Ids are cast to int and used as PendingIntent request codes, so each value must stay
     * distinct and fit in an int.
     */
    public static final long AlarmIdWidget = 4423;
    public static final long AlarmIdWeather = 4424;
    public static final long AlarmIdDailyQuote = 4427;
    public static final long AlarmIdCalUpdate = 4430;
    public static final long AlarmIdConnectionChange = 4431;
    public static final long AlarmIdAnalytics = 4432;
    public static final long AlarmId5Minutes = 4434;
    public static final long AlarmIdBootAlert = 4435;
    /**
     * Guards creation, acquiring, testing and releasing of the single static wake lock shared by
     * every handler instance and by the delayed release task.
     */
    private static final Object wakeLockMonitor = new Object(); // for wakeLock synchronization
    private static PowerManager.WakeLock wakeLock = null;
    private static final String bundleParam_wakeLockDuration = "bundleParam_wakeLockDuration";
    private static final String bundleParam_notificationStreamVolume = "bundleParam_notificationStreamVolume";
    private static final String bundleParam_shownPopUp = "bundleParam_shownPopUp";
    /**
     * Profile keys: the next events alarm is stored as a NextAlarmInfo string, the last fired
     * events alarm as a long used by scheduleNextAlarm.
     */
    private static final String alarmHandler_eventsNextAlarm = "eventsNextAlarm";
    private static final String alarmHandler_eventsLastAlarm = "eventsLastAlarm";
    /**
     * Shared static pool that runs the delayed volume restore and wake-lock release queued at the
     * end of onHandleWork.
     */
    public static ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(4);
    private static final String alarmHandler_extraOriginator = "alarmHandler_extraOriginator";

    /**
     * Each new service instance starts uninitialized, so initOnce runs AppConfig.init and
     * EventBus.init once per instance.
     */
    public AlarmHandler() {
        initialized = false;
    }
    /** static class for holding information about the next alarm */
    public static class NextAlarmInfo {
        /**
         * Kind is kept with the stored alarm; storeNextEventAlarm carries it over when the alarm
         * is unchanged and starts a range update whenever the old stored kind is KIND_SECONDARY.
         */
        public static int KIND_UNSET = 0;
        public static int KIND_PRIMARY = 1;
        public static int KIND_SECONDARY = 2;
        /**
         * Every field defaults to -1, null or KIND_UNSET, which is what an empty or unparsable
         * profile string yields.
         */
        long cacheId = -1;
        long alarmTime = -1;
        long itemId = -1;
        int kind = KIND_UNSET;
        String eventSummary = null;

        /**
         * Serializes as alarmTime;itemId;kind, then the summary hash added through
         * Utility.joinNonEmpty with ';', then ;cacheId, for example 5000;12;1;<hash>;7; the string
         * constructor reads the fields back in this same order.
         */
        private String toPrefString() {
            String result = String.valueOf(alarmTime) + ";" + String.valueOf(itemId) + ";" + String.valueOf(kind);
            result = Utility.joinNonEmpty(result, eventSummary, ";");
            result += (";" + String.valueOf(cacheId));
            return result;
        }

        /** @return a non-zero time stamp of the next alarm or -1 if no alarm was saved */
        private long getAlarmTime() {
            return alarmTime;
        }

        private long getItemId() {
            return itemId;
        }

        private int getKind() { return kind; }

        /**
         * -1 is the only value treated as no alarm; any other stored time, even a past one, counts
         * as an alarm.
         */
        private boolean hasAlarm() {
            return alarmTime != -1;
        }
        /**
         * Two alarms match when time, item id and summary hash agree; kind and cacheId are
         * ignored, so a kind change alone never counts as a different alarm.
         */
        private boolean matchesAlarm(NextAlarmInfo other) {
            if (other == null) {
                return false;
            }
            boolean result = alarmTime == other.alarmTime &&
                itemId == other.itemId &&
                Utility.stringEquals(eventSummary, other.eventSummary);
            return result;
        }

        private void setKind(int nKind) { kind = nKind; }

        /**
         * Builds the record from a live notification; the summary is title, text1 and text2 joined
         * by spaces and then hashed with Utility.sha1Hex, so only the hash is ever stored in the
         * profile. A null notification leaves all defaults.
         */
        private NextAlarmInfo(Tech149Notification nextNotification) {
            if (nextNotification == null) {
                return;
            }
            cacheId = nextNotification.getCacheId();
            alarmTime = nextNotification.getAlarmTimeStamp();
            itemId = nextNotification.getItemId();
            eventSummary = Utility.joinNonEmpty(nextNotification.getTitle(), nextNotification.getText1(), " ");
            eventSummary = Utility.joinNonEmpty(eventSummary, nextNotification.getText2(), " ");
            eventSummary = Utility.sha1Hex(eventSummary);
        }

        /**
         * Parses a string written by toPrefString; fields are read left to right, so a string with
         * fewer parts fills only the leading fields and leaves the rest at their defaults.
         */
        private NextAlarmInfo(String nextAlarmData) {
            if (Utility.isEmpty(nextAlarmData)) {
                return;
            }
            // A bad number in any part throws; the catch below keeps the fields already assigned,
            // so for "5000;x" alarmTime is 5000 and itemId stays -1.
            String[] parts = nextAlarmData.split(";");
            try {
                String firstItem = parts[0];
                alarmTime = Long.valueOf(firstItem);
                // Extract the remaining items that might be missing from the earlier format
                itemId = parts.length > 1 ? Long.valueOf(parts[1]) : -1;
                kind = parts.length > 2 ? Integer.valueOf(parts[2]) : KIND_UNSET;
                eventSummary = parts.length > 3 ? parts[3] : null;
                cacheId = parts.length > 4 ? Long.valueOf(parts[4]) : -1;
            } catch (Exception e) {
                // Malformed data keeps whatever was parsed so far
            }
        }
    }
    /**
     * Instance flag, not static, so initialization is tracked per handler instance.
     */
    private boolean initialized = false;

    /**
     * Arms an exact wakeup alarm 15 seconds before when; the schedule methods that add 15000 to
     * their time therefore fire right at their intended time, while the events alarm fires 15
     * seconds before the stored alarm time.
     */
    @SuppressLint("NewApi")
    private static void setAlarm(Context context, int nAlarmId, long when) {
        // A missing AlarmManager quietly skips the alarm.
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (am == null) {
            return;
        }
        Intent intent = new Intent(context, AlarmReceiver.class);
        putActionForAlarm(intent, nAlarmId);
        // Request code and action both come from the alarm id, matching what cancelAlarm builds,
        // so a new setAlarm for the same id replaces the earlier one and cancelAlarm can find it.
        PendingIntent operation = PendingIntent.getBroadcast(context,
                                                                nAlarmId, intent, 0);
        // The alarm is set 15 seconds before the given time
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Before KitKat, set is already exact, so no other call is needed there.
            am.set(AlarmManager.RTC_WAKEUP, when - 15000, operation);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            am.setExact(AlarmManager.RTC_WAKEUP, when - 15000, operation);
        } else {
            // Event and boot alarms also fire while the device is idle
            if (nAlarmId == AlarmIdEvents || nAlarmId == AlarmIdBootAlert) {
                // Only events and boot alarms get setExactAndAllowWhileIdle, so reminders are not
                // held back by Doze; other alarms use setExact.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when - 15000, operation);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, when - 15000, operation);
            }
        }
    }

    /**
     * Re-arms the analytics alarm from the stored time, capped at one day ahead so a far stored
     * time cannot postpone it for long.
     */
    public static void rescheduleAnalyticsAlarm(Context context) {
        long now = System.currentTimeMillis();
        long alarmTime = Tech149Profile.getLong(context, "analyticsAlarm", 0);
        // An absent time reads as 0, which is below now and so also takes the three-minute path.
        if (alarmTime < now) {
            // Overdue: run the analytics alarm in three minutes
            scheduleAnalyticsAlarm(context,3* DateUtils.MINUTE_IN_MILLIS);
        } else {
            // Example: a stored time 5 hours ahead gives 5 hours; one 3 days ahead is cut to one
            // day.
            long initialTime = Math.min(alarmTime - now, DateUtils.DAY_IN_MILLIS);
            scheduleAnalyticsAlarm(context, initialTime);
        }
    }

    /**
     * Re-arms the recurring alarms at app start, as BootCompletedHandler does after a boot:
     * AlarmManager loses them when the app is stopped. The events alarm is left to
     * scheduleNextAlarm.
     */
    public static void restoreAlarms(Context context) {
        scheduleDailyQuoteAlarm(context);
        rescheduleAnalyticsAlarm(context);
        scheduleWeatherAlarm(context);
        if (BaseWidgetProvider.isAnyWidgetPresent(context)) {
            scheduleWidgetMidnightAlarm(context);
        }
    }

    /**
     * Replaces any pending analytics alarm; the time it records under "analyticsAlarm" is what
     * rescheduleAnalyticsAlarm reads back later.
     */
    public static void scheduleAnalyticsAlarm(Context context, long timeFromNow) {
        cancelAlarm(context, (int)AlarmIdAnalytics);
        // -1 is the caller's way of asking for the default one-day delay.
        if (timeFromNow == -1) {
            timeFromNow = DateUtils.DAY_IN_MILLIS;
        }
        // The 15000 added on the next line cancels setAlarm's 15-second lead, so the alarm fires
        // at when.
        long when = System.currentTimeMillis() + timeFromNow;
        // Account for the expected alarm skew
        setAlarm(context, (int) AlarmIdAnalytics, when + 15000);
        String formattedTime = String.valueOf(when);
        // The stored value is when without the added 15 seconds.
        Tech149Profile.setSystemString(context, "analyticsAlarm", formattedTime, false);
        DebugLog.log(LogCategory.DATA, "AlarmHandler", "scheduleAnalyticsAlarm "
                         + " when="  + CalendarUtil.formatDate(when));
    }

    /**
     * One-shot calendar update alarm; onHandleWork cancels it when fired and does not re-arm it,
     * so a caller must schedule again.
     */
    public static void scheduleCalUpdateAlarm(Context context, long when) {
        cancelAlarm(context, (int)AlarmIdCalUpdate);
        // Add the skew
        setAlarm(context, (int)AlarmIdCalUpdate, when + 15000);
        DebugLog.log(LogCategory.DATA, "AlarmHandler", "scheduleCalUpdateAlarm "
                         + " when="  + CalendarUtil.formatDate(when));
    }

    /**
     * One-shot connection change alarm; when it fires, onHandleWork re-arms it through
     * ConnChangedManager only for a non-zero change type.
     */
    public static void scheduleConnChangeAlarm(Context context, long when) {
        cancelAlarm(context, (int)AlarmIdConnectionChange);
        // Add the skew
        setAlarm(context, (int)AlarmIdConnectionChange, when + 15000);
        DebugLog.log(LogCategory.DATA, "AlarmHandler", "scheduleConnChangeAlarm "
                         + " when="  + CalendarUtil.formatDate(when));
    }

    /**
     * Daily quote at about 8:08 local time, moved to tomorrow from 8:06 onward; each firing
     * schedules the next one in onHandleWork.
     */
    public static void scheduleDailyQuoteAlarm(Context context) {
        cancelAlarm(context, (int)AlarmIdDailyQuote);
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        // Example: at 8:05 today is used; at 8:06 or 9:00 the date is moved to tomorrow.
        boolean addDay = hour > 8 || (hour == 8 && minute >= 6);
        // Pick a random number of seconds up to one minute
        Random rnd = new Random();
        int nSeconds = rnd.nextInt(60);
        cal.clear();
        // clear() wipes the time fields first so only the date, 8:07 and the random seconds
        // remain, with no milliseconds carried over.
        cal.set(year, month, day, 8,7, nSeconds);
        if (addDay) {
            cal.add(Calendar.DATE, 1);
        }
        // Example: nSeconds 20 gives when 8:08:20, and setAlarm's 15-second lead makes the alarm
        // fire at 8:08:05.
        long when = cal.getTimeInMillis()+ 60000; // One minute after 8:07
        setAlarm(context, (int)AlarmIdDailyQuote, when);
        DebugLog.log(LogCategory.DATA, "AlarmHandler", "scheduleDailyQuoteAlarm "
                         + " when="  + CalendarUtil.formatDate(when));
    }

    /**
     * For callers without a user id: uses the logged-in session, and does nothing without one.
     */
    public static void scheduleNextAlarm(Context context) {
        // Passes the session's user id as the eventFetchTime argument of the other overload.
        Tech149Session session = Tech149Session.getValidSession(context, "alrm", false);
        if (session != null) {
            scheduleNextAlarm(context, session.getUserId());
        }
    }

    /**
     * Class-level synchronized, so it never overlaps fireNotification, which reads and writes the
     * same stored alarm records.
     */
    public static synchronized void scheduleNextAlarm(Context context,
        long eventFetchTime) {
        long now = System.currentTimeMillis();
        long notifyFromTime = now;
        // -1 when no events alarm has fired yet; max then leaves notifyFromTime at now.
        long alarmEffectiveTime = getLastEventAlarmTime(context);
        // If the current time is later than the effective time, use it as the new time
        notifyFromTime = Math.max(notifyFromTime, alarmEffectiveTime);
        // But not if it is too much later than "now"
        long maxDelta = DateUtils.MINUTE_IN_MILLIS * 30;
        // Example: a last alarm 10 minutes ahead moves the search start to it; one 45 minutes
        // ahead is ignored and now is used.
        if (notifyFromTime - now > maxDelta) {
            DebugLog.log(LogCategory.DATA, "AlarmHandler",
                "scheduleNextAlarm ignoringLastEventAlarmTime" + " delta=" + (notifyFromTime - now));
            notifyFromTime = now;
        }
        // Measure how long the update takes
        long startTime =  System.currentTimeMillis();
        // Before finding the next event, push any recurrence instances that need to
        // be presented to the user.
        ReminderUtils.updateRecurringEventNotifications(context, eventFetchTime, notifyFromTime);
        // Now compute the next event alert
        Tech149Notification nextEventAlert =
            Tech149Notification.getNextEventNotification(context, eventFetchTime, notifyFromTime);
        // Old alarm is cancelled before storing; with no next alert it stays cancelled and the
        // method returns without logging the duration.
        cancelAlarm(context, (int)AlarmHandler.AlarmIdEvents);
        // Runs for a null alert too, so the stored record is cleared and a range update can still
        // start.
        storeNextEventAlarm(context, eventFetchTime, nextEventAlert);
        if (nextEventAlert == null) {
            return;
        }
        // The alarm fires 15 seconds before the alert's timestamp because no skew is added here.
        setAlarm(context, (int)AlarmHandler.AlarmIdEvents, nextEventAlert.getAlarmTimeStamp());
        long endTime =  System.currentTimeMillis();
        long duration = endTime - startTime;
        DebugLog.log(LogCategory.DATA, "AlarmHandler",
            "scheduleNextAlarm" + " duration=" + duration);
    }

    /**
     * Alerts recent events at once, then arms the boot alarm whose handling rebuilds the
     * notifications with showEventNotifications.
     */
    public static void scheduleOnBootAlarm(Context context, long eventFetchTime) {
        cancelAlarm(context, (int)AlarmIdBootAlert);
        Tech149Notification.alertRecentEvents(context, eventFetchTime);
        // Delay the actual regeneration of the notifications for 15 seconds
        long alarmWhen = System.currentTimeMillis() + 15000;
        // alarmWhen is now plus 15 seconds; adding another 15000 cancels setAlarm's lead, so the
        // alarm fires about 15 seconds from now.
        setAlarm(context, (int)AlarmIdBootAlert, alarmWhen + 15000);
        DebugLog.log(LogCategory.DATA, "AlarmHandler", "scheduleOnBootAlarm "
                         + " when="  + CalendarUtil.formatDate(alarmWhen));
    }

    /**
     * Weather alarm at the earliest notification time WeatherNotifications allows, plus a random
     * offset of 0 to 58 seconds.
     */
    public static void scheduleWeatherAlarm(Context context) {
        cancelAlarm(context, (int)AlarmIdWeather);
        // Start with the earliest possible weather alert we are willing to schedule
        long nextWeatherAlert = WeatherNotifications.earliestNotificationTime(context);
        // -1 means no weather alert is due; the cancel above then leaves no weather alarm armed.
        if (nextWeatherAlert == -1) {
            // Don't reschedule
            return;
        }
        Random rnd = new Random();
        // Random offset of up to 58 seconds
        int offset = rnd.nextInt(59) * 1000;
        nextWeatherAlert = nextWeatherAlert + offset;
        // The added 15000 cancels setAlarm's lead, so the alarm fires at nextWeatherAlert
        // including the offset.
        setAlarm(context, (int)AlarmIdWeather, nextWeatherAlert + 15000);
        DebugLog.log(LogCategory.DATA, "AlarmHandler", "scheduleWeatherAlarm"
                         + " when="  + CalendarUtil.formatDate(nextWeatherAlert));
    }

    /**
     * Arms the widget refresh just after the next local midnight; onHandleWork re-arms it after
     * each run.
     */
    public static void scheduleWidgetMidnightAlarm(Context context) {
        cancelAlarm(context, (int)AlarmIdWidget);
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        cal.clear();
        // Setting only year, month and day after clear() gives today's midnight; adding one day
        // gives the next one.
        cal.set(year, month, day);
        // Next midnight
        cal.add(Calendar.DATE, 1);
        long midnight = cal.getTimeInMillis();
        midnight = midnight + 60000;  // One minute after midnight
        // Pick a random number of seconds up to one minute to push out the regeneration
        Random rnd = new Random();
        int nSeconds = rnd.nextInt(60);
        // After setAlarm's 15-second lead the alarm fires between 00:00:45 and 00:01:44, depending
        // on nSeconds from 0 to 59.
        midnight += (nSeconds * 1000);
        setAlarm(context, (int)AlarmIdWidget, midnight );
        DebugLog.log(LogCategory.DATA, "AlarmHandler", "scheduleWidgetMidnightAlarm "
                         + " when="  + CalendarUtil.formatDate(midnight));
    }

    // Called by any scheduling alarms where they specify the intent
    private static void putActionForAlarm(Intent when, int alarmID) {
        // An id with no case leaves the intent's action unset, so such an alarm is told apart only
        // by its request code.
        if (when == null) {
            return;
        }
        String action = null;
        switch (alarmID) {
            case (int) AlarmHandler.AlarmIdEvents:
                action = IntentActionEvents;
                break;
            case (int) AlarmHandler.AlarmIdBootAlert:
                action = IntentActionOnBoot;
                break;
            case (int) AlarmHandler.AlarmIdWidget:
                action = IntentActionWidget;
                break;
            case (int) AlarmHandler.AlarmIdWeather:
                action = IntentActionWeather;
                break;
            case (int) AlarmHandler.AlarmIdDailyQuote:
                action = IntentActionDailyQuote;
                break;
            case (int) AlarmHandler.AlarmIdCalUpdate:
                action = IntentActionCalendarUpdate;
                break;
            case (int) AlarmHandler.AlarmIdConnectionChange:
                action = IntentActionConnectionChange;
                break;
            case (int) AlarmHandler.AlarmIdAnalytics:
                action = IntentActionAnalytics;
                break;
            case (int) AlarmHandler.AlarmId5Minutes:
                action = IntentAction5Min;
                break;
        }
        if (action == null) {
            return;
        }
        when.setAction(action);
    }

    /**
     * Read back by getLastEventAlarmTime to set the search start in scheduleNextAlarm.
     */
    private static void storeLastEventAlarm(Context context, long time) {
        Tech149Profile.setLong(context, alarmHandler_eventsLastAlarm, time, false);
    }

    /**
     * Saves the next events alarm and starts a calendar range update when the alarm changed, was
     * removed, or the previously stored one was of the secondary kind.
     */
    private static void storeNextEventAlarm(Context context, long eventFetchTime,
        Tech149Notification nextEventAlert) {
        // Get saved alert data from Tech149Profile and also the current next-alert
        String oldAlertString = Tech149Profile.getString(context, alarmHandler_eventsNextAlarm);
        // An empty or missing string parses to an all-default record with no alarm.
        NextAlarmInfo oldAlert = new NextAlarmInfo(oldAlertString);
        // With no new alert this stays the change flag: removing an existing alarm is a change,
        // while nothing before and nothing now is not.
        boolean haveChange = oldAlert.hasAlarm();
        long oldAlertTime = oldAlert.getAlarmTime();
        long oldAlertItemId = oldAlert.getItemId();
        String formattedOldAlertTime = oldAlertTime != -1 ?
            CalendarUtil.formatDate(oldAlertTime) : "notSet";
        // If there is no new alert clear the current value
        if (nextEventAlert == null) {
            Tech149Profile.remove(context, alarmHandler_eventsNextAlarm);
            DebugLog.log(LogCategory.DATA, "AlarmHandler",
                         "storeNextEventAlarmTime" +
                             " haveChange=" + haveChange +
                             " haveAlarm=" + false +
                             " oldAlarmTime=" + formattedOldAlertTime +
                             " oldItemId=" + oldAlertItemId);
        } else {
            // Check if it is what we have scheduled
            NextAlarmInfo newAlert = new NextAlarmInfo(nextEventAlert);
            long newAlertTime = nextEventAlert.getAlarmTimeStamp();
            long newAlertItemId = nextEventAlert.getItemId();
            // Unchanged means same time, item and summary hash; the old kind is then kept, so a
            // kind set through setNotificationKind survives a reschedule.
            haveChange = !newAlert.matchesAlarm(oldAlert);
            if (!haveChange) {
                newAlert.setKind(oldAlert.getKind());
            }
            String alertString = newAlert.toPrefString();
            Tech149Profile.setString(context, alarmHandler_eventsNextAlarm, alertString, false);
            DebugLog.log(LogCategory.DATA, "AlarmHandler",
                            "storeNextEventAlarmTime" +
                                " haveChange=" + haveChange +
                                " haveAlarm=" + true +
                                " newAlarmTime=" + CalendarUtil.formatDate(newAlertTime) +
                                " newItemId=" + newAlertItemId +
                                " oldAlarmTime=" + formattedOldAlertTime +
                                " oldItemId=" + oldAlertItemId);
        }
        // Broadcast a calendar range update if the alarm changed or the old one was of the secondary kind
        if (haveChange || oldAlert.getKind() == NextAlarmInfo.KIND_SECONDARY) {
            // cacheId stays -1 when the stored alarm was removed.
            long cacheId = -1;
            if (nextEventAlert != null) {
                cacheId = nextEventAlert.getCacheId();
            }
            CalUpdateService.startRangeUpdate(context, eventFetchTime, cacheId, 3);
        }
    }

    /**
     * Any failure, including the cast to Tech149Application, is swallowed without logging.
     */
    private void sendAnalyticsEvent(String category, String action) {
        try {
            Tech149Application application = (Tech149Application) getApplication();
            application.logEvent("AlarmHandler", category, action);
        } catch (Exception ignored) {
            // we have no way to log this
        }
    }

    /** @param notifyFromTime The time to use as the base time for search
     *  @param bundle Output parameters (e.g., wake lock duration)
     *  Posts a series of event notifications, grouped under a summary when there are several.
     */
    private static boolean showEventNotifications(final Context context,
        long notifyFromTime, Bundle bundle) {
        // Without grouping only one notification is fetched, so only a single event can be posted
        // per call.
        int nMaxToUse = StatusBarNotification.useGroups(context) ? 20 : 1;
        // Query the notification (event) table for up to 20 recent notifications
        List<Tech149Notification> notifications = Tech149Notification.getStatusBarNotifications(context,
            notifyFromTime, nMaxToUse);
        // Counts every fetched notification, including ones skipped below, so badge, group key and
        // the summary all use this full count.
        final int numNewAlerts = notifications.size();
        // Nothing to show: any old summary is removed and false is returned with the bundle left
        // untouched.
        if (numNewAlerts == 0) {
            StatusBarNotification.cancelSummary(context);
            return false;
        }
        // Read once before the loop; it decides both the bundle flag and whether PopUpActivity is
        // started below pre-Q.
        boolean showPopUp = StatusBarNotification.isLedAlert(context);
        // Both start at -1 and take the first positive value reported by a posted notification.
        long nWakeDuration = -1;
        int nSavedVolume = -1;
        Tech149Notification notification;
        for (int i = 0; i < numNewAlerts; i++) {
            notification = notifications.get(i);
            // Only event notifications (type 4) are posted here
            if (notification.getType() != 4) {
                continue;
            }
            long itemId = notification.getItemId();
            int alarmSubType = notification.getSubType();
            // The event is looked up by the notification's item id; a missing event skips the
            // notification and nothing is posted for it.
            Tech149Event event = Tech149Event.getByCacheId(context,
                notifyFromTime, itemId);
            if (event == null) {
                continue;
            }
            StatusBarNotification notify =  new StatusBarNotification(context, "channelEvent");
            notify.setCacheIdFrom(notification);
            notify.setItemId(itemId);
            notify.setEventTime(notification.getEventTimeStamp());
            // No use including the summary group key unless there are more than a single event
            String summaryKey = numNewAlerts > 1 ? "groupEvents" : null;
            // A shared group key lets the summary posted after the loop group these notifications.
            notify.setGroupKey(summaryKey);
            notify.setBadgeNumber(numNewAlerts);
            // Click launches MainActivity
            String actionString = Long.valueOf(itemId).toString();
            // The item id travels as a string parameter on the click action.
            notify.setActionWithParams(
                        "com.oblavia.android.apps.live.MainActivity_intentActionNotification",
                        actionString);
            // Large Icon
            int imageSize = (int) (StatusBarNotification.getLargeIconSize(context) / AppConfig.getDensity());
            Bitmap largeIcon = EventIcons2.eventBitmap(context, event, imageSize);
            // Without an event bitmap a calendar-day icon for the event's date is drawn instead,
            // with 4 dp padding.
            if (largeIcon != null) {
                notify.setLargeIcon(largeIcon);
            } else {
                float iconSize = StatusBarNotification.getLargeIconSize(context);
                CalendarDayIcon dayIcon = new CalendarDayIcon(iconSize, iconSize);
                dayIcon.setDate(notification.getEventTimeStamp());
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    dayIcon.setBackgroundColor(DesignTheme.getPrimaryColor());
                }
                dayIcon.setPadding((int) (4.0f * AppConfig.getDensity()));
                largeIcon = dayIcon.createBitmap();
                notify.setLargeIcon(largeIcon);
            }
            notify.setStyle(EventTextFormatter.buildStyle(context, event));
            // Dismiss Action
            notify.showDeleteAction(context, 129);

            // Other actions
            notify.showAction(context, 127);
            notify.showAction(context, 143);

            // Actions depending on the alarm sub type
            if (alarmSubType == 3) {
                notify.showAction(context, 142);
            } else if (alarmSubType != 2) {
                // Any sub type other than 3 and 2 gets an extra action carrying the event's phone
                // URI when one is found; failures there are logged and the notification is still
                // shown.
                try {
                    EventIcons eventIcon = new EventIcons(context, event);
                    if (eventIcon.hasPhoneNumber(context)) {
                        notify.addAction(context, 139, eventIcon.getPhoneUri());
                    }
                } catch (Exception e) {
                    DebugLog.log(LogCategory.DATA, "AlarmHandler", "generateNotification: EXCEPTION e=" + e);
                }
            }

            notify.show(context, notification.getTitle(), notification.getText1());
            DebugLog.log(LogCategory.DATA, "AlarmHandler",
                            "notify" +
                            " itemId=" + itemId +
                            " type=" + 4 +
                            " subtype=" + alarmSubType +
                            " nCacheId=" + notification.getCacheId() +
                            " icon=" + (largeIcon != null) +
                            " att=" + event.hasAttendeeData()
                );
            // Only the first positive value is kept, so later notifications cannot change the wake
            // duration or the saved volume.
            if (nWakeDuration <= 0) {
                nWakeDuration = notify.getMediaDuration();
            }
            if (nSavedVolume <= 0) {
                nSavedVolume = notify.getSavedVolume();
            }
        }
        // A single notification needs no summary, so any old one is cancelled.
        if (numNewAlerts == 1) {
            // Cancel any notification summary
            StatusBarNotification.cancelSummary(context);
        } else {
            // Create a summary list of alarms
            List<String> summarizedAlerts = new ArrayList<>();
            // Every fetched notification is listed here, including ones the loop skipped.
            for (Tech149Notification info: notifications) {
                String eventSummary = info.getTitle() + " \u2022 " + info.getText1();
                summarizedAlerts.add(eventSummary);
            }
            String channelId = "channelEvent";
            StatusBarNotification notify = new StatusBarNotification(context, channelId);
            notify.setGroupKey("groupEvents");
            notify.setInboxLines(summarizedAlerts.toArray(new String[0]));
            notify.setBadgeNumber(numNewAlerts);
            // Click the summary launches MainActivity
            notify.setAction("com.oblavia.android.apps.live.MainActivity_intentActionNotification");
            notify.showDeleteAction(context, 129);
            notify.show(context, context.getString(R.string.notificationSummary_title, numNewAlerts),
                        context.getString(R.string.notificationChannel_nameEvents));
        }
        // Outputs for onHandleWork: the pop-up flag, and when sound plays, the wake duration in
        // seconds and the volume to restore afterwards.
        if (bundle != null) {
            bundle.putBoolean(bundleParam_shownPopUp, showPopUp);
            if (nWakeDuration > 0) {
                // Milliseconds become whole seconds plus 5 of margin; for example 7000 ms gives
                // 12.
                int nDuration = (int) (nWakeDuration / (long) 1000);
                bundle.putInt(bundleParam_wakeLockDuration, nDuration + 5);
                bundle.putInt(bundleParam_notificationStreamVolume, nSavedVolume);
            }
        }
        // From Android Q on, the pop-up activity is not started here, though the pop-up flag is
        // still returned in the bundle.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && showPopUp) {
            Intent popUpIntent = createPopUpIntent(context);
            context.startActivity(popUpIntent);
        }
        return true;
    }

    /**
     * Changes the kind of the stored next events alarm, but only when it still matches the given
     * notification; a newer alarm saved since then is left alone.
     */
    public static void setNotificationKind(
        Context context, Tech149Notification notification, int nNewKind) {
        if (notification == null) {
            return;
        }
        // Get saved alert data from Tech149Profile and also the current next-alert
        String oldAlertString = getNextEventAlarmString(context);
        // Both sides are built as NextAlarmInfo so the comparison uses the hashed summary, the
        // same way it is stored.
        NextAlarmInfo oldAlert = new NextAlarmInfo(oldAlertString);
        NextAlarmInfo newAlert = new NextAlarmInfo(notification);
        // The same item must be associated with the alarm or more recent fetch data
        // was assigned that replaces this value.
        if (oldAlert.matchesAlarm(newAlert) == false) {
            return;
        }
        // Adjust the notification kind and save the adjusted values in the profile
        oldAlert.setKind(nNewKind);
        // Only kind changes; time, item id, summary hash and cacheId are written back as they were
        // stored.
        String alertString = oldAlert.toPrefString();
        Tech149Profile.setString(context, alarmHandler_eventsNextAlarm, alertString, false);
    }

    /**
     * Creates the shared partial wake lock on first use and acquires it with no timeout;
     * PowerManager wake locks count references by default, so each acquire is undone by one
     * release.
     */
    public static void acquireWakeLock(final Context context) {
        synchronized(wakeLockMonitor) {
            if (wakeLock == null) {
                PowerManager power = (PowerManager) context.getSystemService(POWER_SERVICE);
                wakeLock = power.newWakeLock(
                                  PowerManager.PARTIAL_WAKE_LOCK, "149_ALARMS");
            }
            DebugLog.log(LogCategory.EXTDEBUG, "AlarmHandler",
                "acquiring wakeLock" + " sHeld=" + wakeLock.isHeld());
            // Acquired while holding the monitor, so it cannot interleave with releaseWakeLock or
            // isWakeLockHeld.
            wakeLock.acquire();
        }
    }

    /**
     * Rebuilds the same intent and request code as setAlarm so AlarmManager matches and cancels
     * the pending alarm for this id.
     */
    private static void cancelAlarm(Context context, int nAlarmId) {
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (am == null) {
            return;
        }
        Intent intent = new Intent(context, AlarmReceiver.class);
        putActionForAlarm(intent, nAlarmId);
        PendingIntent operation = PendingIntent.getBroadcast(context,
                                                                nAlarmId, intent, 0);
        am.cancel(operation);
    }


    /**
     * Runs on the worker thread from onHandleWork, before any branch uses app config or the event
     * bus.
     */
    private void initOnce() {
        if (initialized == false) {
            AppConfig.init(this, false);
            EventBus.init();
            initialized = true;
        }
    }

    /** Shows the notifications of a recently fired event alarm.  It does *not* schedule the next event.
     *  @return True if notifications were shown for a current alarm */
    public static synchronized boolean fireNotification(Context context, long showFromTime, int nOriginator, Bundle bundle) {
        // Returns false whenever the stored alarm is absent or out of range, even though
        // notifications are still posted in those cases.
        boolean shown = false;
        String nextEventAlarmData = getNextEventAlarmString(context);
        NextAlarmInfo nextAlarm = new NextAlarmInfo(nextEventAlarmData);
        // No stored alarm: notifications are rebuilt, but no event alerts are raised and no
        // last-alarm time is recorded.
        if (nextAlarm.hasAlarm() == false) {
            DebugLog.log(LogCategory.LIFECYCLE,
                    "AlarmHandler", "fireNotification"
                                 + " alarmId=" + nOriginator
                                 + " hasAlarm=" + false);
            // Call showEventNotifications in any case to generate notifications
            showEventNotifications(context, showFromTime, bundle);
            return shown;
        }
        long nextAlarmTime = nextAlarm.getAlarmTime();
        long alarmAge = System.currentTimeMillis() - nextAlarmTime;
        // Accepted window is from 2 minutes before the stored time to one day after; since
        // setAlarm fires 15 seconds early, a normal firing sees an age of about -15000.
        if (alarmAge > DateUtils.DAY_IN_MILLIS || alarmAge < -120000) {
            DebugLog.log(LogCategory.LIFECYCLE,
                    "AlarmHandler", "fireNotification"
                                 + " alarmId=" + nOriginator
                                 + " ageHours=" + alarmAge / DateUtils.HOUR_IN_MILLIS
                                 + " age=" + alarmAge);
            // Scheduled alarm is more than a day late or more than 2 minutes early.
            // Call showEventNotifications in any case to generate notifications
            showEventNotifications(context, showFromTime, bundle);
            return shown;
        }
        // Alerts for the stored alarm time are raised first, so showEventNotifications can post
        // them in the same pass.
        Tech149Notification.alertEventsAtTime(context,
            showFromTime, nextAlarmTime);
        // Recording the fired time moves the search start used by the next scheduleNextAlarm call.
        storeLastEventAlarm(context, nextAlarmTime);
        shown = showEventNotifications(context, showFromTime, bundle);
        return shown;
    }

    /** @return True if a notification was fired */
    public static boolean showTestNotification(final Context context) {
        // Posts a fixed test notification with today's day icon and item id -1, and always reports
        // true.
        long nTime = System.currentTimeMillis();
        String channelId = "channelEvent";
        StatusBarNotification notify = new StatusBarNotification(context, channelId);
        notify.setItemId(-1);
        notify.setEventTime(nTime);
        // Large Icon
        float iconSize = StatusBarNotification.getLargeIconSize(context);
        CalendarDayIcon dayIcon = new CalendarDayIcon(iconSize, iconSize);
        dayIcon.setDate(nTime);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            dayIcon.setBackgroundColor(DesignTheme.getPrimaryColor());
        }
        dayIcon.setPadding((int) (4.0f * AppConfig.getDensity()));
        Bitmap largeIcon = dayIcon.createBitmap();
        notify.setLargeIcon(largeIcon);
        notify.show(context, "149 Live Calendar - TEST", "This is a test for event reminders.");
        return true;
    }

    private static int actionToAlarmId(Intent intent) {
        // Null intents and unknown actions both fall back to the events alarm, so onHandleWork
        // takes its event branch for them.
        if (intent ==  null) {
            return (int) AlarmHandler.AlarmIdEvents;
        }
        String action = intent.getAction();
        int alarmId = (int) AlarmHandler.AlarmIdEvents;
        if (Utility.stringEquals(action, IntentActionEvents)) {
            alarmId = (int) AlarmHandler.AlarmIdEvents;
        } else if (Utility.stringEquals(action, IntentActionWidget)) {
            alarmId = (int) AlarmHandler.AlarmIdWidget;
        } else if (Utility.stringEquals(action, IntentActionWeather)) {
            alarmId = (int) AlarmHandler.AlarmIdWeather;
        } else if (Utility.stringEquals(action, IntentActionDailyQuote)) {
            alarmId = (int) AlarmHandler.AlarmIdDailyQuote;
        } else if (Utility.stringEquals(action, IntentActionCalendarUpdate)) {
            alarmId = (int) AlarmHandler.AlarmIdCalUpdate;
        } else if (Utility.stringEquals(action, IntentActionConnectionChange)) {
            alarmId = (int) AlarmHandler.AlarmIdConnectionChange;
        } else if (Utility.stringEquals(action, IntentActionAnalytics)) {
            alarmId = (int) AlarmHandler.AlarmIdAnalytics;
        } else if (Utility.stringEquals(action, IntentAction5Min)) {
            alarmId = (int) AlarmHandler.AlarmId5Minutes;
        } else if (Utility.stringEquals(action, IntentActionOnBoot)) {
            alarmId = (int) AlarmHandler.AlarmIdBootAlert;
        }
        return alarmId;
    }

    private static int getOriginator(Intent intent) {
        if (intent == null) {
            return -1;
        }
        // Missing extra gives 0, which onHandleWork treats as no originator and replaces with the
        // alarm id; a null intent gives -1.
        int nOriginator = intent.getIntExtra(alarmHandler_extraOriginator, 0);
        return nOriginator;
    }

    /**
     * -1 when no events alarm has fired yet.
     */
    private static long getLastEventAlarmTime(Context context) {
        long lastEventAlarm = Tech149Profile.getLong(context, alarmHandler_eventsLastAlarm, -1);
        return lastEventAlarm;
    }

    private static String getNextEventAlarmString(Context context) {
        String nextEventAlarmData = Tech149Profile.getString(context, alarmHandler_eventsNextAlarm);
        return nextEventAlarmData;
    }

    /**
     * -1 when no next events alarm is stored or its time fails to parse.
     */
    public static long getNextEventAlarmTime(Context context) {
        String uniqueData = getNextEventAlarmString(context);
        NextAlarmInfo info = new NextAlarmInfo(uniqueData);
        long nextEventTime = info.getAlarmTime();
        return nextEventTime;
    }

    /**
     * Called once the session user's profile is loaded: re-arms the events alarm stored in that
     * profile, or cancels it when the profile holds none. A past time fires at once.
     */
    public static void onProfileLoaded(Context context) {
        // Reads the record from the profile now loaded, so the alarm follows that profile's stored
        // data.
        NextAlarmInfo info = new NextAlarmInfo(getNextEventAlarmString(context));
        cancelAlarm(context, (int) AlarmIdEvents);
        if (info.hasAlarm()) {
            // setAlarm fires 15 seconds before the stored time.
            setAlarm(context, (int) AlarmIdEvents, info.getAlarmTime());
        }
    }

    private static Intent createPopUpIntent(final Context context) {
        Intent popUpIntent = new Intent(context, PopUpActivity.class);
        // NEW_TASK lets a non-activity context start the activity; SINGLE_TOP reuses an instance
        // already on top instead of stacking a new one.
        popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        popUpIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return popUpIntent;
    }

    /**
     * False both before the lock is first created and after it was released.
     */
    public static boolean isWakeLockHeld() {
        synchronized(wakeLockMonitor) {
            if (wakeLock == null) {
                return false;
            }
            return wakeLock.isHeld();
        }
    }

    /**
     * Releases once if held; bUserInitiated only controls logging, and the log buffer is flushed
     * before releasing.
     */
    public static void releaseWakeLock(boolean bUserInitiated) {
        synchronized(wakeLockMonitor) {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    if (bUserInitiated) {
                        DebugLog.log(LogCategory.LIFECYCLE,
                                        "AlarmHandler", "releaseWakeLock"
                                            + " sHeld=" + true);
                    }
                    DebugLog.flushBuffer();
                    wakeLock.release();
                }
            } else {
                DebugLog.log(LogCategory.LIFECYCLE,
                                "AlarmHandler", "releaseWakeLock"
                                    + " wakeLock=null");
                DebugLog.flushBuffer();
            }
        }
    }

    /**
     * Entry point for fired alarm broadcasts; the wake lock is taken here so the device stays
     * awake until onHandleWork finishes.
     */
    protected static void enqueueHandling(Context context, Intent intent) {
        // Hold a wake lock until the queued work has been handled
        AlarmHandler.acquireWakeLock(context);
        int alarmId = actionToAlarmId(intent);
        // The queued intent carries only the action rebuilt from the alarm id; extras of the
        // incoming intent are not copied, so onHandleWork reads originator 0 for it.
        Intent enqueueIntent = new Intent(context, AlarmHandler.class);
        AlarmHandler.putActionForAlarm(enqueueIntent, alarmId);
        // Every alarm is queued under the same job id 1003, so all alarm work runs through one
        // JobIntentService queue.
        AlarmHandler.enqueueWork(context, AlarmHandler.class,
                                 1003, enqueueIntent);
    }

    /**
     * One-shot alarm five minutes from now; when it fires it only sends an analytics event and is
     * not re-armed.
     */
    public static void schedule5MinutesAlarm(Context context) {
        cancelAlarm(context, (int) AlarmHandler.AlarmId5Minutes);
        // The added 15000 on the next line cancels setAlarm's lead, so it fires 300 seconds from
        // now.
        long when = System.currentTimeMillis() + 300000;
        setAlarm(context, (int) AlarmHandler.AlarmId5Minutes, when + 15000);
        DebugLog.log(LogCategory.DATA, "AlarmHandler", "schedule5MinutesAlarm "
                         + " when="  + CalendarUtil.formatDate(when));
    }

    /**
     * Runs on the JobIntentService worker thread; the try/finally makes sure the wake lock is
     * either released or scheduled for release on every path, including exceptions.
     */
    @Override
    protected final void onHandleWork(Intent intent) {
        Context context = AlarmHandler.this;
        // Work can reach here without enqueueHandling having taken the lock, so it is acquired
        // here in that case.
        boolean bWakeLockHeld = isWakeLockHeld();
        if (!bWakeLockHeld) {
            acquireWakeLock(this);
            DebugLog.log(LogCategory.LIFECYCLE, "AlarmHandler",
                "onHandleIntent" + " hadWakeLock=" + false);
        }
        initOnce();
        int alarmId = actionToAlarmId(intent);
        int nOriginator = getOriginator(intent);
        DebugLog.log(LogCategory.LIFECYCLE, "AlarmHandler",
            "onHandleIntent" + " alarmId=" + alarmId
                             + " orig=" + nOriginator);
        boolean bUserInitiated = false;
        // Connection state is refreshed before any branch, so work that depends on the network
        // sees the current state.
        NetworkMonitor.updateConnected(context);
        int wakeLockDuration = -1;
        int nsVolume = -1;
        boolean bShown = false;
        boolean shownPopUp = false;
        try {
            // Widget refresh: month and week widgets are moved to the current period before all
            // widgets are redrawn, then the next midnight alarm is armed.
            if (alarmId == AlarmIdWidget) {
                if (MonthViewWidgetProvider.hasWidgets(context)) {
                    Tech149Session.getValidSession(context, "alrm", bUserInitiated);
                    MonthViewWidgetUpdateService.saveCurrentMonth(context);
                }
                if (WeekViewWidgetProvider.hasWidgets(context)) {
                    Tech149Session.getValidSession(context, "alrm", bUserInitiated);
                    WeekViewWidgetUpdateService.resetToCurrentWeek(context);
                }
                BaseWidgetProvider.updateAllWidgets(context);
                scheduleWidgetMidnightAlarm(context);
            } else if (alarmId == AlarmIdDailyQuote) {
                Tech149Session session = Tech149Session.getValidSession(context, "alrm", bUserInitiated);
                if (session != null) {
                    Tech149DailyQuote.notifyQuote(context);
                }
                scheduleDailyQuoteAlarm(context);
            } else if (alarmId == AlarmIdWeather) {
                Tech149Session session = Tech149Session.getValidSession(context, "alrm", bUserInitiated);
                if (session != null) {
                    WeatherNotifications.notifyWeather(context);
                }
                scheduleWeatherAlarm(context);
            } else if (alarmId == AlarmIdCalUpdate) {
                // The fired calendar update alarm is cancelled and not re-armed here.
                cancelAlarm(context, (int)AlarmIdCalUpdate);
                Tech149Session session = Tech149Session.getValidSession(context, "calu", bUserInitiated);
                if (session != null) {
                    CalUpdateService.startUpdate(context, bUserInitiated);
                }
            } else if (alarmId == AlarmIdConnectionChange) {
                cancelAlarm(context, (int)AlarmIdConnectionChange);
                // A non-zero result arms another connection change check; 0 leaves none pending.
                int nConnectChangeType = ConnChangedManager.processConnChanged(context);
                if (nConnectChangeType != 0) {
                    ConnChangedManager.scheduleConnChanged(context, nConnectChangeType);
                }
            } else if (alarmId == AlarmIdAnalytics) {
                // Re-armed first for one day ahead, so the next analytics run is set even if the
                // upload below fails.
                scheduleAnalyticsAlarm(context, DateUtils.DAY_IN_MILLIS);
                // Send logs next
                Tech149Session session = Tech149Session.getValidSession(context, "anal", bUserInitiated);
                if (session != null) {
                    DebugLog.upload(context);
                }
            } else if (alarmId == AlarmId5Minutes) {
                // Trial and full users are reported under different action names.
                String action;
                if (Tech149Session.isTrialUser()) {
                    action = "tech149_survive_5m_trial";
                } else {
                    action = "tech149_survive_5m";
                }
                sendAnalyticsEvent("user", action);
            }  else {
                // Events, boot and any unrecognized action reach this branch; without a session
                // nothing is shown and no next alarm is scheduled.
                Tech149Session session = Tech149Session.getValidSession(context, "alrm", bUserInitiated);
                if (session != null) {
                    long eventFetchTime = session.getUserId();
                    Bundle bundle = new Bundle();
                    // Boot alarms skip fireNotification's checks against the stored alarm and only
                    // rebuild the posted notifications.
                    if (alarmId != AlarmIdBootAlert) {
                        bShown = fireNotification(context, eventFetchTime,
                            nOriginator != 0 ? nOriginator : alarmId, bundle);
                    } else {
                        bShown = showEventNotifications(context, eventFetchTime, bundle);
                    }
                    // Defaults apply when showEventNotifications returned early or no sound
                    // played.
                    wakeLockDuration = bundle.getInt(bundleParam_wakeLockDuration, -1);
                    nsVolume = bundle.getInt(bundleParam_notificationStreamVolume, -1);
                    shownPopUp = bundle.getBoolean(bundleParam_shownPopUp, false);
                    // Runs after the notifications are shown, so the next alarm search starts from
                    // the last alarm time just stored.
                    scheduleNextAlarm(context, eventFetchTime);
                }
            }
        } finally {
            // If an alert was shown while the pop-up is in use, keep the wake lock for 15 seconds
            if (shownPopUp && bShown) {
                wakeLockDuration = 15;
            }
            // A positive duration keeps the lock for a while; otherwise it is released at once.
            if (wakeLockDuration > 0) {
                // The application context outlives this service instance, so the delayed task uses
                // it when it is available.
                Context wakeLockContext = (getApplicationContext() != null) ?
                                              getApplicationContext() : context;
                DebugLog.log(LogCategory.LIFECYCLE, "AlarmHandler",
                    "onHandleIntent:" + " wakeLockDuration=" + wakeLockDuration
                                         + " nsVolume=" + nsVolume);
                // Copied into final locals so the lambda can capture them.
                final int setVolume = nsVolume;
                final Context threadContext = wakeLockContext;
                // Restore the volume and release the wake lock after the delay
                scheduledExecutor.schedule(
                    () -> {
                        // Volume restore errors are logged, and the finally still releases the
                        // wake lock.
                        try {
                            if (setVolume != -1) {
                                try {
                                    StatusBarNotification.setSystemVolume(threadContext, setVolume);
                                } catch (Exception e) {
                                    DebugLog.log(LogCategory.LIFECYCLE, "AlarmHandler",
                                                    "onHandleIntent:" + " Runnable "
                                                        + " EXCEPTION e=" + e
                                    );
                                }
                            }
                        } finally {
                            AlarmHandler.releaseWakeLock(true);
                        }
                    },
                    Math.min(wakeLockDuration, 15), TimeUnit.SECONDS);
            } else {
                // Nothing needs the device awake any longer, so the lock is released now.
                releaseWakeLock(false);
            }
        }
    }
}
