/*
 * Models one calendar item (an event, to-do or birthday) from the events provider table as a
 * mutable object that loads from a cursor, tracks its own edits and writes itself back. Setters
 * record a change in mModified and, for time, location, category, icon and reminder fields, also a
 * bit in mModifiedFields. save turns that state into an insert or an update through the content
 * resolver, writing every column or only a CV_SCOPE subset. commitFull is the main write path: it
 * syncs attendee rows from an address string, sets the dirty columns, saves, refreshes reminders,
 * to-do items and extra properties, publishes an action on the event bus and asks widgets and
 * CalUpdateService to refresh. Static helpers query or count rows by user, source, calendar,
 * category or exception link, and geocode fills in coordinates from cached or fetched geocode
 * results.
 */
package com.oblavia.android.apps.live.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.calutil.EventIcons;
import com.oblavia.android.apps.live.calutil.RecurrenceUtil;
import com.oblavia.android.apps.live.calutil.ReminderUtils;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.provider.EventsContract;
import com.oblavia.android.apps.live.screen_widgets.BaseWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The setters that mark mModified first compare the new value with the stored one, so the flag
 * turns true only on a real change. An event built from a cursor starts unmodified, while a new or
 * duplicated one starts modified so that its first save inserts a row.
 */
public class Tech149Event implements Parcelable
{
   /**
    * Values stored in the type column. TYPE_TODO makes createException use the to-do start as the
    * original start and lets commitFull save to-do items; TYPE_BIRTHDAY makes isReadOnly true
    * unless the source is local.
    */
   public static final int TYPE_UNKNOWN     = 0;
   public static final int TYPE_EVENT       = 2;
   public static final int TYPE_TODO        = 3;
   public static final int TYPE_BIRTHDAY    = 1;

   /**
    * Subtype values are distinct powers of two. findByTypeSubtype matches the subtype column by
    * equality, so a combined value only finds rows that store exactly that sum.
    */
   public static final int SUBTYPE_UNKNOWN = 0;
   public static final int SUBTYPE_OWN_BIRTHDAY = 1;
   public static final int SUBTYPE_ANNIVERSARY = 2;
   public static final int SUBTYPE_WEDDING = 4;
   public static final int SUBTYPE_OTHER = 8;
   public static final int SUBTYPE_CUSTOM = 16;
   public static final int SUBTYPE_SUBTODO = 32;

   /**
    * Bundle keys that broadcastAction fills before publishing on the event bus; the id key is left
    * out when the id passed is -1.
    */
   public static final String KEY_EVENT_TYPE   = "Tech149Event_type";
   public static final String KEY_EVENT_ID     = "Tech149Event_id";
   public static final String KEY_EVENT_ACTION = "Tech149Event_action";
   public static final String KEY_EVENT_LISTPOS= "Tech149Event_listPos";

   /**
    * Action codes put under KEY_EVENT_ACTION. softDelete sends EDITDEL, updateStatus sends RSVP,
    * and commitFull sends EDITUPD, EDITADD or EDITDELINSTANCE depending on whether the row existed
    * and whether it is a deleted exception.
    */
   public static final int ACTION_EVENT_EDITADD    = 0;
   public static final int ACTION_EVENT_EDITUPD    = 1;
   public static final int ACTION_EVENT_EDITDEL    = 2;
   public static final int ACTION_EVENT_RSVP       = 3;
   public static final int ACTION_DATASOURCE_CHANGED = 4;
   public static final int ACTION_EVENT_RELOAD     = 5;
   public static final int ACTION_EVENT_EDITDELINSTANCE = 6;
   public static final int ACTION_EVENT_SYNC_COMPLETED = 7;

   /**
    * SOURCE_UNKNOWN is the default for a new or reset event. The other strings are compared with
    * the source column by isLocalSource, isOwnedByOther, isReadOnly and getDisplayColors.
    */
   private static final String SOURCE_UNKNOWN       = "unknown";
   public static final String SOURCE_149_CALENDAR      = "149_calendar";
   public static final String SOURCE_ANDROID_CALENDAR  = "android_calendar";
   public static final String SOURCE_ANDROID_CONTACTS  = "android_contacts";
   public static final String SOURCE_GOOGLE_CALENDAR   = "google_calendar";
   public static final String SOURCE_OUTLOOK_CALENDAR  = "outlook_calendar";
   public static final String SOURCE_FACEBOOK_CALENDAR = "facebook_calendar";
   public static final String SOURCE_149_TODO        = "149_todos";
   public static final String SOURCE_149_BIRTHDAY   = "149_birthdays";
   public static final String SOURCE_149_HOLIDAYS   = "149_holiday_calendar";
   public static final String SOURCE_149_SHARED_CAL = "149_shared_calendar";
   public static final String SOURCE_FACEBOOK_BIRTHDAY  = "facebook_birthdays";

   /**
    * STATUS_ORGANIZER is the default for new, duplicated and reset events. Any of the four answer
    * states makes isReadOnly return true, and a change into or out of STATUS_DECLINED makes
    * updateStatus refresh notifications.
    */
   public static final int STATUS_NONE       = 0;
   public static final int STATUS_COMPLETED  = 128;
   public static final int STATUS_ORGANIZER  = 16;
   public static final int STATUS_ACCEPTED   = 1;
   public static final int STATUS_DECLINED   = 2;
   public static final int STATUS_INVITED    = 3;
   public static final int STATUS_TENTATIVE  = 4;

   /**
    * With REMINDER_TYPE_DEFAULT the getReminderMin methods ask ReminderUtils instead of returning
    * stored minutes. setReminderType with REMINDER_TYPE_NONE resets the three stored minute
    * fields.
    */
   public static final int REMINDER_TYPE_DEFAULT = -2;
   public static final int REMINDER_TYPE_NONE = -1;
   public static final int REMINDER_TYPE_ALERT = 0; 
   
   /**
    * Sentinel coordinate values. NOTSET means not resolved yet, and setLocationText restores it so
    * geocoding can run again. NOTRES is set after a failed lookup; hasGeocodableLocation then
    * returns false, so geocode stops retrying until the text changes.
    */
   public static final int LATLNG_NOTSET   = -468;
   private static final int LATLNG_NOTRES   = -454;

   static final String TAG = "Tech149Event";

   /**
    * Bits collected in mModifiedFields until a successful full write clears them. Only the setters for
    * location text, start, end, all-day, category, icon URL and reminders record a bit; others set
    * mModified alone.
    */
   public static final int MODIFY_LOCATION =    1;
   /**
    * DTSTART, ALLDAY and REMINDERS make hasTimeChanges true. LOCATION, DTSTART, DTEND and ALLDAY
    * make commitFull clear venue proposals after the save. IMAGEURL adds 0x40 to dirty_1.
    */
   private static final int MODIFY_DTSTART =    2;
   private static final int MODIFY_DTEND =      4;
   private static final int MODIFY_ALLDAY =     8;
   private static final int MODIFY_EVENTCAT =   16;
   private static final int MODIFY_IMAGEURL =   32;
   private static final int MODIFY_REMINDERS =  64;

   public static final int FLAG_TODO_HAS_LINKS = 32768;

   public static final int DEFVAL_LOCATION_CURRLOC = 0;
   public static final int DEFVAL_LOCATION_EMPTY = 1;
   public static final int DEFVAL_LOCATION_TEXT = 2;

   /**
    * Scope bits for buildUpdateValues. CV_SCOPE_ALL (0) writes the full toContentValues set, and
    * the other values can be ORed together. For example, GEOCODE | DIRTYFLAGS = 5 writes
    * update_timestamp, latitude, longitude, flags, location_id, location_cat, dirty and dirty_1.
    */
   public static final int CV_SCOPE_ALL = 0;
   public static final int CV_SCOPE_DIRTYFLAGS = 1;
   public static final int CV_SCOPE_EXTERNALID = 2;
   private static final int CV_SCOPE_GEOCODE = 4;
   public static final int CV_SCOPE_IMAGEURL = 16;
   public static final int CV_SCOPE_EVENTCAT = 32;
   public static final int CV_SCOPE_ATTENDEES = 8;

   /**
    * Option bits for geocode. WRITEEVENT saves the result with CV_SCOPE_GEOCODE, and SRVQUERY
    * allows a fresh lookup when the cache has no entry or a stale one. Passing 3 does both.
    */
   public static final int GEOCODE_OPT_WRITEEVENT = 1;
   public static final int GEOCODE_OPT_SRVQUERY   = 2;

   public static final int YEAR_UNKNOWN = 1789;

   public static final long DTSTART_UNKNOWN = -5708016000000L;

   /**
    * The cursor constructor finds columns by name with getColumnIndex, not by the position numbers
    * noted here. Any cursor passed to it must therefore come from a projection with every column
    * it reads; the count helpers use their own "_id"-only projections and never build events.
    */
   public static final String[] sEventProjection = new String[] {
      "events. _id",                  // 0
      "events. user_id",              // 1
      "events. deleted",              // 2
      "events. source",               // 3
      "events. external_id",          // 4
      "events. update_timestamp",     // 5

      "type",                         // 6
      "subtype",                      // 7
      "color",                        // 8
      "fg_color",                     // 9
      "cal_id",                       // 10
      "status",                       // 11
      "title",                        // 12
      "description",                  // 13
      "location_text",                // 14
      "latitude",                     // 15
      "longitude",                    // 16
      "timezone",                     // 17
      "dt_start",                     // 18
      "dt_end",                       // 19
      "all_day",                      // 20
      "rrule",                        // 21
      "ex_original_id",               // 22
      "ex_original_dtstart",          // 23
      "ex_deleted",                   // 24
      "has_occurrences",              // 25
      "reminder_type",                // 26
      "reminder_min",                 // 27
      "reminder_min2",                // 28
      "reminder_min3",                // 29
      "has_attendee",                 // 30
      "can_invite_attendees",         // 31
      "attendee_count",               // 32
      "accepted_count",               // 33
      "declined_count",               // 34
      "tentative_count",              // 35
      "organizer",                    // 36
      "icon_url",                     // 37
      "revision_count",               // 38
      "event_cat",                    // 39
      "flags",                        // 40
      "location_id",                  // 41
      "location_cat",                 // 42
      "owner_user_id",                // 43
      "parent_id",                    // 44
      "position",                     // 45
      "events. dirty",
      "events. dirty_1"
   };

   /**
    * Returns the first non-deleted row of the user whose type and subtype both match, with its
    * attendees loaded, or null when none matches. No sort order is given, so when several rows
    * match, the provider decides which comes first. Throws for a userId of zero or less.
    */
   public static Tech149Event findByTypeSubtype(Context context, long userId, int type, int subtype)
   {
      if (userId <= 0)
         throw new IllegalArgumentException("Invalid userId provided.");
      String selection =
         "user_id" + "=? AND "
            + "deleted" + "<>? AND "
            + "type" + "=? AND "
            + "subtype" + "=? ";
      // deleted<>1 skips soft-deleted rows. All arguments are bound as strings.
      String[] selectionArgs = new String[] { String.valueOf(userId), "1", String.valueOf(type), String.valueOf(subtype) };
      return queryFirst(context, EventsContract.defaultUri, selection, selectionArgs, null);
   }

