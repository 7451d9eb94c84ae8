/*
 * Models one row of the calendars content provider and converts it between cursor rows, server
 * JSON, parcels, copies and ContentValues. Setters change a field only when the new value differs,
 * and then raise the base model's modified flag. The save paths (save, saveWithFlags, saveAndSync,
 * requestSync) use that flag with the dirty and dirty_1 columns to choose between insert, update
 * or doing nothing, and can queue a range update through CalUpdateService. A process-wide static
 * list caches the non-deleted calendars of one user, sorted by source and then name. It is loaded
 * on first use and reloaded after any save or markCalendarListDirty marks it dirty, and the static
 * lookups scan it under sCalendarListLock. The cache is not keyed by user: it is reloaded only
 * when null or dirty, so it keeps the rows of the userId passed at the last reload.
 */
package com.oblavia.android.apps.live.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.AndroidCalendarSync;
import com.oblavia.android.apps.live.integration.CalDavAccounts;
import com.oblavia.android.apps.live.integration.GoogleAccountSync;
import com.oblavia.android.apps.live.integration.MicrosoftAzureManager;
import com.oblavia.android.apps.live.provider.CalendarsContract;
import com.oblavia.android.apps.live.provider.EventsContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class is used to represent the calendars and their attributes
 * and to cache calendars for a user.
 */
public class Tech149Calendar extends Tech149BaseModel implements Parcelable
{
	// column constants
	public static final String[] sProjection =
			{ "_id", "user_id", "deleted", "update_timestamp",
					"source", "external_id", "original_id", "dirty", "dirty_1",
					"account_name", "account_type", "webcal_url",
					"cal_owner", "cal_name", "cal_content", "cal_access", "cal_visible", "cal_color", "cal_fg_color", "cal_icon_url", "cal_description",
					"cal_status", "cal_save_def", "local_flags" };

	/**
	 * Values stored in cal_content. Counting and save-default helpers compare against them, and
	 * CONTENT_UNKNOWN (0) is what a freshly constructed object carries until one is set.
	 */
	public static final int CONTENT_BIRTHDAY = 1;
	public static final int CONTENT_EVENT = 2;
	public static final int CONTENT_TODO = 3;

	/**
	 * Bit in local_flags. addLocalFlags ORs it in and hasLocalColorFlag tests it.
	 */
	public static final int LOCALFLAG_COLOR = 0x01;
	
	/**
	 * Access levels stored in cal_access. isWritable relies on their numeric order, treating
	 * anything below ACCESS_RW as read-only, so a new object's -1 counts as read-only.
	 */
	public static final int ACCESS_READ = 200;
	public static final int ACCESS_RW = 600;
	public static final int ACCESS_OWNER = 700;

	/**
	 * Strings compared against account_type by the isXxxAccount checks and getDefaultColor.
	 * isMicrosoftAccount and isTelekomAccount additionally require the 149_calendar source.
	 */
	public static final String TYPE_149 = "com.149tech";
	public static final String TYPE_FACEBOOK = "com.facebook";
	public static final String TYPE_GOOGLE = "com.google";
	public static final String TYPE_LOCAL = "LOCAL";
	public static final String TYPE_MICROSOFT = "com.microsoft";
	public static final String TYPE_OUTLOOK = "com.microsoft.outlook";
	public static final String TYPE_TELEKOM = "de.t-online";

	/**
	 * Scope bits for buildContentValues. Scope 0 writes every column through toContentValues. Any
	 * other value writes update_timestamp plus only the columns whose bits are set, so 3 writes
	 * external_id, dirty and dirty_1, and 16 writes cal_icon_url.
	 */
	private static final int CV_SCOPE_ALL = 0;
	public static final int CV_SCOPE_DIRTYFLAGS = 1;
	public static final int CV_SCOPE_EXTERNALID = 2;
	private static final int CV_SCOPE_IMAGEURL = 16;

	/**
	 * COLOR_DEFAULT (0) in cal_color or cal_fg_color means no color was chosen. getDisplayColor
	 * and getFgColor replace it with a per-account default or the theme default.
	 */
	public static final int COLOR_DEFAULT = 0;
	public static final int COLOR_149 = ThemeColors.PRIMARY_149;
	private static final int COLOR_149_HOLI = ThemeColors.HOLIDAY_149;
	public static final int COLOR_ANDROID = ThemeColors.ANDROID;
	public static final int COLOR_OUTLOOK = ThemeColors.OUTLOOK;
	public static final int COLOR_GOOGLE = ThemeColors.GOOGLE;
	public static final int COLOR_FACEBOOK = ThemeColors.FACEBOOK;
	public static final int COLOR_TELEKOM = ThemeColors.TELEKOM;
	public static final int COLOR_MICROSOFT = ThemeColors.MICROSOFT;

	/**
	 * One field per calendar column of sProjection. Strings may be null after construction from a
	 * cursor or JSON, but after a parcel round trip they come back as empty strings, because
	 * writeToParcel writes null as "".
	 */
	private String mSource = null;
	private String mExternalId = null;
	private String mOriginalId = null;
	private String mAccountName = null;
	private String mAccountType = null;
	private String mWebCalUrl = null;
	private String mCalOwner = null;
	private String mCalName = null;
	private int mCalContent;
	private int mCalAccess;
	private String mCalIconUrl = null;
	private String mCalDescription = null;
	private int mCalColor;
	private int mCalFgColor;
	private int mCalStatus;
	private boolean mCalVisible;
	private boolean mCalSaveDef;
	private int mCalLocalFlags;
	/**
	 * mDirty maps to the dirty column and mDirty_1 to dirty_1, changed through setDirty and
	 * setDirtyLevel. The save paths in this class write level 1 for a new row, 4 for a changed row
	 * and 16 from requestSync.
	 */
	private boolean mDirty;
	private int mDirty_1;

	private static final String TAG = "Tech149Calendar";
	/**
	 * SAVEMODE values are bits tested by saveWithFlags. SYNC queues a range update after saving,
	 * and NODIRT leaves the dirty columns of an existing row unchanged.
	 */
	private static final int CONTENT_UNKNOWN = 0;
	private static final int SAVEMODE_SYNC = 1;
	public static final int SAVEMODE_NOSYNC = 2;
	public static final int SAVEMODE_NODIRT = 4;

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
	 * a field on one side without the other shifts every later read.
	 */
	public static final Creator<Tech149Calendar> CREATOR = new Creator<Tech149Calendar>()
	{
		@Override
		public Tech149Calendar createFromParcel(Parcel in)
		{
			long userId = in.readLong();
			// The user id is read first because the constructor needs it. The modified flag is
			// restored near the end, so an unsaved change survives the parcel and a later save
			// still writes it.
			Tech149Calendar CalendarObj = new Tech149Calendar(userId);
			CalendarObj.setCacheId(in.readLong());
			CalendarObj.setDeleted((in.readInt() == 1) ? true : false);
			CalendarObj.setUpdateTimestamp(in.readLong());
			CalendarObj.mSource = in.readString();
			CalendarObj.mExternalId = in.readString();
			CalendarObj.mOriginalId = in.readString();
			CalendarObj.mAccountName = in.readString();
			CalendarObj.mAccountType = in.readString();
			CalendarObj.mWebCalUrl = in.readString();
			CalendarObj.mCalOwner = in.readString();
			CalendarObj.mCalName = in.readString();
			CalendarObj.mCalContent = in.readInt();
			CalendarObj.mCalAccess = in.readInt();
			CalendarObj.mCalColor = in.readInt();
			CalendarObj.mCalFgColor = in.readInt();
			CalendarObj.mCalIconUrl = in.readString();
			CalendarObj.mCalDescription = in.readString();
			CalendarObj.mCalStatus = in.readInt();
			CalendarObj.mCalVisible = (in.readInt() == 1);
			CalendarObj.mCalSaveDef = (in.readInt() == 1);
			CalendarObj.mCalLocalFlags = in.readInt();
			CalendarObj.setModified(in.readInt() == 1);
			CalendarObj.mDirty = (in.readInt() == 1);
			CalendarObj.mDirty_1 = in.readInt();
			return CalendarObj;
		}

		@Override
		public Tech149Calendar[] newArray(int size)
		{
			return new Tech149Calendar[size];
		}
	};
	
	// ----------------- constructors -----------------
	//region constructors

