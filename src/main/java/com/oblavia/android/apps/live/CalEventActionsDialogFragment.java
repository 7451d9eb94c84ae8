/*
 * Builds a dialog for one calendar event instance: a header with the event icon, time range, title
 * and a date summary, then rows of action buttons. onCreateView restores a saved instance, fills
 * the header, shows either RSVP buttons or edit, delete and copy buttons, looks up a geocode, then
 * binds the primary and location actions. Each enabled button is wired through
 * setActionClickListener to onActionClick. That method dispatches to a handler, which passes the
 * work to EventActions2, CalendarIntents or the EventBus and then dismisses the dialog. Labels and
 * a default weather bitmap are loaded once into static fields that every dialog shares. A
 * Subscription created in onCreateView is active from onStart to onStop and refreshes the location
 * actions.
 */
package com.oblavia.android.apps.live;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.calutil.EventActions2;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.GooglePlayServices;
import com.oblavia.android.apps.live.integration.VenueApi;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149CalAudience;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Geocode;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Place;
import com.oblavia.android.apps.live.widget.BaseDialog;
import com.oblavia.android.apps.live.widget.DayIconView;
import com.oblavia.android.apps.live.widget.NetworkImageView;

import java.util.Locale;

public class CalEventActionsDialogFragment extends BaseDialog {

    /**
     * Static caches filled by loadResources and shared by every dialog instance;
     * bindPrimaryActions and refreshLocationViews read them, so loadResources must run first.
     */
    private static String guestsLabel;
    private static String singleAttendeeLabel;
    private static String attendeeFormat;
    /**
     * Default weather icon, already scaled to 36 dp; refreshLocationViews uses it whenever the
     * instance has no weather bitmap of its own.
     */
    private static Bitmap weatherBitmap;
    private static String weatherLabel;
    private PaddedInstance instance;
    private Tech149Event event;
    private MainActivity activity;
    private Subscription calendarReceiver;
    /**
     * Forwarded to the view-event fragment from onEdit; in refreshLocationViews it also queues an
     * enrichment job on every refresh.
     */
    private boolean tryEnrich = false;
    /**
     * Created in bindPrimaryActions; onCall checks it for null because the dialog may be dismissed
     * before that method has run.
     */
    private EventIcons geoHelper = null;
    /**
     * Looked up only when Tech149Geocode.isGoogleEvent accepts the event, so it stays null for
     * other sources; every use checks for null first.
     */
    private Tech149Geocode geocode = null;
    /**
     * Kept as fields rather than locals because refreshLocationViews runs again from the calendar
     * subscription after onCreateView has returned.
     */
    private LinearLayout mapLayout;
    private LinearLayout nearbyLayout;
    private LinearLayout weatherLayout;
    private ImageView mapIcon;
    private ImageView nearbyIcon;
    private ImageView weatherIcon;
    private TextView weatherText;

    /**
     * The instance, event and flag are set directly on fields rather than in an arguments bundle,
     * so after recreation only the instance comes back, through onSaveInstanceState. With a null
     * instance, event stays null and tryEnrich stays false.
     */
    public static CalEventActionsDialogFragment newInstance(PaddedInstance instance, boolean tryEnrich) {
        final CalEventActionsDialogFragment mInstance = new CalEventActionsDialogFragment();
        mInstance.instance = instance;
        if (null != instance)
        {
            mInstance.event = instance.getEvent();
            mInstance.tryEnrich = tryEnrich;
        }
        mInstance.setWidthRatio(0.9);

        return mInstance;
    }

