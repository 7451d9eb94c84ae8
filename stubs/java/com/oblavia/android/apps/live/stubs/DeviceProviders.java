/*
 * Each query, insert, update or delete first turns the URI into a match code. The code picks the
 * table from TABLES, and where and whereArgs use it to add the URI's row id, mimetype or number to
 * the caller's selection. attachInfo stores the authority before onCreate, which needs it to
 * choose the schema and the database file.
 */
package com.oblavia.android.apps.live.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * Stands in for the device's calendar provider (authority com.android.calendar) and contacts provider
 * (com.android.contacts), which Robolectric lacks. A small SQLite store per authority with only the URIs and
 * columns the app reads and writes: calendars, events, events/#, reminders, attendees, colors; raw_contacts,
 * data (name, birthday, e-mail, phone rows), data/#, data/emails, contacts, phone_lookup/&lt;number&gt;. As on a
 * device: an event insert without eventTimezone is refused, an event's eventColor_index must name a colour of
 * its calendar's account, and rows written other than as a sync adapter (caller_is_syncadapter) get the dirty
 * flag, a deleted event is only marked deleted. Registered with Robolectric.setupContentProvider for each
 * authority (AppLaunch.startLauncherActivity).
 */
public class DeviceProviders extends ContentProvider {
    public static final String CALENDAR = CalendarContract.AUTHORITY;
    public static final String CONTACTS = ContactsContract.AUTHORITY;

    private static final String[] CALENDAR_SCHEMA = {
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, name TEXT,"
                    + " calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, ownerAccount TEXT,"
                    + " visible INTEGER NOT NULL DEFAULT 1, allowedAttendeeTypes TEXT DEFAULT '0,1,2', sync_events INTEGER DEFAULT 1,"
                    + " dirty INTEGER DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT, eventLocation TEXT,"
                    + " description TEXT, eventColor INTEGER, eventColor_index TEXT, eventStatus INTEGER, dtstart INTEGER, dtend INTEGER,"
                    + " eventTimezone TEXT, eventEndTimezone TEXT, duration TEXT, allDay INTEGER NOT NULL DEFAULT 0,"
                    + " hasAlarm INTEGER NOT NULL DEFAULT 0, hasAttendeeData INTEGER NOT NULL DEFAULT 0, rrule TEXT, organizer TEXT,"
                    + " original_id INTEGER, originalInstanceTime INTEGER, originalAllDay INTEGER, dirty INTEGER DEFAULT 0,"
                    + " deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, minutes INTEGER,"
                    + " method INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, attendeeName TEXT,"
                    + " attendeeEmail TEXT, attendeeStatus INTEGER, attendeeRelationship INTEGER, attendeeType INTEGER)",
            "CREATE TABLE colors (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, color_type INTEGER,"
                    + " color_index TEXT, color INTEGER)",
            "CREATE TRIGGER events_cleanup DELETE ON events BEGIN DELETE FROM reminders WHERE event_id=old._id;"
                    + " DELETE FROM attendees WHERE event_id=old._id; END",
            "CREATE TRIGGER reminders_alarm AFTER INSERT ON reminders BEGIN UPDATE events SET hasAlarm=1 WHERE _id=new.event_id; END" };