	public Tech149Calendar(Tech149Calendar other)
	{
		super();
		
		// Copies every field, including cache id and modified flag, so saving the copy targets the
		// same provider row as the original. The string fields share the same immutable instances.
		setUserId(other.getUserId());
		setCacheId(other.getCacheId());
		setDeleted(other.isDeleted());
		setUpdateTimestamp(other.getUpdateTimestamp());
		setModified(other.isModified());
		
		this.mSource = other.mSource;
		this.mExternalId = other.mExternalId;
		this.mOriginalId = other.mOriginalId;
		this.mAccountName = other.mAccountName;
		this.mAccountType = other.mAccountType;
		this.mWebCalUrl = other.mWebCalUrl;
		this.mCalOwner = other.mCalOwner;
		this.mCalName = other.mCalName;
		this.mCalContent = other.mCalContent;
		this.mCalAccess = other.mCalAccess;
		this.mCalVisible = other.mCalVisible;
		this.mCalColor = other.mCalColor;
		this.mCalFgColor = other.mCalFgColor;
		this.mCalIconUrl = other.mCalIconUrl;
		this.mCalDescription = other.mCalDescription;
		this.mCalStatus = other.mCalStatus;
		this.mCalSaveDef = other.mCalSaveDef;
		this.mCalLocalFlags = other.mCalLocalFlags;
		this.mDirty = other.mDirty;
		this.mDirty_1 = other.mDirty_1;
	}

	/**
	 * Builds an unsaved calendar with defaults: unknown content, access -1 (read-only to
	 * isWritable), visible, not save-default, no local flags and not dirty. The cache id comes
	 * from the base constructor; saveToProvider inserts while it is not positive.
	 */
	public Tech149Calendar(long userId)
	{
		super(userId);
		this.mCalContent = CONTENT_UNKNOWN;
		this.mCalAccess = -1;
		this.mCalColor = COLOR_DEFAULT;
		this.mCalFgColor = COLOR_DEFAULT;
		this.mCalStatus = 0;
		this.mCalVisible = true;
		this.mCalSaveDef = false;
		this.mCalLocalFlags = 0;
		this.mDirty = false;
		this.mDirty_1 = 0;
		mDirty = false;
	}

	/**
	 * The cursor must already be positioned on a row and contain every column read below, since
	 * each is looked up by name. The defaults set first are overwritten by the row, and the object
	 * starts unmodified because it matches what is stored.
	 */
	public Tech149Calendar(long userId, Cursor cursor)
	{
		super(userId);
		this.mCalContent = CONTENT_UNKNOWN;
		this.mCalAccess = -1;
		this.mCalColor = COLOR_DEFAULT;
		this.mCalFgColor = COLOR_DEFAULT;
		this.mCalStatus = 0;
		this.mCalVisible = true;
		this.mCalSaveDef = false;
		this.mCalLocalFlags = 0;
		this.mDirty = false;
		this.mDirty_1 = 0;

		int pos;

		setUserId(userId);
		pos = cursor.getColumnIndex("_id");
		setCacheId(cursor.getLong(pos));
		pos = cursor.getColumnIndex("deleted");
		// deleted is true only for exactly 1, whereas dirty further down is true for any non-zero
		// value.
		setDeleted(cursor.getInt(pos) == 1 ? true : false);
		pos = cursor.getColumnIndex("update_timestamp");
		setUpdateTimestamp(cursor.getLong(pos));

		// Cleared after the base setters so the freshly read row does not count as a pending
		// change.
		setModified(false);

		pos = cursor.getColumnIndex("source");
		mSource = cursor.getString(pos);
		pos = cursor.getColumnIndex("external_id");
		mExternalId = cursor.getString(pos);
		pos = cursor.getColumnIndex("original_id");
		mOriginalId = cursor.getString(pos);
		pos = cursor.getColumnIndex("account_name");
		mAccountName = cursor.getString(pos);
		pos = cursor.getColumnIndex("account_type");
		mAccountType = cursor.getString(pos);
		pos = cursor.getColumnIndex("webcal_url");
		mWebCalUrl = cursor.getString(pos);
		pos = cursor.getColumnIndex("cal_owner");
		mCalOwner = cursor.getString(pos);
		pos = cursor.getColumnIndex("cal_name");
		mCalName = cursor.getString(pos);
		pos = cursor.getColumnIndex("cal_content");
		mCalContent = cursor.getInt(pos);
		pos = cursor.getColumnIndex("cal_access");
		mCalAccess = cursor.getInt(pos);
		pos = cursor.getColumnIndex("cal_visible");
		mCalVisible = (cursor.getInt(pos) == 1);
		pos = cursor.getColumnIndex("cal_color");
		mCalColor = cursor.getInt(pos);
		pos = cursor.getColumnIndex("cal_fg_color");
		mCalFgColor = cursor.getInt(pos);
		pos = cursor.getColumnIndex("cal_icon_url");
		mCalIconUrl = cursor.getString(pos);
		pos = cursor.getColumnIndex("cal_description");
		mCalDescription = cursor.getString(pos);
		pos = cursor.getColumnIndex("cal_status");
		mCalStatus = cursor.getInt(pos);
		pos = cursor.getColumnIndex("cal_save_def");
		mCalSaveDef = (cursor.getInt(pos) == 1);
		pos = cursor.getColumnIndex("local_flags");
		mCalLocalFlags = cursor.getInt(pos);
		pos = cursor.getColumnIndex("dirty");
		mDirty = (cursor.getInt(pos) != 0);
		pos = cursor.getColumnIndex("dirty_1");
		mDirty_1 = cursor.getInt(pos);
	}

	/**
	 * Builds a calendar from server JSON, with source and external id passed in separately rather
	 * than read from the JSON. Local flags and dirty state are never taken from the JSON. The
	 * object starts unmodified, and the cache id is not set here.
	 */
	public Tech149Calendar(long userId, final String source, final String externalId, final JSONObject calJson)
	{
		super(userId);
		this.mCalContent = CONTENT_UNKNOWN;
		this.mCalAccess = -1;
		this.mCalColor = COLOR_DEFAULT;
		this.mCalFgColor = COLOR_DEFAULT;
		this.mCalStatus = 0;
		this.mCalVisible = true;
		this.mCalSaveDef = false;
		this.mCalLocalFlags = 0;
		this.mDirty = false;
		this.mDirty_1 = 0;

		long curTime = System.currentTimeMillis();

		setDeleted(false);
		setModified(false);

		// A JSON object without update_timestamp gets the construction time in milliseconds.
		setUpdateTimestamp(JsonUtils.getLong(calJson, "update_timestamp", curTime));
		this.mSource = source;
		this.mExternalId = externalId;
		this.mOriginalId = JsonUtils.getString(calJson, "original_id");
		this.mAccountName = JsonUtils.getString(calJson, "account_name");
		this.mAccountType = JsonUtils.getString(calJson, "account_type");
		this.mWebCalUrl = JsonUtils.getString(calJson, "webcal_url");
		this.mCalOwner = JsonUtils.getString(calJson, "cal_owner");
		this.mCalName = JsonUtils.getString(calJson, "cal_name");
		// A missing cal_content means an event calendar and a missing cal_access means owner
		// access, unlike the plain constructor's unknown content and -1 access. cal_visible
		// defaults to 1, so it is false only when explicitly another number.
		this.mCalContent = JsonUtils.getInt(calJson, "cal_content", CONTENT_EVENT);
		this.mCalAccess = JsonUtils.getInt(calJson, "cal_access", ACCESS_OWNER);
		this.mCalVisible = (JsonUtils.getInt(calJson, "cal_visible", 1) == 1);
		this.mCalColor = JsonUtils.getInt(calJson, "cal_color", COLOR_DEFAULT);
		this.mCalFgColor = JsonUtils.getInt(calJson, "cal_fg_color", COLOR_DEFAULT);
		this.mCalIconUrl = JsonUtils.getString(calJson, "cal_icon_url");
		this.mCalDescription = JsonUtils.getString(calJson, "cal_description");
		this.mCalStatus = JsonUtils.getInt(calJson, "cal_status", 0);
		this.mCalSaveDef = (JsonUtils.getInt(calJson, "cal_save_def", 0) == 1);
		this.mCalLocalFlags = 0;
		this.mDirty = false;
		this.mDirty_1 = 0;
	}
	//endregion

