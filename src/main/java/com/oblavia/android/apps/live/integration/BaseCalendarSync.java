/*
 * Keeps a per-user local cache of calendars, events and attendees in step with one external
 * account type, with subclasses supplying the remote loading and matching. updateCache drives a
 * pass: it resets the counters, calls loadCalendars and then syncCalendars to upsert calendar
 * rows, and, when calendars is not null, seeds pendingEventIds, calls loadEvents, and hard-deletes
 * every event still left in that map. removePendingId is the only way an entry leaves the map
 * before that deletion, and syncAttendees reconciles one event's attendees. Progress goes out on
 * the event bus through broadcastProgress. The counters, changed, scope and pendingEventIds all
 * live on the instance, so one pass runs at a time per instance.
 */
package com.oblavia.android.apps.live.integration;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Attendee;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.provider.CalendarsContract;
import com.oblavia.android.apps.live.provider.EventsContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseCalendarSync
{
    /**
     * Starts at -1, but the constructor always sets it to 0 and only replaces that with the
     * session user; updateCache refuses to run while it is 0 or less.
     */
    protected long userId = -1;
    protected List<Tech149Calendar> calendars;
    /**
     * Taken from the session's user revision and used as the base time in getCutoffTime; it stays
     * -1 when there was no active session.
     */
    protected long lastSyncTime = -1;
    /**
     * Set by any write during a pass; getScope reports 0 while it is false, whatever scope holds.
     */
    protected boolean changed = false;
    protected int added = 0;
    protected int updated = 0;
    protected int deleted = 0;
    protected int scope = 0;

    /**
     * Maps the external id to the local cache id of every event not yet matched in the current
     * pass. It is null outside updateCache, so removePendingId does nothing then.
     */
    private Map<String, Long> pendingEventIds = null;

    /**
     * Reads the active session once; the user id and revision are not refreshed afterwards.
     */
    public BaseCalendarSync()
    {
        Tech149Session session = Tech149Session.getActiveSession();
        userId = 0;
        calendars = null;
        if (session != null)
        {
            userId = session.getUserId();
            lastSyncTime = session.getUserRevision();
        }
    }

    // update calendar cache (an override of db record will be made as needed)
    private void syncCalendars(Context context)
    {
        boolean saved;

        // A null or empty remote list writes nothing, and existing cached calendars are left
        // untouched.
        if ((calendars == null) || calendars.isEmpty())
        {
            return;
        }

        for (Tech149Calendar cal : calendars)
        {
            saved = true;
            // The lookup is scoped by user, by this sync's account type as the source, and by the
            // remote external id.
            Tech149Calendar dbCal = Tech149Calendar.findCalendarByExternalId(context, userId, getAccountType(), cal.getExternalId());

            // added?
            if (dbCal == null)
            {
                // saved=false marks a record that is new to the cache; it decides below whether
                // remote colors and defaults may be applied.
                saved = false;
                dbCal = new Tech149Calendar(userId);
                dbCal.setSource(getAccountType());
                dbCal.setCalContent(cal.getCalContent());
                dbCal.setExternalId(cal.getExternalId());
                dbCal.setCalSaveDef(false);
                dbCal.setCalVisible(true);
            }

            // Clears any soft-delete flag, so a calendar seen again remotely is restored.
            dbCal.setDeleted(false);
            dbCal.setOriginalId(cal.getOriginalId());
            dbCal.setAccountName(cal.getAccountName());
            dbCal.setAccountType(cal.getAccountType());
            dbCal.setWebCalUrl(cal.getWebCalUrl());
            dbCal.setCalName(cal.getCalName());
            dbCal.setCalOwner(cal.getCalOwner());
            dbCal.setCalAccess(cal.getCalAccess());
            dbCal.setCalStatus(cal.getCalStatus());
            dbCal.setCalDescription(cal.getCalDescription());
            dbCal.setCalIconUrl(cal.getCalIconUrl());

            // do not override local user settings
            if (!saved)
            {
                // A new record always takes remote colors; an existing one takes them only when no
                // local color flag is set, so user color choices survive later syncs.
                dbCal.setCalColor(cal.getCalColor());
                dbCal.setCalFgColor(cal.getCalFgColor());

                // copy save/visible defaults only for own internal-account calendars
                if (dbCal.isTech149Account() && !dbCal.isOwnedByOtherUser())
                {
                    dbCal.setCalSaveDef(cal.isCalSaveDef());
                    dbCal.setCalVisible(cal.isCalVisible());
                }
            }
            else if (!dbCal.hasLocalColorFlag())
            {
                // no local color set; take remote colors
                dbCal.setCalColor(cal.getCalColor());
                dbCal.setCalFgColor(cal.getCalFgColor());
            }
            else
            {
                DebugLog.log(DebugLog.LogCategory.DATA, "EventCalendar", "updateCalendarCache: localColor=true externalId=" + cal.getExternalId());
            }

            // save/create record
            if (dbCal.isModified())
            {
                dbCal.save(context, userId);
                changed = true;
            }

            // Copies the local cache id onto the remote object, so callers of findCalendar get the
            // local row id.
            cal.setCacheId(dbCal.getCacheId());
        }
    }


    // deletes cached events and calendars of an account; reports progress
    public void cleanCache(Context context, String accountType, String accountName)
    {
        // Without an account type nothing is deleted and no progress is sent.
        if (Utility.isEmpty(accountType))
        {
            return;
        }

        // start
        int eventsDeleted = 0;
        // Status 1 marks the start and status 2 the end, matching updateCache.
        reportProgress(1);

        // build query for local event ids
        String[] selectColumns = new String[] {"events. _id"};
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("events. user_id" + "=? AND "
                + "events. source" + "=? AND "
                + "account_type" + "=?");

        // The argument count follows the optional account name; for example, a null name gives
        // three arguments: user id, this sync's source, and accountType.
        int len = (Utility.isEmpty(accountName) ? 3 : 4);
        String[] selectArgs = new String[len];

        selectArgs[0] = String.valueOf(userId);
        selectArgs[1] = getAccountType();
        selectArgs[2] = accountType;

        if (!Utility.isEmpty(accountName))
        {
            whereClause.append(" AND " + "account_name" + "=?");
            selectArgs[3] = accountName;
        }

        // query events for local ids
        List<Long> localIdList = new ArrayList<Long>();
        Uri contentUri = EventsContract.extUri;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try
        {
            // This query only gathers ids; the actual event removal happens in the provider's
            // eventsClean call below. If the query throws, the list stays empty, but calendars are
            // still deleted.
            cursor = resolver.query(contentUri, selectColumns, whereClause.toString(), selectArgs, null);
            while (cursor.moveToNext())
            {
                long localId = cursor.getLong(cursor.getColumnIndex("_id"));
                localIdList.add(localId);
            }
        }
        catch (Exception ex)
        {
            DebugLog.log(DebugLog.LogCategory.DATA, "EventCalendar", "cleanCache: EXCEPTION: " + ex);
        }
        finally
        {
            if (cursor != null) { cursor.close(); }
        }

        // process events
        len = localIdList.size();
        // The provider call is skipped when no events matched.
        if (len != 0)
        {
            Bundle extras = new Bundle();
            long[] rowIds = new long[len];
            for (int i = 0; i < len; i++) { rowIds[i] = localIdList.get(i); }

            extras.putInt("valCount", len);
            extras.putLongArray("contentValues", rowIds);

            // The ids go over as a long array in the extras; the deleted count falls back to 0
            // when the result is null or lacks numProcessed.
            Bundle res = resolver.call(CalendarsContract.defaultUri, "eventsClean", "not used", extras);
            if (res != null)
            {
                eventsDeleted = res.getInt("numProcessed", 0);
            }
        }

        // delete calendars
        whereClause = new StringBuilder();
        whereClause.append("user_id" + "=? AND "
                + "source" + "=? AND "
                + "account_type" + "=?");

        len = (Utility.isEmpty(accountName) ? 3 : 4);
        selectArgs = new String[len];

        selectArgs[0] = String.valueOf(userId);
        selectArgs[1] = getAccountType();
        selectArgs[2] = accountType;

        if (!Utility.isEmpty(accountName))
        {
            whereClause.append(" AND " + "account_name" + "=?");
            selectArgs[3] = accountName;
        }

        // The deleted-row count is used only for the log line.
        int calDel = resolver.delete(CalendarsContract.defaultUri, whereClause.toString(), selectArgs);

        // done
        DebugLog.log(DebugLog.LogCategory.DATA, "EventCalendar", "cleanCache: JobSize=" + localIdList.size() + " eventsDeleted=" + eventsDeleted + " calsDeleted=" + calDel + " accountName=" + ((accountName != null) ? accountName : "null"));
        reportProgress(2);
    }


    /**
     * loadCalendars is expected to fill calendars. If it leaves the field null, updateCache skips
     * the whole event phase, while an empty list still runs it.
     */
    public abstract void loadCalendars(Context context);
    protected abstract void loadEvents(Context context);
    public abstract int countLocal(Context context, Tech149Event dbEvent);
    public abstract int countRemote(Context context, Tech149Event dbEvent);
    public abstract int countMatched(Context context, Tech149Event dbEvent, List<Tech149Attendee> existingList);
    public abstract int syncLocal(Context context, Tech149Event dbEvent, List<Tech149Attendee> attendeeList);
    public abstract int updateStatus(Context context, Tech149Event dbEvent, int revision);


    /**
     * Linear search by external id. Returns null for a null or empty list or an empty id, and
     * otherwise the remote object whose cacheId syncCalendars filled in.
     */
    public Tech149Calendar findCalendar(String externalId)
    {
        if ((calendars != null) && !calendars.isEmpty() && !Utility.isEmpty(externalId))
        {
            for (Tech149Calendar cal : calendars)
            {
                if (Utility.stringEquals(cal.getExternalId(), externalId))
                {
                    return cal;
                }
            }
        }

        return null;
    }


    // call updateCache to sync; call getScope() after to determine range of changes
    public boolean updateCache(Context context, boolean isDelta)
    {
        // Nothing is reset and no progress is sent when there is no user or context.
        if ((userId <= 0) || (context == null))
        {
            return false;
        }

        // reset counters
        changed = false;
        added = 0;
        updated = 0;
        deleted = 0;
        // Every pass starts with scope 1 and reports it only if something changed.
        scope = 1;

        reportProgress(1);

        // load remote calendars and update cache
        loadCalendars(context);
        syncCalendars(context);
        DebugLog.flushBuffer();

        // skip events if calendars not found
        if (calendars != null)
        {
            // In a delta pass the map starts with every cached event of this account type, so
            // events that loadEvents does not match are deleted. A full pass starts with an empty
            // map, so nothing is deleted here.
            if (isDelta)
            {
                pendingEventIds = Tech149Event.getExternalIdMap(context, userId, getAccountType());
            }
            else
            {
                pendingEventIds = new HashMap<String, Long>();
            }

            // import events
            loadEvents(context);

            // delete local events not matched by loadEvents
            if (!pendingEventIds.isEmpty())
            {
                changed = true;
            }

            for (Map.Entry<String, Long> entry : pendingEventIds.entrySet())
            {
                // For each leftover event this removes the event row, its attendees and its type-4
                // notifications; deleted counts events, not rows.
                Tech149Event.hardDelete(context, entry.getValue());
                Tech149Attendee.hardDeleteForEvent(context, userId, entry.getValue());
                Tech149Notification.deleteByTypeAndItem(context, userId, 4, entry.getValue());
                deleted++;
            }
            // Resetting the map to null ends the pass, so later removePendingId calls are ignored.
            pendingEventIds = null;
        }

        // The final progress carries 1 or 0 to say whether the cache really changed.
        reportProgressTotal(2, changed ? 1 : 0);
        DebugLog.log(DebugLog.LogCategory.COUNTER, "EventCalendar", "\"updateCache " + getAccountType() + "\" ADD=" + added + " UPD=" + updated + " DEL=" + deleted + " SCOPE=" + scope);
        return changed;
    }

    // include lookback window
    public long getCutoffTime(Context context)
    {
        long days = CalendarRefreshJob.getPastDays(context);
        return lastSyncTime - (86400000L * days);
    }

    public int getScope()
    {
        if (!changed)
        {
            return 0;
        }
        return scope;
    }


    protected void removePendingId(String externalId)
    {
        // Does nothing outside a pass or once every pending id has been matched.
        if ((pendingEventIds != null) && !pendingEventIds.isEmpty())
        {
            pendingEventIds.remove(externalId);
        }
    }

    protected void reportProgress(int status)
    {
        broadcastProgress(status, -1, -1);
    }

    protected void reportProgressTotal(int status, int realChange)
    {
        broadcastProgress(status, realChange, -1);
    }

    /**
     * The realChange value is stored under the "_Total" key and total under "_Complete"; -1 means
     * the value was not supplied. getProgressWhat tells listeners which sync sent the message.
     */
    protected void broadcastProgress(int status, int realChange, int total)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("calRefreshProgress_What", getProgressWhat());
        bundle.putInt("calRefreshProgress_Status", status);
        bundle.putInt("calRefreshProgress_Total", realChange);
        bundle.putInt("calRefreshProgress_Complete", total);

        EventBus.publish("event_calRefresh", bundle);
    }

    protected abstract int getProgressWhat();
    protected abstract String getAccountType();
    /**
     * Returns the latest attendees keyed by email or external id, as chosen by its getAccountId
     * value, which syncAttendees uses for matching.
     */
    protected abstract CalendarCollection diffAttendees(Context context, Tech149Event dbEvent, JSONObject fqlAttendees);

    /**
     * Handles three cases: nothing on either side returns early, existing attendees with no latest
     * ones deletes them all, and otherwise it adds, updates and marks missing ones deleted. After
     * that it flags the event as having attendee data.
     */
    protected void syncAttendees(Context context, long userId, Tech149Event dbEvent, JSONObject fqlAttendees)
    {
        if (dbEvent == null)
        {
            return;
        }
        long eventId = dbEvent.getCacheId();

        List<Tech149Attendee> currentAttendees = Tech149Attendee.listForUserEvent(context, userId, eventId);
        CalendarCollection latestAttendees = diffAttendees(context, dbEvent, fqlAttendees);
        boolean hasExisting = ((currentAttendees != null) && !currentAttendees.isEmpty());
        boolean hasLatest = ((latestAttendees != null) && !latestAttendees.isEmpty());

        if (!hasExisting && !hasLatest)  // no attendees, don't mark event as having checked
        {
            return;
        }
        else if (hasExisting && !hasLatest)  // no attendees anymore
        {
            // delete all cached attendees of the event
            Tech149Attendee.hardDeleteForEvent(context, userId, eventId);

            // mark event
            dbEvent.setHasAttendeeData(false);
            if (dbEvent.isModified())
            {
                dbEvent.save(context, userId, true, 8);
                changed = true;
            }
            return;
        }

        // adds and updates
        CalendarEntry entry;
        Tech149Attendee attendee;
        // 0: match by email, 1: match by external id
        int accountIndex = latestAttendees.getAccountId();
        AttendeeBatch addBatch = new AttendeeBatch(context, userId, eventId);

        for (Map.Entry<String, CalendarEntry> pair : latestAttendees.entries())
        {
            attendee = null;
            String latestExternalId = pair.getKey();
            entry = pair.getValue();

            // Each latest attendee is matched by a linear scan of the cached ones, by email when
            // accountIndex is 0 and by external id when it is 1.
            if (hasExisting)
            {
                for (int j = 0; j < currentAttendees.size(); j++)
                {
                    Tech149Attendee attTmp = currentAttendees.get(j);

                    if (((accountIndex == 0) && Utility.stringEquals(latestExternalId, attTmp.getEmail())) ||
                            ((accountIndex == 1) && Utility.stringEquals(latestExternalId, attTmp.getExternalId())))
                    {
                        attendee = attTmp;
                        break;
                    }
                }
            }

            if (attendee == null)
            {
                // getAttendeeFor resets and returns the same template object each time, so its
                // values must be saved or copied out before the next iteration.
                attendee = addBatch.getAttendeeFor(eventId);  // reuse attendee object across iterations
            }

            // The CalendarEntry fields carry attendee data under other names; this mapping must
            // stay in step with diffAttendees.
            attendee.setExternalId(entry.accountName);
            attendee.setEmail(entry.title);
            attendee.setFullName(entry.displayName);
            attendee.setFirstName(entry.description);
            attendee.setLastName(entry.owner);
            attendee.setMobile(entry.timeZone);
            attendee.setIconUrl(entry.location);
            attendee.setComments(entry.label);
            attendee.setSelf(entry.visible);
            attendee.setStatus(entry.accessLevel);
            attendee.setType(entry.colorIndex);
            attendee.setRelationship(entry.sortOrder);

            if (attendee.isModified())
            {
                changed = true;
            }

            // When the event already has attendees, each one is saved on its own. Otherwise all
            // rows are new and go through the bulk batch.
            if (hasExisting)
            {
                attendee.saveForEvent(context, userId, eventId);
            }
            else
            {
                ContentValues values = attendee.toContentValues(context);
                values.put("user_id", userId);
                values.put("event_id", eventId);
                // Every row in this batch shares the batch's creation time as its timestamp.
                values.put("update_timestamp", addBatch.getStartTime());
                addBatch.add(values);
            }
        }

        if (hasExisting)
        {
            // deletes for available accounts; don't delete anything for unavailable accounts
            for (int j = 0; j < currentAttendees.size(); j++)
            {
                attendee = currentAttendees.get(j);

                // Cached attendees whose key is absent from the latest set are only marked
                // deleted, not removed; no accountIndex other than 0 or 1 deletes anything.
                if ((accountIndex == 0) && (latestAttendees.getCalendar(attendee.getEmail()) == null))
                {
                    attendee.markDeleted(context, userId);
                    changed = true;
                }
                else if ((accountIndex == 1) && (latestAttendees.getCalendar(attendee.getExternalId()) == null))
                {
                    attendee.markDeleted(context, userId);
                    changed = true;
                }
            }
        }
        else
        {
            // process pending insert items
            addBatch.flushPending();
        }

        // mark event
        dbEvent.setHasAttendeeData(true);
        // The event is saved only when the attendee flag actually flipped.
        if (dbEvent.isModified())
        {
            dbEvent.save(context, userId, true, 8);
            changed = true;
        }
    }


    /**
     * Buffers up to 192 attendee ContentValues and sends them to the events provider in one
     * bulkInsert call for the attendees table. It also supplies a reusable attendee template and
     * one start time for the whole batch.
     */
    private class AttendeeBatch
    {
        ContentValues[] batch = null;
        int count;
        private Context context;
        private Tech149Attendee template;
        private long startTime;

        AttendeeBatch(Context context, long userId, long eventId)
        {
            this.context = context;
            // The array size must equal the 192 limit in add and reset; add flushes at that count,
            // so the index never runs past the array.
            this.batch = new ContentValues[192];
            this.count = 0;
            this.template = new Tech149Attendee(userId, eventId);
            this.startTime = Calendar.getInstance().getTimeInMillis();
        }

        private void reset()
        {
            // Clearing the references lets earlier rows be collected before the array is refilled.
            for (int i = 0; i < 192; i++)
            {
                batch[i] = null;
            }
            count = 0;
        }

        private void flush()
        {
            Bundle extras = new Bundle();
            // The whole 192-slot array is sent, including trailing nulls; valCount tells the
            // provider how many leading slots are filled.
            extras.putInt("valCount", count);
            extras.putParcelableArray("contentValues", batch);
            DebugLog.LogCategory category = DebugLog.LogCategory.EXTDEBUG;
            // The extras are measured only when extended debug logging is on, since measuring
            // means writing them to a parcel.
            if (AppConfig.isCategoryEnabled(category))
            {
                reportSize(extras);
            }
            Bundle res = context.getContentResolver().call(EventsContract.defaultUri, "bulkInsert", "attendees", extras);
            if (res != null)
            {
                DebugLog.log(category, "EventCalendar", "bulk inserted attendees: " + res.getInt("numProcessed"));
            }
        }

        public void flushPending()
        {
            // With an empty buffer, no provider call is made.
            if (count == 0)
            {
                return;
            }

            flush();
            reset();
        }

        public Tech149Attendee getAttendeeFor(long eventId)
        {
            // The template is cleared for the given event each time, so the same object comes back
            // on every call.
            template.reset(eventId);
            return template;
        }

        public long getStartTime()
        {
            return startTime;
        }

        public void add(ContentValues ct)
        {
            // For example, the 192nd add raises count to 192, which sends the batch and starts
            // over at 0.
            this.batch[count] = ct;
            this.count++;

            if (count >= 192)
            {
                flush();
                reset();
            }
        }

        private void reportSize(Bundle extras)
        {
            // The bundle is written to a pooled Parcel only to read its byte size, then the Parcel
            // is recycled.
            Parcel parcel = Parcel.obtain();
            extras.writeToParcel(parcel, 0);
            DebugLog.log(DebugLog.LogCategory.DATA, "EventCalendar", "data size: " + parcel.dataSize());
            parcel.recycle();
        }
    }
}
