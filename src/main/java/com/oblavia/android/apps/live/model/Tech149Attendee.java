/*
 * Represents one attendee of an event as a row in the attendees table, reached through the content
 * resolver, together with helpers to query, search and sort lists of attendees. Instances come
 * from the cursor constructor (through queryOne and listForUserEvent), from the copy constructor,
 * from a Parcel, or from the userId/eventId constructor. They are written back through
 * saveForEvent, which inserts when there is no cache id and otherwise updates only when the
 * modified flag is set. Every setter raises that flag only on a real change, and the cursor
 * constructor clears it, so an untouched loaded attendee is not rewritten. The cache id, user id,
 * deleted flag, timestamp and modified flag live in Tech149BaseModel and are shared with its save
 * and delete helpers.
 */
package com.oblavia.android.apps.live.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.provider.EventsContract.AttendeesContract;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class Tech149Attendee extends Tech149BaseModel implements Parcelable {
    private static final String TAG = "Tech149Attendee";

    /**
     * The attendee status is unknown because they have not responded to the
     * invitation.
     */
    public final static int STATUS_NONE = 0;

    /**
     * The attendee has accepted the invitation.
     */
    public final static int STATUS_ACCEPTED = 1;

    /**
     * The attendee has declined the invitation.
     */
    public final static int STATUS_DECLINED = 2;

    /**
     * The attendee has been invited and not responded yet.
     */
    public final static int STATUS_INVITED = 3;

    /**
     * The attendee's response is tentative.
     */
    public final static int STATUS_TENTATIVE = 4;

    /**
     * Columns read by every query here. The cursor constructor looks up each column it reads by
     * name, so any column it reads must stay in this list.
     */
    private static final String[] sProjection = {
                                                "_id",
                                                "user_id",
                                                "deleted",
                                                "update_timestamp",
                                                "event_id",

                                                "fullname",
                                                "firstname",
                                                "lastname",
                                                "gender",
                                                "email",
                                                "mobile",
                                                "picture_url",
                                                "comments",
                                                "external_id",

                                                "self",
                                                "status",
                                                "type",
                                                "relationship",
                                            };

    /** The local integer ID of the event to which this attendee belongs. */
    private long mEventId = -1L;

    /** The external identity of the entity associated with the attendee. */
    private String mExternalId = null;

    /** The attendee's full name */
    private String mFullName = null;

    /** The attendee's first name */
    private String mFirstName = null;

    /** The attendee's last name */
    private String mLastName = null;

    /** The attendee's gender */
    private String mGender = null;

    /** The attendee's e-mail address */
    private String mEMail = null;

    /** The attendee's mobile phone number */
    private String mMobile = null;

    /** The URL pointing to the attendee's icon representation. */
    private String mIconUrlString = null;

    /** The attendee's free form comments. */
    private String mComments = null;

    /** Indicates whether this attendee is the user. */
    private boolean mSelf = false;

    /** The attendee status. */
    private int mStatus = -1;

    /** The attendee's type. */
    private int mType = -1;

    /** The attendee's relationship. */
    private int mRelationship = -1;

    /**
     * Builds a new, unsaved attendee: the base constructor sets cache id -1 and modified true, so
     * the first saveForEvent inserts it. The base constructor throws for userId <= 0, and this one
     * throws for eventId <= 0.
     */
    public Tech149Attendee(long userId, long eventId) {
        super(userId);
        // Sanity Check
        if (eventId <= 0L) {
            throw new IllegalArgumentException("eventId must not be <= 0.");
        }
        mEventId = eventId;
    }

    /**
     * Utility function to hard-delete all attendees associated with the provided user and eventId.
     */
    public static void hardDeleteForEvent(Context context, long userId, long eventId) {
        // Sanity Check. All are required.
        if (eventId <= 0L || userId <= 0L) {
            throw new IllegalArgumentException("Invalid eventId or userId provided. userId=" + userId + " eventId=" + eventId);
        }

        // Build the selection
        String[] whereParts = new String[]{
                "user_id" + "=? AND ",
                "event_id" + "=?",
        };
        // Joins to "user_id=? AND event_id=?". The trailing " AND " in the first part supplies the
        // separator, which is why the join string is empty.
        String where = TextUtils.join("", whereParts);
        // Perform the delete
        String[] selectionArgs = new String[] { String.valueOf(userId), String.valueOf(eventId) };
        // Removes matching rows outright, whether or not they carry the deleted flag. afc is the
        // number of rows removed and is logged only when at least one row went.
        int afc = context.getContentResolver().delete(AttendeesContract.defaultUri, where, selectionArgs);
        if (afc > 0) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "Hard deleted attendees for eventId=" + eventId + " afc=" + afc);
        }
    }
    /**
     * Returns this object to the state of a new, unsaved attendee for eventId. A cache id of -1
     * makes the next saveForEvent insert a fresh row instead of updating the old one, and modified
     * is forced to true.
     */
    public void reset(long eventId) {
        super.setCacheId(-1L);
        super.setDeleted(false);
        super.setModified(true);
        super.setUpdateTimestamp(-1L);
        mEventId = eventId;
        mExternalId = null;
        mFullName = null;
        mFirstName = null;
        mLastName = null;
        mGender = null;
        mEMail = null;
        mMobile = null;
        mIconUrlString = null;
        mComments = null;
        mSelf = false;
        mStatus = -1;
        mType = -1;
        mRelationship = -1;
    }

    /**
     * Finds an attendee within the list of provided attendees based on e-mail address.
     *
     * @param attendees
     * @param email
     *
     * @return attendee
     */
    private static Tech149Attendee findByEmail(List<Tech149Attendee> attendees, String email) {
        Tech149Attendee rVal = null;
        // Returns null for a null or empty list or an empty e-mail. Otherwise it returns the first
        // attendee in list order whose e-mail matches and that is not flagged deleted, so a
        // deleted duplicate earlier in the list is passed over.
        if (attendees != null && !attendees.isEmpty() && !Utility.isEmpty(email)) {
            for (Tech149Attendee attendee : attendees) {
                if (Utility.stringEquals(email, attendee.getEmail()) && !attendee.isDeleted()) {
                    rVal = attendee;
                    break;
                }
            }
        }
        return rVal;
    }

    /**
     * Finds an attendee within the list of provided attendees based on external id.
     *
     * @param attendees
     * @param externalId
     *
     * @return attendee
     */
    private static Tech149Attendee findByExternalId(List<Tech149Attendee> attendees, String externalId) {
        Tech149Attendee rVal = null;
        // Same search as findByEmail, keyed on the external id instead.
        if (attendees != null && !attendees.isEmpty() && !Utility.isEmpty(externalId)) {
            for (Tech149Attendee attendee : attendees) {
                if (Utility.stringEquals(externalId, attendee.getExternalId()) && !attendee.isDeleted()) {
                    rVal = attendee;
                    break;
                }
            }
        }
        return rVal;
    }

    /**
     * Finds an attendee within the list of provided attendees based on the caller-provided mode and parameter.
     *
     * @param attendees
     * @param mode 1 to match on external id, 0 to match on e-mail address.
     * @param param associated with the mode.
     *
     * @return attendee
     */
    public static Tech149Attendee findAttendee(List<Tech149Attendee> attendees, int mode, String param) {
        Tech149Attendee rVal = null;
        // Any mode other than 1 or 0 matches nothing and returns null, as do the null and empty
        // cases of the two finders.
        if (mode == 1) {
            rVal = findByExternalId(attendees, param);
        } else if (mode == 0) {
            rVal = findByEmail(attendees, param);
        }
        return rVal;
    }

    /**
     * Returns the first non-deleted attendee whose relationship is anything but 2, including the
     * unset value -1. Returns null when the list is null, empty, or holds no such attendee.
     */
    public static Tech149Attendee findFirstPrimary(List<Tech149Attendee> attendees) {
        Tech149Attendee rVal = null;
        if (attendees != null && !attendees.isEmpty()) {
            for (Tech149Attendee attendee : attendees) {
                if (attendee.getRelationship() != 2 && !attendee.isDeleted()) {
                    rVal = attendee;
                    break;
                }
            }
        }
        return rVal;
    }

    /**
     * Counterpart of findFirstPrimary: returns the first non-deleted attendee whose relationship
     * is exactly 2.
     */
    public static Tech149Attendee findFirstSecondary(List<Tech149Attendee> attendees) {
        Tech149Attendee rVal = null;
        if (attendees != null && !attendees.isEmpty()) {
            for (Tech149Attendee attendee : attendees) {
                if (attendee.getRelationship() == 2 && !attendee.isDeleted()) {
                    rVal = attendee;
                    break;
                }
            }
        }
        return rVal;
    }

    /**
     * Runs a query with sProjection and builds an attendee from the first row only, so when
     * several rows match, sortBy decides which one wins. Returns null when no row matches. The
     * finally block closes the cursor whether or not construction throws.
     */
    private static Tech149Attendee queryOne(Context context, long userId, Uri contentUri, String where, String[] selectionArgs, String sortBy) {
        Tech149Attendee rVal = null;
         // Query
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                                                        contentUri,
                                                        sProjection,
                                                        where,
                                                        selectionArgs,
                                                        sortBy);
            if (cursor.getCount() > 0) {
                // A fresh cursor sits before the first row, and the constructor reads from the
                // current row, so the cursor must be moved first.
                cursor.moveToFirst();
                rVal = new Tech149Attendee(userId, cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rVal;
    }

    /**
     * Loads every attendee of the event owned by userId that is not flagged deleted, in provider
     * order. Returns an empty list, not null, when none match, and throws for non-positive ids.
     */
    public static List<Tech149Attendee> listForUserEvent(Context context, long userId, long eventId) {
        // Sanity Check. All are required.
        if (eventId <= 0L || userId <= 0L) {
            throw new IllegalArgumentException("Invalid eventId or userId provided.");
        }

        // Fetch
        String[] whereParts = new String[]{
                "user_id" + "=? AND ",
                "event_id" + "=? AND ",
                "deleted" + "<>?"
        };
        // Joins to "user_id=? AND event_id=? AND deleted<>?". With the argument "1", rows whose
        // deleted column is 1 are excluded.
        String where = TextUtils.join("", whereParts);
        String[] selectionArgs = new String[]{
                                                Long.valueOf(userId).toString(),
                                                Long.valueOf(eventId).toString(),
                                                "1"    // not deleted
                                            };
        Cursor cursor = null;
        List<Tech149Attendee> rVal = new ArrayList<Tech149Attendee>();
        try {
           cursor = context.getContentResolver().query(
                                                        AttendeesContract.defaultUri,
                                                        sProjection,
                                                        where,
                                                        selectionArgs,
                                                        null);
            if (cursor.getCount() > 0) {
                // A new cursor starts before the first row, so moveToNext visits every row from
                // the first onward.
                while(cursor.moveToNext()) {
                    rVal.add(new Tech149Attendee(userId, cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rVal;
    }

    /**
     * Looks up an attendee by external id among the user's rows through queryOne. This selection
     * does not filter on the deleted column, so a soft-deleted row can be returned. Returns null
     * when nothing matches.
     */
    public static Tech149Attendee loadByExternalId(Context context, long userId, String sourceExternalId) {
        // Sanity Check. All are required.
        if (userId <= 0L || Utility.isEmpty(sourceExternalId)) {
            throw new IllegalArgumentException("Invalid userId or externalId provided.");
        }

        // Fetch
        String[] whereParts = new String[]{
                "external_id" + "=? AND ",
                "user_id" + "=?"
        };
        String where = TextUtils.join("", whereParts);
        String[] selectionArgs = new String[]{
                                                sourceExternalId,
                                                Long.valueOf(userId).toString()
                                            };
        return queryOne(context, userId, AttendeesContract.defaultUri, where, selectionArgs, null);

    }

    /**
     * Looks up one attendee by its local row id, limited to rows of userId so that another user's
     * row is not returned. Returns null when not found.
     */
    public static Tech149Attendee loadByCacheId(Context context, long userId, long cacheId) {
        // Sanity Check. All are required.
        if (userId <= 0L || cacheId <= 0L) {
            throw new IllegalArgumentException("Invalid userId or cacheId provided.");
        }

        // Fetch
        String[] whereParts = new String[]{
                "_id" + "=? AND ",
                "user_id" + "=?"
        };
        String where = TextUtils.join("", whereParts);
        String[] selectionArgs = new String[]{
                                                Long.valueOf(cacheId).toString(),
                                                Long.valueOf(userId).toString()
                                            };
        return queryOne(context, userId, AttendeesContract.defaultUri, where, selectionArgs, null);
    }

    public String getComments() {
        return mComments;
    }

    /**
     * Picks the first usable name. That is the full name when it is not empty; else first and last
     * name joined by a space; else whichever of the two is non-null, trimmed; else the e-mail. For
     * example, full name null, first name "" and last name "Lee" gives " Lee", trimmed to "Lee".
     * If both names are "", the result is the empty string and the e-mail is not used, because
     * only a null name falls through to it. Returns null when nothing is set.
     */
    public String getDisplayName() {
        String rVal = null;
        // Construct seeded display name in the event no full name is provided
        if (!Utility.isEmpty(mFullName)) {
            rVal = mFullName;
        } else {
            if (mLastName != null && mFirstName != null) {
                rVal = mFirstName + " " + mLastName;
            } else if (mFirstName != null) {
                rVal = mFirstName;
            } else if (mLastName != null) {
                rVal = mLastName;
            }
            if (rVal != null) {
                rVal = rVal.trim();
            } else if (!Utility.isEmpty(mEMail)) {
                rVal = mEMail;
            }
        }
        return rVal;
    }

    public String getEmail() {
        return mEMail;
    }

    public long getEventId() {
        return mEventId;
    }

    public String getExternalId() {
        return mExternalId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getFullName() {
        return mFullName;
    }

    public String getGender() {
        return mGender;
    }

    public String getIconUrl() {
        return mIconUrlString;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getMobile() {
        return mMobile;
    }

    public int getRelationship() {
        return mRelationship;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getType() {
        return mType;
    }

    public boolean isSelf() {
        return mSelf;
    }

    /**
     * Starts from the base values (deleted, update_timestamp) and adds each text field only when
     * Utility.isEmpty rejects it. On an update, a field that is now empty therefore leaves its
     * stored column as it was. event_id and user_id are not added here; saveForEvent adds them for
     * inserts only.
     */
    @Override
    public ContentValues toContentValues(Context context) {
        // Set the parent's properties
        ContentValues values = super.toContentValues(context);

        // Set the current object's properties
        if (!Utility.isEmpty(mFullName)) {
            values.put("fullname", mFullName);
        }
        if (!Utility.isEmpty(mFirstName)) {
            values.put("firstname", mFirstName);
        }
        if (!Utility.isEmpty(mLastName)) {
            values.put("lastname", mLastName);
        }
        if (!Utility.isEmpty(mGender)) {
            values.put("gender", mGender);
        }
        if (!Utility.isEmpty(mEMail)) {
            values.put("email", mEMail);
        }
        if (!Utility.isEmpty(mMobile)) {
            values.put("mobile", mMobile);
        }
        if (!Utility.isEmpty(mIconUrlString)) {
            values.put("picture_url", mIconUrlString);
        }
        if (!Utility.isEmpty(mComments)) {
            values.put("comments", mComments);
        }
        if (!Utility.isEmpty(mExternalId)) {
            values.put("external_id", mExternalId);
        }
        // Set properties on which there are integrity constraints
        values.put("self", mSelf);
        // These flag and code columns are always written, including the -1 defaults of status,
        // type and relationship.
        values.put("status", mStatus);
        values.put("type", mType);
        values.put("relationship", mRelationship);
        return values;
    }

    @Override
    protected String getTableName() {
        return "attendees";
    }

    @Override
    protected Uri getContentUri() {
        return AttendeesContract.defaultUri;
    }

    /**
     * Each setter below leaves the object untouched when the value is unchanged. The modified
     * flag, and with it the update in saveForEvent, therefore follows only a real change.
     */
    public void setComments(String comments) {
        if (Utility.stringEquals(mComments, comments)) {
            return;
        }
        mComments = comments;
        super.setModified(true);
    }

    public void setEmail(String email) {
        if (Utility.stringEquals(mEMail, email)) {
            return;
        }
        mEMail = email;
        super.setModified(true);
    }

    public void setExternalId(String externalId) {
        if (Utility.stringEquals(mExternalId, externalId)) {
            return;
        }
        mExternalId = externalId;
        super.setModified(true);
    }

    public void setFirstName(String firstName) {
        if (Utility.stringEquals(mFirstName, firstName)) {
            return;
        }
        mFirstName = firstName;
        super.setModified(true);
    }

    public void setFullName(String fullName) {
        if (Utility.stringEquals(mFullName, fullName)) {
            return;
        }
        mFullName = fullName;
        super.setModified(true);
    }

    public void setIconUrl(String urlString) {
        if (Utility.stringEquals(mIconUrlString, urlString)) {
            return;
        }
        mIconUrlString = urlString;
        super.setModified(true);
    }

    public void setLastName(String lastName) {
        if (Utility.stringEquals(mLastName, lastName)) {
            return;
        }
        mLastName = lastName;
        super.setModified(true);
    }

    public void setMobile (String mobile) {
        if (Utility.stringEquals(mMobile, mobile)) {
            return;
        }
        mMobile = mobile;
        super.setModified(true);
    }

    public void setRelationship(int relationship) {
        if (mRelationship == relationship) {
            return;
        }
        mRelationship = relationship;
        super.setModified(true);
    }

    public void setSelf(boolean self) {
        if (mSelf == self) {
            return;
        }
        mSelf = self;
        super.setModified(true);
    }

    public void setStatus(int status) {
        if (mStatus == status) {
            return;
        }
        mStatus = status;
        super.setModified(true);
    }

    public void setType(int typ) {
        if (mType == typ) {
            return;
        }
        mType = typ;
        super.setModified(true);
    }

    /**
     * Stamps the current time, then either updates the existing row when modified, or inserts a
     * new row tied to eventId and userId. An existing attendee cannot move to another event: a
     * different eventId throws, but only when there is something to update. A persisted attendee
     * that is not modified is not written, though its in-memory timestamp has already moved.
     */
    public void saveForEvent(Context context, long userId, long eventId) {
        // Sanity Check
        if (eventId <= 0L) {
            throw new IllegalArgumentException("eventId must not be <= 0.");
        }
        // Set the timestamp
        Calendar cal = Calendar.getInstance();
        // setUpdateTimestamp does not touch the modified flag, so stamping the time here does not
        // by itself force an update.
        super.setUpdateTimestamp(cal.getTimeInMillis());
        // Get the content
        ContentValues cv = this.toContentValues(context);
        // See if we are already persisted
        if (super.getCacheId() > 0L) {
            // We are. Only update when modified.
            if (isModified()) {
                // Ensure eventId is not trying to get changed
                if (mEventId != eventId) {
                    throw new IllegalArgumentException("cannot update eventId of an existing attendee.");
                }

                // Perform the update
                super.update2(context, cv);
                super.setModified(false);
            }
        } else {
            // We're not persisted. Perform the insert.
            mEventId = eventId;
            // On insert, the passed eventId and userId replace whatever the object held. setUserId
            // may raise the modified flag, which is cleared again after insert2.
            super.setUserId(userId);
            cv.put("event_id", mEventId);
            cv.put("user_id", userId);
            // Perform the insert
            super.insert2(context, cv);
            // Clear the modified flag
            super.setModified(false);
        }
    }

    /**
     * Builds an attendee from the cursor's current row; the caller positions the cursor and is
     * responsible for closing it. super(userId) throws for userId <= 0.
     */
    public Tech149Attendee (long userId, Cursor attendeeCursor) {
        super(userId);
        // Set Up the Parent
        super.setUserId(userId);
        super.setCacheId(attendeeCursor.getLong(attendeeCursor.getColumnIndex("_id")));
        super.setDeleted(attendeeCursor.getInt(attendeeCursor.getColumnIndex("deleted")) == 1);
        super.setUpdateTimestamp(attendeeCursor.getLong(attendeeCursor.getColumnIndex("update_timestamp")));
        // Must follow setCacheId and setDeleted, which raise the flag when their value changes.
        // Clearing it here marks the object as matching its stored row.
        super.setModified(false);

        // Set Up the Current Object
        mEventId = attendeeCursor.getLong(attendeeCursor.getColumnIndex("event_id"));

        mFullName =  attendeeCursor.getString(attendeeCursor.getColumnIndex("fullname"));
        mFirstName =  attendeeCursor.getString(attendeeCursor.getColumnIndex("firstname"));
        mLastName =  attendeeCursor.getString(attendeeCursor.getColumnIndex("lastname"));
        mGender =  attendeeCursor.getString(attendeeCursor.getColumnIndex("gender"));
        mEMail =  attendeeCursor.getString(attendeeCursor.getColumnIndex("email"));
        mMobile =  attendeeCursor.getString(attendeeCursor.getColumnIndex("mobile"));
        mIconUrlString =  attendeeCursor.getString(attendeeCursor.getColumnIndex("picture_url"));
        mComments =  attendeeCursor.getString(attendeeCursor.getColumnIndex("comments"));
        mExternalId = attendeeCursor.getString(attendeeCursor.getColumnIndex("external_id"));

        // The self column is stored as an integer, and only 1 reads as true.
        mSelf = attendeeCursor.getInt(attendeeCursor.getColumnIndex("self")) == 1;
        mStatus = attendeeCursor.getInt(attendeeCursor.getColumnIndex("status"));
        mType = attendeeCursor.getInt(attendeeCursor.getColumnIndex("type"));
        mRelationship = attendeeCursor.getInt(attendeeCursor.getColumnIndex("relationship"));
    }

    /**
     * Copies every field, including the deleted state and the modified flag. It runs the
     * no-argument base constructor, so no userId check is made here.
     */
    public Tech149Attendee (Tech149Attendee another) {
       // Set Up the Parent
        super.setUserId(another.getUserId());
        super.setCacheId(another.getCacheId());
        super.setDeleted(another.isDeleted());
        super.setUpdateTimestamp(another.getUpdateTimestamp());
        // Copied after setCacheId and setDeleted, because those may have raised the flag.
        super.setModified(another.isModified());

        mEventId = another.mEventId;

        mExternalId = another.mExternalId;

        mFullName = another.mFullName;
        mFirstName = another.mFirstName;
        mLastName = another.mLastName;
        mGender = another.mGender;
        mEMail = another.mEMail;
        mMobile = another.mMobile;
        mIconUrlString = another.mIconUrlString;
        mComments = another.mComments;

        mSelf = another.mSelf;
        mStatus = another.mStatus;
        mType = another.mType;
        mRelationship = another.mRelationship;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR.createFromParcel exactly, because a
        // Parcel carries no field names. Null strings below are written as empty strings, so they
        // come back as "" rather than null.
        dest.writeLong(this.getUserId());
        dest.writeLong(mEventId);
        dest.writeLong(this.getCacheId());
        dest.writeInt(this.isDeleted() ? 1 : 0);
        dest.writeLong(this.getUpdateTimestamp());

        dest.writeString(mExternalId == null ? "" : mExternalId);

        dest.writeString(mFullName == null ? "" : mFullName);
        dest.writeString(mFirstName == null ? "" : mFirstName);
        dest.writeString(mLastName == null ? "" : mLastName);
        dest.writeString(mGender == null ? "" : mGender);
        dest.writeString(mEMail == null ? "" : mEMail);
        dest.writeString(mMobile == null ? "" : mMobile);
        dest.writeString(mIconUrlString == null ? "" : mIconUrlString);
        dest.writeString(mComments == null ? "" : mComments);

        dest.writeInt(mSelf ? 1 : 0);
        dest.writeInt(mStatus);
        dest.writeInt(mType);
        dest.writeInt((mRelationship));

        // Written last so that the reader can restore it after its setters have raised the flag.
        dest.writeInt(this.isModified() ? 1 : 0);
    }

    public static final Parcelable.Creator<Tech149Attendee> CREATOR = new Parcelable.Creator<Tech149Attendee>() {
        @Override
        public Tech149Attendee createFromParcel(Parcel source) {
            long userId = source.readLong();
            long eventId = source.readLong();

            // Goes through the checking constructor, so the parcel must carry a userId and an
            // eventId above 0, or reading throws IllegalArgumentException.
            Tech149Attendee rVal = new Tech149Attendee(userId, eventId);
            rVal.setCacheId(source.readLong());
            rVal.setDeleted(source.readInt() == 1);
            rVal.setUpdateTimestamp(source.readLong());

            rVal.mExternalId = source.readString();

            rVal.mFullName = source.readString();
            rVal.mFirstName = source.readString();
            rVal.mLastName = source.readString();
            rVal.mGender = source.readString();
            rVal.mEMail = source.readString();
            rVal.mMobile = source.readString();
            rVal.mIconUrlString = source.readString();
            rVal.mComments = source.readString();

            rVal.mSelf = source.readInt() == 1;
            rVal.mStatus = source.readInt();
            rVal.mType = source.readInt();
            rVal.mRelationship = source.readInt();

            // Restored last because setCacheId and setDeleted above may raise the flag; this line
            // replaces that with the written value.
            rVal.setModified(source.readInt() == 1);
            return rVal;
        }

        @Override
        public Tech149Attendee[] newArray(int size) {
            return new Tech149Attendee[size];
        }
    };
    /**
     * Attendees with relationship 2 go ahead of all others. Within each group they are ordered by display name
     * using a Collator for the default locale, taken once when the comparator is created. An
     * attendee with no display name sorts before one that has a name.
     */
    public static final Comparator<Tech149Attendee> ATTENDEE_COMPARATOR = new Comparator<Tech149Attendee>() {
        // One Collator, for the locale current when this comparator was created, shared by every
        // compare call.
        private final Collator sCollator = Collator.getInstance();
        @Override
        public int compare(Tech149Attendee object1, Tech149Attendee object2) {
            int rVal = 0;
            if (object1.getRelationship() == 2 && object2.getRelationship() != 2) {
                rVal = -1;    // Relationship 2 sorts first
            } else if (object2.getRelationship() == 2 && object1.getRelationship() != 2) {
                rVal = 1;    // Relationship 2 sorts first
            } else {
                String name1 = object1.getDisplayName();
                String name2 = object2.getDisplayName();
                if (name1 == null && name2 == null) {
                    rVal = 0;
                } else if (name1 == null && name2 != null) {
                    rVal = -1;
                } else if (name1 != null && name2 == null) {
                    rVal = 1;
                } else {
                    rVal = sCollator.compare(name1, name2);
                }
            }
            return rVal;
        }
    };
}
