/*
 * Synchronizes calendars and events between the local content provider and a remote JSON service.
 * The server payload is applied to local storage by loadCalendars and loadEvents, while the
 * overriding methods push single local changes (add, update, delete, RSVP) as JSON requests. Every
 * outbound call builds a request of type 113 and runs it synchronously through HttpGraphClient. It
 * counts as success only when the response validates as type 113 with status "OK". Replies carry
 * mappings from client ids to server ids, which are written back onto events, attendees, calendars
 * and xProps. Static repair routines merge duplicate calendars by moving events onto one retained
 * calendar before deleting the others.
 */
package com.oblavia.android.apps.live.integration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.calutil.CalendarShareMessages;
import com.oblavia.android.apps.live.calutil.ReminderUtils;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventTextFormatter;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.ImageCache;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Attendee;
import com.oblavia.android.apps.live.model.Tech149BaseModel;
import com.oblavia.android.apps.live.model.Tech149CalAudience;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149EventXProp;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.model.Tech149Occurrence;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.model.Tech149ToDoItem;
import com.oblavia.android.apps.live.provider.CalendarsContract;
import com.oblavia.android.apps.live.provider.EventsContract;
import com.oblavia.android.apps.live.widget.ImageLoaderKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Members used here but not declared here, such as userId, calendars, changed, added, updated and
 * deleted, come from BaseCalendarSync. loadCalendars and loadEvents fill or bump them as a side
 * effect.
 */
public class CalendarServer extends BaseCalendarSync {
    /**
     * Server response body read by loadCalendars, loadEvents and getTimestamp; the two load
     * methods return at once when it is null.
     */
    private final JSONObject payload;
    /**
     * Sent as "source" in most requests, and returned by getAccountType to match local calendars
     * and events by external id.
     */
    private final String source;

    /**
     * Both values are kept for the object's lifetime and neither is checked here, so a null
     * payload only makes the load methods return early.
     */
    public CalendarServer(JSONObject payload, String source) {
        this.payload = payload;
        this.source = source;
    }

    // Moves the events of one calendar to another calendar.
    private static int reassignCalendarId(Context context, long userId, long fromCalId, long toCalId) {

        // Selects the user's events still pointing at the old local calendar id; the two
        // placeholders are bound in order from args.
        String where = "";
        where += "user_id" + "=? AND ";
        where += "cal_id" + "=?";

        String[] args = new String[]{String.valueOf(userId), String.valueOf(fromCalId)};

        // The timestamp is set together with cal_id, so the moved rows carry the time of the move.
        ContentValues cv = new ContentValues();
        cv.put("cal_id", toCalId);
        cv.put("update_timestamp", System.currentTimeMillis());

        // Returns the number of rows moved. The fix routines compare it with their own event count
        // and delete the victim calendar only when the two match.
        return context.getContentResolver().update(EventsContract.defaultUri, cv, where, args);
    }

    // Returns the non-empty server/client id mapping list stored under "mappings" for the given key.
    private JSONArray getMappingArray(JSONObject data, String key) {
        // Expects a shape like {"mappings": {key: [...]}}. A null data object, an empty key, a
        // missing mappings object, a missing array or an empty array all give null, so callers
        // only need to test for null.
        if (data == null || Utility.isEmpty(key)) return null;
        JSONObject jsonMappings = JsonUtils.getJsonObject(data, "mappings");
        if (jsonMappings == null) return null;
        JSONArray jsonList = JsonUtils.getJsonArray(jsonMappings, key);
        if (jsonList == null || jsonList.length() < 1) return null;
        return jsonList;
    }

    /**
     * Writes server ids back onto local attendees after an event add or update. Each mapping needs
     * a non-empty server_id and a client_id other than -1; the client_id is the local cache id
     * used to load the attendee. Entries failing these checks, or whose attendee can't be loaded,
     * are skipped without stopping the loop.
     */
    private void updateAttendeeServerIds(Context context, JSONArray jsonAttendees) {
        if (jsonAttendees == null) return;
        for (int i = 0; i < jsonAttendees.length(); i++) {
            JSONObject jsonAttendee = JsonUtils.getJsonObjectAt(jsonAttendees, i);
            if (jsonAttendee == null) continue;
            String serverId = JsonUtils.getString(jsonAttendee, "server_id");
            long clientId = JsonUtils.getLong(jsonAttendee, "client_id", -1L);
            if (Utility.isEmpty(serverId) || clientId == -1L) continue;
            Tech149Attendee attendee = Tech149Attendee.loadByCacheId(context, userId, clientId);
            if (attendee == null) {
                DebugLog.log(DebugLog.LogCategory.DATA, "Tech149CalendarServer", "Cannot find attendeed for clientId: " + clientId);
                continue;
            }
            attendee.setExternalId(serverId);
            attendee.save(context, userId);
        }
    }

    /**
     * Shared path for single-event actions such as delete and RSVP: the caller supplies the
     * request name, and this adds source and event_id. The result is 1 only for a valid type 113
     * response with status "OK". A null request or an empty external id returns 0 before any
     * network call.
     */
    private int sendEventAction(Context context, JSONObject jsonRequest, String externalId) {
        if (jsonRequest == null) return 0;
        if (Utility.isEmpty(externalId)) return 0;
        JsonUtils.putString(jsonRequest, "source", source);
        JsonUtils.putString(jsonRequest, "event_id", externalId);
        HttpGraphRequest httpRequest = new HttpGraphRequest(113, null);
        httpRequest.buildJsonBody(jsonRequest);
        HttpGraphResponse2 httpResponse = HttpGraphClient.executeSync(httpRequest);
        return httpResponse.validateRequestType(113) &&
                Utility.stringEquals(httpResponse.getStatus(), "OK") ? 1 : 0;
    }

    /**
     * Reports a merge done by fixCalendar50. retain_cal_id is the kept calendar's external id and
     * victim_cal_ids the merged ones joined with ";", for example "7;12". The source is fixed to
     * "149_calendar" because the method is static and has no instance source. A failed call is
     * only logged; local changes already made stay.
     */
    private static void sendCalendarFix(String externalId, String other) {
        JSONObject jsonRequest = new JSONObject();
        JsonUtils.putString(jsonRequest, "retain_cal_id", externalId);
        JsonUtils.putString(jsonRequest, "victim_cal_ids", other);
        JsonUtils.putString(jsonRequest, "source", "149_calendar");
        JsonUtils.putString(jsonRequest, "request", "calendarFixV50");
        HttpGraphRequest httpRequest = new HttpGraphRequest(113, null);
        httpRequest.buildJsonBody(jsonRequest);
        if (!HttpGraphResponse2.isValid(HttpGraphClient.executeSync(httpRequest), 113, false)) {
            DebugLog.log(DebugLog.LogCategory.DATA, "Tech149CalendarServer", "sendCalendarFixV50: cannot send retainMeExternalId=" + externalId
                    + " victims=" + other);
        }
    }

