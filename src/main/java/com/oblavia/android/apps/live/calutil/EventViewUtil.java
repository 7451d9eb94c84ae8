/*
 * Static helpers that inflate event-detail rows into a caller-supplied ViewGroup and format an
 * event's dates as one compact line. Each add method returns silently when any argument is null.
 * Otherwise it inflates its layout without attaching it, binds the data, and appends the row to
 * the target, so rows appear in the order the methods are called. The place row is built from a
 * geocode's photo, rating, attribution HTML and place link. The map row passes a MapView to the
 * caller's ready callback, and formatDateRange picks its wording from the all-day and same-day
 * checks on a PaddedInstance's adjusted times.
 */
package com.oblavia.android.apps.live.calutil;

import android.content.res.Resources;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Geocode;
import com.oblavia.android.apps.live.listitem.EventActionItem;
import com.oblavia.android.apps.live.widget.NetworkImageTarget;
import com.oblavia.android.apps.live.widget.NetworkImageView;

import java.util.Calendar;
import java.util.Locale;

/*
 * EventViewUtil
 * Tech149 event view item utilities, does NOT depend on any activity/fragment
 *
 * == ASSUMES CALLERS HANDLE ALL TRACKING/ANALYTICS ==
 */
public class EventViewUtil {

    /**
     * Add card limiting use
     */
    public static void addCard(LayoutInflater inflater, ViewGroup target, EventActionItem.EventActionData actionData) {
        // Any null argument makes this a no-op, so callers can pass optional data straight in; the
        // card's view work is left to EventActionItem.bind with the same inflater and target.
        if (inflater == null || target == null || actionData == null) return;
        EventActionItem card = new EventActionItem();
        card.bind(inflater, target, actionData);
    }

