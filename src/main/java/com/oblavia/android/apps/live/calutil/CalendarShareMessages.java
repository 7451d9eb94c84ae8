/*
 * Builds localized notification and label strings for shared calendars and events. Each static
 * method picks a string resource template from its inputs (calendar content type, a change code, a
 * permission level or an RSVP code) and fills it with String.format under Locale.US. Most methods
 * return null when a required input is null or a code is not handled, so callers must cope with a
 * missing message. The methods share no state.
 */
package com.oblavia.android.apps.live.calutil;

import android.content.Context;
import android.content.res.Resources;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;

import java.util.Locale;

public class CalendarShareMessages {
    /**
     * Returns null when either model object is null or when what is not a handled code. Codes 1, 2
     * and 4 are handled for both content types, and 16 only for to-do lists. The template gets the
     * event title as its first argument and the calendar name as its second, with null names
     * replaced by empty strings.
     */
    public static String buildNotification(Context context, int what, Tech149Calendar calendar, Tech149Event event) {
        if (calendar == null || event == null) {
            return null;
        }

        String calName = calendar.getCalName() != null ? calendar.getCalName() : "";
        String eventName = event.getTitle() != null ? event.getTitle() : "";
        // Content value 3 switches every branch below to the to-do resource set; any other value
        // uses the event resources.
        boolean isToDoList = calendar.getCalContent() == 3;
        Resources rsrc = context.getResources();
        String format = "";

        if (!isToDoList) {
            if (what == 1) {
                // For code 1, an event whose isExceptionDeleted flag is set gets the deleted-event
                // template instead of the added one.
                format = event.isExceptionDeleted() ? rsrc.getString(R.string.notification_calendarShareDeletedEvent) : rsrc.getString(R.string.notification_calendarShareAddedEvent);
            }
            else if (what == 2) {
                format = rsrc.getString(R.string.notification_calendarShareUpdatedEvent);
            }
            else if (what == 4) {
                format = rsrc.getString(R.string.notification_calendarShareDeletedEvent);
            }
            else {
                return null;
            }
        } else { // Is To Do List:
            if (what == 1) {
                // In the to-do set, code 1 with isExceptionDeleted set picks the done template,
                // the same one that code 16 selects.
                format = event.isExceptionDeleted() ? rsrc.getString(R.string.notification_calendarShareDoneToDo) : rsrc.getString(R.string.notification_calendarShareAddedToDo);
            }
            else if (what == 2) {
                format = rsrc.getString(R.string.notification_calendarShareUpdatedToDo);
            }
            else if (what == 4) {
                format = rsrc.getString(R.string.notification_calendarShareDeletedToDo);
            }
            else if (what == 16) {
                format = rsrc.getString(R.string.notification_calendarShareDoneToDo);
            }
            else {
                return null;
            }
        }

        // Locale.US fixes any locale-sensitive conversions in the template regardless of the
        // device locale, while the template text itself still comes from the app's resources.
        return String.format(Locale.US, format, eventName, calName);
    }

    public static String calendarContentMessage(Context context, long originalId, Tech149Calendar calendar, int newPermissionLevel) {
        if (calendar == null) {
            return null;
        }

        String format;
        Resources rsrc = context.getResources();

        // Only the exact value 600 selects the read-write template; every other level, including 0
        // or negative values, falls back to the read template.
        if (newPermissionLevel == 600) {
            format = rsrc.getString(R.string.notification_calendarShareContentReadWrite);
        }
        else {
            format = rsrc.getString(R.string.notification_calendarShareContentRead);
        }

        return String.format(Locale.US, format, calendar.getCalName());
    }

    public static String editContentLabel(Context context, Tech149Calendar calendar) {
        if (calendar == null) {
            return null;
        }

        String value;
        int calContent = calendar.getCalContent();
        Resources rsrc = context.getResources();

        // Content 1 maps to the birthdays label and 3 to the to-do label. Any other value,
        // including unknown ones, maps to the events label.
        if (calContent == 1) {
            value = rsrc.getString(R.string.calendar_editContentBirthdays);
        }
        else if (calContent == 3) {
            value = rsrc.getString(R.string.calendar_editContentToDos);
        }
        else {
            value = rsrc.getString(R.string.calendar_editContentEvents);
        }

        return value;
    }

    public static String eventContentMessage(Context context, String title) {
        String format = context.getResources().getString(R.string.notification_eventShareContent);
        // A null title becomes an empty string so the formatted message never shows the literal
        // text null.
        if (title == null) { title = ""; }

        return String.format(Locale.US, format, title);
    }

    public static String eventTitleMessage(Context context, String title) {
        String format = context.getResources().getString(R.string.notification_eventShareTitle);
        if (title == null) { title = ""; }

        return String.format(Locale.US, format, title);
    }

    public static String grantedMessage(Context context, long originalId, String calendarName, int newPermissionLevel) {
        if (calendarName == null) {
            return null;
        }

        String format;
        Resources rsrc = context.getResources();

        // As in calendarContentMessage, only 600 selects the read-write template.
        if (newPermissionLevel == 600) {
            format = rsrc.getString(R.string.notification_calendarShareGrantedReadWrite);
        }
        else {
            format = rsrc.getString(R.string.notification_calendarShareGrantedRead);
        }

        return String.format(Locale.US, format, calendarName);
    }

    /**
     * Expects fields separated by unescaped colons, with an integer RSVP code in the second field
     * and the event name in the third. For example "x:2:Lunch" splits into x, 2 and Lunch, and
     * yields the declined-title template filled with Lunch. An empty input, fewer than three
     * fields or a code other than 1, 2 or 4 returns null. A non-numeric second field makes
     * Integer.valueOf throw NumberFormatException.
     */
    public static String rsvpTitleMessage(Context context, String content) {
        if (Utility.isEmpty(content)) {
            return null;
        }

        // The negative lookbehind skips colons preceded by a backslash, so a name written as
        // Meet\:Greet stays in one field; the backslash itself is left in the name.
        String[] data = content.split("(?<!\\\\):");

        if (data.length < 3) {
            return null;
        }

        int rsvpId = Integer.valueOf(data[1]);
        String eventName = data[2];
        String format = null;

        Resources rsrc = context.getResources();

        switch (rsvpId) {
        case 1:
            format = rsrc.getString(R.string.notification_eventShareRSVPAcceptedTitle);
            break;
        case 2:
            format = rsrc.getString(R.string.notification_eventShareRSVPDeclinedTitle);
            break;
        case 4:
            format = rsrc.getString(R.string.notification_eventShareRSVPTentativeTitle);
            break;
        }

        if (format == null) {
            return null;
        }

        if (eventName == null) { eventName = ""; }

        return String.format(Locale.US, format, eventName);
    }

    public static String updateTitleMessage(Context context, String title) {
        String format = context.getResources().getString(R.string.notification_eventShareUpdateTitle);
        if (title == null) { title = ""; }

        return String.format(Locale.US, format, title);
    }
}
