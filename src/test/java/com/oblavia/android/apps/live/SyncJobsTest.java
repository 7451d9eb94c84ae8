/*
 * Runs the app's sync end to end under Robolectric against the server reached through AppTest.api,
 * the Android calendar and contacts providers, and the app's own content provider. Each test signs
 * in or registers a trial and then makes a change locally, on the server or in a device provider.
 * It then calls runJobs so the queued background work runs before the assertions read the result
 * back. The static helpers stage data or trigger work the way a user, another device or another
 * app would, and several tests share them. The scheduler shadow named in @Config applies to every
 * test in the class.
 */
package com.oblavia.android.apps.live;

import static com.oblavia.android.apps.live.AppJobs.runJobs;
import static com.oblavia.android.apps.live.AppTest.ctx;
import static com.oblavia.android.apps.live.AppTest.recordsOf;
import static com.oblavia.android.apps.live.AppTest.token;
import static com.oblavia.android.apps.live.AppTest.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.calutil.EvUtilLoadInstances;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Category;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.model.Tech149Weather;
import com.oblavia.android.apps.live.model.Tech149WeatherAlerts;
import com.oblavia.android.apps.live.model.Tech149WeatherHandler;
import com.oblavia.android.apps.live.provider.CategoriesContract;
import com.oblavia.android.apps.live.provider.NotificationsContract;
import com.oblavia.android.apps.live.weather.WeatherText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Sync with the app's server, the Android calendar and contacts providers, the app's own provider, and the background helpers around events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppJobs.QueueingJobScheduler.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncJobsTest {
    /** The user's events in one source on the server, by title. */
    static JSONObject serverEvent(String source, String title) throws Exception {
        // Lists every event of the source for the signed-in token and scans them in the server's
        // order. The first exact title match wins, so a second event with the same title stays
        // hidden. Null means no match, which the tests use as proof that a rename or delete
        // reached the server.
        JSONArray events = AppTest.api("cal_get.php", token(), new JSONObject().put("source", source))
                .getJSONObject("data").getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            if (title.equals(events.getJSONObject(i).optString("title"))) {
                return events.getJSONObject(i);
            }
        }
        return null;
    }

    /** Adds an event on the server as another device of the user would. */
    static String addOnServer(Tech149Calendar cal, String title, long start) throws Exception {
        // The event goes into the calendar named by its external (server) id and ends 3600000 ms,
        // one hour, after its start.
        JSONObject reply = AppTest.api("cal_manage.php", token(), new JSONObject().put("request", "eventAdd")
                .put("cal_server_id", cal.getExternalId()).put("title", title).put("type", 2)
                .put("dt_start", start).put("dt_end", start + 3600000L));
        // The new server id comes from the first entry of the reply's event mappings; the refresh
        // test passes it back in later eventUpdate and eventDelete requests.
        return reply.getJSONObject("data").getJSONObject("mappings").getJSONArray("event").getJSONObject(0).getString("server_id");
    }

    /** The pull-to-refresh of the main screen: queue the own calendars and run the update service. */
    static void refreshOwnCalendars() throws Exception {
        // The calendars are queued before the update is started, and nothing is checked until
        // runJobs has run the queued work; callers assert straight after this returns.
        CalendarRefreshJob.addWhat(ctx(), 0x100);
        CalUpdateService.startUpdate(ctx(), true);
        runJobs();
    }

    @Test
    public void localEventChangesArePushedToTheServer() throws Exception {
        AppTest.signIn();
        // The event starts 180 minutes from now and lasts 30 minutes; the server copy must keep
        // that exact start.
        long start = AppTest.minutesAhead(3 * 60);
        Tech149Event ev = AppTest.saveItem(Tech149Event.TYPE_EVENT, "Team lunch", start, 30);
        // runJobs performs the push. The local row must then hold the server's id as its external
        // id and no longer be dirty, which is how a later edit is known to need another push.
        runJobs();
        JSONObject onServer = serverEvent("149_calendar", "Team lunch");
        assertNotNull("created on the server", onServer);
        assertEquals(start, onServer.getLong("dt_start"));
        Tech149Event local = Tech149Event.getByCacheId(ctx(), userId(), ev.getCacheId());
        assertEquals(onServer.getString("id"), local.getExternalId());
        assertFalse("clean after the push", local.isDirty());

        // Renaming the synced row and committing it queues another push. The old title must be
        // gone and the new one present, so the server changed the same event rather than adding a
        // second one.
        local.setTitle("Team dinner");
        local.commit(ctx(), userId());
        runJobs();
        assertNull(serverEvent("149_calendar", "Team lunch"));
        assertNotNull("changed on the server", serverEvent("149_calendar", "Team dinner"));

        // The soft delete travels through the same runJobs push as the edits, and the server must
        // stop listing the event.
        Tech149Event.getByCacheId(ctx(), userId(), ev.getCacheId()).softDelete(ctx());
        runJobs();
        assertNull("deleted on the server", serverEvent("149_calendar", "Team dinner"));
    }

    @Test
    public void reminderAndCategoryChangesArePushedToTheServer() throws Exception {
        AppTest.signIn();
        Tech149Event ev = AppTest.saveItem(Tech149Event.TYPE_EVENT, "Flight", AppTest.minutesAhead(90), 60);
        runJobs();
        // recordsOf returns the recorded notify requests. The newest must be notificationChanged
        // and must name the event by its local cache id, not by a server id.
        List<JSONObject> notified = recordsOf("notify");
        assertFalse("next reminder sent for server-side alarms", notified.isEmpty());
        JSONObject last = notified.get(notified.size() - 1);
        assertEquals("notificationChanged", last.getString("request"));
        assertEquals(ev.getCacheId(), last.getLong("item_id"));

        // A category saved locally is pushed by runJobs. Its title must then appear in the user's
        // event categories from user_get.php, and the local row must no longer be dirty.
        Tech149Category category = new Tech149Category(userId());
        category.setTitle("Garden");
        category.save2(ctx(), userId());
        runJobs();
        JSONArray categories = AppTest.api("user_get.php", token(), new JSONObject())
                .getJSONObject("data").getJSONObject("category_data").getJSONArray("event_categories");
        assertTrue(categories.toString(), categories.toString().contains("\"title\":\"Garden\""));
        assertFalse(Tech149Category.queryById(ctx(), userId(), category.getCacheId()).isDirty());
    }

    @Test
    public void serverChangesArriveWithTheRefreshAndLaterOnlyTheChanges() throws Exception {
        AppTest.signIn();
        Tech149Calendar cal = AppTest.defaultCalendar(Tech149Calendar.CONTENT_EVENT);
        long start = AppTest.minutesAhead(26 * 60);
        String keep = addOnServer(cal, "Concert", start);
        // Dentist starts 7200000 ms, two hours, after Concert. Both are added through the server
        // only, so just the refresh can bring them onto the device.
        String drop = addOnServer(cal, "Dentist", start + 7200000L);
        refreshOwnCalendars();
        assertNotNull(AppTest.eventTitled("Concert"));
        assertNotNull(AppTest.eventTitled("Dentist"));
        // After a finished refresh calRefreshNeedRun reads 0; the -1 default would show the value
        // was never written.
        assertEquals(0, Tech149Profile.getInt(ctx(), "calRefreshNeedRun", -1));

        // later: one event renamed and one deleted on another device; the next refresh brings only the changes
        AppTest.api("cal_manage.php", token(), new JSONObject().put("request", "eventUpdate").put("event_id", keep)
                .put("title", "Concert (moved)").put("type", 2).put("dt_start", start + 86400000L).put("dt_end", start + 90000000L));
        AppTest.api("cal_manage.php", token(), new JSONObject().put("request", "eventDelete").put("event_id", drop));
        refreshOwnCalendars();
        // The update sent dt_start as start + 86400000, one day later, and dt_end as start +
        // 90000000, so the moved event still lasts one hour. The local copy must carry that new
        // start under the new title, with no copy left under the old one.
        Tech149Event moved = AppTest.eventTitled("Concert (moved)");
        assertNotNull(moved);
        assertEquals(start + 86400000L, moved.getDTStart());
        assertNull(AppTest.eventTitled("Concert"));
        Tech149Event gone = AppTest.eventTitled("Dentist");
        // A server deletion may remove the local row or leave it flagged as deleted; both outcomes
        // pass.
        assertTrue("deleted locally", gone == null || gone.isDeleted());
    }

    /** The setup wizard's calendar step: Next, the calendar and contacts access granted, on to its settings step. */
    static void setupWithDeviceAccess(MainActivity activity) {
        // Clicks Next, grants the last requested permission, then polls for up to 30000 ms until
        // the settings layout shows. Callers assert on imported calendar and contact data straight
        // after this returns.
        AppTest.click(AppTest.screen(activity), R.id.setupWizard_calPermissionNext);
        AppTest.answerPermissions(activity, shadowOf(activity).getLastRequestedPermission(), true);
        assertTrue("settings step", AppTest.waitFor(() -> activity.findViewById(R.id.setupWizard_calSettingsLayout).isShown(), 30000));
    }

    /** Adds an hour's event with a reminder to a device calendar, as a calendar app would. */
    static void addDeviceEvent(String calId, String title, long start, int reminderMin) {
        // The event lasts 3600000 ms, one hour. EVENT_TIMEZONE is set because the calendar
        // provider needs a time zone for every new event.
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calId);
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, start);
        values.put(Events.DTEND, start + 3600000L);
        values.put(Events.EVENT_TIMEZONE, "Europe/Berlin");
        Uri event = ctx().getContentResolver().insert(Events.CONTENT_URI, values);
        values.clear();
        // The reminder is tied to the event by the id in the last path segment of the event's URI.
        // Its minutes are what the import test later expects from getReminderMin.
        values.put(Reminders.EVENT_ID, event.getLastPathSegment());
        values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        values.put(Reminders.MINUTES, reminderMin);
        ctx().getContentResolver().insert(Reminders.CONTENT_URI, values);
    }

    @Test
    public void aDeviceCalendarIsImportedAndTheAppsChangesWrittenBack() throws Exception {
        MainActivity activity = AppTest.signIn();
        // a calendar account's calendar, as its sync adapter creates it, with two events
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, "ann@mail.example");
        values.put(Calendars.ACCOUNT_TYPE, "com.example.caldav");
        values.put(Calendars.OWNER_ACCOUNT, "ann@mail.example");
        values.put(Calendars.CALENDAR_DISPLAY_NAME, "Work");
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        // The calendar provider only lets sync adapters create calendars, so the insert URI
        // carries CALLER_IS_SYNCADAPTER and the same account name and type as the values. The
        // calendar gets owner access, and the app later writes its changes back into it.
        Uri asSyncAdapter = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "ann@mail.example").appendQueryParameter(Calendars.ACCOUNT_TYPE, "com.example.caldav").build();
        // The new calendar's id is the last path segment of the returned URI, and both device
        // events are filed under it.
        String calId = ctx().getContentResolver().insert(asSyncAdapter, values).getLastPathSegment();
        long start = AppTest.minutesAhead(26 * 60);
        // Review starts two hours after Standup. The different reminders, 10 and 30 minutes, show
        // that each imported event kept its own reminder.
        addDeviceEvent(calId, "Standup", start, 10);
        addDeviceEvent(calId, "Review", start + 7200000L, 30);

        setupWithDeviceAccess(activity);
        Tech149Event standup = AppTest.eventTitled("Standup");
        assertEquals(start, standup.getDTStart());
        assertEquals(start + 3600000L, standup.getDTEnd());
        assertEquals(10, standup.getReminderMin(ctx()));
        assertEquals(30, AppTest.eventTitled("Review").getReminderMin(ctx()));
        // The imported event points to an app calendar that keeps the device calendar's display
        // name.
        Tech149Calendar work = standup.getCalendar(ctx());
        assertEquals("Work", work.getCalName());

        // one renamed in the app, one added to that calendar as the event editor saves it
        standup.setTitle("Daily standup");
        standup.commit(ctx(), userId());
        // The new event is built the way the event editor builds it, with default times. It is
        // then given the imported calendar's cache id and source, so the write-back files it in
        // the device calendar.
        Tech149Event retro = EventUtil.createDefaultEvent(activity, -1, -1);
        retro.setTitle("Retro");
        retro.setCalId(work.getCacheId());
        retro.setSource(work.getSource());
        retro.commitWithProps(activity, userId(), null, false, null);
        runJobs();
        // Reads the device calendar's events ordered by _ID, which is their insertion order: the
        // renamed Standup, the untouched Review, then the newly written Retro, each as
        // title@start.
        List<String> onDevice = new ArrayList<>();
        try (Cursor c = ctx().getContentResolver().query(Events.CONTENT_URI, new String[] {Events.TITLE, Events.DTSTART},
                Events.CALENDAR_ID + "=?", new String[] {calId}, Events._ID)) {
            while (c.moveToNext()) {
                onDevice.add(c.getString(0) + "@" + c.getLong(1));
            }
        }
        assertEquals(List.of("Daily standup@" + start, "Review@" + (start + 7200000L), "Retro@" + retro.getDTStart()), onDevice);
    }

    /** Adds a contact with a birthday (yyyy-MM-dd or --MM-dd), as a contacts app would. */
    static void addContact(String givenName, String familyName, String birthday) {
        // Inserts a raw contact under an account, then two data rows tied to it by RAW_CONTACT_ID:
        // a structured name and a birthday event whose START_DATE keeps the given text as is.
        ContentResolver cr = ctx().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, "ann@mail.example");
        values.put(RawContacts.ACCOUNT_TYPE, "com.example.carddav");
        long rawId = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, values));
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.GIVEN_NAME, givenName);
        values.put(StructuredName.FAMILY_NAME, familyName);
        cr.insert(Data.CONTENT_URI, values);
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthday);
        values.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
        cr.insert(Data.CONTENT_URI, values);
    }

    @Test
    public void contactBirthdaysLandInTheBirthdaysCalendar() throws Exception {
        MainActivity activity = AppTest.signIn();
        addContact("Mia", "Roth", "1990-04-12");
        addContact("Tom", "Berg", "--09-30"); // no year
        setupWithDeviceAccess(activity);
        // The birthdays calendar is the first calendar with source android_contacts, and each
        // contact must yield exactly one event in it, two in all.
        Tech149Calendar birthdays = Tech149Calendar.getCalendarsBySource(ctx(), userId(), "android_contacts").get(0);
        assertEquals(2, Tech149Event.countInCalendar(ctx(), userId(), birthdays.getCacheId()));
        // The expected start is UTC midnight of the birthday: clear() zeroes every field, so
        // set(year, month, day) leaves the hour at 0. Titles are given name then family name.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(1990, Calendar.APRIL, 12);
        assertEquals(utc.getTimeInMillis(), AppTest.eventTitled("Mia Roth").getDTStart());
        // The birthday written without a year takes Tech149Event.YEAR_UNKNOWN as its year, with
        // the same month, day and midnight rule.
        utc.set(Tech149Event.YEAR_UNKNOWN, Calendar.SEPTEMBER, 30);
        assertEquals(utc.getTimeInMillis(), AppTest.eventTitled("Tom Berg").getDTStart());
    }

    @Test
    public void eventDetailsAreEnrichedWithPlaceAndWeather() throws Exception {
        AppTest.signIn();
        long start = AppTest.minutesAhead(26 * 60);
        Tech149Event ev = AppTest.saveItem(Tech149Event.TYPE_EVENT, "Museum", start, 30);
        runJobs(); // pushed to the server first: only synced events are geocoded for a full account
        Tech149Event saved = Tech149Event.getByCacheId(ctx(), userId(), ev.getCacheId());
        saved.setLocationText("Museumsinsel 1, 10178 Berlin, Germany");
        saved.commit(ctx(), userId());
        runJobs();
        // Collects every bundle published on event_calendar. The subscription is removed right
        // after runJobs, so only publications from this enrichment run are collected.
        List<Bundle> published = new ArrayList<>();
        Subscription sub = new Subscription("SyncJobsTest", "event_calendar");
        sub.setListener((event, bundle) -> published.add(bundle));
        EventBus.subscribe(sub);

        // Enrichment works on the event's next instance from its start, found by the event's cache
        // id.
        PaddedInstance instance = Tech149Instance.findNextInstance(ctx(), "test", userId(), ev.getCacheId(), start);
        EvUtilEnrichEvent.enqueueEnrich(ctx(), instance, 2); // originator 2: the event view
        runJobs();
        EventBus.unsubscribe(sub);
        Tech149Event enriched = Tech149Event.getByCacheId(ctx(), userId(), ev.getCacheId());
        assertTrue("geocoded", enriched.hasLocation());
        // The bounds are a rough box around Germany, latitude 47 to 55.1 and longitude 5.8 to
        // 15.1, so any Berlin result passes without pinning exact coordinates.
        assertTrue("in Germany: " + enriched.getLatitude(), enriched.getLatitude() > 47 && enriched.getLatitude() < 55.1);
        assertTrue(enriched.getLongitude() > 5.8 && enriched.getLongitude() < 15.1);
        assertFalse("the screen is told", published.isEmpty());
        // The newest publication must carry this event's cache id under Tech149Event_id, which is
        // how the screen learns which event changed.
        assertEquals(ev.getCacheId(), published.get(published.size() - 1).getLong("Tech149Event_id"));
    }

    @Test
    public void yearViewLoadsTheDaysWithEvents() throws Exception {
        MainActivity activity = AppTest.signIn();
        Calendar noon = AppTest.todayAt(12);
        AppTest.saveItem(Tech149Event.TYPE_EVENT, "Picnic", noon.getTimeInMillis(), 10);
        runJobs();
        // The view mode goes into the profile before the fragment opens. The runJobs after opening
        // lets any work the view queued finish before getDays is read.
        Tech149Profile.setInt(ctx(), "eventsViewMode", 4);
        AppTest.open(activity, 22, CalEventYearViewFragment.class);
        runJobs();
        // The range is built from January 1 of noon's year: clone it, add one year, subtract one
        // day, which gives December 31 of the same year in leap years too. Both ends are converted
        // to Julian days for getDays.
        Calendar jan1 = Calendar.getInstance();
        jan1.clear();
        jan1.set(noon.get(Calendar.YEAR), Calendar.JANUARY, 1);
        Calendar dec31 = (Calendar) jan1.clone();
        dec31.add(Calendar.YEAR, 1);
        dec31.add(Calendar.DATE, -1);
        List<Integer> days = EvUtilLoadInstances.getDays(CalendarUtil.toJulianDay(jan1.getTimeInMillis()),
                CalendarUtil.toJulianDay(dec31.getTimeInMillis()));
        assertNotNull("days of this year loaded", days);
        // getDays must list today's day-of-year number; for example, an event on February 1 has to
        // appear as 32.
        assertTrue(days.toString(), days.contains(noon.get(Calendar.DAY_OF_YEAR)));
    }

    @Test
    public void weatherForecastAndAlertsAreFetchedIntoTheCache() throws Exception {
        AppTest.signIn();
        Location here = new Location("test");
        here.setLatitude(48.14);
        here.setLongitude(11.58);
        List<String> keys = new ArrayList<>();
        Subscription sub = new Subscription("SyncJobsTest", "event_newWeather");
        sub.setListener((event, bundle) -> keys.add(bundle.getString("MainActivity_weatherKey")));
        EventBus.subscribe(sub);
        // Queues one forecast fetch and one alert fetch for the same location; the same 3600000
        // value is later passed to isCacheFresh.
        Tech149WeatherHandler.enqueueForecast(ctx(), here, 3600000L);
        Tech149WeatherHandler.enqueueAlerts(ctx(), here);
        runJobs();
        EventBus.unsubscribe(sub);
        assertTrue(Tech149Weather.isCacheFresh(here, 3600000L));
        // The cached forecast must contain the item under key daily_0, besides being fresh for the
        // location.
        assertNotNull("daily forecast", Tech149Weather.getCachedWeatherForLocation(here).getItemByKey("daily_0"));
        assertNotNull("alerts", Tech149WeatherAlerts.getCachedAlerts(here));
        // the line under the current weather: the station 4.7 km away
        assertEquals("Station Grid 48.100\u00b0N 11.600\u00b0E (4.7 km away)",
                WeatherText.stationSummary(ctx(), Tech149Weather.getCachedWeatherForLocation(here)));
        // The 4.7 km above follows from 0.04° of latitude, about 4.45 km, and 0.02° of longitude
        // at 48° N, about 1.49 km, which combine to about 4.69 km. Exactly two event_newWeather
        // publications are expected for the two queued fetches, and the first carries this
        // location's key.
        assertEquals(2, keys.size());
        assertEquals(Tech149Weather.getLocationKey(here), keys.get(0));
    }

    @Test
    public void contentProviderAnswersItsUrisAndBulkInserts() throws Exception {
        AppTest.signIn();
        ContentResolver cr = ctx().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("user_id", userId());
        values.put("name", "user:garden");
        values.put("title", "Garden");
        // Insert returns the new row's URI. Its last path segment is the _id used as the selection
        // argument for the query, update and delete that follow.
        Uri row = cr.insert(CategoriesContract.contentUri, values);
        assertNotNull(row);
        String[] id = {row.getLastPathSegment()};
        try (Cursor c = cr.query(CategoriesContract.contentUri, new String[] {"title"}, "_id=?", id, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Garden", c.getString(0));
        }
        values.clear();
        values.put("title", "Allotment");
        // Update and delete must each report exactly one affected row, and the final query, with a
        // null projection, must find none.
        assertEquals(1, cr.update(CategoriesContract.contentUri, values, "_id=?", id));
        try (Cursor c = cr.query(CategoriesContract.contentUri, new String[] {"title"}, "_id=?", id, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Allotment", c.getString(0));
        }
        assertEquals(1, cr.delete(CategoriesContract.contentUri, "_id=?", id));
        try (Cursor c = cr.query(CategoriesContract.contentUri, null, "_id=?", id, null)) {
            assertEquals(0, c.getCount());
        }

        // bulk insert, as the sync writes notifications in batches
        ContentValues[] batch = new ContentValues[300];
        // Only the first two of the 300 array slots are filled, and valCount is set to 2 to match
        // them. numProcessed must then report two rows handled.
        for (int i = 0; i < 2; i++) {
            batch[i] = new ContentValues();
            batch[i].put("user_id", userId());
            batch[i].put("type", 9);
            batch[i].put("title", "Batch " + i);
        }
        Bundle extras = new Bundle();
        extras.putInt("valCount", 2);
        extras.putParcelableArray("contentValues", batch);
        // The call's arg names the notifications table. The inserted rows are then found by their
        // title pattern and the current user.
        Bundle done = cr.call(NotificationsContract.defaultUri, "bulkInsert", "notifications", extras);
        assertEquals(2, done.getInt("numProcessed"));
        try (Cursor c = cr.query(NotificationsContract.defaultUri, null, "title LIKE 'Batch %' AND user_id=?",
                new String[] {String.valueOf(userId())}, null)) {
            assertEquals(2, c.getCount());
        }
        // The same extras sent with an arg other than notifications must return null instead of a
        // result bundle.
        assertNull("unknown request", cr.call(NotificationsContract.defaultUri, "bulkInsert", "nothing", extras));
    }

    @Test
    public void aTrialUsersEventsStayOnTheDevice() throws Exception {
        // Starts the app without signing in, opens the registration options and registers a trial
        // user, whose events the test then follows.
        MainActivity activity = AppTest.start();
        AppTest.open(activity, 46, RegisterOptionsFragment.class);
        AppTest.registerTrial(activity);
        Tech149Event ev = AppTest.saveItem(Tech149Event.TYPE_EVENT, "Trial meeting", AppTest.minutesAhead(120), 15);
        // After runJobs the event must be absent from the server and still dirty locally, and no
        // notify request may have been recorded.
        runJobs();
        assertNull("not sent to the server", serverEvent("149_calendar", "Trial meeting"));
        assertTrue("kept for a later account", Tech149Event.getByCacheId(ctx(), userId(), ev.getCacheId()).isDirty());
        assertTrue("no server-side reminders either", recordsOf("notify").isEmpty());
    }
}