   /**
    * -1 means the event has no row yet. save checks it to choose between insert and update, and
    * insertRow sets it from the returned URI.
    */
   private long mCacheId = -1;
   private long mUserId = -1;
   private long mCalId = -1;
   private boolean mDeleted = false;
   /**
    * The source string decides read-only state, local ownership and whether the theme adjusts the
    * background color.
    */
   private String mSource = SOURCE_UNKNOWN;

   private String mExternalId = null;
   private long mUpdateTimestamp = -1;

   private int mType = 0;
   private int mSubType = 0;
   /**
    * -1 means no own color. hasColor also treats 0 as unset, and getDisplayColors then falls back
    * to the category and calendar colors.
    */
   private int mColor = -1;
   private int mFgColor = -1;
   private int mStatus = STATUS_ORGANIZER;
   private String mTitle = null;
   private String mDescription = null;
   private String mLocationText = null;
   /**
    * Both coordinates start at LATLNG_NOTSET. hasLocation checks only mLatitude against the
    * sentinels.
    */
   private double mLatitude = LATLNG_NOTSET;
   private double mLongitude = LATLNG_NOTSET;
   private String mEventTimeZone = null;
   /**
    * Times are milliseconds: getEffectiveStart passes mDTStart to TimeZone.getOffset, and
    * isMultiDay divides by 1000 to get seconds.
    */
   private long mDTEnd = -1;
   private long mDTStart = -1;
   private boolean mAllDay = false;
   private String mRRule = null;
   /**
    * -1 means the event is not an exception; otherwise it holds the row id of the recurring event
    * it overrides, and mExOriginalDtStart holds the overridden instance start.
    */
   private long mExOriginalId = -1;
   private long mExOriginalDtStart = -1;
   private boolean mExDeleted = false;
   private boolean mHasOccurrences = false;
   /**
    * Starts as REMINDER_TYPE_NONE with reminder minutes -1, 0 and 0, the same values
    * setReminderType writes when NONE is chosen.
    */
   private int mReminderType = -1;
   private int mReminderMin = -1;
   private int mReminderMin2 = 0;
   private int mReminderMin3 = 0;
   private String mIconUrlString = null;
   /**
    * Stays null until loadAttendees runs with mHasAttendeeData set. hasAttendees tests only for
    * null, so an empty list still counts as loaded.
    */
   private List<Tech149Attendee> mAttendees = null;
   private boolean mHasAttendeeData = false;
   private boolean mCanInviteAttendees = false;
   private String mOrganizer = null;
   private long mOwnerUserId = -1;

   /**
    * Starts true so that a newly constructed event is written on its first save. The cursor
    * constructor resets it.
    */
   private boolean mModified = true;
   private int mModifiedFields = 0;
   private int mRevisionCount = 0;
   private String mEventCat = null;
   /**
    * Bit 32 is cleared by setLocationText and makes buildExtras report the geo state as "default".
    * geocode replaces the whole mask with the geocode result.
    */
   private int mLocationFlags = 0;
   private String mLocationId = null;
   private String mLocationCat = null;
   private long mParentId = -1;
   private int mPosition = 0;

   /**
    * Country and city of a picked place. Held in memory only; the events table has no column for
    * them.
    */
   private String mLocationCountry = null;
   private String mLocationCity = null;

   /**
    * Written to the dirty and dirty_1 columns. commitFull, softDelete and updateStatus set them,
    * with dirty_1 holding a small bit mask chosen by the kind of change.
    */
   private boolean mDirty = false;
   private int mDirty_1 = 0;

   /**
    * Creates an unsaved event: mCacheId stays -1, so the first save inserts a row and stamps the
    * user id. A userId of zero or less throws IllegalArgumentException.
    */
   public Tech149Event(long userId, int type, long dtStart)
   {
      super();
      if (userId <= 0)
         throw new IllegalArgumentException("Invalid userId provided.");
      mUserId = userId;
      mDeleted = false;
      mType = type;
      mDTStart = dtStart;
      mDirty = false;
   }

   /**
    * Reads the row the cursor is positioned on; the caller must move it first, as queryFirst does
    * with moveToFirst. Boolean columns are ints where any non-zero value means true.
    */
   public Tech149Event(Cursor cursor)
   {
      mCacheId = cursor.getLong(cursor.getColumnIndex("_id"));
      mUserId = cursor.getLong(cursor.getColumnIndex("user_id"));
      mDeleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0 ? true : false;
      mUpdateTimestamp = cursor.getLong(cursor.getColumnIndex("update_timestamp"));
      mType = cursor.getInt(cursor.getColumnIndex("type"));
      mSubType = cursor.getInt(cursor.getColumnIndex("subtype"));
      mColor = cursor.getInt(cursor.getColumnIndex("color"));
      mFgColor = cursor.getInt(cursor.getColumnIndex("fg_color"));
      mTitle = cursor.getString(cursor.getColumnIndex("title"));
      mDTStart = cursor.getLong(cursor.getColumnIndex("dt_start"));
      mDTEnd = cursor.getLong(cursor.getColumnIndex("dt_end"));
      mLocationText = cursor.getString(cursor.getColumnIndex("location_text"));
      mSource = cursor.getString(cursor.getColumnIndex("source"));
      mExternalId = cursor.getString(cursor.getColumnIndex("external_id"));
      mStatus = cursor.getInt(cursor.getColumnIndex("status"));
      mCalId = cursor.getLong(cursor.getColumnIndex("cal_id"));
      mDescription = cursor.getString(cursor.getColumnIndex("description"));
      mEventTimeZone = cursor.getString(cursor.getColumnIndex("timezone"));
      mAllDay = cursor.getInt(cursor.getColumnIndex("all_day")) != 0 ? true : false;
      mRRule = cursor.getString(cursor.getColumnIndex("rrule"));
      mExOriginalId = cursor.getLong(cursor.getColumnIndex("ex_original_id"));
      mExOriginalDtStart = cursor.getLong(cursor.getColumnIndex("ex_original_dtstart"));
      mExDeleted = cursor.getInt(cursor.getColumnIndex("ex_deleted")) != 0 ? true : false;
      mHasOccurrences = cursor.getInt(cursor.getColumnIndex("has_occurrences")) != 0 ? true : false;
      mReminderType = cursor.getInt(cursor.getColumnIndex("reminder_type"));
      mReminderMin = cursor.getInt(cursor.getColumnIndex("reminder_min"));
      mReminderMin2 = cursor.getInt(cursor.getColumnIndex("reminder_min2"));
      mReminderMin3 = cursor.getInt(cursor.getColumnIndex("reminder_min3"));
      mHasAttendeeData = cursor.getInt(cursor.getColumnIndex("has_attendee")) != 0 ? true : false;
      mCanInviteAttendees = cursor.getInt(cursor.getColumnIndex("can_invite_attendees")) != 0 ? true : false;
      mOrganizer = cursor.getString(cursor.getColumnIndex("organizer"));
      mIconUrlString = cursor.getString(cursor.getColumnIndex("icon_url"));
      mLatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
      mLongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
      mRevisionCount = cursor.getInt(cursor.getColumnIndex("revision_count"));
      mEventCat = cursor.getString(cursor.getColumnIndex("event_cat"));
      mLocationFlags = cursor.getInt(cursor.getColumnIndex("flags"));
      mLocationId = cursor.getString(cursor.getColumnIndex("location_id"));
      mLocationCat = cursor.getString(cursor.getColumnIndex("location_cat"));
      mDirty = (cursor.getInt(cursor.getColumnIndex("dirty")) == 0 ? false : true);
      mDirty_1 = cursor.getInt(cursor.getColumnIndex("dirty_1"));

      // A NULL owner column is mapped to -1 explicitly, so isOwnedByOther sees the unset value (it
      // treats anything at or below 0 as not owned by another user).
      int cindex = cursor.getColumnIndex("owner_user_id");
      if (cursor.isNull(cindex))
         mOwnerUserId = -1;
      else
         mOwnerUserId = cursor.getLong(cindex);

      mParentId = cursor.getLong(cursor.getColumnIndex("parent_id"));
      mPosition = cursor.getInt(cursor.getColumnIndex("position"));
      // The field initializer sets mModified to true; clearing it here marks a freshly loaded row
      // as matching the database.
      mModified = false;
      mModifiedFields = 0;
   }

   /**
    * With forDuplicate set, the copy has no row id, external id, timestamp, revision or attendees,
    * and stays modified so its commit inserts a new row. Otherwise the copy keeps the source's
    * identity and edit state and gets its own attendee objects through Tech149Attendee's copy
    * constructor.
    */
   public Tech149Event(Tech149Event sourceEvent, boolean forDuplicate)
   {
      if (forDuplicate)
      {
         mCacheId = -1;
         mExternalId = null;
         mDeleted = false;
         mModified = true;
         // A duplicate starts with no field bits. commitFull still refreshes its reminders because
         // updateNotifs is true for any event without a row.
         mModifiedFields = 0;
         mUpdateTimestamp = -1;
         mRevisionCount = 0;
      }
      else
      {
         mCacheId = sourceEvent.mCacheId;
         mExternalId = sourceEvent.mExternalId;
         mDeleted = sourceEvent.mDeleted;
         mModified = sourceEvent.mModified;
         mModifiedFields = sourceEvent.mModifiedFields;
         mUpdateTimestamp = sourceEvent.mUpdateTimestamp;
         mRevisionCount = sourceEvent.mRevisionCount;
      }

      mUserId = sourceEvent.mUserId;
      mType = sourceEvent.mType;
      mSubType = sourceEvent.mSubType;
      mColor = sourceEvent.mColor;
      mFgColor = sourceEvent.mFgColor;
      mTitle = sourceEvent.mTitle;
      mDTStart = sourceEvent.mDTStart;
      mDTEnd = sourceEvent.mDTEnd;
      mLocationText = sourceEvent.mLocationText;
      mSource = sourceEvent.mSource;
      mCalId = sourceEvent.mCalId;
      mDescription = sourceEvent.mDescription;
      mEventTimeZone = sourceEvent.mEventTimeZone;
      mAllDay = sourceEvent.mAllDay;
      mRRule = sourceEvent.mRRule;
      mExOriginalId = sourceEvent.mExOriginalId;
      mExOriginalDtStart = sourceEvent.mExOriginalDtStart;
      mExDeleted = sourceEvent.mExDeleted;
      mHasOccurrences = sourceEvent.mHasOccurrences;
      mReminderType = sourceEvent.mReminderType;
      mReminderMin = sourceEvent.mReminderMin;
      mReminderMin2 = sourceEvent.mReminderMin2;
      mReminderMin3 = sourceEvent.mReminderMin3;
      mIconUrlString = sourceEvent.mIconUrlString;
      mLatitude = sourceEvent.mLatitude;
      mLongitude = sourceEvent.mLongitude;

      if (!forDuplicate)
      {
         // A non-null but empty source list produces an empty new list, so hasAttendees stays true
         // on the copy.
         if (sourceEvent.mAttendees != null)
         {
            mAttendees = new ArrayList<Tech149Attendee>();
            for (Tech149Attendee attendee : sourceEvent.mAttendees)
            {
               Tech149Attendee newAttendee = new Tech149Attendee(attendee);
               mAttendees.add(newAttendee);
            }
         }
         else
         {
            mAttendees = null;
         }

         mStatus = sourceEvent.mStatus;
         mHasAttendeeData = sourceEvent.mHasAttendeeData;
         mCanInviteAttendees = sourceEvent.mCanInviteAttendees;
      }
      else
      {
         // The duplicate is treated as an event the user organizes and has no attendee rows yet,
         // so later commits build its attendees from the string they are given.
         mStatus = STATUS_ORGANIZER;
         mAttendees = null;
         mHasAttendeeData = false;
         mCanInviteAttendees = false;
      }
      mOrganizer = sourceEvent.mOrganizer;

      mEventCat = sourceEvent.mEventCat;
      mLocationFlags = sourceEvent.mLocationFlags;
      mLocationId = sourceEvent.mLocationId;
      mLocationCat = sourceEvent.mLocationCat;
      mOwnerUserId = sourceEvent.mOwnerUserId;
      mParentId = sourceEvent.mParentId;
      mPosition = sourceEvent.mPosition;

      mDirty = sourceEvent.mDirty;
      mDirty_1 = sourceEvent.mDirty_1;
   }

