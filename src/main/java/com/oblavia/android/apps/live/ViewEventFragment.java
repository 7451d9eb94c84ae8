/*
 * Shows the detail screen for one event instance (PaddedInstance) on top of EventViewFragment.
 * onCreate restores the instance and the enrich flag, and onCreateView loads the instance from the
 * arguments if needed, then tints and wires the quick-action buttons according to whether the
 * calendar account is connected. onActivityCreated builds the EventIcons helper, looks up a
 * geocode for Google events and may queue enrichment. refreshView then rebuilds the information,
 * conference and details sections and picks either the RSVP row or the edit/delete row. Every
 * action creates a fresh EventActions2 for the current instance. The map card calls back into
 * onMapReady to centre on the event's location.
 */
package com.oblavia.android.apps.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.calutil.EventActions2;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons;
import com.oblavia.android.apps.live.calutil.EventViewUtil;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.VenueApi;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149EventXProp;
import com.oblavia.android.apps.live.model.Tech149Geocode;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.model.entities.GoogleConferenceData;
import com.oblavia.android.apps.live.model.entities.GoogleConferenceEntryPoint;
import com.oblavia.android.apps.live.listitem.EventActionItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;

import java.util.List;

public class ViewEventFragment extends EventViewFragment implements com.google.android.gms.maps.OnMapReadyCallback {
    /**
     * The instance everything here reads from. It comes from setEventInstance, saved state or, as
     * a last resort, the fragment arguments.
     */
    private PaddedInstance eventInstance;
    /**
     * Created in onActivityCreated. Until then refreshView returns early, and getNotesProvider
     * returns null.
     */
    private EventIcons eventInfo = null;
    /**
     * Looked up only for Google events. The location-info card appears only when it is non-null.
     */
    private Tech149Geocode geocode = null;
    private LinearLayout informationItems;
    private LinearLayout conferenceItems;
    private LinearLayout detailItems;
    private LinearLayout editDeleteActions;
    private LinearLayout rsvpActions;
    private ImageView rsvpAcceptIcon;
    private ImageView rsvpDeclineIcon;
    private ImageView rsvpTentativeIcon;
    private TextView locationText;
    /**
     * When true, enrichIfNeeded queues enrichment whatever the event's time or weather state. The
     * flag survives recreation through saved state.
     */
    private boolean tryEnrich = false;

    /**
     * Builds the conference section from the first extended property of type 5. It returns true
     * only when the parsed data has at least one non-"more" entry point and cards were built;
     * refreshView uses the result to show or hide conferenceItems.
     */
    private boolean addConferenceItems() {
        Tech149EventXProp xProp = Tech149EventXProp.findFirstOfType(eventProperties, 5);
        if (xProp == null) {
            return false;
        }
        GoogleConferenceData conferenceData = Tech149EventXProp.getConferenceDataForProp(xProp);
        if (conferenceData != null) {
            List<GoogleConferenceEntryPoint> entryPoints = conferenceData.getNonMoreEntryPoints();
            if (entryPoints.size() > 0) {
                // Cleared before rebuilding so that repeated refreshes don't stack duplicate
                // cards. When there are no entry points, the old cards stay, but the caller hides
                // the container.
                conferenceItems.removeAllViews();
                new SectionHeaderItem(getString(R.string.calEvent_conferenceHeader))
                        .createView(inflater, conferenceItems);
                for (GoogleConferenceEntryPoint ep : entryPoints) {
                    // Entry points that have credentials are skipped, so the list can hold only
                    // the summary card, or no cards at all.
                    if (ep.hasCredentials()) {
                        // Entry points with credentials are not listed
                        continue;
                    }
                    EventActionItem.EventActionData eventActionData = new EventActionItem.EventActionData();
                    eventActionData.title = conferenceData.getSolutionKey();
                    eventActionData.subtitle = ep.getDisplayLabel();
                    eventActionData.networkUrl = conferenceData.getSolutionName();
                    eventActionData.iconSize = 32;
                    eventActionData.rowClickListener = (View v) -> onConferenceEntryClick(ep, v);
                    EventViewUtil.addCard(inflater, conferenceItems, eventActionData);
                }
                // Adds a summary card when any entry point is supported. With 3 supported, the
                // subtitle is the calEvent_conferenceEntryPoints string formatted with 3. Tapping
                // it asks for fragment code 68 with the property's event id.
                int countSupported = conferenceData.countSupportedEntryPoints();
                if (countSupported > 0) {
                    EventActionItem.EventActionData eventActionData = new EventActionItem.EventActionData();
                    eventActionData.title = conferenceData.getSolutionKey();
                    eventActionData.subtitle =
                            getString(R.string.calEvent_conferenceEntryPoints, countSupported);
                    eventActionData.networkUrl = conferenceData.getSolutionName();
                    eventActionData.iconSize = 32;
                    eventActionData.rowClickListener = (View v) -> {
                        Bundle args = new Bundle();
                        args.putInt("MainActivity_fragmentNew", 68);
                        args.putLong("MainActivity_eventId", xProp.getEventId());
                        EventBus.publish("event_fragment", args);
                    };
                    EventViewUtil.addCard(inflater, conferenceItems, eventActionData);
                }
                return true;
            } else {
                return false;
            }
        } else {
            Tech149EventXProp.openPropUrl(xProp);
            return false;
        }
    }

