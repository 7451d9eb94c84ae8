package com.oblavia.android.apps.live.model;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.screen_widgets.EventWidgetProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom handler for retrieval of weather information.
 */
public class Tech149WeatherHandler extends IntentService {
    /**
     * Logging name
     */
    static final String TAG = "Tech149WeatherHandler";

    /**
     * Intent key for specifying the job type.
     */
    private static final String INTENT_EXTRA_JOBTYPE = "com.oblavia.android.apps.live.integration.Tech149WeatherHandler.jobType";
    /**
     * Intent Value for specifying job with type "forecast".
     */
    private static final String JOBTYPE_FORECAST = "forecast";
    /**
     * Intent Value for specifying job with type "alerts".
     */
    private static final String JOBTYPE_ALERTS = "alerts";
    /**
     * Intent key for specifying the job key.
     */
    private static final String INTENT_EXTRA_JOBKEY = "com.oblavia.android.apps.live.integration.Tech149WeatherHandler.jobKey";
    /**
     * Intent key for specifying the location.
     */
    private static final String INTENT_EXTRA_LOCATION = "com.oblavia.android.apps.live.integration.Tech149WeatherHandler.location";
    /**
     * Intent key for specifying the weather key.
     */
    private static final String INTENT_EXTRA_LOCATIONKEY = "com.oblavia.android.apps.live.integration.Tech149WeatherHandler.locationKey";
    /**
     * Intent key for specifying the max-age.
     */
    private static final String INTENT_EXTRA_MAXAGE = "com.oblavia.android.apps.live.integration.Tech149WeatherHandler.maxAge";

    /**
     * Contains list of occupied job keys on which this components acts
     * in order to "check on-the-fly" what is currently running.
     * Job keys consist of the job type, "_" and the location key.
     */
    private static final List<String> sJobList = new ArrayList<String>();

    /**
     * Standard constructor.
     */
    public Tech149WeatherHandler() {
        // IntentService handles queued intents one at a time on a single worker thread, in arrival
        // order.
        super("149 Live Weather Handler");

        // ensure that "lost" intents get re-delivered after e.g. a restart
        setIntentRedelivery(true);
    }

