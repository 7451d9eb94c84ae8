/*
 * Stores the available special calendars, their categories and the user's pending choices as
 * profile strings, and works out each available calendar's state. saveFromJson writes calendars
 * and categories as records of colon-separated fields joined by semicolons. getSpecialCalendars
 * decodes the calendar records and sets each entry's status from the active session's cached
 * calendars and from the pending list, and most other queries build on it. addPending and
 * removePending edit the semicolon-separated pending list. hideDuplicateHolidays hides
 * Google-account holiday calendars that match a visible special holiday calendar's country.
 */
package com.oblavia.android.apps.live.calutil;

import android.content.Context;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialCalendars {
    /**
     * Does nothing for an empty id or for one already in the list, so repeated calls neither
     * duplicate an entry nor trigger a refresh. Otherwise the id is appended: "a;b" plus c gives
     * "a;b;c", and an empty list gives just "c".
     */
    public static void addPending(Context context, String externalId) {
        if (Utility.isEmpty(externalId)) {
            return;
        }

        String listValue = Tech149Profile.getString(context, "specialCalendarsPending");
        String[] pendingExternalIds = null;

        if (!Utility.isEmpty(listValue)) {
            pendingExternalIds = listValue.split(";");
        }

        if (pendingExternalIds != null) {
            for (String cur: pendingExternalIds) {
                if (Utility.stringEquals(cur, externalId)) {
                    return;
                }
            }

            listValue += ";";
            listValue += externalId;
        }
        else {
            listValue = externalId;
        }

        Tech149Profile.setString(context, "specialCalendarsPending", listValue, true);

        // After the list is stored, refresh flag 128 is added to CalendarRefreshJob and
        // retrievalTimeStamp149Shared is reset to -1. Both steps run only when the list actually
        // changed.
        CalendarRefreshJob.addWhat(context, 128);
        Tech149Profile.setLong(context, "retrievalTimeStamp149Shared", -1L, false);
    }

    /**
     * Marks as pending every available calendar whose source is 149_holiday_calendar and whose
     * country equals the device country code from Utility.getCountryCode. Nothing happens when
     * there are no available calendars or no country code.
     */
    public static void addPendingForNewUser(Context context) {
        List<SpecialCalendarEntry> sList = getSpecialCalendars(context);

        if (sList == null || sList.isEmpty()) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EvUtilSpecialCals", "addPendingCalendarsNewUser: Not processing, sList is null or empty");
            return;
        }

        String countryId = Utility.getCountryCode();

        if (Utility.isEmpty(countryId)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EvUtilSpecialCals", "addPendingCalendarsNewUser: Not processing, countryId is null or empty");
            return;
        }

        for (SpecialCalendarEntry entry: sList) {
            if (Utility.stringEquals(entry.source, "149_holiday_calendar") && Utility.stringEquals(entry.country, countryId)) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EvUtilSpecialCals", "addPendingCalendarsNewUser: Adding externalId=" + entry.externalId + " for countryId=" + countryId);
                addPending(context, entry.externalId);
            }
        }
    }

    /**
     * Decodes the stored categories, one id:level:name record per semicolon-separated group, and
     * returns null when the stored value is empty.
     */
    public static List<SpecialCalendarCategory> getCategories(Context context) {
        String values = Tech149Profile.getString(context, "specialCalendarsCategories");

        if (Utility.isEmpty(values)) {
            return null;
        }

        // String.split drops trailing empty strings, so a value that ends in a semicolon still
        // yields only real groups.
        String[] groups = values.split(";");

        if (groups.length == 0) {
            return null;
        }

        List<SpecialCalendarCategory> categoryList = new ArrayList<>();

        for (String curGroup: groups) {
            categoryList.add(new SpecialCalendarCategory(curGroup));
        }

        return categoryList;
    }

    /**
     * Joins the external ids of entries with status 1, 2 or 3 using semicolons and trims the last
     * separator. Returns null when there is no list or no enabled entry.
     */
    public static String getSelectedExternalIds(Context context) {
        List<SpecialCalendarEntry> sList = getSpecialCalendars(context);

        if (sList == null || sList.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        for (SpecialCalendarEntry entry: sList) {
            if (entry.isEnabled()) {
                sb.append(entry.externalId);
                sb.append(";");
            }
        }

        if (sb.length() > 0) {
            return sb.substring(0, sb.length() - 1);
        }

        return null;
    }

    /**
     * Returns null when there is no active session or no stored available list. Each entry's
     * status is chosen in order. A cached calendar with the same source and external id gives 2 if
     * visible or 1 if hidden. Failing that, an external id found in the pending list gives 3, and
     * otherwise the status is 0. For example, an entry with external id x, no cached match and
     * pending value "x;y" gets 3.
     */
    public static List<SpecialCalendarEntry> getSpecialCalendars(Context context) {
        Tech149Session activeSession = Tech149Session.getActiveSession();

        if (activeSession == null) {
            return null;
        }

        // The cached calendars belong to the active session's user; a null result only skips the
        // first matching step.
        List<Tech149Calendar> calendars = Tech149Calendar.getCachedCalendars(context, activeSession.getUserId());

        String listValue = Tech149Profile.getString(context, "specialCalendarsPending");
        String[] pendingExternalIds = null;

        if (!Utility.isEmpty(listValue)) {
            pendingExternalIds = listValue.split(";");
        }

        String values = Tech149Profile.getString(context, "specialCalendarsAvailable");

        if (Utility.isEmpty(values)) {
            return null;
        }

        String[] groups = values.split(";");

        if (groups.length == 0) {
            return null;
        }

        List<SpecialCalendarEntry> sceList = new ArrayList<>();

        for (String curGroup: groups) {
            SpecialCalendarEntry entry = new SpecialCalendarEntry(curGroup);

            boolean hasSelected = false;

            if (calendars != null) {
                for (Tech149Calendar calendar: calendars) {
                    if (Utility.stringEquals(entry.source, calendar.getSource()) && Utility.stringEquals(entry.externalId, calendar.getExternalId())) {
                        hasSelected = true;
                        entry.setStatus(calendar.isCalVisible() ? 2 : 1);
                        break;
                    }
                }
            }

            if (!hasSelected && pendingExternalIds != null) {
                for (int i = 0; i < pendingExternalIds.length; i++) {
                    // Pending ids are matched on external id alone, while cached calendars must
                    // also match the source.
                    if (Utility.stringEquals(entry.externalId, pendingExternalIds[i])) {
                        hasSelected = true;
                        entry.setStatus(3);
                        break;
                    }
                }
            }

            if (!hasSelected) {
                entry.setStatus(0);
            }

            sceList.add(entry);
        }

        return sceList;
    }

    public static boolean hasSpecialCalendars(Context context) {
        List<SpecialCalendarEntry> sList = getSpecialCalendars(context);
        return (sList != null && !sList.isEmpty());
    }

    /**
     * True when any available calendar has status 0, meaning it is neither a cached calendar nor
     * pending.
     */
    public static boolean hasUnsynced(Context context) {
        List<SpecialCalendarEntry> sList = getSpecialCalendars(context);

        if (sList == null || sList.isEmpty()) {
            return false;
        }

        for (SpecialCalendarEntry entry: sList) {
            if (entry.status == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes the whole pending list from the profile, not a single id.
     */
    public static void clearPending(Context context) {
        Tech149Profile.remove(context, "specialCalendarsPending");
    }

    /**
     * Only entries with status 2 and source 149_holiday_calendar trigger hiding. Their statuses
     * come from the active session's calendars, while the calendars that get hidden are those
     * cached under originalId.
     */
    public static void hideDuplicateHolidays(Context context, long originalId) {
        List<SpecialCalendarEntry> list = getSpecialCalendars(context);

        if (list != null && !list.isEmpty()) {
            for (SpecialCalendarEntry entry: list) {
                if (entry.status == 2 &&
                        Utility.stringEquals(entry.source, "149_holiday_calendar")) {
                    hideMatchingCalendars(context, originalId, entry.country);
                }
            }
        }
    }

    /**
     * Rebuilds the list without any copy of externalId: "a;b;c" minus b gives "a;c". Removing the
     * only id stores an empty string rather than removing the key.
     */
    public static void removePending(Context context, String externalId) {
        if (Utility.isEmpty(externalId)) {
            return;
        }

        String listValue = Tech149Profile.getString(context, "specialCalendarsPending");

        if (Utility.isEmpty(listValue)) {
            return;
        }

        String[] pendings = listValue.split(";");

        if (pendings == null) {
            return;
        }

        listValue = "";

        for (String cur: pendings) {
            if (!Utility.stringEquals(cur, externalId)) {
                listValue += cur;
                listValue += ";";
            }
        }

        // Every kept id is followed by a semicolon, so the last character is cut off.
        if (listValue.length() > 0) {
            listValue = listValue.substring(0, listValue.length() - 1);
        }

        Tech149Profile.setString(context, "specialCalendarsPending", listValue, true);
    }

    /**
     * The calendar list is written before categories are read, so a response without a categories
     * array updates the calendars but leaves the stored categories unchanged.
     */
    public static void saveFromJson(Context context, JSONObject obj) {
        if (obj == null) {
            return;
        }

        JSONArray calArr = JsonUtils.getJsonArray(obj, "calendars");

        if (calArr == null) {
            return;
        }

        int calCount = calArr.length();
        String listValue = "";

        for (int i = 0; i < calCount; i++) {
            JSONObject jsonObjA = JsonUtils.getJsonObjectAt(calArr, i);

            String language = JsonUtils.getString(jsonObjA, "language");
            String country = JsonUtils.getString(jsonObjA, "country");
            String source = JsonUtils.getString(jsonObjA, "source");
            String externalId = JsonUtils.getString(jsonObjA, "external_id");
            String displayName = JsonUtils.getString(jsonObjA, "display_name");

            String imageUrl = JsonUtils.getString(jsonObjA, "image_url");

            int categoryId = JsonUtils.getInt(jsonObjA, "category_id", 0);

            // Entries without a country, source or display name are skipped. When the skipped
            // entry is the last one, the record before it keeps a trailing semicolon, which
            // String.split in the readers ignores.
            if (Utility.isEmpty(country) || Utility.isEmpty(source) || Utility.isEmpty(displayName)) {
                continue;
            }

            listValue += language;
            listValue += ":";
            listValue += country;
            listValue += ":";
            listValue += source;
            listValue += ":";
            listValue += externalId;
            listValue += ":";

            // Colons in the display name and image URL are escaped as backslash-colon, so readers
            // that split only on unescaped colons keep each value in one field.
            listValue += !Utility.isEmpty(displayName) ? displayName.replace(":", "\\:") : "";
            listValue += ":";
            listValue += String.valueOf(categoryId);
            listValue += ":";
            listValue += !Utility.isEmpty(imageUrl) ? imageUrl.replace(":", "\\:") : "";

            if (i < (calCount - 1)) {
                listValue += ";";
            }
        }

        Tech149Profile.setString(context, "specialCalendarsAvailable", listValue, false);

        JSONArray catArr = JsonUtils.getJsonArray(obj, "categories");

        if (catArr == null) {
            return;
        }

        int catCount = catArr.length();
        listValue = "";

        for (int i = 0; i < catCount; i++) {
            JSONObject jsonObjA = JsonUtils.getJsonObjectAt(catArr, i);

            int _id = JsonUtils.getInt(jsonObjA, "id", -1);
            int level = JsonUtils.getInt(jsonObjA, "level", -1);
            String displayName = JsonUtils.getString(jsonObjA, "display_name");

            // The getInt defaults of -1 mark a missing id or level, so those categories are
            // skipped along with unnamed ones.
            if (_id == -1 || level == -1 || Utility.isEmpty(displayName)) {
                continue;
            }

            listValue += String.valueOf(_id);
            listValue += ":";
            listValue += String.valueOf(level);
            listValue += ":";
            listValue += displayName.replace(":", "\\:");

            if (i < (catCount - 1)) {
                listValue += ";";
            }
        }

        Tech149Profile.setString(context, "specialCalendarsCategories", listValue, false);
    }

    /**
     * Maps a country code to a Google Calendar holiday id suffix and a country name, and returns
     * early for any code outside the fixed set; uk and gb share one mapping.
     */
    private static void hideMatchingCalendars(Context context, long originalId, String countryId) {
        String suffix, countryName;

        if (Utility.stringEquals(countryId, "in")) {
            suffix = ".indian#holiday@group.v.calendar.google.com";
            countryName = "India";
        }
        else if (Utility.stringEquals(countryId, "us")) {
            suffix = ".usa#holiday@group.v.calendar.google.com";
            countryName = "United States";
        }
        else if (Utility.stringEquals(countryId, "za")) {
            suffix = ".sa#holiday@group.v.calendar.google.com";
            countryName = "South Africa";
        }
        else if (Utility.stringEquals(countryId, "uk") || Utility.stringEquals(countryId, "gb")) {
            suffix = ".uk#holiday@group.v.calendar.google.com";
            countryName = "United Kingdom";
        }
        else if (Utility.stringEquals(countryId, "il")) {
            suffix = ".jewish#holiday@group.v.calendar.google.com";
            countryName = "Israel";
        }
        else if (Utility.stringEquals(countryId, "my")) {
            suffix = ".malaysia#holiday@group.v.calendar.google.com";
            countryName = "Malaysia";
        }
        else if (Utility.stringEquals(countryId, "de")) {
            suffix = "de.german#holiday@group.v.calendar.google.com";
            countryName = "Deutschland";
        }
        else if (Utility.stringEquals(countryId, "nl")) {
            suffix = "de.dutch#holiday@group.v.calendar.google.com";
            countryName = "Niederlande";
        }
        else if (Utility.stringEquals(countryId, "ch")) {
            suffix = "de.ch#holiday@group.v.calendar.google.com";
            countryName = "Schweiz";
        }
        else {
            return; // Unknown country code
        }

        List<Tech149Calendar> calList = Tech149Calendar.getCachedCalendars(context, originalId);

        if (calList == null) {
            return;
        }

        for (Tech149Calendar cal: calList) {
            // Only calendars from a Google account are candidates.
            if (!cal.isGoogleAccount()) {
                continue;
            }

            boolean isVictimOwner = false;
            boolean isVictimName = false;
            boolean isVictimOrigId = false;
            String victimOwner = cal.getCalOwner();

            if (!Utility.isEmpty(victimOwner)) {
                isVictimOwner = victimOwner.contains(suffix);
            }

            String victimName = cal.getCalName();

            if (!Utility.isEmpty(victimName)) {
                boolean isGerman = Utility.stringEquals(countryId, "de");
                // For de the name must contain Deutschland and Feiertage. For every other code it
                // must contain the country name and Holiday, so nl and ch names are also checked
                // against the English word.
                isVictimName = isGerman ? victimName.contains(countryName) && victimName.contains("Feiertage") : victimName.contains(countryName) && victimName.contains("Holiday");
            }

            String victimOrigId = cal.getOriginalId();

            if (!Utility.isEmpty(victimOrigId)) {
                isVictimOrigId = victimOrigId.contains(suffix);
            }

            // Any one of the three matches hides the calendar, and the change is saved under
            // originalId right away.
            if (isVictimOwner || isVictimName || isVictimOrigId) {
                cal.setCalVisible(false);
                cal.save(context, originalId);

                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EvUtilSpecialCals", "manageVisibility to off: countryId=" + countryId +
                        " victimName=" + victimName + " victimOwner=" + victimOwner + " victimOrigId=" + victimOrigId + " isVictimOwner=" + isVictimOwner +
                        " isVictimName=" + isVictimName + " isVictimOrigId=" + isVictimOrigId);
            }
        }
    }

    public static class SpecialCalendarCategory {
        public int getCategoryId() {
            return categoryId;
        }

        public String getCategoryName() {
            return categoryName;
        }

        int categoryId;
        String categoryName;

        private SpecialCalendarCategory(String serializedData) {
            if (serializedData == null) {
                return;
            }

            // The limit of -1 keeps trailing empty fields, and the lookbehind keeps escaped colons
            // inside the name, where they are turned back into plain colons. A record with fewer
            // than three fields leaves id 0 and a null name. A non-numeric id throws
            // NumberFormatException.
            String[] params = serializedData.split("(?<!\\\\):", -1);

            if (params.length < 3) {
                return;
            }

            categoryId = Integer.valueOf(params[0]);
            int level = Integer.valueOf(params[1]);
            categoryName = params[2].replace("\\:", ":");
        }
    }

    /**
     * One available calendar decoded from a record written by saveFromJson; getSpecialCalendars
     * fills in its status afterwards.
     */
    public static class SpecialCalendarEntry {
        public int getCategoryId() {
            return categoryId;
        }

        public String getDisplayName() { return displayName == null ? "" : displayName; }
        public String getExternalId() {
            return externalId;
        }
        public String getSource() {
            return source;
        }

        String country;
        String source;
        String externalId;
        String displayName;

        int categoryId;
        // -1 not evaluated, 0 not added, 1 calendar exists but hidden, 2 calendar exists and visible, 3 pending
        int status;

        /**
         * Status 1, 2 or 3 counts as enabled, so hidden, visible and pending calendars all appear
         * in getSelectedExternalIds.
         */
        public boolean isEnabled() { return status == 2 || status == 1 || status == 3; }
        /**
         * True only for status 3, the pending state in the list above.
         */
        public boolean isSelectedAsTodo() { return status == 3; }

        public void setStatus(int newStatus) {
            status = newStatus;
        }

        /**
         * The fields are language, country, source, external id and display name, followed by an
         * optional category id and image URL. For example, en:us:149_holiday_calendar:e1:US
         * Days:5: gives country us, external id e1 and category 5. With fewer than five fields the
         * constructor returns early, leaving the fields null and status 0 rather than -1.
         */
        private SpecialCalendarEntry(String serializedData) {
            if (serializedData == null) {
                return;
            }

            String[] params = serializedData.split("(?<!\\\\):", -1);

            if (params.length < 5) {
                return;
            }

            String language = params[0].replace("\\:", ":");
            country = params[1].replace("\\:", ":");
            source = params[2].replace("\\:", ":");
            externalId = params[3].replace("\\:", ":");
            displayName = params[4].replace("\\:", ":");
            categoryId = (params.length >= 6) ? Integer.valueOf(params[5]) : 0;
            String imageUrl = (params.length >= 7) ? params[6].replace("\\:", ":") : null;

            status = -1;
        }
    }
}
