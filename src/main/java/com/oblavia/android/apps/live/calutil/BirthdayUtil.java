/*
 * Builds and formats birthday-type calendar events: it creates and stores the signed-in user's own
 * birthday event, derives a display type and title, and computes age, days remaining, next
 * occurrence and zodiac sign. The user's own birthday is stored as an all-day event with time zone
 * UTC whose start is UTC midnight of the date; getUTCMillis produces that form, and
 * getBirthdayLocalMillis and getNextBirthdayMillis read a stored date back as a local calendar
 * date. Localized texts and the zodiac table live in static fields that loadStrings fills lazily,
 * so every method that formats text calls it before touching them. Months are zero-based Calendar
 * months throughout.
 */
package com.oblavia.android.apps.live.calutil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149BaseModel;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@SuppressLint("UseSparseArrays")
public class BirthdayUtil
{
	/**
	 * Cached format strings and labels. loadStrings reads each one from resources only while it is
	 * still null, so the first values loaded stay for the life of the process, even when a later
	 * call passes another Context or locale.
	 */
	private static String titleFormat = null;
	private static String titleSubTypeFormat = null;
	private static String anniversaryLabel = null;
	private static String weddingLabel = null;
	private static String otherLabel = null;
	private static String ageFormat = null;
	private static String daysToGoFormat = null;
	private static String zodiacFormat = null;
	private static String todayLabel = null;
	private static String tomorrowLabel = null;
	
    /**
     * Maps a zodiac label string resource id to its inclusive from/to UTC millis range inside one
     * reference year. That year runs from 22 December 1969 to 21 December 1970. The map stays null
     * until initZodiacRanges succeeds.
     */
    private static Map<Integer, Long[]> zodiacRanges = null;

    
    /**
     * Builds an all-day UTC event but does not store it. It goes in the account's default birthday
     * calendar, or in the calendar with source 149_birthdays when there is no default. Returns
     * null when there is no session or neither calendar exists.
     */
    public static Tech149Event createOwnBirthdayEvent(Context context)
    {
    	Tech149Session activeSession = Tech149Session.getActiveSession();
    	
    	if (activeSession == null)
    	{
    		return null;
    	}
    	
    	long acctId = activeSession.getUserId();
    	
    	
    	// Get calendar of account where birthdays should be displayed
    	Tech149BaseModel cal = Tech149Calendar.findSaveDefCalendar(context, acctId, 1);
    	
    	if (cal == null)
    	{
	    	// fall back to the 149 birthdays calendar
	    	cal = Tech149Calendar.findCalendarBySource(context, acctId, "149_birthdays");
	    	if (cal == null)
	    	{
	    		return null;
	    	}
    	}
    	
    	Tech149Event event = new Tech149Event(acctId, 1, -1L);
		event.setAllDay(true);
		event.setEventTimeZone("UTC");
		event.setSource("149_birthdays");
		event.setCalId(cal.getCacheId());
		
		// apply the default reminders
		int reminder = ReminderUtils.getDefaultReminder(context, event);
		
		// A default reminder of -1 disables reminders. Any other value selects reminder type 0,
		// and the first, second and third default minutes are then asked for in turn for this
		// event.
		if (reminder == -1)
		{
			event.setReminderType(-1);
		}
		else
		{
			event.setReminderType(0);
			event.setReminderMin(reminder);
			
			reminder = ReminderUtils.getSecondDefaultReminder(context, event);
			event.setReminderMin2(reminder);
			
			reminder = ReminderUtils.getThirdDefaultReminder(context, event);
			event.setReminderMin3(reminder);
		}
    	return event;
    }

    /**
     * Returns -1 for a null birthday or a birth year of 1789. Otherwise it returns the year
     * difference, raised by one when the birthday's month and day come before the given today.
     */
    public static int computeAge(int todayYear, int todayMonth, int todayDay, 
    		Tech149Instance.BirthdayEntry birthday)
    {
    	if (birthday == null || birthday.mYear == 1789)
    	{
    		return -1;
    	}
    	
    	int age = todayYear - birthday.mYear;
    	
        if (birthday.mMonth < todayMonth
        		|| (birthday.mMonth == todayMonth && birthday.mDay < todayDay))
        {
        	age++;
        }
        
    	return age;
    }
    