    /**
     * Binds the call, reach-out and share-or-detail buttons. It reads geocode, so onCreateView
     * must look that up first. showRSVP decides whether the third slot is share or detail.
     */
    private void bindPrimaryActions(final View layout, final boolean showRSVP)
    {
        final LinearLayout call = (LinearLayout) layout.findViewById(R.id.eventAction_callLayout);
        final LinearLayout reachOut = (LinearLayout) layout.findViewById(R.id.eventAction_reachOutLayout);
        final LinearLayout share = (LinearLayout) layout.findViewById(R.id.eventAction_shareLayout);
        final LinearLayout detail = (LinearLayout) layout.findViewById(R.id.eventAction_detailLayout);
        final ImageView callIcon = (ImageView) layout.findViewById(R.id.eventAction_call);
        final ImageView shareIcon = (ImageView) layout.findViewById(R.id.eventAction_share);
        final ImageView reachOutIcon = (ImageView) layout.findViewById(R.id.eventAction_reachOut);
        final ImageView detailIcon = (ImageView) layout.findViewById(R.id.eventAction_detail);
        final TextView reachOutText = (TextView) layout.findViewById(R.id.eventAction_reachOutText);
        final TextView callText = (TextView) layout.findViewById(R.id.eventAction_callText);

        shareIcon.setColorFilter(getAccentColor());

        geoHelper = new EventIcons(activity,instance);

        // The place phone number from the geocode is a fallback for events that carry no number of
        // their own.
        final boolean hasNumberToDial = null != geocode && geocode.hasGPlacePhone();

        // The call button is greyed out and gets no listener only when neither the event nor the
        // geocode has a number.
        if (!geoHelper.hasPhoneNumber(activity) && !hasNumberToDial)
        {
            callIcon.setColorFilter(ThemeColors.disabledColor);
        }
        else
        {
            callIcon.setColorFilter(getAccentColor());
            setActionClickListener(call);

            // This branch is reached with no event phone only if hasNumberToDial was true, so
            // geocode is non-null here; the label then shows the place number.
            if (!geoHelper.hasPhoneNumber(activity))
            {
                if (!Utility.isNullOrEmpty(geocode.getGPlacePhone()))
                {
                    callText.setText(geocode.getGPlacePhone());
                }
            }
        }

        // The reach-out button lists guests when showRsvpFlag holds. Otherwise it links to the
        // place website or stays disabled. showRsvpFlag may reload the event or its attendees as a
        // side effect.
        if (showRsvpFlag())
        {
            final int attendeeCount = event.getAttendeeCount();
            // Exactly one attendee uses the singular label; any other count is formatted into
            // attendeeFormat with Locale.US, so a count of 3 puts "3" into the pattern.
            if (attendeeCount == 1)
            {
                reachOutText.setText(singleAttendeeLabel);
            }
            else
                reachOutText.setText(String.format(Locale.US, attendeeFormat, attendeeCount));
            reachOutIcon.setColorFilter(getAccentColor());
            setActionClickListener(reachOut);
        }
        else
        {
            boolean hasWebLink = false;
            if (null != geocode && geocode.hasGPlaceWebsite())
            {
                hasWebLink = true;
            }

            if (hasWebLink)
            {
                // The filter is cleared so the web bitmap keeps its own colours instead of the
                // accent tint.
                reachOutIcon.clearColorFilter();
                reachOutIcon.setImageBitmap(EventIcons.getWebBitmap(activity));
                String website = geocode.getGPlaceWebsite();
                if (null != website)
                {
                    // The scheme prefix is removed only from the label text; onReachOut still
                    // opens the full website value from the geocode.
                    website = website.replace("http://", "");
                    website = website.replace("https://", "");
                }
                reachOutText.setText(website);
                setActionClickListener(reachOut);
            }
            else
            {
                // With neither guests nor a website, the button keeps the guests label and gets no
                // click listener.
                reachOutIcon.setColorFilter(ThemeColors.disabledColor);
                reachOutText.setText(guestsLabel);
            }
        }

        // Exactly one of share and detail is visible. Detail replaces share when RSVP buttons take
        // the place of the edit row.
        if (!showRSVP)
        {
            share.setVisibility(View.VISIBLE);
            detail.setVisibility(View.GONE);
            setActionClickListener(share);
        }
        else
        {
            share.setVisibility(View.GONE);
            detail.setVisibility(View.VISIBLE);
            detailIcon.setColorFilter(getAccentColor());
            setActionClickListener(detail);
        }
    }

