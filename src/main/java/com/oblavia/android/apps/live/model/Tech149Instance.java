package com.oblavia.android.apps.live.model;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.SparseArray;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EvUtilLoadInstances;
import com.oblavia.android.apps.live.calutil.RecurrenceUtil;
import com.oblavia.android.apps.live.calutil.ToDoEventUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.WeatherItem;
import com.oblavia.android.apps.live.provider.EventsContract;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The annotation silences the Android lint advice to use SparseArray instead of a HashMap with
 * Long keys, which is what sEventCache is.
 */
@SuppressLint("UseSparseArrays")
public class Tech149Instance {

  private static final String TAG = "Tech149Instance";
/**
 * Built-in default for showing declined events; refreshEvent and ensurePaddedRange OR it with the
 * eventsShowDeclined profile setting, so while it is false that setting alone decides whether
 * status 2 events appear.
 */
public static final boolean EVENTS_SHOWDECLINED = false;
/**
 * Origin tags that views pass as pOrigin; in this class the origin flows through
 * findCurrentInstance, getInstancesInRange and findNextInstance into ensurePaddedRange, which only
 * writes it to its counter log.
 */
public static final String ORIGIN_LISTVIEW = "listView";
public static final String ORIGIN_INSIGHTS = "insights";
public static final String ORIGIN_LISTWIDGET = "listWidget";
public static final String ORIGIN_NOTIFLIST = "notifList";
public static final String ORIGIN_FREETIME = "freeTime";
public static final String ORIGIN_DAYVIEW = "dayView";
public static final String ORIGIN_TODOLIST = "toDoList";
public static final String ORIGIN_TODODONE = "toDoDone";
public static final String ORIGIN_GRIDVIEW = "gridView";
public static final String ORIGIN_WEEKVIEW = "weekView";
public static final String ORIGIN_MONTHVIEW = "monthView";
public static final String ORIGIN_YEARVIEW = "yearView";
public static final String ORIGIN_HOMEVIEW = "homeView";
public static final String ORIGIN_EVENTVIEW = "eventView";
public static final String ORIGIN_POPUP     = "popUp";
public static final String ORIGIN_EVENTMAP = "eventMap";
public static final String ORIGIN_DATEWIDGET = "dateWidget";
public static final String ORIGIN_WEEKWIDGET = "weekWidget";
public static final String ORIGIN_MONTHWIDGET = "monthWidget";
public static final String ORIGIN_WEATHERDETAIL = "weatherDetail";
public static final String ORIGIN_MONTHPRINT = "monthPrint";
public static final String ORIGIN_WEEKPRINT = "weekPrint";
public static final String ORIGIN_LISTPRINT = "listPrint";

/** Number of days of events reloaded (instances recalculated) **/
public static final int PRELOAD_PAST = 7;
/** Number of days of events reloaded (instances recalculated) **/
public static final int PRELOAD_FUTURE = 60;
/** Scope for ToDo events **/
private static final int TODO_SCOPE_VISIBLECALSONLY = 2;
/** Scope for ToDo events **/
public static final int TODO_SCOPE_SINGLEINSTANCE = 16;

// Special categories for search
public static final int SEARCH_EVENTS = 1;
/**
 * The search values are single bits combined with OR and tested through Utility.hasFlag;
 * SEARCH_EVENTS, SEARCH_BDAYS and SEARCH_TODOS choose the type restriction, while SEARCH_TITLE,
 * SEARCH_LOCATION and SEARCH_NOTES choose which columns get a LIKE test.
 */
public static final int SEARCH_BDAYS = 2;
public static final int SEARCH_TODOS = 4;
public static final int SEARCH_TITLE = 8;
/**
 * searchInstances sets this bit itself whenever a category is given, which makes
 * buildSearchSelection add event_cat=? and buildSearchArgs put the category into the matching
 * slot.
 */
private static final int SEARCH_CATS = 16; // internal
public static final int SEARCH_LOCATION = 32;
public static final int SEARCH_NOTES = 64;

/** Scope for ToDo events **/
public static final int TODO_SCOPE_NOTDONEONLY = 1;
/** Scope for ToDo events **/
public static final int TODO_SCOPE_CARRYFORWARD = 4;

/**
 * Set by invalidatePaddedInstances; while it is true getPaddedStart and getPaddedEnd report 0, and
 * the next ensurePaddedRange drops sEventCache and sPaddedInstanceList before loading and then
 * clears the flag.
 */
private static boolean  sIsInvalidated = false;
/**
 * Guards sEventCache, sPaddedInstanceList and sIsInvalidated. The private loaders addSingleEvents,
 * addRecurringEvents and refreshEventRange are only reached from inside a block holding it, and
 * they touch sEventCache without locking themselves.
 */
private static final Object sPaddedInstanceLock = new Object();
/**
 * Events keyed by cache id, created on first load and reset to null when an invalidation is
 * applied. queryInstances, addSingleEvents and addRecurringEvents look an id up here before
 * building from the cursor, so one object is reused across loads and the setCachedEvent* methods
 * change that shared object. hasCachedOccurrence scans it for exceptions.
 */
private static Map<Long, Tech149Event> sEventCache = null;
/**
 * Instances for one contiguous julian-day window; ensurePaddedRange widens the window on demand
 * and only an applied invalidation discards it.
 */
private static PaddedInstanceList sPaddedInstanceList = null;

/**
 * Birthdays from visible calendars only, sorted by BDAY_COMPARATOR; null means not loaded yet, so
 * readers load it on first use.
 */
private static List<BirthdayEntry> sBirthdayList = null;
/**
 * Same as sBirthdayList but including invisible calendars; loaded only through getAllBirthdays and
 * reset together with sBirthdayList by invalidateBirthdayList.
 */
private static List<BirthdayEntry> sAllBirthdayList = null;
private static final Object sBirthdayListLock = new Object();
private static final Object sAllBirthdayListLock = new Object();

/**
 * Five placeholders in this order: user, type, deleted, rrule, visibility. buildRecurringArgs
 * supplies the values slot by slot, so a change to one needs the same change to the other;
 * addRecurringEvents uses the pair.
 */
public static String getRecurringSelection() {
  String selection = 
      "events. user_id" + "=? AND " +
      "type" + "=? AND " +
      "events. deleted" + "<>? AND " +
      "rrule" + ">? AND " +
      "cal_visible" + "=?";
            
  return selection;
}

/**
 * Computes where an unfinished item is carried to. If its effective start has passed, the result
 * is the next full hour today for a timed item, or today's date at UTC midnight for an all-day
 * item; otherwise DTStart is returned unchanged. For example, at 14:35 a timed item moves to
 * 15:00; at 23:10 the hour becomes 24, which the lenient Calendar rolls to midnight starting the
 * next day. A null event gives 0.
 */
private static long getNextOccurrenceStart(Tech149Event pEvent, Calendar cal) {
  if (pEvent == null) {
    return 0;
  }
  Tech149Event coreEvent = pEvent;
  long currentTime = System.currentTimeMillis();
  boolean isAllDay = coreEvent.isAllDay();
  long start = coreEvent.getEffectiveStart();
  if (start < currentTime) {
    // Year, month and day are read in the default zone first; for all-day items the zone is then
    // switched to UTC so the same local date is set as a UTC midnight. The caller's Calendar keeps
    // that zone afterwards, which is why each call resets it here.
    cal.setTimeZone(TimeZone.getDefault());
    cal.setTimeInMillis(currentTime);
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH);
    int day = cal.get(Calendar.DATE);
    int hour = 0; // all-day: start of the day (UTC)
    if (isAllDay) {
      cal.setTimeZone(TimeZone.getTimeZone("UTC"));
    } else {
      hour = cal.get(Calendar.HOUR_OF_DAY)+1; // one hour ahead
    }
    // clear() removes the current minutes, seconds and milliseconds, so only the fields passed to
    // set() end up in the result.
    cal.clear ();
    cal.set (year, month, day, hour, 0, 0);
    long newStart = cal.getTimeInMillis();
    return newStart;
  } else {
    return coreEvent.getDTStart();
  }
}

public static List<PaddedInstance> loadPaddedInstances (Context pContext, long pUserId, 
                                                       int pFlags) {
  return queryInstances(pContext, pUserId, pFlags, -1);
}

/**
 * Loads the user's rows of type 3, the type searchInstances uses for SEARCH_TODOS, and turns each
 * into instances: a non-recurring row into one instance through buildSingleToDo, a recurring one
 * into a list through buildRecurringToDos. pFlags both shape the query and steer carry-forward and
 * single-instance behaviour. Returns null when the provider gives no cursor, otherwise a list
 * sorted by TIME_COMPARATOR; -1 as pEndJulian means no end day.
 */
public static List<PaddedInstance> queryInstances(Context pContext, long pUserId, int pFlags, int pEndJulianDay) {
  List<PaddedInstance> pList = new ArrayList<PaddedInstance>();
  Cursor cursor = null;

  Uri uri = EventsContract.extUri;
  String selection = buildQuerySelection(pFlags);
  String[] args = buildQueryArgs(pUserId, pFlags);
  // The newest-id-first order only affects iteration; the result is re-sorted by time before it is
  // returned.
  String order = "events. _id DESC"; 
  
  ContentResolver contentResolver = pContext.getContentResolver();
  try {
    cursor = contentResolver.query(uri, Tech149Event.sEventProjection, 
        selection, args, order);

    if (cursor == null) {
      return null;
    }
    
    Calendar cal = Calendar.getInstance();
    Tech149Event event;
    int cnt = 0;
    int delExcepts = 0;
    while(cursor.moveToNext()) {
      cnt++;
      long eventId = cursor.getLong(cursor.getColumnIndex("_id"));
      // The cache is shared with the padded list, so lookup and insertion happen under its lock. A
      // cached object wins over the cursor row, so changes made through the setCachedEvent*
      // methods persist across re-queries.
      synchronized (sPaddedInstanceLock) {
        if (sEventCache == null) {
          sEventCache = new HashMap<Long, Tech149Event>();
        }
        // use cached event if found
        event = sEventCache.get(eventId);
        if (event == null) {
          event = new Tech149Event(cursor);
          sEventCache.put(eventId, event);
        }
      }
      // Deleted exceptions produce no instance; they are only counted for the log line.
      if (event.isExceptionDeleted()) {
        delExcepts++;
        continue;
      }
      if (!event.hasRRule()) {
        PaddedInstance pInst = buildSingleToDo(event, cal, pFlags);
        if (pInst != null) {
          pList.add(pInst);
        }
      } else {
        if (pEndJulianDay != -1) {
          List<PaddedInstance> pInsts = buildRecurringToDos(event, cal, pFlags, 
              CalendarUtil.julianDayToMillis(pEndJulianDay));
          pList.addAll(pInsts);
        } else if (Utility.hasFlag(pFlags, TODO_SCOPE_SINGLEINSTANCE)) {
          // get next single instance 
          long maxTime = System.currentTimeMillis()+(360L*1000*60*60*24);
          List<PaddedInstance> pInsts = buildRecurringToDos(event, cal, pFlags, maxTime);
          pList.addAll(pInsts);
        } 
      }
    }    
    
    Collections.sort(pList, PaddedInstanceList.TIME_COMPARATOR);
    DebugLog.log(DebugLog.LogCategory.COUNTER, TAG, "toDos cnt="+cnt+" delExceps="+delExcepts);
    return pList;
  } finally{ 
    if(cursor != null){
      cursor.close();
    }
  }
  }
  
private static String[] buildQueryArgs(long pUserId, int pFlags) {
  int cnt = 4;
  if (Utility.hasFlag(pFlags, SEARCH_EVENTS)) {
    cnt++; // status
  }
  if (Utility.hasFlag(pFlags, TODO_SCOPE_VISIBLECALSONLY)) {
    cnt++; // visible calendars
  }
  String[] args = new String[cnt];
  int ii = 0;
  args[ii++] = String.valueOf(pUserId);
  args[ii++] = String.valueOf(3);
  args[ii++] = String.valueOf(32);
  args[ii++] = "1"; // not deleted
  if (Utility.hasFlag(pFlags, SEARCH_EVENTS)) {
    args[ii++] = String.valueOf(128);
  }
  if (Utility.hasFlag(pFlags, TODO_SCOPE_VISIBLECALSONLY)) {
    args[ii++] = "1"; // visible calendars only
  }
  return args;
}
  
