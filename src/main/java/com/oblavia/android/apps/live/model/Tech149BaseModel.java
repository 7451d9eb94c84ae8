/*
 * Holds the shared bookkeeping of a stored model (local row id, owning user, soft-delete flag,
 * modified flag and update timestamp) and the content-resolver calls that persist it. Subclasses
 * supply the content URI, the table name used in log messages, and extra columns by extending
 * toContentValues; save, insert2 and update2 then write those values. A cache id of -1 means the
 * object is not yet stored: save uses it to choose insert over update, and insert2 fills it from
 * the returned URI.
 */
package com.oblavia.android.apps.live.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.oblavia.android.apps.live.framework.DebugLog;

import java.util.Calendar;

public abstract class Tech149BaseModel {
    static final String TAG = "Tech149BaseModel";

    /** The local integer ID corresponding to the local database table rows of this object type. */
    private long mCacheId = -1L;

    /** The ID of the user owning this object. */
    private long mUserId = -1L;

    /** Deletion Flag. */
    private boolean mDeleted = false;

    /** In-Memory Modification Flag. */
    private boolean mModified = true;

    /** The timestamp at which the object was last updated. */
    private long mUpdateTimestamp = -1L;


    /**
     * Holds only the two base columns; subclasses call this and add their own.
     */
    public ContentValues toContentValues(Context context) {
        ContentValues rVal = new ContentValues();
        rVal.put("deleted", mDeleted);
        rVal.put("update_timestamp", mUpdateTimestamp);
        return rVal;
    }

    protected abstract String getTableName();

    protected abstract Uri getContentUri();

    /**
     * Soft delete: sets deleted and a fresh timestamp in memory, then writes just those two
     * columns to the row matching this cache id and the given userId. The in-memory state changes
     * even when no row matched; afc, the count of rows updated, is only logged.
     */
    public void markDeleted(Context context, long userId) {
        // Sanity Check
        if (userId <= 0L) {
            throw new IllegalArgumentException("Invalid userId provided.");
        }
         // Define the update criteria
        String[] whereParts = new String[]{
                                            "_id" + "=? AND ",
                                            "user_id" + "=? "
                                        };
        String where = TextUtils.join("", whereParts);
        String[] selectionArgs = new String[]{
                                                Long.valueOf(mCacheId).toString(),
                                                Long.valueOf(userId).toString()
                                            };

        // Define the values to update
        Calendar cal = Calendar.getInstance();
        mUpdateTimestamp = cal.getTimeInMillis();
        mDeleted = true;
        ContentValues cv = new ContentValues();
        // Flip the deletion flag and reset updateTimestamp to now
        cv.put("deleted", mDeleted);
        cv.put("update_timestamp", mUpdateTimestamp);

        // Perform the update
        int afc = context.getContentResolver().update(getContentUri() , cv, where, selectionArgs);
        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, TAG, "Set Deletion Flag for " + this.getTableName() + " Id=" + mCacheId + " afc=" + afc);
   }

    public long getCacheId() {
        return mCacheId;
    }

    long getUpdateTimestamp() {
        return mUpdateTimestamp;
    }

    public long getUserId() {
        return mUserId;
    }

    public void hardDelete(Context context, long userId) {
        // Define URI
        Uri uri = ContentUris.withAppendedId(getContentUri(), mCacheId);
        // Delete
        int afc = context.getContentResolver().delete(uri, null, null);
        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, TAG, "Hard deleted from " + getTableName() + " Id=" + mCacheId + " afc=" + afc);
    }


    /**
     * On success, records the new row id parsed from the returned URI and clears modified. A null
     * URI leaves the id at -1, so the object still counts as unsaved.
     */
    protected void insert2(Context context, ContentValues cv) {
        Uri uri = context.getContentResolver().insert(getContentUri(), cv);
        // Parse ID
        if (uri == null) {
            mCacheId = -1L;
        } else {
            mCacheId = ContentUris.parseId(uri);
            mModified = false;
        }
        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, TAG, "Inserted into " + this.getTableName() + " Id=" + mCacheId);
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public boolean isModified() {
        return mModified;
    }


    /**
     * The defaults mark a new object as unsaved (cache id -1) and modified, so the first save
     * inserts it.
     */
    public Tech149BaseModel() {
       mCacheId = -1L;
       mUserId = -1L;
       mDeleted = false;
       mModified = true;
       mUpdateTimestamp = -1L;
    }

    /**
     * Same defaults as the no-argument constructor, with the owning user set; throws for userId <=
     * 0.
     */
    public Tech149BaseModel(long userId) {
        // Sanity Check
        if (userId <= 0L) {
            throw new IllegalArgumentException("Invalid userId provided.");
        }
        mCacheId = -1L;
        mUserId = userId;
        mDeleted = false;
        mModified = true;
        mUpdateTimestamp = -1L;
    }

    /**
     * Only a real change marks the object modified; setDeleted and setUserId follow the same rule.
     */
    public void setCacheId(long cacheId) {
        if (mCacheId == cacheId) {
            return;
        }
        mCacheId = cacheId;
        mModified = true;
    }

    public void setDeleted(boolean deleted) {
        if (mDeleted == deleted) {
            return;
        }
        mDeleted = deleted;
        mModified = true;
    }

    public void setModified(boolean modified) {
        mModified = modified;
    }

    /**
     * Unlike the other setters, this never marks the object modified, so stamping the time at the
     * start of a save does not by itself trigger an update.
     */
    void setUpdateTimestamp(long updateTimestamp) {
        if (mUpdateTimestamp == updateTimestamp) {
            return;
        }
        mUpdateTimestamp = updateTimestamp;
    }

    protected void setUserId(long userId) {
        if (mUserId == userId) {
            return;
        }
        mUserId = userId;
        mModified = true;
    }

    /**
     * Updates the row addressed by the cache id and clears modified regardless of how many rows
     * changed.
     */
    protected void update2(Context context, ContentValues cv) {
        // Define the URI
        Uri uri = ContentUris.withAppendedId(getContentUri(), mCacheId);
        // Perform the update
        int afc = context.getContentResolver().update(uri, cv, null, null);
        mModified = false;
        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, TAG, "Updated " + this.getTableName() + " Id=" + mCacheId + " afc=" + afc);
    }

    /**
     * Stamps the time, then updates an existing row only when modified, or inserts with user_id
     * when the cache id is -1. The modified flag is cleared on both paths.
     */
    public void save(Context context, long userId) {
        // Set the timestamp
        mUpdateTimestamp = System.currentTimeMillis();
        // Get the content
        ContentValues cv = this.toContentValues(context);
        // See if we are already persisted
        if (mCacheId != -1L) {
            // We are. Are we modified?
            if (this.mModified) {
                // We are. Persist the modifications.
                this.update2(context, cv);
            }
        } else {
            // We're not persisted. Perform the insert.
            mUserId = userId;
            cv.put("user_id", userId);
            // Perform the insert
            this.insert2(context, cv);
        }
        // Clear the modified flag
        mModified = false;
    }

}
