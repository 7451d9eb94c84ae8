/*
 * Syncs a list of birthday entries into one local calendar per source as all-day UTC events with
 * reminders. updateCache finds the session user and loads or creates the calendar. In update mode
 * it collects the stored external ids as deletion candidates, then runs every entry through
 * processEntry and hard-deletes whatever ids were not seen again, along with their notifications.
 * When the source has no stored events yet, rows are buffered in an EventBatch and bulk-inserted
 * through the content provider's call interface; otherwise each changed event is saved on its own.
 * Progress and the final status are published on the event bus.
 */
package com.oblavia.android.apps.live.integration;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.calutil.ReminderUtils;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.provider.EventsContract;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BirthdayCalendarUpdater {
	/**
	 * One birthday to sync: eventId becomes the event's external id and the key into the stale
	 * map, and age is stored as the event subtype and used in the existing-event lookup. Name
	 * parts start as null and are filled in through the setters.
	 */
	protected static class BirthdayEntry {
		private String eventId;
		private String title;
		private long eventTime;

		private String givenName;
		private String displayName;
		private String sourceKey;
		private String familyName;
		private int age;

		public BirthdayEntry(String eventId, long eventTime, String title, String sourceKey) {
			this.eventId = eventId;
			this.title = title;
			this.eventTime = eventTime;
			this.sourceKey = sourceKey;

			this.familyName = null;
			this.givenName = null;
			this.displayName = null;
			this.age = 0;
		}

		public long getEventTime() {
			return this.eventTime;
		}

		public String getSourceKey() {
			return this.sourceKey;
		}

		public String getEventId() {
			return this.eventId;
		}

		public String getGivenName() {
			return this.givenName;
		}

		public String getDisplayName() {
			return this.displayName;
		}

		public String getFamilyName() {
			return this.familyName;
		}

		public int getAge() {
			return this.age;
		}

		public String getTitle() {
			return this.title;
		}

		public void setGivenName(String val) {
			this.givenName = val;
		}

		public void setDisplayName(String val) {
			this.displayName = val;
		}

		/**
		 * The value is discarded; no notes field is kept.
		 */
		public void setNotes(String val) {
			// ignore
		}

		public void setFamilyName(String val) {
			this.familyName = val;
		}

		public void setAge(int val) {
			this.age = val;
		}
	}

	/**
	 * -1 means there is no active session; updateCache only proceeds when this is positive.
	 */
	private long userId = -1;
	/**
	 * Set once any entry adds or modifies an event, or once stale events remain to delete; it
	 * becomes the return value of updateCache.
	 */
	private boolean changed = false;
	private int addedCount = 0;
	private int updatedCount = 0;
	private int deletedCount = 0;

	protected Tech149Calendar calendar = null;
	protected List<BirthdayEntry> entries = null;
	/**
	 * Maps external id to the cache id of stored events for this source. processEntry removes each
	 * id it sees again, and updateCache deletes what is left; in non-update mode the map starts
	 * empty, so nothing is deleted.
	 */
	private Map<String,Long> staleEvents = null;

	/**
	 * Looks up existing events and reports entries whose date and title are already present, so
	 * those adds are skipped.
	 */
	private CalendarRefreshJob.DuplicateManager listener = null;

	/**
	 * Sent as calRefreshProgress_What in every progress bundle.
	 */
	protected abstract int getProgressWhat();
	protected abstract String getCacheKey();

	protected abstract void clearOldEvents(Context context);

	/**
	 * loadCalendar calls save on this.calendar straight after this, so an implementation is
	 * expected to assign that field.
	 */
	protected abstract void createCalendar(Context context, long userId);

	private void refreshSessionUser() {
		// entries is reset here, so it has to be filled again before processEntries runs or the
		// run processes nothing.
		this.entries = null;
		Tech149Session session = Tech149Session.getActiveSession();
		if (session != null) {
			this.userId = session.getUserId();
		}
		else {
			this.userId = -1;
		}
	}

	/**
	 * Chooses add or modify for one entry, applies the birthday fields, then either queues insert
	 * rows in the batch (isNew) or saves the event directly, and keeps the duplicate filter in
	 * step.
	 */
	private void processEntry(Context context, BirthdayEntry entry, boolean isNew, EventBatch batch) {
		Tech149Event eventData = null;
		String id = entry.getEventId();
		String name = entry.getTitle();
		long timeStamp = entry.getEventTime();
		int age = entry.getAge();

		Tech149Event cachedEvent = null;
		boolean isAdd = false; // true for add mode, false for modify mode
		// When the source already has events, the stored event is looked up by external id and
		// age; if none is found, the entry falls back to add mode.
		if (!isNew) {
			cachedEvent = this.listener.findEvent(context, this.userId, id, age);
			if (cachedEvent != null) {
				isAdd = false;
			} else {
				isAdd = true;
			}
			eventData = cachedEvent;
		}
		else {
			isAdd = true;
		}

		if (isAdd) {
			// An add is dropped when an event with the same start time and title already exists,
			// so it is neither counted nor written.
			if (this.listener == null ||
					!this.listener.isDuplicate(timeStamp, name, 1))
			{
				// getEvent resets and returns the batch's one shared event, so its values must be
				// turned into ContentValues before the next entry reuses it.
				eventData = batch.getEvent();
				eventData.setSource(getCacheKey());
				eventData.setCalId(this.calendar.getCacheId());
				eventData.setExternalId(id);
				eventData.setReminderType(-2);
				this.addedCount++;
			} else
				return;
		}
		else {
			// this entry is not currently deleted
			this.staleEvents.remove(id);

			if (eventData.isDeleted()) {
				DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "BirthdayCalendar",
						"not processing deleted event: id=" + eventData.getCacheId());
				return;
			}
		}

		String contactId = entry.getSourceKey();

		String given = entry.getGivenName();
		String display = entry.getDisplayName();
		String family = entry.getFamilyName();
		String names = AttendeeUtil.joinEntity(given, display, contactId, family);
		
		eventData.setAllDay(true);
		eventData.setEventTimeZone("UTC");
		eventData.setDTStart(timeStamp);
		eventData.setSubType(age);
		eventData.setTitle(name);

		eventData.setIconUrl(contactId);
		eventData.setOrganizer(names);

		// Adds always count as changes; existing events count only when the setters above changed
		// something, as reported by isModified.
		boolean modified = (isAdd) || (eventData.isModified());
		if (!this.changed) {this.changed = modified;}

		// In bulk mode nothing is saved here; the rows go to the batch, and the provider inserts
		// them when the batch fills or is flushed.
		if (isNew) {
			if (batch == null) {
				return;
			}

			long updateTimestamp = batch.getTimestamp();
			ContentValues eventValues = eventData.toContentValues();

			// batch rows carry the owning user and the batch timestamp
			eventValues.put("user_id", this.userId);
			eventValues.put("update_timestamp", updateTimestamp);

			int eventReminderType = eventData.getResolvedReminderType(context);
			int reminderTime = ReminderUtils.getDefaultReminder(context, eventData);
			int followupTime = ReminderUtils.getSecondDefaultReminder(context, eventData);

			// prepare notification data directly.
            ContentValues notificationValues1 = null;
            ContentValues notificationValues2 = null;
			// Notifications are built only when the event has a reminder type other than -1. The
			// first needs reminderTime other than -1, and the second needs followupTime above
			// zero, so a zero follow-up gives one notification.
			if (eventReminderType != -1 &&
					reminderTime != -1)
			{
				// Like getEvent, this resets one shared notification, which is why each one is
				// converted to ContentValues at once.
				Tech149Notification notification = batch.getNotification();
				if (ReminderUtils.fillBirthdayNotification(context, notification, eventData, reminderTime)) {
					notificationValues1 = notification.toContentValues(context);
					notificationValues1.put("user_id", this.userId);
					notificationValues1.put("update_timestamp", updateTimestamp);
				}
			}
			if (eventReminderType != -1 &&
					followupTime > 0)
			{
				Tech149Notification notification = batch.getNotification();
				if (ReminderUtils.fillBirthdayNotification(context, notification, eventData, followupTime)) {
					notificationValues2 = notification.toContentValues(context);
					notificationValues2.put("user_id", this.userId);
					notificationValues2.put("update_timestamp", updateTimestamp);
				}
			}

			// Either notification slot may be null; the three arrays stay aligned by index.
			batch.addValues(eventValues, notificationValues1, notificationValues2);
		}
		// single modify mode
		else if (modified) {
			// Only existing events count as updates here, since addedCount was already raised in
			// add mode.
			if (!isAdd) {this.updatedCount ++;}

			eventData.save(context, this.userId, true, 0);
			ReminderUtils.updateEventNotifications(context, eventData, isAdd);

			DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "BirthdayCalendar", "modified " + eventData.getTitle() + " isAddAction=" + isAdd);
		}

		// keep the duplicate filter in sync with modified events
		if (modified) {
			if (isAdd) {
				if (this.listener != null) {
					this.listener.addEntry(eventData.getCacheId(), timeStamp, name, 1);
				}
			}
			else {
				if (this.listener != null) {
					this.listener.updateEntry(eventData.getCacheId(), timeStamp, name);
				}
			}
		}
	}

	/**
	 * Buffers up to CAPACITY insert rows in three arrays aligned by index (event, first and second
	 * notification). It reuses one event and one notification as scratch objects. The timestamp is
	 * taken once at construction, so every row in a run carries the same update_timestamp.
	 */
	private class EventBatch {
		private Context context;

		private long timestamp;
		private Tech149Event event;
		private Tech149Notification notification;

		ContentValues[] eventValues = null;
		ContentValues[] notificationValues1 = null;
		ContentValues[] notificationValues2 = null;
		int count;

		static final int CAPACITY = 96;

		EventBatch(Context context, long userId) {
			this.context = context;
			this.eventValues = new ContentValues[CAPACITY];
			this.notificationValues1 = new ContentValues[CAPACITY];
			this.notificationValues2 = new ContentValues[CAPACITY];
			this.count = 0;
			this.event = new Tech149Event(userId, 1, -1L);
			this.notification = new Tech149Notification(userId);
			Calendar c = Calendar.getInstance();
			this.timestamp = c.getTimeInMillis();
		}

		private void clearBatch() {
			for (int i = 0; i < CAPACITY; i++) {
				this.eventValues[i] = null;
				this.notificationValues1[i] = null;
				this.notificationValues2[i] = null;
			}
			this.count = 0;
		}

		/**
		 * Marshals the bundle into a Parcel only to measure its size; sendBatch calls it only when
		 * EXTDEBUG logging is on.
		 */
		private void logBundleSize(Bundle data) {
			Parcel p = Parcel.obtain();
			data.writeToParcel(p, 0);
			DebugLog.log(DebugLog.LogCategory.DATA, "BirthdayCalendar", "data size: " + p.dataSize());
			p.recycle();
		}

		/**
		 * The full arrays are sent, trailing nulls included; valCount tells the provider how many
		 * leading slots hold rows.
		 */
		private void sendBatch() {
			Bundle data = new Bundle();
			data.putInt("valCount", this.count);
			data.putParcelableArray("contentValues", this.eventValues);
			data.putParcelableArray("contentValues1", this.notificationValues1);
			data.putParcelableArray("contentValues2", this.notificationValues2);

			if (AppConfig.isCategoryEnabled(DebugLog.LogCategory.EXTDEBUG)) {
				this.logBundleSize(data);
			}

			Bundle result = this.context.getContentResolver()
					.call(EventsContract.defaultUri, "bulkInsert", "eventBDays", data);

			if (result != null) {
				DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "BirthdayCalendar",
						"bulk inserted items: " + result.getInt("numProcessed"));
			}
		}

		public void flush() {
			// Skipped when empty so no empty bulk call is made, for example right after addValues
			// sent a full batch.
			if (this.count == 0) {return;}

			this.sendBatch();
			this.clearBatch();
		}

		public Tech149Event getEvent() {
			this.event.reset();
			return this.event;
		}

		public long getTimestamp() {
			return this.timestamp;
		}

		public Tech149Notification getNotification() {
			this.notification.reset();
			return this.notification;
		}

		/**
		 * Sends and clears the batch as soon as it holds CAPACITY rows. For 200 entries, batches
		 * go out at 96 and 192, and flush sends the last 8.
		 */
		public void addValues(ContentValues eventValues, ContentValues notificationValues1, ContentValues notificationValues2) {
			this.eventValues[this.count] = eventValues;
			this.notificationValues1[this.count] = notificationValues1;
			this.notificationValues2[this.count] = notificationValues2;
			this.count++;
			if (this.count >= CAPACITY) {
				this.sendBatch();
				this.clearBatch();
			}
		}
	}

	/**
	 * Bulk or per-event mode is decided once per run from the count of stored events of type 1 for
	 * this source.
	 */
	private void processEntries(Context context) {
		if (this.entries == null) {return;}

		int total = this.entries.size();
		if (total == 0) {return;}

		// with no stored events for this source, all entries are inserted in batches
		int eventCount = Tech149Event.countByTypeSource(context,
				this.userId, 1, getCacheKey());
		boolean isNew = (eventCount <= 0);

		int current = 0;
		EventBatch batch = new EventBatch(context, this.userId);
		for(BirthdayEntry entry : this.entries) {
			// With 60 entries, progress is reported at 0, 25 and 50, and then at 60 after the
			// loop.
			if (current % 25 == 0) {this.broadcastProgress(1, total, current);}
			this.processEntry(context, entry, isNew, batch);
			current += 1;
		}
		// in case there are fewer events than the batch size
		if (isNew) {batch.flush();}

		this.broadcastProgress(1, total, current);
	}

	/**
	 * Each source has one calendar, found by its cache key with external id "0".
	 */
	private void loadCalendar(Context context) {
		//load cached calendar
		this.calendar = Tech149Calendar.findCalendarByExternalId(
				context, this.userId, getCacheKey(), "0");

		//create database calendar if needed
		if (this.calendar == null) {
			createCalendar(context, this.userId);
			this.calendar.save(context, this.userId);
		}
	}

	public void setListener(CalendarRefreshJob.DuplicateManager listener) {
		this.listener = listener;
	}

	/**
	 * Returns true when an event was added or modified or a stale one deleted. Returns false
	 * without a session, without a context, or when no calendar could be loaded. The counters are
	 * reset before any entry is processed so the COUNTER log covers only this run.
	 */
	public boolean updateCache(Context context, boolean updateMode) {
		this.refreshSessionUser();
		if (this.userId > 0 && context != null) {
			this.loadCalendar(context);
			if (this.calendar == null) {return false;}

			this.reportStatus(1);

			this.changed = false;
			this.addedCount = 0;
			this.updatedCount = 0;
			this.deletedCount = 0;

			this.clearOldEvents(context);

			if (updateMode) {
				// In update mode every stored event of this source starts out as a deletion
				// candidate until its entry is seen again.
				this.staleEvents = Tech149Event.getExternalIdMap(context, this.userId, getCacheKey());
			}
			else {
				this.staleEvents = new HashMap<String, Long>();
			}

			this.processEntries(context);

			if (!this.staleEvents.isEmpty()) {
				this.changed = true;
			}

			for (Map.Entry<String,Long> idPair : this.staleEvents.entrySet()) {
				// Each removed event also loses its notifications of type 4 whose item is the
				// event's cache id.
				Tech149Event.hardDelete(context, (long)idPair.getValue());
				Tech149Notification.deleteByTypeAndItem(context, this.userId,
						4, (long)idPair.getValue());
				this.deletedCount++;
			}

			this.staleEvents = null;

			// Final status 2 carries the changed flag (1 or 0) in the Total slot of the bundle.
			this.reportStatusTotal(2, this.changed ? 1 : 0);

			int added = this.addedCount;
			int updated = this.updatedCount;
			int deleted = this.deletedCount;
			DebugLog.log(DebugLog.LogCategory.COUNTER, "BirthdayCalendar",
					"\"updateCache " + getCacheKey() +
							"\" ADD=" + added + " UPD=" + updated + " DEL=" + deleted);
			Utility.logMemoryUsage("BirthdayCalendar updateCache end");

			return this.changed;
		}
		return false;
	}

	protected void reportStatus(int complete) {
		this.broadcastProgress(complete, -1, -1);
	}

	protected void reportStatusTotal(int complete, int changed) {
		this.broadcastProgress(complete, changed, -1);
	}

	/**
	 * The parameters land in differently named keys: changed is sent as Total and progress as
	 * Complete; reportStatus sends -1 for both.
	 */
	protected void broadcastProgress(int complete, int changed, int progress) {
		Bundle bundle = new Bundle();
		bundle.putInt("calRefreshProgress_What", this.getProgressWhat());
		bundle.putInt("calRefreshProgress_Status", complete);
		bundle.putInt("calRefreshProgress_Total", changed);
		bundle.putInt("calRefreshProgress_Complete", progress);

		EventBus.publish("event_calRefresh", bundle);
	}
}