   /**
    * Updates the row addressed by mCacheId and clears the change state whatever the affected count
    * is. A row id that no longer exists still leaves the object marked as saved.
    */
   private void updateRow(Context context, ContentValues values)
   {
      Uri uri = ContentUris.withAppendedId(EventsContract.defaultUri, mCacheId);
      context.getContentResolver().update(uri, values, null, null);
      
      mModified = false;
      mModifiedFields = 0;
   }

   /**
    * Returns without touching mModified when Utility.hasFlag reports the bits as absent; otherwise
    * it clears them and marks the event changed.
    */
   private void clearLocationFlags(int flags)
   {
      if (!Utility.hasFlag(mLocationFlags, flags))
         return;
      mLocationFlags &= (~flags);
      mModified = true;
   }

   /**
    * A full (CV_SCOPE_ALL), non-forced save, so Tech149Instance is refreshed afterwards.
    */
   private void saveChanges(Context context, long userId)
   {
      save(context, userId, false, 0);
   }

   /**
    * Adds one attendee row linked to mCacheId, so the event must already have a row id. This is
    * why commitFull's insert path calls syncAttendees only after saveChanges. The status value 3
    * equals STATUS_INVITED.
    */
   private void addAttendee(Context context, String attendeeEmail)
   {
      Tech149Attendee attendee = new Tech149Attendee(mUserId, mCacheId);
      attendee.setEmail(attendeeEmail);
      attendee.setStatus(3);
      attendee.setType(1);
      attendee.setRelationship(1);
      attendee.saveForEvent(context, mUserId, mCacheId);
   }

   /**
    * A scope of 0 returns every column. Any other scope always writes update_timestamp plus the
    * groups whose bits are set; string columns in those groups are added only through
    * Utility.putValueIfNotEmpty. For example, fields = 16 writes update_timestamp and icon_url.
    */
   private ContentValues buildUpdateValues(int fields)
   {
      if (fields == 0)
         return toContentValues();
      ContentValues values = new ContentValues();
      values.put("update_timestamp", mUpdateTimestamp);
      if ((fields & CV_SCOPE_EXTERNALID) == CV_SCOPE_EXTERNALID)
         Utility.putValueIfNotEmpty(values, "external_id", mExternalId);
      if ((fields & CV_SCOPE_DIRTYFLAGS) == CV_SCOPE_DIRTYFLAGS)
      {
         values.put("dirty", mDirty);
         values.put("dirty_1", mDirty_1);
      }
      if ((fields & CV_SCOPE_GEOCODE) == CV_SCOPE_GEOCODE)
      {
         values.put("latitude", mLatitude);
         values.put("longitude", mLongitude);
         values.put("flags", mLocationFlags);
         Utility.putValueIfNotEmpty(values, "location_id", mLocationId);
         Utility.putValueIfNotEmpty(values, "location_cat", mLocationCat);
      }
      if ((fields & CV_SCOPE_ATTENDEES) == CV_SCOPE_ATTENDEES)
      {
         values.put("has_attendee", mHasAttendeeData);
         values.put("status", mStatus);
      }
      if ((fields & CV_SCOPE_IMAGEURL) == CV_SCOPE_IMAGEURL)
      {
         Utility.putValueIfNotEmpty(values, "icon_url", mIconUrlString);
      }
      if (Utility.hasFlag(fields, CV_SCOPE_EVENTCAT))
      {
         Utility.putValueIfNotEmpty(values, "event_cat", mEventCat);
      }
      return values;
   }

   /**
    * False after a failed lookup (latitude NOTRES), for empty text, or for text under 3
    * characters. For example, "Rm" returns false and "Oslo" returns true, provided the latitude is
    * not NOTRES.
    */
   private boolean hasGeocodableLocation()
   {
      if (mLatitude == LATLNG_NOTRES)
         return false;
      if (Utility.isEmpty(mLocationText))
         return false;
      if (mLocationText.length() < 3)
         return false;
      return true;
   }

