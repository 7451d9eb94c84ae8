package com.oblavia.android.apps.live.model;

import android.content.Context;
import android.location.Location;

import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.integration.WeatherClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used for holding and transporting all current weather alert items.
 *
 */
public class Tech149WeatherAlerts {
    /**
     * Log tag for DebugLog output from this class.
     */
    private static final String TAG = "Tech149WeatherAlerts"; // for logging

    /**
     * It's OK to use the cached instance for 15 minutes.
     */
    private static final long MAXAGE = 1000L * 60L * 15L;

    /**
     * Can be used in sort methods to sort by severity.
     */
    public static final Comparator<Tech149WeatherAlertItem> SEVERITY_COMPARATOR = new Comparator<Tech149WeatherAlertItem>() {
        // Sorts by descending severity. If either side is null the result is 0, so a null counts
        // as equal to anything.
        @Override
        public int compare(final Tech149WeatherAlertItem a,
                           final Tech149WeatherAlertItem b) {
            if (a == null || b == null) {
                return 0;
            }

            int aSeverity = a.getSeverity();
            int bSeverity = b.getSeverity();
            if (aSeverity == bSeverity) {
                return 0;
            }
            // Uses a comparison rather than subtraction, so extreme severity values cannot
            // overflow. For example, compare(3, 1) returns -1, so severity 3 sorts before 1.
            return aSeverity > bSeverity ? -1 : 1;
        }
    };

    /**
     * Access to instances should only be handled synchronized via the map
     * itself and should only be created and/or modified by
     * getAlerts(Context,Location,long).
     */
    private static final Map<String, Tech149WeatherAlerts> sWeatherAlertsCache = new HashMap<>();

    /**
     * Value returned from JSON attribute "timezone".
     */
    private String mTimeZone;
    /**
     * Value returned from JSON attribute "units".
     */
    private String mUnits;
    private String mLanguage;
    /**
     * Value returned from JSON attribute "locality".
     */
    private String mLocality;
    /**
     * Value returned from JSON attribute "source".
     */
    private String mSource;
    /**
     * Keeps track of the point-in-time when the information was retrieved.
     * Value will be -1 until initialized.
     */
    private long mRetrievalTimestamp = -1;
    /**
     * Keeps track of the last update. Correspondent value will be retrieved
     * from JSON attribute "timestamp". Value is the number of seconds since
     * January 1, 1970, midnight GMT / January 1, 1970 UTC. Initial value of -1
     * indicates not-yet-initialized state.
     */
    private long mLastUpdateTimestamp = -1;
    /**
     * Supplied with constructor, the location key of this instance. It is
     * key into the cache in {@link #sWeatherAlertsCache}.
     */
    private String mLatLng;
    /**
     * List of Tech149WeatherAlertItem instances
     */
    private List<Tech149WeatherAlertItem> mAlertItemList;

    /**
     * Only getAlerts creates instances. latLng is the location key under which the instance is
     * cached.
     */
    private Tech149WeatherAlerts(final String latLng) {
        mLatLng = latLng;
        mSource = null;
        mTimeZone = null;
        mUnits = null;
        mLocality = null;
        mRetrievalTimestamp = -1;
        mLastUpdateTimestamp = -1;
        mAlertItemList = new ArrayList<Tech149WeatherAlertItem>();
    }