    /**
     * Add Google Places rating
     */
    public static void addGooglePlace(LayoutInflater inflater, ViewGroup target, Tech149Geocode geocode) {
        // assume not useful to show group if no photo url
        if (inflater == null || target == null || geocode == null || geocode.hasGPlacePhotoUrl() == false) return;

        // create item and finish bindings
        View itemView = inflater.inflate(R.layout.item_cal_eventview_gplace, target, false);
        // These casts and the calls on the views below have no null checks, so the place layout
        // must define every one of these ids with the matching widget type.
        NetworkImageView itemIcon = (NetworkImageView) itemView.findViewById(R.id.eventViewItem_gPlaceIcon);
        TextView attribsTextView1 = (TextView) itemView.findViewById(R.id.eventViewItem_gPlaceAttribsText1);
        TextView attribsTextView2 = (TextView) itemView.findViewById(R.id.eventViewItem_gPlaceAttribsText2);
        TextView itemName = (TextView) itemView.findViewById(R.id.eventViewItem_gPlaceName);
        TextView itemDetails = (TextView) itemView.findViewById(R.id.eventViewItem_gPlaceRating);
        ImageView itemChevron = (ImageView) itemView.findViewById(R.id.eventViewItem_chevron);

        // details
        Resources res = target.getResources();
        // The rating string resource is used as a format pattern with the rating as its argument,
        // formatted in the default locale.
        String ratingFormat = res.getString(R.string.calEvent_gPlaceRating);

        //
        itemChevron.setColorFilter(ThemeColors.chevronColor);

        // The name line shows a fixed resource string, not a name taken from the geocode.
        itemName.setText(res.getString(R.string.calEvent_gPlaceOpen));
        itemDetails.setText(String.format(Locale.getDefault(), ratingFormat, geocode.getGPlaceRating()));

        // network 80x80 image icon view
        itemIcon.setNetworkImageTarget(new NetworkImageTarget(geocode.getPhotoUrl(80, 80)));

        String attribsHtml = geocode.getGPlacePhotoAttribs();
        // Attribution HTML is parsed into spans, its link underlines are removed, and
        // LinkMovementMethod makes those links respond to taps.
        if (Utility.isEmpty(attribsHtml) == false) {
            // attributions are HTML with links
            try {
                attribsTextView2.setText(Utility.replaceUrlSpansNoUnderline(Html.fromHtml(attribsHtml)));
                attribsTextView2.setMovementMethod(LinkMovementMethod.getInstance());

            } catch (Exception ex) {
                // A parse failure is only logged; the method still goes on to set the click
                // handler and add the row.
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EvUtilView", "addGPlace: EXCEPTION e=" + ex);
            }
        } else {
            // hide
            attribsTextView1.setVisibility(View.GONE);
            // Without attributions both text views use GONE rather than INVISIBLE, so they take no
            // space in the row.
            attribsTextView2.setVisibility(View.GONE);
        }

        // click into link
        final String placeUrl = geocode.getGPlaceUrl();
        // The row is clickable only when a place URL exists; with an empty URL no listener is set
        // and taps do nothing.
        if (Utility.isEmpty(placeUrl) == false) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CalendarIntents.openUrl(view.getContext(), placeUrl);
                }
            });
        }

        // The theme is applied before the row is added, so it is attached already styled.
        DesignTheme.applyThemeToView(itemView);
        target.addView(itemView);
    }

    /**
     * Add embedded map view
     */
    public static void addMap(LayoutInflater inflater, ViewGroup target, com.google.android.gms.maps.OnMapReadyCallback callback) {
        if (inflater == null || target == null || callback == null) return;

        View itemView = inflater.inflate(R.layout.item_cal_eventview_map, target, false);
        MapView locationMap = (MapView) itemView.findViewById(R.id.eventViewItem_locationLiteMap);
        target.addView(itemView); // must add before invoking
        // A null Bundle means no saved map state is restored; getMapAsync then hands the map to
        // the caller's callback once it is ready.
        locationMap.onCreate(null);
        locationMap.getMapAsync(callback);
    }

    //
    // Date wording
    //



    /**
     * Format date range block (consistent formatting but single line so compact)
     */
    public static String formatDateRange(PaddedInstance pItem) {
        if (pItem == null) return null;

        // start-end
        long dtStart = pItem.getAdjustedStart();
        long dtEnd = pItem.getAdjustedEnd();
        // For an all-day event running from midnight Dec 20 to midnight Dec 21, the end moves back
        // to 23:59 on Dec 20, so differentDay stays false and only one date is shown.
        if (pItem.isAllDayEvent()) {
            dtEnd -= 60000L; // less 1 min so the end falls on the last day
        }

        // expand...
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dtStart);
        int dayStart = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so adding one gives 1 to 12; for example, December becomes
        // 12.
        int monthStart = calendar.get(Calendar.MONTH) + 1;
        calendar.setTimeInMillis(dtEnd);
        int dayEnd = calendar.get(Calendar.DAY_OF_MONTH);
        int monthEnd = calendar.get(Calendar.MONTH) + 1;
        boolean differentDay = (dayStart != dayEnd || monthStart != monthEnd);

        String startTime = EventDateTimeText.formatTime(calendar, dtStart);
        String endTime = EventDateTimeText.formatTime(calendar, dtEnd); // only used if mins difference

        // build as t1/t2
        String out;
        // For a timed event on one day, 2:03p to 3:00p gives "2:03p - 3:00p". This check compares
        // raw millis, so only an identical start and end shows the start time alone.
        if (!pItem.isAllDayEvent()) {
            if (differentDay) {
                // 12/20 2:03p - 12/21 3:00p

                // always prefix
                String rangeStart = EventDateTimeText.formatDayMonth(dayStart, monthStart);
                String rangeEnd = EventDateTimeText.formatDayMonth(dayEnd, monthEnd);

                rangeStart = Utility.joinNonEmpty(rangeStart, startTime, " ");
                rangeEnd = Utility.joinNonEmpty(rangeEnd, endTime, " ");

                out = Utility.joinNonEmpty(rangeStart, rangeEnd, " - ");

            } else if (dtStart != dtEnd) {
                // same day, time range
                out = Utility.joinNonEmpty(startTime, endTime, " - ");

            } else out = startTime;

        } else {
            // All-day events show dates only. Dec 20 to midnight Dec 23 becomes the day/month of
            // Dec 20 joined with " - " to that of Dec 22, because of the minute taken off the end.
            out = EventDateTimeText.formatDayMonth(dayStart, monthStart);
            if (differentDay) {
                String dayEndDayMonth = EventDateTimeText.formatDayMonth(dayEnd, monthEnd);
                out = Utility.joinNonEmpty(out, dayEndDayMonth, " - ");
            }
        }

        return out;
    }
}
