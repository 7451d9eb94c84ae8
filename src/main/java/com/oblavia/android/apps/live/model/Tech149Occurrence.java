package com.oblavia.android.apps.live.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.provider.BulkInsertContext;
import com.oblavia.android.apps.live.provider.EventsContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Utilities for managing occurrence records for items in calendar
 */
public class Tech149Occurrence {

    // Constants
    private static final String TAG = "Tech149Occurrence";

    // List of fields for occurrence queries
    private static final String[] sProjection = new String[] {
        "dt_start",
    };

    /**
     * Remove all db records for this account and event
     *
     * @param context normal Context method
     * @param accountID which account this is for
     * @param eventId event to delete everything for
     */
    private static void clearOccurrences(Context context, long accountID, long eventId) {

        // Delete all records matching account and event
        String selection = ""
                + "user_id" + "=? AND "
                + "event_id" + "=? "
                ;
        // Every occurrence of the event for this account is deleted, whatever its start time.
        String[] selectionArgs = new String[] {
                String.valueOf(accountID), String.valueOf(eventId),
        };
        int afc = context.getContentResolver().delete(EventsContract.OccurrencesContract.defaultUri,
                selection, selectionArgs);
        // afc holds the number of rows deleted.
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "clearOccurrences afc=" + afc);
    }

    /**
     * Get all db records for this account and event
     * @param context normal Context method
     * @param accountId which account this is for
     * @param eventId event to read records for
     * @param dtSince timestamp to limit search
     * @return list with start times, or empty list
     */
    public synchronized static List<Long> queryStartTimes(Context context,
            long accountId, long eventId, long dtSince) {

        // Query cursor and build array of long times
        String selection = ""
                + "user_id" + "=? AND "
                + "event_id" + "=? AND "
                + "dt_start" + ">= ? "
                ;
        // The bound is inclusive, so a start exactly at dtSince is returned. All public methods
        // here are static synchronized, so within this class a query never runs in the middle of a
        // replace.
        String[] selectionArgs = new String[] {
                String.valueOf(accountId), String.valueOf(eventId), String.valueOf(dtSince)
        };
        Cursor cursor = null;
        // Returns an empty list, never null, when nothing matches or the query yields no cursor.
        List<Long> list = new ArrayList<Long>();
        try {
            cursor = context.getContentResolver().query(EventsContract.OccurrencesContract.defaultUri,
                    sProjection, selection, selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Column 0 is dt_start, the only column in sProjection.
                    long time = cursor.getLong(0);
                    list.add(time);
                }
            }
        } finally {
            if (cursor !=null) cursor.close();
        }
        return list;
    }

    /**
     * Delete a single db record for this account and event
     *
     * @param context normal Context method
     * @param accountId which account this is for
     * @param eventId event to search for
     * @param dtStart timestamp to find and remove
     */
    public synchronized static void removeOccurrence(Context context,
            long accountId, long eventId, long dtStart) {

        // Delete single record
        String selection = ""
                + "user_id" + "=? AND "
                + "event_id" + "=? AND "
                + "dt_start" + "=? "
                ;
        // The start time must match exactly, and every row with that start for the event is
        // deleted.
        String[] selectionArgs = new String[] {
                String.valueOf(accountId), String.valueOf(eventId), String.valueOf(dtStart)
        };
        int afc = context.getContentResolver().delete(EventsContract.OccurrencesContract.defaultUri,
                selection, selectionArgs);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "remove afc=" + afc);

    }

    /**
     * REPLACE all occurrence records for this event
     *
     * @param context normal Context method
     * @param accountId which account this is for
     * @param eventId event to search for
     * @param occurs array of start times from event update
     */
    public synchronized static void replaceOccurrences(Context context,
            long accountId, long eventId, JSONArray occurs) {

        // First clear out any old occurrences for this account and event
        clearOccurrences(context, accountId, eventId);

        // If the occurs array is empty, no need to do anything else
        if (occurs == null || occurs.length() == 0) return;

        // Reached only with a non-empty array. The delete above has already run, so null or empty
        // input leaves the event with no occurrences.
        BulkInsertContext bic = new BulkInsertContext(context,
                EventsContract.OccurrencesContract.defaultUri, "occurrences");

        // Insert each of the array elements
        int jlen = occurs.length();
        for (int j=0; j!=jlen; j++) {
            // 0 is the default for an element that cannot be read, and a zero start is skipped.
            // Duplicate start times are inserted as given.
            long dtStart = JsonUtils.getLongAt(occurs, j, 0);
            if (dtStart == 0) continue;
            ContentValues values = new ContentValues();
            values.put("user_id", accountId);
            values.put("event_id", eventId);
            values.put("dt_start", dtStart);
            bic.add(values);
        }
        bic.flushIfNeeded(); // write out everything added
    }

}
