/*
 * Wraps one calendar event instance as a Google Maps pin, which may stand for several events at
 * the same spot. A caller builds it from a PaddedInstance, may raise the item count and mark it
 * current, then calls createMarkerOptions for the pin and createInfoWindow for its popup. Both
 * methods read the same instance and count. createMarkerOptions also stores the position that
 * getLatLng returns, so that getter yields null until it has run. latLngKey builds a rounded
 * coordinate string by which events can be grouped.
 */
package com.oblavia.android.apps.live.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.widget.DayIconView;

import java.util.Locale;

public class EventMarkerItem {
    final static String TAG = "EventMarkerItem";

    // Hue values for map pin icons
    public static final float ICON_COLOR_RED = 0f;
    /**
     * Hue for pins that are not current, passed to BitmapDescriptorFactory.defaultMarker just like
     * ICON_COLOR_RED.
     */
    public static final float ICON_COLOR_AZURE = 210f;

    /**
     * Number of events this pin stands for, starting at one for the wrapped instance. Any value
     * above one adds a "(+n)" title prefix and the "more" line in the info window.
     */
    int mItemCount = 1;

    private PaddedInstance mEventInstance;
    private String mMarkerId = null;
    private LatLng mLatLng = null;
    /**
     * Read only in createMarkerOptions to pick the pin hue, so setCurrent must run before that
     * call to have any effect.
     */
    boolean mIsCurrent = false;

    /**
     * Returns null for a null event or one without a location. Each coordinate is rounded to four
     * decimals, so nearby events share a key: 48.137154 becomes Math.round(481371.54) = 481372,
     * then 48.1372, giving a key like "48.1372_11.5755".
     */
    public static String latLngKey(Tech149Event event) {
        if (event == null || !event.hasLocation())
            return null;

        // Round to four decimal places
        String key = "" + String.valueOf(Math.round(event.getLatitude() * 10000d) / 10000d);
        key += "_";
        key += String.valueOf(Math.round(event.getLongitude() * 10000d) / 10000d);
        return key;
    }

    public EventMarkerItem(PaddedInstance eventInstance) {
        mEventInstance = eventInstance;
    }

    public void incrementItemCount() {
        mItemCount++;
    }

    /**
     * Returns null when there is no instance or event. The event title becomes the marker title
     * and the location text the snippet. With no title, the location text moves up to the title
     * and no snippet is set. The position is also cached in mLatLng as a side effect.
     */
    public MarkerOptions createMarkerOptions() {
        String title = null;
        String snippet = null;
        MarkerOptions options = null;

        if (mEventInstance == null || mEventInstance.getEvent() == null)
            return null;

        Tech149Event event = mEventInstance.getEvent();
        mLatLng = new LatLng(event.getLatitude(), event.getLongitude());
        title = event.getTitle();
        snippet = event.getLocationText();
        if (Utility.isEmpty(title)) {
            title = snippet;     // If no title use location text
            snippet = null;
        }

        options = new MarkerOptions();
        options.position(mLatLng);
        options.icon(BitmapDescriptorFactory.defaultMarker(mIsCurrent ? ICON_COLOR_RED : ICON_COLOR_AZURE));
        // With mItemCount 3 and title "Lunch" this yields "(+2) Lunch", counting only the other
        // events at this spot.
        if (mItemCount > 1)
            title = Utility.joinNonEmpty(String.format(Locale.US, "(+%d)", mItemCount -1), title, " ");
        if (title != null)
            options.title(title);
        if (snippet != null)
            options.snippet(snippet);

        return options;
    }

    /**
     * Inflates a new popup view on each call and fills it from the wrapped instance; returns null
     * when there is no event. The day icon is always shown and the event icon always hidden.
     */
    public View createInfoWindow(Context context, int mapWidth) {
        if (mEventInstance == null ||  mEventInstance.getEvent() == null)
            return  null;

        View convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_cal_mapview_infowindow, null, false);

        DayIconView dayIconView = (DayIconView)convertView.findViewById(R.id.eventListItem_dayIconView);
        ImageView eventIcon = (ImageView)convertView.findViewById(R.id.eventListItem_eventIcon);
        FrameLayout verticalDivider = (FrameLayout)convertView.findViewById(R.id.eventListItem_verticalDivider);
        LinearLayout contentLayout = (LinearLayout)convertView.findViewById(R.id.eventListItem_contentLayout);
        TextView timeTextView = (TextView)convertView.findViewById(R.id.eventListItem_timeHeader);
        TextView titleTextView = (TextView)convertView.findViewById(R.id.eventListItem_title);
        TextView locationTextView = (TextView)convertView.findViewById(R.id.eventListItem_locationText);
        TextView moreTextView = (TextView)convertView.findViewById(R.id.eventListItem_moreEventsHere);
        ImageView sourceIconView = (ImageView)convertView.findViewById(R.id.eventListItem_sourceIcon);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)contentLayout.getLayoutParams();
        if (lp != null) {
            // The content is held to 80% of the map width, so a 1080 px map gives 864 px.
            lp.width = (int)(mapWidth * 0.80);
            contentLayout.setLayoutParams(lp);
        }

        Tech149Event event = mEventInstance.getEvent();
        int viewType = mEventInstance.getViewType();
        long dateTimeMillis = mEventInstance.getAdjustedStart();

        String title = event.getTitle();
        String locationText = event.getLocationText();
        String timeText = EventDateTimeText.eventDateRangeText(context, mEventInstance, 2);

        timeTextView.setText(timeText != null ? timeText : "");
        titleTextView.setText(title != null ? title : "");
        locationTextView.setText(locationText != null ? locationText : "");

        EventIcons2.bindCategoryIcon(context, event, sourceIconView, 20);

        dayIconView.setForegroundColor(ThemeColors.defaultForeground);

        eventIcon.setVisibility(View.GONE);
        dayIconView.setVisibility(View.VISIBLE);
        dayIconView.setDate(dateTimeMillis);

        // Attendee-style rows tint the divider by the event's status; every other view type uses
        // the theme's action colour.
        if (viewType == PaddedInstance.VIEWTYPE_EVENTATT) {
            Utility.setViewBackgroundColor(verticalDivider, AttendeeUtil.getStatusIcon(event.getStatus()));
        } else {
            Utility.setViewBackgroundColor(verticalDivider, DesignTheme.getActionIconColor());
        }

        // The "more events" line shows only for grouped pins, using the same count minus one as
        // the marker title.
        moreTextView.setVisibility(mItemCount > 1 ? View.VISIBLE : View.GONE);
        if (mItemCount > 1) {
            String format = context.getResources().getString(R.string.eventMap_markerInfoWindowMore);
            moreTextView.setText(String.format(Locale.US, format, mItemCount - 1));
        }

        return convertView;
    }

    // ---- Getters and Setters ---- //

    public int getItemCount() {
        return mItemCount;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public String getMarkerId() {
        return mMarkerId;
    }

    public void setCurrent(boolean isCurrent) {
        mIsCurrent = isCurrent;
    }

    public void setEventInstance(PaddedInstance eventInstance) {
        mEventInstance = eventInstance;
    }

    public void setMarkerId(String markerId) {
        mMarkerId = markerId;
    }

}
