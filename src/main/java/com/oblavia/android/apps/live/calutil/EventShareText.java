/*
 * Turns one padded event instance into share text. load copies the title and location from the
 * event and formats start and end strings from the instance's adjusted times, using a single-day,
 * multi-day all-day or multi-day timed layout. buildShareText then joins those fields with the
 * location, optional notes and a closing line. load must run first, since buildShareText returns
 * an empty string while no event is loaded; the fields are package-visible so a subclass can reuse
 * and replace them.
 */
package com.oblavia.android.apps.live.calutil;

import android.content.Context;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;

public class EventShareText {
    /**
     * All text fields stay null until load succeeds. Only the start and end getters map null to an
     * empty string.
     */
    String title = null;
    String startTime = null;
    String endTime = null;
    String location = null;
    Tech149Event event = null;

    public void load(Context context, PaddedInstance paddedInstance) {
        // A null instance or event leaves every field as it was, including values kept from an
        // earlier load.
        if (paddedInstance == null || paddedInstance.getEvent() == null) {
            return;
        }

        event = paddedInstance.getEvent();
        title = event.getTitle() != null ? event.getTitle() : "";
        location = event.getLocationText() != null ? event.getLocationText() : "";

        long adjustedStart = paddedInstance.getAdjustedStart();
        long adjustedEnd = paddedInstance.getAdjustedEnd();

        if (!event.isMultiDay()) {
            // A single-day event shows its day and date as the start. A timed one also gets the
            // date range text as its end, while an all-day one keeps a null end, which getEndTime
            // reports as empty.
            startTime = EventDateTimeText.formatDayDate(adjustedStart, 1, 1);

            if (!event.isAllDay()) {
                endTime = EventDateTimeText.eventDateRangeText(context, paddedInstance, 0);
            }
        }
        else if (event.isAllDay()) {
            startTime = EventDateTimeText.formatDate(adjustedStart, false) + " -";
            // One minute is taken off the end so that an end lying exactly at midnight is
            // formatted as the previous day; an end at 00:00 on the 5th shows the 4th.
            endTime = EventDateTimeText.formatDate(adjustedEnd - 60 * 1000, false);
        }
        else {
            // Each multi-day start ends in " -" so that, once buildShareText joins it to the end
            // with a single space, the text reads as a range.
            startTime = EventDateTimeText.formatDateAndTime(adjustedStart, false) + " -";
            endTime = EventDateTimeText.formatDateAndTime(adjustedEnd, false);
        }

        // Each string is replaced by the parsed text only when parseAmPmInfo returns a result; a
        // null end is passed to it unchanged.
        EventDateTimeText.AmPmInfo amPmInfo = EventDateTimeText.parseAmPmInfo(startTime);

        if (amPmInfo != null) {
            startTime = amPmInfo.text;
        }

        amPmInfo = EventDateTimeText.parseAmPmInfo(endTime);

        if (amPmInfo != null) {
            endTime = amPmInfo.text;
        }
    }

    public String getStartTime() {
        return startTime == null ? "" : startTime;
    }

    public String getEndTime() {
        return endTime == null ? "" : endTime;
    }

    public Tech149Event getEvent() { return event; }

    public String buildShareText(Context context, boolean isIncludeDescription) {
        String separator;

        if (event == null) {
            return "";
        }

        // Multi-day text already carries a trailing dash, so a plain space joins it; single-day
        // parts are joined by a bullet.
        if (event.isMultiDay()) {
            separator = " ";
        }
        else {
            separator = " \u2022 ";
        }

        StringBuilder sb = new StringBuilder();

        sb.append(Utility.joinNonEmpty(startTime, endTime, separator));
        sb.append("\n");
        sb.append(getTitle());

        // This test reads the event's location directly rather than the location field, so a
        // subclass that replaces that field does not change this section.
        if (!Utility.isEmpty(event.getLocationText())) {
            sb.append("\n\n");
            sb.append(context.getString(R.string.calEvent_doShareTextLocationPrefix));
            sb.append(" ");
            sb.append(event.getLocationText());
        }

        if (isIncludeDescription && !Utility.isEmpty(event.getDescription())) {
            sb.append("\n\n");
            sb.append(context.getString(R.string.calEvent_doShareTextNotesPrefix));
            sb.append(" ");
            sb.append(event.getDescription());
        }

        sb.append("\n\n");
        sb.append(context.getString(R.string.calEvent_doShareText149Live));

        return sb.toString();
    }

    public String getLocation() { return location; }

    public String getTitle() { return title; }
}
