package com.oblavia.android.apps.live.calutil;

import android.content.Context;
import android.content.res.Resources;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.model.Tech149ToDoItem;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/*
 * ToDoEventUtil
 * Tech149 To-Do support - helpers to create and modify event records with type = To-Do
 */
public class ToDoEventUtil {
	private static String scheduledForFormat;
	private static String toDoLabel;

	//
	// EVENT CREATION AND DETAILS
	//

	// Create a To-Do for the specified julianDay (or -1 for the default day)
	// does not COMMIT the new To-Do to the database
	public static Tech149Event createToDoEvent(Context context, int julianDay) {
		// who are we
		Tech149Session session = Tech149Session.getActiveSession();
		// Without an active session no event is created and callers get null.
		if (session == null) return null;
		long userId = session.getUserId();

		// event start from the passed julianDay, otherwise from the default day
		long millis;
		if (julianDay != -1) {
			millis = CalendarUtil.julianDayToMillis(julianDay);
		} else {
			// With no day given, a fixed millis value is turned into a julian day and back, so the
			// start is julianDayToMillis of that day.
			millis = CalendarUtil.julianDayToMillis(CalendarUtil.toJulianDay(System.currentTimeMillis()));
		}

		// create event (set pseudo end time as next day, timezone as UTC, all day)
		Tech149Event pEvent = new Tech149Event(userId, 3, millis);
		// The end is one day after the start (86400000 ms = 24 h).
		pEvent.setDTEnd(millis + 86400000L);
		pEvent.setEventTimeZone("UTC");
		pEvent.setAllDay(true);

		// set default reminders, or none when no default is available
		int reminderMinutes = ReminderUtils.getDefaultReminder(context, pEvent);
		// -1 means no default reminder. Reminders are then off and the second and third defaults
		// are not read.
		if (reminderMinutes == -1) {
			pEvent.setReminderType(-1);
		} else {
			pEvent.setReminderType(0);
			pEvent.setReminderMin(reminderMinutes);
			reminderMinutes = ReminderUtils.getSecondDefaultReminder(context, pEvent);
			pEvent.setReminderMin2(reminderMinutes);
			reminderMinutes = ReminderUtils.getThirdDefaultReminder(context, pEvent);
			pEvent.setReminderMin3(reminderMinutes);
		}

		//
		// look for default calendar ...
		Tech149Calendar pCal = Tech149Calendar.findSaveDefCalendar(context, userId, 3);
		// Without a default calendar the event keeps no calendar id or source.
		if (pCal != null) {
			pEvent.setCalId(pCal.getCacheId());
			pEvent.setSource(pCal.getSource());
		}

		return pEvent;
	}

	// ----------------------------------------------
	// GENERAL UTILITY
	// ----------------------------------------------

	/**
	 * Format the scheduled-for text of a To-Do
	 */
	public static String formatScheduledFor(Context context, PaddedInstance pItem, boolean preferPriorDay) {
		// Context must be non-null even when the item is null, since strings load before the item
		// check.
		loadStrings(context);
		// A null item, or one whose To-Do start equals this fixed value, formats as an empty
		// string.
		if (pItem == null || pItem.getToDoStart() == -5708016000000L) return "";

		// format start of todo (all day is formatted in UTC)
		String startStr;
		if (pItem.isAllDayEvent()) {
			startStr = EventDateTimeText.formatDateInZone(pItem.getToDoStart(), CalendarUtil.UTC_ZONE, preferPriorDay);
		} else {
			startStr = EventDateTimeText.formatDateAndTime(pItem.getToDoStart(), preferPriorDay);
		}

		return String.format(Locale.US, scheduledForFormat, startStr);
	}

	// get To-Do label
	public static String getToDoLabel(Context context) {
		loadStrings(context);
		return toDoLabel;
	}

