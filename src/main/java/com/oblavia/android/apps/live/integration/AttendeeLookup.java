package com.oblavia.android.apps.live.integration;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.PermissionHelper;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Attendee;
import com.oblavia.android.apps.live.model.Tech149Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads people from the device contacts (ContactsContract): lookups by e-mail, phone number and
 * lookup key, the contact lists of the autocomplete adapters, and the contact dates that
 * LocalBirthdaysCalendar turns into events. A CalendarEntry carries a person in the fields
 * BaseCalendarSync.syncAttendees reads: title e-mail, displayName name, description first name,
 * owner last name, timeZone mobile, location photo uri, accountName contact lookup key.
 * Everything needs the contacts permission (4); without it the lookups find nothing.
 */
public class AttendeeLookup {
	private static final Object lock = new Object();
	private static CalendarCollection cachedAttendees = null;
	/**
	 * Results of lookup by lower-case e-mail, misses included as null.
	 */
	private static Map<String, CalendarEntry> emailCache = new HashMap<String, CalendarEntry>();

	public static boolean isLoaded() {
		synchronized (lock) {
			return cachedAttendees != null;
		}
	}

	public static CalendarCollection getCachedAttendees() {
		synchronized (lock) {
			return cachedAttendees;
		}
	}

	public static void clearCache() {
		synchronized (lock) {
			cachedAttendees = null;
			emailCache.clear();
		}
	}

