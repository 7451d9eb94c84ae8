/*
 * Models one user's visit to a place and caches it through the visits content provider. Instances
 * come from the constructors, from findByUserAndPlace (which marks loaded rows unmodified) or from
 * a Parcel. Setters that change a value raise mModified. saveVisit either inserts a new row with
 * the user and place ids, or updates an existing row only when it is modified, and it clears the
 * flag afterwards. mCacheId is -1 until the row exists, and its value chooses between the two
 * paths.
 */
package com.oblavia.android.apps.live.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.provider.PlacesContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Tech149Visit implements Parcelable{
	
	static final String TAG = "Tech149Visit";
	
	private long mCacheId = -1;
    private long mUserId = -1, mPlaceId = -1;
    private boolean mDeleted = false;
    /**
     * -1 in mVisitEnd marks a visit still in progress; getDuration then measures up to now.
     */
    private long mVisitStart = -1, mVisitEnd = -1;
    /**
     * Package-private and true by default, so a newly built visit counts as unsaved; in this class
     * only setModified clears it.
     */
    boolean mModified = true;
    private int mDistanceMoved;
    
    public Tech149Visit(long userId, long placeId, long visitStart) {
    	this(userId, placeId, visitStart, -1);
    }
    
	/**
	 * Rejects a non-positive user id or start time. Any visitEnd of 0 or less is stored as -1, the
	 * open-visit marker. placeId is not checked here; saveVisit checks it.
	 */
	public Tech149Visit(long userId, long placeId, long visitStart, long visitEnd){
		if ((visitStart <= 0) || (userId<=0)) 
            throw new IllegalArgumentException("userId and visitStart must not be <= 0.");

        mCacheId = -1;
        mUserId = userId;
        mPlaceId = placeId;
        mDeleted = false;
        mVisitStart = visitStart;
        if(visitEnd>0)
        	mVisitEnd = visitEnd;
        else
        	mVisitEnd = -1;
	}
	
	public long getCacheId(){
		return mCacheId;
	}
	
	private void setCacheId(long cacheId) {
        this.mCacheId = cacheId;
    }
	
	/**
	 * Raises mModified only on a real change, so setting the same value keeps a clean visit clean.
	 */
	private void setDeleted(boolean isDeleted) {
        if (mDeleted == isDeleted)
            return;

        mDeleted = isDeleted;
        mModified = true;
    }

    private void setModified(boolean isModified) {
        mModified = isModified;
    }
	
	public boolean isModified() {
        return mModified;
    }
	
	/**
	 * Example: a start of 1000 and an end of 4000 gives 3000; with an end of -1 and the clock at
	 * 9000, it gives 8000.
	 */
	public long getDuration() {
        return ((mVisitEnd == -1)
                ? Calendar.getInstance().getTimeInMillis() : mVisitEnd) - mVisitStart;
    }

    public long getVisitEnd() {
        return mVisitEnd;
    }

    public long getVisitStart() {
        return mVisitStart;
    }
    /**
     * Like setDeleted, this raises the flag only when the distance actually changes.
     */
    public void setDistanceMoved(int distanceMoved) {
        if (mDistanceMoved == distanceMoved)
            return;

        mDistanceMoved = distanceMoved;
        mModified = true;
    }
    
    public void setVisitEnd(long visitEnd) {
        if (mVisitEnd == visitEnd)
            return;

        mVisitEnd = visitEnd;
        mModified = true;
    }
    
    /**
     * A null Uri from the insert leaves mCacheId at -1, so a later saveVisit takes the insert path
     * again.
     */
    private void insertVisit(Context context, ContentValues zv){
        ContentResolver cr = context.getContentResolver();
        Uri newVisitListUri = cr.insert(PlacesContract.VisitsContract.defaultUri, zv);

        if (newVisitListUri == null) {
            mCacheId = -1;
        } else{
            mCacheId = ContentUris.parseId(newVisitListUri);
        }
        
        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, TAG, "Inserted visit with id="+mCacheId);

        return;
    }
    
    private void updateVisit(Context context, ContentValues zv){
        ContentResolver cr = context.getContentResolver();
        
        Uri visitUri = ContentUris.withAppendedId(PlacesContract.VisitsContract.defaultUri, mCacheId);
        cr.update(visitUri, zv, null, null);

        DebugLog.log(DebugLog.LogCategory.DATA, TAG, "Updated visit with id=" + mCacheId);

        return;
    }
    
    private final static String[] sProjection = new String[]{
             "_id"
            ,"user_id"
            ,"place_id"
            ,"visit_start"
            ,"visit_end"
            ,"distance_moved"
    };
    
    /**
     * Returns visits that are not flagged deleted, or null rather than an empty list when none
     * match. Each row is checked again against both ids, and a mismatch throws SQLException.
     * Loaded visits have their modified flag cleared, so saveVisit does not rewrite them
     * unchanged.
     */
    public static List<Tech149Visit> findByUserAndPlace(Context context, long userId, long placeId) {
        if ((placeId <= 0) || (userId <= 0))
            throw new IllegalArgumentException("Invalid placeId or userId provided.");

        Uri visitListUri = PlacesContract.VisitsContract.defaultUri;

        String[] projection = sProjection;

        String sel = "user_id";
        sel += "=? AND ";
        sel += "place_id";
        sel += "=? AND ";
        sel += "deleted";
        sel += "<>?";

        String whereClause = sel;
        // The third argument excludes rows whose deleted column equals 1.
        String[] params = {Long.valueOf(userId).toString(), Long.valueOf(placeId).toString(),"1"};

        Cursor c = null;
        List<Tech149Visit> returnList = null;
        try {
            c = context.getContentResolver().query(visitListUri, projection, whereClause, params, null);
            if (c.getCount() > 0){
                returnList = new ArrayList<Tech149Visit>();
                Tech149Visit aVisit;

                while (c.moveToNext()) {
                    long cacheId = c.getLong(c.getColumnIndex("_id"));
                    long recordedUserId = c.getLong(c.getColumnIndex("user_id"));
                    long recordedPlaceId = c.getLong(c.getColumnIndex("place_id"));
                    long visitStart = c.getLong(c.getColumnIndex("visit_start"));
                    long visitEnd = c.getLong(c.getColumnIndex("visit_end"));
                    int distanceMoved = c.getInt(c.getColumnIndex("distance_moved"));

                    if ((recordedUserId != userId) || (recordedPlaceId != placeId))
                        throw new SQLException("Visit record found does not belong to userId/placeId.");

                    // Going through the public constructor means a stored visit_end of 0 or less
                    // comes back as -1.
                    aVisit = new Tech149Visit(recordedUserId, recordedPlaceId, visitStart, visitEnd);
                    aVisit.setCacheId(cacheId);
                    aVisit.setDistanceMoved(distanceMoved);
                    // Must come after setDistanceMoved, which raises the flag again whenever the
                    // distance differs from 0.
                    aVisit.setModified(false);
                    returnList.add(aVisit);
                }
            }
        } finally {
            if (c != null)
                c.close();
        }

        return returnList;
    }
    
    /**
     * Carries only the mutable columns. saveVisit adds the timestamp, and adds the user and place
     * ids only for inserts, so an update never moves a visit to another user or place. The Context
     * is unused.
     */
    public ContentValues toContentValues(Context context){
        ContentValues values = new ContentValues();

        values.put("deleted", mDeleted);
        values.put("visit_start", mVisitStart);
        values.put("visit_end", mVisitEnd);
        values.put("distance_moved", mDistanceMoved);

        return values;
    }
    
    /**
     * placeId must be positive. Example: a changed visit with mCacheId 12 is updated by id, while
     * a visit with mCacheId -1 is inserted and takes placeId as its place. The flag is cleared
     * after either write.
     */
    public void saveVisit(Context context, long placeId) {
        if (placeId <= 0)
            throw new IllegalArgumentException("placeId must not be <= 0.");

        ContentValues zv = this.toContentValues(context);
        zv.put("update_timestamp",
                Calendar.getInstance().getTimeInMillis());

        if (mCacheId > 0){
            // We have already created the visit at some point earlier.
            if (mModified){
                // Update the record if required
            	if(mPlaceId != placeId)
            		throw new IllegalArgumentException("cannot update placeId of an existing visit.");
            	
                this.updateVisit(context, zv);
                this.setModified(false);
            } else {
            	DebugLog.log(DebugLog.LogCategory.DATA, TAG, "Unmodified visit, not updated: " + mCacheId);
            }

        } else { // New Visit.
            mPlaceId = placeId;
            zv.put("place_id", placeId);
            zv.put("user_id", mUserId);

            this.insertVisit(context, zv);
            this.setModified(false);
        }
    }

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order must match createFromParcel; booleans are sent as ints, 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(mCacheId);
		out.writeLong(mUserId);
		out.writeLong(mPlaceId);
		out.writeInt((mDeleted) ? 1 : 0);
		out.writeInt((mModified) ? 1 : 0);
		out.writeInt((int) mDistanceMoved);
		out.writeLong(mVisitStart);
		out.writeLong(mVisitEnd);
	}
	
	public static final Parcelable.Creator<Tech149Visit> CREATOR = new Parcelable.Creator<Tech149Visit>() {
		@Override
		public Tech149Visit createFromParcel(Parcel in) {
			long cacheId = in.readLong();
			long userId = in.readLong();
			long placeId = in.readLong();
			boolean deleted = (in.readInt() == 1);
			boolean modified = (in.readInt() == 1);
			int distanceMoved = in.readInt();
			
			long visitStart = in.readLong();
			long visitEnd = in.readLong();

			// The constructor rejects a non-positive user id or start time, so only parcels of
			// valid visits can be read back.
			Tech149Visit v = new Tech149Visit(userId, placeId, visitStart, visitEnd);
			v.setCacheId(cacheId);
			v.setDistanceMoved(distanceMoved);
			// setModified restores the sent flag after setDistanceMoved may have raised it.
			// setDeleted runs last and raises the flag again whenever deleted is true, because the
			// constructor starts it false.
			v.setModified(modified);
			v.setDeleted(deleted);
			
			return v;
		}

		@Override
		public Tech149Visit[] newArray(int size) {
			return new Tech149Visit[size];
		}
	};

}
