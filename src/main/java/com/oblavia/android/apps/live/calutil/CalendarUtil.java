package com.oblavia.android.apps.live.calutil;

import com.oblavia.android.apps.live.framework.AppConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static date arithmetic shared by the app. Days are julian day numbers as
 * android.text.format.Time.getJulianDay gives them: 2440588 is 1 Jan 1970, a day is counted in
 * the default zone unless a method says UTC, and consecutive days differ by 1. All-day events are
 * held as UTC midnights; the offset helpers move them to and from local time.
 */
public class CalendarUtil {

    /** Julian day number of 1 Jan 1970. */
    private static final int EPOCH_JULIAN_DAY = 2440588;
    private static final long DAY_MILLIS = 86400000L;

    public static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");

    // ---------------------------------------------------------------- julian days

    /** Julian day of millis in the given zone. */
    public static int toJulianDayInZone(long millis, TimeZone tz) {
        return (int) (Math.floorDiv(millis + tz.getOffset(millis), DAY_MILLIS) + EPOCH_JULIAN_DAY);
    }

    /** Julian day of millis in the default zone. */
    public static int toJulianDay(long millis) {
        return toJulianDayInZone(millis, TimeZone.getDefault());
    }

    /**
     * Local midnight that starts the julian day. Built with Calendar, so a day after a DST change
     * still starts at 00:00.
     */
    public static long julianDayToMillis(int julianDay) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(1970, Calendar.JANUARY, 1);
        cal.add(Calendar.DAY_OF_MONTH, julianDay - EPOCH_JULIAN_DAY);
        return cal.getTimeInMillis();
    }

    /** UTC midnight that starts the julian day. */
    public static long julianDayToUtcMillis(int julianDay) {
        return (julianDay - EPOCH_JULIAN_DAY) * DAY_MILLIS;
    }

    // ---------------------------------------------------------------- weeks and months

    /** Calendar.SUNDAY .. Calendar.SATURDAY of a julian day; day 2440588 is a Thursday. */
    private static int dayOfWeek(int julianDay) {
        return Math.floorMod(julianDay + 1, 7) + 1;
    }

    /**
     * Day of the grid start: the first day of the week (AppConfig's first day) on or before date,
     * whose Calendar weekday is dayOfWeek.
     */
    public static int getGridStart(int date, int dayOfWeek) {
        int firstDay = AppConfig.getFirstDayOfWeek2();
        return date - Math.floorMod(dayOfWeek - firstDay, 7);
    }

    /** First day of the week holding julianDay, by AppConfig's first day of week. */
    public static int getWeekStart(int julianDay) {
        return getGridStart(julianDay, dayOfWeek(julianDay));
    }

    private static Calendar calendarOf(int julianDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(julianDayToMillis(julianDay));
        return cal;
    }

    public static int getDayOfMonth(int julianDay) {
        return calendarOf(julianDay).get(Calendar.DAY_OF_MONTH);
    }

    public static int getYear(int julianDay) {
        return calendarOf(julianDay).get(Calendar.YEAR);
    }

    /** Long month name in the default locale. */
    public static String getMonthName(int julianDay) {
        return calendarOf(julianDay).getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
    }

    // ---------------------------------------------------------------- day ends

    /** Exclusive end of the local day that starts at dayStart: the next local midnight. */
    public static long getDayEndMillis(long dayStart) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dayStart);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }

    /** Exclusive end of an all-day event that starts at the UTC midnight dtStart. */
    public static long getAllDayEnd(long dtStart) {
        return dtStart + DAY_MILLIS;
    }

    // ---------------------------------------------------------------- zone offsets

    /** fromZone's offset minus toZone's offset at millis. */
    public static long getTimeZoneOffsetDelta(long millis, TimeZone fromZone, TimeZone toZone) {
        return (long) fromZone.getOffset(millis) - toZone.getOffset(millis);
    }

    /**
     * The default zone's offset minus zoneId's at millis. For "UTC" this is the local offset, so a
     * UTC midnight minus it is the local midnight of the same date.
     */
    public static long getTimeZoneOffset(long millis, String zoneId) {
        return getTimeZoneOffsetDelta(millis, TimeZone.getDefault(), TimeZone.getTimeZone(zoneId));
    }

    /** The default zone's offset from UTC at millis. */
    public static long getLocalTimeZoneOffset(long millis) {
        return TimeZone.getDefault().getOffset(millis);
    }

    public static boolean inDaylightTime(long millis) {
        return TimeZone.getDefault().inDaylightTime(new Date(millis));
    }

    // ---------------------------------------------------------------- text

    private static String format(String pattern, TimeZone tz, long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setTimeZone(tz);
        return sdf.format(new Date(millis));
    }

    /** Local date and time for logs, e.g. "2024-05-17 16:23:05". */
    public static String formatDate(long millis) {
        return format("yyyy-MM-dd HH:mm:ss", TimeZone.getDefault(), millis);
    }

    /** Local date for logs, e.g. "2024-05-17". */
    public static String formatDateString(long millis) {
        return format("yyyy-MM-dd", TimeZone.getDefault(), millis);
    }

    /** UTC date, e.g. "2024-05-17". */
    public static String formatUtcDate(long millis) {
        return format("yyyy-MM-dd", UTC_ZONE, millis);
    }

    /** UTC date and time for logs, e.g. "2024-05-17 00:00:00 UTC". */
    public static String formatUtcMillis(long millis) {
        return format("yyyy-MM-dd HH:mm:ss 'UTC'", UTC_ZONE, millis);
    }

    /** The current local time with milliseconds, for log lines. */
    public static String getTimestamp() {
        return format("yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getDefault(), System.currentTimeMillis());
    }

    /** Local date in a java.text.DateFormat style (DateFormat.LONG is 1). */
    public static String formatDate(long millis, int style) {
        return DateFormat.getDateInstance(style, Locale.getDefault()).format(new Date(millis));
    }

    /** Local time of day in the app's 12/24-hour setting, with seconds if asked. */
    public static String formatTime(long millis, boolean withSeconds) {
        String pattern = AppConfig.is24HourFormat() ? "HH:mm" : "h:mm";
        if (withSeconds) pattern += ":ss";
        if (!AppConfig.is24HourFormat()) pattern += " a";
        return format(pattern, TimeZone.getDefault(), millis);
    }

    /** RFC 3339 date-time in zone zoneId (the default zone when null), e.g. "2024-05-17T16:23:00+02:00". */
    public static String toRfc3339(long millis, String zoneId) {
        TimeZone tz = (zoneId == null) ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneId);
        return format("yyyy-MM-dd'T'HH:mm:ssXXX", tz, millis);
    }
}
