/*
 * Keeps one shared place selection made on the Places autocomplete screen and serves its
 * coordinates, id, label and attributions. launchAutocomplete comes first: it initializes the
 * Places SDK from the manifest key if needed, stores the application context, seeds the query,
 * biases results around the last known location and starts the screen. The caller then hands the
 * result intent to setPlaceFromIntent, which stores the place and, if it lacks a location, fetches
 * it by id with the stored context. The getters read that one field; clear resets it.
 */
package com.oblavia.android.apps.live.calutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.widget.BasicPlaceAutocomplete;
import com.google.maps.android.SphericalUtil;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.GeocodeApi;
import com.oblavia.android.apps.live.integration.LocationTracker;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PlaceSelector {

    public static final int PLACE_REQUEST_CODE = 233;

    /**
     * Every caller of getInstance reads and changes this same selection.
     */
    private static final PlaceSelector instance = new PlaceSelector();

    /**
     * Null means no selection; each getter then returns null or false.
     */
    private Place place = null;

    /**
     * The place data kept for a selection. The autocomplete screen returns the chosen place, and
     * fields it did not fill are fetched by id.
     */
    private static final List<Place.Field> PLACE_FIELDS = Arrays.asList(Place.Field.ID,
            Place.Field.DISPLAY_NAME, Place.Field.LOCATION, Place.Field.FORMATTED_ADDRESS);

    /**
     * Set only in launchAutocomplete; fetchPlace builds its client from it.
     */
    private Context appContext = null;

    public static PlaceSelector getInstance() {
        return instance;
    }

    private RectangularBounds searchBounds(Location loc) {
        if (loc == null) {
            return null;
        }

        LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
        // An offset of 100 km times sqrt(2), about 141,421 m, along headings 225 and 45 puts the
        // corners roughly 100 km south and west, and 100 km north and east, of the center. This
        // gives a box about 200 km on a side.
        LatLng southwestLatLng = SphericalUtil.computeOffset(latLng, 100 * 1000.0 * Math.sqrt(2), 225.0);
        LatLng northeastLatLng = SphericalUtil.computeOffset(latLng, 100 * 1000.0 * Math.sqrt(2), 45.0);

        return RectangularBounds.newInstance(southwestLatLng, northeastLatLng);
    }

    public Spanned getAttributionText() {
        try {
            // The attributions are joined with spaces and parsed as HTML. No place or no
            // attributions gives empty text, and so does any failure.
            return Html.fromHtml(place != null && place.getAttributions() != null ? TextUtils.join(" ", place.getAttributions()) : "");
        } catch (Exception e) {
            return Html.fromHtml("");
        }
    }

    public LatLng getLatLng() {
        if (place == null) {
            return null;
        }

        return place.getLocation();
    }

    public String getPlaceId() {
        if (place == null) {
            return null;
        }

        // For example, id "abc" gives "google:abc".
        return "google:" + place.getId();
    }

    public String getDisplayLabel() {
        if (place == null) {
            return null;
        }

        String name = place.getDisplayName();
        String address = place.getFormattedAddress();

        // When the name is a DMS coordinate string, the label is the address alone. Otherwise the
        // name and address go through joinNonEmpty with ", ".
        if (GeocodeApi.isDmsCoordinate(name)) {
            return address;
        } else {
            return Utility.joinNonEmpty(name, address, ", ");
        }
    }

    public void setPlaceFromIntent(Intent intent) {
        try {
            place = BasicPlaceAutocomplete.getPlaceFromIntent(intent);
            // A fetch runs only when the location is missing and an id is known. If it fails, the
            // autocomplete place is kept without a location, so hasLatLng returns false. A failure
            // reading the intent clears the selection instead.
            if (place != null && place.getLocation() == null && place.getId() != null) {
                try {
                    place = fetchPlace(place.getId());
                } catch (Exception e) {
                    DebugLog.log(DebugLog.LogCategory.LOCATION, "PlaceSelector", "setPlaceFromIntent: fetchPlace EXCEPTION e=" + e);
                }
            }
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.LOCATION, "PlaceSelector", "setPlaceFromIntent: EXCEPTION e=" + e);
            place = null;
        }
    }

    /**
     * Fetches PLACE_FIELDS of the place with this id. The callers read the selection right after
     * setPlaceFromIntent, so the result is waited for, at most 4 seconds, on a worker thread.
     */
    private Place fetchPlace(String placeId) throws Exception {
        final PlacesClient client = Places.createClient(appContext);
        final FetchPlaceRequest request = FetchPlaceRequest.newInstance(placeId, PLACE_FIELDS);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Tasks.await blocks, so it runs on the worker thread. The inner wait of 4 s is
            // shorter than the outer 5 s, so the await usually times out first. Either timeout
            // throws to setPlaceFromIntent, and shutdownNow then interrupts a worker that is still
            // waiting.
            return executor.submit(() -> Tasks.await(client.fetchPlace(request), 4, TimeUnit.SECONDS).getPlace())
                    .get(5, TimeUnit.SECONDS);
        } finally {
            executor.shutdownNow();
        }
    }

    public boolean hasAttributions() {
        return place != null && place.getAttributions() != null &&
                place.getAttributions().size() > 0;
    }

    public boolean hasLatLng() {
        return place != null && place.getLocation() != null;
    }

    public void clear() {
        place = null;
    }

    public void launchAutocomplete(Activity activity, Fragment fragment,
                                   String initialQuery)
            throws PackageManager.NameNotFoundException {

        if (!Places.isInitialized()) {
            String apiKey = (String) activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .get("com.google.android.geo.API_KEY");
            // Without a key the method returns without launching anything.
            if (apiKey == null) return;
            Places.initializeWithNewPlacesApiEnabled(activity.getApplicationContext(), apiKey);
        }
        // Refreshed on each launch so that a later setPlaceFromIntent can fetch.
        appContext = activity.getApplicationContext();

        // Build the autocomplete intent. The place data kept after the user has made a selection
        // is PLACE_FIELDS.
        BasicPlaceAutocomplete.IntentBuilder intentBuilder = new BasicPlaceAutocomplete.IntentBuilder();

        // The address of the previous selection takes precedence over initialQuery.
        if (place != null && place.getFormattedAddress() != null) {
            // Fill in what the user has selected before.
            intentBuilder.setInitialQuery(place.getFormattedAddress());
        } else if (!Utility.isEmpty(initialQuery)) {
            // Fill in a default query.
            intentBuilder.setInitialQuery(initialQuery);
        }

        // With no last known location, results are not biased.
        RectangularBounds bounds = searchBounds(LocationTracker.getLastLocation());
        if (bounds != null) {
            intentBuilder.setLocationBias(bounds);
        }

        // The result comes back to this fragment with PLACE_REQUEST_CODE.
        fragment.startActivityForResult(intentBuilder.build(activity), PLACE_REQUEST_CODE);
    }
}
