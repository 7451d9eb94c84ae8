package com.oblavia.android.apps.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.calutil.EvUtilLoadInstances;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.framework.ActivityStateHelper;
import com.oblavia.android.apps.live.framework.BillingManager;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Place;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.model.Tech149Weather;
import com.oblavia.android.apps.live.provider.EventsContract;
import com.oblavia.android.apps.live.widget.ListPickerFragment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app as its user would for the tests: starts it from the launcher as a fresh process with the
 * stub backend (stubs/backend.py) running, opens screens the way the app does, fills fields, clicks, answers
 * dialogs, and waits while background work (AsyncTasks, services, network) finishes; reads and writes the
 * stub backend as another device would.
 */
final class AppTest {
    private static final AtomicInteger users = new AtomicInteger();

    private AppTest() {
    }

    /** Starts the app as the launcher does, in a fresh process. */
    static MainActivity start() throws Exception {
        freshProcess();
        return (MainActivity) AppLaunch.startLauncherActivity();
    }

    /**
     * Leaves the app's static state as a newly started process has it: an earlier test's requests still
     * under way finish and the callbacks they post run first (a late reply would log its session back in);
     * then the earlier test's session, the screens still subscribed to the event bus (their activity is
     * never destroyed), the profile cache, the pending keys of the enrichment and instance loaders (which
     * would swallow requests for the same event or month), the activity callbacks, the time of the last
     * refresh at start, the file-provider roots (an earlier test's files folder is gone), the queued work;
     * and gives the device its Android id.
     */
    static void freshProcess() {
        StubBackend.ensureRunning();
        Map<?, ?> requests = ReflectionHelpers.getStaticField(HttpGraphClient.class, "pendingRequests");
        waitFor(() -> {
            synchronized (requests) {
                return requests.isEmpty();
            }
        }, 5000);
        settle();
        ((List<?>) ReflectionHelpers.getStaticField(EventBus.class, "subscribers")).clear();
        ReflectionHelpers.setStaticField(EventBus.class, "pendingEvent", null);
        Tech149Session session = Tech149Session.getActiveSession();
        if (session != null) {
            session.logout(ctx(), false);
        }
        Tech149Profile.invalidate();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(EvUtilEnrichEvent.class, "pendingJobs")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(EvUtilLoadInstances.class, "pendingJobs")).clear();
        ReflectionHelpers.setStaticField(ActivityStateHelper.class, "callbacksRegistered", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "lastCalendarUpdateTime", -1L);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(InsightsFragment.class, "insightEntries")).clear();
        AppJobs.clear();
        Settings.Secure.putString(ctx().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e48");
    }

    static Application ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static long userId() {
        return Tech149Session.getActiveSession().getUserId();
    }

    static String token() {
        return Tech149Session.getActiveSession().getSessionToken();
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    static void settle() {
        waitFor(() -> false, 300);
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static View screen(MainActivity activity) {
        return activity.findViewById(R.id.fragment_container);
    }

    /** Waits until a screen of the type shows, lets it settle, and returns it. */
    static <T extends Fragment> T waitShown(MainActivity activity, Class<T> type) {
        assertTrue(type.getSimpleName() + " shown, not " + shown(activity), waitFor(() -> type.isInstance(shown(activity)), 5000));
        settle();
        return type.cast(shown(activity));
    }

    /** Opens screen fragmentId the way the app's screens do, and waits until a screen of that class shows. */
    static <T extends Fragment> T open(MainActivity activity, int fragmentId, Class<T> expected) {
        Bundle bundle = new Bundle();
        bundle.putInt("MainActivity_fragmentNew", fragmentId);
        EventBus.publish("event_fragment", bundle);
        assertTrue("screen " + fragmentId + " shows " + expected.getSimpleName(),
                waitFor(() -> expected.isInstance(shown(activity)), 5000));
        return expected.cast(shown(activity));
    }

    /** Opens the settings screen (6) and from it, by one of its buttons, a screen of settings. */
    static <T extends Fragment> T openSetting(MainActivity activity, int button, Class<T> screen) {
        click(open(activity, 6, PersonalizeFragment.class).getView(), button);
        return waitShown(activity, screen);
    }

    /** The fragment (e.g. a dialog) shown under tag, once it is there. */
    static <T extends Fragment> T fragment(MainActivity activity, String tag, Class<T> type) {
        assertTrue(tag + " shown", waitFor(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentByTag(tag)), 5000));
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** The dialog of the dialog fragment shown under tag. */
    static Dialog dialog(MainActivity activity, String tag) {
        return fragment(activity, tag, DialogFragment.class).getDialog();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void click(View root, int id) {
        View v = root.findViewById(id);
        assertTrue("view " + root.getResources().getResourceEntryName(id) + " shown", v != null && v.isShown());
        v.performClick();
    }

    /** Clicks the view with this id and lets the app react. */
    static void tap(View root, int id) {
        click(root, id);
        settle();
    }

    /** Clicks the view with this id in the activity's window (title bar, navigation bar, screen). */
    static void tap(Activity activity, int id) {
        tap(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** The first view under root, root included and depth first, that matches; or null. */
    static View find(View root, Predicate<View> which) {
        if (which.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        return v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText());
    }

    /** The first shown view under root whose text is this, or null. */
    static TextView findText(View root, String text) {
        return (TextView) find(root, v -> shows(v, text));
    }

    static void waitText(View root, String text) {
        assertTrue("'" + text + "' shown", waitFor(() -> findText(root, text) != null, 10000));
    }

    /** The row showing this text under root: the nearest view with a click listener around it, up to root. */
    static View clickable(View root, String text) {
        View v = find(root, t -> shows(t, text) && clickableAround(root, t) != null);
        assertNotNull("clickable: " + text, v);
        return clickableAround(root, v);
    }

    private static View clickableAround(View root, View v) {
        while (v != null && !v.hasOnClickListeners()) {
            v = v == root || !(v.getParent() instanceof View) ? null : (View) v.getParent();
        }
        return v;
    }

    /** Clicks the row showing this text. */
    static void clickText(View root, String text) {
        clickable(root, text).performClick();
        settle();
    }

    /** The view with this id in the row (the nearest ancestor holding one) of the text shown. */
    static View rowChild(View root, String label, int id) {
        View v = findText(root, label);
        assertNotNull("row " + label, v);
        while (v.findViewById(id) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    /** Clicks the view with this id (its check box, its button) in the settings row labelled label. */
    static void clickInRow(View root, String label, int id) {
        rowChild(root, label, id).performClick();
        settle();
    }

    /** The first shown text field under root. */
    static EditText firstEdit(View root) {
        return (EditText) find(root, v -> v instanceof EditText && v.isShown());
    }

    /** The dialog showing on top, or null. */
    static Dialog dialog() {
        return AppLaunch.topDialog();
    }

    /** The message of the dialog showing ("" when none). */
    static String dialogMessage() {
        Dialog d = dialog();
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Waits until a dialog shows this message. */
    static void waitDialog(String message) {
        if (!waitFor(() -> message.equals(dialogMessage()), 10000)) {
            assertEquals(message, dialogMessage());
        }
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the alert dialog showing. */
    static void press(int which) {
        Dialog d = dialog();
        assertNotNull("a dialog shows", d);
        View button = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        button.performClick();
    }

    /** Clicks the view with this id in the dialog shown under tag. */
    static void tapDialog(MainActivity activity, String tag, int id) {
        dialog(activity, tag).findViewById(id).performClick();
        settle();
    }

    /** Picks the item with the given id in the list picker shown under tag. */
    static void pick(MainActivity activity, String tag, long id) {
        ListView list = dialog(activity, tag).findViewById(R.id.listpicker_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((ListPickerFragment.ListPickerItem) adapter.getItem(i)).id == id) {
                list.performItemClick(adapter.getView(i, null, list), i, id);
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + id + " in " + tag);
    }

    /** Opens the title bar's menu and picks the entry labelled label. */
    static void menu(MainActivity activity, int label) {
        click(activity.getWindow().getDecorView(), R.id.titleBar_layoutLeft);
        ListPopupWindow popup = shadowOf(ctx()).getLatestListPopupWindow();
        assertTrue("menu shows", popup != null && popup.isShowing());
        ListAdapter items = popup.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(label).equals(items.getItem(i))) {
                popup.performItemClick(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(label));
    }

    /** Answers the permission request as the system would: the activity pauses for its dialog. */
    static void answerPermissions(MainActivity activity, ShadowActivity.PermissionsRequest asked, boolean granted) {
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        if (granted) {
            shadowOf(ctx()).grantPermissions(asked.requestedPermissions);
        }
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(String.class, "permission answered"));
    }

    /**
     * Lets the background work a test started (session syncs, requests) end within the test, and signs out
     * again the session it restores, so none of it reaches the next test's app; for the @After of a class
     * whose tests leave such work.
     */
    static void stop() {
        for (int i = 0; i < 5; i++) {
            settle();
            Tech149Session session = Tech149Session.getActiveSession();
            if (session != null) {
                session.logout(ctx(), false);
            }
        }
    }

    static String newEmail() {
        return "user" + System.nanoTime() + "-" + users.incrementAndGet() + "@mail.example";
    }

    /** Registers a new account through the register screen (20) and waits for its session. */
    static String register(MainActivity activity) {
        String email = newEmail();
        open(activity, 20, RegisterEMailFragment.class);
        View root = activity.findViewById(R.id.fragment_container);
        type(root, R.id.firstName_edit, "Ann");
        type(root, R.id.lastName_edit, "Lee");
        type(root, R.id.email_edit, email);
        type(root, R.id.password_edit, "secret1");
        click(root, R.id.register_register);
        assertTrue("logged in after registering",
                waitFor(() -> Tech149Session.getActiveSession() != null && Tech149Session.getActiveSession().isLoggedIn(), 15000));
        // the register screen then moves on to the setup wizard (16)
        assertTrue(waitFor(() -> shown(activity) instanceof SetupWizardFragment, 5000));
        return email;
    }

    /** Starts the app from the launcher and signs up a new user; the setup wizard shows. */
    static MainActivity signIn() throws Exception {
        MainActivity activity = start();
        register(activity);
        return activity;
    }

    /** Starts the app, signs up and goes through the setup wizard to the home screen, as a new user does. */
    static MainActivity home() throws Exception {
        MainActivity activity = signIn();
        finishSetup(activity);
        return activity;
    }

    /** Goes through the setup wizard to the home screen (F0), the calendar access denied. */
    static void finishSetup(MainActivity activity) {
        tap(screen(activity), R.id.setupWizard_calPermissionNext);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            answerPermissions(activity, asked, false);
        }
        assertTrue("setup finished", waitFor(() -> shown(activity) instanceof MainFragment
                || activity.findViewById(R.id.setupWizard_calSettingsFinish) != null
                && activity.findViewById(R.id.setupWizard_calSettingsFinish).isShown(), 30000));
        if (!(shown(activity) instanceof MainFragment)) {
            click(screen(activity), R.id.setupWizard_calSettingsFinish);
        }
        waitShown(activity, MainFragment.class);
    }

    /** Starts a trial from the register options screen (46) and waits for the setup wizard. */
    static void registerTrial(MainActivity activity) {
        click(screen(activity), R.id.registerOptions_registerTrial);
        assertTrue("trial started", waitFor(() -> Tech149Session.getActiveSession() != null
                && Tech149Session.getActiveSession().isLoggedIn() && Tech149Session.isTrialUser(), 15000));
        assertTrue("setup wizard after the trial starts", waitFor(() -> shown(activity) instanceof SetupWizardFragment, 5000));
    }

    /** Types the account into the login screen shown and logs in. */
    static void login(MainActivity activity, String email, String password) {
        type(screen(activity), R.id.email_edit, email);
        type(screen(activity), R.id.password_edit, password);
        click(screen(activity), R.id.login_login);
    }

    /** Saves a new event or to-do in the user's default calendar for it, with a reminder, as the editors do. */
    static Tech149Event saveItem(int type, String title, long start, int reminderMin) {
        Tech149Calendar cal = defaultCalendar(type == Tech149Event.TYPE_TODO ? Tech149Calendar.CONTENT_TODO : Tech149Calendar.CONTENT_EVENT);
        Tech149Event ev = new Tech149Event(userId(), type, start);
        ev.setDTStart(start);
        ev.setDTEnd(start + 3600000L);
        ev.setTitle(title);
        ev.setCalId(cal.getCacheId());
        ev.setSource(cal.getSource());
        ev.setReminderType(Tech149Event.REMINDER_TYPE_ALERT);
        ev.setReminderMin(reminderMin);
        ev.commit(ctx(), userId());
        return ev;
    }

    /** The user's default calendar for events or to-dos, once the session has stored it. */
    static Tech149Calendar defaultCalendar(int content) {
        assertTrue(waitFor(() -> Tech149Calendar.findSaveDefCalendar(ctx(), userId(), content) != null, 5000));
        return Tech149Calendar.findSaveDefCalendar(ctx(), userId(), content);
    }

    /** Adds a timed event of the default calendar, as the event edit screen (F15) builds and saves one. */
    static Tech149Event addEvent(MainActivity activity, String title, long start, long end) {
        Tech149Event event = EventUtil.createDefaultEvent(activity, -1, -1);
        event.setTitle(title);
        event.setDTStart(start);
        event.setDTEnd(end);
        event.commitWithProps(activity, userId(), null, false, null);
        return event;
    }

    /** Saves a birthday on the date's day (its year stands for none), as the birthday edit screen (F23) does. */
    static void addBirthday(String name, Calendar date) {
        Tech149Event birthday = BirthdayUtil.createOwnBirthdayEvent(ctx());
        birthday.setTitle(name);
        birthday.setDTStart(BirthdayUtil.getUTCMillis(date.getTimeInMillis()));
        birthday.commitWithXProps(ctx(), userId(), null);
    }

    /** Saves Berlin as the weather place, as the place picker (F33) saves it. */
    static void addWeatherPlace() {
        Location location = new Location("test");
        location.setLatitude(52.52);
        location.setLongitude(13.40);
        Tech149Place place = new Tech149Place(userId(), location);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Berlin");
        address.setLocality("Berlin");
        place.updateAddress(address);
        place.setType(32);
        place.save(ctx());
        Tech149Weather.invalidateDefaultPlace();
    }

    /** The user's event or to-do with this title in the app's provider, or null. */
    static Tech149Event eventTitled(String title) {
        try (Cursor c = ctx().getContentResolver().query(EventsContract.contentUri, new String[] {"_id"},
                "title=? AND user_id=?", new String[] {title, String.valueOf(userId())}, null)) {
            return c != null && c.moveToFirst() ? Tech149Event.getByCacheId(ctx(), userId(), c.getLong(0)) : null;
        }
    }

    /** Today at hour:00 local time. */
    static Calendar todayAt(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** A start time whole minutes ahead. */
    static long minutesAhead(int minutes) {
        return (System.currentTimeMillis() / 60000 + minutes) * 60000;
    }

    /** Makes the app's billing client report a Pro purchase, as Google Play would after buying. */
    static void purchasePro(MainActivity activity) throws Exception {
        Purchase purchase = new Purchase("{\"productId\":\"sku_001\",\"purchaseState\":0,\"acknowledged\":true,"
                + "\"purchaseToken\":\"test-token\"}", "");
        BillingManager billing = ReflectionHelpers.getField(activity, "billingHelper");
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(purchase));
        settle();
        assertTrue(activity.isBillingReady());
    }

    /** What the stub backend holds: /_stub/<what> (records, users, events, calendars, categories). */
    static JSONObject stub(String what) throws Exception {
        StubBackend.ensureRunning();
        URL url = new URL("http://127.0.0.1:" + Integer.getInteger("https.proxyPort", 18443) + "/_stub/" + what);
        return read((HttpURLConnection) url.openConnection(Proxy.NO_PROXY));
    }

    /** The entries of the array in /_stub/<what> that match. */
    static List<JSONObject> stubList(String what, String array, Predicate<JSONObject> which) throws Exception {
        JSONArray all = stub(what).getJSONArray(array);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (which.test(all.getJSONObject(i))) {
                found.add(all.getJSONObject(i));
            }
        }
        return found;
    }

    /** The records of one kind the stub kept for this user. */
    static List<JSONObject> recordsOf(String kind) throws Exception {
        long userId = userId();
        return stubList("records", kind, r -> r.optLong("user_id") == userId);
    }

    /** The server's calendar with this id (the app's external id), or null. */
    static JSONObject stubCalendar(String id) throws Exception {
        List<JSONObject> found = stubList("calendars", "calendars", c -> id.equals(String.valueOf(c.optLong("id"))));
        return found.isEmpty() ? null : found.get(0);
    }

    /** A request to the app's own server (the stub), as another device of this or another user would send it. */
    static JSONObject api(String php, String token, JSONObject params) throws Exception {
        StubBackend.ensureRunning();
        if (token != null) {
            params.put("session_token", token);
        }
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.service.example/" + php).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(params.toString().getBytes(StandardCharsets.UTF_8));
        return read(c);
    }

    /** A request to the app's own server that the server must accept. */
    static JSONObject apiOk(String php, String token, JSONObject params) throws Exception {
        JSONObject reply = api(php, token, params);
        assertEquals(reply.toString(), "OK", reply.getString("status"));
        return reply;
    }

    /** An account made on the server from another device (password secret1): its email, token and master_id. */
    static JSONObject newUser(String firstName, String lastName) throws Exception {
        return apiOk("user_insert.php", null, new JSONObject().put("email", newEmail()).put("password", "secret1")
                .put("firstname", firstName).put("lastname", lastName)
                .put("fullname", lastName == null ? null : firstName + " " + lastName)).getJSONObject("data");
    }

    private static JSONObject read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
