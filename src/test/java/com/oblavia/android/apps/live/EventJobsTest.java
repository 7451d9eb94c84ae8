package com.oblavia.android.apps.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.oblavia.android.apps.live.calupd_service.CalUpdateService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EventJobsTest.WorkQueue.class)
public class EventJobsTest {

    /** Keeps the work the app enqueues for its JobIntentServices, so the test can run it as the system would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Object[]> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            synchronized (work) {
                work.add(new Object[] {job, item});
            }
            return super.enqueue(job, item);
        }
    }

    @Before
    public void setUp() {
        // the session lives in a static field, which outlives the previous test's app
        Tech149Session session = Tech149Session.getActiveSession();
        if (session != null) {
            session.logout(org.robolectric.RuntimeEnvironment.getApplication(), false);
        }
        synchronized (WorkQueue.work) {
            WorkQueue.work.clear();
        }
        STARTED.clear();
        // a device has an Android id from its first start; Robolectric's has none
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e48");
        // likewise the previous test's screens, still subscribed to the event bus (their activity is never
        // destroyed), and the enrichment service's pending keys (event id and start), which would swallow
        // this test's requests for an event of the same id and hour: a new process starts without them
        clearStatic(com.oblavia.android.apps.live.framework.EventBus.class, "subscribers");
        clearStatic(com.oblavia.android.apps.live.framework.EventBus.class, "pendingEvent");
        clearStatic(com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent.class, "pendingJobs");
    }

    // ------------------------------------------------------------------ helpers

    private static void clearStatic(Class<?> cls, String name) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            if (f.get(null) instanceof java.util.Collection) {
                ((java.util.Collection<?>) f.get(null)).clear();
            } else if (f.get(null) instanceof java.util.Map) {
                ((java.util.Map<?, ?>) f.get(null)).clear();
            } else {
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Services the app started and the test has not run yet. */
    private static final List<Intent> STARTED = new ArrayList<>();

    /** Runs the work queued for the sync engine (CalUpdateService) and the enrichment service, until none is left. */
    private static void runQueuedWork() throws Exception {
        runServices(CalUpdateService.class, com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent.class);
    }