    /**
     * Uses the same year arithmetic as computeAge, but against the device's current local date.
     * Returns null for year 1789 and otherwise fills ageFormat with the number.
     */
    public static String formatAge(Context context, int year, int month, int day)
    {
    	loadStrings(context);
    
        if (year == 1789)
        {
        	return null;
        }

        Calendar cal = Calendar.getInstance();

        int currentYear = cal.get(Calendar.YEAR);
        int currentMonth = cal.get(Calendar.MONTH);
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);

        int age = currentYear - year;

        if (month < currentMonth
        		|| (month == currentMonth && day < currentDay))
        {
        	age++;
        }

        return String.format(Locale.US, ageFormat, age);
    }
    
	/**
	 * The year is shown only when the local year of millis is not 1789.
	 */
	public static String formatBirthdayDate(long millis)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		int year = cal.get(Calendar.YEAR);

		boolean setYear = ((year != 1789) ? true : false);

		String dateStr = EventDateTimeText.formatDate(millis, setYear);
		return(dateStr);
	}

	// converts the UTC date stored in the event back to a local date
	public static long getBirthdayLocalMillis(Tech149Event event)
	{
		// A null event yields -1, which getNextBirthdayMillis passes on unchanged.
		if (event == null)
		{
			return -1;
		}
	
		String localTimezone = event.getEventTimeZone();
		long bDayMillis = event.getDTStart();
		long localMillis = bDayMillis;
		
		// Only events whose time zone is exactly UTC are shifted, by the offset CalendarUtil
		// reports for the start instant. Any other zone returns DTStart as it is.
		if (Utility.stringEquals(localTimezone, "UTC"))
		{
	    	long tzOffset = CalendarUtil.getTimeZoneOffset(bDayMillis, localTimezone);
			localMillis = bDayMillis - tzOffset;
			
			// The detail log line is built only when EXTDEBUG is enabled, so the date formatting
			// is skipped otherwise.
			if (AppConfig.isCategoryEnabled(DebugLog.LogCategory.EXTDEBUG))
			{
				String title = event.getTitle();
				String source = event.getSource();
				String localeDate = CalendarUtil.formatDateString(localMillis);
				DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "EvUtilBirthday", 
						"getBirthdayLocalMillis (ev) " +
						"BDAY=" + title + " source=" + source + " tzOffset=" + tzOffset + " bDayMillis=" + bDayMillis +
						" localMillis=" + localMillis + " localDate=" + localeDate);
			}
		}
		
		return localMillis;
	}

	/**
	 * Returns null for a null event or a null title. Titles from a Google Contacts calendar are
	 * returned unchanged.
	 */
	public static String getDisplayTitle(Context context, Tech149Event event)
	{
		if (event == null)
		{
			return null;
		}

		loadStrings(context);

		String title = event.getTitle();

		if (title == null)
		{
			return null;
		}
		
		// titles that already mention the birthday are not modified any further
		final Tech149Calendar cal = event.getCalendar(context);

		if (cal != null)
		{
			if (cal.isGoogleContactsCalendar())
			{
				return title;
			}
			else if (cal.isFacebookWebCal())
			{
				if (title.contains("Geburtstag") || title.contains("birthday"))
				{
					return title;
				}
			}
		}
		
		// The derived type picks the format. Types 2, 4 and 8 put their label in front of the
		// title through titleSubTypeFormat, 16 keeps the title as it is, and any other type goes
		// through titleFormat.
		int subType = getEventType(context, event);

		if (subType == 2)
		{
			return String.format(Locale.US, titleSubTypeFormat, anniversaryLabel, title);
		}

		if (subType == 4)
		{
			return String.format(Locale.US, titleSubTypeFormat, weddingLabel, title);
		}

		if (subType == 8)
		{
			return String.format(Locale.US, titleSubTypeFormat, otherLabel, title);
		}
		
		if (subType == 16)
		{
			return title;
		}

		return String.format(Locale.US, titleFormat, title);
	}

	/**
	 * Keeps only the local year, month and day of localMillis and returns UTC midnight of that
	 * date, so the stored value names the same calendar date in every zone. The fields are read
	 * before the zone switch because afterwards they would be recomputed in UTC. For example,
	 * 01:00 on 15 May in UTC+2 is still 14 May in UTC, but reading first keeps the 15th. clear()
	 * drops the old time fields so set() gives exactly midnight.
	 */
	public static long getUTCMillis(long localMillis)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(localMillis);
		
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		TimeZone tz = TimeZone.getTimeZone("UTC");
		cal.setTimeZone(tz);
		cal.clear();
		cal.set(year, month, day, 0, 0, 0);
		long utcMillis = cal.getTimeInMillis();
		
		String logMsg = "getUTCMillis utcMillis=" + utcMillis
				+ " localMillis=" + localMillis;
		DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "EvUtilBirthday", logMsg);
		
		return utcMillis;
	}

	/**
	 * Uses a fresh Calendar in the default zone, so days are counted in the device's local time.
	 */
	private static int daysUntilNextBirthday(int month, int day)
	{
		return(computeDaysUntil(Calendar.getInstance(), month, day));
	}

	/**
	 * Overwrites cal with the current time, so any value passed in is lost; afterwards cal holds
	 * the next occurrence. Counts from the start of today. A month and day earlier than today move
	 * to next year, while today itself gives 0. Example: on 10 March, month Calendar.MARCH with
	 * day 5 targets 5 March of next year, 360 days when no 29 February lies between.
	 */
	public static int computeDaysUntil(Calendar cal, int month, int day)
	{
		cal.setTimeInMillis(System.currentTimeMillis());
		
		int currentYear = cal.get(Calendar.YEAR);
		int currentMonth = cal.get(Calendar.MONTH);
		int currentDay = cal.get(Calendar.DAY_OF_MONTH);

		cal.clear();
		cal.set(currentYear, currentMonth, currentDay, 0, 0, 0); // start of today

		long currentMillis = cal.getTimeInMillis();

		int year = currentYear;

		if (month < currentMonth || (month == currentMonth && day < currentDay))
		{
			year++;
		}

		// With the lenient default Calendar, 29 February in a non-leap year rolls over to 1 March.
		cal.set(year, month, day, 0, 0, 0);

		long nextMillis = cal.getTimeInMillis();

		// round to whole days, a daylight saving change makes a day shorter or longer than 24 hours
		return((int) Math.round((nextMillis - currentMillis) / (double) (24 * 60L * 60 * 1000)));
	}

	/**
	 * Returns the today label for 0 days, the tomorrow label for 1, and otherwise daysToGoFormat
	 * filled with the count.
	 */
	public static String getDaysToGoText(Context context, int month, int day)
	{
		loadStrings(context);

		int daysToGo = daysUntilNextBirthday(month, day);

		if (daysToGo == 0)
		{
			return(todayLabel);
		}

		if (daysToGo == 1)
		{
			return(tomorrowLabel);
		}

		return(String.format(Locale.US, daysToGoFormat, daysToGo));
	}

	/**
	 * Takes the month and day of the stored birthday in local time and returns local midnight of
	 * its next occurrence, counting today as next. Example: a birthday on 14 May, read on 20 May,
	 * gives 14 May of next year. A -1 from getBirthdayLocalMillis is returned as -1.
	 */
	public static long getNextBirthdayMillis(Tech149Event event)
	{
		long bdayMillis = BirthdayUtil.getBirthdayLocalMillis(event);

		if (bdayMillis == -1)
		{
			return(-1);
		}

		long nextBirthdayMillis;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(bdayMillis);

		int bdMonth = cal.get(Calendar.MONTH);
		int bdDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

		cal.setTimeInMillis(System.currentTimeMillis());

		int currentYear = cal.get(Calendar.YEAR);
		int currentMonth = cal.get(Calendar.MONTH);
		int currentDay = cal.get(Calendar.DAY_OF_MONTH);

		int nextBirthdayYear = currentYear;

		if (bdMonth < currentMonth
				|| (bdMonth == currentMonth && bdDayOfMonth < currentDay))
		{
			nextBirthdayYear++;
		}

		// clear() removes the time fields left over from the current time, so the result is
		// exactly midnight.
		cal.clear();
		cal.set(nextBirthdayYear, bdMonth, bdDayOfMonth, 0, 0, 0);

		nextBirthdayMillis = cal.getTimeInMillis();

		return(nextBirthdayMillis);
	}

    /**
     * Tries to heuristically derive the type of a birthday event. This type is NOT saved in the DB
     * and is solely used for UI purposes.
     *
     * @param context
     * @param event: The event to derive the type from
     * @return 0 if it cannot be determined
     */
    public static int getEventType(Context context, Tech149Event event)
    {
        // Only events of type 1 get a derived type; every other event gives 0.
        if (event == null || event.getType() != 1)
        {
            return 0;
        }

    	// For these sources the stored subtype is used as it is. android_calendar events also use
    	// it unless their calendar is Google Contacts, and a missing calendar gives 0. Google
    	// Contacts events and all other sources fall through to title matching.
    	if (Utility.stringEquals(event.getSource(), "149_birthdays")
                || Utility.stringEquals(event.getSource(), "149_calendar")
                || Utility.stringEquals(event.getSource(), "android_contacts"))
    	{
    		return event.getSubType();
    	}
        else if (Utility.stringEquals(event.getSource(), "android_calendar"))
		{
    		final Tech149Calendar cal = event.getCalendar(context);
    		
    		if (cal == null)
    		{
    			return(0);
    		}
    		else if (!cal.isGoogleContactsCalendar())
    		{
    			return event.getSubType();
    		}
		}

        String title = event.getTitle();

        if (Utility.isEmpty(title))
        {
            return 0;
        }

        // The checks are case-sensitive substring tests in a fixed order, so anniversary words
        // win. A title containing both Anniversary and Wedding yields 2.
        if (title.contains("anniversary")
                || title.contains("Anniversary")
                || title.contains("Jahrestag")
                || title.contains("Aniversario")
                || title.contains("Anniversaire")
                || title.contains("Anniversario"))
        {
            return 2;
        }
        else if (title.contains("special day"))
        {
            return 8;
        }
        else if (title.contains("Wedding")
                || title.contains("Hochzeit"))
        {
            return 4;
        }

        return 0;
    }
			
	/**
	 * Places month and day in the reference year of zodiacRanges, using 1969 for 22 to 31 December
	 * so that Capricorn's range, which starts in that year, can match. Example: Calendar.MARCH
	 * with day 25 gives UTC midnight of 25 March 1970, inside the Aries range. The Aries string is
	 * then returned, wrapped in zodiacFormat unless labelOnly is set. A date that falls in no
	 * range yields null.
	 */
	public static String getZodiacSign(Context context, int month, int day, boolean labelOnly)
	{
		loadStrings(context);

		int birthYear;

		if (month == Calendar.DECEMBER && day >= 22)
		{
			birthYear = 1969;
		}
		else
		{
			birthYear = 1970;
		}
		
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
		cal.clear();
		cal.set(birthYear, month, day, 0, 0, 0);
		
		long bdayMillis = cal.getTimeInMillis();
		int zodiacLabelId = -1;
		
		// The ranges do not overlap, so HashMap iteration order cannot change which label is
		// found.
		Iterator<Map.Entry<Integer, Long[]>> it = zodiacRanges.entrySet().iterator();
		
		while (it.hasNext())
		{
			Map.Entry<Integer, Long[]> pairs = it.next();
			Long[] value = pairs.getValue();
			long fromVal = value[0].longValue();

			if (bdayMillis >= fromVal)
			{
				long toVal = value[1].longValue();
				
				if (bdayMillis <= toVal)
				{
					zodiacLabelId = pairs.getKey();
					break;
				}
			}
		}

		if (zodiacLabelId == -1)
		{
			return null;
		}

		Resources resources = context.getResources();
		String zodiacLabel = resources.getString(zodiacLabelId);

		String zodiacSign;

		if (labelOnly)
		{
			zodiacSign = zodiacLabel;
		}
		else
		{
			zodiacSign = String.format(Locale.US, zodiacFormat, zodiacLabel);
		}
		
		return zodiacSign;
	}

	/**
	 * Each field is loaded only while null, and initZodiacRanges returns at once after it first
	 * succeeds, so repeated calls cost only the null checks.
	 */
	private static void loadStrings(Context context)
	{
		Resources res = context.getResources();

		if (titleFormat == null)
		{
			titleFormat = res.getString(R.string.main_eventBirthdayTitle);
		}
		
		if (titleSubTypeFormat == null)
		{
			titleSubTypeFormat = res.getString(R.string.main_eventBirthdayTitleSubType);
		}
		
		if (anniversaryLabel == null)
		{
			anniversaryLabel = res.getString(R.string.calBirthday_editTypeAnniversary);
		}
		
		if (weddingLabel == null)
		{
			weddingLabel = res.getString(R.string.calBirthday_editTypeWedding);
		}
		
		if (otherLabel == null)
		{
			otherLabel = res.getString(R.string.calBirthday_editTypeOther);
		}
		
		if (ageFormat == null)
		{
			ageFormat = res.getString(R.string.main_eventBirthdayAge);
		}
		
		if (daysToGoFormat == null)
		{
			daysToGoFormat = res.getString(R.string.main_eventBirthdayDaysToGo);
		}
		
		if (zodiacFormat == null)
		{
			zodiacFormat = res.getString(R.string.main_eventBirthdayZodiac);
		}
		
		if (todayLabel == null)
		{
			todayLabel = res.getString(R.string.today);
		}
		
		if (tomorrowLabel == null)
		{
			tomorrowLabel = res.getString(R.string.tomorrow);
		}

		// zodiac
		initZodiacRanges();
	}

    /**
     * Builds all twelve ranges from UTC midnights with inclusive ends. If any parse fails, the map
     * is set back to null and the next loadStrings call builds it again.
     */
    private static void initZodiacRanges()
	{
    	if (zodiacRanges != null)
		{
    		return;
    	}
    	
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",	Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
        try
        {
            zodiacRanges = new HashMap<Integer, Long[]>();

            Long[] interval = new Long[] { dateFormat.parse("1969-12-22").getTime(), dateFormat.parse("1970-01-20").getTime() };
            zodiacRanges.put(Integer.valueOf(R.string.zodiacCapricorn), interval);
            
            interval = new Long[] { dateFormat.parse("1970-01-21").getTime(), dateFormat.parse("1970-02-19").getTime() };
            zodiacRanges.put(Integer.valueOf(R.string.zodiacAquarius), interval);
            
            interval = new Long[] { dateFormat.parse("1970-02-20").getTime(), dateFormat.parse("1970-03-20").getTime() };
            zodiacRanges.put(Integer.valueOf(R.string.zodiacPisces), interval);
                
            interval = new Long[] { dateFormat.parse("1970-03-21").getTime(), dateFormat.parse("1970-04-20").getTime() };
            zodiacRanges.put(Integer.valueOf(R.string.zodiacAries), interval);
                
            interval = new Long[] { dateFormat.parse("1970-04-21").getTime(), dateFormat.parse("1970-05-20").getTime() };
            zodiacRanges.put(Integer.valueOf(R.string.zodiacTaurus), interval);          

            interval = new Long[] { dateFormat.parse("1970-05-21").getTime(), dateFormat.parse("1970-06-21").getTime() };
            zodiacRanges.put(Integer.valueOf(R.string.zodiacGemini), interval);
            
            interval = new Long[] { dateFormat.parse("1970-06-22").getTime(), dateFormat.parse("1970-07-22").getTime() };
            zodiacRanges.put(Integer.valueOf(R.string.zodiacCancer), interval);

            interval = new Long[] { dateFormat.parse("1970-07-23").getTime(), dateFormat.parse("1970-08-23").getTime() };
            zodiacRanges.put(Integer.valueOf(R.string.zodiacLeo), interval);          

            interval = new Long[] { dateFormat.parse("1970-08-24").getTime(), dateFormat.parse("1970-09-23").getTime() };
            zodiacRanges.put(Integer.valueOf(R.string.zodiacVirgo), interval);          

            interval = new Long[] { dateFormat.parse("1970-09-24").getTime(), dateFormat.parse("1970-10-23").getTime() };
            zodiacRanges.put(Integer.valueOf(R.string.zodiacLibra), interval);          

            interval = new Long[] { dateFormat.parse("1970-10-24").getTime(), dateFormat.parse("1970-11-22").getTime() };
            zodiacRanges.put(Integer.valueOf(R.string.zodiacScorpio), interval);          

            interval = new Long[] { dateFormat.parse("1970-11-23").getTime(), dateFormat.parse("1970-12-21").getTime() };
            zodiacRanges.put(Integer.valueOf(R.string.zodiacSagittarius), interval);          
        }
        catch (ParseException pe)
        {
            zodiacRanges = null;
        }
    }

    /**
     * True for any derived type other than 2, 4, 8 or 16. This includes the 0 that getEventType
     * returns when it cannot tell the type.
     */
    public static boolean isPlainBirthday(Context context, Tech149Event event)
    {
        int type = getEventType(context, event);
        return(!((type == 2)
                || (type == 4)
                || (type == 8)
                || (type == 16)));
    }

    /**
     * Writes the session user's birthday into their own birthday event. It finds the account's
     * event of type 1 and subtype 1, or creates one and marks it subtype 1, then sets the date,
     * the user's name and avatar and commits. Returns without change when there is no session, no
     * birthdate set or no target calendar.
     */
    public static void updateOwnBirthdayEvent(Context context)
	{
    	Tech149Session activeSession = Tech149Session.getActiveSession();
    	
    	if (activeSession == null)
    	{
    		return;
    	}
    	
    	long userBirthdateMillis = activeSession.getBirthdayLocalMillis();
    	
		if (userBirthdateMillis == -5711731200000L) // no date set
		{
			return;
		}

		// The local birthdate becomes UTC midnight of the same calendar date, which matches the
		// UTC zone that createOwnBirthdayEvent sets.
		long utcDateMillis = getUTCMillis(userBirthdateMillis);
    	
    	long acctId = activeSession.getUserId();
		
		Tech149Event event = Tech149Event.findByTypeSubtype(context, acctId, 1, 1);
		
		if (event == null)
		{
			event = createOwnBirthdayEvent(context);
			
			if (event == null)
			{
				return;
			}
			else
			{
				event.setSubType(1);
			}
		}

		// These run for found and newly created events alike, so they replace the reminder values
		// createOwnBirthdayEvent applied.
		event.setReminderType(0); // force default reminder in any case
		event.setReminderMin(0);
		event.setReminderMin2(0);
		event.setReminderMin3(0);
		
	    event.setDTStart(utcDateMillis);
	    event.setTitle(activeSession.getUserFullName());
	    event.setIconUrl(activeSession.getUserAvatarUrl());
			    
	    event.commitWithXProps(context, acctId, null);
		
    	String logMsg = "updateOwnBirthdayEvent date="	+ CalendarUtil.formatUtcDate(utcDateMillis);
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EvUtilBirthday", logMsg);
	}
}
