/*
 * Builds venue requests for the HTTP graph server, all with request type 120, and reads and writes
 * the stored venue-provider bit flags. Those flags decide the source list sent with each request.
 * They also decide whether a venue search is built at all, and the settings label and toggle use
 * them too. Lookups come in blocking and fire-and-forget variants. Venue proposals send an event's
 * location, timing and the user's position, and map the reply status to a small result code.
 */
package com.oblavia.android.apps.live.integration;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Place;
import com.oblavia.android.apps.live.model.Tech149Profile;

import java.util.Locale;

import org.json.JSONObject;

public class VenueApi {
  /**
   * These are bits 2 and 4 together, which getVenueSources maps to foursquare and yelp. As the
   * default, both providers are on until a value is stored.
   */
  private static final int VENUE_PROVIDERS_ALL = 0x06;

  /**
   * Returns null when there is no location or when the stored providers value is exactly 0. Both
   * callers treat null as nothing to send.
   */
  private static HttpGraphRequest buildVenueRequest(Context context, Location location, String categoryId, int nodeCount) {
    if (location == null) {
      return null;
    }
    if (VenueApi.isAllProvidersOff(context)) {
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "FoursquareVenues", "buildVenueRequest allProvidersOff=true");
      return null;
    }

    String language = AppConfig.getLanguage2();

    // A null category falls back to the first id that getCategoryIcon checks.
    if (categoryId == null) {
      categoryId = "4d4b7105d754a06374d81259";
    }

    ContentValues httpParams = new ContentValues();
    httpParams.put("latitude", location.getLatitude());
    httpParams.put("longitude", location.getLongitude());
    httpParams.put("language", language);
    httpParams.put("locale", Locale.getDefault().toString());
    httpParams.put("source", getVenueSources(context));
    // nodeCount is sent as the mode parameter.
    httpParams.put("mode", nodeCount);
    httpParams.put("category", categoryId);

