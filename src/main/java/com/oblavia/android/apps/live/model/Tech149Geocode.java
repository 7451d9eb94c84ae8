package com.oblavia.android.apps.live.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.net.Uri;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.GeocodeApi;
import com.oblavia.android.apps.live.integration.LocationTracker;
import com.oblavia.android.apps.live.provider.GeocodeContract;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Database cache for geocoding results looked up via the server
 */
public class Tech149Geocode {

    // Fields in object
    private long mCacheId; // cache record for this item, if any
    private long mServerId; // server record for this item, if any
    private int mStatus; // pending vs no_data vs available states (see below)
    private long mUpdateTimestamp; // when last updated
    private String mLanguage; // language for results
    private String mSource; // source reported by server
    private String mLocationText; // normalized input text, for searching
    private int mLocationFlags; // flags for this result
    private String mLocationInfo; // location sources information (if available)
    private String mLocationCat; // location category
    private Location mLocationBias; // input bias hint (if used)
    private Location mGeoLocation; // computed geo (lat/lng) of result
    private String mFormattedAddr; // formatted address

    // Address (results of lookup, cached with this object)
    private String mCountryName; // country
    private String mCountryCode; // country
    private String mAdminArea; // administrative_area_level_1
    private String mPostalCode; // postal_code
    private String mLocality; // locality
    private String mStreet; // route
    private String mStreetNum; // street_number

    // Google Places lookup details
    private String mGLocationType; // location type
    private String mGPlaceId; // Google places ID to cross-ref
    private String mGPlaceName;
    private String mGPlaceAttribs;
    private String mGPlacePriceLevel;
    private String mGPlaceRating;
    private String mGPlacePhone;
    private String mGPlaceWebsite;
    private String mGPlaceUrl;
    private String mGPlacePhotoUrl;
    private String mGPlacePhotoAttribs;

    // Status codes
    public static final int STATUS_NEW = 0; // unknown or not fetched
    public static final int STATUS_PENDING = 1; // requested, waiting for server
    public static final int STATUS_AVAILABLE = 2; // result is known/available
    public static final int STATUS_NODATA = 3; // no data available
    public static final int STATUS_ERROR = 4; // error or problem getting this result

    // Constants
    private static final String TAG = "Tech149Geocode";
    /**
     * Coordinates are rounded to 5 decimal places, both in memory and in the bias and lat/lng keys
     * written to the cache.
     */
    private static final int PRECISION = 5; // store latitude/longitude with 5 digits
    /**
     * Seven days in milliseconds: 1000*60*60*24*7 = 604,800,000. The product is computed in int
     * before it is widened to long, so a factor that pushes it past 2,147,483,647 (30 days, for
     * example) would overflow. Use long literals if this grows.
     */
    private static final long MAXAGE = 1000*60*60*24*7; // we'll ask for updated info if older than this
    /**
     * Two minutes, or 120,000 ms. A PENDING entry older than this is treated as abandoned and is
     * fetched again.
     */
    private static final long MAXAGE_PENDING = 1000*60*2; // we'll retry if pending and older than this

    // Constants for DB projections
    private static final String[] geocodeProjection = new String[] {
            "_id", // 0
            "update_timestamp", // 1
            "status", // 2
            "server_id", // 3
            "source", // 4
            "language",
            "location_text",
            "location_latlng",
            "location_flags",
            "location_info",
            "location_bias", // 10
            "location_cat",
            "formatted_address",
            "country_name",
            "country_code",
            "admin_area",
            "postal_code",
            "locality",
            "street",
            "street_num",
            "g_location_type", // 20
            "g_place_id",
            "g_place_name",
            "g_place_attributions",
            "g_place_pricelevel",
            "g_place_rating",
            "g_place_phone",
            "g_place_website",
            "g_place_url",
            "g_place_photo_url",
            "g_place_photo_attribs", // 30
    };

    // Lock for avoiding overlapping refresh requests
    private static final Object sRefreshLock = new Object();

