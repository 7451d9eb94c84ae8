/*
 * Caches the results of a venue search in a content provider, keyed by a rounded
 * latitude/longitude string, a category and a two-letter language. A caller either finds a stored
 * search with findCached or builds a new one, checks isExpired, and then calls refreshFromServer.
 * That method fetches JSON, writes the search row (which assigns mCacheId on first insert), and
 * then, under sRefreshLock, replaces the cross-reference rows linking the search to venues and
 * stores photos. loadVenues reads the venues back through those cross-references, and wipeAll
 * clears both tables under the same lock.
 */
package com.oblavia.android.apps.live.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.integration.VenueApi;
import com.oblavia.android.apps.live.provider.VenuesContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manage a venue search, which is a set of Venues keyed by Category, Location and Language and
 * cached in the content provider.
 */
public class VenueSearch {
    static final String TAG = "VenueSearch";
    /**
     * The column names must match the ones the private Cursor constructor reads with
     * getColumnIndex, or that constructor gets -1 indexes.
     */
    private static final String[] searchProjection = {
            "_id", "update_timestamp",
            "lat_lng_100", "category",
            "language", "providers",
            "status"
    };

    /**
     * Ages are in milliseconds and are compared against the time since mUpdateTimestamp in
     * isExpired.
     */
    private static final long MAXAGE_FOURSQUARE = 2592000000L;    // 30 days
    private static final long MAXAGE_YELP = 172800000L;           // 2 days
    private static final long MAXAGE_PENDING_ENRICH = 120000L;    // 2 minutes

    /**
     * Stored in the status column; requestEnrich moves a search to PENDING_ENRICH, and
     * refreshFromServer sets PENDING_ENRICH or ENRICHED from the server's is_enriched flag.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_PENDING_ENRICH = 1;
    public static final int STATUS_ENRICHED = 2;
    
    // Member variables.
    private long mCacheId;
    /**
     * Because every write resets it, the expiry age counts from the last write, not from the first
     * fetch.
     */
    private long mUpdateTimestamp;      // internal, managed by toContentValues
    private String mCategory;
    private String mLatLng100;
    private String mLanguage;
    /**
     * isExpired and loadVenues treat bit 2 as Foursquare and bit 4 as Yelp.
     */
    private int mProviders;             // mask (get,set)
    private int mStatus;                // one of STATUS_*

    /**
     * Reads the cursor's current row, so the caller must already have moved to a valid row.
     */
    private VenueSearch(Cursor c) {
        mCacheId = c.getLong(c.getColumnIndex("_id"));
        mUpdateTimestamp = c.getLong(c.getColumnIndex("update_timestamp"));
        mCategory = c.getString(c.getColumnIndex("category"));
        mLatLng100 = c.getString(c.getColumnIndex("lat_lng_100"));
        mLanguage = c.getString(c.getColumnIndex("language"));
        mProviders = c.getInt(c.getColumnIndex("providers"));
        mStatus = c.getInt(c.getColumnIndex("status"));
    }

    /**
     * Create a new, not yet cached search; the location is used to create the lookup key.
     * @param ctx   Context
     * @param location  Search location
     * @param category  Search category
     */
    public VenueSearch(Context ctx, Location location, String category) {
        // -1 marks a search with no provider row yet, so writeToCache will insert rather than
        // update.
        mCacheId = -1L;
        mUpdateTimestamp = System.currentTimeMillis();
        // With no location the key fields stay null, so parseLatLng100 later returns null and both
        // refreshFromServer and requestEnrich do nothing.
        if (location == null) return;
        mCategory = category;
        mLatLng100 = toLatLng100(location);
        mLanguage = AppConfig.getLanguage2();
        mProviders = VenueApi.getVenueProviders(ctx);
        mStatus = 0;
    }

    /**
     * Rounds to three decimals, which is roughly 111 m of latitude, so nearby positions share one
     * cache row; for example 37.77493, -122.41942 becomes "37.775_-122.419". Locale.US keeps '.'
     * as the decimal separator, so the key is the same on every device locale and parses back with
     * Double.valueOf.
     */
    public static String toLatLng100(Location loc) {
        if (loc == null) return null;
        return String.format(Locale.US, "%.3f_%.3f", loc.getLatitude(), loc.getLongitude());
    }