    /**
     * A read-only event gets the detail label and search icon in place of edit. onEdit makes the
     * same isReadOnly check to choose between opening the view fragment and opening the editor.
     * Edit, delete and copy are always clickable.
     */
    private void bindEditDeleteActions(final View layout)
    {
        final LinearLayout editLayout = (LinearLayout) layout.findViewById(R.id.eventAction_editLayout);
        final LinearLayout deleteLayout = (LinearLayout) layout.findViewById(R.id.eventAction_deleteLayout);
        final LinearLayout copyLayout = (LinearLayout) layout.findViewById(R.id.eventAction_copyLayout);
        final ImageView deleteIcon = (ImageView) layout.findViewById(R.id.eventAction_delete);
        final ImageView editIcon = (ImageView) layout.findViewById(R.id.eventAction_edit);
        final ImageView copyIcon = (ImageView) layout.findViewById(R.id.eventAction_copy);
        final TextView editText = (TextView) layout.findViewById(R.id.eventAction_editText);

        if (event.isReadOnly(activity))
        {
            editText.setText(R.string.detailAction_detail);
            editIcon.setImageResource(R.drawable.action_search_40);
        }
        else
        {
            editText.setText(R.string.detailAction_edit);
            editIcon.setImageResource(R.drawable.action_edit_40);
        }
        deleteIcon.setColorFilter(getAccentColor());
        editIcon.setColorFilter(getAccentColor());
        copyIcon.setColorFilter(getAccentColor());

        setActionClickListener(editLayout);
        setActionClickListener(deleteLayout);
        setActionClickListener(copyLayout);
    }

    private void bindLocationViews(final View layout)
    {
        mapLayout = layout.findViewById(R.id.eventAction_mapLayout);
        nearbyLayout = layout.findViewById(R.id.eventAction_nearbyLayout);
        weatherLayout = layout.findViewById(R.id.eventAction_weatherLayout);
        mapIcon = (ImageView) layout.findViewById(R.id.eventAction_map);
        nearbyIcon = (ImageView) layout.findViewById(R.id.eventAction_nearby);
        weatherIcon = (ImageView) layout.findViewById(R.id.eventAction_weatherIcon);
        weatherText = (TextView) layout.findViewById(R.id.eventAction_weatherText);

        refreshLocationViews();
    }

    /**
     * The button that matches the current response is greyed out and gets no listener, so the user
     * can only pick a different answer. For example, a response of 2 leaves accept and tentative
     * accented and clickable, while decline is grey.
     */
    private void bindRsvpButtons(final View layout)
    {
        final int response = event.getStatus();
        final LinearLayout accept = (LinearLayout) layout.findViewById(R.id.rsvp_acceptLayout);
        final LinearLayout decline = (LinearLayout) layout.findViewById(R.id.rsvp_declineLayout);
        final LinearLayout tentative = (LinearLayout) layout.findViewById(R.id.rsvp_tentativeLayout);
        final ImageView acceptIcon = (ImageView) layout.findViewById(R.id.rsvp_accept);
        final ImageView declineIcon = (ImageView) layout.findViewById(R.id.rsvp_decline);
        final ImageView tentativeIcon = (ImageView) layout.findViewById(R.id.rsvp_tentative);

        if (1 != response)
        {
            setActionClickListener(accept);
        }

        if (2 != response)
        {
            setActionClickListener(decline);
        }

        if (4 != response)
        {
            setActionClickListener(tentative);
        }

        // 1 = accepted, 2 = declined, 4 = tentative
        switch (response)
        {
            case 1:
                acceptIcon.setColorFilter(ThemeColors.disabledColor);
                declineIcon.setColorFilter(getAccentColor());
                tentativeIcon.setColorFilter(getAccentColor());
                break;
            case 2:
                declineIcon.setColorFilter(ThemeColors.disabledColor);
                acceptIcon.setColorFilter(getAccentColor());
                tentativeIcon.setColorFilter(getAccentColor());
                break;
            case 4:
                tentativeIcon.setColorFilter(ThemeColors.disabledColor);
                acceptIcon.setColorFilter(getAccentColor());
                declineIcon.setColorFilter(getAccentColor());
                break;
            // Any other status, including an unanswered one, leaves all three answers enabled.
            default:
                acceptIcon.setColorFilter(getAccentColor());
                declineIcon.setColorFilter(getAccentColor());
                tentativeIcon.setColorFilter(getAccentColor());
                break;
        }
    }