    /**
     * Find a cached geocode for an event, if its Google place ID matches
     * NOTE: This routine reads from the cache (and may fail due to database errors)
     *
     * @param context   normal Context method
     * @param event   event being shown, may have Google ID pre-matched
     * @return          geocode cache entry if found, or null
     */
    public static Tech149Geocode findForEvent(Context context, Tech149Event event) {
        // An event with no location ID never gets a geocode here, even when its text matches a
        // cached entry.
        if (event == null) return null;
        if (Utility.isEmpty(event.getLocationId())) return null;
        // The cache is keyed by normalized text. The place ID check below only filters that single
        // row.
        Tech149Geocode geocode = findCachedByText(context, event.getLocationText());
        if (geocode == null) return null;
        if (Utility.isEmpty(geocode.getGPlaceId())) return null;
        // String.replace removes every "google:" substring, not only a leading one, so the
        // comparison is against the bare place ID.
        String placeId = event.getLocationId().replace("google:", "");
        // if location code is set and we don't have match, then don't use geocode
        if(!Utility.stringEquals(geocode.getGPlaceId(), placeId)) return null;
        return geocode;
    }

    /**
     * Check if event has known Google ID
     *
     * @param event   event being shown, may have Google ID pre-matched
     * @return          true if known
     */
    public static boolean isGoogleEvent(Tech149Event event) {
        if (event == null) return false;
        if (Utility.isEmpty(event.getLocationId())) return false;
        return event.getLocationId().startsWith("google:");
    }


    // Constructors
    // This one is typically used to create a new geocode lookup
    public Tech149Geocode(Context context) {
        // -1 means there is no record yet. writeToCache inserts while mCacheId is not positive and
        // updates after that.
        mCacheId = -1;
        mStatus = STATUS_NEW;
        mServerId = -1;
        mLanguage = AppConfig.getLanguage2();
        // A new object starts with the current time, so it is never stale at first. Its STATUS_NEW
        // still lets refreshGeocode fetch.
        mUpdateTimestamp = System.currentTimeMillis();
        mSource = null;
        mLocationText = null;
        mLocationFlags = 0;
        mLocationInfo = null;
        mLocationBias = null;
        mLocationCat = null;
        mGeoLocation = null;
        mFormattedAddr = null;
        mCountryName = null;
        mCountryCode = null;
        mAdminArea = null;
        mPostalCode = null;
        mLocality = null;
        mStreet = null;
        mStreetNum = null;
        mGLocationType = null;
        mGPlaceId = null;
        mGPlaceName = null;
        mGPlaceAttribs = null;
        mGPlacePriceLevel = null;
        mGPlaceRating = null;
        mGPlacePhone = null;
        mGPlaceWebsite = null;
        mGPlaceUrl = null;
        mGPlacePhotoUrl = null;
        mGPlacePhotoAttribs = null;

        // try to get bias from last reported location or last known place
        loadLocationBias(context);

    }

    // Constructor for parsing from a cursor (local cache) result
    private Tech149Geocode(Cursor cursor) {
        // Every column read here must be in the cursor. findCachedByText queries with
        // geocodeProjection, which lists them all.
        mCacheId = cursor.getLong(cursor.getColumnIndex("_id"));
        mUpdateTimestamp = cursor.getLong(cursor.getColumnIndex("update_timestamp"));
        mStatus = cursor.getInt(cursor.getColumnIndex("status"));
        mServerId = cursor.getLong(cursor.getColumnIndex("server_id"));
        mSource = cursor.getString(cursor.getColumnIndex("source"));
        mLanguage = cursor.getString(cursor.getColumnIndex("language"));
        mLocationText = cursor.getString(cursor.getColumnIndex("location_text"));
        mLocationFlags = cursor.getInt(cursor.getColumnIndex("location_flags"));
        mLocationInfo = cursor.getString(cursor.getColumnIndex("location_info"));
        mLocationCat = cursor.getString(cursor.getColumnIndex("location_cat"));
        // Bias and lat/lng are stored as text keys written by Utility.formatLocationKey and are
        // parsed back here.
        mLocationBias = Utility.parseLocation(cursor.getString(cursor.getColumnIndex("location_bias")));
        mGeoLocation = Utility.parseLocation(cursor.getString(cursor.getColumnIndex("location_latlng")));
        mFormattedAddr = cursor.getString((cursor.getColumnIndex("formatted_address")));
        mCountryName = cursor.getString(cursor.getColumnIndex("country_name"));
        mCountryCode = cursor.getString(cursor.getColumnIndex("country_code"));
        mAdminArea = cursor.getString(cursor.getColumnIndex("admin_area"));
        mPostalCode = cursor.getString(cursor.getColumnIndex("postal_code"));
        mLocality = cursor.getString(cursor.getColumnIndex("locality"));
        mStreet = cursor.getString(cursor.getColumnIndex("street"));
        mStreetNum = cursor.getString(cursor.getColumnIndex("street_num"));
        mGLocationType = cursor.getString(cursor.getColumnIndex("g_location_type"));
        mGPlaceId = cursor.getString(cursor.getColumnIndex("g_place_id"));
        mGPlaceName = cursor.getString(cursor.getColumnIndex("g_place_name"));
        mGPlaceAttribs = cursor.getString(cursor.getColumnIndex("g_place_attributions"));
        mGPlacePriceLevel = cursor.getString(cursor.getColumnIndex("g_place_pricelevel"));
        mGPlaceRating = cursor.getString(cursor.getColumnIndex("g_place_rating"));
        mGPlacePhone =  cursor.getString(cursor.getColumnIndex("g_place_phone"));
        mGPlaceWebsite = cursor.getString(cursor.getColumnIndex("g_place_website"));
        mGPlaceUrl = cursor.getString(cursor.getColumnIndex("g_place_url"));
        mGPlacePhotoUrl = cursor.getString(cursor.getColumnIndex("g_place_photo_url"));
        mGPlacePhotoAttribs = cursor.getString(cursor.getColumnIndex("g_place_photo_attribs"));
    }