    /**
     * Enqueue a job for retrieval of weather data at the indicated location
     * in order to put the result into the cache.
     *
     * @param context application Context
     * @param location location
     * @param timestamp up-to-date control
     */
    public static void enqueueForecast(final Context context,
                                       final Location location,
                                       final long timestamp) {
        if (location == null) {
            return;
        }

        final String lKey = Tech149Weather.getLocationKey(location);
        // The type prefix keeps forecast and alert jobs for the same location apart, e.g.
        // "forecast_" + lKey vs "alerts_" + lKey.
        final String jobKey = JOBTYPE_FORECAST + "_" + lKey;

        // return if exactly that job already did exists
        synchronized (sJobList) {
            // A job key stays in sJobList from enqueue until onHandleIntent finishes. While it is
            // present, further requests for the same type and location are dropped, not queued.
            if (sJobList.contains(jobKey)) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                        TAG,
                        "runIntentInService"
                                + " exists=true"
                                + " jobKey=" + jobKey);
                return;
            }
            // else add it to list to block further ones
            sJobList.add(jobKey);
        }

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                TAG,
                "runIntentInService jobKey=" + jobKey);
        final Intent weatherIntent = new Intent(context,
                Tech149WeatherHandler.class);
        weatherIntent.putExtra(INTENT_EXTRA_JOBTYPE, JOBTYPE_FORECAST);
        weatherIntent.putExtra(INTENT_EXTRA_JOBKEY, jobKey);
        weatherIntent.putExtra(INTENT_EXTRA_LOCATIONKEY, lKey);
        weatherIntent.putExtra(INTENT_EXTRA_LOCATION, location);
        // The caller's timestamp travels in the max-age extra. onHandleIntent reads it only for
        // forecast jobs.
        weatherIntent.putExtra(INTENT_EXTRA_MAXAGE, timestamp);

        // startService can throw, for example when the platform refuses to start services from the
        // background. Such failures are logged here and the job key is released.
        try {
            context.startService(weatherIntent);
            // a call will lead to execution of onHandleIntent()
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                    TAG,
                    "runIntentInService EXCEPTION e=" + e);
            synchronized (sJobList) {
                sJobList.remove(jobKey);
            }
        }
    }

    /**
     * Enqueue a job for retrieval of weather data at the location of the
     * specified place. See {@link #enqueueForecast(Context, Location, long)}.
     *
     * @param context application Context
     * @param place place
     * @param timestamp up-to-date control
     */
    public static void enqueueForecastForPlace(final Context context,
                                               final Tech149Place place,
                                               final long timestamp) {
        if (place == null) {
            return;
        }
        // A place whose location is null is ignored by enqueueForecast.
        enqueueForecast(context,
                place.getLocation(),
                timestamp);
    }

    /**
     * Enqueue a job for retrieval of alert data at the indicated location
     * in order to put the result into the cache.
     *
     * @param context application Context
     * @param location geographic reference location
     */
    public static void enqueueAlerts(final Context context,
                                     final Location location) {
        if (location == null) {
            return;
        }

        final String lKey = Tech149Weather.getLocationKey(location);
        final String jobKey = JOBTYPE_ALERTS + "_" + lKey;

        // return if exactly that job already did exists
        synchronized (sJobList) {
            if (sJobList.contains(jobKey)) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                        TAG,
                        "runIntentInService"
                                + " exists=true"
                                + " jobKey=" + jobKey);
                return;
            }
            // else add it to list
            sJobList.add(jobKey);
        }

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                TAG,
                "runIntentInService jobKey=" + jobKey);
        final Intent weatherIntent = new Intent(context,
                Tech149WeatherHandler.class);
        weatherIntent.putExtra(INTENT_EXTRA_JOBTYPE, JOBTYPE_ALERTS);
        weatherIntent.putExtra(INTENT_EXTRA_JOBKEY, jobKey);
        weatherIntent.putExtra(INTENT_EXTRA_LOCATIONKEY, lKey);
        // No max-age extra is set for alerts, because onHandleIntent fetches them with the current
        // time.
        weatherIntent.putExtra(INTENT_EXTRA_LOCATION, location);

        try {
            context.startService(weatherIntent);
        } catch (RuntimeException e) {
            synchronized (sJobList) {
                sJobList.remove(jobKey);
            }
            throw e;
        }
        // a call will lead to execution of onHandleIntent()
    }

    @Override
    protected final void onHandleIntent(final Intent intent) {
        Bundle b = intent.getExtras();
        if (b == null) return;

        // Check for job type.
        final boolean isAlerts = Utility.stringEquals(
                b.getString(INTENT_EXTRA_JOBTYPE), JOBTYPE_ALERTS);

        final String jobKey = b.getString(INTENT_EXTRA_JOBKEY);
        if (Utility.isEmpty(jobKey)) {
            return;
        }

        final Location location = b.getParcelable(INTENT_EXTRA_LOCATION);
        if (location == null) {
            return;
        }

        final String lKey = b.getString(INTENT_EXTRA_LOCATIONKEY);
        if (Utility.isEmpty(lKey)) {
            return;
        }

        // Default 48 * 1000 * 60 * 60 = 172,800,000 ms (48 hours). The product stays below the int
        // limit of about 2.147 billion.
        final long weatherTimestamp = b.getLong(INTENT_EXTRA_MAXAGE, 48 * 1000 * 60 * 60);

        boolean notifyUI;
        if (!isAlerts) {
            final Tech149Weather weather = Tech149Weather.getWeather(
                    this,
                    "weather_handler",
                    location,
                    weatherTimestamp);
            // A null result means nothing could be retrieved, so no event is published.
            notifyUI = weather != null;
            if (notifyUI) {
                final Bundle extraBundle = new Bundle();
                extraBundle.putString("MainActivity_weatherKey", lKey);
                // Subscribers receive the location key, so they can look the result up in the
                // cache for that location.
                EventBus.publish("event_newWeather", extraBundle);

                // If a widget is present then notify it about the new weather.
                if (EventWidgetProvider.hasWidgets(this)) {
                    EventWidgetProvider.requestUpdate(this);
                }
            }
        } else {
            final Tech149WeatherAlerts alerts = Tech149WeatherAlerts.getAlerts(
                    this,
                    location,
                    System.currentTimeMillis());
            notifyUI = alerts != null;
            if (notifyUI) {
                final Bundle extraBundle = new Bundle();
                extraBundle.putString("MainActivity_weatherKey", lKey);
                // Alerts publish the same event name as forecasts, so subscribers cannot tell the
                // two apart by name.
                EventBus.publish("event_newWeather", extraBundle);
            }
        }

        // now that "intent-processing" has ended the job with the current key
        // can re-run (only) after it has been removed e.g. here
        synchronized (sJobList) {
            // Removing the key here lets the next enqueue for the same type and location go
            // through.
            sJobList.remove(jobKey);
        }
    }
}
