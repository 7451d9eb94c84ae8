/*
 * Keeps one app-wide best location fix, fed by the fused provider of Google Play Services or by
 * the platform's GPS or network provider, depending on the provider mode stored in the profile. An
 * instance bound to MainActivity is driven by start() and stop(). start() fetches the
 * LocationManager, and initLocationTracking then removes providers that no longer match the mode
 * and turns on the chosen one. Every incoming fix goes through handleNewLocation, which rounds it,
 * compares it with the stored fix via isBetterLocation under the static lock, and hands accepted
 * fixes to Tech149LocationHandler. This covers listeners, last-known lookups, fused callbacks and
 * the static blocking fetch. The static activityStarted flag links the instance lifecycle to
 * fetchLocationBlocking, which does nothing while an instance is started.
 */
package com.oblavia.android.apps.live.integration;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.PermissionHelper;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Profile;

import java.util.concurrent.TimeUnit;

public class LocationTracker {
    /**
     * Guards lastLocation so that handleNewLocation's compare-and-replace and the reads in
     * getLastLocation and verifyCurrentLocation each happen as one step across threads.
     */
    private static final Object lock = new Object();
    /**
     * Best accepted fix so far, already rounded by handleNewLocation; null until the first fix is
     * accepted, and shared by every instance and static caller.
     */
    private static Location lastLocation = null;
    /**
     * Set by start() and cleared by stop(); static so the instance-less fetchLocationBlocking can
     * see whether tracking is live.
     */
    private static boolean activityStarted = false;
    private MainActivity activity;

    /**
     * Assigned only in start(); updateProviderEnabled and setProviderListening dereference it, so
     * neither may run before start() has set it.
     */
    private LocationManager locationManager = null;
    /**
     * Cached isProviderEnabled results, refreshed by updateProviderEnabled right before a listener
     * is installed.
     */
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    /**
     * Record whether a listener is registered, so repeated enable or disable calls for the same
     * provider do nothing.
     */
    private boolean gpsListening = false;
    private boolean networkListening = false;
    /**
     * True while a fused update request is outstanding; cleared on removal, on expiry and on
     * connection suspension.
     */
    private boolean requestingUpdates = false;
    /**
     * Created lazily by createListeners and kept, so removeUpdates receives the same object that
     * was registered.
     */
    private LocationListener gpsListener = null;
    private LocationListener networkListener = null;

    /**
     * Built together by initGoogleClient and null until Google mode is first chosen.
     */
    private LocationRequest locationRequest = null;
    private GoogleApiClient googleApiClient = null;


