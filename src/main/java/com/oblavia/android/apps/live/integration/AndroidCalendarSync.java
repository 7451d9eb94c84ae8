/*
 * Keeps the app's cached calendars and events in step with the Android calendar provider, in both
 * directions. loadCalendars reads provider calendars into the inherited calendars list and removes
 * cached calendars the provider no longer lists. loadEvents then walks that list, so loadCalendars
 * has to run first. For each calendar it runs two provider queries through selectItems, which
 * hands each row to updateCacheItem to create or update a cached Tech149Event. The write paths
 * push cached changes back to the provider: countMatched inserts, syncLocal updates, countRemote
 * deletes and updateStatus sets the owner's attendee status. Those paths record a timestamp first
 * and share the inherited userId, counters, changed flag and scope bits, plus the optional
 * duplicate listener.
 */
package com.oblavia.android.apps.live.integration;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventDuration;
import com.oblavia.android.apps.live.calutil.ReminderUtils;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.PermissionHelper;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Attendee;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.provider.CalendarsContract;
import com.oblavia.android.apps.live.provider.EventsContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class AndroidCalendarSync extends BaseCalendarSync {

    /**
     * Log tag passed to every DebugLog call in this class.
     */
    private static final String LC = "AndroidCalendar";

    /**
     * Optional duplicate tracker for birthday-style entries; while it is null, updateCacheItem
     * skips every duplicate check and every addEntry or updateEntry call.
     */
    private CalendarRefreshJob.DuplicateManager listener = null;

    /**
     * Columns read by getReminderData: the provider event id that a reminder belongs to, its lead
     * time in minutes and its delivery method.
     */
    private static final String[] REMINDER_PROJECTION = new String[] {
            CalendarContract.Reminders.EVENT_ID,
            CalendarContract.Reminders.MINUTES,
            CalendarContract.Reminders.METHOD };

    /**
     * Attendee columns that updateAttendees and diffAttendees ask for through
     * CalendarContract.Attendees.query.
     */
    private static final String[] ATTENDEE_PROJECTION = new String[] {
            CalendarContract.Attendees.ATTENDEE_EMAIL,
            CalendarContract.Attendees.ATTENDEE_NAME,
            CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
            CalendarContract.Attendees.ATTENDEE_STATUS,
            CalendarContract.Attendees.ATTENDEE_TYPE };

    /**
     * Lead time of one alert-style reminder, keyed in getReminderData's map by provider event id.
     * An event gets one entry, so a later matching row replaces an earlier one.
     */
    private class ReminderInfo {
        int minutes = 0;
    }

    /**
     * Removes every attendee row of one provider event. A failing delete is only logged and afc
     * stays 0 in the log line. The caller passes in the resolver it already holds.
     */
    private void deleteAllAttendees(ContentResolver cr, String eventExternalId) {

        String selection =
                CalendarContract.Attendees.EVENT_ID + "=? ";

        String[] selectionArgs = new String[] { eventExternalId };

        int afc = 0;
        Uri attUri = CalendarContract.Attendees.CONTENT_URI;

        try {
            afc = cr.delete(attUri, selection, selectionArgs);
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "deleteAllAttendees: EXCEPTION: " + e);
        }

        DebugLog.log(DebugLog.LogCategory.DATA, LC,
                "deleteAllAttendees externalId=" + eventExternalId +
                        " afc=" + afc);
    }

    /**
     * Removes one attendee row, matched on both the email and the provider event id, so the same
     * address on other events is untouched.
     */
    private void deleteAttendee(Context ctx, String eventExternalId,
                                String attendeeEMail) {

        String selection = CalendarContract.Attendees.ATTENDEE_EMAIL +
                "=? AND " +
                CalendarContract.Attendees.EVENT_ID + "=? ";

        String[] selectionArgs = new String[] { attendeeEMail, eventExternalId };

        int afc = 0;
        Uri attUri = CalendarContract.Attendees.CONTENT_URI;
        ContentResolver cr = ctx.getContentResolver();

        try {
            afc = cr.delete(attUri, selection, selectionArgs);
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "deleteAttendee: EXCEPTION: " + e);
        }

        DebugLog.log(DebugLog.LogCategory.DATA, LC,
                "deleteAttendee externalId=" + eventExternalId +
                        " attendeeEMail=" + attendeeEMail +
                        " afc=" + afc);
    }

    /**
     * Drops every reminder row of the provider event. syncLocal calls this before addReminder, so
     * the event ends up with at most the one reminder that addReminder writes.
     */
    private void deleteReminder(ContentResolver cr, String externalId) {

        String selection = CalendarContract.Reminders.EVENT_ID + "=? ";
        String[] selectionArgs = new String[] { externalId };
        Uri rmndUri = CalendarContract.Reminders.CONTENT_URI;

        try {
            cr.delete(rmndUri, selection, selectionArgs);
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "deleteReminder: EXCEPTION: " + e);
        }
    }

    /**
     * Works over cached calendars of source "android_calendar" that are flagged deleted. One that
     * holds no cached events is hard-deleted. One that still holds events is undeleted and saved,
     * so its events keep a calendar. After that, deleted and not-dirty cached events of this
     * source are purged, whether or not any deleted calendar was found.
     */
    public static void cleanDeletedCalendars(Context ctx, long userId) {
        boolean mightHaveEmpties = false;

        String calSelect = "user_id" + "=? AND " +
                "source" + "=? AND " +
                "deleted" + "=? ";
        String[] calSelectArgs = new String[] {
                String.valueOf(userId), "android_calendar",
                "1" };

        Cursor cursor = null;

        try {
            cursor = ctx.getContentResolver().query(CalendarsContract.defaultUri,
                    Tech149Calendar.sProjection, calSelect, calSelectArgs,
                    null);

            while (cursor.moveToNext()) {
                // The flag only decides whether the retained calendars are listed in the log
                // below; nothing else reads it.
                mightHaveEmpties = true;

                Tech149Calendar calendar =
                        new Tech149Calendar(userId, cursor);

                long calId = calendar.getCacheId();
                // The count comes from the app's own event cache, not from the provider.
                int evCnt = Tech149Event.countInCalendar(ctx,
                        userId, calId);

                if (evCnt == 0) {
                    DebugLog.log(DebugLog.LogCategory.DATA, LC,
                            "fixCalendar50: Clean empty deleted calendar calId=" +
                                    calId);
                    calendar.hardDelete(ctx, userId);
                }
                else {
                    DebugLog.log(DebugLog.LogCategory.DATA, LC,
                            "fixCalendar50: Undelete deleted calendar " +
                                    "calId=" + calId + " evCnt=" + evCnt);
                    calendar.setDeleted(false);
                    calendar.save(ctx, userId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Pure diagnostics: logs each calendar of this source that is left, or an early return
        // when none is left. On that early return the purge of deleted events below does not run.
        if (mightHaveEmpties) {
            List<Tech149Calendar> eCals =
                    Tech149Calendar.getCalendarsBySource(ctx, userId,
                            "android_calendar");

            if (eCals == null || eCals.isEmpty()) {
                DebugLog.log(DebugLog.LogCategory.DATA, LC,
                        "fixCalendar50: No calendars retained.");
                return;
            }

            for(Tech149Calendar calendar : eCals) {
                    DebugLog.log(DebugLog.LogCategory.DATA, LC,
                            "fixCalendar50: retained calendars calId=" +
                                    calendar.getCacheId() + " externalId=" +
                                    calendar.getExternalId() + " name=" +
                                    calendar.getCalName());
            }
        }

        // Purges deleted cached events through deleteCleanDeletedEvents and logs the count only
        // when rows were actually removed.
        int afc = deleteCleanDeletedEvents(ctx, userId);
        if (afc > 0) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "fixCalendar50: cleaned deleted events afc=" + afc);
        }
    }

    @SuppressLint("UseSparseArrays")
    private Map<Long, ReminderInfo> getReminderData(Context ctx) {

        Map<Long, ReminderInfo> results = new HashMap<>();

        if (!PermissionHelper.hasPermission(ctx, 2)) {
            return results;
        }

        Uri uri = CalendarContract.Reminders.CONTENT_URI;
        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = null;

        try {
            cursor = cr.query(uri, REMINDER_PROJECTION, null, null, null);
            while (cursor.moveToNext()) {
                long eventId = cursor.getLong(cursor.getColumnIndex(
                        CalendarContract.Reminders.EVENT_ID));

                int method = cursor.getInt(cursor.getColumnIndex(
                        CalendarContract.Reminders.METHOD));

                int minutes = cursor.getInt(cursor.getColumnIndex(
                        CalendarContract.Reminders.MINUTES));

                // Only METHOD_DEFAULT and METHOD_ALERT rows count. For example, an event with an
                // email reminder at 30 minutes and an alert at 10 minutes maps to 10. If an event
                // has two alert rows, the one read last wins.
                if (method == CalendarContract.Reminders.METHOD_DEFAULT ||
                    method == CalendarContract.Reminders.METHOD_ALERT) {
                    ReminderInfo rInfo = new ReminderInfo();
                    rInfo.minutes = minutes;
                    results.put(eventId, rInfo);
                }
            }
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "setReminderData: EXCEPTION: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Reverse lookup from a color value to its provider color key. It returns the first key whose
     * value equals calColor, and null for a null or empty map or when nothing matches. When two
     * keys share a value, the HashMap's iteration order decides which one is returned.
     */
    private String findColorKey(Map<String, Integer> colorMap, int calColor) {

        if (colorMap != null && !colorMap.isEmpty()) {
            for (Map.Entry<String, Integer> colorEntry : colorMap.entrySet()) {

                // The Integer value is unboxed here, so the values are compared numerically, not
                // by reference.
                if (colorEntry.getValue() == calColor) {
                    return colorEntry.getKey();
                }
            }
        }

        return null;
    }

    /**
     * Returns the provider's event colors for the calendar's account, keyed by COLOR_KEY and
     * matched on both account name and account type. It returns null when the calendar is null or
     * permission code 2 is missing. A failed query leaves an empty or partial map, which is still
     * returned.
     */
    public static Map<String, Integer> getColorMap(Context ctx,
                                                   Tech149Calendar calendar) {
        Uri uri;
        Cursor cursor = null;
        String[] projection =
                new String[] {
                        CalendarContract.Colors.COLOR,
                        CalendarContract.Colors.COLOR_KEY,
                        CalendarContract.Colors.COLOR_TYPE };
        String selection;
        String[] selectionArgs;

        if (calendar == null) {
            return null;
        }

        if (!PermissionHelper.hasPermission(ctx, 2)) {
            return null;
        }

        selection = CalendarContract.Colors.ACCOUNT_NAME + "=? AND " +
                CalendarContract.Colors.ACCOUNT_TYPE + "=?";

        selectionArgs = new String[] {
                calendar.getAccountName(),
                calendar.getAccountType() };

        uri = CalendarContract.Colors.CONTENT_URI;
        Map<String, Integer> colorMap = new HashMap<>();

        ContentResolver cr = ctx.getContentResolver();

        try {
            cursor = cr.query(uri, projection, selection, selectionArgs, null);

            // A null cursor just leaves the map empty.
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    int color = cursor.getInt(cursor.getColumnIndex(
                            CalendarContract.Colors.COLOR));

                    int colorType = cursor.getInt(cursor.getColumnIndex(
                            CalendarContract.Colors.COLOR_TYPE));

                    String colorKey = cursor.getString(cursor.getColumnIndex(
                            CalendarContract.Colors.COLOR_KEY));

                    // Calendar-type colors and rows without a key are skipped, because only keyed
                    // event colors can later be written to an event's EVENT_COLOR_KEY.
                    if (colorType == CalendarContract.Colors.TYPE_EVENT &&
                            !Utility.isEmpty(colorKey)) {
                        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, LC,
                                "getColorMap: colorKey=" + colorKey +
                                        " color=" + color);
                        colorMap.put(colorKey, color);
                    }
                }
            }

        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "getColorMap: EXCEPTION: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, LC,
                "getColorMap: size=" + colorMap.size() +
                        " accName=" + calendar.getAccountName() +
                        " accType=" + calendar.getAccountType());
        return colorMap;
    }

    /**
     * Counts the provider events in one calendar that are not deleted and end at or after the
     * inherited cutoff time. It returns 0 without permission and -1 when the query throws.
     * loadCalendars uses the result only in its log lines for excluded calendars.
     */
    private int getEntryCount(Context ctx, long calId) {
        int iCnt = 0;
        Cursor cursor = null;

        if (!PermissionHelper.hasPermission(ctx, 2)) {
            return iCnt;
        }

        String[] evProjection = new String[] {
                CalendarContract.Events._ID };

        long minTime = getCutoffTime(ctx);

        String selection =
                CalendarContract.Events.CALENDAR_ID + "=? AND " +
                        CalendarContract.Events.DELETED + "<>? AND " +
                        CalendarContract.Events.DTEND + ">=?";

        String[] selectionArgs = new String[] {
                String.valueOf(calId),
                "1",
                String.valueOf(minTime) };

        Uri uri = CalendarContract.Events.CONTENT_URI;
        ContentResolver cr = ctx.getContentResolver();

        try {
            cursor = cr.query(uri, evProjection, selection, selectionArgs,
                    null);

            // The count comes from the cursor size, so the _ID column is the only one fetched.
            if (cursor != null) {
                iCnt = cursor.getCount();
            }

        } catch (Exception e) {
            iCnt = -1;
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "getEntryCount: EXCEPTION: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return iCnt;
    }

    /**
     * Runs one provider event query with the caller's selection and passes each row to
     * updateCacheItem against the shared cache and reminder maps. A row that throws ends the whole
     * loop; the exception is logged and later rows of this query are not processed.
     */
    private void selectItems(Context ctx,
                             Tech149Calendar calendar,
                             String selection,
                             String[] selectionArgs,
                             Map<String, Tech149Event> cache,
                             Map<Long, ReminderInfo> reminderData) {

        String[] evProjection = new String[] {
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.STATUS,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_TIMEZONE,
                CalendarContract.Events.EVENT_END_TIMEZONE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.DURATION,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.HAS_ALARM,
                CalendarContract.Events.ORGANIZER,
                CalendarContract.Events.HAS_ATTENDEE_DATA,
                CalendarContract.Events.RRULE,
                CalendarContract.Events.ORIGINAL_ID,
                CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
                CalendarContract.Events.EVENT_COLOR };

        // Fetched once per query rather than once per row.
        Map<String, Integer> colorMap = getColorMap(ctx, calendar);

        Uri uri = CalendarContract.Events.CONTENT_URI;
        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = null;

        try {
            cursor = cr.query(uri, evProjection, selection, selectionArgs,
                    null);

            int eCnt = cursor.getCount();
            int itemCount = 0;
            // Progress goes out once before the loop, after every 25th row and once at the end.
            // For 60 rows the updates report 0, 25, 50 and 60 of 60.
            broadcastProgress(1, eCnt, itemCount);

            while (cursor.moveToNext()) {
                updateCacheItem(ctx, calendar, cursor, cache,
                        reminderData, colorMap);
                itemCount++;

                if ((itemCount % 25) == 0) {
                    broadcastProgress(1, eCnt, itemCount);
                }
            }

            broadcastProgress(1, eCnt, itemCount);

        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "selectItems: EXCEPTION: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Stores the current time in milliseconds under "calUpdateAndroidEvents". Every provider write
     * path in this class calls it just before it writes, even when the write then fails.
     */
    private void updateSyncTimestamp(Context ctx) {
        Tech149Profile.setSystemString(ctx, "calUpdateAndroidEvents",
                Long.valueOf(System.currentTimeMillis()).toString(), false);
    }

    /**
     * Brings the provider's attendee rows for an event in line with aList, matching by email. For
     * example, if the provider holds a and b and aList holds b and c, then c is inserted, b is
     * left as it is and a is deleted. A failing read of the existing rows aborts before anything
     * is changed.
     */
    private void updateAttendees(Context ctx, String eventExternalId,
                                 String calOwner, List<Tech149Attendee> aList) {

        List<String> existingAttendeeEMails = new ArrayList<>();
        ContentResolver cr = ctx.getContentResolver();

        Cursor cursor = null;
        try {
            cursor = CalendarContract.Attendees.query(cr,
                    Long.valueOf(eventExternalId), ATTENDEE_PROJECTION);

            while (cursor.moveToNext()) {
                String attendeeEMail = cursor.getString(cursor.getColumnIndex(
                        CalendarContract.Attendees.ATTENDEE_EMAIL));

                int relationship = cursor.getInt(cursor.getColumnIndex(
                        CalendarContract.Attendees.ATTENDEE_RELATIONSHIP));

                // The calendar owner's own organizer row is left out of the existing list, so the
                // per-email pass below neither deletes it nor treats it as a match.
                if (Utility.stringEquals(calOwner, attendeeEMail) &&
                        relationship == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER) {
                    DebugLog.log(DebugLog.LogCategory.DATA, LC,
                            "updateAttendees skipping=true organizer-self=" +
                                    attendeeEMail);
                    continue;
                }

                existingAttendeeEMails.add(attendeeEMail);
            }
        }
        catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "updateAttendees (query existing): EXCEPTION: " + e);
            return;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        boolean bHaveNewAttendees = (aList != null && !aList.isEmpty());
        boolean bHaveExisting = (existingAttendeeEMails.size() > 0);

        // Neither side has attendees, so there is nothing to do.
        if (!bHaveExisting && !bHaveNewAttendees) {
            return;
        }

        DebugLog.log(DebugLog.LogCategory.DATA, LC,
                "updateAttendees (query existing): " +
                        "oldAttCount=" + existingAttendeeEMails.size() +
                        " haveAttCount=" + ((aList != null) ? aList.size() : 0));

        // With an empty or null aList every row is removed by event id, including the
        // owner-organizer row skipped above.
        if (bHaveExisting && !bHaveNewAttendees) {
            deleteAllAttendees(cr, eventExternalId);
            return;
        }

        // aList is non-null here: both cases where it is null or empty have already returned.
        for (Tech149Attendee att : aList) {
            String attendeeEMail = att.getEmail();

            if (!existingAttendeeEMails.contains(attendeeEMail)) {
                addAttendee(ctx, eventExternalId, att);
            } else {
                // Removing matched emails leaves existingAttendeeEMails holding only the addresses
                // that aList no longer contains.
                existingAttendeeEMails.remove(attendeeEMail);
            }
        }

        for (String toDelete : existingAttendeeEMails) {
            deleteAttendee(ctx, eventExternalId, toDelete);
        }
    }

    /**
     * Turns one provider event row into a cached Tech149Event, creating it or updating the one
     * found in cacheMap by provider _ID. Along the way it rebuilds the end time of recurring
     * events and normalizes all-day times. It also recognizes birthday and anniversary style
     * entries, saves the item, syncs attendees and notifications, and updates the added, updated
     * and changed counters and the scope bits.
     */
    private void updateCacheItem(Context ctx, Tech149Calendar calendar,
                                 Cursor cursor,
                                 Map<String, Tech149Event> cacheMap,
                                 Map<Long, ReminderInfo> reminderData,
                                 Map<String, Integer> colorMap) {

        String externalId = cursor.getString(cursor.getColumnIndex(
                CalendarContract.Events._ID));

        long dtStart = cursor.getLong(cursor.getColumnIndex(
                CalendarContract.Events.DTSTART));

        long dtEnd = cursor.getLong(cursor.getColumnIndex(
                CalendarContract.Events.DTEND));

        int iAllDay = cursor.getInt(cursor.getColumnIndex(
                CalendarContract.Events.ALL_DAY));
        boolean bAllDay = (iAllDay != 0);

        String eventTimeZone = cursor.getString(cursor.getColumnIndex(
                CalendarContract.Events.EVENT_TIMEZONE));

        String title = cursor.getString(cursor.getColumnIndex(
                CalendarContract.Events.TITLE));

        int status = cursor.getInt(cursor.getColumnIndex(
                CalendarContract.Events.STATUS));

        String organizer = cursor.getString(cursor.getColumnIndex(
                CalendarContract.Events.ORGANIZER));

        String rrule = cursor.getString(cursor.getColumnIndex(
                CalendarContract.Events.RRULE));

        String eventOriginalId = cursor.getString(cursor.getColumnIndex(
                CalendarContract.Events.ORIGINAL_ID));

        long originalInstanceTime = cursor.getLong(cursor.getColumnIndex(
                CalendarContract.Events.ORIGINAL_INSTANCE_TIME));

        // A non-empty RRULE marks a recurring master. A non-empty ORIGINAL_ID marks an exception
        // instance of some master.
        boolean bRecurrence = !Utility.isEmpty(rrule);
        boolean bException = !Utility.isEmpty(eventOriginalId);
        Tech149Event originalEvent = null;

        // An exception is only handled when its master is already cached under the master's
        // provider id. Otherwise the row is dropped; the master could not be linked.
        if (bException) {
            originalEvent = cacheMap.get(eventOriginalId);
            if (originalEvent == null) {
                return;
            }
        }

        // Recurring rows get their end from DTSTART plus the DURATION string, not from the row's
        // DTEND. A recurring row with no duration is skipped entirely.
        if (bRecurrence) {
            String eventDuration = cursor.getString(cursor.getColumnIndex(
                    CalendarContract.Events.DURATION));

            if (!Utility.isEmpty(eventDuration)) {
                // A zero duration is only logged; it still yields dtEnd equal to dtStart.
                if (Utility.stringEquals(eventDuration, "P0D")) {
                    DebugLog.log(DebugLog.LogCategory.DATA, LC,
                            "Duration string P0D for recurring event: " + title +
                                    " allDay=" + bAllDay);
                }

                dtEnd = dtStart + EventDuration.parseDuration(eventDuration);
            } else {
                DebugLog.log(DebugLog.LogCategory.DATA, LC,
                        "No duration string for recurring event: " + title);
                return;
            }
        }

        // The offset is the event zone's offset at dtStart. For example, all-day events stored at
        // 22:00 UTC with a +2h zone become 00:00 UTC after adding 7200000 ms. A null zone or a
        // failing lookup leaves the offset at 0. An unknown zone id makes TimeZone fall back to
        // GMT, which also gives 0.
        if (bAllDay && !Utility.stringEquals(eventTimeZone, "UTC")) {
            // All-day events stored off UTC midnight are shifted by their zone offset

            Calendar bufferCal = Calendar.getInstance();
            bufferCal.setTimeZone(CalendarUtil.UTC_ZONE);
            bufferCal.setTimeInMillis(dtStart);

            // Only the hour is tested, so a start already at UTC hour zero is left unchanged.
            if (bufferCal.get(Calendar.HOUR_OF_DAY) != 0) {
                long tzOffset = 0;

                if (eventTimeZone != null) {
                        try {
                            TimeZone tz = TimeZone.getTimeZone(eventTimeZone);
                            tzOffset = tz.getOffset(dtStart);
                        } catch (Exception e) {
                            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                                    "getTimeZone: tz=" + eventTimeZone + " " +
                                            "EXCEPTION: " + e);
                        }
                }

                DebugLog.log(DebugLog.LogCategory.DATA, LC,
                        "Managing non-UTC allday event time " +
                                "externalId=" + externalId + " " +
                                "cal=" + calendar.getAccountName() + " " +
                                "tz=" + eventTimeZone + " " +
                                "tzOffset=" + tzOffset + " " +
                                "dtStart=" + dtStart + " " +
                                "newUTCStartDate=" +
                                CalendarUtil.formatUtcDate(dtStart + tzOffset) + " " +
                                "newUTCEndDate=" +
                                CalendarUtil.formatUtcDate(dtEnd + tzOffset));

                dtStart += tzOffset;
                dtEnd += tzOffset;
            }
            // The zone is rewritten to UTC for every all-day row that reaches this block, shifted
            // or not.
            eventTimeZone = "UTC";
        }

        Tech149Event item = cacheMap.get(externalId);
        boolean isNew = false;
        boolean isContact = calendar.isGoogleContactsCalendar();
        // The defaults describe an ordinary event. Birthday or anniversary detection and contacts
        // calendars switch iEventType to 1, and chType becomes 2 for anniversaries and stays 0
        // otherwise.
        int iEventType = 2;
        int chType = 0;

        // Detection by title only runs for yearly, all-day, recurring events outside a contacts
        // calendar. The title must contain one of the listed markers.
        if (title != null && !isContact && bRecurrence &&
                rrule.contains("FREQ=YEARLY") && bAllDay) {

            boolean isAnniversary = title.contains(". Anniversary") ||
                    title.contains(". Jahrestag");

            boolean isBirthday = (title.contains(" Birthday") ||
                    title.contains(". Verjaardag") ||
                    title.contains(". F\u00f6delsedag") ||
                    title.contains(". Geburtstag") ||
                    title.contains(". Cumplea\u00f1os") ||
                    title.contains("Birthday : ") ||
                    title.contains("Birthday: ") ||
                    title.contains("Urodziny: "));

            String origTitle = title;

            if (isBirthday || isAnniversary) {
                // Strips every marker. For example, "X's Birthday" first loses nothing to ".
                // Birthday" and then becomes "X" through "'s Birthday". "Birthday: X" becomes "X"
                // too. The order matters: "'s Birthday" has to go before " Birthday", or a
                // trailing "'s" would remain.
                title = title.replace(". Birthday", "");
                title = title.replace("'s Birthday", "");
                title = title.replace(" Birthday", "");
                title = title.replace(". Verjaardag", "");
                title = title.replace(". F\u00f6delsedag", "");
                title = title.replace(". Geburtstag", "");
                title = title.replace(". Cumplea\u00f1os", "");
                title = title.replace("Birthday : ", "");
                title = title.replace("Birthday: ", "");
                title = title.replace("Urodziny: ", "");
                title = title.replace(". Anniversary", "");
                title = title.replace(". Jahrestag", "");
            }

            // For an event that is not cached yet, the stripped title and start are checked
            // against the listener with kind 4. A reported duplicate drops the row before anything
            // is saved or counted.
            if (item == null && (listener != null) &&
                    listener.isDuplicate(dtStart, title, 4)) {
                return;
            }

            if (isBirthday || isAnniversary) {
                // Only new items, or items already of type 1, become type 1. An existing item of
                // another type keeps type 2 and gets its original title back, so a cached ordinary
                // event is never re-typed.
                if (item == null ||
                        item.getType() == 1) {
                    iEventType = 1;

                    if (isAnniversary) {
                        chType = 2;
                    } else {
                        chType = 0;
                    }
                } else {
                    DebugLog.log(DebugLog.LogCategory.DATA, LC,
                            "typeConflict: title=" + origTitle);
                    title = origTitle;
                }
            }
        }

        // Every row from a contacts calendar becomes a type-1 entry, after a duplicate check with
        // kind 2 for events that are not cached yet.
        if (isContact) {

            if (item == null && listener != null &&
                    listener.isDuplicate(dtStart, title, 2)) {
                return;
            }
            iEventType = 1;

            Calendar bufferCal = Calendar.getInstance();
            bufferCal.setTimeZone(CalendarUtil.UTC_ZONE);
            bufferCal.setTimeInMillis(dtStart);
            int day = bufferCal.get(Calendar.DAY_OF_MONTH);
            int month = bufferCal.get(Calendar.MONTH);

            // The UTC day and month are kept and placed on that day in year 1789, spanning one
            // full day in UTC. For example, a start on 15 March becomes 1789-03-15 00:00 to
            // 1789-03-16 00:00 UTC. Because the Calendar is lenient by default, 29 February
            // becomes 1 March, as 1789 is not a leap year.
            bufferCal.clear();
            bufferCal.set(1789, month, day);
            dtStart = bufferCal.getTimeInMillis();
            bufferCal.add(Calendar.DAY_OF_MONTH, 1);
            dtEnd = bufferCal.getTimeInMillis();
        }

        if (item == null) {
            isNew = true;

            // A new item takes the inherited userId, the chosen type and the possibly adjusted
            // start, and is tied to the provider row through its external id.
            item = new Tech149Event(userId, iEventType, dtStart);
            item.setSource("android_calendar");
            item.setExternalId(externalId);
            item.setCalId(calendar.getCacheId());

            added++;
        }
        else {
            // A locally deleted item is not updated from the provider, but its id is still cleared
            // through removePendingId first.
            if (item.isDeleted()) {
                removePendingId(externalId);

                DebugLog.log(DebugLog.LogCategory.EXTDEBUG, LC,
                        "not processing deleted event: " +
                                "id=" + item.getCacheId());
                return;
            }

            item.setDTStart(dtStart);
            removePendingId(externalId);
        }

        // A recurring master has its exception links cleared to -1. An exception stores the
        // master's cache id and the instance time it replaces.
        if (bRecurrence) {
            item.setRRule(rrule);
            item.setExOriginalId(-1L);
            item.setExOriginalDtStart(-1L);
        }
        else if (bException) {
            boolean exDeleted =
                    (status == CalendarContract.Events.STATUS_CANCELED);

            item.setRRule(null);
            item.setExOriginalId(originalEvent.getCacheId());
            item.setExOriginalDtStart(originalInstanceTime);
            item.setExDeleted(exDeleted);

            // A cancelled exception is placed at the instance it cancels and keeps the master's
            // length. For example, with a master from 10:00 to 11:00 and an instance time T, the
            // range becomes T to T+3600000.
            if (exDeleted) {
                long origDuration = originalEvent.getDTEnd() - originalEvent.getDTStart();

                item.setDTStart(originalInstanceTime);
                item.setDTEnd(originalInstanceTime + origDuration);
            }
        }

        // Skipped when the item reports a deleted exception, so the end time derived from the
        // master above is not overwritten by the row's end.
        if (!item.isExceptionDeleted()) {
            item.setDTEnd(dtEnd);
        }

        item.setTitle(title);
        item.setAllDay(bAllDay);
        item.setEventTimeZone(eventTimeZone);

        String locationInfo = cursor.getString(cursor.getColumnIndex(
                CalendarContract.Events.EVENT_LOCATION));
        item.setLocationText(locationInfo);


        String description = cursor.getString(cursor.getColumnIndex(
                CalendarContract.Events.DESCRIPTION));
        item.setDescription(description);

        int eventColor = cursor.getInt(cursor.getColumnIndex(
                CalendarContract.Events.EVENT_COLOR));
        // A color of 0 is taken as no event color. A color equal to the calendar's color is not
        // stored, so the event keeps following its calendar.
        if (eventColor != 0) {
            // don't set the color if it is the same as the calendar's color
            if (eventColor != calendar.getCalColor()) {
                item.setColor(eventColor);
            } else {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, LC,
                        "updateCacheItem: color=calColor");
            }
        }

        // Ordinary events take the provider's alert lead time with reminder type 0 only when
        // getReminderData found one; otherwise the item's reminder fields stay as they were.
        // Type-1 entries get reminder type -2, lose their organizer and store chType as their
        // subtype.
        if (iEventType != 1) {

            ReminderInfo reminderInfo = reminderData.get(Long.valueOf(externalId));

            if (reminderInfo != null) {
                item.setReminderType(0);
                item.setReminderMin(reminderInfo.minutes);
            }
            item.setOrganizer(organizer);
        }
        else {
            item.setReminderType(-2);
            item.setOrganizer(null);
            item.setSubType(chType);
        }

        // Both flags are forced true for new items. For existing items they come from the item's
        // change tracking, read here before save runs.
        boolean dataChanged = true;
        if (!isNew) {
            dataChanged = item.isModified();
        }

        boolean timeChanged = true;
        if (!isNew) {
            timeChanged = item.hasTimeChanges();
        }

        if (dataChanged) {
            changed = true;
        }

        // updated counts only existing items that changed; new ones were already counted in added.
        if (!isNew && item.isModified()) {
            updated++;
        }

        item.save(ctx, userId, true, 0);
        // The null attendee list is passed straight to the inherited syncAttendees.
        syncAttendees(ctx, userId, item, null);

        if (timeChanged) {
            // The second argument is true only for existing items.
            ReminderUtils.updateEventNotifications(ctx, item,
                    !isNew);
        }


        // Changed type-1 entries set scope bit 2 and are reported to the listener: new ones
        // through addEntry, with kind 2 for contacts calendars and 4 otherwise, and existing ones
        // through updateEntry.
        if (dataChanged &&
                (iEventType == 1)) {
            scope = scope | 2;
            if (isNew && (listener != null)) {
                int listenerType = 4;
                if (isContact) {
                    listenerType = 2;
                }
                listener.addEntry(item.getCacheId(), dtStart, title, listenerType);
            } else if (listener != null) {
                listener.updateEntry(item.getCacheId(), dtStart, title);
            }
        }

        // New items go into cacheMap only once save has given them a cache id other than -1. Later
        // exception rows can then find their master. An event returned by both queries in
        // loadEvents is updated on the second pass instead of being created twice.
        if (isNew && item.getCacheId() != -1) {
            cacheMap.put(externalId, item);
        }
    }

    /**
     * Inserts one attendee row for the provider event; empty email or name values are left out of
     * the row. On success the new row's id, taken from the last path segment of the returned URI,
     * becomes the attendee's external id and the attendee is saved to the cache. A failure is only
     * logged.
     */
    private void addAttendee(Context ctx, String eventExternalId,
                             Tech149Attendee att) {

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Attendees.EVENT_ID,
                Long.valueOf(eventExternalId));

        Utility.putValueIfNotEmpty(values,
                CalendarContract.Attendees.ATTENDEE_EMAIL, att.getEmail());

        Utility.putValueIfNotEmpty(values,
                CalendarContract.Attendees.ATTENDEE_NAME, att.getFullName());

        values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
                Integer.valueOf(att.getRelationship()));
        
        values.put(CalendarContract.Attendees.ATTENDEE_STATUS,
                Integer.valueOf(att.getStatus()));

        values.put(CalendarContract.Attendees.ATTENDEE_TYPE,
                Integer.valueOf(att.getType()));

        Uri attUri = CalendarContract.Attendees.CONTENT_URI;
        Uri addUri = null;
        ContentResolver cr = ctx.getContentResolver();

        try {
            addUri = cr.insert(attUri, values);
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "addAttendee: EXCEPTION: " + e);
        }

        if (addUri != null) {
            String attendeeExternalId = addUri.getLastPathSegment();
            att.setExternalId(attendeeExternalId);
            att.save(ctx, userId);

            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "addAttendee" +
                            " email=" + att.getEmail() +
                            " externalId=" + eventExternalId +
                            " attendeeId=" + attendeeExternalId);
        } else {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "Could not add Attendee" +
                            " email=" + att.getEmail() +
                            " externalEventId=" + eventExternalId);
        }
    }

    // makes changes to values content
    private boolean addColorKeyValue(Context ctx,
                                     ContentValues values,
                                     Tech149Calendar calendar,
                                     Tech149Event item) {

        // Puts EVENT_COLOR_KEY into values when the item's color matches a keyed event color of
        // the calendar's account. It returns true only in that case, and callers use that result
        // to retry their write without the key. A color of -1 or 0 counts as none.
        if (values == null || item == null) {
            return false;
        }

        int calColor = item.getColor();
        if (calColor == -1 || calColor == 0) {
            return false;
        }

        // The color map is read again from the provider on every call.
        Map<String, Integer> colorMap = getColorMap(ctx, calendar);

        String colorKey = findColorKey(colorMap, calColor);

        if (!Utility.isEmpty(colorKey)) {
            values.put(CalendarContract.Events.EVENT_COLOR_KEY, colorKey);

            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "addColorKeyValue" +
                            " key=" + colorKey +
                            " color=" + calColor);
            return true;
        } else {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "addColorKeyValue key=null color=" + calColor);
        }
        return false;
    }

    /**
     * A type or minute value of -1 means no reminder. Any other type is written as METHOD_ALERT
     * with the given minutes.
     */
    private void addReminder(ContentResolver cr, String externalId, int rType,
                             int rMin) {

        if (rType == -1 || rMin == -1) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, Long.valueOf(externalId));
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        values.put(CalendarContract.Reminders.MINUTES, Integer.valueOf(rMin));

        Uri uri = CalendarContract.Reminders.CONTENT_URI;

        try {
            cr.insert(uri, values);
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "addReminder: EXCEPTION: " + e);
        }
    }

    /**
     * Reports whether a provider calendar, found by its _ID, accepts attendees. The
     * ALLOWED_ATTENDEE_TYPES text is searched for the number of the optional, required or resource
     * type. For example, "0,1,2" gives true, while "0" alone, or an empty or missing value, gives
     * false. A failing query also returns false.
     */
    public static boolean canEditAttendees(Context ctx, String calExternalId) {

        if (Utility.isEmpty(calExternalId)) {
            return false;
        }

        String[] projection = new String[] { CalendarContract.Calendars.ALLOWED_ATTENDEE_TYPES };
        String selection = CalendarContract.Calendars._ID + "=? ";
        String[] selectionArgs = new String[] { calExternalId };
        Cursor atC = null;

        ContentResolver cr = ctx.getContentResolver();
        Uri calUri = CalendarContract.Calendars.CONTENT_URI;

        String allAtt = null;
        try {
            atC = cr.query(calUri, projection, selection, selectionArgs, null);

            if (atC != null && atC.moveToFirst()) {
                allAtt = atC.getString(atC.getColumnIndex(
                        CalendarContract.Calendars.ALLOWED_ATTENDEE_TYPES));
            }
        } catch (Exception e)
        {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "canEditAttendees: EXCEPTION: " + e);
            return false;
        } finally {
            if (atC != null) {
                atC.close();
            }
        }

        if (Utility.isEmpty(allAtt)) {
            return false;
        }

        DebugLog.log(DebugLog.LogCategory.DATA, LC,
                "canEditAttendees: allowedAttendeeTypes=" + allAtt);

        return allAtt.contains(
                String.valueOf(CalendarContract.Attendees.TYPE_OPTIONAL)) ||
                allAtt.contains(
                        String.valueOf(CalendarContract.Attendees.TYPE_REQUIRED)) ||
                allAtt.contains(
                        String.valueOf(CalendarContract.Attendees.TYPE_RESOURCE));
    }

    /**
     * Deletes this user's rows of source "android_calendar" from the app's own events table when
     * they are flagged deleted and dirty is not 1. It returns the number of rows removed.
     */
    private static int deleteCleanDeletedEvents(Context ctx, long userId) {

        Uri uri = EventsContract.defaultUri;

        String where = "user_id" + "=? AND " +
                "source" + "=? AND " +
                "deleted" + "=? AND " +
                "dirty" + "<>?";
        String[] values = new String[] {
                String.valueOf(userId),
                "android_calendar",
                "1",
                "1"
        };
        return ctx.getContentResolver().delete(uri, where, values);
    }

    /**
     * The listener must be set before loadEvents to take part in duplicate checks.
     */
    public void setListener(CalendarRefreshJob.DuplicateManager listener) {
        this.listener = listener;
    }

    /**
     * Inserts the item into the provider with no attendees, through countMatched.
     */
    @Override
    public int countLocal(Context ctx, Tech149Event item) {
        return countMatched(ctx, item, null);
    }

    /**
     * Inserts a cached event into the provider calendar its cached calendar points to. It then
     * adds a reminder and the given attendees, and returns 1 on success and 0 otherwise. On
     * success the item's external id is set in memory to the new provider row id, but the item is
     * not saved here.
     */
    @Override
    public int countMatched(Context ctx, Tech149Event item,
                            List<Tech149Attendee> aList) {

        if (item == null) {
            return 0;
        }

        if (!PermissionHelper.hasPermission(ctx, 2)) {
            return 0;
        }

        Tech149Calendar calendar = Tech149Calendar.findCachedCalendarById(ctx,
                userId, item.getCalId());

        if (calendar == null) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "Cannot find calendar: " + item.getCalId() +
                            " for eventId: " + item.getCacheId());
            return 0;
        }
        // loadCalendars stores the provider calendar _ID as the cached calendar's external id, so
        // it is parsed back here to fill CALENDAR_ID.
        int calType = Utility.parseIntOrDefault(calendar.getExternalId(), -1);

        if (calType == -1) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "Invalid Android Calendar Id: " + calendar.getExternalId());
            return 0;
        }

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, Integer.valueOf(calType));
        values.put(CalendarContract.Events.DTSTART, Long.valueOf(item.getDTStart()));
        values.put(CalendarContract.Events.EVENT_TIMEZONE, item.getEventTimeZone());

        values.put(CalendarContract.Events.ALL_DAY,
                Integer.valueOf(item.isAllDay() ? 1 : 0));

        Utility.putValueIfNotEmpty(values,
                CalendarContract.Events.TITLE, item.getTitle());
        Utility.putValueIfNotEmpty(values,
                CalendarContract.Events.DESCRIPTION, item.getDescription());
        Utility.putValueIfNotEmpty(values,
                CalendarContract.Events.EVENT_LOCATION, item.getLocationText());

        // A recurring event is written with RRULE and an ISO DURATION and no DTEND. A single event
        // gets DTEND instead.
        if (!Utility.isEmpty(item.getRRule())) {

            values.put(CalendarContract.Events.RRULE, item.getRRule());
            values.put(CalendarContract.Events.DURATION, EventDuration.toIsoDuration(item));
        }
        else {
            values.put(CalendarContract.Events.DTEND, Long.valueOf(item.getDTEnd()));

            long originalId = item.getExOriginalId();
            // An exception is linked to its master through the master's provider id. If the master
            // is no longer cached, the row is inserted as a plain event.
            if (originalId != -1L) {
                Tech149Event original = Tech149Event.getByCacheId(ctx, userId, originalId);

                if (original != null) {
                    values.put(CalendarContract.Events.ORIGINAL_ID, Long.valueOf(original.getExternalId()));
                    values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, Long.valueOf(item.getExOriginalDtStart()));

                    values.put(CalendarContract.Events.ORIGINAL_ALL_DAY,
                            Integer.valueOf(item.isAllDay() ? 1 : 0));

                    if (!item.isExceptionDeleted()) {
                        // A live exception is written with status 0 and a cancelled one with
                        // STATUS_CANCELED.
                        values.put(CalendarContract.Events.STATUS, Integer.valueOf(0));
                    }
                    else {
                        values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
                    }
                }
            }
        }

        boolean colorKeyAdded = addColorKeyValue(ctx, values,
                calendar, item);

        Uri insertUri = null;
        Uri uri = CalendarContract.Events.CONTENT_URI;
        ContentResolver cr = ctx.getContentResolver();

        try {
            // The timestamp is stored before the insert, so it is recorded even when the insert
            // fails.
            updateSyncTimestamp(ctx);
            insertUri = cr.insert(uri, values);
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "addEvent: EXCEPTION: " + e);

            // When the first insert fails and a color key was added, the insert is retried once
            // without the key, so an unaccepted key does not block the event.
            if (colorKeyAdded) {
                try {
                    values.remove(CalendarContract.Events.EVENT_COLOR_KEY);
                    insertUri = cr.insert(uri, values);

                    DebugLog.log(DebugLog.LogCategory.DATA, LC,
                            "addEvent: recovered after unsetting colorKey");
                } catch (Exception e2) {
                    DebugLog.log(DebugLog.LogCategory.DATA, LC,
                            "addEvent: EXCEPTION: " + e2);
                }
            }
        }

        if (insertUri == null) {
            return 0;
        }

        String eventExternalId = insertUri.getLastPathSegment();
        item.setExternalId(eventExternalId);

        // Called with the new id only after a successful insert. addReminder itself skips the
        // write when type or minutes is -1.
        addReminder(cr, eventExternalId,
                item.getResolvedReminderType(ctx),
                item.getReminderMin(ctx));

        if (aList != null && !aList.isEmpty()) {
            for (Tech149Attendee att : aList) {
                addAttendee(ctx, eventExternalId, att);
            }
        }
        return 1;
    }

    /**
     * Deletes the item's provider event by its _ID, then its attendee rows if the item has
     * attendees and its reminders if it resolves to one. It returns the delete count, with 0
     * meaning nothing was done.
     */
    @Override
    public int countRemote(Context ctx, Tech149Event item) {

        if (item == null) {
            return 0;
        }

        if (!PermissionHelper.hasPermission(ctx, 2)) {
            return 0;
        }

        String externalId = item.getExternalId();
        if (Utility.isEmpty(externalId)) {
            return 0;
        }

        Uri deleteUri = ContentUris.withAppendedId
                (CalendarContract.Events.CONTENT_URI, Long.valueOf(externalId));

        ContentResolver cr = ctx.getContentResolver();
        int afc = 0;

        try {
            updateSyncTimestamp(ctx);
            afc = cr.delete(deleteUri, null, null);
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "deleteEvent: EXCEPTION: " + e);

            // an IllegalArgumentException is counted as a successful delete
            if (e instanceof IllegalArgumentException) {
                afc = 1;
            }
        }

        // With nothing deleted, the attendee and reminder cleanup below is skipped.
        if (afc == 0) {

            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "Could not delete event externalId=" + externalId);
            return afc;
        }

        if (item.hasAttendees()) {
            deleteAllAttendees(cr, externalId);
        }

        // The reminder rows are removed only when the item resolves to a reminder, matching the
        // condition under which addReminder writes one.
        if (item.getResolvedReminderType(ctx) != -1 &&
                item.getReminderMin(ctx) != -1 ) {
            deleteReminder(cr, externalId);
        }

        return afc;
    }

    /**
     * Builds a collection of the event's provider attendees, keyed by email, each stored as a
     * CalendarEntry. Along the way it updates the event's own status from the owner's row. It
     * returns null when a precondition fails or when no attendee is kept. A query failure returns
     * whatever was collected before it.
     */
    @Override
    protected CalendarCollection diffAttendees(Context ctx, Tech149Event event,
                                               JSONObject remoteIndex) {
        if (event == null) {
            return null;
        }

        if (!PermissionHelper.hasPermission(ctx, 2)) {
            return null;
        }

        String eventExternalId = event.getExternalId();

        if (Utility.isEmpty(eventExternalId)) {
            return null;
        }

        Tech149Calendar calendar = Tech149Calendar.findCachedCalendarById(ctx,
                userId, event.getCalId());

        if (calendar == null) {
            return null;
        }

        String calOwner = calendar.getCalOwner();

        Cursor cursor = null;
        ContentResolver cr = ctx.getContentResolver();
        int phoneAttendeeCnt = 0;
        CalendarCollection attendeeList = null;

        try {
            cursor = CalendarContract.Attendees.query(cr,
                    Long.valueOf(eventExternalId), ATTENDEE_PROJECTION);
            while (cursor.moveToNext()) {
                String attendeeEMail = cursor.getString(cursor.getColumnIndex(
                        CalendarContract.Attendees.ATTENDEE_EMAIL));

                // Rows without an email are skipped before any other check, so they are neither
                // counted nor kept.
                if (Utility.isEmpty(attendeeEMail)) {
                    continue;
                }

                String displayName = cursor.getString(cursor.getColumnIndex(
                        CalendarContract.Attendees.ATTENDEE_NAME));

                int relationship = cursor.getInt(cursor.getColumnIndex(
                        CalendarContract.Attendees.ATTENDEE_RELATIONSHIP));

                int status = cursor.getInt(cursor.getColumnIndex(
                        CalendarContract.Attendees.ATTENDEE_STATUS));

                int type = cursor.getInt(cursor.getColumnIndex(
                        CalendarContract.Attendees.ATTENDEE_TYPE));

                boolean isOwner = Utility.stringEquals(calOwner, attendeeEMail);

                // Entries whose email is the literal "Phone" are only counted, for the log line
                // after the loop.
                if (Utility.stringEquals(attendeeEMail, "Phone")) {
                    phoneAttendeeCnt++;
                    continue;
                }

                // When the owner is the organizer, the event's status is set to 16 and the owner
                // is left out of the result. When the owner is a plain attendee, their status is
                // copied onto the event and they are kept.
                if (isOwner) {
                    if (relationship == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER) {
                        event.setStatus(16);
                        continue;
                    }
                    event.setStatus(status);
                }

                CalendarEntry calItem = new CalendarEntry();

                // The fields carry attendee data: title holds the email, access level the status,
                // visible whether this is the owner, color index the type and sort order the
                // relationship.
                calItem.setTitle(attendeeEMail);
                calItem.setDisplayName(displayName);
                calItem.setAccessLevel(status);
                calItem.setVisible(isOwner);
                calItem.setColorIndex(type);
                calItem.setSortOrder(relationship);

                // Data from the lookup only fills blank display name, description, owner and time
                // zone. The location is always taken from the lookup when one is found.
                CalendarEntry extra = AttendeeLookup.lookup(ctx, attendeeEMail);

                if (extra != null) {
                    if (Utility.isEmpty(calItem.getDisplayName())) {
                        calItem.setDisplayName(extra.getDisplayName());
                    }

                    if (Utility.isEmpty(calItem.getDescription())) {
                        calItem.setDescription(extra.getDescription());
                    }

                    if (Utility.isEmpty(calItem.getOwner())) {
                        calItem.setOwner(extra.getOwner());
                    }

                    if (Utility.isEmpty(calItem.getTimeZone())) {
                        calItem.setTimeZone(extra.getTimeZone());
                    }

                    calItem.setLocation(extra.getLocation());
                }

                // Created only for the first kept attendee, which is why an event with no kept
                // attendees yields null.
                if (attendeeList == null) {
                    attendeeList = new CalendarCollection(0);
                }

                attendeeList.addCalendar(attendeeEMail, calItem);
            }

        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "getAttendeeItems: EXCEPTION: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (phoneAttendeeCnt > 0) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "getAttendeeItems: phoneAttendeeCnt=" +
                            phoneAttendeeCnt);
        }

        return attendeeList;
    }

    /**
     * Lists the provider calendars that this sync should mirror into the inherited calendars list.
     * Any cached calendar of this source that was not seen during the scan is then cleaned of
     * events and hard-deleted, its events added to the deleted count.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void loadCalendars(Context ctx) {

        Cursor cursor = null;

        String[] projection = new String[] {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.Calendars.OWNER_ACCOUNT,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.CALENDAR_COLOR,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.VISIBLE };

        // Both values are computed before the permission test.
        boolean haveGoogle = (GoogleAccountSync.countAccounts(ctx,
                false) > 0);

        boolean havePermissions = PermissionHelper.hasPermission(ctx,
                2);

        // Maps cached external ids to cache ids. Each calendar seen below is removed from it, so
        // only unseen calendars remain at the end.
        Map<String, Long> cachedCalendars =
                Tech149Calendar.getExternalIdToIdMap(ctx, userId,
                        getAccountType());

        DebugLog.log(DebugLog.LogCategory.DATA, LC,
                "getCalendarItems: " +
                        "haveGoogle=" + haveGoogle + " " +
                        "havePerms=" + havePermissions + " " +
                        "current # cals=" + ((cachedCalendars != null) ? cachedCalendars.size() : 0));

        ContentResolver cr = ctx.getContentResolver();

        // Without permission no calendar is seen, so every cached calendar of this source counts
        // as unseen below. The same holds for calendars not reached when the scan throws partway.
        if (havePermissions) {

            Uri uri = CalendarContract.Calendars.CONTENT_URI;

            try {
                cursor = cr.query(uri, projection, null, null, null);

                while (cursor != null && cursor.moveToNext()) {
                    long calidx = cursor.getLong(cursor.getColumnIndex(
                            CalendarContract.Calendars._ID));

                    String accountName = cursor.getString(cursor.getColumnIndex(
                            CalendarContract.Calendars.ACCOUNT_NAME));

                    String accountType = cursor.getString(cursor.getColumnIndex(
                            CalendarContract.Calendars.ACCOUNT_TYPE));

                    String ownerAccount = cursor.getString(cursor.getColumnIndex(
                            CalendarContract.Calendars.OWNER_ACCOUNT));

                    String calendarName = cursor.getString(cursor.getColumnIndex(
                            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));

                    int accessLevel = cursor.getInt(cursor.getColumnIndex(
                            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL));

                    int calendarColor = cursor.getInt(cursor.getColumnIndex(
                            CalendarContract.Calendars.CALENDAR_COLOR));

                    int visibleFlag = cursor.getInt(cursor.getColumnIndex(
                            CalendarContract.Calendars.VISIBLE));
                    boolean visibleSetting = (visibleFlag == 1);

                    // Must have an account type

                    if (Utility.isEmpty(accountType)) {
                        DebugLog.log(DebugLog.LogCategory.DATA, LC,
                                "excluded calendar w/o type " +
                                        "n=" + accountName + " " +
                                        "d=" + calendarName);
                        continue;
                    }

                    // Hidden calendars are left out of the list, and the entry count only feeds
                    // the log line.
                    if (!visibleSetting) {
                        int cnt = getEntryCount(ctx, calidx);

                        DebugLog.log(DebugLog.LogCategory.DATA, LC,
                                "excluded non-visible calendar " +
                                        "n=" + accountName + " " +
                                        "t=" + accountType + " " +
                                        "d=" + calendarName + " " +
                                        "cnt=" + cnt);
                        continue;
                    }

                    int calType = 2;

                    // Google-type accounts other than "com.google.android.gm.exchange" are skipped
                    // when Google accounts exist and either show-unconnected is off or the account
                    // has its own entry. For example, with Google accounts and show-unconnected
                    // on, a calendar whose account has no entry stays in.
                    if (accountType.contains("com.google") &&
                            !Utility.stringEquals(accountType,
                            "com.google.android.gm.exchange")) {
                        if (haveGoogle &&
                                (!GoogleAccountSync.isShowUnconnected(ctx) ||
                                GoogleAccountSync.findAccountEntry(ctx, accountName) != null)) {
                            int entryCount = getEntryCount(ctx, calidx);

                            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                                    "excluded Google calendar " +
                                            "n=" + accountName + " " +
                                            "t=" + accountType + " " +
                                            "d=" + calendarName + " " +
                                            "cnt=" + entryCount + " " +
                                            "haveGoogle=true");
                            continue;
                        }

                        // A kept Google calendar whose owner is a contacts owner gets content type
                        // 1; every other kept calendar gets 2.
                        if (Tech149Calendar.isContactsOwner(ownerAccount)) {
                            calType = 1;
                        }
                    }

                    String calExId = String.valueOf(calidx);

                    Tech149Calendar calendar = new Tech149Calendar(userId);

                    calendar.setCalContent(calType);
                    calendar.setSource(getAccountType());
                    calendar.setExternalId(calExId);
                    calendar.setAccountName(accountName);
                    calendar.setCalName(calendarName);
                    calendar.setCalOwner(ownerAccount);
                    calendar.setAccountType(accountType);
                    calendar.setCalColor(calendarColor);

                    // Access levels fold into three: contributor and editor become editor, owner
                    // and root become owner, and read stays read. Any other level leaves the
                    // calendar's access unset.
                    if (accessLevel == CalendarContract.Calendars.
                            CAL_ACCESS_CONTRIBUTOR ||
                            accessLevel == CalendarContract.Calendars.
                                    CAL_ACCESS_EDITOR) {
                        calendar.setCalAccess(CalendarContract.Calendars.CAL_ACCESS_EDITOR);
                    }
                    else if (accessLevel == CalendarContract.Calendars.
                            CAL_ACCESS_OWNER ||
                            accessLevel == CalendarContract.Calendars.
                                    CAL_ACCESS_ROOT) {
                        calendar.setCalAccess(CalendarContract.Calendars.CAL_ACCESS_OWNER);
                    }
                    else if (accessLevel == CalendarContract.Calendars.
                            CAL_ACCESS_READ) {
                        calendar.setCalAccess(CalendarContract.Calendars.CAL_ACCESS_READ);
                    }

                    // The inherited list is created on first use, so it stays null when no
                    // calendar is kept.
                    if (calendars == null) {
                        calendars = new ArrayList<>();
                    }

                    calendars.add(calendar);

                    // Map gets whittled down to calendars not 'seen' during
                    // Provider lookup
                    if (cachedCalendars != null && !cachedCalendars.isEmpty()) {
                        cachedCalendars.remove(calExId);
                    }

                    DebugLog.log(DebugLog.LogCategory.DATA, LC,
                            "included calendar " +
                                    "n=" + accountName + " " +
                                    "t=" + accountType + " " +
                                    "d=" + calendarName + " " +
                                    "o=" + ownerAccount + " " +
                                    "aL=" + accessLevel);
                }

            } catch (Exception e) {
                DebugLog.log(DebugLog.LogCategory.DATA, LC,
                        "getCalendarItems: EXCEPTION: " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Each unseen cached calendar that can still be loaded has its events counted into
        // deleted, then cleaned, then hard-deleted, and the run is marked changed with scope bit
        // 2.
        if (cachedCalendars != null && !cachedCalendars.isEmpty()) {
            for (Map.Entry<String, Long> entry : cachedCalendars.entrySet()) {
                long orphan = entry.getValue();

                Tech149Calendar calendar = Tech149Calendar.findCalendarById(ctx,
                        userId, orphan);

                if (calendar == null) {
                    continue;
                }
                deleted += Tech149Event.countInCalendar(ctx, userId, orphan);
                calendar.cleanEvents(ctx, userId);
                calendar.hardDelete(ctx, userId);

                changed = true;
                scope = scope | 2;
            }
        }
    }

    /**
     * Refreshes the cached events of every calendar that loadCalendars kept. It stops early
     * without permission or when the cache map for this source cannot be loaded.
     */
    @Override
    protected void loadEvents(Context ctx) {
        if (!PermissionHelper.hasPermission(ctx, 2)) {
            return;
        }

        Map<String, Tech149Event> cacheMap =
                Tech149Event.getBySource(ctx, userId, getAccountType());

        if (cacheMap == null) {
            return;
        }

        Map<Long, ReminderInfo> reminderData = getReminderData(ctx);

        if (reminderData == null) {
            return;
        }

        // Fetched once, so the cutoff is the same for every calendar in this run.
        long minTime = getCutoffTime(ctx);

        DebugLog.log(DebugLog.LogCategory.COUNTER, LC,
                "getEventItems " +
                        "cacheMapSize=" + cacheMap.size() + " " +
                        "androidReminderCount=" + reminderData.size() + " " +
                        "frameStart=" + CalendarUtil.formatDate(minTime));

        // The recurring query must run first: masters it adds to cacheMap are what exception rows
        // in the second query look up. The "!=" test on RRULE also excludes NULL values, since an
        // SQL comparison with NULL is never true.
        for (Tech149Calendar calendar : calendars) {
            // Recurring events regardless of end date, then events ending after the cutoff

            String recSelection =
                    CalendarContract.Events.CALENDAR_ID + "=? AND " +
                            CalendarContract.Events.DELETED + "<>? AND " +
                            CalendarContract.Events.RRULE + "!=?";
            String[] recSelectionArgs = new String[] {
                    calendar.getExternalId(), "1", "" };

            selectItems(ctx, calendar, recSelection, recSelectionArgs,
                    cacheMap, reminderData);

            String selection =
                    CalendarContract.Events.CALENDAR_ID + "=? AND " +
                            CalendarContract.Events.DELETED + "<>? AND " +
                            CalendarContract.Events.DTEND + ">=?";
            String[] selectionArgs = new String[] {
                    calendar.getExternalId(), "1", String.valueOf(minTime) };

            selectItems(ctx, calendar, selection, selectionArgs,
                    cacheMap, reminderData);
        }
    }

    /**
     * Writes a cached event's fields back onto its existing provider row, found by _ID. It then
     * reconciles the attendees and replaces the reminder. It returns the update count, with an
     * IllegalArgumentException counted as 1, and the attendee and reminder steps run whatever that
     * count is.
     */
    @Override
    public int syncLocal(Context ctx, Tech149Event item,
                         List<Tech149Attendee> aList) {

        if (item == null) {
            return 0;
        }

        if (!PermissionHelper.hasPermission(ctx, 2)) {
            return 0;
        }

        String externalId = item.getExternalId();
        if (Utility.isEmpty(externalId)) {
            return 0;
        }

        ContentValues values = new ContentValues();

        values.put(CalendarContract.Events.DTSTART, Long.valueOf(item.getDTStart()));
        values.put(CalendarContract.Events.EVENT_TIMEZONE, item.getEventTimeZone());

        values.put(CalendarContract.Events.ALL_DAY,
                Integer.valueOf(item.isAllDay() ? 1 : 0));

        Utility.putValueIfNotEmpty(values,
                CalendarContract.Events.TITLE, item.getTitle());
        Utility.putValueIfNotEmpty(values,
                CalendarContract.Events.DESCRIPTION, item.getDescription());
        Utility.putValueIfNotEmpty(values,
                CalendarContract.Events.EVENT_LOCATION, item.getLocationText());

        // Switching between recurring and single is handled by nulling the columns of the other
        // form: DTEND for recurring events, and DURATION and RRULE for single ones.
        if (!Utility.isEmpty(item.getRRule())) {
            values.put(CalendarContract.Events.RRULE, item.getRRule());
            values.put(CalendarContract.Events.DURATION, EventDuration.toIsoDuration(item));

            values.putNull(CalendarContract.Events.DTEND);
        }
        else {
            values.put(CalendarContract.Events.DTEND, Long.valueOf(item.getDTEnd()));

            values.putNull(CalendarContract.Events.DURATION);
            values.putNull(CalendarContract.Events.RRULE);
        }

        // The color lookup uses the calendar that the item resolves, not the cached calendar read
        // further down.
        boolean colorKeyIsSet = addColorKeyValue(ctx, values,
                item.getCalendar(ctx), item);

        Uri updateUri = ContentUris.withAppendedId
                (CalendarContract.Events.CONTENT_URI, Long.valueOf(externalId));

        int afc = 0;

        ContentResolver cr = ctx.getContentResolver();
        try {
            updateSyncTimestamp(ctx);
            afc = cr.update(updateUri, values, null, null);
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "updateEvent: EXCEPTION: " + e);

            // When the first update fails and a color key was set, the update is retried once
            // without the key. An IllegalArgumentException from the retry counts as one row.
            // Without a key, the first failure counts as one row only if it was an
            // IllegalArgumentException.
            if (colorKeyIsSet) {
                try {
                    values.remove(CalendarContract.Events.EVENT_COLOR_KEY);
                    afc = cr.update(updateUri, values, null, null);

                    DebugLog.log(DebugLog.LogCategory.DATA, LC,
                            "updateEvent: recovered after unsetting colorKey");
                } catch (Exception e2) {
                    if (e2 instanceof IllegalArgumentException) {
                        afc = 1;
                    }
                }
            }
            else if (e instanceof IllegalArgumentException) {
                afc = 1;
            }
        }

        Tech149Calendar calendar = Tech149Calendar.findCachedCalendarById(ctx,
                userId, item.getCalId());

        // A missing calendar leaves the owner null, so updateAttendees cannot match the
        // owner-organizer row and treats it as an ordinary attendee.
        String calOwner = null;
        if (calendar != null) {
            calOwner = calendar.getCalOwner();
        }

        updateAttendees(ctx, externalId, calOwner, aList);

        // The old reminder rows are removed before the single current reminder is added, so
        // repeated syncs do not pile up reminders.
        deleteReminder(cr, externalId);

        addReminder(cr, externalId,
                item.getResolvedReminderType(ctx),
                item.getReminderMin(ctx));
        return afc;
    }

    /**
     * Sets the attendee status of the calendar owner's own attendee row on the provider event,
     * matched by email. It returns the number of rows changed, or 0 when the calendar, the
     * external id or the owner is missing, or when the update throws.
     */
    @Override
    public int updateStatus(Context ctx, Tech149Event item, int newStatus) {
        if (item == null) {
            return 0;
        }

        if (!PermissionHelper.hasPermission(ctx, 2)) {
            return 0;
        }

        Tech149Calendar calendar = Tech149Calendar.findCachedCalendarById(ctx,
                userId, item.getCalId());

        if (calendar == null) {
            return 0;
        }

        String calOwner = calendar.getCalOwner();

        String eventExternalId = item.getExternalId();

        if (eventExternalId == null || calOwner == null) {
            return 0;
        }

        String selection =
                CalendarContract.Attendees.EVENT_ID + "=? AND " +
                        CalendarContract.Attendees.ATTENDEE_EMAIL + "=?";
        String[] selectionArgs = new String[] { eventExternalId, calOwner };

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Attendees.ATTENDEE_STATUS, Integer.valueOf(newStatus));

        Uri uri = CalendarContract.Attendees.CONTENT_URI;
        int afc = 0;

        ContentResolver cr = ctx.getContentResolver();

        try {
            updateSyncTimestamp(ctx);
            afc = cr.update(uri, values, selection, selectionArgs);
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.DATA, LC,
                    "updateRSVPStatus: EXCEPTION: " + e);
        }

        DebugLog.log(DebugLog.LogCategory.DATA, LC,
                "updateRSVPStatus" +
                        " eventExternalId=" + eventExternalId +
                        " calOwner=" + calOwner +
                        " newStatus=" + newStatus +
                        " afc=" + afc);

        return afc;
    }

    /**
     * Source tag used when this class stores and reads its cached calendars and events; the static
     * methods use the same literal directly.
     */
    @Override
    protected String getAccountType() {
        return "android_calendar";
    }

    @Override
    protected int getProgressWhat() {
        // Fixed code that this sync hands to the inherited progress reporting.
        return 8;
    }
}