    private static final String[] CONTACTS_SCHEMA = {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, display_name TEXT,"
                    + " photo_thumb_uri TEXT, last_time_contacted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                    + " is_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)",
            "CREATE VIEW contacts AS SELECT _id, '0r' || _id AS lookup, display_name, photo_thumb_uri, last_time_contacted"
                    + " FROM raw_contacts WHERE deleted=0",
            "CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id, lookup, display_name, photo_thumb_uri,"
                    + " last_time_contacted FROM data JOIN contacts ON contacts._id=raw_contact_id",
            "CREATE VIEW phone_lookup AS SELECT contact_id AS _id, display_name, photo_thumb_uri, lookup, last_time_contacted,"
                    + " data1 AS number, mimetype FROM view_data" };

    /** By match code: the table written (null: read only), the table or view read. */
    private static final String[][] TABLES = {
            { "calendars", "calendars" }, { "calendars", "calendars" }, { "events", "events" }, { "events", "events" },
            { "reminders", "reminders" }, { "attendees", "attendees" }, { "colors", "colors" },
            { "raw_contacts", "raw_contacts" }, { "data", "view_data" }, { "data", "view_data" }, { null, "view_data" },
            { null, "contacts" }, { null, "phone_lookup" } };
    private static final int CALENDAR_ID = 1, EVENTS = 2, EVENT_ID = 3, DATA = 8, DATA_ID = 9, EMAILS = 10, PHONE_LOOKUP = 12;
    private static final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = { "calendars", "calendars/#", "events", "events/#", "reminders", "attendees", "colors" };
        for (int i = 0; i < paths.length; i++) {
            uris.addURI(CALENDAR, paths[i], i);
        }
        paths = new String[] { "raw_contacts", "data", "data/#", "data/emails", "contacts", "phone_lookup/*" };
        for (int i = 0; i < paths.length; i++) {
            uris.addURI(CONTACTS, paths[i], 7 + i);
        }
    }

    private String authority;
    private SQLiteOpenHelper db;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        authority = info.authority;
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        String[] schema = CALENDAR.equals(authority) ? CALENDAR_SCHEMA : CONTACTS_SCHEMA;
        db = new SQLiteOpenHelper(getContext(), authority + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                for (String sql : schema) {
                    d.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int code = uris.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return code;
    }

    private static boolean asSyncAdapter(Uri uri) {
        return uri.getBooleanQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, false);
    }

    /** The caller's selection, narrowed by what the URI names (a row id, a kind of data row, a number). */
    private static String where(int code, String selection) {
        // Phone lookup compares the stored number with the URI's number after stripping only
        // spaces, dashes and parentheses, so only exact matches count. The platform's phone lookup
        // compares numbers more loosely.
        String own = code == EMAILS ? "mimetype=?" : code == PHONE_LOOKUP
                ? "mimetype=? AND replace(replace(replace(replace(number,' ',''),'-',''),'(',''),')','')=?"
                : code == CALENDAR_ID || code == EVENT_ID || code == DATA_ID ? "_id=?" : null;
        return own == null ? selection : selection == null ? own : own + " AND (" + selection + ")";
    }

    private static String[] whereArgs(int code, Uri uri, String[] selectionArgs) {
        String[] own = code == EMAILS ? new String[] { Email.CONTENT_ITEM_TYPE } : code == PHONE_LOOKUP
                ? new String[] { Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment().replaceAll("[ ()-]", "") }
                : code == CALENDAR_ID || code == EVENT_ID || code == DATA_ID ? new String[] { uri.getLastPathSegment() } : new String[0];
        return selectionArgs == null ? own : DatabaseUtils.appendSelectionArgs(own, selectionArgs);
    }

    private static String table(int code, Uri uri) {
        if (TABLES[code][0] == null) {
            throw new UnsupportedOperationException("read only: " + uri);
        }
        return TABLES[code][0];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        Cursor c = db.getReadableDatabase().query(TABLES[code][1], projection, where(code, selection),
                whereArgs(code, uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // This always returns null, whereas the platform's calendar and contacts providers return
        // a MIME type for the URIs they serve.
        return null;
    }

    /**
     * What the platform adds to a write of events: the dirty flag for apps, the colour of eventColor_index in
     * the colours of the account of the calendar that calendarOf (SQL with one parameter, arg) names.
     */
    private void eventValues(SQLiteDatabase d, Uri uri, ContentValues values, String calendarOf, String arg) {
        if (!asSyncAdapter(uri)) {
            values.put(CalendarContract.Events.DIRTY, 1);
        }
        String key = values.getAsString(CalendarContract.Events.EVENT_COLOR_KEY);
        if (key != null) {
            try (Cursor c = d.rawQuery("SELECT color FROM colors JOIN calendars USING (account_name, account_type)"
                    + " WHERE calendars._id=" + calendarOf + " AND color_type=? AND color_index=?",
                    new String[] { arg, String.valueOf(CalendarContract.Colors.TYPE_EVENT), key })) {
                if (!c.moveToFirst()) {
                    throw new IllegalArgumentException("Color type: 1 and index " + key + " does not exist for account.");
                }
                values.put(CalendarContract.Events.EVENT_COLOR, c.getInt(0));
            }
        }
    }

    /** The platform gives a contact the display name of its name row. */
    private static void contactNames(SQLiteDatabase d, int code) {
        if (code == DATA || code == DATA_ID) {
            // After any data write, every raw contact's display name is reset from its name row,
            // and a contact without a name row gets null. The platform instead falls back to other
            // data, such as a phone number or e-mail address.
            d.execSQL("UPDATE raw_contacts SET display_name=(SELECT COALESCE(data1, TRIM(IFNULL(data2,'') || ' ' || IFNULL(data3,'')))"
                    + " FROM data WHERE raw_contact_id=raw_contacts._id AND mimetype=?)", new Object[] { StructuredName.CONTENT_ITEM_TYPE });
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        SQLiteDatabase d = db.getWritableDatabase();
        values = new ContentValues(values);
        if (code == EVENTS) {
            if (values.getAsString(CalendarContract.Events.EVENT_TIMEZONE) == null) {
                throw new IllegalArgumentException("New events must include an eventTimezone");
            }
            eventValues(d, uri, values, "?", values.getAsString(CalendarContract.Events.CALENDAR_ID));
        }
        long id = d.insertOrThrow(table(code, uri), null, values);
        contactNames(d, code);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        SQLiteDatabase d = db.getWritableDatabase();
        values = new ContentValues(values);
        if (code == EVENTS || code == EVENT_ID) {
            eventValues(d, uri, values, "(SELECT calendar_id FROM events WHERE _id=?)", uri.getLastPathSegment());
        }
        int count = d.update(table(code, uri), values, where(code, selection), whereArgs(code, uri, selectionArgs));
        contactNames(d, code);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        SQLiteDatabase d = db.getWritableDatabase();
        int count;
        if ((code == EVENTS || code == EVENT_ID) && !asSyncAdapter(uri)) {
            // an app's delete leaves the row to the sync adapter, marked deleted
            ContentValues deleted = new ContentValues();
            deleted.put(CalendarContract.Events.DELETED, 1);
            deleted.put(CalendarContract.Events.DIRTY, 1);
            count = d.update("events", deleted, where(code, selection), whereArgs(code, uri, selectionArgs));
        } else {
            // Here raw contacts are removed outright whoever the caller is. The platform only
            // marks an app's deleted raw contact as deleted and dirty for its sync adapter. The
            // data rows of a removed raw contact stay in the data table.
            count = d.delete(table(code, uri), where(code, selection), whereArgs(code, uri, selectionArgs));
            contactNames(d, code);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
