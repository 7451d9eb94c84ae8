package com.oblavia.android.apps.live.calutil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.Html;
import android.text.Spanned;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.maps.android.SphericalUtil;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.GeocodeApi;
import com.oblavia.android.apps.live.integration.LocationTracker;

import java.util.Arrays;
import java.util.List;

public class PlaceSelector {

    public static final int PLACE_REQUEST_CODE = 233;

    /**
     * One shared instance holds the last selected place for all callers until clear() is called.
     */
    private static final PlaceSelector instance = new PlaceSelector();

    private Place place = null;

    public static PlaceSelector getInstance() {
        return instance;
    }

    /**
     * Returns null when no location is known, so the search then runs without a location bias.
     */
    private RectangularBounds searchBounds(Location loc) {
        if (loc == null) {
            return null;
        }

        LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
        // Offsetting 100√2 km (about 141.4 km) along the SW and NE diagonals yields a square about
        // 200 km per side centred on the location.
        LatLng southwestLatLng = SphericalUtil.computeOffset(latLng, 100 * 1000.0 * Math.sqrt(2), 225.0);
        LatLng northeastLatLng = SphericalUtil.computeOffset(latLng, 100 * 1000.0 * Math.sqrt(2), 45.0);

        return RectangularBounds.newInstance(southwestLatLng, northeastLatLng);
    }

    public Spanned getAttributionText() {
        try {
            // This falls back to empty text when the place or its attributions are missing, or
            // when parsing fails.
            return Html.fromHtml(place != null && place.getAttributions() != null ? place.getAttributions().toString() : "");
        } catch (Exception e) {
            return Html.fromHtml("");
        }
    }

    public LatLng getLatLng() {
        if (place == null) {
            return null;
        }

        return place.getLatLng();
    }

    public String getPlaceId() {
        if (place == null) {
            return null;
        }

        // Ids carry a "google:" prefix, so a bare place id is never returned.
        return "google:" + place.getId();
    }

    public String getDisplayLabel() {
        if (place == null) {
            return null;
        }

        String name = place.getName();
        String address = place.getAddress();

        // When the name is only a DMS coordinate, the address alone is shown.
        if (GeocodeApi.isDmsCoordinate(name)) {
            return address;
        } else {
            return Utility.joinNonEmpty(name, address, ", ");
        }
    }

    public void setPlaceFromIntent(Intent intent) {
        try {
            // Any failure to read the result clears the earlier selection.
            place = Autocomplete.getPlaceFromIntent(intent);
        } catch (Exception e) {
            place = null;
        }
    }

    public boolean hasAttributions() {
        return place != null && place.getAttributions() != null &&
                place.getAttributions().size() > 0;
    }

    public boolean hasLatLng() {
        return place != null && place.getLatLng() != null;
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
            // Without an API key in the manifest metadata, this returns silently and no
            // autocomplete screen opens.
            if (apiKey == null) return;
            Places.initialize(activity.getApplicationContext(), apiKey);
        }

        // Set the fields to specify which types of place data to
        // return after the user has made a selection.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME,
                Place.Field.LAT_LNG, Place.Field.ADDRESS);

        // Build the autocomplete intent.
        Autocomplete.IntentBuilder intentBuilder = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, fields);

        // A previously chosen address takes precedence over the caller's initial query.
        if (place != null && place.getAddress() != null) {
            // Fill in what the user has selected before.
            intentBuilder.setInitialQuery(place.getAddress());
        } else if (!Utility.isEmpty(initialQuery)) {
            // Fill in a default query.
            intentBuilder.setInitialQuery(initialQuery);
        }

        RectangularBounds bounds = searchBounds(LocationTracker.getLastLocation());
        if (bounds != null) {
            intentBuilder.setLocationBias(bounds);
        }

        // The fragment receives the result under PLACE_REQUEST_CODE and should pass its intent to
        // setPlaceFromIntent.
        fragment.startActivityForResult(intentBuilder.build(activity), PLACE_REQUEST_CODE);
    }
}
