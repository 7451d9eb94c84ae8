/*
 * Serves one SQLite database (users, places, visits, calendars, events, attendees, notifications,
 * venues, weather and related tables) to other components through the Android ContentProvider
 * interface. A static UriMatcher turns each request URI into an integer code. query, insert,
 * update, delete and getType switch on that code. Each case either calls a per-table helper, which
 * matches the URI again itself, or builds a QueryInfo for the generic queryTable, updateTable and
 * deleteTable, or calls insertIntoTable. call() adds batch inserts and cleanup deletes, each
 * inside one transaction and fed by arrays in a Bundle. Each path reaches the database through the
 * single DatabaseHelper built in onCreate, which creates the tables for a new file and steps older
 * files forward to dbVersion.
 */
package com.oblavia.android.apps.live.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.provider.CalendarsContract.CalendarAudienceContract;
import com.oblavia.android.apps.live.provider.EventsContract.AttendeesContract;
import com.oblavia.android.apps.live.provider.PlacesContract.VisitsContract;
import com.oblavia.android.apps.live.provider.VenuesContract.VenuePhotosContract;
import com.oblavia.android.apps.live.provider.VenuesContract.VenuesProposalContract;
import com.oblavia.android.apps.live.provider.VenuesContract.VenueSearchContract;
import com.oblavia.android.apps.live.provider.VenuesContract.VenueSearchXVenuesContract;
import com.oblavia.android.apps.live.provider.WeatherContract.WeatherEntriesContract;

public class Tech149ContentProvider extends ContentProvider {

    /**
     * Schema version handed to SQLiteOpenHelper. When it exceeds the version stored in the file,
     * DatabaseHelper.onUpgrade runs with the stored value as oldVersion. The highest threshold
     * tested there is 94, matching this value, so raising it needs a new upgrade step and matching
     * CREATE TABLE text. Example: a file stored at 93 opened with 94 runs only the eventXprops
     * icon_url step.
     */
    static int dbVersion = 94;

    /**
     * Created in onCreate and shared by each query, insert, update, delete and call path; all of
     * them ask it for the writable database, reads included.
     */
    private DatabaseHelper dbHelper;
    /**
     * Built once in the static block and shared by all instances. match returns
     * UriMatcher.NO_MATCH (-1) for an unregistered path, which falls through to the exception at
     * the end of each dispatcher. The per-table helpers call match again on the same URI, so a
     * code has to mean the same route in both places.
     */
    private static UriMatcher uriMatcher = new UriMatcher (UriMatcher.NO_MATCH);

    static {
        // All paths use the authority "com.oblavia.live", and "#" matches one numeric segment
        // only. The codes are labels that must stay unique. They must also agree with the cases in
        // query, insert, update, delete and getType, and with the per-table helpers, which compare
        // against them directly.
        uriMatcher.addURI ("com.oblavia.live", "user", 1);
        uriMatcher.addURI ("com.oblavia.live", "user/#", 2);
        uriMatcher.addURI ("com.oblavia.live", "places", 3);
        uriMatcher.addURI ("com.oblavia.live", "places/#", 4);
        uriMatcher.addURI ("com.oblavia.live", "visits", 5);
        uriMatcher.addURI ("com.oblavia.live", "visits/#", 6);
        // visits_ext has no id form; code 11 is served by queryVisits as a join of visits with
        // places, and getType reports it as a set of rows.
        uriMatcher.addURI ("com.oblavia.live", "visits_ext", 11);
        uriMatcher.addURI ("com.oblavia.live", "events", 7);
        uriMatcher.addURI ("com.oblavia.live", "events/#", 8);
        // events_ext (16) joins events with calendars, and events_distinct (26) runs SELECT
        // DISTINCT on events; neither has an id form, and insert, update and delete do not accept
        // either code.
        uriMatcher.addURI ("com.oblavia.live", "events_ext", 16);
        uriMatcher.addURI ("com.oblavia.live", "events_distinct", 26);
        uriMatcher.addURI ("com.oblavia.live", "notifications", 9);
        uriMatcher.addURI ("com.oblavia.live", "notifications/#", 10);
        // notifications_ext (22) joins each notification with the event its item_id points at;
        // query is the only operation with a case for it.
        uriMatcher.addURI ("com.oblavia.live", "notifications_ext", 22);
        uriMatcher.addURI ("com.oblavia.live", "attendees", 12);
        uriMatcher.addURI ("com.oblavia.live", "attendees_ext", 23);
        uriMatcher.addURI ("com.oblavia.live", "attendees/#", 13);
        uriMatcher.addURI ("com.oblavia.live", "calendars", 14);
        uriMatcher.addURI ("com.oblavia.live", "calendars/#", 15);
        uriMatcher.addURI ("com.oblavia.live", "uprofile", 24);
        uriMatcher.addURI ("com.oblavia.live", "uprofile/#", 25);
        uriMatcher.addURI ("com.oblavia.live", "cal_audience", 27);
        uriMatcher.addURI ("com.oblavia.live", "cal_audience/#", 28);
        uriMatcher.addURI ("com.oblavia.live", "eventXprops", 29);
        uriMatcher.addURI ("com.oblavia.live", "eventXprops/#", 30);
        uriMatcher.addURI ("com.oblavia.live", "venues", 32);
        uriMatcher.addURI ("com.oblavia.live", "venues/#", 33);
        uriMatcher.addURI ("com.oblavia.live", "venues_photos", 34);
        uriMatcher.addURI ("com.oblavia.live", "venues_photos/#", 35);
        uriMatcher.addURI ("com.oblavia.live", "venues_search", 36);
        uriMatcher.addURI ("com.oblavia.live", "venues_search/#", 37);
        // Code 38 reads and writes the raw search/venue pairs, while the _ext form (39) has only a
        // query case, which joins in the matching venues rows.
        uriMatcher.addURI ("com.oblavia.live", "venues_searchXvenues", 38);
        uriMatcher.addURI ("com.oblavia.live", "venues_searchXvenues_ext", 39);
        uriMatcher.addURI ("com.oblavia.live", "venues_proposal", 40);
        uriMatcher.addURI ("com.oblavia.live", "venues_proposal/#", 41);
        uriMatcher.addURI ("com.oblavia.live", "geocode", 42);
        uriMatcher.addURI ("com.oblavia.live", "geocode/#", 43);
        uriMatcher.addURI ("com.oblavia.live", "apps", 44);
        uriMatcher.addURI ("com.oblavia.live", "apps/#", 45);
        uriMatcher.addURI ("com.oblavia.live", "categories", 46);
        uriMatcher.addURI ("com.oblavia.live", "categories/#", 47);
        uriMatcher.addURI ("com.oblavia.live", "weather", 48);
        uriMatcher.addURI ("com.oblavia.live", "weather/#", 49);
        uriMatcher.addURI ("com.oblavia.live", "weather_entries", 50);
        uriMatcher.addURI ("com.oblavia.live", "weather_entries/#", 51);
        uriMatcher.addURI ("com.oblavia.live", "occurrences", 52);
        uriMatcher.addURI ("com.oblavia.live", "occurrences/#", 53);
        uriMatcher.addURI ("com.oblavia.live", "todo_items", 54);
        uriMatcher.addURI ("com.oblavia.live", "todo_items/#", 55);
    }