/**
 * Builds the WHERE clause in the same order as buildQueryArgs. With flags 3 (not-done and
 * visible-only) it reads "events. user_id=? AND type=? AND subtype<>? AND events. deleted<>? AND
 * status<>? AND cal_visible=?".
 */
private static String buildQuerySelection(int pFlags) {
  String selection = "";
  selection += "events. user_id";
  selection += "=? AND "; 
  selection += "type";
  selection += "=? AND ";
  selection += "subtype";
  selection += "<>? AND ";
  selection += "events. deleted";
  selection += "<>?";
  if (Utility.hasFlag(pFlags, SEARCH_EVENTS)) {
    selection += " AND ";
    selection += "status";
    selection += "<>?";
  }
  if (Utility.hasFlag(pFlags, TODO_SCOPE_VISIBLECALSONLY)) {
    selection += " AND ";
    selection += "cal_visible";
    selection += "=?";
  }
  return selection;
}
                                   
  /**
   * Returns the event of the next birthday by month and day. hasBirthdays loads the visible list
   * if needed; the scan skips subtype 1, remembers the first remaining entry and returns the first
   * whose sort key is today's or later. If every key is earlier, the remembered entry, the
   * earliest in the year, stands for next year. Example: today's key 205 with entries 110 and 312
   * gives 312; with only 110 it gives 110.
   */
  public static Tech149Event getNextBirthdayEvent(Context pContext, long pUserId) {
    if (!hasBirthdays(pContext, pUserId)) {
      return null;
    }
    Tech149Event event = null;
    int today = BirthdayEntry.todayKey();
    synchronized (sBirthdayListLock) {
      if (sBirthdayList == null) {
        return null;
      }
      for (BirthdayEntry bDay : sBirthdayList) {
        if (bDay.mEvent.getSubType() == 1) {
          continue;
        }
        if (event == null) {
          event = bDay.mEvent; // find first because loop starts at  list beginnings
        }
        if (bDay.mSortKey >= today) {
          event = bDay.mEvent;
          break;
        }
      }
    }
    return event;
  }

  /**
   * Returns the next upcoming instance. The loaded range starts at the week start or seven days
   * back, whichever is earlier, and ends 60 days ahead; the calendar ids from
   * getSpecialCalendarIds are handed to findNextUpcoming as its filter. Example: today 2000 with
   * week start 1997 loads 1993 to 2060. Null when no list exists.
   */
  public static PaddedInstance findCurrentInstance(Context pContext, String pOrigin, long pUserId) {
    Calendar.getInstance();
    int todayJulian = CalendarUtil.toJulianDay(System.currentTimeMillis());
    // ensure sufficient range of julian days - extend to whole week(s) needed for week view
    int startDay = CalendarUtil.getWeekStart(todayJulian); // day number for first day of week
    startDay = Math.min(startDay, todayJulian-PRELOAD_PAST);
    ensurePaddedRange(pContext, pOrigin, pUserId, 
        startDay, todayJulian+PRELOAD_FUTURE);

    long[] filterCals = getSpecialCalendarIds(pContext, pUserId);
    synchronized (sPaddedInstanceLock) {
      if (sPaddedInstanceList == null) {
        return null;
      }
      PaddedInstance firstInst = sPaddedInstanceList.findNextUpcoming(filterCals);
      return firstInst;
    }
  }
  
  /**
   * Collects cache ids of Google-account calendars whose identifier contains #contacts, #weeknum,
   * #daynum or #weather; the identifier is the original id for source google_calendar and the
   * owner for android_calendar, and other sources never match. Returns null when there are no
   * cached calendars or no match, never an empty array.
   */
  public static long[] getSpecialCalendarIds(Context pContext, long pUserId) {
    List<Tech149Calendar> calList = Tech149Calendar.getCachedCalendars(pContext, pUserId);
    if (calList == null) {
      return null;
    }
    long[] filterCals = null;
    String calType;
    List<Long> filtered = new ArrayList<Long>();
    for (Tech149Calendar cal : calList) {
      if (!cal.isGoogleAccount()) {
        continue;
      }
      if (Utility.stringEquals(cal.getSource(), "google_calendar")) {
        calType = cal.getOriginalId();
      } else if (Utility.stringEquals(cal.getSource(), "android_calendar")) {
        calType = cal.getCalOwner();
      } else {
        // cannot identify account
        calType = null;
      }
      if (calType != null && (calType.contains("#contacts") 
          || calType.contains("#weeknum")
          || calType.contains("#daynum")
          || calType.contains("#weather"))) {
        filtered.add(cal.getCacheId());
      }
    }
    int cnt = filtered.size();
    if (cnt > 0) {
      filterCals = new long[cnt];
      for (int ii=0; ii<cnt; ii++) {
        filterCals[ii] = filtered.get(ii);
      }
    }
    return filterCals;
  }
  
  /**
   * pMonth follows Calendar.MONTH numbering because entries store that value. The scan depends on
   * the list's month-then-day order and stops at the first entry of a later month. Example: for
   * month 4 day 10 it looks at entries of months 0 to 4 and ends at the first month-5 entry,
   * giving false if no match came before.
   */
  public static boolean hasBirthdayOn (Context pContext, long pUserId, int pMonth, int pDay) {
    boolean has = false;
    // The null check outside the lock only decides whether to load; the list is read under the
    // lock, and a list still null or empty after loading gives false.
    if (sBirthdayList == null) {
      loadBirthdayList(pContext, pUserId, false);
    }
    synchronized (sBirthdayListLock) {
      if (sBirthdayList == null || sBirthdayList.isEmpty()) {
        return false;
      }
      for (BirthdayEntry entry : sBirthdayList) {
        if (entry.mMonth == pMonth && entry.mDay == pDay) {
          has = true;
          break;
        }
        if (entry.mMonth > pMonth) {
          has = false; // not found
          break;
        }
      }
    }
    return has;
  }
  
  /**
   * Loads the visible list on first use; true only when it holds at least one entry.
   */
  public static boolean hasBirthdays(Context pContext, long pUserId) {
    if (sBirthdayList == null) {
      loadBirthdayList(pContext, pUserId, false);
    }
    synchronized (sBirthdayListLock) {
      return sBirthdayList != null && !sBirthdayList.isEmpty();
    }
  }

  /**
   * True when sEventCache contains an exception whose original event id equals cacheId and whose
   * original start equals start to the millisecond. Series expansion calls it to leave out
   * occurrences replaced by exceptions; deleted exceptions match as well, because addSingleEvents
   * caches rows before skipping them. The scan is linear in the cache size for each occurrence
   * checked, and every caller here holds sPaddedInstanceLock.
   */
  private static boolean hasCachedOccurrence(long cacheId, long start) {
    if (sEventCache == null || sEventCache.isEmpty()) {
      return false;
    }
    for (Map.Entry<Long, Tech149Event> entry : sEventCache.entrySet()) {
      Tech149Event eve = entry.getValue();
      if (!eve.isException()) {
        continue;
      }
      if (eve.getExOriginalDtStart() == start 
          && (eve.getExOriginalId() == cacheId)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Inclusive overlap test on julian days, so time of day is ignored. Example: with the list
   * covering 100 to 160, an event on days 160 to 162 overlaps and one on 161 to 162 does not.
   * Without a list the answer is false.
   */
  private static boolean overlapsPaddedRange(long pStart, long pEnd) {
    if (sPaddedInstanceList == null) {
      return false;
    }
    // range limited to days
    int inJulianStart = CalendarUtil.toJulianDay(pStart);
    int inJulianEnd = CalendarUtil.toJulianDay(pEnd);
    int absStart = sPaddedInstanceList.getStartJulianDay();
    int absEnd = sPaddedInstanceList.getLastJulianDay();
    return inJulianEnd >= absStart && inJulianStart <= absEnd;
  }
  
  /**
   * Applies one changed event to the caches. Type 1 only invalidates the birthday lists, type 3
   * refreshes the cached object and clears the day cache, type 2 is merged into the padded list
   * and other types are ignored. When reached from refreshEvent, the event's old instances are
   * already gone, so this method only adds. Early returns inside the lock skip the final sort and
   * clearDays.
   */
  public static void onEventChanged(Context pContext ,Tech149Event pEvent) {
    if (pEvent == null) {
      return;
    }
    int type = pEvent.getType();
    if (type == 1) {
      invalidateBirthdayList();
      return;
    }
    if (type == 3) {
      synchronized (sPaddedInstanceLock) {
        if (sEventCache != null) {
          sEventCache.put(pEvent.getCacheId(), pEvent);
        }
      }
      EvUtilLoadInstances.clearDays();
      return;
    }

    if (type != 2) {
      return;
    }
    long start;
    long end;
    synchronized (sPaddedInstanceLock) {
      if(sPaddedInstanceList == null) {
        return;
    }
    // A series is re-cached and re-expanded over the whole loaded window; refreshEventRange adds
    // instances but removes none, which is why the old ones must already be gone.
    if (pEvent.hasRRule()) {
      // rebuild instances of the series in the current range
      if (sEventCache != null) {
        sEventCache.put(pEvent.getCacheId(), pEvent);
      }
      refreshEventRange(pContext, pEvent);
    } else if (pEvent.isException()) {
      // add single instance if within current range
      start = pEvent.getDTStart();
      end = pEvent.getDTEnd();
      // For an exception nothing happens unless its own dates fall within the loaded days; it is
      // then cached so hasCachedOccurrence can find it, and added as an instance unless it is a
      // deletion.
      if (!overlapsPaddedRange(start, end)) {
        return;
      }
      if (sEventCache != null) { // cache event reference
        sEventCache.put(pEvent.getCacheId(), pEvent);
      }
      if (!pEvent.isExceptionDeleted()) {
        sPaddedInstanceList.addInstance(pEvent, start, end);
      }
      // also remove original, rebuild series
      if (sEventCache != null) {
        // When the original series is cached, its instances are removed and the series
        // re-expanded, so the occurrence this exception replaces is now skipped by
        // hasCachedOccurrence.
        long origId = pEvent.getExOriginalId();
        Tech149Event originalEvent = sEventCache.get(origId);
        if (originalEvent != null) {
          sPaddedInstanceList.removeById(origId);
          refreshEventRange(pContext, originalEvent);
        }
      }
    } else { // add single instance
      // A plain single event is added only when it overlaps the loaded days.
      start = pEvent.getDTStart();
      end = pEvent.getDTEnd();
      if (!overlapsPaddedRange(start, end)) {
        return;
      }
      if (sEventCache != null) {
        sEventCache.put(pEvent.getCacheId(), pEvent);
      }
      sPaddedInstanceList.addInstance(pEvent, start, end);
    }
    // The list is re-sorted by time after the additions, while the lock is still held.
    sPaddedInstanceList.sortByTime();
  }
  // clearDays runs outside the lock and only when the type-2 path reached its end.
  EvUtilLoadInstances.clearDays();
  }
  
  /**
   * Both lists become null under their own locks, so the next reader reloads from the database;
   * clearDays is called as on the other change paths.
   */
  public static void invalidateBirthdayList() {
    synchronized (sBirthdayListLock) {
      sBirthdayList = null;
    }
    synchronized (sAllBirthdayListLock) {
      sAllBirthdayList = null;
    }
    EvUtilLoadInstances.clearDays();
    DebugLog.log(LogCategory.LIFECYCLE, TAG, "invalidated birthday list");
  }
  
  /**
   * Only sets the flag: the existing list stays in place until the next ensurePaddedRange discards
   * it, so findInstanceByKey and findInstanceIndex still work on the old instances until then.
   */
  public static void invalidatePaddedInstances() {
    synchronized (sPaddedInstanceLock) {
      sIsInvalidated = true;
      DebugLog.log(LogCategory.LIFECYCLE, TAG, "invalidated padded instance list");
    }
    EvUtilLoadInstances.clearDays();
  }
  
  /**
   * Attaches a venue proposal to an instance with a map location: it reuses the proposal stored
   * for the event's cache id or creates one, lets it fetch for the instance's adjusted start, and
   * copies status and proposal id onto the instance. Null instances, instances without an event
   * and those without a map location are left untouched.
   */
  public static void attachVenueProposal(Context pContext, PaddedInstance pInst) {
    if (pInst == null || pInst.getEvent() == null) {
      return;
    }
    if (!pInst.hasMapLocation()) {
      return;
    }
    Tech149Event pEvent = pInst.getEvent();
    VenueProposal prop = VenueProposal.findByEventId(pContext, pEvent.getCacheId());
    if (prop == null) {
      prop = new VenueProposal(pEvent.getCacheId());
    }
    prop.fetchForEvent(pContext, pEvent, pInst.getAdjustedStart()); 
    pInst.setVenueStatus(prop.getStatus());
    pInst.setVenueId(prop.getProposalId());
    DebugLog.log(DebugLog.LogCategory.DATA, TAG, 
        "setProposalId="+prop.getProposalId()
        +" eventId="+pEvent.getCacheId()
        +" type="+prop.getProposalType()
        +" ageMinutes="+prop.getAgeMinutes());
  }
  
  /**
   * Retrieve all events owned by user that match the pattern string 
   * in specified columns and/or the given category. Recurring events 
   * are placed at their next occurrence.
   * @return List of events (no placeholders for days)
   */
  public static List<PaddedInstance> searchInstances (Context pContext, long pUserId, 
                                                      String pPattern, String pCategory,
                                                      int pFlags) {
    // With neither pattern nor category there is nothing to match, and null is returned rather
    // than an empty list.
    if (Utility.isEmpty(pPattern) && Utility.isEmpty(pCategory)) {
      return null; 
    }
    
    List<PaddedInstance> pList = new ArrayList<PaddedInstance>();
    boolean hasMDay = false;
    // Without a pattern the text bits are cleared, so neither the LIKE group nor its arguments are
    // built and a category-only search matches on event_cat alone.
    if (Utility.isEmpty(pPattern)) { // remove all text-mode flags
      pFlags &= ~SEARCH_TITLE & ~SEARCH_LOCATION & ~SEARCH_NOTES;  
    }
    if (!Utility.isEmpty(pCategory)) {
      pFlags |= SEARCH_CATS; 
    }
    Cursor cursor = null;

    Uri uri = EventsContract.extUri;
    String selection = buildSearchSelection(pFlags);
    String[] args = buildSearchArgs(pUserId, pPattern, pFlags, pCategory);
    String order = "dt_start ASC"; 
    
    // curYear comes from the UTC calendar because birthday results are built as UTC midnights of
    // that year; startTime is the current time and serves as the point after which recurring
    // events are placed.
    Calendar homeCal = Calendar.getInstance();
    Calendar utcCal = Calendar.getInstance(CalendarUtil.UTC_ZONE, Locale.US);
    int curYear = utcCal.get(Calendar.YEAR);
    long startTime = homeCal.getTimeInMillis();
    long resultStart = 0;
    long resultEnd = 0;
    Tech149Event localEvent;
    ContentResolver contentResolver = pContext.getContentResolver();
    try {
      cursor = contentResolver.query(uri, Tech149Event.sEventProjection, selection, args, order);

      if (cursor == null) {
        return null;
      }
      int cnt = 0;
      int bDayCnt = 0;
      int multiDayCnt = 0;
      int recurCnt = 0;
      while(cursor.moveToNext()) {
        cnt++;
        // Search builds fresh event objects and neither reads nor fills sEventCache.
        localEvent = new Tech149Event(cursor);
        if (localEvent.isExceptionDeleted()) {
          continue;
        }
        hasMDay = false;
        if (localEvent.isMultiDay()) {
          hasMDay = true;
          multiDayCnt++;
        } 
        // A birthday is placed in the current UTC year from its stored month and day, read in UTC
        // when the event's zone is UTC and in the default zone otherwise. A birthday earlier in
        // the year therefore lands before now, not in the next year.
        if (localEvent.getType() == 1) {
          // rebuild birthday
          Calendar tmpCal = homeCal;
          if (Utility.stringEquals(localEvent.getEventTimeZone(), "UTC")) {
            tmpCal = utcCal;
          }
          tmpCal.setTimeInMillis(localEvent.getDTStart());
          int year = tmpCal.get(Calendar.YEAR);
          int month = tmpCal.get(Calendar.MONTH);
          int day = tmpCal.get(Calendar.DATE);
          BirthdayEntry entry = new BirthdayEntry(year, month, day, localEvent);
          resultStart = entry.getStartMillis(utcCal, curYear);
          resultEnd = entry.getEndMillis(utcCal, curYear);
          bDayCnt++;
        } else if (localEvent.hasRRule()) {
          // find next occurrence
          long searchStart = RecurrenceUtil.getNextOccurrence(pContext, localEvent, startTime);
          // When the next occurrence is at or after now it is used, with the default-to-UTC offset
          // delta at that instant added for all-day series, and it keeps the series' own duration;
          // otherwise, for example when no later occurrence is returned, the series' first
          // instance is shown.
          if (searchStart >= startTime) { // use next instance
            resultStart = searchStart; 
            if (localEvent.isAllDay()) {
              // convert UTC
              long offset = CalendarUtil.getTimeZoneOffsetDelta(searchStart, 
                  TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
              resultStart += offset;
            }
            long duration = localEvent.getDTEnd() - localEvent.getDTStart();
            resultEnd = resultStart + duration;
          } else { // use first instance
            resultStart = localEvent.getDTStart();
            resultEnd = localEvent.getDTEnd();
          }
          recurCnt++;
        } else {
          // single event or ToDo - use original vals
          resultStart = localEvent.getDTStart();
          resultEnd = localEvent.getDTEnd();
        }
        // The fourth argument is 1 for multi-day events and 0 otherwise.
        PaddedInstance pInst = new PaddedInstance(localEvent, resultStart, resultEnd, hasMDay ? 1 : 0);
        pList.add(pInst);
      }

      // Rows arrive by dt_start, but birthday and recurring rows get new starts, so the list is
      // re-sorted by time.
      Collections.sort(pList, PaddedInstanceList.TIME_COMPARATOR);
      long time = System.currentTimeMillis()-startTime;
      DebugLog.log(DebugLog.LogCategory.COUNTER, TAG, 
          "search cnt="+cnt+" bdayCnt="+bDayCnt+" multiDayCnt="+multiDayCnt+" recurCnt="
          +recurCnt+" time="+time+" pattern="+pPattern+" flags="+pFlags);
      return pList;
    } finally{ 
      if(cursor != null){
        cursor.close();
      }
    }
  }
  
  /**
   * Reloads one event by cache id for the active session and replaces its cached state. Birthdays
   * only invalidate the birthday lists; types other than 2 and 3 are ignored. For types 2 and 3
   * the cached object is dropped, and for type 2 its instances leave the padded list. A surviving
   * event then goes through onEventChanged, status 2 events only when declined events are shown,
   * while a deleted one only clears the day cache.
   */
  public static void refreshEvent(Context pContext, long pCacheId) {
    Tech149Session session = Tech149Session.getActiveSession();
    if (session == null) {
      return;
    }
    Tech149Event event = Tech149Event.getByCacheId(pContext, session.getUserId(), pCacheId);
    if (event == null) {
      return;
    }
    int type = event.getType();
    if (type == 1) {
      invalidateBirthdayList();
      return;
    }
    if (type != 2 && type != 3) {
      return;
    }
    
    synchronized (sPaddedInstanceLock) {
      if (sEventCache != null) {
        sEventCache.remove(pCacheId);
      }
      // In this class only type 2 events are added to the padded list, so only they have instances
      // to remove here.
      if (type != 3 && sPaddedInstanceList != null) {
        sPaddedInstanceList.removeById(pCacheId);
      }
    }

    if (!event.isDeleted()) {
      if (event.getStatus() != 2) {
        onEventChanged(pContext, event);
      } else if (EVENTS_SHOWDECLINED || Tech149Profile.getBoolean(pContext, "eventsShowDeclined", false)) {
        onEventChanged(pContext, event);
      }
    } else {
      EvUtilLoadInstances.clearDays();
    }
  }
  
  /**
   * Loads attendees for a cached event that reports attendee data but has none loaded yet, and
   * returns true only when that load produced attendees. Uncached events, events without attendee
   * data and events whose attendees are already present give false.
   */
  public static boolean tryResolveEvent(Context pContext, long pCacheId) {
    Tech149Event event = null;
    synchronized (sPaddedInstanceLock) {
      if (sEventCache != null && !sEventCache.isEmpty()) {
        event = sEventCache.get(pCacheId);
      }
    }
    if (event == null) {
      return false;
    }
    if (event.hasAttendeeData() && !event.hasAttendees()) {
      event.loadAttendees(pContext); // load attendees
      return event.hasAttendees();
    }
    return false;
  }
  
  /**
   * Writes both dirty values into the cached event object in place; the object is fetched under
   * the lock but changed after it is released. Nothing happens when the event is not cached.
   */
  public static void setCachedEventState(long pCacheId, boolean pIsRaw, int pValue) {
    Tech149Event event = null;
    synchronized (sPaddedInstanceLock) {
      if (sEventCache != null && !sEventCache.isEmpty()) {
        event = sEventCache.get(pCacheId);
      }
    }
    if (event == null) {
      return;
    }
    event.setDirty(pIsRaw);
    event.setDirty1(pValue);
  }
  
  /**
   * Stores pValue as the cached event's external id; events not in the cache are skipped.
   */
  public static void setCachedEventString(long pCacheId, String pValue) {
    Tech149Event event = null;
    synchronized (sPaddedInstanceLock) {
      if (sEventCache != null && !sEventCache.isEmpty()) {
        event = sEventCache.get(pCacheId);
      }
    }
    if (event == null) {
      return;
    }
    event.setExternalId(pValue);
  }
  
  /**
   * Passes pValue to the cached event's geocode call with the fixed argument 3; events not in the
   * cache are skipped.
   */
  public static void setCachedEventStatus(Context pContext, long pCacheId, int pValue) {
    Tech149Event event = null;
    synchronized (sPaddedInstanceLock) {
      if (sEventCache != null && !sEventCache.isEmpty()) {
        event = sEventCache.get(pCacheId);
      }
    }
    if (event == null) {
      return;
    }
    event.geocode(pContext, 3, pValue); 
  }
  
  /**
   * Stores pValue as the cached event's icon URL; events not in the cache are skipped.
   */
  public static void setCachedEventText(long pCacheId, String pValue) {
    Tech149Event event = null;
    synchronized (sPaddedInstanceLock) {
      if (sEventCache != null && !sEventCache.isEmpty()) {
        event = sEventCache.get(pCacheId);
      }
    }
    if (event == null) {
      return;
    }
    event.setIconUrl(pValue);
  }
  
  /**
   * Update the matching instances in the padded list.
   * @param pEventId
   * @param pDirty
   * @param pTimestamp
   * @return result of the padded list update, 0 if there is no padded list
   */
  public static int findInstanceIndex(long pEventId, int pDirty, long pTimestamp) {
    // The null check is made before taking the lock; whatever updateInstances returns is passed
    // on, and a missing list also yields 0.
    if (sPaddedInstanceList == null) {
      return 0;
    }
    int idx = 0;
    synchronized (sPaddedInstanceLock) {
      idx = sPaddedInstanceList.updateInstances(pEventId, pDirty, pTimestamp);
    }
    return idx;
  }
  
  /**
   * Load weather data for this instance. If a weather item is 
   * found that fits this instance's time, attach it to this instance.
   *
   * @param pInst - instance to load forecast data for
   */
  public static void attachForecast (Context pContext, PaddedInstance pInst) {
    // Steps: choose forecast or history from getTimeForWeatherData, fetch it for the default place
    // or the event location, supply a missing target time zone for all-day or flag-2 forecasts,
    // then attach the item for the needed time. A null instance, weather not wanted, no event, no
    // location or no weather data returns without change.
    if (pInst == null) {
      return;
    }
    if (!pInst.shouldShowWeather(pContext)) {
      return; // do not show
    }
    Tech149Weather weather = null;
    Tech149Event event = pInst.getEvent();
    if (event == null) {
      return; // no event attached
    }
    Location loc = event.getLocation();
    PaddedInstance.TimeForWeatherData data = pInst.getTimeForWeatherData();
    
    // A nonzero mInfo means a forecast is wanted: for the default place when the instance asks for
    // it, otherwise for the event location if one is set. With mInfo 0 only historical weather is
    // fetched, and only with a location.
    if (data.mInfo != 0) {
      // fetch forecasts: for the event location if set, otherwise for the default place
      if (data.mUseDefaultPlace) {
        weather = Tech149Weather.getWeatherForDefaultPlace(pContext, 
            "event", data.mMaxAge);
      } else if (loc != null) {
        weather = Tech149Weather.getWeather(pContext, 
            "event", loc, data.mMaxAge);
      }
    } else {
      // if location is set, try to load weather history for event, otherwise do nothing
      if (loc != null) {
        weather = Tech149Weather.getHistoricalWeather(pContext, 
            "event", loc, data.mTimeInMillis);
      }
    }
    
    if (weather == null) {
      return;
    }
    
    long tzOffsetUTC = data.mTzOffsetUTC;
    String url;
     
    // mTzOffsetUTC of -1 marks an unknown target offset. For forecasts of all-day instances or
    // instances with flag bit 2, the weather's time zone supplies it: its offset at the instance
    // start, which includes daylight time, is stored on the instance and the time data is
    // recomputed. A failure there keeps the earlier data.
    if (tzOffsetUTC == -1 && data.mInfo != 0 && 
        (event.isAllDay() || Utility.hasFlag(pInst.getFlags(), 2))) 
    {
      // EVENT TIMEZONE is unknown, use location information instead
      String neededZone = weather.getTimeZone();
      if (!Utility.isEmpty(neededZone)) {
        try {
          TimeZone eventTz = TimeZone.getTimeZone(neededZone); 
          pInst.setWeatherTzOffsetUtc(eventTz.getOffset(pInst.getInstanceStart())); // could be DST

          data = pInst.getTimeForWeatherData();
        } catch (Exception ex) {
          // something went wrong - keep original vals
        }
        // The recomputed time can now lie in the past; this case is only logged, and the item
        // lookup below still runs on the fetched weather.
        if (data.mInfo == 0) {
          // now in the past - no forecast possible
          url = "cannot forecast (now past) "+
              " localStart="+CalendarUtil.formatDate(pInst.getAdjustedStart())+
              " localNeedAt="+CalendarUtil.formatDate(data.mTimeInMillis)+
              " localOffset="+(CalendarUtil.getTimeZoneOffset(data.mTimeInMillis, "UTC")/3600000L)+
              " targetOffset="+(data.mTzOffsetUTC/3600000L)+
              " targetTZ="+neededZone;
              DebugLog.log(DebugLog.LogCategory.DATA, TAG, url);
        }
      }


    }
    
    long needAt = data.mTimeInMillis;
    // The lookup uses the possibly recomputed mTimeInMillis, and its boolean is whether
    // mScopeWanted is 0; tzOffsetUTC is read again because the correction above may have changed
    // it.
    WeatherItem item = weather.getItemForTime(needAt, data.mScopeWanted==0);
    String key = pInst.getEventId()+"-"+pInst.getInstanceStart();
    tzOffsetUTC = data.mTzOffsetUTC;
    // Offset in whole hours for the log, or -1 while it is still unknown.
    long offsetHomeDebug2 = tzOffsetUTC == -1 ? -1 : tzOffsetUTC/3600000L;
    // A found item is attached with the weather's retrieval time and locality; otherwise only a
    // log entry is written.
    if (item != null) {
      pInst.setWeather(pContext, item, weather.getRetrievalTimestamp(), weather.getLocality());
      if (AppConfig.isCategoryEnabled(LogCategory.EXTDEBUG)) {
        url = "forecast"+
            " key="+key+
            " title="+event.getTitle()+
            " localStart="+CalendarUtil.formatDate(pInst.getAdjustedStart())+
            " haveScope="+item.getScope()+
            " localNeedAt="+CalendarUtil.formatDate(needAt)+
            " localHaveFor="+CalendarUtil.formatDate(item.getTimeMillis())+
            " localOffset="+(CalendarUtil.getTimeZoneOffset(needAt, "UTC")/3600000L)+
            " targetOffset="+(offsetHomeDebug2)+
            " targetTZ="+weather.getTimeZone();
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, url);
      }
    } else {
      url = "cannot forecast"+
          " key="+key+
          " localStart="+CalendarUtil.formatDate(pInst.getAdjustedStart())+
          " localNeedAt="+CalendarUtil.formatDate(needAt)+
          " localOffset="+(CalendarUtil.getTimeZoneOffset(needAt, "UTC")/3600000L)+
          " targetOffset="+(offsetHomeDebug2)+
          " targetTZ="+weather.getTimeZone();
          DebugLog.log(DebugLog.LogCategory.DATA, TAG, url);
    }
  }
  
  /**
   * Appends birthday instances for the days between two julian days and re-sorts pList by time.
   * With -1 for either bound, the range runs from the first non-day entry (view type not 0) to the
   * last entry of pList, using their adjusted starts. Nothing is added when pList is null, there
   * are no birthdays or no bounds can be found.
   */
  public static void addBirthdaysInRange(Context pContext, long pUserId, 
                                         List<PaddedInstance> pList,
                                                  int pStartJulian, int pEndJulian) {
    if (pList == null) {
      DebugLog.log(LogCategory.LIFECYCLE, TAG, "addBirthdaysRange: pList=null");
      return;
    }
    if (sBirthdayList == null) {
      loadBirthdayList(pContext, pUserId, false);
    }
    synchronized (sBirthdayListLock) {
      if (sBirthdayList == null || sBirthdayList.isEmpty()) {
        return;
      }
    }
    // Start and end dates are read in the default zone, and only afterwards is the calendar
    // switched to UTC for building the birthday instances as UTC midnights.
    Calendar utcCal = Calendar.getInstance();
    long startMillis;
    long endMillis;
    PaddedInstance firstItem = null;
    PaddedInstance lastItem;
    if (pStartJulian == -1 || pEndJulian == -1) {
      for (PaddedInstance pInst : pList) {
        if (pInst.getViewType() != 0) {
          firstItem = pInst; // find first non-day entry
          break;
        }
      }
      lastItem = pList.isEmpty() ? null : pList.get(pList.size()-1);
      if (firstItem == null || lastItem == null) {
        DebugLog.log(LogCategory.LIFECYCLE, TAG, "addBirthdaysRange: firstItem=null || lastItem=null");
        return;
      }
      startMillis = firstItem.getAdjustedStart();
      endMillis = lastItem.getAdjustedStart();
    } else {
      startMillis = CalendarUtil.julianDayToMillis (pStartJulian);
      endMillis = CalendarUtil.julianDayToMillis (pEndJulian);
    }

    utcCal.setTimeInMillis(startMillis);
    int startYear = utcCal.get(Calendar.YEAR);
    int startMonth = utcCal.get(Calendar.MONTH);
    int startDay = utcCal.get(Calendar.DAY_OF_MONTH);
    utcCal.setTimeInMillis(endMillis);
    int endYear = utcCal.get(Calendar.YEAR);
    int endMonth = utcCal.get(Calendar.MONTH);
    int endDay = utcCal.get(Calendar.DAY_OF_MONTH);
    utcCal.setTimeZone(CalendarUtil.UTC_ZONE);
    int bDayCnt = 0;

    DebugLog.log(LogCategory.EXTDEBUG, TAG, "addBirthdaysRange:"
        +" sY="+startYear
        +" sM="+startMonth
        +" sD="+startDay
        +" eY="+endYear
        +" eM="+endMonth
        +" eD="+endDay);
    if (sBirthdayList == null) {
      loadBirthdayList(pContext, pUserId, false); // load list from local cache
    }
    synchronized (sBirthdayListLock) {
      if (sBirthdayList == null || sBirthdayList.isEmpty()) {
        return;
      }
      // Within one year the sorted list is walked from the first entry on or after the start month
      // and day, and the walk ends at the first entry past the end month and day. Example: start
      // month 2 day 5 and end month 3 day 20 keep keys 205 to 320.
      if (startYear == endYear) {
        // span of single year 
        for (BirthdayEntry entry : sBirthdayList) {
          if (entry.mMonth < startMonth) {
            continue;
          }
          if (entry.mMonth == startMonth) {
            if (entry.mDay < startDay) {
              continue;
            }
          }
          if (entry.mMonth > endMonth) {
            break; // we're done
          }
          if (entry.mMonth == endMonth) {
            if (entry.mDay > endDay) {
              break; // we're done
            }
          }
          PaddedInstance pInst = entry.toPaddedInstance(utcCal, startYear);
          pList.add(pInst);
          bDayCnt++;
        }
      } else if (endYear > startYear) {
        // span of multiple years
        for (BirthdayEntry entry : sBirthdayList) {
          // complete start year
          if (entry.mMonth < startMonth) {
            continue;
          }
          // Across years, the start year takes every entry from the start month and day to the end
          // of the list, each year in between takes every entry, and the end year takes entries up
          // to the end month and day. Example: start month 11 day 2 and end month 0 day 10 of the
          // next year keep keys from 1102 in the first year and up to 10 in the second, with no
          // middle year.
          if (entry.mMonth == startMonth) {
            if (entry.mDay < startDay) {
              continue;
            }
          }
          PaddedInstance pInst = entry.toPaddedInstance(utcCal, startYear);
          pList.add(pInst);
          bDayCnt++;
        }
        // handle years in between
        for (int ii=startYear+1; ii != endYear; ii++) {
          // Each year strictly between start and end gets every birthday; the loop condition
          // relies on endYear being greater than startYear, which the enclosing branch ensures.
          for (BirthdayEntry entry : sBirthdayList) {
            PaddedInstance pInst = entry.toPaddedInstance(utcCal, ii);
            pList.add(pInst);
            bDayCnt++;
          }
        }
        
        // handle end year
        for (BirthdayEntry entry : sBirthdayList) {
          // The end year's walk can stop at the first entry past the end month and day because the
          // list is sorted by key.
          if (entry.mMonth > endMonth) {
            break;
          }
          if (entry.mMonth == endMonth) {
            if (entry.mDay > endDay) {
              break;
            }
          }
          PaddedInstance pInst = entry.toPaddedInstance(utcCal, endYear);
          pList.add(pInst);
          bDayCnt++;
        }
      }
    }
    // A failing sort is caught and only logged with the count, and the added birthdays stay in
    // pList.
    try {
      Collections.sort (pList, PaddedInstanceList.TIME_COMPARATOR);
    } catch (Exception e) {
      DebugLog.log(LogCategory.LIFECYCLE, TAG, "addBirthdaysRange: bDayCnt="+bDayCnt+" EXCEPTION e=");
    }
  }

  /**
   * Adds the non-recurring type-2 events ending after pStartMillis and starting no later than one
   * day after pEndMillis. Rows go through sEventCache, which must already exist, so
   * ensurePaddedRange creates it before calling. Rows are cached before the deleted and rrule
   * checks, which is how deleted exceptions reach hasCachedOccurrence. Status 2 events are skipped
   * unless pShowDeclined.
   */
  private static void addSingleEvents(Context pContext, long pUserId, 
                                      long pStartMillis, long pEndMillis,
                                      PaddedInstanceList pInstList, boolean pShowDeclined) {
    long resultStart;
    long resultEnd;

    Uri uri = EventsContract.extUri;
    String innerSelection = getDueSelection();
  
    // buildToDoArgs gives the values for getDueSelection: user, type 2, deleted marker, the range
    // start compared against dt_end, and visibility.
    String[] args = buildToDoArgs (pUserId, pStartMillis);
    String order = "dt_start ASC"; 
  
    ContentResolver contentResolver = pContext.getContentResolver();
    Cursor cursor = null;
    int cnt = 0;
    Tech149Event event;
    try {
      cursor = contentResolver.query(uri, Tech149Event.sEventProjection, innerSelection, args, order);

      while(cursor.moveToNext()) {
        cnt++;
        long eventId = cursor.getLong(cursor.getColumnIndex("_id"));
        event = sEventCache.get(eventId);
        if (event == null) {
          event = new Tech149Event(cursor);
          sEventCache.put(eventId, event);
        }
        if (event.isExceptionDeleted()) {
          continue;
        }
        if (event.hasRRule()) {
          continue;
        }
        if (!pShowDeclined) {
          if (event.getStatus() == 2) {
            continue;
          }
        }
        
        // Start and end come from the cursor row, not the cached object, so the instance gets the
        // row's current times even when a cached object is reused.
        resultStart = cursor.getLong(cursor.getColumnIndex("dt_start"));
        resultEnd = cursor.getLong(cursor.getColumnIndex("dt_end"));
        // Rows are ordered by dt_start, so the first row starting more than a day after pEndMillis
        // ends the scan; the extra day admits events later on the last day, since
        // ensurePaddedRange passes julianDayToMillis of the last julian day.
        if (resultStart > pEndMillis+DateUtils.DAY_IN_MILLIS) {
          break; // no more start or end dates in our range
        }
        // make single instance
        pInstList.addInstance(event, resultStart, resultEnd);
      }
    } finally{
      if(cursor != null){
        cursor.close();
      }
    }            
    
    DebugLog.log(LogCategory.COUNTER, TAG, "events cnt="+cnt);
  }
  
  /**
   * Add day-items to pList for the julian days in the given range, or only for days of the 
   * existing instances if TODO_SCOPE_NOTDONEONLY is set. Marks week and month starts.
   */
  public static void fillDayPlaceholders(List<PaddedInstance> pList, 
                                         int pStartJulian, int pEndJulian, int pFlags) {
    if (pList == null) {
      return;
    }
    // Flag bit 2 marks week starts on the day AppConfig.getFirstDayOfWeek2 gives and bit 4 marks
    // first days of months. The SparseArray keyed by julian day keeps one placeholder per day, so
    // a day that starts both a week and a month gets one item with both marks.
    boolean markWeeks = Utility.hasFlag(pFlags, 2);
    boolean markMonths = Utility.hasFlag(pFlags, 4);
    boolean fillAll = !Utility.hasFlag(pFlags, TODO_SCOPE_NOTDONEONLY);

    Calendar cal = Calendar.getInstance();
    SparseArray<PaddedInstance> days = new SparseArray<PaddedInstance>();
    
    // add all days from start until last instance. Mark week and month starts
    if (markWeeks || markMonths) {
      int weekStarter = AppConfig.getFirstDayOfWeek2();
      int dow;
      int dom;
      for (int jDay=pStartJulian; jDay<=pEndJulian; jDay++) {
        cal.setTimeInMillis(CalendarUtil.julianDayToMillis(jDay));
        dow = cal.get(Calendar.DAY_OF_WEEK);
        dom = cal.get(Calendar.DAY_OF_MONTH);
        if (markWeeks && dow == weekStarter) {
          PaddedInstance item  = days.get(jDay);
          if (item == null) {
            item = new PaddedInstance(jDay, cal);
            days.put(jDay, item);
          }
          item.markWeekStart();
        }
        if (markMonths && dom == 1) {
          PaddedInstance item  = days.get(jDay);
          if (item == null) {
            item = new PaddedInstance(jDay, cal);
            days.put(jDay, item);
          }
          item.markMonthStart();
        }
      }
    }
    
    if (fillAll) {
      // add all days from start until end
      for (int jDay=pStartJulian; jDay<=pEndJulian; jDay++) {
        PaddedInstance item  = days.get(jDay);
        if (item == null) {
         item = new PaddedInstance(jDay, cal);
         days.put(jDay, item);
        }
      }      
    } else {
      // only add days from existing instance
      for (PaddedInstance inst : pList) {
        int jDate = inst.getJulianDay();
        PaddedInstance item  = days.get(jDate);
        if (item == null) {
         item = new PaddedInstance(jDate, cal);
         days.put(jDate, item);
        }
      }
    }
    
    // Placeholders are appended after the existing instances and everything is sorted by time so
    // each day item sits among its day's instances.
    int size = days.size(); // add all remembered day instances
    for (int ii=0; ii<size; ii++) {
      pList.add(days.valueAt(ii));
    }
    
    Collections.sort (pList, PaddedInstanceList.TIME_COMPARATOR);
  }

  /**
   * Rebuild the instances of the recurring event across the current padded range.
   * @return number of looped instances
   */
  private static int refreshEventRange(Context pContext, Tech149Event pEvent) {
    // Needs sPaddedInstanceList to exist and the lock to be held; onEventChanged, its only caller,
    // ensures both. Expands the series over the whole loaded window and returns the count from
    // addRecurringInstances.
    int rangeStart = sPaddedInstanceList.getStartJulianDay();
    int rangeEnd = sPaddedInstanceList.getLastJulianDay();
    long startTime = CalendarUtil.julianDayToMillis(rangeStart);
    long endTime = CalendarUtil.julianDayToMillis(rangeEnd);
    
    int cnt = addRecurringInstances(pContext, pEvent, startTime, endTime, sPaddedInstanceList);
    
    return cnt;
  }
  
  private static int addRecurringInstances(Context pContext, Tech149Event pEvent, 
                                           long pStartTime, long pEndTime,
                                           PaddedInstanceList pInstList) {
    // Adds the occurrences of one series between two times to pInstList and returns how many loop
    // passes or stored occurrences were handled. With stored occurrences those start times are
    // used directly; otherwise the parsed rule is stepped from pStartTime, skipping occurrences
    // that a cached exception replaces. An unparsable rule adds nothing and returns 0.
    RecurrenceUtil.RecurrenceRule updatedRule;
    updatedRule = RecurrenceUtil.parseRule(pEvent);
    if (updatedRule == null) {
      return 0;
    }
    long rangeStart = pStartTime;
    long rangeEnd = pEndTime;
    int loopCnt = 0;
    long eventId = pEvent.getCacheId();
    long eventStart = pEvent.getDTStart();
    long eventEnd = pEvent.getDTEnd();
    long resultStart;
    long duration = eventEnd - eventStart;
    boolean isAllDay = pEvent.isAllDay();

    // Stored start times are read from pStartTime on, sorted, and used until one reaches a day
    // past pEndTime; no exception check is made on this path.
    if (pEvent.hasOccurrences()) {
      // use the stored occurrence timestamps 
      List<Long> occurrences = Tech149Occurrence.queryStartTimes(pContext, pEvent.getUserId(), 
                                                        eventId, rangeStart);

      Collections.sort(occurrences);
      for (long occStart : occurrences) {
        if (occStart >= rangeEnd+DateUtils.DAY_IN_MILLIS) {
          break;
        }
        pInstList.addInstance(pEvent, occStart, occStart+duration);
        loopCnt++;
      }
      DebugLog.log(DebugLog.LogCategory.EXTDEBUG, TAG, "addReccurringEvent:"
          +" hasOccurrences=true occurrences cnt="+loopCnt);
      return loopCnt;
    }
    
    // event has no occurrences - calculate its own
    long nextOccur;
    TimeZone oldTz = null;
    TimeZone newTz = null;
    
    // For all-day series the event start is moved by the default-to-UTC offset delta before rule
    // evaluation, and each found occurrence gets the delta at its own instant added back.
    if (isAllDay) {
      // go from local-date + time param to UTC
      oldTz = TimeZone.getDefault();
      newTz = TimeZone.getTimeZone("UTC");
      eventStart -= CalendarUtil.getTimeZoneOffsetDelta(eventStart, oldTz, newTz); 
      // The loop below starts asking after rangeStart and stops on any result not later than
      // checkAfter, so an all-day occurrence exactly at rangeStart is looked up here with
      // rangeStart-1 and added unless an exception replaces it.
      nextOccur = updatedRule.getNextOccurrence(eventStart, rangeStart-1);
      if (nextOccur == rangeStart) { 
        // all-day starts on first day - add event, if not duplicate 
        nextOccur += CalendarUtil.getTimeZoneOffsetDelta(nextOccur, oldTz, newTz);
        if (!hasCachedOccurrence(eventId, nextOccur)) {
          pInstList.addInstance(pEvent, nextOccur, nextOccur+duration);
          DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "Added onStartDateRecurrence"+
              " t="+pEvent.getTitle()+" startDate="+CalendarUtil.formatDate(rangeStart));
        }
      }
    }
    
    long timeStart = System.currentTimeMillis();
    long checkAfter = rangeStart;
    // checkAfter advances to each found occurrence; loopCnt counts passes, including the final one
    // that breaks.
    while (checkAfter < rangeEnd) {
      loopCnt++;

      nextOccur = updatedRule.getNextOccurrence(eventStart, checkAfter);
      // Stops when the rule reports 0 or the next occurrence is more than a day past rangeEnd; the
      // extra day lets occurrences later on the last loaded day through.
      if (nextOccur == 0 || nextOccur > (rangeEnd+DateUtils.DAY_IN_MILLIS)) {
        break;
      }
      // A result that does not move forward would repeat forever, so it ends the expansion after
      // logging.
      if (nextOccur <= checkAfter) {
        DebugLog.log(DebugLog.LogCategory.DATA, TAG, "Fuck: "+pEvent.getTitle()+
            " loopedInstances="+loopCnt+
            " startDate="+CalendarUtil.formatDate(rangeStart)+
            " nextOccur="+CalendarUtil.formatDate(nextOccur)+
            " checkAfter="+CalendarUtil.formatDate(nextOccur));
        break;
      }
      // Timed occurrences are used as returned; all-day ones get the offset delta of their instant
      // added. Either way hasCachedOccurrence is checked with the final start, which must equal an
      // exception's original start exactly.
      if (!isAllDay) {  // HOMETIME!!
        resultStart = nextOccur;
        if (!hasCachedOccurrence(eventId, resultStart)) {
          pInstList.addInstance(pEvent, resultStart, resultStart+duration);
        }
      } else { // Go always from local-date + time to UTC
        resultStart = nextOccur;
        resultStart += CalendarUtil.getTimeZoneOffsetDelta(nextOccur, oldTz, newTz);
        if (!hasCachedOccurrence(eventId, resultStart)) {
          pInstList.addInstance(pEvent, resultStart, resultStart+duration);
        }
      } 
      checkAfter = nextOccur;
    }

    long time = System.currentTimeMillis()-timeStart;
    if (AppConfig.isCategoryEnabled(LogCategory.EXTDEBUG)) {
      DebugLog.log(LogCategory.EXTDEBUG, TAG, "Loop for: "+pEvent.getTitle()+" took: "+time+" Instances:"+loopCnt+
          " rRule="+pEvent.getRRule()+
          " eventStart="+CalendarUtil.formatDate(eventStart)+
          " iWstart="+CalendarUtil.formatDate(pStartTime)+
          " iWend="+CalendarUtil.formatDate(pEndTime));
    }
    return loopCnt;
  }
  
  private static void addRecurringEvents(Context pContext, long pUserId, 
                                         long pStartMillis, long pEndMillis,
                                         PaddedInstanceList pInstList, boolean pShowDeclined) {
    // Expands every visible, non-deleted recurring type-2 event of the user into pInstList for the
    // given times. Like addSingleEvents it goes through sEventCache, which must already exist, and
    // skips status 2 unless pShowDeclined; buildRecurringArgs throws for a non-positive user id.
    Uri uri = EventsContract.extUri;
    String selection = getRecurringSelection(); 
    String[] args = buildRecurringArgs(pUserId);
    Cursor cursor = null;
    int cnt = 0;
    Tech149Event pEvent;
    int loopedInstances = 0;
    ContentResolver contentResolver = pContext.getContentResolver();
    try {
      cursor = contentResolver.query(uri, Tech149Event.sEventProjection, selection, args, 
          "dt_start ASC");

      while(cursor.moveToNext()) {
        cnt++;
        long eventId = cursor.getLong(cursor.getColumnIndex("_id"));
        pEvent = sEventCache.get(eventId);
        if (pEvent == null) {
          pEvent = new Tech149Event(cursor);
          sEventCache.put(eventId, pEvent);
        }
        if (!pShowDeclined) {
          if (pEvent.getStatus() == 2) {
            continue;
          }
        }

        loopedInstances += addRecurringInstances(pContext, pEvent, pStartMillis, pEndMillis, pInstList);
      } 
    } finally {
      if(cursor != null){
        cursor.close();
      }
    }
    DebugLog.log(LogCategory.COUNTER, TAG, "recurEvents cnt="+cnt+" loopedInstances="+loopedInstances);
  }

  /**
   * Add a day-item to pList for every day that has a ToDo which is not done. 
   * @param pList
   */
  public static void fillToDoPlaceholders(List<PaddedInstance> pList) {
    if (pList == null) {
      return;
    }

    Calendar cal = Calendar.getInstance();
    SparseArray<PaddedInstance> days = new SparseArray<PaddedInstance>();
    
    for (PaddedInstance inst : pList) {
      if (ToDoEventUtil.isDone(inst)) {
        continue; // skip this entry
      }
      int jDate = inst.getJulianDay();
      PaddedInstance item  = days.get(jDate);
      if (item == null) {
       item = new PaddedInstance(jDate, cal);
       days.put(jDate, item);
      }
    }
    int size = days.size(); // add all remembered day instances
    for (int ii=0; ii<size; ii++) {
      pList.add(days.valueAt(ii));
    }
    
    Collections.sort (pList, PaddedInstanceList.TODOLIST_COMPARATOR);
  }

  /**
   * Search DB for all ToDo items between start and end, adds to current list
   * @param pContext
   * @param pUserId
   * @param pList target
   * @param pStart
   * @param pEnd
   * @return number of added ToDo instances
   */
  public static int addToDosInRange(Context pContext, long pUserId, List<PaddedInstance> pList,
                                    int pStart, int pEnd) {
    int cnt = 0;
    if (pList == null) {
      return 0;
    }
    List<PaddedInstance> toDos = queryInstances(pContext, pUserId, 
        TODO_SCOPE_NOTDONEONLY | TODO_SCOPE_VISIBLECALSONLY | TODO_SCOPE_CARRYFORWARD, pEnd);
    if (toDos == null || toDos.isEmpty()) {
      return 0;
    }
    for (PaddedInstance todo : toDos) {
      long when = todo.getAdjustedStart(); 
      long start = CalendarUtil.toJulianDay(when);
      // start holds a julian day despite its long type; both bounds are inclusive.
      if (start >= pStart && start <= pEnd) { 
        pList.add(todo);
        cnt++;
      }
    }
    Collections.sort (pList, PaddedInstanceList.TIME_COMPARATOR);
    return cnt;
  }

  private static PaddedInstance makeInstance(Tech149Event pEvent, long pNewStart, long pOldStart,
                                             long pDuration, TimeZone pHomeZone, 
                                             TimeZone pRuleZone) {
    if (pEvent == null) {
      return null;
    }
    long oldStart = pOldStart;
    long newStart = pNewStart;
    long newEnd;
    long eventId = pEvent.getCacheId();
      if (pEvent.isAllDay()) {
        long startNewDelta = CalendarUtil.getTimeZoneOffsetDelta(pNewStart, pHomeZone, pRuleZone);
        long startOldDelta = CalendarUtil.getTimeZoneOffsetDelta(pOldStart, pHomeZone, pRuleZone);
        oldStart = pOldStart + startOldDelta;
        if (pOldStart == newStart) {
          newStart += startNewDelta;
        }
        // newEnd is not an end time: for all-day it is the old start shifted by the new start's
        // delta, a second key for the exception lookup; for timed events it equals oldStart, so
        // both lookups test the same key.
        newEnd = pOldStart + startNewDelta;
      } else {
        newEnd = oldStart;
      }
      
      // The lock protects the scan of sEventCache in hasCachedOccurrence.
      synchronized (sPaddedInstanceLock) {
        if (hasCachedOccurrence(eventId, oldStart) || hasCachedOccurrence(eventId, newEnd)) {
          return null;
        }
        PaddedInstance item = new PaddedInstance(pEvent, newStart, newStart+pDuration, 0);
        item.setToDoPlannedStart(oldStart);
        return item;
      }
  }
  
  private static PaddedInstance makeSingleInstance(Tech149Event pEvent, long pStart, 
                                                   long pDuration, TimeZone pHomeZone,
                                                   TimeZone pRuleZone) {
    // Used for an occurrence kept at its own time, so old and new starts are the same.
    return makeInstance(pEvent, pStart, pStart, pDuration, pHomeZone, pRuleZone);
  }
  
  /**
   * Loop series until limit date is reached and add its ToDo instances. The last skipped 
   * past occurrence is added as well (carried forward if requested).
   * @param pEvent
   * @param pLimitDate
   * @return list of new instances
   */
  private static List<PaddedInstance> buildRecurringToDos(Tech149Event pEvent, 
                                                          Calendar pCal, int pFlags, 
                                                          long pLimitDate) {
    List<PaddedInstance> pList = new ArrayList<PaddedInstance>();
    PaddedInstance pInst;
    
    if (pEvent == null) {
      return pList;
    }
    
    RecurrenceUtil.RecurrenceRule updatedRule = RecurrenceUtil.parseRule(pEvent);
    if (updatedRule == null) {
      return pList;
    }
    
    // All-day items last one day and timed ones zero, which decides whether an occurrence already
    // counts as past in the check below.
    long duration = 0;
    long startTime = pEvent.getDTStart();
    if (pEvent.isAllDay()) {
      duration = DateUtils.DAY_IN_MILLIS;
    }

    int loopCnt = 0;

    boolean isAllDay = pEvent.isAllDay();
    // A start equal to this fixed value is replaced by today's UTC midnight, and the series is
    // treated as all-day from then on.
    if (startTime == -5708016000000L) {
      // placeholder start date: start from today (UTC) as an all-day series
      Calendar homeCal = Calendar.getInstance(CalendarUtil.UTC_ZONE, Locale.US);
      int year = homeCal.get(Calendar.YEAR);
      int month = homeCal.get(Calendar.MONTH);
      int day = homeCal.get(Calendar.DATE);
      homeCal.clear();
      homeCal.set(year, month, day);
      startTime = homeCal.getTimeInMillis();
      DebugLog.log(DebugLog.LogCategory.DATA, TAG, 
          "buildRecurringToDoInstances DTU: "+pEvent.getTitle()+" newStartDate="
          +CalendarUtil.formatDate(startTime));
      isAllDay = true;
    }
    long nextRecurr;
    TimeZone oldTz = null;
    TimeZone newTz = null;
    
    // All-day series move their start by the default-to-UTC delta before rule evaluation, as
    // addRecurringInstances does, and the same zones go to makeInstance.
    if (isAllDay) {
      oldTz = TimeZone.getDefault();
      newTz = TimeZone.getTimeZone("UTC");
      startTime -= CalendarUtil.getTimeZoneOffsetDelta(startTime, oldTz, newTz); 
    }
    
    long timeStart = System.currentTimeMillis();
    // A start already in the past is the first candidate for lastSkip; starting checkAfter at the
    // earlier of start and now lets the rule return past occurrences so the last one can be found.
    long lastSkip = startTime < timeStart ? startTime : -1;
    long checkAfter = Math.min(startTime, timeStart);

    while (true) {
      // pLimitDate plus one day bounds both the loop and the occurrences that are added.
      long rangeEnd = pLimitDate+DateUtils.DAY_IN_MILLIS;
      if (checkAfter >= rangeEnd) {
        break;
      }
      loopCnt++;
      nextRecurr = updatedRule.getNextOccurrence(startTime, checkAfter);   // timestamp of next instance 
      if (nextRecurr == 0) { 
        // no more future instances found - we're done
        break;
      }
      if (nextRecurr <= checkAfter) {
        // next occurrence is not after the checked time - stop looping
        DebugLog.log(DebugLog.LogCategory.DATA, TAG, 
            "buildRecurringToDoInstances Fuck: "+pEvent.getTitle()+
            " loopedInstances="+loopCnt+
            " startDate="+CalendarUtil.formatDate(startTime)+
            " nextOccur="+CalendarUtil.formatDate(nextRecurr)+
            " checkAfter="+CalendarUtil.formatDate(nextRecurr)+
            " endDate="+CalendarUtil.formatDate(pLimitDate));
        break;
      }

      // Example: a daily timed series at 18:00 begun three days ago, now 12:00, carry-forward set.
      // The first three occurrences are past and lastSkip ends at yesterday's; today's 18:00 is
      // current, so yesterday's item is emitted starting at 13:00 and today's 18:00 follows.
      if (nextRecurr+duration < timeStart) { // past instance - remember as last skipped
        checkAfter = nextRecurr;
        lastSkip = checkAfter;
        continue;
      }
      // lastSkip is cleared after use, so at most one past occurrence is emitted per series.
      if (lastSkip != -1) { 
        // carry forward: the past instance starts from now
        pInst = makeInstance(pEvent, 
            Utility.hasFlag(pFlags, TODO_SCOPE_CARRYFORWARD) ? getNextOccurrenceStart(pEvent, pCal) : lastSkip, 
            lastSkip, duration, oldTz, newTz);
        if (pInst != null) {
          pList.add(pInst);
          if (Utility.hasFlag(pFlags, TODO_SCOPE_SINGLEINSTANCE)) {
            break; // we are done - only looking for first match
          }  
        }
        lastSkip = -1;
      }
      
      // An occurrence at or past the range end is not added, although a pending lastSkip was
      // emitted just before.
      if (nextRecurr >= rangeEnd) { // beyond limit - we are done
        break;
      }
      
      pInst = makeSingleInstance(pEvent, nextRecurr, duration, oldTz, newTz);
      if (pInst != null) {
        pList.add(pInst);
        if (Utility.hasFlag(pFlags, TODO_SCOPE_SINGLEINSTANCE)) {
          break; // we are done - only looking for first match
        }  
      }
      checkAfter = nextRecurr;
    }
    if (AppConfig.isCategoryEnabled(DebugLog.LogCategory.EXTDEBUG)) {
      long time = System.currentTimeMillis()-timeStart;
      DebugLog.log(LogCategory.EXTDEBUG, TAG, "Loop for: "+pEvent.getTitle()+" took: "+time+" Instances:"+loopCnt+
          " rRule="+pEvent.getRRule()+
          " eventStart="+CalendarUtil.formatDate(startTime)+
          " endDate="+CalendarUtil.formatDate(pLimitDate));
    }
    return pList;
  }

  /**
   * Load single-event ToDo instance
   * @param pEvent
   * @param pCal
   * @param pFlags
   * @return
   */
  private static PaddedInstance buildSingleToDo(Tech149Event pEvent, Calendar pCal, int pFlags) {
    if (pEvent == null) {
      return null;
    }
    boolean isCompleted;
    long duration = 0;
    long startTime = pEvent.getDTStart();
    if (pEvent.isAllDay()) {
      duration = DateUtils.DAY_IN_MILLIS;
    }
    isCompleted = pEvent.getStatus() == 128;
    
    // if todo is not completed and occurred in the past, start from now
    if (Utility.hasFlag(pFlags, TODO_SCOPE_CARRYFORWARD) && !isCompleted) {
      startTime = getNextOccurrenceStart(pEvent, pCal);
    } 
    PaddedInstance pInst = new PaddedInstance(pEvent, startTime, startTime+duration, 0);
    pInst.setToDoPlannedStart(pEvent.getDTStart());
    return pInst;
  }

  public static List<BirthdayEntry> getAllBirthdays(Context pContext, long pUserId) {
    List<BirthdayEntry> pList;
    // Copy of the list including invisible calendars, loaded on first use; null when it is empty.
    // The copy is shallow, so entries are shared with the cached list.
    if (sAllBirthdayList == null) {
      loadBirthdayList(pContext, pUserId, true);
    }
    synchronized (sAllBirthdayListLock) {
      if (sAllBirthdayList == null || sAllBirthdayList.isEmpty()) {
        return null;
      }
      pList = new ArrayList<BirthdayEntry>();
      for (BirthdayEntry entry : sAllBirthdayList) {
        pList.add(entry);
      }
    }
    return pList;
  }
  
  /**
   * Load the user's birthdays from the database, sorted by day of year. Either from 
   * visible calendars only or from all calendars.
   * @param pContext
   * @param pUserId
   * @param pIncludeInvisibleCals
   */
  private static void loadBirthdayList(Context pContext, long pUserId, 
                                       boolean pIncludeInvisibleCals) {
    // Reads all type-1, non-deleted rows of the user, visible calendars only unless
    // pIncludeInvisibleCals, builds a BirthdayEntry per row and stores the sorted list in
    // sBirthdayList or sAllBirthdayList. The query and sort run without a lock; only the final
    // assignment is locked.
    Uri uri = EventsContract.extUri;
    String selection = 
              "events. user_id" + "=? AND " +
              "type" + "=? AND " +
              "events. deleted" + "<>?";
      
    if (!pIncludeInvisibleCals) {
      selection += " AND cal_visible=1";
    }
    
    String[] args = { String.valueOf(pUserId), String.valueOf(1), 
                      "1" };

    ContentResolver contentResolver = pContext.getContentResolver();
    Cursor cursor = null;
    Calendar homeCal = Calendar.getInstance();
    Calendar utcCal = Calendar.getInstance(CalendarUtil.UTC_ZONE, Locale.US);
    List<BirthdayEntry> pList = new ArrayList<BirthdayEntry>();
    Tech149Event entry;
    int year;
    int month;
    int day;
    int bCnt = 0;
    int aCnt = 0;
    int cCnt = 0;
    int oCnt = 0;
    int wCnt = 0;
    long startTimeMillis = System.currentTimeMillis();
    try {
      cursor = contentResolver.query(uri, Tech149Event.sEventProjection, selection, args, null);

      while(cursor.moveToNext()) {
        entry = new Tech149Event(cursor);
     
        // Month and day are read in UTC when the event's zone is UTC and in the default zone
        // otherwise; a start stored at UTC midnight would otherwise read as the previous day in
        // zones west of UTC.
        Calendar tmpCal = homeCal;
        if (Utility.stringEquals(entry.getEventTimeZone(), "UTC")) {
          tmpCal = utcCal;
        }
        tmpCal.setTimeInMillis(entry.getDTStart());
        year = tmpCal.get(Calendar.YEAR);
        month = tmpCal.get(Calendar.MONTH);
        day = tmpCal.get(Calendar.DATE);
        // Create a new bday entry and add it
        BirthdayEntry bEntry = new BirthdayEntry(year, month, day, entry);
        pList.add(bEntry);
        // The subtype counts only feed the log line.
        switch(entry.getSubType()) {
          case 0:
            bCnt++;
            break;
          case 2:
            aCnt++;
            break;
          case 16:
            cCnt++;
            break;
          case 8:
            oCnt++;
            break;
          case 4:
            wCnt++;
            break;
        }
      }
    } finally {
      if(cursor != null){
        cursor.close();
      }
    }

    // BDAY_COMPARATOR orders by month*100+day with the year playing no part; Collections.sort is
    // stable, so same-day entries keep query order.
    if (!pList.isEmpty()) {
      Collections.sort (pList, BDAY_COMPARATOR);
    }

    if (!pIncludeInvisibleCals) {
      synchronized (sBirthdayListLock) {
        sBirthdayList = pList;
      }
    } else {
      synchronized (sAllBirthdayListLock) {
        sAllBirthdayList = pList;
      }
    }

    DebugLog.log(LogCategory.COUNTER, TAG, "getBirthdayList time="
        +(System.currentTimeMillis()-startTimeMillis)
        +" cnt="+(sBirthdayList==null?0:sBirthdayList.size())
        +" bCnt="+bCnt+" aCnt="+aCnt
        +" cCnt="+cCnt+" oCnt="+oCnt+" wCnt="+wCnt
        +" iIC="+pIncludeInvisibleCals);

  }

  /**
   * Return a copy of the birthdays from visible calendars, null if there are none.
   * @param pContext
   * @param pUserId
   */
  public static List<BirthdayEntry> getBirthdays(Context pContext, long pUserId) {
    List<BirthdayEntry> pList = null;
    if (sBirthdayList == null) {
      loadBirthdayList(pContext, pUserId, false);
    }
    synchronized (sBirthdayListLock) {
      if (sBirthdayList == null || sBirthdayList.isEmpty()) {
        return null;
      }
      // Shallow copy: callers may reorder or shrink it without touching the cached list, but the
      // entries are shared.
      pList = new ArrayList<BirthdayEntry>();
      for (BirthdayEntry entry : sBirthdayList) {
        pList.add(entry);
      }
    }
    return pList;
  }
  
  /**
   * Find the instance for the given parameters.
   * @param pEventId
   * @param pStartMillis
   * @return first match, otherwise null
   */
  public static PaddedInstance findInstanceByKey(long pEventId, long pStartMillis) {
    // Reads the padded list under its lock and loads nothing; a list flagged invalid but not yet
    // rebuilt is still searched.
    synchronized (sPaddedInstanceLock) {
      if (sPaddedInstanceList == null) {
        return null;
      }
      PaddedInstance inst = sPaddedInstanceList.findInstance(pEventId, pStartMillis);
      return inst;
    }
  }
  
  /**
   * Search in local copy of DB or first refreshes the contents of the database for the given range.
   * @param pOrigin
   * @param pUserId user with whose session this search is performed
   * @param pStartJulian
   * @param pEndJulian
   * @return
   */
  public static List<PaddedInstance> getInstancesInRange(Context pContext, String pOrigin, long pUserId, 
                                                         int pStartJulian, int pEndJulian,
                                                         int pPadStart, int pPadEnd) {
    // first ensure we have sufficient loaded days on either side of start and end
    ensurePaddedRange(pContext, pOrigin, pUserId, pStartJulian-pPadStart, pEndJulian+pPadEnd);
    // Returns instances for pEndJulian-pStartJulian+1 days from pStartJulian, for example 7 days
    // for 100 to 106; the padding only widens what is loaded. An empty list, not null, comes back
    // when no list exists.
    synchronized (sPaddedInstanceLock) {
      if (sPaddedInstanceList == null) {
        return new ArrayList<PaddedInstance>();
      }
      return sPaddedInstanceList.getInstancesInRange(pStartJulian, pEndJulian-pStartJulian+1);
    }
  }

  private static String[] buildSearchArgs(long pUserId, String pPattern, int pFlags, String pCategory) {
    // Fills the placeholders in buildSearchSelection's order: user, deleted marker, visibility,
    // optional type, category, then one "%pattern%" per text column. Example: pattern lunch with
    // the title and notes bits gives "%lunch%" twice.
    String like;
    if (Utility.isEmpty(pPattern)) {
      like = "";
    } else {
      like = "%"+pPattern+"%"; 
    }
    boolean isSearchEvents = Utility.hasFlag(pFlags, SEARCH_EVENTS);
    boolean isSearchBdays = Utility.hasFlag(pFlags, SEARCH_BDAYS);
    boolean isSearchTodos = Utility.hasFlag(pFlags, SEARCH_TODOS);
    boolean isSearchAll = isSearchEvents && isSearchBdays && isSearchTodos;
    int cnt = 3; // user, deleted, visible
    if (!isSearchAll) { // restrict type
      cnt += 1;
    } 
    if (Utility.hasFlag(pFlags, SEARCH_CATS)) {
      cnt += 1;
    }
    if (Utility.hasFlag(pFlags, SEARCH_TITLE)) {
      cnt += 1;
    }
    if (Utility.hasFlag(pFlags, SEARCH_LOCATION)) {
      cnt += 1;
    }
    if (Utility.hasFlag(pFlags, SEARCH_NOTES)) {
      cnt += 1;
    }
    String[] args = new String[cnt];
    int ii = 0;
    args[ii++] = String.valueOf(pUserId);
    args[ii++] = "1"; // not deleted
    args[ii++] = "1"; // only visible calendars
    if (!isSearchAll) {
      if (isSearchEvents) {
        args[ii++] = String.valueOf(2);
      } else if (isSearchBdays) {
        args[ii++] = String.valueOf(1);
      } else if (isSearchTodos) {
        args[ii++] = String.valueOf(3);
      } 
    }
    if (Utility.hasFlag(pFlags, SEARCH_CATS)) {
      args[ii++] = pCategory;
    }
    if (Utility.hasFlag(pFlags, SEARCH_TITLE)) {
      args[ii++] = like;
    }
    if (Utility.hasFlag(pFlags, SEARCH_LOCATION)) {
      args[ii++] = like;
    }
    if (Utility.hasFlag(pFlags, SEARCH_NOTES)) {
      args[ii++] = like;
    }
    return args;
  }
  
  private static String buildSearchSelection(int pFlags) {
    // Clauses come in the same order as the values of buildSearchArgs; the LIKE tests are joined
    // by OR and wrapped in parentheses so they form one AND term. Example with title and location:
    // "... AND (title LIKE ? OR location_text LIKE ? )".
    boolean isSearchEvents = Utility.hasFlag(pFlags, SEARCH_EVENTS);
    boolean isSearchBdays = Utility.hasFlag(pFlags, SEARCH_BDAYS);
    boolean isSearchTodos = Utility.hasFlag(pFlags, SEARCH_TODOS);
    boolean isSearchAll = isSearchEvents && isSearchBdays && isSearchTodos;
    String selection = "";
    selection += "events. user_id";
    selection += "=? AND "; 
    selection += "events. deleted";
    selection += "<>? AND ";
    selection += "cal_visible";
    selection += "=?";
    if (!isSearchAll) {
      selection += " AND ";
      selection += "type";
      selection += "=?";
    } 
    if (Utility.hasFlag(pFlags, SEARCH_CATS)) {
      selection += " AND ";
      selection += "event_cat";
      selection += "=?";
    }
    if (Utility.hasFlag(pFlags, SEARCH_TITLE) || Utility.hasFlag(pFlags, SEARCH_LOCATION) 
        || Utility.hasFlag(pFlags, SEARCH_NOTES)) {
      selection += " AND (";
      String scopes = null;
      if (Utility.hasFlag(pFlags, SEARCH_TITLE)) {
        scopes = "title LIKE ?";
      }
      if (Utility.hasFlag(pFlags, SEARCH_LOCATION)) {
        scopes = Utility.joinNonEmpty(scopes, "location_text LIKE ?", " OR ");
      }
      if (Utility.hasFlag(pFlags, SEARCH_NOTES)) {
        scopes = Utility.joinNonEmpty(scopes, "description LIKE ?", " OR ");
      }
      selection += scopes; 
      selection += " )";
    }
    return selection;
  }

  /**
   * Returns the arguments for the selection of events ending after the given start.
   */
  private static String[] buildToDoArgs (long pUserId, long pStart) {
    // Non-positive user ids are rejected with IllegalArgumentException before any query runs.
    if (pUserId <= 0) {
      throw new IllegalArgumentException("Invalid userId provided.");
    }
    String[] args = { Long.valueOf(pUserId).toString(), 
        Integer.valueOf(2).toString(),
        "1",
        Long.valueOf(pStart).toString(),
        "1"
      };
    return args;
  }
  
  private static String getDueSelection() {
    // Paired with buildToDoArgs in addSingleEvents; dt_end greater than the range start keeps
    // events still running when the range begins.
    String selection = 
        "events. user_id" + "=? AND " +
        "type" + "=? AND " +
        "events. deleted" + "<>? AND " +
        "dt_end" + ">? AND " +
        "cal_visible" + "=?";
              
    return selection;
  }
  
  /**
   * Find instance of event that starts at or after the given date.
   * @param pContext
   * @param pUserId
   * @param pEventId
   * @param pFromDate
   * @return first matching instance, null if no such event in range
   */
  public static PaddedInstance findNextInstance (Context pContext, String pOrigin, long pUserId, 
                                                 long pEventId, long pFromDate) {
    int todayJulian = CalendarUtil.toJulianDay(pFromDate);
    int startJ = todayJulian - 7;
    int endJ = startJ + 60;
    List<PaddedInstance> events = null;
    events = getInstancesInRange(pContext, pOrigin, pUserId, startJ, endJ, 0, 0);
    if (events == null) {
      events = new ArrayList<PaddedInstance>();		
    }
    addToDosInRange(pContext, pUserId, events, startJ, endJ);
    for (PaddedInstance item : events) {
      if (item.getEventId() == pEventId) {
        long eventStart = item.getInstanceStart();
        if (eventStart >= pFromDate) {
          return item;
        }
      }
    }
    return null;
  }

  /**
   * Adds a FLAG_MULTIDAY_PIECE instance for every day from pStartJulian to pEndJulian that a
   * multi-day event in pList covers but has no piece for yet. Day starts are laid out as in
   * PaddedInstanceList.addInstance: local for timed events, UTC for all-day events.
   */
  public static void expandMultiday(Context pContext, long pUserId, List<PaddedInstance> pList,
                                    int pStartJulian, int pEndJulian) {
    // For each instance flagged FLAG_MULTIDAY_EVENT, walks the days after its own start day, but
    // not before pStartJulian, up to pEndJulian, adding a piece from that day's start to the
    // instance end unless pList already has a piece of the event for that day. Example: a timed
    // event from day 500 10:00 to day 502 12:00 with range 498 to 510 gets pieces for 501 and 502,
    // and day 503 stops the walk.
    if (pList == null) {
      return;
    }
    List<PaddedInstance> pieces = new ArrayList<PaddedInstance>();
    for (PaddedInstance inst : pList) {
      Tech149Event event = inst.getEvent();
      if (event == null || !Utility.hasFlag(inst.getFlags(), PaddedInstance.FLAG_MULTIDAY_EVENT)) {
        continue;
      }
      long end = inst.getInstanceEnd();
      for (int day = Math.max(inst.getJulianDay() + 1, pStartJulian); day <= pEndJulian; day++) {
        long dayStart = event.isAllDay() ? CalendarUtil.julianDayToUtcMillis(day) : CalendarUtil.julianDayToMillis(day);
        // Comparing whole seconds ends the walk once a day starts at or after the instance end; an
        // end within the first second of a day gives no piece for that day.
        if (dayStart / 1000L >= end / 1000L) {
          break;
        }
        boolean found = false;
        for (PaddedInstance other : pList) {
          if (other.getEventId() == event.getCacheId() && other.getJulianDay() == day
              && Utility.hasFlag(other.getFlags(), PaddedInstance.FLAG_MULTIDAY_PIECE)) {
            found = true;
            break;
          }
        }
        if (!found) {
          pieces.add(new PaddedInstance(event, dayStart, end, PaddedInstance.FLAG_MULTIDAY_PIECE));
        }
      }
    }
    // New pieces are collected first and added after the walk, so the lookups above only see the
    // pieces pList already had.
    if (!pieces.isEmpty()) {
      pList.addAll(pieces);
      Collections.sort(pList, PaddedInstanceList.TIME_COMPARATOR);
    }
  }

  public static int getPaddedEnd() {
    // 0 when no list exists or an invalidation is pending; the null check happens before the lock.
    if (sPaddedInstanceList == null) {
      return 0;
    }
    synchronized (sPaddedInstanceLock) {
      if (sIsInvalidated) {
        return 0;
      }
      return sPaddedInstanceList.getLastJulianDay();
    }
  }
  
  public static int getPaddedStart() {
    // Same rules as getPaddedEnd, for the first loaded day.
    if (sPaddedInstanceList == null) {
      return 0;
    }
    synchronized (sPaddedInstanceLock) {
      if (sIsInvalidated) {
        return 0;
      }
      return sPaddedInstanceList.getStartJulianDay();
    }
  }
  
  /**
   * Load all instances in (by julian) defined range that do not 
   * yet exist in the current list of instances. If range overlaps 
   * existing range, only the missing part is loaded. If range 
   * extends on both sides, reload full range from db.
   * @param pOrigin used for debugging only - originating view invoking this
   * @param pStartJulian
   * @param pEndJulian
   * @return false if the range is invalid
   */
  private static boolean ensurePaddedRange(Context pContext, String pOrigin, long pUserId, 
                                           int pStartJulian, int pEndJulian) {
    // Non-positive days or a reversed range give false. A pending invalidation drops the cache and
    // list first. With no list the full range is loaded; a range inside the loaded one returns at
    // once; an extension at the end loads only the new days into the existing list; an extension
    // at the start loads the new days into a new list and merges the old one in; an extension on
    // both sides reloads the whole requested range and discards the old list.
    if (pStartJulian <= 0 || pEndJulian <= 0) {
      return false;
    }
    if (pEndJulian < pStartJulian) {
      return false;
    }
    synchronized (sPaddedInstanceLock) {
      if (sIsInvalidated) {
        sEventCache = null;
        sPaddedInstanceList = null;
        sIsInvalidated = false;
      }
      long totalStart = System.currentTimeMillis();
      
      boolean prepend = false;
      boolean append = false;
      int oldStart = 0;
      int oldEnd = 0;
      // reload complete range?
      PaddedInstanceList pList;
      // Example with 100 to 160 loaded: a request for 90 to 150 loads 90 to 99 and merges, 120 to
      // 170 loads 161 to 170 into the existing list, and 95 to 170 reloads 95 to 170.
      if (sPaddedInstanceList == null) { 
        pList = new PaddedInstanceList(pStartJulian, pEndJulian);
        sPaddedInstanceList = pList;
      } else {
        oldStart = sPaddedInstanceList.getStartJulianDay();
        oldEnd = sPaddedInstanceList.getLastJulianDay();
        prepend = pStartJulian < oldStart;
        append = pEndJulian > oldEnd;
        if (!prepend && !append) { // instances are already properly loaded
          return true;
        }
        if (!prepend && append) {
          // append: load from one after old end
          pStartJulian = oldEnd+1;
          pList = sPaddedInstanceList;
          pList.setLastJulianDay(pEndJulian);
        } else if (prepend && !append) {
          // prepend: load until one before old start
          pEndJulian = oldStart-1;
          pList = new PaddedInstanceList(pStartJulian, pEndJulian);
        } else {
          // reload complete range
          pList = new PaddedInstanceList(pStartJulian, pEndJulian);
        }
      }
      // Declined events are filtered at load time, so a change of the setting does not alter
      // instances already loaded.
      boolean showDeclined = EVENTS_SHOWDECLINED 
          || Tech149Profile.getBoolean(pContext, "eventsShowDeclined", false);
      if (sEventCache == null) {
        sEventCache = new HashMap<Long, Tech149Event>();
      }
      long startTime = CalendarUtil.julianDayToMillis(pStartJulian);
      long endTime = CalendarUtil.julianDayToMillis(pEndJulian);
      
      long singles = System.currentTimeMillis();
      long initTime = singles-totalStart;
      
      // Singles run before series so that exception rows are in sEventCache when
      // hasCachedOccurrence is consulted during expansion.
      addSingleEvents(pContext, pUserId, startTime, endTime, pList, showDeclined);

      long recurs = System.currentTimeMillis();
      long eventTime = recurs-singles;
      addRecurringEvents(pContext, pUserId, startTime, endTime, pList, showDeclined);

      long end = System.currentTimeMillis();
      long recurTime = end-recurs;
      
      // Only the prepend case built its new days into a fresh list that lacks the old instances;
      // the append case loaded straight into the existing list.
      if (prepend && !append) { // add range of old instances in now, excluding duplicates
        pList.mergeFrom(sPaddedInstanceList);
      }
      sPaddedInstanceList = pList;
      // The single-event query selects by end time, so an event that started in the old window and
      // ends in the new days is added again; sorting and removeDuplicates run after every load.
      sPaddedInstanceList.sortByTime();
      int dups = sPaddedInstanceList.removeDuplicates();

      DebugLog.log(DebugLog.LogCategory.COUNTER, TAG, 
          "getPaddedInstances"
          +" origin="+pOrigin
          +" time="+(initTime + eventTime + recurTime)
          +" init="+initTime
          +" evTime="+eventTime
          +" reTime="+recurTime
          +" s=\""+CalendarUtil.formatDate(startTime)+"\""
          +" e=\""+CalendarUtil.formatDate(endTime)+"\""
          +" cnt="+sPaddedInstanceList.size()
          +" dups="+dups);
    }
    return true;
  }

  public static String[] buildRecurringArgs(long pUserId) {
    // Values for getRecurringSelection: user id, type 2, deleted marker "1", the rrule comparison
    // value and visibility "1"; non-positive user ids throw IllegalArgumentException.
    if (pUserId <= 0) {
      throw new IllegalArgumentException("Invalid userId provided.");
    }
    String[] args = { Long.valueOf(pUserId).toString(), 
        Integer.valueOf(2).toString(),
        "1",
        "",
        "1"
      };
    return args;
  }
  
  /**
   * One birthday's stored year, month in Calendar.MONTH numbering and day, with its event;
   * mSortKey orders entries within a year regardless of the year.
   */
  public static class BirthdayEntry {

    public int mYear;
    public int mMonth;
    public int mDay;
    public int mSortKey;
    public Tech149Event mEvent;

    public BirthdayEntry(int pYear, int pMonth, int pDay, Tech149Event pEvent) {
      mYear = pYear;
      mMonth = pMonth;
      mDay = pDay;
      // month*100+day keeps calendar order because a day never reaches 100: month 0 day 15 gives
      // 15, month 11 day 31 gives 1131.
      mSortKey = mMonth * 100 + mDay;
      mEvent = pEvent;
    }

    /**
     * return sort key (month*100 + day) of today
     * @return
     */
    public static int todayKey() {
      // Uses the default zone and the same formula as mSortKey, so the keys compare directly;
      // month 2 day 5 gives 205.
      Calendar cal = Calendar.getInstance();
      int key = (cal.get (Calendar.MONTH)*100) + cal.get (Calendar.DAY_OF_MONTH);
      return key;
    }
    
    /**
     * Instance from the UTC midnight of this month and day in pRelativeYear to the next midnight,
     * with flags 0; the stored birth year is not used.
     */
    public PaddedInstance toPaddedInstance(Calendar pUtcCal, int pRelativeYear) {
      PaddedInstance pInst = new PaddedInstance(this.mEvent, 
                                    this.getStartMillis(pUtcCal, pRelativeYear),
                                    this.getEndMillis(pUtcCal, pRelativeYear), 0);
      return pInst;
    }
    
    public long getEndMillis(Calendar pUtcCal, int pRelativeYear) {
      pUtcCal.clear();
      // Day plus one relies on Calendar being lenient by default: month 11 day 32 rolls over to
      // the first day of the next year. A day-29 entry in month 1 of a non-leap year likewise
      // rolls to the first day of month 2.
      pUtcCal.set(pRelativeYear, mMonth, mDay+1); // add one day for ending time
      return pUtcCal.getTimeInMillis();
    }

    public long getStartMillis(Calendar pUtcCal, int pRelativeYear) {
      pUtcCal.clear();
      pUtcCal.set(pRelativeYear, mMonth, mDay);
      return pUtcCal.getTimeInMillis();
    }
  }
  
  /**
   * Orders by sort key only, so same-day birthdays compare equal.
   */
  public static final Comparator<BirthdayEntry> BDAY_COMPARATOR = new Comparator<BirthdayEntry>(){

    @Override
    public int compare(BirthdayEntry lhs, BirthdayEntry rhs) {
      // Compare by month, then by day.    
      int lhsKey = lhs.mSortKey;
      int rhsKey = rhs.mSortKey;
      if (lhsKey != rhsKey) {
        return lhsKey < rhsKey ? -1 : 1;
      }
      return 0;
    }
  };

  public static final Comparator<BirthdayEntry> BDAY_ALPHA_COMPARATOR = new Comparator<BirthdayEntry>(){
    // Collator for the default locale, created once with the comparator, so titles sort by locale
    // rules rather than by character codes.
    private final Collator sCollator = Collator.getInstance();
    @Override
    public int compare(BirthdayEntry lhs, BirthdayEntry rhs) {
      // Compare by title
      String lhsTitle = null;
      String rhsTitle = null;
      if (lhs.mEvent != null) {
        lhsTitle = lhs.mEvent.getTitle();
      }
      if (rhs.mEvent != null) {
        rhsTitle = rhs.mEvent.getTitle();
      }
      // Null titles sort first; two null titles compare equal.
      if (lhsTitle == null && rhsTitle == null) {
        return 0;
      } else if (lhsTitle == null && rhsTitle != null) {
        return -1;
      } else if (lhsTitle != null && rhsTitle == null) {
        return 1;
      }
      return sCollator.compare(lhsTitle, rhsTitle);
    }
  };
}