    /**
     * Runs, as the system would, the work the app queued for these services: JobIntentService work
     * through the job scheduler, IntentService starts; until none is left. Other starts wait in STARTED.
     */
    private static void runServices(Class<?>... services) throws Exception {
        List<String> names = new ArrayList<>();
        for (Class<?> c : services) {
            names.add(c.getName());
        }
        while (true) {
            Intent next = null;
            synchronized (WorkQueue.work) {
                for (Object[] w : WorkQueue.work) {
                    if (names.contains(((JobInfo) w[0]).getService().getClassName())) {
                        WorkQueue.work.remove(w);
                        next = ((JobWorkItem) w[1]).getIntent();
                        break;
                    }
                }
            }
            Intent started;
            while ((started = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                    .getNextStartedService()) != null) {
                STARTED.add(started);
            }
            for (int i = 0; next == null && i < STARTED.size(); i++) {
                if (STARTED.get(i).getComponent() != null && names.contains(STARTED.get(i).getComponent().getClassName())) {
                    next = STARTED.remove(i);
                }
            }
            if (next == null) {
                return;
            }
            Class<?> cls = Class.forName(next.getComponent() != null ? next.getComponent().getClassName() : names.get(0));
            android.app.Service service = (android.app.Service) Robolectric.buildService(cls.asSubclass(android.app.Service.class), next).create().get();
            Method handle = JobIntentService.class.isAssignableFrom(cls)
                    ? JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class)
                    : android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, next);
            AppTest.settle();
        }
    }

    private static JSONObject stub(String what) throws Exception {
        URL url = new URL("http://127.0.0.1:" + Integer.getInteger("https.proxyPort") + "/_stub/" + what);
        HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Posts a request to the app's backend (the stub) as another device of some user would. */
    private static JSONObject api(String path, JSONObject body) throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new java.net.InetSocketAddress("127.0.0.1", Integer.getInteger("https.proxyPort")));
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.service.example/" + path).openConnection(proxy);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(reply.toString(), "OK", reply.getString("status"));
            return reply;
        }
    }

    /** Delivers the push message by which the server tells the app that its calendar changed. */
    private static void pushCalendarChanged(MainActivity activity) {
        java.util.Map<String, String> push = new java.util.HashMap<>();
        push.put("user_id", String.valueOf(Tech149Session.getActiveSession().getUserId()));
        push.put("type", "syncNotification");
        push.put("text1", "149_calendar");
        com.oblavia.android.apps.live.integration.GcmMessageHandler.handleGcmMessage(activity, push);
    }

    /** The stub's events of the signed-in user with this title. */
    private static List<JSONObject> serverEvents(String title) throws Exception {
        long uid = Tech149Session.getActiveSession().getUserId();
        JSONArray all = stub("events").getJSONArray("events");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            if (e.optLong("owner") == uid && title.equals(e.optString("title"))) {
                found.add(e);
            }
        }
        return found;
    }

    /** The stub's category of the signed-in user with this title. */
    private static JSONObject serverCategory(String title) throws Exception {
        JSONArray cats = stub("categories").getJSONArray(String.valueOf(Tech149Session.getActiveSession().getUserId()));
        for (int i = 0; i < cats.length(); i++) {
            if (title.equals(cats.getJSONObject(i).optString("title"))) {
                return cats.getJSONObject(i);
            }
        }
        throw new AssertionError("no category " + title + " in " + cats);
    }

    /** The rows of one table of the app's provider. */
    private static List<ContentValues> rows(String table, String title) {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.oblavia.live/" + table), null, title == null ? null : "title=?",
                title == null ? null : new String[] {title}, "_id")) {
            while (c != null && c.moveToNext()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                rows.add(v);
            }
        }
        return rows;
    }

    /** Makes the app's billing client report a Pro purchase, as Google Play would after buying. */
    private static void purchasePro(MainActivity activity) throws Exception {
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("billingHelper");
        field.setAccessible(true);
        com.android.billingclient.api.Purchase purchase = new com.android.billingclient.api.Purchase(
                "{\"productId\":\"sku_001\",\"purchaseState\":0,\"acknowledged\":true,\"purchaseToken\":\"test-token\"}", "");
        ((com.oblavia.android.apps.live.framework.BillingManager) field.get(activity)).onPurchasesUpdated(
                com.android.billingclient.api.BillingResult.newBuilder().setResponseCode(0).build(),
                java.util.Collections.singletonList(purchase));
        AppTest.settle();
        assertTrue(activity.isBillingReady());
    }

    private static android.widget.EditText firstEdit(View root) {
        if (root instanceof android.widget.EditText && root.isShown()) {
            return (android.widget.EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.EditText e = firstEdit(((ViewGroup) root).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** The rows of the app's events table with this title. */
    private static List<ContentValues> storedEvents(String title) {
        return rows("events", title);
    }

    private static ContentValues storedEvent(String title) {
        List<ContentValues> rows = storedEvents(title);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static MainActivity signedInHome() throws Exception {
        MainActivity activity = AppTest.start();
        AppTest.register(activity);
        AppTest.open(activity, 0, MainFragment.class);
        AppTest.settle();
        return activity;
    }

    private static View titleBar(MainActivity activity) {
        return activity.findViewById(R.id.title_bar);
    }

    private static View screen(MainActivity activity) {
        return activity.findViewById(R.id.fragment_container);
    }

    /** The first shown view under root whose text is this, or null. */
    private static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Clicks the row showing this text (the text's nearest clickable ancestor). */
    private static void clickText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("text shown: " + text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppTest.settle();
    }

    private static void tap(View root, int id) {
        AppTest.click(root, id);
        AppTest.settle();
    }

    /** The view with this id in the row (the nearest ancestor holding one) of the text shown. */
    private static View rowChild(View root, String text, int id) {
        View v = findText(root, text);
        assertNotNull("text shown: " + text, v);
        while (v.findViewById(id) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    /** Ticks the check box of the setting row showing this text. */
    private static void check(View root, String text) {
        rowChild(root, text, R.id.settingsItem_checkBox).performClick();
        AppTest.settle();
    }

    /** All text shown under root, joined by '|'. */
    private static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collectText(root, sb);
        return sb.toString().replace('\n', '|');
    }

    /** All text shown in the latest dialog. */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog shows", d);
        StringBuilder sb = new StringBuilder();
        collectText(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collectText(View v, StringBuilder sb) {
        collectText(v, sb, true);
    }

    private static void collectText(View v, StringBuilder sb, boolean shownOnly) {
        if (v instanceof TextView && (v.isShown() || !shownOnly)) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectText(((ViewGroup) v).getChildAt(i), sb, shownOnly);
            }
        }
    }

    private static void clickDialogButton(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        View b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        AppTest.settle();
    }

    /** Sets the shown time picker dialog to hour:minute and confirms it. */
    private static void setTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // on a device nothing in the dialog holds focus in touch mode; under Robolectric the hour field does,
        // and losing it later would restore the hour it showed on opening
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        dialog.updateTime(hour, minute);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static androidx.fragment.app.DialogFragment dialogFragment(MainActivity activity, String tag) {
        assertTrue("dialog " + tag + " shown",
                AppTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 3000));
        return (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Picks the item with the given id in the list picker dialog shown under tag. */
    private static void pick(MainActivity activity, String tag, long id) {
        android.widget.ListView list = dialogFragment(activity, tag).getDialog().findViewById(R.id.listpicker_list);
        android.widget.ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == id || ((com.oblavia.android.apps.live.widget.ListPickerFragment.ListPickerItem) adapter.getItem(i)).id == id) {
                list.performItemClick(adapter.getView(i, null, list), i, id);
                AppTest.settle();
                return;
            }
        }
        throw new AssertionError("no item " + id + " in " + tag);
    }

    private static void tapDialog(MainActivity activity, String tag, int id) {
        dialogFragment(activity, tag).getDialog().findViewById(id).performClick();
        AppTest.settle();
    }

    /** Adds an event through the editor, as the "+" button does, and pushes it to the server. */
    private static void addEvent(MainActivity activity, String title, long recurrence) throws Exception {
        openNewEventEditor(activity);
        AppTest.type(screen(activity), R.id.event_title, title);
        if (recurrence > 0) {
            tap(screen(activity), R.id.event_recurrence);
            pick(activity, "setRecurrence", recurrence);
            tapDialog(activity, "setRecurrence", R.id.listpicker_save);
        }
        save(activity);
        runQueuedWork();
    }

    /** Opens the event list (screen 14) and taps the first row showing this event. */
    private static void tapInList(MainActivity activity, String title) throws Exception {
        AppTest.open(activity, 14, CalEventListFragment.class);
        android.widget.ListView list = screen(activity).findViewById(R.id.eventList_listView);
        int[] row = {-1};
        assertTrue("row " + title + " listed", AppTest.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                com.oblavia.android.apps.live.model.PaddedInstance pi =
                        (com.oblavia.android.apps.live.model.PaddedInstance) list.getAdapter().getItem(i);
                if (pi != null && pi.getEvent() != null && title.equals(pi.getEvent().getTitle())) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        }, 5000));
        // a shown row asks the enrichment service for its location, weather and icon
        View rowView = list.getAdapter().getView(row[0], null, list);
        runServices(com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent.class);
        list.performItemClick(rowView, row[0], list.getAdapter().getItemId(row[0]));
        AppTest.settle();
    }

    /** Taps the event in the list with the actions dialog chosen as the event view style, and taps one action. */
    private static void eventAction(MainActivity activity, String title, int action) throws Exception {
        com.oblavia.android.apps.live.calutil.EventActions2.setViewStyle(activity, 1);
        tapInList(activity, title);
        View dialog = dialogFragment(activity, "eventAction_dialog").getView();
        View v = dialog.findViewById(action);
        assertTrue(v.isShown() && v.hasOnClickListeners());
        v.performClick();
        AppTest.settle();
    }

    private static CalEventEditFragment openNewEventEditor(MainActivity activity) {
        tap(titleBar(activity), R.id.titleBar_buttonRight);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));
        return (CalEventEditFragment) AppTest.shown(activity);
    }

    private static void save(MainActivity activity) {
        tap(titleBar(activity), R.id.titleBar_textRight);
        AppTest.settle();
    }

    private static long millis(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void addEventStoresItAndPushesItToTheServer() throws Exception {
        MainActivity activity = signedInHome();
        openNewEventEditor(activity);
        View root = screen(activity);
        AppTest.type(root, R.id.event_title, "Team lunch");
        AppTest.type(root, R.id.event_locationText, "Main Street 1");
        AppTest.type(root, R.id.event_notes, "bring slides");
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;

        tap(root, R.id.event_dtStartDate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, Calendar.MARCH, 14);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        tap(root, R.id.event_dtStartTime);
        setTime(9, 30);
        tap(root, R.id.event_dtEndTime);
        setTime(11, 0);
        save(activity);

        assertTrue(AppTest.shown(activity) instanceof MainFragment);
        ContentValues row = storedEvent("Team lunch");
        assertNotNull(row);
        assertEquals("Main Street 1", row.getAsString("location_text"));
        assertEquals("bring slides", row.getAsString("description"));
        assertEquals(millis(year, Calendar.MARCH, 14, 9, 30), (long) row.getAsLong("dt_start"));
        assertEquals(millis(year, Calendar.MARCH, 14, 11, 0), (long) row.getAsLong("dt_end"));

        runQueuedWork();
        List<JSONObject> server = serverEvents("Team lunch");
        assertEquals(1, server.size());
        assertEquals(millis(year, Calendar.MARCH, 14, 9, 30), server.get(0).getLong("dt_start"));
        assertEquals("Main Street 1", server.get(0).getString("location_text"));
        row = storedEvent("Team lunch");
        assertEquals(String.valueOf(server.get(0).getLong("id")), row.getAsString("external_id"));
        assertEquals(0, (int) row.getAsInteger("dirty"));
    }

    @Test
    public void editorPickersSetAllDayRemindersRepeatCategoryAndColour() throws Exception {
        MainActivity activity = signedInHome();
        openNewEventEditor(activity);
        AppTest.type(screen(activity), R.id.event_title, "Training");
        tap(screen(activity), R.id.event_allDayToggle);
        assertEquals(View.INVISIBLE, screen(activity).findViewById(R.id.event_dtStartTime).getVisibility());

        tap(screen(activity), R.id.event_reminder);
        assertTrue(AppTest.shown(activity) instanceof CalEventReminderFragment);
        check(screen(activity), "1 weeks before");
        check(screen(activity), "1 days before");
        tap(screen(activity), R.id.calEventDetail_close);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));

        tap(screen(activity), R.id.event_recurrence);
        pick(activity, "setRecurrence", 3);
        tapDialog(activity, "setRecurrence", R.id.listpicker_save);

        tap(screen(activity), R.id.event_category);
        assertTrue(AppTest.waitFor(() -> findText(screen(activity), "Sport") != null, 5000));
        clickText(screen(activity), "Sport");
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));

        tap(screen(activity), R.id.event_editColorLayout);
        assertTrue(AppTest.shown(activity) instanceof CalEventDetailColorFragment);
        View swatch = screen(activity).findViewById(R.id.color_item2);
        int colour = (Integer) swatch.getTag();
        swatch.performClick();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));
        save(activity);

        ContentValues row = storedEvent("Training");
        assertEquals(1, (int) row.getAsInteger("all_day"));
        assertEquals(1440, (int) row.getAsInteger("reminder_min"));
        assertEquals(10080, (int) row.getAsInteger("reminder_min2"));
        assertTrue(row.getAsString("rrule"), row.getAsString("rrule").contains("FREQ=WEEKLY"));
        assertEquals("std_sport", row.getAsString("event_cat"));
        assertEquals(colour, (int) row.getAsInteger("color"));
        runQueuedWork();
        JSONObject server = serverEvents("Training").get(0);
        assertEquals(row.getAsString("rrule"), server.getString("rrule"));
        assertEquals("std_sport", server.getString("event_cat"));
    }

    @Test
    public void editorRefusesAnEndBeforeTheStartAndDiscardAsksFirst() throws Exception {
        MainActivity activity = signedInHome();
        openNewEventEditor(activity);
        AppTest.type(screen(activity), R.id.event_title, "Never saved");
        tap(screen(activity), R.id.event_dtStartTime);
        setTime(10, 0);
        CharSequence end = ((TextView) screen(activity).findViewById(R.id.event_dtEndTime)).getText();
        tap(screen(activity), R.id.event_dtEndTime);
        setTime(9, 0);
        assertEquals(activity.getString(R.string.calEvent_editMessageEndBeforeStart), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(end.toString(), ((TextView) screen(activity).findViewById(R.id.event_dtEndTime)).getText().toString());

        tap(titleBar(activity), R.id.titleBar_layoutLeft);
        assertTrue(dialogText().contains(activity.getString(R.string.calEvent_editMessageDiscardChanges)));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof MainFragment, 5000));
        assertNull(storedEvent("Never saved"));
    }

    @Test
    public void actionsDialogEditChangesTheEventOnTheServer() throws Exception {
        MainActivity activity = signedInHome();
        addEvent(activity, "Review", 0);
        long serverId = serverEvents("Review").get(0).getLong("id");
        eventAction(activity, "Review", R.id.eventAction_editLayout);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));
        assertEquals("Review", ((TextView) screen(activity).findViewById(R.id.event_title)).getText().toString());
        AppTest.type(screen(activity), R.id.event_title, "Review v2");
        save(activity);

        assertNull(storedEvent("Review"));
        assertEquals(1, storedEvents("Review v2").size());
        runQueuedWork();
        assertTrue(serverEvents("Review").isEmpty());
        assertEquals(serverId, serverEvents("Review v2").get(0).getLong("id"));
    }

    @Test
    public void actionsDialogCopiesAndDeletes() throws Exception {
        MainActivity activity = signedInHome();
        addEvent(activity, "Standup", 0);
        eventAction(activity, "Standup", R.id.eventAction_copyLayout);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));
        assertEquals(activity.getString(R.string.titlebar_CopyEvent),
                ((TextView) titleBar(activity).findViewById(R.id.titleBar_textCenter)).getText().toString());
        save(activity);
        runQueuedWork();
        assertEquals(2, storedEvents("Standup").size());
        assertEquals(2, serverEvents("Standup").size());

        eventAction(activity, "Standup", R.id.eventAction_deleteLayout);
        runQueuedWork();
        int deleted = 0;
        for (JSONObject e : serverEvents("Standup")) {
            deleted += e.getBoolean("deleted") ? 1 : 0;
        }
        assertEquals(1, deleted);
        assertEquals(1, storedEvents("Standup").size());
    }

    @Test
    public void repeatedEventAsksForThisOneOrTheSeries() throws Exception {
        MainActivity activity = signedInHome();
        addEvent(activity, "Daily", 1);
        long series = storedEvent("Daily").getAsLong("_id");

        eventAction(activity, "Daily", R.id.eventAction_editLayout);
        dialogFragment(activity, "eventEditInstance_dialog").getView().findViewById(R.id.eventEditOrDelete_instance).performClick();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));
        AppTest.type(screen(activity), R.id.event_title, "Daily special");
        save(activity);
        ContentValues changed = storedEvent("Daily special");
        assertEquals(series, (long) changed.getAsLong("ex_original_id"));
        assertNull(changed.getAsString("rrule"));

        eventAction(activity, "Daily", R.id.eventAction_deleteLayout);
        androidx.fragment.app.DialogFragment ask = dialogFragment(activity, "eventDeleteInstance_dialog");
        assertEquals(activity.getString(R.string.calEvent_deleteInstance),
                ((TextView) ask.getView().findViewById(R.id.eventEditOrDelete_instance)).getText().toString());
        ask.getView().findViewById(R.id.eventEditOrDelete_instance).performClick();
        AppTest.settle();
        runQueuedWork();
        List<JSONObject> server = serverEvents("Daily");
        assertEquals(2, server.size());
        assertTrue(server.get(1).getBoolean("ex_deleted"));
        assertEquals(server.get(0).getString("id"), server.get(1).getString("ex_original_id"));
        assertEquals(server.get(0).getString("id"), serverEvents("Daily special").get(0).getString("ex_original_id"));

        eventAction(activity, "Daily", R.id.eventAction_deleteLayout);
        dialogFragment(activity, "eventDeleteInstance_dialog").getView().findViewById(R.id.eventEditOrDelete_event).performClick();
        AppTest.settle();
        runQueuedWork();
        for (JSONObject e : serverEvents("Daily")) {
            assertTrue(e.getBoolean("deleted"));
        }
        assertTrue(serverEvents("Daily special").get(0).getBoolean("deleted"));
    }

    @Test
    public void viewEventShowsDetailsAndOpensNearbyWeatherAndSettings() throws Exception {
        MainActivity activity = signedInHome();
        openNewEventEditor(activity);
        AppTest.type(screen(activity), R.id.event_title, "Concert");
        AppTest.type(screen(activity), R.id.event_locationText, "Alexanderplatz, Berlin");
        save(activity);
        runQueuedWork();
        tapInList(activity, "Concert");
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ViewEventFragment, 5000));
        String shown = texts(screen(activity));
        assertTrue(shown, shown.contains("Concert|") && shown.contains("Alexanderplatz, Berlin"));
        assertTrue(screen(activity).findViewById(R.id.eventView_actionEditDelete).isShown());
        assertEquals(View.GONE, screen(activity).findViewById(R.id.eventView_actionRSVP).getVisibility());

        // the stand-in geocoder placed the event, so the nearby search sends its coordinates to venues.php
        clickText(screen(activity), activity.getString(R.string.calEvent_nearby));
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof VenueListFragment
                && findText(screen(activity), "Lake Café") != null, 5000));
        activity.onBackPressed();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ViewEventFragment, 5000));

        clickText(screen(activity), "Weather in 52.900°N 12.850°E");
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof WeatherDetailFragment
                && findText(screen(activity), "Next 24 hours") != null, 5000));
        activity.onBackPressed();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ViewEventFragment, 5000));

        screen(activity).findViewById(R.id.eventView_sectionHeaderSettingsIcon).performClick();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof PersonalizeEventInfoFragment, 5000));
    }

    @Test
    public void guestsAreInvitedListedAndMailed() throws Exception {
        MainActivity activity = signedInHome();
        openNewEventEditor(activity);
        AppTest.type(screen(activity), R.id.event_title, "Kickoff");
        AppTest.type(screen(activity), R.id.event_attendeesEditText, "bob@mail.example, ");
        save(activity);
        assertTrue(dialogText().contains(activity.getString(R.string.calEvent_editMessageSendInvitations)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        runQueuedWork();
        JSONArray guests = serverEvents("Kickoff").get(0).getJSONArray("attendees");
        assertEquals(1, guests.length());
        assertEquals("bob@mail.example", guests.getJSONObject(0).getString("email"));

        tapInList(activity, "Kickoff");
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ViewEventFragment, 5000));
        clickText(screen(activity), activity.getString(R.string.calEvent_attendeeDetailSingle));
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof EventMessageFragment, 5000));
        android.widget.ListView list = screen(activity).findViewById(R.id.calEventMessage_attendeeList);
        int bob = -1;
        for (int i = 0; i < list.getAdapter().getCount() && bob < 0; i++) {
            StringBuilder sb = new StringBuilder();
            collectText(list.getAdapter().getView(i, null, list), sb, false);
            bob = sb.toString().contains("bob@mail.example") ? i : -1;
        }
        assertTrue("bob listed", bob >= 0);
        assertFalse(screen(activity).findViewById(R.id.calEventMessage_sendEMailButton).isEnabled());
        list.performItemClick(list.getAdapter().getView(bob, null, list), bob, list.getAdapter().getItemId(bob));
        AppTest.settle();
        tap(screen(activity), R.id.calEventMessage_sendEMailButton);
        Intent mail = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("bob@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Kickoff", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void trialUserGetsAMessageInsteadOfTheGuestEditor() throws Exception {
        MainActivity activity = AppTest.start();
        AppTest.open(activity, 46, RegisterOptionsFragment.class);
        tap(screen(activity), R.id.registerOptions_registerTrial);
        assertTrue(AppTest.waitFor(() -> Tech149Session.getActiveSession() != null
                && Tech149Session.getActiveSession().isLoggedIn(), 15000));
        assertTrue(Tech149Session.isTrialUser());
        AppTest.open(activity, 0, MainFragment.class);
        openNewEventEditor(activity);
        assertEquals(View.GONE, screen(activity).findViewById(R.id.event_attendeesEditText).getVisibility());
        tap(screen(activity), R.id.event_attendeesTrial);
        assertTrue(dialogText().contains(activity.getString(R.string.calEvent_editMessageGuestsInTrial)));
        ShadowDialog.getLatestDialog().dismiss();

        // sharing its calendar asks a trial user to make an account first
        AppTest.type(screen(activity), R.id.event_title, "Trial picnic");
        save(activity);
        tapInList(activity, "Trial picnic");
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ViewEventFragment, 5000));
        tap(screen(activity), R.id.eventViewAction_shareLayout);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventShareOptionsFragment, 5000));
        rowChild(screen(activity), activity.getString(R.string.calEvent_shareOptionCalendarHeader), R.id.eventTeaser_button).performClick();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ConvertTrialOptionsFragment, 5000));
    }

    @Test
    public void categoriesAreAddedUsedAndDeleted() throws Exception {
        MainActivity activity = signedInHome();
        openNewEventEditor(activity);
        AppTest.type(screen(activity), R.id.event_title, "Match");
        tap(screen(activity), R.id.event_category);
        assertTrue(AppTest.waitFor(() -> findText(screen(activity), "Sport") != null, 5000));
        tap(titleBar(activity), R.id.titleBar_buttonRight);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CategoryEditFragment, 5000));
        AppTest.type(screen(activity), R.id.categoryEdit_title, "Chess");
        tap(screen(activity), R.id.categoryEdit_iconButton);
        android.widget.ListView icons = dialogFragment(activity, "icon").getDialog().findViewById(R.id.iconPicker_listView);
        View iconRow = icons.getAdapter().getView(0, null, icons);
        String icon = (String) iconRow.findViewById(R.id.icon_item1).getTag();
        iconRow.findViewById(R.id.icon_item1).performClick();
        AppTest.settle();
        tap(screen(activity), R.id.categoryEdit_durationButton);
        pick(activity, "pickNewEventDuration", 45);
        save(activity);
        assertTrue(AppTest.waitFor(() -> findText(screen(activity), "Chess") != null, 5000));
        runQueuedWork();
        JSONObject chess = serverCategory("Chess");
        assertEquals(45, chess.getInt("def_duration"));
        assertEquals("iconResName://" + icon, chess.getString("icon_url"));

        // picking the category takes its default duration
        clickText(screen(activity), "Chess");
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));
        save(activity);
        ContentValues row = storedEvent("Match");
        assertEquals(45 * 60000L, row.getAsLong("dt_end") - row.getAsLong("dt_start"));

        // deleting a category in use asks first
        openNewEventEditor(activity);
        tap(screen(activity), R.id.event_category);
        assertTrue(AppTest.waitFor(() -> findText(screen(activity), "Chess") != null, 5000));
        rowChild(screen(activity), "Chess", R.id.eventViewItem_chevron).performClick();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CategoryEditFragment, 5000));
        tap(screen(activity), R.id.categoryEdit_deleteLayout);
        assertTrue(dialogText().contains(activity.getString(R.string.categoryEdit_deleteTitle)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        runQueuedWork();
        assertEquals(1, serverCategory("Chess").getInt("deleted"));
    }

    @Test
    public void shareOffersTheCalendarOrTheEventAsImageOrText() throws Exception {
        MainActivity activity = signedInHome();
        addEvent(activity, "Picnic", 0);
        tapInList(activity, "Picnic");
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ViewEventFragment, 5000));
        tap(screen(activity), R.id.eventViewAction_shareLayout);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventShareOptionsFragment, 5000));
        rowChild(screen(activity), activity.getString(R.string.calEvent_shareOptionCalendarHeader), R.id.eventTeaser_button).performClick();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalendarShareFragment, 5000));
        activity.onBackPressed();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventShareOptionsFragment, 5000));
        rowChild(screen(activity), activity.getString(R.string.calEvent_shareOptionSingleEventHeader), R.id.eventTeaser_button).performClick();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventDoShareFragment, 5000));
        AppTest.waitFor(() -> false, 1000);
        tap(screen(activity), R.id.calEventDoShare_share);
        Intent send = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        rowChild(screen(activity), activity.getString(R.string.calEvent_doShareSetType), R.id.settingsItem_button).performClick();
        AppTest.settle();
        tap(screen(activity), R.id.calEventDoShare_share);
        send = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Picnic"));
    }

    @Test
    public void withoutPlayServicesTheMapStaysOffAndTheMapScreenSaysWhy() throws Exception {
        MainActivity activity = signedInHome();
        openNewEventEditor(activity);
        AppTest.type(screen(activity), R.id.event_title, "Museum");
        AppTest.type(screen(activity), R.id.event_locationText, "Museumsinsel, Berlin");
        // the place search needs Play services: the editor hides its button
        assertEquals(View.GONE, screen(activity).findViewById(R.id.calEvent_locationSearch).getVisibility());
        save(activity);
        runQueuedWork();
        com.oblavia.android.apps.live.calutil.EventActions2.setViewStyle(activity, 1);
        tapInList(activity, "Museum");
        View dialog = dialogFragment(activity, "eventAction_dialog").getView();
        assertFalse(dialog.findViewById(R.id.eventAction_mapLayout).hasOnClickListeners());
        assertTrue(dialog.findViewById(R.id.eventAction_nearbyLayout).hasOnClickListeners());

        Bundle args = new Bundle();
        args.putInt("MainActivity_fragmentNew", 9);
        com.oblavia.android.apps.live.framework.EventBus.publish("event_fragment", args);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventMapFragment, 5000));
        assertEquals(View.INVISIBLE, screen(activity).findViewById(R.id.mapview).getVisibility());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("149 Live"));
    }

    @Test
    public void attachmentsNeedProAndThenArePicked() throws Exception {
        MainActivity activity = signedInHome();
        // the system creates the app's providers at process start; Robolectric only on first use, and
        // the work library's start-up provider is used by none but the system
        if (androidx.work.impl.WorkManagerImpl.getInstance() == null) {
            Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                    "com.oblavia.android.apps.live.androidx-startup");
        }
        openNewEventEditor(activity);
        clickText(screen(activity), activity.getString(R.string.calEvent_addAttachment));
        assertTrue(dialogText().contains(activity.getString(R.string.calEvent_addAttachmentNoPurchase)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ConvertProVersionFragment, 5000));
        activity.onBackPressed();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));

        purchasePro(activity);
        clickText(screen(activity), activity.getString(R.string.calEvent_addAttachment));
        Intent chooser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        java.io.File file = new java.io.File(activity.getCacheDir(), "agenda.txt");
        java.nio.file.Files.writeString(file.toPath(), "agenda");
        org.robolectric.Shadows.shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        AppTest.settle();
        assertNotNull(findText(screen(activity), "agenda.txt"));
        AppTest.type(screen(activity), R.id.event_title, "Board meeting");
        save(activity);
        List<ContentValues> props = rows("eventXprops", null);
        assertEquals(1, props.size());
        assertEquals(3, (int) props.get(0).getAsInteger("prop_type"));
        assertEquals("agenda.txt", props.get(0).getAsString("name"));
        assertEquals(storedEvent("Board meeting").getAsLong("_id"), props.get(0).getAsLong("event_id"));
    }

    @Test
    public void calendarPickerMovesANewEventToAnotherCalendar() throws Exception {
        MainActivity activity = signedInHome();
        openNewEventEditor(activity);
        AppTest.type(screen(activity), R.id.event_title, "Offsite");
        tap(screen(activity), R.id.event_calendar);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalendarEventDefaultFragment, 5000));
        tap(titleBar(activity), R.id.titleBar_buttonRight);
        AppTest.settle();
        assertTrue(AppTest.shown(activity) instanceof com.oblavia.android.apps.live.calendar.edit.CalendarEditFragment);
        android.widget.EditText name = firstEdit(screen(activity));
        name.setText("Team");
        save(activity);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalendarEventDefaultFragment, 5000));
        check(screen(activity), "Team");
        tap(screen(activity), R.id.calEventDetail_close);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));
        assertEquals("Team", ((TextView) screen(activity).findViewById(R.id.event_calendar)).getText().toString());
        save(activity);
        runQueuedWork();
        com.oblavia.android.apps.live.model.Tech149Calendar team = null;
        for (com.oblavia.android.apps.live.model.Tech149Calendar c : com.oblavia.android.apps.live.model.Tech149Calendar
                .getCachedCalendars(activity, Tech149Session.getActiveSession().getUserId())) {
            team = "Team".equals(c.getCalName()) ? c : team;
        }
        assertEquals(team.getCacheId(), (long) storedEvent("Offsite").getAsLong("cal_id"));
        assertEquals(team.getExternalId(), serverEvents("Offsite").get(0).getString("cal_id"));
    }

    @Test
    public void photoFromTheGalleryIsUploadedWithTheEvent() throws Exception {
        MainActivity activity = signedInHome();
        openNewEventEditor(activity);
        AppTest.type(screen(activity), R.id.event_title, "Party");
        tap(screen(activity), R.id.event_editPhotoLayout);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        java.io.File file = new java.io.File(activity.getCacheDir(), "party.png");
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3366CC);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        org.robolectric.Shadows.shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        AppTest.settle();
        save(activity);
        assertNotNull(storedEvent("Party").getAsString("icon_url"));
        runQueuedWork();
        String url = serverEvents("Party").get(0).getString("icon_url");
        assertTrue(url, url.startsWith("http://images.example/i_scaled/events/"));
        assertEquals(url, storedEvent("Party").getAsString("icon_url"));
    }

    @Test
    public void actionsDialogCallsGuestsNearbyWeatherAndShare() throws Exception {
        MainActivity activity = signedInHome();
        openNewEventEditor(activity);
        AppTest.type(screen(activity), R.id.event_title, "Dinner, call 030 1234567");
        AppTest.type(screen(activity), R.id.event_locationText, "Kurfuerstendamm 10, Berlin");
        AppTest.type(screen(activity), R.id.event_attendeesEditText, "eve@mail.example, ");
        save(activity);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        runQueuedWork();

        eventAction(activity, "Dinner, call 030 1234567", R.id.eventAction_callLayout);
        Intent dial = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0301234567", dial.getDataString());
        eventAction(activity, "Dinner, call 030 1234567", R.id.eventAction_reachOutLayout);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof EventMessageFragment, 5000));
        eventAction(activity, "Dinner, call 030 1234567", R.id.eventAction_nearbyLayout);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof VenueListFragment, 5000));
        eventAction(activity, "Dinner, call 030 1234567", R.id.eventAction_weatherLayout);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof WeatherDetailFragment, 5000));
        eventAction(activity, "Dinner, call 030 1234567", R.id.eventAction_shareLayout);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventDoShareFragment, 5000));
    }

    @Test
    public void memberOfASharedCalendarInvitesTheOwnerWhoAnswersAndSeesTheHistory() throws Exception {
        MainActivity activity = signedInHome();
        Tech149Session me = Tech149Session.getActiveSession();
        long calId = Long.parseLong(com.oblavia.android.apps.live.model.Tech149Calendar
                .findSaveDefCalendar(activity, me.getUserId(), 2).getExternalId());
        // a second user joins the calendar through a share key and adds an event inviting its owner
        String key = "key" + System.nanoTime();
        api("cal_manage.php", new JSONObject().put("session_token", me.getSessionToken()).put("request", "calendarShareKey")
                .put("cal_id", calId).put("share_key", key).put("cal_access", 600).put("cal_reConfirm", 2));
        String bobMail = AppTest.newEmail();
        String bob = api("user_insert.php", new JSONObject().put("email", bobMail).put("password", "secret1")
                .put("fullname", "Bob Stone")).getJSONObject("data").getString("token");
        api("cal_manage.php", new JSONObject().put("session_token", bob).put("request", "calendarShareRSVP").put("share_key", key));
        long start = (System.currentTimeMillis() / 3600000L + 2) * 3600000L;
        api("cal_manage.php", new JSONObject().put("session_token", bob).put("request", "eventAdd").put("cal_server_id", calId)
                .put("client_id", 1).put("title", "Budget").put("dt_start", start).put("dt_end", start + 3600000L)
                .put("timezone", "UTC").put("type", 2).put("status", 3).put("has_attendee", 1)
                .put("attendees", new JSONArray().put(new JSONObject().put("email", me.getUserEmail()).put("status", 3))));
        pushCalendarChanged(activity);
        runQueuedWork();

        // the invitation is answered in the actions dialog, then again on the detail screen
        eventAction(activity, "Budget", R.id.rsvp_acceptLayout);
        runQueuedWork();
        assertEquals(1, budgetAnswer());
        eventAction(activity, "Budget", R.id.eventAction_detailLayout);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ViewEventFragment, 5000));
        assertNotNull(findText(screen(activity), "Created by Bob Stone"));
        tap(screen(activity), R.id.eventViewAction_rsvpTentativeLayout);
        runQueuedWork();
        assertEquals(4, budgetAnswer());

        // the calendar row of a calendar with several members opens its history
        eventAction(activity, "Budget", R.id.eventAction_detailLayout);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ViewEventFragment, 5000));
        clickText(screen(activity), "Ann Lee");
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalendarHistoryFragment
                && findText(screen(activity), "Bob Stone added \u201cBudget\u201d") != null, 5000));

        // members of the calendar cannot be invited as guests
        AppTest.open(activity, 0, MainFragment.class);
        openNewEventEditor(activity);
        AppTest.type(screen(activity), R.id.event_title, "Review with Bob");
        AppTest.type(screen(activity), R.id.event_attendeesEditText, bobMail + ", ");
        save(activity);
        assertTrue(dialogText().contains(activity.getString(R.string.calEvent_editMessageAudienceAttendees)));
        assertTrue(AppTest.shown(activity) instanceof CalEventEditFragment);
        assertNull(storedEvent("Review with Bob"));
    }

    /** The answer the signed-in user gave to the "Budget" invitation, as the server has it. */
    private static int budgetAnswer() throws Exception {
        JSONArray all = stub("events").getJSONArray("events");
        for (int i = 0; i < all.length(); i++) {
            if ("Budget".equals(all.getJSONObject(i).optString("title"))) {
                return all.getJSONObject(i).getJSONArray("attendees").getJSONObject(0).getInt("status");
            }
        }
        throw new AssertionError("no Budget on the server");
    }

    @Test
    public void eventFromAnotherDeviceShowsPlaceInfoAndConference() throws Exception {
        MainActivity activity = signedInHome();
        Tech149Session me = Tech149Session.getActiveSession();
        long calId = Long.parseLong(com.oblavia.android.apps.live.model.Tech149Calendar
                .findSaveDefCalendar(activity, me.getUserId(), 2).getExternalId());
        long start = (System.currentTimeMillis() / 3600000L + 2) * 3600000L;
        api("cal_manage.php", new JSONObject().put("session_token", me.getSessionToken()).put("request", "eventAdd")
                .put("cal_server_id", calId).put("client_id", 1).put("title", "Call with Ada").put("dt_start", start)
                .put("dt_end", start + 3600000L).put("timezone", "UTC").put("type", 2).put("status", 16)
                .put("location_text", "Pariser Platz 1, Berlin").put("location_id", "google:ChIJstub1")
                .put("xProps", new JSONArray().put(new JSONObject().put("client_id", 1).put("prop_type", 5)
                        .put("name", "Video meeting").put("url", "https://graph.service.example/conference/ada").put("state", 1))));
        pushCalendarChanged(activity);
        runQueuedWork();
        tapInList(activity, "Call with Ada");
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ViewEventFragment
                && findText(screen(activity), "Location info") != null, 5000));
        // the conference data is fetched from the address the event carries
        assertTrue(AppTest.waitFor(() -> findText(screen(activity), "Video meeting") != null, 5000));
        String meet = null;
        for (String line : texts(screen(activity)).split("\\|")) {
            meet = line.startsWith("meet.example/") ? line : meet;
        }
        clickText(screen(activity), meet);
        Intent join = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("https://" + meet, join.getDataString());
        clickText(screen(activity), "Location info");
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof EventLocationInfoFragment, 5000));
        assertNotNull(findText(screen(activity), "Pariser Platz 1, Berlin"));
        activity.onBackPressed();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ViewEventFragment, 5000));
        assertTrue(AppTest.waitFor(() -> findText(screen(activity), "1 ways to join") != null, 5000));
        clickText(screen(activity), "1 ways to join");
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof com.oblavia.android.apps.live.ui.conference.GoogleConferenceFragment
                && findText(screen(activity), "Join by phone") != null, 5000));
    }
}