    /**
     * Normalize text for lookup and matching
     *
     * @param location  raw input text
     * @return          normalized text
     */
    private static String normalizeLocationText(String location) {
        if (Utility.isEmpty(location)) return null;
        // Lowercasing uses the device's default locale, so the same text can give a different key
        // under another locale (the Turkish dotted and dotless i is the known case). Entries
        // stored under one locale may then not be found under another.
        String normal = location.trim().toLowerCase(Locale.getDefault());
        // CR is dropped before LF becomes a space, so a CRLF pair turns into a single space, and
        // then whitespace runs collapse. Example: " Main  St\r\nRoom 5" becomes "main st room 5".
        normal = normal.replaceAll("\r", "");
        normal = normal.replaceAll("\n", " ");
        normal = normal.replaceAll("\\s+", " ");
        return normal;
    }

    /**
     * Refresh this geocode from server, unless a current result or a recent pending lookup exists
     *
     * @param context   normal Context method
     * @param location  location text we got from parsing
     * @param event     optional event object, may be null if not a match to a stored event
     * @param type      lookup type passed to the server request
     */
    private void refreshGeocode(Context context, String location, Tech149Event event, int type) {

        // STATUS_NEW and STATUS_ERROR pass all three checks and always fetch. NODATA and AVAILABLE
        // wait out MAXAGE, and PENDING waits out MAXAGE_PENDING.
        if (mStatus==STATUS_NODATA && !isStale()) return; // confirmed no data here, don't bother fetching until it's stale
        if (mStatus==STATUS_AVAILABLE && !isStale()) return; // we already have an answer
        if (mStatus==STATUS_PENDING && (System.currentTimeMillis()-mUpdateTimestamp)<MAXAGE_PENDING) return; // if not stale, there's another load pending

        // The lock is static, so lookups from all instances run one at a time. The checks above
        // run outside it, so a caller that passed them while another lookup was running still
        // fetches once it gets the lock.
        synchronized (sRefreshLock) {
            // Writing PENDING first stamps the time and, for a new object, creates the cache row
            // before the slow network call. If the status is already PENDING, nothing is written
            // and the old timestamp stays.
            mLocationText = normalizeLocationText(location);
            setStatus(context, STATUS_PENDING); // set status and writes to cache for now
            // The raw text goes to the server; only the cached key is normalized.
            GeocodeApi.GeocodeResult result = GeocodeApi.geocodeAddress(location, mLanguage, mLocationBias, event, type);
            applyResponse(context, result);
        }
    }


