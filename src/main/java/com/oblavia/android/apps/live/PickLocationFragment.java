/*
 * Lets the user manage a list of saved places: typed text is geocoded into a new place, a tap on
 * the map drops a pin that is reverse-geocoded and can be saved, and tapping a row opens an edit
 * dialog. onResume starts LoadPlacesTask, which refills the shared places list on a background
 * thread; its onPostExecute rebuilds the rows, redraws the map markers and moves the camera. The
 * location field's tag carries the pending Tech149Place from a map tap, and the text watcher
 * clears that tag and the pin whenever the text changes. setSearchText detaches the watcher while
 * it sets text itself, so a programmatic change keeps the tag.
 */
package com.oblavia.android.apps.live;

import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.PermissionHelper;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.GooglePlayServices;
import com.oblavia.android.apps.live.integration.LocationTracker;
import com.oblavia.android.apps.live.integration.ReverseGeocoding;
import com.oblavia.android.apps.live.model.Tech149Geocode;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Place;
import com.oblavia.android.apps.live.model.Tech149Weather;
import com.oblavia.android.apps.live.screen_widgets.EventWidgetProvider;
import com.oblavia.android.apps.live.widget.ScreenFragment;
import com.oblavia.android.apps.live.widget.Tech149AutoCompleteTextView;
import com.oblavia.android.apps.live.widget.Tech149MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PickLocationFragment extends ScreenFragment {
    /**
     * Sorts places by descending id, so with ids 3 and 7 the place with id 7 comes first in the
     * list.
     */
    public static final Comparator<Tech149Place> PLACE_ORDER = new Comparator<Tech149Place>() {
        @Override
        public int compare(Tech149Place x, Tech149Place y) {
            return x.getId() < y.getId() ? 1 : -1;
        }
    };

    /**
     * Set in onCreateView and used by every later step to reach resources, the fragment manager
     * and storage.
     */
    private MainActivity activity = null;
    private LayoutInflater inflater = null;
    private ScrollView scrollView = null;
    private Tech149AutoCompleteTextView locationText = null;
    private TextView hintView = null;
    private ImageView addButton = null;
    private LinearLayout itemsLayout = null;
    private Tech149MapView mapView = null;
    /**
     * Used only to post reattachWatcherTask so the watcher is re-added after setSearchText has
     * returned.
     */
    private Handler handler = new Handler();
    private GeocodeTask geocodeTask = null;
    private ReverseGeocodeTask reverseGeocodeTask = null;
    private LoadPlacesTask loadPlacesTask = null;
    /**
     * Filled by LoadPlacesTask on a worker thread and read on the UI thread, so filling, iterating
     * and indexing happen inside synchronized blocks on the list itself.
     */
    private final List<Tech149Place> places = new ArrayList<Tech149Place>();
    private GoogleMap googleMap = null;
    private BitmapDescriptor pinIcon = null;
    private BitmapDescriptor placeIcon = null;
    /**
     * The pin from the latest map tap; it pairs with the Tech149Place held as locationText's tag,
     * and clearSelectedMarker resets both together.
     */
    private Marker selectedMarker = null;
    private TextWatcher textWatcher = null;

    private Subscription titleBarLeftEvent = null;
    private Subscription dialogEvent = null;

    /**
     * Re-adds the watcher that setSearchText removed, creating one first if none exists yet.
     */
    private final Runnable reattachWatcherTask = new Runnable() {
        @Override
        public void run() {
            if ( textWatcher == null )
                textWatcher = new SearchTextWatcher();
            locationText.addTextChangedListener(textWatcher);
        }
    };

    /**
     * Stored as the tag of each row button so editLocation can open the edit dialog with the row's
     * id and texts without loading the place again.
     */
    private static class PlaceTag {
        long placeId = 0;
        String title = null;
        String subtitle = null;

        public PlaceTag(long placeId, String title, String subtitle) {
            this.placeId = placeId;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    /**
     * Builds the first row of the list; with no active session no row is added. The subtitle is
     * the locality of the last recorded place, or a "location unknown" text together with a new
     * place that has no location. The icon uses the scheme color only when LocationTracker reports
     * a location; otherwise it is inactive and the title takes the inactive color too.
     */
    private void addCurrentLocationItem(boolean hideDivider) {
        final Tech149Session session = Tech149Session.getActiveSession();
        if ( session == null )
            return;
        String title = getResources().getString(R.string.currentLocation);
        String subtitle = null;
        Tech149Place place = Tech149Place.findLastPlace(activity, session.getUserId(), false);
        if ( place != null )
            subtitle = place.getLocality();
        else {
            subtitle = getResources().getString(R.string.pickLocation_currentLocationUnknown);
            place = new Tech149Place(session.getUserId(), null);
        }

        int iconResId = R.drawable.action_mylocation_40;
        boolean haveLocation = LocationTracker.isLocationAvailable(activity);
        int colorFilter = haveLocation ? getColorScheme() : ThemeColors.inactiveColor;
        addLocationItem(place, title, subtitle, iconResId, colorFilter, hideDivider);
    }

    /**
     * Inflates one row and appends it to itemsLayout. A row is drawn in the inactive color only
     * when colorFilter equals ThemeColors.inactiveColor.
     */
    private void addLocationItem(Tech149Place place, String title, String subtitle, int iconResId, int colorFilter, boolean hideDivider) {
        // The row is inflated without a parent and then appended to itemsLayout at the end of this
        // method.
        View item = inflater.inflate(R.layout.item_locationpicker, null);
        RelativeLayout rowButton = (RelativeLayout)item.findViewById(R.id.pickLocation_item);
        ImageView icon = (ImageView)item.findViewById(R.id.pickLocation_itemIcon);
        ImageView defaultImage = (ImageView)item.findViewById(R.id.pickLocation_itemDefaultIcon);
        TextView line1 = (TextView)item.findViewById(R.id.pickLocation_itemLine1);
        TextView line2 = (TextView)item.findViewById(R.id.pickLocation_itemLine2);
        View divider = item.findViewById(R.id.pickLocation_itemDivider);

        // Clicks reach onRowClick, which matches the pickLocation_item id and opens editLocation
        // with this row.
        setRowClickListener(rowButton);

        icon.setColorFilter(colorFilter);
        icon.setImageResource(iconResId);

        defaultImage.setColorFilter(getColorScheme());
        // INVISIBLE rather than GONE keeps the space of the default icon, so rows line up whether
        // or not a place is flagged default.
        defaultImage.setVisibility(place.hasDefaultFlag() ? View.VISIBLE : View.INVISIBLE);

        // The tag copies the place id and the shown texts; editLocation reads it back from the
        // clicked view.
        rowButton.setTag(new PlaceTag(place.getId(), title, subtitle));

        if ( colorFilter == ThemeColors.inactiveColor )
            line1.setTextColor(colorFilter);
        line1.setText(title != null ? title : "");
        line2.setText(subtitle != null ? subtitle : "");

        divider.setVisibility(hideDivider ? View.GONE : View.VISIBLE);
        itemsLayout.addView(item);
    }

    /**
     * Chooses title and subtitle from the address fields. Locality is the title whenever it is
     * present, and the subtitle is the first non-empty of address line, street, country or
     * coordinates. Without a locality, the country becomes the title and the coordinates the
     * subtitle; with neither, the coordinates become the title and there is no subtitle.
     */
    private void addPlaceItem(Tech149Place place, boolean hideDivider) {
        String countryName = place.getCountryName();
        String locality = place.getLocality();
        String street = place.getStreet();
        String addressLine = place.getAddressLine();
        String title, subtitle;
        // Example: locality empty and country "France" gives title "France" and the coordinates
        // string as subtitle.
        if ( Utility.isEmpty(locality) ) {
            if ( ! Utility.isEmpty(countryName) ) {
                title = countryName;
                subtitle = place.getCoordinatesString();
            } else {
                title = place.getCoordinatesString();
                subtitle = null;
            }
        } else if ( ! Utility.isEmpty(addressLine) ) {
            title = locality;
            subtitle = addressLine;
        } else if ( ! Utility.isEmpty(street) ) {
            title = locality;
            subtitle = street;
        } else if ( ! Utility.isEmpty(countryName) ) {
            title = locality;
            subtitle = countryName;
        } else {
            title = locality;
            subtitle = place.getCoordinatesString();
        }
        int iconResId = R.drawable.action_map_40;
        int colorFilter = getColorScheme();
        addLocationItem(place, title, subtitle, iconResId, colorFilter, hideDivider);
    }

    /**
     * Rebuilds the list from scratch. The hint shows only when listCount is 0, and then the
     * current-location row, which is the only row, hides its divider. Otherwise only the last
     * saved place hides its divider. Markers and the camera are refreshed afterwards because the
     * set of places has changed.
     */
    private void refreshPlaceList(int listCount) {
        itemsLayout.removeAllViews();
        hintView.setVisibility(listCount == 0 ? View.VISIBLE : View.GONE);
        addCurrentLocationItem(listCount == 0);
        synchronized( places ) {
            for ( int i = 0; i < places.size(); i++ )
                addPlaceItem(places.get(i), i == places.size()-1);
        }
        drawPlaceMarkers();
        fitMapToPlaces();
    }

    /**
     * The add button is disabled and greyed for the duration of the lookup; updateAddButton
     * enables it again once the conditions it checks are met.
     */
    private void startGeocode(String locationText) {
        // Don't queue up a second task if one is already executing:
        if ( Utility.isTaskRunning(geocodeTask) ) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PickLocationFragment", "geocodeAsync did not execute, pending.");
            return;
        }
        addButton.setEnabled(false);
        addButton.setColorFilter(ThemeColors.inactiveColor);
        geocodeTask = new GeocodeTask(locationText);
        geocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Counts the last recorded place, if any, plus the saved places; with no session the count is
     * 0. Example: no last place and one saved place gives 1.
     */
    private int countListedLocations() {
        int n = 0;
        Tech149Session session = Tech149Session.getActiveSession();
        if ( session == null )
            return n;
        Tech149Place lastPlace = Tech149Place.findLastPlace(activity, session.getUserId(), false);
        if ( lastPlace != null )
            n++;
        synchronized (places) {
            n += places.size();
        }
        return n;
    }

    /**
     * Builds a marker title from address line (or street when that is empty), locality and
     * country, falling back to the coordinates string when the joined text is empty.
     */
    private String describePlace(Tech149Place place) {
        if ( place == null )
            return null;
        String addressLine = place.getAddressLine();
        if ( Utility.isEmpty(addressLine) )
            addressLine = place.getStreet();
        String result = Utility.joinNonEmpty(addressLine, place.getLocality(), ", ");
        result = Utility.joinNonEmpty(result, place.getCountryName(), ", ");
        if ( Utility.isEmpty(result) )
            result = place.getCoordinatesString();

        return result;
    }

    /**
     * Called once the map is available. My-location is enabled only when the permission check
     * passes, and a SecurityException from setMyLocationEnabled is ignored. Marker icons are
     * created after MapsInitializer.initialize. Markers and camera are refreshed here because
     * places may have loaded before the map was ready.
     */
    private void onMapReady(GoogleMap googleMap) {
        if ( googleMap == null )
            return;
        this.googleMap = googleMap;
        if ( PermissionHelper.hasPermission(activity, 8) ) {
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            try {
                this.googleMap.setMyLocationEnabled(true);
            } catch ( SecurityException ex ) {
                // Ignore.
            }
        }
        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                PickLocationFragment.this.onMapClick(point);
            }
        });
        MapsInitializer.initialize(activity);
        BitmapDescriptorFactory.defaultMarker(0.0f);
        BitmapDescriptorFactory.defaultMarker(210.0f);
        // Hue 120 is green, for the tapped pin; hue 60 is yellow, for saved places.
        pinIcon = BitmapDescriptorFactory.defaultMarker(120.0f);
        placeIcon = BitmapDescriptorFactory.defaultMarker(60.0f);
        drawPlaceMarkers();
        fitMapToPlaces();
    }

    private void attachMap() {
        // Once a map is held, later resumes do not request it again.
        if ( googleMap != null )
            return;
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                PickLocationFragment.this.onMapReady(googleMap);
            }
        });
    }

    private void loadPlaces() {
        // While a load is running a new request is dropped; the running task's onPostExecute still
        // refreshes the list.
        if ( Utility.isTaskRunning(loadPlacesTask) ) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PickLocationFragment", "loadPlacesAsync did not execute, pending.");
            return;
        }
        loadPlacesTask = new LoadPlacesTask();
        loadPlacesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onRowClick(View v) {
        switch( v.getId() ) {
            case R.id.pickLocation_add: {
                onAddLocation();
                break;
            }
            case R.id.pickLocation_item: {
                editLocation(v);
                break;
            }
        }
    }

    /**
     * Runs on every text change through SearchTextWatcher, so typing removes the pin and the tag,
     * and onAddLocation then geocodes the typed text instead.
     */
    private void clearSelectedMarker() {
        if ( selectedMarker != null )
            selectedMarker.remove();
        selectedMarker = null;
        locationText.setTag(null);
        updateAddButton();
    }

    /**
     * Scrolls to the top so the location field shows. Taps near an existing saved place are
     * ignored. Otherwise the old pin is replaced and a new unsaved place at the tap point becomes
     * the tag, with its coordinates as the text. A reverse lookup is started so onReverseGeocoded
     * can put an address there.
     */
    private void onMapClick(LatLng point) {
        if ( point == null )
            return;
        scrollView.fullScroll(View.FOCUS_UP);
        Location mapLoc = Utility.latLngToLocation(point);
        boolean isWithinFence = false;
        synchronized (places) {
            for ( Tech149Place place: places ) {
                if ( place.isNear(mapLoc) ) {
                    isWithinFence = true;
                    break;
                }
            }
        }
        if ( isWithinFence ) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PickLocationFragment", "onGoogleMapClick isWithinFence=true");
            return;
        }
        Tech149Session session = Tech149Session.getActiveSession();
        if ( session == null )
            return;
        if ( selectedMarker != null )
            selectedMarker.remove();
        MarkerOptions options = new MarkerOptions();
        options.position(point);
        options.icon(pinIcon);
        // googleMap is non-null here, because only onMapReady registers this click handler after
        // assigning it.
        selectedMarker = googleMap.addMarker(options);
        Tech149Place userPlace = new Tech149Place(session.getUserId(), mapLoc);
        setSearchTextWithPlace(userPlace.getCoordinatesString(), userPlace);

        startReverseGeocode(mapLoc);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PickLocationFragment", "onGoogleMapClick point=" + point);
    }

    /**
     * Two paths: a place from a map tap (the tag) is saved directly, otherwise the typed text goes
     * to GeocodeTask. Empty text does nothing, but the keyboard is still hidden.
     */
    synchronized private void onAddLocation() {
        locationText.clearFocus();
        Utility.hideSoftKeyboard(activity, locationText);
        String locationTextValue = locationText.getText().toString();
        if ( Utility.isEmpty(locationTextValue) )
            return;
        Object tag = locationText.getTag();
        final boolean fromTag = tag != null && tag instanceof Tech149Place;
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PickLocationFragment", "onLocationAdd fromTag=" + fromTag);
        if ( fromTag ) {
            Tech149Place place = (Tech149Place)tag;
            // Type 32 is the same value LoadPlacesTask lists and drawPlaceMarkers filters on, so
            // the saved place shows up after loadPlaces.
            place.setType(32);
            place.save(activity);
            Tech149Weather.invalidateDefaultPlace();
            // Clears text and tag before the reload, so a second tap on add cannot save the same
            // place twice.
            setSearchTextWithPlace("", null);
            showHelpDialog();
            loadPlaces();
        } else
            startGeocode(locationTextValue);
    }

    /**
     * Applies a reverse-geocoded address. If the location matches the pending tag place, the
     * address is copied into it and shown as "locality, country" with the address line on the next
     * line; nothing is saved. Otherwise the first saved place at the same location gets the
     * address, is saved, and the list reloads. Results with a null location or address are
     * dropped.
     */
    private void onReverseGeocoded(Location location, Address address) {
        if ( location == null || address == null )
            return;
        Object tag = locationText.getTag();
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PickLocationFragment", "onLocationEvent address=" + address + " haveTag=" + (tag != null));
        if ( tag != null && tag instanceof Tech149Place ) {
            Tech149Place tagPlace = (Tech149Place)tag;
            if ( Utility.isSameLocation(tagPlace.getLocation(), location) ) {
                tagPlace.updateAddress(address);
                String country = tagPlace.getCountryName();
                String locality = tagPlace.getLocality();
                String addr = tagPlace.getAddressLine();
                locality = Utility.joinNonEmpty(locality, country, ", ");
                locality = Utility.joinNonEmpty(locality, addr, "\n");
                setSearchText(locality);
                return;
            }
        }
        synchronized (places) {
            for ( Tech149Place p: places ) {
                if ( Utility.isSameLocation(p.getLocation(), location) ) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PickLocationFragment", "onLocationEvent enrichedPlaceId=" + p.getId());
                    p.updateAddress(address);
                    p.save(activity);
                    Tech149Weather.invalidateDefaultPlace();
                    loadPlaces();
                    break;
                }
            }
        }
    }

    /**
     * Only a dialog result whose id equals 6375 triggers a reload, the invalidation of padded
     * instances and, when widgets exist, a widget update request.
     */
    private void onDialogResult(Bundle bundle) {
        if ( bundle == null )
            return;
        int dialogId = bundle.getInt("Tech149ListPicker_fickerId", -1);
        if ( dialogId == 6375 ) {
            loadPlaces();
            Tech149Instance.invalidatePaddedInstances();
            if ( EventWidgetProvider.hasWidgets(activity) )
                EventWidgetProvider.requestUpdate(activity);
        }
    }

    /**
     * Opens the edit dialog at 90% width for a row's PlaceTag; views whose tag is missing or of
     * another type are ignored.
     */
    private void editLocation(View v) {
        locationText.clearFocus();
        Utility.hideSoftKeyboard(activity, locationText);
        if ( v == null )
            return;
        Object tag = v.getTag();
        if ( tag == null)
            return;
        if ( tag instanceof PlaceTag ) {
            PlaceTag placeTag = (PlaceTag)tag;
            EditLocationDialog dlg = EditLocationDialog.newInstance(placeTag.placeId, placeTag.title);
            dlg.setWidthRatio(0.90);
            dlg.setSubTitle(placeTag.subtitle);
            dlg.show(activity.getSupportFragmentManager(), "editLocation");
        }
    }

    /**
     * While a lookup is running, the request for a newer tap is dropped. The running lookup's
     * result then matches neither the new tag nor a saved place in onReverseGeocoded unless the
     * locations are the same, so the field keeps the coordinates.
     */
    private void startReverseGeocode(Location location) {
        if ( location == null )
            return;
        if ( Utility.isTaskRunning(reverseGeocodeTask) ) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PickLocationFragment", "reverseGeocodeAsync did not execute, pending.");
            return;
        }
        reverseGeocodeTask = new ReverseGeocodeTask(location);
        reverseGeocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Enabled only when neither a geocode nor a load is running and the field has at least 3
     * characters, e.g. "Rom" enables it and "Ro" does not.
     */
    private void updateAddButton() {
        boolean enabled = false;
        if ( ! Utility.isTaskRunning(geocodeTask) && ! Utility.isTaskRunning(loadPlacesTask) )
            enabled = locationText.length() > 2;
        addButton.setEnabled(enabled);
        addButton.setColorFilter(enabled ? getColorScheme() : ThemeColors.inactiveColor);
    }

    private void setRowClickListener(View rowView) {
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClick(v);
            }
        });
    }

    /**
     * Removing the watcher stops onTextChanged from calling clearSelectedMarker, which would wipe
     * the tag and pin that setSearchTextWithPlace has just set. The watcher comes back through a
     * handler post.
     */
    synchronized private void setSearchText(String text) {
        locationText.removeTextChangedListener(textWatcher);
        locationText.setText(text != null ? text : "");
        handler.post(reattachWatcherTask);
        updateAddButton();
    }

    private void setSearchTextWithPlace(String text, Tech149Place place) {
        // The tag is read later by onAddLocation and onReverseGeocoded; passing null clears any
        // pending place.
        locationText.setTag(place);
        setSearchText(text);
    }

    /**
     * Skipped until the map exists and the view has a width, since bounds with padding need a
     * measured view. The current location, when known, counts as a point alongside the saved
     * places.
     */
    private void fitMapToPlaces() {
        if ( googleMap == null || mapView.getWidth() <= 0 )
            return;

        int nPoints = places.size();
        Location currentLoc = LocationTracker.getLastLocation();
        if ( currentLoc != null )
            nPoints++;

        CameraUpdate update;
        if ( nPoints > 1 ) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            if ( currentLoc != null )
                builder.include(new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude()));
            synchronized (places) {
                for ( Tech149Place place: places )
                    builder.include(new LatLng(place.getLatitude(), place.getLongitude()));
            }
            // Padding is 20% of the shorter side; a 1080x1044 view gives (int)(1044*0.20) = 208
            // pixels.
            update = CameraUpdateFactory.newLatLngBounds(builder.build(), (int)(Math.min(mapView.getWidth(), mapView.getHeight())*0.20));
        } else if ( nPoints == 1 ) {
            LatLng point;
            if ( currentLoc != null )
                point = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
            else synchronized (places) {
                Tech149Place place = places.get(0);
                point = new LatLng(place.getLatitude(), place.getLongitude());
            }
            // A single point cannot define bounds, so the camera centers on it at zoom 15; the
            // current location wins over a lone saved place.
            update = CameraUpdateFactory.newLatLngZoom(point, 15.0f);
        } else
            return;
        googleMap.animateCamera(update);
    }

    /**
     * googleMap.clear also removes the tapped pin from the map, although selectedMarker still
     * refers to it. Only places of type 32 get a marker; the title and icon are built before that
     * check.
     */
    private void drawPlaceMarkers() {
        if ( googleMap == null || mapView.getWidth() <= 0 )
            return;
        googleMap.clear();
        synchronized (places) {
            for ( Tech149Place place : places ) {
                LatLng point = new LatLng(place.getLatitude(), place.getLongitude());
                MarkerOptions options = new MarkerOptions();
                options.title(describePlace(place));
                options.position(point);
                options.icon(placeIcon);
                if ( place.getType() != 32 )
                    continue;
                googleMap.addMarker(options);
            }
        }
    }

    /**
     * Goes on only when HelpDialogFragment.isTopicShown returns true for topic 3, and then shows
     * the dialog only when exactly one location is listed.
     */
    private void showHelpDialog() {
        if ( ! HelpDialogFragment.isTopicShown(activity, 3) )
            return;
        int count = countListedLocations();
        if ( count == 1 ) {
            HelpDialogFragment dialog = HelpDialogFragment.newInstance(getResources().getString(R.string.pickLocation_helpLocationAdded),
                    "file:///android_asset/help_weather_locationadd_%s.html");
            dialog.setRatios(0.90, 0.7);
            dialog.setTitleIconResId(R.drawable.weather_partly_cloudy_day_white_40);
            dialog.show(getActivity().getSupportFragmentManager(), "helpDialog");
        }
    }

    @Override
    public String getScreenName() {
        return "PickLocationFragment";
    }

    /**
     * Subscriptions are only created here; onResume subscribes them and onPause unsubscribes them,
     * so events arrive only while the fragment is resumed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleCenterResource(R.string.titlebar_PickLocation);

        titleBarLeftEvent = new Subscription("PickLocationFragment", "event_titleBarLeft");
        titleBarLeftEvent.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventName, Bundle data) {
                activity.finishOrReturnHome();
            }
        });

        dialogEvent = new Subscription("PickLocationFragment", "event_dialog");
        dialogEvent.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventName, Bundle bundle) {
                onDialogResult(bundle);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PickLocationFragment", "onCreateView");

        activity = (MainActivity)getActivity();
        this.inflater = inflater;
        final View view = inflater.inflate(R.layout.fragment_picklocation, container, false);
        scrollView = (ScrollView)view;
        locationText = (Tech149AutoCompleteTextView)view.findViewById(R.id.pickLocation_locationText);
        addButton = (ImageView)view.findViewById(R.id.pickLocation_add);
        hintView = (TextView)view.findViewById(R.id.pickLocation_hint);
        itemsLayout = (LinearLayout)view.findViewById(R.id.pickLocation_locationItemsLayout);
        setRowClickListener(addButton);

        textWatcher = new SearchTextWatcher();
        locationText.setContentRootView(view);
        locationText.addTextChangedListener(textWatcher);

        mapView = (Tech149MapView)view.findViewById(R.id.mapview);

        int w = Utility.getVisibleFrameWidth(activity);
        int h = Utility.getVisibleFrameHeight(activity);
        boolean isLandscape = Utility.isLandscape(activity);
        final int minMapSize = Math.min(w, h);
        // In landscape the map takes the shorter frame side; in portrait it is capped at 58% of
        // the height. Example: 1080x1800 gives min(1080, 1044) = 1044.
        int mapSize = isLandscape ? minMapSize : Math.min(minMapSize, (int)(0.58*h));
        LinearLayout.LayoutParams mapParams = (LinearLayout.LayoutParams)mapView.getLayoutParams();
        if ( mapParams != null ) {
            mapParams.height = mapSize;
            mapView.setLayoutParams(mapParams);
        }
        mapView.onCreate(savedInstanceState);

        if ( ! GooglePlayServices.checkGooglePlayAvailable(activity, false, -1) )
            mapView.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( mapView != null )
            mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if ( mapView != null )
            mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unsubscribe(titleBarLeftEvent);
        EventBus.unsubscribe(dialogEvent);
        if ( mapView != null )
            mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.subscribe(titleBarLeftEvent);
        EventBus.subscribe(dialogEvent);

        if ( mapView != null )
            mapView.onResume();

        if ( GooglePlayServices.checkGooglePlayAvailable(activity, true, 230) )
            attachMap();

        updateAddButton();
        loadPlaces();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( mapView != null )
            mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        if ( Utility.isTaskRunning(geocodeTask) )
            geocodeTask.cancel(false);
        if ( Utility.isTaskRunning(loadPlacesTask) )
            loadPlacesTask.cancel(false);
    }

    /**
     * Every text change, including deletions, drops the pending pin and tag; setSearchText
     * detaches this watcher to avoid that.
     */
    private class SearchTextWatcher implements TextWatcher {
        public SearchTextWatcher() {}

        @Override
        public void afterTextChanged(Editable s) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            clearSelectedMarker();
        }
    }

    /**
     * Geocodes the typed text and saves the result as a new place of type 32 on a worker thread. A
     * cached geocode for the same text is reused and refreshed. Any status other than 2 counts as
     * failure. When no Address can be built, one is created with the typed text as its first line
     * so the place still has a label.
     */
    private class GeocodeTask extends AsyncTask<Void, Void, Boolean> {
        final String locationText;

        public GeocodeTask(String locationText) {
            this.locationText = locationText;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            Tech149Session session = Tech149Session.getActiveSession();
            if ( session == null )
                return false;

            Tech149Geocode geocode = Tech149Geocode.findCachedByText(activity, locationText);
            if ( geocode == null )
                geocode = new Tech149Geocode(activity);
            geocode.refreshForText(activity, locationText, 1000);
            if ( geocode.getStatus() != 2 ) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PickLocationFragment", "geocodeAsync: status=" + geocode.getStatus() + " locationText=" + locationText);
                return false;
            }

            Tech149Place newPlace = new Tech149Place(session.getUserId(), geocode.getGeoLocation());
            Address address = geocode.toAddress();
            boolean haveAddress = address != null;
            if ( ! haveAddress ) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PickLocationFragment", "geocodeAsync: haveAddress=" + haveAddress + " locationText=" + locationText);
                address = new Address(Locale.getDefault());
                address.setAddressLine(0, locationText);
            }
            newPlace.updateAddress(address);
            newPlace.setType(32);
            newPlace.save(activity);
            Tech149Weather.invalidateDefaultPlace();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On failure the text stays in the field so it can be corrected, and updateAddButton
            // re-enables the button.
            if ( ! success ) {
                String message = getResources().getString(R.string.pickLocation_cannotGeocode);
                message = String.format(Locale.US, message, locationText);
                Utility.showMessage(activity, message);
                updateAddButton();
                return;
            }
            // On success the text and tag are cleared, the help dialog may show, and the list
            // reloads with the new place.
            setSearchTextWithPlace("", null);
            showHelpDialog();
            loadPlaces();
        }
    }

    /**
     * Looks up an address for a tapped point off the UI thread; the point is kept so
     * onReverseGeocoded can match the result to the tag place or to a saved place.
     */
    private class ReverseGeocodeTask extends AsyncTask<Void, Void, Address> {
        final Location location;

        public ReverseGeocodeTask(Location location) {
            this.location = location;
        }

        @Override
        protected Address doInBackground(Void... args) {
            return new ReverseGeocoding(location).lookup();
        }

        @Override
        protected void onPostExecute(Address address) {
            onReverseGeocoded(location, address);
        }
    }

    /**
     * Reads the saved places of type 32 for the user off the UI thread, replaces the contents of
     * places under its lock, sorts them with PLACE_ORDER and returns their count. With no session
     * it returns 0 without touching places, so the list then shows the hint next to the places
     * loaded earlier.
     */
    private class LoadPlacesTask extends AsyncTask<Void, Void, Integer> {
        public LoadPlacesTask() {}

        @Override
        protected Integer doInBackground(Void... args) {
            Tech149Session session = Tech149Session.getActiveSession();
            if ( session == null )
                return 0;

            final List<Tech149Place> placeList = Tech149Place.listPlaces(activity, session.getUserId(), 32);
            int listCount = 0;
            synchronized (places) {
                places.clear();
                if ( placeList != null && ! placeList.isEmpty() ) {
                    for ( Tech149Place place: placeList )
                        places.add(place);
                }
                Collections.sort(places, PLACE_ORDER);
                listCount = places.size();
            }
            DebugLog.log(DebugLog.LogCategory.COUNTER, "PickLocationFragment", "loadPlacesList size=" + listCount);
            return listCount;
        }

        @Override
        protected void onPostExecute(Integer count) {
            // Runs on the UI thread, where rebuilding the views is allowed.
            refreshPlaceList(count);
        }
    }
}