    private void onConferenceEntryClick(GoogleConferenceEntryPoint ep, View v) {
        CalendarIntents.openUrl(activity, ep.getUri());
    }

    private void copyEvent() {
        // Each action builds a new EventActions2 with this screen's tag and the current instance,
        // so a click always acts on the instance held at that moment.
        EventActions2 ea = new EventActions2("ViewEventFragment", eventInstance);
        ea.copyEvent(activity);
    }

    private void deleteEvent() {
        EventActions2 ea = new EventActions2("ViewEventFragment", eventInstance);
        ea.deleteEvent(activity);
    }

    private void editEvent() {
        EventActions2 ea = new EventActions2("ViewEventFragment", eventInstance);
        ea.editEvent(activity);
    }

    @Override
    public String getScreenName() {
        return "ViewEventFragment";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_view_event;
    }

    @Override
    protected Tech149Event getEvent() {
        return eventInstance == null ? null : eventInstance.getEvent();
    }

    @Override
    protected long getInstanceTime() {
        // Returns -1 when no instance is loaded; otherwise returns the adjusted start.
        return eventInstance == null ? -1 : eventInstance.getAdjustedStart();
    }

    @Override
    protected EventIcons getNotesProvider() {
        return eventInfo;
    }

    /**
     * Asks for fragment code 56 with the instance and scope 1. It is reached from the gear on the
     * information header.
     */
    private void openPersonalizeFragment() {
        Bundle args = new Bundle();
        args.putInt("MainActivity_fragmentNew", 56);
        args.putParcelable("MainActivity_eventInstance", eventInstance);
        args.putInt("personalizeEventInfoFragment_scope", 1);
        EventBus.publish("event_fragment", args);
    }

    private void openMapView() {
        EventActions2 ea = new EventActions2("ViewEventFragment", eventInstance);
        ea.openMap(activity);
    }

    private void openLocationInfo() {
        EventActions2 ea = new EventActions2("ViewEventFragment", eventInstance);
        ea.viewLocationInfo(activity);
    }

    private void openNearby() {
        EventActions2 ea = new EventActions2("ViewEventFragment", eventInstance);
        ea.viewNearby(activity);
    }

    private void openWeather() {
        EventActions2 ea = new EventActions2("ViewEventFragment", eventInstance);
        ea.viewWeather(activity);
    }

    static boolean isMapShown(Context context) {
        // Defaults to true, so the map is shown until the preference is toggled.
        return Tech149Profile.getBoolean(context, "eventViewShowMap", true);
    }

    static void toggleMapShown(Context context) {
        boolean showMap = isMapShown(context);
        // Writes the inverse of the current value. The change takes effect on the next
        // refreshView, which checks isMapShown.
        Tech149Profile.setBoolean(context, "eventViewShowMap", !showMap, false);
    }

    /**
     * onViewClicked passes 1 for accept, 2 for decline and 4 for tentative. refreshView compares
     * the event status with the same codes to grey out the response already given.
     */
    private void setRsvpStatus(int statusCode) {
        EventActions2 ea = new EventActions2("ViewEventFragment", eventInstance);
        ea.respondRsvp(activity, statusCode);
    }

    private void shareEvent() {
        EventActions2 ea = new EventActions2("ViewEventFragment", eventInstance);
        ea.shareEvent(activity);
    }