    /**
     * Update geocode data from server (and write local cache)
     *
     * @param context   normal Context method
     * @param response  response from server (null if invalid)
     */
    private void applyResponse(Context context, GeocodeApi.GeocodeResult response) {
        // A null response leaves the entry as PENDING, so it is retried after MAXAGE_PENDING.
        if (response == null) return; // invalid response, do nothing

        JSONObject json = response.data;

        // if no match, but we have server details, get that now
        int status = response.status;
        // Server details are kept for a NODATA answer so they are saved along with the status
        // change below.
        if (status==STATUS_NODATA && json!=null) {
            mServerId = JsonUtils.getLong(json, "id", -1L);
            mSource = JsonUtils.getString(json, "source");
            mLocationFlags = JsonUtils.getInt(json, "flags", 0);
            mLocationInfo = JsonUtils.getString(json, "info");
            mLocationCat = JsonUtils.getString(json, "location_cat");
        }

        // if no data, we can just set the new status value and save it
        int newStatus = response.status;
        // Any status other than AVAILABLE is stored as given. If it equals the current status,
        // setStatus writes nothing and the timestamp is not refreshed.
        if (newStatus != STATUS_AVAILABLE) {
            setStatus(context, newStatus);
            return;
        }

        // Here we have a "success" status, so update all the details...
        if (json == null) {
            // AVAILABLE without a body is downgraded to ERROR, which refreshGeocode retries on the
            // next call.
            setStatus(context, STATUS_ERROR);
            return;
        }
        // -1.0 is the "missing" default, so a real coordinate of exactly -1.0 on either axis is
        // also treated as an error.
        Double latitude = JsonUtils.getDouble(json, "latitude", -1.0);
        Double longitude = JsonUtils.getDouble(json, "longitude", -1.0);
        if (latitude == -1 || longitude == -1) {
            setStatus(context, STATUS_ERROR);
            return;
        }

        // Otherwise basic result is good
        mStatus = STATUS_AVAILABLE;

        // mStatus above is set directly rather than through setStatus, so the cache is written
        // only once, at the end, with all fields.
        mServerId = JsonUtils.getLong(json, "id", -1L);
        mSource = JsonUtils.getString(json, "source");
        mLocationFlags = JsonUtils.getInt(json, "flags", 0);
        mLocationInfo = JsonUtils.getString(json, "info");
        mLocationCat = JsonUtils.getString(json, "location_cat");

        // longitude/latitude, rounded to proper precision
        mGeoLocation = new Location("");
        // Example: 37.4219999 * 100000 = 3742199.99, which rounds to 3742200 and gives 37.422.
        mGeoLocation.setLatitude(Math.round(latitude * Math.pow(10, PRECISION)) / Math.pow(10, PRECISION));
        mGeoLocation.setLongitude(Math.round(longitude * Math.pow(10, PRECISION)) / Math.pow(10, PRECISION));

        // Place ID and photo fields come straight from the top level of the response. The
        // remaining address and place fields come from the types array below.
        mFormattedAddr = JsonUtils.getString(json, "formatted_address");
        mGLocationType = JsonUtils.getString(json, "g_location_type");
        mGPlaceId = JsonUtils.getString(json, "g_place_id");
        mGPlacePhotoUrl = JsonUtils.getString(json, "g_place_photo_url");
        mGPlacePhotoAttribs = JsonUtils.getString(json, "g_place_photo_attribs");
        // Types just have long names that we can use
        mCountryName = null;
        // These are cleared first so values from an earlier lookup do not survive when this
        // response omits a type.
        mCountryCode = null;
        mAdminArea = null;
        mPostalCode = null;
        mLocality = null;
        mStreet = null;
        mStreetNum = null;
        mGPlaceName = null;
        mGPlaceAttribs = null;
        mGPlacePriceLevel = null;
        mGPlaceRating = null;
        mGPlacePhone = null;
        mGPlaceWebsite = null;
        mGPlaceUrl = null;
        JSONArray types = JsonUtils.getJsonArray(json, "types");
        if (types == null || types.length() == 0) { // we'll just leave them empty
        } else {
            // for each type, we use the long name only (country also has short name)
            int typecount = types.length();
            // Each entry names its kind in "type_0". Unknown kinds are skipped, and a repeated
            // kind overwrites the earlier value.
            for (int i = 0; i != typecount; i++) {
                JSONObject type = JsonUtils.getJsonObjectAt(types, i);
                if (type == null) continue;
                String typename = JsonUtils.getString(type, "type_0");
                if (Utility.stringEquals(typename, "country")) {
                    mCountryName = JsonUtils.getString(type, "long_name");
                    // Country is the only type whose short name is kept, as the country code.
                    mCountryCode = JsonUtils.getString(type, "short_name");
                } else if (Utility.stringEquals(typename, "administrative_area_level_1")) {
                    mAdminArea = JsonUtils.getString(type, "long_name");
                } else if (Utility.stringEquals(typename, "locality")) {
                    mLocality = JsonUtils.getString(type, "long_name");
                } else if (Utility.stringEquals(typename, "postal_code")) {
                    mPostalCode = JsonUtils.getString(type, "long_name");
                } else if (Utility.stringEquals(typename, "route")) {
                    mStreet = JsonUtils.getString(type, "long_name");
                } else if (Utility.stringEquals(typename, "street_number")) {
                    mStreetNum = JsonUtils.getString(type, "long_name");

                } else if (Utility.stringEquals(typename, "g_place_name")) {
                    mGPlaceName = JsonUtils.getString(type, "long_name");
                } else if (Utility.stringEquals(typename, "g_place_attribs")) {
                    mGPlaceAttribs = JsonUtils.getString(type, "long_name");
                } else if (Utility.stringEquals(typename, "g_place_price_level")) {
                    mGPlacePriceLevel = JsonUtils.getString(type, "long_name");
                } else if (Utility.stringEquals(typename, "g_place_rating")) {
                    mGPlaceRating = JsonUtils.getString(type, "long_name");
                } else if (Utility.stringEquals(typename, "g_place_phone")) {
                    mGPlacePhone = JsonUtils.getString(type, "long_name");
                } else if (Utility.stringEquals(typename, "g_place_website")) {
                    mGPlaceWebsite = JsonUtils.getString(type, "long_name");
                } else if (Utility.stringEquals(typename, "g_place_url")) {
                    mGPlaceUrl = JsonUtils.getString(type, "long_name");
                }
            }
        }

        // Write to cache and we're done
        writeToCache(context);
    }

