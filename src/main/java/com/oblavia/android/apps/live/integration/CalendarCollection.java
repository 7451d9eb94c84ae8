/*
 * Holds one account's calendars in a hash map keyed by calendar id, filled through addCalendar and
 * read back by id, as a copied list, or as the map's entry set. A null entry or an empty id is
 * dropped, and a repeated id replaces the earlier entry.
 */
package com.oblavia.android.apps.live.integration;

import com.oblavia.android.apps.live.framework.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalendarCollection {
	private Map<String, CalendarEntry> calendarsByName;
	private int accountId;
	
	public CalendarCollection(int accountId) {
		this.calendarsByName = new HashMap<String, CalendarEntry>();
		this.accountId = accountId;
	}
	
	/**
	 * Returns the map's live entry view, so a removal made through it also changes this
	 * collection.
	 */
	public Set<Map.Entry<String, CalendarEntry>> entries() {
		return calendarsByName.entrySet();
	}
	
	public CalendarEntry getCalendar(String calendarId) {
		return calendarsByName.get(calendarId);
	}

	public List<CalendarEntry> getCalendars() {
		return new ArrayList<CalendarEntry>(calendarsByName.values());
	}
	
	public int getAccountId() {
		return accountId;
	}
	
	public boolean isEmpty() {
		return calendarsByName.isEmpty();
	}
	
	public void addCalendar(String calendarId, CalendarEntry calendarEntry) {
		if (calendarEntry == null || Utility.isEmpty(calendarId))
			return;
		
		calendarsByName.put(calendarId, calendarEntry);
	}

	public int size() {
		return calendarsByName.size();
	}
}
