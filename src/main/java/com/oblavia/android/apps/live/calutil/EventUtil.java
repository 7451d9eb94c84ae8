package com.oblavia.android.apps.live.calutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.ImageStorage;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.LocationTracker;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Place;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.provider.EventsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Contains functions to support event editing.
 */
public class EventUtil
{
    // Cache a bitmap for an edited event.
    private static void cacheEventImage(Bitmap bitmap, Tech149Event event)
    {
        // Null input from either image loader lands here and is ignored, so a failed load leaves
        // the event's existing image key untouched.
        if (bitmap == null || event == null)
            return;
        try
        {
            // Get or create the cache key.
            long eventId = event.getCacheId();
            long userId = event.getUserId();
            String imageKey;
            // An id of -1 marks an event that has no id yet, so it gets a temporary key. The
            // current time in the key gives each capture its own entry instead of overwriting an
            // earlier one.
            if (eventId != -1)
            {
                imageKey = ImageStorage.storedKey(userId, 0, eventId);
            }
            else
            {
                imageKey = ImageStorage.storedKeyWithTag(userId, 0, "EvUtilEventEdit", System.currentTimeMillis());
            }

            // Cache bitmap.
            if (ImageStorage.storeBitmap(imageKey, bitmap))
                event.setIconUrl(imageKey);
        }
        catch (Exception e)
        {
            // Errors are logged and swallowed, so callers cannot tell a failed cache from a
            // skipped one except by checking the event's image key.
            DebugLog.log(DebugLog.LogCategory.DATA, "EvUtilEventEdit", "cacheBitmap: EXCEPTION e=" + e);
        }
    }

    // Returns whether the user has a place for supplying current locations.
    public static boolean hasPlaceSet(Context context)
    {
        // Check that we are logged in.
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null)
            return false;