    /**
     * Rebuilds only the rounded position from the key. A minus sign does not break the split on
     * "_", but a part that is not a number makes Double.valueOf throw NumberFormatException.
     */
    public static Location parseLatLng100(String latLng100) {
        if (Utility.isEmpty(latLng100)) return null;
        String[] pair = latLng100.split("_");
        if (pair.length != 2) return null;

        Location loc = new Location("");
        loc.setLatitude(Double.valueOf(pair[0]));
        loc.setLongitude(Double.valueOf(pair[1]));
        return loc;
    }

    /**
     * Matches on the same three key fields that toLatLng100, the category and
     * AppConfig.getLanguage2 produce, and a null category is queried as the empty string. It
     * returns null when the location is null or no row matches.
     */
    public static VenueSearch findCached(Context ctx, Location loc, String category) {
        if (loc == null) return null;

        // Generate where clause.
        String where = "";
        where += "lat_lng_100" + "=? AND ";
        where += "category" + "=? AND ";
        where += "language" + "=?";
        String[] params = new String[]{toLatLng100(loc), category == null ? "" : category,
                AppConfig.getLanguage2()};

        ContentResolver cr = ctx.getContentResolver();
        Cursor c = null;
        try {
            c = cr.query(VenuesContract.VenueSearchContract.defaultUri, searchProjection, where, params, null);

            VenueSearch search = null;
            if (c != null && c.getCount() != 0) {
                // If several rows share the key, only the first one the provider returns is used.
                c.moveToFirst();
                search = new VenueSearch(c);
            }
            return search;
        }
        finally{
            if (c != null) c.close();
        }
    }

    /**
     * An unchanged status causes no write, so the timestamp is not reset; refreshFromServer
     * handles that case by calling writeToCache itself first.
     */
    private synchronized void setStatus(Context ctx, int status) {
        if (status == mStatus) return; // no change

        mStatus = status;
        writeToCache(ctx);
    }


