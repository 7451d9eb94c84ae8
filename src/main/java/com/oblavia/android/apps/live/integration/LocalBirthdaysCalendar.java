/*
 * Supplies the local-contacts variant of BirthdayCalendarUpdater by filling in its hooks: a cache
 * key, a progress code, the calendar to create and the step that loads source entries.
 * createCalendar builds a Tech149Calendar from fixed values and the localized name resource.
 * clearOldEvents refills the inherited entries from AttendeeLookup.
 */
package com.oblavia.android.apps.live.integration;

import android.content.Context;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.model.Tech149Calendar;

public class LocalBirthdaysCalendar extends BirthdayCalendarUpdater {
	private static String DISPLAY_NAME = "local birthdays";

	@Override
	protected String getCacheKey() {
		return "android_contacts";
	}

	@Override
	protected int getProgressWhat() {
		return 64;
	}

	@Override
	protected void createCalendar(Context context, long calendarId) {
		
		String calName = context.getResources().getString(R.string.calBirthday_androidName);
		
		this.calendar = new Tech149Calendar(calendarId);
		// The cache key doubles as the calendar's source, which keeps the two in step.
		calendar.setSource(getCacheKey());
		calendar.setExternalId("0");
		calendar.setCalContent(1);
		calendar.setCalVisible(true);
		calendar.setCalSaveDef(false);
		calendar.setAccountName(LocalBirthdaysCalendar.DISPLAY_NAME);
		calendar.setAccountType("LOCAL");
		calendar.setCalName(calName);
		calendar.setCalOwner(LocalBirthdaysCalendar.DISPLAY_NAME);
		calendar.setCalAccess(200);
	}

	@Override
	protected void clearOldEvents(Context context) {
		// Empties the lookup cache first, so loadEntries starts from an empty cache.
		AttendeeLookup.clearCache();
		entries = AttendeeLookup.loadEntries(context);
	}	
	
}