	// ----------------- protected methods -----------------
	//region protected methods

	@Override
	protected String getTableName()
	{
		// Table name and content URI this model reports to its base class.
		return "calendars";
	}

	@Override
	protected Uri getContentUri()
	{
		return CalendarsContract.defaultUri;
	}
	//endregion

	public static int countWritableCalendars(Context context, long userId, int content)
	{
		// Refreshes the cache if it is null or dirty before taking the lock; getCachedCalendars
		// takes the same lock itself. Counts calendars of the given content that pass isWritable,
		// and returns 0 for an empty cache.
		getCachedCalendars(context, userId);
		synchronized (sCalendarListLock)
		{
			if (sCalendarList == null || sCalendarList.isEmpty())
				return 0;
			int result = 0;
			for (Tech149Calendar calObj : sCalendarList)
			{
				if (calObj.getCalContent() != content)
					continue;
				if (!calObj.isWritable())
					continue;
				result++;
			}
			return result;
		}
	}

	/**
	 * Tries to leave exactly one save-default calendar for a content type. One pass counts
	 * calendars already flagged and remembers the last writable calendar of account type 149,
	 * local and Google. With one flagged nothing changes. With several, every flag is cleared and
	 * a new default is chosen. With none, a default is chosen directly, preferring 149 over local
	 * over Google. Example: two flagged calendars plus a writable 149 and a writable Google
	 * calendar end with only the 149 one flagged.
	 */
	public static void verifySaveDefCalendar(Context context, long userId, int content)
	{
		List<Tech149Calendar> calList;

		calList = getCachedCalendars(context, userId);
		if (calList == null || calList.isEmpty()) return;

		long prefCalId149 = -1;
		long prefCalIdLocal = -1;
		long prefCalIdGoog = -1;

		// afc counts flagged calendars before the writability check, so a flagged read-only
		// calendar still counts toward the total.
		int afc = 0;
		for (Tech149Calendar calObj : calList)
		{
			if (calObj.getCalContent() != content)
				continue;
			if (calObj.isCalSaveDef())
				afc++;
			if (!calObj.isWritable())
				continue;
			String accountType = calObj.getAccountType();
			if (Utility.stringEquals(accountType, Tech149Calendar.TYPE_149))
				prefCalId149 = calObj.getCacheId(); // keep the last calendar only
			else if (Utility.stringEquals(accountType, Tech149Calendar.TYPE_LOCAL))
				prefCalIdLocal = calObj.getCacheId(); // keep the last calendar only
			else if (Utility.stringEquals(accountType, Tech149Calendar.TYPE_GOOGLE))
				prefCalIdGoog = calObj.getCacheId(); // keep the last calendar only
		}

		// Exactly one flagged calendar is accepted even if it is not writable.
		if (afc == 1)
		{
			return;
		}
		else if (afc > 1)
		{
			// Each save here marks the cache dirty, but the loop keeps iterating calList, which is
			// the same list object the cache holds; it is refilled only by a later
			// getCachedCalendars call.
			for (Tech149Calendar calObj : calList)
			{
				if (calObj.getCalContent() != content)
					continue;
				if (!calObj.isCalSaveDef())
					continue;
				calObj.setCalSaveDef(false);
				calObj.save(context, userId);
				markCalendarListDirty();

				DebugLog.log(DebugLog.LogCategory.DATA, TAG, "Resetting calSaveDef for=" + calObj.getCalName());
			}
		}

		// When flags were cleared, findCachedCalendarById reloads the dirty cache, refilling
		// calList in place, so the calendar chosen here is a fresh object read from the provider.
		Tech149Calendar saveDefCal = null;

		//- prefer 149 type
		if (prefCalId149 != -1)
			saveDefCal = findCachedCalendarById(context, userId, prefCalId149);
		else if (prefCalIdLocal != -1)
			saveDefCal = findCachedCalendarById(context, userId, prefCalIdLocal);
		else if (prefCalIdGoog != -1)
			saveDefCal = findCachedCalendarById(context, userId, prefCalIdGoog);

		if (saveDefCal != null)
		{
			saveDefCal.setCalSaveDef(true);
			saveDefCal.save(context, userId);
			markCalendarListDirty();
			DebugLog.log(DebugLog.LogCategory.DATA, TAG, "verifySaveDefCalendar: saveDefCalName=" + saveDefCal.getCalName());
		}
		else
			DebugLog.log(DebugLog.LogCategory.DATA, TAG, "verifySaveDefCalendar: saveDefCal=null calContent=" + content);
	}
	
	public static void createSystemCalendars(Context context)
	{
		createSystemCalendar(context, "149_birthdays", CONTENT_BIRTHDAY);
		createSystemCalendar(context, "149_calendar", CONTENT_EVENT);
		createSystemCalendar(context, "149_todos", CONTENT_TODO);
	}
	
	/**
	 * A contacts calendar is recognized by the marker "#contacts@" anywhere in the owner string.
	 * Null or empty input gives false.
	 */
	public static boolean isContactsOwner(String ownerStr)
	{
		if (Utility.isEmpty(ownerStr))
			return false;
		return ownerStr.contains("#contacts@");
	}
	
	/**
	 * Does nothing without an active session or for a trial user. The new calendar is owned by the
	 * session email with owner access and the 149 color, named with the session's full name, and
	 * flagged save-default. verifySaveDefCalendar then resolves a clash if another calendar of the
	 * same content already had the flag.
	 */
	private static void createSystemCalendar(Context context, String sourceStr, int calContent)
	{
		Tech149Session session = Tech149Session.getActiveSession();
		if (session == null || Tech149Session.isTrialUser())
			return;
		long userId = session.getUserId();
		// findCalendarBySource does not filter deleted rows, so a deleted row with this source
		// also prevents creation.
		Tech149Calendar calObj = findCalendarBySource(context, userId, sourceStr);
		if (calObj != null)
			return;
		String userEmail = session.getUserEmail();
		String userLastName = session.getUserFullName();

		calObj = new Tech149Calendar(userId);
		calObj.setSource(sourceStr);
		calObj.setCalContent(calContent);
		calObj.setCalColor(COLOR_149);
		calObj.setCalVisible(true);
		calObj.setCalSaveDef(true);

		calObj.setAccountName(userEmail);
		calObj.setAccountType(TYPE_149);
		calObj.setCalName(userLastName);
		calObj.setCalOwner(userEmail);
		calObj.setCalAccess(ACCESS_OWNER);

		calObj.save(context, userId);
		verifySaveDefCalendar(context, userId, calContent);
	}

	/**
	 * True only when the account type is Google and the source is 149_todos; null input gives
	 * false.
	 */
	public static boolean isGoogleTodoCalendar(Tech149Calendar calObj)
	{
		if (calObj == null)
			return false;
		if (!TYPE_GOOGLE.equals(calObj.getAccountType()))
			return false;
		if (!"149_todos".equals(calObj.getSource()))
			return false;
		return true;
	}
	
	/**
	 * Used for updates of existing rows. A partial scope still always writes update_timestamp, so
	 * the row's timestamp advances even when only dirty flags or the external id change.
	 */
	private ContentValues buildContentValues(Context context, int scopeFlag)
	{
		if (scopeFlag == CV_SCOPE_ALL)
			return toContentValues(context);
		ContentValues cValues = new ContentValues();
		cValues.put("update_timestamp", getUpdateTimestamp());
		// Bits are tested independently, so combined scopes add their columns together.
		if ((scopeFlag & CV_SCOPE_EXTERNALID) == CV_SCOPE_EXTERNALID)
			Utility.putValueIfNotEmpty(cValues, "external_id", mExternalId);
		if ((scopeFlag & CV_SCOPE_DIRTYFLAGS) == CV_SCOPE_DIRTYFLAGS)
		{
			cValues.put("dirty", mDirty);
			cValues.put("dirty_1", mDirty_1);
		}
		if ((scopeFlag & CV_SCOPE_IMAGEURL) == CV_SCOPE_IMAGEURL)
			Utility.putValueIfNotEmpty(cValues, "cal_icon_url", mCalIconUrl);
		return cValues;
	}