    // each event row may be followed by up to two notification rows which reference it through item_id
    private Bundle bulkInsertEventsAndNotifications (String method, Bundle extras) {

        // Reads three parallel arrays from extras: events under contentValues, and the first and
        // second notification for the same index under contentValues1 and contentValues2. Each
        // return hands back a Bundle with numProcessed, the number of event rows inserted.
        Bundle results = new Bundle ();
        ContentValues[] eventValues = getContentValuesArray (extras, "contentValues");
        ContentValues[] notifValues = getContentValuesArray (extras, "contentValues1");
        ContentValues[] secondNotifValues = getContentValuesArray (extras, "contentValues2");
        // All three arrays must be present and non-empty even when an event has no notifications;
        // an event without them is expressed by null entries at its index, not by a missing array.
        // A missing or empty array ends the call with numProcessed 0 before the database is
        // opened.
        if (eventValues == null || eventValues.length <= 0 ||
                notifValues == null || notifValues.length <= 0 || secondNotifValues == null || secondNotifValues.length <= 0) {
            DebugLog.log (LogCategory.DATA, "Tech149ContentProvider", "No Events/Notifs Values passed.");
            results.putInt ("numProcessed", 0);
            return results;
        }
        // The loop reads notifValues[i] and secondNotifValues[i] with the event's index, so
        // unequal lengths are refused here before any index can run past the end of a shorter
        // array.
        if (eventValues.length != notifValues.length || eventValues.length != secondNotifValues.length) {
            DebugLog.log (LogCategory.DATA, "Tech149ContentProvider", "Events/Notifs Values arrays have different length.");
            results.putInt ("numProcessed", 0);
            return results;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase ();

        // valCount lets the caller process only a prefix and defaults to the whole array; a larger
        // value is clamped to the length. Example: arrays of 10 with valCount 4 insert events 0 to
        // 3 and their notifications, while valCount 25 is cut to 10. Zero or a negative value
        // skips the loop and commits an empty transaction.
        int valCount = extras.getInt ("valCount", eventValues.length);
        if (valCount > eventValues.length)
            valCount = eventValues.length;
        int numProcessed = 0;
        // we want this statement to be fast, so wrap all of the inserts in a transaction
        db.beginTransaction ();
        try {
            for (int i = 0; i < valCount; i++) {
                // A null event entry ends the batch rather than skipping one slot; rows already
                // inserted in this call are still committed, and later entries are not read.
                if (eventValues [i] == null)
                    break;

                // insertOrThrow raises SQLException on a constraint or other failure instead of
                // returning -1. The exception leaves through the finally block, where
                // endTransaction without setTransactionSuccessful rolls back every row inserted so
                // far in this call.
                long rowId = db.insertOrThrow ("events", null, eventValues [i]);
                // AUTOINCREMENT ids start at 1, so a positive rowId marks success; the else branch
                // throws to get the same rollback as an exception from insertOrThrow.
                if (rowId > 0) {
                    numProcessed++;
                    if (notifValues [i] != null) {   // if null - no notification rows for this event
                        // The new event's _id is written into item_id so the notification row
                        // points back at its event; this changes the ContentValues object held in
                        // the array before it is inserted.
                        notifValues [i].put ("item_id", rowId);
                        if (db.insertOrThrow ("notifications", null, notifValues [i]) <= 0) {
                            DebugLog.log (LogCategory.DATA, "Tech149ContentProvider", "Failed to insert row into notifications table");
                            DebugLog.flushBuffer ();
                            throw new SQLException ("Failed to insert row into notifications table");
                        }
                        // The second notification is examined only inside the first one's branch,
                        // so a non-null second entry paired with a null first entry is not
                        // inserted.
                        if (secondNotifValues [i] != null) {  // if null - no second notification row for this event
                            secondNotifValues [i].put ("item_id", rowId);
                            if (db.insertOrThrow ("notifications", null, secondNotifValues [i]) <= 0) {
                                DebugLog.log (LogCategory.DATA, "Tech149ContentProvider", "Failed to insert row into notifications table");
                                DebugLog.flushBuffer ();
                                throw new SQLException ("Failed to insert row into notifications table");
                            }
                        }
                    }
                } else {
                    DebugLog.log (LogCategory.DATA, "Tech149ContentProvider", "Failed to insert row into events table");
                    DebugLog.flushBuffer ();
                    throw new SQLException ("Failed to insert row into events table");
                }
            } // for i
            // Marked successful only once the whole loop has run without throwing; the commit
            // itself happens in endTransaction inside finally, after the two notifyChange calls
            // below.
            db.setTransactionSuccessful ();
            // we changed many rows; notify
            Context context = getContext ();
            // Both tables changed, so observers of both URIs are told; cursors from queryEvents
            // and queryNotifications register on exactly these two URIs.
            context.getContentResolver ().notifyChange (EventsContract.defaultUri, null);
            context.getContentResolver ().notifyChange (NotificationsContract.defaultUri, null);
        }
        finally {
            db.endTransaction ();
        }

        // numProcessed counts event rows only. Example: three events, two with one notification
        // each and one with two, give numProcessed 3 although seven rows were written.
        results.putInt ("numProcessed", numProcessed);
        return results;
    }

    /**
     * Stores the result of one venue search as (search_id, venue_id) pairs in
     * venues_searchXvenues. The venue ids arrive as a long array under contentValues and the
     * search id as a long under search_id; numProcessed reports how many pairs were written.
     */
    private Bundle bulkInsertSearchXVenues (Bundle extras) {
        Bundle results = new Bundle ();
        long[] venueIds = getLongArray (extras, "contentValues");
        // -1 stands for an absent search_id; with no ids, an empty array or a search id of -1,
        // nothing is written and numProcessed is 0.
        long searchId = extras.getLong ("search_id", -1);
        if (venueIds == null || venueIds.length <= 0 || searchId == -1) {
            DebugLog.log (LogCategory.DATA, "Tech149ContentProvider", "bulkInsertSearchXVenues: No Values passed. searchId=" + searchId);
            results.putInt ("numProcessed", 0);
            return results;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase ();

        // Same clamping as the other batch inserts: valCount defaults to the array length and is
        // cut down to it when larger.
        int valCount = extras.getInt ("valCount", venueIds.length);
        if (valCount > venueIds.length)
            valCount = venueIds.length;
        int numProcessed = 0;
        // we want this statement to be fast, so wrap all of the inserts in a transaction
        db.beginTransaction ();
        try {
            for (int i = 0; i < valCount; i++) {
                // A fresh ContentValues per pair. A primitive long array holds no null entries, so
                // unlike the ContentValues batches there is no early stop. Example: search_id 7
                // with ids {11, 12} writes (7, 11) and (7, 12) and returns numProcessed 2.
                ContentValues cv = new ContentValues ();
                cv.put ("search_id", searchId);
                cv.put ("venue_id", venueIds [i]);
                long rowId = db.insertOrThrow ("venues_searchXvenues", null, cv);
                if (rowId > 0)
                    numProcessed++;
                else {
                    // Throwing inside the try makes endTransaction roll back the pairs written
                    // earlier in this call.
                    throw new SQLException ("bulkInsertSearchXVenues: Failed to insert row into table");
                }
            } // for i
            // No change notification is sent for this batch.
            db.setTransactionSuccessful ();
        }
        finally {
            db.endTransaction ();
        }

        results.putInt ("numProcessed", numProcessed);
        return results;
    }

    /**
     * Inserts a batch of attendee rows from the ContentValues array under contentValues in one
     * transaction and returns the number written under numProcessed.
     */
    private Bundle bulkInsertAttendees (String method, Bundle extras) {

        Bundle results = new Bundle ();
        ContentValues[] values = getContentValuesArray (extras, "contentValues");
        // An absent or empty array returns numProcessed 0 without opening the database.
        if (values == null || values.length <= 0) {
            DebugLog.log (LogCategory.DATA, "Tech149ContentProvider", "No Attendees Values passed.");
            results.putInt ("numProcessed", 0);
            return results;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase ();

        int valCount = extras.getInt ("valCount", values.length);
        if (valCount > values.length)
            valCount = values.length;
        int numProcessed = 0;
        // we want this statement to be fast, so wrap all of the inserts in a transaction
        db.beginTransaction ();
        try {
            for (int i = 0; i < valCount; i++) {
                // A null entry ends the batch; entries before it are committed and entries after
                // it are ignored.
                if (values [i] == null)
                    break;

                // Rows go in as given: the user_id and event_id check that insertAttendee applies
                // through verifyAttendeeValues is not used on this path.
                long rowId = db.insertOrThrow ("attendees", null, values [i]);
                if (rowId > 0)
                    numProcessed++;
                else {
                    // The exception rolls back the attendees inserted earlier in this batch.
                    throw new SQLException ("Failed to insert row into Attendee table");
                }
            } // for i
            db.setTransactionSuccessful ();
            // Observers are told once for the whole batch, through the attendees URI that
            // queryAttendees registers on its cursors.
            Context context = getContext ();
            // we changed many rows; notify
            context.getContentResolver ().notifyChange (AttendeesContract.defaultUri, null);
        } finally {
            db.endTransaction ();
        }

        results.putInt ("numProcessed", numProcessed);
        return results;
    }

    /**
     * Batch insert of venues_photos rows with the same steps as bulkInsertAttendees, but with no
     * change notification after the commit.
     */
    private Bundle bulkInsertVenuePhotos (Bundle extras) {
        Bundle results = new Bundle ();
        ContentValues[] values = getContentValuesArray (extras, "contentValues");
        if (values == null || values.length <= 0) {
            DebugLog.log (LogCategory.DATA, "Tech149ContentProvider", "bulkInsertVenuePhotos: No Values passed");
            results.putInt ("numProcessed", 0);
            return results;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase ();

        int valCount = extras.getInt ("valCount", values.length);
        if (valCount > values.length)
            valCount = values.length;
        int numProcessed = 0;
        // we want this statement to be fast, so wrap all of the inserts in a transaction
        db.beginTransaction ();
        try {
            for (int i = 0; i < valCount; i++) {
                if (values [i] == null)
                    break;

                long rowId = db.insertOrThrow ("venues_photos", null, values [i]);
                if (rowId > 0)
                    numProcessed++;
                else {
                    throw new SQLException ("bulkInsertPhotos: Failed to insert row into table");
                }
            } // for i
            db.setTransactionSuccessful ();
        } finally {
            db.endTransaction ();
        }

        results.putInt ("numProcessed", numProcessed);
        return results;
    }

    private Bundle bulkInsertTable (String tabName, Bundle extras) {
        Bundle results = new Bundle ();
        ContentValues[] values = getContentValuesArray (extras, "contentValues");
        // An empty table name, or a missing or empty array, returns numProcessed 0 before the
        // database is touched.
        if (Utility.isEmpty (tabName) || values == null || values.length <= 0) {
            DebugLog.log (LogCategory.DATA, "Tech149ContentProvider", "bulkInsertTable: NoValuesPassed tableName=" + tabName);
            results.putInt ("numProcessed", 0);
            return results;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase ();

        int valCount = extras.getInt ("valCount", values.length);
        if (valCount > values.length)
            valCount = values.length;
        int numProcessed = 0;
        // we want this statement to be fast, so wrap all of the inserts in a transaction
        db.beginTransaction ();
        try {
            for (int i = 0; i < valCount; i++) {
                // As in the other batches, a null entry ends the loop and the rows before it are
                // kept.
                if (values [i] == null)
                    break;

                long rowId = db.insertOrThrow (tabName, null, values [i]);
                if (rowId > 0)
                    numProcessed++;
                else {
                    // The table name goes into the message so a failure on this shared path shows
                    // which table it came from; the rollback undoes this call's earlier rows.
                    throw new SQLException ("bulkInsertTable: failedToInsert tableName=" + tabName);
                }
            }
            db.setTransactionSuccessful ();
        } finally {
            db.endTransaction ();
        }

        results.putInt ("numProcessed", numProcessed);
        return results;
    }

    // removes rows from notification table for which type=4 && item_id=specified event id
    private Bundle cleanNotifications (Bundle extras) {
        // The selection is fixed as type=? AND item_id=?. The first argument stays the text form
        // of 4 for the whole call, and the second is replaced for each id.
        String selColumn = "type" + "=? AND ";
        selColumn += "item_id" + "=?";
        // whereArgs is a String array, so both numbers are bound as text; SQLite applies the
        // INTEGER affinity of the type and item_id columns to them before comparing.
        String selArgs [] = new String [] { Integer.valueOf (4).toString (), null };
        Bundle results = new Bundle ();
        // The long array under contentValues holds the item_id values to match.
        long[] venueIds = getLongArray (extras, "contentValues");
        // Missing or empty ids return numProcessed 0 and the database is not opened.
        if (venueIds == null || venueIds.length <= 0) {
            DebugLog.log (LogCategory.DATA, "Tech149ContentProvider", "No Victim Ids passed.");
            results.putInt ("numProcessed", 0);
            return results;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase ();

        int valCount = extras.getInt ("valCount", venueIds.length);
        if (valCount > venueIds.length)
            valCount = venueIds.length;
        int notifsDeleted = 0;
        // we want this statement to be fast, so wrap all of the deletes in a transaction
        db.beginTransaction ();
        try {
            for (int i = 0; i < valCount; i++) {
                // The same selArgs array is reused and only its second slot changes. Example: ids
                // {5, 9} run two deletes with (4, 5) and (4, 9); if the first removes two rows and
                // the second one row, notifsDeleted is 3.
                selArgs [1] = Long.valueOf (venueIds [i]).toString ();
                notifsDeleted += db.delete ("notifications", selColumn, selArgs);
            }
            // The commit happens only if no delete threw; no change notification is sent
            // afterwards.
            db.setTransactionSuccessful ();
        } finally {
            db.endTransaction ();
        }
        DebugLog.log (LogCategory.DATA, "Tech149ContentProvider", "notifClean:" + "  notifsDeleted=" + notifsDeleted);
        // numProcessed is the number of rows deleted, which can be larger or smaller than the
        // number of ids passed.
        results.putInt ("numProcessed", notifsDeleted);
        return results;
    }

    /**
     * Removes a set of events together with the rows that refer to them. For each id it deletes
     * the events row with that _id, the attendees with that event_id, and the notifications of
     * type 4 whose item_id is that id, all in one transaction.
     */
    private Bundle cleanEvents (Bundle extras) {
        String[] notifSelArgs = new String [] { Integer.valueOf (4).toString (), null };
        String notifSelColumn = "type" + "=? AND ";
        notifSelColumn += "item_id" + "=?";
        Bundle results = new Bundle ();
        // The long array under contentValues holds event _id values; missing or empty input
        // returns numProcessed 0.
        long[] venueIds = getLongArray (extras, "contentValues");
        if (venueIds == null || venueIds.length <= 0) {
            DebugLog.log (LogCategory.DATA, "Tech149ContentProvider", "No Victim Ids passed.");
            results.putInt ("numProcessed", 0);
            return results;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase ();

        int valCount = extras.getInt ("valCount", venueIds.length);
        if (valCount > venueIds.length)
            valCount = venueIds.length;
        int eventsDeleted = 0;
        int attsDeleted = 0;
        int notifsDeleted = 0;
        // we want this statement to be fast, so wrap all of the deletes in a transaction
        db.beginTransaction ();
        try {
            for (int i = 0; i < valCount; i++) {
                long venueId = venueIds [i];
                // The id is appended to the selection as text; as a long it can contain only
                // digits and a minus sign. The attendee and notification deletes follow in the
                // same iteration, so a rollback undoes all three tables together.
                eventsDeleted += db.delete ("events", "_id=" + venueId, null);
                attsDeleted += db.delete ("attendees", "event_id=" + venueId, null);
                notifSelArgs [1] = Long.valueOf (venueId).toString ();
                notifsDeleted += db.delete ("notifications", notifSelColumn, notifSelArgs);
            }
            // No notifyChange follows the commit, so cursors watching events, attendees or
            // notifications are not told about these deletions.
            db.setTransactionSuccessful ();
        }
        finally {
            db.endTransaction ();
        }
        DebugLog.log (LogCategory.DATA, "Tech149ContentProvider", "eventClean:" + " eventsDeleted=" + eventsDeleted + " attsDeleted=" + attsDeleted + " notifsDeleted=" + notifsDeleted);
        // Only the number of deleted events is returned; the attendee and notification counts
        // appear in the log line alone. Example: ids {3, 8} where only 3 exists, with two
        // attendees and one type-4 notification, gives numProcessed 1.
        results.putInt ("numProcessed", eventsDeleted);
        return results;
    }

    /**
     * Returns null for an empty key; otherwise Bundle.getLongArray gives the array stored under
     * the key, or null when it is absent or of another type.
     */
    private long[] getLongArray (Bundle extras, String key) {
        long[] longArray = null;
        if (Utility.isEmpty (key))
            return longArray;

        return extras.getLongArray (key);
    }

    /**
     * A Bundle carries the ContentValues batch as a Parcelable array, so it is rebuilt here
     * element by element into a ContentValues array of the same length. A null array gives null, a
     * null element stays null and the batch inserts stop at it, and an element of another
     * Parcelable class throws ClassCastException.
     */
    private ContentValues[] getContentValuesArray (Bundle extras, String key) {
        ContentValues[] cv = null;
        if (Utility.isEmpty (key))
            return cv;

        Parcelable[] parcels = extras.getParcelableArray (key);
        if (parcels != null) {
            int count = parcels.length;
            cv = new ContentValues [count];
            for (int i = 0; i < count; i++) {
                cv [i] = (ContentValues) parcels [i];
            }
        }

        return cv;
    }

/////////////////////////////////////// Content Provider Interface overrides //////////////////////////////////////////////////
    @Override
    public boolean onCreate () {
        // Only builds the helper. SQLiteOpenHelper opens tech149.db, running
        // DatabaseHelper.onCreate or onUpgrade as needed, on the first getWritableDatabase call
        // from a provider method, so no disk work happens here. Returning true reports a
        // successful load.
        dbHelper = new DatabaseHelper (getContext (), "tech149.db", null);
        DebugLog.log (LogCategory.DATA, "Tech149ContentProvider", "onCreate ()");
        return true;
    }

    @Override
    public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Routes by match code. The older tables go to per-table helpers that add default sort
        // orders and set a notification URI on the cursor; the others go through queryTable, whose
        // cursors carry no notification URI.
        switch (uriMatcher.match (uri)) {
            case 1:     // user
            case 2: {
                return queryUser (uri, projection, selection, selectionArgs, sortOrder);
            }

            case 3:     // places
            case 4: {
                return queryPlaces (uri, projection, selection, selectionArgs, sortOrder);
            }

            case 5:     // visits
            case 6:
            case 11: {
                return queryVisits (uri, projection, selection, selectionArgs, sortOrder);
            }

            case 14:    // calendars
            case 15: {
                return queryCalendars (uri, projection, selection, selectionArgs, sortOrder);
            }

            case 7:     // events
            case 8:
            case 16:
            case 26: {
                return queryEvents (uri, projection, selection, selectionArgs, sortOrder);
            }

            case 12:    // attendees
            case 13:
            case 23: {
                return queryAttendees (uri, projection, selection, selectionArgs, sortOrder);
            }

            case 9:     // notifications
            case 10:
            case 22: {
                return queryNotifications (uri, projection, selection, selectionArgs, sortOrder);
            }

            case 24:    // uprofile
            case 25: {
                return queryUprofile (uri, projection, selection, selectionArgs, sortOrder);
            }

            case 27:    // cal_audience
            case 28: {
                return queryAudience (uri, projection, selection, selectionArgs, sortOrder);
            }

            case 29: {
                // Collection form: the caller's selection, arguments and sort order reach SQLite
                // unchanged.
                return queryTable (new QueryInfo (QueryInfo.SQL_QUERY, "eventXprops"), projection, selection, selectionArgs, sortOrder);
            }
            case 30: {
                // Id form: setRowIdFromUri takes the number from the last path segment, and
                // queryTable then replaces the caller's selection and sort with _id=<id>. For
                // eventXprops/12 the selection becomes _id=12.
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "eventXprops");
                qi.setRowIdFromUri (uri);
                return queryTable (qi, projection, null, null, null);
            }

            case 32: {
                return queryTable (new QueryInfo (QueryInfo.SQL_QUERY, "venues"), projection, selection, selectionArgs, sortOrder);
            }
            case 33: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "venues");
                qi.setRowIdFromUri (uri);
                return queryTable (qi, projection, null, null, null);
            }

            case 34: {
                return queryTable (new QueryInfo (QueryInfo.SQL_QUERY, "venues_photos"), projection, selection, selectionArgs, sortOrder);
            }

            case 36: {
                return queryTable (new QueryInfo (QueryInfo.SQL_QUERY, "venues_search"), projection, selection, selectionArgs, sortOrder);
            }
            case 39: {
                // Join form for code 39. tableName stays set so validateQueryInfo accepts the
                // object, but queryTable uses the joinQuery string as the FROM clause. It matches
                // venues_searchXvenues.venue_id against the venue_id column of venues, not
                // venues._id. As a LEFT OUTER JOIN it still returns a pair whose venue is absent,
                // with null venue columns.
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_JOINQUERY, "venues_searchXvenues");
                String joinQuery = "venues_searchXvenues";
                joinQuery += " LEFT OUTER JOIN venues";
                joinQuery += " ON venues_searchXvenues. venue_id";
                joinQuery += " = venues. venue_id";

                qi.setJoinQuery (joinQuery);
                return queryTable (qi, projection, selection, selectionArgs, sortOrder);
            }
            case 38: {
                return queryTable (new QueryInfo (QueryInfo.SQL_QUERY, "venues_searchXvenues"), projection, selection, selectionArgs, sortOrder);
            }

            case 40: {
                return queryTable (new QueryInfo (QueryInfo.SQL_QUERY, "venues_proposal"), projection, selection, selectionArgs, sortOrder);
            }
            case 42: {
                return queryTable (new QueryInfo (QueryInfo.SQL_QUERY, "geocode"), projection, selection, selectionArgs, sortOrder);
            }

            case 44: {
                return queryTable (new QueryInfo (QueryInfo.SQL_QUERY, "apps"), projection, selection, selectionArgs, sortOrder);
            }
            case 46: {
                return queryTable (new QueryInfo (QueryInfo.SQL_QUERY, "categories"), projection, selection, selectionArgs, sortOrder);
            }
            case 48: {
                return queryTable (new QueryInfo (QueryInfo.SQL_QUERY, "weather"), projection, selection, selectionArgs, sortOrder);
            }
            case 50: {
                return queryTable (new QueryInfo (QueryInfo.SQL_QUERY,
                        "weather_entries"), projection, selection, selectionArgs, sortOrder);
            }
            case 52: {
                return queryTable (new QueryInfo (QueryInfo.SQL_QUERY, "occurrences"), projection, selection, selectionArgs, sortOrder);
            }

            case 54: {
                return queryTable (new QueryInfo (QueryInfo.SQL_QUERY, "todo_items"),
                        projection, selection, selectionArgs, sortOrder);
            }
        }

        // Unregistered paths, and registered codes with no case in this switch, end here with
        // IllegalArgumentException.
        throw new IllegalArgumentException ("Unknown URI " + uri);
    }

    @Override
    public Uri insert (final Uri uri, ContentValues initialValues) {
        // Tables with their own helper get their required columns checked and a change
        // notification sent. The insertIntoTable cases do neither and return a URI built from the
        // contract's default URI plus the new id. Item codes (the /# paths) and join codes have no
        // insert case.
        switch (uriMatcher.match (uri)) {
            case 46: {
                // insertIntoTable throws on failure, so rowId here is non-negative and
                // withAppendedId receives a real id.
                long rowId = insertIntoTable ("categories", initialValues);
                return ContentUris.withAppendedId (CategoriesContract.defaultUri, rowId);
            }
            case 48: {
                long rowId = insertIntoTable ("weather", initialValues);
                return ContentUris.withAppendedId (WeatherContract.defaultUri, rowId);
            }
            case 50: {
                long rowId = insertIntoTable ("weather_entries", initialValues);
                return ContentUris.withAppendedId (WeatherEntriesContract.defaultUri, rowId);
            }
            case 3: {
                return insertPlace (uri, initialValues);
            }
            case 5: {
                return insertVisit (uri, initialValues);
            }
            case 14: {
                return insertCalendar (uri, initialValues);
            }
            case 7: {
                return insertEvent (uri, initialValues);
            }
            case 12: {
                return insertAttendee (uri, initialValues);
            }
            case 9: {
                return insertNotification (uri, initialValues);
            }
            case 1: {
                return insertUser (uri, initialValues);
            }
            case 24: {
                return insertUprofile (uri, initialValues);
            }
            case 27: {
                return insertAudience (uri, initialValues);
            }
            case 29: {
                long rowId = insertIntoTable ("eventXprops", initialValues);
                return ContentUris.withAppendedId (EventXPropsContract.defaultUri, rowId);
            }
            case 42: {
                long rowId = insertIntoTable ("geocode", initialValues);
                return ContentUris.withAppendedId (GeocodeContract.defaultUri, rowId);
            }
            case 32: {
                long rowId = insertIntoTable ("venues", initialValues);
                return ContentUris.withAppendedId (VenuesContract.defaultUri, rowId);
            }
            case 34: {
                long rowId = insertIntoTable ("venues_photos", initialValues);
                return ContentUris.withAppendedId (VenuePhotosContract.defaultUri, rowId);
            }
            case 36: {
                long rowId = insertIntoTable ("venues_search", initialValues);
                return ContentUris.withAppendedId (VenueSearchContract.defaultUri, rowId);
            }
            case 38: {
                long rowId = insertIntoTable ("venues_searchXvenues", initialValues);
                return ContentUris.withAppendedId (VenueSearchXVenuesContract.defaultUri, rowId);
            }
            case 40: {
                long rowId = insertIntoTable ("venues_proposal", initialValues);
                return ContentUris.withAppendedId (VenuesProposalContract.defaultUri, rowId);
            }
            case 44: {
                long rowId = insertIntoTable ("apps", initialValues);
                return ContentUris.withAppendedId (AppsContract.defaultUri, rowId);
            }
            case 54: {
                long rowId = insertIntoTable ("todo_items", initialValues);
                return ContentUris.withAppendedId (uri, rowId);
            }
        }

        throw new IllegalArgumentException ("Unknown URI " + uri);
    }

    @Override
    public int delete (Uri uri, String where, String[] whereArgs) {
        // Dispatches deletes. The deleteTable cases send no change notification, and the per-table
        // helpers notify only for the id form.
        switch (uriMatcher.match (uri)) {
            case 48: {
                // Collection form passes the caller's where clause through; a null where deletes
                // every row of the table.
                return deleteTable (new QueryInfo (QueryInfo.SQL_QUERY, "weather"), where, whereArgs);
            }
            case 49: {
                // Id form ignores where and whereArgs and deletes the single row whose _id is the
                // last path segment.
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "weather");
                qi.setRowIdFromUri (uri);
                return deleteTable (qi, null, null);
            }
            case 50: {
                return deleteTable (new QueryInfo (QueryInfo.SQL_QUERY, "weather_entries"), where, whereArgs);
            }
            case 51: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "weather_entries");
                qi.setRowIdFromUri (uri);
                return deleteTable (qi, null, null);
            }
            case 3:
            case 4: {
                return deletePlaces (uri, where, whereArgs);
            }
            case 5:
            case 6: {
                return deleteVisits (uri, where, whereArgs);
            }
            case 14:
            case 15: {
                return deleteCalendars (uri, where, whereArgs);
            }
            case 7:
            case 8: {
                return deleteEvents (uri, where, whereArgs);
            }
            case 12:
            case 13: {
                return deleteAttendees (uri, where, whereArgs);
            }
            case 9:
            case 10: {
                return deleteNotifications (uri, where, whereArgs);
            }
            // deleteUser handles only the id form, so a delete on the bare user path throws from
            // inside the helper.
            case 1:
            case 2: {
                return deleteUser (uri, where, whereArgs);
            }
            case 24:
            case 25: {
                return deleteUprofile (uri, where, whereArgs);
            }
            case 27:
            case 28: {
                return deleteAudience (uri, where, whereArgs);
            }
            case 29: {
                return deleteTable (new QueryInfo (QueryInfo.SQL_QUERY, "eventXprops"), where, whereArgs);
            }
            case 30: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "eventXprops");
                qi.setRowIdFromUri (uri);
                return deleteTable (qi, null, null);
            }
            case 32: {
                return deleteTable (new QueryInfo (QueryInfo.SQL_QUERY, "venues"), where, whereArgs);
            }
            case 33: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "venues");
                qi.setRowIdFromUri (uri);
                return deleteTable (qi, null, null);
            }
            case 34: {
                return deleteTable (new QueryInfo (QueryInfo.SQL_QUERY, "venues_photos"), where, whereArgs);
            }
            case 36: {
                return deleteTable (new QueryInfo (QueryInfo.SQL_QUERY, "venues_search"), where, whereArgs);
            }
            case 38: {
                return deleteTable (new QueryInfo (QueryInfo.SQL_QUERY, "venues_searchXvenues"), where, whereArgs);
            }
            case 40: {
                return deleteTable (new QueryInfo (QueryInfo.SQL_QUERY, "venues_proposal"), where, whereArgs);
            }
            case 41: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "venues_proposal");
                qi.setRowIdFromUri (uri);
                return deleteTable (qi, null, null);
            }
            case 44: {
                return deleteTable (new QueryInfo (QueryInfo.SQL_QUERY, "apps"), where, whereArgs);
            }
            case 45: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "apps");
                qi.setRowIdFromUri (uri);
                return deleteTable (qi, null, null);
            }
            case 46: {
                return deleteTable (new QueryInfo (QueryInfo.SQL_QUERY, "categories"), where, whereArgs);
            }
            case 47: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "categories");
                qi.setRowIdFromUri (uri);
                return deleteTable (qi, null, null);
            }
            case 54: {
                return deleteTable (new QueryInfo (QueryInfo.SQL_QUERY, "todo_items"), where, whereArgs);
            }
            case 55: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "todo_items");
                qi.setRowIdFromUri (uri);
                return deleteTable (qi, null, null);
            }
            case 52: {
                return deleteTable (new QueryInfo (QueryInfo.SQL_QUERY, "occurrences"), where, whereArgs);
            }
            case 53: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "occurrences");
                qi.setRowIdFromUri (uri);
                return deleteTable (qi, null, null);
            }
        }

        throw new IllegalArgumentException ("delete: Unknown URI " + uri);
    }

    @Override
    public int update (Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Dispatches updates. As with delete, the updateTable cases send no notification, while
        // the per-table helpers notify the request URI after either form.
        switch (uriMatcher.match (uri)) {
            case 48: {
                return updateTable (new QueryInfo (QueryInfo.SQL_QUERY, "weather"), values, where, whereArgs);
            }
            case 49: {
                // Id form: the caller's where and whereArgs are replaced by _id=<id> taken from
                // the URI.
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "weather");
                qi.setRowIdFromUri (uri);
                return updateTable (qi, values, null, null);
            }
            case 50: {
                return updateTable (new QueryInfo (QueryInfo.SQL_QUERY, "weather_entries"), values, where, whereArgs);
            }
            case 51: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "weather_entries");
                qi.setRowIdFromUri (uri);
                return updateTable (qi, values, null, null);
            }
            case 3:
            case 4: {
                return updatePlaces (uri, values, where, whereArgs);
            }
            case 5:
            case 6: {
                return updateVisits (uri, values, where, whereArgs);
            }
            case 14:
            case 15: {
                return updateCalendars (uri, values, where, whereArgs);
            }
            case 7:
            case 8: {
                return updateEvents (uri, values, where, whereArgs);
            }
            case 12:
            case 13: {
                return updateAttendees (uri, values, where, whereArgs);
            }
            case 9:
            case 10: {
                return updateNotifications (uri, values, where, whereArgs);
            }
            case 1:
            case 2: {
                return updateUser (uri, values, where, whereArgs);
            }
            case 24:
            case 25: {
                return updateUprofile (uri, values, where, whereArgs);
            }
            case 27:
            case 28: {
                return updateAudience (uri, values, where, whereArgs);
            }
            case 29: {
                return updateTable (new QueryInfo (QueryInfo.SQL_QUERY, "eventXprops"), values, where, whereArgs);
            }
            case 30: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "eventXprops");
                qi.setRowIdFromUri (uri);
                return updateTable (qi, values, null, null);
            }
            case 32: {
                return updateTable (new QueryInfo (QueryInfo.SQL_QUERY, "venues"), values, where, whereArgs);
            }
            case 33: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "venues");
                qi.setRowIdFromUri (uri);
                return updateTable (qi, values, null, null);
            }
            case 34: {
                return updateTable (new QueryInfo (QueryInfo.SQL_QUERY, "venues_photos"), values, where, whereArgs);
            }
            case 35: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "venues_photos");
                qi.setRowIdFromUri (uri);
                return updateTable (qi, values, null, null);
            }
            case 36: {
                return updateTable (new QueryInfo (QueryInfo.SQL_QUERY, "venues_search"), values, where, whereArgs);
            }
            case 37: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "venues_search");
                qi.setRowIdFromUri (uri);
                return updateTable (qi, values, null, null);
            }
            case 38: {
                return updateTable (new QueryInfo (QueryInfo.SQL_QUERY, "venues_searchXvenues"), values, where, whereArgs);
            }
            case 40: {
                return updateTable (new QueryInfo (QueryInfo.SQL_QUERY, "venues_proposal"), values, where, whereArgs);
            }
            case 41: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "venues_proposal");
                qi.setRowIdFromUri (uri);
                return updateTable (qi, values, null, null);
            }
            case 42: {
                return updateTable (new QueryInfo (QueryInfo.SQL_QUERY, "geocode"), values, where, whereArgs);
            }
            case 43: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "geocode");
                qi.setRowIdFromUri (uri);
                return updateTable (qi, values, null, null);
            }
            case 46: {
                return updateTable (new QueryInfo (QueryInfo.SQL_QUERY, "categories"), values, where, whereArgs);
            }
            case 47: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "categories");
                qi.setRowIdFromUri (uri);
                return updateTable (qi, values, null, null);
            }
            case 44: {
                return updateTable (new QueryInfo (QueryInfo.SQL_QUERY, "apps"), values, where, whereArgs);
            }
            case 45: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "apps");
                qi.setRowIdFromUri (uri);
                return updateTable (qi, values, null, null);
            }
            case 54: {
                return updateTable (new QueryInfo (QueryInfo.SQL_QUERY, "todo_items"), values, where, whereArgs);
            }
            case 55: {
                QueryInfo qi = new QueryInfo (QueryInfo.SQL_QUERY_ID, "todo_items");
                qi.setRowIdFromUri (uri);
                return updateTable (qi, values, null, null);
            }
        }

        throw new IllegalArgumentException ("Unknown URI " + uri);
    }

    @Override
    public Bundle call (String method, String arg, Bundle extras) {
        Bundle results = null;
        // Both strings must be non-empty, even for eventsClean and notifsClean, which do not read
        // arg; an empty one returns null.
        if (Utility.isEmpty (method) || Utility.isEmpty (arg))
            return results;

        if (Utility.stringEquals (method, "bulkInsert")) {
            // An arg value not listed here leaves results null. The five names sent to
            // bulkInsertTable double as table names, so this list is what limits which tables that
            // generic path writes to.
            if (Utility.stringEquals (arg, "eventBDays"))
                results = bulkInsertEventsAndNotifications (method, extras);
            else if (Utility.stringEquals (arg, "attendees"))
                results = bulkInsertAttendees (method, extras);
            else if (Utility.stringEquals (arg, "searchXVenues"))
                results = bulkInsertSearchXVenues (extras);
            else if (Utility.stringEquals (arg, "venuePhotos"))
                results = bulkInsertVenuePhotos (extras);
            else if (Utility.stringEquals (arg, "notifications") ||
                    Utility.stringEquals (arg, "weather_entries") ||
                    Utility.stringEquals (arg, "occurrences") ||
                    Utility.stringEquals (arg, "eventXprops") ||
                    Utility.stringEquals (arg, "todo_items"))
                results = bulkInsertTable (arg, extras);
        } else if (Utility.stringEquals (method, "eventsClean"))
            results = cleanEvents (extras);
        else if (Utility.stringEquals (method, "notifsClean"))
            results = cleanNotifications (extras);

        // null means the method or arg was not recognised; a recognised call returns a Bundle
        // whose numProcessed can be 0.
        return results;
    }

    @Override
    public String getType (Uri uri) {
        // Returns a MIME type per match code: vnd.android.cursor.dir marks a set of rows and
        // vnd.android.cursor.item a single row. The tables from user through venues have an item
        // type for their /# path; from venues_photos onward, both codes of a table return the dir
        // type.
        switch (uriMatcher.match (uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.tech149.user";
            case 2:
                return "vnd.android.cursor.item/vnd.tech149.user";
            case 3:
                return "vnd.android.cursor.dir/vnd.tech149.places";
            case 4:
                return "vnd.android.cursor.item/vnd.tech149.places";
            case 11:
            case 5:
                return "vnd.android.cursor.dir/vnd.tech149.visits";
            case 6:
                return "vnd.android.cursor.item/vnd.tech149.visits";
            case 14:
                return "vnd.android.cursor.dir/vnd.tech149.calendars";
            case 15:
                return "vnd.android.cursor.item/vnd.tech149.calendars";
            case 16:
            case 26:
            case 7:
                return "vnd.android.cursor.dir/vnd.tech149.events";
            case 8:
                return "vnd.android.cursor.item/vnd.tech149.events";
            case 12:
            case 23:
                return "vnd.android.cursor.dir/vnd.tech149.attendees";
            case 13:
                return "vnd.android.cursor.item/vnd.tech149.attendees";
            case 9:
            case 22:
                return "vnd.android.cursor.dir/vnd.tech149.notifications";
            case 10:
                return "vnd.android.cursor.item/vnd.tech149.notifications";
            case 24:
                return "vnd.android.cursor.dir/vnd.tech149.uprofile";
            case 25:
                return "vnd.android.cursor.item/vnd.tech149.uprofile";
            case 27:
                return "vnd.android.cursor.dir/vnd.tech149.cal_audience";
            case 28:
                return "vnd.android.cursor.item/vnd.tech149.cal_audience";
            case 29:
                return "vnd.android.cursor.dir/vnd.tech149.eventXprops";
            case 30:
                return "vnd.android.cursor.item/vnd.tech149.eventXprops";
            case 32:
                return "vnd.android.cursor.dir/vnd.tech149.venues";
            case 33:
                return "vnd.android.cursor.item/vnd.tech149.venues";
            case 34:
            case 35:
                return "vnd.android.cursor.dir/vnd.tech149.venues.photos";
            case 36:
            case 37:
                return "vnd.android.cursor.dir/vnd.tech149.venues.search";
            case 38:
            case 39:
                return "vnd.android.cursor.dir/vnd.tech149.venues.searchXvenues";
            case 40:
            case 41:
                return "vnd.android.cursor.dir/vnd.tech149.venues.proposal";
            case 42:
            case 43:
                return "vnd.android.cursor.dir/vnd.tech149.geocode";
            case 44:
            case 45:
                return "vnd.android.cursor.dir/vnd.tech149.apps";
            case 46:
            case 47:
                return "vnd.android.cursor.dir/vnd.tech149.categories";
            case 48:
            case 49:
                return "vnd.android.cursor.dir/vnd.tech149.weather";
            case 50:
            case 51:
                return "vnd.android.cursor.dir/vnd.tech149.weather_entry";
            case 52:
            case 53:
                return "vnd.android.cursor.dir/vnd.tech149.event_occurrences";
            case 54:
            case 55:
                return "vnd.android.cursor.dir/vnd.tech149.event_todoitems";
            default:
                // Unregistered URIs throw here rather than returning null.
                throw new IllegalArgumentException ("Unknown type: " + uri);
        }
    }

///////////////////////// /////////////// User related /////////////////////////////////// ////////////

    private boolean verifyUserValues (ContentValues values) {
        // Accepts any values, so insertUser checks nothing about the columns; the other verify
        // methods test only that keys are present, not what they hold.
        return true;
    }

    /**
     * Public and reached from insert for code 1; the code check repeats that switch, so a direct
     * call with any other URI fails before touching the database.
     */
    public Uri insertUser (Uri uri, ContentValues initialValues) {
        if (uriMatcher.match (uri) != 1)
            throw new IllegalArgumentException ("Trying to insert user from invalid URI " + uri);

        // A null initialValues becomes an empty ContentValues here, instead of the
        // IllegalArgumentException that the place, visit, calendar, event, attendee and
        // notification inserts throw.
        ContentValues values = (initialValues != null) ? new ContentValues (initialValues) : new ContentValues ();
        if (!verifyUserValues (values))
            throw new SQLException ("Failed to verify data for:" + uri);

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so the check below
        // turns a failed insert into SQLException.
        long rowId = dbHelper.getWritableDatabase ().insert ("user", "user", values);
        if (rowId > 0) {
            // The URI that is notified and returned is built from UserContract.defaultUri plus the
            // new id, not from the request URI.
            Uri newUri = ContentUris.withAppendedId (UserContract.defaultUri, rowId);
            getContext ().getContentResolver ().notifyChange (newUri, null);

            return newUri;
        }

        throw new SQLException ("Failed to insert row into " + uri);
    }

    /**
     * Reads user rows. sortOrder is accepted but not passed to SQLite, so rows come back in
     * SQLite's default order.
     */
    public Cursor queryUser (Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int matchCode = uriMatcher.match (uri);
        String qb;
        Cursor c;
        switch (matchCode) {
            case 1: // return the User table
                qb = "user";
                c = db.query (qb, projection, where, whereArgs, null, null, null);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), UserContract.defaultUri);
                break;
            case 2: // return a single row identified by rowId
                qb = "user";
                // Id form: the selection is rebuilt from the URI's id and the caller's where and
                // whereArgs are not used. Example: user/42 queries _id = 42.
                String id = "_id" + " = " + ContentUris.parseId (uri);
                c = db.query (qb, projection, id, null, null, null, null);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), UserContract.defaultUri);
                break;
            default:
                throw new IllegalArgumentException ("unsupported uri: " + uri);
        }

        return c;
    }

    public int updateUser (Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int count;

        switch (uriMatcher.match (uri)) {
            case 1:
                // Collection form updates whatever rows the caller's where selects; a null where
                // updates every row.
                count = db.update ("user", values, where, whereArgs);
                break;

            // The id comes from path segment 1: for user/42 the segments are [user, 42] and the
            // selection becomes _id=42. The caller's where text is dropped.
            case 2:
                count = db.update (
                        "user",
                        values,
                        "_id" + "=" + uri.getPathSegments ().get (1),
                        whereArgs);
                break;

            default:
                throw new IllegalArgumentException ("Unknown URI " + uri);
        }

        // The notification goes to the request URI after either form, even when no row changed.
        getContext ().getContentResolver ().notifyChange (uri, null);
        return count;
    }


    /**
     * Handles only the id form; the collection path reaches default and throws, so user rows can
     * be removed only one at a time.
     */
    public int deleteUser (Uri uri, String where, String[] whereArgs) {
        int count;
        int uriType = uriMatcher.match (uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        switch (uriType) {
            case 2: {
                long id = ContentUris.parseId (uri);
                count = db.delete ("user", "_id" + "=" + id, null);
                getContext ().getContentResolver ().notifyChange (uri, null);
                break;
            }
            default:
                throw new IllegalArgumentException ("unknown element: " + uri);
        }

        return count;
    }


//////////////////////////// /////////////// Places related /////////////////////////////////// ///////////

    private boolean verifyPlaceValues (ContentValues values) {
        // containsKey is true even when the stored value is null, so a place with user_id
        // explicitly set to null passes.
        if (!values.containsKey ("user_id"))
            return false;
        return true;
    }
    /**
     * Rejects a URI other than the places collection, null values, and values without user_id
     * before writing; the caller's ContentValues is passed to insert as is.
     */
    public Uri insertPlace (Uri uri, ContentValues initialValues) {
        if (uriMatcher.match (uri) != 3)
            throw new IllegalArgumentException ("Trying to insert place from invalid URI " + uri);

        if (initialValues == null)
            throw new IllegalArgumentException ("Trying to insert place without specifying values " + uri);

        if (!verifyPlaceValues (initialValues))
            throw new SQLException ("Failed to verify data (check if USER_ID included) for:" + uri);

        // A -1 from insert becomes SQLException below; on success the new row's URI, built on
        // PlacesContract.defaultUri, is notified and returned.
        long rowId = dbHelper.getWritableDatabase ().insert ("places", "places", initialValues);
        if (rowId > 0) {
            Uri newUri = ContentUris.withAppendedId (PlacesContract.defaultUri, rowId);
            getContext ().getContentResolver ().notifyChange (newUri, null);
            return newUri;
        }

        throw new SQLException ("Failed to insert row into " + uri);
    }

    public Cursor queryPlaces (Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        // Without a sort order from the caller, places come back by lastvisit_start descending,
        // the most recent last visit first; only the collection form uses this default.
        String sort = Utility.isEmpty (sortOrder) ? "lastvisit_start DESC" : sortOrder;

        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int matchCode = uriMatcher.match (uri);
        String qb;
        Cursor c;
        switch (matchCode) {
            case 3:
                qb = "places";
                c = db.query (qb, projection, where, whereArgs, null, null, sort);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), PlacesContract.defaultUri);
                break;
            case 4:
                qb = "places";
                String id = "_id" + " = " + ContentUris.parseId (uri);
                // The id form passes the caller's raw sortOrder, which has no effect on a
                // single-row result.
                c = db.query (qb, projection, id, null, null, null, sortOrder);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), PlacesContract.defaultUri);
                break;
            default:
                throw new IllegalArgumentException ("unsupported uri: " + uri);
        }

        return c;
    }

    public int updatePlaces (Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int count;

        switch (uriMatcher.match (uri)) {
            case 3:
                count = db.update ("places", values, where, whereArgs);
                break;

            case 4:
                count = db.update (
                        "places",
                        values,
                        "_id" + "=" + uri.getPathSegments ().get (1),
                        whereArgs);
                break;

            default:
                throw new IllegalArgumentException ("Unknown URI " + uri);
        }

        getContext ().getContentResolver ().notifyChange (uri, null);
        return count;
    }


    /**
     * A collection delete is not followed by a change notification; only the id form notifies, and
     * it does so on the request URI.
     */
    public int deletePlaces (Uri uri, String where, String[] whereArgs) {
        int count;
        int uriType = uriMatcher.match (uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        switch (uriType) {
            case 3:
                count = db.delete ("places", where, whereArgs);
                break;

            case 4:
                long id = ContentUris.parseId (uri);
                count = db.delete ("places", "_id" + "=" + id, null);
                getContext ().getContentResolver ().notifyChange (uri, null);
                break;

            default:
                throw new IllegalArgumentException ("unknown element: " + uri);
        }

        return count;
    }

//////////////////////// /////////////// Visits related /////////////////////////////////// //////////

    private boolean verifyVisitValues (ContentValues values) {
        // A visit needs both user_id and place_id keys; place_id is what the visits_ext join
        // matches against places._id.
        if (!values.containsKey ("user_id") || !values.containsKey ("place_id"))
            return false;
        return true;
    }
    public Uri insertVisit (Uri uri, ContentValues initialValues) {
        if (uriMatcher.match (uri) != 5)
            throw new IllegalArgumentException ("Trying to insert visit from invalid URI " + uri);

        if (initialValues == null)
            throw new IllegalArgumentException ("Trying to insert place without specifying values " + uri);

        if (!verifyVisitValues (initialValues))
            throw new SQLException ("Failed to verify data (check if USER_ID and PLACE_ID included) for:" + uri);

        long rowId = dbHelper.getWritableDatabase ().insert ("visits", "visits", initialValues);
        if (rowId > 0) {
            Uri newUri = ContentUris.withAppendedId (VisitsContract.defaultUri, rowId);
            getContext ().getContentResolver ().notifyChange (newUri, null);
            return newUri;
        }

        throw new SQLException ("Failed to insert row into " + uri);
    }

    public Cursor queryVisits (Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        // Default order is visit_end descending, the latest-ended visit first; the visits_ext join
        // uses the same default.
        String sort = Utility.isEmpty (sortOrder) ? "visit_end DESC" : sortOrder;

        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int matchCode = uriMatcher.match (uri);
        String qb;
        Cursor c;
        switch (matchCode) {
            case 5:
                qb = "visits";
                c = db.query (qb, projection, where, whereArgs, null, null, sort);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), VisitsContract.defaultUri);
                break;
            case 11:
                // visits_ext joins places on visits.place_id; the unqualified place_id resolves to
                // visits because places has no such column. As a LEFT OUTER JOIN it keeps visits
                // whose place row is missing, with null place columns.
                qb = "visits";
                qb += " LEFT OUTER JOIN places";
                qb += " ON place_id";
                qb += " = places._id";
                c = db.query (qb, projection, where, whereArgs, null, null, sort);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), VisitsContract.defaultUri);
                break;
            case 6:
                qb = "visits";
                String id = "_id" + " = " + ContentUris.parseId (uri);
                c = db.query (qb, projection, id, null, null, null, sortOrder);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), VisitsContract.defaultUri);
                break;
            default:
                throw new IllegalArgumentException ("unsupported uri: " + uri);
        }

        return c;
    }

    public int updateVisits (Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int count;

        switch (uriMatcher.match (uri)) {
            case 5:
                count = db.update ("visits", values, where, whereArgs);
                break;

            case 6:
                count = db.update (
                        "visits",
                        values,
                        "_id" + "=" + uri.getPathSegments ().get (1),
                        whereArgs);
                break;

            default:
                throw new IllegalArgumentException ("Unknown URI " + uri);
        }

        getContext ().getContentResolver ().notifyChange (uri, null);
        return count;
    }


    /**
     * Same routing as deletePlaces: collection deletes use the caller's where and send no
     * notification, while the id form notifies.
     */
    public int deleteVisits (Uri uri, String where, String[] whereArgs) {
        int count;
        int uriType = uriMatcher.match (uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        switch (uriType) {
            case 5:
                count = db.delete ("visits", where, whereArgs);
                break;

            case 6:
                long id = ContentUris.parseId (uri);
                count = db.delete ("visits", "_id" + "=" + id, null);
                getContext ().getContentResolver ().notifyChange (uri, null);
                break;

            default:
                throw new IllegalArgumentException ("unknown element: " + uri);
        }

        return count;
    }

////////////////////////////////////////////////// Calendar related //////////////////////////

    private boolean verifyCalendarValues (ContentValues values) {
        // A calendar needs a user_id key; no other column is checked.
        if (!values.containsKey ("user_id"))
            return false;
        return true;
    }
    public Uri insertCalendar (Uri uri, ContentValues initialValues) {
        if (uriMatcher.match (uri) != 14)
            throw new IllegalArgumentException ("Trying to insert calendar from invalid URI " + uri);

        if (initialValues == null)
            throw new IllegalArgumentException ("Trying to insert calendar without specifying values " + uri);

        if (!verifyCalendarValues (initialValues))
            throw new SQLException ("Failed to verify data (check if USER_ID included) for:" + uri);

        long rowId = dbHelper.getWritableDatabase ().insert ("calendars", "calendars", initialValues);
        if (rowId > 0) {
            Uri newUri = ContentUris.withAppendedId (CalendarsContract.defaultUri, rowId);
            getContext ().getContentResolver ().notifyChange (newUri, null);
            return newUri;
        }

        throw new SQLException ("Failed to insert row into " + uri);
    }

    public Cursor queryCalendars (Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        // Default order is _id ascending, which with SQLite-assigned AUTOINCREMENT ids means
        // oldest-inserted first.
        String sort = Utility.isEmpty (sortOrder) ? "_id ASC" : sortOrder;

        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int matchCode = uriMatcher.match (uri);
        String qb;
        Cursor c;
        switch (matchCode) {
            case 14:
                qb = "calendars";
                c = db.query (qb, projection, where, whereArgs, null, null, sort);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), CalendarsContract.defaultUri);
                break;

            case 15:
                qb = "calendars";
                String id = "_id" + " = " + ContentUris.parseId (uri);
                c = db.query (qb, projection, id, null, null, null, sortOrder);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), CalendarsContract.defaultUri);
                break;

            default:
                throw new IllegalArgumentException ("unsupported uri: " + uri);
        }

        return c;
    }

    public int updateCalendars (Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int count;

        switch (uriMatcher.match (uri)) {
            case 14:
                count = db.update ("calendars", values, where, whereArgs);
                break;

            case 15:
                count = db.update (
                        "calendars",
                        values,
                        "_id" + "=" + uri.getPathSegments ().get (1),
                        whereArgs);
                break;

            default:
                throw new IllegalArgumentException ("Unknown URI " + uri);
        }

        getContext ().getContentResolver ().notifyChange (uri, null);
        return count;
    }


    public int deleteCalendars (Uri uri, String where, String[] whereArgs) {
        int count;
        int uriType = uriMatcher.match (uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        switch (uriType) {
            case 14:
                count = db.delete ("calendars", where, whereArgs);
                break;

            case 15:
                long id = ContentUris.parseId (uri);
                count = db.delete ("calendars", "_id" + "=" + id, null);
                getContext ().getContentResolver ().notifyChange (uri, null);
                break;

            default:
                throw new IllegalArgumentException ("unknown element: " + uri);
        }

        return count;
    }

////////////////////////////////////////////////// Events related //////////////////////////

    private boolean verifyEventValues (ContentValues values) {
        // An event needs only a user_id key. cal_id is not required, so an event may have no
        // calendar, and then its calendar columns are null in events_ext.
        if (!values.containsKey ("user_id"))
            return false;
        return true;
    }
    /**
     * Single-row insert that notifies the new row's URI; bulkInsertEventsAndNotifications is the
     * batch route and does not go through this method or its check.
     */
    public Uri insertEvent (Uri uri, ContentValues initialValues) {
        if (uriMatcher.match (uri) != 7)
            throw new IllegalArgumentException ("Trying to insert event from invalid URI " + uri);

        if (initialValues == null)
            throw new IllegalArgumentException ("Trying to insert event without specifying values " + uri);

        if (!verifyEventValues (initialValues))
            throw new SQLException ("Failed to verify data (check if USER_ID included) for:" + uri);

        long rowId = dbHelper.getWritableDatabase ().insert ("events", "events", initialValues);
        if (rowId > 0) {
            Uri newUri = ContentUris.withAppendedId (EventsContract.defaultUri, rowId);
            getContext ().getContentResolver ().notifyChange (newUri, null);
            return newUri;
        }

        throw new SQLException ("Failed to insert row into " + uri);
    }

    public Cursor queryEvents (Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        // Default order is dt_start ascending, the earliest start first, shared by the plain,
        // joined and distinct forms.
        String sort = Utility.isEmpty (sortOrder) ? "dt_start ASC" : sortOrder;

        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int matchCode = uriMatcher.match (uri);
        String qb;
        Cursor c;
        switch (matchCode) {
            case 7:
                qb = "events";
                c = db.query (qb, projection, where, whereArgs, null, null, sort);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), EventsContract.defaultUri);
                break;

            case 16:
                // events_ext joins calendars on events.cal_id; calendars has no cal_id column, so
                // the unqualified name resolves to events. Both tables have columns such as _id,
                // user_id, source and deleted, which need a table prefix in projection and
                // selection to avoid SQLite's ambiguous-column error.
                qb = "events";
                qb += " LEFT OUTER JOIN calendars";
                qb += " ON cal_id";
                qb += " = calendars. _id";
                c = db.query (qb, projection, where, whereArgs, null, null, sort);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), EventsContract.defaultUri);
                break;

            case 26:
                qb = "events";
                // The first argument true makes this SELECT DISTINCT, so rows equal in every
                // projected column collapse. With a projection of cal_id alone, each calendar id
                // used by an event appears once.
                c = db.query (true, qb, projection, where, whereArgs, null, null, sort, null);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), EventsContract.defaultUri);
                break;

            case 8:
                qb = "events";
                String id = "_id" + " = " + ContentUris.parseId (uri);
                c = db.query (qb, projection, id, null, null, null, sortOrder);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), EventsContract.defaultUri);
                break;

            default:
                throw new IllegalArgumentException ("unsupported uri: " + uri);
        }

        return c;
    }

    public int updateEvents (Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int count;

        switch (uriMatcher.match (uri)) {
            case 7:
                count = db.update ("events", values, where, whereArgs);
                break;

            case 8:
                count = db.update (
                        "events",
                        values,
                        "_id" + "=" + uri.getPathSegments ().get (1),
                        whereArgs);
                break;

            default:
                throw new IllegalArgumentException ("Unknown URI " + uri);
        }

        getContext ().getContentResolver ().notifyChange (uri, null);
        return count;
    }


    /**
     * Only events rows are removed; attendees and notifications that reference them remain,
     * whereas the eventsClean call removes all three.
     */
    public int deleteEvents (Uri uri, String where, String[] whereArgs) {
        int count;
        int uriType = uriMatcher.match (uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        switch (uriType) {
            case 7:
                count = db.delete ("events", where, whereArgs);
                break;

            case 8:
                long id = ContentUris.parseId (uri);
                count = db.delete ("events", "_id" + "=" + id, null);
                getContext ().getContentResolver ().notifyChange (uri, null);
                break;

            default:
                throw new IllegalArgumentException ("unknown element: " + uri);
        }

        return count;
    }

////////////////////////////////////////////////// Attendees related //////////////////////////

    private boolean verifyAttendeeValues (ContentValues values) {
        // An attendee needs user_id and event_id keys; event_id links it to events._id for
        // attendees_ext and for cleanEvents.
        if (!values.containsKey ("user_id") || !values.containsKey ("event_id"))
            return false;
        return true;
    }
    public Uri insertAttendee (Uri uri, ContentValues initialValues) {
        if (uriMatcher.match (uri) != 12)
            throw new IllegalArgumentException ("Trying to insert attendee from invalid URI " + uri);

        if (initialValues == null)
            throw new IllegalArgumentException ("Trying to insert attendee without specifying values " + uri);

        if (!verifyAttendeeValues (initialValues))
            throw new SQLException ("Failed to verify data (check if USER_ID/EVENT_ID included) for:" + uri);

        long rowId = dbHelper.getWritableDatabase ().insert ("attendees", "attendees", initialValues);
        if (rowId > 0) {
            Uri newUri = ContentUris.withAppendedId (AttendeesContract.defaultUri, rowId);
            getContext ().getContentResolver ().notifyChange (newUri, null);
            return newUri;
        }

        throw new SQLException ("Failed to insert row into " + uri);
    }

    public Cursor queryAttendees (Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        // The default sort is qualified as attendees.type because events also has a type column,
        // and the unqualified name would be ambiguous in the attendees_ext join.
        String sort = Utility.isEmpty (sortOrder) ? "attendees.type DESC" : sortOrder;

        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int matchCode = uriMatcher.match (uri);
        String qb;
        Cursor c;
        switch (matchCode) {
            case 12:
                qb = "attendees";
                c = db.query (qb, projection, where, whereArgs, null, null, sort);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), AttendeesContract.defaultUri);
                break;
            case 23:
                // attendees_ext joins events on attendees.event_id; the unqualified event_id
                // resolves to attendees since events has no such column.
                qb = "attendees";
                qb += " LEFT OUTER JOIN events";
                qb += " ON event_id";
                qb += " = events. _id";
                c = db.query (qb, projection, where, whereArgs, null, null, sort);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), AttendeesContract.defaultUri);
                break;
            case 13:
                qb = "attendees";
                String id = "_id" + " = " + ContentUris.parseId (uri);
                c = db.query (qb, projection, id, null, null, null, sortOrder);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), AttendeesContract.defaultUri);
                break;
            default:
                throw new IllegalArgumentException ("unsupported uri: " + uri);
        }

        return c;
    }

    public int updateAttendees (Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int count;

        switch (uriMatcher.match (uri)) {
            case 12:
                count = db.update ("attendees", values, where, whereArgs);
                break;
            case 13:
                count = db.update (
                        "attendees",
                        values,
                        "_id" + "=" + uri.getPathSegments ().get (1),
                        whereArgs);
                break;
            default:
                throw new IllegalArgumentException ("Unknown URI " + uri);
        }

        getContext ().getContentResolver ().notifyChange (uri, null);
        return count;
    }


    public int deleteAttendees (Uri uri, String where, String[] whereArgs) {
        int count;
        int uriType = uriMatcher.match (uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        switch (uriType) {
            case 12:
                count = db.delete ("attendees", where, whereArgs);
                break;
            case 13:
                long id = ContentUris.parseId (uri);
                count = db.delete ("attendees", "_id" + "=" + id, null);
                getContext ().getContentResolver ().notifyChange (uri, null);
                break;
            default:
                throw new IllegalArgumentException ("unknown element: " + uri);
        }

        return count;
    }


////////////////////////////////////////////////// Notifications related //////////////////////////

    private boolean verifyNotificationValues (ContentValues values) {
        // A notification needs a user_id key; item_id is not checked, although the joined form and
        // both clean calls match on it.
        if (!values.containsKey ("user_id"))
            return false;
        return true;
    }
    public Uri insertNotification (Uri uri, ContentValues initialValues) {
        if (uriMatcher.match (uri) != 9)
            throw new IllegalArgumentException ("Trying to insert notification from invalid URI " + uri);

        if (initialValues == null)
            throw new IllegalArgumentException ("Trying to insert notification without specifying values " + uri);

        if (!verifyNotificationValues (initialValues))
            throw new SQLException ("Failed to verify data (check if USER_ID included) for:" + uri);

        long rowId = dbHelper.getWritableDatabase ().insert ("notifications", "notifications", initialValues);
        if (rowId > 0) {
            Uri newUri = ContentUris.withAppendedId (NotificationsContract.defaultUri, rowId);
            getContext ().getContentResolver ().notifyChange (newUri, null);
            return newUri;
        }

        throw new SQLException ("Failed to insert row into " + uri);
    }

    public Cursor queryNotifications (Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        // Default order is alarm_timestamp ascending, the earliest alarm first.
        String sort = Utility.isEmpty (sortOrder) ? "alarm_timestamp ASC" : sortOrder;

        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int matchCode = uriMatcher.match (uri);
        String qb;
        Cursor c;
        switch (matchCode) {
            case 9:
                qb = "notifications";
                c = db.query (qb, projection, where, whereArgs, null, null, sort);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), NotificationsContract.defaultUri);
                break;
            case 22:
                // notifications_ext joins events on notifications.item_id; a notification whose
                // item_id matches no event still appears, with null event columns.
                qb = "notifications";
                qb += " LEFT OUTER JOIN events";
                qb += " ON item_id";
                qb += " = events. _id";
                c = db.query (qb, projection, where, whereArgs, null, null, sort);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), NotificationsContract.defaultUri);
                break;
            case 10:
                qb = "notifications";
                String id = "_id" + " = " + ContentUris.parseId (uri);
                c = db.query (qb, projection, id, null, null, null, sortOrder);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), NotificationsContract.defaultUri);
                break;
            default:
                throw new IllegalArgumentException ("unsupported uri: " + uri);
        }

        return c;
    }

    public int updateNotifications (Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int count;

        switch (uriMatcher.match (uri)) {
            case 9:
                count = db.update ("notifications", values, where, whereArgs);
                break;
            case 10:
                count = db.update (
                        "notifications",
                        values,
                        "_id" + "=" + uri.getPathSegments ().get (1),
                        whereArgs);
                break;
            default:
                throw new IllegalArgumentException ("Unknown URI " + uri);
        }

        getContext ().getContentResolver ().notifyChange (uri, null);
        return count;
    }


    public int deleteNotifications (Uri uri, String where, String[] whereArgs) {
        int count;
        int uriType = uriMatcher.match (uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        switch (uriType) {
            case 9:
                count = db.delete ("notifications", where, whereArgs);
                break;

            case 10:
                long id = ContentUris.parseId (uri);
                count = db.delete ("notifications", "_id" + "=" + id, null);
                getContext ().getContentResolver ().notifyChange (uri, null);
                break;

            default:
                throw new IllegalArgumentException ("unknown element: " + uri);
        }

        return count;
    }


////////////////////////////////////////////////// UserProfile related //////////////////////////

    // a User-Profile row is inserted; only user_id is required
    private boolean verifyUprofileValues (ContentValues values) {
        if (!values.containsKey ("user_id"))
            return false;

        return true;
    }

    /**
     * As in insertUser, a null initialValues becomes empty values, but verifyUprofileValues then
     * rejects them for lacking user_id, so the caller gets SQLException rather than
     * IllegalArgumentException.
     */
    public Uri insertUprofile (Uri uri, ContentValues initialValues) {
        if (uriMatcher.match (uri) != 24)
            throw new IllegalArgumentException ("Trying to insert profile entry from invalid URI " + uri);

        ContentValues values = (initialValues != null) ? new ContentValues (initialValues) : new ContentValues ();

        if (!verifyUprofileValues (values))
            throw new SQLException ("Failed to verify data for:" + uri);

        long rowId = dbHelper.getWritableDatabase ().insert ("uprofile", "uprofile", values);
        if (rowId > 0) {
            Uri newUri = ContentUris.withAppendedId (UserProfileContract.defaultUri, rowId);
            getContext ().getContentResolver ().notifyChange (newUri, null);
            return newUri;
        }

        throw new SQLException ("Failed to insert row into " + uri);
    }

    /**
     * sortOrder is not passed on, as in queryUser, and the id form ignores the caller's selection.
     */
    public Cursor queryUprofile (Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int matchCode = uriMatcher.match (uri);
        String qb;
        Cursor c;
        switch (matchCode) {
            case 24:
                qb = "uprofile";
                c = db.query (qb, projection, where, whereArgs, null, null, null);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), UserProfileContract.defaultUri);
                break;
            case 25:
                qb = "uprofile";
                String id = "_id" + " = " + ContentUris.parseId (uri);
                c = db.query (qb, projection, id, null, null, null, null);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), UserProfileContract.defaultUri);
                break;
            default:
                throw new IllegalArgumentException ("unsupported uri: " + uri);
        }

        return c;
    }

    public int updateUprofile (Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int count;

        switch (uriMatcher.match (uri)) {
            case 24:
                count = db.update ("uprofile", values, where, whereArgs);
                break;

            case 25:
                count = db.update (
                        "uprofile",
                        values,
                        "_id" + "=" + uri.getPathSegments ().get (1),
                        whereArgs);
                break;

            default:
                throw new IllegalArgumentException ("Unknown URI " + uri);
        }

        getContext ().getContentResolver ().notifyChange (uri, null);
        return count;
    }


    public int deleteUprofile (Uri uri, String where, String[] whereArgs) {
        int count;
        int uriType = uriMatcher.match (uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        switch (uriType) {
            case 24:
                count = db.delete ("uprofile", where, whereArgs);
                break;

            case 25:
                long id = ContentUris.parseId (uri);
                count = db.delete ("uprofile", "_id" + "=" + id, null);
                getContext ().getContentResolver ().notifyChange (uri, null);
                break;

            default:
                throw new IllegalArgumentException ("unknown element: " + uri);
        }

        return count;
    }



////////////////////////////////////////////////// Audience //////////////////////////

    // an Audience row is inserted; some of the values (user_id, cal_id) must exist
    private boolean verifyAudienceValues (ContentValues values) {
        // Both keys must be present; their values are not checked against existing calendars or
        // users.
        if (!values.containsKey ("user_id") || !values.containsKey ("cal_id"))
            return false;

        return true;
    }
    /**
     * Same flow as insertUprofile: null values become empty and then fail the key check with
     * SQLException, and success notifies the new row's URI built on
     * CalendarAudienceContract.defaultUri.
     */
    public Uri insertAudience (Uri uri, ContentValues initialValues) {
        if (uriMatcher.match (uri) != 27)
            throw new IllegalArgumentException ("Trying to insert audience entry from invalid URI " + uri);

        ContentValues values = (initialValues != null) ? new ContentValues (initialValues) : new ContentValues ();
        if (!verifyAudienceValues (values))
            throw new SQLException ("Failed to verify data for:" + uri);

        long rowId = dbHelper.getWritableDatabase ().insert ("cal_audience", "cal_audience", values);
        if (rowId > 0) {
            Uri newUri = ContentUris.withAppendedId (CalendarAudienceContract.defaultUri, rowId);
            getContext ().getContentResolver ().notifyChange (newUri, null);
            return newUri;
        }

        throw new SQLException ("Failed to insert row into " + uri);
    }

    /**
     * Rows come back unsorted, since sortOrder is not passed on.
     */
    public Cursor queryAudience (Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int matchCode = uriMatcher.match (uri);
        String qb;
        Cursor c;
        switch (matchCode) {
            case 27 : // return the whole Audience table
                qb = "cal_audience";
                c = db.query (qb, projection, where, whereArgs, null, null, null);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), CalendarAudienceContract.defaultUri);
                break;
            case 28 : // return a single row identified by rowId
                qb = "cal_audience";
                String id = "_id" + " = " + ContentUris.parseId (uri);
                c = db.query (qb, projection, id, null, null, null, null);
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri (getContext ().getContentResolver (), CalendarAudienceContract.defaultUri);
                break;
            default:
                throw new IllegalArgumentException ("unsupported uri: " + uri);
        }

        return c;
    }

    public int updateAudience (Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        int count;

        switch (uriMatcher.match (uri)) {
            case 27 :
                count = db.update ("cal_audience", values, where, whereArgs);
                break;

            case 28 :
                count = db.update (
                        "cal_audience",
                        values,
                        "_id" + "=" + uri.getPathSegments ().get (1),
                        whereArgs);
                break;

            default:
                throw new IllegalArgumentException ("Unknown URI " + uri);
        }

        getContext ().getContentResolver ().notifyChange (uri, null);
        return count;
    }


    public int deleteAudience (Uri uri, String where, String[] whereArgs) {
        int count;
        int uriType = uriMatcher.match (uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        switch (uriType) {
            case 27 :
                count = db.delete ("cal_audience", where, whereArgs);
                break;

            case 28 :
                long id = ContentUris.parseId (uri);
                count = db.delete ("cal_audience", "_id" + "=" + id, null);
                getContext ().getContentResolver ().notifyChange (uri, null);
                break;
            default:
                throw new IllegalArgumentException ("unknown element: " + uri);
        }

        return count;
    }

//////////////////////////////////// generic helpers /////////////////////////////

    public long insertIntoTable (String tab, ContentValues initialValues) {
        // Shared insert for tables without a helper of their own. It checks only that a table name
        // and values exist, then copies the values into a new ContentValues before the insert.
        if (Utility.isEmpty (tab))
            throw new IllegalArgumentException ("insertTable: tableName=nullOrEmpty");
        if (initialValues == null)
            throw new IllegalArgumentException ("insertTable: initialValues=null");

        ContentValues values = new ContentValues (initialValues);
        long rowId = dbHelper.getWritableDatabase ().insert (tab, null, values);
        // SQLiteDatabase.insert reports failure as -1, which becomes SQLException here, so callers
        // get back only ids of rows that were written.
        if (rowId < 0) {
            throw new SQLException ("insertTable: Failed to insert row into " + tab);
        }
        return rowId;
    }

    /**
     * Handles SQL_QUERY with the caller's where and SQL_QUERY_ID with _id=<rowId>. SQL_JOINQUERY
     * passes validation but reaches the default case and throws, as a join expression is not a
     * valid DELETE target in SQLite. No change notification is sent.
     */
    public int deleteTable (QueryInfo qi, String where, String[] whereArgs) {
        QueryInfo.validateQueryInfo (qi, "deleteTable");
        int rows = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        switch (qi.queryType) {
            case QueryInfo.SQL_QUERY:
                rows = db.delete (qi.tableName, where, whereArgs);
                break;
            case QueryInfo.SQL_QUERY_ID:
                rows = db.delete (qi.tableName, qi.buildIdSelection (), null);
                break;
            default:
                throw new IllegalArgumentException ("deleteTable: unsupported qType=" + qi.queryType);
        }

        return rows;
    }

    /**
     * The one generic helper that accepts all three shapes. SQL_QUERY passes selection and sort
     * through, SQL_QUERY_ID replaces both with the id selection and no order, and SQL_JOINQUERY
     * uses the join text in place of the table name. The cursor gets no notification URI.
     */
    public Cursor queryTable (QueryInfo qi, String[] projection, String where, String[] whereArgs, String sortOrder) {
        QueryInfo.validateQueryInfo (qi, "queryTable");

        Cursor c = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        switch (qi.queryType) {
            case QueryInfo.SQL_QUERY:
                c = db.query (qi.tableName, projection, where, whereArgs, null, null, sortOrder);
                break;
            case QueryInfo.SQL_QUERY_ID:
                c = db.query (qi.tableName, projection, qi.buildIdSelection (), null, null, null, null);
                break;
            case QueryInfo.SQL_JOINQUERY:
                c = db.query (qi.joinQuery, projection, where, whereArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException ("queryTable: unsupported qType=" + qi.queryType);
        }

        return c;
    }

    /**
     * Same two shapes as deleteTable; with SQL_QUERY and a null where, every row of the table is
     * updated. No change notification follows.
     */
    public int updateTable (QueryInfo qi, ContentValues values, String where, String[] whereArgs) {
        QueryInfo.validateQueryInfo (qi, "updateTable");

        int rows = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        switch (qi.queryType) {
            case QueryInfo.SQL_QUERY:
                rows = db.update (qi.tableName, values, where, whereArgs);
                break;
            case QueryInfo.SQL_QUERY_ID:
                rows = db.update (qi.tableName, values, qi.buildIdSelection (), null);
                break;
            default:
                throw new IllegalArgumentException ("updateTable: unsupported qType=" + qi.queryType);
        }

        return rows;
    }

/////////////////////////////////////////////////////////////////////////////////////////////////////

    private static class QueryInfo {
        /**
         * Three request shapes: a whole-table operation with the caller's selection, a single row
         * addressed by _id, and a query over a join expression.
         */
        static final int SQL_QUERY = 0;
        static final int SQL_QUERY_ID = 1;
        static final int SQL_JOINQUERY = 2;
        /**
         * Decides which extra field validateQueryInfo insists on: rowId for SQL_QUERY_ID,
         * joinQuery for SQL_JOINQUERY.
         */
        private int queryType;
        private String tableName;
        private String joinQuery;
        /**
         * -1 marks an id that was never set; validateQueryInfo rejects SQL_QUERY_ID with that
         * value.
         */
        private long rowId;

        /**
         * Starts with no id and no join; the dispatcher sets those afterwards, before validation
         * runs in the table helper.
         */
        QueryInfo (int t, String tab) {
            rowId = -1;
            joinQuery = null;
            queryType = t;
            tableName = tab;
        }

        private void setRowIdFromUri (Uri uri) {
            long rowId = -1;
            if (uri != null)
                rowId = ContentUris.parseId (uri);

            this.rowId = rowId;
        }

        /**
         * Builds the WHERE text for single-row work, for example _id=12 from rowId 12; calling it
         * on another shape throws.
         */
        private String buildIdSelection () {
            if (queryType != SQL_QUERY_ID)
                throw new IllegalArgumentException ("getIdQuery: qType=" + queryType);

            return "_id=" + rowId;
        }

        private void setJoinQuery (String join) {
            joinQuery = join;
        }

        /**
         * Run by each generic table helper before it touches the database. Every shape needs a
         * non-empty tableName, including SQL_JOINQUERY, whose query does not use the name; the id
         * and join checks apply only to their own shapes.
         */
        private static void validateQueryInfo (QueryInfo qi, String caller) {
            if (qi == null)
                throw new IllegalArgumentException (caller + ": sqlInfo=null");

            if (Utility.isEmpty (qi.tableName))
                throw new IllegalArgumentException (caller + ": tablename=nullOrEmpty");

            if (qi.queryType == SQL_QUERY_ID) {
                if (qi.rowId == -1)
                    throw new IllegalArgumentException (caller + ": rowId=-1");
            }
            else if (qi.queryType == SQL_JOINQUERY) {
                if (Utility.isEmpty (qi.joinQuery))
                    throw new IllegalArgumentException (caller + ": joinQuery=nullOrEmpty");
            }
        }
    }

    /**
     * Owns the schema of tech149.db. onCreate runs for a new file and builds every table at the
     * current layout, and onUpgrade brings a file stored at an older version forward to dbVersion.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private DatabaseHelper (Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // The version comes from the outer class's dbVersion, so raising that field is what
            // triggers onUpgrade for an existing file.
            super (context, name, factory, Tech149ContentProvider.dbVersion);
        }

    ///////////////////////////////////////////// Table Create /////////////////////////////

        private void createUserTable (SQLiteDatabase db) {
            // Every table here uses _id INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite hands out ids
            // from 1 upward and does not reuse those of deleted rows; the provider's rowId > 0
            // checks and _id=<id> selections rest on this column.
            db.execSQL ("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, master_id INTEGER, fullname TEXT, firstname TEXT, lastname TEXT, gender TEXT, birthday INTEGER, hometown TEXT, email TEXT, password TEXT, picture_url TEXT, creation_timestamp INTEGER, update_timestamp INTEGER, lastsession_timestamp INTEGER, activation_state INTEGER, locale TEXT, timezone TEXT, device TEXT, appid TEXT );");
        }

        private void createPlacesTable (SQLiteDatabase db) {
            // The full current column set, including flags and countryCode, which onUpgrade adds
            // to older files, so a new file and an upgraded one have the same columns.
            db.execSQL ("CREATE TABLE places (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, update_timestamp INTEGER, deleted INTEGER, label TEXT, type INTEGER, flags INTEGER, photo TEXT, lastvisit_start INTEGER, lastvisit_end INTEGER, visit_count INTEGER, visit_totaltime INTEGER, latitude DOUBLE, longitude DOUBLE, altitude DOUBLE, location_provider TEXT, location_accuracy INTEGER, location_timestamp INTEGER, address_line TEXT, street TEXT, locality TEXT, postal_code TEXT, admin_area TEXT, countryCode TEXT, country TEXT );");
        }

        private void createUprofileTable (SQLiteDatabase db) {
            db.execSQL ("CREATE TABLE uprofile (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, update_timestamp INTEGER, profile_key TEXT, profile_value TEXT );");
        }

        private void createVisitsTable (SQLiteDatabase db) {
            // place_id refers to places._id and user_id to a user row by value only; no foreign
            // key constraints are declared, so SQLite does not stop a visit from outliving its
            // place.
            db.execSQL ("CREATE TABLE visits (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, place_id INTEGER, update_timestamp INTEGER, deleted INTEGER, visit_start INTEGER, visit_end INTEGER, distance_moved INTEGER );");
        }

        private void createCalendarsTable (SQLiteDatabase db) {
            // cal_color, dirty, dirty_1, cal_icon_url, cal_description, webcal_url, cal_status,
            // local_flags and cal_fg_color are also added by onUpgrade; they must stay in this
            // text so a fresh install matches an upgraded file.
            db.execSQL ("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, update_timestamp INTEGER, deleted INTEGER, source TEXT, external_id TEXT, original_id TEXT, dirty INTEGER, dirty_1 INTEGER, account_name TEXT, account_type TEXT, webcal_url TEXT, cal_owner TEXT, cal_name TEXT, cal_content INTEGER, cal_visible INTEGER, cal_color INTEGER, cal_fg_color INTEGER, cal_save_def INTEGER, cal_icon_url TEXT, cal_description TEXT, cal_status INTEGER, local_flags INTEGER, cal_access INTEGER );");
        }

        private void createAudienceTable (SQLiteDatabase db) {
            // cal_id ties an audience row to a calendar; user_email is the column onUpgrade adds
            // by ALTER for files stored at 61 to 71.
            db.execSQL ("CREATE TABLE cal_audience (_id INTEGER PRIMARY KEY AUTOINCREMENT, cal_id INTEGER, user_id INTEGER, user_fullname TEXT, user_email TEXT, user_icon_url TEXT, cal_access INTEGER, cal_visible INTEGER, cal_save_def INTEGER, update_timestamp INTEGER );");
        }

        private void createEventsTable (SQLiteDatabase db) {
            // Each column onUpgrade adds to events, from can_invite_attendees to parent_id and
            // position, is present here. A new column has to be added both here and as an ALTER
            // step, or new and upgraded files diverge.
            db.execSQL ("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, update_timestamp INTEGER, deleted INTEGER, source TEXT, external_id TEXT, type INTEGER, subtype INTEGER, color INTEGER, fg_color INTEGER, cal_id INTEGER, status INTEGER, title TEXT, description TEXT, location_text TEXT, latitude DOUBLE, longitude DOUBLE, timezone TEXT, dt_start INTEGER, dt_end INTEGER, all_day INTEGER, rrule TEXT, ex_original_id INTEGER, ex_original_dtstart INTEGER, ex_deleted INTEGER, has_occurrences INTEGER, reminder_type INTEGER, reminder_min INTEGER, reminder_min2 INTEGER, reminder_min3 INTEGER, has_attendee INTEGER, can_invite_attendees INTEGER, attendee_count INTEGER, accepted_count INTEGER, declined_count INTEGER, tentative_count INTEGER, organizer TEXT, revision_count INTEGER, event_cat TEXT, flags INTEGER, location_id TEXT, location_cat TEXT, owner_user_id INTEGER, parent_id INTEGER, position INTEGER, dirty INTEGER, dirty_1 INTEGER, icon_url TEXT );");
        }

        private void createAttendeesTable (SQLiteDatabase db) {
            // event_id holds the events._id the attendee belongs to; attendees_ext and cleanEvents
            // both match on it.
            db.execSQL ("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, event_id INTEGER, update_timestamp INTEGER, deleted INTEGER, fullname TEXT, firstname TEXT, lastname TEXT, gender TEXT, email TEXT, mobile TEXT, picture_url TEXT, comments TEXT, external_id TEXT, self INTEGER, status INTEGER, type INTEGER, relationship INTEGER );");
        }

        private void createNotificationsTable (SQLiteDatabase db) {
            // item_id holds an events._id, set by bulkInsertEventsAndNotifications from the newly
            // inserted event; type is the column cleanNotifications and cleanEvents filter on.
            db.execSQL ("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, alarm_timestamp INTEGER, event_timestamp INTEGER, update_timestamp INTEGER, deleted INTEGER, expires_timestamp INTEGER, type INTEGER, subtype INTEGER, item_id INTEGER, status INTEGER, on_status_bar INTEGER, priority INTEGER, title TEXT, text1 TEXT, text2 TEXT, icon_url TEXT );");
        }

        private void createVenuesTable (SQLiteDatabase db) {
            // venue_id here is the value the venues_searchXvenues join matches, separate from the
            // row's own _id.
            db.execSQL ("CREATE TABLE venues (_id INTEGER PRIMARY KEY AUTOINCREMENT, update_timestamp INTEGER, venue_id INTEGER, venue_provider TEXT, source_id TEXT, source_category_id TEXT, source_category_name TEXT, source_top_category_id TEXT, latitude DOUBLE, longitude DOUBLE, language TEXT, category TEXT, name TEXT, address_0 TEXT, address_1 TEXT, address_2 TEXT, postal_code TEXT, city TEXT, state_code TEXT, country_code TEXT, cross_streets TEXT, phone TEXT, formatted_phone TEXT, twitter TEXT, rating DOUBLE, image_url TEXT, photo_count INTEGER, is_claimed INTEGER, review_count INTEGER, user_count INTEGER, tip_count INTEGER, checkins_count INTEGER, here_now INTEGER, hours_1 TEXT, hours_2 TEXT, hours_3 TEXT, hours_4 TEXT, hours_5 TEXT, hours_6 TEXT, hours_7 TEXT, yelp_url_mobile TEXT );");
        }

        private void createEventXpropsTable (SQLiteDatabase db) {
            // icon_url is part of the current layout; onUpgrade adds it by ALTER only to files
            // that kept their eventXprops table.
            db.execSQL ("CREATE TABLE eventXprops (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, server_id INTEGER, update_timestamp INTEGER, event_id INTEGER, name TEXT, state INTEGER, sort_order INTEGER, mime_type TEXT, size INTEGER, url TEXT, icon_url TEXT, local_uri TEXT, local_worker_uuid TEXT, prop_id TEXT, prop_type INTEGER );");
        }

        private void createOccurrencesTable (SQLiteDatabase db) {
            db.execSQL ("CREATE TABLE occurrences (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, event_id INTEGER, dt_start INTEGER );");
        }

        private void createTodoItemsTable (SQLiteDatabase db) {
            db.execSQL ("CREATE TABLE todo_items (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, event_id INTEGER, name TEXT, color INTEGER, status INTEGER, sort_order INTEGER, update_timestamp INTEGER, update_user_id INTEGER );");
        }

        private void createVenuesPhotosTable (SQLiteDatabase db) {
            db.execSQL ("CREATE TABLE venues_photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, update_timestamp INTEGER, venue_source_id TEXT, source_id TEXT, status INTEGER, width INTEGER, height INTEGER, url TEXT );");
        }

        private void createVenuesSearchTable (SQLiteDatabase db) {
            db.execSQL ("CREATE TABLE venues_search (_id INTEGER PRIMARY KEY AUTOINCREMENT, update_timestamp INTEGER, providers INTEGER, lat_lng_100 TEXT, category TEXT, status INTEGER, language TEXT );");
        }

        private void createVenuesSearchXVenuesTable (SQLiteDatabase db) {
            // A link table with no data of its own; the _ext query matches its venue_id against
            // venues.venue_id.
            db.execSQL ("CREATE TABLE venues_searchXvenues (_id INTEGER PRIMARY KEY AUTOINCREMENT, search_id INTEGER, venue_id INTEGER );");
        }

        private void createVenuesProposalTable (SQLiteDatabase db) {
            // event_id and venue_id are TEXT here, unlike the INTEGER columns of the same names in
            // other tables.
            db.execSQL ("CREATE TABLE venues_proposal (_id INTEGER PRIMARY KEY AUTOINCREMENT, update_timestamp INTEGER, event_id TEXT, proposal_type INTEGER, venue_id TEXT, venue_provider TEXT, proposal_id TEXT, status INTEGER, image_url TEXT, proposal_app_package TEXT, proposal_app_teaser1 TEXT, proposal_app_teaser2 TEXT, proposal_app_download_url TEXT, proposal_cat0 TEXT, proposal_cat1 TEXT, proposal_cat2 TEXT );");
        }

        private void createGeocodeTable (SQLiteDatabase db) {
            db.execSQL ("CREATE TABLE geocode (_id INTEGER PRIMARY KEY AUTOINCREMENT, update_timestamp INTEGER, status INTEGER, server_id INTEGER, source TEXT, language TEXT, location_text TEXT, location_latlng TEXT, location_flags INTEGER, location_info TEXT, location_bias TEXT, location_cat TEXT, formatted_address TEXT, country_name TEXT, country_code TEXT, admin_area TEXT, postal_code TEXT, locality TEXT, street TEXT, street_num TEXT, g_location_type TEXT, g_place_name TEXT, g_place_attributions TEXT, g_place_pricelevel TEXT, g_place_rating TEXT, g_place_phone TEXT, g_place_website TEXT, g_place_url TEXT, g_place_photo_url TEXT, g_place_photo_attribs TEXT, g_place_id TEXT );");
        }

        private void createAppsTable (SQLiteDatabase db) {
            db.execSQL ("CREATE TABLE apps (_id INTEGER PRIMARY KEY AUTOINCREMENT, update_timestamp INTEGER, server_id INTEGER, app_type INTEGER, app_flags INTEGER, promo_state INTEGER, package_name TEXT, image_url TEXT, download_url TEXT, open_url TEXT, teaser_1 TEXT, teaser_2 TEXT, target_country TEXT, target_locality TEXT, target_locality2 TEXT, publisher_name TEXT, supports_tablet INTEGER );");
        }

        private void createCategoriesTable (SQLiteDatabase db) {
            db.execSQL ("CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, update_timestamp INTEGER, deleted INTEGER, user_id INTEGER, source TEXT, name TEXT, title TEXT, notes TEXT, bg_color INTEGER, fg_color INTEGER, icon_url TEXT, priority INTEGER, dirty INTEGER, dirty_1 INTEGER, def_duration INTEGER, feature_weather_forecast INTEGER, feature_weather_historical INTEGER, def_location_text TEXT, def_location_id TEXT );");
        }

        private void createWeatherTable (SQLiteDatabase db) {
            db.execSQL ("CREATE TABLE weather (_id INTEGER PRIMARY KEY AUTOINCREMENT, retrieval_timestamp INTEGER, is_historical INTEGER, lat_lng TEXT, timezone TEXT, language TEXT, locality TEXT, source TEXT, station_info TEXT, station_distance INTEGER, units TEXT );");
        }

        private void createWeatherEntriesTable (SQLiteDatabase db) {
            // NUMERIC affinity keeps integer values as integers and real values as reals, rather
            // than forcing one storage class.
            db.execSQL ("CREATE TABLE weather_entries (_id INTEGER PRIMARY KEY AUTOINCREMENT, weather_id INTEGER, scope TEXT, time INTEGER, summary TEXT, sunrise INTEGER, sunset INTEGER, moonphase NUMERIC, temperature NUMERIC, temperature_min NUMERIC, temperature_max NUMERIC, apparent_temperature NUMERIC, apparent_temperature_min NUMERIC, apparent_temperature_max NUMERIC, precip_type TEXT, precip_prob NUMERIC, precip_intensity NUMERIC, precip_accumulation INTEGER, wind_speed INTEGER, wind_direction INTEGER, humidity NUMERIC, pressure NUMERIC, cloud_cover NUMERIC, icon TEXT );");
        }

        @Override
        public void onCreate (SQLiteDatabase db) {
            // Runs once for a new file. No table declares foreign keys, so the order of these
            // calls has no effect.
            createUserTable (db);
            createUprofileTable (db);
            createPlacesTable (db);
            createVisitsTable (db);
            createCalendarsTable (db);
            createAudienceTable (db);
            createEventsTable (db);
            createAttendeesTable (db);
            createOccurrencesTable (db);
            createTodoItemsTable (db);
            createNotificationsTable (db);
            createEventXpropsTable (db);
            createVenuesTable (db);
            createVenuesPhotosTable (db);
            createVenuesSearchTable (db);
            createVenuesSearchXVenuesTable (db);
            createVenuesProposalTable (db);
            createGeocodeTable (db);
            createAppsTable (db);
            createCategoriesTable (db);
            createWeatherTable (db);
            createWeatherEntriesTable (db);
        }

        // onUpgrade is called with the oldVersion and newVersion if they change; if oldVersion = newVersion it is not called
        @Override
        public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
            // An exception in any step is caught and logged, so onUpgrade returns normally;
            // SQLiteOpenHelper then stores newVersion, statements already run stay applied, and
            // steps after the failing one do not run.
            try {
                // Files older than 54 are not migrated: the eight core tables are dropped, losing
                // their rows, and every table is created from the current text. No other step runs
                // for them.
                if (oldVersion < 54) {
                    db.execSQL ("DROP TABLE IF EXISTS user;");
                    db.execSQL ("DROP TABLE IF EXISTS uprofile;");
                    db.execSQL ("DROP TABLE IF EXISTS places;");
                    db.execSQL ("DROP TABLE IF EXISTS visits;");
                    db.execSQL ("DROP TABLE IF EXISTS calendars;");
                    db.execSQL ("DROP TABLE IF EXISTS events;");
                    db.execSQL ("DROP TABLE IF EXISTS attendees;");
                    db.execSQL ("DROP TABLE IF EXISTS notifications;");

                    createUserTable (db);
                    createUprofileTable (db);
                    createPlacesTable (db);
                    createVisitsTable (db);
                    createCalendarsTable (db);
                    createEventsTable (db);
                    createAttendeesTable (db);
                    createOccurrencesTable (db);
                    createTodoItemsTable (db);
                    createNotificationsTable (db);
                    createAudienceTable (db);
                    createVenuesTable (db);
                    createVenuesPhotosTable (db);
                    createVenuesSearchTable (db);
                    createVenuesSearchXVenuesTable (db);
                    createVenuesProposalTable (db);
                    createEventXpropsTable (db);
                    createGeocodeTable (db);
                    createAppsTable (db);
                    createCategoriesTable (db);
                    createWeatherTable (db);
                    createWeatherEntriesTable (db);
                }
                else {
                    // Otherwise the steps are cumulative, each running when the stored version is
                    // below its threshold. Example: a file at 89 runs the <90, <91, <92 and <93
                    // steps, while a file at 92 runs <93 and the final eventXprops step.
                    if (oldVersion < 56) {  // Calendars table
                        // ALTER TABLE ADD COLUMN leaves the new column null in existing rows.
                        String sqlCmd = "ALTER TABLE calendars ADD COLUMN ";
                        sqlCmd += "cal_color" + " INTEGER ;";
                        db.execSQL (sqlCmd);
                    }
                    if (oldVersion < 57) {  // Events table
                        String sqlCmd = "ALTER TABLE events ADD COLUMN ";
                        sqlCmd += "can_invite_attendees" + " INTEGER ;";
                        db.execSQL (sqlCmd);
                        sqlCmd = "ALTER TABLE events ADD COLUMN ";
                        sqlCmd += "attendee_count" + " INTEGER ;";
                        db.execSQL (sqlCmd);
                        sqlCmd = "ALTER TABLE events ADD COLUMN ";
                        sqlCmd += "accepted_count" + " INTEGER ;";
                        db.execSQL (sqlCmd);
                        sqlCmd = "ALTER TABLE events ADD COLUMN ";
                        sqlCmd += "declined_count" + " INTEGER ;";
                        db.execSQL (sqlCmd);
                        sqlCmd = "ALTER TABLE events ADD COLUMN ";
                        sqlCmd += "tentative_count" + " INTEGER ;";
                        db.execSQL (sqlCmd);
                    }
                    if (oldVersion < 58) {  // Events table
                        String sqlCmd = "ALTER TABLE events ADD COLUMN ";
                        sqlCmd += "reminder_min2" + " INTEGER ;";
                        db.execSQL (sqlCmd);
                        sqlCmd = "ALTER TABLE events ADD COLUMN ";
                        sqlCmd += "reminder_min3" + " INTEGER ;";
                        db.execSQL (sqlCmd);
                    }
                    if (oldVersion < 59) {  // Events table
                        String sqlCmd = "ALTER TABLE events ADD COLUMN ";
                        sqlCmd += "subtype" + " INTEGER ;";
                        db.execSQL (sqlCmd);
                        sqlCmd = "ALTER TABLE events ADD COLUMN ";
                        sqlCmd += "color" + " INTEGER ;";
                        db.execSQL (sqlCmd);
                    }
                    if (oldVersion < 60) {  // Calendars table
                        db.execSQL ("ALTER TABLE calendars ADD COLUMN dirty INTEGER ;");
                        db.execSQL ("ALTER TABLE calendars ADD COLUMN dirty_1 INTEGER ;");
                        db.execSQL ("ALTER TABLE calendars ADD COLUMN cal_icon_url TEXT ;");
                        db.execSQL ("ALTER TABLE calendars ADD COLUMN cal_description TEXT ;");
                    }
                    // Files below 61 get cal_audience created at its current layout, which already
                    // has user_email; only files from 61 to 71, which already have the table,
                    // receive the ALTER.
                    if (oldVersion < 61)
                        createAudienceTable (db);
                    else if (oldVersion < 72)
                        db.execSQL ("ALTER TABLE cal_audience ADD COLUMN user_email TEXT ;");

                    if (oldVersion < 62) {  // Events table
                        db.execSQL ("ALTER TABLE events ADD COLUMN revision_count INTEGER ;");
                        db.execSQL ("ALTER TABLE events ADD COLUMN flags INTEGER ;");
                    }
                    // Below 64 the five venue tables are created with their current columns, so
                    // the venues_proposal ALTERs go only to files at 64 or later: 64 and 65 get
                    // all five new columns, 66 only proposal_app_download_url.
                    if (oldVersion < 64) {
                        createVenuesTable (db);
                        createVenuesPhotosTable (db);
                        createVenuesSearchTable (db);
                        createVenuesSearchXVenuesTable (db);
                        createVenuesProposalTable (db);
                    } else {
                        if (oldVersion < 66) {
                            db.execSQL ("ALTER TABLE venues_proposal ADD COLUMN proposal_type INTEGER ;");
                            db.execSQL ("ALTER TABLE venues_proposal ADD COLUMN proposal_app_package TEXT ;");
                            db.execSQL ("ALTER TABLE venues_proposal ADD COLUMN proposal_app_teaser1 TEXT ;");
                            db.execSQL ("ALTER TABLE venues_proposal ADD COLUMN proposal_app_teaser2 TEXT ;");
                        }
                        if (oldVersion < 67) {
                            db.execSQL ("ALTER TABLE venues_proposal ADD COLUMN proposal_app_download_url TEXT ;");
                        }
                    }
                    if (oldVersion < 65) {  // Calendars table
                        db.execSQL ("ALTER TABLE calendars ADD COLUMN webcal_url TEXT ;");
                        db.execSQL ("ALTER TABLE calendars ADD COLUMN cal_status INTEGER ;");
                    }
                    // Files below 67 get eventXprops and geocode created; files from 67 to 72 have
                    // geocode dropped and recreated at the current layout, which discards its
                    // rows. eventXprops is rebuilt again by the <90 step for all of these.
                    if (oldVersion < 67) {
                        createEventXpropsTable (db);
                        createGeocodeTable (db);
                    } else if (oldVersion < 73) {
                        db.execSQL ("DROP TABLE IF EXISTS geocode;");
                        createGeocodeTable (db);
                    }

                    if (oldVersion < 68)
                        db.execSQL ("ALTER TABLE places ADD COLUMN flags INTEGER ;");
                    if (oldVersion < 69)
                        createAppsTable (db);
                    if (oldVersion < 70)
                        db.execSQL ("ALTER TABLE places ADD COLUMN countryCode TEXT ;");
                    if (oldVersion < 71)
                        db.execSQL ("ALTER TABLE calendars ADD COLUMN local_flags INTEGER ;");

                    if (oldVersion < 72) {  // Events table
                        db.execSQL ("ALTER TABLE events ADD COLUMN location_id TEXT ;");
                        db.execSQL ("ALTER TABLE events ADD COLUMN owner_user_id INTEGER ;");
                    }
                    if (oldVersion < 73) { // Events table
                        db.execSQL ("ALTER TABLE events ADD COLUMN location_cat TEXT ;");
                    }
                    if (oldVersion < 74) { // Events table
                        db.execSQL ("ALTER TABLE events ADD COLUMN event_cat TEXT ;");
                    }

                    // Below 75 categories is created fresh. At 75 both later ALTER groups apply,
                    // and from 76 to 79 only icon_url and priority are added.
                    if (oldVersion < 75) // categories
                        createCategoriesTable (db);
                    else {
                        if (oldVersion < 76) {
                            db.execSQL ("ALTER TABLE categories ADD COLUMN feature_weather_forecast INTEGER ;");
                            db.execSQL ("ALTER TABLE categories ADD COLUMN feature_weather_historical INTEGER ;");
                        }
                        if (oldVersion < 80) {
                            db.execSQL ("ALTER TABLE categories ADD COLUMN icon_url TEXT ;");
                            db.execSQL ("ALTER TABLE categories ADD COLUMN priority INTEGER ;");
                        }
                    }
                    // Below 76 both weather tables are created. A file at 76 gets three weather
                    // columns, and its existing rows have is_historical set to 0 instead of the
                    // null that ADD COLUMN leaves.
                    if (oldVersion < 76) { // weather
                        createWeatherTable (db);
                        createWeatherEntriesTable (db);
                    } else {
                        if (oldVersion < 77) {
                            db.execSQL ("ALTER TABLE weather ADD COLUMN is_historical INTEGER ;");
                            db.execSQL ("ALTER TABLE weather ADD COLUMN station_info TEXT ;");
                            db.execSQL ("ALTER TABLE weather ADD COLUMN station_distance INTEGER ;");
                            // initialize the new field
                            db.execSQL ("UPDATE weather SET is_historical=0");
                        }
                    }

                    // occurrences is created and events gains has_occurrences in the same step, so
                    // the table and the column appear together.
                    if (oldVersion < 78) {  // occurrences
                        createOccurrencesTable (db);
                        db.execSQL ("ALTER TABLE events ADD COLUMN has_occurrences INTEGER ;");
                    }
                    if (oldVersion < 79) {  // todoitems
                        createTodoItemsTable (db);
                    }
                    // A file below 90 loses its eventXprops rows: the table is dropped and rebuilt
                    // with the current columns, icon_url included.
                    if (oldVersion < 90) {
                        db.execSQL ("DROP TABLE IF EXISTS eventXprops;");
                        createEventXpropsTable (db);
                    }
                    if (oldVersion < 91) {
                        db.execSQL ("ALTER TABLE events ADD COLUMN fg_color INTEGER ;");
                        db.execSQL ("ALTER TABLE calendars ADD COLUMN cal_fg_color INTEGER ;");
                    }
                    if (oldVersion < 92) {  // Notifications
                        db.execSQL ("ALTER TABLE notifications ADD COLUMN on_status_bar INTEGER ;");
                    }
                    if (oldVersion < 93) {  // Events
                        db.execSQL ("ALTER TABLE events ADD COLUMN parent_id INTEGER ;");
                        db.execSQL ("ALTER TABLE events ADD COLUMN position INTEGER ;");
                    }
                    // Limited to 90 through 93 because files below 90 were just rebuilt with
                    // icon_url, and adding the column again would fail with a duplicate-column
                    // error.
                    if (oldVersion >= 90 && oldVersion < 94) {
                        db.execSQL ("ALTER TABLE eventXprops ADD COLUMN icon_url TEXT ;");
                    }
                } // oldVersion
            } catch (Exception e) { DebugLog.log (LogCategory.DATA, "Tech149ContentProvider", "onUpgrade EXCEPTION e=" + e); }
        }
    }

////////////////////////////////////////////////////////////////////////////
}
