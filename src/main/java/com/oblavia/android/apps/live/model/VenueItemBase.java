package com.oblavia.android.apps.live.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.provider.VenuesContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for handling venue data. Subclasses handle
 * provider specific details. This class handles writing/caching
 * of all of the data except for hours and twitter, and it
 * handles the venue photos.
 *
 * Persisting:
 * Venues are cached in a single table; photos are kept in a
 * separate photos table keyed by the venue source id.
 */
public abstract class VenueItemBase {
    /**
     * Tag used by static helpers that have no instance, such as clearPhotos; instance logging goes
     * through getLogTag so each subclass logs under its own tag.
     */
    static final String TAG = "VenueItemBase";

    /**
     * Columns fetched by loadByVenueId. The cursor constructors of this class and its subclasses
     * read columns by name, so every column they read must be listed here, or getColumnIndex
     * returns -1.
     */
    static final public String[] venueProjection = {
            "venues. _id",
            "venues. update_timestamp",
            "venues. venue_id",
            "venue_provider",
            "source_id",
            "source_category_id",
            "source_category_name",
            "source_top_category_id",
            "latitude",
            "longitude",
            "language",
            "category",
            "name",
            "address_0",
            "address_1",
            "address_2",
            "postal_code",
            "city",
            "state_code",
            "country_code",
            "cross_streets",
            "phone",
            "formatted_phone",
            "twitter",
            "rating",
            "image_url",
            "photo_count",
            "is_claimed",
            "review_count",
            "user_count",
            "tip_count",
            "checkins_count",
            "here_now",
        "yelp_url_mobile",
            "hours_1",
            "hours_2",
            "hours_3",
            "hours_4",
            "hours_5",
            "hours_6",
            "hours_7",
                                                        };

    /**
     * Columns fetched by getPhotos; Photo(Cursor) reads exactly these.
     */
    static final public String[] photoProjection = {
        "venues_photos. _id",
        "venues_photos. update_timestamp",
        "width",
        "height",
        "status",
        "url"
                                                        };


    // sorts photos newest first
    public static final Comparator<Photo> VENUE_PHOTO_COMPARATOR = new Comparator<Photo>() {
        @Override
        public int compare(Photo lhs, Photo rhs) {
            // Timestamps are compared rather than subtracted, since subtracting two longs and
            // casting to int can overflow and flip the sign.
            if (lhs.mUpdateTimestamp == rhs.mUpdateTimestamp) {
                return 0;
            }
            // A larger timestamp sorts first: for 200 and 100, compare(100, 200) returns 1, so 200
            // comes before 100.
            return lhs.mUpdateTimestamp < rhs.mUpdateTimestamp ? 1 : -1;
        }
    };

    public static final int BULKINSERT_BATCHSIZE_PHOTOS = 200;

    private String mSourceCategoryName;
    private String mSourceCategoryId;
    private String mSourceTopCategoryId;
    private String mAddressLine;
    private String mIconUrl;
    private String mCategory;
    private String mName;
    private int mPhotoCount;
    private double mRating;
    private String mContactPhone;
    private String mContactFormattedPhone;
    private String mLanguage;
    private long mCacheId;
    private long mVenueId;
    private long mUpdateTimestamp;
    private String mSourceId;
    private double mLatitude;
    private double mLongitude;
    private String mPostalCode;
    private String mStateCode;
    private String mCountryCode;
    private String mCity;

    public abstract String getLogTag();
    public abstract int getProviderId();