    /**
     * Get a full alerts structure with alerts for the specified location.
     * If the cached instance is sufficiently fresh then information will be
     * read from the local cache instead of being retrieved from the internet.
     *
     * @param context application Context
     * @param location the geographic location for which alert information should
     *                 be retrieved
     * @param timestamp up-to-date control
     * @return instance containing alert information (may be {@code null})
     */
    static Tech149WeatherAlerts getAlerts(final Context context,
                                          final Location location,
                                          final long timestamp) {
        // A null location gives null without touching the cache or the network.
        if (location == null) {
            return null;
        }

        final String lKey = Tech149Weather.getLocationKey(location);

        // just return cached if max-age is not exceeded
        Tech149WeatherAlerts cachedAlert = getCachedByKey(lKey);
        // An age below MAXAGE, e.g. 899,999 ms, returns the cached instance. The logged age is
        // whole minutes by integer division: 899,999 / 1000 / 60 = 14.
        if (cachedAlert != null && cachedAlert.getAgeMillis() < MAXAGE) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                    TAG,
                    "getAlerts:"
                            + " fromCache=true"
                            + " key=" + lKey
                            + " age=" + ((cachedAlert.getAgeMillis() / 1000)
                            / 60)
                            + " lKey=" + lKey);
            return cachedAlert;
        }

        // latest information is needed ... get it from the server
        final long t0 = System.currentTimeMillis();
        final String units = Tech149Weather.getUnits(context);
        final WeatherClient client = new WeatherClient(location, units);
        final JSONObject fcJSON = client.fetchAlerts(timestamp);
        // A failed fetch returns null even when a stale instance exists. That stale instance stays
        // in the map, so getCachedAlerts can still return it.
        if (fcJSON == null) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                    TAG,
                    "getAlerts:"
                            + " fcJSON=null"
                            + " key=" + lKey);
            return null;
        }

        // A stale cached instance is replaced by a new one rather than refilled in place, so only
        // items from this response are held. Items are added only when their dwd_id is not
        // present yet.
        Tech149WeatherAlerts alerts = new Tech149WeatherAlerts(lKey);
        if (alerts == null) {
            alerts = new Tech149WeatherAlerts(lKey);
        }
        final Tech149WeatherAlerts result = alerts;
        result.loadFromJson(fcJSON);

        // Every read and write of the map holds the map's own monitor, since HashMap is not
        // thread-safe.
        synchronized (sWeatherAlertsCache) {
            sWeatherAlertsCache.remove(lKey);
            sWeatherAlertsCache.put(lKey, result);
        }

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                TAG,
                "getAlerts:"
                        + " fromServer=true"
                        + " key=" + lKey
                        + " d=" + (System.currentTimeMillis() - t0)
                        + " cnt=" + result.getAlertCount());

        return result;
    }

    /**
     * Get out-dated but stored instance, if there is any in cache.
     *
     * @param location location to get suitable cache key from
     * @return stored instance (may be {@code null})
     */
    public static Tech149WeatherAlerts getCachedAlerts(final Location location) {
        if (location == null) {
            return null;
        }
        return getCachedByKey(Tech149Weather.getLocationKey(location));
    }

    /**
     * Get out-dated but stored instance, if there is any in cache.
     *
     * @param lKey location key to be used as cache key
     * @return stored instance (may be {@code null})
     */
    private static Tech149WeatherAlerts getCachedByKey(final String lKey) {
        // An empty or missing key gives null without taking the lock.
        if (Utility.isEmpty(lKey)) {
            return null;
        }

        synchronized (sWeatherAlertsCache) {
            return sWeatherAlertsCache.get(lKey);
        }
    }

    /**
     * Check if this instance contains an alert with specified CAP ID.
     *
     * @param capId CAP id of alert to be searched
     * @return {@code true} iff already contained, otherwise {@code false}
     */
    private boolean containsAlertId(final String capId) {
        // An empty or missing id never counts as contained, so items without a dwd_id are always
        // added, even repeatedly.
        if (Utility.isEmpty(capId)) {
            return false;
        }
        if (mAlertItemList.isEmpty()) {
            return false;
        }

        // Linear scan, so each lookup costs time proportional to the number of items already held.
        for (Tech149WeatherAlertItem item : mAlertItemList) {
            if (Utility.stringEquals(capId, item.getDwdId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Load information from incoming JSONObject into this instance.
     *
     * @param json JSON message received from the server
     */
    private void loadFromJson(final JSONObject json) {
        if (json == null) {
            return;
        }

        // The header fields are overwritten on every load, including with whatever JsonUtils
        // returns when an attribute is absent.
        mTimeZone = JsonUtils.getString(json, "timezone");
        mUnits = JsonUtils.getString(json, "units");
        mLocality = JsonUtils.getString(json, "locality");
        mSource = JsonUtils.getString(json, "source");

        // timestamp of last update
        mLastUpdateTimestamp = JsonUtils.getLong(json, "timestamp", -1);

        // Keep track of the retrieval timestamp.
        mRetrievalTimestamp = System.currentTimeMillis();

        // The retrieval time is set before the items are checked, so a response without "items"
        // still makes the instance fresh for MAXAGE. The item list stays as it was.
        final JSONArray items = JsonUtils.getJsonArray(json, "items");
        if (items == null) {
            return;
        }

        final int numItems = items.length();

        // Null array entries are skipped. A dwd_id repeated within one response keeps only its
        // first occurrence.
        for (int j = 0; j < numItems; j++) {
            JSONObject alert = JsonUtils.getJsonObjectAt(items, j);
            if (alert != null) {
                String rawAlertId = JsonUtils.getString(alert, "dwd_id");
                if (!containsAlertId(rawAlertId)) {
                    Tech149WeatherAlertItem newAlert = new Tech149WeatherAlertItem(rawAlertId);
                    newAlert.populateFromJson(alert);
                    mAlertItemList.add(newAlert);
                }
            }
        }
    }

    /**
     * @return the age (i.e. "time since retrieval") of this instance in
     *         milliseconds
     */
    public long getAgeMillis() {
        // While mRetrievalTimestamp is still -1, the age is current time + 1, far above MAXAGE, so
        // an unloaded instance never counts as fresh.
        return System.currentTimeMillis() - mRetrievalTimestamp;
    }

    /**
     * @return the number of different alerts for the current location
     */
    public int getAlertCount() {
        return mAlertItemList.size();
    }

    /**
     * @return list of alert instances
     */
    public List<Tech149WeatherAlertItem> getAlertItems() {
        // Returns the internal list itself, so changes made by callers affect this instance.
        return mAlertItemList;
    }

    /**
     * Get information about the last update sent from the source of this data.
     * Note: the timestamp is delivered in seconds since the 1970 epoch.
     *
     * @return alert data's last update (epoch millis)
     */
    public long getLastUpdateMillis() {
        if (mLastUpdateTimestamp == -1) {
            return -1;
        }
        // Converts seconds to milliseconds. The multiplication happens in long arithmetic because
        // the field is long, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms.
        return 1000 * mLastUpdateTimestamp;
    }

}
