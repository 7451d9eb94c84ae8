/*
 * Shows calendar event instances that have a location as markers on a Google map, limited to the
 * current event, its day, its week or its month. onResume subscribes to bus events and calls
 * requestMapAsync, which either reuses the map it already holds or waits for onMapReady. Both
 * paths end in startMapUpdate, which runs UpdateGoogleMapAsyncTask to rebuild markerItems off the
 * UI thread under markerLock; back on the UI thread, refreshMarkers draws the markers and
 * fitMapToMarkers moves the camera. markerItems is shared by the background build and by the
 * UI-thread readers: the info window adapter, the marker drawing and the camera fit. The scope
 * picker reports back through the event bus, and the chosen scope is saved in the profile and read
 * back in onCreateView.
 */
package com.oblavia.android.apps.live;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.PermissionHelper;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.GooglePlayServices;
import com.oblavia.android.apps.live.model.EventMarkerItem;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.ScreenFragment;
import com.oblavia.android.apps.live.widget.Tech149MapView;
import com.oblavia.android.apps.live.widget.TextPickerDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CalEventMapFragment extends ScreenFragment {

    /**
     * Background task that rebuilds markerItems for one user id; startMapUpdate keeps it in
     * mapTask and does not start another while Utility.isTaskRunning reports it running.
     */
    private class UpdateGoogleMapAsyncTask extends AsyncTask<Context, Void, Void> {
        private final long userId;

        public UpdateGoogleMapAsyncTask(long userId) {
            this.userId = userId;
        }
        @Override
        protected Void doInBackground(Context... params) {
            // The context is the first varargs entry; startMapUpdate passes the application
            // context, or the activity when that is null.
            Context appContext = params[0];
            // Rebuild the marker items while holding the lock so readers never see a partial map.
            synchronized (markerLock) {
                // buildMarkerItems reads the scope and currentInstance fields while it runs on
                // this background thread, and the whole new map replaces the old one in a single
                // assignment.
                markerItems = buildMarkerItems(appContext, userId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the build. AsyncTask skips onPostExecute for a task
            // cancelled by onPause, so nothing is drawn while paused.
            refreshMarkers();
            fitMapToMarkers();
        }
    }

    /**
     * Supplies a custom info window for a tapped marker by mapping the map's marker id back to the
     * EventMarkerItem whose id refreshMarkers recorded.
     */
    public class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            if (marker == null)
                return null;

            // markerItems is keyed by location, not by marker id, so the lookup is a linear scan
            // over the ids stored through setMarkerId.
            String markerId = marker.getId();
            EventMarkerItem mItem = null;
            synchronized (markerLock) {
                // Find mItem based upon markerId.
                for (Map.Entry<String, EventMarkerItem> entry : markerItems.entrySet()) {
                    EventMarkerItem item = entry.getValue();
                    if (item != null && Utility.stringEquals(item.getMarkerId(), markerId)) {
                        mItem = item;
                        break;
                    }
                }
            }

            // Returning null makes the map call getInfoContents, which also returns null, so the
            // map's default info window is shown.
            if (mItem == null) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, SCREEN_NAME, "getInfoContents markerId=" + markerId + " mItem=null");
                return null;
            }

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, SCREEN_NAME, "getInfoContents markerId=" + markerId + " itemCount=" + mItem.getItemCount());
            // minScreenDimension is the shorter screen side, computed in onCreateView.
            return mItem.createInfoWindow(mActivity, minScreenDimension);
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Only consulted when getInfoWindow returns null; null here keeps the map's default
            // window.
            return null;
        }

    }

    private static final String SCREEN_NAME = "CalEventMapFragment";
    private MainActivity mActivity;

    private Subscription titleBarListener;
    private Subscription dialogListener;

    /**
     * Last started update task, kept so startMapUpdate can skip overlapping runs and onPause can
     * cancel it.
     */
    private UpdateGoogleMapAsyncTask mapTask;

    /**
     * Shorter of screen width and height, passed to EventMarkerItem.createInfoWindow to size the
     * info window.
     */
    private int minScreenDimension;

    private Button setScopeButton;
    private TextView eventCountView;
    private Tech149MapView mapView;

    private GoogleMap googleMap = null;
    /**
     * Visible region captured in onPause. While set, fitMapToMarkers restores it instead of
     * fitting to the markers; it is cleared in onCreateView and when the scope changes.
     */
    private LatLngBounds savedBounds = null;

    /**
     * Maps a location key from EventMarkerItem.latLngKey to one item that may count several
     * instances at that place. It is null until the first build and is replaced as a whole by each
     * build.
     */
    private Map<String, EventMarkerItem> markerItems = null;
    private final Object markerLock = new Object();

    /**
     * Event instance that the scope ranges are centred on; when it is null, today is used. It is
     * set by setCurrentInstance or restored from saved state.
     */
    private PaddedInstance currentInstance = null;

    // 0 = current event only, 1 = day, 2 = week, 3 = month.
    private int scope = 1;

    /**
     * Redraws every marker from markerItems and shows the sum of item counts, not the marker
     * count: three instances at one place and one elsewhere give two markers and a count of 4.
     */
    private void refreshMarkers() {
        Resources res = getResources();
        int totalCnt = 0;

        // The scope label is updated even when the map is not ready yet.
        setScopeButton.setText(getScopeLabel(scope));

        if (googleMap == null) {
            eventCountView.setText(String.format(Locale.US, res.getString(R.string.eventMap_eventCount), totalCnt));
            return;
        }

        // Clearing first drops the markers of the previous build, so only the current items are
        // shown.
        googleMap.clear();

        // Guards markerItems against a concurrent rebuild in UpdateGoogleMapAsyncTask.
        synchronized (markerLock) {
            if (markerItems == null || markerItems.isEmpty()) {
                eventCountView.setText(String.format(Locale.US, res.getString(R.string.eventMap_eventCount), totalCnt));
                return;
            }

            for (Map.Entry<String, EventMarkerItem> entry : markerItems.entrySet()) {
                EventMarkerItem item = entry.getValue();

                if (item == null)
                    continue;

                Marker marker = googleMap.addMarker(item.createMarkerOptions());
                // Marker ids are new on every redraw, so each item stores its new id for
                // MarkerInfoAdapter's lookup.
                item.setMarkerId(marker.getId());
                totalCnt += item.getItemCount();
            }
        }

        eventCountView.setText(String.format(Locale.US, res.getString(R.string.eventMap_eventCount), totalCnt));
    }


    /**
     * Julian day of the current instance's adjusted start, or of now when no instance is set;
     * every scope range is computed from this day.
     */
    private int getCurrentInstanceDay() {
        if (currentInstance == null) {
            // A day a long time ago, in a galaxy far far away...
            return CalendarUtil.toJulianDay(System.currentTimeMillis());
        }
        else
            return CalendarUtil.toJulianDay(currentInstance.getAdjustedStart());
    }

    private int loadSavedScope() {
        // Falls back to 1, the day scope, when no scope has been saved.
        return Tech149Profile.getInt(mActivity, "eventsMapViewScope", 1);
    }

    // Runs on a background thread.
    private Map<String, EventMarkerItem> buildMarkerItems(Context appContext, long userId) {
        // Groups the scope's instances by location key, one item per distinct key, and flags the
        // item that holds the current event; events without a location are skipped.
        Map<String, EventMarkerItem> ret = new HashMap<>();
        int evCnt = 0;

        // Scope 0 does not query the calendar and gives at most one item, the current instance
        // flagged as current.
        if (scope == 0) {
            if (currentInstance != null) {
                Tech149Event event = currentInstance.getEvent();
                if (event != null && event.hasLocation()) {
                    EventMarkerItem item = new EventMarkerItem(currentInstance);
                    item.setCurrent(true);
                    String key = EventMarkerItem.latLngKey(event);
                    ret.put(key, item);
                }
            }
            return ret;
        }

        int startDay = getScopeStartDay(scope);
        int endDay = getScopeEndDay(scope);

        long endDate = CalendarUtil.julianDayToMillis(endDay);
        // 86400000 ms is 24 hours, so cutoffTime is the start of endDay plus one day; the first
        // instance starting later than that ends the loop.
        long cutoffTime = endDate + 86400000L;

        final List<PaddedInstance> instances = Tech149Instance.getInstancesInRange(appContext, "eventMap", userId, startDay, endDay, 3, 3);
        // A null result gives an empty map, which refreshMarkers shows as zero events.
        if (instances == null)
            return ret;

        // With no current instance, eventId keeps -2 and is compared against each event's cache
        // id.
        long eventId = -2;

        if (currentInstance != null) {
            eventId = currentInstance.getEventId();
        }

        // This local shadows the field, so from here on the loop variable is what is compared and
        // stored, while eventId still holds the field's event id.
        PaddedInstance currentInstance;
        Iterator<PaddedInstance> hiter = instances.iterator();

        while (hiter.hasNext()) {
            currentInstance = hiter.next();

            if (!currentInstance.isNotMultidayPiece()) {
                continue;
            }

            // Breaking rather than continuing means no later entries of the list are examined.
            if (currentInstance.getAdjustedStart() > cutoffTime) {
                // Defensive cutoff.
                break;
            }

            Tech149Event event = currentInstance.getEvent();
            if (event == null)
                continue;
            if (!event.hasLocation())
                continue;

            String key = EventMarkerItem.latLngKey(event);
            EventMarkerItem item = ret.get(key);
            // Add new item or increase itemCount on the existing item.
            if (item == null) {
                item = new EventMarkerItem(currentInstance);
                ret.put(key, item);
            }
            else {
                // A second instance at the same location only raises the count: two events at one
                // address give one item with count 2.
                item.incrementItemCount();
            }

            // Mark the item that holds the current event.
            if (event.getCacheId() == eventId) {
                item.setCurrent(true);
                // Replaces the instance the item was created from, so a shared-location item
                // carries the current instance.
                item.setEventInstance(currentInstance);
            }

            evCnt++;
        }

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, SCREEN_NAME, "getMarkerItems size=" + ret.size() + " evCnt=" + evCnt);
        return ret;
    }

    /**
     * Last day of the scope range, inclusive: the start day for scopes 0 and 1, start plus 6
     * (seven days) for a week, the month's end for scope 3.
     */
    private int getScopeEndDay(int scope) {
        if (scope == 0 || scope == 1) {
            return getCurrentInstanceDay();
        }
        else if (scope == 2) {
            return getScopeStartDay(scope) + 6;
        }
        else if (scope == 3) {
            // Last day of the month that starts on the scope's start day.
            final int jd = getScopeStartDay(scope);
            final long epoch = CalendarUtil.julianDayToMillis(jd);
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(epoch);
            // Start on 1 March: adding one month gives 1 April, then minus one day gives 31 March.
            cal.add(Calendar.MONTH, 1);
            cal.add(Calendar.DAY_OF_MONTH, -1);
            return CalendarUtil.toJulianDay(cal.getTimeInMillis());
        }
        else
            // A day a long time ago, in a galaxy far far away...
            return CalendarUtil.toJulianDay(System.currentTimeMillis());
    }

    /**
     * Text for the scope button and the picker rows: the event title for scope 0, a formatted date
     * for the day, a date range for the week and a month name for the month.
     */
    private String getScopeLabel(int scope) {
        if (scope == 0) {
            if (currentInstance != null)
                return currentInstance.getTitle();
            else
                return "";
        }

        long epoch = CalendarUtil.julianDayToMillis(getScopeStartDay(scope));

        if (scope == 1) {
            return EventDateTimeText.formatDayDate(epoch, 2, 1);
        }
        else if (scope == 2) {
            long end = CalendarUtil.julianDayToMillis(getScopeEndDay(scope));
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(epoch);
            int yr = cal.get(Calendar.YEAR);
            cal.setTimeInMillis(end);
            // bothEnds is true only when the week's start and end fall in different calendar
            // years, as in a week from 29 December to 4 January; the end date is always formatted
            // with true.
            boolean bothEnds = (yr != cal.get(Calendar.YEAR));
            String ret = Utility.joinNonEmpty(EventDateTimeText.formatDate(epoch, bothEnds), EventDateTimeText.formatDate(end, true), " - ");
            return ret;
        }
        else if (scope == 3) {
            Calendar cal = Calendar.getInstance();
            int monthStyle = Calendar.LONG;
            cal.setTimeInMillis(epoch);
            // Month name alone, in the device locale, with no year.
            return cal.getDisplayName(Calendar.MONTH, monthStyle, Locale.getDefault());
        }
        return "";
    }

    /**
     * First day of the scope range: the current day for scopes 0 and 1, CalendarUtil.getWeekStart
     * for a week, the first of the month for scope 3.
     */
    private int getScopeStartDay(int scope) {
        int startDay = getCurrentInstanceDay();

        if (scope == 0 || scope == 1)
            return startDay;
        else if (scope == 2) {
            return CalendarUtil.getWeekStart(startDay);
        }
        else if (scope == 3) {
            long epoch = CalendarUtil.julianDayToMillis(startDay);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(epoch);

            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            // clear() resets every field, so set(year, month, 1) gives midnight on the first: a
            // start day of 17 May becomes 1 May.
            cal.clear();
            cal.set(year, month, 1);
            epoch = cal.getTimeInMillis();
            startDay = CalendarUtil.toJulianDay(epoch);
            return startDay;
        }
        else
            // A day a long time ago, in a galaxy far far away...
            return CalendarUtil.toJulianDay(System.currentTimeMillis());
    }

    private void requestMapAsync() { // This is called everytime on resume so the data refresh doesn't rely on onMapReady to only be called once.

        if (googleMap != null) {
            startMapUpdate();
        }
        else {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    CalEventMapFragment.this.onMapReady(googleMap);
                }
            });
        }
    }

    /**
     * Keeps the map, enables the my-location layer when PermissionHelper grants code 8, installs
     * the info window adapter and then starts the first data load.
     */
    private void onMapReady(GoogleMap googleMap2) {
        if (googleMap2 == null)
            return;

        googleMap = googleMap2;

        if (PermissionHelper.hasPermission(mActivity, 8)) {
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            // setMyLocationEnabled throws SecurityException without the location permission;
            // catching it leaves the map working without that layer.
            try {
                googleMap.setMyLocationEnabled(true);
            }
            catch (SecurityException e) {
                // Don't crash the app if the permission was revoked.
            }
        }

        googleMap.setInfoWindowAdapter(new MarkerInfoAdapter());

        MapsInitializer.initialize(mActivity);

        startMapUpdate();
    }

    /**
     * Takes results from the event_dialog channel, but only those with picker id 789, the id set
     * in showScopeDialog, and an item id other than -1.
     */
    private void onScopePicked(Bundle args) {
        if (args == null)
            return;
        int fickerId = args.getInt("Tech149ListPicker_fickerId", -1);
        long pickedId = args.getLong("Tech149ListPicker_itemId", -1);

        if (fickerId == 789 && pickedId != -1) {
            int scope = (int)pickedId;

            // Picking the same scope does nothing. A new scope discards savedBounds, so the camera
            // fits the new markers instead of returning to the old view; it is then saved and a
            // rebuild starts.
            if (scope != this.scope) {
                this.scope = scope;
                savedBounds = null;
                saveScope(scope);
                startMapUpdate();
            }
        }
    }

    /**
     * Does nothing until Play services are available and the map is ready, then offers four rows
     * keyed by scope number; the week and month rows wrap their labels in format strings.
     */
    private void showScopeDialog() {
        if (!GooglePlayServices.checkGooglePlayAvailable(mActivity, false, -1))
            return;

        if (googleMap == null)
            return;

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, SCREEN_NAME, "onSetScope");
        Resources res = getResources();
        HashMap<Integer, String> listItems = new HashMap<>();
        listItems.put(0, getScopeLabel(0));
        listItems.put(1, getScopeLabel(1));
        listItems.put(2, String.format(Locale.US, res.getString(R.string.eventMap_scopeWeek), getScopeLabel(2)));
        listItems.put(3, String.format(Locale.US, res.getString(R.string.eventMap_scopeMonth), getScopeLabel(3)));

        TextPickerDialog picker = TextPickerDialog.newInstance(listItems, scope);
        picker.setHeader(res.getString(R.string.eventMap_setScope));
        picker.setPickerId(789);
        picker.setSortMode(1);
        picker.setRatios(0.9, 0.6);
        picker.show(mActivity.getSupportFragmentManager(), "pickMapScope");
    }

    /**
     * Picks the camera target in this order: saved bounds, then a fixed zoom of 16 on a lone
     * marker, otherwise bounds holding every item with 30 dp of padding.
     */
    private void fitMapToMarkers() {
        if (googleMap == null)
            return;

        if (markerItems == null || markerItems.isEmpty()) {
            return;
        }

        final CameraUpdate update;

        // Restore the bounds saved in onPause, keeping the user's zoom and pan.
        if (savedBounds != null) {
            // Zero padding reproduces the saved region as closely as the map allows.
            update = CameraUpdateFactory.newLatLngBounds(savedBounds, 0);
        }
        // A single marker is shown at a fixed zoom.
        else if (markerItems.size() == 1) {
            final Map.Entry<String, EventMarkerItem> item;
            synchronized (markerLock) {
                item = markerItems.entrySet().iterator().next();
            }
            update = CameraUpdateFactory.newLatLngZoom(item.getValue().getLatLng(), 16);
        }
        else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            synchronized (markerLock) {
                for (Map.Entry<String, EventMarkerItem> entry : markerItems.entrySet()) {
                    EventMarkerItem item = entry.getValue();

                    if (item == null)
                        continue;

                    builder.include(item.getLatLng());
                }
            }

            // Density 2.0 gives 60 px of padding.
            int padding = (int)(30 * AppConfig.getDensity()); // offset from edges of the map
            update = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
        }

        googleMap.animateCamera(update);
    }

    private void saveScope(int scope) {
        Tech149Profile.setInt(mActivity, "eventsMapViewScope", scope);
    }

    /**
     * Starts a background rebuild unless one is already running or there is no active session; the
     * user id is taken from the session at this moment.
     */
    private void startMapUpdate() {
        if (Utility.isTaskRunning(mapTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, SCREEN_NAME, "updateGoogleMapAsync did not execute, pending.");
            return;
        }

        Tech149Session session = Tech149Session.getActiveSession();

        if (session == null)
            return;

        Context appContext = mActivity.getApplicationContext();

        if (appContext == null)
            appContext = mActivity;

        mapTask = new UpdateGoogleMapAsyncTask(session.getUserId());
        // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queueing it on
        // the default serial executor.
        mapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appContext);
    }

    public void setCurrentInstance(PaddedInstance currentInstance) {
        // Takes effect on the next startMapUpdate; the value is saved in onSaveInstanceState and
        // restored in onCreateView.
        this.currentInstance = currentInstance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
        mActivity.setTitleBarRightButtons(-1);
        mActivity.setTitleCenterResource(R.string.titlebar_EventMap);

        // Both subscriptions are created here but registered with EventBus only in onResume and
        // removed in onPause.
        titleBarListener = new Subscription(SCREEN_NAME, "event_titleBarLeft");
        titleBarListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String channel, Bundle args) {
                mActivity.finishOrReturnHome();
            }
        });

        dialogListener = new Subscription(SCREEN_NAME, "event_dialog");
        dialogListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String channel, Bundle args) {
                onScopePicked(args);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires a MainActivity host and throws ClassCastException for any other
        // activity.
        mActivity = (MainActivity)activity;
    }

    @Override
    @SuppressWarnings({"deprecation"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, SCREEN_NAME, "onCreateView");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cal_eventmap, container, false);

        setScopeButton = (Button)view.findViewById(R.id.eventMap_setScope);
        eventCountView = (TextView)view.findViewById(R.id.eventMap_eventCount);
        mapView = (Tech149MapView)view.findViewById(R.id.mapview);

        setScopeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScopeDialog();
            }
        });

        if (savedInstanceState != null) {
            // Restores the instance stored by onSaveInstanceState and removes its key before the
            // bundle is handed to mapView.onCreate.
            currentInstance = savedInstanceState.getParcelable("CalEventMapFragment_currentInstance");
            savedInstanceState.remove("CalEventMapFragment_currentInstance");
        }

        Point screenSize = Utility.getScreenSize(mActivity);

        minScreenDimension = Math.min(screenSize.x, screenSize.y);

        // Resetting googleMap makes requestMapAsync ask the new MapView for its map, and clearing
        // savedBounds lets a fresh view fit to the markers.
        googleMap = null;
        savedBounds = null;
        scope = loadSavedScope();

        // Give the map a state bundle.
        mapView.onCreate(savedInstanceState);

        if (!GooglePlayServices.checkGooglePlayAvailable(mActivity, false, -1)) {
            // INVISIBLE keeps the map's layout space while hiding it when Play services are
            // missing.
            mapView.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mapView != null) {
            // MapView needs its host's lifecycle calls forwarded; this fragment forwards onCreate,
            // onResume, onPause, onSaveInstanceState, onLowMemory and onDestroy.
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Utility.isTaskRunning(mapTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, SCREEN_NAME, "onPause: cancelling UpdateGoogleMapAsyncTask.");
            // cancel(false) lets doInBackground finish but skips onPostExecute, so the map is not
            // redrawn while paused.
            mapTask.cancel(false);
        }

        // Important. If map never created, this will be null.
        if (mapView != null && googleMap != null) {
            // Remember the visible bounds so the camera can be restored on resume.
            try {
                savedBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            }
            catch (Exception e) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, SCREEN_NAME, "onPause: EXCEPTION e=" + e);
                // On failure the next camera update fits to the markers instead.
                savedBounds = null;
            }
        }

        if (mapView != null) {
            mapView.onPause();
        }

        EventBus.unsubscribe(titleBarListener);
        EventBus.unsubscribe(dialogListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }

        // Without Play services this returns before subscribing, so neither bus events nor map
        // loading run.
        if (!GooglePlayServices.checkGooglePlayAvailable(mActivity, true, 228))
            return;

        EventBus.subscribe(titleBarListener);
        EventBus.subscribe(dialogListener);

        requestMapAsync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
        // Saved so onCreateView can centre the scope on the same instance after recreation.
        if (currentInstance != null)
            outState.putParcelable("CalEventMapFragment_currentInstance", currentInstance);
    }

    @Override
    public String getScreenName() {
        return SCREEN_NAME;
    }
}