    /**
     * Posts a status bar notification for a shared-calendar notification. Only types 5, 6 and 7
     * have a title builder, so any other type, or a title that comes back empty, shows nothing.
     */
    static void showCalendarNotification(Context context, long userId, Tech149Notification notification) {
        if (notification == null) return;
        String title = null;
        switch (notification.getType()) {
            case 5:
                title = CalendarShareMessages.eventTitleMessage(context, notification.getTitle());
                break;
            case 6:
                title = CalendarShareMessages.updateTitleMessage(context, notification.getTitle());
                break;
            case 7:
                title = CalendarShareMessages.rsvpTitleMessage(context, notification.getTitle());
                break;
            default: return;
        }
        if (Utility.isEmpty(title)) return;
        String msg = CalendarShareMessages.eventContentMessage(context, notification.getText1());
        Bitmap icon = null;
        String iconUrl = notification.getIconUrl();
        // The icon is fetched before the notification is built. When the URL is empty or no bitmap
        // comes back, the notification gets no large icon but still gets a style built with a null
        // icon.
        if (!Utility.isEmpty(iconUrl)) icon = ImageLoaderKt.loadBitmap(iconUrl);
        StatusBarNotification statusBarNotification = new StatusBarNotification(context, "channelShare");
        statusBarNotification.setAction("com.oblavia.android.apps.live.MainActivity_intentActionCalEventList");
        if (icon != null) statusBarNotification.setLargeIcon(icon);
        statusBarNotification.setStyle(EventTextFormatter.buildStyle(context, icon));
        statusBarNotification.show(context, title, msg);
    }

    /**
     * Shared by addCalendar and updateCalendar, so a field added here goes into both requests. A
     * null calendar or request leaves the request unchanged. client_id carries the local cache id
     * and external_id the server id.
     */
    private void putCalendarFields(JSONObject jsonRequest, Tech149Calendar calendar) {
        if (calendar == null || jsonRequest == null) return;
        JsonUtils.putLong(jsonRequest, "client_id", calendar.getCacheId());
        JsonUtils.putString(jsonRequest, "source", calendar.getSource());
        JsonUtils.putString(jsonRequest, "external_id", calendar.getExternalId());
        JsonUtils.putString(jsonRequest, "original_id", calendar.getOriginalId());
        JsonUtils.putString(jsonRequest, "account_name", calendar.getAccountName());
        JsonUtils.putString(jsonRequest, "account_type", calendar.getAccountType());
        JsonUtils.putString(jsonRequest, "webcal_url", calendar.getWebCalUrl());
        JsonUtils.putString(jsonRequest, "cal_owner", calendar.getCalOwner());
        JsonUtils.putString(jsonRequest, "cal_name", calendar.getCalName());
        JsonUtils.putInt(jsonRequest, "cal_content", calendar.getCalContent());
        JsonUtils.putBoolean(jsonRequest, "cal_visible", calendar.isCalVisible());
        JsonUtils.putBoolean(jsonRequest, "cal_save_def", calendar.isCalSaveDef());
        JsonUtils.putInt(jsonRequest, "cal_access", calendar.getCalAccess());
        JsonUtils.putInt(jsonRequest, "cal_color", calendar.getCalColor());
        JsonUtils.putInt(jsonRequest, "cal_fg_color", calendar.getCalFgColor());
        JsonUtils.putString(jsonRequest, "cal_icon_url", calendar.getCalIconUrl());
        JsonUtils.putString(jsonRequest, "cal_description", calendar.getCalDescription());
    }

    /**
     * Serializes an event and its related rows for eventAdd and eventUpdate. Local references are
     * translated to server ids: the recurrence original and the parent are looked up by cache id
     * and sent by their external ids. Each is left out when its local row is missing.
     */
    private void putEventFields(Context context, JSONObject jsonRequest, Tech149Calendar calendar, Tech149Event event, List<Tech149Attendee> attendeeList) {
        if (event == null || jsonRequest == null) return;
        JsonUtils.putLong(jsonRequest, "client_id", event.getCacheId());
        JsonUtils.putLong(jsonRequest, "dt_start", event.getDTStart());
        JsonUtils.putLong(jsonRequest, "dt_end", event.getDTEnd());
        JsonUtils.putBoolean(jsonRequest, "all_day", event.isAllDay());
        JsonUtils.putString(jsonRequest, "timezone", event.getEventTimeZone());
        JsonUtils.putInt(jsonRequest, "type", event.getType());
        JsonUtils.putInt(jsonRequest, "status", event.getStatus());
        JsonUtils.putString(jsonRequest, "title", event.getTitle());
        JsonUtils.putString(jsonRequest, "description", event.getDescription());
        JsonUtils.putString(jsonRequest, "location_text", event.getLocationText());
        JsonUtils.putDouble(jsonRequest, "latitude", event.getLatitude());
        JsonUtils.putDouble(jsonRequest, "longitude", event.getLongitude());
        JsonUtils.putString(jsonRequest, "organizer", event.getOrganizer());
        JsonUtils.putString(jsonRequest, "icon_url", event.getIconUrl());
        JsonUtils.putInt(jsonRequest, "subtype", event.getSubType());
        JsonUtils.putInt(jsonRequest, "color", event.getColor());
        JsonUtils.putInt(jsonRequest, "fg_color", event.getFgColor());
        JsonUtils.putInt(jsonRequest, "revision_count", event.getRevisionCount());
        JsonUtils.putString(jsonRequest, "event_cat", event.getEventCat());
        JsonUtils.putInt(jsonRequest, "flags", event.getLocationFlags());
        JsonUtils.putString(jsonRequest, "location_id", event.getLocationId());
        JsonUtils.putString(jsonRequest, "location_cat", event.getLocationCat());
        // A recurring event sends only its rule, and the exception fields are written only for an
        // event without a rule, so one request never carries both.
        if (event.hasRRule()) {
            // Recurrence.
            JsonUtils.putString(jsonRequest, "rrule", event.getRRule());
        } else {
            // Exception or not.
            long exOriginalId = event.getExOriginalId();
            // -1 marks an event that is not an exception. An exception whose original can't be
            // found locally is sent as a plain event.
            if (exOriginalId != -1L) {
                Tech149Event exOrigin = Tech149Event.getByCacheId(context, userId, exOriginalId);
                if (exOrigin != null) {
                    // Exception to a recurrence.
                    JsonUtils.putString(jsonRequest, "ex_original_id", exOrigin.getExternalId());
                    JsonUtils.putLong(jsonRequest, "ex_original_dtstart", event.getExOriginalDtStart());
                    JsonUtils.putBoolean(jsonRequest, "ex_deleted", event.isExceptionDeleted());
                }
            }
        }
        // Only type 3 with subtype 32 carries a parent link, the same test loadEvents uses for
        // isRMember.
        if (event.getType() == 3 && event.getSubType() == 32) {
            long parentId = event.getParentId();
            if (parentId != -1L) {
                Tech149Event parent = Tech149Event.getByCacheId(context, userId, parentId);
                if (parent != null) JsonUtils.putString(jsonRequest, "parent_id", parent.getExternalId());
            }
        }
        JsonUtils.putInt(jsonRequest, "reminder_type", event.getResolvedReminderType(context));
        JsonUtils.putInt(jsonRequest, "reminder_min", event.getReminderMin(context));
        JsonUtils.putInt(jsonRequest, "reminder_min2", event.getReminderMin2(context));
        JsonUtils.putInt(jsonRequest, "reminder_min3", event.getReminderMin3(context));
        // has_attendee is written in both branches, false for a null or empty list. The attendees
        // array appears only when the list has entries.
        if (attendeeList == null || attendeeList.isEmpty()) {
            JsonUtils.putBoolean(jsonRequest, "has_attendee", false);
        } else {
            // Attendees.
            JsonUtils.putBoolean(jsonRequest, "has_attendee", true);
            JSONArray jsonAttendees = new JSONArray();
            for (Tech149Attendee attendee : attendeeList) {
                JSONObject json = new JSONObject();
                // client_id is the local cache id that updateAttendeeServerIds later uses to find
                // this attendee again.
                JsonUtils.putLong(json, "client_id", attendee.getCacheId());
                JsonUtils.putString(json, "external_id", attendee.getExternalId());
                JsonUtils.putString(json, "fullname", attendee.getFullName());
                JsonUtils.putString(json, "firstname", attendee.getFirstName());
                JsonUtils.putString(json, "lastname", attendee.getLastName());
                JsonUtils.putString(json, "gender", attendee.getGender());
                JsonUtils.putString(json, "email", attendee.getEmail());
                JsonUtils.putString(json, "mobile", attendee.getMobile());
                JsonUtils.putString(json, "picture_url", attendee.getIconUrl());
                JsonUtils.putString(json, "comments", attendee.getComments());
                JsonUtils.putBoolean(json, "self", attendee.isSelf());
                JsonUtils.putInt(json, "status", attendee.getStatus());
                JsonUtils.putInt(json, "type", attendee.getType());
                JsonUtils.putInt(json, "relationship", attendee.getRelationship());
                JsonUtils.addJsonObject(jsonAttendees, json);
            }
            JsonUtils.putJsonArray(jsonRequest, "attendees", jsonAttendees);
        }
        // Subtasks go only with type 3 events, and not for calendars that
        // Tech149Calendar.isGoogleTodoCalendar reports. A task with no to-do items still sends an
        // empty subTasks array.
        if (event.getType() == 3 && !Tech149Calendar.isGoogleTodoCalendar(calendar)) {
            // Subtasks.
            List<Tech149ToDoItem> todos = Tech149ToDoItem.loadToDoItems(context, event);
            JSONArray jsonSubtasks = new JSONArray();
            for (Tech149ToDoItem todo : todos) {
                JSONObject json = todo.toJson();
                JsonUtils.addJsonObject(jsonSubtasks, json);
            }
            JsonUtils.putJsonArray(jsonRequest, "subTasks", jsonSubtasks);
        }
        // xProps.
        List<Tech149EventXProp> eventXProps = Tech149EventXProp.queryListForEvent(context, userId, event.getCacheId());
        // xProps are sent on every request, as an empty array when the event has none. New xProp
        // server ids come back in the "xProps" mapping.
        JSONArray jsonXProps = new JSONArray();
        for (Tech149EventXProp eventXProp : eventXProps) {
            JsonUtils.addJsonObject(jsonXProps, eventXProp.toJson());
        }
        JsonUtils.putJsonArray(jsonRequest, "xProps", jsonXProps);
    }