    /**
     * Held by wipeAll and by the cross-reference and venue replacement in refreshFromServer, so a
     * wipe cannot fall between clearing and reinserting one search's cross-references.
     */
    public static final Object sRefreshLock = new Object();
    private static void wipeAll(Context ctx) {
        int searchAfc = 0;
        int xrefAfc = 0;
        ContentResolver cr = ctx.getContentResolver();
        synchronized (sRefreshLock) {
            // Cross-references are deleted before the searches they point to; the condition "_id >
            // 0" selects every row with a positive id.
            xrefAfc = cr.delete(VenuesContract.VenueSearchXVenuesContract.defaultUri, "_id > 0", null);
            searchAfc = cr.delete(VenuesContract.VenueSearchContract.defaultUri, "_id > 0", null);
        }
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "wipe searchAfc=" +searchAfc +
                " xrefAfc=" +xrefAfc);
    }

    private static class WipeAsync extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... params) {
            wipeAll(params[0]);
            return null;
        }
    }
    /**
     * Returns at once and runs the delete on the shared AsyncTask thread pool, keeping provider
     * I/O off the calling thread.
     */
    public static void wipeInBackground(Context ctx) {
        new WipeAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ctx);

    }

    // This does not insert Xref or Venues.
    private void writeToCache(Context ctx) {
        // toContentValues also stamps mUpdateTimestamp with the current time, so every write
        // refreshes the age used by isExpired.
        ContentValues cv = toContentValues();
        // Any positive id is treated as an existing row and updated by its appended-id URI.
        if (mCacheId > 0) {
            // Update.
            Uri uri = ContentUris.withAppendedId(VenuesContract.VenueSearchContract.defaultUri, mCacheId);
            ctx.getContentResolver().update(uri, cv, null, null);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "writeToCache: updated cacheId="
                    + mCacheId + " latLng100=" +mLatLng100 );
        }
        else {
            // Insert.
            Uri uri = ctx.getContentResolver().insert(VenuesContract.VenueSearchContract.defaultUri, cv);
            // A null result from insert leaves mCacheId at -1, so clearXRefs and loadVenues later
            // return early.
            mCacheId = uri == null ? -1 : ContentUris.parseId(uri);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "writeToCache: inserted cacheId="
                    +mCacheId + " latLng100=" +mLatLng100 );

            // Note: the caller does the follow-up XRef insert.
        }
    }

    /**
     * Sends the venue ids to the provider in one "bulkInsert" call with the search id in the
     * Bundle, so mCacheId must already be set. It returns numProcessed, 0 if that key is absent,
     * or -1 when the list is null or empty or the call returns no Bundle.
     */
    private int insertXrefs(Context ctx, List<Long> venueIds) {
        // Write the X-Reference between the current search and Venue Ids.
        int xrefCnt = -1;
        if (venueIds != null && !venueIds.isEmpty()) {
            int len = venueIds.size();
            long[] longArray = new long[len];
            // Bundle only stores primitive long arrays, so the boxed list is copied and unboxed
            // here.
            for (int i = 0; i < len; i++) {
                longArray[i] = venueIds.get(i);
            }

            // Build bulk command to perform.
            Bundle bulkArgs = new Bundle();
            bulkArgs.putLong("search_id", mCacheId);
            bulkArgs.putLongArray("contentValues", longArray);
            bulkArgs.putInt("valCount", len);

            ContentResolver cr = ctx.getContentResolver();

            Bundle result = cr.call(VenuesContract.VenueSearchXVenuesContract.defaultUri, "bulkInsert",
                        "searchXVenues", bulkArgs);
            if (result != null) {
                xrefCnt = result.getInt("numProcessed", 0);
            }
        }
        return xrefCnt;
    }

    /**
     * Deletes every cross-reference for this search id so the next insertXrefs replaces the old
     * result set instead of adding to it.
     */
    private void clearXRefs(Context ctx) {
        long searchCacheId = mCacheId;
        if (searchCacheId == -1) return;    // no cache exists so nothing to clear

        // Because we are replacing previous data, we must delete Xref entries.
        final String xrWhere = "search_id" + "=?";
        final String[] xrParams = {String.valueOf(searchCacheId)};
        ContentResolver cr = ctx.getContentResolver();
        int afc = cr.delete(VenuesContract.VenueSearchXVenuesContract.contentUri, xrWhere, xrParams);
        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, TAG, "clearXRefs searchId=" +mCacheId + " afc=" +afc);
    }

    /**
     * Calling this has a side effect: it sets mUpdateTimestamp to now. Empty category, location or
     * language values are left out instead of written as empty strings.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        mUpdateTimestamp = System.currentTimeMillis();  // reset. Local only field
        cv.put("update_timestamp", mUpdateTimestamp);

        Utility.putValueIfNotEmpty(cv, "category", mCategory);
        Utility.putValueIfNotEmpty(cv, "lat_lng_100", mLatLng100);
        Utility.putValueIfNotEmpty(cv, "language", mLanguage);
        cv.put("providers", mProviders);
        cv.put("status", mStatus);

        return cv;
    }

    /**
     * Returns null for a search that was never stored, and an empty list when it has no
     * cross-references. Each row's venue_provider picks the item class: 2 builds a Foursquare
     * item, 4 a Yelp item, and rows with other values are skipped.
     */
    public List<VenueItemBase> loadVenues(Context ctx) {
        long searchCacheId = mCacheId;
        if (searchCacheId == -1) return null;

        List<VenueItemBase> venues = new ArrayList<>();
        final String xrWhere = "search_id" + "=?";
        final String[] xrParams = {String.valueOf(searchCacheId)};

        ContentResolver cr = ctx.getContentResolver();
        Cursor c = null;
        try {
            int fsqEntryCnt = 0;
            int yelpEntryCnt = 0;
            c = cr.query(VenuesContract.VenueSearchXVenuesContract.extUri, VenueItemBase.venueProjection, xrWhere, xrParams, null);
            if (c == null || c.getCount() == 0) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "getResult: latLng100=" +mLatLng100
                        + " cat=" +mCategory + " fsCnt=" +fsqEntryCnt + " yelpCnt=" +yelpEntryCnt);
                return venues;
            }

            while (c.moveToNext()) {
                VenueItemBase vi = null;
                int provider = c.getInt(c.getColumnIndex("venue_provider"));
                if (provider == 2) {
                    fsqEntryCnt++;
                    vi = new VenueItemFoursquare(c);
                }
                else if (provider == 4) {
                    yelpEntryCnt++;
                    vi = new VenueItemYelp(c);
                }

                if (vi != null) venues.add(vi);
            }

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "getResult: latLng100=" +mLatLng100
                    + " cat=" +mCategory + " fsCnt=" +fsqEntryCnt + " yelpCnt=" +yelpEntryCnt
                            + " status=" +mStatus + " updTS=" +CalendarUtil.formatDate(mUpdateTimestamp));
        }
        finally {
            if (c != null) c.close();
        }
        return venues;
    }

    public int getStatus() { return mStatus; }

    /**
     * With no provider bits set, a search never expires. A pending search expires after two
     * minutes so the caller re-fetches and picks up finished enrichment. Otherwise the Yelp bit
     * wins: with mask 6 and an age of three days the search is expired (limit two days), while
     * with mask 2 alone it is not (limit 30 days).
     */
    public boolean isExpired() {
        if (mProviders == 0) return false;  // no providers enabled
        long age = System.currentTimeMillis() - mUpdateTimestamp;
        if (mStatus == STATUS_PENDING_ENRICH) {
            // Refresh every few minutes (2 mins) to look for signs of completed enrichment.
            return age > MAXAGE_PENDING_ENRICH;
        }

        if (Utility.hasFlag(mProviders, 4)) {          // Yelp
            return age > MAXAGE_YELP;
        }
        else if (Utility.hasFlag(mProviders, 2)) {     // Foursquare
            return age > MAXAGE_FOURSQUARE;
        }
        return false;
    }

    /**
     * Fetch venues from the server and replace the cached results of this search.
     *
     */

    public void refreshFromServer(Context ctx, int minRating) {
        // Leaves the cache untouched when the key cannot be parsed or the fetch returns null, so a
        // failed request keeps the old results.
        Location loc = parseLatLng100(mLatLng100);
        if (loc == null) return;
        JSONObject venues = VenueApi.fetchVenues(ctx, loc, mCategory, minRating);
        if (venues == null) return;

        // Set correct status.
        boolean is_enriched = JsonUtils.getBoolean(venues, "is_enriched", false);
        // This runs before the lock because, for a new search, the status changes from STATUS_NEW
        // and the search row gets inserted. That gives mCacheId a value before the xrefs below are
        // cleared and written. If the status is unchanged, the row is still written so the
        // timestamp is reset.
        int status = is_enriched ? STATUS_ENRICHED : STATUS_PENDING_ENRICH;
        if (status == mStatus) writeToCache(ctx);
        setStatus(ctx, status);

        // From here on, the old cross-references are cleared and new ones are written as one unit
        // with respect to wipeAll.
        synchronized (sRefreshLock) {
            long startTS = System.currentTimeMillis();

            // Check and setup any Venue caching required.
            clearXRefs(ctx);
            // Loaded once and shared by every syncCacheWithMap call below, which avoids querying
            // the provider once per venue.
            Map<Long, VenueItemBase.CacheEntry> cacheMap = VenueItemBase.loadCacheEntries(ctx);
            List<String> pendingCacheList = VenueItemBase.getSourceIds(ctx);
            startTS = System.currentTimeMillis() - startTS;
            List<Long> updateXrefVenueIds = new ArrayList<>();

            // Save any photos along with matching venues (at most 200).
            ContentValues[] photoValues = new ContentValues[200];
            int photoValuesInserted = 0;

            // Insert Foursquare items.
            long fsqTotalAddEditTime = System.currentTimeMillis();
            JSONArray fsqVenuesJSON = JsonUtils.getJsonArray(venues, "fs_venues");
            int fsCount = 0;
            if (fsqVenuesJSON != null && fsqVenuesJSON.length() > 0) {
                for (int i = 0; i < fsqVenuesJSON.length(); i++) {
                    // First create a Foursquare venue item
                    JSONObject varData = JsonUtils.getJsonObjectAt(fsqVenuesJSON, i);
                    if (varData == null) continue;

                    VenueItemBase vi = new VenueItemFoursquare(varData);
                    vi.syncCacheWithMap(ctx, cacheMap);
                    // Only Foursquare items contribute photos; the Yelp loop below collects none.
                    List<ContentValues> photoValuesList = vi.collectPhotoValues(ctx, varData, pendingCacheList);
                    if (photoValuesList != null) {
                        for (ContentValues cv : photoValuesList) {
                            if (photoValuesInserted < 200) {
                                photoValues[photoValuesInserted++] = cv;
                            }
                        }
                    }
                    // Foursquare ids come first and Yelp ids after them, and every id gets a
                    // cross-reference once the loops finish.
                    updateXrefVenueIds.add(vi.getVenueId());
                    fsCount++;
                }
            }
            fsqTotalAddEditTime = System.currentTimeMillis() - fsqTotalAddEditTime;

            // Insert Yelp items.
            long yelpTotalAddEditTime  = System.currentTimeMillis();
            int yelpCount = 0;
            JSONArray yelpVenuesJSON = JsonUtils.getJsonArray(venues, "yelp_venues");
            if (yelpVenuesJSON != null && yelpVenuesJSON.length() > 0) {
                for (int i = 0; i < yelpVenuesJSON.length(); i++) {
                    JSONObject varData = JsonUtils.getJsonObjectAt(yelpVenuesJSON, i);
                    if (varData == null) continue;
                    VenueItemBase vi = new VenueItemYelp(varData);
                    vi.syncCacheWithMap(ctx, cacheMap);

                    updateXrefVenueIds.add(vi.getVenueId());
                    yelpCount++;
                }
            }
            yelpTotalAddEditTime = System.currentTimeMillis() - yelpTotalAddEditTime;

            long finishTime = System.currentTimeMillis();
            int cacheSize = cacheMap != null ? cacheMap.size() : -1;
            int pCacheSize = pendingCacheList == null ? -1 : pendingCacheList.size();
            // Cross-references are written only after every venue has been synced, so they point
            // at venue rows that exist.
            int xrefCnt = insertXrefs(ctx, updateXrefVenueIds);
            if (photoValuesInserted > 0) {
                int photoValuesAddCnt = VenueItemBase.bulkInsertPhotos(ctx, photoValues, photoValuesInserted);
                if (photoValuesInserted != photoValuesAddCnt) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "refreshFromServer: photoCnt="
                        + photoValuesInserted + " photoAddCnt=" + photoValuesAddCnt);
                }
            }

            // xrefCnt is -1 when no venues came back, so an empty response with zero counts still
            // logs a mismatch here.
            if (fsCount + yelpCount != xrefCnt) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "VenueSearch",
                        "refreshFromServer: fsCnt=" +fsCount + " yelpCnt=" +yelpCount
                                + " xrefCnt=" +xrefCnt);
            }

            finishTime = System.currentTimeMillis() - finishTime;

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "refreshFromServer: latLng100=" +mLatLng100
                            + " cat=" +mCategory + " fsCnt=" +fsCount + " yelpCnt=" +yelpCount
                            + " photoCnt=" +photoValuesInserted + " cacheSize=" +cacheSize
                            + " pCacheSize=" +pCacheSize
                            + " cMTime=" +startTS + " fsTime=" +fsqTotalAddEditTime + " yTime="
                            + yelpTotalAddEditTime + " finishTime="+finishTime
                            + "status=" +mStatus + " updTS=" +CalendarUtil.formatDate(mUpdateTimestamp));
        }
    }

    /**
     * Does nothing if enrichment is already pending. Otherwise the status is stored first, which
     * inserts the row for a new search, so after two minutes isExpired reports the search as
     * expired and a caller can refresh to check for results.
     */
    public void requestEnrich(Context ctx) {
        if (mStatus == STATUS_PENDING_ENRICH) return;
        Location loc = parseLatLng100(mLatLng100);
        if (loc == null) return;

        setStatus(ctx, STATUS_PENDING_ENRICH);
        VenueApi.requestVenues(ctx, loc, mCategory, 1);
    }
}
