/*
 * Builds, stores and deletes reminder notifications for calendar events and birthdays. It also
 * keeps the default reminder settings as profile strings and runs one-time migrations of stored
 * notifications. updateEventNotifications sends birthday events (type 1) to
 * createBirthdayNotifications, which uses buildBirthdayNotification, and sends other events to
 * saveEventNotifications. updateRecurringEventNotifications passes each event's next occurrence
 * into that same save path with trigger type 2. Changing the imported-birthday default or the
 * birthday reminder time starts an AsyncTask that rebuilds birthday notifications in bulk. The two
 * bulk rebuild methods are static synchronized, so they share the class lock and never run at the
 * same time.
 */
package com.oblavia.android.apps.live.calutil;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Data;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.provider.BulkInsertContext;
import com.oblavia.android.apps.live.provider.EventsContract;
import com.oblavia.android.apps.live.provider.NotificationsContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ReminderUtils {

    /**
     * Fallback minutes for the first, second and third reminder, used when no profile value is
     * stored. A value of 0 in the second or third slot means no reminder, because callers only add
     * those slots when they are greater than zero. A value of 0 in the first slot means an alarm
     * at the event time itself.
     */
    private static final int[] eventsDefaultReminders = new int[]{15, 0, 0};
    /**
     * getDefaultReminderForIndex returns these for all-day non-birthday events, with no profile
     * lookup, so the 360-minute first reminder cannot be changed through preferences.
     */
    private static final int[] recurringDefaultReminders = new int[]{360, 0, 0};
    /**
     * Defaults for the "birthdayDefaultReminderNative" key: no lead time on the first reminder and
     * 1440 minutes on the second.
     */
    private static final int[] birthdayNativeDefaultReminders = new int[]{0, 1440, 0};
    /**
     * Defaults for the "birthdayDefaultReminderImported" key. Every slot is zero, so only a first
     * reminder at the birthday reminder time is produced.
     */
    private static final int[] birthdayImportedDefaultReminders = new int[]{0, 0, 0};

    /**
     * Stores three reminder minutes under prefKey and returns true only when the stored string
     * changed and any needed follow-up was started. For the imported-birthday key with no active
     * session, it returns false even though the new value has already been saved.
     */
    public static boolean setDefaultReminder(Context context, String prefKey, int min1, int min2, int min3) {
        String oldVal = Tech149Profile.getString(context, prefKey);
        // Encoded with Locale.US so the digits stay ASCII for getReminderMinutes to parse. For
        // example, 15, 0, 0 is stored as "15:0:0".
        String newVal = String.format(Locale.US, "%d:%d:%d", min1, min2, min3);
        if (Utility.stringEquals(oldVal, newVal)) {
            return false;
        }
        Tech149Profile.setString(context, prefKey, newVal);
        // Only the imported-birthday default triggers rewriting stored notifications. Other keys
        // are read lazily when reminders are next built.
        if (!Utility.stringEquals(prefKey, "birthdayDefaultReminderImported")) {
            return true;
        }
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return false;
        }
        long userId = session.getUserId();
        // Runs on the thread pool, so the caller does not wait for the provider queries and the
        // bulk insert.
        new ImportedBirthdaysTask(userId, min1, min2, min3).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        return true;
    }

    /**
     * Carries one user's id and the three new imported-birthday reminder minutes to the background
     * thread. The values are fixed at construction, so a later setting change needs a new task.
     */
    private static class ImportedBirthdaysTask extends AsyncTask<Context, Void, Void> {

        long userId;
        int firstReminder;
        int secondReminder;
        int thirdReminder;

        private ImportedBirthdaysTask(long userId, int firstReminder, int secondReminder, int thirdReminder) {
            this.userId = userId;
            this.firstReminder = firstReminder;
            this.secondReminder = secondReminder;
            this.thirdReminder = thirdReminder;
        }

        /**
         * Expects the Context as the first and only executor argument, as passed by
         * setDefaultReminder.
         */
        @Override
        protected Void doInBackground(Context... params) {
            Context context = params[0];
            updateImportedBirthdaysNotifications(context, userId, firstReminder, secondReminder, thirdReminder);
            return null;
        }
    }

    /**
     * Replaces the notifications of imported birthday events with ones built from the given
     * minutes, then reschedules the next alarm. It is synchronized on the class with
     * reCreateBirthdayNotifications, so two rebuilds for the same user cannot interleave their
     * delete and insert steps.
     */
    private static synchronized void updateImportedBirthdaysNotifications(
            Context context, long userId, int firstReminder, int secondReminder, int thirdReminder) {

        // Start time, used only for the duration logged at the end.
        long p1 = System.currentTimeMillis();
        // With no matching imported birthday events, it returns at once, without cleaning up or
        // rescheduling alarms.
        long[] ids = queryBirthdayNotificationIds(context, userId);
        if (ids == null || ids.length == 0) {
            return;
        }
        // The event ids are passed to the provider's "notifsClean" call, which reports how many
        // rows it handled in "numProcessed". cleanCnt stays -1 when the call returns no Bundle.
        Bundle arguments = new Bundle();
        arguments.putInt("valCount", ids.length);
        arguments.putLongArray("contentValues", ids);
        int cleanCnt = -1;
        ContentResolver cr = context.getContentResolver();
        Bundle response = cr.call(NotificationsContract.defaultUri, "notifsClean", "not used", arguments);
        if (response != null) {
            cleanCnt = response.getInt("numProcessed", 0);
        }
        // A first reminder of -1 means reminders are turned off. The old notifications are already
        // gone, so it only recomputes the next alarm and logs an add count of 0.
        if (firstReminder == -1) {
            AlarmHandler.scheduleNextAlarm(context, userId);
            long duration = System.currentTimeMillis() - p1;
            DebugLog.log(DebugLog.LogCategory.COUNTER, "EvUtilReminders", "updateImportedBirthdaysNotifications cleanCnt=" + cleanCnt + " addCnt=" + 0 + " duration=" + duration);
            return;
        }

        // Uses the same selection and arguments as queryBirthdayNotificationIds, so the events
        // rebuilt here are exactly the ones whose ids were just cleaned.
        String selection = birthdayNotificationSelection();
        String[] selectionArgs = birthdayNotificationArgs(userId);
        // Packs the non-zero reminders to the front of the array, with remCnt counting them. For
        // example, 60, 0, 1440 becomes {60, 1440, 0} with remCnt 2, and 60, 30, 0 becomes {60, 30,
        // 0} with remCnt 2.
        int remCnt = 1;
        int[] reminders = new int[3];
        reminders[0] = firstReminder;
        reminders[1] = 0;
        reminders[2] = 0;

        if (secondReminder > 0) {
            reminders[1] = secondReminder;
            ++remCnt;
        }
        if (thirdReminder > 0) {
            reminders[remCnt] = thirdReminder;
            ++remCnt;
        }
        int cnt = 0;
        Tech149Notification notification = null;
        Cursor cursor = null;
        try {
            // A null cursor returns inside the try block, so no alarm is rescheduled and nothing
            // is logged in that case.
            cursor = cr.query(EventsContract.defaultUri, Tech149Event.sEventProjection, selection, selectionArgs, null);
            if (cursor == null) {
                return;
            }
            // All rows go through one BulkInsertContext, and each row carries the context's
            // creation time as update_timestamp, so a whole rebuild shares one timestamp.
            BulkInsertContext basc = new BulkInsertContext(context, NotificationsContract.defaultUri, "notifications");
            notification = new Tech149Notification(userId);

            while (cursor.moveToNext()) {
                Tech149Event event = new Tech149Event(cursor);
                // One Tech149Notification is reused for every row and reset before each fill. This
                // works because toContentValues copies its state into a new ContentValues before
                // the next reset.
                for (int i = 0; i < remCnt; i++) {
                    notification.reset();
                    if (!fillBirthdayNotification(context, notification, event, reminders[i])) {
                        DebugLog.log(DebugLog.LogCategory.DATA, "EvUtilReminders", "updateImportedBirthdaysNotifications: cannot fillBirthdayNotification");
                        continue;
                    }
                    ContentValues cv = notification.toContentValues(context);
                    cv.put("user_id", userId);
                    cv.put("update_timestamp", basc.getCreatedTime());
                    basc.add(cv);
                    ++cnt;
                }
            }
            // Writes any rows still held in the batch. Without this, the last partial batch would
            // not be inserted.
            basc.flushIfNeeded();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs only after the new rows exist, so the next alarm is chosen from the rebuilt set.
        AlarmHandler.scheduleNextAlarm(context, userId);
        long duration = System.currentTimeMillis() - p1;
        DebugLog.log(DebugLog.LogCategory.COUNTER, "EvUtilReminders", "updateImportedBirthdaysNotifications cleanCnt=" + cleanCnt + " addCnt=" + cnt + " duration=" + duration);
    }

    /**
     * Saves notifications for the next occurrence after millis of each visible, non-deleted
     * recurring event of the user, using trigger type 2 so that occurrences already handled are
     * kept.
     */
    public static void updateRecurringEventNotifications(Context context, long userId, long millis) {
        Uri uri = EventsContract.extUri;
        // "rrule>?" compared with the empty string matches only non-empty rrule values, because
        // SQL comparisons with NULL are never true. The table prefix on user_id and deleted picks
        // those columns on the joined ext URI.
        String selection = "";
        selection += "events. user_id=? AND ";
        selection += "events. deleted<>? AND ";
        selection += "rrule>? AND ";
        selection += "cal_visible=?";

        // The arguments line up with the four placeholders: the user id, a deleted value that must
        // differ from "1", an empty string for rrule, and a visible value of "1".
        String[] selectionArgs = new String[]{String.valueOf(userId), "1", "", "1"};
        int cnt = 0;
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(uri, Tech149Event.sEventProjection, selection, selectionArgs, null);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                // A reminder_type of -1 marks an event with reminders turned off, so it is skipped
                // before a Tech149Event is built from the row.
                int rType = cursor.getInt(cursor.getColumnIndex("reminder_type"));
                if (rType == -1) {
                    continue;
                }
                Tech149Event event = new Tech149Event(cursor);
                // Only event types 2 and 3 are handled here. Birthdays (type 1) get their yearly
                // notifications from the birthday path.
                if (event.getType() != 2 && event.getType() != 3) {
                    continue;
                }
                // A result of 0 means the rule has no occurrence after millis, for example a rule
                // whose UNTIL is already past.
                long nextTime = RecurrenceUtil.getNextOccurrence(context, event, millis);
                if (nextTime == 0) {
                    DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "EvUtilReminders", "No more regular instances for recurring Event: " + event.getTitle() + " rRule=" + event.getRRule());
                    continue;
                }
                DebugLog.LogCategory debugCat = DebugLog.LogCategory.EXTDEBUG;
                if (AppConfig.isCategoryEnabled(debugCat)) {
                    DebugLog.log(debugCat, "EvUtilReminders", "Next regular instance: " + CalendarUtil.formatDate(nextTime) + " for recurring Event: " + event.getTitle() + " rRule=" + event.getRRule());
                }
                // All-day occurrences are adjusted by the local-versus-UTC offset difference at
                // that moment before the time is passed on.
                if (event.isAllDay()) {
                    TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
                    TimeZone localTimeZone = TimeZone.getDefault();
                    nextTime += CalendarUtil.getTimeZoneOffsetDelta(nextTime, localTimeZone, utcTimeZone);
                }
                // Trigger type 2 makes saveEventNotifications keep notifications for this
                // occurrence and drop unhandled ones for other occurrences.
                saveEventNotifications(context, event, nextTime, 2);
                ++cnt;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DebugLog.log(DebugLog.LogCategory.COUNTER, "EvUtilReminders", "updateRecurringEventNotifications afc=" + cnt + " now=" + CalendarUtil.formatDate(millis));
    }

    /**
     * Updates and saves an existing or new notification for occurrence time oTime with alarm time
     * aTime. A null notification is ignored.
     */
    private static void writeNotification(Context context, long userId, Tech149Notification notification, long oTime, long aTime) {
        if (notification == null) {
            return;
        }
        int status = notification.getStatus();
        // keep notifications already handled for the same occurrence
        if ((status == 2 || status == 1) && notification.getEventTimeStamp() == oTime) {
            return;
        }
        // A notification reused for a new occurrence gets status 0 again, so it can fire once
        // more.
        notification.setStatus(0);
        notification.setEventTimeStamp(oTime);
        notification.setAlarmTimeStamp(aTime);
        // The debug line is written only when the cache id is not -1.
        if (notification.getCacheId() != -1) {
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "EvUtilReminders", "writeNotification cacheId=" + notification.getCacheId() + " eventId=" + notification.getItemId() + " alarmTime=" + CalendarUtil.formatDate(aTime));
        }
        notification.save(context, userId);
    }

    /**
     * Deletes the user's type 4, subtype 2 notifications whose status is neither 2 nor 1, and
     * returns the number of rows removed by the provider.
     */
    private static int deleteBirthdayNotifications(Context context, long userId) {
        String query = "";
        query += "user_id=? AND ";
        query += "type=? AND ";
        query += "subtype=? AND ";
        query += "status<>? AND ";
        query += "status<>?";

        // The arguments follow the placeholder order: user id, type 4, subtype 2, and the two
        // excluded statuses, 2 and 1.
        String[] args = new String[]{String.valueOf(userId), String.valueOf(4), String.valueOf(2), String.valueOf(2), String.valueOf(1)};
        Uri uri = NotificationsContract.defaultUri;
        return context.getContentResolver().delete(uri, query, args);
    }

    /**
     * Removes every type 4 notification for the event, whatever its status, and cancels their
     * status-bar entries under the "channelEvent" tag.
     */
    private static void deleteChannelEventNotifications(Context context, long userId, long eventId) {
        List<Tech149Notification> oldNotifications = Tech149Notification.getNotificationsByTypeAndItem(context, userId, 4, eventId);
        ArrayList<Integer> androidIds = new ArrayList<Integer>();
        for (Tech149Notification notification : oldNotifications) {
            // The status-bar id is worked out from the in-memory notification after the row is
            // deleted, so the object's fields are still there to compute it.
            notification.hardDelete(context, userId);
            int androidId = StatusBarNotification.getEventNotificationId(context, notification);
            androidIds.add(androidId);
        }
        StatusBarNotification.cancelNotifications(context, userId, "channelEvent", androidIds);
    }

    /**
     * Fills a reset notification as type 4, subtype 2, status 0 for a birthday event and returns
     * whether it did. False means nothing usable was written to it.
     */
    public static boolean fillBirthdayNotification(Context context, Tech149Notification notification, Tech149Event event, int reminderMinutes) {
        if (event == null || notification == null) {
            return false;
        }
        // Only events of type 1 are filled. Any other event is rejected before any time work is
        // done.
        if (event.getType() != 1) {
            return false;
        }
        // Returns null when the title is empty, the minutes are -1, or the event's resolved
        // reminder type is -1. Each of these cases yields false.
        NotificationInfo notificationInfo = buildBirthdayNotification(context, event, reminderMinutes);
        if (notificationInfo == null) {
            return false;
        }
        notification.setType(4);
        notification.setSubType(2);
        notification.setStatus(0);
        notification.setItemId(event.getCacheId());
        notification.setTitle(event.getTitle());
        notification.setText1(notificationInfo.title);
        notification.setEventTimeStamp(notificationInfo.eventTime);
        notification.setAlarmTimeStamp(notificationInfo.alarmTime);
        return true;
    }

    /**
     * Reads the hour from the "H:M" profile value. It falls back to 10 when the value is empty or
     * does not split into exactly two parts.
     */
    public static int getBirthdayReminderHour(Context context) {
        String time = Tech149Profile.getString(context, "birthdayReminderTime");
        if (Utility.isEmpty(time)) {
            return 10;
        }
        int hour = 10;
        // Integer.valueOf throws NumberFormatException if a part is not a number, because nothing
        // here catches it.
        String[] range = time.split(":");
        if (range.length == 2) {
            hour = Integer.valueOf(range[0]);
        }
        return hour;
    }

    /**
     * Reads the minute from the same "H:M" value, with the fallback minute of 3. For example,
     * "9:5" gives 5 and "9" gives 3.
     */
    public static int getBirthdayReminderMinute(Context context) {
        String time = Tech149Profile.getString(context, "birthdayReminderTime");
        if (Utility.isEmpty(time)) {
            return 3;
        }
        int minute = 3;
        String[] range = time.split(":");
        if (range.length == 2) {
            minute = Integer.valueOf(range[1]);
        }
        return minute;
    }

    /**
     * Returns today's date in the default time zone at the stored birthday reminder hour and
     * minute, with seconds set to zero.
     */
    public static long getBirthdayReminderTimeMillis(Context context) {
        String time = Tech149Profile.getString(context, "birthdayReminderTime");
        int hour = 10;
        int minute = 3;
        if (!Utility.isEmpty(time)) {
            String[] range = time.split(":");
            if (range.length == 2) {
                hour = Integer.valueOf(range[0]);
                minute = Integer.valueOf(range[1]);
            }
        }
        // Only the hour, minute and second are changed, so the date stays today's even if that
        // time has already passed.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * The first reminder is slot 0 of the three-slot scheme in getDefaultReminderForIndex.
     */
    public static int getDefaultReminder(Context context, Tech149Event event) {
        return getDefaultReminderForIndex(context, event, 0);
    }

    public static int getSecondDefaultReminder(Context context, Tech149Event event) {
        return getDefaultReminderForIndex(context, event, 1);
    }

    public static int getThirdDefaultReminder(Context context, Tech149Event event) {
        return getDefaultReminderForIndex(context, event, 2);
    }

    /**
     * Picks the default minutes for one slot of an event. It returns -1 for a null event or an
     * index outside 0 to 2.
     */
    private static int getDefaultReminderForIndex(Context context, Tech149Event event, int index) {
        if (event == null || index < 0 || index > 2) {
            return -1;
        }
        // Birthday events (type 1) read the native or the imported key, depending on whether the
        // event has a local source.
        if (event.getType() == 1) {
            if (event.isLocalSource()) {
                return getReminderMinutes(context, "birthdayDefaultReminderNative", index);
            }
            return getReminderMinutes(context, "birthdayDefaultReminderImported", index);
        }
        // All-day events that are not birthdays use the fixed array, not a profile value.
        if (event.isAllDay()) {
            return recurringDefaultReminders[index];
        }
        // All remaining events use the general events key, with a fallback of 15 minutes for the
        // first slot.
        return getReminderMinutes(context, "eventsDefaultReminder", index);
    }

    /**
     * Returns the minutes stored at the given slot of a reminder key. It returns -1 for an unknown
     * key, an index outside 0 to 2, or a stored value with fewer than three parts.
     */
    public static int getReminderMinutes(Context context, String pref, int index) {
        if (index < 0 || index > 2) {
            return -1;
        }
        int[] defaultReminders;
        if (Utility.stringEquals(pref, "birthdayDefaultReminderNative")) {
            defaultReminders = birthdayNativeDefaultReminders;
        } else if (Utility.stringEquals(pref, "birthdayDefaultReminderImported")) {
            defaultReminders = birthdayImportedDefaultReminders;
        } else if (Utility.stringEquals(pref, "eventsDefaultReminder")) {
            defaultReminders = eventsDefaultReminders;
        } else {
            return -1;
        }
        // An empty stored value means the key was never set, so the matching fallback array is
        // used.
        String dsVal = Tech149Profile.getString(context, pref);
        if (Utility.isEmpty(dsVal)) {
            return defaultReminders[index];
        }
        // "15:60:0" splits into three parts, and index 1 gives 60. "15:60" has only two parts, so
        // any index gives -1.
        String[] reminders = dsVal.split(":");
        if (reminders.length < 3) {
            return -1;
        }
        // Extra parts beyond the third are ignored.
        return Integer.valueOf(reminders[index]);
    }

    /**
     * Builds display text for a key's three reminder slots, passing reminder type -1 when the
     * first slot is -1 and 0 otherwise.
     */
    public static String getReminderSummary(Context context, String pref) {
        int min1 = getReminderMinutes(context, pref, 0);
        int reminder_type = min1 == -1 ? -1 : 0;
        int min2 = getReminderMinutes(context, pref, 1);
        int min3 = getReminderMinutes(context, pref, 2);
        return EventDateTimeText.formatReminders(context, reminder_type, min1, min2, min3, false);
    }

    /**
     * Returns the _id of every event matched by the birthday selection, or null when there are
     * none, so callers must handle null as well as an empty array.
     */
    private static long[] queryBirthdayNotificationIds(Context context, long userId) {
        int cnt = 0;
        String[] projection = new String[]{"_id"};
        String selection = birthdayNotificationSelection();

        String[] selectionArgs = birthdayNotificationArgs(userId);
        long[] resultIds = null;
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(EventsContract.defaultUri, projection, selection, selectionArgs, null);
            // A cursor with zero rows returns null instead of an empty array.
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            // The array is sized from getCount, so moving through all rows fills it exactly.
            resultIds = new long[cursor.getCount()];
            int idIndex = cursor.getColumnIndex("_id");
            while (cursor.moveToNext()) {
                long eventId = cursor.getLong(idIndex);
                resultIds[cnt++] = eventId;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultIds;
    }

    /**
     * The arguments follow the placeholder order of birthdayNotificationSelection: user id, type
     * 1, reminder_type -2, and the excluded source string.
     */
    private static String[] birthdayNotificationArgs(long userId) {
        return new String[]{String.valueOf(userId), String.valueOf(1), String.valueOf(-2), "149_birthdays"};
    }

    /**
     * Selects one user's type 1 events with reminder_type -2 whose source differs from
     * "149_birthdays". The same text is used both to collect ids and to rebuild notifications.
     */
    private static String birthdayNotificationSelection() {
        String query = "";
        query += "user_id=? AND ";
        query += "type=? AND ";
        query += "reminder_type=? AND ";
        // The last clause has no trailing " AND ", because the string ends the WHERE clause.
        query += "source<>?";
        return query;
    }

    /**
     * One-time migration that deletes all of the user's notification records and marks matching
     * birthday events with reminder_type -2. A flag stored in the profile prevents a second run.
     */
    public static void migrateV70(Context context, long userId) {
        int migrationCode = Tech149Profile.getInt(context, "migrationV70", 0);
        if (migrationCode == 1) {
            return;
        }
        // The flag is set before the work starts, so an interrupted run is not retried on the next
        // call.
        Tech149Profile.setInt(context, "migrationV70", 1, false);
        long p1 = System.currentTimeMillis();
        int cleanCnt = Tech149Data.deleteRecordsForUser(context, NotificationsContract.defaultUri, userId);
        String selection = "";
        selection += "events. user_id=? AND ";
        selection += "type=? AND ";
        selection += "source<>? AND ";
        selection += "reminder_type=? AND ";
        selection += "reminder_min=? AND ";
        selection += "reminder_min2=?";

        // Events are changed only when reminder_type is 0, reminder_min is 0 and reminder_min2 is
        // 1440. These match the native birthday defaults, and only those rows get the -2 value
        // that birthdayNotificationSelection looks for.
        String[] args = new String[]{String.valueOf(userId), String.valueOf(1), "149_birthdays", String.valueOf(0), "0", "1440"};
        ContentValues cv = new ContentValues();
        cv.put("reminder_type", -2);
        ContentResolver cr = context.getContentResolver();
        // The count of updated rows is used only in the log line.
        int migCnt = cr.update(EventsContract.defaultUri, cv, selection, args);
        long duration = System.currentTimeMillis() - p1;
        DebugLog.log(DebugLog.LogCategory.COUNTER, "EvUtilReminders", "migrateV70 cleanCnt=" + cleanCnt + " migCnt=" + migCnt + " duration=" + duration);
    }

    /**
     * One-time migration, guarded by the "migrationV80" profile flag. It deletes the user's
     * notification records, then deletes notifications still in status 0 whose alarm time is
     * already before now.
     */
    public static void migrateV80(Context context, long userId) {
        int cleanCnt;
        int migrationCode = Tech149Profile.getInt(context, "migrationV80", 0);
        if (migrationCode == 1) {
            return;
        }
        // As in migrateV70, the flag is stored first, so the migration runs at most once even if
        // it fails partway.
        Tech149Profile.setInt(context, "migrationV80", 1, false);
        long p1 = System.currentTimeMillis();
        cleanCnt = Tech149Data.deleteRecordsForUser(context, NotificationsContract.defaultUri, userId);
        String query = "";
        query += "user_id=? AND ";
        query += "status=? AND ";
        query += "alarm_timestamp<?";

        // The cutoff is read when the arguments are built, so a notification due later than that
        // moment is kept.
        String[] args = new String[]{String.valueOf(userId), String.valueOf(0), String.valueOf(System.currentTimeMillis())};
        Uri uri = NotificationsContract.defaultUri;
        int cleanCnt2 = context.getContentResolver().delete(uri, query, args);

        long duration = System.currentTimeMillis() - p1;
        DebugLog.log(DebugLog.LogCategory.COUNTER, "EvUtilReminders", "migrateV80 cleanCntD=" + cleanCnt + " cleanCntM=" + cleanCnt2 + " duration=" + duration);
    }

    /**
     * One-time migration that rebuilds the user's birthday notifications on the calling thread.
     * Unlike ReCreateBirthdaysTask, it does not reschedule the alarm.
     */
    public static void migrateV82(Context context, long userId) {
        int migrationCode = Tech149Profile.getInt(context, "migrationV82", 0);
        if (migrationCode == 1) {
            return;
        }
        Tech149Profile.setInt(context, "migrationV82", 1, false);
        // This runs synchronously and takes the class lock, so the caller waits for any bulk
        // rebuild already in progress.
        reCreateBirthdayNotifications(context, userId);
    }

    /**
     * Background task for one user that rebuilds all birthday notifications and then reschedules
     * the next alarm, in that order, so the alarm is chosen from the new rows.
     */
    private static class ReCreateBirthdaysTask extends AsyncTask<Context, Void, Void> {

        long userId;

        private ReCreateBirthdaysTask(long userId) {
            this.userId = userId;
        }

        /**
         * Expects the Context as the first executor argument, as passed by
         * setBirthdayReminderTime.
         */
        @Override
        protected Void doInBackground(Context... params) {
            Context context = params[0];
            reCreateBirthdayNotifications(context, userId);
            AlarmHandler.scheduleNextAlarm(context, userId);
            return null;
        }
    }

    /**
     * Deletes the user's notification records and pending birthday notifications, then saves fresh
     * birthday notifications for every birthday entry, one row at a time. It shares the class lock
     * with updateImportedBirthdaysNotifications.
     */
    private static synchronized void reCreateBirthdayNotifications(Context context, long userId) {

        long p1 = System.currentTimeMillis();
        // Both delete counts go to the log. The second delete keeps birthday notifications with
        // status 1 or 2.
        int cleanCnt = Tech149Data.deleteRecordsForUser(context, NotificationsContract.defaultUri, userId);
        int delNotifCnt = deleteBirthdayNotifications(context, userId);
        List<Tech149Instance.BirthdayEntry> allBirthdays = Tech149Instance.getAllBirthdays(context, userId);
        // A null list from getAllBirthdays is treated the same as an empty one.
        int allBirthdayCnt = allBirthdays == null ? 0 : allBirthdays.size();
        if (allBirthdayCnt == 0) {
            long duration = System.currentTimeMillis() - p1;
            if (cleanCnt != 0 || delNotifCnt != 0) {
                DebugLog.log(DebugLog.LogCategory.COUNTER, "EvUtilReminders", "reCreateBirthdayNotifications cleanCnt=" + cleanCnt + " bdayCnt=" + 0 + " delNotifCnt=" + delNotifCnt + "duration=" + duration);
            }
            return;
        }
        long cnt = 0;
        Tech149Notification notification = new Tech149Notification(userId);
        int[] reminders = new int[3];

        // Entries without an event, or whose event has reminder type -1, add nothing.
        for (Tech149Instance.BirthdayEntry bd : allBirthdays) {
            Tech149Event event = bd.mEvent;
            if (event == null) {
                continue;
            }
            if (event.getResolvedReminderType(context) == -1) {
                continue;
            }
            // Each event's own reminder minutes are packed the same way as in
            // updateImportedBirthdaysNotifications. For example, 0, 0, 60 becomes {0, 60, 0} with
            // remCnt 2.
            int remCnt = 1;
            reminders[0] = event.getReminderMin(context);
            reminders[1] = 0;
            reminders[2] = 0;
            if (event.getReminderMin2(context) > 0) {
                reminders[1] = event.getReminderMin2(context);
                ++remCnt;
            }
            if (event.getReminderMin3(context) > 0) {
                reminders[remCnt] = event.getReminderMin3(context);
                ++remCnt;
            }
            // The shared notification object is reset before each fill, so no field carries over
            // from the previous birthday.
            for (int i = 0; i < remCnt; i++) {
                notification.reset();
                if (!fillBirthdayNotification(context, notification, event, reminders[i])) {
                    continue;
                }
                notification.save(context, userId);
                ++cnt;
            }
        }
        long duration = System.currentTimeMillis() - p1;
        DebugLog.log(DebugLog.LogCategory.COUNTER, "EvUtilReminders", "reCreateBirthdayNotifications cleanCnt=" + cleanCnt + " bdayCnt=" + allBirthdayCnt + " delNotifCnt=" + delNotifCnt + " addNotifCnt=" + cnt + " duration=" + duration);
    }

    /**
     * Result of buildBirthdayNotification. The title holds the text line, eventTime the chosen
     * occurrence at the reminder hour, and alarmTime that time minus the lead minutes.
     */
    public static class NotificationInfo {
        String title;
        long eventTime;
        long alarmTime;
    }

    /**
     * Brings one birthday event's stored notifications into line with its current reminder
     * minutes, reusing existing rows by position. It hard-deletes rows beyond the number of
     * reminders now needed.
     */
    private static void createBirthdayNotifications(Context context, Tech149Event event) {
        if (event == null) {
            return;
        }
        long userId = event.getUserId();
        long eventId = event.getCacheId();
        // A new long array starts zeroed, so any unused slot stays 0.
        long[] reminders = new long[3];

        int remCnt = 1;
        reminders[0] = event.getReminderMin(context);
        if (event.getReminderMin2(context) > 0) {
            reminders[1] = event.getReminderMin2(context);
            ++remCnt;
        }
        if (event.getReminderMin3(context) > 0) {
            reminders[remCnt] = event.getReminderMin3(context);
            ++remCnt;
        }

        // Old rows are matched by position to the packed reminders. With three old rows and two
        // reminders, rows 0 and 1 are rewritten and row 2 is deleted.
        List<Tech149Notification> oldNotifications = Tech149Notification.getNotificationsByTypeAndItem(context, userId, 4, eventId);
        int oldNotCnt = oldNotifications.size();

        // If building fails for any reminder, the method returns at once, leaving the remaining
        // old rows and any surplus rows untouched.
        for (int i = 0; i < remCnt; i++) {
            NotificationInfo bni = buildBirthdayNotification(context, event, reminders[i]);
            if (bni == null) {
                return;
            }
            // reuse existing notifications before creating new ones
            Tech149Notification notification = oldNotCnt > i ? oldNotifications.get(i) : new Tech149Notification(userId);
            notification.setType(4);
            notification.setSubType(2);
            notification.setItemId(eventId);
            notification.setTitle(event.getTitle());
            notification.setText1(bni.title);
            writeNotification(context, userId, notification, bni.eventTime, bni.alarmTime);
        }

        // Only rows past the current reminder count are removed. Rows reused in the loop above
        // stay.
        for (int i = remCnt; i < oldNotCnt; i++) {
            Tech149Notification notification = oldNotifications.get(i);
            notification.hardDelete(context, userId);
        }
    }

    /**
     * Works out the title text, the next occurrence time and the alarm time for a birthday. It
     * returns null for a missing event, an empty title, minutes of -1, or reminder type -1.
     */
    private static NotificationInfo buildBirthdayNotification(Context context, Tech149Event event, long reminderMinutes) {
        if (event == null || Utility.isEmpty(event.getTitle())) {
            return null;
        }
        if (reminderMinutes == -1) {
            return null;
        }
        int reminderType = event.getResolvedReminderType(context);
        if (reminderType == -1) {
            return null;
        }
        // The calendar first holds the current time in the default zone, which gives the current
        // year, month and day.
        NotificationInfo bni = new NotificationInfo();
        Calendar calendar = Calendar.getInstance();
        long millis = calendar.getTimeInMillis();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);

        // The same calendar is then set to the birthday, so the event fields come from its local
        // date.
        long bdMillis = BirthdayUtil.getBirthdayLocalMillis(event);
        calendar.setTimeInMillis(bdMillis);
        Resources r = context.getResources();
        int event_year = calendar.get(Calendar.YEAR);
        int event_month = calendar.get(Calendar.MONTH);
        int event_date = calendar.get(Calendar.DATE);
        int subEventType = event.getSubType();
        String dateStr = EventDateTimeText.formatDate(bdMillis, false);
        // the birthday has already passed this year
        if (event_month < month) {
            year = year + 1;
        } else if (event_month == month && event_date < date) {
            year = year + 1;
        }
        String title;
        // Subtype 1 uses a fixed own-birthday string. Subtypes 2, 4, 8 and 16 put a type label
        // before the date. Any other subtype is treated as a birthday.
        if (subEventType == 1) {
            title = r.getString(R.string.notification_calBirthdayOwn);
        } else if (subEventType == 2) {
            String anniversary = r.getString(R.string.calBirthday_editTypeAnniversary);
            title = Utility.joinNonEmpty(anniversary, dateStr, " - ");
        } else if (subEventType == 4) {
            String wedding = r.getString(R.string.calBirthday_editTypeWedding);
            title = Utility.joinNonEmpty(wedding, dateStr, " - ");
        } else if (subEventType == 8 || subEventType == 16) {
            String other = r.getString(R.string.calBirthday_editTypeOther);
            title = Utility.joinNonEmpty(other, dateStr, " - ");
        } else {
            // 1789 marks a birthday without a known year
            if (event_year != 1789) {
                // The age is counted against the year chosen before the loop below. For someone
                // born 30 years before that year, the text shows 30.
                int age = year - event_year;
                title = String.format(r.getString(R.string.notification_calBirthdayYear), age, dateStr);
            } else {
                String birthday = r.getString(R.string.calBirthday_editTypeBirthday);
                title = Utility.joinNonEmpty(birthday, dateStr, " - ");
            }
        }
        int hour = getBirthdayReminderHour(context);
        int minutes = getBirthdayReminderMinute(context);
        long eventTime = 0;
        long alarmTime = 0;
        // At most two years are tried. If the reminder lead puts the alarm in the past, the next
        // year is used. For example, a birthday today with the reminder at 10:03 and zero lead,
        // checked at 11:00, moves to next year's 10:03.
        for (int i = 0; i < 2; i++) {
            calendar.set(year, event_month, event_date, hour, minutes, 0);
            eventTime = calendar.getTimeInMillis();
            // The lead is converted from minutes to milliseconds in long arithmetic. For example,
            // 1440 minutes gives an alarm 86,400,000 ms before eventTime.
            alarmTime = eventTime - reminderMinutes * 60000L;
            if (alarmTime > millis) {
                break;
            }
            ++year;
        }
        bni.title = title;
        bni.eventTime = eventTime;
        bni.alarmTime = alarmTime;
        return bni;
    }

    /**
     * Saves up to three future reminder notifications for one occurrence at eventTime. triggerType
     * chooses the cleanup: 1 deletes all old rows first, 2 keeps rows for this occurrence and
     * drops unhandled ones for other occurrences, and 0 deletes nothing.
     */
    private static void saveEventNotifications(Context context, Tech149Event event, long eventTime, int triggerType) {
        if (event == null) {
            return;
        }
        long userId = event.getUserId();
        long eventId = event.getCacheId();
        boolean allDayEvent = event.isAllDay();
        boolean isAnniversary = event.getType() == 3;
        String title = event.getTitle();
        // alarm times of all-day events are shifted by the local time zone offset
        long baseTime = eventTime;
        // The offset is subtracted. In a zone at UTC+2, the base moves back by 7,200,000 ms before
        // the reminder minutes are applied.
        if (allDayEvent) {
            baseTime -= TimeZone.getDefault().getOffset(eventTime);
        }
        // Alarms at or before this cutoff are dropped. For recurring updates (trigger 2) the
        // cutoff is 15 seconds later, so alarms due almost at once are not saved.
        long cutTime = System.currentTimeMillis();
        if (triggerType == 2) {
            cutTime += 15000;
        }

        long[] reminders = new long[3];
        int cnt = 0;
        // The first reminder is always checked, even at 0 minutes. The second and third are only
        // added when greater than zero. The saved times are packed into reminders[0..cnt).
        long alarmTime = baseTime - (event.getReminderMin(context) * 60000L);
        if (alarmTime > cutTime) {
            reminders[cnt] = alarmTime;
            ++cnt;
        }
        // The minutes getters are called again for the computation, so each value is read twice.
        if (event.getReminderMin2(context) > 0) {
            alarmTime = baseTime - (event.getReminderMin2(context) * 60000L);
            if (alarmTime > cutTime) {
                reminders[cnt] = alarmTime;
                ++cnt;
            }
        }
        if (event.getReminderMin3(context) > 0) {
            alarmTime = baseTime - (event.getReminderMin3(context) * 60000L);
            if (alarmTime > cutTime) {
                reminders[cnt] = alarmTime;
                ++cnt;
            }
        }
        // Events without a title get a fallback string from resources.
        if (Utility.isEmpty(title)) {
            title = context.getResources().getString(R.string.notification_calNoTitle);
        }
        String date;
        // Multi-day all-day events show a date range from eventTime to eventTime plus the event's
        // own length. Single all-day events and timed events show one date or a date and time.
        if (allDayEvent) {
            long duration = event.getDTEnd() - event.getDTStart();
            if (event.isMultiDay()) {
                date = EventDateTimeText.formatAllDayRange(eventTime, eventTime + duration);
            } else {
                date = EventDateTimeText.allDayOrDateText(context, eventTime, 0);
            }
        } else {
            date = EventDateTimeText.formatDateAndTime(eventTime, false);
        }
        String loc = event.getLocationText();
        String summary = Utility.joinNonEmpty(date, loc, ", ");
        // These are the alarm times already stored for this exact occurrence. They are filled only
        // for trigger 2 with an rrule and are used to skip duplicates.
        List<Long> oldEventRemindersCurrent = new ArrayList<Long>();
        boolean channelEvent = event.hasRRule();
        // Other occurrences' rows with status 1 or 2 are kept. Unhandled rows for other
        // occurrences are hard-deleted as leftovers.
        if (triggerType == 2 && channelEvent) {
            List<Tech149Notification> oldEventNotifications = Tech149Notification.getNotificationsByTypeAndItem(context, userId, 4, eventId);
            for (Tech149Notification oldNotification : oldEventNotifications) {
                if (oldNotification.getEventTimeStamp() != eventTime) {
                    int status = oldNotification.getStatus();
                    if (status == 1 || status == 2) {
                        continue;
                    }
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EvUtilReminders", "saveEventNotifications deletingLeftOver eventId=" + eventId + " eventStartTime=" + CalendarUtil.formatDate(eventTime) + " eTimeStamp=" + CalendarUtil.formatDate(oldNotification.getEventTimeStamp()));
                    oldNotification.hardDelete(context, userId);
                    continue;
                }
                oldEventRemindersCurrent.add(oldNotification.getAlarmTimeStamp());
            }
        } else {
            // A direct update (trigger 1) removes every old row and cancels its status-bar entry
            // before the new ones are added.
            if (triggerType == 1) {
                deleteChannelEventNotifications(context, userId, eventId);
            }
        }

        // An alarm time already stored for this occurrence is skipped, so repeated recurring
        // updates do not duplicate rows.
        for (int i = 0; i < cnt; i++) {
            long newTime = reminders[i];
            if (oldEventRemindersCurrent.contains(newTime)) {
                continue;
            }
            Tech149Notification notification = new Tech149Notification(userId);
            notification.setType(4);
            // Events of type 3 get subtype 3, and all other events get subtype 0.
            notification.setSubType(isAnniversary ? 3 : 0);
            notification.setItemId(eventId);
            notification.setTitle(title);
            notification.setText1(summary);
            notification.setStatus(0);
            notification.setEventTimeStamp(eventTime);
            notification.setAlarmTimeStamp(newTime);
            notification.save(context, userId);
        }
    }

    /**
     * Entry point for refreshing one event's notifications. scheduleRefresh chooses trigger type
     * 0, which skips past events and deletes nothing; otherwise trigger type 1 is used.
     */
    public static void updateEventNotifications(Context context, Tech149Event event, boolean scheduleRefresh) {
        if (event == null) {
            return;
        }
        if (event.isDeleted()) {
            return;
        }
        // The birthday, no-reminder and cancelled states are all worked out before any branching.
        boolean birthdayEvent = event.getType() == 1;
        boolean eventReminderNone = event.getResolvedReminderType(context) == -1;
        boolean statusCancelled = event.getStatus() == 2;

        // An event with reminders off or status 2 has its stored notifications removed, but only
        // on a direct update. A scheduled refresh leaves them as they are.
        if (eventReminderNone || statusCancelled) {
            if (scheduleRefresh) {
                return;
            }
            deleteChannelEventNotifications(context, event.getUserId(), event.getCacheId());
            return;
        }
        // Birthdays follow the yearly path and never reach the start-time logic below.
        if (birthdayEvent) {
            createBirthdayNotifications(context, event);
            return;
        }
        long timeNow = System.currentTimeMillis();
        long startTime = event.getDTStart();
        // On a refresh, an event whose last end time has already passed gets no new notifications.
        if (scheduleRefresh) {
            long endTime = event.getLastEndTime();
            if (timeNow > endTime) {
                return;
            }
        }
        // The event's own DTSTART is passed as the occurrence time. Later occurrences of recurring
        // events come through updateRecurringEventNotifications instead.
        int triggerType = scheduleRefresh ? 0 : 1;
        saveEventNotifications(context, event, startTime, triggerType);
    }

    /**
     * Stores the birthday reminder time and, when it changed and a session is active, starts a
     * background rebuild of that user's birthday notifications.
     */
    public static void setBirthdayReminderTime(Context context, int hour, int minute) {
        String oldVal = Tech149Profile.getString(context, "birthdayReminderTime");
        // Written without zero padding, so 9 and 5 become "9:5". The hour and minute readers split
        // on ':' and parse each part.
        String newVal = String.format(Locale.US, "%d:%d", hour, minute);
        if (Utility.stringEquals(oldVal, newVal)) {
            return;
        }
        Tech149Profile.setString(context, "birthdayReminderTime", newVal);
        // Without an active session, the new value is kept but no rebuild runs.
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }
        // The rebuild runs on the thread pool and reschedules the alarm when it finishes.
        new ReCreateBirthdaysTask(session.getUserId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }
}
