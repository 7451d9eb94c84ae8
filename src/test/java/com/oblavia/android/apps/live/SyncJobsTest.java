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
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;

import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.calutil.EvUtilLoadInstances;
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
import com.oblavia.android.apps.live.weather.WeatherText;
import com.oblavia.android.apps.live.model.Tech149WeatherHandler;
import com.oblavia.android.apps.live.provider.CategoriesContract;
import com.oblavia.android.apps.live.provider.NotificationsContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Sync with the app's server, the Android calendar and contacts providers, the app's own provider, and the background helpers around events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppJobs.QueueingJobScheduler.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncJobsTest {
    /** The user's events in one source on the server, by title. */
    static JSONObject serverEvent(String source, String title) throws Exception {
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
        JSONObject reply = AppTest.api("cal_manage.php", token(), new JSONObject().put("request", "eventAdd")
                .put("cal_server_id", cal.getExternalId()).put("title", title).put("type", 2)
                .put("dt_start", start).put("dt_end", start + 3600000L));
        return reply.getJSONObject("data").getJSONObject("mappings").getJSONArray("event").getJSONObject(0).getString("server_id");
    }

    /** The pull-to-refresh of the main screen: queue the own calendars and run the update service. */
    static void refreshOwnCalendars() throws Exception {
        CalendarRefreshJob.addWhat(ctx(), 0x100);
        CalUpdateService.startUpdate(ctx(), true);
        runJobs();
    }

    @Test
    public void localEventChangesArePushedToTheServer() throws Exception {
        AppTest.signIn();
        long start = AppTest.minutesAhead(3 * 60);
        Tech149Event ev = AppTest.saveItem(Tech149Event.TYPE_EVENT, "Team lunch", start, 30);
        runJobs();
        JSONObject onServer = serverEvent("149_calendar", "Team lunch");
        assertNotNull("created on the server", onServer);
        assertEquals(start, onServer.getLong("dt_start"));
        Tech149Event local = Tech149Event.getByCacheId(ctx(), userId(), ev.getCacheId());
        assertEquals(onServer.getString("id"), local.getExternalId());
        assertFalse("clean after the push", local.isDirty());

        local.setTitle("Team dinner");
        local.commit(ctx(), userId());
        runJobs();
        assertNull(serverEvent("149_calendar", "Team lunch"));
        assertNotNull("changed on the server", serverEvent("149_calendar", "Team dinner"));

        Tech149Event.getByCacheId(ctx(), userId(), ev.getCacheId()).softDelete(ctx());
        runJobs();
        assertNull("deleted on the server", serverEvent("149_calendar", "Team dinner"));
    }

    @Test
    public void reminderAndCategoryChangesArePushedToTheServer() throws Exception {
        AppTest.signIn();
        Tech149Event ev = AppTest.saveItem(Tech149Event.TYPE_EVENT, "Flight", AppTest.minutesAhead(90), 60);
        runJobs();
        List<JSONObject> notified = recordsOf("notify");
        assertFalse("next reminder sent for server-side alarms", notified.isEmpty());
        JSONObject last = notified.get(notified.size() - 1);
        assertEquals("notificationChanged", last.getString("request"));
        assertEquals(ev.getCacheId(), last.getLong("item_id"));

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
        String drop = addOnServer(cal, "Dentist", start + 7200000L);
        refreshOwnCalendars();
        assertNotNull(AppTest.eventTitled("Concert"));
        assertNotNull(AppTest.eventTitled("Dentist"));
        assertEquals(0, Tech149Profile.getInt(ctx(), "calRefreshNeedRun", -1));

        // later: one event renamed and one deleted on another device; the next refresh brings only the changes
        AppTest.api("cal_manage.php", token(), new JSONObject().put("request", "eventUpdate").put("event_id", keep)
                .put("title", "Concert (moved)").put("type", 2).put("dt_start", start + 86400000L).put("dt_end", start + 90000000L));
        AppTest.api("cal_manage.php", token(), new JSONObject().put("request", "eventDelete").put("event_id", drop));
        refreshOwnCalendars();
        Tech149Event moved = AppTest.eventTitled("Concert (moved)");
        assertNotNull(moved);
        assertEquals(start + 86400000L, moved.getDTStart());
        assertNull(AppTest.eventTitled("Concert"));
        Tech149Event gone = AppTest.eventTitled("Dentist");
        assertTrue("deleted locally", gone == null || gone.isDeleted());
    }

    @Test
    public void deviceCalendarsAndContactBirthdaysWithoutTheirProviders() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CALENDAR,
                android.Manifest.permission.WRITE_CALENDAR, android.Manifest.permission.READ_CONTACTS);
        AppTest.signIn();
        // Robolectric has no calendar or contacts provider: their queries answer nothing
        assertNull(ctx().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null));
        CalendarRefreshJob.addWhat(ctx(), 0x08 | 0x40);
        CalUpdateService.startUpdate(ctx(), true);
        runJobs();
        assertEquals("refresh done", 0, Tech149Profile.getInt(ctx(), "calRefreshNeedRun", -1));
        List<Tech149Calendar> birthdays = Tech149Calendar.getCalendarsBySource(ctx(), userId(), "android_contacts");
        assertEquals("the contact birthdays calendar, empty", 1, birthdays.size());
        assertEquals(0, Tech149Event.countInCalendar(ctx(), userId(), birthdays.get(0).getCacheId()));
        assertNull("no device calendars", Tech149Calendar.getCalendarsBySource(ctx(), userId(), "android_calendar"));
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
        List<Bundle> published = new ArrayList<>();
        Subscription sub = new Subscription("SyncJobsTest", "event_calendar");
        sub.setListener((event, bundle) -> published.add(bundle));
        EventBus.subscribe(sub);

        PaddedInstance instance = Tech149Instance.findNextInstance(ctx(), "test", userId(), ev.getCacheId(), start);
        EvUtilEnrichEvent.enqueueEnrich(ctx(), instance, 2); // originator 2: the event view
        runJobs();
        EventBus.unsubscribe(sub);
        Tech149Event enriched = Tech149Event.getByCacheId(ctx(), userId(), ev.getCacheId());
        assertTrue("geocoded", enriched.hasLocation());
        assertTrue("in Germany: " + enriched.getLatitude(), enriched.getLatitude() > 47 && enriched.getLatitude() < 55.1);
        assertTrue(enriched.getLongitude() > 5.8 && enriched.getLongitude() < 15.1);
        assertFalse("the screen is told", published.isEmpty());
        assertEquals(ev.getCacheId(), published.get(published.size() - 1).getLong("Tech149Event_id"));
    }

    @Test
    public void yearViewLoadsTheDaysWithEvents() throws Exception {
        MainActivity activity = AppTest.signIn();
        Calendar noon = AppTest.todayAt(12);
        AppTest.saveItem(Tech149Event.TYPE_EVENT, "Picnic", noon.getTimeInMillis(), 10);
        runJobs();
        Tech149Profile.setInt(ctx(), "eventsViewMode", 4);
        AppTest.open(activity, 22, CalEventYearViewFragment.class);
        runJobs();
        Calendar jan1 = Calendar.getInstance();
        jan1.clear();
        jan1.set(noon.get(Calendar.YEAR), Calendar.JANUARY, 1);
        Calendar dec31 = (Calendar) jan1.clone();
        dec31.add(Calendar.YEAR, 1);
        dec31.add(Calendar.DATE, -1);
        List<Integer> days = EvUtilLoadInstances.getDays(CalendarUtil.toJulianDay(jan1.getTimeInMillis()),
                CalendarUtil.toJulianDay(dec31.getTimeInMillis()));
        assertNotNull("days of this year loaded", days);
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
        Tech149WeatherHandler.enqueueForecast(ctx(), here, 3600000L);
        Tech149WeatherHandler.enqueueAlerts(ctx(), here);
        runJobs();
        EventBus.unsubscribe(sub);
        assertTrue(Tech149Weather.isCacheFresh(here, 3600000L));
        assertNotNull("daily forecast", Tech149Weather.getCachedWeatherForLocation(here).getItemByKey("daily_0"));
        assertNotNull("alerts", Tech149WeatherAlerts.getCachedAlerts(here));
        // the line under the current weather: the station 4.7 km away
        assertEquals("Station Grid 48.100\u00b0N 11.600\u00b0E (4.7 km away)",
                WeatherText.stationSummary(ctx(), Tech149Weather.getCachedWeatherForLocation(here)));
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
        Uri row = cr.insert(CategoriesContract.contentUri, values);
        assertNotNull(row);
        String[] id = {row.getLastPathSegment()};
        try (Cursor c = cr.query(CategoriesContract.contentUri, new String[] {"title"}, "_id=?", id, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Garden", c.getString(0));
        }
        values.clear();
        values.put("title", "Allotment");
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
        for (int i = 0; i < 2; i++) {
            batch[i] = new ContentValues();
            batch[i].put("user_id", userId());
            batch[i].put("type", 9);
            batch[i].put("title", "Batch " + i);
        }
        Bundle extras = new Bundle();
        extras.putInt("valCount", 2);
        extras.putParcelableArray("contentValues", batch);
        Bundle done = cr.call(NotificationsContract.defaultUri, "bulkInsert", "notifications", extras);
        assertEquals(2, done.getInt("numProcessed"));
        try (Cursor c = cr.query(NotificationsContract.defaultUri, null, "title LIKE 'Batch %' AND user_id=?",
                new String[] {String.valueOf(userId())}, null)) {
            assertEquals(2, c.getCount());
        }
        assertNull("unknown request", cr.call(NotificationsContract.defaultUri, "bulkInsert", "nothing", extras));
    }

    @Test
    public void aTrialUsersEventsStayOnTheDevice() throws Exception {
        MainActivity activity = AppTest.start();
        AppTest.open(activity, 46, RegisterOptionsFragment.class);
        AppTest.registerTrial(activity);
        Tech149Event ev = AppTest.saveItem(Tech149Event.TYPE_EVENT, "Trial meeting", AppTest.minutesAhead(120), 15);
        runJobs();
        assertNull("not sent to the server", serverEvent("149_calendar", "Trial meeting"));
        assertTrue("kept for a later account", Tech149Event.getByCacheId(ctx(), userId(), ev.getCacheId()).isDirty());
        assertTrue("no server-side reminders either", recordsOf("notify").isEmpty());
    }
}