	/**
	 * Collects the ids of events belonging to this calendar (same user, cal_id equal to this cache
	 * id, and this calendar's source), then passes them to the provider's eventsClean call in a
	 * single Bundle. A failing query is logged and leaves the list empty. With no ids no call is
	 * made.
	 */
	public void cleanEvents(Context context, long userId)
	{
		String[] procValues = new String[1];
		procValues[0] = "events. _id";
		String selection = "";
		String[] selArgs = new String[3];
		selection += "events. user_id" + "=? AND ";
		selArgs[0] = String.valueOf(userId);
		selection += "cal_id" + "=? AND ";
		selArgs[1] = String.valueOf(getCacheId());
		selection += "events. source" + "=? ";
		selArgs[2] = getSource();

		List<Long> eventIdList = new ArrayList<Long>();
		Uri uri = EventsContract.contentUri;
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try
		{
			cursor = resolver.query(uri, procValues, selection, selArgs, null);

			while (cursor.moveToNext())
			{
				int pos = cursor.getColumnIndex("_id");
				long eventId = cursor.getLong(pos);
				eventIdList.add(eventId);
			}
		}
		catch (Exception exc)
		{
			DebugLog.log(DebugLog.LogCategory.DATA, TAG, "cleanContent: " + "EXCEPTION: " + exc);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		// cvcnt doubles as the array length and as valCount in the bundle, so the receiving side
		// can size its work before reading the array.
		int cvcnt = eventIdList.size();
		if (cvcnt == 0)
			return;

		Bundle bundle = new Bundle();
		long[] cvarray = new long[cvcnt];
		for (int i = 0; i < cvcnt; i++)
		{
			cvarray[i] = eventIdList.get(i);
		}
		bundle.putInt("valCount", cvcnt);
		bundle.putLongArray("contentValues", cvarray);

		// notify only once all events have been processed:
		resolver.call(CalendarsContract.defaultUri, "eventsClean", "not used", bundle);
	}

	/**
	 * Same as getAccountNamesByType with no account-type filter.
	 */
	public static List<String> getAccountNames(Context context, long userId, String sourceStr)
	{
		return getAccountNamesByType(context, userId, sourceStr, null);
	}
	
	/**
	 * Returns the first row of the query as a calendar, or null when nothing matches. With several
	 * matches the winner follows orderBy or, when that is null, the provider's default order.
	 * Query exceptions propagate to the caller, but the cursor is closed either way.
	 */
	private static Tech149Calendar queryCalendar(Context context, long userId, Uri contentUri, String where, String[] selArgs, String orderBy)
	{
		Tech149Calendar calObj = null;
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(contentUri, sProjection, where, selArgs, orderBy);
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				calObj = new Tech149Calendar(userId, cursor);
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return calObj;
	}
	
	/**
	 * Returns the distinct, non-empty account names of cached calendars with this source, in cache
	 * order (source, then name). A null accountType accepts every type. The result is always a
	 * list, empty when nothing matches.
	 */
	public static List<String> getAccountNamesByType(Context context, long userId, String sourceStr, String accountType)
	{
		List<String> result = new ArrayList<String>();
		List<Tech149Calendar> calList = getCalendarsBySource(context, userId, sourceStr);
		if (calList == null || calList.isEmpty())
			return result;

		for (Tech149Calendar calObj : calList)
		{
			if (calObj == null)
				continue;
			if (accountType != null)
				if (!Utility.stringEquals(calObj.getAccountType(), accountType))
					continue;
			String accountName = calObj.getAccountName();
			if (!Utility.isEmpty(accountName) && !result.contains(accountName))
				result.add(accountName);
		}
		return result;
	}
	
	/**
	 * Invalid arguments throw here, unlike findCalendarById, which returns null. The lookup reads
	 * the provider directly, not the cache, and includes rows marked deleted.
	 */
	public static Tech149Calendar findCalendarByExternalId(Context context, long userId, String source, String externalId)
	{
		if (userId <= 0 || Utility.isEmpty(source) || Utility.isEmpty(externalId))
			throw new IllegalArgumentException("Invalid userId, source, or externalId provided.");

		String where = "user_id" + "=? AND " +
				"source" + "=? AND " +
				"external_id" + "=?";
		String[] selArgs =
				{ Long.valueOf(userId).toString(), source, externalId };
		return queryCalendar(context, userId, CalendarsContract.defaultUri, where, selArgs, null);
	}

	/**
	 * A non-positive user id or cache id returns null instead of throwing; the provider is queried
	 * directly, so deleted rows can be returned.
	 */
	public static Tech149Calendar findCalendarById(Context context, long userId, long cacheId)
	{
		if (userId <= 0 || cacheId <= 0)
			return null;
		String where = "";
		where += "_id" + "=? AND ";
		where += "user_id" + "=?";
		String[] selArgs =
				{ String.valueOf(cacheId),
						String.valueOf(userId) };

		return queryCalendar(context, userId, CalendarsContract.defaultUri, where, selArgs, null);
	}
	
	/**
	 * Maps external id to cache id for every non-deleted calendar of one source, read directly
	 * from the provider. Invalid arguments throw, and no rows gives an empty map.
	 */
	public static Map<String, Long> getExternalIdToIdMap(Context context, long userId, String source)
	{
		if (userId <= 0 || Utility.isEmpty(source))
			throw new IllegalArgumentException("Invalid userId or source provided.");

		Map<String, Long> calHash = new HashMap<String, Long>();

		String[] procValues =
				{ "_id", "external_id" };
		String where = "user_id" + "=? AND " +
				"source" + "=? AND " +
				"deleted" + "<>?";
		String[] selArgs =
				{ Long.valueOf(userId).toString(), source, "1" };

		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(CalendarsContract.defaultUri, procValues, where, selArgs, null);

			if (cursor.getCount() > 0)
			{
				while (cursor.moveToNext())
				{
					int pos = cursor.getColumnIndex("_id");
					long calId = cursor.getLong(pos);
					pos = cursor.getColumnIndex("external_id");
					String externalId = cursor.getString(pos);
					// If two rows share an external id, the later row in cursor order overwrites
					// the earlier one. A null external id becomes a null key, which HashMap
					// allows.
					calHash.put(externalId, Long.valueOf(calId));
				}
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return calHash;
	}

	/**
	 * Returns the first row with this source, deleted or not, straight from the provider rather
	 * than from the cache.
	 */
	public static Tech149Calendar findCalendarBySource(Context context, long userId, String source)
	{
		if (userId <= 0 || Utility.isEmpty(source))
			throw new IllegalArgumentException("Invalid userId or source provided.");

		String where = "user_id" + "=? AND " +
				"source" + "=? ";
		String[] selArgs =
				{ Long.valueOf(userId).toString(), source };

		return queryCalendar(context, userId, CalendarsContract.defaultUri, where, selArgs, null);
	}

	/**
	 * Process-wide cache state. sCalendarList holds one user's non-deleted calendars sorted by
	 * sOrderBy, and sCalendarListIsDirty makes the next getCachedCalendars reload it. The lookups
	 * below scan the list while holding sCalendarListLock.
	 */
	private static final String sOrderBy = "source ASC, cal_name ASC";
	private static List<Tech149Calendar> sCalendarList = null;
	private static boolean sCalendarListIsDirty = false;
	private static final Object sCalendarListLock = new Object();
	/**
	 * Runs with sCalendarListLock held, since getCachedCalendars is its only caller. A
	 * non-positive user id throws before the list is touched.
	 */
	private static void reloadCalendarList(Context context, long userId)
	{
		if (userId <= 0)
			throw new IllegalArgumentException("Invalid userId provided.");
		Uri uri = CalendarsContract.defaultUri;
		String selection = "user_id" + "=? AND " +
				"deleted" + "<>?";
		String[] selArgs =
				{ Long.valueOf(userId).toString(), "1" };
		// The list object is cleared and refilled in place rather than replaced, so references
		// handed out earlier see the new contents.
		if (sCalendarList == null)
			sCalendarList = new ArrayList<Tech149Calendar>();
		else
			sCalendarList.clear();
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(uri, sProjection, selection, selArgs, sOrderBy);

			while (cursor.moveToNext())
			{
				Tech149Calendar calObj = new Tech149Calendar(userId, cursor);
				sCalendarList.add(calObj);
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		// Reached only after a successful load. If the query throws, the list stays cleared and
		// still dirty, so the next access retries.
		sCalendarListIsDirty = false;
	}
	
	/**
	 * Renames cached calendars of one source whose name equals oldForNaturalLang.
	 * getCalendarsBySource returns the cached objects themselves, so the rename is visible in the
	 * cache right away. Empty source or new name does nothing.
	 */
	private static void renameCalendarsInSource(Context context, long userId, String oldForNaturalLang, String newName, String source)
	{
		if (Utility.isEmpty(source))
			return;
		if (Utility.isEmpty(newName))
			return;
		List<Tech149Calendar> sourceCalList = getCalendarsBySource(context, userId, source);
		if (sourceCalList == null || sourceCalList.isEmpty())
			return;
		for (Tech149Calendar calObj : sourceCalList)
		{
			if (calObj == null)
				continue;
			if (!Utility.stringEquals(calObj.getCalName(), oldForNaturalLang))
				continue;
			calObj.setCalName(newName);
			
			// A calendar with an external id is saved with SAVEMODE_SYNC, so it is marked dirty
			// and queued for a range update. One without an external id is saved with
			// NOSYNC|NODIRT, so the row is updated locally and left clean.
			int flags = !Utility.isEmpty(calObj.getExternalId()) ? SAVEMODE_SYNC : (SAVEMODE_NOSYNC | SAVEMODE_NODIRT);
			calObj.saveWithFlags(context, userId, flags);
		}
	}

	/**
	 * Each save marks the cache dirty, so the lookup for the next source reloads it from the
	 * provider.
	 */
	public static void renameSystemCalendars(Context context, long userId, String oldForNaturalLang, String newLname)
	{
		renameCalendarsInSource(context, userId, oldForNaturalLang, newLname, "149_birthdays");
		renameCalendarsInSource(context, userId, oldForNaturalLang, newLname, "149_calendar");
		renameCalendarsInSource(context, userId, oldForNaturalLang, newLname, "149_todos");
	}

	/**
	 * Returns the cached object itself, not a copy, so changes made to it are seen by every cache
	 * reader until the next reload.
	 */
	public static Tech149Calendar findCachedCalendarById(Context context, long userId, long cacheId)
	{
		getCachedCalendars(context, userId);
		synchronized (sCalendarListLock)
		{
			if (sCalendarList == null || sCalendarList.isEmpty())
				return null;
			for (Tech149Calendar calObj : sCalendarList)
			{
				if (calObj.getCacheId() != cacheId) continue;
				return calObj;
			}
			return null;
		}
	}
	
	/**
	 * Matches on content and on the calendar's name being equal to the string passed as source.
	 * The first hit in source-then-name order wins, or null when none match.
	 */
	public static Tech149Calendar findCachedCalendar(Context context, long userId, String source, int content)
	{
		getCachedCalendars(context, userId);
		synchronized (sCalendarListLock)
		{
			if (sCalendarList == null || sCalendarList.isEmpty())
				return null;
			for (Tech149Calendar calObj : sCalendarList)
			{
				if (calObj.getCalContent() != content)
					continue;
				if (!Utility.stringEquals(calObj.getCalName(), source))
					continue;
				return calObj;
			}
			return null;
		}
	}
	
	/**
	 * Counts calendars of a source that meet a minimum access level. Owner access always counts,
	 * an exact match counts, and read-write counts when only read is required. Example: minAccess
	 * ACCESS_RW counts owner and read-write calendars, ACCESS_OWNER counts only owner calendars,
	 * and ACCESS_READ counts all three levels.
	 */
	public static int countAccessibleCalendars(Context context, long userId, String source, int minAccess)
	{
		getCachedCalendars(context, userId);
		synchronized (sCalendarListLock)
		{
			if (sCalendarList == null || sCalendarList.isEmpty())
				return 0;
			int result = 0;
			for (Tech149Calendar calObj : sCalendarList)
			{
				if (!Utility.stringEquals(calObj.getSource(), source))
					continue;
				int access = calObj.getCalAccess();
				// A calendar failing isWritable, for example one with a remote webcal URL, is
				// counted as read-only even if its stored access is owner.
				if (!calObj.isWritable()) // treat non-writable calendars as read-only
					access = ACCESS_READ;
				if (access == ACCESS_OWNER ||
						access == minAccess ||
						(access == ACCESS_RW && minAccess == ACCESS_READ))
					result++;
			}
			return result;
		}
	}
	
	/**
	 * Loads the list on first use or when dirty, then returns the shared list itself rather than a
	 * copy. The userId matters only when a reload happens.
	 */
	public static List<Tech149Calendar> getCachedCalendars(Context context, long userId)
	{
		synchronized (sCalendarListLock)
		{
			if (sCalendarList == null || sCalendarListIsDirty)
				reloadCalendarList(context, userId);
			return sCalendarList;
		}
	}

	/**
	 * Returns null, not an empty list, for an empty source, an empty cache or no match, so callers
	 * must test for null. Otherwise it returns a new list that holds the cached objects
	 * themselves.
	 */
	public static List<Tech149Calendar> getCalendarsBySource(Context context, long userId, String source)
	{
		if (Utility.isEmpty(source))
			return null;
		getCachedCalendars(context, userId);
		synchronized (sCalendarListLock)
		{
			if (sCalendarList == null || sCalendarList.isEmpty())
				return null;
			List<Tech149Calendar> result = null;
			for (Tech149Calendar calObj : sCalendarList)
			{
				if (!Utility.stringEquals(calObj.getSource(), source))
					continue;
				if (result == null) result = new ArrayList<Tech149Calendar>();
				result.add(calObj);
			}
			return result;
		}
	}

	/**
	 * Chooses a color by checking the holiday source first, then the 149, Google, Facebook,
	 * Outlook and local account types. Any other type, including Microsoft and Telekom, falls back
	 * to the 149 color.
	 */
	private int getDefaultColor()
	{
		if (Utility.stringEquals(mSource, "149_holiday_calendar"))
			return COLOR_149_HOLI;
		else if (Utility.stringEquals(mAccountType, TYPE_149))
			return COLOR_149;
		else if (Utility.stringEquals(mAccountType, TYPE_GOOGLE))
			return COLOR_GOOGLE;
		else if (Utility.stringEquals(mAccountType, TYPE_FACEBOOK))
			return COLOR_FACEBOOK;
		else if (Utility.stringEquals(mAccountType, TYPE_OUTLOOK))
			return COLOR_OUTLOOK;
		else if (Utility.stringEquals(mAccountType, TYPE_LOCAL))
			return COLOR_ANDROID;
		else
			return COLOR_149;
	}

	/**
	 * Reads the ids of rows with dirty equal to 1 straight from the provider. Deleted rows are
	 * included, such as those marked by requestSync.
	 */
	public static List<Long> getDirtyCalendarIds(Context context, long userId)
	{
		String[] procValues =
				{ "_id" };
		String selection = "" +
				"user_id" + "=? AND " +
				"dirty" + "=?";
		String[] selArgs =
				{ String.valueOf(userId), "1" };

		List<Long> contentIdList = null;

		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(CalendarsContract.defaultUri, procValues, selection, selArgs, null);

			// The list is created only when the cursor has rows, so the method returns null rather
			// than an empty list when nothing is dirty.
			if (cursor.getCount() > 0)
				contentIdList = new ArrayList<Long>();

			while (cursor.moveToNext())
			{
				int pos = cursor.getColumnIndex("_id");
				long contentId = cursor.getLong(pos);
				contentIdList.add(contentId);
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return contentIdList;
	}
	
	/**
	 * Moves the save-default flag to calId within its content type. Returns false when calId is
	 * not in the cache, and true when it already held the flag or after the move.
	 */
	public static boolean setSaveDefCalendar(Context context, long userId, long calId)
	{
		Tech149Calendar calObj;

		calObj = findCachedCalendarById(context, userId, calId);
		if (calObj == null) return false;

		Tech149Calendar olddef;
		olddef = findSaveDefCalendar(context, userId, calObj.getCalContent());
		if (olddef != null)
		{
			// Saving the old default marks the cache dirty, but calObj was fetched before that
			// save. It keeps its cache id, so its own save still updates the right row.
			if (olddef.getCacheId() == calObj.getCacheId()) return true;
			olddef.setCalSaveDef(false);
			olddef.save(context, userId);
		}

		calObj.setCalSaveDef(true);
		calObj.save(context, userId);
		return true;
	}

	/**
	 * Makes the next cache access reload from the provider.
	 */
	public static void markCalendarListDirty()
	{
		synchronized (sCalendarListLock)
		{
			sCalendarListIsDirty = true;
		}
	}

	/**
	 * Returns the first cached calendar of this content carrying the save-default flag, or null
	 * when none does.
	 */
	public static Tech149Calendar findSaveDefCalendar(Context context, long userId, int content)
	{
		getCachedCalendars(context, userId);
		synchronized (sCalendarListLock)
		{
			if (sCalendarList == null || sCalendarList.isEmpty())
				return null;

			for (Tech149Calendar calObj : sCalendarList)
			{
				if (!calObj.isCalSaveDef()) continue;
				if (calObj.getCalContent() != content) continue;
				return calObj;
			}

			return null;
		}
	}
	
	/**
	 * Builds an unsaved calendar owned by the session user, returning null without a session.
	 * CONTENT_TODO gets source 149_todos; any other value becomes an event calendar in
	 * 149_calendar. It has no name and is not save-default, and the caller must save it.
	 */
	public static Tech149Calendar createNewCalendar(int content)
	{
		Tech149Session session = Tech149Session.getActiveSession();
		if (session == null)
			return null;
		Tech149Calendar calObj = new Tech149Calendar(session.getUserId());
		if (content == Tech149Calendar.CONTENT_TODO)
		{
			calObj.setSource("149_todos");
			calObj.setCalContent(Tech149Calendar.CONTENT_TODO);
		}
		else
		{
			calObj.setSource("149_calendar");
			calObj.setCalContent(Tech149Calendar.CONTENT_EVENT);
		}
		calObj.setCalColor(Tech149Calendar.COLOR_149);
		calObj.setCalVisible(true);
		calObj.setCalSaveDef(false);
		String userEmail = session.getUserEmail();
		calObj.setAccountName(userEmail);
		calObj.setAccountType(TYPE_149);
		calObj.setCalOwner(userEmail);
		calObj.setCalAccess(Tech149Calendar.ACCESS_OWNER);
		return calObj;
	}	
	
	/**
	 * Sets owner and account name to ownerNew on every cached calendar of a source and saves each
	 * without sync or dirtying. Empty arguments or no calendars return 0. The returned count
	 * includes calendars whose values were already equal.
	 */
	private static int setOwnerAndAccountForSource(Context context, long userId, String ownerNew, String sourceStr)
	{
		if (Utility.isEmpty(sourceStr))
			return 0;
		if (Utility.isEmpty(ownerNew))
			return 0;
		List<Tech149Calendar> sourceCalList = getCalendarsBySource(context, userId, sourceStr);
		if (sourceCalList == null || sourceCalList.isEmpty())
			return 0;
		int afc = 0;
		for (Tech149Calendar calObj : sourceCalList)
		{
			if (calObj == null)
				continue;
			calObj.setCalOwner(ownerNew);
			calObj.setAccountName(ownerNew);
			calObj.saveWithFlags(context, userId, SAVEMODE_NOSYNC | SAVEMODE_NODIRT);
			afc++;
		}
		return afc;
	}
	
	/**
	 * Applies the new owner to the three built-in sources and logs the total count processed.
	 */
	public static void updateOwnerAndAccount(Context context, long userId, String ownerNew)
	{
		int afc = 0;
		afc += setOwnerAndAccountForSource(context, userId, ownerNew, "149_birthdays");
		afc += setOwnerAndAccountForSource(context, userId, ownerNew, "149_calendar");
		afc += setOwnerAndAccountForSource(context, userId, ownerNew, "149_todos");
		DebugLog.log(DebugLog.LogCategory.DATA, TAG, "setTech149CalendarOwnerAndAccount: afc=" + afc);
	}

	/**
	 * Like every setter here, assigning an equal value (by stringEquals or ==) leaves the modified
	 * flag alone, so saving an unchanged object writes nothing.
	 */
	public void setWebCalUrl(String webCalUrl)
	{
		if (Utility.stringEquals(mWebCalUrl, webCalUrl)) return;
		mWebCalUrl = webCalUrl;
		setModified(true);
	}

	/**
	 * Sync is on for 149, Google, Facebook, Outlook and Microsoft calendars, unless the owner
	 * string marks a week-number, day-number or weather calendar.
	 */
	public boolean isSyncEnabled(Context context)
	{
		boolean syncEnabled = isTech149Account() || isGoogleAccount() || isFacebookAccount() || isOutlookAccount() || isMicrosoftAccount();

		if (syncEnabled && !Utility.isEmpty(mCalOwner))
		{
			// Any one of these markers anywhere in the owner disables sync even for a supported
			// account type.
			if (mCalOwner.contains("#weeknum") ||
      			mCalOwner.contains("#daynum") ||
      			mCalOwner.contains("#weather"))
				return false;
		}
		
		// Other account types sync only when the source is android_calendar and
		// AndroidCalendarSync allows editing attendees for this external id.
		if (!syncEnabled)
			if (Utility.stringEquals(mSource, "android_calendar"))
				return AndroidCalendarSync.canEditAttendees(context, mExternalId);
		return syncEnabled;
	}

	public boolean isNotFacebookCalendar()
	{
		return !isFacebookAccount();
	}

	public boolean hasLocalColorFlag()
	{
		return Utility.hasFlag(mCalLocalFlags, LOCALFLAG_COLOR);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Stamps the current time first, then writes. An existing row (positive cache id) is updated
	 * only if modified, using the given scope. Any other cache id inserts every column plus
	 * user_id, ignoring the scope. Either write clears the modified flag and marks the static
	 * cache dirty.
	 */
	public void saveToProvider(Context context, long userId, int scopeFlag)
	{
		ContentValues cValues;
		Calendar theBigBang = Calendar.getInstance();
		long now = theBigBang.getTimeInMillis();
		setUpdateTimestamp(now);
		// An unmodified existing row is not written at all, even though its timestamp was just
		// changed in memory.
		if (getCacheId() > 0)
		{
			if (isModified())
			{
				cValues = buildContentValues(context, scopeFlag);
				update2(context, cValues);
				setModified(false);
				sCalendarListIsDirty = true;
			}
		}
		else
		{
			cValues = toContentValues(context);
			// user_id is written only on insert; updates leave the stored owner of the row
			// unchanged.
			cValues.put("user_id", getUserId());
			insert2(context, cValues);
			setModified(false);
			sCalendarListIsDirty = true;
		}
	}

	/**
	 * Google calendars count as connected when the account status is 1, or -1, which is logged as
	 * unknown. Microsoft and Telekom calendars ask their account managers. Every other calendar is
	 * reported as connected.
	 */
	public boolean isAccountConnected(Context context)
	{
		boolean result = true;
		if (Utility.stringEquals(mSource, "google_calendar"))
		{
			int googleStatus = GoogleAccountSync.getAccountStatus(context, mAccountName);
			if (googleStatus == -1)
				DebugLog.log(DebugLog.LogCategory.DATA, TAG, "isAccountConnected: googleStatus=Unknwon accName" + mAccountName);
			result = (googleStatus == 1 || googleStatus == -1);
		}
		else if (isMicrosoftAccount())
			result = MicrosoftAzureManager.isAccountConnected(context, mAccountName);
		else if (isTelekomAccount())
			result = CalDavAccounts.isAccountConnected(context, TYPE_TELEKOM, mAccountName);
		return result;
	}

	/**
	 * Only the built-in sources can belong to another user. Microsoft and Telekom calendars, and
	 * the case with no session, return false. Otherwise the result is true when the owner differs
	 * from the session user's email.
	 */
	public boolean isOwnedByOtherUser()
	{
		if (!Utility.stringEquals(mSource, "149_calendar") &&
				!Utility.stringEquals(mSource, "149_birthdays") &&
				!Utility.stringEquals(mSource, "149_todos"))
			return false;
		if (isMicrosoftAccount()) return false;
		if (isTelekomAccount()) return false;
		Tech149Session session = Tech149Session.getActiveSession();
		if (session == null) return false;
		return !Utility.stringEquals(session.getUserEmail(), getCalOwner());
	}

	public boolean isCalSaveDef()
	{
		return mCalSaveDef;
	}

	public boolean isCalVisible()
	{
		return mCalVisible;
	}

	public boolean isDirty()
	{
		return mDirty;
	}

	public boolean isFacebookAccount()
	{
		return Utility.stringEquals(mAccountType, TYPE_FACEBOOK);
	}

	public boolean isGoogleAccount()
	{
		return Utility.stringEquals(mAccountType, TYPE_GOOGLE);
	}
	/**
	 * The contacts marker is read from original_id for google_calendar and from cal_owner for
	 * android_calendar. Any other source passes a null owner and so yields false.
	 */
	public boolean isGoogleContactsCalendar()
	{
		if (!isGoogleAccount()) return false;
		String ownerStr = null;
		if (Utility.stringEquals(mSource, "google_calendar"))
			ownerStr = mOriginalId;
		else if (Utility.stringEquals(mSource, "android_calendar"))
			ownerStr = mCalOwner;
		return isContactsOwner(ownerStr);
	}
	
	/**
	 * ORs the given bits into local_flags and marks the object modified, unless hasFlag already
	 * reports the flag set.
	 */
	public void addLocalFlags(int flag)
	{
		if (Utility.hasFlag(mCalLocalFlags, flag))
			return;
		mCalLocalFlags |= flag;
		setModified(true);
	}

	public boolean isLocalFileCalendar()
	{
		if (!Utility.stringEquals(mSource, "149_calendar"))
			return false;
		return (!Utility.isEmpty(mWebCalUrl) && mWebCalUrl.startsWith("file://"));
	}

	/**
	 * Requires at least read-write access, and a local-account birthday calendar is never
	 * writable. Beyond that, a webcal URL makes the calendar read-only unless it is a Telekom or
	 * local-file calendar. Example: access 600 with an https webcal URL on a 149 account gives
	 * false.
	 */
	public boolean isWritable()
	{
		if (getCalAccess() < ACCESS_RW)
			return false;
		if (mCalContent == CONTENT_BIRTHDAY && Utility.stringEquals(mAccountType, TYPE_LOCAL))
			return false;
		return (Utility.isEmpty(mWebCalUrl) || isTelekomAccount() || isLocalFileCalendar());
	}
	
	private boolean isOutlookAccount()
	{
		return Utility.stringEquals(mAccountType, TYPE_OUTLOOK);
	}

	/**
	 * Requires the 149_calendar source as well as the Microsoft account type, so an
	 * android_calendar with that type is not counted.
	 */
	public boolean isMicrosoftAccount()
	{
		return Utility.stringEquals(mSource, "149_calendar") &&
				Utility.stringEquals(mAccountType, TYPE_MICROSOFT);
	}

	/**
	 * True only for a 149_calendar owned by the session user, neither Telekom nor Microsoft, and
	 * without a webcal URL.
	 */
	public boolean isPendingWebCal()
	{
		if (!Utility.stringEquals(mSource, "149_calendar")) return false;
		if (isOwnedByOtherUser()) return false;
		if (Utility.stringEquals(mAccountType, TYPE_TELEKOM)) return false;
		if (Utility.stringEquals(mAccountType, TYPE_MICROSOFT)) return false;
		if (!Utility.isEmpty(mWebCalUrl)) return false;
		// Trial users skip the external id requirement, so a local-only calendar counts as pending
		// for them; other users need an external id.
		if (!Tech149Session.isTrialUser())
			if (Utility.isEmpty(mExternalId)) return false;
		return true;
	}

	public boolean isTech149Account()
	{
		return Utility.stringEquals(mAccountType, TYPE_149);
	}

	public boolean isSharedCalendar()
	{
		return Utility.stringEquals(mSource, "149_shared_calendar");
	}

	/**
	 * True for a built-in source with owner access that is neither Microsoft nor Telekom and has
	 * no webcal URL, or only a local file one.
	 */
	public boolean isOwnedWebCal()
	{
		if (getCalAccess() != ACCESS_OWNER)
			return false;
		if (isMicrosoftAccount() || isTelekomAccount())
			return false;
		if (!Utility.isEmpty(mWebCalUrl) && !isLocalFileCalendar())
			return false;
		return (Utility.stringEquals(mSource, "149_calendar") || Utility.stringEquals(mSource, "149_birthdays") || Utility.stringEquals(mSource, "149_todos"));
	}

	/**
	 * Like isMicrosoftAccount, this requires the 149_calendar source in addition to the account
	 * type.
	 */
	public boolean isTelekomAccount()
	{
		return Utility.stringEquals(mSource, "149_calendar") && Utility.stringEquals(mAccountType, TYPE_TELEKOM);
	}

	public String getAccountName()
	{
		return mAccountName;
	}

	/**
	 * Recognized by a fixed facebook.com path inside the webcal URL of a 149_calendar.
	 */
	public boolean isFacebookWebCal()
	{
		if (!Utility.stringEquals(mSource, "149_calendar"))
			return false;
		return (!Utility.isEmpty(mWebCalUrl) && mWebCalUrl.contains("facebook.com/ical/b.php"));
	}
	
	public String getAccountType()
	{
		return mAccountType;
	}

	public int getCalAccess()
	{
		return mCalAccess;
	}
	public int getCalContent()
	{
		return mCalContent;
	}

	/**
	 * Marks the calendar deleted, hidden and dirty at level 16, then saves it.
	 * verifySaveDefCalendar runs afterwards and reloads the cache, which skips deleted rows, so
	 * this calendar is no longer a save-default candidate and another one can take the flag.
	 * Finally a range update is queued for this cache id.
	 */
	public void requestSync(Context context, long userId)
	{
		setDirty(true);
		setDirtyLevel(16);
		setCalVisible(false);
		setDeleted(true);
		save(context, userId);
		// Makes the next lookup reload even when save found nothing modified to write.
		sCalendarListIsDirty = true;

		verifySaveDefCalendar(context, userId, mCalContent);
		CalUpdateService.startRangeUpdate(context, userId, getCacheId(), 1);
	}

	/**
	 * Starts from the base model's values and adds every calendar column. user_id is added
	 * separately by saveToProvider on insert.
	 */
	@Override
	public ContentValues toContentValues(Context context)
	{
		ContentValues cValues = super.toContentValues(context);
		// The string identity columns go through putValueIfNotEmpty. Content, access, visibility,
		// colors, icon URL, description, status, save-default, local flags and dirty state are
		// always put, even when null.
		Utility.putValueIfNotEmpty(cValues, "source", mSource);
		Utility.putValueIfNotEmpty(cValues, "external_id", mExternalId);
		Utility.putValueIfNotEmpty(cValues, "original_id", mOriginalId);
		Utility.putValueIfNotEmpty(cValues, "account_name", mAccountName);
		Utility.putValueIfNotEmpty(cValues, "account_type", mAccountType);
		Utility.putValueIfNotEmpty(cValues, "webcal_url", mWebCalUrl);
		Utility.putValueIfNotEmpty(cValues, "cal_owner", mCalOwner);
		Utility.putValueIfNotEmpty(cValues, "cal_name", mCalName);
		cValues.put("cal_content", mCalContent);
		cValues.put("cal_access", mCalAccess);
		cValues.put("cal_visible", mCalVisible);
		cValues.put("cal_color", mCalColor);
		cValues.put("cal_fg_color", mCalFgColor);
		cValues.put("cal_icon_url", mCalIconUrl);
		cValues.put("cal_description", mCalDescription);
		cValues.put("cal_status", mCalStatus);
		cValues.put("cal_save_def", mCalSaveDef);
		cValues.put("local_flags", mCalLocalFlags);
		cValues.put("dirty", mDirty);
		cValues.put("dirty_1", mDirty_1);
		return cValues;
	}

	public String getCalDescription()
	{
		return mCalDescription;
	}

	/**
	 * Shared calendars show a fixed localized label instead of their stored name. A null name
	 * becomes an empty string.
	 */
	public String getDisplayName(Context context)
	{
		if (Utility.stringEquals(mSource, "149_shared_calendar"))
			return context.getString(R.string.calendars_listLabelSharedCalendar);
		else
			return (mCalName == null) ? "" : mCalName;
	}

	public String getCalIconUrl()
	{
		return mCalIconUrl;
	}

	public void saveAndSync(Context context, long userId)
	{
		saveWithFlags(context, userId, SAVEMODE_SYNC);
	}

	public String getCalName()
	{
		return mCalName;
	}

	/**
	 * An existing row (cache id other than -1) is skipped when unmodified and it has an external
	 * id. Otherwise it is marked dirty at level 4, unless SAVEMODE_NODIRT is set. A new row is
	 * always marked dirty at level 1, whatever the flags. Example: an unmodified row without
	 * external id, saved with SYNC, still becomes dirty level 4, gets written and is queued.
	 */
	public void saveWithFlags(Context context, long userId, int flags)
	{
		if (getCacheId() != -1)
		{
			if (!isModified() && !Utility.isEmpty(mExternalId))
				return;
			if (!Utility.hasFlag(flags, SAVEMODE_NODIRT))
			{
				setDirty(true);
				setDirtyLevel(4);
			}
		}
		else
		{
			setDirty(true);
			setDirtyLevel(1);
		}

		// save rewrites every column, and the dirty setters above set the modified flag, so the
		// update is not skipped.
		save(context, userId);
		if (Utility.hasFlag(flags, SAVEMODE_SYNC))
		{
			int rangeev = 1;
			CalUpdateService.startRangeUpdate(context, userId, getCacheId(), rangeev);
		}
	}

	public String getCalOwner()
	{
		return mCalOwner;
	}

	public void setAccountName(String accountName)
	{
		if (Utility.stringEquals(mAccountName, accountName)) return;
		mAccountName = accountName;
		setModified(true);
	}
	
	public int getCalStatus()
	{
		return mCalStatus;
	}

	public void setAccountType(String accountType)
	{
		if (Utility.stringEquals(mAccountType, accountType)) return;
		mAccountType = accountType;
		setModified(true);
	}
	
	/**
	 * Status 20 shows the in-progress text and 200 the success text. Any other value, including 0,
	 * shows the error text with the number formatted into it.
	 */
	public String getWebCalStatusText(Context context)
	{
		String result = "";
		if (mCalStatus == 20)
			result = context.getString(R.string.calendar_editWebCalStatusInProgress);
		else if (mCalStatus == 200)
			result = context.getString(R.string.calendar_editWebCalStatusSuccess);
		else
			result = context.getString(R.string.calendar_editWebCalStatusError, mCalStatus);
		return result;
	}

	public void setCalAccess(int calAccess)
	{
		if (mCalAccess == calAccess) return;
		mCalAccess = calAccess;
		setModified(true);
	}

	public void setCalColor(int calColor)
	{
		if (mCalColor == calColor) return;
		mCalColor = calColor;
		setModified(true);
	}

	public void setCalContent(int calContent)
	{
		if (mCalContent == calContent) return;
		mCalContent = calContent;
		setModified(true);
	}

	public void setCalDescription(String calDescription)
	{
		if (Utility.stringEquals(mCalDescription, calDescription)) return;
		mCalDescription = calDescription;
		setModified(true);
	}

	public void setCalFgColor(int calFgColor)
	{
		if (mCalFgColor == calFgColor) return;
		mCalFgColor = calFgColor;
		setModified(true);
	}

	public void setCalIconUrl(String calIconUrl)
	{
		if (Utility.stringEquals(mCalIconUrl, calIconUrl)) return;
		mCalIconUrl = calIconUrl;
		setModified(true);
	}

	public int getCalColor()
	{
		return mCalColor;
	}

	public void setCalName(String calName)
	{
		if (Utility.stringEquals(mCalName, calName)) return;
		mCalName = calName;
		setModified(true);
	}

	public void setCalOwner(String calOwner)
	{
		if (Utility.stringEquals(mCalOwner, calOwner)) return;
		mCalOwner = calOwner;
		setModified(true);
	}

	public void setCalSaveDef(boolean calSaveDef)
	{
		if (mCalSaveDef == calSaveDef) return;
		mCalSaveDef = calSaveDef;
		setModified(true);
	}
	
	public int getDirtyLevel()
	{
		return mDirty_1;
	}

	/**
	 * A default color resolves through getDefaultColor. Holiday calendars and the theme's special
	 * color are returned as stored. Any other color is rebuilt with alpha 0xff, so it is always
	 * fully opaque: 0x40FF0000 becomes 0xFFFF0000.
	 */
	public int getDisplayColor()
	{
		if (mCalColor == COLOR_DEFAULT)
			return getDefaultColor();
		if (Utility.stringEquals(mSource, "149_holiday_calendar"))
			return mCalColor;
		if (mCalColor == ThemeColors.SPECIAL_COLOR)
			return mCalColor;
		return Color.argb(0xff, Color.red(mCalColor), Color.green(mCalColor), Color.blue(mCalColor));
	}

	public void setCalStatus(int calStatus)
	{
		if (mCalStatus == calStatus) return;
		mCalStatus = calStatus;
		setModified(true);
	}

	/**
	 * A zero foreground color means the theme's default foreground color.
	 */
	public int getFgColor()
	{
		if (mCalFgColor == COLOR_DEFAULT)
			return ThemeColors.DEFAULT_FG_COLOR;
		return mCalFgColor;
	}

	/**
	 * Full save with scope 0, so updates write every column through toContentValues.
	 */
	@Override
	public void save(Context context, long userId)
	{
		saveToProvider(context, userId, 0);
	}

	public void setCalVisible(boolean calVisible)
	{
		if (mCalVisible == calVisible) return;
		mCalVisible = calVisible;
		setModified(true);
	}

	public String getWebCalPath()
	{
		if (mWebCalUrl == null)
			return "";
		if (mWebCalUrl.startsWith("file://"))
			return mWebCalUrl.substring(7);
		else
			return mWebCalUrl;
	}

	public String getExternalId()
	{
		return mExternalId;
	}

	public void setDirty(boolean dirty)
	{
		if (mDirty == dirty) return;
		mDirty = dirty;
		setModified(true);
	}

	public int getCalFgColor()
	{
		return mCalFgColor;
	}

	public void setDirtyLevel(int dirtyLevel)
	{
		if (mDirty_1 == dirtyLevel) return;
		mDirty_1 = dirtyLevel;
		setModified(true);
	}

	public String getOriginalId()
	{
		return mOriginalId;
	}
	
	public void setExternalId(String externalId)
	{
		if (Utility.stringEquals(mExternalId, externalId)) return;
		mExternalId = externalId;
		setModified(true);
	}

	public void setOriginalId(String originalId)
	{
		if (Utility.stringEquals(mOriginalId, originalId)) return;
		mOriginalId = originalId;
		setModified(true);
	}

	/**
	 * Write order must match createFromParcel field by field. Null strings are written as empty
	 * strings, so the receiving object holds "" where this one held null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(getUserId());
		dest.writeLong(getCacheId());
		dest.writeInt(isDeleted() ? 1 : 0);
		dest.writeLong(getUpdateTimestamp());
		dest.writeString((mSource == null) ? "" : mSource);
		dest.writeString((mExternalId == null) ? "" : mExternalId);
		dest.writeString((mOriginalId == null) ? "" : mOriginalId);
		dest.writeString((mAccountName == null) ? "" : mAccountName);
		dest.writeString((mAccountType == null) ? "" : mAccountType);
		dest.writeString((mWebCalUrl == null) ? "" : mWebCalUrl);
		dest.writeString((mCalOwner == null) ? "" : mCalOwner);
		dest.writeString((mCalName == null) ? "" : mCalName);
		dest.writeInt(mCalContent);
		dest.writeInt(mCalAccess);
		dest.writeInt(mCalColor);
		dest.writeInt(mCalFgColor);
		dest.writeString((mCalIconUrl == null) ? "" : mCalIconUrl);
		dest.writeString((mCalDescription == null) ? "" : mCalDescription);
		dest.writeInt(mCalStatus);
		dest.writeInt(mCalVisible ? 1 : 0);
		dest.writeInt(mCalSaveDef ? 1 : 0);
		dest.writeInt(mCalLocalFlags);
		dest.writeInt(isModified() ? 1 : 0);
		dest.writeInt(mDirty ? 1 : 0);
		dest.writeInt(mDirty_1);
	}

	public String getSource()
	{
		return mSource;
	}

	public void setSource(String source)
	{
		if (Utility.stringEquals(mSource, source)) return;
		mSource = source;
		setModified(true);
	}

	public String getWebCalUrl()
	{
		return mWebCalUrl;
	}
}
