/*
 * Resolves weather for a location through three tiers: an in-memory map keyed by a rounded
 * location key, a content-provider table of weather records with their items, and finally a remote
 * WeatherClient call. Current weather goes through getWeatherWithFlags and historical weather
 * through getHistoricalWeatherWithFlags. Both query the database by key, units and historical
 * flag, and on a miss they populate an instance from JSON and save it; current results go into the
 * memory map, while historical results are announced on the EventBus instead. Static state is the
 * weather map and a lazily found default place, each guarded by its own lock, plus lazily chosen
 * default units. Each instance keeps its WeatherItems keyed by scope strings such as "hourly_N"
 * and "daily_N", which getItemForTime searches.
 */
package com.oblavia.android.apps.live.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.WeatherClient;
import com.oblavia.android.apps.live.integration.WeatherItem;
import com.oblavia.android.apps.live.provider.BulkInsertContext;
import com.oblavia.android.apps.live.provider.WeatherContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tech149Weather {

  private static final String TAG = "Tech149Weather";

  public static final int UNITS_AUTO = 0;
  public static final int UNITS_US = 1;
  public static final int UNITS_SI = 2;

  /**
   * When set, the getters stop after the cache and database tiers and return null instead of
   * calling the server.
   */
  public static final int GETFLAG_LOCALONLY = (1 << 0);

  /**
   * Keys come from getLocationKey; only current, non-historical weather is stored here. Access is
   * synchronized on the map itself.
   */
  private static final Map<String, Tech149Weather> sWeatherCache = new HashMap<>();

  /**
   * Chosen from the locale on first use and kept afterwards, even if the locale changes later.
   */
  private static String sDefaultUnits = null;

  /**
   * Memoized result of findDefaultPlace, read and written only under sDefaultPlaceLock and cleared
   * by invalidateDefaultPlace.
   */
  private static Tech149Place sDefaultPlace = null;
  private static final Object sDefaultPlaceLock = new Object();

  public static final String ORIG_WEATHERNOTIF = "weather_notif";
  public static final String ORIG_WEATHERVIEW  = "weather_view";
  public static final String ORIG_EVENT        = "event";
  public static final String ORIG_WEATHERMODULE = "weather_module";
  public static final String ORIG_EVENTLISTWIDGET = "widget_eventlist";
  public static final String ORIG_WEATHERHANDLER  = "weather_handler";

  private static final String[] sProjection = new String[] {
    "_id",
    "source",
    "is_historical",
    "station_info",
    "station_distance",
    "retrieval_timestamp",
    "lat_lng",
    "timezone",
    "language",
    "units",
    "locality",
  };

  /**
   * Row id of the weather record in WeatherContract; -1 until an insert succeeds, and it is also
   * the foreign key given to saved items.
   */
  private long   mCacheId;
  private String mLatLng;
  private String mSource;
  private boolean mIsHistorical;
  private String mStationInfo;
  private int    mStationDistance;
  /**
   * Stays -1 until populateFromJson runs, so getAgeMillis then reports roughly the current epoch
   * time, which fails any normal freshness check.
   */
  private long   mRetrievalTimestamp;
  private String mTimeZone;
  private String mLanguage;
  private String mUnits;
  private String mLocality;

  /**
   * Keyed by item scope; replaced wholesale by the load methods and filled by populateFromJson.
   */
  private Map<String, WeatherItem> mWeatherMap;

  /**
   * Creates an unsaved record for a location key; it gets a row id only when saveToDatabase
   * inserts it.
   */
  public Tech149Weather(String latLng, boolean isHistorical) {

    mCacheId      = -1;
    mLatLng       = latLng;
    mSource       = null;
    mIsHistorical = isHistorical;

    mStationInfo     = null;
    mStationDistance = -1;
    mTimeZone        = null;
    mUnits           = null;
    mLocality        = null;

    mRetrievalTimestamp = -1;

    mWeatherMap = new HashMap<>();
  }

  public static void clearWeatherCache() {

    synchronized (sWeatherCache) {

      sWeatherCache.clear();
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "invalidated weather cache");
    }
  }

  /**
   * Looks only at the in-memory map, not the database, so after clearWeatherCache this is false
   * until getWeatherWithFlags refills it.
   */
  public static boolean isCacheFresh(Location loc, long maxAgeMillis) {

    if (loc == null)
      return false;

    Tech149Weather cachedWeather = getCachedWeatherForLocation(loc);

    return ((cachedWeather != null) && (cachedWeather.getAgeMillis() < maxAgeMillis));
  }

  /**
   * Needs an active session. Among up to 32 places, the first one with the default flag wins;
   * otherwise the last located place is used, and the first listed place only if that is null.
   * With no places at all, the last located place (possibly null) is returned.
   */
  private static Tech149Place findDefaultPlace(Context c) {

    Tech149Session sess = Tech149Session.getActiveSession();
    if (sess == null)
      return null;

    long userId = sess.getUserId();
    List<Tech149Place> places = Tech149Place.listPlaces(c, userId, 32);
    Tech149Place lastLocatedPlace = Tech149Place.findLastPlace(c, userId, false);

    if ((places != null) && !places.isEmpty()) {

      // if there is no default place then use the last located place.
      // only fall back to the first place in the list as last resort.

      Tech149Place defaultPlace = lastLocatedPlace;

      for (Tech149Place place : places) {

        if ((place != null) && place.hasDefaultFlag()) {

          defaultPlace = place;
          break;
        }
      }

      if (defaultPlace == null)
        defaultPlace = places.get(0);

      return defaultPlace;
    }

    return lastLocatedPlace;
  }

  /**
   * Writes the header row first, because items need its id. Non-historical records drop their
   * stored items so a new forecast replaces the old one, while historical records keep earlier
   * hours and only add new ones.
   */
  private synchronized void saveToDatabase(Context c) {

    upsertRecord(c);

    // If the insert failed there is no id to attach items to, so nothing more is written.
    if (mCacheId == -1) {

      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "save: mCachedId=-1");
      return;
    }

    if (!mIsHistorical) {

      // Remove previously stored items of this weather record.
      WeatherItem.deleteByWeatherId(c, mCacheId);
    }

    if (mWeatherMap.isEmpty())
      return;

    BulkInsertContext ic = new BulkInsertContext(
      c,
      WeatherContract.WeatherEntriesContract.defaultUri,
      "weather_entries"
    );

    // Items loaded from the database already have an id and are skipped, so only items parsed from
    // JSON are inserted.
    for (WeatherItem item : mWeatherMap.values()) {

      // only items that are not stored yet
      if (item.getItemId() != -1)
        continue;

      item.setWeatherId(mCacheId);
      ic.add(item.toContentValues());
    }

    // The rows batched in the loop are handed to flushIfNeeded once, after all items are added.
    ic.flushIfNeeded();
  }

  /**
   * Updates the row when an id is known; otherwise inserts and takes the new id from the returned
   * URI, or -1 when the insert returns null.
   */
  private void upsertRecord(Context c) {

    ContentValues cv = toContentValues();

    if (mCacheId > 0) {

      // Update existing row
      Uri uri = ContentUris.withAppendedId(
        WeatherContract.defaultUri,
        mCacheId
      );

      c.getContentResolver().update(
        uri,
        cv,
        null,
        null
      );

    } else {

      // Insert new row
      Uri uri = c.getContentResolver().insert(
        WeatherContract.defaultUri,
        cv
      );

      mCacheId = (uri == null) ? -1 : ContentUris.parseId(uri);
    }
  }

  /**
   * The retrieval timestamp, historical flag as 1 or 0, and station distance are always put; the
   * string columns go through putValueIfNotEmpty.
   */
  private ContentValues toContentValues() {

    ContentValues cv = new ContentValues();

    cv.put(
      "retrieval_timestamp",
      mRetrievalTimestamp
    );

    Utility.putValueIfNotEmpty(
      cv,
      "lat_lng",
      mLatLng
    );

    Utility.putValueIfNotEmpty(
      cv,
      "source",
      mSource
    );

    cv.put(
      "is_historical",
      (mIsHistorical ? 1 : 0)
    );

    Utility.putValueIfNotEmpty(
      cv,
      "station_info",
      mStationInfo
    );

    cv.put(
      "station_distance",
      mStationDistance
    );

    Utility.putValueIfNotEmpty(
      cv,
      "timezone",
      mTimeZone
    );

    Utility.putValueIfNotEmpty(
      cv,
      "language",
      mLanguage
    );

    Utility.putValueIfNotEmpty(
      cv,
      "units",
      mUnits
    );

    Utility.putValueIfNotEmpty(
      cv,
      "locality",
      mLocality
    );

    return cv;
  }

  /**
   * Rounds both coordinates to two decimals so nearby fixes share one key, e.g. 52.51634, 13.37772
   * gives 5251.634 rounded to 5252, then 52.52, and 1337.772 rounded to 1338, then 13.38, giving
   * "52.52_13.38".
   */
  public static String getLocationKey(Location location) {

    if (location == null)
      return null;

    double lat = Math.round(location.getLatitude()  * 100f) / 100d;
    double lng = Math.round(location.getLongitude() * 100f) / 100d;

    return Double.toString(lat) + "_" + Double.toString(lng);
  }

  /**
   * A null result is not memoized, so the lookup repeats on each call until a place is found.
   */
  public static Tech149Place getDefaultPlace(Context c) {

    synchronized (sDefaultPlaceLock) {

      if (sDefaultPlace != null)
        return sDefaultPlace;

      sDefaultPlace = findDefaultPlace(c);
      return sDefaultPlace;
    }
  }

  public static Tech149Weather getWeatherForDefaultPlace(
    Context c,
    String originModule,
    long   maxAgeMillis
  ) {

    Tech149Place place = getDefaultPlace(c);
    if (place == null)
      return null;

    return getWeatherWithFlags(
      c,
      originModule,
      place.getLocation(),
      maxAgeMillis,
      0
    );
  }

  public static Tech149Weather getHistoricalWeather(
    Context  c,
    String   originModule,
    Location loc,
    long     utcTimestamp
  ) {

    return getHistoricalWeatherWithFlags(
      c,
      originModule,
      loc,
      utcTimestamp,
      0
    );
  }

  /**
   * Works only when the units resolve to "si"; any other units return null. It needs every hourly
   * item from one hour before to three hours after the hour containing utcTimestamp, and reuses
   * the database only when all of them are present.
   */
  public static Tech149Weather getHistoricalWeatherWithFlags(
    Context  c,
    String   originModule,
    Location loc,
    long     utcTimestamp,
    int      flags
  ) {

    String units = getUnits(c);
    if ((loc == null) || !Utility.stringEquals(units, "si"))
      return null;

    String key = getLocationKey(loc);
    long t1 = System.currentTimeMillis();

    Tech149Weather wr = queryDatabase(c, key, units, true);

    int hoursBefore = 1;
    int hoursAfter  = 3;

    // Converts milliseconds to whole seconds at the start of the hour, e.g. 7,205,000 ms gives 2
    // hours, so hourUtc is 7200, fromUtc 3600 and toUtc 18000.
    long hourUtc = 3600L * (utcTimestamp / 3600000L);
    long fromUtc = hourUtc - (3600L * hoursBefore);
    long toUtc   = hourUtc + (3600L * hoursAfter);

    if (wr != null) {

      int cnt = wr.loadWeatherItemsInRange(
        c,
        fromUtc,
        toUtc
      );

      // 1 before, 3 after and the hour itself make 5 items; any fewer triggers a server fetch.
      if (cnt == (hoursBefore + hoursAfter + 1)) {

        // we've got it all - no need to make remote call
        DebugLog.log(
          DebugLog.LogCategory.LIFECYCLE,
          TAG,
          "getHistoricalWeather: fromDb=true key=" + key + " o=" + originModule + " d=" +
            (System.currentTimeMillis() - t1) + " cnt=" + cnt + " l=" + wr.getLocality()
        );

        return wr;
      }
    }

    if (Utility.hasFlag(flags, GETFLAG_LOCALONLY))
      return null;

    WeatherClient client = new WeatherClient(loc, units);
    JSONObject fcJSON = client.fetchHistory(
      hourUtc,
      hoursBefore,
      hoursAfter
    );

    if (fcJSON == null) {

      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "getHistoricalWeather: fcJSON=null key=" + key);
      return null;
    }

    // An existing record is reused so the new hours attach to the same row id as those already
    // stored.
    if (wr == null)
      wr = new Tech149Weather(key, true);

    // For historical records populateFromJson keeps items already present for a scope, so the
    // items loaded from the database are not overwritten.
    wr.populateFromJson(fcJSON);
    wr.saveToDatabase(c);

    Bundle b = new Bundle();

    b.putString("MainActivity_weatherKey", getLocationKey(loc));
    b.putBoolean("MainActivity_weatherIsHistorical", true);

    // Listeners get the location key and historical flag; historical results never enter
    // sWeatherCache.
    EventBus.publish("event_newWeather", b);

    DebugLog.log(
      DebugLog.LogCategory.LIFECYCLE,
      TAG,
      "getHistoricalWeather: fromServer=true key=" + key + " o=" + originModule + " d=" +
        (System.currentTimeMillis() - t1) + " l=" + wr.getLocality()
    );

    return wr;
  }

  /**
   * The profile value 1 forces "us" and 2 forces "si"; 0 or any other value falls back to the
   * locale default.
   */
  public static String getUnits(Context c) {

    int mode = Tech149Profile.getInt(c, "weatherUnits", UNITS_AUTO);

    if (mode == UNITS_US) {

      return "us";

    } else if (mode == UNITS_SI) {

      return "si";
    }

    return getDefaultUnits();
  }

  public static Tech149Weather getWeather(
    Context c,
    String originModule,
    Location loc,
    long maxAgeMillis
  ) {
    return getWeatherWithFlags(c, originModule, loc, maxAgeMillis, 0);
  }

  /**
   * Tries memory, then database, then server. A database record that is stale or has no items
   * stays in wr, so a server result updates that same row instead of inserting a duplicate.
   */
  public static Tech149Weather getWeatherWithFlags(
    Context c,
    String originModule,
    Location loc,
    long maxAgeMillis,
    int flags
  ) {

    if (loc == null)
      return null;

    String key = getLocationKey(loc);

    ///////////////
    // CACHE TEST
    ///////////////

    Tech149Weather wr = getCachedWeather(key);

    if ((wr != null) && (wr.getAgeMillis() < maxAgeMillis)) {

      // cache fresh enough
      DebugLog.log(
        DebugLog.LogCategory.LIFECYCLE,
        TAG,
        "getWeather: fromCache=true key=" + key + " age=" + (wr.getAgeMillis() / 1000 / 60) +
          " o=" + originModule + " l=" + wr.getLocality()
      );

      return wr;
    }

    ////////////////
    // DATABASE TEST
    ////////////////

    String units = getUnits(c);
    long t1 = System.currentTimeMillis();

    wr = queryDatabase(c, key, units, false);

    if (wr != null) {

      if (wr.getAgeMillis() < maxAgeMillis) {

        // A fresh record with no stored items counts as a miss and falls through to the server.
        if (wr.loadWeatherItems(c) > 0) {

          // database entry fresh enough
          DebugLog.log(
            DebugLog.LogCategory.LIFECYCLE,
            TAG,
            "getWeather: fromDb=true key=" + key + " age=" + (wr.getAgeMillis() / 1000 / 60) +
              " o=" + originModule +" d=" + (System.currentTimeMillis() - t1) + " l=" + wr.getLocality()
          );

          // Remove then put replaces any older entry for this key with the database copy.
          synchronized (sWeatherCache) {
            sWeatherCache.remove(key);
            sWeatherCache.put(key, wr);

            return wr;
          }
        }
      }
    }

    /////////////////
    // SERVER CALL
    /////////////////

    if (Utility.hasFlag(flags, GETFLAG_LOCALONLY))
      return null;

    // We couldn't fetch from database or the database entry is out of date.
    // Try to fetch it through a server call.
    WeatherClient client = new WeatherClient(loc, units);
    JSONObject fcJSON = client.fetchCurrent();

    if (fcJSON == null) {

      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "getWeather: fcJSON=null key=" + key);
      return null;
    }

    if (wr == null) {

      // no database entry exists yet
      wr = new Tech149Weather(key, false);
    }

    wr.populateFromJson(fcJSON);
    wr.saveToDatabase(c);

    // A server answer with no items is still saved but is not cached, and the method returns null
    // for it.
    if (wr.mWeatherMap.size() != 0) {

      synchronized (sWeatherCache) {

        sWeatherCache.remove(key);
        sWeatherCache.put(key, wr);
      }

    } else {

      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "getWeather: mWeatherMap.size=0 key=" + key);
      wr = null;
    }

    if (wr != null) {

      DebugLog.log(
        DebugLog.LogCategory.LIFECYCLE,
        TAG,
        "getWeather: fromServer=true key=" + key + " o=" + originModule + " d=" +
          (System.currentTimeMillis() - t1) + " l=" + wr.getLocality()
      );
    }

    return wr;
  }

  public static Tech149Weather getCachedWeatherForLocation(Location loc) {

    if (loc == null)
      return null;

    return getCachedWeather(getLocationKey(loc));
  }

  /**
   * Only an exact match with Locale.US yields "us"; for example en_CA or en_GB yield "si".
   */
  private static String getDefaultUnits() {

    if (sDefaultUnits != null)
      return sDefaultUnits;

    sDefaultUnits = Locale.getDefault().equals(Locale.US) ? "us" : "si";
    return sDefaultUnits;
  }

  private static Tech149Weather getCachedWeather(String latLng) {

    if (Utility.isEmpty(latLng))
      return null;

    synchronized (sWeatherCache) {

      return sWeatherCache.get(latLng);
    }
  }

  /**
   * Replaces the whole item map with the stored items for mCacheId; a null load becomes an empty
   * map so later calls can rely on a non-null map.
   */
  private int loadWeatherItems(Context c) {

    mWeatherMap = WeatherItem.loadByWeatherId(
      c,
      mCacheId,
      mUnits
    );

    if (mWeatherMap == null)
      mWeatherMap = new HashMap<>();

    return mWeatherMap.size();
  }

  /**
   * Same as loadWeatherItems but limited to the given bounds, which the historical path passes in
   * whole seconds.
   */
  private int loadWeatherItemsInRange(
    Context c,
    long fromTimestampUtc,
    long toTimestampUtc
  ) {

    mWeatherMap = WeatherItem.loadByWeatherIdInRange(
      c,
      mCacheId,
      mUnits,
      fromTimestampUtc,
      toTimestampUtc
    );

    if (mWeatherMap == null)
      mWeatherMap = new HashMap<>();

    return mWeatherMap.size();
  }

  public boolean isHistorical() {

    return mIsHistorical;
  }

  /**
   * Overwrites the header fields and stamps the retrieval time with now, so the age resets even
   * when the items array is missing.
   */
  public void populateFromJson(JSONObject fcJSON) {

    if (fcJSON == null)
      return;

    mTimeZone  = JsonUtils.getString(fcJSON, "timezone");
    mUnits     = JsonUtils.getString(fcJSON, "units");
    mLocality  = JsonUtils.getString(fcJSON, "locality");

    mSource = JsonUtils.getString(fcJSON, "source");

    mStationInfo     = JsonUtils.getString(fcJSON, "station_name");
    mStationDistance = JsonUtils.getInt(fcJSON, "station_distance", -1);

    mRetrievalTimestamp = System.currentTimeMillis();

    // Read weather items

    JSONArray itemsArray = JsonUtils.getJsonArray(fcJSON, "items");
    if (itemsArray == null)
      return;

    int cnt = itemsArray.length();

    for (int i = 0; i < cnt; i++) {

      JSONObject o = JsonUtils.getJsonObjectAt(itemsArray, i);
      if (o == null)
        continue;

      // Populate
      WeatherItem item = new WeatherItem(mUnits);
      item.readFromJson(o);

      // Ensure we add data for a unique scope
      String scope = item.getScope();
      // Items without a scope cannot be keyed and are dropped.
      if (Utility.isEmpty(scope))
        continue;

      // Historical records keep the first item seen for a scope; current records let a later item
      // with the same scope replace the earlier one.
      if (isHistorical() && mWeatherMap.containsKey(scope)) {

        DebugLog.log(
          DebugLog.LogCategory.LIFECYCLE,
          TAG,
          "setJSONData: scopeExists=true s=" + scope + " l=" + getLocality()
        );

        // ignore it
        continue;
      }

      mWeatherMap.put(scope, item);
    }
  }

  /**
   * Historical records first look up the exact "hourly_<hour in seconds>" scope. Next, when hourly
   * is preferred or the record is historical, it scans hourly_0 to hourly_23 for the first item
   * whose one-hour window ends after timeStamp. Otherwise, or if nothing matches, it scans daily_0
   * to daily_7 with 24-hour windows. For example, with hourly_0 at 10:00 and a time of 11:30,
   * hourly_0 ends at 11:00 and is passed over, so hourly_1 is returned. A time before daily_0 or
   * after the last day gives null.
   */
  public WeatherItem getItemForTime(long timeStamp, boolean preferHourly) {

    String scope;

    WeatherItem firstItem;
    WeatherItem itemResult = null;

    if (mWeatherMap.isEmpty())
      return null;

    if (preferHourly || isHistorical()) {

      if (isHistorical()) {

        // Try to find it via time scope first
        long hourUtc = 3600L * (timeStamp / 3600000L);

        scope = String.format(Locale.US, "hourly_%d", hourUtc);
        itemResult = mWeatherMap.get(scope);

        if (itemResult != null)
          return itemResult;
      }

      // Search the hourly items, falling back to the daily items

      firstItem = mWeatherMap.get("hourly_0");

      // A time earlier than the first hourly item skips the hourly scan and goes straight to the
      // daily items.
      if ((firstItem != null) && (timeStamp >= firstItem.getTimeMillis())) {

        for (int i = 0; i < 24; i++) {

          scope = String.format(Locale.US, "hourly_%d", i);
          WeatherItem wi = mWeatherMap.get(scope);

          if (wi == null)
            continue;

          if ((wi.getTimeMillis() + 3600000L) > timeStamp) {

            itemResult = wi;
            break;
          }
        }

        if (itemResult != null)
          return itemResult;
      }
    }

    firstItem = mWeatherMap.get("daily_0");
    if (firstItem == null)
      return null;

    if (timeStamp < firstItem.getTimeMillis())
      return null;

    for (int i = 0; i < 8; i++) {

      scope = String.format(Locale.US, "daily_%d", i);
      WeatherItem wi = mWeatherMap.get(scope);

      if (wi == null)
        continue;

      if ((wi.getTimeMillis() + 86400000L) > timeStamp) {

        itemResult = wi;
        break;
      }
    }

    return itemResult;
  }

  public WeatherItem getItemByKey(String itemKey) {

    if (Utility.isEmpty(itemKey))
      return null;

    return mWeatherMap.get(itemKey);
  }

  /**
   * Measured against the retrieval time stored by populateFromJson or read from the database.
   */
  public long getAgeMillis() {

    return (System.currentTimeMillis() - mRetrievalTimestamp);
  }

  /**
   * Picks every key containing "hourly_", which includes historical hour scopes, and sorts them by
   * time, oldest first.
   */
  public List<WeatherItem> getHourlyItems() {

    List<WeatherItem> result = new ArrayList<>();

    if (!mWeatherMap.isEmpty()) {

      for (Map.Entry<String, WeatherItem> entry : mWeatherMap.entrySet()) {

        String key = entry.getKey();
        if (Utility.isEmpty(key))
          continue;

        if (key.contains("hourly_"))
          result.add(entry.getValue());
      }

      Collections.sort(result, TIME_COMPARATOR);
    }

    return result;
  }

  public String getLatLng() {

    return mLatLng;
  }

  public String getLocality() {

    return mLocality;
  }

  public long getRetrievalTimestamp() {

    return mRetrievalTimestamp;
  }

  public int getStationDistance() {

    return mStationDistance;
  }

  public String getStationInfo() {

    return mStationInfo;
  }

  public String getTimeZone() {

    return mTimeZone;
  }

  /**
   * The cursor must already be on a row that has the sProjection columns. Items are not read here;
   * the map starts empty until a load method fills it.
   */
  private Tech149Weather(Cursor cr) {

    int idx;

    idx            = cr.getColumnIndex("_id");
    mCacheId       = cr.getLong(idx);
    idx            = cr.getColumnIndex("lat_lng");
    mLatLng        = cr.getString(idx);
    idx            = cr.getColumnIndex("source");
    mSource        = cr.getString(idx);
    idx            = cr.getColumnIndex("is_historical");
    mIsHistorical  = (cr.getInt(idx) == 1);
    idx            = cr.getColumnIndex("station_info");
    mStationInfo   = cr.getString(idx);
    idx            = cr.getColumnIndex("station_distance");
    mStationDistance = cr.getInt(idx);
    idx            = cr.getColumnIndex("timezone");
    mTimeZone      = cr.getString(idx);
    idx            = cr.getColumnIndex("units");
    mUnits         = cr.getString(idx);
    idx            = cr.getColumnIndex("locality");
    mLocality      = cr.getString(idx);
    idx            = cr.getColumnIndex("retrieval_timestamp");
    mRetrievalTimestamp = cr.getLong(idx);

    mWeatherMap = new HashMap<>();
  }

  /**
   * Returns only the first matching row, or null when the key or units are empty or nothing
   * matches. The cursor is closed in finally, even when the constructor throws.
   */
  private static Tech149Weather queryDatabase(
    Context c,
    String  latLng,
    String  units,
    boolean historical
  ) {

    if (Utility.isEmpty(latLng) || Utility.isEmpty(units))
      return null;

    Cursor cr = null;

    try {

      String whereClause =
        "" +
          "lat_lng" + "=? AND " +
          "units" + "=? AND " +
          "is_historical" + "=?";

      String[] params = new String[] {
        latLng,
        units,
        (historical ? "1" : "0")
      };

      cr = c.getContentResolver().query(
        WeatherContract.defaultUri,
        sProjection,
        whereClause,
        params,
        null
      );

      if ((cr == null) || !cr.moveToFirst())
        return null;

      return new Tech149Weather(cr);

    } finally {

      if (cr != null)
        cr.close();
    }
  }

  /**
   * The next getDefaultPlace call runs findDefaultPlace again.
   */
  public static void invalidateDefaultPlace() {

    synchronized (sDefaultPlaceLock) {

      sDefaultPlace = null;
    }

    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "invalidateDefaultPlace");
  }

  /**
   * Orders items by time, oldest first; when either side is null, or both times are equal, the
   * items compare as equal.
   */
  public static final Comparator<WeatherItem> TIME_COMPARATOR = new Comparator<WeatherItem>() {

    @Override
    public int compare(WeatherItem lhs, WeatherItem rhs) {

      if ((lhs != null) && (rhs != null)) {

        long left  = lhs.getTimeMillis();
        long right = rhs.getTimeMillis();

        if (left != right)
          return (left < right) ? -1 : 1;
      }

      return 0;
    }
  };
}