    /**
     * Construct a venue from data retrieved from a server.
     *
     * @param venueJson Json with venue data
     */
    public VenueItemBase(JSONObject venueJson) {
        // A null object leaves every field at its Java default, so mCacheId is 0 here, not -1.
        if(null == venueJson) {
            return;
        }
        // -1 marks an item with no cache row yet. syncCacheWithMap only acts while it is -1, and
        // writeToCache inserts for any value of 0 or below.
        mCacheId = -1;
        mVenueId=JsonUtils.getLong(venueJson, "venue_id", -1);
        mUpdateTimestamp=JsonUtils.getLong(venueJson, "update_timestamp", -1);
        mSourceId = JsonUtils.getString(venueJson, "source_id");
        // The JSON keys for the category fields are camelCase and differ from their column names,
        // such as source_category_name.
        mSourceCategoryName=JsonUtils.getString(venueJson, "source_categoryName");
        mSourceCategoryId=JsonUtils.getString(venueJson, "source_categoryId");
        mSourceTopCategoryId=JsonUtils.getString(venueJson, "source_topCategoryId");

        mLanguage=JsonUtils.getString(venueJson, "language");
        mCategory=JsonUtils.getString(venueJson, "category");
        // Missing coordinates default to 0.0, which distanceMeters treats as a real position.
        mLatitude=JsonUtils.getDouble(venueJson, "latitude", 0.0);
        mLongitude=JsonUtils.getDouble(venueJson, "longitude", 0.0);
        mName=JsonUtils.getString(venueJson, "name");
        // The single "address" value is stored in the address_0 column.
        mAddressLine=JsonUtils.getString(venueJson, "address");
        mPostalCode=JsonUtils.getString(venueJson, "postal_code");
        mStateCode=JsonUtils.getString(venueJson, "state_code");
        mCountryCode=JsonUtils.getString(venueJson, "country_code");
        mCity=JsonUtils.getString(venueJson, "city");

        // The "icon" value is stored in the image_url column.
        mIconUrl=JsonUtils.getString(venueJson, "icon");
        mPhotoCount = JsonUtils.getInt(venueJson, "photo_count", 0);
        // A missing rating becomes 0.0, not the -1 that getRating treats as not computed.
        mRating = JsonUtils.getDouble(venueJson, "rating", 0.0);

        mContactPhone=JsonUtils.getString(venueJson, "phone");
        mContactFormattedPhone=JsonUtils.getString(venueJson, "formatted_phone");
    }

    /**
     * The cursor must be positioned on a row that holds the venueProjection columns.
     */
    public VenueItemBase(Cursor cursor) {
        mCacheId = cursor.getLong(cursor.getColumnIndex("_id"));
        mVenueId = cursor.getLong(cursor.getColumnIndex("venue_id"));
        mUpdateTimestamp = cursor.getLong(cursor.getColumnIndex("update_timestamp"));

        mSourceId = cursor.getString(cursor.getColumnIndex("source_id"));
        mSourceCategoryName = cursor.getString(cursor.getColumnIndex("source_category_name"));
        mSourceCategoryId = cursor.getString(cursor.getColumnIndex("source_category_id"));
        mSourceTopCategoryId = cursor.getString(cursor.getColumnIndex("source_top_category_id"));
        mLanguage = cursor.getString(cursor.getColumnIndex("language"));
        mCategory = cursor.getString(cursor.getColumnIndex("category"));
        mLatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        mLongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        mName = cursor.getString(cursor.getColumnIndex("name"));
        mAddressLine = cursor.getString(cursor.getColumnIndex("address_0"));

        mPostalCode = cursor.getString(cursor.getColumnIndex("postal_code"));
        mStateCode = cursor.getString(cursor.getColumnIndex("state_code"));
        mCountryCode= cursor.getString(cursor.getColumnIndex("country_code"));
        mCity = cursor.getString(cursor.getColumnIndex("city"));

        mIconUrl=cursor.getString(cursor.getColumnIndex("image_url"));
        mPhotoCount=cursor.getInt(cursor.getColumnIndex("photo_count"));
        mRating=cursor.getDouble(cursor.getColumnIndex("rating"));

        mContactPhone = cursor.getString(cursor.getColumnIndex("phone"));
        mContactFormattedPhone = cursor.getString(cursor.getColumnIndex("formatted_phone"));
    }