   /**
    * Removes the row through the provider and logs the affected count. Unlike softDelete, it does
    * not remove attendees or notifications, publish an action or refresh widgets.
    */
   public static void hardDelete(Context context, long eventId)
   {
      if (eventId <= 0)
         throw new IllegalArgumentException("Invalid eventId provided.");
      Uri uri = ContentUris.withAppendedId(EventsContract.defaultUri, eventId);
      int dbRes = context.getContentResolver().delete(uri, null, null);

      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "Hard deleted id=" + eventId + " afc=" + dbRes);
   }

   /**
    * Records one skipped instance of a recurring event as a new deleted-exception row. The
    * duplicate constructor gives it no row id, the cleared rule makes it a single item, and the
    * original start comes from the to-do start for to-dos and from the instance start otherwise.
    * commit then takes commitFull's new-row, deleted-exception branch and publishes
    * EDITDELINSTANCE with the source id.
    */
   public static void createException(Context context, PaddedInstance instance)
   {
      if (instance == null)
         return;
      Tech149Event sourceEvent = instance.getEvent();
      if (sourceEvent == null)
         return;

      Tech149Event newEv = new Tech149Event(sourceEvent, true);
      newEv.setRRule(null);
      newEv.setExOriginalId(sourceEvent.getCacheId());

      if (sourceEvent.getType() == Tech149Event.TYPE_TODO)
         newEv.setExOriginalDtStart(instance.getToDoStart());
      else
         newEv.setExOriginalDtStart(instance.getInstanceStart());
      
      newEv.setExDeleted(true);
      newEv.setDTStart(instance.getInstanceStart());
      newEv.setDTEnd(instance.getInstanceEnd());
      newEv.setReminderType(Tech149Event.REMINDER_TYPE_NONE);
      // The duplicate has mHasAttendeeData false, so getAttendeeNames inside commit loads nothing
      // and passes null.
      newEv.commit(context, sourceEvent.getUserId());
   }

   /**
    * Counts every row linked to eventId through ex_original_id, soft-deleted ones included.
    * Invalid ids return false instead of throwing.
    */
   public static boolean hasExceptions(Context context, long userId, long eventId)
   {
      if (userId <= 0 || eventId <= 0)
         return false;

      String selection = "user_id" + "=? AND " + "ex_original_id" + "=?";
      String[] selectionArgs = new String[] { String.valueOf(userId), String.valueOf(eventId) };

      int count = 0;
      Cursor eventCursor = null;
      ContentResolver cr = context.getContentResolver();
      try
      {
         eventCursor = cr.query(EventsContract.defaultUri, Tech149Event.sEventProjection, selection, selectionArgs, null);
         count = eventCursor.getCount();
      }
      finally
      {
         if (eventCursor != null)
            eventCursor.close();
      }
      return count > 0;
   }

   /**
    * Counts the user's non-deleted rows of one type and source, using an "_id"-only projection. A
    * non-positive user or an empty source throws.
    */
   public static int countByTypeSource(Context context, long userId, int type, String source)
   {
      if (userId <= 0 || Utility.isEmpty(source))
         throw new IllegalArgumentException("Invalid userId or source provided.");

      String[] eventProjection = new String[] { "_id" };

      String selection = "user_id" + "=? AND "
         + "type" + "=? AND "
         + "source" + "=? AND " 
         + "deleted" + "<>?";
      String[] selectionArgs = new String[] { Long.valueOf(userId).toString(), Integer.valueOf(type).toString(), source, "1" };

      Cursor eventCursor = null;
      int cTotal = 0;
      try
      {
         eventCursor = context.getContentResolver().query(EventsContract.defaultUri, eventProjection, selection, selectionArgs, null);
         cTotal = eventCursor.getCount();
      }
      finally
      {
         if (eventCursor != null)
            eventCursor.close();
      }
      return cTotal;
   }

   /**
    * True when the user has an exception row for eventId whose original start equals instanceStart
    * exactly, to the millisecond. Deleted rows also count.
    */
   public static boolean existsOccurrence(Context context, long userId, long eventId, long instanceStart)
   {
      if (userId <= 0 || eventId <= 0)
         throw new IllegalArgumentException("Invalid userId or originalId provided.");
      int count = 0;
      Cursor eventCursor = null;

      Uri uri = EventsContract.defaultUri;
      String selection = "user_id" + "=? AND "
         + "ex_original_id" + "=? AND "
         + "ex_original_dtstart" + "=?";
      String[] selectionArgs = new String[] { Long.valueOf(userId).toString(), Long.valueOf(eventId).toString(), Long.valueOf(instanceStart).toString() };
      ContentResolver cr = context.getContentResolver();

      try
      {
         eventCursor = cr.query(uri, Tech149Event.sEventProjection, selection, selectionArgs, null);
         count = eventCursor.getCount();
      }
      finally
      {
         if (eventCursor != null)
            eventCursor.close();
      }
      return count > 0;
   }

   /**
    * Maps external id to row id for the user's non-deleted rows of one source. When two rows share
    * an external id, the later cursor row overwrites the earlier one; a null external id becomes a
    * null key, which HashMap accepts.
    */
   public static Map<String, Long> getExternalIdMap(Context context, long userId, String source)
   {
      if (userId <= 0 || Utility.isEmpty(source))
         throw new IllegalArgumentException("Invalid userId or source provided.");

      Map<String, Long> externalIdMap = new HashMap<String, Long>();
      Cursor eventCursor = null;

      String[] projection = new String[] {
         "_id",
         "external_id"
      };
      String selection = "user_id" + "=? AND " + "source" + "=? AND " + "deleted" + "<>?";
      String[] selectionArgs = new String[] { Long.valueOf(userId).toString(), source, "1" };

      try
      {
         eventCursor = context.getContentResolver().query(EventsContract.defaultUri, projection, selection, selectionArgs, null);
         if (eventCursor.getCount() > 0)
         {
            while (eventCursor.moveToNext())
            {
               long cacheId = eventCursor.getLong(eventCursor.getColumnIndex("_id"));
               String externalId = eventCursor.getString(eventCursor.getColumnIndex("external_id"));
               externalIdMap.put(externalId, cacheId);
            }
         }
      }
      finally
      {
         if (eventCursor != null)
            eventCursor.close();
      }
      return externalIdMap;
   }

   /**
    * Counts non-deleted rows in one calendar. The ids are not validated, and a null cursor gives
    * 0.
    */
   public static int countInCalendar(Context context, long userId, long calId)
   {
      Cursor eventCursor = null;
      int count = 0;

      String[] projection = new String[] {
         "_id"
      };
      String selection = "user_id" + "=? AND "
         + "cal_id" + "=? AND "
         + "deleted" + "<>?";
      String[] selectionArgs = new String[] { String.valueOf(userId), String.valueOf(calId), "1" };

      try
      {
         eventCursor = context.getContentResolver().query(EventsContract.defaultUri, projection, selection, selectionArgs, null);
         if (eventCursor != null)
            count = eventCursor.getCount();
      }
      finally
      {
         if (eventCursor != null)
            eventCursor.close();
      }
      return count;
   }

   /**
    * On a null URI the id stays -1 and mModified stays true, so a later save tries the insert
    * again.
    */
   private void insertRow(Context context, ContentValues values)
   {
      Uri insertedUri = context.getContentResolver().insert(EventsContract.defaultUri, values);
      if (insertedUri == null)
         mCacheId = -1;
      else
      {
         mCacheId = ContentUris.parseId(insertedUri);
         mModified = false;
         mModifiedFields = 0;
      }
   }

   /**
    * Returns 0 for a non-positive user, an empty category or a null cursor, and otherwise the
    * number of non-deleted rows in that category.
    */
   public static int countInCategory(Context context, long userId, String eventCat)
   {
      if (userId <= 0 || Utility.isEmpty(eventCat))
         return 0;
      Cursor eventCursor = null;
      String[] projection = new String[] { "_id" };
      String selection = "user_id" + "=? AND "
         + "event_cat" + "=? AND "
         + "deleted" + "<>?";
      String[] selectionArgs = new String[] { String.valueOf(userId), eventCat, "1" };

      ContentResolver cr = context.getContentResolver();
      try
      {
         eventCursor = cr.query(EventsContract.defaultUri, projection, selection, selectionArgs, null);
         if (eventCursor == null)
            return 0;
         return eventCursor.getCount();
      }
      finally
      {
         if (eventCursor != null)
            eventCursor.close();
      }
   }

   /**
    * Counts non-deleted rows in the calendar whose dirty column is 1, meaning changes still
    * waiting to be synced.
    */
   public static int countDirtyInCalendar(Context context, long userId, long calId)
   {
      Cursor eventCursor = null;
      int count = 0;

      String[] projection = new String[] { "_id" };
      String selection = "user_id" + "=? AND "
         + "cal_id" + "=? AND "
         + "deleted" + "<>? AND "
         + "dirty" + "=? ";
      String[] selectionArgs = new String[] { String.valueOf(userId), String.valueOf(calId), "1", "1" };

      try
      {
         eventCursor = context.getContentResolver().query(EventsContract.defaultUri, projection, selection, selectionArgs, null);
         if (eventCursor != null)
            count = eventCursor.getCount();
      }
      finally
      {
         if (eventCursor != null)
            eventCursor.close();
      }
      return count;
   }

   /**
    * Returns the stored type unchanged, including REMINDER_TYPE_DEFAULT; getResolvedReminderType
    * resolves the default case itself.
    */
   private int currentReminderType()
   {
      return mReminderType;
   }

   /**
    * Publishes on the "event_calendar" topic with this event's type and the action. An id of -1 is
    * left out of the bundle, which happens for EDITADD.
    */
   private void broadcastAction(int action, long eventId)
   {
      Bundle b = new Bundle();
      b.putInt(KEY_EVENT_TYPE, mType);
      b.putInt(KEY_EVENT_ACTION, action);
      if (eventId != -1)
         b.putLong(KEY_EVENT_ID, eventId);
      EventBus.publish("event_calendar", b);
   }

   /**
    * Builds only the first row. Attendees are loaded only when its has_attendee column was set,
    * and null is returned for an empty result.
    */
   private static Tech149Event queryFirst(Context context, Uri uri, String selection, String[] selectionArgs, String sortOrder)
   {
      Tech149Event result = null;
      Cursor eventCursor = null;
      try
      {
         eventCursor = context.getContentResolver().query(uri, Tech149Event.sEventProjection, selection, selectionArgs, sortOrder);
         if (eventCursor.getCount() > 0)
         {
            eventCursor.moveToFirst();
            result = new Tech149Event(eventCursor);
            result.loadAttendees(context);
         }
      }
      finally
      {
         if (eventCursor != null)
            eventCursor.close();
      }
      return result;
   }

   /**
    * Finds a row by source and external id without a deleted filter, so a soft-deleted row can be
    * returned. Any missing argument throws.
    */
   public static Tech149Event getByExternalId(Context context, long userId, String source, String externalId)
   {
      if (userId <= 0 || Utility.isEmpty(source) || Utility.isEmpty(externalId))
         throw new IllegalArgumentException("Invalid userId, source, or externalId provided.");
      String selection =
         "user_id" + "=? AND "
            + "source" + "=? AND "
            + "external_id" + "=? ";

      return queryFirst(context, EventsContract.defaultUri, selection, new String[] { Long.valueOf(userId).toString(), source, externalId }, null);
   }

   /**
    * Returns every row of the source, deleted ones included, keyed by external id; a later row
    * with the same id replaces the earlier one. Attendees are not loaded, unlike queryFirst.
    * Invalid input returns an empty map.
    */
   public static Map<String, Tech149Event> getBySource(Context context, long userId, String source)
   {
      Map<String, Tech149Event> eventMap = new HashMap<String, Tech149Event>();
      if (userId <= 0 || Utility.isEmpty(source))
         return eventMap;

      String selection = "user_id" + "=? AND " + "source" + "=?";
      String[] selectionArgs = new String[] { String.valueOf(userId), source };

      Cursor eventCursor = null;
      try
      {
         eventCursor = context.getContentResolver().query(EventsContract.defaultUri, Tech149Event.sEventProjection, selection, selectionArgs, null);
         while (eventCursor != null && eventCursor.moveToNext())
         {
            Tech149Event event = new Tech149Event(eventCursor);
            eventMap.put(event.getExternalId(), event);
         }
      }
      finally
      {
         if (eventCursor != null)
            eventCursor.close();
      }
      return eventMap;
   }

   /**
    * Returns the row only when both the id and the user match, so an id from another user gives
    * null.
    */
   public static Tech149Event getByCacheId(Context context, long userId, long cacheId)
   {
      if (userId <= 0 || cacheId <= 0)
         throw new IllegalArgumentException("Invalid userId or cacheId provided.");
      String selection = "user_id" + "=? AND " + "_id" + "=?";
      return queryFirst(context, EventsContract.defaultUri, selection, new String[] { Long.valueOf(userId).toString(), Long.valueOf(cacheId).toString() }, null);
   }

   /**
    * Makes the attendee rows match an RFC 822 address list and returns the number of rows added
    * plus rows marked deleted. For example, with loaded attendees a and b and the string "b, c", c
    * is added and a is marked deleted, giving 2 and a reload. With an empty or null string, every
    * loaded attendee is marked deleted.
    */
   private int syncAttendees(Context context, String attendeesString)
   {
      boolean hasAttendees = (mAttendees != null && !mAttendees.isEmpty());
      Rfc822Token[] tokens = null;
      boolean hasTokens = false;
      if (!Utility.isEmpty(attendeesString))
      {
         tokens = Rfc822Tokenizer.tokenize(attendeesString);
         if (tokens != null && tokens.length > 0)
            hasTokens = true;
      }

      // 1 - Scan for added. Filter duplicates
      int changeCount = 0;
      List<String> addedAdrs = new ArrayList<String>();
      if (hasTokens)
      {
         for (int ac = 0; ac < tokens.length; ac++)
         {
            String atAdr = tokens[ac].getAddress();
            if (Utility.isEmpty(atAdr))
               continue;
            // Addresses already in the loaded list are skipped; the list is not refreshed while
            // this loop adds rows, so repeats within the string are tracked separately.
            if (hasAttendees)
            {
               Tech149Attendee existingAdr = Tech149Attendee.findAttendee(mAttendees, 0, atAdr);
               if (existingAdr != null)
                  continue;
            }
            if (addedAdrs.contains(atAdr))
               continue;
            addedAdrs.add(atAdr);
            addAttendee(context, atAdr);
            changeCount++;
         }
      }

      // 2 - Scan for removed. 
      if (hasAttendees)
      {
         for (Tech149Attendee attendee : mAttendees)
         {
            boolean isDel = true;
            if (hasTokens)
            {
               String adrText = attendee.getEmail();
               for (int ac = 0; ac < tokens.length; ac++)
               {
                  String atAdr = tokens[ac].getAddress();
                  if (Utility.stringEquals(adrText, atAdr))
                  {
                     isDel = false;
                     break;
                  }
               }
            }
            if (isDel)
            {
               attendee.markDeleted(context, mUserId);
               changeCount++;
            }
         }
      }

      // The flag is set before the reload because loadAttendees does nothing while
      // mHasAttendeeData is false.
      setHasAttendeeData(hasTokens);
      if (changeCount > 0)
         loadAttendees(context);
      return changeCount;
   }

   /**
    * Builds a bundle describing the location state, attendee count and category title. It returns
    * null when the text is still geocodable but no location category is known. The geo value is
    * "empty" for no text, "default" when flag 32 is set, "picked" or "gcoded" for resolved
    * coordinates depending on Tech149Geocode's event check, and "none" when the text has no
    * coordinates.
    */
   public Bundle buildExtras(Context context)
   {
      String locCat = mLocationCat;
      // An event with flag 32 but no stored category is reported under the "geo_location"
      // category.
      if (Utility.hasFlag(mLocationFlags, 32) && Utility.isEmpty(mLocationCat))
         locCat = "geo_location";

      if (hasGeocodableLocation() && Utility.isEmpty(locCat))
         return null;

      Bundle b = new Bundle();
      if (!Utility.isEmpty(locCat))
         b.putString("tech149_event_location_cat", locCat);
      if (Utility.isEmpty(mLocationText))
         b.putString("tech149_event_geo", "empty");
      else
      {
         if (hasLocation())
         {
            if (Utility.hasFlag(mLocationFlags, 32))
               b.putString("tech149_event_geo", "default");
            else
            {
               if (Tech149Geocode.isGoogleEvent(this))
                  b.putString("tech149_event_geo", "picked");
               else
                  b.putString("tech149_event_geo", "gcoded");
            }
         }
         else
            b.putString("tech149_event_geo", "none");
      }
      if (hasAttendeeData())
         b.putString("tech149_event_attendees", String.valueOf(getAttendeeCount()));

      // findByName is called even when mEventCat is null; the title is added only when a category
      // with a non-empty title comes back.
      Tech149Category category = Tech149Category.findByName(context, mUserId, mEventCat);
      if (category != null && !Utility.isEmpty(category.getTitle()))
         b.putString("tech149_event_category", category.getTitle());

      return b;
   }

   /**
    * An all-day start is shifted by the device zone offset at that moment. For example, in a zone
    * at UTC+2 the stored start moves back by 7,200,000 ms. Timed events return mDTStart unchanged.
    */
   public long getEffectiveStart()
   {
      if (!mAllDay)
         return mDTStart;
      return mDTStart - TimeZone.getDefault().getOffset(mDTStart);
   }

   public Location getLocation()
   {
      if (!hasLocation())
         return null;
      // The provider name is empty; only latitude and longitude are filled.
      Location loc = new Location("");
      loc.setLatitude(mLatitude);
      loc.setLongitude(mLongitude);
      return loc;
   }

   public String getIconUrl()
   {
      return mIconUrlString;
   }

   /**
    * End of the last instance: dtEnd for a single event, UNTIL plus the duration for a bounded
    * series, and Long.MAX_VALUE for a series without UNTIL.
    */
   public long getLastEndTime()
   {
      if (!hasRRule())
         return mDTEnd;
      RecurrenceUtil.RecurrenceRule rule = RecurrenceUtil.parseRule(this);
      if (rule == null || rule.getUntil() <= 0)
         return Long.MAX_VALUE;
      // For example, a one-hour event (3,600,000 ms) whose rule has UNTIL = U ends at U +
      // 3,600,000.
      return rule.getUntil() + (mDTEnd - mDTStart);
   }

   /**
    * Shifts start and end by amount units of the Calendar field, in the event's zone, so the
    * duration stays the same.
    */
   public void adjustTimes(Context context, int amount, int field)
   {
      TimeZone tz = Utility.isEmpty(mEventTimeZone) ? TimeZone.getDefault() : TimeZone.getTimeZone(mEventTimeZone);
      Calendar cal = Calendar.getInstance(tz);
      cal.setTimeInMillis(mDTStart);
      // Calendar.add works in the event's zone, so a day step across a daylight-saving change
      // keeps the local clock time. The end is then placed the same number of milliseconds after
      // the new start as before.
      cal.add(field, amount);
      long duration = mDTEnd - mDTStart;
      setDTStart(cal.getTimeInMillis());
      setDTEnd(mDTStart + duration);
   }

   /**
    * Age reached at the next birthday, as BirthdayUtil formats it; null when the year is unknown.
    */
   public String getAgeText(Context context)
   {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(BirthdayUtil.getBirthdayLocalMillis(this));
      return BirthdayUtil.formatAge(context, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
   }

   /**
    * Returns the object to a new, unsaved state but keeps mUserId and mType, so the next save
    * inserts a fresh row for the same user and type.
    */
   public void reset()
   {
      mCacheId = -1;
      mExternalId = null;
      mCalId = -1;
      mDeleted = false;
      mSource = SOURCE_UNKNOWN;
      mUpdateTimestamp = -1;
      mStatus = STATUS_ORGANIZER;
      mTitle = null;
      mDescription = null;
      mLocationText = null;
      mEventTimeZone = null;
      mDTStart = -1;
      mDTEnd = -1;
      mAllDay = false;
      mRRule = null;
      mExOriginalId = -1;
      mExOriginalDtStart = -1;
      mExDeleted = false;
      mHasOccurrences = false;
      mReminderType = -1;
      mReminderMin = 0;
      mReminderMin2 = 0;
      mReminderMin3 = 0;
      mIconUrlString = null;
      mAttendees = null;
      mHasAttendeeData = false;
      mCanInviteAttendees = false;
      mOrganizer = null;
      mEventCat = null;
      mLocationFlags = 0;
      mLocationId = null;
      mLocationCat = null;
      mOwnerUserId = -1;
      mParentId = -1;
      mDirty = false;
      mDirty_1 = 0;
      mPosition = 0;
      mLatitude = LATLNG_NOTSET;
      mLongitude = LATLNG_NOTSET;

      mModified = true;
      mModifiedFields = 0;
      mRevisionCount = 0;
   }

   /**
    * The dirty flags are set only when the event is writable, so sync sees the deletion only for
    * events it can push. The row stays in the table with deleted set, so the count and lookup
    * queries that filter on deleted skip it. Attendee rows and type 4 notifications are removed
    * after the save, and the range update is requested only for writable events.
    */
   public void softDelete(Context context)
   {
      if (!isReadOnly(context))
      {
         setDirty(true);
         setDirty1(16);
      }
      setDeleted(true);
      saveChanges(context, mUserId);
      Tech149Attendee.hardDeleteForEvent(context, mUserId, mCacheId);
      Tech149Notification.deleteByTypeAndItem(context, mUserId, 4, mCacheId);
      broadcastAction(ACTION_EVENT_EDITDEL, mCacheId);
      BaseWidgetProvider.updateAllWidgets(context);
      if (!isReadOnly(context))
         CalUpdateService.startRangeUpdate(context, mUserId, mCacheId, 0);
   }

   /**
    * True when the text is geocodable and either has no coordinates yet or Tech149Geocode's event
    * check passes while no cached geocode exists for the text.
    */
   public boolean needsGeocoding(Context context)
   {
      if (!hasGeocodableLocation())
         return false;

      if (!hasLocation())
         return true;
      if (Tech149Geocode.isGoogleEvent(this) && Tech149Geocode.findCachedByText(context, mLocationText) == null)
         return true;
      return false;
   }

   /**
    * Writes only when the row does not exist yet or the object is modified. forceSave skips the
    * Tech149Instance refresh, which geocode relies on for its coordinate-only writes.
    */
   public void save(Context context, long userId, boolean forceSave, int cvScope)
   {
      if (mCacheId == -1 || mModified)
      {
         // The timestamp is set before the values are built, so both the insert and the update
         // carry the current time.
         mUpdateTimestamp = Calendar.getInstance().getTimeInMillis();
         ContentValues cv = buildUpdateValues(cvScope);
         if (mCacheId != -1)
         {
            // Captured before updateRow clears the bits, so that the next lines can restore them.
            int pendingFields = mModifiedFields;
            updateRow(context, cv);
            // A partial write keeps recorded field changes pending for the next full save.
            if (cvScope != CV_SCOPE_ALL && pendingFields != 0)
            {
               mModified = true;
               mModifiedFields = pendingFields;
            }
            if (!forceSave)
               Tech149Instance.refreshEvent(context, mCacheId);
         }
         else
         {
            // The user id passed in overrides the one set at construction, and it is the only
            // place user_id is written, because toContentValues leaves it out.
            mUserId = userId;
            cv.put("user_id", userId);
            insertRow(context, cv);
            if (!forceSave)
               Tech149Instance.onEventChanged(context, this);
         }
      }
   }

   /**
    * Resolves mLocationText to coordinates in these steps: return when needsGeocoding is false;
    * mark the event NOTRES when EventIcons reports too few letters; otherwise use the cached
    * geocode, or a new one when server queries are allowed. Status 2 copies the coordinates, flags
    * and category; status 3 marks NOTRES but keeps the flags and category; any other status leaves
    * the event unchanged.
    */
   public void geocode(Context context, int opt, int reqRange)
   {
      if (!needsGeocoding(context))
         return;

      boolean doSave = Utility.hasFlag(opt, GEOCODE_OPT_WRITEEVENT);
      boolean answerSrv = Utility.hasFlag(opt, GEOCODE_OPT_SRVQUERY);
      EventIcons icons = new EventIcons(context, this);

      if (!icons.hasEnoughLetters())
      {
         setLatitude(LATLNG_NOTRES);
         setLongitude(LATLNG_NOTRES);
         setLocationFlags(0);
         if (doSave)
            save(context, mUserId, true, CV_SCOPE_GEOCODE);
         DebugLog.log(DebugLog.LogCategory.DATA, TAG, "GeoCode: status=-12 id=" + mCacheId + " text=" + mLocationText + " writeToCache=" + doSave + " queryServer=" + answerSrv);
         return;
      }

      Tech149Geocode geocode = Tech149Geocode.findCachedByText(context, mLocationText);

      // Without a cached entry and without permission to query, the event is left as it is, so a
      // later call with SRVQUERY can still resolve it.
      if (geocode == null)
      {
         if (!answerSrv)
         {
            DebugLog.log(DebugLog.LogCategory.DATA, TAG, "GeoCode: geocode=null id=" + mCacheId + " writeToCache=" + doSave + " queryServer=false");
            return;
         }
         geocode = new Tech149Geocode(context);
      }
      else if (geocode.isStale() && !answerSrv)
      {
         DebugLog.log(DebugLog.LogCategory.DATA, TAG, "GeoCode: outdated=true id=" + mCacheId + " writeToCache=" + doSave + " queryServer=false");
         return;
      }
      if (answerSrv)
         geocode.refreshForEvent(context, this, reqRange);

      int status = geocode.getStatus();
      int locFlags = geocode.getLocationFlags();
      String locCat = geocode.getLocationCat();

      if (status == 2)
      {
         Location loc = geocode.getGeoLocation();
         // Coordinates are copied only when the geocode returns a Location; the flags and category
         // are applied either way.
         if (loc != null)
         {
            setLatitude(loc.getLatitude());
            setLongitude(loc.getLongitude());
         }
         setLocationFlags(locFlags);
         setLocationCat(locCat);
         if (doSave)
            save(context, mUserId, true, CV_SCOPE_GEOCODE);
      }
      else
      {
         if (status == 3)
         {
            setLatitude(LATLNG_NOTRES);
            setLongitude(LATLNG_NOTRES);
            setLocationFlags(locFlags);
            setLocationCat(locCat);
            if (doSave)
               save(context, mUserId, true, CV_SCOPE_GEOCODE);
         }
      }

      // The replacement only affects the log text.
      if (locCat == null)
         locCat = "null";
      DebugLog.log(DebugLog.LogCategory.DATA, TAG, "GeoCode: status=" + status + " id=" + mCacheId + " flags=" + locFlags + " cat=" + locCat + " writeToCache=" + doSave + " queryServer=" + answerSrv);
   }

   public int getColor()
   {
      return mColor;
   }

   public long getUserId()
   {
      return mUserId;
   }

   public String getLocationText()
   {
      return mLocationText;
   }

   public String getRRule()
   {
      return mRRule;
   }

   public boolean isAllDay()
   {
      return mAllDay;
   }

   public long getCacheId()
   {
      return mCacheId;
   }

   /**
    * Any value other than -1, including 0, makes the event an exception.
    */
   public boolean isException()
   {
      return mExOriginalId != -1;
   }

   public long getExOriginalId()
   {
      return mExOriginalId;
   }

   public long getDTStart()
   {
      return mDTStart;
   }

   public long getDTEnd()
   {
      return mDTEnd;
   }

   public long getExOriginalDtStart()
   {
      return mExOriginalDtStart;
   }

   public String getDescription()
   {
      return mDescription;
   }

   public int getStatus()
   {
      return mStatus;
   }

   public String getTitle()
   {
      return mTitle;
   }

   public String getEventTimeZone()
   {
      return mEventTimeZone;
   }

   public long getCalId()
   {
      return mCalId;
   }

   public double getLatitude()
   {
      return mLatitude;
   }

   public double getLongitude()
   {
      return mLongitude;
   }

   public int getLocationFlags()
   {
      return mLocationFlags;
   }

   public List<Tech149Attendee> getAttendees()
   {
      return mAttendees;
   }

   public String getOrganizer()
   {
      return mOrganizer;
   }

   /**
    * With the DEFAULT reminder type, the first reminder comes from ReminderUtils; otherwise the
    * stored minutes are returned. The same pattern is used for the second and third reminders.
    */
   public int getReminderMin(Context context)
   {
      if (mReminderType != REMINDER_TYPE_DEFAULT)
         return mReminderMin;
      return ReminderUtils.getDefaultReminder(context, this);
   }

   public int getReminderMin2(Context context)
   {
      if (mReminderType != REMINDER_TYPE_DEFAULT)
         return mReminderMin2;
      return ReminderUtils.getSecondDefaultReminder(context, this);
   }

   public int getReminderMin3(Context context)
   {
      if (mReminderType != REMINDER_TYPE_DEFAULT)
         return mReminderMin3;
      return ReminderUtils.getThirdDefaultReminder(context, this);
   }

   public String getEventCat()
   {
      return mEventCat;
   }

   public int getFgColor()
   {
      return mFgColor;
   }

   public int getRevisionCount()
   {
      return mRevisionCount;
   }

   /**
    * Resolves the DEFAULT type to 0 (an alert) when ReminderUtils has a default reminder, and to
    * -1 (none) otherwise. Any other stored type is returned as it is.
    */
   public int getResolvedReminderType(Context context)
   {
      if (mReminderType != REMINDER_TYPE_DEFAULT)
         return currentReminderType();
      if (ReminderUtils.getDefaultReminder(context, this) != -1)
         return 0;
      return -1;
   }

   public int getType()
   {
      return mType;
   }

   /**
    * The time setters and the category, icon and reminder setters also record a MODIFY bit; the
    * rest set only mModified.
    */
   public void setAllDay(boolean allDay)
   {
      if (mAllDay == allDay)
         return;
      mAllDay = allDay;
      mModified = true;
      mModifiedFields |= MODIFY_ALLDAY;
   }

   /**
    * The calendar id decides which calendar getCalendar returns, and so what isReadOnly and the
    * fallback colors are.
    */
   public void setCalId(long calId)
   {
      if (mCalId == calId)
         return;
      mCalId = calId;
      mModified = true;
   }

   public void setColor(int color)
   {
      if (mColor == color)
         return;
      mColor = color;
      mModified = true;
   }

   /**
    * Only the in-memory flag changes here; softDelete is the path that saves it and cleans up the
    * related rows.
    */
   public void setDeleted(boolean deleted)
   {
      if (mDeleted == deleted)
         return;
      mDeleted = deleted;
      mModified = true;
   }

   public void setExDeleted(boolean exDeleted)
   {
      if (mExDeleted == exDeleted)
         return;
      mExDeleted = exDeleted;
      mModified = true;
   }

   public void setDescription(String desc)
   {
      if (Utility.stringEquals(mDescription, desc))
         return;
      mDescription = desc;
      mModified = true;
   }

   public void setDirty(boolean dirty)
   {
      if (mDirty == dirty)
         return;
      mDirty = dirty;
      mModified = true;
   }

   public void setDirty1(int dirty)
   {
      if (mDirty_1 == dirty)
         return;
      mDirty_1 = dirty;
      mModified = true;
   }

   public void setEventCat(String category)
   {
      if (Utility.stringEquals(mEventCat, category))
         return;
      mEventCat = category;
      mModified = true;
      mModifiedFields |= MODIFY_EVENTCAT;
   }

   /**
    * Replaces the whole mask. addLocationFlags below ORs bits in and does nothing when
    * Utility.hasFlag already reports them set.
    */
   public void setLocationFlags(int locationFlags)
   {
      if (mLocationFlags == locationFlags)
         return;
      mLocationFlags = locationFlags;
      mModified = true;
   }

   public void addLocationFlags(int locationFlags)
   {
      if (Utility.hasFlag(mLocationFlags, locationFlags))
         return;
      mLocationFlags |= locationFlags;
      mModified = true;
   }

   public void setRRule(String rRule)
   {
      if (Utility.stringEquals(mRRule, rRule))
         return;
      mRRule = rRule;
      mModified = true;
   }

   public void setSource(String source)
   {
      if (Utility.stringEquals(mSource, source))
         return;
      mSource = source;
      mModified = true;
   }

   public void setExOriginalId(long exOriginalId)
   {
      if (mExOriginalId == exOriginalId)
         return;
      mExOriginalId = exOriginalId;
      mModified = true;
   }

   /**
    * DTEND counts for commitFull's venue-proposal clearing but not for hasTimeChanges.
    */
   public void setDTEnd(long dTEnd)
   {
      if (mDTEnd == dTEnd)
         return;
      mDTEnd = dTEnd;
      mModified = true;
      mModifiedFields |= MODIFY_DTEND;
   }

   public void setDTStart(long dTStart)
   {
      if (mDTStart == dTStart)
         return;
      mDTStart = dTStart;
      mModified = true;
      mModifiedFields |= MODIFY_DTSTART;
   }

   public void setExOriginalDtStart(long exOriginalDtStart)
   {
      if (mExOriginalDtStart == exOriginalDtStart)
         return;
      mExOriginalDtStart = exOriginalDtStart;
      mModified = true;
   }

   public void setEventTimeZone(String eventTimeZone)
   {
      if (Utility.stringEquals(mEventTimeZone, eventTimeZone))
         return;
      mEventTimeZone = eventTimeZone;
      mModified = true;
   }

   public void setTitle(String title)
   {
      if (Utility.stringEquals(mTitle, title))
         return;
      mTitle = title;
      mModified = true;

   }

   /**
    * Setting both to -1 makes getDisplayColors fall back to the category and then the calendar
    * colors.
    */
   public void clearColors()
   {
      setColor(-1);
      setFgColor(-1);
   }

   public void setFgColor(int color)
   {
      if (mFgColor == color)
         return;
      mFgColor = color;
      mModified = true;
   }

   public void setLatitude(double latitude)
   {
      if (mLatitude == latitude)
         return;
      mLatitude = latitude;
      mModified = true;
   }

   public void setLongitude(double longitude)
   {
      if (mLongitude == longitude)
         return;
      mLongitude = longitude;
      mModified = true;
   }

   public void setParentId(long parentId)
   {
      if (mParentId == parentId)
         return;
      mParentId = parentId;
      mModified = true;
   }

   public void setPosition(int position)
   {
      if (mPosition == position)
         return;
      mPosition = position;
      mModified = true;
   }

   public void setLocationCat(String locCat)
   {
      if (Utility.stringEquals(mLocationCat, locCat))
         return;
      mLocationCat = locCat;
      mModified = true;

   }

   public void setLocationId(String locationId)
   {
      if (Utility.stringEquals(mLocationId, locationId))
         return;
      mLocationId = locationId;
      mModified = true;
   }

   /**
    * A new text makes the old place data invalid: flag 32, location id and category are cleared,
    * and the coordinates go straight back to NOTSET (bypassing the setters) so that needsGeocoding
    * returns true again. MODIFY_LOCATION then makes the next commitFull clear venue proposals.
    */
   public void setLocationText(String locText)
   {
      if (Utility.stringEquals(mLocationText, locText))
         return;
      this.clearLocationFlags(32);
      this.setLocationId(null);
      this.setLocationCat(null);
      mLocationText = locText;
      mLatitude = LATLNG_NOTSET;
      mLongitude = LATLNG_NOTSET;
      mModified = true;
      mModifiedFields |= MODIFY_LOCATION;
   }

   /**
    * Country and city are not change-tracked, so setting them does not make the event modified.
    */
   public void setLocationCountry(String country)
   {
      mLocationCountry = country;
   }

   public void setLocationCity(String city)
   {
      mLocationCity = city;
   }

   public void setOrganizer(String organizer)
   {
      if (Utility.stringEquals(mOrganizer, organizer))
         return;
      mOrganizer = organizer;
      mModified = true;
   }

   public void setOwnerUserId(long ownerUserId)
   {
      if (mOwnerUserId == ownerUserId)
         return;
      mOwnerUserId = ownerUserId;
      mModified = true;
   }

   public void setRevisionCount(int revisionCount)
   {
      if (mRevisionCount == revisionCount)
         return;
      mRevisionCount = revisionCount;
      mModified = true;
   }

   public void setReminderMin(int reminderMin)
   {
      if (mReminderMin == reminderMin)
         return;
      mReminderMin = reminderMin;
      mModified = true;
      mModifiedFields |= MODIFY_REMINDERS;
   }

   public void setReminderMin2(int reminderMin)
   {
      if (mReminderMin2 == reminderMin)
         return;
      mReminderMin2 = reminderMin;
      mModified = true;
      mModifiedFields |= MODIFY_REMINDERS;

   }

   public void setReminderMin3(int reminderMin)
   {
      if (mReminderMin3 == reminderMin)
         return;
      mReminderMin3 = reminderMin;
      mModified = true;
      mModifiedFields |= MODIFY_REMINDERS;

   }

   public void setHasOccurrences(boolean hasOccurrences)
   {
      if (mHasOccurrences == hasOccurrences)
         return;
      mHasOccurrences = hasOccurrences;
      mModified = true;
   }

   public void setHasAttendeeData(boolean hasAttendeeData)
   {
      if (mHasAttendeeData == hasAttendeeData)
         return;
      mHasAttendeeData = hasAttendeeData;
      mModified = true;
   }

   public void setIconUrl(String iconUrlString)
   {
      if (Utility.stringEquals(mIconUrlString, iconUrlString))
         return;
      mIconUrlString = iconUrlString;
      mModified = true;
      mModifiedFields |= MODIFY_IMAGEURL;
   }

   public void setSubType(int subType)
   {
      if (mSubType == subType)
         return;
      mSubType = subType;
      mModified = true;
   }

   /**
    * With REMINDER_TYPE_NONE the minute fields are reset directly; MODIFY_REMINDERS is already
    * recorded, so those resets are written with the type.
    */
   public void setReminderType(int reminderType)
   {
      if (mReminderType == reminderType)
         return;
      mReminderType = reminderType;
      mModified = true;
      mModifiedFields |= MODIFY_REMINDERS;

      if (reminderType == REMINDER_TYPE_NONE)
      {
         mReminderMin = -1;
         mReminderMin2 = 0;
         mReminderMin3 = 0;
      }
   }

   /**
    * Changes only the in-memory status; updateStatus also updates the user's own attendee row, the
    * dirty flags and notifications.
    */
   public void setStatus(int status)
   {
      if (mStatus == status)
         return;
      mStatus = status;
      mModified = true;
   }

   public void setExternalId(String externalId)
   {
      if (Utility.stringEquals(mExternalId, externalId))
         return;
      mExternalId = externalId;
      mModified = true;
   }

   public String getExternalId()
   {
      return mExternalId;
   }

   /**
    * Reloads attendees, then joins their non-empty emails with ", ". For example, a@x and b@y give
    * "a@x, b@y". It returns null when no attendees are loaded, which includes events whose
    * attendee flag is off.
    */
   public String getAttendeeNames(Context context)
   {
      loadAttendees(context);
      String result = "";
      int attendeeCount = mAttendees != null ? mAttendees.size() : 0;
      if (attendeeCount == 0)
         return null;
      for (int ac = 0; ac < attendeeCount; ac++)
      {
         Tech149Attendee attendee = mAttendees.get(ac);
         String adrText = attendee.getEmail();
         if (Utility.isEmpty(adrText))
            continue;
         result += adrText;
         if (ac != (attendeeCount - 1))
            result += ", ";
      }
      return result;
   }

   public long getOwnerUserId()
   {
      return mOwnerUserId;
   }

   public boolean isDeleted()
   {
      return mDeleted;
   }

   public String getLocationId()
   {
      return mLocationId;
   }

   public long getParentId()
   {
      return mParentId;
   }

   public int getPosition()
   {
      return mPosition;
   }

   public String getLocationCat()
   {
      return mLocationCat;
   }

   public String getSource()
   {
      return mSource;
   }

   public boolean hasRRule()
   {
      return !Utility.isEmpty(mRRule);
   }

   /**
    * Resolves the display colors as {background, foreground} in this order: the event's own colors
    * (the background adjusted for the theme when the source is SOURCE_ANDROID_CALENDAR or
    * SOURCE_GOOGLE_CALENDAR), then the category colors, then the calendar colors, then the theme
    * defaults. For example, an own background with fg -1 keeps that background and takes the
    * foreground from the category when one is found.
    */
   public int[] getDisplayColors(Context context)
   {
      int curBg = mColor;
      int curFg = mFgColor;

      boolean hasBg = hasColor(curBg);
      boolean hasFg = hasColor(curFg);

      if (hasBg)
      {
         if (Utility.stringEquals(mSource, Tech149Event.SOURCE_ANDROID_CALENDAR) || Utility.stringEquals(mSource, Tech149Event.SOURCE_GOOGLE_CALENDAR))
            curBg = ThemeColors.adjustForTheme(curBg);
      }

      if (!hasBg || !hasFg)
      {
         if (!Utility.isEmpty(mEventCat))
         {
            Tech149Category category = Tech149Category.findByName(context, mUserId, mEventCat);
            if (category != null)
            {
               if (!hasBg)
                  curBg = category.getBackgroundColor();
               if (!hasFg)
                  curFg = category.getForegroundColor();

               hasBg = hasColor(curBg);
               hasFg = hasColor(curFg);
            }
         }
      }
      if (!hasBg || !hasFg)
      {
         Tech149Calendar calendar = getCalendar(context);
         if (calendar != null)
         {
            if (!hasBg)
               curBg = calendar.getDisplayColor();
            if (!hasFg)
               curFg = calendar.getFgColor();
            hasBg = hasColor(curBg);
            hasFg = hasColor(curFg);
         }
      }

      // A resolved value equal to ThemeColors.UNSET_COLOR passes hasColor but is replaced by
      // DEFAULT_COLOR.
      if (hasBg && curBg == ThemeColors.UNSET_COLOR)
         curBg = ThemeColors.DEFAULT_COLOR;
      if (hasFg && curFg == ThemeColors.UNSET_COLOR)
         curFg = ThemeColors.DEFAULT_COLOR;

      if (!hasBg)
         curBg = ThemeColors.DEFAULT_BG_COLOR;
      if (!hasFg)
         curFg = ThemeColors.DEFAULT_COLOR;

      return new int[] {
         curBg,
         curFg
      };
   }

   /**
    * Both -1 and 0 mean unset, so a color value of 0 can never be chosen explicitly.
    */
   private boolean hasColor(int c)
   {
      return (c != -1 && c != 0);
   }

   public boolean isExceptionDeleted()
   {
      return isException() && mExDeleted == true;
   }

   public int getSubType()
   {
      return mSubType;
   }

   public boolean isDirty()
   {
      return mDirty;
   }

   public int getDirty1()
   {
      return mDirty_1;
   }

   public int getModifiedFields()
   {
      return mModifiedFields;
   }

   public boolean isModified()
   {
      return mModified;
   }

   /**
    * Requires location text plus a latitude that is neither sentinel; the longitude is not
    * checked.
    */
   public boolean hasLocation()
   {
      if (Utility.isEmpty(mLocationText))
         return false;
      if (mLatitude != LATLNG_NOTSET && mLatitude != LATLNG_NOTRES)
         return true;
      return false;
   }

   /**
    * True only for spans longer than 86,400 seconds. For example, an exactly 24-hour span gives
    * false, and 24 hours and 1 second gives true.
    */
   public boolean isMultiDay()
   {
      long dtStartSec = mDTStart / 1000;
      long dtEndSec = mDTEnd / 1000;
      boolean isAnnual = (dtEndSec - dtStartSec) > (24 * 3600);
      return isAnnual;
   }

   public int getAttendeeCount()
   {
      if (!hasAttendees())
         return 0;
      return mAttendees.size();
   }

   public boolean hasAttendees()
   {
      return mAttendees != null;
   }

   public boolean hasAttendeeData()
   {
      return mHasAttendeeData;
   }

   public boolean hasTimeChanges()
   {
      return Utility.hasFlag(mModifiedFields, MODIFY_DTSTART) || Utility.hasFlag(mModifiedFields, MODIFY_ALLDAY) || Utility.hasFlag(mModifiedFields, MODIFY_REMINDERS);
   }

   /**
    * Only events from the three local sources listed can belong to another user. An unset owner (0
    * or less) or the user's own id returns false.
    */
   public boolean isOwnedByOther()
   {
      if (!Utility.stringEquals(mSource, SOURCE_149_BIRTHDAY) && !Utility.stringEquals(mSource, SOURCE_149_CALENDAR) && !Utility.stringEquals(mSource, SOURCE_149_TODO))
         return false;
      if (mOwnerUserId <= 0 || mOwnerUserId == mUserId)
         return false;
      return true;
   }

   public boolean hasOccurrences()
   {
      return mHasOccurrences;
   }

   /**
    * The cheap checks come first: an answer status, a birthday from a non-local source, or the
    * Outlook calendar source. The calendar lookup, which may query the provider, comes last, and a
    * missing calendar also counts as read-only.
    */
   public boolean isReadOnly(Context context)
   {
      if (mStatus == STATUS_INVITED || mStatus == STATUS_ACCEPTED || mStatus == STATUS_DECLINED || mStatus == STATUS_TENTATIVE)
         return true;
      if (mType == Tech149Event.TYPE_BIRTHDAY)
      {
         if (!isLocalSource())
            return true;
      }
      if (Utility.stringEquals(mSource, SOURCE_OUTLOOK_CALENDAR))
         return true;
      Tech149Calendar calendar = getCalendar(context);
      if (calendar == null)
         return true;
      return !calendar.isWritable();
   }

   /**
    * Tries the cached calendar first and falls back to a provider lookup only when mCalId is set.
    * A null result is logged and returned.
    */
   public Tech149Calendar getCalendar(Context context)
   {
      Tech149Calendar targetCal = Tech149Calendar.findCachedCalendarById(context, mUserId, mCalId);
      if (targetCal == null)
      {
         if (mCalId != -1)
            targetCal = Tech149Calendar.findCalendarById(context, mUserId, mCalId);
         if (targetCal == null)
         {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "Fuck. targetCal=null calId=" + mCalId);
         }
      }
      return targetCal;
   }

   /**
    * The four literals match the SOURCE_149 birthday, calendar, to-do and shared-calendar
    * constants; the holiday calendar source is not local.
    */
   public boolean isLocalSource()
   {
      return (Utility.stringEquals(mSource, "149_birthdays") || Utility.stringEquals(mSource, "149_calendar") || Utility.stringEquals(mSource, "149_todos") || Utility.stringEquals(mSource, "149_shared_calendar"));
   }

   /**
    * Holds every stored column except _id and user_id; the provider assigns the id, and save adds
    * user_id on insert. Title, description, location, timezone, rrule, icon, category and location
    * id/category are added only through putValueIfNotEmpty.
    */
   public ContentValues toContentValues()
   {
      ContentValues cv = new ContentValues();
      cv.put("source", mSource);
      cv.put("external_id", mExternalId);
      cv.put("deleted", mDeleted);
      cv.put("update_timestamp", mUpdateTimestamp);
      cv.put("type", mType);
      cv.put("subtype", mSubType);
      cv.put("color", mColor);
      cv.put("fg_color", mFgColor);
      cv.put("status", mStatus);
      cv.put("cal_id", mCalId);
      Utility.putValueIfNotEmpty(cv, "title", mTitle);
      Utility.putValueIfNotEmpty(cv, "description", mDescription);
      Utility.putValueIfNotEmpty(cv, "location_text", mLocationText);
      Utility.putValueIfNotEmpty(cv, "timezone", mEventTimeZone);
      cv.put("dt_start", mDTStart);
      cv.put("dt_end", mDTEnd);
      cv.put("all_day", mAllDay);
      cv.put("reminder_type", mReminderType);
      cv.put("reminder_min", mReminderMin);
      cv.put("reminder_min2", mReminderMin2);
      cv.put("reminder_min3", mReminderMin3);
      cv.put("has_attendee", mHasAttendeeData);
      cv.put("can_invite_attendees", mCanInviteAttendees);
      cv.put("organizer", mOrganizer);
      Utility.putValueIfNotEmpty(cv, "rrule", mRRule);
      cv.put("ex_original_id", mExOriginalId);
      cv.put("ex_original_dtstart", mExOriginalDtStart);
      cv.put("ex_deleted", mExDeleted);
      cv.put("has_occurrences", mHasOccurrences);
      Utility.putValueIfNotEmpty(cv, "icon_url", mIconUrlString);
      cv.put("latitude", mLatitude);
      cv.put("longitude", mLongitude);
      cv.put("revision_count", mRevisionCount);
      cv.put("flags", mLocationFlags);
      Utility.putValueIfNotEmpty(cv, "event_cat", mEventCat);
      Utility.putValueIfNotEmpty(cv, "location_id", mLocationId);
      Utility.putValueIfNotEmpty(cv, "location_cat", mLocationCat);
      cv.put("owner_user_id", mOwnerUserId);
      cv.put("parent_id", mParentId);
      cv.put("position", mPosition);
      cv.put("dirty", mDirty);
      cv.put("dirty_1", mDirty_1);
      return cv;
   }

   /**
    * Marks the event for saving without recording a field bit, as commitFull does after attendee
    * changes.
    */
   public void markModified()
   {
      mModified = true;
   }

   public void clearModified()
   {
      mModified = false;
      mModifiedFields = 0;
   }

   /**
    * Passes the names of the currently stored attendees, so syncAttendees only sees differences
    * that exist between the loaded list and the database.
    */
   public void commit(Context context, long userId)
   {
      commitFull(context, userId, getAttendeeNames(context), false, null, null);
   }

   public void commitWithProps(Context context, long userId, String attendeesString, boolean extDirty, List<Tech149EventXProp> xProps)
   {
      commitFull(context, userId, attendeesString, extDirty, null, xProps);
   }

   /**
    * The null attendee string reaches syncAttendees on an already stored event, which marks every
    * loaded attendee deleted; commitWithTodos behaves the same way.
    */
   public void commitWithXProps(Context context, long userId, List<Tech149EventXProp> xProps)
   {
      commitFull(context, userId, null, false, null, xProps);
   }

   public void commitWithTodos(Context context, long userId, List<Tech149ToDoItem> todos, List<Tech149EventXProp> xProps)
   {
      commitFull(context, userId, null, false, todos, xProps);
   }

   /**
    * The order of the steps matters. Time and location bits are read before saving because the
    * save clears them. For an existing row, nothing after the early return runs when the attendee
    * sync and the setters left nothing modified. For a new row, the row is inserted before
    * syncAttendees, which needs mCacheId. Reminders, to-do items, extra properties, the broadcast,
    * widgets and the range update follow the save.
    */
   public void commitFull(Context context, long userId, String attendeesString, boolean extDirty, List<Tech149ToDoItem> todos, List<Tech149EventXProp> xProps)
   {
      boolean wasCommitted = mCacheId != -1;
      boolean shouldGeocode = (mModifiedFields & MODIFY_LOCATION) == MODIFY_LOCATION || Utility.hasFlag(mModifiedFields, MODIFY_DTSTART) || Utility.hasFlag(mModifiedFields, MODIFY_DTEND)
         || Utility.hasFlag(mModifiedFields, MODIFY_ALLDAY);
      // New rows always get notifications; existing rows get them only when start, all-day or
      // reminders changed.
      boolean updateNotifs = !wasCommitted || hasTimeChanges();

      if (wasCommitted)
      {
         if (syncAttendees(context, attendeesString) > 0)
            markModified();
         if (isModified())
         {
            if (!isReadOnly(context))
            {
               setDirty(true);
               // dirty_1 is 4 for an update, plus 32 for extDirty and 0x40 for an icon change. For
               // example, both together give 4 | 32 | 64 = 100.
               int dflags = 4;
               if (extDirty)
                  dflags |= 32;
               if (Utility.hasFlag(mModifiedFields, MODIFY_IMAGEURL))
                  dflags |= 0x40;
               setDirty1(dflags);
            }
            saveChanges(context, userId);
            // Old venue proposals are invalidated right here.
            if (shouldGeocode)
            {
               VenueProposal.clearProposal(context, mCacheId);
            }
         }
         else
            return;
      }
      else
      {
         // A new exception first removes the stored occurrence for the same original event and
         // start, when the event has occurrences.
         if (hasOccurrences() && isException())
            Tech149Occurrence.removeOccurrence(context, userId, mExOriginalId, mExOriginalDtStart);
         if (!isExceptionDeleted())
         {
            setDirty(true);
            // New rows start with dirty_1 = 1, plus the same extDirty and icon bits as updates.
            int dflags = 1;
            if (extDirty)
               dflags |= 32;
            if (Utility.hasFlag(mModifiedFields, MODIFY_IMAGEURL))
               dflags |= 0x40;
            setDirty1(dflags);
            // Set before the insert so the new row stores has_attendee, and so that the
            // loadAttendees in syncAttendees runs after rows are added.
            setHasAttendeeData(!Utility.isEmpty(attendeesString));
            saveChanges(context, userId);
            syncAttendees(context, attendeesString);
         }
         else
         {
            // A deleted exception gets dirty_1 = 2, and only when the event is writable; it is
            // never given attendees.
            if (!isReadOnly(context))
            {
               setDirty(true);
               setDirty1(2);
            }
            saveChanges(context, userId);
         }
      }
      if (!isExceptionDeleted() && updateNotifs)
         ReminderUtils.updateEventNotifications(context, this, !wasCommitted);
      if (mType == TYPE_TODO && todos != null)
      {
         Tech149ToDoItem.saveToDoItems(context, this, todos);
      }
      if (xProps != null)
      {
         Tech149EventXProp.saveProps(context, userId, mCacheId, xProps);
      }
      if (wasCommitted)
      {
         broadcastAction(ACTION_EVENT_EDITUPD, mCacheId);
      }
      else
      {
         if (isExceptionDeleted())
            broadcastAction(ACTION_EVENT_EDITDELINSTANCE, getExOriginalId());
         else
            broadcastAction(ACTION_EVENT_EDITADD, -1);
      }
      BaseWidgetProvider.updateAllWidgets(context);
      CalUpdateService.startRangeUpdate(context, userId, mCacheId, 0);
   }

   /**
    * Records the user's answer. It sets the dirty columns, updates the user's own attendee row
    * when the list has one, and saves. Notifications are refreshed only when the status moves into
    * or out of STATUS_DECLINED, for example ACCEPTED to DECLINED but not ACCEPTED to TENTATIVE.
    * RSVP is then published and a range update requested.
    */
   public void updateStatus(Context context, int status)
   {
      if (status == mStatus)
         return;
      setDirty(true);
      setDirty1(CV_SCOPE_ATTENDEES);
      boolean statusChange = (status == STATUS_DECLINED || mStatus == STATUS_DECLINED);
      setStatus(status);

      // Attendees are loaded only if no list is present, and loadAttendees itself does nothing
      // without attendee data, so the loop may have nothing to update.
      if (!hasAttendees())
         loadAttendees(context);
      if (mAttendees != null)
      {
         for (Tech149Attendee attendee : mAttendees)
         {
            if (attendee.isSelf())
            {
               attendee.setStatus(status);
               attendee.saveForEvent(context, mUserId, mCacheId);
               break;
            }
         }
      }
      saveChanges(context, mUserId);
      if (statusChange)
         ReminderUtils.updateEventNotifications(context, this, false);

      broadcastAction(ACTION_EVENT_RSVP, mCacheId);
      CalUpdateService.startRangeUpdate(context, mUserId, mCacheId, 0);
   }

   /**
    * Replaces any loaded list with the rows stored for mCacheId; without attendee data the current
    * list is left as it is.
    */
   public void loadAttendees(Context context)
   {
      if (!mHasAttendeeData)
         return;
      mAttendees = Tech149Attendee.listForUserEvent(context, mUserId, mCacheId);
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   /**
    * The field order must match CREATOR.createFromParcel exactly. Null strings are written as "",
    * so they come back as empty strings, not null. Attendees follow as a count and then one
    * parcelable each. Location country and city are not written.
    */
   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeLong(mUserId);
      dest.writeInt(mType);
      dest.writeLong(mDTStart);

      dest.writeString(mSource != null ? mSource : "");
      dest.writeString(mExternalId != null ? mExternalId : "");
      dest.writeLong(mCacheId);
      dest.writeInt(mDeleted ? 1 : 0);
      dest.writeLong(mUpdateTimestamp);
      dest.writeInt(mStatus);
      dest.writeLong(mCalId);
      dest.writeString(mTitle != null ? mTitle : "");
      dest.writeString(mDescription != null ? mDescription : "");
      dest.writeString(mLocationText != null ? mLocationText : "");
      dest.writeDouble(mLatitude);
      dest.writeDouble(mLongitude);
      dest.writeString(mEventTimeZone != null ? mEventTimeZone : "");
      dest.writeLong(mDTEnd);
      dest.writeInt(mAllDay ? 1 : 0);
      dest.writeString(mRRule != null ? mRRule : "");
      dest.writeLong(mExOriginalId);
      dest.writeLong(mExOriginalDtStart);
      dest.writeInt(mExDeleted ? 1 : 0);
      dest.writeInt(mHasOccurrences ? 1 : 0);
      dest.writeInt(mReminderType);
      dest.writeInt(mReminderMin);
      dest.writeInt(mReminderMin2);
      dest.writeInt(mReminderMin3);
      dest.writeInt(mHasAttendeeData ? 1 : 0);
      dest.writeInt(mCanInviteAttendees ? 1 : 0);
      dest.writeString(mOrganizer != null ? mOrganizer : "");
      dest.writeString(mIconUrlString != null ? mIconUrlString : "");
      dest.writeInt(mSubType);
      dest.writeInt(mColor);
      dest.writeInt(mFgColor);
      dest.writeInt(mModified ? 1 : 0);
      dest.writeInt(mModifiedFields);
      dest.writeInt(mRevisionCount);
      dest.writeString(mEventCat != null ? mEventCat : "");
      dest.writeInt(mLocationFlags);
      dest.writeString(mLocationId != null ? mLocationId : "");
      dest.writeString(mLocationCat != null ? mLocationCat : "");
      dest.writeLong(mOwnerUserId);
      dest.writeLong(mParentId);
      dest.writeInt(mPosition);
      dest.writeInt(mDirty ? 1 : 0);
      dest.writeInt(mDirty_1);

      if (mAttendees == null)
         dest.writeInt(0);
      else
      {
         dest.writeInt(mAttendees.size());
         for (Tech149Attendee att : mAttendees)
         {
            dest.writeParcelable(att, flags);
         }
      }
   }

   /**
    * The first three values go through the public constructor, which throws for a userId of zero
    * or less, so only events with a valid user can be unparcelled.
    */
   public static final Parcelable.Creator<Tech149Event> CREATOR = new Parcelable.Creator<Tech149Event>()
   {
      @Override
      public Tech149Event createFromParcel(Parcel in)
      {
         long userId = in.readLong();
         int type = in.readInt();
         long dtstart = in.readLong();

         Tech149Event newEvent = new Tech149Event(userId, type, dtstart);
         newEvent.mSource = in.readString();
         newEvent.mExternalId = in.readString();
         newEvent.mCacheId = in.readLong();
         newEvent.mDeleted = in.readInt() == 1 ? true : false;
         newEvent.mUpdateTimestamp = in.readLong();
         newEvent.mStatus = in.readInt();
         newEvent.mCalId = in.readLong();
         newEvent.mTitle = in.readString();
         newEvent.mDescription = in.readString();
         newEvent.mLocationText = in.readString();
         newEvent.mLatitude = in.readDouble();
         newEvent.mLongitude = in.readDouble();
         newEvent.mEventTimeZone = in.readString();
         newEvent.mDTEnd = in.readLong();
         newEvent.mAllDay = in.readInt() == 1 ? true : false;
         newEvent.mRRule = in.readString();
         newEvent.mExOriginalId = in.readLong();
         newEvent.mExOriginalDtStart = in.readLong();
         newEvent.mExDeleted = in.readInt() == 1 ? true : false;
         newEvent.mHasOccurrences = in.readInt() == 1 ? true : false;
         newEvent.mReminderType = in.readInt();
         newEvent.mReminderMin = in.readInt();
         newEvent.mReminderMin2 = in.readInt();
         newEvent.mReminderMin3 = in.readInt();
         newEvent.mHasAttendeeData = in.readInt() == 1 ? true : false;
         newEvent.mCanInviteAttendees = in.readInt() == 1 ? true : false;
         newEvent.mOrganizer = in.readString();
         newEvent.mIconUrlString = in.readString();
         newEvent.mSubType = in.readInt();
         newEvent.mColor = in.readInt();
         newEvent.mFgColor = in.readInt();
         // The change state is restored, so an unsaved edit is still pending after the event
         // crosses a parcel.
         newEvent.mModified = in.readInt() == 1 ? true : false;
         newEvent.mModifiedFields = in.readInt();
         newEvent.mRevisionCount = in.readInt();
         newEvent.mEventCat = in.readString();
         newEvent.mLocationFlags = in.readInt();
         newEvent.mLocationId = in.readString();
         newEvent.mLocationCat = in.readString();
         newEvent.mOwnerUserId = in.readLong();
         newEvent.mParentId = in.readLong();
         newEvent.mPosition = in.readInt();
         newEvent.mDirty = in.readInt() == 1 ? true : false;
         newEvent.mDirty_1 = in.readInt();

         int acct = in.readInt();
         // A count of 0 restores a null list, so an empty loaded list becomes null and
         // hasAttendees turns false.
         if (acct > 0)
         {
            newEvent.mAttendees = new ArrayList<Tech149Attendee>();
            for (int ac = 0; ac < acct; ac++)
            {
               Tech149Attendee attendee = in.readParcelable(Tech149Attendee.class.getClassLoader());
               newEvent.mAttendees.add(attendee);
            }
         }
         else
            newEvent.mAttendees = null;
         return newEvent;
      }

      @Override
      public Tech149Event[] newArray(int size)
      {
         return new Tech149Event[size];
      }
   };
}
