/*
 * Fetches a calendar's history from the server and turns each JSON item into an entry read through
 * getters. getHistory builds a request from the calendar's external id and runs it through
 * HttpGraphClient.executeSync. It then hands each element of the response's "history" array to the
 * private JSON constructor, which first takes the defaults of the no-argument constructor. Entries
 * are only created inside getHistory, and nothing here stores them locally.
 */
package com.oblavia.android.apps.live.model;

import android.content.ContentValues;
import android.content.Context;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A history entry of a calendar.
 */
public class Tech149CalHistory {

    static final String TAG = "Tech149CalHistory";

    private long    mCalId;
    private long    mEventId;
    private long    mUserId;
    private long    mActionMillis;
    private String  mActionText;

    /**
     * The value -1 and null mark fields that were never set.
     */
    private Tech149CalHistory() {
        mCalId          = -1L;
        mEventId        = -1L;
        mUserId         = -1L;
        mActionMillis   = -1L;
        mActionText     = null;
    }

    /**
     * turn a history json object into an object
     * 
     * @param json  the json object to read from
     */
    private Tech149CalHistory(final JSONObject json) {

        // Chaining to the no-argument constructor gives every field its marker value first. A null
        // object therefore yields an entry with all ids at -1 and no text.
        this();

        if (json == null)
            return;

        // Each lookup passes -1 as its fallback, which matches the defaults set above.
        mCalId          = JsonUtils.getLong(json, "cal_id", -1L);
        mEventId        = JsonUtils.getLong(json, "event_id", -1L);
        mUserId         = JsonUtils.getLong(json, "user_id", -1L);
        mActionMillis   = JsonUtils.getLong(json, "action_millis", -1L);
        mActionText     = JsonUtils.getString(json, "action_text");
    }

    /**
     * Get the history entries for a calendar
     * 
     * @param context   a valid context (not used at the moment)
     * @param calendar  the calendar to get the history for
     * 
     * @return the list od history entries
     */
    public static List<Tech149CalHistory> getHistory(final Context context, final Tech149Calendar calendar) {

        List<Tech149CalHistory> list = null;

        // Without an external id there is nothing to ask the server for, so this returns null. A
        // valid response without history gives an empty list instead.
        if (calendar == null || Utility.isNullOrEmpty(calendar.getExternalId())) {
            return null;
        }

        final long requestMillis = System.currentTimeMillis();

        // Build the request for the calendar history
        final ContentValues params = new ContentValues();

        final long tzOffset = CalendarUtil.getTimeZoneOffset(System.currentTimeMillis(), "UTC");

        params.put("request", "history");
        params.put("source", "unused");
        params.put("cal_id", calendar.getExternalId());
        params.put("tz_offset", tzOffset);
        params.put("lang", AppConfig.getLanguage2());

        final HttpGraphRequest request = new HttpGraphRequest(112, params);

        // Execute the HTTP request and get the history fetched
        final HttpGraphResponse2 response = HttpGraphClient.executeSync(request);
        // A response that fails validation for the same request type also yields null.
        if (!HttpGraphResponse2.isValid(response, 112, true)) {
            return null;
        }

        // Covers only the request round trip.
        final long responseMillis = System.currentTimeMillis() - requestMillis;

        list = new ArrayList<Tech149CalHistory>();

        final JSONArray jarray = JsonUtils.getJsonArray(response.getData(), "history");
        // A valid response with no "history" array gives an empty list rather than null.
        if (jarray == null) {
            return list;
        }

        final int jacnt = jarray.length();
        for (int i=0; i<jacnt; i++) {

            final JSONObject jobj    = JsonUtils.getJsonObjectAt(jarray, i);
            // A null slot still adds an entry holding only defaults, so the list length always
            // equals the array length.
            final Tech149CalHistory  entry   = new Tech149CalHistory(jobj);
            list.add(entry);
        }

        // Subtracting both earlier values leaves the time since the response arrived, which is the
        // parsing loop. For example, a request at 1000 with a response 300 ms later, and now at
        // 1350, gives 1350 - 300 - 1000 = 50.
        final long parseMillis = System.currentTimeMillis() - responseMillis - requestMillis;
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, 
                   TAG, 
                   "getHistory rM=" + 
                   responseMillis + 
                   " sM=" + 
                   parseMillis + 
                   " cnt=" + 
                   jacnt);

        return list;
    }

    public long getActionMillis() {
        return mActionMillis;
    }

    public String getActionText() {
        return mActionText;
    }

    public long getEventId() {
        return mEventId;
    }

    public long getUserId() {
        return mUserId;
    }
}
