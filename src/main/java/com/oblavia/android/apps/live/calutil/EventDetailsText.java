package com.oblavia.android.apps.live.calutil;

import android.content.Context;

import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;

import java.util.Calendar;

/**
 * Creates sharestring for birthdays.
 *
 */
public class EventDetailsText extends EventShareText
{
  @Override
  public void load(Context context, PaddedInstance padded)
  {
    if (padded == null)
      return;
    if (padded.getEvent() == null)
      return;
    // buildShareText reads the fields set here. On null input they keep their earlier values.
    event = padded.getEvent();
    // Birthday time in local milliseconds.
    long timeMillis = BirthdayUtil.getBirthdayLocalMillis(event);
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(timeMillis);
    int year = c.get(Calendar.YEAR);
    // month is 0-based, as Calendar gives it, and is passed to getZodiacSign that way.
    int month = c.get(Calendar.MONTH);
    int day = c.get(Calendar.DAY_OF_MONTH);
    // The year is hidden when it is 1789.
    boolean showYear = (year != 1789);
    title = BirthdayUtil.getDisplayTitle(context, event);
    startTime = EventDateTimeText.formatDate(timeMillis, showYear);
    // Add the zodiac sign for plain birthdays.
    if (!BirthdayUtil.isPlainBirthday(context, event))
    {
      // An empty location makes buildShareText leave out the zodiac line.
      location = "";
      return;
    }
    location = BirthdayUtil.getZodiacSign(context, month, day, false);
  }
  @Override
  public String buildShareText(Context context, boolean withData)
  {
    if (event == null)
      return "";
    // The output is the title, a blank line and the date, then another blank line and the zodiac
    // sign when present.
    StringBuilder builder = new StringBuilder();
    builder.append(title);
    builder.append("\n\n");
    builder.append(startTime);
    // Note: Zodiac signs are only set for "plain" birthdays.
    if (!Utility.isEmpty(location))
    {
      builder.append("\n\n");
      builder.append(location);
    }
    return builder.toString();
  }
}