    /**
     * Saves server-provided default calendars that are not yet stored and returns how many were
     * new. Entries without a source or an id are skipped. A calendar already known under the same
     * source and external id is only logged and left unchanged.
     */
    public static int addDefaultCalendars(Context context, long userId, JSONArray jsonCalendars) {
        if (jsonCalendars == null)
            return 0;
        int rc = 0;
        int length = jsonCalendars.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonCalendar = JsonUtils.getJsonObjectAt(jsonCalendars, i);
            if (jsonCalendar == null) continue;
            String accountType = JsonUtils.getString(jsonCalendar, "source");
            long id = JsonUtils.getLong(jsonCalendar, "id", -1L);
            if (id == -1L || Utility.isEmpty(accountType)) continue;  // Skip invalid calendar.
            String idString = String.valueOf(id);
            Tech149Calendar cal = Tech149Calendar.findCalendarByExternalId(context, userId, accountType, idString);
            if (cal != null) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149CalendarServer", "addDefaultCalendars: existing=true calId=" + idString);
            } else {
                cal = new Tech149Calendar(userId, accountType, idString, jsonCalendar);
                cal.save(context, userId);
                ++rc;
            }
        }
        // These three checks run after the loop even when no calendar was added; only a null array
        // returns before them.
        Tech149Calendar.verifySaveDefCalendar(context, userId, 2);
        Tech149Calendar.verifySaveDefCalendar(context, userId, 1);
        Tech149Calendar.verifySaveDefCalendar(context, userId, 3);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149CalendarServer", "addDefaultCalendars: rc=" + rc);
        return rc;
    }

    // Merges duplicate "149_calendar" calendars named after the session into the one with the
    // highest external id and reports the merge to the server.
    public static void fixCalendar50(Context context, long userId) {
        final Tech149Session session = Tech149Session.getActiveSession();
        // Nothing runs without an active session or for a trial user. The session's full name is
        // the calendar name being matched.
        if (session == null || Tech149Session.isTrialUser()) return;

        Cursor cursor = null;
        // Matches the user's non-deleted "149_calendar" calendars whose name equals the session
        // user's full name; deleted is compared against the string argument "1".
        String where = "";
        where += "user_id" + "=? AND ";
        where += "source" + "=? AND ";
        where += "cal_name" + "=? AND ";
        where += "deleted" + "<> ? ";

        String[] args = new String[]{String.valueOf(userId), "149_calendar", session.getUserFullName(), "1"};
        try {
            cursor = context.getContentResolver().query(CalendarsContract.defaultUri, Tech149Calendar.sProjection, where, args, null);
            // With fewer than two matches there is nothing to merge; the return still passes
            // through finally, which closes the cursor.
            if (cursor.getCount() < 2) return;
            ArrayList<Long> externalIds = new ArrayList<>();
            while (cursor.moveToNext()) {
                // External ids are parsed as longs so that sorting is numeric: 9 sorts before 10
                // here, which string order would not do.
                long externalId = Long.valueOf(cursor.getString(cursor.getColumnIndex("external_id")));
                externalIds.add(externalId);
            }
            // After sorting, the last entry is the largest id and is retained. For ids 12, 7 and
            // 30 the order becomes 7, 12, 30, so 30 is kept and 7 and 12 are victims.
            Collections.sort(externalIds);
            int lastIndex = externalIds.size() - 1;
            String retainExternalId = String.valueOf(externalIds.get(lastIndex));
            final Tech149BaseModel retainCal = Tech149Calendar.findCalendarByExternalId(context, userId, "149_calendar", retainExternalId);
            // If the retained calendar can't be loaded again, nothing is changed and nothing is
            // sent.
            if (retainCal == null) return;
            long retainCalId = retainCal.getCacheId();
            String victims = "";
            for (int i = 0; i < lastIndex; i++) {
                String victimExternalId = String.valueOf(externalIds.get(i));
                Tech149BaseModel victimCal = Tech149Calendar.findCalendarByExternalId(context, userId, "149_calendar", victimExternalId);
                if (victimCal == null) continue;
                // Only victims that still load locally are listed, separated by ";". victims stays
                // empty when none load, and the fix request is still sent.
                if (!Utility.isEmpty(victims)) victims += ";";
                victims += victimExternalId;
                int evCnt = Tech149Event.countInCalendar(context, userId, victimCal.getCacheId());
                // An empty victim is deleted outright, since there are no events to move.
                if (evCnt == 0) {
                    DebugLog.log(DebugLog.LogCategory.DATA, "Tech149CalendarServer", "fixCalendar50: Clean empty calendar externalId=" + victimExternalId);
                    victimCal.hardDelete(context, userId);
                    continue;
                }
                int afc = reassignCalendarId(context, userId, victimCal.getCacheId(), retainCalId);
                DebugLog.log(DebugLog.LogCategory.DATA, "Tech149CalendarServer", "fixCalendar50: Updated references fromExternalId=" + victimExternalId +
                        " toExternalId=" + retainExternalId +
                        " evCnt=" + evCnt + " afc=" + afc);
                // When fewer rows were updated than counted, the victim stays, though it is still
                // listed in victims.
                if (afc == evCnt) {
                    victimCal.hardDelete(context, userId);
                }
            }

            // Sent once per call, after all local moves are done.
            sendCalendarFix(retainExternalId, victims);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    // Merges duplicate birthday calendars into one.
    public static void fixCalendar54(Context context, long userId) {
        // Fix at most once.
        if (Tech149Profile.getInt(context, "migrationV54", 0) == 1) return;
        // The flag is set before any work, so early exits for a missing session or too few
        // calendars also count as done.
        Tech149Profile.setInt(context, "migrationV54", 1, false);
        final Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) return;
        Cursor cursor = null;
        // Unlike fixCalendar50, this query has no deleted filter and matches on source only, not
        // on name.
        String where = "";
        where += "user_id" + "=?";
        where += " AND ";
        where += "source" + "=?";
        String[] args = new String[]{String.valueOf(userId), "149_birthdays"};
        try {
            cursor = context.getContentResolver().query(CalendarsContract.defaultUri, Tech149Calendar.sProjection, where, args, null);
            // Nothing to merge with fewer than 2 calendars.
            if (cursor.getCount() < 2) return;
            ArrayList<Long> ids = new ArrayList<>();
            while (cursor.moveToNext()) {
                // Local row ids are used because the retained calendar is chosen among rows that
                // may have no external id.
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                ids.add(id);
            }
            Collections.sort(ids);
            int size = ids.size();
            // Retain the first calendar with an external id, else the first one.
            long retainId = ids.get(0);
            String retainExternalId = null;
            // Example: for sorted ids 4, 9, 15 where only 9 and 15 have external ids, retainId
            // becomes 9. If none has one, retainId stays 4.
            for (int i = 0; i < size; i++) {
                long calId = ids.get(i);
                Tech149Calendar cal = Tech149Calendar.findCalendarById(context, userId, calId);
                if (cal != null && !Utility.isEmpty(cal.getExternalId())) {
                    retainId = calId;
                    retainExternalId = cal.getExternalId();
                    break;
                }
            }
            // Every other id is a victim, including ids that sort before the retained one.
            for (int i = 0; i < size; i++) {
                long victimId = ids.get(i);
                if (victimId == retainId) continue; // Skip retain calendar.
                Tech149Calendar cal = Tech149Calendar.findCalendarById(context, userId, victimId);
                if (cal == null) continue;
                String victimExternalId = cal.getExternalId();
                // Events are counted by local id, so victims without an external id are merged
                // too.
                int evCnt = Tech149Event.countInCalendar(context, userId, victimId);
                if (evCnt == 0) {
                    DebugLog.log(DebugLog.LogCategory.DATA, "Tech149CalendarServer", "fixCalendar54: Clean empty calendar" +
                            " externalId=" + (victimExternalId != null ? victimExternalId : "null"));
                    cal.hardDelete(context, userId);
                    continue;
                }
                int afc = reassignCalendarId(context, userId, victimId, retainId);
                DebugLog.log(DebugLog.LogCategory.DATA, "Tech149CalendarServer", "fixCalendar54: Updated references" +
                        " from victimId=" + victimId +
                        " to retainId=" + retainId +
                        " evCnt=" + evCnt + " afc=" + afc +
                        " victimExternalId=" + (victimExternalId != null ? victimExternalId : "null") +
                        " retainExternalId=" + (retainExternalId != null ? retainExternalId : "null")
                );
                // A victim keeps its row when afc and evCnt differ. Unlike fixCalendar50, no
                // request is sent to the server after the loop.
                if (afc == evCnt) {
                    cal.hardDelete(context, userId);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Reads the payload's timestamp, with -1 when the key is absent.
     */
    public long getTimestamp() {
        return JsonUtils.getLong(payload, "timestamp", -1L);
    }

    /**
     * Pushes calendar changes with a calendarUpdate request, addressing the calendar by its
     * external id. A calendar without one returns 0 with only a log line. Otherwise it returns 1
     * only for a valid type 113 response with status "OK".
     */
    public int updateCalendar(Context context, Tech149Calendar model) {
        if (model == null) return 0;
        if (Utility.isEmpty(model.getExternalId())) {
            DebugLog.log(DebugLog.LogCategory.DATA, "Tech149CalendarServer", "updateCalendar: externalId isNullOrEmpty clientId=" + model.getCacheId());
            return 0;
        }
        JSONObject jsonRequest = new JSONObject();
        JsonUtils.putString(jsonRequest, "source", source);
        JsonUtils.putString(jsonRequest, "request", "calendarUpdate");
        JsonUtils.putString(jsonRequest, "cal_id", model.getExternalId());
        // putCalendarFields also writes external_id, so the same id appears as both cal_id and
        // external_id.
        putCalendarFields(jsonRequest, model);
        HttpGraphRequest httpRequest = new HttpGraphRequest(113, null);
        httpRequest.buildJsonBody(jsonRequest);
        HttpGraphResponse2 response = HttpGraphClient.executeSync(httpRequest);
        return response.validateRequestType(113) &&
                Utility.stringEquals(response.getStatus(), "OK") ? 1 : 0;
    }

    @Override
    public int countLocal(Context context, Tech149Event event) {
        // Delegates with a null attendee list, so the add request carries has_attendee false and
        // no attendee mappings are processed.
        return countMatched(context, event, null);
    }

    /**
     * Adds a local event to the server with an eventAdd request and returns 1 on success, 0
     * otherwise. If the event's calendar has no server id yet, the calendar is added first; a
     * calendar from android_contacts is never sent. On success, the event's external id and any
     * xProp and attendee server ids are taken from the reply's mappings.
     */
    @Override
    public int countMatched(Context context, Tech149Event event, List<Tech149Attendee> attendeeList) {
        if (event == null)
            return 0;
        Tech149Calendar cal = Tech149Calendar.findCalendarById(context, userId, event.getCalId());
        if (cal == null) {
            DebugLog.log(DebugLog.LogCategory.DATA, "Tech149CalendarServer", "Cannot find calendar: " + event.getCalId() + " for eventId: " + event.getCacheId());
            return 0;
        }

        // Both an empty id and "0" count as not yet on the server.
        if (Utility.isEmpty(cal.getExternalId()) || Utility.stringEquals(cal.getExternalId(), "0")) {
            if (Utility.stringEquals(cal.getSource(), "android_contacts")) { // Contacts shouldn't be synced
                DebugLog.log(DebugLog.LogCategory.DATA, "Tech149CalendarServer", "source=android_contacts calId=" + event.getCalId() + " eventId=" + event.getCacheId());
                return 0;
            }
            // addCalendar sets the new external id on cal. The calendar is then marked clean and
            // written back, before the event request uses that id as cal_server_id.
            int rc = addCalendar(context, cal);
            if (rc != 1) return 0;
            cal.setDirty(false);
            cal.setDirtyLevel(0);
            cal.saveToProvider(context, userId, 3);
        }

        // Add event.
        JSONObject jsonRequest = new JSONObject();
        JsonUtils.putString(jsonRequest, "source", source);
        JsonUtils.putString(jsonRequest, "request", "eventAdd");
        JsonUtils.putString(jsonRequest, "cal_server_id", cal.getExternalId());
        // Bit 0x20 of dirty1 turns on invitations. For example, dirty1 0x21 masks to 0x20, which
        // equals 32, so true; 0x01 masks to 0, so false.
        JsonUtils.putBoolean(jsonRequest, "send_invitations", (event.getDirty1() & 0x20) == 32);
        putEventFields(context, jsonRequest, cal, event, attendeeList);
        HttpGraphRequest httpRequest = new HttpGraphRequest(113, null);
        httpRequest.buildJsonBody(jsonRequest);
        HttpGraphResponse2 response = HttpGraphClient.executeSync(httpRequest);
        if (!response.validateRequestType(113)) return 0;

        String status = response.getStatus();
        if (Utility.stringEquals(status, "NO_RECOVER")) {
            return 1; // Not recoverable: reported as done.
        }
        if (!Utility.stringEquals(status, "OK")) {
            return 0;
        }

        JSONObject data = response.getData();
        // Only the first event mapping is read, since a single event was sent.
        JSONArray jsonEventMappings = getMappingArray(data, "event");
        if (jsonEventMappings == null) return 0;
        JSONObject jsonEventMapping = JsonUtils.getJsonObjectAt(jsonEventMappings, 0);
        if (jsonEventMapping == null) return 0;
        String eventServerId = JsonUtils.getString(jsonEventMapping, "server_id");
        if (Utility.isEmpty(eventServerId)) return 0;

        // The id is set on the object only. This method doesn't save the event, so persisting it
        // is left to the caller.
        event.setExternalId(eventServerId);

        // Update xProps.
        JSONArray jsonXPropMappings = getMappingArray(data, "xProps");
        if (jsonXPropMappings != null) {
            Tech149EventXProp.processServerMappings(context, userId, jsonXPropMappings);
        }

        // Update attendees.
        if (attendeeList != null && !attendeeList.isEmpty()) {
            // A missing attendee mapping is only logged, and the method still returns 1 because
            // the event itself was added.
            JSONArray jsonAttendeeMappings = getMappingArray(data, "attendees");
            if (jsonAttendeeMappings != null) {
                updateAttendeeServerIds(context, jsonAttendeeMappings);
            } else {
                DebugLog.log(DebugLog.LogCategory.DATA, "Tech149CalendarServer", "Missing attendee mappings for server id: " + eventServerId);
            }
        }
        return 1;
    }

    /**
     * Sends an eventDelete request for the event's external id; an event without one returns 0 and
     * nothing is sent. No local row is changed here.
     */
    @Override
    public int countRemote(Context context, Tech149Event event) {
        if (event == null) return 0;
        JSONObject jsonRequest = new JSONObject();
        JsonUtils.putString(jsonRequest, "request", "eventDelete");
        return sendEventAction(context, jsonRequest, event.getExternalId());
    }

    /**
     * Builds a collection of the server's attendees keyed by email. Returns null when the event or
     * data is null, the attendees array is missing or empty, any element is not an object, or no
     * attendee passes the checks.
     */
    @Override
    protected CalendarCollection diffAttendees(Context context, Tech149Event event, JSONObject data) {
        if (event == null || data == null) return null;
        JSONArray jsonEventAttendees = JsonUtils.getJsonArray(data, "attendees");
        if (jsonEventAttendees == null) return null;
        int size = jsonEventAttendees.length();
        if (size <= 0) return null;
        CalendarCollection collection = null;
        for (int i = 0; i < size; i++) {
            JSONObject jsonAttendee = JsonUtils.getJsonObjectAt(jsonEventAttendees, i);
            // A single malformed element discards everything collected so far.
            if (jsonAttendee == null) return null;  // Error
            String externalId = JsonUtils.getString(jsonAttendee, "id");
            if (Utility.isEmpty(externalId)) continue;  // Invalid attendee
            String email = JsonUtils.getString(jsonAttendee, "email");
            boolean self = JsonUtils.getBoolean(jsonAttendee, "self", false);
            int status = JsonUtils.getInt(jsonAttendee, "status", 0);
            int relationId = JsonUtils.getInt(jsonAttendee, "relationship", -1);
            // The self attendee also drives the event's own status, so this method changes the
            // event as a side effect.
            if (self) {
                if (relationId == 2) {
                    // Self with relationship 2 only sets the event status and is not listed.
                    event.setStatus(16);
                    continue;
                }
                event.setStatus(status);
            }
            // CalendarEntry fields are reused as carriers: id goes into account name, email into
            // title, self into visible, status into access level and relationship into sort order.
            // Likewise mobile goes into time zone, fullname into display name, firstname into
            // description, lastname into owner and comments into label. Code reading the
            // collection must use the same mapping.
            CalendarEntry entry = new CalendarEntry();
            // Attributes come from server.
            entry.setAccountName(externalId);
            entry.setTitle(email);
            entry.setVisible(self);
            entry.setAccessLevel(status);
            entry.setSortOrder(relationId);
            entry.setTimeZone(JsonUtils.getString(jsonAttendee, "mobile"));
            entry.setDisplayName(JsonUtils.getString(jsonAttendee, "fullname"));
            entry.setDescription(JsonUtils.getString(jsonAttendee, "firstname"));
            entry.setOwner(JsonUtils.getString(jsonAttendee, "lastname"));
            entry.setLabel(JsonUtils.getString(jsonAttendee, "comments"));

            // Fill missing attributes from the local lookup by email.
            final CalendarEntry localEntry = AttendeeLookup.lookup(context, email);
            if (localEntry != null) {
                if (Utility.isEmpty(entry.getDisplayName())) entry.setDisplayName(localEntry.getDisplayName());
                if (Utility.isEmpty(entry.getDescription())) entry.setDescription(localEntry.getDescription());
                if (Utility.isEmpty(entry.getOwner())) entry.setOwner(localEntry.getOwner());
                if (Utility.isEmpty(entry.getTimeZone())) entry.setTimeZone(localEntry.getTimeZone());
                // Location is always taken from the local entry, even when that value is empty,
                // since no location is read from the server attendee.
                entry.setLocation(localEntry.getLocation());
            }
            // Created lazily, so an array whose attendees are all skipped still yields null.
            if (collection == null) collection = new CalendarCollection(0);
            collection.addCalendar(email, entry);
        }
        return collection;
    }

    /**
     * Turns each payload calendar into a Tech149Calendar added to the inherited calendars list and
     * replaces its audience rows. It then deletes local calendars listed in calendars_deleted,
     * along with their events. The calendars built here are not saved in this method.
     */
    @Override
    public void loadCalendars(Context context) {
        if (payload == null) return;
        JSONArray jsonCalendars = JsonUtils.getJsonArray(payload, "calendars");
        if (jsonCalendars == null) return;
        int length = jsonCalendars.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonCalendar = JsonUtils.getJsonObjectAt(jsonCalendars, i);
            // A non-object entry stops the whole method, so later calendars and the
            // calendars_deleted section are not processed.
            if (jsonCalendar == null) return;
            long id = JsonUtils.getLong(jsonCalendar, "id", -1L);
            Tech149Calendar calendar = new Tech149Calendar(userId, getAccountType(), String.valueOf(id), jsonCalendar);
            if (calendars == null) calendars = new ArrayList<>();
            calendars.add(calendar);
            JSONArray jsonAudiences = JsonUtils.getJsonArray(jsonCalendar, "audience");
            // Audience rows are deleted before inserting, so the payload's audience list replaces
            // the old one instead of adding to it; both calls are keyed by the server id.
            Tech149CalAudience.hardDeleteForCalendar(context, id);
            Tech149CalAudience.insertFromJson(context, jsonAudiences);
        }

        // Handle deleted calendars.
        JSONArray jsonCalendarsDeleted = JsonUtils.getJsonArray(payload, "calendars_deleted");
        if (jsonCalendarsDeleted == null) return;
        length = jsonCalendarsDeleted.length();
        for (int i = 0; i < length; i++) {
            // -1 is the default for an unreadable entry, which is skipped.
            long id = JsonUtils.getLongAt(jsonCalendarsDeleted, i, -1L);
            if (id == -1L) continue;
            Tech149Calendar calendar = Tech149Calendar.findCalendarByExternalId(context, userId, getAccountType(), String.valueOf(id));
            if (calendar == null) continue;
            // Events are cleared before the calendar row goes. changed is set only when a local
            // calendar was found.
            calendar.cleanEvents(context, userId);
            calendar.hardDelete(context, userId);
            changed = true;
        }
    }

    /**
     * Applies the payload's events to local storage. Each event is matched by external id to an
     * existing event or created, filled from the JSON and saved; then its attendees, reminders,
     * occurrences, subtasks and xProps are brought in line. Events listed in events_deleted are
     * then removed with their attendees and notifications. The inherited counters and the changed
     * flag record what happened, and progress is broadcast along the way.
     */
    @Override
    protected void loadEvents(Context context) {
        if (payload == null) return;
        JSONArray jsonEvents = JsonUtils.getJsonArray(payload, "events");
        if (jsonEvents == null) return;
        int length = jsonEvents.length();
        // Progress goes out at the start, every 25 handled events and at the end: for 60 events
        // the counts sent are 0, 25, 50 and 60. Skipped events are not counted, so the final count
        // can be below length.
        if (length > 0) broadcastProgress(1, length, 0);
        int progressCount = 0;
        for (int i = 0; i < length; i++) {
            JSONObject jsonEvent = JsonUtils.getJsonObjectAt(jsonEvents, i);
            // A non-object entry ends the method, skipping the remaining events, the final
            // progress call and events_deleted.
            if (jsonEvent == null) return;
            String calId = JsonUtils.getString(jsonEvent, "cal_id");
            Tech149BaseModel calendar = findCalendar(calId);
            if (calendar == null) continue;   // Skip events whose calendar is unknown.
            long dtstart = JsonUtils.getLong(jsonEvent, "dt_start", -1L);
            long dtend = JsonUtils.getLong(jsonEvent, "dt_end", -1L);
            // A missing type defaults to 2 and a missing subtype to 0, so an event without them is
            // never treated as a type 3, subtype 32 member.
            int eventType = JsonUtils.getInt(jsonEvent, "type", 2);
            int eventSubtype = JsonUtils.getInt(jsonEvent, "subtype", 0);

            final String externalId = JsonUtils.getString(jsonEvent, "id");
            final String parentExternalId = JsonUtils.getString(jsonEvent, "parent_id");
            final String rrule = JsonUtils.getString(jsonEvent, "rrule");

            String originalExternalId = JsonUtils.getString(jsonEvent, "ex_original_id"); // External id of the original (recurring) event.
            long instanceStart = JsonUtils.getLong(jsonEvent, "ex_original_dtstart", -1L);
            boolean deleted = JsonUtils.getBoolean(jsonEvent, "ex_deleted", false);

            final boolean isRRule = !Utility.isEmpty(rrule);
            final boolean isException = !Utility.isEmpty(originalExternalId);
            final boolean isRMember = eventType == 3
                    && eventSubtype == 32 &&
                    !Utility.isEmpty(parentExternalId);

            Tech149Event originalEvent = null;
            Tech149Event parentEvent = null;
            // If both a rule and ex_original_id are present, the original must still exist locally
            // for the event to be kept, but the event is then stored as a recurrence.
            if (isException) {
                // Exception to a recurrence.
                originalEvent = Tech149Event.getByExternalId(context, userId, getAccountType(), originalExternalId);
                if (originalEvent == null) continue;    // Skip while the original event is unknown.
            } else if (isRMember) {
                parentEvent = Tech149Event.getByExternalId(context, userId, getAccountType(), parentExternalId);
                if (parentEvent == null) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149CalendarServer", "getEventItems: noParent id=" + externalId + " parentId=" + parentExternalId);
                    continue;   // Skip while the parent event is unknown.
                }
            }

            boolean existing = true;
            // The lookup uses this sync's source together with the external id.
            Tech149Event event = Tech149Event.getByExternalId(context, userId, getAccountType(), externalId);
            if (event == null) {
                existing = false;
                // A new event gets its start, source, id and calendar here; the rest is filled
                // below for new and existing events alike.
                event = new Tech149Event(userId, eventType, dtstart);
                event.setSource(getAccountType());
                event.setExternalId(externalId);
                event.setCalId(calendar.getCacheId());
                ++added;
            } else {
                if (event.isDeleted()) {    // Ignore deleted event
                    continue;
                }

                event.setDTStart(dtstart);
                removePendingId(externalId);    // If this event is in pending, remove it.

                // A calendar change on the server side is applied to the local event here.
                if (event.getCalId() != calendar.getCacheId()) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149CalendarServer", "fixing: calId=" + calendar.getCacheId() + " was=" + event.getCalId());
                    event.setCalId(calendar.getCacheId());
                }
            }

            event.setDTEnd(dtend);

            // Recurrence or Exception.
            if (isRRule) {
                // Recurrence.
                event.setRRule(rrule);
                // Clearing the exception fields keeps an event from being both a recurrence and an
                // exception after it changes kind on the server.
                event.setExOriginalId(-1L);
                event.setExOriginalDtStart(-1L);
                event.setHasOccurrences(JsonUtils.getBoolean(jsonEvent, "has_occurrences", false));
            } else if (isException) {
                // Exception to a recurrence.
                event.setRRule(null);
                event.setExOriginalId(originalEvent.getCacheId());
                event.setExOriginalDtStart(instanceStart);
                event.setExDeleted(deleted);
                if (deleted) {
                    // A deleted instance keeps its original start and the original event's duration.
                    long duration = originalEvent.getDTEnd() - originalEvent.getDTStart();
                    // Example: an original from 10:00 to 11:00 gives a duration of 3600000 ms, so
                    // an instance starting at 15:00 ends at 16:00.
                    event.setDTStart(instanceStart);
                    event.setDTEnd(instanceStart + duration);
                }
            } else if (isRMember) {
                // Only the parent link is set here; a member keeps whatever rule and exception
                // fields it already had.
                event.setParentId(parentEvent.getCacheId());
            }

            int status = JsonUtils.getInt(jsonEvent, "status", 16);
            // A status of 0 and a missing status both become 16.
            event.setStatus(status != 0 ? status : 16);
            event.setOrganizer(AttendeeUtil.restoreEntity(context, JsonUtils.getString(jsonEvent, "organizer")));
            event.setOwnerUserId(JsonUtils.getLong(jsonEvent, "owner_user_id", -1L));
            event.setAllDay(JsonUtils.getBoolean(jsonEvent, "all_day", false));
            event.setTitle(JsonUtils.getString(jsonEvent, "title"));
            event.setEventCat(JsonUtils.getString(jsonEvent, "event_cat"));
            event.setLocationText(JsonUtils.getString(jsonEvent, "location_text"));
            event.setLocationFlags(JsonUtils.getInt(jsonEvent, "flags", 0));
            event.setLocationId(JsonUtils.getString(jsonEvent, "location_id"));
            double latitude = JsonUtils.getDouble(jsonEvent, "latitude", -468.0);
            double longitude = JsonUtils.getDouble(jsonEvent, "longitude", -468.0);
            String locationCat = JsonUtils.getString(jsonEvent, "location_cat");
            // -468.0 is only the default passed to the reader. When it comes back, the stored
            // coordinate is left as it was instead of being overwritten.
            if (latitude != -468.0) {
                event.setLatitude(latitude);
            }
            if (longitude != -468.0) {
                event.setLongitude(longitude);
            }
            // An empty location_cat likewise keeps the old value, unlike location_text and
            // location_id, which are always overwritten.
            if (!Utility.isEmpty(locationCat)) {
                event.setLocationCat(locationCat);
            }
            String iconUrl = JsonUtils.getString(jsonEvent, "icon_url");
            // URLs that ImageCache recognizes as cache keys are not stored, so the event keeps
            // whatever icon URL it already had.
            if (!ImageCache.isCacheKey(iconUrl)) event.setIconUrl(iconUrl);
            event.setDescription(JsonUtils.getString(jsonEvent, "description"));
            event.setEventTimeZone(JsonUtils.getString(jsonEvent, "timezone"));

            // A missing reminder type and first reminder default to -1; the second and third
            // default to 0.
            event.setReminderType(JsonUtils.getInt(jsonEvent, "reminder_type", -1));
            event.setReminderMin(JsonUtils.getInt(jsonEvent, "reminder_min", -1));
            event.setReminderMin2(JsonUtils.getInt(jsonEvent, "reminder_min2", 0));
            event.setReminderMin3(JsonUtils.getInt(jsonEvent, "reminder_min3", 0));

            event.setColor(JsonUtils.getInt(jsonEvent, "color", -1));
            event.setFgColor(JsonUtils.getInt(jsonEvent, "fg_color", -1));
            event.setSubType(eventSubtype);
            event.setRevisionCount(JsonUtils.getInt(jsonEvent, "revision_count", 0));
            event.setPosition(JsonUtils.getInt(jsonEvent, "position", 0));

            boolean needDiffAttendees = !existing || event.isModified();    // New or modified events mark the sync as changed.
            boolean needReminders = !existing || event.hasTimeChanges();    // If reminder is modified.

            // changed is only ever switched on here, never reset, so one new or modified event
            // marks the whole sync.
            if (!changed) {
                changed = needDiffAttendees;
            }
            // A new event is counted in added, not in updated.
            if (existing && event.isModified()) {
                ++updated;
            }
            // Saved before the dependent steps below, which key their rows by event.getCacheId().
            event.save(context, userId, true, 0);

            // Attendees.
            syncAttendees(context, userId, event, jsonEvent);

            // Reminders.
            if (needReminders) {
                // The last argument tells whether the event is new.
                ReminderUtils.updateEventNotifications(context, event, !existing);
            }

            // hasOccurrences is set from the payload only for recurrences; other events keep their
            // stored flag.
            if (event.hasOccurrences()) {
                // Occurrences.
                JSONArray jsonOccurrences = JsonUtils.getJsonArray(jsonEvent, "occurrences");
                Tech149Occurrence.replaceOccurrences(context, userId, event.getCacheId(), jsonOccurrences);
            }

            // A task's subtasks are replaced wholesale on every load. An unmodified existing task
            // is then counted as updated anyway, so every task in the payload marks the sync
            // changed.
            if (event.getType() == 3) {
                // Subtasks.
                JSONArray jsonSubtasks = JsonUtils.getJsonArray(jsonEvent, "subTasks");
                Tech149ToDoItem.replaceToDoItems(context, userId, event.getCacheId(), jsonSubtasks);
                if (existing && !event.isModified()) {
                    changed = true;
                    ++updated;
                }
            }

            // XProps.
            JSONArray jsonXProps = JsonUtils.getJsonArray(jsonEvent, "xProps");
            // A positive count means xProps were written, which for an existing unmodified event
            // counts as an update.
            int putEvCount = Tech149EventXProp.updateFromServer(context, userId, event.getCacheId(), jsonXProps);
            if (putEvCount > 0 && existing && !event.isModified()) {
                changed = true;
                ++updated;
            }

            ++progressCount;
            if (progressCount % 25 == 0) broadcastProgress(1, length, progressCount);
        }
        // Sent after the loop so that the last partial batch is reported.
        if (length > 0) broadcastProgress(1, length, progressCount);

        // Handle "events_deleted".
        JSONArray jsonEventsDeleted = JsonUtils.getJsonArray(payload, "events_deleted");
        // Without an events_deleted array, or with an empty one, the method ends after the event
        // pass.
        if (jsonEventsDeleted == null) return;
        length = jsonEventsDeleted.length();
        if (length <= 0) return;
        broadcastProgress(1, length, 0);
        progressCount = 0;
        for (int i = 0; i < length; i++) {
            String externalId = JsonUtils.getStringAt(jsonEventsDeleted, i);
            if (Utility.isEmpty(externalId)) continue;
            Tech149Event event = Tech149Event.getByExternalId(context, userId, getAccountType(), externalId);
            if (event == null) continue;
            long eventId = event.getCacheId();
            // The event row, its attendees and its type 4 notifications are removed by local id.
            // deleted counts only events that were found locally.
            Tech149Event.hardDelete(context, eventId);
            Tech149Attendee.hardDeleteForEvent(context, userId, eventId);

            Tech149Notification.deleteByTypeAndItem(context, userId, 4, eventId);
            changed = true;
            ++deleted;
            ++progressCount;
            if (progressCount % 25 == 0) broadcastProgress(1, length, progressCount);
        }
        // Unlike the event pass, this final call is reached only when the array had entries.
        broadcastProgress(1, length, progressCount);
    }

    /**
     * The source string from the constructor serves as the account type for the calendar and event
     * lookups in loadCalendars and loadEvents.
     */
    @Override
    protected String getAccountType() {
        return source;
    }

    /**
     * Pushes an existing event's changes with an eventUpdate request and returns 1 on success. The
     * event must already have an external id and its calendar must exist locally; otherwise it
     * returns 0. Unlike countMatched, it never adds a missing calendar, and it reads only xProp
     * and attendee mappings from the reply, since the event already has its server id.
     */
    @Override
    public int syncLocal(Context context, Tech149Event event, List<Tech149Attendee> attendeeList) {
        if (event == null)
            return 0;
        if (Utility.isEmpty(event.getExternalId())) {
            DebugLog.log(DebugLog.LogCategory.DATA, "Tech149CalendarServer", "updateEvent: externalId isNullOrEmpty clientId=" + event.getCacheId());
            return 0;
        }
        Tech149Calendar calendar = Tech149Calendar.findCalendarById(context, userId, event.getCalId());
        if (calendar == null) {
            DebugLog.log(DebugLog.LogCategory.DATA, "Tech149CalendarServer", "updateEvent: cal=null calId="
                    + event.getCalId() + " clientId=" + event.getCacheId());
            return 0;
        }

        // Update event.
        JSONObject jsonRequest = new JSONObject();
        JsonUtils.putString(jsonRequest, "source", source);
        JsonUtils.putString(jsonRequest, "request", "eventUpdate");
        JsonUtils.putString(jsonRequest, "event_id", event.getExternalId());
        JsonUtils.putBoolean(jsonRequest, "send_invitations", (event.getDirty1() & 0x20) == 32);
        putEventFields(context, jsonRequest, calendar, event, attendeeList);
        HttpGraphRequest httpRequest = new HttpGraphRequest(113, null);
        httpRequest.buildJsonBody(jsonRequest);
        HttpGraphResponse2 response = HttpGraphClient.executeSync(httpRequest);
        if (!response.validateRequestType(113)) return 0;

        // Any status other than "OK" returns 0, including "NO_RECOVER", which countMatched treats
        // as done.
        if (!Utility.stringEquals(response.getStatus(), "OK")) return 0;
        JSONObject data = response.getData();
        // Update xProps.
        JSONArray jsonXPropMappings = getMappingArray(data, "xProps");
        if (jsonXPropMappings != null) Tech149EventXProp.processServerMappings(context, userId, jsonXPropMappings);
        // Update attendees.
        if (attendeeList != null && !attendeeList.isEmpty()) {
            JSONArray jsonAttendeeMappings = getMappingArray(data, "attendees");
            if (jsonAttendeeMappings != null) updateAttendeeServerIds(context, jsonAttendeeMappings);
        }
        return 1;
    }

    /**
     * Sends an eventRSVP request through sendEventAction, carrying the event's status field. An
     * event without an external id returns 0 and nothing is sent.
     */
    @Override
    public int updateStatus(Context context, Tech149Event event, int status) {
        if (event == null) return 0;
        JSONObject jsonRequest = new JSONObject();
        JsonUtils.putString(jsonRequest, "request", "eventRSVP");
        JsonUtils.putInt(jsonRequest, "status", event.getStatus());
        return sendEventAction(context, jsonRequest, event.getExternalId());
    }

    /**
     * Creates the calendar on the server with a calendarAdd request. On success, the returned
     * server id is stored through cal.setExternalId without saving; countMatched saves it
     * afterwards. Returns 0 for an invalid response, a status other than "OK", or a missing or
     * empty calendar mapping.
     */
    public int addCalendar(Context context, Tech149Calendar cal) {
        JSONObject jsonRequest = new JSONObject();
        JsonUtils.putString(jsonRequest, "source", source);
        JsonUtils.putString(jsonRequest, "request", "calendarAdd");
        putCalendarFields(jsonRequest, cal);
        HttpGraphRequest httpRequest = new HttpGraphRequest(113, null);
        httpRequest.buildJsonBody(jsonRequest);
        HttpGraphResponse2 httpResponse = HttpGraphClient.executeSync(httpRequest);
        if (!httpResponse.validateRequestType(113)) return 0;
        if (!Utility.stringEquals(httpResponse.getStatus(), "OK")) return 0;
        JSONObject data = httpResponse.getData();
        JSONArray jsonEventMappings = getMappingArray(data, "calendar");
        if (jsonEventMappings == null) return 0;
        // Only the first mapping entry is used, since a single calendar was sent.
        JSONObject jsonEventMapping = JsonUtils.getJsonObjectAt(jsonEventMappings, 0);
        if (jsonEventMapping == null) return 0;
        String eventServerId = JsonUtils.getString(jsonEventMapping, "server_id");
        if (Utility.isEmpty(eventServerId)) return 0;
        cal.setExternalId(eventServerId);
        return 1;
    }

    /**
     * Asks the server to delete a calendar by external id. A null calendar, or one without an
     * external id, returns 0 with no call. Local rows are not touched here.
     */
    public int deleteCalendar(Tech149Calendar cal) {
        if (cal == null) return 0;
        String externalId = cal.getExternalId();
        if (Utility.isEmpty(externalId)) return 0;
        JSONObject jsonRequest = new JSONObject();
        JsonUtils.putString(jsonRequest, "source", source);
        JsonUtils.putString(jsonRequest, "cal_id", externalId);
        JsonUtils.putString(jsonRequest, "request", "calendarDelete");
        HttpGraphRequest httpRequest = new HttpGraphRequest(113, null);
        httpRequest.buildJsonBody(jsonRequest);
        HttpGraphResponse2 httpResponse = HttpGraphClient.executeSync(httpRequest);
        if (!httpResponse.validateRequestType(113)) return 0;
        if (!Utility.stringEquals(httpResponse.getStatus(), "OK")) return 0;
        return 1;
    }

    @Override
    protected int getProgressWhat() {
        return 128;
    }
}