    /**
     * Queues enrichment when tryEnrich is set, or when the instance has ended and needsWeather
     * (mode 2) reports missing weather. An event that ended an hour ago without weather is queued;
     * a future event is queued only if tryEnrich is true. Called from onActivityCreated and after
     * each calendar action.
     */
    private void enrichIfNeeded() {
        if (eventInstance == null) {
            return;
        }
        boolean inPast = eventInstance.getAdjustedEnd() < System.currentTimeMillis();
        if (tryEnrich || (inPast && EvUtilEnrichEvent.needsWeather(activity, 2, eventInstance))) {
            EvUtilEnrichEvent.enqueueEnrich(activity, eventInstance, 2);
        }
    }

    @Override
    protected void refreshView() {
        super.refreshView();

        Tech149Event event = getEvent();
        // Needs both the event and eventInfo, which is built in onActivityCreated. A refresh
        // before that leaves only what the base class draws.
        if (event == null || eventInfo == null) {
            return;
        }

        Tech149Calendar calendar = event.getCalendar(activity);
        if (calendar == null) {
            return;
        }

        // Decides whether the account card or the calendar cards appear, and whether the RSVP
        // icons are active.
        boolean connectedCalendar = calendar.isAccountConnected(activity);

        String countdownText = EventDateTimeText.countdownText(activity, eventInstance);
        // The subheader is the date summary and the countdown, joined with a bullet.
        String subHeaderText = Utility.joinNonEmpty(
                EventDateTimeText.eventDateSummary(activity, eventInstance),
                countdownText, " \u2022 ");

        setDateTimeHeader(EventViewUtil.formatDateRange(eventInstance));
        setDateTimeSubHeader(subHeaderText);
        setTitle(eventInfo.buildTitleText(activity));
        Utility.setTextOrHide(locationText, eventInfo.buildDescriptionText(activity));

        // The information section exists only for events with a location; otherwise it is hidden.
        if (event.hasLocation()) {
            informationItems.removeAllViews();

            SectionHeaderItem headerItem = new SectionHeaderItem(
                    getString(R.string.personalize_titleContentServices));
            headerItem.setSettingsListener(new SectionHeaderItem.SettingsListener() {
                @Override
                public void onSettingsClicked() {
                    openPersonalizeFragment();
                }
            });
            headerItem.createView(inflater, informationItems);

            // The header alone does not count. If no card is added below, the whole section is
            // hidden, header included.
            boolean groupUsed = false;

            // Current weather gets one of three titles: a historical date-and-time title when the
            // weather time data has mInfo 0, a title naming the locality when there is one, and a
            // generic title otherwise.
            if (eventInstance.isWeatherCurrent()) {
                String weatherDescription = eventInstance.getWeatherText();
                String temperature = eventInstance.getTemperature();
                String locality = eventInstance.getWeatherLocality();
                PaddedInstance.TimeForWeatherData timeForWeatherData =
                        eventInstance.getTimeForWeatherData();
                EventActionItem.EventActionData eventActionData = new EventActionItem.EventActionData();
                if (timeForWeatherData != null
                        && timeForWeatherData.mInfo == 0) {
                    eventActionData.title =
                            getString(R.string.weather_historicalDateTime,
                                    EventDateTimeText.formatDate(timeForWeatherData.mTimeInMillis, false),
                                    EventDateTimeText.formatTimeNow(timeForWeatherData.mTimeInMillis));
                } else if (!Utility.isEmpty(locality)) {
                    eventActionData.title =
                            getString(R.string.moduleAction_calEventWeatherLocality, locality);
                } else {
                    eventActionData.title = getString(R.string.moduleAction_calEventWeather);
                }
                eventActionData.subtitle = Utility.joinNonEmpty(weatherDescription, temperature, " \u2022 ");
                eventActionData.bitmap = eventInstance.getWeatherBitmap(activity, 36);
                eventActionData.iconSize = 36;
                eventActionData.iconTint = getColorScheme();
                eventActionData.rowClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openWeather();
                    }
                };
                EventViewUtil.addCard(inflater, informationItems, eventActionData);
                groupUsed = true;
            } else if (EvUtilEnrichEvent.needsWeather(activity, 2, eventInstance)) {
                PaddedInstance.TimeForWeatherData timeForWeatherData =
                        eventInstance.getTimeForWeatherData();
                boolean historicalWeather = (timeForWeatherData != null
                        && timeForWeatherData.mInfo == 0);
                EventActionItem.EventActionData eventActionData = new EventActionItem.EventActionData();
                eventActionData.title = getString(R.string.detailAction_weather);
                eventActionData.subtitle = getString(
                        historicalWeather ? R.string.main_weatherLoadingHistoricalData
                                : R.string.main_weatherLoadingForecast);
                eventActionData.fallbackIconRes = R.drawable.weather_partly_cloudy_day_90;
                eventActionData.iconSize = 36;
                eventActionData.iconTint = getColorScheme();
                EventViewUtil.addCard(inflater, informationItems, eventActionData);
                groupUsed = true;
            }