    // Fetches the location synchronously; may block for up to 15 seconds
    // while connecting to Google Play Services
    public synchronized static void fetchLocationBlocking(Context ctx) {
        // Returns early unless all of these hold: there is an active session, permission 8 is
        // held, the mode is Google (1), Play Services report SUCCESS and no instance is started.
        // Any miss leaves lastLocation untouched. Being static synchronized, concurrent calls run
        // one at a time.
        if (Tech149Session.getActiveSession() == null) {
            // No active session, so no need to update the location
            return;
        }

        if (!PermissionHelper.hasPermission(ctx, 8)) {
            return;
        }

        int locationProvider = getProviderMode(ctx);
        boolean useGoogle = (locationProvider == 1);
        boolean isGooglePlayAvail = (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS);


        // A started instance feeds fixes through its own providers, so this path runs only when
        // none is started.
        if (activityStarted || !useGoogle || !isGooglePlayAvail) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient", "updateLocationBlocking exiting" +
                            " activityIsStarted=" + activityStarted +
                            " useGoogleLocation=" + useGoogle +
                            " isGooglePlayAvail=" + isGooglePlayAvail
            );
            return;
        }

        long timeStart = System.currentTimeMillis();
        Location currLoc = null;

        try {
            // A short-lived client separate from any instance's googleApiClient, connected
            // synchronously here instead of through callbacks.
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(ctx);
            builder.addApi(LocationServices.API);
            GoogleApiClient googleApiClient = builder.build();

            // Waits at most 15 seconds; a null or unsuccessful result returns early, which also
            // skips the timing log below.
            ConnectionResult cr = googleApiClient.blockingConnect(15L, TimeUnit.SECONDS);
            if ((cr == null) || (!cr.isSuccess())) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient", "updateLocationBlocking exiting cr=" + cr);
                return;
            }

            // Reads only the cached fused fix and requests no updates, so the result is null when
            // no fix is cached.
            currLoc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            googleApiClient.disconnect();

            if (currLoc == null) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient", "updateLocationBlocking exiting currLoc=null");
                return;
            }

            // forceUpdate is true on this path, so the fix goes to handleBlockingLocation rather
            // than handleLocation.
            deliverBlockingLocation(ctx, currLoc);

        } catch (Exception e) {
            // Any failure is logged and swallowed, and control continues to the timing log.
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient", "updateLocationBlocking EXCEPTION e=" + e);
        }

        // Reached only after a delivered fix or an exception; the early returns above skip it.
        long timeEnd = System.currentTimeMillis();
        long timeDiff = timeEnd - timeStart;
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient", "updateLocationBlocking time=" + timeDiff);
    }

    /**
     * The activity serves as context, as the registered Google connection callbacks and as the
     * fused update listener; nothing is tracked until start().
     */
    public LocationTracker(MainActivity ctx) {
        activity = ctx;
    }

    /**
     * Only "gps" and "network" update a cached flag; other names are ignored.
     */
    private void updateProviderEnabled(String providerName) {
        if (Utility.isEmpty(providerName)) {
            return;
        }

        if (providerName.equals("gps")) {
            gpsEnabled = locationManager.isProviderEnabled(providerName);
            DebugLog.log(DebugLog.LogCategory.LOCATION, "AcmeLocationClient", "GPS Provider Available=" + gpsEnabled);

        } else if (providerName.equals("network")) {
            networkEnabled = locationManager.isProviderEnabled(providerName);
            DebugLog.log(DebugLog.LogCategory.LOCATION, "AcmeLocationClient", "NW Provider Available=" + networkEnabled);
        }
    }

    /**
     * Disconnecting first stops fused requests, then unregisters the activity's callbacks, then
     * disconnects. Connecting acts only when the client is neither connected nor connecting: it
     * registers whichever callbacks are missing and calls connect(). That call returns at once,
     * and the result reaches the registered callbacks later.
     */
    private void setGoogleConnected(boolean connect) {
        if (googleApiClient == null) {
            return;
        }

        if (!connect) {
            // Must precede disconnect(), because updateGoogleRequests returns early once the
            // client is no longer connected.
            updateGoogleRequests(false);

            // Unregister the callbacks before disconnecting
            boolean hasCConn = googleApiClient.isConnectionCallbacksRegistered(activity);
            boolean hasCFail = googleApiClient.isConnectionFailedListenerRegistered(activity);
            if (hasCConn) {
                googleApiClient.unregisterConnectionCallbacks(activity);
            }
            if (hasCFail) {
                googleApiClient.unregisterConnectionFailedListener(activity);
            }

            googleApiClient.disconnect();

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient",
                    "GLOC: Disconnected location provider" +
                            " hasConnCb=" + hasCConn +
                            " hasFailCb=" + hasCFail
            );
        } else if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            // Registration is checked first so that repeated connect attempts never register the
            // activity twice.
            boolean hasCConn = googleApiClient.isConnectionCallbacksRegistered(activity);
            boolean hasCFail = googleApiClient.isConnectionFailedListenerRegistered(activity);

            if (hasCConn || hasCFail) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient", "Fuck: hasConnCb=" + hasCConn + " hasFailCb=" + hasCFail);
            }

            if (!hasCConn) {
                googleApiClient.registerConnectionCallbacks(activity);
            }
            if (!hasCFail) {
                googleApiClient.registerConnectionFailedListener(activity);
            }

            googleApiClient.connect();
        }
    }

    /**
     * Does nothing unless the client is connected. Disabling removes an outstanding request.
     * Enabling with an outstanding request checks its expiry and clears the flag when it has
     * expired, so the block below then re-requests. Enabling with nothing outstanding requests at
     * once.
     */
    private void updateGoogleRequests(boolean enable) {
        if (!isGoogleConnected()) {
            return;
        }

        if (!enable && requestingUpdates) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, activity);
            requestingUpdates = false;

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient",
                    "GLOC: enableGoogleLocationRequesting: Removed location update request"
            );
            return;

        } else if (enable && requestingUpdates) {
            if (locationRequest == null) {
                return;
            }

            long nowMs = SystemClock.elapsedRealtime();
            // Compares the elapsedRealtime clock with the request's expiration time; only a past
            // expiry clears requestingUpdates.
            if (nowMs > locationRequest.getExpirationTime()) {
                // Have outstanding request and it has expired
                requestingUpdates = false;

                DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "AcmeLocationClient",
                        "GLOC: enableGoogleLocationRequesting: Request expired."
                );
            }
        }

        if (enable && !requestingUpdates) {
            if (locationRequest == null) {
                return;
            }

            // 2 × 60 = 120 seconds, times 1000 gives 120000 ms, so each request lapses after two
            // minutes unless verifyCurrentLocation or onConnected renews it.
            long requestDurationSeconds = 2 * 60;
            locationRequest.setExpirationDuration(requestDurationSeconds * 1000);

            // Updates are delivered to the activity as listener, not to this tracker directly.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, activity);
            requestingUpdates = true;

            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "AcmeLocationClient",
                    "GLOC: enableGoogleLocationRequesting: Requested location updates"
            );

        } else {
            // Reached when disabling with nothing outstanding, or when enabling while an unexpired
            // request is still outstanding.
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "AcmeLocationClient",
                    "GLOC: enableGoogleLocationRequesting: No change in state"
            );
        }
    }

    /**
     * Each provider is handled independently; a disabled or already-listening provider is skipped
     * without affecting the other.
     */
    private void setProvidersListening(boolean enable) {
        setProviderListening(enable, "network");
        setProviderListening(enable, "gps");
    }

    /**
     * Starting rechecks that the provider is enabled, registers with a 1200000 ms (20 minute)
     * minimum time and zero minimum distance, and at once feeds in getLastKnownLocation.
     */
    private void setProviderListening(boolean enable, String provider) {
        // Names other than "network" and "gps" do nothing, and a call matching the current
        // listening state is a no-op.
        if (Utility.isEmpty(provider)) {
            return;
        }

        try {
            if (provider.equals("network")) {
                if (enable && !networkListening) {
                    updateProviderEnabled(provider);
                    if (!networkEnabled) {
                        return;
                    }

                    locationManager.requestLocationUpdates(provider, 1200000, 0f, networkListener);

                    // The last known fix may be null; handleNewLocation logs and drops a null.
                    Location lastLoc = locationManager.getLastKnownLocation(provider);
                    onLocationReceived(lastLoc);
                    // The flag is set only after registration succeeded; a SecurityException
                    // thrown earlier leaves it false.
                    networkListening = true;
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient", "Installed listener to network location provider");
                } else if (!enable && networkListening) {
                    locationManager.removeUpdates(networkListener);
                    networkListening = false;
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient", "Removed listener to network location provider");
                }
            } else if (provider.equals("gps")) {
                if (enable && !gpsListening) {
                    updateProviderEnabled(provider);
                    if (!gpsEnabled) {
                        return;
                    }

                    locationManager.requestLocationUpdates(provider, 1200000, 0f, gpsListener);

                    Location lastLoc = locationManager.getLastKnownLocation(provider);
                    onLocationReceived(lastLoc);
                    gpsListening = true;
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient", "Installed listener to GPS location provider");
                } else if (!enable && gpsListening) {
                    locationManager.removeUpdates(gpsListener);
                    gpsListening = false;
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient", "Removed listener to GPS location provider");

                }

            }
        } catch (SecurityException e) {
            // Location permission is checked before tracking is started
        }
    }


    ////////////////////////// Accessing Location Fix ////////////////////////

    public static Location getLastLocation() {
        // Hands out a copy, so callers cannot change the stored fix; null before any fix was
        // accepted.
        synchronized (lock) {
            if (lastLocation == null) {
                return null;
            }
            return new Location(lastLocation);
        }
    }

    // 0 = none, 1 = Google, 2 = GPS, 3 = network
    public static int getProviderMode(Context ctx) {
        // Permission only sets the default for useGoogleLocation, so with that key unset and
        // permission held the mode is Google. Checks run Google, then GPS, then network: with
        // useGoogleLocation false and both useGPS and useNetwork true the result is 2.
        boolean havePerms = PermissionHelper.hasPermission(ctx, 8);

        boolean nw = Tech149Profile.getBoolean(ctx, "useNetwork", false);
        boolean gps = Tech149Profile.getBoolean(ctx, "useGPS", false);
        boolean def = havePerms;

        boolean useGoogle = Tech149Profile.getBoolean(ctx, "useGoogleLocation", def);

        if (useGoogle) {
            return 1;
        } else if (gps) {
            return 2;
        } else if (nw) {
            return 3;
        }

        return 0;
    }


    // Age of the location in ms
    private long getLocationAgeMillis(Location loc) {
        // A null fix counts as age 0, meaning fresh to the callers' 15-minute checks.
        if (loc == null) {
            return 0;
        }

        long currMillis = System.currentTimeMillis();
        long elapsedMillis;

        // Below API 17 the age is wall-clock time minus the fix time. From 17 on it uses
        // elapsed-realtime nanoseconds, which wall-clock changes do not affect; a 5,000,000,000 ns
        // difference gives 5000 ms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            elapsedMillis = currMillis - loc.getTime();
        } else {
            long currentNanos = SystemClock.elapsedRealtimeNanos();
            elapsedMillis = (currentNanos - loc.getElapsedRealtimeNanos()) / 1000000;
        }

        return elapsedMillis;
    }

    private static void handleNewLocation(
            Context ctx, Location inloc,
            boolean forceUpdate
    ) {
        if (inloc == null) {
            DebugLog.log(DebugLog.LogCategory.LOCATION, "AcmeLocationClient", "received null location");
            return;
        }

        // Make a copy of the original and round it to 5 decimal places for
        // capturing and reporting
        Location loc = new Location(inloc);
        // Rounding to 5 places, for example latitude 47.6062095 × 100000 = 4760620.95 rounds to
        // 4760621, giving 47.60621.
        loc.setLatitude((1.0 * Math.round(inloc.getLatitude() * 100000)) / 100000);
        loc.setLongitude((1.0 * Math.round(inloc.getLongitude() * 100000)) / 100000);
        loc.setAltitude((1.0 * Math.round(inloc.getAltitude() * 100000)) / 100000);
        // Accuracy becomes whole meters, for example 12.6 gives 13, so accuracy deltas in
        // isBetterLocation are whole numbers.
        loc.setAccuracy(Math.round(inloc.getAccuracy()));

        boolean first = false;

        synchronized (lock) {
            // Comparison and replacement share one lock, so two threads cannot both replace the
            // fix based on the same old value.
            if (!isBetterLocation(lastLocation, loc)) {
                // Not better, so ignore
                return;
            }

            if (lastLocation == null) {
                // True only for the first accepted fix in the process, since lastLocation is
                // static and never reset to null here.
                first = true;
            }
            lastLocation = loc;
        }

        // Let the location handler know that the location is available
        if (forceUpdate) {
            // The handler runs outside the lock with the rounded copy, not the caller's original.
            Tech149LocationHandler.handleBlockingLocation(ctx, loc, first);
        } else {
            Tech149LocationHandler.handleLocation(ctx, loc, first);
        }
    }

    private void onLocationReceived(Location inloc) {
        // Instance sources (listeners, last-known lookups, fused callbacks) always take the
        // non-forced handleLocation path.
        handleNewLocation(activity, inloc, false);
    }

    private static void deliverBlockingLocation(
            Context ctx, Location loc
    ) {
        handleNewLocation(ctx, loc, true);
    }


    /////////////////////  Instance Lifecycle //////////////////////////


    private void initGoogleClient() {
        // Built once; later starts reuse the same request and client. Interval and fastest
        // interval are both 60 × 1000 = 60000 ms.
        if (googleApiClient == null) {
            // Build the location request
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            long mSecs = 60 * 1000;
            locationRequest.setInterval(mSecs);

            long fastestMillis = 1 * mSecs;
            locationRequest.setFastestInterval(fastestMillis);

            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
            builder.addApi(LocationServices.API);
            googleApiClient = builder.build();
        }
    }

    /**
     * Both listeners route fixes to onLocationReceived and ignore provider and status changes, so
     * an enable or disable is noticed only on the next initLocationTracking.
     */
    private void createListeners() {
        if (gpsListener == null) {
            gpsListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    onLocationReceived(location);
                }

                public void onProviderDisabled(String provider) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
        }

        if (networkListener == null) {
            networkListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    onLocationReceived(location);
                }

                public void onProviderDisabled(String provider) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
        }
    }

    /**
     * Teardown runs before setup, so switching from GPS (2) to network (3) removes the GPS
     * listener before the network one is installed. Disabling drops all three providers whatever
     * the mode.
     */
    private synchronized void initLocationTracking(boolean enabled) {
        if (enabled) {
            int currentProvider = getProviderMode(activity);

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient",
                    "InitLocationTracking currentProvider=" + currentProvider +
                            " listenGLOC=" + isGoogleConnected() +
                            " listenGPS=" + gpsListening +
                            " listenNW=" + networkListening
            );


            // Clean up existing providers that we are no longer interested in
            if ((currentProvider != 1) && isGoogleConnected()) {
                setGoogleConnected(false);
            }

            if ((currentProvider != 3) && networkListening) {
                setProviderListening(false, "network");
            }

            if ((currentProvider != 2) && gpsListening) {
                setProviderListening(false, "gps");
            }


            // Turn on new providers
            if (currentProvider == 1) {
                // Play Services availability is checked on every start; when it is missing, the
                // fused client is neither built nor connected.
                int isPlayOK = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
                if (isPlayOK != ConnectionResult.SUCCESS) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient", "GLOC: Want Google Play Services but not available");

                } else {
                    // Explicitly connect client
                    initGoogleClient();
                    setGoogleConnected(true);
                }
            } else {
                createListeners();

                // Populate gpsEnabled and networkEnabled
                updateProviderEnabled("gps");
                updateProviderEnabled("network");

                if (currentProvider == 2) {
                    if (!gpsEnabled) {
                        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient", "Want GPS provider but not available");
                    } else {
                        // Explicitly request location updates from listeners
                        setProviderListening(true, "gps");
                    }
                } else if (currentProvider == 3) {
                    if (!networkEnabled) {
                        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient", "Want Network provider but not available");
                    } else {
                        // Explicitly request location updates from listeners
                        setProviderListening(true, "network");
                    }
                }
            }

        } else {
            // Disconnect location providers

            // Google
            setGoogleConnected(false);

            // GPS and Network
            setProvidersListening(false);
        }
    }

    /**
     * Fixes more than 120000 ms (2 minutes) apart are decided by time alone. Otherwise a more
     * accurate fix wins, or a newer one that is no less accurate. A newer one from the same
     * provider also wins if it is at most 100 m less accurate. Example: old 20 m and new 50 m, 30
     * s newer: same provider gives delta 30, accepted; different provider, dismissed.
     */
    private static boolean isBetterLocation(Location oldloc, Location newloc) {
        if (oldloc == null) {
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "AcmeLocationClient", "New Location accepted, currentBestLocation is null.");
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newloc.getTime() - oldloc.getTime();
        boolean isSignificantlyNewer = timeDelta > 120000L;
        boolean isSignificantlyOlder = timeDelta < -120000L;
        boolean isNewer = timeDelta > 0;

        if (AppConfig.isCategoryEnabled(DebugLog.LogCategory.EXTDEBUG)) {
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "AcmeLocationClient",
                    "New Location: first=false provider=" + newloc.getProvider() +
                            " accuracy=" + newloc.getAccuracy() +
                            " time=" + CalendarUtil.formatDate(newloc.getTime()) +
                            " timeDelta=" + timeDelta +
                            " distance=" + newloc.distanceTo(oldloc)
            );
        }

        if (isSignificantlyNewer) {
            // More than two minutes newer than the current location
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "AcmeLocationClient", "New Location accepted, significantly newer.");
            return true;
        } else if (isSignificantlyOlder) {
            // More than two minutes older than the current location
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "AcmeLocationClient", "New Location dismissed, significantly older");
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newloc.getAccuracy() - oldloc.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 100;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = Utility.equalsNullSafe(newloc.getProvider(), oldloc.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "AcmeLocationClient", "New Location accepted, more accurate.");
            return true;
        } else if (isNewer && !isLessAccurate) {
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "AcmeLocationClient", "New Location accepted, newer and same accuracy");
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "AcmeLocationClient", "New Location accepted, same provider, newer, not significantly less accurate");
            return true;
        }

        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "AcmeLocationClient", "New Location dismissed.");
        return false;
    }

    private boolean isGoogleConnected() {
        // False before initGoogleClient has built the client as well as while it is disconnected.
        return (googleApiClient != null) && googleApiClient.isConnected();
    }


    ////////////////////////// External Static Interface ////////////////////////

    // Returns true IFF location Services are found to be available
    // by android's location framework
    public static boolean isLocationAvailable(Context context) {
        // Reports on the mode stored in the profile, so mode 0 yields false.
        int provider = getProviderMode(context);
        return isProviderAvailable(context, provider);
    }

    // Returns true IFF location services are found to be available
    // by android's location framework
    public static boolean isProviderAvailable(Context context, int locationProvider) {
        // Without location permission the provider is treated as unavailable
        if (!PermissionHelper.hasPermission(context, 8)) {
            return false;
        }

        // GPS and network modes test their own provider only. Google mode also needs Play Services
        // and at least one system provider enabled. Any other value yields false.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationProvider == 2) {
            return locationManager.isProviderEnabled("gps");
        } else if (locationProvider == 3) {
            return locationManager.isProviderEnabled("network");
        } else if (locationProvider == 1) {
            if (!GooglePlayServices.isGooglePlayAvailable(context)) {
                return false;
            }

            return locationManager.isProviderEnabled("gps") || locationManager.isProviderEnabled("network");
        }


        return false;
    }

    // Perform work to:
    // - Disable the location preference if we no longer have permission
    public static void managePermissions(MainActivity activity) {
        // Mode 0 uses no location, so a missing permission changes nothing.
        if (getProviderMode(activity) == 0) {
            // Do not need permission
            return;
        }

        // If we do not have permission then revert to no location provider
        boolean havePerms = PermissionHelper.hasPermission(activity, 8);
        if (!havePerms) {
            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "AcmeLocationClient", "managePermissions havePerms=" + havePerms);
            activity.logItemEvent(
                    "AcmeLocationClient", "permissions", "acme_revoked",
                    PermissionHelper.permissionName(8));

            // Writing mode 0 stores useGoogleLocation as false explicitly, so getProviderMode no
            // longer falls back to its permission-based default.
            saveProviderChoice(
                activity,
                0);
        }
    }

    /**
     * All three flags are always written. Modes 1 to 3 leave exactly one true, and any other
     * value, such as 0, leaves all false, which getProviderMode reads back as 0.
     */
    public static void saveProviderChoice(Context context, int location_provider) {
        boolean nw = location_provider == 3;
        boolean gps = location_provider == 2;
        boolean goog = location_provider == 1;

        Tech149Profile.setBoolean(context, "useGPS", gps);
        Tech149Profile.setBoolean(context, "useNetwork", nw);
        Tech149Profile.setBoolean(context, "useGoogleLocation", goog);
    }


    public void verifyCurrentLocation() {
        // If the last location is more than 15 minutes old then request a new location
        if (activity == null) {
            return;
        }
        if (!PermissionHelper.hasPermission(activity, 8)) {
            return;
        }
        // Only the fused path is renewed here; GPS and network listeners keep their own 20-minute
        // schedule.
        if (!isGoogleConnected()) {
            return;
        }

        long age = 0;

        // Age is read under the lock. 900000 ms is 15 minutes, so an age of 1000000 ms passes, is
        // logged as 1000 s and triggers a request.
        synchronized (lock) {
            if (lastLocation == null) {
                return;
            }

            age = getLocationAgeMillis(lastLocation);
            if (age <= 900000L) {
                return;
            }
        }

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient",
                "GLOC: HANDLE verifyCurrentLocation: age=" + (age / 1000)
        );

        updateGoogleRequests(true);

    }

    ///////////////////////////// Google Callbacks ////////////////////////////////

    public void onConnected(Bundle bundle) {
        // Fields this relies on exist only after start() and initGoogleClient have run.
        if (!PermissionHelper.hasPermission(activity, 8)) {
            return;
        }

        if (googleApiClient.isConnected()) {
            boolean doRequest = false;
            Location loc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            if (loc != null) {
                // The cached fix is offered first. Updates are then requested if it is older than
                // 15 minutes or absent.
                onLocationReceived(loc);

                long age = getLocationAgeMillis(loc);
                float accuracy = loc.getAccuracy();
                doRequest = (age > 900000L);

                DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "AcmeLocationClient",
                        "GLOC: onConnected: lastLocation age=" + (age / 1000) +
                                " accuracy=" + accuracy +
                                " needsUpdate=" + doRequest
                );

            } else {
                DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "AcmeLocationClient",
                        "GLOC: onConnected: lastLocation is null"
                );

                doRequest = true;
            }

            if (doRequest) {
                // If we need a better location, request new location updates
                updateGoogleRequests(true);
            }

        } else {
            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "AcmeLocationClient",
                    "GLOC: onConnected: Could not connect"
            );
        }
    }

    public void onConnectionFailed(ConnectionResult arg0) {
        DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "AcmeLocationClient",
                "GLOC: onConnectionFailed"
        );
    }

    public void onConnectionSuspended(int arg0) {
        DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "AcmeLocationClient",
                "GLOC: onConnectionSuspended: cause=" + arg0
        );

        // Clearing the flag makes the next updateGoogleRequests(true) issue a fresh request
        // instead of trusting one the suspended connection may have lost.
        requestingUpdates = false;
    }

    public void onLocationChanged2(Location location) {
        // A null fix is only logged with accuracy -1 here, then dropped by handleNewLocation.
        float m = (location == null) ? (-1f) : location.getAccuracy();

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AcmeLocationClient",
                "GLOC: onLocationChanged" +
                        " isNull=" + (location == null) +
                        " accuracy=" + m
        );

        onLocationReceived(location);
    }


    public void start() {
        if (activity == null) {
            return;
        }

        // Set before the session and permission checks, so fetchLocationBlocking stays disabled
        // even when this start returns early.
        activityStarted = true;

        if (Tech149Session.getActiveSession() == null) {
            // Location tracking only runs while a session is active
            return;
        }

        if (!PermissionHelper.hasPermission(activity, 8)) {
            return;
        }

        if (locationManager == null) {
            // Fetched once and reused by later starts.
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        }

        initLocationTracking(true);
    }

    public void stop() {
        // Without permission the providers are left as they are, but activityStarted is still
        // cleared.
        if ((activity != null) && (PermissionHelper.hasPermission(activity, 8)) ) {
            initLocationTracking(false);
        }

        activityStarted = false;
    }

}
