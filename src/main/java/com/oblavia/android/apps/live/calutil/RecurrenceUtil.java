package com.oblavia.android.apps.live.calutil;

import android.content.Context;
import android.content.res.Resources;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RecurrenceUtil
{
  public static final int RR_NONE = 0;
  public static final int RR_DAILY = 1;
  public static final int RR_WEEKLY = 2; // business days
  public static final int RR_WEEKLY_DAY = 3;
  public static final int RR_MONTHLY_DAY = 4;
  public static final int RR_MONTHLY_DATE = 5;
  public static final int RR_YEARLY = 6;
  private static final String COUNT = "COUNT";
  private static final String BYDAY = "BYDAY";
  private static final String INTERVAL = "INTERVAL";
  private static final String UNTIL = "UNTIL";
  /**
   * BYDAY must match this string exactly for parseRule to choose RR_WEEKLY. Any other order, such
   * as "TU,MO,WE,TH,FR", becomes RR_WEEKLY_DAY.
   */
  private static final String notWeekly = "MO,TU,WE,TH,FR";
  // Number of milliseconds in a week.
  private static final long WEEK_SECONDS = 604800000;
  // Number of milliseconds in a day.
  private static final long DAY_SECONDS = 86400000;
  /**
   * The structure containing the parsed components of a recurrence
   * rule.
   */
  public static class RecurrenceRule
  {
    /**
     * -1 marks a field the rule did not give. type stays -1 when parseRule matches no FREQ. setPos
     * 1 lets getNthDayOfMonth take the ordinal from BYDAY.
     */
    private int type = -1;
    public String freq = null;
    public String byDay = null;
    public int month = -1;
    public int dayOfMonth = -1;
    public int setPos = 1;
    public int interval = -1;
    private int count = -1;
    private long until = -1;
    public int getType()
    {
      return type;
    }
    public long getUntil()
    {
      return until;
    }
    public String getByDay()
    {
      return byDay;
    }
    public int getCount()
    {
      return count;
    }
    public int getInterval()
    {
      return interval;
    }
    /**
     * Accepts an empty byDay or exactly one day code. "MO", "2TU" and "-1FR" each hold two
     * letters, while "MO,WE" holds four and fails.
     */
    private boolean hasValidDayCodes()
    {
      if (Utility.isEmpty(byDay))
        return true;
      int count = 0;
      for (char c : byDay.toCharArray())
      {
        if (Character.isLetter(c))
          ++count;
      }
      if (count != 2)
        return false;
      return true;
    }
    private boolean startsOnDayCode(long start)
    {
      if (Utility.isEmpty(byDay))
        return true;
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(start);
      return parseWeekdays(byDay)[cal.get(Calendar.DAY_OF_WEEK)];
    }
    /**
     * Returns start while current is before it, and otherwise the first occurrence strictly after
     * current. Returns 0 when UNTIL or COUNT ends the series, or when the type matches no branch.
     */
    public long getNextOccurrence(long start, long current)
    {
      if (current < start)
        return start;
      long next = 0;
      // Order matters here. One day code on the start's weekday steps a whole week at a time, while
      // other codes or the M-F set walk day by day.
      if ((type == RR_WEEKLY_DAY) && hasValidDayCodes() && startsOnDayCode(start))
      {
        // A single weekday repeats at a fixed weekly interval.
        next = nextFixedInterval(start, current, WEEK_SECONDS);
      }
      else if ((type == RR_WEEKLY_DAY) || (type == RR_WEEKLY))
      {
        next = nextWeekly(start, current);
      }
      else if (type == RR_DAILY)
      {
        next = nextFixedInterval(start, current, DAY_SECONDS);
      }
      else if (type == RR_MONTHLY_DATE)
      {
        next = nextMonthlyByDate(start, current);
      }
      else if (type == RR_MONTHLY_DAY)
      {
        next = nextMonthlyByDay(start, current);
      }
      else if (type == RR_YEARLY)
      {
        next = nextYearly(start, current);
      }
      return next;
    }
    private long nextFixedInterval(long start, long current, long increment)
    {
      // Apply interval, if any.
      if (interval != -1)
        increment *= interval;
      // Steps are fixed multiples of milliseconds, so across a DST change each candidate sits one
      // hour off the start's wall-clock time. Shifting current by that same hour lets the loop
      // compare unadjusted candidates as if they were already corrected.
      boolean beginDst = CalendarUtil.inDaylightTime(start);
      boolean currentDst = CalendarUtil.inDaylightTime(current);
      if ((beginDst) && (!currentDst))
        current -= 3600000;
      else if ((!beginDst) && (currentDst))
        current += 3600000;
      long newStart = start;
      // The start itself is occurrence 1, so COUNT=3 allows two steps and the third returns 0.
      int occurrence = 1;
      while (newStart <= current)
      {
        newStart += increment;
        ++occurrence;
        if (pastUntil(newStart))
          return 0;
        if (exceedsCount(occurrence))
          return 0;
      }
      // Have to check again for DST.
      currentDst = CalendarUtil.inDaylightTime(newStart);
      // Puts the result back on the start's wall-clock hour. Going into DST this moves it an hour
      // earlier, which can land at or before current, so one more step is taken.
      if ((beginDst) && (!currentDst))
        newStart += 3600000;
      else if ((!beginDst) && (currentDst))
      {
        newStart -= 3600000;
        if (newStart <= current)
          newStart += increment;
      }
      return newStart;
    }
    private long nextYearly(long start, long current)
    {
      Calendar eventTime = Calendar.getInstance();
      eventTime.setTimeInMillis(start);
      int year = eventTime.get(Calendar.YEAR);
      // BYMONTH is 1-based, while Calendar months are 0-based.
      int month = this.month - 1;
      int dayOfMonth = this.dayOfMonth;
      int hour = eventTime.get(Calendar.HOUR_OF_DAY);
      int minute = eventTime.get(Calendar.MINUTE);
      // Dropping seconds, milliseconds and the old date lets the set call below define the whole
      // time.
      eventTime.clear();
      var currentInterval = 1;
      if (interval != -1)
        currentInterval = interval;
      // Start with the start date and iterate forward to find
      // the next matching date.
      long newStart = start;
      int occurrence = 1;
      while (newStart <= current)
      {
        year += currentInterval;
        // With BYDAY the day is recomputed each year, since the Nth weekday falls on a different
        // date.
        if (!Utility.isEmpty(byDay))
          dayOfMonth = getNthDayOfMonth(byDay, year, month, setPos);
        eventTime.set(year, month, dayOfMonth, hour, minute, 0);
        newStart = eventTime.getTimeInMillis();
        ++occurrence;
        if (pastUntil(newStart))
          return 0;
        if (exceedsCount(occurrence))
          return 0;
      }
      return newStart;
    }
    private long nextMonthlyByDate(long start, long current)
    {
      Calendar eventTime = Calendar.getInstance();
      eventTime.setTimeInMillis(start);
      int year = eventTime.get(Calendar.YEAR);
      int month = eventTime.get(Calendar.MONTH);
      int dayOfMonth = this.dayOfMonth;
      int hour = eventTime.get(Calendar.HOUR_OF_DAY);
      int minute = eventTime.get(Calendar.MINUTE);
      eventTime.clear();
      var currentInterval = 1;
      if (interval != -1)
        currentInterval = interval;
      // Start with the start date and iterate forward to find
      // the next matching date.
      long newStart = start;
      int occurrence = 1;
      while (newStart <= current)
      {
        // month may pass 11. The lenient Calendar rolls it into later years, so month 13 is
        // February of the next year. A day past the month's end rolls into the following month the
        // same way. Calendar works in local wall-clock time, so no DST hour shift is needed here.
        month += currentInterval;
        eventTime.set(year, month, dayOfMonth, hour, minute, 0);
        newStart = eventTime.getTimeInMillis();
        ++occurrence;
        if (pastUntil(newStart))
          return 0;
        if (exceedsCount(occurrence))
          return 0;
      }
      return newStart;
    }
    private long nextMonthlyByDay(long start, long current)
    {
      Calendar eventTime = Calendar.getInstance();
      eventTime.setTimeInMillis(start);
      int year = eventTime.get(Calendar.YEAR);
      int month = eventTime.get(Calendar.MONTH);
      int hour = eventTime.get(Calendar.HOUR_OF_DAY);
      int minute = eventTime.get(Calendar.MINUTE);
      eventTime.clear();
      int currentInterval = 1;
      if (interval != -1)
        currentInterval = interval;
      // Start with the start date and iterate forward to find
      // the next matching date.
      long newStart = start;
      int occurrence = 1;
      while (newStart <= current)
      {
        month += currentInterval;
        int dayOfMonth = getNthDayOfMonth(byDay, year, month, setPos);
        eventTime.set(year, month, dayOfMonth, hour, minute, 0);
        newStart = eventTime.getTimeInMillis();
        ++occurrence;
        if (pastUntil(newStart))
          return 0;
        if (exceedsCount(occurrence))
          return 0;
      }
      return newStart;
    }
    private long nextWeekly(long start, long current)
    {
      Calendar eventTime = Calendar.getInstance();
      eventTime.setTimeInMillis(start);
      // dayOfWeek tracks the weekday of newStart as it advances. days is indexed by
      // Calendar.SUNDAY..SATURDAY (1..7).
      int dayOfWeek = eventTime.get(Calendar.DAY_OF_WEEK);
      boolean[] days = parseWeekdays(byDay);
      int currentInterval = 1;
      if (interval != -1)
        currentInterval = interval;
      boolean beginDst = CalendarUtil.inDaylightTime(start);
      long newStart = start;
      int occurrence = 1;
      while (newStart <= current)
      {
        for (int i = 0; i < 7; i++)
        {
          newStart += DAY_SECONDS;
          // With an interval, the extra weeks are skipped as the walk leaves Sunday, so weeks
          // count from Monday. With INTERVAL=2, a step out of Sunday lands on the Monday eight
          // days later.
          if (currentInterval > 1)
          {
            if (dayOfWeek == Calendar.SUNDAY)
            {
              newStart += ((currentInterval - 1) * WEEK_SECONDS);
            }
          }
          if (dayOfWeek == Calendar.SATURDAY)
            dayOfWeek = Calendar.SUNDAY;
          else
            ++dayOfWeek;
          if (days[dayOfWeek])
            break;
        }
        ++occurrence;
        if (pastUntil(newStart))
          return 0;
        if (exceedsCount(occurrence))
          return 0;
      }
      // Have to check again for DST.
      boolean currentDst = CalendarUtil.inDaylightTime(newStart);
      // This is the same wall-clock correction as in nextFixedInterval. When the hour earlier
      // falls at or before current, the walk resumes to the next flagged weekday.
      if ((beginDst) && (!currentDst))
        newStart += 3600000;
      else if ((!beginDst) && (currentDst))
      {
        newStart -= 3600000;
        if (newStart <= current)
        {
          for (int i = 0; i < 7; i++)
          {
            newStart += DAY_SECONDS;
            if (dayOfWeek == Calendar.SATURDAY)
              dayOfWeek = Calendar.SUNDAY;
            else
              ++dayOfWeek;
            if (days[dayOfWeek])
              break;
          }
        }
      }
      return newStart;
    }
    /**
     * A count of -1 means no limit. occurrence is 1-based and includes the start.
     */
    private boolean exceedsCount(int occurrence)
    {
      if (count == -1)
        return false;
      if (occurrence > count)
        return true;
      return false;
    }
    /**
     * Only times strictly later than until are past, so an occurrence exactly at until is kept. An
     * until of -1 means no end.
     */
    private boolean pastUntil(long start)
    {
      if (until == -1)
        return false;
      if (start > until)
        return true;
      return false;
    }
    public void parseUntil(String rawString)
    {
      SimpleDateFormat parser = null;
      if (Utility.isEmpty(rawString))
        return;
      // A date-only value or one at midnight is read as a date in the default zone. parse stops
      // after the yyyyMMdd digits, so any time suffix is ignored. Timed values are read as UTC
      // with or without the trailing Z.
      if ((rawString.length() == 8)
          || (rawString.contains("T000000")))
      {
        parser = new SimpleDateFormat("yyyyMMdd", Locale.US);
      }
      else
      {
        if (rawString.charAt(rawString.length() - 1) == 'Z')
        {
          parser = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
          parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        else
        {
          parser = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
          parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
      }
      Date date = null;
      try
      {
        date = parser.parse(rawString);
        until = date.getTime();
      }
      catch (ParseException e)
      {
        // An unparseable UNTIL means no end date. An empty one leaves until unchanged.
        until = -1;
      }
    }
  }
  /**
   * Returns the date for the Xth day of the month. If the day code
   * starts with '-' the date is counted backwards from the end of the month.
   *
   * @param byDay   the day code
   * @param year    the year
   * @param month   the month (Calendar.JANUARY, etc.)
   * @param setPos  Xth value
   *
   * @return the date
   */
  private static int getNthDayOfMonth(String byDay,
                                      int year,
                                      int month,
                                      int setPos)
  {
    if (Utility.isEmpty(byDay))
      return 1;
    if (byDay.length() < 2)
      return 1;
    var lastOfMonth = 0;
    var count = 0;
    var fromTheEnd = false;
    var occurrence = setPos;
    // A BYSETPOS above 1 wins. Otherwise one leading digit of byDay gives the ordinal, and a
    // leading '-' counts from the month's end. "2TU" gives the second Tuesday, "-1FR" the last
    // Friday, and a code with no digit counts as 1.
    if (setPos <= 1)
    {
      occurrence = byDay.charAt(0);
      if (occurrence == '-')
      {
        occurrence = byDay.charAt(1);
        if (Character.isDigit((char) occurrence))
        {
          occurrence -= '0';
          fromTheEnd = true;
        }
        else
          occurrence = 1;
      }
      else if (Character.isDigit((char) occurrence))
        occurrence -= '0';
      else
        occurrence = 1;
    }
    Calendar monthCal = Calendar.getInstance();
    monthCal.clear();
    monthCal.set(year, month, 1);
    lastOfMonth = monthCal.getActualMaximum(Calendar.DAY_OF_MONTH);
    int dayOfWeek;
    // The first code found in MO..SA order is used. Anything else, including an unknown code,
    // means Sunday.
    if (byDay.contains("MO"))
      dayOfWeek = Calendar.MONDAY;
    else if (byDay.contains("TU"))
      dayOfWeek = Calendar.TUESDAY;
    else if (byDay.contains("WE"))
      dayOfWeek = Calendar.WEDNESDAY;
    else if (byDay.contains("TH"))
      dayOfWeek = Calendar.THURSDAY;
    else if (byDay.contains("FR"))
      dayOfWeek = Calendar.FRIDAY;
    else if (byDay.contains("SA"))
      dayOfWeek = Calendar.SATURDAY;
    else
      dayOfWeek = Calendar.SUNDAY;
    Calendar cal = Calendar.getInstance();
    cal.clear();
    var result = 0;
    if (!fromTheEnd)
    {
      for (result = 1; result <= lastOfMonth; ++result)
      {
        cal.set(year, month, result);
        var dayLabel = cal.get(Calendar.DAY_OF_WEEK);
        if (dayLabel == dayOfWeek)
          ++count;
        if (count == occurrence)
          break;
      }
      // A missing occurrence, such as a fifth Monday in a month with four, falls back to the 1st.
      return (result > lastOfMonth) ? 1 : result;
    }
    else
    {
      for (result = lastOfMonth; result > 0; --result)
      {
        cal.set(year, month, result);
        var dayLabel = cal.get(Calendar.DAY_OF_WEEK);
        if (dayLabel == dayOfWeek)
          ++count;
        if (count == occurrence)
          break;
      }
      return (result == 0) ? 1 : result;
    }
  }
  /**
   * Builds a recurrence rule based on default choices for the current
   * date.
   *
   * @param currentEvent the event to build the rule for
   * @param freq the recurrence frequency
   * @param count number of times to repeat (-1 for ignore)
   * @param untilDate stop repeating on this date (-1 for ignore)
   * @param interval repeat every other day, etc. (-1 for ignore)
   * @param byDay day codes (empty for the weekday of the event)
   *
   * @return recurrence rule
   */
  public static String buildRule(Tech149Event currentEvent,
                                 int freq,
                                 int count,
                                 long untilDate,
                                 int interval,
                                 String byDay)
  {
    // Only event types 2 and 3 take a rule. Null is returned for all others and for RR_NONE.
    boolean containKeyword = (currentEvent != null)
                             && ((currentEvent.getType() == 2)
                                 || (currentEvent.getType() == 3));
    if ((currentEvent == null) || (!containKeyword))
      return null;
    if (freq == RR_NONE)
      return null;
    // Get date for current event.
    Calendar cal = null;
    if (currentEvent.isAllDay())
    {
      // All-day starts are read in UTC, as in getEventCalendar, so the weekday and date come from
      // the UTC day.
      cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }
    else
    {
      cal = Calendar.getInstance();
    }
    cal.setTimeInMillis(currentEvent.getDTStart());
    StringBuilder builder = new StringBuilder();
    builder.append("FREQ");
    builder.append("=");
    switch (freq)
    {
      case RR_DAILY: {
        builder.append("DAILY");
        appendInterval(builder, interval);
        break;
      }
      case RR_WEEKLY: {
        // Business days (M-F)
        builder.append("WEEKLY");
        // The business-day rule ignores interval and byDay.
        builder.append(";");
        builder.append(BYDAY);
        builder.append("=");
        builder.append(notWeekly);
        break;
      }
      case RR_WEEKLY_DAY: {
        // Repeat on specific day.
        builder.append("WEEKLY");
        appendInterval(builder, interval);
        builder.append(";");
        builder.append(BYDAY);
        builder.append("=");
        if (!Utility.isEmpty(byDay))
          builder.append(byDay);
        else
          builder.append(getWeekdayCode(cal, currentEvent.getDTStart()));
        break;
      }
      case RR_MONTHLY_DAY: {
        // Repeat on Nth day of the week.
        builder.append("MONTHLY");
        appendInterval(builder, interval);
        builder.append(";");
        builder.append(BYDAY);
        builder.append("=");
        builder.append(getWeekdayCode(cal, currentEvent.getDTStart()));
        builder.append(";");
        builder.append("BYSETPOS");
        builder.append("=");
        // Append ordinal value: 1st, 2nd, 3rd, 4th
        int setPos = getWeekOfMonth(cal, currentEvent.getDTStart());
        builder.append(setPos);
        break;
      }
      case RR_MONTHLY_DATE: {
        // Repeat on Dth of every (Nth) month. This may end up
        // repeating on a different day of the week if the number
        // of days in the months varies.
        builder.append("MONTHLY");
        appendInterval(builder, interval);
        builder.append(";");
        builder.append("BYMONTHDAY");
        builder.append("=");
        builder.append(cal.get(Calendar.DAY_OF_MONTH));
        break;
      }
      case RR_YEARLY: {
        // Repeat on month and day.
        // Note: Calendar months are 0-based.
        builder.append("YEARLY");
        appendInterval(builder, interval);
        builder.append(";");
        builder.append("BYMONTHDAY");
        builder.append("=");
        builder.append(cal.get(Calendar.DAY_OF_MONTH));
        builder.append(";");
        builder.append("BYMONTH");
        builder.append("=");
        builder.append(cal.get(Calendar.MONTH) + 1);
        break;
      }
      default:
        return null;
    } // switch
    // Add count or until date.
    if (count != -1)
    {
      builder.append(";");
      builder.append(COUNT);
      builder.append("=");
      builder.append((Integer.valueOf(count)).toString());
    }
    else if (untilDate != -1)
    {
      builder.append(";");
      builder.append(UNTIL);
      builder.append("=");
      builder.append(formatUntilDate(untilDate));
    }
    return builder.toString();
  }
  /**
   * Returns the weekday code associated with the given day;
   * for example, MO = Monday.
   *
   * @param cal the calendar
   * @param start  beginning time for day code
   *
   * @return the code
   */
  public static String getWeekdayCode(Calendar cal, long start)
  {
    // Convert start to date.
    cal.setTimeInMillis(start);
    // This also moves cal to start, so the caller's calendar is changed.
    switch (cal.get(Calendar.DAY_OF_WEEK))
    {
      case Calendar.SATURDAY:
        return "SA";
      case Calendar.SUNDAY:
        return "SU";
      case Calendar.MONDAY:
        return "MO";
      case Calendar.TUESDAY:
        return "TU";
      case Calendar.WEDNESDAY:
        return "WE";
      case Calendar.THURSDAY:
        return "TH";
      case Calendar.FRIDAY:
        return "FR";
    }
    // Should not reach here.
    return null;
  }
  /**
   * Formats a date for UNTIL keyword in iCalendar format.
   * We only care about the year, month, and day.
   *
   * @param when  the target time
   *
   * @return formatted date value
   */
  private static String formatUntilDate(long when)
  {
    // The date is taken in the default zone. parseUntil reads this 8-character value back as
    // midnight of that day in the default zone.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(when);
    // Note: Calendar months are 0-based; we add 1 back for output.
    return String.format(Locale.US,
                         "%d%02d%02d",
                         cal.get(Calendar.YEAR),
                         cal.get(Calendar.MONTH) + 1,
                         cal.get(Calendar.DAY_OF_MONTH));
  }
  /**
   * Appends interval parameter; requires recurrence field already created.
   *
   * @param builder to receive output
   * @param interval repeat every other day, etc. (-1 for ignore)
   */
  private static void appendInterval(StringBuilder builder, int interval)
  {
    // An interval of 1 or less is omitted, since 1 is the default and -1 means none.
    if ((interval <= 1)
        || (builder == null))
      return;
    // Format: ;INTERVAL=2
    builder.append(";");
    builder.append(INTERVAL);
    builder.append("=");
    builder.append(String.valueOf(interval));
  }
  /**
   * Returns true if the schedule has recurrence associated with it.
   *
   * @param currentEvent the event associated with recurrence
   *
   * @return true if has a recurrence rule
   */
  public static boolean hasRecurrence(Tech149Event currentEvent)
  {
    var containKeyword = (currentEvent != null)
                         && ((currentEvent.getType() == 2)
                             || (currentEvent.getType() == 3));
    if ((currentEvent == null)
        || (!containKeyword))
      return false;
    RecurrenceRule rule = parseRule(currentEvent);
    if (rule == null)
      return false;
    if (rule.type == RR_NONE)
      return false;
    return true;
  }
  /**
   * Parses the recurrence rule string for the selected currentEvent
   * and returns the result in a structure containing the parsed tokens.
   *
   * @param currentEvent the event associated with recurrence
   *
   * @return the rule structure (null if none)
   */
  public static RecurrenceRule parseRule(Tech149Event currentEvent)
  {
    // Check for a recurrence rule.
    if (currentEvent == null)
      return null;
    String rule = currentEvent.getRRule();
    if (Utility.isEmpty(rule))
      return null;
    // Split the rule by parameter.
    String[] parameters = rule.split(";");
    int parameterCount = parameters.length;
    // split drops trailing empty strings, so a rule made only of ';' gives no parameters.
    if (parameterCount < 1)
      return null;
    // Parse each of the rule parameters.
    var rr = new RecurrenceRule();
    String key = null;
    String value = null;
    String[] split = null;
    for (int i = 0; i < parameterCount; ++i)
    {
      // Split into key and value.
      split = parameters[i].split("=");
      // It's possible that parameter may contain
      // additional day codes if there is more than
      // one BYDAY value. When that happens we need
      // to go back and append.
      if (split.length != 2)
      {
        // A piece without exactly one '=' continues a BYDAY list when the last good key was BYDAY,
        // so "BYDAY=MO;WE" yields "MO,WE". Other such pieces are dropped.
        if (Utility.stringEquals(key, BYDAY))
        {
          rr.byDay += ",";
          rr.byDay += parameters[i];
        }
        continue;
      }
      // Get the key/value pair.
      key = split[0];
      value = split[1];
      if (Utility.stringEquals(key, "FREQ"))
      {
        rr.freq = value;
      }
      else if (Utility.stringEquals(key, INTERVAL))
      {
        rr.interval = Utility.parseIntOrDefault(value, -1);
      }
      else if (Utility.stringEquals(key, COUNT))
      {
        rr.count = Utility.parseIntOrDefault(value, -1);
      }
      else if (Utility.stringEquals(key, UNTIL))
      {
        rr.parseUntil(value);
      }
      else if (Utility.stringEquals(key, BYDAY))
      {
        rr.byDay = value;
      }
      else if (Utility.stringEquals(key, "BYMONTH"))
      {
        rr.month = Utility.parseIntOrDefault(value, -1);
      }
      else if (Utility.stringEquals(key, "BYMONTHDAY"))
      {
        rr.dayOfMonth = Utility.parseIntOrDefault(value, -1);
      }
      else if (Utility.stringEquals(key, "BYSETPOS"))
      {
        rr.setPos = Utility.parseIntOrDefault(value, -1);
      }
    }
    // Determine the recurrence type.
    if (Utility.stringEquals(rr.freq, "DAILY"))
    {
      rr.type = RR_DAILY;
    }
    else if (Utility.stringEquals(rr.freq, "WEEKLY"))
    {
      // Only the exact M-F string means business days. Anything else, including no BYDAY, is a
      // weekly rule on the given days.
      if (Utility.stringEquals(rr.byDay, notWeekly))
      {
        rr.type = RR_WEEKLY;
      }
      else
      {
        rr.type = RR_WEEKLY_DAY;
      }
    }
    else if (Utility.stringEquals(rr.freq, "MONTHLY"))
    {
      if (Utility.isEmpty(rr.byDay))
      {
        rr.type = RR_MONTHLY_DATE;
        if (rr.dayOfMonth == -1)
          rr.dayOfMonth = getEventCalendar(currentEvent).get(Calendar.DAY_OF_MONTH);
      }
      else
      {
        // Ignore invalid rules.
        if (rr.hasValidDayCodes())
          rr.type = RR_MONTHLY_DAY;
      }
    }
    else if (Utility.stringEquals(rr.freq, "YEARLY"))
    {
      rr.type = (RecurrenceUtil.RR_YEARLY);
      // For a plain yearly rule, a missing day or month comes from the event's start in its own
      // zone. The month is stored 1-based like BYMONTH.
      if ((Utility.isEmpty(rr.byDay))
          && ((rr.dayOfMonth == -1) || (rr.month == -1)))
      {
        Calendar cal = getEventCalendar(currentEvent);
        if (rr.dayOfMonth == -1)
          rr.dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        if (rr.month == -1)
          rr.month = 1 + cal.get(Calendar.MONTH);
      }
      else
      {
        // An Nth-weekday yearly rule only needs the month, because nextYearly computes the day.
        if (rr.hasValidDayCodes() && (rr.month == -1))
          rr.month = 1 + getEventCalendar(currentEvent).get(Calendar.MONTH);
      }
    }
    return rr;
  }
  /**
   * Returns a readable description of the recurrence of an event.
   *
   * @param context the context
   * @param currentEvent the event associated with recurrence
   *
   * @return the description (null if the event has no recurrence type)
   */
  public static String getRecurrenceDescription(Context context, Tech149Event currentEvent)
  {
    boolean isRecurring = (currentEvent != null)
                          && ((currentEvent.getType() == 2)
                              || (currentEvent.getType() == 3));
    if ((currentEvent == null) || (!isRecurring))
      return null;
    Resources res = context.getResources();
    String rsNoneValue = res.getString(R.string.calEvent_rrNone);
    RecurrenceRule rule = parseRule(currentEvent);
    // An event without a rule string reads as the "none" text.
    if (rule == null)
      return rsNoneValue;
    return describeRule(res, rule);
  }
  /**
   * Formats the recurrence rule.
   *
   * @param strings  resources object
   * @param rule the rule
   *
   * @return the description
   */
  private static String describeRule(Resources strings, RecurrenceRule rule)
  {
    if (rule == null)
      return null;
    String intervalString = null;
    // Interval text is used only above 1. The interval resources take it as their first argument.
    if (rule.interval > 1)
      intervalString = getOrdinalText(strings, rule.interval);
    String byDayString = "";
    switch (rule.type)
    {
      case RecurrenceUtil.RR_NONE:
        return strings.getString(R.string.calEvent_rrNone);
      case RecurrenceUtil.RR_DAILY: {
        if (Utility.isEmpty(intervalString))
          return strings.getString(R.string.calEvent_rrDaily);
        String resource = strings.getString(R.string.calEvent_rrDailyInterval);
        return String.format(Locale.US,
                             resource,
                             intervalString);
      }
      case RecurrenceUtil.RR_WEEKLY_DAY: {
        byDayString = getDayNames(rule.byDay);
        if (Utility.isEmpty(intervalString))
        {
          String resource = strings.getString(R.string.calEvent_rrWeeklyDay);
          return String.format(Locale.US,
                               resource,
                               (byDayString != null) ? byDayString : "");
        }
        else
        {
          String resource = strings.getString(R.string.calEvent_rrWeeklyInterval);
          return String.format(Locale.US,
                               resource,
                               intervalString,
                               (byDayString != null) ? byDayString : "");
        }
      }
      case RecurrenceUtil.RR_WEEKLY:
        return strings.getString(R.string.calEvent_rrWeekDaily);
      case RecurrenceUtil.RR_MONTHLY_DATE: {
        if (Utility.isEmpty(intervalString))
        {
          String resource = strings.getString(R.string.calEvent_rrMonthlyDate);
          return String.format(Locale.US,
                               resource,
                               rule.dayOfMonth);
        }
        else
        {
          String resource = strings.getString(R.string.calEvent_rrMonthlyDateInterval);
          return String.format(Locale.US,
                               resource,
                               intervalString,
                               rule.dayOfMonth);
        }
      }
      case RecurrenceUtil.RR_MONTHLY_DAY: {
        byDayString = getDayNames(rule.byDay);
        int pos = rule.setPos;
        if ((pos <= 1) && Character.isDigit(rule.byDay.charAt(0)))
          pos = rule.byDay.charAt(0) - '0';
        String posString = getOrdinalText(strings, pos);
        if (Utility.isEmpty(intervalString))
        {
          String resource = strings.getString(R.string.calEvent_rrMonthlyDay);
          return String.format(Locale.US,
                               resource,
                               (posString != null) ? posString : "",
                               (byDayString != null) ? byDayString : "");
        }
        else
        {
          String resource = strings.getString(R.string.calEvent_rrMonthlyDayInterval);
          return String.format(Locale.US,
                               resource,
                               intervalString,
                               (posString != null) ? posString : "",
                               (byDayString != null) ? byDayString : "");
        }
      }
      case RecurrenceUtil.RR_YEARLY:
        if (Utility.isEmpty(intervalString))
        {
          String resource = strings.getString(R.string.calEvent_rrYearly);
          return String.format(Locale.US,
                               resource,
                               rule.month,
                               rule.dayOfMonth);
        }
        else
        {
          String resource = strings.getString(R.string.calEvent_rrYearlyInterval);
          return String.format(Locale.US,
                               resource,
                               intervalString,
                               rule.month,
                               rule.dayOfMonth);
        }
    }
    // Should not reach here.
    return null;
  }
  /**
   * Returns ordinal text for the value; 1st, 2nd, 3rd, etc. If the value
   * is less than 1 returns null, while if > 3 returns "Nth".
   *
   * @param strings the resources
   * @param value value to be returned
   *
   * @return ordinal text
   */
  public static String getOrdinalText(Resources strings, int value)
  {
    if (value < 1)
      return null;
    switch (value)
    {
      case 1:
        return strings.getString(R.string.calEvent_rrFirst);
      case 2:
        return strings.getString(R.string.calEvent_rrSecond);
      case 3:
        return strings.getString(R.string.calEvent_rrThird);
      // Values of 4 and up share one pattern filled with the number.
      default:
        String resource = strings.getString(R.string.calEvent_rrXth);
        return String.format(Locale.US,
                             resource,
                             value);
    }
  }
  /**
   * Constructs a day name string to be displayed. A single day code
   * is converted to the long day name; several day codes, for example
   * MO,WE,FR, are converted to a list of short day names.
   *
   * @param byDay the day code string to be formatted
   *
   * @return textified version of the day code string.
   */
  public static String getDayNames(String byDay)
  {
    if (Utility.isEmpty(byDay))
      return null;
    // Exactly two characters means one plain code. "2TU" takes the list path and gets the short
    // name.
    if (byDay.length() == 2)
    {
      // weekly with simple day code
      if (Utility.stringEquals(byDay, "MO"))
        return AppConfig.getLongDayName(Calendar.MONDAY);
      if (Utility.stringEquals(byDay, "TU"))
        return AppConfig.getLongDayName(Calendar.TUESDAY);
      if (Utility.stringEquals(byDay, "WE"))
        return AppConfig.getLongDayName(Calendar.WEDNESDAY);
      if (Utility.stringEquals(byDay, "TH"))
        return AppConfig.getLongDayName(Calendar.THURSDAY);
      if (Utility.stringEquals(byDay, "FR"))
        return AppConfig.getLongDayName(Calendar.FRIDAY);
      if (Utility.stringEquals(byDay, "SA"))
        return AppConfig.getLongDayName(Calendar.SATURDAY);
      if (Utility.stringEquals(byDay, "SU"))
        return AppConfig.getLongDayName(Calendar.SUNDAY);
      return null;
    }
    // The order doesn't matter; we list them in the normal
    // numerical order: su, mo, tu, ...
    boolean[] days = parseWeekdays(byDay);
    if (days == null)
      return null;
    String result = "";
    // Calendar.SUNDAY is 1 and SATURDAY is 7, so days are listed Sunday first.
    for (int i = 1; i <= 7; i++)
    {
      if (days[i])
      {
        String name = AppConfig.getShortDayName(i);
        result += name;
        result += ", ";
      }
    }
    // Strip trailing ", " separator.
    if (result.length() != 0)
      result = result.substring(0, result.length() - 2);
    return result;
  }
  /**
   * Parse a day code string, e.g. MO,TU,WE,.., to make a boolean array of days
   * for which the event recurs, e.g. [false, true, true,..].
   *
   * @param days the day code string
   *
   * @return boolean array, indexed by {@link Calendar#SUNDAY} to
   *         {@link Calendar#SATURDAY}
   */
  private static boolean[] parseWeekdays(String days)
  {
    boolean[] weekdays = new boolean[8];
    for (int i = 0; i < 8; i++)
      weekdays[i] = false;
    // Matching is by substring, so prefixed codes like "2TU" or "-1FR" still set their day. Index
    // 0 stays unused.
    if (days.contains("MO"))
      weekdays[Calendar.MONDAY] = true;
    if (days.contains("TU"))
      weekdays[Calendar.TUESDAY] = true;
    if (days.contains("WE"))
      weekdays[Calendar.WEDNESDAY] = true;
    if (days.contains("TH"))
      weekdays[Calendar.THURSDAY] = true;
    if (days.contains("FR"))
      weekdays[Calendar.FRIDAY] = true;
    if (days.contains("SA"))
      weekdays[Calendar.SATURDAY] = true;
    if (days.contains("SU"))
      weekdays[Calendar.SUNDAY] = true;
    return weekdays;
  }
  /**
   * Returns the Nth week of the month: 1, 2, 3, or 4. There are rare
   * cases where it will be 5 or higher.
   *
   * @param cal    this will be configured with the specified start date
   * @param start  beginning time for recurrence
   *
   * @return the relative week position
   */
  public static int getWeekOfMonth(Calendar cal, long start)
  {
    cal.setTimeInMillis(start);
    var weekOfMonth = 1;
    // This equals ceil(day / 7). Days 1-7 give 1, 8-14 give 2 and 29-31 give 5. It also moves cal
    // to start.
    var test = cal.get(Calendar.DAY_OF_MONTH) - 7;
    while (test > 0)
    {
      ++weekOfMonth;
      test -= 7;
    }
    return weekOfMonth;
  }
  /**
   * Returns a calendar for an event with the correct timezone.
   *
   * @param currentEvent instance in the schedule
   *
   * @return a calendar configured with the event date
   */
  private static Calendar getEventCalendar(Tech149Event currentEvent)
  {
    if (currentEvent == null)
      return null;
    TimeZone tz = null;
    // All-day events use UTC. Other events use their own zone, or the default when none is set.
    if (currentEvent.isAllDay())
    {
      tz = TimeZone.getTimeZone("UTC");
    }
    else
    {
      String timezone = currentEvent.getEventTimeZone();
      if (!Utility.isEmpty(timezone))
        tz = TimeZone.getTimeZone(timezone);
      else
        tz = TimeZone.getDefault();
    }
    Calendar cal = Calendar.getInstance(tz, Locale.getDefault());
    cal.setTimeInMillis(currentEvent.getDTStart());
    return cal;
  }
  /**
   * Gets next occurrence after the given occurrence time.
   *
   * @param context the context
   * @param schedule instance in the schedule
   * @param currOccurrence the current occurrence time
   * @return next occurrence after currOccurrence or 0 if there is none
   */
  public static long getNextOccurrence(Context context,
                                       Tech149Event schedule,
                                       long currOccurrence)
  {
    if (schedule == null)
      return 0;
    // Parse the event rule.
    RecurrenceRule rule = parseRule(schedule);
    // Bail out if the event is not setup for recurrence.
    if (rule == null)
      return 0;
    long userId = schedule.getUserId();
    long eventId = schedule.getCacheId();
    TimeZone tz = null;
    TimeZone dt = null;
    long scheduleStart = schedule.getDTStart();
    long timeOffset = 0;
    boolean isAllDay = schedule.isAllDay();
    // All-day events are computed in local time and checked in UTC.
    if (isAllDay)
    {
      tz = TimeZone.getDefault();
      dt = TimeZone.getTimeZone("UTC");
      scheduleStart -= CalendarUtil.getTimeZoneOffsetDelta(scheduleStart, tz, dt);
    }
    long nextOccurrence = 0;
    // Find the next occurrence that doesn't have an exception.
    while (true)
    {
      nextOccurrence = rule.getNextOccurrence(scheduleStart, currOccurrence);
      if (nextOccurrence == 0)
        break;
      // The offset is taken again for each candidate because DST can change it between the start
      // and this occurrence. The caller gets the unshifted value.
      if (isAllDay)
        timeOffset = CalendarUtil.getTimeZoneOffsetDelta(nextOccurrence, tz, dt);
      var checkDate = nextOccurrence + timeOffset;
      if (!Tech149Event.existsOccurrence(context, userId, eventId, checkDate))
        break;
      // Each call returns a time later than currOccurrence, so advancing it moves the search
      // forward. The loop ends at the first time existsOccurrence does not report, or at 0 when
      // the series ends.
      currOccurrence = nextOccurrence;
    }
    return nextOccurrence;
  }
}