    return new HttpGraphRequest(120, httpParams);
  }

  /**
   * Any id not listed here, null included, gets action_fs.
   */
  public static int getCategoryIcon(String categoryId) {
    int iconRes;

    if (Utility.stringEquals(categoryId, "4d4b7105d754a06374d81259")) {
      iconRes = R.drawable.venues_food_44;
    } else if (Utility.stringEquals(categoryId, "4d4b7105d754a06376d81259")) {
      iconRes = R.drawable.venues_nightlife_44;
    } else if (Utility.stringEquals(categoryId, "4d4b7105d754a06379d81259")) {
      iconRes = R.drawable.venues_travel_44;
    } else if (Utility.stringEquals(categoryId, "4d4b7105d754a06378d81259")) {
      iconRes = R.drawable.venues_shops_44;
    } else if (Utility.stringEquals(categoryId, "4d4b7105d754a06377d81259")) {
      iconRes = R.drawable.venues_parks_outdoors_44;
    } else if (Utility.stringEquals(categoryId, "4d4b7104d754a06370d81259")) {
      iconRes = R.drawable.venues_arts_entertainment_44;
    } else {
      iconRes = R.drawable.action_fs;
    }

    return iconRes;
  }

  /**
   * Codes set by executeVenueRequest: 1 for no cache, 2 for OK with data, 3 for no data and 4 for
   * any other status.
   */
  public static class VenueResult {
    public int status;
    public JSONObject data;

    public VenueResult(int status, JSONObject data) {
      this.status = status;
      this.data = data;
    }
  }

  public static VenueResult fetchVenueProposal(long proposalId) {
    ContentValues httpParams = new ContentValues();
    httpParams.put("request", "venue_proposal");
    httpParams.put("proposal_id", proposalId);

    return executeVenueRequest(httpParams);
  }

  /**
   * Returns null without sending anything when the event or its location is missing.
   */
  public static VenueResult submitVenueProposal(Context context, Tech149Event e, long localTime, String loglevel) {
    if (e == null) {
      return null;
    }
    Location location = e.getLocation();
    if (location == null) {
      return null;
    }
    String locaationText = "";
    String title = "";
    String externalId = "";
    Tech149Calendar cal;
    Location userLocation;
    String llSource = "current";
    Tech149Session session;
    Tech149Place lastPlace;

    // Null values become empty strings, so these three parameters are always sent.
    if (e.getTitle() != null) {
      title = e.getTitle();
    }
    if (e.getLocationText() != null) {
      locaationText = e.getLocationText();
    }
    if (e.getExternalId() != null) {
      externalId = e.getExternalId();
    }

    // The duration is end minus start, in the event's own time unit.
    long localDuration = e.getDTEnd() - e.getDTStart();
    long localUtcOffset = CalendarUtil.getTimeZoneOffset(localTime, "UTC");

    cal = e.getCalendar(context);

    //get GPS or lastPlace as userLocation
    userLocation = LocationTracker.getLastLocation();
    // Without a device location, the last place of the active session's user is used and llSource
    // becomes "lastplace". If neither gives a location, the user_ parameters are left out.
    if (userLocation == null) {
      session = Tech149Session.getActiveSession();
      if (session != null) {
        lastPlace = Tech149Place.findLastPlace(context, session.getUserId(), false);
        if (lastPlace != null) {
          userLocation = lastPlace.getLocation();
          llSource = "lastplace";
        }
      }
    }

    ContentValues httpParams = new ContentValues();
    httpParams.put("request", "venue_proposal");
    // latitude and longitude describe the event's location. The user's own position goes in the
    // separate user_ parameters below.
    httpParams.put("longitude", location.getLongitude());
    httpParams.put("latitude", location.getLatitude());
    httpParams.put("language", AppConfig.getLanguage2());
    httpParams.put("source", getVenueSources(context));

    httpParams.put("event_clientId", e.getCacheId());
    httpParams.put("event_externalId", externalId);
    httpParams.put("event_title", title);
    httpParams.put("event_locationText", locaationText);
    httpParams.put("event_locationFlags", e.getLocationFlags());

    httpParams.put("event_localTime", localTime);
    httpParams.put("event_utcOffset", localUtcOffset);
    httpParams.put("event_duration", localDuration);

    if (userLocation != null) {
      httpParams.put("user_latitude", userLocation.getLatitude());
      httpParams.put("user_longitude", userLocation.getLongitude());
      httpParams.put("user_llsource", llSource);
    }
    if (cal != null && !Utility.isEmpty(cal.getCalName())) {
      httpParams.put("event_calName", cal.getCalName());
    }
    if (!Utility.isEmpty(loglevel)) {
      httpParams.put("app_status", loglevel);
    }

    return executeVenueRequest(httpParams);
  }

  /**
   * Returns null when there is no response or the response answers a different request type.
   * Otherwise the status maps FOURSQUARE_NODATA to 3, FOURSQUARE_NOCACHE to 1, OK in any case with
   * data to 2, and anything else, including OK without data, to 4.
   */
  private static VenueResult executeVenueRequest(ContentValues httpParams) {
    HttpGraphRequest request = new HttpGraphRequest(120, httpParams);
    HttpGraphResponse2 response = HttpGraphClient.executeSync(request);

    if (response != null) {
      if (!response.validateRequestType(120)) {
        return null;
      }

      String status = response.getStatus();
      JSONObject data = response.getData();

      if (Utility.stringEquals(status, "FOURSQUARE_NODATA")) {
        return new VenueResult(3, null);
      } else if (Utility.stringEquals(status, "FOURSQUARE_NOCACHE")) {
        return new VenueResult(1, null);
      } else if (status != null && status.equalsIgnoreCase("OK") && data != null) {
        return new VenueResult(2, data);
      } else {
        return new VenueResult(4, null);
      }
    } else {
      return null;
    }
  }


  /**
   * Return a string that depends on which data sources are enabled.
   *
   * @return Can return either an empty string ("") or a comma separated list of
   *         sources. The list of sources can contain either "yelp",
   *         "foursquare", or both (in that order).
   */
  private static String getVenueSources(Context context) {
    // With the default value 6 this gives "yelp,foursquare", with 2 it gives "foursquare", and
    // with 0 it gives "".
    String sources = "";

    if (isProviderEnabled(context, 4)) {
      sources = Utility.joinNonEmpty(sources, "yelp", ",");
    }
    if (isProviderEnabled(context, 2)) {
      sources = Utility.joinNonEmpty(sources, "foursquare", ",");
    }

    return sources;
  }

  /**
   * The default applies only while no value is stored, so a stored 0 stays off.
   */
  public static int getVenueProviders(Context context) {
    return Tech149Profile.getInt(context, "venueProviders", VENUE_PROVIDERS_ALL);
  }

  /**
   * 0 gives the off label and a value with both bits gives the all label. Exactly 2 or exactly 4
   * gives a single provider's label, and any other value, such as 3, gives "".
   */
  public static String getVenueProvidersLabel(Context context) {
    String label = "";

    int providers = getVenueProviders(context);

    if (providers == 0) {
      label = context.getString(R.string.personalize_off);
    } else {
      if (isAllProvidersOn(context)) {
        label = context.getString(R.string.all);
      } else {
        if (providers == 2) {
          label = context.getString(R.string.personalize_nearbyPlacesFoursquare);
        } else if (providers == 4) {
          label = context.getString(R.string.personalize_nearbyPlacesYelp);
        }
      }
    }

    return label;
  }

  /**
   * The provider bit is tested with Utility.hasFlag. getVenueSources treats 4 as yelp and 2 as
   * foursquare.
   */
  public static boolean isProviderEnabled(Context context, int provider) {
    int providers = getVenueProviders(context);

    return Utility.hasFlag(providers, provider);
  }

  /**
   * Proposals stay off until a nonzero value is stored.
   */
  public static boolean areVenueProposalsEnabled(Context context) {
    return Tech149Profile.getInt(context, "venueProposals", 0) != 0;
  }

  public static boolean isAllProvidersOn(Context context) {
    int providers = getVenueProviders(context);
    return Utility.hasFlag(providers, 2) && Utility.hasFlag(providers, 4);
  }

  /**
   * Only an exact 0 counts as off, so any other stored value lets buildVenueRequest proceed.
   */
  public static boolean isAllProvidersOff(Context context) {
    int providers = getVenueProviders(context);
    return providers == 0;
  }

  /**
   * Flips one bit and stores the result. With 6 stored, toggling 4 stores 2 and logs
   * "tech149_settings_off".
   */
  public static void toggleVenueProvider(MainActivity activity, int provider) {
    int providers = getVenueProviders(activity);

    String logAction = null;

    if (Utility.hasFlag(providers, provider)) {
      providers &= ~provider;
      logAction = "tech149_settings_off";
    } else {
      providers |= provider;
      logAction = "tech149_settings_on";
    }

    Tech149Profile.setInt(activity, "venueProviders", providers);
    activity.logEvent("FoursquareVenues", "venues", logAction);

    // This is called only after the new value is stored.
    Tech149Instance.invalidatePaddedInstances();
  }

  /**
   * Uses request type 120 like the venue lookups and returns as soon as the request is submitted.
   */
  public static void sendVenueAction(final int action, final long itemId) {
    ContentValues httpParams = new ContentValues();
    httpParams.put("request", "venue_action");
    httpParams.put("action", action);
    httpParams.put("item_id", itemId);

    HttpGraphRequest request = new HttpGraphRequest(120, httpParams);

    //fire & forget
    request.setCallback(new HttpGraphRequest.ResponseCallback() {
      @Override
      public void onResponse(HttpGraphResponse2 response) {
        //nothing to do
      }
    });
    HttpGraphClient.submitAsync(request);
  }

  /**
   * Blocking variant. It returns null when no request could be built or the response is not valid
   * for type 120.
   */
  public static JSONObject fetchVenues(Context context, Location location, String categoryId, int nodeCount) {
    HttpGraphRequest request = buildVenueRequest(context, location, categoryId, nodeCount);

    if (request == null) {
      return null;
    } else {
      HttpGraphResponse2 response = HttpGraphClient.executeSync(request);

      if (HttpGraphResponse2.isValid(response, 120, true)) {
        return response.getData();
      } else {
        return null;
      }
    }
  }

  /**
   * Sends the same request as fetchVenues but asynchronously. Nothing is returned and the response
   * is discarded.
   */
  public static void requestVenues(Context context, Location location, String categoryId, int nodeCount) {
    HttpGraphRequest request = buildVenueRequest(context, location, categoryId, nodeCount);

    if (request == null) {
      return;
    } else {
      //fire & forget
      request.setCallback(new HttpGraphRequest.ResponseCallback() {
        @Override
        public void onResponse(HttpGraphResponse2 response) {
          //nothing to do
        }
      });

      HttpGraphClient.submitAsync(request);
    }
  }
}