    public long getVenueId() {
        return mVenueId;
    }

    /**
     * Returns -1 for a null location. Otherwise the distance is truncated to whole meters, so 12.9
     * m gives 12.
     */
    public int distanceMeters(Location loc) {
        if(null == loc) {
            return -1;
        }

        Location l2 = new Location("");
        l2.setLatitude(mLatitude);
        l2.setLongitude(mLongitude);
        return (int)loc.distanceTo(l2);
    }

    /**
     * mCacheId is not included; on update the row is chosen by the URI. Numeric fields are always
     * put, so an update overwrites them even when the source JSON lacked them.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("venue_id", mVenueId);
        cv.put("venue_provider", getProviderId());
        cv.put("update_timestamp", mUpdateTimestamp);
        Utility.putValueIfNotEmpty(cv, "source_id", mSourceId);
        Utility.putValueIfNotEmpty(cv, "source_category_id", mSourceCategoryId);
        Utility.putValueIfNotEmpty(cv, "source_category_name", mSourceCategoryName);
        Utility.putValueIfNotEmpty(cv, "source_top_category_id", mSourceTopCategoryId);
        cv.put("latitude", mLatitude);
        cv.put("longitude", mLongitude);
        Utility.putValueIfNotEmpty(cv, "language", mLanguage);
        Utility.putValueIfNotEmpty(cv, "category", mCategory);
        Utility.putValueIfNotEmpty(cv, "name", mName);
        Utility.putValueIfNotEmpty(cv, "address_0", mAddressLine);
        Utility.putValueIfNotEmpty(cv, "postal_code", mPostalCode);
        Utility.putValueIfNotEmpty(cv, "state_code", mStateCode);
        Utility.putValueIfNotEmpty(cv, "country_code", mCountryCode);
        Utility.putValueIfNotEmpty(cv, "city", mCity);
        Utility.putValueIfNotEmpty(cv, "phone", mContactPhone);
        Utility.putValueIfNotEmpty(cv, "formatted_phone", mContactFormattedPhone);
        Utility.putValueIfNotEmpty(cv, "image_url", mIconUrl);
        cv.put("photo_count", mPhotoCount);
        cv.put("rating", mRating);

        return cv;
    }

    public String getSourceId() {
        return mSourceId;
    }

    public String getName() {
        return mName;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public double getRating() {
        // round to one decimal place or use not computed flag if not computed
        return -1 == mRating ? -1 : (double)Math.round(mRating*10)/10.0;
    }

    public int getPhotoCount() {
        return mPhotoCount;
    }

    public String getSourceTopCategoryId() {
        return mSourceTopCategoryId;
    }

    public String getSourceCategoryName() {
        return mSourceCategoryName;
    }

    /**
     * The fields are package-private so that VenueItemFoursquare.buildPhotoUrl can read mUrl
     * directly. The cursor must hold the photoProjection columns.
     */
    public static class Photo {
        long mCacheId;
        long mUpdateTimestamp;
        int mWidth;
        int mHeight;
        int mStatus;
        String mUrl;

        public Photo(Cursor cursor) {
            mCacheId = cursor.getLong(cursor.getColumnIndex("_id"));
            mUpdateTimestamp = cursor.getLong(cursor.getColumnIndex("update_timestamp"));
            mWidth = cursor.getInt(cursor.getColumnIndex("width"));
            mHeight = cursor.getInt(cursor.getColumnIndex("height"));
            mStatus = cursor.getInt(cursor.getColumnIndex("status"));
            mUrl = cursor.getString(cursor.getColumnIndex("url"));
        }
    };
    /**
     * Get photos for this venue
     * @param context Used to query cache
     * @return list of photos, newest first; empty if no photos found
     */
    public List<Photo> getPhotos(Context context) {
        // Photos are matched by venue_source_id against this venue's source id. The query passes
        // no sort order, so the list is sorted in memory below.
        List<Photo> photos = new ArrayList<Photo>();
        // get my data
        String sourceId = mSourceId;
        String[] selectionArgs = { sourceId };

        // load cache data
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(
                VenuesContract.VenuePhotosContract.defaultUri,
                photoProjection,
                "venue_source_id =?",
                selectionArgs, null);

            // No rows gives an empty list, never null. The finally block still closes the cursor.
            if(null == cursor || 0 == cursor.getCount()) {
                return photos;
            }

            while(cursor.moveToNext()) {
                photos.add(new Photo(cursor));
            }
        }
        finally {
            if(null != cursor) {
                cursor.close();
            }
        }

