/*
 * Shows the location details of one calendar event. A header for the event comes first; when the
 * event has a location, it is followed by call and website cards from a place lookup, a map and a
 * place section. The event instance is set with setEventInstance and kept in the saved state
 * across recreation. onActivityCreated sets up the title bar, the back-button subscription and the
 * place lookup, and onStart and onStop subscribe and unsubscribe that subscription. Each onResume
 * rebuilds the views, and onMapReady centres the map on the event with a marker.
 */
package com.oblavia.android.apps.live;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.calutil.EventViewUtil;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Geocode;
import com.oblavia.android.apps.live.listitem.EventActionItem;
import com.oblavia.android.apps.live.listitem.EventHeaderHolder;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.widget.ScreenFragment;

public class EventLocationInfoFragment extends ScreenFragment implements OnMapReadyCallback {

    @Override
    public String getScreenName() {
        return "CalEventLocationInfoFragment";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EVENTINSTANCE, eventInstance);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            eventInstance = savedInstanceState.getParcelable(EVENTINSTANCE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventLocationInfoFragment", "onCreateView");

        // The cast means this fragment works only inside MainActivity. The inflater is kept for
        // populateViews, which runs later from onResume.
        activity = (MainActivity)this.getActivity();
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_event_locationinfo, container, false);
        headerContainer = (LinearLayout)view.findViewById(R.id.eventHeader);
        infoContainer = (LinearLayout)view.findViewById(R.id.eventView_informationItems);

        DesignTheme.applyDarkThemeToView(view);
        return view;
    }

    public void setEventInstance(PaddedInstance instance) {
        this.eventInstance = instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleCenter("");
        // The subscription is only created here. It becomes active when onStart subscribes it and
        // ends in onStop, so the back button is handled only while the fragment is started.
        titleBarButton = new Subscription("CalEventLocationInfoFragment", "event_titleBarLeft");
        titleBarButton.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String channel, Bundle param) {
                activity.finishOrReturnHome();
            }
        });

        // eventInstance must already be set here, through setEventInstance or the saved state,
        // because it is dereferenced without a null check. The lookup runs only when isGoogleEvent
        // accepts the event; otherwise geocode stays null and no call or website cards appear.
        if(Tech149Geocode.isGoogleEvent(eventInstance.getEvent())) {
            geocode = Tech149Geocode.findForEvent(activity, eventInstance.getEvent());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.subscribe(titleBarButton);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.unsubscribe(titleBarButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        populateViews();
    }

    private void populateViews() {
        // With no event set, nothing is drawn and the layout stays as inflated.
        if(eventInstance == null || eventInstance.getEvent() == null) return;

        // The header is cleared and built again with a new EventHeaderHolder on every resume, so
        // repeated resumes do not stack headers.
        headerContainer.removeAllViews();
        EventHeaderHolder headerHolder = new EventHeaderHolder();
        headerHolder.createView(inflater, headerContainer);
        headerHolder.bindEvent(activity, eventInstance);

        // The info container is cleared only inside this branch, so for an event without a
        // location it is left as it was.
        if(eventInstance.getEvent().hasLocation()) {
            infoContainer.removeAllViews();
            SectionHeaderItem sectionHeaderItem = new SectionHeaderItem(getString(R.string.calEvent_locationInfos));
            sectionHeaderItem.createView(inflater, infoContainer);

            if(geocode != null) {
                final String phone = geocode.getGPlacePhone();
                final String url = geocode.getGPlaceWebsite();

                // Each card is added only when the lookup gave a non-empty value. The value is
                // held in a final local so the click listener can use it.
                if(!Utility.isEmpty(phone)) {
                    EventActionItem.EventActionData actionData = new EventActionItem.EventActionData();
                    actionData.title = getString(R.string.calEvent_callLoaction);
                    actionData.subtitle = phone;
                    actionData.fallbackIconRes = R.drawable.action_call_40;
                    actionData.iconTint = getColorScheme();
                    actionData.rowClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CalendarIntents.dialNumber(activity, phone);
                        }
                    };
                    EventViewUtil.addCard(inflater, infoContainer, actionData);
                }

                if(!Utility.isEmpty(url)) {
                    EventActionItem.EventActionData actionData = new EventActionItem.EventActionData();
                    actionData.title = getString(R.string.calEvent_openWebSite);
                    actionData.subtitle = url;
                    actionData.fallbackIconRes = R.drawable.action_web_40;
                    actionData.iconTint = getColorScheme();
                    actionData.rowClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CalendarIntents.openUrl(activity, url);
                        }
                    };
                    EventViewUtil.addCard(inflater, infoContainer, actionData);
                }
            }
            // The map and the place section are added even when geocode is null. This fragment is
            // passed as the map callback, so onMapReady below fills the map.
            EventViewUtil.addMap(inflater, infoContainer, this);
            EventViewUtil.addGooglePlace(inflater, infoContainer, geocode);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Without an event the map is left empty.
        if(eventInstance == null || eventInstance.getEvent() == null) return;

        // Google map init
        MapsInitializer.initialize(getAppContext());

        // The event's location must be non-null here, since its latitude and longitude are read
        // directly.
        Location eventPos = eventInstance.getEvent().getLocation();

        LatLng latlng = new LatLng(eventPos.getLatitude(), eventPos.getLongitude());
        // Zoom 13 is fixed for every event, and moveCamera jumps there without animation.
        float zoom = 13.0f;
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));

        // Marker
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latlng);
        googleMap.addMarker(markerOptions);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // In dark mode the night style from raw resources is applied after the marker and the map
        // type are set.
        if(DesignTheme.isDarkMode()) {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.mapstyle_night));
        }
    }

    private MainActivity activity;
    private LayoutInflater inflater;
    private PaddedInstance eventInstance;
    private Tech149Geocode geocode = null;

    private LinearLayout headerContainer;
    private LinearLayout infoContainer;
    private Subscription titleBarButton;

    private static final String EVENTINSTANCE = "CalEventLocationInfoFragment_currentEventInstance";
}