	private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] args) {
		return query(context, uri, projection, selection, args, null);
	}

	private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] args,
			String sortOrder) {
		if (context == null || !PermissionHelper.hasPermission(context, 4))
			return null;
		try {
			return context.getContentResolver().query(uri, projection, selection, args, sortOrder);
		} catch (Exception e) {
			DebugLog.log(DebugLog.LogCategory.DATA, "AttendeeLookup", "query " + uri + " EXCEPTION e=" + e);
			return null;
		}
	}

	/**
	 * The column of the first data row that matches, or null.
	 */
	private static String queryFirstString(Context context, String column, String selection, String[] args,
			String sortOrder) {
		Cursor cursor = query(context, Data.CONTENT_URI, new String[] { column }, selection, args, sortOrder);
		if (cursor == null)
			return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Every contact with a name, keyed by lookup key, with photo and mobile number. The result is
	 * cached until clearCache.
	 */
	public static CalendarCollection loadAttendees(Context context) {
		CalendarCollection collection = new CalendarCollection(0);
		String[] projection = { ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.PHOTO_THUMBNAIL_URI };
		Cursor cursor = query(context, ContactsContract.Contacts.CONTENT_URI, projection, null, null);
		if (cursor == null)
			return null;
		try {
			while (cursor.moveToNext()) {
				String name = cursor.getString(1);
				if (Utility.isEmpty(name))
					continue;
				CalendarEntry entry = new CalendarEntry();
				entry.setAccountName(cursor.getString(0));
				entry.setDisplayName(name);
				entry.setLocation(cursor.getString(2));
				collection.addCalendar(cursor.getString(0), entry);
			}
		} finally {
			cursor.close();
		}

		// Phone rows hold the number in data1 and its type in data2, nickname rows the name in data1.
		cursor = query(context, Data.CONTENT_URI, new String[] { Data.LOOKUP_KEY, Data.MIMETYPE, Phone.NUMBER, Phone.TYPE },
				Data.MIMETYPE + " IN (?,?)", new String[] { Phone.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE });
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					CalendarEntry entry = collection.getCalendar(cursor.getString(0));
					if (entry == null)
						continue;
					if (Nickname.CONTENT_ITEM_TYPE.equals(cursor.getString(1)))
						entry.nickname = cursor.getString(2);
					else if (cursor.getInt(3) == Phone.TYPE_MOBILE && Utility.isEmpty(entry.getTimeZone()))
						entry.setTimeZone(cursor.getString(2));
				}
			} finally {
				cursor.close();
			}
		}

		synchronized (lock) {
			cachedAttendees = collection;
		}
		return collection;
	}

	/**
	 * Every contact e-mail address, keyed by the address, for picking attendees.
	 */
	public static CalendarCollection loadAttendeeDirectory(Context context) {
		String[] projection = { Email.ADDRESS, Data.DISPLAY_NAME, Data.LOOKUP_KEY, Data.PHOTO_THUMBNAIL_URI };
		Cursor cursor = query(context, Email.CONTENT_URI, projection, null, null);
		if (cursor == null)
			return null;
		CalendarCollection directory = new CalendarCollection(0);
		try {
			while (cursor.moveToNext()) {
				String email = cursor.getString(0);
				if (Utility.isEmpty(email))
					continue;
				directory.addCalendar(email, emailEntry(email, cursor));
			}
		} finally {
			cursor.close();
		}
		return directory;
	}

	/**
	 * The person of an e-mail row whose columns 1 to 3 are display name, lookup key and photo uri.
	 */
	private static CalendarEntry emailEntry(String email, Cursor cursor) {
		CalendarEntry entry = new CalendarEntry();
		entry.setTitle(email);
		entry.setDisplayName(cursor.getString(1));
		entry.setAccountName(cursor.getString(2));
		entry.setLocation(cursor.getString(3));
		return entry;
	}

	/**
	 * The contact that owns this e-mail address, with first and last name and mobile number, or
	 * null. Answers are cached until clearCache.
	 */
	public static CalendarEntry lookup(Context context, String email) {
		if (Utility.isEmpty(email))
			return null;
		String key = email.trim().toLowerCase(Locale.US);
		synchronized (lock) {
			if (emailCache.containsKey(key))
				return emailCache.get(key);
		}

		CalendarEntry entry = null;
		String[] projection = { Data.CONTACT_ID, Data.DISPLAY_NAME, Data.LOOKUP_KEY, Data.PHOTO_THUMBNAIL_URI };
		Cursor cursor = query(context, Data.CONTENT_URI, projection,
				Data.MIMETYPE + "=? AND " + Email.ADDRESS + "=? COLLATE NOCASE",
				new String[] { Email.CONTENT_ITEM_TYPE, email.trim() });
		if (cursor == null)
			return null;
		String contactId = null;
		try {
			if (cursor.moveToFirst()) {
				contactId = cursor.getString(0);
				entry = emailEntry(email, cursor);
			}
		} finally {
			cursor.close();
		}

		if (entry != null) {
			// Name rows hold given and family name in data2 and data3; phone rows the number in
			// data1 and its type in data2.
			cursor = query(context, Data.CONTENT_URI,
					new String[] { Data.MIMETYPE, Phone.NUMBER, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME },
					Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + " IN (?,?)",
					new String[] { contactId, StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE });
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						if (StructuredName.CONTENT_ITEM_TYPE.equals(cursor.getString(0))) {
							entry.setDescription(cursor.getString(2));
							entry.setOwner(cursor.getString(3));
						} else if (cursor.getInt(2) == Phone.TYPE_MOBILE && Utility.isEmpty(entry.getTimeZone())) {
							entry.setTimeZone(cursor.getString(1));
						}
					}
				} finally {
					cursor.close();
				}
			}
		}

		synchronized (lock) {
			emailCache.put(key, entry);
		}
		return entry;
	}

	public static String findPhotoUri(Context context, String email) {
		CalendarEntry entry = lookup(context, email);
		return entry != null ? entry.getLocation() : null;
	}

	/**
	 * Photo of the contact a contacts event belongs to; dataId is the event's data row id, the
	 * external id LocalBirthdaysCalendar gives its events.
	 */
	public static String findContactIcon(Context context, String dataId) {
		if (Utility.isEmpty(dataId))
			return null;
		return queryFirstString(context, Data.PHOTO_THUMBNAIL_URI, Data._ID + "=?", new String[] { dataId }, null);
	}

	/**
	 * The contact with this number: name, photo, the number in timeZone and the time last
	 * contacted in rowId.
	 */
	public static CalendarEntry findByPhoneNumber(Context context, String phoneNumber) {
		if (Utility.isEmpty(phoneNumber))
			return null;
		String[] projection = { PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_THUMBNAIL_URI, PhoneLookup.NUMBER,
				PhoneLookup.LOOKUP_KEY, PhoneLookup.LAST_TIME_CONTACTED };
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cursor = query(context, uri, projection, null, null);
		if (cursor == null)
			return null;
		try {
			if (!cursor.moveToFirst())
				return null;
			CalendarEntry entry = new CalendarEntry();
			entry.setDisplayName(cursor.getString(0));
			entry.setLocation(cursor.getString(1));
			entry.setTimeZone(cursor.getString(2));
			entry.setAccountName(cursor.getString(3));
			entry.setRowId(cursor.getLong(4));
			return entry;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The primary (else first) e-mail address of the contact with this lookup key.
	 */
	public static String findEmail(Context context, String lookupKey) {
		if (Utility.isEmpty(lookupKey))
			return null;
		return queryFirstString(context, Email.ADDRESS, Data.MIMETYPE + "=? AND " + Data.LOOKUP_KEY + "=?",
				new String[] { Email.CONTENT_ITEM_TYPE, lookupKey }, Data.IS_PRIMARY + " DESC");
	}

	/**
	 * Fills the empty name, mobile and icon fields of the event's attendees from their contacts.
	 */
	public static void lookupAttendees(Context context, Tech149Event event) {
		if (event == null || event.getAttendees() == null)
			return;
		for (Tech149Attendee attendee : event.getAttendees()) {
			CalendarEntry entry = lookup(context, attendee.getEmail());
			if (entry == null)
				continue;
			if (Utility.isEmpty(attendee.getFullName()))
				attendee.setFullName(entry.getDisplayName());
			if (Utility.isEmpty(attendee.getFirstName()))
				attendee.setFirstName(entry.getDescription());
			if (Utility.isEmpty(attendee.getLastName()))
				attendee.setLastName(entry.getOwner());
			if (Utility.isEmpty(attendee.getMobile()))
				attendee.setMobile(entry.getTimeZone());
			if (Utility.isEmpty(attendee.getIconUrl()))
				attendee.setIconUrl(entry.getLocation());
		}
	}

	/**
	 * The birthdays, anniversaries and other dates of all contacts. The event id is the date's
	 * data row id, the source key the contact's lookup key, the age field the event subtype. A date
	 * without a year is put in Tech149Event.YEAR_UNKNOWN, at 00:00 UTC.
	 */
	static List<BirthdayCalendarUpdater.BirthdayEntry> loadEntries(Context context) {
		List<BirthdayCalendarUpdater.BirthdayEntry> entries = new ArrayList<BirthdayCalendarUpdater.BirthdayEntry>();
		String[] projection = { Data._ID, Data.LOOKUP_KEY, Data.DISPLAY_NAME, Event.START_DATE, Event.TYPE, Event.LABEL };
		Cursor cursor = query(context, Data.CONTENT_URI, projection, Data.MIMETYPE + "=?",
				new String[] { Event.CONTENT_ITEM_TYPE });
		if (cursor == null)
			return entries;
		Map<String, List<BirthdayCalendarUpdater.BirthdayEntry>> byContact = new HashMap<String, List<BirthdayCalendarUpdater.BirthdayEntry>>();
		try {
			while (cursor.moveToNext()) {
				String name = cursor.getString(2);
				long time = parseContactDate(cursor.getString(3));
				if (Utility.isEmpty(name) || time == -1)
					continue;
				int subType;
				switch (cursor.getInt(4)) {
					case Event.TYPE_ANNIVERSARY: subType = Tech149Event.SUBTYPE_ANNIVERSARY; break;
					case Event.TYPE_OTHER: subType = Tech149Event.SUBTYPE_OTHER; break;
					case Event.TYPE_CUSTOM: subType = Tech149Event.SUBTYPE_CUSTOM; break;
					default: subType = Tech149Event.SUBTYPE_UNKNOWN; break;
				}
				String title = (subType == Tech149Event.SUBTYPE_CUSTOM) ? Utility.joinNonEmpty(name, cursor.getString(5), " - ") : name;
				BirthdayCalendarUpdater.BirthdayEntry entry =
						new BirthdayCalendarUpdater.BirthdayEntry(cursor.getString(0), time, title, cursor.getString(1));
				entry.setDisplayName(name);
				entry.setAge(subType);
				entries.add(entry);
				List<BirthdayCalendarUpdater.BirthdayEntry> list = byContact.get(cursor.getString(1));
				if (list == null) {
					list = new ArrayList<BirthdayCalendarUpdater.BirthdayEntry>();
					byContact.put(cursor.getString(1), list);
				}
				list.add(entry);
			}
		} finally {
			cursor.close();
		}

		if (entries.isEmpty())
			return entries;
		cursor = query(context, Data.CONTENT_URI,
				new String[] { Data.LOOKUP_KEY, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME },
				Data.MIMETYPE + "=?", new String[] { StructuredName.CONTENT_ITEM_TYPE });
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					List<BirthdayCalendarUpdater.BirthdayEntry> list = byContact.get(cursor.getString(0));
					if (list == null)
						continue;
					for (BirthdayCalendarUpdater.BirthdayEntry entry : list) {
						entry.setGivenName(cursor.getString(1));
						entry.setFamilyName(cursor.getString(2));
					}
				}
			} finally {
				cursor.close();
			}
		}
		DebugLog.log(DebugLog.LogCategory.DATA, "AttendeeLookup", "loadEntries cnt=" + entries.size());
		return entries;
	}

	/**
	 * Contacts store dates as "yyyy-MM-dd" or, without a year, "--MM-dd"; a time part after the
	 * date is ignored. Returns -1 for anything else.
	 */
	private static long parseContactDate(String date) {
		if (date == null)
			return -1;
		date = date.trim();
		int year;
		String monthDay;
		try {
			if (date.startsWith("--")) {
				year = Tech149Event.YEAR_UNKNOWN;
				monthDay = date.substring(2);
			} else if (date.length() >= 10 && date.charAt(4) == '-') {
				year = Integer.parseInt(date.substring(0, 4));
				monthDay = date.substring(5);
			} else {
				return -1;
			}
			int month = Integer.parseInt(monthDay.substring(0, 2));
			int day = Integer.parseInt(monthDay.substring(3, 5));
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.clear();
			cal.set(year, month - 1, day);
			return cal.getTimeInMillis();
		} catch (RuntimeException e) {
			return -1;
		}
	}
}
