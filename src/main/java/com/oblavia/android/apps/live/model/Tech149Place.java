/*
 * Keeps one user's saved place as a row in the places content provider: it loads rows into
 * objects, tracks visits, and writes changes back. Static finders build selections on user_id,
 * deleted, type and other columns, run them through the ContentResolver, and build objects with
 * the cursor constructor. Setters and visit methods change fields and set mModified, and save()
 * either inserts a new row or updates an existing one, then saves the place's visits.
 * continueOrStartVisit opens a visit and endVisitAt closes it, and isWithinFence decides whether a
 * location belongs to a saved place.
 */
package com.oblavia.android.apps.live.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.net.Uri;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.ReverseGeocoding;
import com.oblavia.android.apps.live.provider.PlacesContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Tech149Place
{
	/**
	 * Log tag passed to DebugLog by the insert, update and visit methods.
	 */
	static final String TAG = "Tech149Place";

	// tolerance for geofencing purpose, in meters
	private static final int	FENCE_TOLERANCE = 50;
	// threshold to differentiate between transitory and stay types
	private static final int	TRANSITORY_TIME_LIMIT = 600000;	// millis, 10 mins

	/**
	 * -1 means the place has no row yet; save() inserts when the value is not positive and updates
	 * otherwise.
	 */
	private long				mCacheId = -1, mUserId = -1;
	private boolean				mDeleted;
	private Location			mLocation;
	private Address				mAddress;
	private List<Tech149Visit> mVisits;
	/**
	 * The visit still open, with an end of -1; null when no visit is in progress.
	 */
	private Tech149Visit mCurrentVisit;
	private long				mLastVisitStarted, mLastVisitEnded, mVisitTotalTime;
	private int					mVisitCount;
	private String				mLabel, mPhotoUrl;
	private int					mType, mFlags;

	/**
	 * Starts true for new objects, but the cursor constructor sets it false; save() only updates
	 * an existing row while this is true.
	 */
	private boolean				mModified = true;
	
	public static final int		TYPE_NEW = 0;
	public static final int		TYPE_TRANSITORY = 1;
	public static final int		TYPE_STAY = 2;
	public static final int		TYPE_HOME = 3;
	public static final int		TYPE_BUSINESS = 4;
	public static final int		TYPE_LEISURE = 5;
	public static final int		TYPE_TRANSITORY_CURRENT = 6;
	/**
	 * The queries here use type < TYPE_WEATHER to leave weather places out; only listPlaces with
	 * -1 or 32 returns them.
	 */
	public static final int		TYPE_WEATHER = 32;

	public static final int		FLAG_DEFAULT = 0x0001;
	
	public static final int		ADDRESS = 0;
	public static final int		STREET = 1;
	
	/**
	 * Columns read by the cursor constructor, which looks each one up by name, so their order here
	 * does not matter.
	 */
	private static String[]		sProjection = new String[] { "_id", "user_id",
		"deleted", "label", "type", 
		"flags", "photo", "lastvisit_start", 
		"lastvisit_end", "visit_count", "visit_totaltime",
		"latitude", "longitude", "altitude", 
		"location_provider", "location_accuracy", "location_timestamp", 
		"address_line", "street", 
		"locality", "postal_code", "admin_area", "country",
		"countryCode" };
		
	public Tech149Place(long nUserId, Location location)
	{
		// A place with no valid user cannot be inserted, because save() writes mUserId as user_id.
		if(nUserId <= 0) throw new IllegalArgumentException("userId= " + nUserId);
		mCacheId = -1;
		mUserId = nUserId;
		mDeleted = false;

		mType = TYPE_NEW;
		mFlags = 0;
		// The location is copied, so later changes by the caller do not move this place; null
		// gives an empty location at 0,0.
		mLocation = (location == null) ? new Location("") : new Location(location);
		mAddress = new Address(Locale.getDefault());
		
		mVisits = new ArrayList<Tech149Visit>();
	}
	
	/**
	 * Returns the _id of the first row, in provider order, whose fence contains the location, not
	 * the closest of several matches; -1 if there are no rows or none match.
	 */
	public static long findNearestPlaceId(Context context, long userId, Location location)
	{
		if(location == null) return -1;
		String[] mProjection = new String[] { "_id", "latitude",
				"longitude", "location_accuracy" };
		String mSelection = "user_id" + "=? AND " + "deleted" + "<>? AND "
				+ "type" + "<?";
		String[] mArgs = new String[] { Long.toString(userId), "1", Long.toString(TYPE_WEATHER) };
		
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = cr.query(PlacesContract.defaultUri, mProjection, mSelection, mArgs, null);
			if(cursor.getCount() <= 0) return -1;
			// One Location object is reused for every row, and isWithinFence only reads it.
			Location loc0 = new Location("");
			while(cursor.moveToNext()) {
				double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
				double lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
				float acc = cursor.getFloat(cursor.getColumnIndex("location_accuracy"));
				loc0.setLatitude(lat);
				loc0.setLongitude(lng);
				loc0.setAccuracy(acc);
				if(isWithinFence(loc0, location))
					return cursor.getLong(cursor.getColumnIndex("_id"));
			}
		}
		finally { if(cursor != null) cursor.close(); }
		return -1;
	}
	
	/**
	 * Builds a place from the first row only and ignores any other rows; returns null when nothing
	 * matches.
	 */
	private static Tech149Place queryPlace(Context context, long userId, String selection, String[] selectionArgs, String orderBy,
		boolean populateVisits)
	{
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = cr.query(PlacesContract.defaultUri, sProjection, selection, selectionArgs, orderBy);
			if(cursor.getCount() <= 0) return null;
	
			cursor.moveToFirst();
			Tech149Place place = new Tech149Place(cursor);
			// and its visits too
			if(populateVisits)
			{
				// The place id is needed for this lookup, so visits can only be loaded after the
				// object is built.
				List<Tech149Visit> visits = Tech149Visit.findByUserAndPlace(context, userId, place.getId());
				place.setVisits(visits);
			}
			return place;
		}
		finally { if(cursor != null) cursor.close(); }
	}
	
	/**
	 * Finds a place with an open visit: continueOrStartVisit sets lastvisit_end to 0 and
	 * lastvisit_start to the start time, and endVisitAt sets the end to a nonzero value.
	 */
	public static Tech149Place findLastPlace(Context context, long userId, boolean populateVisits)
	{
		String selection = "user_id" + "=? AND " + "deleted"
				+ "<>? AND " + "type" + "<? AND " + "lastvisit_end"
				+ "=? AND " + "lastvisit_start" + ">?";
		String[] selectionArgs = new String[] { String.valueOf(userId), "1", String.valueOf(TYPE_WEATHER), "0", "0" };
		String orderBy = null;
		return queryPlace(context, userId, selection, selectionArgs, orderBy, populateVisits);
	}
	
	public static Tech149Place findPlaceById(Context context, long userId, long placeId, boolean populateVisits)
	{
		// This lookup does not filter out deleted or weather places, unlike the other finders.
		String selection = "user_id" + "=? AND " + "_id" + "=?";
	    String[] selectionArgs = new String[] { String.valueOf(userId), String.valueOf(placeId) };
	    String orderBy = null;
		return queryPlace(context, userId, selection, selectionArgs, orderBy, populateVisits);
	}
	
	public static Tech149Place findPlaceByLocality(Context context, long userId, String locality, boolean populateVisits)
	{
		// An empty locality returns null before any query is run.
		if(Utility.isEmpty(locality)) return null;
		String selection = "user_id" + "=? AND " + "deleted" + "<>?"
				+ " AND " + "type" + "<? AND " + "locality" + "=?";
		String[] selectionArgs = new String[] { String.valueOf(userId), "1", String.valueOf(TYPE_WEATHER), locality };
		String orderBy = null;
		return queryPlace(context, userId, selection, selectionArgs, orderBy, populateVisits);
	}
	
	private void setModified(boolean value)	{ mModified = value; }

	/**
	 * The first visit with an end of -1 becomes the current visit. With a null or empty list the
	 * existing list is cleared and kept, so mVisits never becomes null.
	 */
	private void setVisits(List<Tech149Visit> visits)
	{
		mCurrentVisit = null;
		if(visits == null || visits.isEmpty()) { mVisits.clear(); return; }
		mVisits = visits;
		for(Tech149Visit visit : visits) {
			if(visit.getVisitEnd() == -1) { mCurrentVisit = visit; break; }
		}
	}
	
	private void updateInDatabase(Context context, ContentValues values)
	{
		// Uses the row URI built from mCacheId, so this is only called when the id is positive.
		Uri uri = ContentUris.withAppendedId(PlacesContract.defaultUri, mCacheId);
		ContentResolver cr = context.getContentResolver();
		cr.update(uri, values, null, null);
		
		DebugLog.log(LogCategory.EXTDEBUG, TAG, "Updated place with id=" + mCacheId);
	}
	
	/**
	 * Return the total number of Tech149Visit objects referring to this place.
	 */
	private int saveVisits(Context context)
	{
		int count = mVisits.size();
		// Visits are not written before the place has a row id, because saveVisit needs the id.
		if(count <= 0 || mCacheId <= 0) return count;
		
		for(Tech149Visit visit : mVisits) {
			if(visit.isModified())
				visit.saveVisit(context, mCacheId);
		}
		return count;
	}
	
	/**
	 * Remove the following flag from all the places that have it in our table.
	 */
	public static void removeFlagFromPlaces(Context context, long userId, int flag)
	{
		// flags > 0 only narrows the query; each row is then checked with Utility.hasFlag for the
		// exact flag.
		String selection = "user_id" + "=? AND " 
				+ "deleted" + "<>? AND " + "flags" + ">? ";
		String[] selectionArgs = new String[] { String.valueOf(userId), "1", "0" };
 
		Cursor cursor = null;
		ArrayList<Tech149Place> cities = null;
		try	{
			ContentResolver cr = context.getContentResolver();
			cursor = cr.query(PlacesContract.defaultUri, sProjection, selection, selectionArgs, null);
			if(cursor == null) return;
			while(cursor.moveToNext()) {
				int theseFlags = cursor.getInt(cursor.getColumnIndex("flags"));
				if(!Utility.hasFlag(theseFlags, flag)) continue;
				// Places are collected first and saved after the cursor is closed, so no writes
				// happen while the cursor is open.
				if(cities == null) cities = new ArrayList<Tech149Place>();
				cities.add(new Tech149Place(cursor));
			}
		}
		finally	{ if(cursor != null) cursor.close(); }
		if(cities == null) return;
		for(Tech149Place city : cities) {
			// clearFlags always sets mModified, so the save below updates the row even though the
			// cursor constructor cleared the flag.
			city.clearFlags(flag);
			city.save(context);
		}
	}

	/**
	 * Return all the places that are marked as of type 'type'. If 'type' is -1, return everything.
	 * The returned list is new and each Tech149Place is also new. 
	 */
	public static List<Tech149Place> listPlaces(Context context, long userId, int type)
	{
		String selection;
		String[] selectionArgs;
		
		// With -1 the type filter is dropped, so weather places are included too.
		if(type == -1) {	//all places
			selection = "user_id" + "=? AND " + "deleted" + "<>?";
			selectionArgs = new String[] { String.valueOf(userId), "1" };
		}
		else {
			selection = "user_id" + "=? AND " + "deleted"
				+ "<>? AND " + "type" + "=?";
			selectionArgs = new String[] { String.valueOf(userId), "1", String.valueOf(type) };
		}
		String orderBy = null;
		
	    Cursor cursor = null;
	    List<Tech149Place> places = null;
	    try	{
			ContentResolver cr = context.getContentResolver();
			cursor = cr.query(PlacesContract.defaultUri, sProjection, selection, selectionArgs, orderBy);
	
			while(cursor.moveToNext()) {
				Tech149Place place = new Tech149Place(cursor);
				if(places == null) places = new ArrayList<Tech149Place>();
				places.add(place);
			}
		}
		finally { if(cursor != null) cursor.close(); }
		// Returns null, not an empty list, when no row matches.
		return places;
	}
	
	public static boolean hasLastPlace(Context context, long userId)
	{
		return (findLastPlace(context, userId, false) != null);
	}

	private void insertInDatabase(Context context, ContentValues values)
	{
		ContentResolver cr = context.getContentResolver();
		Uri uri = cr.insert(PlacesContract.defaultUri, values);
		// A failed insert leaves the id at -1, so the next save() tries to insert again.
		if(uri == null) mCacheId = -1;
		else mCacheId = ContentUris.parseId(uri);
		
		DebugLog.log(LogCategory.EXTDEBUG, TAG, "Inserted place with id=" + mCacheId);
	}
	
	/**
	 * Key methods, using GPS accuracy metrics to try to determine whether two locations are the same place.
	 * The idea is to use a circular "fence" around the most-previously known location, centered at previously known location's co-ordinates,
	 * with a radius equal to the latest location's accuracy PLUS a fixed tolerance added to it. Unless the new accuracy is more than
	 * three times the old one, the old location's accuracy is added to the circle's radius too. So,
	 * 		radiusFence = locationNew.getAccuracy() + locationOld.getAccuracy() + TOLERANCE
	 * And the center of the circular fence is at locationOld's co-ordinates.
	 * 
	 * Any new location found inside this circular fence is placed in this place, at least preliminarily.
	 */
	public static boolean isWithinFence(Location loc0, Location locNew)
	{
		if(loc0 == null || locNew == null) return false;
		double distance = loc0.distanceTo(locNew);

		// Example: old accuracy 10 and new 40 give a ratio of 4, so the radius is 2*40+50 = 130 m;
		// old 20 and new 40 give a ratio of 2, so it is 40+20+50 = 110 m.
		double radiusFence = locNew.getAccuracy();
		double acc = loc0.getAccuracy();
		
		// An old accuracy of 0 makes the ratio infinite, so a positive new accuracy is doubled; if
		// both are 0 the result is NaN, the comparison is false, and the radius is just the
		// tolerance.
		if(radiusFence/acc > 3) radiusFence = 2*radiusFence;	// use just 2x radius if old place's accuracy is much better
		else radiusFence = radiusFence + loc0.getAccuracy();
		radiusFence = radiusFence + FENCE_TOLERANCE;
		
		// Strict less-than: a location exactly on the edge of the fence is outside.
		return (distance < radiusFence);
	}

	/**
	 * Mark this place as deleted.
	 */
	public void markDeleted(Context context)
	{
		// The row is kept and only marked with deleted set; every finder except findPlaceById then
		// skips it.
		setDeleted(true);
		save(context);
	}
	
	public void updateAddress(Address address)
	{
		// Only these address fields are copied, and a field that is null in the given address
		// overwrites the stored one with null.
		if(address == null) return;
		mAddress.setAddressLine(0, address.getAddressLine(0));
		mAddress.setAddressLine(1, address.getAddressLine(1));
		mAddress.setLocality(address.getLocality());
		mAddress.setPostalCode(address.getPostalCode());
		mAddress.setAdminArea(address.getAdminArea());
		mAddress.setCountryName(address.getCountryName());
		mAddress.setCountryCode(address.getCountryCode());
		mModified = true;
	}
	
	/**
	 * Setting the same value again leaves mModified unchanged, so save() does not rewrite the row.
	 */
	public void setDeleted(boolean deleted) { if(mDeleted == deleted) return; mDeleted = deleted; mModified = true; }
	
	public void setFlags(int flags) { 
		if(flags == mFlags) return; 
		mFlags = flags;
		mModified = true;
	}

	public void setType(int type)
	{ 
		if(type == mType) return;
		mType = type;
		mModified = true;
	}
	
	public void save(Context context)
	{
		ContentValues values = this.toContentValues();
		// The timestamp is put on every call, but it is only written when an update or insert
		// actually happens.
		values.put("update_timestamp", System.currentTimeMillis());
		if(mCacheId > 0) {
			if(mModified) {
				updateInDatabase(context, values);
				saveVisits(context);
				setModified(false);
			}
		}
		else {
			// user_id is sent only on insert; updates never change which user owns the row.
			values.put("user_id", mUserId);
			insertInDatabase(context, values);
			saveVisits(context);
			// On insert the visits are saved after mCacheId is set, so visits created before the
			// first save get the new place id.
			setModified(false);	// set to false only after saving visits
		} 
	}
	
	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		values.put("deleted", mDeleted);
		// Null strings are not put, so an update leaves those columns as they are instead of
		// clearing them.
		if(mLabel != null) values.put("label", mLabel);
		if(mPhotoUrl != null) values.put("photo", mPhotoUrl);
		values.put("type", mType);
		values.put("flags", mFlags);
		values.put("lastvisit_start", mLastVisitStarted);
		values.put("lastvisit_end", mLastVisitEnded);
		values.put("visit_count", mVisitCount);
		values.put("visit_totaltime", mVisitTotalTime);
		values.put("latitude", getLatitude());
		values.put("longitude", getLongitude());
		values.put("altitude", getAltitude());
		values.put("location_provider", mLocation.getProvider());
		values.put("location_accuracy", mLocation.getAccuracy());
		values.put("location_timestamp", mLocation.getTime());
		if(mAddress.getAddressLine(0) != null) values.put("address_line", mAddress.getAddressLine(0));
		if(mAddress.getAddressLine(1) != null) values.put("street", mAddress.getAddressLine(1));
		if(mAddress.getLocality() != null) values.put("locality", mAddress.getLocality());
		if(mAddress.getPostalCode() != null) values.put("postal_code", mAddress.getPostalCode());
		if(mAddress.getAdminArea() != null) values.put("admin_area", mAddress.getAdminArea());
		if(mAddress.getCountryName() != null) values.put("country", mAddress.getCountryName());
		if(mAddress.getCountryCode() != null) values.put("countryCode", mAddress.getCountryCode());
		return values;
	}
	
	public void clearFlags(int flags)
	{
		// Example: flags 0x0003 cleared with 0x0001 leaves 0x0002.
		mFlags = mFlags & (~flags);
		mModified = true;
	}
	
	public void continueOrStartVisit(Context context, long timeNow, int distanceMoved)
	{
		// If a visit is already open, nothing changes and distanceMoved is ignored; the method
		// only logs.
		boolean hadCurrentVisit = (mCurrentVisit != null);
		Tech149Visit visit;
		if(!hadCurrentVisit) {	// create new visit
			// mCacheId may still be -1 here, but the visit is added to mVisits before save(),
			// which inserts the place and then saves the visit with the new id.
			visit = new Tech149Visit(mUserId, mCacheId, timeNow);
			visit.setDistanceMoved(distanceMoved);
			mVisits.add(visit);
			mCurrentVisit = visit;
			mLastVisitStarted = timeNow;
			// An end of 0 with a start above 0 is what findLastPlace searches for.
			mLastVisitEnded = 0;
			mModified = true;
			save(context);
		}
		DebugLog.log(LogCategory.DATA, TAG, "continueOrStartVisit: hadCurrentVisit=" + hadCurrentVisit + " visitId="
				+ mCurrentVisit.getCacheId() + " placeId=" + mCacheId);
	}
	
	/**
	 * Ends current visit, if any. Changes our type to stay/transitory depending on current visit duration.
	 */
	public void endCurrentVisit(Context context) { endVisitAt(context, -1); }
	
	public void endVisitAt(Context context, long timeNow)
	{
		if(mCurrentVisit == null) {
			DebugLog.log(LogCategory.DATA, TAG, "endCurrentVisit: mCurrentVisit=null placeId=" + mCacheId);
			return;
		}
		// Stays 1 when no end time is given, which is always below the limit and so makes the type
		// transitory.
		long duration = 1;
		if(timeNow != -1) {
			mCurrentVisit.setVisitEnd(timeNow);
			duration = mCurrentVisit.getDuration();
			// Example: if getDuration reports 900000 ms, the total grows by 900000, the count goes
			// up by one because 900000 > 600000, and a NEW place becomes STAY.
			mVisitTotalTime += duration;
			// This records the visit's own end time, timeNow.
			mLastVisitEnded = timeNow;
			if(duration > TRANSITORY_TIME_LIMIT) mVisitCount++;
		}
		else {	// just make it arbitrarily shorter than the time limit
			// Without an end time the visit is closed 1 ms after it started, and neither the total
			// time nor the visit count changes.
			mCurrentVisit.setVisitEnd(mCurrentVisit.getVisitStart() + 1);	// one millis long
			mLastVisitEnded = mCurrentVisit.getVisitStart() + 1;
		}
		// if our type is still NEW, change it to TRANSITORY or STAY. Same if we were TRANSITORY or TRANSITORY_CURRENT
		if(mType == TYPE_NEW || mType == TYPE_TRANSITORY || mType == TYPE_TRANSITORY_CURRENT) {
			// HOME, BUSINESS, LEISURE, STAY and WEATHER places keep their type; only NEW and the
			// two transitory types are changed.
			mType = (duration > TRANSITORY_TIME_LIMIT) ? TYPE_STAY : TYPE_TRANSITORY;
		}

		long visitId = mCurrentVisit.getCacheId();
		// Cleared before save() so the place no longer reports an open visit; the visit object
		// stays in mVisits and is saved as modified.
		mCurrentVisit = null;

		mModified = true;
		save(context);
		DebugLog.log(LogCategory.DATA, TAG, "endCurrentVisit: visitId=" + visitId + " placeId=" + mCacheId);
	}
	
	public String getAddressLine() { return mAddress.getAddressLine(0); }
	public double getAltitude() { return mLocation.getAltitude(); }
	public long getId() { return mCacheId; }
	/**
	 * A missing code is looked up from the country name each time it is asked for; the result is
	 * not stored in mAddress.
	 */
	public String getCountryCode()
	{
		String code = mAddress.getCountryCode();
		if(!Utility.isEmpty(code)) return code;
		
		code = ReverseGeocoding.lookupCountryCode(getCountryName());	// derive the code from the country name
		return code;
	}
	
	public String getCountryName() { return mAddress.getCountryName(); }
	public float distanceFrom(Location point) { return mLocation.distanceTo(point); }
	public String getCoordinatesString() { return String.format(Locale.US, "(%.5f, %.5f)", mLocation.getLatitude(), mLocation.getLongitude()); }
	public double getLatitude() { return mLocation.getLatitude(); }
	public String getLocality() { return mAddress.getLocality(); }
	/**
	 * Returns a copy, so callers cannot move the stored location.
	 */
	public Location getLocation() { return new Location(mLocation); }
	public double getLongitude() { return mLocation.getLongitude(); }
	public String getStreet() { return mAddress.getAddressLine(1); }
	public int getType() { return mType; }
	public boolean hasCountry() { return !Utility.isEmpty(mAddress.getCountryName()); }
	public boolean hasDefaultFlag() { return Utility.hasFlag(mFlags, FLAG_DEFAULT); }
	/**
	 * The stored location is the old side of the fence, so its accuracy sets the ratio test in
	 * isWithinFence.
	 */
	public boolean isNear(Location location) { return isWithinFence(mLocation, location); }

	public Tech149Place(Cursor cursor)
	{
		mCacheId = cursor.getLong(cursor.getColumnIndex("_id"));
		mUserId = cursor.getLong(cursor.getColumnIndex("user_id"));
		// Only the value 1 counts as deleted, the same value the finders exclude with deleted <>
		// 1.
		mDeleted = (cursor.getInt(cursor.getColumnIndex("deleted")) == 1);
		// A freshly loaded row matches the database, so save() will not update it until a setter
		// changes something.
		mModified = false;

		mLocation = new Location(cursor.getString(cursor.getColumnIndex("location_provider")));
		mLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
		mLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
		mLocation.setAltitude(cursor.getDouble(cursor.getColumnIndex("altitude")));
		mLocation.setAccuracy(cursor.getFloat(cursor.getColumnIndex("location_accuracy")));
		mLocation.setTime(cursor.getLong(cursor.getColumnIndex("location_timestamp")));
		
		mAddress = new Address(Locale.getDefault());
		mAddress.setAddressLine(0, cursor.getString(cursor.getColumnIndex("address_line")));
		mAddress.setAddressLine(1, cursor.getString(cursor.getColumnIndex("street")));
		mAddress.setLocality(cursor.getString(cursor.getColumnIndex("locality")));
		mAddress.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
		mAddress.setAdminArea(cursor.getString(cursor.getColumnIndex("admin_area")));
		mAddress.setCountryName(cursor.getString(cursor.getColumnIndex("country")));
		mAddress.setCountryCode(cursor.getString(cursor.getColumnIndex("countryCode")));

		mLabel = cursor.getString(cursor.getColumnIndex("label"));
		mType = cursor.getInt(cursor.getColumnIndex("type"));
		mFlags = cursor.getInt(cursor.getColumnIndex("flags"));
		mPhotoUrl = cursor.getString(cursor.getColumnIndex("photo"));
		
		// Visits are not read from the cursor; only queryPlace with populateVisits set loads them
		// through setVisits.
		mVisits = new ArrayList<Tech149Visit>();
		mLastVisitStarted = cursor.getLong(cursor.getColumnIndex("lastvisit_start"));
		mLastVisitEnded = cursor.getLong(cursor.getColumnIndex("lastvisit_end"));
		mVisitCount = cursor.getInt(cursor.getColumnIndex("visit_count"));
		mVisitTotalTime = cursor.getLong(cursor.getColumnIndex("visit_totaltime"));
	}
}