	// uses lazy initialization of statics
	private static void loadStrings(Context context) {
		Resources res = context.getResources();
		// Each string loads once and is kept for the life of the process.
		if (scheduledForFormat == null) {
			scheduledForFormat = res.getString(R.string.calToDo_listScheduledFor);
		}

		if (toDoLabel == null) {
			toDoLabel = res.getString(R.string.toDo);
		}
	}

	//
	// To-Do DONE/NOT STATUS HANDLING
	//

	// check if done
	public static boolean isDone(PaddedInstance pItem) {
		// Done means status 128, the value markAsDone sets. A null item or event counts as not
		// done.
		return pItem != null && pItem.getEvent() != null && pItem.getEvent().getStatus() == 128;
	}

	/*
	 * Mark the To-Do with the given event id as done
	 * recurring events use the instance found for eventStart
	 */
	public static void markAsDone(Context context, long eventId, long eventStart) {
		Tech149Session session = Tech149Session.getActiveSession();
		if (session == null) return;

		//
		// only To-Do events are handled
		Tech149Event pEventCheck = Tech149Event.getByCacheId(context, session.getUserId(), eventId);
		// Only type 3, the type createToDoEvent gives new To-Dos, is handled.
		if (pEventCheck == null || pEventCheck.getType() != 3) {
			return;
		}

		PaddedInstance pItemCur;
		// A non-recurring To-Do is matched by an instance built from its own start and end;
		// eventStart is ignored here.
		if (pEventCheck.hasRRule() == false) {
		 	// create pseudo instance instead to match
			pItemCur = new PaddedInstance(pEventCheck, pEventCheck.getDTStart(), pEventCheck.getDTEnd(), 0);
		} else {
			// in recurring case, find instance matching event start time and mark that
			Tech149Instance.invalidatePaddedInstances();
			// For recurring events eventStart selects the instance; with no match nothing is
			// marked.
			pItemCur = Tech149Instance.findNextInstance(context, "toDoDone", session.getUserId(), eventId, eventStart);
			if (pItemCur == null) {
				// no matching instance
				DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EvUtilToDo", "markAsDone: pItem=null eventId=" + eventId + " eventStart="
						+ CalendarUtil.formatDate(eventStart) + " t="
						+ pEventCheck.getTitle());
				return;
			}
		}