        // Check that we have a place with a non-empty location name.
        boolean hasPlaceSet = false;
        Tech149Place place = Tech149Place.findLastPlace(context, session.getUserId(), false);
        if (place != null)
        {
            String locationName = place.getLocality();
            // A place with a null or empty location name counts as no place.
            hasPlaceSet = !Utility.isNullOrEmpty(locationName);
        }
        return hasPlaceSet;
    }

    // Returns whether the user has a target calendar for creating new events.
    public static boolean hasTargetCalendar(Context activity)
    {
        // Check that we are logged in - have a session.
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null)
            return false;

        // Check that the user has a target calendar - could be none.
        Tech149Calendar.markCalendarListDirty();
        // This shows a toast as a side effect when no calendar is found. Without a session it
        // returns false with no message.
        Tech149Calendar targetCalendar = Tech149Calendar.findSaveDefCalendar(activity, session.getUserId(), 2);
        if (targetCalendar == null)
        {
            DebugLog.log(DebugLog.LogCategory.DATA, "EvUtilEventEdit", "No target calendar for creating new event");
            Utility.showToast(activity, R.string.calEvent_editMessageNoCalendar);
            return false;
        }
        return true;
    }

    // Create and return a default event object for the given date and hour.
    // A dayStamp of -1 indicates the current date.
    // An hour of -1 indicates "the next hour" - or a default hour for another date.
    // Date and hour values indicate an explicit, local date/time.
    // Returns null if there is no session.
    public static Tech149Event createDefaultEvent(MainActivity activity, int dayStamp, int hour)
    {
        // Check that we are logged in - have a session.
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null)
            return null;

        // Initialize from the current time and set the day and hour.
        long userId = session.getUserId();
        Calendar now = Calendar.getInstance();
        final TimeZone tz = TimeZone.getDefault();
        if (hour == -1)
        {
            int todayStamp = CalendarUtil.toJulianDay(System.currentTimeMillis());
            if (dayStamp == -1 || dayStamp == todayStamp)
                hour = now.get(Calendar.HOUR_OF_DAY) + 1;
            else
                hour = 12;
        }

        // Set the date and time for the new event.
        if (dayStamp != -1)
        {
            long dayMillis = CalendarUtil.julianDayToMillis(dayStamp);
            now.setTimeInMillis(dayMillis);
        }
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int monthDay = now.get(Calendar.DAY_OF_MONTH);
        // Clearing first zeroes the seconds and milliseconds left over from the current time, so
        // the start lands exactly on the hour. If now is 23:40, hour becomes 24 and the lenient
        // Calendar rolls it to 00:00 on the following day.
        now.clear();
        now.set(year, month, monthDay, hour, 0, 0);
        long eventStartMillis = now.getTimeInMillis();
        int defaultDuration = EventUtil.getDefaultDuration(activity);
        // The default duration is in minutes. For example, a start of 14:00 plus the default 60
        // gives an end of 15:00.
        now.add(Calendar.MINUTE, defaultDuration);
        long eventEndMillis = now.getTimeInMillis();

        // Create the event. Mark it with local time for now.
        Tech149Event event = new Tech149Event(userId, 2, eventStartMillis);
        event.setDTEnd(eventEndMillis);
        event.setEventTimeZone(tz.getID());

        int defaultReminderMins = ReminderUtils.getDefaultReminder(activity, event);
        // A default of -1 means no reminder. The event is then marked with mode -1 and no reminder
        // fields are set.
        if (defaultReminderMins == -1)
        {
            // Set the reminder explicitly to none.
            event.setReminderType(-1);
        }
        else
        {
            // Set default reminder.
            int reminderType = event.getResolvedReminderType(activity);
            int reminderInterval = ReminderUtils.getSecondDefaultReminder(activity, event);
            event.setReminderType(0);
            event.setReminderMin(defaultReminderMins);
            event.setReminderType(reminderType);
            event.setReminderMin2(reminderInterval);
        }

        // Set a default location from the user's place when the stored location mode is 0.
        int defaultLocationMode = Tech149Profile.getInt(activity, "eventLocationDefault", 0);
        if (defaultLocationMode == 0)
        {
            Tech149Place place = Tech149Place.findLastPlace(activity, userId, false);
            if (place != null)
            {
                String locationName = place.getLocality();
                if (!Utility.isNullOrEmpty(locationName))
                {
                    event.setLocationText(locationName);
                    event.setLocationCat("geo_location");
                    event.setLatitude(place.getLatitude());
                    event.setLongitude(place.getLongitude());
                    // The location text, source, coordinates and flag 32 are set only when the
                    // last place has a non-empty name. Otherwise the event keeps no location.
                    event.addLocationFlags(32);
                }
            }
        }

        // Select a target calendar.
        Tech149Calendar calendar = Tech149Calendar.findSaveDefCalendar(activity, userId, 2);
        // Without a target calendar the event is still returned, but its calendar id and color are
        // left unset.
        if (calendar != null)
        {
            event.setCalId(calendar.getCacheId());
            event.setSource(calendar.getSource());
            event.setColor(calendar.getCalColor());
        }

        return event;
    }

    // Find the earliest free slot that can accommodate this event.
    // Candidate start times lie between 8am and 9pm and advance in 30 minute steps.
    // Returns -1 if no suitable free slot is found.
    public static long findFreeSlot(Context context, long eventTime, long eventDuration)
    {
        // Check that we are logged in - have a session.
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null)
            return -1;

        // Get all free time for the dates we are interested in.
        // We start at the given date.
        // The duration can extend the event into some later days. If so we must check those as well.
        // We also increase the end date so that the given range of days is entirely contained in a query.
        int startDay = CalendarUtil.toJulianDay(eventTime);
        long eventEndTime = eventTime + eventDuration;
        // The lookup extends three days past the day of the event's end. Candidates stop at the
        // start of that last day, so at most a few days are searched before -1 is returned.
        int endDay = CalendarUtil.toJulianDay(eventEndTime) + 3;
        List<PaddedInstance> instanceList = Tech149Instance.getInstancesInRange(context, "freeTime", session.getUserId(), startDay, endDay, 0, 0);
        long lastTime = CalendarUtil.julianDayToMillis(endDay);

        // Start at the event time and go through the days in 30 minute increments.
        // Times before 8am or after 8pm move on to 8am.
        Calendar cal = Calendar.getInstance();
        // Candidates step from the given time itself and are not rounded. A start of 10:10 tries
        // 10:10, 10:40, 11:10, and so on, until a jump to 08:00 aligns them to the half hour.
        long startTime = eventTime;
        while(true)
        {
            if (startTime >= lastTime)
                break;
            cal.setTimeInMillis(startTime);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            // An hour of 20 (8:00-8:59pm) is still a candidate. From 21:00 on, the search jumps to
            // 08:00 on the next day, and the lenient Calendar carries day+1 across month and year
            // ends.
            if (hour > 20)
            {
                cal.clear();
                cal.set(year, month, day+1, 8, 0);
                startTime = cal.getTimeInMillis();
            }
            else if (hour < 8)
            {
                cal.clear();
                cal.set(year, month, day, 8, 0);
                startTime = cal.getTimeInMillis();
            }

            // Check if the entire duration fits without overlapping busy time.
            long endTime = startTime + eventDuration;
            // The whole span from the candidate start to start plus duration must be clear, not
            // just the start.
            if (!EventUtil.overlapsBusyTime(instanceList, startTime, endTime))
                return startTime;
            startTime += 1800000L;
        }
        return -1;
    }

    // -------------------------------------------------------------------------

    // Apply a camera image to an event.
    public static void applyCameraImage(Context context, Tech149Event event, int maxImageSize)
    {
        // The maximum image size of an edited event image (a longest side value).
        try
        {
            // Get the original image. Can return null.
            File cameraFile = new File(AppConfig.getSharedImagesDir(), "149_eventimg.jpg");
            Bitmap originalBitmap = Utility.loadScaledBitmap(context, cameraFile, maxImageSize, false);
            Bitmap bitmap = Utility.rotateBitmapByExif(cameraFile, originalBitmap);
            cacheEventImage(bitmap, event);
        }
        catch (Exception e)
        {
            DebugLog.log(DebugLog.LogCategory.DATA, "EvUtilEventEdit", "getBitmapFromCameraFile: EXCEPTION e=" + e);
        }
    }

    // Apply an intent's image to an event.
    public static void applyIntentImage(Context context, Tech149Event event, Intent intent, int maxImageSize)
    {
        try
        {
            Bitmap bitmap = Utility.getBitmapFromIntent(context, intent, maxImageSize);
            cacheEventImage(bitmap, event);
        }
        catch (Exception e)
        {
            DebugLog.log(DebugLog.LogCategory.DATA, "EvUtilEventEdit", "getBitmapFromIntent: EXCEPTION e=" + e);
        }
    }

    // -------------------------------------------------------------------------
    // Create an intent that starts the camera to capture an event image.
    // Returns null if no camera app is available or on error.

    public static Intent createCameraIntent(Activity activity)
    {
        try
        {
            // Create the intent.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Prepare a file where the camera image will be stored.
            if (intent.resolveActivity(activity.getPackageManager()) == null)
                return null;
            File cameraFile = new File(AppConfig.getSharedImagesDir(), "149_eventimg.jpg");
            Utility.resetFile(cameraFile);

            // Pass the image URI to the camera.
            Uri imageUri = FileProvider.getUriForFile(activity, "com.oblavia.android.apps.live.fileprovider", cameraFile);
            // Both read and write are granted so the camera app can write the capture to the URI.
            Utility.grantUriPermissions(activity, intent, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            return intent;
        }
        catch (Exception e)
        {
            DebugLog.log(DebugLog.LogCategory.DATA, "EvUtilEventEdit", "doStartCamera: EXCEPTION e=" + e);
        }
        return null;
    }

    // -------------------------------------------------------------------------

    // Supports adding an event.
    // Return a list of distinct location text strings used by the given user.
    public static List<String> getLocationSuggestions(Context context)
    {
        // Check that we are logged in - have a session.
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null)
            return null;

        // Load distinct values using a distinct URI.
        Cursor cursor = null;
        List<String> locationTexts = null;
        String[] columns = {"location_text"};
        String whereClause = "user_id=? AND " +
                "type" + "=?";
        String[] whereArgs = {String.valueOf(session.getUserId()), String.valueOf(2)};
        long startMs = System.currentTimeMillis();
        int cnt = 0;
        try
        {
            cursor = context.getContentResolver().query(EventsContract.distinctUri, columns, whereClause, whereArgs, null);
            // Null means no session, no cursor or no rows. An empty list means every row was null
            // or empty.
            if (cursor == null || cursor.getCount() == 0)
                return null;

            // Extract the distinct strings, skipping null or empty strings.
            int ltIndex = cursor.getColumnIndex("location_text");
            locationTexts = new ArrayList<>();
            while(cursor.moveToNext())
            {
                // Skip null or empty strings.
                String loc = cursor.getString(ltIndex);
                if (Utility.isNullOrEmpty(loc))
                    continue;

                // Trim spaces and discard duplicates.
                // Note that a distinct query returns "foo" and "foo " separately.
                loc = loc.trim();
                if (locationTexts.contains(loc) == false)
                    locationTexts.add(loc);
            }
            cnt = locationTexts.size();
        }
        finally
        {
            // The finally block closes the cursor on the early returns as well.
            if (cursor != null)
                cursor.close();
        }

        long durationMs = System.currentTimeMillis() - startMs;
        DebugLog.log(DebugLog.LogCategory.DATA, "EvUtilEventEdit", "Retrieved location texts. cnt=" + cnt + " duration=" + durationMs);
        return locationTexts;
    }

    // Returns the default event duration in minutes.
    public static int getDefaultDuration(Context context)
    {
        // The default is 60 minutes when the user has stored no value.
        return Tech149Profile.getInt(context, "eventDurationDefault", 60);
    }

    // Returns the default location mode.
    // Mode 0 is switched to 1 when neither location tracking nor a place is available.
    public static int getDefaultLocationMode(Context context)
    {
        int locationMode = Tech149Profile.getInt(context, "eventLocationDefault", 0);
        if (locationMode == 0)
        {
            // The fallback happens only when neither tracking nor a stored place can supply a
            // location.
            if (LocationTracker.isLocationAvailable(context) == false)
            {
                if (hasPlaceSet(context) == false)
                {
                    locationMode = 1;
                    // The switch is saved, so later calls return 1 without rechecking until the
                    // mode is reset or set again.
                    Tech149Profile.setInt(context, "eventLocationDefault", 1);
                }
            }
        }
        return locationMode;
    }

    // Return a list of distinct title strings used by the user and belonging to the specified calendar type.
    public static List<String> getTitleSuggestions(Context context, int calType)
    {
        // Check that we are logged in - have a session.
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null)
            return null;

        // Get the IDs of calendars belonging to the requested type.
        long startMs = System.currentTimeMillis();
        List<Tech149Calendar> calendars = Tech149Calendar.getCachedCalendars(context, session.getUserId());
        if (calendars == null)
            return null;
        // Only visible calendars of the requested type are kept. If there are none, every row is
        // skipped and an empty list is returned.
        List<Long> calIds = new ArrayList<>();
        for (Tech149Calendar calendar : calendars)
        {
            if (calendar.getCalContent() == calType && calendar.isCalVisible())
                calIds.add(calendar.getCacheId());
        }

        // Load distinct values using a distinct URI.
        Cursor cursor = null;
        List<String> titles = null;
        // Distinct rows are title and calendar pairs, so one title can arrive once per calendar.
        // The duplicate check below merges them.
        String[] columns = {"title", "cal_id"};
        String whereClause = "user_id=? AND " +
                "type" + "=?";
        String[] whereArgs = {String.valueOf(session.getUserId()), String.valueOf(calType)};
        int cnt = 0;
        try
        {
            cursor = context.getContentResolver().query(EventsContract.distinctUri, columns, whereClause, whereArgs, null);
            if (cursor == null || cursor.getCount() == 0)
                return null;

            // Extract the distinct strings, skipping null or empty strings.
            int index = cursor.getColumnIndex("title");
            int calIdIndex = cursor.getColumnIndex("cal_id");
            titles = new ArrayList<>();
            while(cursor.moveToNext())
            {
                // Skip titles belonging to excluded calendars.
                long calId = cursor.getLong(calIdIndex);
                // The boxed long compares by value here, so ids match correctly.
                if (calIds.contains(calId) == false)
                    continue;

                // Skip null or empty strings.
                String title = cursor.getString(index);
                if (Utility.isNullOrEmpty(title))
                    continue;

                // Trim spaces and discard duplicates.
                // Note that a distinct query returns "foo" and "foo " separately.
                title = title.trim();
                if (titles.contains(title) == false)
                    titles.add(title);
            }
            cnt = titles.size();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        long durationMs = System.currentTimeMillis() - startMs;
        DebugLog.log(DebugLog.LogCategory.DATA, "EvUtilEventEdit", "Retrieved title texts. type=" + calType + " cnt=" + cnt + " duration=" + durationMs);
        return titles;
    }

    // Return the time when a reminder for an event should be scheduled.
    // The returned value applies to the next active reminder.
    // Returns -1 if no alarm is to be set.
    public static long computeReminderTime(Context context, Tech149Event event, long instanceStart)
    {
        if (event == null || event.getResolvedReminderType(context) == -1)
            return -1;

        // Get the reminders.
        int reminderMins3 = event.getReminderMin3(context);
        int reminderMins2 = event.getReminderMin2(context);
        int reminderMins1 = event.getReminderMin(context);

        // Compute the next reminder time - the first one that is in the future.
        long now = System.currentTimeMillis();
        // Reminders are tried third, second, then first, and the first future time in that order
        // is returned. With a start of 10:00, offsets 60/30/10 and now 9:10, the third (9:00) is
        // past and 9:30 is returned.
        if (reminderMins3 > 0)
        {
            // The 60000L literal forces long arithmetic, so large minute counts do not overflow
            // int.
            long reminderMillis = instanceStart - (reminderMins3 * 60000L);
            if (reminderMillis > now)
                return reminderMillis;
        }
        if (reminderMins2 > 0)
        {
            long reminderMillis = instanceStart - (reminderMins2 * 60000L);
            if (reminderMillis > now)
                return reminderMillis;
        }
        // The first reminder is accepted at 0 minutes (a reminder at the start time), while the
        // second and third need a positive offset.
        if (reminderMins1 != -1)
        {
            long reminderMillis = instanceStart - (reminderMins1 * 60000L);
            if (reminderMillis > now)
                return reminderMillis;
        }
        return -1;
    }

    // Format an event start/end time for display.
    // All-day events are formatted in UTC, and their end time is moved back one minute into the last day.
    public static String formatEventTime(Tech149Event event, boolean isStart)
    {
        if (event == null)
            return null;
        boolean allDay = event.isAllDay();
        long timeMs = isStart ? event.getDTStart() : event.getDTEnd();
        long adjustedTimeMs = timeMs;
        TimeZone tz = TimeZone.getDefault();
        if (allDay)
        {
            // All-day ends are stored as midnight UTC of the following day. Stepping back one
            // minute shows the last day: an end of 8 May 00:00 UTC displays as 7 May.
            if (!isStart)
                adjustedTimeMs -= 60000L;
            tz = TimeZone.getTimeZone("UTC");
        }
        String formattedTime = EventDateTimeText.formatDayDateInZone(adjustedTimeMs, tz, 1, 1);
        return formattedTime;
    }

    // Returns whether a reminder is pending for the given event.
    public static boolean isReminderPending(Context context, Tech149Event event)
    {
        if (event == null)
            return false;
        int type = event.getResolvedReminderType(context);
        int reminderMinutes = event.getReminderMin(context);
        // Only the first reminder is considered, measured from the event's own start time rather
        // than from an instance start.
        if (type == -1 || reminderMinutes == -1)
            return false;
        long now = System.currentTimeMillis();
        long eventMillis = event.getDTStart();
        long reminderMillis = eventMillis - (reminderMinutes * 60000L);
        return reminderMillis > now;
    }

    // Returns true if the given time range overlaps busy time.
    public static boolean isTimeBusy(Context context, long eventTime, long eventEndTime)
    {
        // Check that we are logged in - have a session.
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null)
            return false;

        // Get all free time for the dates that the event falls in.
        int startDay = CalendarUtil.toJulianDay(eventTime);
        // The query runs to the day after the end day so that the end day is fully covered.
        int endDay = CalendarUtil.toJulianDay(eventEndTime) + 1;
        List<PaddedInstance> instanceList = Tech149Instance.getInstancesInRange(context, "freeTime", session.getUserId(), startDay, endDay, 0, 0);
        // The result is true when the range hits busy time.
        return EventUtil.overlapsBusyTime(instanceList, eventTime, eventEndTime);
    }

    // Return whether the given time range overlaps with the "busy" portions of the given free
    // and busy instances.
    private static boolean overlapsBusyTime(List<PaddedInstance> instanceList, long eventTime, long eventEndTime)
    {
        // A null or empty list means no busy time, so any range counts as free.
        if (instanceList != null && !instanceList.isEmpty())
        {
            for (PaddedInstance freeInstance : instanceList)
            {
                // Skip instances that are not valid.
                if (freeInstance.getEvent() == null)
                    continue;

                // Skip all-day events.
                if (Utility.hasFlag(freeInstance.getFlags(), 4))
                    continue;

                long instanceStartTime = freeInstance.getInstanceStart();
                long instanceEndTime = freeInstance.getInstanceEnd();
                // Intervals are half-open, so touching ends do not overlap. An event from 11:00 to
                // 12:00 does not clash with an instance from 10:00 to 11:00.
                if (eventTime < instanceEndTime && eventEndTime > instanceStartTime)
                    return true;
            }
        }
        return false;
    }

    // Resets the default location for new events.
    public static void resetDefaultLocation(Context context)
    {
        // Removing the key makes later reads fall back to mode 0, which reruns the availability
        // check.
        Tech149Profile.remove(context, "eventLocationDefault");
    }

    // Set the date of the end time of an event, leaving the times alone.
    public static void setEventEndDate(Context context, Tech149Event event, int year, int month, int monthDay)
    {
        if (event == null)
            return;

        // Update the date in the existing times.
        Calendar cal = Calendar.getInstance();
        long startTimeMs = event.getDTStart();
        long endTimeMs = event.getDTEnd();
        boolean allDay = event.isAllDay();
        if (!allDay)
        {
            // Set the new end date, preserving the existing time.
            cal.setTimeInMillis(endTimeMs);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            cal.clear();
            cal.set(year, month, monthDay, hour, min, 0);
            endTimeMs = cal.getTimeInMillis();
        }
        else
        {
            // Switch to UTC to set the date. We use the following day because we compensate for midnight on the
            // following day when storing the end date of all-day events.
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.clear();
            cal.set(year, month, monthDay+1, 0, 0, 0);
            endTimeMs = cal.getTimeInMillis();
        }

        // Do not allow end times that are before start times.
        if ((!allDay && endTimeMs < startTimeMs) || (allDay && endTimeMs <= startTimeMs))
        {
            Utility.showToast(context, R.string.calEvent_editMessageEndBeforeStart);
            // On rejection the event is left unchanged and only a toast is shown.
            return;
        }

        // Update the date.
        event.setDTEnd(endTimeMs);
    }

    // Set the time of the end time of an event, leaving the date alone.
    public static void setEventEndTime(Context context, Tech149Event event, int h, int m)
    {
        if (event == null)
            return;

        // Check the new value of the time.
        Calendar cal = Calendar.getInstance();
        long startTimeMs = event.getDTStart();
        cal.setTimeInMillis(event.getDTEnd());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int monthDay = cal.get(Calendar.DAY_OF_MONTH);
        // Only the hour and minute change, and the date is taken from the current end in the local
        // zone.
        cal.set(year, month, monthDay, h, m, 0);
        long endTimeMs = cal.getTimeInMillis();

        // Do not allow end times that are before start times.
        if (endTimeMs < startTimeMs)
        {
            Utility.showToast(context, R.string.calEvent_editMessageEndBeforeStart);
            return;
        }

        // Update the time.
        event.setDTEnd(endTimeMs);
    }

    // Set the default event duration.
    public static void setDefaultDuration(Context context, int defaultDuration)
    {
        Tech149Profile.setInt(context, "eventDurationDefault", defaultDuration);
    }

    // Set the default location mode.
    public static void setDefaultLocationMode(Context context, int newLocationMode)
    {
        Tech149Profile.setInt(context, "eventLocationDefault", newLocationMode);
    }

    // Set the date of the start time of an event, adjusting the end date as well.
    public static void setEventStartDate(Context context, Tech149Event event, int year, int month, int monthDay)
    {
        if (event == null)
            return;

        // Update the date in the existing times.
        long startTimeMs = event.getDTStart();
        long endTimeMs = event.getDTEnd();
        long duration = endTimeMs - startTimeMs;
        boolean allDay = event.isAllDay();
        Calendar cal = Calendar.getInstance();
        if (!allDay)
        {
            // Set the new start date, preserving the existing time.
            cal.setTimeInMillis(startTimeMs);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            cal.clear();
            cal.set(year, month, monthDay, hour, min, 0);
            startTimeMs = cal.getTimeInMillis();
        }
        else
        {
            // In UTC, set the new start date to midnight.
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.clear();
            cal.set(year, month, monthDay, 0, 0, 0);
            startTimeMs = cal.getTimeInMillis();
        }

        // Set the new end date to preserve the duration.
        // For all-day events, the internally stored end date actually falls on the following day.
        endTimeMs = startTimeMs + duration;

        // Do not allow end times that are before start times.
        if ((!allDay && endTimeMs < startTimeMs) || (allDay && endTimeMs <= startTimeMs))
        {
            Utility.showToast(context, R.string.calEvent_editMessageEndBeforeStart);
            return;
        }

        // Update the date.
        event.setDTStart(startTimeMs);
        event.setDTEnd(endTimeMs);
    }

    // Set the time of the start time of an event, adjusting the end date as well.
    public static void setEventStartTime(Context context, Tech149Event event, int h, int m)
    {
        if (event == null)
            return;

        // Check the new value of the time.
        Calendar cal = Calendar.getInstance();
        long startTimeMs = event.getDTStart();
        long endTimeMs = event.getDTEnd();
        long duration = endTimeMs - startTimeMs;
        cal.setTimeInMillis(event.getDTStart());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int monthDay = cal.get(Calendar.DAY_OF_MONTH);
        // No clear() is called here, so fields not set below, such as milliseconds, carry over
        // from the old start.
        cal.set(year, month, monthDay, h, m, 0);
        startTimeMs = cal.getTimeInMillis();
        // Moving the start shifts the end by the same amount, preserving the duration.
        endTimeMs = startTimeMs + duration;

        // Do not allow end times that are before start times.
        if (endTimeMs < startTimeMs)
        {
            Utility.showToast(context, R.string.calEvent_editMessageEndBeforeStart);
            return;
        }

        // Update the time.
        event.setDTStart(startTimeMs);
        event.setDTEnd(endTimeMs);
    }
}
