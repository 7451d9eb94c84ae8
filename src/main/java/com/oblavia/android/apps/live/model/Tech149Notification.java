/*
 * Represents one row of a per-user notifications table reached through a content provider,
 * together with static helpers that query, alert, hide and delete those rows. Rows are turned into
 * instances by the Cursor constructor using a fixed projection. Instances built from a push
 * payload map, or for a welcome message, are written back by calling save. Setters mark the object
 * modified only when a value really changes, and a change of status to alert or snooze publishes
 * an "event_notification" bus message. Event alerting reads a joined extended URI, drops rows
 * hidden by calendar settings, clears overlapping copies, schedules next year's birthday and flips
 * status to alert.
 */
package com.oblavia.android.apps.live.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.calutil.CalendarNotifications;
import com.oblavia.android.apps.live.calutil.CalendarNotifications.CalendarSetting;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.provider.NotificationsContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class Tech149Notification extends Tech149BaseModel {
	static final String TAG = "Tech149Notification";
	private static final String MESSAGE_WELCOME_URL = "https://app.example/m_welcome.php";

	/**
	 * Columns read by the Cursor constructor, which looks each one up by name, so dropping a
	 * column here breaks every query that builds instances from this projection.
	 */
	public static final String[] sProjection = new String[] {
		"notifications. _id",
		"notifications. user_id",
		"notifications. deleted",
		"notifications. update_timestamp",
		"alarm_timestamp",
		"priority",
		"notifications. type",
		"notifications. subtype",
		"item_id",
		"notifications. status",
		"on_status_bar",
		"notifications. title",
		"notifications. icon_url",
		"text1",
		"text2",
		"event_timestamp",
		"expires_timestamp"
	};
	/**
	 * Same columns plus the joined calendar columns that isEventVisible reads, including the
	 * "event_status" alias; used only with the extended URI queries.
	 */
	private static final String[] sExtProjection = new String[] {
		"notifications. _id",
		"notifications. user_id",
		"notifications. deleted",
		"notifications. update_timestamp",
		"alarm_timestamp",
		"priority",
		"notifications. type",
		"notifications. subtype",
		"item_id",
		"notifications. status",
		"on_status_bar",
		"notifications. title",
		"notifications. icon_url",
		"text1",
		"text2",
		"event_timestamp",
		"expires_timestamp",
		"cal_id",
		"ex_original_id",
		"ex_deleted",
		"events. status AS event_status"
	};
	/**
	 * Payload type strings; setTypeFromKey maps them to the TYPE_ ints below and getTypeKey maps
	 * some of them back.
	 */
	private static final String KEY_TYPE_UNKNOWN = "unknown";
	private static final String KEY_TYPE_SYNC_NOTIFICATION = "syncNotification";
	private static final String KEY_TYPE_SHARE_NOTIFICATION = "shareNotification";
	private static final String KEY_TYPE_SHARE_UPD_NOTIFICATION = "shareUpdateNotification";
	private static final String KEY_TYPE_SHARE_RSVP_NOTIFICATION = "shareRSVPNotification";
	private static final String KEY_TYPE_ALERT = "alert";
	private static final String KEY_TYPE_MESSAGE = "message";
	private static final String KEY_TYPE_VENUE = "venueNotification";
	private static final String KEY_TYPE_CAL_SHARE_NOTIFICATION = "calShareNotification";
	private static final String KEY_TYPE_ANALYTICS = "analytics";
	private static final String KEY_TYPE_RELOAD = "reload";
	private static final String KEY_TYPE_GCMALARM = "gcmAlarm";
	
	/**
	 * Values stored in the "type" column; TYPE_EVENT has no key string, so it is never produced by
	 * setTypeFromKey.
	 */
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_EVENT = 4;
	public static final int TYPE_SYNC_NOTIFICATION = 3;
	public static final int TYPE_SHARE_NOTIFICATION = 5;
	public static final int TYPE_SHARE_UPD_NOTIFICATION = 6;
	public static final int TYPE_SHARE_RSVP_NOTIFICATION = 7;
	public static final int TYPE_ALERT = 8;
	public static final int TYPE_MESSAGE = 9;
	public static final int TYPE_VENUE = 10;
	public static final int TYPE_CAL_SHARE_NOTIFICATION = 11;
	public static final int TYPE_ANALYTICS = 12;
	public static final int TYPE_RELOAD = 13;
	public static final int TYPE_GCMALARM = 14;
	
	private int mType = TYPE_UNKNOWN;
	
	/**
	 * SUBTYPE_CALBIRTHDAY is the one subtype that changes alerting behaviour here, by scheduling a
	 * copy one year ahead.
	 */
	public static final int SUBTYPE_NONE = 0;
	public static final int SUBTYPE_CALBIRTHDAY = 2;
	public static final int SUBTYPE_CALTODO = 3;
	public static final int SUBTYPE_CALSHARE_GRANTED = 31;
	public static final int SUBTYPE_CALSHARE_JOINED = 32;
	public static final int SUBTYPE_CALSHARE_CONTENTUPD = 33;
	public static final int SUBTYPE_ACCOUNT_FB_EXPIRED = 10;
	public static final int SUBTYPE_ACCOUNT_FB_DISCONN = 11;
	public static final int SUBTYPE_ACCOUNT_G_DISCONN = 12;
	public static final int SUBTYPE_USER = 13;
	public static final int SUBTYPE_VENUEREFRESH = 15;
	public static final int SUBTYPE_INAPPMESSAGE = 16;
	public static final int SUBTYPE_MESSAGE_WELCOME = 20;
	public static final int SUBTYPE_MESSAGE_TRIAL_WELCOME = 21;
	private int mSubType = SUBTYPE_NONE;

	/**
	 * Queries use "status > STATUS_NEW" to mean alerted or snoozed, so these values must stay
	 * ordered with NEW lowest.
	 */
	public static final int STATUS_NEW = 0;
	public static final int STATUS_ALERT = 1;
	public static final int STATUS_SNOOZE = 2;
	private int mStatus = STATUS_NEW;
	
	/**
	 * Each value is a distinct bit, so they can be combined into one mask.
	 */
	public static final int ALERT_TYPE_NONE = 0;
	public static final int ALERT_TYPE_VIBRATE = 1;
	public static final int ALERT_TYPE_SOUND = 2;
	public static final int ALERT_TYPE_POPUP = 4;
	
	/**
	 * -1 marks a notification not tied to any item; the map constructor leaves it at -1.
	 */
	private long mItemId = -1L;
	private int mPriority;
	private boolean mOnStatusBar;
	private String mTitle;
	private String mIconUrlString;
	private long mAlarmTimeStamp;
	private long mEventTimeStamp;
	private long mExpiresTimeStamp;
	private String mText1;
	private String mText2;

	/**
	 * Minutes used by getAlertSnoozeTime when the profile holds no stored value.
	 */
	private static final int SNOOZE_DEFAULT = 15;

	//STATIC FUNCTIONS
	public static Tech149Notification findById(Context context, long targetUserId, long nItemId) {
		// Matches on both id and user, so an id belonging to another user yields null.
		return queryFirstNotification(context, targetUserId, NotificationsContract.defaultUri, 
				"_id" + "=? AND " + "user_id" + "=?",
				new String[] { ((Long)nItemId).toString(), ((Long)targetUserId).toString() },
				null);
	}	

	/**
	 * Returns an instance built from the first row only, or null when the query returns no rows;
	 * the cursor is closed in every case.
	 */
	private static Tech149Notification queryFirstNotification(Context context, long targetUserId, Uri contentUri,
			String clause, String[] clauseArgs, String sortOrder) {
		Cursor c = null;
		Tech149Notification returnedNotification = null;
		try {
			c = context.getContentResolver().query(contentUri, sProjection, clause, clauseArgs, sortOrder);
			if(c.getCount() > 0) {
				c.moveToFirst();
				returnedNotification = new Tech149Notification(targetUserId, c);
			}
		}
		finally {
			if(c!=null)
				c.close();
		}
		return returnedNotification;
	}

	//alerted notifications shown on the status bar, newest last, at most maxCount of them
	public static List<Tech149Notification> getStatusBarNotifications(Context context, long targetUserId, int maxCount) {
		// Not deleted, alerted and still flagged for the status bar.
		String sWhere = "user_id" + "=? AND " + "deleted" + "<>? AND " +
				"status" + "=? AND " + "on_status_bar" + "=?";
		String[] sWhereParams = new String[] { 
				((Long)targetUserId).toString(), 
				"1", 
				((Integer)STATUS_ALERT).toString(),
				"1"
		};

		List<Tech149Notification> notifList = new ArrayList<Tech149Notification>();
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			// Rows arrive newest alarm first and each is inserted at index 0, so the result ends
			// newest-last. Example: alarms 30, 20, 10 with maxCount 2 give [20, 30]. With maxCount
			// 0 or less, one row is still added before the size check stops the loop.
			c = cr.query(NotificationsContract.defaultUri, sProjection, sWhere, sWhereParams, 
					"alarm_timestamp" + " DESC"); 
			while(c!=null && c.moveToNext()) {
				Tech149Notification ri = new Tech149Notification(targetUserId, c);
				notifList.add(0, ri);
				if(notifList.size() >= maxCount)
					break;
			}
		}
		finally {
			if(c!=null)
				c.close();
		}

		return notifList;
	}

	/**
	 * Counts non-deleted rows whose status is above NEW, that is alerted or snoozed; only _id is
	 * projected because just the row count is needed.
	 */
	public static int countActiveNotifications(Context context, long targetUserId) {
		String[] targetProjection = new String[] { "_id" };
		String sWhere = "user_id" + "=? AND " + "deleted" + "<>? AND " +
				"status" + ">? ";
		String[] sWhereParams = new String[] { 
				((Long)targetUserId).toString(), 
				"1", 
				((Integer)STATUS_NEW).toString()
		};
		
		Cursor c = null;
		int iCount = 0;

		try {
			c = context.getContentResolver().query(NotificationsContract.defaultUri, targetProjection, sWhere, sWhereParams, null /*sort*/); 
			if(c != null) iCount = c.getCount();
		}
		finally {
			if(c!=null)
				c.close();
		}

		return iCount;
	}

	/**
	 * Returns every non-deleted row of the type and item in any status, oldest _id first;
	 * deletePendingSnoozing relies on this to find copies of the same event.
	 */
	public static List<Tech149Notification> getNotificationsByTypeAndItem(Context context, long targetUserId, 
			int notificationType, long itemId) {
		String sWhere = "user_id" + "=? AND " + "deleted" + "<>? AND " + 
				"type" + "=? AND " +
				"item_id" + "=?";
		String[] sWhereParams = new String[] { 
			((Long)targetUserId).toString(), 
			"1", 
			((Integer)notificationType).toString(),
			((Long)itemId).toString()
		};
		
		
		Cursor c = null;
		List<Tech149Notification> notifList = new ArrayList<Tech149Notification>();
		try {
			c = context.getContentResolver().query(NotificationsContract.defaultUri, sProjection, sWhere, sWhereParams, "_id" + " ASC"); 
			 while(c!=null && c.moveToNext()) {
				 Tech149Notification ri = new Tech149Notification(targetUserId, c);    		 
				 notifList.add(ri);
			 }
		}
		finally {
			if(c!=null)
				c.close();
		}
		return notifList;
	}

	/**
	 * Same filter as countActiveNotifications, but returns full instances ordered by latest alarm
	 * first.
	 */
	public static List<Tech149Notification> getActiveNotifications(Context context, long targetUserId) {
		List<Tech149Notification> notifList = new ArrayList<Tech149Notification>();

		String sWhere = "user_id" + "=? AND " + "deleted" + "<>? AND " +
				"status" + ">? ";
		String[] sWhereParams = new String[] { 
				((Long)targetUserId).toString(), 
				"1", 
				((Integer)STATUS_NEW).toString()
		};

		Cursor c = null;
		try {
			c = context.getContentResolver().query(NotificationsContract.defaultUri, sProjection, sWhere, sWhereParams, 
					"alarm_timestamp" + " DESC"); 
			while(c!=null && c.moveToNext()) {
				Tech149Notification ri = new Tech149Notification(targetUserId, c);    		 
				notifList.add(ri);
			}
		}
		finally {
			if(c!=null)
				c.close();
		}

		return notifList;
	}

	public static void removePendingNotificationById(Context context, long targetUserId, long nId) {
		// Negative ids are ignored; an id that matches nothing reaches removePendingNotification
		// as null and is logged there.
		if(nId < 0) return;
		Tech149Notification nToRemove = Tech149Notification.findById(context, targetUserId, nId);
		removePendingNotification(context, targetUserId, nToRemove);		
	}	
	public static void removePendingNotification(Context context, long targetUserId, 
			Tech149Notification nToRemove) {
		if (nToRemove == null) {
			DebugLog.log(LogCategory.LIFECYCLE, TAG, 
					"removePendingNotification nItem=null");
			return;
		}
		// A NEW row is a scheduled alarm that has not fired yet, so it is kept; only alerted or
		// snoozed rows are hard deleted.
		if(nToRemove.getStatus() == STATUS_NEW) {
			DebugLog.log(LogCategory.LIFECYCLE, TAG, 
					"removePendingNotification status=NEW nId=" + nToRemove.getCacheId());
			return;
		}

		nToRemove.hardDelete(context, targetUserId);
		return ;
	}

	public static int getAlertSnoozeTime(Context context) {
		// Minutes are read from the profile under a fixed key, falling back to SNOOZE_DEFAULT.
		return Tech149Profile.getInt(context, "notificationAlertSnoozeTime", SNOOZE_DEFAULT);
	}
	public static void setAlertSnoozeTime(Context context, int minutes) {
		Tech149Profile.setInt(context, "notificationAlertSnoozeTime", minutes, false);
	}

	/**
	 * Finds the earliest event alarm strictly after nowTimeStamp that is not already alerting (NEW
	 * or snoozed), skipping rows that isEventVisible rejects; returns null when none qualifies.
	 */
	public static Tech149Notification getNextEventNotification(Context context,
			long targetUserId, long nowTimeStamp) {
		Tech149Notification nextEventNotif = null;
		Uri contentUri = NotificationsContract.extUri;
		String sWhere = "notifications. user_id" + "=? AND " + 
				"notifications. deleted" + "<>? AND " + 
				"notifications. status" +  "<>? AND " +
				"notifications. type" +  "=? AND " +
				"alarm_timestamp" +  ">?";
		String[] sWhereParams = new String[] { 
			((Long)targetUserId).toString(), 
			"1",
			((Integer)STATUS_ALERT).toString(),
			((Integer)TYPE_EVENT).toString(),
			((Long)nowTimeStamp).toString()
		};
		
		Cursor c = null;
		ContentResolver cr = context.getContentResolver();
		try {
			// Settings are loaded once, before the query, and then checked against every row.
			List<CalendarSetting> settings = CalendarNotifications.loadSettings(context);
			
			c = cr.query(contentUri, sExtProjection, sWhere, sWhereParams, "alarm_timestamp" + " ASC");
			while(c!=null && c.moveToNext()) {
				if(!isEventVisible(c, settings))
					continue;
				nextEventNotif = new Tech149Notification(targetUserId, c);    		 
				break;
			}
		}
		finally {
			if(c!=null)
				c.close();		
		}
		return nextEventNotif;
	}
	
	/**
	 * Clears the status bar flag on alerted event rows with an update rather than a delete, and
	 * stamps the update time; the deleted flag is not part of the filter.
	 */
	public static void clearEventsFromStatusBar(Context context, long targetUserId) {
		Uri contentUri = NotificationsContract.defaultUri;
		String sWhere = "user_id" + "=? AND " + 
				"type" +  "=? AND " +
				"status" +  "=? AND " +
				"on_status_bar" +  "=?";
		String[] sWhereParams = new String[] { 
			((Long)targetUserId).toString(),
			((Integer)TYPE_EVENT).toString(),
			((Integer)STATUS_ALERT).toString(),
			"1"
		};
		ContentValues onStatusBarContentValues = new ContentValues();
		onStatusBarContentValues.put("on_status_bar", 0);
		onStatusBarContentValues.put("update_timestamp", System.currentTimeMillis());

		ContentResolver cr = context.getContentResolver();
		int afc = cr.update(contentUri, onStatusBarContentValues, sWhere, sWhereParams);
		DebugLog.log(LogCategory.LIFECYCLE, TAG, "removeEventNotificationsFromStatusBar afc=" + afc);
	}

	public static void removeFromStatusBarById(Context context, long targetUserId, long nId) {
		// Does nothing when the id is not found for this user.
		Tech149Notification nItem = Tech149Notification.findById(context, targetUserId, nId);
		if(nItem != null) {
			nItem.hideFromStatusBar(context, targetUserId);
		}
	}
	
	/**
	 * Unlike clearEventsFromStatusBar, this deletes the matching alerted, on-status-bar rows of
	 * the given type outright.
	 */
	public static void removeOnStatusBarForType(Context context,
			long targetUserId, int notificationType) {
		Uri contentUri = NotificationsContract.defaultUri;
		String sWhere = "user_id" + "=? AND " + 
				"type" +  "=? AND " +
				"status" +  "=? AND " +
				"on_status_bar" +  "=?";
		String[] sWhereParams = new String[] { 
			((Long)targetUserId).toString(),
			((Integer)notificationType).toString(),
			((Integer)STATUS_ALERT).toString(),
			"1"
		};
		
		ContentResolver cr = context.getContentResolver();
		int afc = cr.delete(contentUri, sWhere, sWhereParams);
		DebugLog.log(LogCategory.LIFECYCLE, TAG, "removeOnStatusBarNotificationsForType type="  + 
				notificationType + " afc=" + afc);
	}

	/**
	 * Alerts event rows whose alarm equals nItemTimeStamp exactly, so the caller must pass the
	 * same millisecond value that was stored.
	 */
	public static void alertEventsAtTime(Context context, long targetUserId, long nItemTimeStamp) {
		String sWhere = "notifications. user_id" + "=? AND " + 
				"notifications. deleted" + "<>? AND " + 
				"notifications. type" +  "=? AND " +
				"alarm_timestamp" +  "=?";
		String[] sWhereParams = new String[] { 
			((Long)targetUserId).toString(), 
			"1",
			((Integer)TYPE_EVENT).toString(),
			((Long)nItemTimeStamp).toString()
		};

		alertMatchingEvents(context, targetUserId, sWhere, sWhereParams);
	}

	/**
	 * Works in two phases: matching visible rows are collected and the cursor is closed, and only
	 * then does each row run its own queries, deletes and saves.
	 */
	private static void alertMatchingEvents(Context context, long targetUserId, String sWhere, String[] sWhereParams) {
		Uri contentUri = NotificationsContract.extUri;
		
		List<Tech149Notification> notifications = new ArrayList<Tech149Notification>();
		Cursor c = null;
		ContentResolver cr = context.getContentResolver();
		try {
			List<CalendarSetting> settings = CalendarNotifications.loadSettings(context);
			c = cr.query(contentUri, sExtProjection, sWhere, sWhereParams, null);
			while(c!=null && c.moveToNext()){
				if(!isEventVisible(c, settings))
					continue;
				
				Tech149Notification ri = new Tech149Notification(targetUserId, c);    		 
				notifications.add(ri);
			}
		}
		finally {
			if(c!=null)
				c.close();		
		}

		// deletePendingSnoozing runs for every match, but status changes and the birthday copy
		// happen only for rows not yet alerted, so running this again over the same rows does not
		// create a second copy.
		if(!notifications.isEmpty()) {
			for (Tech149Notification notification : notifications) {
				notification.deletePendingSnoozing(context, targetUserId);
				if(notification.getStatus() != STATUS_ALERT) {
					// Checked before setStatus, so the copy is made while the row is still NEW or
					// snoozed; storeCopyWithOffset itself skips snoozed rows.
					if(notification.mSubType == SUBTYPE_CALBIRTHDAY) {
						notification.storeCopyWithOffset(context, Calendar.YEAR, 1);				
					}
					notification.setStatus(STATUS_ALERT);
					notification.setOnStatusBar(true);
					notification.save(context, targetUserId);
				}
			}
		}
	}

	/**
	 * Alerts events whose alarm falls in the last day, (now - 1 day, now]. Example: now =
	 * 100,000,000 ms gives an exclusive lower bound of 13,600,000 ms.
	 */
	public static void alertRecentEvents(Context context, long targetUserId) {
		long nowTimeStamp = System.currentTimeMillis();
		String sWhere = "notifications. user_id" + "=? AND " + 
				"notifications. deleted" + "<>? AND " + 
				"notifications. type" +  "=? AND " +
				"alarm_timestamp" +  ">? AND " +
				"alarm_timestamp" +  "<=?";
		String[] sWhereParams = new String[] { 
			((Long)targetUserId).toString(), 
			"1",
			((Integer)TYPE_EVENT).toString(),
			((Long)(nowTimeStamp - (DateUtils.DAY_IN_MILLIS))).toString(),
			((Long)nowTimeStamp).toString()
		};

		alertMatchingEvents(context, targetUserId, sWhere, sWhereParams);
	}

	//INSTANCE FUNCTIONS
	public Tech149Notification(long targetUserId) {
		super(targetUserId);
	}

	/**
	 * Reads columns by their unqualified names; fields are assigned directly, so loading an
	 * alerted row does not publish a bus message.
	 */
	public Tech149Notification(long targetUserId, Cursor c) {
		super(targetUserId);
		setCacheId(c.getLong(c.getColumnIndex("_id")));
		setDeleted((c.getInt(c.getColumnIndex("deleted")) == 1));
		setUpdateTimestamp(c.getLong(c.getColumnIndex("update_timestamp")));
		// Called after the base setters so an object freshly loaded from its row starts
		// unmodified.
		setModified(false);

		mType = c.getInt(c.getColumnIndex("type"));
		mSubType = c.getInt(c.getColumnIndex("subtype"));
		mTitle = c.getString(c.getColumnIndex("title"));
		mItemId = c.getLong(c.getColumnIndex("item_id"));
		mPriority = c.getInt(c.getColumnIndex("priority"));
		mStatus = c.getInt(c.getColumnIndex("status"));
		mOnStatusBar = (c.getInt(c.getColumnIndex("on_status_bar")) == 1);
		mIconUrlString = c.getString(c.getColumnIndex("icon_url"));
		mText1 = c.getString(c.getColumnIndex("text1"));
		mText2 = c.getString(c.getColumnIndex("text2"));
		mAlarmTimeStamp = c.getLong(c.getColumnIndex("alarm_timestamp"));
		mEventTimeStamp = c.getLong(c.getColumnIndex("event_timestamp"));
		mExpiresTimeStamp = c.getLong(c.getColumnIndex("expires_timestamp"));
	}

	/**
	 * Builds a notification from a payload map; a null map leaves every default in place. The type
	 * goes through setType, so a known key marks the object modified.
	 */
	public Tech149Notification(long targetUserId, Map<String, String> primaryContent) {
		super(targetUserId);
		if(primaryContent == null)
			return;

		String sType = primaryContent.get("type");
		setTypeFromKey(sType);
		
		String sSubtype = primaryContent.get("subtype");
		String sStatus = primaryContent.get("status");
		
		// Subtype and status must be plain decimal; a non-numeric value throws
		// NumberFormatException.
		mSubType = !Utility.isEmpty(sSubtype) ? Integer.valueOf(sSubtype) : 0;
		mStatus = !Utility.isEmpty(sStatus) ? Integer.valueOf(sStatus) : 0;
		
		mTitle = primaryContent.get("title");
		mText1 = primaryContent.get("text1");
		mText2 = primaryContent.get("text2");
		mIconUrlString = primaryContent.get("icon_url");

		String sAlarmTimestamp = primaryContent.get("alarm_timestamp");
		String sEventTimestamp = primaryContent.get("event_timestamp");
		String sExpiresTimestamp = primaryContent.get("expires_timestamp");
		String sPriority = primaryContent.get("priority");
		// Payload timestamps are in seconds and become milliseconds, e.g. "90" gives 90,000.
		// Long.decode also accepts hex such as "0x10" and reads a leading zero as octal. Missing
		// alarm and event times default to now, while a missing expiry stays 0.
		if(!Utility.isEmpty(sAlarmTimestamp))
			mAlarmTimeStamp = 1000L * Long.decode(sAlarmTimestamp);
		else
			mAlarmTimeStamp = System.currentTimeMillis();
		if(!Utility.isEmpty(sEventTimestamp))
			mEventTimeStamp = 1000L * Long.decode(sEventTimestamp);
		else 
			mEventTimeStamp = System.currentTimeMillis();
			
		if(!Utility.isEmpty(sExpiresTimestamp))
			mExpiresTimeStamp = 1000L * Long.decode(sExpiresTimestamp);

		if(!Utility.isEmpty(sPriority))
			mPriority = Integer.decode(sPriority);
	}

	/**
	 * Only TYPE_MESSAGE with a welcome subtype gets alert status, current timestamps and localized
	 * text; any other combination sets just type and subtype. Fields are assigned directly, so
	 * nothing is marked modified and no bus message is published.
	 */
	public Tech149Notification(long targetUserId, int type, int subType, Resources resources) {
		super(targetUserId);
		mType = type;
		mSubType = subType;
		
		if(mType == TYPE_MESSAGE &&
			(mSubType == SUBTYPE_MESSAGE_WELCOME || mSubType == SUBTYPE_MESSAGE_TRIAL_WELCOME)) {
			mStatus = STATUS_ALERT;
			mAlarmTimeStamp = System.currentTimeMillis();
			mEventTimeStamp = System.currentTimeMillis();
			mTitle = resources.getString(R.string.notification_messageWelcomeTitle);
			mText1 = resources.getString(R.string.notification_messageWelcomeMessage);
			mText2 = MESSAGE_WELCOME_URL;
		}
	}

	@Override
	protected String getTableName() {
		return "notifications";
	}

	@Override
	protected Uri getContentUri() {
		return NotificationsContract.defaultUri;
	}

	/**
	 * Returns every field to its default and marks the object modified; the cache id and item id
	 * both go back to -1.
	 */
	public void reset() {
		setCacheId(-1);
		setDeleted(false);
		setModified(true);
		setUpdateTimestamp(-1);

		mType = TYPE_UNKNOWN;
		mSubType = SUBTYPE_NONE;
		mItemId = -1;
		mPriority = 0;
		mStatus = STATUS_NEW;
		mOnStatusBar = false;
		mTitle = null;
		mIconUrlString = null;
		mAlarmTimeStamp = 0L;
		mEventTimeStamp = 0L;
		mExpiresTimeStamp = 0L;
		mText1 = null;
		mText2 = null;
	}

	/**
	 * Extends the base values with this class's columns. Icon URL and both text fields are put
	 * only when non-empty, so an empty value leaves the column out instead of clearing it, while
	 * title is always put, even when null.
	 */
	@Override
	public ContentValues toContentValues(Context context) {
		ContentValues cv = super.toContentValues(context);

		cv.put("type", mType);
		cv.put("subtype", mSubType);
		cv.put("item_id", mItemId);
		cv.put("priority", mPriority);
		cv.put("status", mStatus);
		cv.put("on_status_bar", mOnStatusBar ? 1 : 0);
		cv.put("title", mTitle);
		Utility.putValueIfNotEmpty(cv, "icon_url", mIconUrlString);
		Utility.putValueIfNotEmpty(cv, "text1", mText1);
		Utility.putValueIfNotEmpty(cv, "text2", mText2);
		cv.put("alarm_timestamp", mAlarmTimeStamp);
		cv.put("event_timestamp", mEventTimeStamp);
		cv.put("expires_timestamp", mExpiresTimeStamp);
		
		return cv;
	}
	
	public void hideFromStatusBar(Context context, long targetUserId) {
		// Saves even when the flag was already false.
		setOnStatusBar(false);
		save(context, targetUserId);
	}
	
	public void snooze(Context context) {
		snoozeForMinutes(context, getAlertSnoozeTime(context));
	}

	/**
	 * Sets the alarm to now plus nMinutes; the 60000L long multiplier avoids int overflow.
	 * Example: 15 minutes gives now + 900,000 ms. Changing status to snooze publishes the bus
	 * message, and the row is saved under its own user id.
	 */
	public void snoozeForMinutes(Context context, int nMinutes) {
		setStatus(STATUS_SNOOZE);
		setOnStatusBar(false);
		long nAlarmTime = Calendar.getInstance().getTimeInMillis() + (nMinutes * 60000L);
		setAlarmTimeStamp(nAlarmTime);
		save(context, this.getUserId());
	}

	/**
	 * Marks the object modified only when the flag actually changes.
	 */
	private void setOnStatusBar(boolean b) {
		if(mOnStatusBar == b)
			return;

		mOnStatusBar = b;
		setModified(true);
	}

	public int getType() {
		return mType;
	}
	
	/**
	 * Any key that matches none of the listed strings gives TYPE_UNKNOWN.
	 */
	private void setTypeFromKey(String sType) {
		int newType = TYPE_UNKNOWN; 
		if(Utility.stringEquals(sType, KEY_TYPE_SYNC_NOTIFICATION))
			newType = TYPE_SYNC_NOTIFICATION;
		else if(Utility.stringEquals(sType, KEY_TYPE_SHARE_NOTIFICATION))
			newType = TYPE_SHARE_NOTIFICATION;
		else if(Utility.stringEquals(sType, KEY_TYPE_SHARE_UPD_NOTIFICATION))
			newType = TYPE_SHARE_UPD_NOTIFICATION;
		else if(Utility.stringEquals(sType, KEY_TYPE_SHARE_RSVP_NOTIFICATION))
			newType = TYPE_SHARE_RSVP_NOTIFICATION;
		else if(Utility.stringEquals(sType, KEY_TYPE_ALERT))
			newType = TYPE_ALERT;
		else if(Utility.stringEquals(sType, KEY_TYPE_MESSAGE))
			newType = TYPE_MESSAGE;
		else if(Utility.stringEquals(sType, KEY_TYPE_VENUE))
			newType = TYPE_VENUE;
		else if(Utility.stringEquals(sType, KEY_TYPE_CAL_SHARE_NOTIFICATION))
			newType = TYPE_CAL_SHARE_NOTIFICATION;
		else if(Utility.stringEquals(sType, KEY_TYPE_ANALYTICS))
			newType = TYPE_ANALYTICS;
		else if(Utility.stringEquals(sType, KEY_TYPE_RELOAD))
			newType = TYPE_RELOAD;
		else if(Utility.stringEquals(sType, KEY_TYPE_GCMALARM))
			newType = TYPE_GCMALARM;
		
		setType(newType);
	}
	
	public void setType(int newType) {
		if(mType == newType)
			return;
		
		mType = newType;
		setModified(true);
	}

	public int getSubType() {
		return mSubType;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		if(Utility.stringEquals(mTitle, title))
			return;

		mTitle = title;
		setModified(true);
	}

	public String getText1() {
		return mText1;
	}

	public void setText1(String text1) {
		if(Utility.stringEquals(mText1, text1))
			return;

		mText1 = text1;
		setModified(true);
	}


	public String getText2() {
		return mText2;
	}

	public void setText2(String text2) {
		if(Utility.stringEquals(mText2, text2))
			return;

		mText2 = text2;
		setModified(true);
	}


	public long getItemId() {
		return mItemId;
	}

	public void setItemId(long newItemId) {
		if(mItemId == newItemId)
			return;
		mItemId = newItemId;
		setModified(true);
	}


	public int getStatus() {
		return mStatus;
	}

	/**
	 * Publishes "event_notification" only when the status changes to alert or snooze; changing
	 * back to NEW, or setting the same status again, publishes nothing.
	 */
	public void setStatus(int newStatus) {
		if(mStatus == newStatus)
			return;
		mStatus = newStatus;
		setModified(true);
		if(mStatus == STATUS_ALERT || mStatus == STATUS_SNOOZE) {
			EventBus.publish("event_notification");
		}
	}
	
	/**
	 * After the delete, listeners are told when the removed row was alerted or snoozed, since
	 * those are the rows counted as active.
	 */
	@Override
	public void hardDelete(Context context,long userId) {
		super.hardDelete(context, userId);
		if(mStatus == STATUS_ALERT || mStatus == STATUS_SNOOZE) {
			EventBus.publish("event_notification");
		}
	}

	public long getAlarmTimeStamp() {
		return mAlarmTimeStamp;
	}

	public void setAlarmTimeStamp(long newAlarmTimeStamp) {
		if(mAlarmTimeStamp == newAlarmTimeStamp)
			return;
		mAlarmTimeStamp = newAlarmTimeStamp;
		setModified(true);
	}

	public long getEventTimeStamp() {
		return mEventTimeStamp;
	}

	public void setEventTimeStamp(long newEventTimeStamp) {
		if(mEventTimeStamp == newEventTimeStamp)
			return;
		mEventTimeStamp = newEventTimeStamp;
		setModified(true);
	}

	public void setSubType(int newSubType) {
		if(mSubType == newSubType)
			return;
		mSubType = newSubType;
		setModified(true);
	}

	public String getTypeKey() {
		switch(mType) {
		case TYPE_EVENT:
			if(mSubType == SUBTYPE_CALBIRTHDAY)
				return "birthday";
			if(mSubType == SUBTYPE_CALTODO)
				return "todo";
			return "event";
		case TYPE_ALERT:
			return KEY_TYPE_ALERT;
		case TYPE_CAL_SHARE_NOTIFICATION:
			return KEY_TYPE_CAL_SHARE_NOTIFICATION;
		case TYPE_MESSAGE:
			return KEY_TYPE_MESSAGE;
		case TYPE_SHARE_NOTIFICATION:
			return KEY_TYPE_SHARE_NOTIFICATION;
		case TYPE_SHARE_RSVP_NOTIFICATION:
			return KEY_TYPE_SHARE_RSVP_NOTIFICATION;
		case TYPE_SHARE_UPD_NOTIFICATION:
			return KEY_TYPE_SHARE_UPD_NOTIFICATION;		
		default:
			return KEY_TYPE_UNKNOWN;
		}
	}

	public String getIconUrl() {
		return mIconUrlString;
	}
	
	/**
	 * Looks up every event row for the same item except this one, matched by cache id. Alerted or
	 * snoozed copies are deleted. NEW copies are deleted only if they alarm no later than this
	 * one, so later scheduled copies survive. Example: with this alarm at 5000, a NEW copy at 5000
	 * is deleted and one at 6000 is kept.
	 */
	private void deletePendingSnoozing(Context context, long targetUserId) {
		List<Tech149Notification> overlappingNotifications = 
					Tech149Notification.getNotificationsByTypeAndItem(
					context, targetUserId, Tech149Notification.TYPE_EVENT, getItemId());
		if(!overlappingNotifications.isEmpty()) {
			for (Tech149Notification notification : overlappingNotifications) {
				if(notification.getCacheId() == getCacheId())
					continue;
				int status = notification.getStatus();
				//SNOOZED or ALERT: remove
				if(status == Tech149Notification.STATUS_SNOOZE 
						|| status == Tech149Notification.STATUS_ALERT) {
					notification.hardDelete(context, targetUserId);
				} 
				//NEW
				if(status == Tech149Notification.STATUS_NEW) {
					//remove if it does not alarm later than this one
					if(notification.mAlarmTimeStamp <= mAlarmTimeStamp) {
						DebugLog.log(LogCategory.LIFECYCLE, TAG, 
								"deletePendingSnoozing: deletedItem itemId=" + mItemId + " status=NEW type=" + notification.getType() + " subType=" + notification.getSubType());
						notification.hardDelete(context, targetUserId);
					}
				}
			}
		}
	}
	
	/**
	 * Saves a fresh NEW copy, off the status bar and with no expiry, whose alarm and event times
	 * are shifted by calUnit and nOffset. Calendar.add clamps days that do not exist, so a 29
	 * February alarm plus one year lands on 28 February. Nothing is stored for a snoozed row.
	 */
	private void storeCopyWithOffset(Context context, int calUnit, int nOffset) {
		//don't store a different copy if this item is being snoozed
		if(mStatus == STATUS_SNOOZE) {
			DebugLog.log(LogCategory.LIFECYCLE, TAG, "storeCopy: not storing item, status is snoozed itemId=" + mItemId);
			return;
		}
		Tech149Notification newAlarm = new Tech149Notification(getUserId());
		newAlarm.mStatus = STATUS_NEW;
		newAlarm.mOnStatusBar = false;
		
		newAlarm.mType = mType;
		newAlarm.mSubType = mSubType;
		newAlarm.mTitle = mTitle;
		newAlarm.mItemId = mItemId;
		newAlarm.mPriority = mPriority;
		newAlarm.mIconUrlString = mIconUrlString;
		newAlarm.mText1 = mText1;
		newAlarm.mText2 = mText2;

		Calendar calTime = Calendar.getInstance();
		calTime.setTimeInMillis(mAlarmTimeStamp);
		calTime.add(calUnit, nOffset);
		newAlarm.mAlarmTimeStamp = calTime.getTimeInMillis();
		calTime.setTimeInMillis(mEventTimeStamp);
		calTime.add(calUnit, nOffset);
		newAlarm.mEventTimeStamp = calTime.getTimeInMillis();
		newAlarm.mExpiresTimeStamp = 0;
		newAlarm.save(context, this.getUserId());
	}

	/**
	 * Hard deletes every row of the type and item regardless of its deleted flag. For events, the
	 * status bar ids are collected from each deleted instance and cancelled together on
	 * "channelEvent" after the cursor is closed, and only when at least one row matched.
	 */
	public static void deleteByTypeAndItem(Context context, long targetUserId,
			int eventNotifType, long primaryKey) {
		Uri contentUri = NotificationsContract.defaultUri;
		String sWhere = "user_id" + "=? AND " + 
				"type" +  "=? AND " +
				"item_id" +  "=?";
		String[] sWhereParams = new String[] { 
			((Long)targetUserId).toString(),
			((Integer)eventNotifType).toString(),
			((Long)primaryKey).toString()
		};
		ArrayList<Integer> eventNIds = new ArrayList<Integer>();
		int afc = 0;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(contentUri, sProjection, sWhere, sWhereParams, null);
			Tech149Notification ri;
			while(c!=null && c.moveToNext()) {
				ri = new Tech149Notification(targetUserId, c);    		 
				
				ri.hardDelete(context, targetUserId);
				if(eventNotifType == Tech149Notification.TYPE_EVENT) {
					eventNIds.add(StatusBarNotification.getEventNotificationId(context, ri));
				}
				afc++;
			}
		}
		finally {
			if(c!=null)
				c.close();		
		}
		if(afc > 0) { 
			DebugLog.log(LogCategory.EXTDEBUG, TAG, "Hard deleted for itemId=" + primaryKey + " afc=" + afc);
			if(eventNotifType == Tech149Notification.TYPE_EVENT) {
				StatusBarNotification.cancelNotifications(context, targetUserId, "channelEvent", eventNIds);
			}
		}
	}


	/**
	 * Needs a cursor from the extended projection. A row is hidden when it is a cancelled
	 * exception instance (original id not -1 and ex_deleted set), when its event status is
	 * STATUS_CANCELED, or when its calendar is not notifying under the loaded settings.
	 */
	private static boolean isEventVisible(Cursor c,
			List<CalendarSetting> settings) {
		if(c == null)
			return false;		
		
		long cal_id = c.getLong(c.getColumnIndex("cal_id"));	
		long originalEvId = c.getLong(c.getColumnIndex("ex_original_id"));	
		boolean is_cancelled = (c.getInt(c.getColumnIndex("ex_deleted")) != 0);
		int status = c.getInt(c.getColumnIndex("event_status"));
		if(originalEvId!=-1 && is_cancelled) {
			return false;
		}
		if(status == CalendarContract.Events.STATUS_CANCELED) {
			return false;
		}
		if(!CalendarNotifications.isNotifying(settings, cal_id)) {
			return false;
		}
		return true;
	}

}
