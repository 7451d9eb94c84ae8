/*
 * Carries one calendar's properties as package-visible fields, set through setters or directly by
 * code in the same package, and orders entries for display. The BY_NAME comparator and
 * getTrimmedTitle both take the display name when it is non-empty and the title otherwise.
 * toString returns the trimmed form, so an entry prints as the name it is sorted by. The copy
 * constructor builds a new entry from another entry's fields.
 */
package com.oblavia.android.apps.live.integration;

import android.graphics.Bitmap;

import com.oblavia.android.apps.live.framework.Utility;

import java.text.Collator;
import java.util.Comparator;

public class CalendarEntry
{
	/**
	 * Compares with a Collator for the default locale, so names sort by that language's rules
	 * rather than by char codes. An entry whose chosen name is null sorts before any named entry.
	 * For example, display name "" with title "Work" against display name "Home" compares "Work"
	 * with "Home", which puts Home first.
	 */
	public static final Comparator<CalendarEntry> BY_NAME = new Comparator<CalendarEntry>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(CalendarEntry calendarEntry1, CalendarEntry calendarEntry2) {
			String title1 = !Utility.isEmpty(calendarEntry1.getDisplayName()) ? calendarEntry1.getDisplayName() : calendarEntry1.getTitle();
			String title2 = !Utility.isEmpty(calendarEntry2.getDisplayName()) ? calendarEntry2.getDisplayName() : calendarEntry2.getTitle();
			if (title1 == null && title2 == null)
				return 0; 
			else if (title1 == null && title2 != null)
				return -1; 
			else if (title1 != null && title2 == null)
				return 1;
			else
				return collator.compare(title1, title2);
		}
	};
	
	String calendarId;
	String accountName;
	String title;
	String displayName;
	String description;
	String owner;
	String color;
	String location;
	String timeZone;
	String label;
	Bitmap icon;
	boolean visible;
	int sortOrder;
	int accessLevel;
	int colorIndex;
	/**
	 * Starts at -1 until setRowId or the copy constructor sets it.
	 */
	long rowId = -1;
	/**
	 * A contact's nickname, set by AttendeeLookup.
	 */
	String nickname;
	
	public CalendarEntry() {
		
	}
	
	public Bitmap getIcon() {
		return icon;
	}

	/**
	 * Returns null rather than an empty string when neither name is set, so toString can return
	 * null too. For example, display name " Home " gives "Home".
	 */
	public String getTrimmedTitle() {
		String name = !Utility.isEmpty(displayName) ? displayName : title;
		
		if (Utility.isEmpty(name))
			return null;
		else
			return name.trim();
	}
	
	public String getTitle() {
		return title;
	}
	
    public String getAccountName() {
		return accountName;
	}
	
    public String getDescription() {
		return description;
	}
    
	public String getDisplayName() {
		return displayName;
	}
	
	public String getLocation() {
		return location;
	}

	public long getRowId() {
		return rowId;
	}
	
	/**
	 * Copies field by field; the icon Bitmap reference is shared, not duplicated.
	 */
	public CalendarEntry(CalendarEntry entry) {
		this.accountName = entry.accountName;
		this.title = entry.title;
		this.displayName = entry.displayName;
		this.description = entry.description;
		this.owner = entry.owner;
		this.color = entry.color;
		this.location = entry.location;
		this.timeZone = entry.timeZone;
		this.label = entry.label;
		this.icon = entry.icon;
		this.visible = entry.visible;
		this.sortOrder = entry.sortOrder;
		this.accessLevel = entry.accessLevel;
		this.colorIndex = entry.colorIndex;
		
		this.rowId = entry.rowId;
		this.nickname = entry.nickname;
	}
	
	public String getOwner() {
		return owner;
	}
	
	public String getNickname() {
		return nickname;
	}
	
	public String getCalendarId() {
		return calendarId;
	}
	
	public String getTimeZone() {
		return timeZone;
	}
	
	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setAccountName(String title) {
		this.accountName = title;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}
	
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}

	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}

	@Override
	public String toString() {
		return getTrimmedTitle();
	}
}
