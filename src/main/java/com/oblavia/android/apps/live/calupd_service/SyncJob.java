/*
 * Pushes locally changed calendars, categories, events and notifications to their sync back ends,
 * then clears their dirty state or deletes them locally. `runSync` handles one item chosen by
 * `syncType`. `syncAllDirty` sweeps every dirty category, then calendar, then event for the active
 * session. Each push reports through a `SyncResult`. `failed` makes `runSync` schedule
 * `ConnChangedManager` action 4, and `needsImageUpload` makes the caller run `uploadEventImage`
 * after the event sync. The push methods are `static synchronized`, so they share the
 * `SyncJob.class` lock and run one at a time; `uploadEventImage` and `runSync` themselves run
 * outside that lock. After each local save, `updateInstances` mirrors the saved fields into the
 * `Tech149Instance` cache.
 */
package com.oblavia.android.apps.live.calupd_service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import com.oblavia.android.apps.live.ConnChangedManager;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.ImageCache;
import com.oblavia.android.apps.live.framework.ImageStorage;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.AndroidCalendarSync;
import com.oblavia.android.apps.live.integration.AttendeeLookup;
import com.oblavia.android.apps.live.integration.BaseCalendarSync;
import com.oblavia.android.apps.live.integration.CalendarServer;
import com.oblavia.android.apps.live.integration.WebCalendarSource;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Category;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.provider.EventsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class SyncJob {
    /**
     * Outcome of one push. A new instance means success with no follow-up work. `failed` is set
     * when a push returns 0 or a request is invalid. `needsImageUpload` is only ever set on a
     * successful, non-delete event sync, so a failed result never asks for an upload.
     */
    public static class SyncResult {
        public boolean failed = false;
        boolean needsImageUpload = false;

        /**
         * Private so that only the sync methods here create results.
         */
        private SyncResult() {}
    }

    /**
     * Publishes a `Bundle` on the `"event_calendar"` channel with type 2 plus the given action and
     * event cache id. `syncDirtyEvent` uses action 5 when the event needs geocoding and 7
     * otherwise.
     */
    private static void emitEvent(int action, long eventId) {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ServiceJobSyncEvent", "emitEvent action=" + action + " eventId=" + eventId);
        Bundle bundle = new Bundle();
        bundle.putInt("Tech149Event_type", 2);
        bundle.putInt("Tech149Event_action", action);
        bundle.putLong("Tech149Event_id", eventId);
        EventBus.publish("event_calendar", bundle);
    }

    /**
     * Dispatches on `syncType`: 0 pushes a dirty event, 5 and 6 force an event update, 1 pushes a
     * calendar, 3 pushes a notification and 4 pushes a category. Any other value returns null,
     * which callers must handle. Types 0, 5/6, 1 and 4 schedule the connectivity-change action on
     * a null or failed result; type 3 never does.
     */
    public static SyncResult runSync(
            final Context context,
            final long userId,
            final long itemId,
            final int syncType) {
        SyncResult result;

        // The alarm is refreshed before the push, so it happens even when the push later fails.
        if (syncType == 0) {
            // Freshen the alarm if we need to
            AlarmHandler.scheduleNextAlarm(context, userId);

            // Sync up the event
            result = syncDirtyEvent(context, userId, itemId);

            // If the sync had a hard failure, schedule the connChanged action
            if (result == null || result.failed) {
                ConnChangedManager.scheduleConnChanged(context, 4);
            }

            // If we need to upload an image, do that here
            if (result != null && result.needsImageUpload) {
                // Only type 0 follows up with an image upload; types 5 and 6 ignore
                // `needsImageUpload`.
                uploadEventImage(context, userId, itemId);
            }
        }
        else if (syncType == 5 || syncType == 6) {
            // A missing event yields a non-failed result, so no connectivity retry is scheduled.
            Tech149Event eItem = Tech149Event.getByCacheId(context, userId, itemId);
            if (eItem == null) {
                result = new SyncResult();
                DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "execSync: eItem=null itemId=" + itemId);
            }
            else {
                // Marks the event dirty with level 4 and saves it with scope 1, because
                // `syncDirtyEvent` reloads the event from the provider and skips it unless it is
                // dirty. Level 4 sends it down the update branch: `syncLocal` when an external id
                // exists, else `countMatched`. Assigning 4 replaces any bits already pending; for
                // example, a pending 16 becomes 4 and the event is pushed as an update.
                eItem.setDirty(true);
                eItem.setDirty1(4);
                eItem.save(context, userId, true, 1);

                result = syncDirtyEvent(context, userId, itemId);

                // If the sync had a hard failure, schedule the connChanged action
                if (result == null || result.failed) {
                    ConnChangedManager.scheduleConnChanged(context, 4);
                }
            }
        }
        else if (syncType == 1) {
            // Sync to the calendar
            result = syncDirtyCalendar(context, userId, itemId);

            // If the sync had a hard failure, schedule the connChanged action
            if (result == null || result.failed) {
                ConnChangedManager.scheduleConnChanged(context, 4);
            }
        }
        else if (syncType == 3) {
            // Notification failures set `failed` but are handled inside `syncNotification` through
            // the alarm kind instead of a connectivity retry.
            result = syncNotification(context, userId, itemId);
        }
        else if (syncType == 4) {
            result = syncDirtyCategory(context, userId, itemId);

            // If the sync had a hard failure, schedule the connChanged action
            if (result == null || result.failed) {
                ConnChangedManager.scheduleConnChanged(context, 4);
            }
        }
        else {
            result = null;
        }

        return result;
    }

    //////////////////////////////////////////////////////////////////////
    // Dirty data push methods
    //////////////////////////////////////////////////////////////////////

    private static synchronized SyncResult syncDirtyCalendar(final Context context, final long userId, final long calId) {
        SyncResult result = new SyncResult();

        Tech149Calendar cal = Tech149Calendar.findCalendarById(context, userId, calId);
        if (cal == null) {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Cannot find calendar: " + calId);
            return result;
        }

        if (!cal.isDirty()) {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Calendar is not dirty, nothing to do: " + calId);
            return result;
        }

        String syncSource = cal.getSource();
        int dirtLevel = cal.getDirtyLevel();

        // Bit 16 of the dirty level marks a delete; bits 1 and 4 are read below as add and update.
        boolean isDelete = Utility.hasFlag(dirtLevel, 16);
        if (Utility.stringEquals(syncSource, "149_holiday_calendar") && isDelete) {
            // Events are cleaned before the calendar row is hard-deleted, and the calendar list is
            // flagged for reload.
            cal.cleanEvents(context, userId);
            cal.hardDelete(context, userId);
            Tech149Calendar.markCalendarListDirty();
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Deleted holiday calendar name=" + cal.getCalName());
            return result;
        }

        // Trial users stop here, so their remaining dirty calendars stay dirty and no failure is
        // reported.
        if (Tech149Session.isTrialUser()) {
            return result;
        }

        if (Utility.stringEquals(syncSource, "outlook_calendar") && isDelete) {
            // Deleting an Outlook or Google calendar removes its events locally but keeps the
            // calendar row, saved with scope 1 and with its dirty state cleared; no server call is
            // made.
            cal.cleanEvents(context, userId);
            cal.setDirty(false);
            cal.setDirtyLevel(0);
            cal.saveToProvider(context, userId, 1);
            return result;
        }

        if (Utility.stringEquals(syncSource, "google_calendar") && isDelete) {
            cal.cleanEvents(context, userId);
            cal.setDirty(false);
            cal.setDirtyLevel(0);
            cal.saveToProvider(context, userId, 1);
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Locally deleted Google calendar name=" + cal.getCalName() + " exId=" + cal.getExternalId());
            return result;
        }

        if (Utility.stringEquals(syncSource, "149_calendar") ||
                Utility.stringEquals(syncSource, "149_birthdays") ||
                Utility.stringEquals(syncSource, "149_todos")) {

            CalendarServer sync = new CalendarServer(null, syncSource);
            long startTime = System.currentTimeMillis();
            int afc;

            // Add is tested before update, and the final else covers delete or no bits. With dirt
            // 17 (1|16), `addCalendar` runs, and on success the delete path below hard-deletes the
            // calendar.
            boolean isAdd = Utility.hasFlag(dirtLevel, 1);
            boolean isUpdate = Utility.hasFlag(dirtLevel, 4);

            // The save below uses `saveScope | 1`: an add saves with 3, while `updateCalendar` and
            // delete use 0 and save with 1.
            int saveScope = 2;
            if (isAdd) {
                afc = sync.addCalendar(context, cal);
            }
            else if (isUpdate) {
                // An update without an external id is sent as an add and keeps scope 2, so it
                // saves with 3.
                if (Utility.isEmpty(cal.getExternalId())) {
                    DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Healing: externalId isNullOrEmpty on calendar UPD  clientId=" + cal.getCacheId());
                    afc = sync.addCalendar(context, cal);
                } else {
                    afc = sync.updateCalendar(context, cal);
                    saveScope = 0;
                }
            } else {
                // Without an external id there is nothing to delete on the server
                if (isDelete) {
                    if (!Utility.isEmpty(cal.getExternalId())) {
                        afc = sync.deleteCalendar(cal);
                    } else {
                        DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Healing: externalId isNullOrEmpty on calendar DEL  clientId=" + cal.getCacheId());
                        // Nothing exists on the server, so 1 counts as success and the calendar is
                        // removed locally.
                        afc = 1;
                    }
                }
                else {
                    // No recognised bit gives 0, which marks the result failed and leaves the
                    // calendar dirty for a later sweep.
                    afc = 0;
                }
                saveScope = 0;
            }
            // Any nonzero value counts as success. Non-deletes clear the dirty state and save;
            // deletes clean events, then hard-delete. The calendar list is flagged in both cases.
            if (afc != 0) {
                if (!isDelete) {
                    cal.setDirty(false);
                    cal.setDirtyLevel(0);
                    cal.saveToProvider(context, userId, saveScope | 1);
                }
                else {
                    cal.cleanEvents(context, userId);
                    cal.hardDelete(context, userId);
                }
                Tech149Calendar.markCalendarListDirty();
            }
            else {
                result.failed = true;
            }

            long syncDuration = System.currentTimeMillis() - startTime;
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Synched dirty calendar  ID=" + calId + " source=" + syncSource + " dirt=" + dirtLevel + " afc=" + afc + " syncDuration=" + syncDuration);
        }
        else {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Cannot process source: " + syncSource + " for calId: " + calId);
        }

        return result;
    }

    /**
     * Pushes one category through its own `pushChanges`. Trial users and the id -1 return a
     * non-failed result without work. This method does not check `isDirty`; `syncAllDirty` does
     * that before calling it.
     */
    private static synchronized SyncResult syncDirtyCategory(final Context context, final long userId, final long catId) {
        SyncResult result = new SyncResult();

        if (Tech149Session.isTrialUser()) {
            return result;
        }

        if (catId == -1) {
            return result;
        }

        // Load the data
        Tech149Category eItem = Tech149Category.queryById(context, userId, catId);
        if (eItem == null) {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "execSyncCategory: Not found cId=" + catId);
            return result;
        }

        int afc = eItem.pushChanges(context, userId);
        // `pushChanges` returning 0 is the only case reported as failed here.
        if (afc == 0) {
            result.failed = true;
        }

        DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "execSyncCategory: Processed cId=" + catId + " afc=" + afc);

        return result;
    }

    /**
     * Pushes one dirty event. It reloads the event, picks a `BaseCalendarSync` by source and runs
     * the branch for the lowest set dirty bit among 1, 2, 4, 8 and 16. On success it clears the
     * dirty state, saves and caches the event, or hard-deletes it. It also reports whether an
     * image upload should follow. Skips and unknown sources return non-failed results; only a 0
     * from the chosen call sets `failed`.
     */
    private static synchronized SyncResult syncDirtyEvent(final Context context, final long userId, final long eventId) {
        SyncResult result = new SyncResult();

        // Grab our event
        Tech149Event eItem = Tech149Event.getByCacheId(context, userId, eventId);
        if (eItem == null) {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Cannot find event: " + eventId);
            return result;
        }

        // Just to double check, ignore if the item is not dirty
        if (!eItem.isDirty()) {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Event is not dirty, nothing to do: " + eventId);
            return result;
        }

        // Grab our data
        String syncSource = eItem.getSource();
        int dirtLevel = eItem.getDirty1();
        // Bit 16 marks a delete. It is captured before any branch so that the success path still
        // knows to delete even when a lower bit chose the branch.
        boolean isDelete = (dirtLevel & 16) == 16;

        // Ignore processing these, they are virtual
        if (Utility.stringEquals(syncSource, "android_contacts") ||
            Utility.stringEquals(syncSource, "facebook_birthdays") ||
            Utility.stringEquals(syncSource, "149_holiday_calendar")) {

            // Log what we are doing
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Ignored dirty event  ID=" + eventId + " source=" + syncSource + " dirt=" + dirtLevel);

            if (!isDelete) {
                // Reset the dirty flag
                eItem.setDirty(false);
                eItem.setDirty1(0);

                // Save our item to the provider
                eItem.save(context, userId, true, 1);
                updateInstances(eItem, 1);
            }
            else {
                Tech149Event.hardDelete(context, eItem.getCacheId());
            }

            return result;
        }

        // If the user is in a trial state, bail on all syncing unless it is the android calendar
        if (Tech149Session.isTrialUser() && !Utility.stringEquals(syncSource, "android_calendar")) {
            return result;
        }

        // Based on the source, judge if it needs to go up
        BaseCalendarSync sync;
        if (Utility.stringEquals(syncSource, "android_calendar")) {
            sync = new AndroidCalendarSync();
        }
        else if (Utility.stringEquals(syncSource, "google_calendar")) {
            sync = new WebCalendarSource(null, syncSource);
        }
        else if (Utility.stringEquals(syncSource, "outlook_calendar")) {
            sync = new WebCalendarSource(null, syncSource);
        }
        else if (Utility.stringEquals(syncSource, "149_calendar") ||
                Utility.stringEquals(syncSource, "149_birthdays") ||
                Utility.stringEquals(syncSource, "149_todos")) {
            sync = new CalendarServer(null, syncSource);
        }
        else if (Utility.stringEquals(syncSource, "149_shared_calendar") &&
                (dirtLevel & 8) == 8) {
            sync = new CalendarServer(null, syncSource);
        }
        else {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Cannot process source: " + syncSource + " for eventId: " + eventId);
            return result;
        }

        // Time the real work
        long startTime = System.currentTimeMillis();

        int afc;

        // Based on whether we are adding/deleting or updating kick off the work
        int saveScope;
        // The first matching bit wins. With dirt 5 (1|4), `countMatched` runs with scope 34, and
        // the update branch is never reached.
        if ((dirtLevel & 1) == 1) {
            // Ensure all our properties are loaded
            eItem.loadAttendees(context);
            AttendeeLookup.lookupAttendees(context, eItem);

            afc = sync.countMatched(context, eItem, eItem.getAttendees());
            // 34 is 32|2. The save scope becomes 35, so `updateInstances` refreshes the cached
            // external id string and the dirty state, but not the icon URL.
            saveScope = 34;
        }
        else if ((dirtLevel & 2) == 2) {
            afc = sync.countLocal(context, eItem);
            // Scope 2 saves with 3, which also refreshes the cached external id string.
            saveScope = 2;
        }
        else if ((dirtLevel & 4) == 4) {
            // Ensure all our properties are loaded
            eItem.loadAttendees(context);
            AttendeeLookup.lookupAttendees(context, eItem);

            // An update with an external id uses `syncLocal` and scope 32, which saves with 33;
            // bit 2 is absent, so the external id string cache is not refreshed.
            if (!Utility.isEmpty(eItem.getExternalId())) {
                afc = sync.syncLocal(context, eItem, eItem.getAttendees());
                saveScope = 32;
            }
            else {
                DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Healing: externalId isNullOrEmpty on UPD clientId=" + eventId);

                // If it happens to be empty, treat this as a create
                afc = sync.countMatched(context, eItem, eItem.getAttendees());
                saveScope = 34;
            }

        }
        else if ((dirtLevel & 8) == 8) {
            // Ensure all our properties are loaded
            eItem.loadAttendees(context);

            // Go out an execute
            afc = sync.updateStatus(context, eItem, eItem.getStatus());
            saveScope = 0;
        }
        else if (isDelete) {
            if (!Utility.isEmpty(eItem.getExternalId())) {
                // A delete with an external id calls `countRemote`; with scope 0 the save scope
                // stays 1.
                afc = sync.countRemote(context, eItem);
                saveScope = 0;
            }
            else {
                DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Healing: externalId isNullOrEmpty on DEL clientId=" + eventId);

                // Nothing on the server to delete, treat it as done
                afc = 1;
                saveScope = 0;
            }
        }
        else {
            // Set out empty values
            afc = 0;
            saveScope = 0;
        }

        // Record the amount of time it took to run
        long syncDuration = System.currentTimeMillis() - startTime;

        // Update our record if needed
        if (afc != 0) {
            if (!isDelete) {
                // Bit 1 is always added, so the saved record and the instance cache both get the
                // cleared dirty state.
                int dataScope = saveScope | 1;

                // Reset the dirty flag
                eItem.setDirty(false);
                eItem.setDirty1(0);

                // Save our item to the provider
                eItem.save(context, userId, true, dataScope);
                updateInstances(eItem, dataScope);

                // Notify
                if (eItem.isLocalSource()) {
                    if (Utility.hasFlag(dataScope, 2) && eItem.needsGeocoding(context)) {
                        emitEvent(5, eItem.getCacheId());
                    }
                    else {
                        emitEvent(7, eItem.getCacheId());
                    }
                }

                // Needs image
                if ((dirtLevel & 64) == 64) {
                    result.needsImageUpload = true;
                }
                else if (Utility.stringEquals(syncSource, "149_calendar") ||
                         Utility.stringEquals(syncSource, "149_birthdays") ||
                         Utility.stringEquals(syncSource, "149_todos")) {

                    // Healing - check for image needing to be uploaded, and send a bit to
                    //           request that on an ADD or UPD operation
                    String iconUrl = eItem.getIconUrl();
                    // For `149_` sources, an icon that is still a cache key or content URI has not
                    // been uploaded yet, so an upload is requested even without bit 64.
                    if (ImageCache.isCacheKey(iconUrl) || Utility.isContentUri(iconUrl)) {
                        DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Healing: request image upload eventId=" + eventId + " iconUrl=" + iconUrl);

                        result.needsImageUpload = true;
                    }
                }
            } else {
                // Successfully deleted, remove all the data for it
                Tech149Event.hardDelete(context, eItem.getCacheId());
            }
        }
        else {
            // A failed push leaves the dirty flags untouched, so `getDirtyEventIds` returns the
            // event again on the next sweep.
            result.failed = true;
        }

        DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Synched dirty event  ID=" + eventId  + " source=" + syncSource + " dirt=" + dirtLevel + " afc=" + afc + " syncDuration=" + syncDuration);

        return result;
    }

    //////////////////////////////////////////////////////////////////////
    // Image upload handling
    //////////////////////////////////////////////////////////////////////

    private static void uploadEventImage(final Context context, final long userId, final long eventId) {
        // Grab our event
        Tech149Event eItem = Tech149Event.getByCacheId(context, userId, eventId);
        if (eItem == null) {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Cannot find event for image upload: eventId=" + eventId);
            return;
        }

        // Grab our data and see what we can do
        String localIconUrl = eItem.getIconUrl();
        String syncSource = eItem.getSource();

        Bitmap bmp = null;
        // Only these four sources accept uploads; any other returns before an image is loaded.
        if (Utility.stringEquals(syncSource, "149_calendar") ||
            Utility.stringEquals(syncSource, "149_birthdays") ||
            Utility.stringEquals(syncSource, "149_todos") ||
            Utility.stringEquals(syncSource, "google_calendar")) {

            // Do nothing
        }
        else {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Image upload for unsupported source: eventId=" + eventId);
            return;
        }

        boolean isStored = false;
        // A stored key is checked first, then a cache key, then a content URI. Only a stored-key
        // image is deleted after a successful upload; cache and content-URI images are left in
        // place.
        if (ImageStorage.isStoredKey(localIconUrl)) {
            bmp = ImageStorage.loadBitmap(localIconUrl);
            isStored = true;
        }
        else if (ImageCache.isCacheKey(localIconUrl)) {
            bmp = ImageCache.loadBitmap(localIconUrl);
        }
        else if (Utility.isContentUri(localIconUrl)) {
            bmp = Utility.loadBitmapFromUriString(context, localIconUrl, 336, false);
        }

        // If we do not have the bitmap, something has happened with our image
        if (bmp == null) {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "execSyncImage: bitmap=null eventId=" + eventId + " localIconUrl=" + localIconUrl);
            return;
        }

        // First, upload the image
        ContentValues values = new ContentValues();
        values.put("event_id", eItem.getExternalId());
        values.put("image_target_dir", "events");

        HttpGraphRequest request = new HttpGraphRequest(30, values);
        request.setBitmapPayload(bmp, Bitmap.CompressFormat.JPEG, 90);

        HttpGraphResponse2 response = HttpGraphClient.executeSync(request);
        // The response is validated against the same request type, 30.
        if (!HttpGraphResponse2.isValid(response, 30, true)) {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Could not upload image (1)");
            return;
        }

        // A valid response must still contain a nonempty `"url"`, or nothing is saved.
        String urlCreated = JsonUtils.getString(response.getData(), "url");
        if (Utility.isEmpty(urlCreated)) {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "Could not upload image (2)");
            return;
        }
        DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "execSyncImage: urlCreated=" + urlCreated);

        // Second, store the URL
        eItem.setIconUrl(urlCreated);
        // Scope 16 saves only the icon URL, and the matching `updateInstances` call refreshes only
        // the cached icon text.
        eItem.save(context, userId, true, 16);

        // If we need to, delete the old entry
        if (isStored) {
            ImageStorage.removeBitmap(localIconUrl);
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "execSyncImage: deleted localIconUrl=" + localIconUrl);
        }

        // Cache the new value
        updateInstances(eItem, 16);
    }

    //////////////////////////////////////////////////////////////////////
    // Notification push
    //////////////////////////////////////////////////////////////////////

    private static synchronized SyncResult syncNotification(final Context context,
            final long userId,
            final long nId) {
        SyncResult result = new SyncResult();

        // No notification syncing for trial users
        if (Tech149Session.isTrialUser()) {
            return result;
        }

        ContentValues values;

        // Load the data
        Tech149Notification nInstItem = null;
        if (nId != -1) {
            nInstItem = Tech149Notification.findById(context, userId, nId);
            if (nInstItem == null || nInstItem.isDeleted()) {
                DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "execSyncNotification: Not found nId=" + nId);
                return result;
            }
            int status = nInstItem.getStatus();
            if (status != 0 && status != 2) {
                DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "execSyncNotification: Not new nId=" + nId + " status=" + nInstItem.getStatus());
                return result;
            }

            values = nInstItem.toContentValues(context);

            // Fields needed to interop with notification handler
            values.put("request", "notificationChanged");

            values.put("localMillis", System.currentTimeMillis());
            // The offset is taken at the alarm's own timestamp, so a daylight-saving change
            // between now and the alarm is reflected.
            values.put("localOffset", TimeZone.getDefault().getOffset(nInstItem.getAlarmTimeStamp()));
            values.put("androidVersion", Build.VERSION.SDK_INT);
        }
        else {
            values = new ContentValues();

            // Fields needed to interop with notification handler
            values.put("request", "notificationCleared");
        }

        // Go out and make our request
        HttpGraphRequest request = new HttpGraphRequest(116, values);
        HttpGraphResponse2 response = HttpGraphClient.executeSync(request);
        if (!HttpGraphResponse2.isValid(response, 116, true)) {
            // A clear request has no notification, so only the result flag changes.
            if (nInstItem != null) {
                AlarmHandler.setNotificationKind(context, nInstItem, AlarmHandler.NextAlarmInfo.KIND_SECONDARY);
            }
            result.failed = true;
        }
        else {
            if (nInstItem != null) {
                AlarmHandler.setNotificationKind(context, nInstItem, AlarmHandler.NextAlarmInfo.KIND_PRIMARY);
            }
        }

        DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobSyncEvent", "execSyncNotification: Processed nId=" + nId);

        return result;
    }

    //////////////////////////////////////////////////////////////////////
    // Helpers for dealing with dirty IDs
    //////////////////////////////////////////////////////////////////////

    public static List<Long> getDirtyEventIds(Context context, long userId) {
        List<Long> dirtyIds = new ArrayList<Long>();

        Cursor cursor = null;
        try {
            final String[] columns = new String[] {
                    "_id",
                };

            final String selection = "" +
                    "user_id" + "=? AND " +
                    "dirty" + "=?";
            final String[] args = new String[] {
                    String.valueOf(userId),
                    String.valueOf(1),
            };

            // Sort to make sure we get a consistent order
            StringBuilder sortOrderBuilder = new StringBuilder();
            sortOrderBuilder.append("_id");
            sortOrderBuilder.append(" ASC");

            cursor = context.getContentResolver().query(
                    EventsContract.defaultUri,
                    columns,
                    selection,
                    args,
                    sortOrderBuilder.toString()
            );
            while (cursor != null && cursor.moveToNext()) {
                int colIndex = cursor.getColumnIndex("_id");
                long cacheId = cursor.getLong(colIndex);

                dirtyIds.add(cacheId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return dirtyIds;
    }

    /**
     * Runs every pending push for the active session, in this order: categories (skipped for trial
     * users), then calendars, then events. It returns false when there is no session or when any
     * push returns null or fails, but it keeps going after a failure. The nested synchronized
     * calls reenter the same class lock. Unlike `runSync`, it never schedules the connectivity
     * action itself.
     */
    public static synchronized boolean syncAllDirty(Context context) {
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return false;
        }
        long userId = session.getUserId();

        // Sync all the category objects
        boolean pendingLeftovers = false;
        if (!Tech149Session.isTrialUser()) {
            List<Tech149Category> dirtyCategories = Tech149Category.queryAll(context, userId, true);
            if (dirtyCategories != null && !dirtyCategories.isEmpty()) {
                for (Tech149Category cat : dirtyCategories) {
                    // Each category is checked with `isDirty` again, because `syncDirtyCategory`
                    // does not check it itself.
                    if (cat != null && cat.isDirty()) {
                        SyncResult result = syncDirtyCategory(context, userId, cat.getCacheId());
                        if (result == null || result.failed) {
                            pendingLeftovers = true;
                        }
                    }
                }
            }
        }

        // Sync all the calendar objects
        List<Long> leftoverCalIds = Tech149Calendar.getDirtyCalendarIds(context, userId);
        if (leftoverCalIds != null && !leftoverCalIds.isEmpty()) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ServiceJobSyncEvent", "Have dirty calendar leftovers: " + leftoverCalIds.size());
            for (Long calId : leftoverCalIds) {
                SyncResult result = syncDirtyCalendar(context, userId, calId);
                if (result == null || result.failed) {
                    pendingLeftovers = true;
                }
            }
        }

        // Sync all the event objects
        List<Long> leftoverEventIds = getDirtyEventIds(context, userId);
        if (!leftoverEventIds.isEmpty()) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ServiceJobSyncEvent", "Have dirty event leftovers: " + leftoverEventIds.size());
            for (Long eventId : leftoverEventIds) {
                SyncResult result = syncDirtyEvent(context, userId, eventId);
                if (result == null || result.failed) {
                    pendingLeftovers = true;
                }
                else {
                    // Images are uploaded only for events whose sync succeeded, right after that
                    // event's push.
                    if (result.needsImageUpload) {
                        uploadEventImage(context, userId, eventId);
                    }
                }
            }
        }

        return !pendingLeftovers;
    }

    /**
     * Mirrors saved event fields into the `Tech149Instance` cache, one bit at a time: bit 2 caches
     * the external id string, bit 1 caches the dirty state and bit 16 caches the icon URL text.
     * For example, scope 35 refreshes the string and the state, and scope 16 refreshes only the
     * icon text. A null event does nothing.
     */
    private static void updateInstances(Tech149Event eItem, int dataScope) {
        if (eItem == null) {
            return;
        }
        long cacheId = eItem.getCacheId();

        // Update the instances cache
        if ((dataScope & 2) == 2) {
            Tech149Instance.setCachedEventString(cacheId, eItem.getExternalId());
        }
        if ((dataScope & 1) == 1) {
            Tech149Instance.setCachedEventState(cacheId, eItem.isDirty(), eItem.getDirty1());
        }
        if ((dataScope & 16) == 16) {
            Tech149Instance.setCachedEventText(cacheId, eItem.getIconUrl());
        }

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ServiceJobSyncEvent", "processResult: Updated instances for event " + cacheId + " scope=" + dataScope);
    }
}