        Collections.sort(photos, VENUE_PHOTO_COMPARATOR);
        return photos;
    }

    /**
     * Reads the source_id column of the photos table across all venues. buildPhotoValues stores
     * the photo's own id there, so the result suits the sourcePhotoIds argument of
     * collectPhotoValues. Empty ids are dropped.
     */
    public static List<String> getSourceIds(Context context) {
        List<String> sourceIds = new ArrayList<String>();
        final String[] PROJECTION = { "source_id" };

        // load cache data
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(
                VenuesContract.VenuePhotosContract.defaultUri, PROJECTION,
                "_id > 0", null, null);

            if(null == cursor || 0 == cursor.getCount()) {
                return sourceIds;
            }

            while(cursor.moveToNext()) {
                String sourceId = cursor.getString(cursor.getColumnIndex("source_id"));
                if(Utility.isEmpty(sourceId)) {
                    continue;
                }

                sourceIds.add(sourceId);
            }
        }
        finally {
            if(null != cursor) {
                cursor.close();
            }
        }

        return sourceIds;
    }

    /**
     * The row id and timestamp of one cached venue, enough for syncCacheWithMap to decide without
     * loading full rows.
     */
    public static class CacheEntry {
        public CacheEntry(long id, long updateTimestamp) {
            mCacheId = id;
            mUpdateTimestamp = updateTimestamp;
        }

        private long mCacheId;
        private long mUpdateTimestamp;
    }

    /**
     * Returns null when no row matches or when the provider id is neither 2 nor 4. Only the first
     * row is used if several share the venue id.
     */
    public static VenueItemBase loadByVenueId(Context context, long venueId) {
        // load cache data
        Cursor cursor = null;

        // venueId is a long, so the inlined text holds only digits and an optional minus sign.
        String whereClause =  "venue_id=" + String.valueOf(venueId);

        try {
            cursor = context.getContentResolver().query(
                VenuesContract.defaultUri, venueProjection,
                whereClause, null, null);

            if(null == cursor || 0 == cursor.getCount()) {
                return null;
            }

            cursor.moveToFirst();

            // These ids must match getProviderId of each subclass, which writes them as
            // venue_provider.
            int providerId = cursor.getInt(cursor.getColumnIndex("venue_provider"));
            switch(providerId) {
                case 2:
                    // The constructor copies every value out before the finally block closes the
                    // cursor.
                    return new VenueItemFoursquare(cursor);

                case 4:
                    return new VenueItemYelp(cursor);

                default:
                    return null;
            }
        }
        finally {
            if(null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Keyed by venue_id. If two rows share a venue id, HashMap.put keeps the last row read.
     * Returns an empty map, never null.
     */
    public static Map<Long, CacheEntry> loadCacheEntries(Context context) {
        Map<Long, CacheEntry> entries = new HashMap<Long, CacheEntry>();
        final String[] PROJECTION = { "_id", "venue_id",
            "update_timestamp" };

        // load cache data
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(
                VenuesContract.defaultUri, PROJECTION,
                "_id > 0", null, null);

            if(null == cursor || 0 == cursor.getCount()) {
                return entries;
            }

            while(cursor.moveToNext()) {
                long cacheId = cursor.getLong(cursor.getColumnIndex("_id"));
                long venueId = cursor.getLong(cursor.getColumnIndex("venue_id"));
                long updateTimestamp = cursor.getLong(cursor.getColumnIndex("update_timestamp"));
                entries.put(venueId, new CacheEntry(cacheId, updateTimestamp));
            }
        }
        finally {
            if(null != cursor) {
                cursor.close();
            }
        }

        return entries;
    }

    /**
     * Update cache entry. This will update cacheId and write it to
     * the cache. Be sure to check if cacheId is -1 to see if no row
     * was written
     * @param context Used to access the cache
     */
    public void syncCache(Context context) {

        // if I do not have a match in the cache, just write it and be done
        VenueItemBase dbItem = loadByVenueId(context, mVenueId);
        // Costs one query per call; syncCacheWithMap avoids this for batches.
        if(null == dbItem) {
            writeToCache(context);
        }
        else {
            // if db instance is different than my update time, update that instance (just use my id)
            // and write this instance
            if(dbItem.mUpdateTimestamp != mUpdateTimestamp) {
                // mCacheId must be set before writeToCache, or it inserts a second row for the
                // same venue.
                mCacheId = dbItem.mCacheId;
                writeToCache(context);
            }
            else {
                // this means there is a cacheId match and the timestamps match. Nothing to do
            }
        }
    }

    /**
     * Update cache entry using a map of cache items by venue id. This
     * method is needed since its too inefficient to load the cache each time
     *
     * This will update cacheId and write the item to
     * the cache. Be sure to check if cacheId is -1 to see if no row
     * was written
     * @param cacheMap Map of cached venues
     */
    public void syncCacheWithMap(Context context, Map<Long, CacheEntry> cacheMap) {
        // if no cacheId set, I need to find the matching item in the cache
        // and if I find a match, update the mCacheId
        if(null != cacheMap && -1 == mCacheId ) {
            // if I do not have a match in the cache, just write it and be done
            CacheEntry cacheEntry = cacheMap.get(mVenueId);
            // The map is not updated after an insert.
            if (null == cacheEntry) {
                writeToCache(context);
            } else {
                // if db instance is different than my update time, update that instance (just use my id)
                // and write this instance
                if (cacheEntry.mUpdateTimestamp != mUpdateTimestamp) {
                    mCacheId = cacheEntry.mCacheId;
                    writeToCache(context);
                } else {
                    // this means there is a cacheId match and the timestamps match. Nothing to do
                }
            }
        }
    }

    public void writeToCache(Context context) {
        Uri uri;

        ContentValues cv = toContentValues();
        // Update returns a row count that is not checked; mCacheId keeps its value either way.
        if(mCacheId > 0) {
            uri = ContentUris.withAppendedId(VenuesContract.defaultUri, mCacheId);
            context.getContentResolver().update(uri, cv, null, null);
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, getLogTag(), "writeToCache: updated cacheId=" + mCacheId + " venueId="+mVenueId);
        }
        else {
            uri = context.getContentResolver().insert(VenuesContract.defaultUri, cv);
            // A null URI from insert sets mCacheId back to -1, which is what callers check.
            mCacheId = null == uri ? -1 : ContentUris.parseId(uri);
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, getLogTag(), "writeToCache: inserted cacheId=" + mCacheId + " venueId="+mVenueId);
        }
    }

    /**
     * Deletes every photo row of this venue, matched by venue_source_id.
     */
    private void clearPhotos(Context context) {
        String[] selectionArgs = { mSourceId };
        int affectedRows = context.getContentResolver().delete(VenuesContract.VenuePhotosContract.defaultUri,
            "venue_source_id =?", selectionArgs );
        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, TAG, "clearPhotos sourceId=" + mSourceId + " afc=" + affectedRows );
    }


    /**
     * The count is sent beside the array rather than taken from its length. Returns -1 for a null
     * array, a zero count or a null reply, and 0 when the reply has no numProcessed.
     */
    static public int bulkInsertPhotos(Context context, ContentValues[] bulkInsertByBatch, int bulkInsertValCount) {

        if(null == bulkInsertByBatch || 0 == bulkInsertValCount) {
            return -1;
        }

        Bundle inputBundle = new Bundle();
        inputBundle.putParcelableArray("contentValues", bulkInsertByBatch);
        inputBundle.putInt("valCount", bulkInsertValCount);


        Bundle bundle = context.getContentResolver().call(VenuesContract.VenuePhotosContract.defaultUri, "bulkInsert", "venuePhotos", inputBundle);
        return null == bundle ? -1 : bundle.getInt("numProcessed", 0);
    }

    /**
     * Collect the content values of the photos listed in the venue data.
     * Existing photos of this venue are cleared first when no known
     * photo ids are passed in.
     * @param json Json data (should contain the venue and its photos)
     * @param sourcePhotoIds Ids of photos already stored, which are skipped (may be null)
     * @return content values of the photos, or null if there are none
     */
    public List<ContentValues> collectPhotoValues(Context context, JSONObject json, List<String> sourcePhotoIds) {
        // Stays null unless at least one photo passes, so callers get null, not an empty list. It
        // is also null when json is null or the source id is empty.
        List<ContentValues> allValues = null;
        if(null != json && !Utility.isEmpty(mSourceId)) {
            JSONArray photos = JsonUtils.getJsonArray(json, "photos");
            if(null == photos) {
                return null;
            }

            // clear existing photos if no known photo ids were passed in
            if (null == sourcePhotoIds) {
                // The delete runs now, before any insert. This method returns the values without
                // writing them, so the caller must insert them, for example with bulkInsertPhotos.
                // A present but empty photos array still clears.
                clearPhotos(context);
            }

            int photoCount = photos.length();

            for(int i = 0; i < photoCount; ++i) {
                // Entries that are not objects, or lack a url or id, or are already known, yield
                // null and are dropped.
                JSONObject curPhoto = JsonUtils.getJsonObjectAt(photos, i);
                ContentValues cv =buildPhotoValues(curPhoto, sourcePhotoIds);
                if(null != cv) {
                    if(allValues == null) {
                        allValues = new ArrayList<ContentValues>();
                    }
                    allValues.add(cv);
                }
            }
        }
        return allValues;
    }

    private ContentValues buildPhotoValues(JSONObject photoJson, List<String> sourcePhotoIds) {
        if(null == photoJson) {
            return null;
        }
        // note these are platform specific
        final String PHOTO_URL_KEY = "url";
        // The photo's own id; it goes into source_id, while the venue's id goes into
        // venue_source_id.
        final String PHOTO_SOURCE_ID_KEY = "fs_id";

        String url = JsonUtils.getString(photoJson, PHOTO_URL_KEY);
        String sourceId = JsonUtils.getString(photoJson, PHOTO_SOURCE_ID_KEY);
        if(Utility.isEmpty(sourceId) || Utility.isEmpty(url)) {
            return null;
        }


        // skip this image if it is in the input set
        if( null != sourcePhotoIds && sourcePhotoIds.contains(sourceId)) {
            return null;
        }

        // build the content values
        ContentValues cv = new ContentValues();
        Utility.putValueIfNotEmpty(cv, "venue_source_id", mSourceId);
        Utility.putValueIfNotEmpty(cv, "source_id", sourceId);
        Utility.putValueIfNotEmpty(cv, "url", url);
        // New rows always start with status 0.
        cv.put("status", 0);
        cv.put("width", JsonUtils.getInt(photoJson, "width", -1));
        cv.put("height", JsonUtils.getInt(photoJson, "height", -1));
        // Read as an int with -1 when missing. The comparator sorts by this column, so undated
        // photos come last.
        cv.put("update_timestamp", JsonUtils.getInt(photoJson, "creation_timestamp", -1));
        return cv;
    }
}
