/*
 * Mirrors one web calendar account, named by `source`, between a server JSON payload and the local
 * cache. loadCalendars and then loadEvents turn the payload's "calendars", "events" and
 * "events_deleted" arrays into saved calendars, events, attendees, reminders and counts that
 * BaseCalendarSync tracks. The outgoing methods (countMatched, countRemote, syncLocal,
 * updateStatus) flatten a local event into ContentValues via putEventValues and send it as a
 * synchronous HttpGraphRequest. Only the "google_calendar" source sends anything; other sources
 * return fixed results. diffAttendees turns an event's "attendees" JSON into a CalendarCollection
 * keyed by email.
 */
package com.oblavia.android.apps.live.integration;

import android.content.ContentValues;
import android.content.Context;

import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob.DuplicateManager;
import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.ReminderUtils;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Attendee;
import com.oblavia.android.apps.live.model.Tech149BaseModel;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149EventXProp;
import com.oblavia.android.apps.live.model.Tech149Notification;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebCalendarSource extends BaseCalendarSync {
	/**
	 * Optional; while null, loadEvents skips the duplicate check and the entry bookkeeping for
	 * contacts calendars.
	 */
	private DuplicateManager calendarUpdateListener = null;
	
	/**
	 * Server data read by loadCalendars, loadEvents and getTimestamp; if null, both loaders return
	 * without doing anything.
	 */
	private JSONObject payload;
	/**
	 * Account type and external-id namespace for lookups; "google_calendar" turns on outgoing
	 * requests and "outlook_calendar" changes how the owner's own attendee entry is found.
	 */
	private String source;
	
	public WebCalendarSource(JSONObject payload, String source) {
		super();
		this.payload = payload;
		this.source = source;
	}
	
	/**
	 * Adds the source, the calendar's external id and eventId to the caller's values, then sends
	 * request 113 (the same type countMatched uses). Returns 1 only when the reply is valid with
	 * status "OK". Returns 0 for null values, an empty eventId or an unknown calendar.
	 */
	private int sendEventRequest(Context context, ContentValues values, long calendarId, String eventId) {
		if (values == null)
			return 0;
		
		if (Utility.isEmpty(eventId))
			return 0;
		
		Tech149Calendar cal = Tech149Calendar.findCalendarById(context, userId, calendarId);
		if (cal == null)
			return 0;
		
		values.put("source", source);
		values.put("cal_id", cal.getExternalId());
		values.put("event_id", eventId);
		
		int res = 0;
		
		// Blocks until the reply arrives, so callers must already be off the UI thread.
		HttpGraphResponse2 reply = HttpGraphClient.executeSync(new HttpGraphRequest(113, values));
		if (HttpGraphResponse2.isValid(reply, 113, false)) {
			String status = reply.getStatus();
			if (Utility.stringEquals(status, "OK"))
				res = 1;
		}
		
		return res;
	}
	
	/**
	 * Writes the event's fields into values under the server's keys; a null event leaves values
	 * untouched.
	 */
	private void putEventValues(Context context, ContentValues values, Tech149Event event, List<Tech149Attendee> attendees) {
		if (event == null)
			return;
		
		String tzId = event.getEventTimeZone();
		String start_rfc3339;
		String end_rfc3339;
		
		// Timed events are written as RFC 3339 in the event's own zone; all-day events as UTC
		// dates plus an all_day flag.
		if (!event.isAllDay()) {
			start_rfc3339 = CalendarUtil.toRfc3339(event.getDTStart(), tzId);
			end_rfc3339 = CalendarUtil.toRfc3339(event.getDTEnd(), tzId);
		} else {
			start_rfc3339 = CalendarUtil.formatUtcDate(event.getDTStart());
			end_rfc3339 = CalendarUtil.formatUtcDate(event.getDTEnd());
			values.put("all_day", Boolean.TRUE);
		}
		values.put("start_rfc3339", start_rfc3339);
		values.put("end_rfc3339", end_rfc3339);
		
		values.put("timezone", tzId);
		values.put("color", event.getColor());
		values.put("fg_color", event.getFgColor());
		
		Utility.putString(values, "title", event.getTitle());
		Utility.putString(values, "description", event.getDescription());
		Utility.putString(values, "location_text", event.getLocationText());
		Utility.putString(values, "icon_url", event.getIconUrl());
		Utility.putString(values, "event_cat", event.getEventCat());
		
		// A recurrence rule takes precedence; exception fields are sent only when the event has no
		// rrule and its original is still in the cache.
		if (event.hasRRule()) {
			values.put("rrule", event.getRRule());
		} else {
			long exOriginalId = event.getExOriginalId();
			if (exOriginalId != -1) {
				Tech149Event exOriginalEvent = Tech149Event.getByCacheId(context, userId, exOriginalId);
				if (exOriginalEvent != null) {
					values.put("ex_original_id", exOriginalEvent.getExternalId());
					if (!event.isAllDay()) {
						values.put("ex_original_start_rfc3339", CalendarUtil.toRfc3339(event.getExOriginalDtStart(), tzId));
					} else {
						values.put("ex_original_start_rfc3339", CalendarUtil.formatUtcDate(event.getExOriginalDtStart()));
					}
					values.put("ex_deleted", event.isExceptionDeleted());
				}
			}
		}
		
		// Both reminder fields are sent together, and only when neither is -1.
		if (event.getResolvedReminderType(context) != -1 && event.getReminderMin(context) != -1) {
			values.put("reminder_type", event.getResolvedReminderType(context));
			values.put("reminder_min", event.getReminderMin(context));
		}
		
		if (attendees != null && !attendees.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			
			for (Tech149Attendee attendee: attendees) {
				String email = attendee.getEmail();
				String name = attendee.getDisplayName();
				int responseStatus = attendee.getStatus();
				
				if (Utility.isEmpty(email))
					continue;
				
				sb.append(email);
				sb.append(':');
				// Colons in the name are escaped because ':' separates the fields; emails are
				// appended as they are.
				sb.append(!Utility.isEmpty(name) ? name.replace(":", "\\:") : "");
				sb.append(':');
				sb.append(Integer.valueOf(responseStatus).toString());
				sb.append(';');
			}
			
			values.put("attendees", sb.toString());
		}
	}
	
	/**
	 * Other sources return 1 without any request; for Google it runs countMatched with no
	 * attendees.
	 */
	@Override
	public int countLocal(Context context, Tech149Event event) {
		if (!Utility.stringEquals(source, "google_calendar"))
			return 1;
		
		return countMatched(context, event, null);
	}
	
	/**
	 * Sends an "eventAdd" for the event's calendar. Returns 1 when the server answers
	 * "NO_RECOVER", or answers "OK" with an external_id, which is stored on the event. Otherwise
	 * it returns 0, and always 0 for non-Google sources.
	 */
	@Override
	public int countMatched(Context context, Tech149Event event, List<Tech149Attendee> attendees) {
		if (!Utility.stringEquals(source, "google_calendar"))
			return 0;
		
		int res = 0;
		
		if (event == null)
			return res;
		
		Tech149Calendar cal = Tech149Calendar.findCalendarById(context, userId, event.getCalId());
		if (cal == null)
			return res;
		
		ContentValues values = new ContentValues();
		values.put("source", source);
		values.put("request", "eventAdd");
		values.put("cal_id", cal.getExternalId());
		
		putEventValues(context, values, event, attendees);
		
		HttpGraphResponse2 reply = HttpGraphClient.executeSync(new HttpGraphRequest(113, values));
		if (HttpGraphResponse2.isValid(reply, 113, false)) {
			String status = reply.getStatus();
			// NO_RECOVER counts as done without storing an id.
			if (Utility.stringEquals(status, "NO_RECOVER")) {
				res = 1;
			} else if (Utility.stringEquals(status, "OK")) {
				JSONObject obj = reply.getData();
				if (obj != null) {
					String externalId = JsonUtils.getString(obj, "external_id");
					if (externalId != null) {
						event.setExternalId(externalId);
						res = 1;
					}
				}
			}
		}

		return res;
	}
	
	/**
	 * Asks the server to delete the event by its external id; non-Google sources return 1 at once,
	 * and a null event returns 0.
	 */
	@Override
	public int countRemote(Context context, Tech149Event event) {
		if (event == null)
			return 0;
		
		if (!Utility.stringEquals(source, "google_calendar"))
			return 1;
		
		ContentValues values = new ContentValues();
		values.put("request", "eventDelete");
		
		return sendEventRequest(context, values, event.getCalId(), event.getExternalId());
	}
	
	/**
	 * Builds one CalendarEntry per attendee that has both an id and an email, keyed by email.
	 * Returns null when the event, obj, calendar or array is missing, when the array is empty, or
	 * when no entry was added. A null element makes the whole call return null, dropping entries
	 * already built. As a side effect it may change the event's status.
	 */
	@Override
	protected CalendarCollection diffAttendees(Context context, Tech149Event event, JSONObject obj) {
		if (event == null)
			return null;
		
		if (obj == null)
			return null;
		
		Tech149Calendar cal = Tech149Calendar.findCalendarById(context, userId, event.getCalId());
		if (cal == null)
			return null;
		String calendarOwner = cal.getCalOwner();
		
		// Nothing in this class calls this method.
		JSONArray attendees = JsonUtils.getJsonArray(obj, "attendees");
		if (attendees == null)
			return null;
		
		int num = attendees.length();
		if (num <= 0)
			return null;
		
		CalendarCollection attendeeCal = null;
		for (int i = 0; i < num; ++i) {
			JSONObject attendeeObj = JsonUtils.getJsonObjectAt(attendees, i);
			if (attendeeObj == null)
				return null;
			
			String attendeeId = JsonUtils.getString(attendeeObj, "id");
			if (Utility.isEmpty(attendeeId))
				continue;
			
			String email = JsonUtils.getString(attendeeObj, "email");
			boolean isYourAttendee = JsonUtils.getBoolean(attendeeObj, "self", false);
			int responseStatus = JsonUtils.getInt(attendeeObj, "status", 0);
			int relationship = JsonUtils.getInt(attendeeObj, "relationship", -1);
			
			if (Utility.isEmpty(email)) {
				DebugLog.log(DebugLog.LogCategory.DATA, "WebCalendar", "no attendee email for " +
						event.getTitle());
				continue;
			}
			
			// For Outlook the owner's entry is the one whose email matches the calendar owner; it
			// is left out while the event status is 16.
			if (Utility.stringEquals(source, "outlook_calendar")) {
				// the owner's own entry is recognised by the calendar's email
				int ownerResponseStatus = event.getStatus();
				isYourAttendee = Utility.stringEquals(calendarOwner, email);
				
				if (isYourAttendee && ownerResponseStatus == 16)
					continue;
			} else {
				if (isYourAttendee) {
					// own entry: take over its status, skip it entirely for relationship 2
					if (relationship == 2) {
						event.setStatus(16);
						continue;
					}
					
					event.setStatus(responseStatus);
				}
			}
			
			CalendarEntry attendee = new CalendarEntry();
			attendee.setAccountName(attendeeId);
			attendee.setTitle(email);
			attendee.setVisible(isYourAttendee);
			attendee.setAccessLevel(responseStatus);
			attendee.setSortOrder(relationship);
			attendee.setTimeZone(JsonUtils.getString(attendeeObj, "mobile"));
			attendee.setDisplayName(JsonUtils.getString(attendeeObj, "fullname"));
			attendee.setDescription(JsonUtils.getString(attendeeObj, "firstname"));
			attendee.setOwner(JsonUtils.getString(attendeeObj, "lastname"));
			attendee.setLabel(JsonUtils.getString(attendeeObj, "comments"));
			
			// fill in missing details from a known entry with the same email
			CalendarEntry lup = AttendeeLookup.lookup(context, email);
			// Only the four name and phone fields that are still empty are filled; location is
			// always taken from the lookup.
			if (lup != null) {
				if (Utility.isEmpty(attendee.getDisplayName()))
					attendee.setDisplayName(lup.getDisplayName());
				if (Utility.isEmpty(attendee.getDescription()))
					attendee.setDescription(lup.getDescription());
				if (Utility.isEmpty(attendee.getOwner()))
					attendee.setOwner(lup.getOwner());
				if (Utility.isEmpty(attendee.getTimeZone()))
					attendee.setTimeZone(lup.getTimeZone());
				attendee.setLocation(lup.getLocation());
			}
			
			// Created lazily so that a result with no entries stays null.
			if (attendeeCal == null)
				attendeeCal = new CalendarCollection(0);
			
			attendeeCal.addCalendar(email, attendee);
		}
		
		return attendeeCal;
	}

	/**
	 * Appends one Tech149Calendar per payload entry to the inherited calendars list. A null
	 * element stops the loop, so later calendars are not loaded.
	 */
	@Override
	public void loadCalendars(Context context) {
		if (payload == null)
			return;
		
		JSONArray calendars = JsonUtils.getJsonArray(payload, "calendars");
		if (calendars == null)
			return;
		
		int num = calendars.length();
		
		for (int i = 0; i < num; ++i) {
			JSONObject obj = JsonUtils.getJsonObjectAt(calendars, i);
			if (obj == null)
				return;
			
			// A missing id gives -1, which is looked up and stored as the string "-1".
			long calId = JsonUtils.getLong(obj, "id", -1);
			Tech149BaseModel existing = Tech149Calendar.findCalendarByExternalId(context, userId, source, String.valueOf(calId));
			// Calendars deleted locally are not recreated from server data.
			if (existing != null && existing.isDeleted()) {
				DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "WebCalendar", "not processing deleted calendar: id=" + calId);
				continue;
			}
			
			Tech149Calendar myCal = new Tech149Calendar(userId, source, String.valueOf(calId), 
					obj);
			
			// Content type 1 is later passed to every new event created for this calendar in
			// loadEvents.
			if (myCal.isGoogleContactsCalendar())
				myCal.setCalContent(1);

			if (this.calendars == null)
				this.calendars = new ArrayList<>();
			this.calendars.add(myCal);
		}
	}
	
	/**
	 * Upserts every listed event, then hard-deletes those in "events_deleted". A null element in
	 * "events" returns at once and skips the deletion pass too.
	 */
	@Override
	protected void loadEvents(Context context) {
		int progUpd = 0;
		int progDel = 0;
		
		if (payload == null)
			return;
		
		JSONArray events = JsonUtils.getJsonArray(payload, "events");
		if (events == null)
			return;
		
		int total = events.length();
		if (total > 0)
			broadcastProgress(1, total, 0);
		
		int num = total;
		for (int i = 0; i < num; ++i) {
			int newlyConfirmed;
			
			JSONObject obj = JsonUtils.getJsonObjectAt(events, i);
			if (obj == null)
				return;
			
			String calendarId = JsonUtils.getString(obj, "cal_id");
			
			// Only calendars found among those loaded by loadCalendars are accepted; events of
			// other calendars are skipped.
			Tech149Calendar cal = findCalendar(calendarId);
			if (cal == null) {
				DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "WebCalendar", 
						"getEventItems: processEvent=false calFound=false calId=" + calendarId);
				continue;
			}
			
			long dateStart = JsonUtils.getLong(obj, "dt_start", -1);
			long dateEnd = JsonUtils.getLong(obj, "dt_end", -1);
			String remoteId = JsonUtils.getString(obj, "id");
			String summary = JsonUtils.getString(obj, "title");

			String rrule = JsonUtils.getString(obj, "rrule");
			String exOriginalId = JsonUtils.getString(obj, "ex_original_id");
			long exOriginalDtstart = JsonUtils.getLong(obj, "ex_original_dtstart", -1);
			boolean exDeleted = JsonUtils.getBoolean(obj, "ex_deleted", false);
				
			final boolean ruleEvent = !Utility.isEmpty(rrule);
			final boolean calExModEvent = !Utility.isEmpty(exOriginalId);
			Tech149Event exOriginalEvent = null;
			
			// an exception is only taken over when its original event is known
			if (calExModEvent) {
				// An exception whose original is not cached is skipped for this sync.
				exOriginalEvent = Tech149Event.getByExternalId(context, userId, getAccountType(), 
						exOriginalId);
				if (exOriginalEvent == null)
					continue;
			}
			
			Tech149Event event = Tech149Event.getByExternalId(context, userId, getAccountType(), remoteId);
			
			// The duplicate check runs only for events not yet cached, and it uses the server's
			// dateStart from before the base-year shift below.
			if (cal.isGoogleContactsCalendar()) {
				if (event == null && calendarUpdateListener != null)
					if (calendarUpdateListener.isDuplicate(dateStart, summary, 2))
						continue;
				
				// keep day and month only, moved to a fixed base year, lasting one day
				Calendar tzCal = Calendar.getInstance();
				// Using UTC both to read and to set keeps the day from moving. For example, 14
				// March 2023 in any year becomes 14 March 1789 00:00 UTC, ending 15 March 1789.
				tzCal.setTimeZone(CalendarUtil.UTC_ZONE);
				tzCal.setTimeInMillis(dateStart);
				int monthDay = tzCal.get(Calendar.DAY_OF_MONTH);
				int month = tzCal.get(Calendar.MONTH);
				tzCal.clear();
				// Calendar months are 0-based on both get and set, so the month carries over
				// unchanged.
				tzCal.set(1789, month, monthDay);
				dateStart = tzCal.getTimeInMillis();
				tzCal.add(Calendar.DAY_OF_MONTH, 1);
				dateEnd = tzCal.getTimeInMillis();
			}
			
			if (event == null) {
				// A new event counts toward added and, unlike an existing one, has no pending id
				// to clear.
				event = new Tech149Event(userId, cal.getCalContent(), dateStart);
				event.setSource(getAccountType());
				event.setExternalId(remoteId);
				event.setCalId(cal.getCacheId());
				
				newlyConfirmed = 1;
				++added;
			} else {
				// Events deleted locally stay deleted; clearing the pending id still stops them
				// from being treated as missing.
				if (event.isDeleted()) {
					removePendingId(remoteId);

					DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "WebCalendar", "not processing deleted event: id=" + event.getCacheId());
					
					continue;
				}
				
				event.setDTStart(dateStart);
				
				removePendingId(remoteId);
				
				newlyConfirmed = 0;
			}
			
			event.setDTEnd(dateEnd);
			if (ruleEvent) {
				event.setRRule(rrule);
				event.setExOriginalId(-1);
				event.setExOriginalDtStart(-1);
			} else if (calExModEvent) {
				event.setRRule(null);
				event.setExOriginalId(exOriginalEvent.getCacheId());
				event.setExOriginalDtStart(exOriginalDtstart);
				event.setExDeleted(exDeleted);
				
				// A deleted occurrence takes the original's duration at its own start. For
				// example, a 10:00–11:00 original with an occurrence start of 10:00 next week
				// spans 10:00–11:00 that day.
				if (exDeleted) {
					long delta = exOriginalEvent.getDTEnd() - exOriginalEvent.getDTStart();
					event.setDTStart(exOriginalDtstart);
					event.setDTEnd(exOriginalDtstart + delta);
				}
			}
			
			// A missing status or a status of 0 both become 16.
			int responseStatus = JsonUtils.getInt(obj, "status", 16);
			if (responseStatus == 0)
				responseStatus = 16;
			
			event.setStatus(responseStatus);
			
			// Contacts-calendar events get no organizer, and their reminder type is forced to -2.
			if (!cal.isGoogleContactsCalendar()) {
				event.setOrganizer(AttendeeUtil.restoreEntity(context, JsonUtils.getString(obj, "organizer")));
				event.setReminderType(JsonUtils.getInt(obj, "reminder_type", -1));
				event.setReminderMin(JsonUtils.getInt(obj, "reminder_min", -1));
			} else
				event.setReminderType(-2);
			
			event.setAllDay(JsonUtils.getBoolean(obj, "all_day", false));
			event.setTitle(JsonUtils.getString(obj, "title"));
			event.setLocationText(JsonUtils.getString(obj, "location_text"));
			event.setDescription(JsonUtils.getString(obj, "description"));
			event.setEventTimeZone(JsonUtils.getString(obj, "timezone"));
			event.setColor(JsonUtils.getInt(obj, "color", -1));
			event.setFgColor(JsonUtils.getInt(obj, "fg_color", -1));
			event.setIconUrl(JsonUtils.getString(obj, "icon_url"));
			event.setEventCat(JsonUtils.getString(obj, "event_cat"));
			
			// Evaluated before save, from the fields just set; new events always notify and
			// refresh reminders.
			boolean notifyChange = newlyConfirmed == 1 || event.isModified();
			boolean showReminder = newlyConfirmed == 1 || event.hasTimeChanges();
			
			if (!changed)
				changed = notifyChange;
			
			// Only existing events that changed count as updated, so a new event is never counted
			// twice.
			if (newlyConfirmed != 1 &&
				event.isModified())
				++updated;
			
			// Saved before the steps below, which use the event's cache id.
			event.save(context, userId, true, 0);
			
			syncAttendees(context, userId, event, obj);
			
			if (showReminder) {
				ReminderUtils.updateEventNotifications(context, event, newlyConfirmed == 1);
			}
			
			// Contacts entries set bit 2 of scope and are recorded with the listener under the
			// shifted base-year date.
			if (notifyChange && cal.isGoogleContactsCalendar()) {
				scope |= 2;
				if (newlyConfirmed == 1 &&
						calendarUpdateListener != null)
					calendarUpdateListener.addEntry(event.getCacheId(), dateStart,
							summary, 2);
				else if (calendarUpdateListener != null)
					calendarUpdateListener.updateEntry(event.getCacheId(), dateStart, summary);
			}
			
			JSONArray xProps = JsonUtils.getJsonArray(obj, "xProps");
			if (Tech149EventXProp.updateFromServer(context, userId, event.getCacheId(), 
					xProps) > 0) {
				// An xProps change on an otherwise unchanged existing event still counts as one
				// update; events already counted are not counted again.
				if (newlyConfirmed != 1 &&
						!event.isModified()) {
					changed = true;
					++updated;
				}
			}
			
			// Only events that were processed are counted, so the final progress value can be
			// below total.
			++progUpd;
			if ((progUpd % 25) == 0)
				broadcastProgress(1, total, progUpd);
		}
		
		if (total > 0)
			broadcastProgress(1, total, progUpd);
		
		{
			// A missing or empty deletion list ends the method after the upsert progress.
			JSONArray eventsDeleted = JsonUtils.getJsonArray(payload, "events_deleted");
			if (eventsDeleted == null)
				return;
			
			total = eventsDeleted.length();
			if (total <= 0)
				return;
			
			progDel = 0;
			broadcastProgress(1, total, progDel);
			
			for (int i = 0; i < total; ++i) {
				String remoteId = JsonUtils.getStringAt(eventsDeleted, i);
				if (Utility.isEmpty(remoteId))
					continue;
				
				Tech149Event event = Tech149Event.getByExternalId(context, userId, getAccountType(), 
						remoteId);
				if (event == null)
					continue;
				
				long localId = event.getCacheId();
				// Removes the event, its attendees and its type-4 notifications by cache id; ids
				// that are not cached are ignored.
				Tech149Event.hardDelete(context, localId);
				
				Tech149Attendee.hardDeleteForEvent(context, userId, localId);
				Tech149Notification.deleteByTypeAndItem(context, userId, 4, localId);
				
				changed = true;
				++deleted;
				++progDel;
				if ((progDel % 25) == 0)
					broadcastProgress(1, total, progDel);
			}
			
			broadcastProgress(1, total, progDel);
		}
	}

	@Override
	protected String getAccountType() {
		return source;
	}

	@Override
	protected int getProgressWhat() {
		// Google is the only source with a progress code; every other source gets -1.
		if (Utility.stringEquals(source, "google_calendar"))
			return 32;
		
		return -1;
	}
	
	/**
	 * Sends an "eventUpdate" carrying the full event fields; non-Google sources return 1 without
	 * sending.
	 */
	@Override
	public int syncLocal(Context context, Tech149Event event, List<Tech149Attendee> attendees) {
		if (!Utility.stringEquals(source, "google_calendar"))
			return 1;
		
		if (event == null)
			return 0;		
		
		ContentValues values = new ContentValues();
		values.put("request", "eventUpdate");

		putEventValues(context, values, event, attendees);
		
		return sendEventRequest(context, values, event.getCalId(), event.getExternalId());
	}
	
	/**
	 * Sends an RSVP for the first attendee marked self, as "email:name:status" with no trailing
	 * ';'. Returns 0 for non-Google sources, when there are no attendees, when there is no self
	 * entry, or when that entry has no email.
	 */
	@Override
	public int updateStatus(Context context, Tech149Event event, int status) {
		int res = 0;

		if (!Utility.stringEquals(source, "google_calendar"))
			return res;
		
		if (event == null)
			return res;	
		
		List<Tech149Attendee> attendees = event.getAttendees();
		if (attendees == null || attendees.isEmpty())
			return res;
		
		String email = null;
		String name = null;
		boolean youFound = false;
		
		for (Tech149Attendee attendee: attendees) {
			if (attendee.isSelf()) {
				email = attendee.getEmail();
				name = attendee.getDisplayName();
				youFound = true;
				break;
			}
		}
		
		if (!youFound)
			return res;
		
		if (Utility.isEmpty(email))
			return res;
		
		StringBuilder sb = new StringBuilder();
		sb.append(email);
		sb.append(':');
		sb.append(!Utility.isEmpty(name) ?
				name.replace(":", "\\:") : "");
		sb.append(':');
		sb.append(Integer.valueOf(status).toString());
		
		ContentValues values = new ContentValues();
		values.put("request", "eventRSVP");
		values.put("attendees", sb.toString());
		
		return sendEventRequest(context, values, event.getCalId(), event.getExternalId());
	}
	
	public long getTimestamp() {
		// Returns -1 when the payload has no timestamp.
		return JsonUtils.getLong(payload, "timestamp", -1);
	}

	/**
	 * Supplies the optional duplicate manager used for contacts calendars; passing null turns that
	 * handling off.
	 */
	public void setCalendarUpdateListener(
			DuplicateManager calendarUpdateListener) {
		this.calendarUpdateListener = calendarUpdateListener;
	}
}
