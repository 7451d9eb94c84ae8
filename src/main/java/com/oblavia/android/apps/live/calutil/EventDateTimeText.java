/*
 * Turns calendar event times into display strings: countdowns, time and date ranges, weekday
 * names, reminder summaries and AM/PM text with smaller markers. Its only shared state is the set
 * of static labels, which loadLabels fills once from resources and countdownText reads afterwards.
 * formatTime puts a non-breaking space before AM or PM, and parseAmPmInfo and setTextWithSmallAmPm
 * search for that same space to find the markers. All-day values are read in UTC with their
 * exclusive end stepped back one minute, while timed values use the default zone. AppConfig
 * settings choose between 24-hour and 12-hour time and pick the day/month order for each language.
 */
package com.oblavia.android.apps.live.calutil;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class EventDateTimeText {

    // REVIEW - this is not only a text class -- it has some time formatting methods too!
    private static String minuteLabel;
    /**
     * These labels start null and are set only by loadLabels, and only while still null, so the
     * strings read on the first call are reused for the life of the process.
     */
    private static String minutesLabel;
    private static String hourLabel;
    private static String hoursLabel;
    private static String daysLabel;
    private static String startingInLabel;
    private static String endingInLabel;
    private static String startingTomorrowLabel;
    private static String endingTomorrowLabel;

    /**
     * Minute counts used to pick the reminder unit: 60 per hour, 1440 per day and 10080 per week.
     */
    private static int minutesPerHour = 60;
    private static int minutesPerDay = minutesPerHour * 24;
    private static int minutesPerWeek = minutesPerDay * 7;

    // Weekday name; dayStyle 2 gives the long form, anything else the short form.
    public static String weekdayName(long timeMillis, int dayStyle) {
        return weekdayNameInZone(timeMillis, TimeZone.getDefault(), dayStyle);
    }

    private static String weekdayNameInZone(long timeMillis, TimeZone tz, int dayStyle) {
        Calendar cal = Calendar.getInstance(tz, Locale.getDefault());
        cal.setTimeInMillis(timeMillis);
        // Calendar.LONG is 2, so a dayStyle of 2 is passed on unchanged as the long style.
        return cal.getDisplayName(Calendar.DAY_OF_WEEK, dayStyle != 2 ? Calendar.SHORT : dayStyle, Locale.getDefault());
    }


    /**
     * Builds a "starting in" or "ending in" phrase from the current clock. It returns null for a
     * null instance or event, and also when the padded end has already passed.
     */
    public static String countdownText(Context context, PaddedInstance paddedInstance) {

        if (paddedInstance == null || paddedInstance.getEvent() == null) {
            return null;
        }

        // The labels must be loaded before any branch below reads them, including the early return
        // of the tomorrow labels.
        loadLabels(context);

        long millisNow = System.currentTimeMillis();

        long millisUntilEvent;

        // Uses the padded (adjusted) bounds, not the raw instance times that the range formatters
        // use.
        long millisStart = paddedInstance.getAdjustedStart();
        long millisLeaveBy = paddedInstance.getAdjustedEnd();

        // All-day events end at midnight after their last day; step back one minute into that day.
        if (paddedInstance.getEvent().isAllDay()) {
            millisLeaveBy = millisLeaveBy - 60 * 1000;
        }

        boolean starting = false;
        // Before the start the countdown targets the start; between start and end it targets the
        // end. For example, at 10:00 with a start of 09:00 and an end of 11:00, the countdown runs
        // to 11:00 and uses the "ending" wording.
        if (millisNow < millisStart) {
            // Time to starting.
            starting = true;
            millisUntilEvent = millisStart;
        } else if (millisNow < millisLeaveBy) {
            // Time to ending.
            millisUntilEvent = millisLeaveBy;
        } else {
            // It's already ended...
            return null;
        }

        // Day numbers from CalendarUtil give the calendar-day gap between now and the target,
        // apart from the elapsed time.
        int dayOfYearNow = CalendarUtil.toJulianDay(millisNow);
        int dayOfYearStart = CalendarUtil.toJulianDay(millisUntilEvent);

        long millisUntil = millisUntilEvent - millisNow;

        String units = null;
        // This starts as the day gap and keeps that value only in the final "days" branch. The
        // branches above it overwrite it with a minute or hour count.
        int unitsValue = dayOfYearStart - dayOfYearNow;

        // The two time checks come before the day checks. A target 30 minutes away is shown as 30
        // minutes even when it falls on the next calendar day.
        if (millisUntil < 60 * 1000) {
            // One minute, or less
            units = minuteLabel;
            unitsValue = 1;
        } else if (millisUntil < 60 * 60 * 1000) {
            // In minutes
            units = minutesLabel;
            unitsValue = (int) (millisUntil / (60 * 1000));
        } else if (unitsValue == 0) {
            // Today
            if (millisUntil < 2 * 60 * 60 * 1000) {
                // Hour, or less
                units = hourLabel;
                unitsValue = 1;
            } else {
                // In hours (today)
                units = hoursLabel;
                // Integer division truncates, so 3 h 50 min gives 3. The 1–2 hour range is shown
                // as the single-hour label with a value of 1.
                unitsValue = (int) (millisUntil / (60 * 60 * 1000));
            }
        } else if (unitsValue == 1) {
            // Tomorrow
            return starting ? startingTomorrowLabel : endingTomorrowLabel;
        } else {
            // Days
            units = daysLabel;
        }

        String fmt = starting ? startingInLabel : endingInLabel;

        // The resource format gets the count first and the unit label second, e.g. 45 and the
        // minutes label.
        return String.format(Locale.US, fmt, unitsValue, units);
    }

    /**
     * Each label is fetched only if its field is still null. Calling this again therefore costs
     * nothing, but it never picks up changed resources.
     */
    public static void loadLabels(Context context) {
        Resources res = context.getResources();

        if (minuteLabel == null) {
            minuteLabel = res.getString(R.string.minute);
        }
        if (minutesLabel == null) {
            minutesLabel = res.getString(R.string.minutes);
        }
        if (hourLabel == null) {
            hourLabel = res.getString(R.string.hour);
        }
        if (hoursLabel == null) {
            hoursLabel = res.getString(R.string.hours);
        }
        if (daysLabel == null) {
            daysLabel = res.getString(R.string.days);
        }
        if (startingInLabel == null) {
            startingInLabel = res.getString(R.string.calEvent_startingIn);
        }
        if (endingInLabel == null) {
            endingInLabel = res.getString(R.string.calEvent_endingIn);
        }
        if (startingTomorrowLabel == null) {
            startingTomorrowLabel = res.getString(R.string.calEvent_startingTomorrow);
        }
        if (endingTomorrowLabel == null) {
            endingTomorrowLabel = res.getString(R.string.calEvent_endingTomorrow);
        }
    }

    /**
     * Shows the string with each AM/PM marker shrunk to 40% and tinted. If parseAmPmInfo finds no
     * marker, or 24-hour time is on, the text is set unchanged.
     */
    public static void setTextWithSmallAmPm(TextView tv, String str) {
        if (tv == null) {
            return;
        }

        if (Utility.isEmpty(str)) {
            tv.setText("");
            return;
        }

        AmPmInfo amPmInfo = parseAmPmInfo(str);
        if (amPmInfo != null) {

            // The spannable is built from amPmInfo.text, which may be shorter than str when a
            // repeated marker was removed.
            SpannableString spannable = new SpannableString(amPmInfo.text);

            // Dark mode takes the dim dark-theme color; otherwise the inactive text color is used.
            int amPmColor = DesignTheme.isDarkMode() ? ThemeColors.dimTextDark : ThemeColors.textInactive;

            // Each span covers 3 characters: the non-breaking space plus the two marker letters.
            // An offset of 0 means no marker was found in that slot.
            if (amPmInfo.firstAmPmOffset > 0) {
                RelativeSizeSpan smallTextSpan = new RelativeSizeSpan(0.40f);
                int offset1 = amPmInfo.firstAmPmOffset;
                spannable.setSpan(smallTextSpan, offset1, offset1 + 3, 0);
                spannable.setSpan(new ForegroundColorSpan(amPmColor), offset1, offset1 + 3, 0);
            }

            if (amPmInfo.secondAmPmOffset > 0) {
                RelativeSizeSpan smallTextSpan = new RelativeSizeSpan(0.40f);
                int offset2 = amPmInfo.secondAmPmOffset;
                spannable.setSpan(smallTextSpan, offset2, offset2 + 3, 0);
                spannable.setSpan(new ForegroundColorSpan(amPmColor), offset2, offset2 + 3, 0);
            }


            tv.setText(spannable);
            return;

        }

        // Set normally (no ampm offset).
        tv.setText(str);
    }

    /**
     * Result of parseAmPmInfo: the text to display and up to two offsets, each pointing at the
     * non-breaking space before a marker. An offset of 0 means the slot is unused.
     */
    public static class AmPmInfo {
        private int firstAmPmOffset, secondAmPmOffset;
        public String text;
    }

    /**
     * Returns null for empty input, when 24-hour format is on, or when no non-breaking space
     * followed by AM or PM is found.
     */
    public static AmPmInfo parseAmPmInfo(String str) {

        if (Utility.isEmpty(str)) {
            return null;
        }

        if (AppConfig.is24HourFormat()) {
            // No AM/PM when 24 hour time.
            return null;
        }

        AmPmInfo amPmInfo;

        // There are two slots, matching a start and an end time in a range such as the one
        // formatTimeRange produces.
        int[] offset = new int[2];
        boolean[] am = new boolean[2];

        int index = 0;
        for (int x = 0; x < 2; x++) {

            offset[x] = 0;
            am[x] = false;

            try {

                String NBSP = "\u00A0";

                // Each pass searches from just after the previous match, so the second pass finds
                // the next non-breaking space. A space not followed by AM or PM leaves its slot at
                // 0.
                index = str.indexOf(NBSP, index);

                if (index != -1) {
                    // Continue after this space on the next pass.
                    index++;
                    // The two characters after the space are compared with AM and PM; am[x]
                    // records which one was found.
                    String amPmTest = str.substring(index, index + 2);
                    if (Utility.stringEquals("AM", amPmTest)) {
                        offset[x] = index - 1;
                        am[x] = true;
                    } else if (Utility.stringEquals("PM", amPmTest)) {
                        offset[x] = index - 1;
                        am[x] = false;
                    }
                }
            } catch (Exception ex) {
                // substring throws when the space is one of the last two characters. The failure
                // is logged and that slot stays 0.
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EvUtilDateTimeText", "Fuck. Could not getAmPmOffset text=" + str);
            }
        }

        if (offset[0] == 0 && offset[1] == 0) {
            return null;
        }

        String amPmText = null;

        // Start and end share the same AM or PM: drop the first marker and keep only the second.
        if (offset[0] > 0 && offset[1] > 0 && am[0] == am[1]) {
            // If both markers are the same, the first one and its space are cut out, and the
            // second offset moves 3 characters left. "9:00␣AM - 10:00␣AM" has spaces at 4 and 15;
            // the result is "9:00 - 10:00␣AM" with offset 12 and the second slot cleared.
            amPmText = str.substring(0, offset[0]) + str.substring(offset[0] + 3, str.length());
            offset[0] = offset[1] - 3;
            offset[1] = 0;
        }

        amPmInfo = new AmPmInfo();
        amPmInfo.firstAmPmOffset = offset[0];
        amPmInfo.secondAmPmOffset = offset[1];
        amPmInfo.text = amPmText != null ? amPmText : str;
        return amPmInfo;
    }

    /**
     * Splits a minute count into zero-padded hours and minutes, so 605 gives "10:05". Counts of
     * 1440 or more give hours above 23, e.g. 1500 gives "25:00".
     */
    public static String formatMinutesOfDay(int minutesOfDay) {
        int hour = minutesOfDay / 60;
        int minute = minutesOfDay % 60;
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /**
     * Clock time in the default zone. Unlike formatTime, the 12-hour form here has no AM/PM
     * suffix.
     */
    public static String formatClockTime(long timeMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        if (AppConfig.is24HourFormat()) {
            return String.format(Locale.US, "%02d:%02d", hour, minute);
        } else {
            // Maps 0 to 12 and 13–23 to 1–11, while 12 stays 12. So 00:30 gives "12:30" and 13:05
            // gives "1:05".
            hour = hour > 12 ? hour - 12 : (hour == 0 ? 12 : hour);
            return String.format(Locale.US, "%d:%02d", hour, minute);
        }
    }

    /**
     * Chooses the range text from the all-day and multi-day flags of the event, using the raw
     * instance bounds. Bit 1 of flags selects the shortened multi-day forms, and bit 2 is read
     * later by allDayOrDateText.
     */
    public static String eventDateRangeText(Context context, PaddedInstance paddedInstance, int flags) {

        if (paddedInstance == null || paddedInstance.getEvent() == null) {
            return null;
        }

        Tech149Event evt = paddedInstance.getEvent();

        long startTime = paddedInstance.getInstanceStart();
        long endTime = paddedInstance.getInstanceEnd();

        boolean allDay = evt.isAllDay();
        boolean multiDay = evt.isMultiDay();

        // A single all-day day, or a multi-day all-day event with bit 1 set, gives a single start
        // date or the all-day label. Any other multi-day all-day event gets a UTC day/month range.
        if (allDay) {

            if (!multiDay) {
                return allDayOrDateText(context, startTime, flags);

            } else if (multiDay && (flags & 1) == 1) {
                // Flag 1: show only the start date for multi-day events.
                return allDayOrDateText(context, startTime, flags);
            }

            return formatAllDayRange(startTime, endTime);
        }


        // A timed single-day event shows start and end clock times.
        if (!multiDay) {

            return formatTimeRange(startTime, endTime);
        }

        // With bit 1 set, a timed multi-day event shows the multi-day label or a clipped time
        // range. Without it, the event gets a mixed date/time range.
        if (multiDay && (flags & 1) == 1) {

            return multiDayRangeText(context, startTime, endTime);
        }


        return formatTimedRange(startTime, endTime);
    }

    // "Ends" with the day and month of the last day (the end is exclusive, so step back one minute).
    public static String formatEndsDate(Context context, long endTime) {
        // The resource format receives a single day/month string.
        String fmt = context.getResources().getString(R.string.calEvent_ends);

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
        // The end is read in UTC one minute early, so an end at midnight UTC on 12 March reports
        // day 11, month 3.
        cal.setTimeInMillis(endTime - 60000);
        int endMonth = cal.get(Calendar.MONTH) + 1;
        int endDay = cal.get(Calendar.DAY_OF_MONTH);

        return String.format(Locale.US, fmt, formatDayMonth(endDay, endMonth));
    }


    /**
     * Shorter text for a timed event that crosses days. It depends on whether the start is exactly
     * local midnight and whether the event lasts at most 24 hours.
     */
    private static String multiDayRangeText(Context context, long startTime, long endTime) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(startTime);

        int startHour = startCal.get(Calendar.HOUR_OF_DAY);
        int startMinute = startCal.get(Calendar.MINUTE);
        boolean startAtMidnight = startHour == 0 && startMinute == 0;
        // 86400000 ms is 24 hours. An event running from midnight to the next midnight counts as
        // short.
        boolean shortDuration = (endTime - startTime) <= 86400000L;

        // Starting at midnight and running past 24 hours returns the fixed multi-day label.
        if (startAtMidnight && !shortDuration) {
            return context.getResources().getString(R.string.calEvent_multiDay);
        }

        if (startAtMidnight && shortDuration) {
            return EventDateTimeText.formatTimeRange(startTime, endTime);
        }

        // When the start is not at midnight, the range is cut at the start of the next day number
        // after the start, as CalendarUtil computes it. A 22:00 start is therefore shown running
        // up to that day boundary.
        long endDayStart = CalendarUtil.julianDayToMillis(CalendarUtil.toJulianDay(startTime) + 1);
        return EventDateTimeText.formatTimeRange(startTime, endDayStart);
    }

    /**
     * Mixed range for timed multi-day events. Whichever end falls on today shows a clock time, and
     * any other end shows day/month.
     */
    private static String formatTimedRange(long startTime, long endTime) {

        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();

        // Day and month are read before formatTime, which sets the same Calendar to the same time,
        // so the reused Calendar stays consistent.
        cal.setTimeInMillis(startTime);
        int startDay = cal.get(Calendar.DAY_OF_MONTH);
        int startMonth = cal.get(Calendar.MONTH) + 1;
        String startTimeStr = formatTime(cal, startTime);

        cal.setTimeInMillis(endTime);
        int endMonth = cal.get(Calendar.MONTH) + 1;
        int endDay = cal.get(Calendar.DAY_OF_MONTH);
        String endTimeStr = formatTime(cal, endTime);

        int nowInstant = CalendarUtil.toJulianDay(now);
        int startInstant = CalendarUtil.toJulianDay(startTime);
        int endInstant = CalendarUtil.toJulianDay(endTime);

        // If today matches the start day, the start time is shown with the end date; if it matches
        // the end day, the start date is shown with the end time. Otherwise both ends are dates.
        if (nowInstant == startInstant) {
            return String.format(Locale.US, "%s - %s", startTimeStr, formatDayMonth(endDay, endMonth));
        } else if (nowInstant == endInstant) {
            return String.format(Locale.US, "%s - %s", formatDayMonth(startDay, startMonth), endTimeStr);
        }

        return String.format(Locale.US, "%s - %s", formatDayMonth(startDay, startMonth), formatDayMonth(endDay, endMonth));
    }

    // format start/end time of day range.
    private static String formatTimeRange(long startTime, long endTime) {

        // One default-zone Calendar is shared by both calls, since formatTime resets it to the
        // time it is given.
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(startTime);
        String startTimeStr = formatTime(cal, startTime);

        // Equal start and end give a single time with no dash.
        if (endTime != startTime) {
            cal.setTimeInMillis(endTime);
            String endTimeStr = formatTime(cal, endTime);
            return String.format(Locale.US, "%s - %s", startTimeStr, endTimeStr);
        } else {

            return String.format(Locale.US, "%s", startTimeStr);
        }
    }

    /**
     * Formats any instant, not only now, using a fresh default-zone Calendar.
     */
    public static String formatTimeNow(long millis) {
        return formatTime(Calendar.getInstance(), millis);
    }

    /**
     * Sets the caller's Calendar to timeMillis as a side effect. In 12-hour mode the output is the
     * form that parseAmPmInfo scans for.
     */
    public static String formatTime(Calendar cal, long timeMillis) {

        cal.setTimeInMillis(timeMillis);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        if (AppConfig.is24HourFormat()) {
            // 24 hour time
            return String.format(Locale.US, "%02d:%02d", hour, minute);
        }

        // Hour 0 becomes 12 AM, hour 12 stays 12 PM and 13–23 become 1–11 PM. So 17:45 gives
        // "5:45␣PM".
        String amPm = hour >= 12 ? "PM" : "AM";
        if (hour > 12) {
            hour -= 12;
        } else if (hour == 0) {
            hour = 12;
        }

        String NBSP = "\u00A0";
        // A non-breaking space separates the marker, which keeps time and marker on one line and
        // lets setTextWithSmallAmPm find it.
        return String.format(Locale.US, "%d:%02d" + NBSP + "%s", hour, minute, amPm);
    }

    // For all day events, formatTimeRange is not appropriate; show day and month in UTC.
    // The end is exclusive, so step back one minute to the last day.
    static String formatAllDayRange(long startTime, long endTime) {

        // UTC is used so that an all-day date is not moved to a neighbouring day by the local
        // offset.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());

        cal.setTimeInMillis(startTime);

        int startDay = cal.get(Calendar.DAY_OF_MONTH);
        int startMonth = cal.get(Calendar.MONTH) + 1;

        // Stepping back one minute makes a single-day all-day event end on its own day instead of
        // the following one.
        cal.setTimeInMillis(endTime - 60000);
        int endMonth = cal.get(Calendar.MONTH) + 1;
        int endDay = cal.get(Calendar.DAY_OF_MONTH);

        return String.format(Locale.US, "%s - %s", formatDayMonth(startDay, startMonth), formatDayMonth(endDay, endMonth));
    }

    /**
     * Numeric day and month without a year. For day 5 and month 3, German gives "05.03.", Italian,
     * Spanish, Portuguese and French give "05/03", and other languages follow AppConfig's order
     * and separator, e.g. "03/05" for month-first with '/'.
     */
    static String formatDayMonth(int day, int month) {
        if (AppConfig.isLanguage("de")) {
            return String.format(Locale.US, "%02d.%02d.", day, month);
        } else if (AppConfig.isLanguage("it") ||
                AppConfig.isLanguage("es") ||
                AppConfig.isLanguage("pt") ||
                AppConfig.isLanguage("fr")) {
            return String.format(Locale.US, "%02d/%02d", day, month);
        } else {
            char dateSep = AppConfig.getDateSeparator();
            return AppConfig.isDayFirstDateOrder() ?
                    String.format(Locale.US, "%02d%c%02d", day, dateSep, month) :
                    String.format(Locale.US, "%02d%c%02d", month, dateSep, day);
        }
    }

    /**
     * @param method         the reminder method (-1 if none)
     * @param reminderTime1  the first reminderTime (-1 if not used)
     * @param reminderTime2  the second reminderTime (0 if not used)
     * @param reminderTime3  the third reminderTime (0 if not used)
     * @param longForm       True for the long texts; only used when a single reminder is shown.
     */
    static String formatReminders(Context context, int method, int reminderTime1, int reminderTime2, int reminderTime3, boolean longForm) {

        // Either a method of -1 or a first time of -1 means no reminders, and the no-reminder
        // label is returned.
        if (method == -1 || reminderTime1 == -1) {
            return context.getResources().getString(R.string.calEvent_reminderNone);
        }

        // A second time of 0 gives one reminder in the requested form. A non-zero second time with
        // a zero third gives two short forms. Only three non-zero values give the three-part form.
        if (reminderTime2 == 0 || reminderTime3 == 0) {
            if (reminderTime2 == 0) {
                // Just the first one.
                return formatReminder(context, reminderTime1, longForm);
            }

            // Joined with " / " through joinNonEmpty, so an empty piece adds no separator.
            String reminderStr1 = formatReminder(context, reminderTime1, false);
            String reminderStr2 = formatReminder(context, reminderTime2, false);
            return Utility.joinNonEmpty(reminderStr1, reminderStr2, " / ");
        }

        String reminderStr1 = formatReminder(context, reminderTime1, false);
        String reminderStr2 = formatReminder(context, reminderTime2, false);
        String reminderStr3 = formatReminder(context, reminderTime3, false);
        String s = Utility.joinNonEmpty(reminderStr1, reminderStr2, " / ");
        s = Utility.joinNonEmpty(s, reminderStr3, " / ");
        return s;
    }

    /**
     * Picks the largest unit that fits and truncates. 90 minutes gives 1 hour, 2880 gives 2 days
     * and 20160 gives 2 weeks. The chosen resource format receives that single count.
     */
    private static String formatReminder(Context context, int minutes, boolean longForm) {

        Resources res = context.getResources();

        int nUnits = minutes;
        int nFmt = -1;

        // Zero minutes uses the "at event" text and has no count.
        if (minutes == 0) {
            return res.getString(longForm ? R.string.calEvent_reminderAtEvent : R.string.calEvent_reminderAtEventShort);

        } else if (minutes < minutesPerHour) {
            nFmt = longForm ? R.string.calEvent_reminderMinBefore : R.string.calEvent_reminderMinBeforeShort;

        } else if (minutes < minutesPerDay) {
            nFmt = longForm ? R.string.calEvent_reminderHourBefore : R.string.calEvent_reminderHourBeforeShort;
            nUnits = minutes / minutesPerHour;

        } else if (minutes < minutesPerWeek) {
            nFmt = longForm ? R.string.calEvent_reminderDayBefore : R.string.calEvent_reminderDayBeforeShort;
            nUnits = minutes / minutesPerDay;

        } else {
            nFmt = longForm ? R.string.calEvent_reminderWeekBefore : R.string.calEvent_reminderWeekBeforeShort;
            nUnits = minutes / minutesPerWeek;
        }

        String str = res.getString(nFmt);
        return String.format(Locale.US, str, nUnits);
    }

    /**
     * Reads the resolved method and up to three reminder times from the event, and formats them in
     * long form. Returns null for a null event.
     */
    public static String reminderSummary(Context context, Tech149Event evt) {

        if (evt == null) {
            return null;
        }

        int method = evt.getResolvedReminderType(context);
        int reminderTime1 = evt.getReminderMin(context);
        int reminderTime2 = evt.getReminderMin2(context);
        int reminderTime3 = evt.getReminderMin3(context);

        return EventDateTimeText.formatReminders(context, method, reminderTime1, reminderTime2, reminderTime3, true);
    }

    // e.g. "Apr 17" for single day, or "All day" when allDaySummary is true.
    static String allDayOrDateText(Context context, long startTime, int flags) {

        Resources res = context.getResources();
        // Bit 2 of flags swaps the date for the all-day label.
        boolean allDaySummary = (flags & 2) == 2;

        return allDaySummary ?
                res.getString(R.string.calEvent_allDay) :
                formatDateInZone(startTime, TimeZone.getTimeZone("UTC"), false);
    }

    // create a string like "May 15, 2016" or "15 mayo 2016" or "3 май 2016"
    public static String formatDate(long timeMillis, boolean yearLong) {
        // Uses the default zone; all-day callers use formatDateInZone with UTC instead.
        return formatDateInZone(timeMillis, TimeZone.getDefault(), yearLong);
    }

    /**
     * Day, month and optional year in the language's usual order. Only German uses a numeric
     * month; the other forms use the locale's long month name.
     */
    public static String formatDateInZone(long timeMillis, TimeZone tz, boolean yearLong) {
        Calendar cal = Calendar.getInstance(tz, Locale.getDefault());

        cal.setTimeInMillis(timeMillis);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);

        if (AppConfig.isLanguage("de")) {
            int month = cal.get(Calendar.MONTH) + 1; // In Java, Jan=0, Dec=11
            return yearLong ?
                    String.format(Locale.US, "%02d.%02d.%d", day, month, year) :
                    String.format(Locale.US, "%02d.%02d.", day, month);
        } else if (AppConfig.isLanguage("it") ||
                AppConfig.isLanguage("es") ||
                AppConfig.isLanguage("pt") ||
                AppConfig.isLanguage("fr")) {
            String month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            return yearLong ?
                    String.format(Locale.US, "%d %s %d", day, month, year) :
                    String.format(Locale.US, "%d %s", day, month);
        } else {
            String month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            if (AppConfig.isDayFirstDateOrder()) {
                return yearLong ?
                        String.format(Locale.US, "%d %s %d", day, month, year) :
                        String.format(Locale.US, "%d %s", day, month);
            } else {
                // Month-first languages put the month name first and a comma before the year, e.g.
                // "May 15, 2016".
                return yearLong ?
                        String.format(Locale.US, "%s %d, %d", month, day, year) :
                        String.format(Locale.US, "%s %d", month, day);
            }
        }
    }

    // format: May 17, 2016 4:23 AM
    public static String formatDateAndTime(long timeMillis, boolean yearLong) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        // The date and time are each formatted in the default zone and joined with one space.
        String dateStr = formatDate(timeMillis, yearLong);
        String timeStr = formatTime(cal, timeMillis);
        return Utility.joinNonEmpty(dateStr, timeStr, " ");
    }

    /**
     * Sets the caller's tempCal to millisStart and reads the year from it in that Calendar's zone.
     * formatDayDate reads the rest in the default zone.
     */
    public static String formatDayDateYear(Calendar tempCal, long millisStart, int style1, int style2) {
        String s = formatDayDate(millisStart, style1, style2);
        tempCal.setTimeInMillis(millisStart);
        int year = tempCal.get(Calendar.YEAR);
        if (AppConfig.isLanguage("it") ||
                AppConfig.isLanguage("es") ||
                AppConfig.isLanguage("pt") ||
                AppConfig.isLanguage("fr") ||
                AppConfig.isLanguage("de")) {
            return s + " " + (year);
        } else {
            // Only month-first languages outside the listed ones get a comma before the year.
            return AppConfig.isDayFirstDateOrder() ?
                    s + " " + (year) :
                    s + ", " + (year);
        }
    }

    /**
     * Passes the styles straight through, with the default zone.
     */
    public static String formatDayDate(long timeMillis, int style1, int style2) {
        return formatDayDateInZone(timeMillis, TimeZone.getDefault(), style1, style2);
    }

    // Weekday plus day and month; a style of 2 gives the long name, anything else the short one.
    static String formatDayDateInZone(long timeMillis, TimeZone tz, int dayStyle, int monthStyle) {
        Calendar cal = Calendar.getInstance(tz, Locale.getDefault());

        cal.setTimeInMillis(timeMillis);

        // Any style other than 2 (Calendar.LONG) becomes SHORT_FORMAT. The checks below compare
        // monthStyle with SHORT_FORMAT to choose numeric output.
        dayStyle = dayStyle == 2 ? 2 : Calendar.SHORT_FORMAT;
        monthStyle = monthStyle == 2 ? 2 : Calendar.SHORT_FORMAT;

        String month = cal.getDisplayName(Calendar.MONTH, monthStyle, Locale.getDefault());
        int m = cal.get(Calendar.MONTH) + 1; // In Java, Jan=0, Dec=11
        String weekday = cal.getDisplayName(Calendar.DAY_OF_WEEK, dayStyle, Locale.getDefault());
        int d = cal.get(Calendar.DAY_OF_MONTH);

        if (AppConfig.isLanguage("de")) {
            // German short month style gives "Montag 05.03.", and the long style gives the day
            // with a dot and the month name.
            return monthStyle == Calendar.SHORT_FORMAT ?
                    String.format(Locale.US, "%s %02d.%02d.", weekday, d, m) :
                    String.format(Locale.US, "%s %d. %s", weekday, d, month);
        } else if (AppConfig.isLanguage("it") ||
                AppConfig.isLanguage("fr")) {
            return monthStyle == Calendar.SHORT_FORMAT ?
                    String.format(Locale.US, "%s %02d/%02d", weekday, d, m) :
                    String.format(Locale.US, "%s %d %s", weekday, d, month);
        } else if (AppConfig.isLanguage("es") ||
                AppConfig.isLanguage("pt")) {
            return monthStyle == Calendar.SHORT_FORMAT ?
                    String.format(Locale.US, "%s %02d/%02d", weekday, d, m) :
                    String.format(Locale.US, "%s %d de %s", weekday, d, month);
        } else {
            // Languages not listed always use the month name in the locale's order; monthStyle
            // only sets how long that name is.
            if (AppConfig.isDayFirstDateOrder()) {
                return String.format(Locale.US, "%s %d %s", weekday, d, month);
            } else {
                return String.format(Locale.US, "%s %s %d", weekday, month, d);
            }
        }
    }

    // Range of weekday names, like "Tuesday" to "Wednesday".
    private static String formatWeekDayRange(Context context, long startTime, long endTime, boolean allDay) {

        Resources res = context.getResources();

        // All-day events read weekdays in UTC; timed events use the default zone.
        Calendar cal = allDay ?
                Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault()) :
                Calendar.getInstance();

        cal.setTimeInMillis(startTime);
        String startTimeStr = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

        cal.setTimeInMillis(endTime - 60000); // The end is exclusive; step back one minute
        String endTimeStr = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

        String rangeFmt = res.getString(R.string.calEvent_weekDayMultiDay);

        // The resource format receives the start and end weekday names. It is formatted in the
        // default locale.
        return String.format(rangeFmt, startTimeStr, endTimeStr);
    }

    // Single day: the full weekday and date, or the weekday name in UTC for all-day events.
    private static String allDayWeekDayText(Context context, long startTimeMillis, boolean allDay) {

        Resources res = context.getResources();

        // Timed single-day events get long weekday, day and short month, with no time.
        if (!allDay) {

            // Just return the date
            return formatDayDate(startTimeMillis, Calendar.LONG, Calendar.SHORT);
        }

        // For all-day events only the UTC weekday name is shown, placed in the all-day resource
        // format.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
        cal.setTimeInMillis(startTimeMillis);

        String startTimeStr = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        String rangeFmt = res.getString(R.string.calEvent_weekDayAllDay);

        return String.format(rangeFmt, startTimeStr);
    }

    // Similar to eventDateRangeText, only when it's formatted as a single date.
    public static String eventDateSummary(Context context, PaddedInstance paddedInstance) {

        // Returns null for a null instance or event. Unlike eventDateRangeText, it takes no flags
        // and shows no clock times.
        if (paddedInstance == null || paddedInstance.getEvent() == null) {
            return null;
        }

        Tech149Event evt = paddedInstance.getEvent();

        long startMillis = paddedInstance.getInstanceStart();
        long endMillis = paddedInstance.getInstanceEnd();

        boolean allDay = evt.isAllDay();
        boolean multiDay = evt.isMultiDay();

        // Multi-day events of either kind show a weekday range. A single day shows one weekday, or
        // a weekday with a date.
        if (multiDay) {
            return formatWeekDayRange(context, startMillis, endMillis, allDay);
        }

        // It's a single day event. Show the full date only (weekday, date),
        // since no time display will be shown.

        return allDayWeekDayText(context, startMillis, allDay);
    }


}