		// mark instance appropriately
		setDoneState(context, pItemCur, 128);
	}

	/*
	 * Mark as done given pItem
	 */
	static void markAsDoneInstance(Context context, PaddedInstance pItem) {
		setDoneState(context, pItem, 128);
	}

	/**
	 * Set the "DONE" state of a TECH149 TODO, optionally putting it back into needs-action
	 */
	private static void setDoneState(Context context, PaddedInstance pItem, int doneState) {
		Tech149Session session = Tech149Session.getActiveSession();
		if (session == null || pItem == null) return;
		long userId = session.getUserId();

		// source event from cacheId assuming own events
		Tech149Event pEvent = Tech149Event.getByCacheId(context, userId, pItem.getEventId());
		if (pEvent == null) return;

		// sanity check
		if (pEvent.getType() != 3) {
			return;
		}

		DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "EvUtilToDo", "markAsDone: eventId=" + pItem.getEventId() + " eventStart=" + CalendarUtil.formatDate(pEvent.getDTStart())
				+ " pItemStart=" + CalendarUtil.formatDate(pItem.getAdjustedStart()) + " plannedStart=" + CalendarUtil.formatDate(pItem.getToDoStart())
				+ " isRecurring=" + pEvent.hasRRule() + " t=" + pItem.getTitle());

		// Recurring events return here before any status check or commit. Marking done only adds
		// an exception for the instance, and marking not-done changes nothing.
		if (pEvent.hasRRule()) {
			// recurring: create an exception for given instance when marking done
			if (doneState == 128) {
				Tech149Event.createException(context, pItem);
			}
			return;
		}

		// only if we get here do we bother updating event
		if (doneState == pEvent.getStatus()) {
			return;
		}

		// mark done or not-done
		pEvent.setStatus(doneState);

		// disable reminder if being marked as done
		if (doneState == 128) {
			// Done To-Dos lose their reminders. Marking not-done brings back the defaults, not the
			// reminders the event had before.
			pEvent.setReminderType(-1);
		} else {
			// restore default reminders, or none when no default is available
			int reminderMinutes = ReminderUtils.getDefaultReminder(context, pEvent);
			// Same reminder rule as in createToDoEvent.
			if (reminderMinutes == -1) {
				pEvent.setReminderType(-1);
			} else {
				pEvent.setReminderType(0);
				pEvent.setReminderMin(reminderMinutes);
				reminderMinutes = ReminderUtils.getSecondDefaultReminder(context, pEvent);
				pEvent.setReminderMin2(reminderMinutes);
				reminderMinutes = ReminderUtils.getThirdDefaultReminder(context, pEvent);
				pEvent.setReminderMin3(reminderMinutes);
			}
		}

		pEvent.commit(context, userId);

		// when marked done, mark all sub-tasks of the To-Do as completed too
		boolean isGTaskList = Tech149Calendar.isGoogleTodoCalendar(pEvent.getCalendar(context));
		// Runs after the commit. Sub-tasks are completed only when marking done on a Google
		// task-list calendar; marking not-done leaves them as they are.
		if (doneState == 128 && isGTaskList) {
			List<Tech149ToDoItem> items = Tech149ToDoItem.loadToDoItems(context, pEvent);
			if (items.size() > 0) {
				for (Tech149ToDoItem item : items) {
					item.setCompleted(userId);
				}

				Tech149ToDoItem.saveToDoItems(context, pEvent, items);
				DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EvUtilToDo", "markAsDoneOrNotDone: subTasksCompleted=" + items.size());
			}
		}
	}

	static void markAsNotDone(Context context, PaddedInstance pItem) {
		setDoneState(context, pItem, 16);
	}

	// Migrate V95 To-Do calendars: delete empty To-Do calendars without an external ID
	public static void migrateV95ToDo(Context context) {
		// special utility
		Tech149Session session = Tech149Session.getActiveSession();
		if (session == null) return;

		// run only once
		boolean done = (Tech149Profile.getInt(context, "migrationV95ToDo", 0) == 1);
		if (done) return;
		// The flag is saved before any work, so the migration runs at most once, even when it
		// finds no calendars or stops partway.
		Tech149Profile.setInt(context, "migrationV95ToDo", 1, false);

		// find all "To-Do" calendars
		long userId = session.getUserId();
		boolean doSomething = false;
		List<Tech149Calendar> calendars = Tech149Calendar.getCalendarsBySource(context, userId, "149_todos");
		if (calendars == null || calendars.isEmpty()) return;

		// delete any calendars with no external ID defined
		for (Tech149Calendar calendar : calendars) {
			if (calendar != null && Utility.isEmpty(calendar.getExternalId())) {
				// if no events in it, then we can just delete it
				int count = Tech149Event.countInCalendar(context, userId, calendar.getCacheId());
				// Calendars that still hold events are kept, even without an external ID.
				if (count == 0) {
					calendar.hardDelete(context, userId);
					DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EvUtilToDo", "migrateV95: deleted cN=" + calendar.getCalName());
					doSomething = true;
				}
			}
		}
		
		if (doSomething) {
			// The calendar list is marked dirty only when at least one calendar was deleted.
			Tech149Calendar.markCalendarListDirty();
		} else {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EvUtilToDo", "migrateV95: nothing to do");
		}
	}

	//
	// DATE & TIME UTILITY (all day, floating, timezone)
	//

	/**
	 * Set date (year/month/day) keeping time of day, or as all day UTC when the event is all day
	 */
	public static void setAllDayDate(Tech149Event pEvent, int year, int month, int day) {
		if (pEvent == null) return;
		Calendar calendar = Calendar.getInstance();
		long millis;
		int todoTime[];
		// The current all-day flag picks the branch; neither branch changes the flag or the event
		// timezone.
		if (!pEvent.isAllDay()) {
			// capture existing time of day first
			calendar.setTimeInMillis(pEvent.getDTStart());
			todoTime = new int[] {
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE)
			};

			// clear() drops the milliseconds left from the old start; without it the new start
			// would keep them.
			calendar.clear();
			// Month is 0-based as in java.util.Calendar. Hour and minute are kept in the default
			// zone, and the end equals the start, so a timed To-Do has zero length.
			calendar.set(year, month, day, todoTime[0], todoTime[1], 0);

			millis = calendar.getTimeInMillis();
			pEvent.setDTStart(millis);
			pEvent.setDTEnd(millis);

		} else {
			calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			calendar.clear();
			calendar.set(year, month, day, 0, 0, 0);

			millis = calendar.getTimeInMillis();
			pEvent.setDTStart(millis);
			// All-day ends one day after UTC midnight (24 x 60 x 60 x 1000 = 86400000 ms).
			pEvent.setDTEnd(millis + 86400000L);
		}
	}

	/**
	 * Set time of day (returns when nothing to do, so safe to call with anything)
	 */
	public static void setTimeOfDay(Tech149Event pEvent, int hours, int mins) {
		if (pEvent == null) return;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(pEvent.getDTStart());
		// Calendar is lenient, so out-of-range values roll over: hours 25 lands at 01:00 the next
		// day. The date stays that of the start in the default zone.
		calendar.set(Calendar.HOUR_OF_DAY, hours);
		calendar.set(Calendar.MINUTE, mins);
		calendar.set(Calendar.SECOND, 0);
		long millis = calendar.getTimeInMillis();

		pEvent.setDTStart(millis);
		pEvent.setDTEnd(millis);
	}

	/**
	 * Set All-Day UTC, rounding DTStart/DTEnd times and setting event timezone and all day
	 */
	public static void setAllDayUtc(Tech149Event pEvent) {
		if (pEvent == null) return;

		// round event start to its local day as UTC midnight
		Calendar calendar = Calendar.getInstance();
		// Year, month and day are read in the default zone, then rebuilt as UTC midnight. A start
		// at 23:30 local in a zone 5 hours behind UTC (04:30 UTC the next day) becomes midnight
		// UTC of the local day.
		calendar.setTimeInMillis(pEvent.getDTStart());
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(year, month, day, 0, 0, 0);
		long dtStart = calendar.getTimeInMillis();
		long dtEnd = CalendarUtil.getAllDayEnd(dtStart);
		pEvent.setDTStart(dtStart);
		pEvent.setDTEnd(dtEnd);
		pEvent.setEventTimeZone("UTC");

		// final
		pEvent.setAllDay(true);
	}

	/**
	 * Set timed event at midday in the default timezone, keeping the UTC date of the event
	 */
	public static void setFloatingTime(Tech149Event pEvent) {
		if (pEvent == null) return;

		// read the date in UTC
		Calendar calendar = Calendar.getInstance();
		TimeZone tzNew = TimeZone.getDefault();
		// The date is read in UTC because all-day starts are UTC midnights. Read in a zone 5 hours
		// behind UTC, such a start would fall at 19:00 on the previous day.
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(pEvent.getDTStart());

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.setTimeZone(tzNew);
		calendar.clear();
		// Midday in the default zone keeps the date read from UTC.
		calendar.set(year, month, day, 12, 0, 0);

		long millis = calendar.getTimeInMillis();
		pEvent.setDTStart(millis);
		pEvent.setDTEnd(millis);
		pEvent.setEventTimeZone(tzNew.getID());
		pEvent.setAllDay(false);
	}
}
