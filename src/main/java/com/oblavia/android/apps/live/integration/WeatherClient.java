/*
 * Sends weather requests of type 140 for one location, rounded at construction, and waits for the
 * result, returning the response data when it is valid and null otherwise. The constructor rounds
 * latitude and longitude to two decimals and defaults the units to "si". The three fetch methods
 * differ only in their parameters: alerts add a content type and a target time, history adds a
 * historical flag with a seconds window around that time, and the current fetch sends a max_age of
 * 600 instead of a time.
 */
package com.oblavia.android.apps.live.integration;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.Utility;

import org.json.JSONObject;

public class WeatherClient
{
    /**
     * It is null when the constructor got no location, and then every fetch returns null without a
     * request.
     */
    private Location location;
    private String units;

    public WeatherClient(Location l, String units)
    {
        if (l != null)
        {
            // round to 2 decimal places
            double lat = Math.round(100 * l.getLatitude()) / 100.0;
            double lon = Math.round(100 * l.getLongitude()) / 100.0;
            // A new Location with an empty provider carries only the rounded coordinates.
            this.location = new Location("");
            this.location.setLatitude(lat);
            this.location.setLongitude(lon);
        }
        else
        {
            this.location = null;
        }
        this.units = (Utility.isEmpty(units)) ? "si" : units;
    }

    public static void openDarkSkyLink(Context appContext)
    {
        CalendarIntents.openUrl(appContext, "https://darksky.net/poweredby/");
    }


    /**
     * Returns the response data only when the response is valid for request type 140, and null on
     * any other outcome.
     */
    public JSONObject fetchAlerts(long needAt)
    {
        if (location == null) { return null; }

        ContentValues params = new ContentValues();
        params.put("content", "alerts");
        params.put("latitude", location.getLatitude());
        params.put("longitude", location.getLongitude());
        params.put("language", AppConfig.getLanguage2());
        params.put("units", units);
        params.put("need_at", needAt);
        HttpGraphRequest request = new HttpGraphRequest(140, params);
        HttpGraphResponse2 response = HttpGraphClient.executeSync(request);

        if (HttpGraphResponse2.isValid(response, 140, true))
        {
            return response.getData();
        }

        return null;
    }

    /**
     * secondsBefore and secondsAfter set the window around needAt that the request asks for.
     */
    public JSONObject fetchHistory(long needAt, int secondsBefore, int secondsAfter)
    {
        if (location == null) { return null; }

        ContentValues params = new ContentValues();
        params.put("latitude", location.getLatitude());
        params.put("longitude", location.getLongitude());
        params.put("language", AppConfig.getLanguage2());
        params.put("units", units);
        params.put("is_historical", true);
        params.put("need_at", needAt);
        params.put("load_before", secondsBefore);
        params.put("load_after", secondsAfter);
        HttpGraphRequest request = new HttpGraphRequest(140, params);
        HttpGraphResponse2 response = HttpGraphClient.executeSync(request);

        if (HttpGraphResponse2.isValid(response, 140, true))
        {
            return response.getData();
        }

        return null;
    }


    /**
     * Sends no target time, only the location, language and units along with max_age.
     */
    public JSONObject fetchCurrent()
    {
        if (location == null) { return null; }

        ContentValues params  = new ContentValues();
        params.put("latitude", location.getLatitude());
        params.put("longitude", location.getLongitude());
        params.put("language", AppConfig.getLanguage2());
        params.put("units", units);
        params.put("max_age", 600L);
        HttpGraphRequest request = new HttpGraphRequest(140, params);
        HttpGraphResponse2 response = HttpGraphClient.executeSync(request);

        if (HttpGraphResponse2.isValid(response, 140, true))
        {
            return response.getData();
        }

        return null;
    }
}
