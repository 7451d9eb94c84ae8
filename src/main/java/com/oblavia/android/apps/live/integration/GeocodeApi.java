/*
 * Sends a geocode request for an address text and folds the server reply into a status code plus
 * optional JSON. It can add the device location and fields of a related event as hints. It also
 * has two local checks: whether a string has the shape of a degree-minute-second coordinate, and
 * whether a location lies inside a fixed latitude/longitude box.
 */
package com.oblavia.android.apps.live.integration;

import android.content.ContentValues;
import android.location.Location;

import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Event;

import org.json.JSONObject;

public class GeocodeApi {

  /**
   * Status 2 carries the server JSON. Status 3 carries the JSON of a reply whose status was -2.
   * Status 4 means failure and has null data.
   */
  public static class GeocodeResult {
    public int status;
    public JSONObject data;

    public GeocodeResult(int status, JSONObject data) {
      this.status = status;
      this.data = data;
    }
  }

  /**
   * @param addressLine The address text to geocode; returns null if empty.
   */
  public static GeocodeResult geocodeAddress(String addressLine, String language, Location location, Tech149Event e, int originator) {
    if (Utility.isEmpty(addressLine)) {
      return null;
    }

    ContentValues params = new ContentValues();
    params.put("language", language);
    params.put("address_line", addressLine);
    params.put("originator", originator);
    params.put("request", "geocode");

    // Coordinates are sent only when a location is given.
    if (location != null) {
      params.put("latitude", location.getLatitude());
      params.put("longitude", location.getLongitude());
    }
    // Event fields are added only when non-empty. The location id goes out as g_place_id only when
    // it starts with "google".
    if (e != null) {
      if (!Utility.isEmpty(e.getTitle())) {
        params.put("title", e.getTitle());
      }
      if (!Utility.isEmpty(e.getExternalId())) {
        params.put("item_id", e.getExternalId());
      }
      if (!Utility.isEmpty(e.getSource())) {
        params.put("item_source", e.getSource());
      }
      String gPlaceId = e.getLocationId();
      if (!Utility.isEmpty(gPlaceId) && gPlaceId.startsWith("google")) {
        params.put("g_place_id", gPlaceId);
      }
    }

    HttpGraphRequest request = new HttpGraphRequest(110, params);
    // This call hands the response straight back, so the caller waits for the server.
    HttpGraphResponse2 response = HttpGraphClient.executeSync(request);

    if (!HttpGraphResponse2.isValid(response, 110, true)) {
      return new GeocodeResult(4, null);
    }

    JSONObject json = response.getData();

    // A missing status reads as -1 and is treated like an invalid response.
    int status = JsonUtils.getInt(json, "status", -1);

    if (status == -1) {
      return new GeocodeResult(4, null);
    } else if (status == -2) {
      return new GeocodeResult(3, json);
    } else {
      return new GeocodeResult(2, json);
    }
  }


  /**
   * Check if an address string looks like a Degrees/Minutes/Seconds coordinate:
   * two degree signs, two minute marks and two letters.
   */
  public static boolean isDmsCoordinate(String address) {
    //expected address format: 43°28'36.3"N 80°32'10.9"W
    if (Utility.isEmpty(address)) {
      return false;
    }

    int addressLength = address.length();
    int count_deg = 0;
    int count_min = 0;
    int count_ns = 0;

    char c = 0;
    for (int i = 0; i < addressLength; ++i) {
      c = address.charAt(i);

      // Letters anywhere in the text are counted. The example gives 2 degree signs, 2 apostrophes
      // and 2 letters (N and W), while any street name adds letters and fails the test. Double
      // quotes are not counted.
      if (c == '\u00b0') {
        count_deg++;
      } else if (c == '\'') {
        count_min++;
      } else if (Character.isLetter(c)) {
        count_ns++;
      }
    }

    // All three counts must be exactly two, so a third degree sign also fails.
    return count_deg == 2 && count_min == 2 && count_ns == 2;
  }


  public static boolean isInGermany(Location location) {
    if (location == null) {
      return false;
    }

    double latitude = location.getLatitude();
    double longitude = location.getLongitude();

    // Both ranges are inclusive. Latitude 52.5 with longitude 13.4 passes both tests and returns
    // true, while longitude 5.8 fails the first test.
    if (longitude < 5.866342500000000 || longitude > 15.041896200000000) {
      return false;
    }
    if (latitude < 47.270111500000000 || latitude > 55.081500000000000) {
      return false;
    }
    return true;
  }
}