    /**
     * True only when the event exists, has attendee data, is not from the source that
     * isFacebookEvent matches, and has at least one attendee after any loading. bindPrimaryActions
     * and onReachOut both call it, so the reload work can run more than once.
     */
    private boolean showRsvpFlag()
    {
        if (null == event)
        {
            return false;
        }

        if (!event.hasAttendeeData())
        {
            return false;
        }

        if (isFacebookEvent())
        {
            return false;
        }

        if (!event.hasAttendees())
        {
            // Reload the event, then load the attendees directly if they are still missing.
            Tech149Instance.tryResolveEvent(activity, event.getCacheId());
            // loadAttendees is skipped only if resolving the event already left attendees on this
            // event object.
            if (!event.hasAttendees())
            {
                event.loadAttendees(activity);
            }
        }

        // Both checks are needed: attendees may be present while the count is still zero.
        if (event.hasAttendees() && event.getAttendeeCount() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Each static is filled only while it is null, so the first dialog pays the cost and later
     * dialogs reuse the values. It uses the fragment's Resources, which is why it runs inside
     * onCreateView.
     */
    private void loadResources()
    {
        Resources resources = getResources();

        if (null == weatherBitmap)
        {
            weatherBitmap = Utility.decodeResourceBitmap(resources, R.drawable.weather_partly_cloudy_day_90, 36, true, false);
            // The decoded bitmap is scaled to 36 times the display density, so a density of 2.0
            // gives a 72 by 72 pixel icon.
            final int size = (int)(AppConfig.getDensity()*36);
            weatherBitmap = Utility.scaleBitmap(weatherBitmap, size, size);
        }
        if (null == weatherLabel)
        {
            weatherLabel = resources.getString(R.string.detailAction_weather);
        }
        if (null == attendeeFormat)
        {
            attendeeFormat = resources.getString(R.string.calEvent_attendeeDetail);
        }
        if (null == guestsLabel)
        {
            guestsLabel = resources.getString(R.string.calEvent_guests);
        }
        if (null == singleAttendeeLabel)
        {
            singleAttendeeLabel = resources.getString(R.string.calEvent_attendeeDetailSingle);
        }
    }

    private boolean isFacebookEvent()
    {
        if (null == event)
        {
            return false;
        }
        // A null event never counts as this source; otherwise the decision rests only on the
        // source string.
        return Utility.stringEquals(event.getSource(),"facebook_calendar");
    }

    private boolean isOutlookEvent()
    {
        if (null == event)
        {
            return false;
        }
        return Utility.stringEquals(event.getSource(), "outlook_calendar");
    }

    /**
     * Dispatches on the id of the clicked layout. Each RSVP layout passes its response code to
     * onRsvp, using the codes noted in bindRsvpButtons. An unknown id does nothing and the dialog
     * stays open.
     */
    private void onActionClick(View actionView)
    {
        switch (actionView.getId())
        {
        case R.id.eventAction_callLayout:
            onCall();
            break;
        case R.id.eventAction_copyLayout:
            onCopy();
            break;
        case R.id.eventAction_deleteLayout:
            onDelete();
            break;
        case R.id.eventAction_detailLayout:
            onDetail();
            break;
        case R.id.eventAction_editLayout:
            onEdit();
            break;
        case R.id.eventAction_mapLayout:
            onMap();
            break;
        case R.id.eventAction_nearbyLayout:
            onNearby();
            break;
        case R.id.eventAction_reachOutLayout:
            onReachOut();
            break;
        case R.id.eventAction_shareLayout:
            onShare();
            break;
        case R.id.eventAction_weatherLayout:
            onWeather();
            break;
        case R.id.rsvp_acceptLayout:
            onRsvp(1);
            break;
        case R.id.rsvp_declineLayout:
            onRsvp(2);
            break;
        case R.id.rsvp_tentativeLayout:
            onRsvp(4);
            break;
        default:
            break;
        }
    }

    /**
     * Prefers the event's own number through geoHelper and falls back to the geocode place number.
     * The dialog closes even when neither number exists.
     */
    private void onCall()
    {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventActionsDialogFragment", "onCall");
        if (null != geoHelper && geoHelper.hasPhoneNumber(activity))
        {
            geoHelper.dialPhone(activity);
        }
        else
        {
            if (null != geocode && geocode.hasGPlacePhone())
            {
                CalendarIntents.dialNumber(activity, geocode.getGPlacePhone());
            }
        }
        dismiss();
    }

    private void onCopy()
    {
        // Each handler builds a fresh EventActions2 for the current instance and tags it with this
        // class name.
        final EventActions2 actions = new EventActions2("CalEventActionsDialogFragment", instance);
        actions.copyEvent(activity);
        dismiss();
    }

    private void onDelete()
    {
        final EventActions2 actions = new EventActions2("CalEventActionsDialogFragment", instance);
        actions.deleteEvent(activity);
        dismiss();
    }

    /**
     * Returns without dismissing when there is no event. A read-only event is published on the
     * event_fragment topic with fragment code 54, the instance and tryEnrich. An editable event
     * goes to the editor through EventActions2.
     */
    private void onEdit()
    {
        if (null == instance || null == instance.getEvent())
        {
            return;
        }

        if (instance.getEvent().isReadOnly(activity))
        {
            final Bundle extras = new Bundle();
            extras.putInt("MainActivity_fragmentNew", 54);
            extras.putParcelable("MainActivity_eventInstance", instance);
            extras.putBoolean("ViewEventFragment_tryEnrich", tryEnrich);
            EventBus.publish("event_fragment", extras);
        }
        else
        {
            final EventActions2 actions = new EventActions2("CalEventActionsDialogFragment", instance);
            actions.editEvent(activity);
        }
        dismiss();
    }

    private void onMap()
    {
        final EventActions2 actions = new EventActions2("CalEventActionsDialogFragment", instance);
        actions.openMap(activity);
        dismiss();
    }

    private void onNearby()
    {
        final EventActions2 actions = new EventActions2("CalEventActionsDialogFragment", instance);
        actions.viewNearby(activity);
        dismiss();
    }

    private void onRsvp(int RSVP)
    {
        final EventActions2 actions = new EventActions2("CalEventActionsDialogFragment", instance);
        actions.respondRsvp(activity, RSVP);
        dismiss();
    }

    /**
     * Repeats the choice bindPrimaryActions made, but evaluates showRsvpFlag again at click time.
     * If neither guests nor a website applies, the dialog only closes.
     */
    private void onReachOut()
    {
        if (showRsvpFlag())
        {
            final EventActions2 actions = new EventActions2("CalEventActionsDialogFragment", instance);
            actions.viewGuests(activity);
        }
        else
        {
            boolean hasWebLink = false;
            if (null != geocode && geocode.hasGPlaceWebsite())
            {
                hasWebLink = true;
            }
            if (hasWebLink)
            {
                CalendarIntents.openUrl(activity, geocode.getGPlaceWebsite());
            }
        }
        dismiss();
    }

    private void onShare()
    {
        final EventActions2 actions = new EventActions2("CalEventActionsDialogFragment", instance);
        actions.shareEvent(activity);
        dismiss();
    }

    /**
     * Sends the same event_fragment request as the read-only branch of onEdit, but without the
     * tryEnrich extra.
     */
    private void onDetail()
    {
        final Bundle extras = new Bundle();
        extras.putInt("MainActivity_fragmentNew", 54);
        extras.putParcelable("MainActivity_eventInstance", instance);
        EventBus.publish("event_fragment", extras);
        dismiss();
    }

    private void onWeather()
    {
        final EventActions2 actions = new EventActions2("CalEventActionsDialogFragment", instance);
        actions.viewWeather(activity);
        dismiss();
    }

    /**
     * Each listener hands the clicked view to onActionClick, which identifies the action by its
     * id. Calling this again on the same view replaces its listener.
     */
    private void setActionClickListener(View actionView)
    {
        if (null == actionView)
        {
            return;
        }

        actionView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onActionClick(v);
            }
        });
    }

    /**
     * Only creates the subscription here; onStart subscribes it to the EventBus and onStop removes
     * it. Updates for other events are ignored.
     */
    private void registerCalendarReceiver()
    {
        calendarReceiver = new Subscription("CalEventActionsDialogFragment", "event_calendar");
        calendarReceiver.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(String topic, Bundle bundle)
            {
                if (null == bundle || null == event)
                {
                    return;
                }

                // Missing keys fall back to -1, so a bundle without them fails the type and action
                // tests below.
                final int eventType = bundle.getInt("Tech149Event_type", -1);
                final int eventAction = bundle.getInt("Tech149Event_action", -1);
                final long eventId = bundle.getLong("Tech149Event_id", -1);

                // Refresh the location actions when this event has been updated.
                if (2 == eventType && 5 == eventAction && eventId == event.getCacheId())
                {
                    refreshLocationViews();
                }
            }
        });
    }

    /**
     * Recomputes the enabled state of the map, nearby and weather buttons. It returns early until
     * bindLocationViews has set the icon fields, so a notification that arrives earlier is
     * ignored. Buttons start disabled, and each check below can only enable them.
     */
    private void refreshLocationViews()
    {
        if (null == mapIcon || null == nearbyIcon || null == weatherIcon)
        {
            return;
        }

        int colorMap = ThemeColors.disabledColor;
        int colorNearby = ThemeColors.disabledColor;
        boolean enableWeather = false;
        final boolean allProvidersOff =  VenueApi.isAllProvidersOff(activity);
        final boolean nearbyEnabled = !allProvidersOff;

        // Weather is considered only when the instance start time is earlier than the current
        // time, and then only if needsWeather agrees.
        if (instance.getInstanceStart() < System.currentTimeMillis())
        {
            if (EvUtilEnrichEvent.needsWeather(activity, 2, instance))
                enableWeather = true;
        }

        // The map needs a location plus Google Play services. Nearby needs a location plus at
        // least one venue provider switched on.
        if (event.hasLocation())
        {
            if (GooglePlayServices.isGooglePlayAvailable(activity))
            {
                colorMap = getAccentColor();
                setActionClickListener(mapLayout);
            }

            if (nearbyEnabled)
            {
                colorNearby = getAccentColor();
                setActionClickListener(nearbyLayout);
            }
        }
        else if (Utility.isNullOrEmpty(event.getLocation()))
        {
            if (nearbyEnabled)
            {
                final Tech149Session tech149Session = Tech149Session.getActiveSession();
                // With no location, nearby uses the active user's last known place, so it also
                // needs a session.
                if (null != tech149Session && Tech149Place.hasLastPlace(activity, tech149Session.getUserId()))
                {
                    colorNearby = getAccentColor();
                    setActionClickListener(nearbyLayout);
                }
            }
        }

        // Current weather takes priority: the instance's own bitmap is scaled to 36 dp, or the
        // shared default is used, and the temperature text replaces the label when there is one.
        if (instance.isWeatherCurrent())
        {
            Bitmap weatherIconBitmap = instance.getWeatherBitmap(activity, 36);
            final String centigrade = instance.getTemperature();

            if (null == weatherIconBitmap)
            {
                weatherIconBitmap = weatherBitmap;
            }
            else
            {
                final int size = (int) (AppConfig.getDensity() * 36);
                weatherIconBitmap = Utility.scaleBitmap(weatherIconBitmap, size, size);
            }

            weatherIcon.setColorFilter(getAccentColor());
            weatherIcon.setImageBitmap(weatherIconBitmap);
            weatherText.setText(null == centigrade ? weatherLabel : centigrade);
            setActionClickListener(weatherLayout);
        }
        else if (enableWeather)
        {
            weatherIcon.setColorFilter(getAccentColor());
            weatherIcon.setImageBitmap(weatherBitmap);
            weatherText.setText(weatherLabel);
            setActionClickListener(weatherLayout);
        }
        else
        {
            weatherIcon.setColorFilter(ThemeColors.disabledColor);
            weatherIcon.setImageBitmap(weatherBitmap);
            weatherText.setText(weatherLabel);
        }

        mapIcon.setColorFilter(colorMap);
        nearbyIcon.setColorFilter(colorNearby);

        // An enrichment job is queued on each refresh where either flag holds, including refreshes
        // triggered by the subscription.
        if (tryEnrich || enableWeather)
        {
            EvUtilEnrichEvent.enqueueEnrich(activity, instance, 2);
        }
    }

    // ------ Fragment handlers ------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventActionsDialogFragment",  "onCreateView");

        // Every later step, as well as the click handlers, uses this cast activity, so the
        // fragment must be hosted by MainActivity.
        activity = (MainActivity) getActivity();
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.dialog_cal_eventactions, container, false);
        bindRootLayout(layout);

        final LinearLayout rsvpLayout = (LinearLayout) layout.findViewById(R.id.event_actionRSVP);
        final LinearLayout editDeleteLayout = (LinearLayout) layout.findViewById(R.id.event_actionEditDelete);
        final DayIconView dayIconView = (DayIconView) layout.findViewById(R.id.eventActions_dayIconView);
        final NetworkImageView eventIcon = (NetworkImageView)  layout.findViewById(R.id.eventActions_eventIcon);
        final TextView timeHeaderText = (TextView) layout.findViewById(R.id.eventActions_timeHeader);
        final TextView titleText = (TextView) layout.findViewById(R.id.event_title);
        final TextView detailText1 = (TextView) layout.findViewById(R.id.eventActions_detailText1);

        // A saved instance replaces the one from newInstance, because fields set there do not
        // survive recreation.
        if (null != savedInstanceState)
        {
            instance = savedInstanceState.getParcelable("CalEventActionsDialogFragment_currentInstance");
            if (null != instance)
                event = instance.getEvent();
        }

        String title = event.getTitle();
        String timeHeader = EventDateTimeText.eventDateRangeText(activity, instance, 0);
        String detailTextStr = EventDateTimeText.eventDateSummary(activity, instance);

        EventIcons2.bindInstanceIcon(activity, instance,
                58,
                null,
                eventIcon,
                dayIconView);

        EventDateTimeText.setTextWithSmallAmPm(timeHeaderText, timeHeader);

        // If the title is too long and will not all be shown in the space available, reduce
        // the number of lines to clear the way for the other parts of the dialog.
        final Point dialogSize = Utility.getScreenSize(activity);
        // Worked example: with density 2, spToPixels(14) at 28 and spToPixels(21) at 42, the
        // static height is 90*2 + 3*(28+110+4) = 606 and six lines total 858. On a 1000 px tall
        // screen the limit is 800, so the loop drops to 816 and then to 774, which stops at 4
        // lines. It never goes below 3 lines.
        int defaultLineCount = 6;
        float maxViewHeightPxs = dialogSize.y * 0.8f;
        float densityPxs = AppConfig.getDensity();
        float staticTextHeightPxs = Utility.spToPixels(14) + (55f*densityPxs) + (2f*densityPxs);
        staticTextHeightPxs = (90f*densityPxs) + (staticTextHeightPxs * 3f);
        float lineHeightPxs = Utility.spToPixels(21);
        float totalTextHeightPxs = (lineHeightPxs * defaultLineCount) + staticTextHeightPxs;
        while (defaultLineCount > 3)
        {
            if (totalTextHeightPxs <= maxViewHeightPxs)
            {
                break;
            }
            defaultLineCount--;
            totalTextHeightPxs -= lineHeightPxs;
        }

        titleText.setMaxLines(defaultLineCount);
        if (null == title)
            title = "";

        titleText.setText(title);
        // Lets links inside the title text respond to taps.
        titleText.setMovementMethod(LinkMovementMethod.getInstance());

        // Any status other than 16 counts as an event; only those can show RSVP buttons or a
        // status label.
        boolean isEvent = event.getStatus() != 16;
        boolean showRSVP = false;

        if (isEvent)
        {
            final Tech149Calendar calendar = event.getCalendar(activity);
            boolean isReadOnly = false;
            // A calendar that cannot be found counts as writable here.
            if (null != calendar)
                isReadOnly = !calendar.isWritable();

            // RSVP buttons also require a source other than outlook_calendar.
            showRSVP = !isOutlookEvent() && !isReadOnly;

            // The status label is appended after a bullet separator; joinNonEmpty receives both
            // parts so that an empty part can be left out.
            detailTextStr = Utility.joinNonEmpty(detailTextStr, AttendeeUtil.getEventStatusLabel(activity, event, false), " \u2022 ");
        }
        else if (event.isOwnedByOther())
        {
            detailTextStr = Utility.joinNonEmpty(detailTextStr, Tech149CalAudience.getCreatedByTextForEvent(activity, event), " \u2022 ");
        }

        if (null == detailTextStr)
        {
            detailTextStr = "";
        }

        detailText1.setText(detailTextStr);

        // RSVP
        if (showRSVP)
        {
            // Only one of the RSVP row and the edit-delete row stays visible; the hidden row's
            // buttons are never bound.
            bindRsvpButtons(layout);
            editDeleteLayout.setVisibility(View.GONE);
        }
        else
        {
            bindEditDeleteActions(layout);
            rsvpLayout.setVisibility(View.GONE);
        }

        // The order matters: the receiver must exist before onStart subscribes it, the labels and
        // bitmap must be loaded before the two bind steps read them, and geocode must be set
        // before bindPrimaryActions.
        registerCalendarReceiver();

        loadResources();

        // Geocode - for event detail button
        if (Tech149Geocode.isGoogleEvent(event))
        {
            geocode = Tech149Geocode.findForEvent(activity, event);
        }

        bindPrimaryActions(layout, showRSVP);

        bindLocationViews(layout);

        // impression tracking
        final Bundle impressionExtras = event.buildExtras(activity);
        if (null != impressionExtras)
            activity.logEventWithParams("CalEventActionsDialogFragment", "event", "tech149_imp_dialog", impressionExtras);

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The instance is the only state saved; the geocode, flags and helper are rebuilt in
        // onCreateView.
        super.onSaveInstanceState(outState);
        if (null != instance)
            outState.putParcelable("CalEventActionsDialogFragment_currentInstance", instance);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The subscription is active only while the dialog is started, and onStop removes it
        // again.
        EventBus.subscribe(calendarReceiver);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.unsubscribe(calendarReceiver);
    }
}