    /**
     * If status has changed, update cache
     *
     * @param status    new status value
     */
    private void setStatus(Context context, int status) {
        // An unchanged status skips the write, so the stored timestamp still reflects the last
        // real change.
        if (status == mStatus) return; // if status not changed, then nothing to update
        mStatus = status;
        writeToCache(context);
    }

    private void writeToCache(Context context) {
        ContentValues values = toContentValues();
        // Insert when no cache row is known. A null insert result keeps -1, so the next write
        // tries to insert again.
        if (mCacheId > 0) {
            Uri recordUri = ContentUris.withAppendedId(GeocodeContract.defaultUri, mCacheId);
            context.getContentResolver().update(recordUri, values, null, null);
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, TAG, "writeToCache: updated cacheId=" + mCacheId + " for serverId=" + mServerId);
        } else {
            Uri recordUri = context.getContentResolver().insert(GeocodeContract.defaultUri, values);
            mCacheId = recordUri==null ? -1 : ContentUris.parseId(recordUri);
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, TAG, "writeToCache: inserted cacheId=" + mCacheId + " for serverId=" + mServerId);
        }
    }

    /** Return ContentValues for updating local cache */
    private ContentValues toContentValues() {
        // We write everything to the cache, not just flags
        ContentValues values = new ContentValues();

        // Every write restamps the time, so the MAXAGE and MAXAGE_PENDING clocks run from the last
        // write, including a PENDING write.
        mUpdateTimestamp = System.currentTimeMillis();
        values.put("update_timestamp", mUpdateTimestamp);
        values.put("status", mStatus);
        // -1 is stored when the server sent no ID.
        values.put("server_id", mServerId);
        values.put("source", mSource);
        Utility.putValueIfNotEmpty(values, "language", mLanguage);
        Utility.putValueIfNotEmpty(values, "location_text", mLocationText);
        values.put("location_info", mLocationInfo);
        values.put("location_cat", mLocationCat);
        values.put("location_flags", mLocationFlags);
        Utility.putValueIfNotEmpty(values, "location_bias", Utility.formatLocationKey(mLocationBias, PRECISION));
        Utility.putValueIfNotEmpty(values, "location_latlng", Utility.formatLocationKey(mGeoLocation, PRECISION));
        values.put("formatted_address", mFormattedAddr);
        // Geo data
        values.put("country_name", mCountryName);
        values.put("country_code", mCountryCode);
        values.put("admin_area", mAdminArea);
        values.put("postal_code", mPostalCode);
        values.put("locality", mLocality);
        values.put("street", mStreet);
        values.put("street_num", mStreetNum);
        // Google Places data
        values.put("g_location_type", mGLocationType);
        values.put("g_place_id", mGPlaceId);
        values.put("g_place_name", mGPlaceName);
        values.put("g_place_attributions", mGPlaceAttribs);
        values.put("g_place_pricelevel", mGPlacePriceLevel);
        values.put("g_place_rating", mGPlaceRating);
        values.put("g_place_phone", mGPlacePhone);
        values.put("g_place_website", mGPlaceWebsite);
        values.put("g_place_url", mGPlaceUrl);
        values.put("g_place_photo_url", mGPlacePhotoUrl);
        values.put("g_place_photo_attribs", mGPlacePhotoAttribs);
        return values;
    }

    /**
     * Try to find a cached geocode using text
     * NOTE: This routine reads from the cache (and may fail due to database errors)
     *
     * @param context   normal Context method
     * @param locationText text to look up (will normalize internally)
     * @return          geocode cache entry if found, or null
     */
    public static Tech149Geocode findCachedByText(Context context, String locationText) {
        // Note we'll have to normalize text
        String location = normalizeLocationText(locationText);
        if (location == null) return null;

        // Look up existing geocode cache entry for any matches
        String searchText = location;
        String[] textValues = new String[] {searchText};
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // This is an exact match, so stored location_text must also come from
            // normalizeLocationText, as refreshGeocode does.
            cursor = cr.query(GeocodeContract.defaultUri, geocodeProjection,
                    "location_text" + "=?",
                    textValues, null);
            // No sort order is passed, so when several rows share the text, which one comes first
            // is up to the provider.
            if (cursor == null || cursor.getCount()==0) return null;
            // We have match in cache, build object from cache to look at details
            cursor.moveToFirst(); // take first result if multiple returned
            return new Tech149Geocode(cursor);
        } finally {
            // The constructor has already copied every value out of the cursor before it is closed
            // here.
            if (cursor!=null) cursor.close();
        }
    }

    /**
     * Private helper to get initial location bias if possible
     * Try to get bias from last reported location or last known place
     *
     * @param context   normal Context method
     */
    private void loadLocationBias(Context context) {
        // Get last known location fix if possible
        mLocationBias = LocationTracker.getLastLocation();

        // If we don't have a location fix, use last known place (if any)
        if (mLocationBias == null) {
            // The last place is consulted only when LocationTracker has no last fix. Without an
            // active session the bias stays null.
            Tech149Session session = Tech149Session.getActiveSession();
            if (session == null) return; // no session, nothing more to try
            Tech149Place bias = Tech149Place.findLastPlace(context, session.getUserId(), false);
            if (bias != null) {
                mLocationBias = bias.getLocation();
            }
        }
    }


    /**
     * Check if this cache entry is older than the maximum age
     * Does not check for any errors/problems, just time difference
     *
     * @return          true if we will ask for data again
     */
    public boolean isStale() {
        long age = System.currentTimeMillis()-mUpdateTimestamp;
        // The test is strictly greater, so an entry exactly MAXAGE old is still current.
        return age > MAXAGE;
    }

    /**
     * Get status of this geocode
     *
     * @return          one of the STATUS_XXX codes for whether this worked and whether we have data
     */
    public int getStatus() {
        // available without a location counts as an error
        if (mStatus==STATUS_AVAILABLE && mGeoLocation==null) return STATUS_ERROR;
        return mStatus;
    }

    /**
     * Refresh this geocode from server, using the event's location text
     *
     * @param context   normal Context method
     * @param event     event we're looking up, with a few details about it
     * @param type      lookup type passed to the server request
     */
    public void refreshForEvent(Context context, Tech149Event event, int type) {
        if (event == null) return;
        // A null event skips the lookup entirely and leaves the status as it is.
        refreshGeocode(context, event.getLocationText(), event, type);
    }

    /**
     * Refresh this geocode from server *just* by location text, no event details
     *
     * @param context   normal Context method
     * @param location  location text we got from parsing/url
     * @param type      lookup type passed to the server request
     */
    public void refreshForText(Context context, String location, int type) {
        refreshGeocode(context, location, null, type);
    }

    public int getLocationFlags() {
        return mLocationFlags;
    }

    public Location getGeoLocation() {
        return mGeoLocation;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getLocality() {
        return mLocality;
    }

    public String getGPlaceId() {
        return mGPlaceId;
    } // so we can match to GPlaces details

    public String getGPlaceName() {
        return mGPlaceName;
    }

    public String getGPlaceUrl() {
        return mGPlaceUrl;
    }

    public String getGPlaceWebsite() {
        return mGPlaceWebsite;
    }

    public String getGPlacePhone() {
        return mGPlacePhone;
    }

    public String getLocationCat() {
        return mLocationCat;
    }

    public boolean hasGPlacePhone() {
        return !Utility.isEmpty(mGPlacePhone);
    }

    public boolean hasGPlacePhotoUrl() {
        return !Utility.isEmpty(mGPlacePhotoUrl);
    }

    /**
     * Get photo URL from location details, if it's included in the source data
     * @param maxWidthDp    maximum width we want for photo, in DP units
     * @param maxHeightDp    maximum height we want for photo, in DP units
     * @return          URL for photo, or null if none
     */
    public String getPhotoUrl(int maxWidthDp, int maxHeightDp) {
        if (Utility.isEmpty(mGPlacePhotoUrl)) return null;
        // DP values are converted to pixels and truncated: 100 dp at density 2.625 gives 262.
        float pixels = AppConfig.getDensity();
        // Force US locale so the numbers are formatted plainly
        String format = String.format(Locale.US, "&width=%d&height=%d", (int)(maxWidthDp*pixels), (int)(maxHeightDp*pixels));
        // The width/height pair is appended with a leading '&', so the stored URL is expected to
        // already carry a query string.
        return mGPlacePhotoUrl + format;
    }

    public String getGPlacePhotoAttribs() {
        return mGPlacePhotoAttribs;
    }

    /**
     * Get rating, if included in source data, rounded to one decimal
     * @return          rating, -1 if none/unknown
     */
    public double getGPlaceRating() {
        // Example: "4.46" scales to 44.6, rounds to 45 and returns 4.5. Text that does not parse
        // also returns -1.
        if (Utility.isEmpty(mGPlaceRating)) return -1;
        long scaled;
        try {
            scaled = Math.round(Double.valueOf(mGPlaceRating)*10);
        } catch (Exception ex) {
            return -1;
        }
        return (double) scaled/10;
    }

    public boolean hasGPlaceWebsite() {
        return !Utility.isEmpty(mGPlaceWebsite);
    }

    /**
     * Create an Android "framework" address object, for use in calling geo intents like navigation
     *
     * @return or null if no usable address
     */
    public Address toAddress() {
        // If we don't have values to set, don't bother creating/setting
        if (Utility.isEmpty(mCountryName) && Utility.isEmpty(mAdminArea)
                && Utility.isEmpty(mLocality) && Utility.isEmpty(mStreet)) return null;
        // Reached only if at least one of country name, admin area, locality or street is
        // non-empty. A postal code alone yields null.
        Address address = new Address(Locale.getDefault());
        // Only null is filtered here; empty strings are still set.
        if (mCountryName != null) address.setCountryName(mCountryName);
        if (mCountryCode != null) address.setCountryCode(mCountryCode);
        if (mAdminArea != null) address.setAdminArea(mAdminArea);
        if (mLocality != null) address.setLocality(mLocality);
        if (mStreet != null) {
            address.setAddressLine(1, mStreet);
            if (Utility.isEmpty(mStreetNum)) {
                address.setAddressLine(0, mStreet);
            } else {
                // In these countries the street number follows the street name
                String countryCode = (mCountryCode != null) ? mCountryCode.toLowerCase(Locale.US) : "unkn";
                if (Utility.stringEquals(countryCode, "de") || Utility.stringEquals(countryCode, "at")
                        || Utility.stringEquals(countryCode, "ch") || Utility.stringEquals(countryCode, "es")
                        || Utility.stringEquals(countryCode, "it") || Utility.stringEquals(countryCode, "nl")
                        || Utility.stringEquals(countryCode, "se") ) {
                    // Example: street "Hauptstraße" with number "5" gives "Hauptstraße 5" here and
                    // "5 Hauptstraße" in the other branch.
                    address.setAddressLine(0, Utility.joinNonEmpty(mStreet, mStreetNum, " "));
                } else {
                    address.setAddressLine(0, Utility.joinNonEmpty(mStreetNum, mStreet, " "));
                }
            }
        }
        return address;
    }


}