            // Karte einblenden
            if (isMapShown(activity)) {
                EventViewUtil.addMap(inflater, informationItems, this);
                groupUsed = true;
            }

            // Requires the geocode, which onActivityCreated looks up only for Google events.
            if (geocode != null && eventInfo != null) {
                // Weitere Infos ueber den Ort
                EventActionItem.EventActionData eventActionData = new EventActionItem.EventActionData();
                eventActionData.title = getString(R.string.calEvent_locationInfos);
                eventActionData.subtitle = getString(R.string.calEvent_locationInfosText2);
                eventActionData.applyImage(activity, eventInfo);
                eventActionData.rowClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLocationInfo();
                    }
                };
                EventViewUtil.addCard(inflater, informationItems, eventActionData);
                groupUsed = true;
            }

            // Orte in der naehe Suchen
            if (!VenueApi.isAllProvidersOff(activity)) {
                EventActionItem.EventActionData eventActionData = new EventActionItem.EventActionData();
                eventActionData.title = getString(R.string.calEvent_nearby);
                eventActionData.subtitle = getString(R.string.calEvent_nearbyText2);
                eventActionData.fallbackIconRes = R.drawable.action_explore_40;
                eventActionData.iconTint = getColorScheme();
                eventActionData.rowClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openNearby();
                    }
                };
                EventViewUtil.addCard(inflater, informationItems, eventActionData);
                groupUsed = true;
            }

            informationItems.setVisibility(groupUsed ? View.VISIBLE : View.GONE);
        } else {
            informationItems.setVisibility(View.GONE);
        }

        // Built after the information section, whether or not the event has a location.
        boolean conferenceUsed = addConferenceItems();
        conferenceItems.setVisibility(conferenceUsed ? View.VISIBLE : View.GONE);

        // Aktionen im Details Bereich hinzufuegen
        detailItems.removeAllViews();
        new SectionHeaderItem(getString(R.string.calEvent_detailHeader))
                .createView(inflater, detailItems);

        // A disconnected calendar gets only the account card. A connected one gets the dirty card
        // when its builder returns non-null, then the calendar card.
        if (!connectedCalendar) {
            EventActionItem.EventActionData eventActionData = buildAccountItem(calendar);
            EventViewUtil.addCard(inflater, detailItems, eventActionData);
        } else {
            EventActionItem.EventActionData eventActionData = buildDirtyItem(calendar, event);
            if (eventActionData != null) {
                EventViewUtil.addCard(inflater, detailItems, eventActionData);
            }

            eventActionData = buildCalendarItem(calendar, event);
            EventViewUtil.addCard(inflater, detailItems, eventActionData);
        }

        // The guest, recurrence, exception and reminder cards follow in this order for every
        // event.
        EventActionItem.EventActionData eventActionData = buildGuestItem(event);
        EventViewUtil.addCard(inflater, detailItems, eventActionData);

        eventActionData = buildRecurrenceItem(event);
        EventViewUtil.addCard(inflater, detailItems, eventActionData);

        eventActionData = buildExceptionItem(event);
        EventViewUtil.addCard(inflater, detailItems, eventActionData);

        eventActionData = buildReminderItem(calendar, event,
                eventInstance.getAdjustedStart());
        EventViewUtil.addCard(inflater, detailItems, eventActionData);

        // Counts as editable only when the status is not 16, the source is not "outlook_calendar"
        // and the calendar is not owned by another user.
        boolean isEditable =
                ((event.getStatus() != 16)
                        && !Utility.stringEquals(event.getSource(),
                        "outlook_calendar")
                        && !calendar.isOwnedByOtherUser());

        // The two action rows are exclusive: one of them is visible and the other gone, depending
        // on isEditable.
        if (isEditable) {

            // With a connected account, only the icon for the current response is greyed. Status
            // 2, for example, greys decline and leaves accept and tentative in the colour scheme.
            // Without a connected account, all three are greyed, and onCreateView left them
            // without listeners.
            if (connectedCalendar) {
                int eventStatus = event.getStatus();
                rsvpAcceptIcon.setColorFilter((eventStatus == 1
                        ? ThemeColors.inactiveColor : getColorScheme()));
                rsvpDeclineIcon.setColorFilter((eventStatus == 2
                        ? ThemeColors.inactiveColor : getColorScheme()));
                rsvpTentativeIcon.setColorFilter((eventStatus == 4
                        ? ThemeColors.inactiveColor : getColorScheme()));
            } else {
                rsvpAcceptIcon.setColorFilter(ThemeColors.inactiveColor);
                rsvpDeclineIcon.setColorFilter(ThemeColors.inactiveColor);
                rsvpTentativeIcon.setColorFilter(ThemeColors.inactiveColor);
            }

            editDeleteActions.setVisibility(View.GONE);
            rsvpActions.setVisibility(View.VISIBLE);
        } else {
            editDeleteActions.setVisibility(View.VISIBLE);
            rsvpActions.setVisibility(View.GONE);
        }

    }

    @Override
    @SuppressLint("NonConstantResourceId")
    protected void onViewClicked(View view) {
        // Only layouts passed to bindClick in onCreateView can reach this switch.
        switch (view.getId()) {
            case R.id.eventViewAction_editLayout:
                editEvent();
                break;
            case R.id.eventViewAction_deleteLayout:
                deleteEvent();
                break;
            case R.id.eventViewAction_copyLayout:
                copyEvent();
                break;
            case R.id.eventViewAction_shareLayout:
                shareEvent();
                break;
            case R.id.eventViewAction_rsvpAcceptLayout:
                setRsvpStatus(1);
                break;
            case R.id.eventViewAction_rsvpDeclineLayout:
                setRsvpStatus(2);
                break;
            case R.id.eventViewAction_rsvpTentativeLayout:
                setRsvpStatus(4);
                break;
        }
    }

    @Override
    protected void handleCalendarAction(int actionId, long modifier) {
        super.handleCalendarAction(actionId, modifier);
        // A calendar action can change the instance's state, so the enrichment check runs again
        // afterwards.
        enrichIfNeeded();
    }

    @Override
    protected void onAudienceClicked() {
        EventActions2 ea = new EventActions2("ViewEventFragment", eventInstance);
        ea.viewCalendarHistory(activity);
    }

    @Override
    protected void onAttendeesClicked() {
        EventActions2 ea = new EventActions2("ViewEventFragment", eventInstance);
        ea.viewGuests(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Needs eventInstance to be non-null by this point, either from onCreate or onCreateView,
        // because it is dereferenced directly.
        super.onActivityCreated(savedInstanceState);
        eventInfo = new EventIcons(activity, eventInstance);
        // Links are parsed once here, before any refresh asks eventInfo for title or description
        // text.
        eventInfo.parseLinks(activity);

        if (Tech149Geocode.isGoogleEvent(eventInstance.getEvent())) {
            geocode = Tech149Geocode.findForEvent(activity, eventInstance.getEvent());
        }

        enrichIfNeeded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A restored instance takes precedence; onCreateView loads from the arguments only
            // when this left the field null.
            eventInstance = savedInstanceState.getParcelable("ViewEventFragment_currentEventInstance");
            tryEnrich = savedInstanceState.getBoolean("ViewEventFragment_tryEnrich", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // If the base class returns no view, nothing here is bound.
        if (v == null) {
            return null;
        }

        if (eventInstance == null) {
            eventInstance = loadInstanceFromArguments();
        }

        locationText = v.findViewById(R.id.eventView_locationText);
        // Makes links in the location text respond to taps.
        locationText.setMovementMethod(LinkMovementMethod.getInstance());
        informationItems = v.findViewById(R.id.eventView_informationItems);
        conferenceItems = v.findViewById(R.id.eventView_conferenceItems);
        detailItems = v.findViewById(R.id.eventView_detailItems);
        editDeleteActions = v.findViewById(R.id.eventView_actionEditDelete);
        rsvpActions = v.findViewById(R.id.eventView_actionRSVP);

        // Row click listeners for quick action buttons
        LinearLayout editActionLayout = v.findViewById(R.id.eventViewAction_editLayout);
        LinearLayout deleteActionLayout = v.findViewById(R.id.eventViewAction_deleteLayout);
        LinearLayout copyActionLayout = v.findViewById(R.id.eventViewAction_copyLayout);
        LinearLayout shareActionLayout = v.findViewById(R.id.eventViewAction_shareLayout);

        LinearLayout acceptActionLayout = v.findViewById(R.id.eventViewAction_rsvpAcceptLayout);
        LinearLayout declineActionLayout = v.findViewById(R.id.eventViewAction_rsvpDeclineLayout);
        LinearLayout tentativeActionLayout =
                v.findViewById(R.id.eventViewAction_rsvpTentativeLayout);

        // Action buttons for icon color
        ImageView deleteActionImage = v.findViewById(R.id.eventViewAction_delete);
        ImageView editActionImage = v.findViewById(R.id.eventViewAction_edit);
        ImageView copyActionImage = v.findViewById(R.id.eventViewAction_copy);
        ImageView shareActionImage = v.findViewById(R.id.eventViewAction_share);

        rsvpAcceptIcon = v.findViewById(R.id.eventViewAction_rsvpAccept);
        rsvpDeclineIcon = v.findViewById(R.id.eventViewAction_rsvpDecline);
        rsvpTentativeIcon = v.findViewById(R.id.eventViewAction_rsvpTentative);

        boolean hasInstanceErrors = isInstanceMissing(eventInstance);
        // Starts as true, so with no event every button counts as connected.
        boolean calendarIsConnected = true;
        if (getEvent() != null) {
            Tech149Calendar calendar = getEvent().getCalendar(activity);
            calendarIsConnected = calendar != null && calendar.isAccountConnected(activity);
        }

        // Delete needs a connected account. Edit also needs an instance without errors. Copy and
        // share are always accented.
        deleteActionImage.setColorFilter(calendarIsConnected ? getThemeAccent() : getThemeColor());
        editActionImage.setColorFilter(!hasInstanceErrors && calendarIsConnected
                ? getThemeAccent() : getThemeColor());
        copyActionImage.setColorFilter(getThemeAccent());
        shareActionImage.setColorFilter(getThemeAccent());

        // The listeners follow the tints above: a greyed button gets no listener, and the RSVP
        // buttons are wired only when the account is connected.
        if (!hasInstanceErrors && calendarIsConnected) {
            bindClick(editActionLayout);
        }
        if (calendarIsConnected) {
            bindClick(deleteActionLayout);
            bindClick(acceptActionLayout);
            bindClick(declineActionLayout);
            bindClick(tentativeActionLayout);
        }
        bindClick(copyActionLayout);
        bindClick(shareActionLayout);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written even when null, so a restore can put back a null instance; onCreateView then
        // falls back to the arguments.
        outState.putParcelable("ViewEventFragment_currentEventInstance", eventInstance);
        outState.putBoolean("ViewEventFragment_tryEnrich", tryEnrich);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (eventInstance == null) {
            return;
        }
        Tech149Event localEvent = eventInstance.getEvent();
        if (localEvent == null) {
            return;
        }
        if (googleMap == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        try {
            // Initializes the Maps SDK before CameraUpdateFactory and the map style are used.
            com.google.android.gms.maps.MapsInitializer.initialize(getAppContext());
            Location location = localEvent.getLocation();

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Centres on the event's location at zoom 13 and places one marker there.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
            MarkerOptions options = new MarkerOptions();
            options.position(latLng);
            googleMap.addMarker(options);

            // Map type 1 is GoogleMap.MAP_TYPE_NORMAL.
            googleMap.setMapType(1);
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng position) {
                    openMapView();
                }
            });

            // In dark mode, a night style is loaded from a raw resource.
            if (DesignTheme.isDarkMode()) {
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.mapstyle_night));
            }
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getScreenName(),
                    "EXCEPTION e=" + e);
        }
    }

    /**
     * When called before onCreateView, this instance is used and the arguments are not read.
     */
    public void setEventInstance(PaddedInstance eventInstance) {
        this.eventInstance = eventInstance;
    }

    /**
     * Read by enrichIfNeeded; set it before onActivityCreated so that the first check sees it.
     */
    void setTryEnrich(boolean tryEnrich) {
        this.tryEnrich = tryEnrich;
    }

}
