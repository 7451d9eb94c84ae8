package com.oblavia.android.apps.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TimePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.messaging.RemoteMessage;

import com.oblavia.android.apps.live.calendar.addoptions.CalendarAddOptionsFragment;
import com.oblavia.android.apps.live.calendar.detail.CalendarDetailFragment;
import com.oblavia.android.apps.live.calendar.edit.CalendarEditFragment;
import com.oblavia.android.apps.live.calutil.CalendarNotifications;
import com.oblavia.android.apps.live.calutil.EventActions2;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.calutil.EventWeatherUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.BillingManager;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.VenueApi;
import com.oblavia.android.apps.live.model.Tech149CalHistory;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.model.Tech149Place;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.weather.WeatherNotifications;
import com.oblavia.android.apps.live.widget.DayCell;
import com.oblavia.android.apps.live.widget.ListPickerFragment;
import com.oblavia.android.apps.live.widget.MainNavigationBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Jobs of the settings, design, calendars, sharing, weather and places screens, each driven from the
 * launcher through the app's own screens against the stub backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsJobsTest.WorkQueue.class)
public class SettingsJobsTest {

    /** Keeps the work the app enqueues for its JobIntentServices, so the test runs it as the system would. */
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

    /** Runs, as the system would, the queued JobIntentService work and the IntentServices started, until none is left. */
    private static void runJobs() throws Exception {
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        for (int round = 0; round < 30; round++) {
            AppTest.settle();
            Object[] next = null;
            synchronized (WorkQueue.work) {
                if (!WorkQueue.work.isEmpty()) {
                    next = WorkQueue.work.remove(0);
                }
            }
            if (next == null) {
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (started == null) {
                    return;
                }
                Class<?> cls = Class.forName(started.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    Method onHandle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandle.setAccessible(true);
                    onHandle.invoke(Robolectric.buildService(cls.asSubclass(IntentService.class), started).create().get(), started);
                }
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(((JobInfo) next[0]).getService().getClassName());
            Service service = Robolectric.setupService(cls);
            if (service instanceof JobIntentService) {
                handle.invoke(service, ((JobWorkItem) next[1]).getIntent());
            }
        }
    }

    @Before
    public void freshApp() throws Exception {
        WorkQueue.work.clear();
        // a device has an ANDROID_ID, which the app sends as its device id (Robolectric's is unset)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e771295a1c0ffee");
        // the event bus, the session and the profile cache are kept in static fields, which outlive the previous test's app
        // (its screens stay subscribed, as a test ends without pausing them)
        Field subscribers = EventBus.class.getDeclaredField("subscribers");
        subscribers.setAccessible(true);
        ((List<?>) subscribers.get(null)).clear();
        Field pending = EventBus.class.getDeclaredField("pendingEvent");
        pending.setAccessible(true);
        pending.set(null, null);
        Tech149Session session = Tech149Session.getActiveSession();
        if (session != null) {
            session.logout(RuntimeEnvironment.getApplication(), false);
        }
        Tech149Profile.invalidate();
    }

    /** Signs out once the test's background session syncs are done (they set the static session again). */
    @After
    public void signOut() throws Exception {
        for (int i = 0; i < 5; i++) {
            AppTest.settle();
            Tech149Session session = Tech149Session.getActiveSession();
            if (session != null) {
                session.logout(RuntimeEnvironment.getApplication(), false);
            }
        }
        Tech149Profile.invalidate();
    }

    /** The e-mail address signUp registered last. */
    private static String lastEmail;

    /** Signs up a new user and goes through the setup wizard to the home screen, as a new user does. */
    private static MainActivity signUp() throws Exception {
        MainActivity activity = AppTest.start();
        lastEmail = AppTest.register(activity);
        assertTrue("setup finished", AppTest.waitFor(() -> {
            Fragment shown = AppTest.shown(activity);
            if (shown instanceof MainFragment) {
                return true;
            }
            for (int button : new int[] {R.id.setupWizard_calPermissionNext, R.id.setupWizard_calSettingsFinish}) {
                View v = activity.findViewById(button);
                if (v != null && v.isShown()) {
                    v.performClick();
                }
            }
            return false;
        }, 20000));
        AppTest.settle();
        return activity;
    }

    /** Logs in through the login screen (the account's password is the one AppTest.register types). */
    private static void login(MainActivity activity, String email) throws Exception {
        LoginFragment login = AppTest.open(activity, 12, LoginFragment.class);
        AppTest.type(login.getView(), R.id.email_edit, email);
        AppTest.type(login.getView(), R.id.password_edit, "secret1");
        AppTest.click(login.getView(), R.id.login_login);
        assertTrue("logged in", AppTest.waitFor(() -> Tech149Session.getActiveSession() != null
                && Tech149Session.getActiveSession().isLoggedIn() && email.equals(Tech149Session.getActiveSession().getUserEmail()), 15000));
        runJobs();
        waitShown(activity, MainFragment.class);
    }

    /** Forgets the activities started so far (e.g. the setup wizard's permission request). */
    private static void drainStarted(MainActivity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** Picks the item with the given id in the list picker shown under tag. */
    private static void pick(MainActivity activity, String tag, long id) {
        assertTrue("picker " + tag + " shown", AppTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 3000));
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ListView list = picker.getDialog().findViewById(R.id.listpicker_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((ListPickerFragment.ListPickerItem) adapter.getItem(i)).id == id) {
                list.performItemClick(adapter.getView(i, null, list), i, id);
                AppTest.settle();
                return;
            }
        }
        throw new AssertionError("no item " + id + " in " + tag);
    }

    /** The first view under root showing exactly text. */
    private static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view with the given id in the row labelled label. */
    private static void clickRow(View root, String label, int id) {
        View v = findText(root, label);
        assertNotNull("row " + label, v);
        while (v.findViewById(id) == null) {
            v = (View) v.getParent();
        }
        v.findViewById(id).performClick();
        AppTest.settle();
    }

    /** The message of the dialog shown last ("" when none). */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            return "";
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Waits until the dialog shown last has the message. */
    private static void assertDialog(String message) {
        if (!AppTest.waitFor(() -> message.equals(dialogMessage()), 10000)) {
            assertEquals(message, dialogMessage());
        }
    }

    /** Makes the app's billing client report a Pro purchase, as Google Play would after buying. */
    private static void purchasePro(MainActivity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("billingHelper");
        field.setAccessible(true);
        Purchase purchase = new Purchase("{\"productId\":\"sku_001\",\"purchaseState\":0,\"acknowledged\":true,"
                + "\"purchaseToken\":\"test-token\"}", "");
        ((BillingManager) field.get(activity)).onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(purchase));
        AppTest.settle();
        assertTrue(activity.isBillingReady());
    }

    /** The first text field under root. */
    private static EditText firstEdit(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = firstEdit(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the first clickable row under root around a view showing the text. */
    private static void clickText(View root, String text) {
        View row = clickableWith(root, root, text);
        assertNotNull("clickable " + text, row);
        row.performClick();
        AppTest.settle();
    }

    /** The nearest clickable view (up to root) around the first view under v showing the text. */
    private static View clickableWith(View root, View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            for (View p = v; p != null; p = p == root ? null : (View) p.getParent()) {
                if (p.hasOnClickListeners()) {
                    return p;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = clickableWith(root, ((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the title bar's right button or text (id), as the screen's "+" or "save". */
    private static void titleBarRight(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        AppTest.settle();
    }

    /** Waits until the screen of the type shows, and returns it. */
    private static <T> T waitShown(MainActivity activity, Class<T> type) {
        assertTrue(type.getSimpleName() + " shows", AppTest.waitFor(() -> type.isInstance(AppTest.shown(activity)), 5000));
        AppTest.settle();
        return type.cast(AppTest.shown(activity));
    }

    /** The user's own calendar of the given source, once the first sync has brought it. */
    private static Tech149Calendar ownCalendar(MainActivity activity, String source, String name) {
        long uid = Tech149Session.getActiveSession().getUserId();
        Tech149Calendar[] found = new Tech149Calendar[1];
        assertTrue("calendar " + source + " " + name, AppTest.waitFor(() -> {
            Tech149Calendar.markCalendarListDirty();
            for (Tech149Calendar c : Tech149Calendar.getCachedCalendars(activity, uid)) {
                if (source.equals(c.getSource()) && (name == null || name.equals(c.getCalName()))) {
                    found[0] = c;
                    return true;
                }
            }
            return false;
        }, 15000));
        return found[0];
    }

    /** What the stub backend holds: /_stub/<what>. */
    private static JSONObject stub(String what) throws Exception {
        URL url = new URL("http://127.0.0.1:" + Integer.getInteger("https.proxyPort", 18443) + "/_stub/" + what);
        HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The server's calendar with this id (the app's external id). */
    private static JSONObject serverCalendar(String id) throws Exception {
        JSONArray all = stub("calendars").getJSONArray("calendars");
        for (int i = 0; i < all.length(); i++) {
            if (String.valueOf(all.getJSONObject(i).getLong("id")).equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** Opens the calendars list from the settings screen and the detail of the given calendar from it. */
    private static CalendarDetailFragment openDetail(MainActivity activity, Tech149Calendar calendar) {
        PersonalizeFragment settings = AppTest.open(activity, 6, PersonalizeFragment.class);
        AppTest.click(settings.getView(), R.id.personalize_setDesignFS);
        PersonalizeCalendarFragment list = waitShown(activity, PersonalizeCalendarFragment.class);
        ListView rows = list.getView().findViewById(R.id.personalize_calendarList);
        assertTrue(AppTest.waitFor(() -> rowOf(rows, calendar) != null, 5000));
        rowOf(rows, calendar).findViewById(R.id.personalize_itemCalendarLeftArea).performClick();
        return waitShown(activity, CalendarDetailFragment.class);
    }

    /** The list row showing the calendar (laid out fresh from the adapter). */
    private static View rowOf(ListView rows, Tech149Calendar calendar) {
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Tech149Calendar && ((Tech149Calendar) item).getCacheId() == calendar.getCacheId()) {
                return adapter.getView(i, null, rows);
            }
        }
        return null;
    }

    @Test
    public void settingsHubChangesPreferences() throws Exception {
        MainActivity activity = signUp();
        // the side menu's settings entry
        AppTest.click(activity.getWindow().getDecorView(), R.id.titleBar_layoutLeft);
        ListPopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertTrue("menu shows", menu != null && menu.isShowing());
        menu.performItemClick(2);
        PersonalizeFragment screen = waitShown(activity, PersonalizeFragment.class);
        View root = screen.getView();

        boolean h24 = AppConfig.is24HourFormat();
        AppTest.click(root, R.id.personalize_setUse24HourTime);
        assertEquals(!h24, AppConfig.is24HourFormat());

        AppTest.click(root, R.id.personalize_setShowDeclinedEvents);
        assertTrue(Tech149Profile.getBoolean(activity, "eventsShowDeclined", false));

        boolean confirm = EventActions2.isConfirmDeleteEnabled(activity);
        AppTest.click(root, R.id.personalize_setConfirmEventDelete);
        assertEquals(!confirm, EventActions2.isConfirmDeleteEnabled(activity));

        int firstDay = AppConfig.getFirstDayOfWeek2() == 2 ? 1 : 2;
        AppTest.click(root, R.id.personalize_setFirstDayOfWeek);
        pick(activity, "pickFirstDayOfWeek", firstDay);
        assertEquals(firstDay, AppConfig.getFirstDayOfWeek2());
        assertEquals(AppConfig.getLongDayName(firstDay), ((Button) root.findViewById(R.id.personalize_setFirstDayOfWeek)).getText().toString());

        AppTest.click(root, R.id.personalize_setNewEventDuration);
        pick(activity, "pickNewEventDuration", 45);
        assertEquals(45, EventUtil.getDefaultDuration(activity));
        assertEquals("45m", ((Button) root.findViewById(R.id.personalize_setNewEventDuration)).getText().toString());

        AppTest.click(root, R.id.personalize_setLaunchView);
        pick(activity, "pickLaunchView", 25);
        assertEquals(25, activity.getLaunchFragmentId());

        int nav = MainNavigationBar.getOptions(activity);
        AppTest.click(root, R.id.personalize_setBottomNavigationOptions);
        pick(activity, "pickBottomNavOptions", 8);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pickBottomNavOptions")).getDialog()
                .findViewById(R.id.listpicker_close).performClick();
        AppTest.settle();
        assertEquals(nav ^ 8, MainNavigationBar.getOptions(activity));

        drainStarted(activity);
        AppTest.click(root, R.id.personalize_setNotificationType);
        Intent channel = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("channelEvent", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // the app is not exempt from battery optimisation: the hint leads to the system's list
        AppTest.click(root, R.id.personalize_batManReminderLearnMore);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        AppTest.click(root, R.id.personalize_setDailyQuote);
        waitShown(activity, DailyQuoteSettingsFragment.class);
    }

    @Test
    public void defaultRemindersSendTestNotificationAndSetSnooze() throws Exception {
        MainActivity activity = signUp();
        PersonalizeFragment screen = AppTest.open(activity, 6, PersonalizeFragment.class);
        AppTest.click(screen.getView(), R.id.personalize_setDefaultReminders);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventReminderSettingsFragment, 3000));
        View root = AppTest.shown(activity).getView();

        clickRow(root, activity.getString(R.string.personalize_testNotification), R.id.settingsItem_button);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("channelEvent", posted.get(0).getChannelId());

        clickRow(root, activity.getString(R.string.personalize_snoozeTime), R.id.settingsItem_button);
        pick(activity, "snoozeNotification", 30);
        assertEquals(30, Tech149Notification.getAlertSnoozeTime(activity));
        assertNotNull(findText(root, NotificationSnoozeDialogFragment.formatSnoozeLabel(activity, 30)));
    }

    @Test
    public void designColoursAndDarkModeNeedPro() throws Exception {
        MainActivity activity = signUp();
        PersonalizeFragment settings = AppTest.open(activity, 6, PersonalizeFragment.class);
        AppTest.click(settings.getView(), R.id.personalize_setDesign);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof PersonalizeDesignFragment, 3000));
        View root = AppTest.shown(activity).getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.personalize_designLayoutBuyNow).getVisibility());

        // unpaid: dark mode stays off, a picked colour is not stored
        AppTest.click(root, R.id.personalize_designSetDarkMode);
        assertFalse(DesignTheme.isDarkMode());
        assertEquals(activity.getString(R.string.personalize_designNotAvailable), ShadowToast.getTextOfLatestToast());
        int primary = DesignTheme.getPrimaryColor();
        int picked = pickFirstColour(activity, root, R.id.personalize_designSetPrimaryColor, PersonalizeDesignFragment.class);
        assertTrue(picked != primary);
        assertEquals(primary, DesignTheme.getPrimaryColor());

        // Pro: both are applied
        purchasePro(activity);
        root = AppTest.shown(activity).getView();
        assertEquals(View.GONE, root.findViewById(R.id.personalize_designLayoutBuyNow).getVisibility());
        pickFirstColour(activity, root, R.id.personalize_designSetPrimaryColor, PersonalizeDesignFragment.class);
        assertEquals(picked, DesignTheme.getPrimaryColor());
        root = AppTest.shown(activity).getView();
        AppTest.click(root, R.id.personalize_designSetDarkMode);
        assertTrue(DesignTheme.isDarkMode());
    }

    /** Opens the colour picker by button, taps its first swatch and waits for the calling screen again. */
    private static int pickFirstColour(MainActivity activity, View root, int button, Class<?> back) {
        if (button != 0) {
            AppTest.click(root, button);
        }
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventDetailColorFragment, 3000));
        View swatch = AppTest.shown(activity).getView().findViewById(R.id.color_item1);
        int colour = (Integer) swatch.getTag();
        swatch.performClick();
        assertTrue(AppTest.waitFor(() -> back.isInstance(AppTest.shown(activity)), 3000));
        AppTest.settle();
        return colour;
    }

    @Test
    public void layoutContentFreeAndProOptions() throws Exception {
        MainActivity activity = signUp();
        PersonalizeFragment settings = AppTest.open(activity, 6, PersonalizeFragment.class);
        AppTest.click(settings.getView(), R.id.personalize_setDesignLayoutContent);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof PersonalizeDesignFragment2, 3000));
        View root = AppTest.shown(activity).getView();

        boolean map = ViewEventFragment.isMapShown(activity);
        clickRow(root, activity.getString(R.string.personalize_designCLEventDetailShowMap), R.id.settingsItem_checkBox);
        assertEquals(!map, ViewEventFragment.isMapShown(activity));

        int month = DayCell.getViewScope(activity, 2);
        clickRow(root, activity.getString(R.string.personalize_designCLMonthViewWeekNumbers), R.id.settingsItem_checkBox);
        assertEquals(month, DayCell.getViewScope(activity, 2));
        assertDialog(activity.getString(R.string.personalize_designNotAvailable));
    }

    @Test
    public void calendarViewColoursNeedPro() throws Exception {
        MainActivity activity = signUp();
        PersonalizeDesignFragment design = AppTest.open(activity, 43, PersonalizeDesignFragment.class);
        AppTest.click(design.getView(), R.id.personalize_calendarViews);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof DesignColorsFragment, 3000));
        int before = DesignTheme.getListWeekDayHeaderColor();
        clickRow(AppTest.shown(activity).getView(), activity.getString(R.string.personalize_designDays), R.id.settingsItem_button);
        int picked = pickFirstColour(activity, null, 0, DesignColorsFragment.class);
        assertEquals(before, DesignTheme.getListWeekDayHeaderColor());

        purchasePro(activity);
        clickRow(AppTest.shown(activity).getView(), activity.getString(R.string.personalize_designDays), R.id.settingsItem_button);
        pickFirstColour(activity, null, 0, DesignColorsFragment.class);
        assertEquals(picked, DesignTheme.getListWeekDayHeaderColor());
    }

    @Test
    public void contentServicesToggleForecastAndNearbyProviders() throws Exception {
        MainActivity activity = signUp();
        PersonalizeFragment settings = AppTest.open(activity, 6, PersonalizeFragment.class);
        AppTest.click(settings.getView(), R.id.personalize_setContentServices);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof PersonalizeEventInfoFragment, 3000));
        View root = AppTest.shown(activity).getView();

        boolean forecast = EventWeatherUtil.isWeatherForecastEnabled(activity);
        clickRow(root, activity.getString(R.string.personalize_eventShowWeatherForecast), R.id.settingsItem_checkBox);
        assertEquals(!forecast, EventWeatherUtil.isWeatherForecastEnabled(activity));

        boolean yelp = VenueApi.isProviderEnabled(activity, 4);
        clickRow(root, activity.getString(R.string.personalize_setNearbyPlacesProviders), R.id.settingsItem_button);
        pick(activity, "pickNearbyPlacesProviders", 4);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pickNearbyPlacesProviders")).getDialog()
                .findViewById(R.id.listpicker_close).performClick();
        AppTest.settle();
        assertEquals(!yelp, VenueApi.isProviderEnabled(activity, 4));
        assertNotNull(findText(root, VenueApi.getVenueProvidersLabel(activity)));
    }

    @Test
    public void calendarListTogglesVisibilityAndReminders() throws Exception {
        MainActivity activity = signUp();
        Tech149Calendar own = ownCalendar(activity, "149_calendar", null);
        long uid = Tech149Session.getActiveSession().getUserId();
        PersonalizeFragment settings = AppTest.open(activity, 6, PersonalizeFragment.class);
        // the per-calendar notifications button leads to the calendars list too
        AppTest.click(settings.getView(), R.id.personalize_setNotificationCalendars);
        PersonalizeCalendarFragment list = waitShown(activity, PersonalizeCalendarFragment.class);
        ListView rows = list.getView().findViewById(R.id.personalize_calendarList);
        assertTrue(AppTest.waitFor(() -> rowOf(rows, own) != null, 5000));

        rowOf(rows, own).findViewById(R.id.personalize_itemCalendarVisibleToggle).performClick();
        AppTest.settle();
        // a hidden calendar stops reminding as well
        assertFalse(Tech149Calendar.findCalendarById(activity, uid, own.getCacheId()).isCalVisible());
        assertFalse(CalendarNotifications.isCalendarNotifying(activity, own.getCacheId()));
        rowOf(rows, own).findViewById(R.id.personalize_itemCalendarNotificationLayout).performClick();
        AppTest.settle();
        assertTrue(CalendarNotifications.isCalendarNotifying(activity, own.getCacheId()));

        rowOf(rows, own).findViewById(R.id.personalize_itemCalendarLeftArea).performClick();
        CalendarDetailFragment detail = waitShown(activity, CalendarDetailFragment.class);
        View root = detail.getView();
        clickRow(root, activity.getString(R.string.calendar_editVisibility), R.id.settingsItem_checkBox);
        assertTrue(Tech149Calendar.findCalendarById(activity, uid, own.getCacheId()).isCalVisible());
        clickRow(root, activity.getString(R.string.calEvent_reminder), R.id.settingsItem_checkBox);
        assertFalse(CalendarNotifications.isCalendarNotifying(activity, own.getCacheId()));
    }

    @Test
    public void createEditAndDeleteCalendar() throws Exception {
        MainActivity activity = signUp();
        Tech149Calendar first = ownCalendar(activity, "149_calendar", null);
        // the only event calendar of the account can't be removed
        CalendarDetailFragment only = openDetail(activity, first);
        assertFalse(only.getView().findViewById(R.id.bottomBarActionDeleteLayout).hasOnClickListeners());

        AppTest.open(activity, 49, PersonalizeCalendarFragment.class);
        titleBarRight(activity, R.id.titleBar_buttonRight);
        CalendarAddOptionsFragment add = waitShown(activity, CalendarAddOptionsFragment.class);
        clickText(add.getView(), activity.getString(R.string.calendars_addContentTypeEvent));
        CalendarEditFragment edit = waitShown(activity, CalendarEditFragment.class);
        // a name is needed, and one not taken yet
        titleBarRight(activity, R.id.titleBar_textRight);
        assertDialog(activity.getString(R.string.calendar_editMessageNoFields));
        firstEdit(edit.getView()).setText(first.getCalName());
        titleBarRight(activity, R.id.titleBar_textRight);
        assertDialog(activity.getString(R.string.calendar_editMessageNameExists));
        assertTrue(AppTest.shown(activity) instanceof CalendarEditFragment);
        firstEdit(edit.getView()).setText("Club");
        titleBarRight(activity, R.id.titleBar_textRight);
        runJobs();
        Tech149Calendar club = ownCalendar(activity, "149_calendar", "Club");
        // the new calendar reaches the server and gets its id from there
        assertTrue(AppTest.waitFor(() -> !Utility.isEmpty(Tech149Calendar.findCalendarById(activity,
                Tech149Session.getActiveSession().getUserId(), club.getCacheId()).getExternalId()), 15000));
        String serverId = ownCalendar(activity, "149_calendar", "Club").getExternalId();
        assertEquals("Club", serverCalendar(serverId).getString("cal_name"));

        CalendarDetailFragment detail = openDetail(activity, club);
        detail.getView().findViewById(R.id.bottomBarActionEditLayout).performClick();
        edit = waitShown(activity, CalendarEditFragment.class);
        EditText name = firstEdit(edit.getView());
        assertEquals("Club", name.getText().toString());
        name.setText("Chess club");
        titleBarRight(activity, R.id.titleBar_textRight);
        runJobs();
        ownCalendar(activity, "149_calendar", "Chess club");
        assertTrue(AppTest.waitFor(() -> {
            try {
                return "Chess club".equals(serverCalendar(serverId).getString("cal_name"));
            } catch (Exception e) {
                return false;
            }
        }, 15000));

        detail = openDetail(activity, club);
        detail.getView().findViewById(R.id.bottomBarActionDeleteLayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runJobs();
        assertTrue(AppTest.waitFor(() -> {
            try {
                return serverCalendar(serverId).getBoolean("deleted");
            } catch (Exception e) {
                return false;
            }
        }, 15000));
    }

    @Test
    public void exportLinkSubscribeWebCalendarAndImportFile() throws Exception {
        MainActivity activity = signUp();
        Tech149Calendar own = ownCalendar(activity, "149_calendar", null);
        CalendarDetailFragment detail = openDetail(activity, own);
        detail.getView().findViewById(R.id.bottomBarActionExportIcon).performClick();
        CalendarExportFragment export = waitShown(activity, CalendarExportFragment.class);
        TextView link = export.getView().findViewById(R.id.calendar_exportLink);
        assertTrue(AppTest.waitFor(() -> link.getText().toString().startsWith("webcal://"), 10000));
        String url = link.getText().toString();

        // another calendar app (here: this one) subscribes to the link
        AppTest.open(activity, 49, PersonalizeCalendarFragment.class);
        titleBarRight(activity, R.id.titleBar_buttonRight);
        CalendarAddOptionsFragment add = waitShown(activity, CalendarAddOptionsFragment.class);
        clickText(add.getView(), activity.getString(R.string.calendars_addWebCalCalendar));
        assertTrue(AppTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("editWebCalUrl") != null, 3000));
        Dialog webcal = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("editWebCalUrl")).getDialog();
        ((EditText) webcal.findViewById(R.id.calendar_editWebCalUrl)).setText(url);
        webcal.findViewById(R.id.calendar_editWebCalSave).performClick();
        assertDialog(activity.getString(R.string.calendars_addWebCalSuccess));
        assertTrue(hasServerCalendar(url));
        // the same link a second time
        Dialog success = ShadowDialog.getLatestDialog();
        success.dismiss();
        clickText(AppTest.shown(activity).getView(), activity.getString(R.string.calendars_addWebCalCalendar));
        Dialog webcal2 = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("editWebCalUrl")).getDialog();
        ((EditText) webcal2.findViewById(R.id.calendar_editWebCalUrl)).setText(url);
        webcal2.findViewById(R.id.calendar_editWebCalSave).performClick();
        assertDialog(activity.getString(R.string.calendars_addWebCalFailureCalendarExists));

        // import an .ics file picked in the system's file chooser
        File ics = File.createTempFile("Holidays", ".ics");
        Files.write(ics.toPath(), ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nX-WR-CALNAME:Trips\r\nBEGIN:VEVENT\r\nUID:t1\r\n"
                + "DTSTART:20300105T100000Z\r\nDTEND:20300105T110000Z\r\nSUMMARY:Boat trip\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
                .getBytes(StandardCharsets.UTF_8));
        ShadowDialog.getLatestDialog().dismiss();
        clickText(AppTest.shown(activity).getView(), activity.getString(R.string.calendars_addICalFile));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ics)));
        assertDialog(activity.getString(R.string.calendars_addICalSuccess));
        JSONObject trips = null;
        JSONArray all = stub("calendars").getJSONArray("calendars");
        for (int i = 0; i < all.length(); i++) {
            if ("Trips".equals(all.getJSONObject(i).optString("cal_name"))) {
                trips = all.getJSONObject(i);
            }
        }
        assertNotNull(trips);
        JSONArray events = stub("events").getJSONArray("events");
        boolean boat = false;
        for (int i = 0; i < events.length(); i++) {
            boat |= events.getJSONObject(i).getLong("cal_id") == trips.getLong("id")
                    && "Boat trip".equals(events.getJSONObject(i).optString("title"));
        }
        assertTrue(boat);
    }

    private static boolean hasServerCalendar(String webcalUrl) throws Exception {
        JSONArray all = stub("calendars").getJSONArray("calendars");
        for (int i = 0; i < all.length(); i++) {
            if (webcalUrl.equals(all.getJSONObject(i).optString("webcal_url"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void exportLinkRevoked() throws Exception {
        MainActivity activity = signUp();
        Tech149Calendar own = ownCalendar(activity, "149_calendar", null);
        CalendarDetailFragment detail = openDetail(activity, own);
        detail.getView().findViewById(R.id.bottomBarActionExportIcon).performClick();
        CalendarExportFragment export = waitShown(activity, CalendarExportFragment.class);
        TextView link = export.getView().findViewById(R.id.calendar_exportLink);
        assertTrue(AppTest.waitFor(() -> link.getText().toString().startsWith("webcal://"), 10000));
        drainStarted(activity);
        export.getView().findViewById(R.id.calendar_exportEMailLinkLayout).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(link.getText().toString()));
        export.getView().findViewById(R.id.calendar_exportRevokeLayout).performClick();
        assertTrue(AppTest.waitFor(() -> activity.getString(R.string.calendar_exportLinkRevoked).equals(link.getText().toString()), 10000));
    }

    @Test
    public void holidayCalendarAdded() throws Exception {
        MainActivity activity = signUp();
        ownCalendar(activity, "149_calendar", null);
        PersonalizeCalendarFragment list = AppTest.open(activity, 49, PersonalizeCalendarFragment.class);
        list.getView().findViewById(R.id.personalize_headerCalendarAddCloudButton).performClick();
        InterestingCalendarsFragment holidays = waitShown(activity, InterestingCalendarsFragment.class);
        View box = holidays.getView().findViewById(R.id.settingsItem_checkBox);
        assertNotNull("a holiday calendar is offered", box);
        box.performClick();
        activity.findViewById(R.id.titleBar_layoutLeft).performClick();
        waitShown(activity, PersonalizeCalendarFragment.class);
        runJobs();
        ownCalendar(activity, "149_holiday_calendar", null);
    }

    @Test
    public void shareCalendarJoinByLinkAndManageAudience() throws Exception {
        MainActivity owner = signUp();
        String ownerEmail = lastEmail;
        Tech149Calendar own = ownCalendar(owner, "149_calendar", null);
        // an event in the calendar, saved as the event editor saves it
        long start = System.currentTimeMillis() + 86400000L;
        Tech149Event ev = new Tech149Event(Tech149Session.getActiveSession().getUserId(), Tech149Event.TYPE_EVENT, start);
        ev.setDTStart(start);
        ev.setDTEnd(start + 3600000L);
        ev.setTitle("Picnic");
        ev.setCalId(own.getCacheId());
        ev.setSource(own.getSource());
        ev.commit(owner, Tech149Session.getActiveSession().getUserId());
        runJobs();
        CalendarDetailFragment detail = openDetail(owner, own);
        assertNotNull(findText(detail.getView(), owner.getString(R.string.calendar_editEventCount, 1) + " \u2022 "
                + owner.getString(R.string.calendar_editAllSynchronized)));
        clickText(detail.getView(), owner.getString(R.string.calendar_editAddUsers));
        CalendarShareFragment share = waitShown(owner, CalendarShareFragment.class);
        drainStarted(owner);
        AppTest.click(share.getView(), R.id.calEventDetail_close);
        assertTrue(AppTest.waitFor(() -> shadowOf(owner).peekNextStartedActivity() != null, 10000));
        Intent chooser = shadowOf(owner).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Matcher m = Pattern.compile("https://app\\.example/m_cs\\.php\\?key=[^&\\s]+").matcher(send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), m.find());
        String link = m.group();
        owner.logoutUser();
        AppTest.settle();

        // the invited user opens the link on a phone where the app is signed in
        MainActivity guest = signUp();
        long guestId = Tech149Session.getActiveSession().getUserId();
        MainActivity viewer = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        CalendarRsvpFragment rsvp = waitShown(viewer, CalendarRsvpFragment.class);
        assertTrue(AppTest.waitFor(() -> findText(rsvp.getView(), own.getCalName()) != null, 10000));
        AppTest.click(rsvp.getView(), R.id.calEventDetail_close);
        assertTrue(dialogMessage(), AppTest.waitFor(() -> dialogMessage().startsWith(viewer.getString(R.string.calendar_rsvpMessageDoneCalendar)), 10000));
        assertEquals(600, serverCalendar(own.getExternalId()).getJSONObject("audience").getInt(String.valueOf(guestId)));
        viewer.logoutUser();
        AppTest.settle();

        // the owner sees the new member and makes them a reader, then removes them
        MainActivity again = AppTest.start();
        login(again, ownerEmail);
        detail = openDetail(again, ownCalendar(again, "149_calendar", null));
        clickText(detail.getView(), "Ann Lee");
        assertTrue(AppTest.waitFor(() -> again.getSupportFragmentManager().findFragmentByTag("calendarEditAudience") != null, 3000));
        ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("calendarEditAudience")).getDialog()
                .findViewById(R.id.editAudience_updateAccess).performClick();
        assertTrue(AppTest.waitFor(() -> {
            try {
                return serverCalendar(own.getExternalId()).getJSONObject("audience").getInt(String.valueOf(guestId)) == 200;
            } catch (Exception e) {
                return false;
            }
        }, 10000));

        // the history of the shared calendar tells who joined
        clickText(AppTest.shown(again).getView(), again.getString(R.string.detailAction_history));
        CalendarHistoryFragment history = waitShown(again, CalendarHistoryFragment.class);
        ListView entries = history.getView().findViewById(R.id.calendarHistory_listView);
        assertTrue(AppTest.waitFor(() -> entries.getAdapter() != null && entries.getAdapter().getCount() > 0, 10000));
        Tech149CalHistory joined = (Tech149CalHistory) entries.getAdapter().getItem(0);
        assertEquals("Ann Lee joined \u201c" + own.getCalName() + "\u201d", joined.getActionText());
    }

    @Test
    public void joinRequestConfirmedByOwner() throws Exception {
        MainActivity owner = signUp();
        String ownerEmail = lastEmail;
        long ownerId = Tech149Session.getActiveSession().getUserId();
        Tech149Calendar own = ownCalendar(owner, "149_calendar", null);
        // share from the calendar picker, asking to confirm each new member
        CalendarShareSelectFragment select = AppTest.open(owner, 51, CalendarShareSelectFragment.class);
        clickText(select.getView(), own.getCalName());
        CalendarShareFragment share = waitShown(owner, CalendarShareFragment.class);
        clickRow(share.getView(), owner.getString(R.string.calendar_shareConfirm), R.id.settingsItem_checkBox);
        drainStarted(owner);
        AppTest.click(share.getView(), R.id.calEventDetail_close);
        assertTrue(AppTest.waitFor(() -> shadowOf(owner).peekNextStartedActivity() != null, 10000));
        Intent send = shadowOf(owner).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Matcher m = Pattern.compile("m_cs\\.php\\?key=([^&\\s]+)").matcher(send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(m.find());
        String key = m.group(1);
        owner.logoutUser();
        AppTest.settle();

        MainActivity guest = signUp();
        long guestId = Tech149Session.getActiveSession().getUserId();
        MainActivity viewer = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/m_cs.php?key=" + key))).setup().get();
        CalendarRsvpFragment rsvp = waitShown(viewer, CalendarRsvpFragment.class);
        assertTrue(AppTest.waitFor(() -> findText(rsvp.getView(), own.getCalName()) != null, 10000));
        AppTest.click(rsvp.getView(), R.id.calEventDetail_close);
        assertDialog(viewer.getString(R.string.calendar_rsvpMessageNeedsConfirm));
        JSONObject cal = serverCalendar(own.getExternalId());
        assertEquals(String.valueOf(guestId), cal.getJSONArray("pending").getString(0));
        assertFalse(cal.getJSONObject("audience").has(String.valueOf(guestId)));
        viewer.logoutUser();
        AppTest.settle();

        // the server tells the owner's phone about the request (a push message)
        MainActivity again = AppTest.start();
        login(again, ownerEmail);
        Map<String, String> push = new HashMap<>();
        push.put("user_id", String.valueOf(ownerId));
        push.put("type", "calShareNotification");
        push.put("title", "Ann Lee");
        push.put("text1", String.valueOf(guestId));
        push.put("text2", own.getExternalId() + ":600:" + key);
        Robolectric.setupService(GCMIntentService.class).onMessageReceived(new RemoteMessage.Builder("server").setData(push).build());
        AppTest.settle();
        NotificationManager nm = (NotificationManager) again.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean posted = false;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            posted |= "channelShare".equals(n.getChannelId());
        }
        assertTrue(posted);

        NotificationListFragment list = AppTest.open(again, 18, NotificationListFragment.class);
        ListView rows = list.getView().findViewById(R.id.notification_list);
        assertTrue(AppTest.waitFor(() -> rows.getChildCount() > 0, 5000));
        rows.getChildAt(0).findViewById(R.id.notificationListItem_LeftArea).performClick();
        assertTrue(AppTest.waitFor(() -> again.getSupportFragmentManager().findFragmentByTag("calendarShareConfirm") != null, 3000));
        ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("calendarShareConfirm")).getDialog()
                .findViewById(R.id.shareConfirm_confirm).performClick();
        assertTrue(AppTest.waitFor(() -> {
            try {
                return serverCalendar(own.getExternalId()).getJSONObject("audience").optInt(String.valueOf(guestId)) == 600;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }

    @Test
    public void weatherSettingsPlacesAndForecast() throws Exception {
        MainActivity activity = signUp();
        long uid = Tech149Session.getActiveSession().getUserId();
        PersonalizeFragment settings = AppTest.open(activity, 6, PersonalizeFragment.class);
        AppTest.click(settings.getView(), R.id.personalize_setWeatherSettings);
        PersonalizeWeatherFragment weather = waitShown(activity, PersonalizeWeatherFragment.class);
        clickRow(weather.getView(), activity.getString(R.string.personalize_weatherTempUnit), R.id.settingsItem_button);
        pick(activity, "pickWeatherUnit", 2);
        assertEquals(2, Tech149Profile.getInt(activity, "weatherUnits", 0));
        assertNotNull(findText(weather.getView(), activity.getString(R.string.personalize_weatherTempUnitCelsius)));

        // a morning notification needs a place first; the app offers to add one
        String morning = activity.getString(R.string.personalize_weatherNotificationMorning);
        clickRow(weather.getView(), morning, R.id.settingsItem_button);
        assertDialog(activity.getString(R.string.personalize_weatherNotificationNoLocation));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PickLocationFragment places = waitShown(activity, PickLocationFragment.class);
        AppTest.type(places.getView(), R.id.pickLocation_locationText, "???");
        AppTest.settle();
        AppTest.click(places.getView(), R.id.pickLocation_add);
        assertDialog(String.format(activity.getString(R.string.pickLocation_cannotGeocode), "???"));
        AppTest.type(places.getView(), R.id.pickLocation_locationText, "Hamburg");
        AppTest.settle();
        AppTest.click(places.getView(), R.id.pickLocation_add);
        assertTrue(AppTest.waitFor(() -> Tech149Place.listPlaces(activity, uid, 32) != null, 10000));
        Tech149Place hamburg = Tech149Place.listPlaces(activity, uid, 32).get(0);
        assertEquals("Hamburg", hamburg.getLocality());
        assertTrue(AppTest.waitFor(() -> findText(places.getView(), "Hamburg") != null, 5000));
        clickText(places.getView(), "Hamburg");
        Dialog edit = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("editLocation")).getDialog();
        edit.findViewById(R.id.editLocation_setDefault).performClick();
        AppTest.settle();
        assertTrue(Tech149Place.listPlaces(activity, uid, 32).get(0).hasDefaultFlag());

        activity.findViewById(R.id.titleBar_layoutLeft).performClick();
        weather = waitShown(activity, PersonalizeWeatherFragment.class);
        clickRow(weather.getView(), morning, R.id.settingsItem_button);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 15);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.settle();
        // the time the picker holds when confirmed (its focused hour field may move the hour under Robolectric)
        TimePicker picker = time.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(WeatherNotifications.nextNotificationTime(activity, "weatherNotificationMorning", false));
        assertEquals(picker.getHour(), at.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, at.get(Calendar.MINUTE));
        assertNotNull(findText(weather.getView(), EventDateTimeText.formatTimeNow(at.getTimeInMillis())));
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        boolean weatherAlarm = false;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            weatherAlarm |= "com.oblavia.android.apps.live.alarm_service.AlarmHandler.IntentActionWeather"
                    .equals(shadowOf(a.operation).getSavedIntent().getAction());
        }
        assertTrue(weatherAlarm);

        // the forecast for the place, hourly and for the coming days
        WeatherDetailFragment detail = AppTest.open(activity, 5, WeatherDetailFragment.class);
        assertTrue(AppTest.waitFor(() -> findText(detail.getView(), "Hamburg") != null, 5000));
        runJobs();
        ListView days = detail.getView().findViewById(R.id.weatherDetail_forecast);
        assertTrue(AppTest.waitFor(() -> days.getAdapter() != null && days.getAdapter().getCount() == 7, 10000));
        detail.getView().findViewById(R.id.weatherDetail_24hours).performClick();
        AppTest.settle();
        ListView hours = detail.getView().findViewById(R.id.weatherDetail_forecast);
        assertTrue(AppTest.waitFor(() -> hours.getAdapter() != null && hours.getAdapter().getCount() >= 20, 5000));

        // the place is removed again
        AppTest.open(activity, 33, PickLocationFragment.class);
        PickLocationFragment again = waitShown(activity, PickLocationFragment.class);
        assertTrue(AppTest.waitFor(() -> findText(again.getView(), "Hamburg") != null, 5000));
        clickText(again.getView(), "Hamburg");
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("editLocation")).getDialog()
                .findViewById(R.id.editLocation_remove).performClick();
        AppTest.settle();
        List<Tech149Place> left = Tech149Place.listPlaces(activity, uid, 32);
        assertTrue(left == null || left.isEmpty());
    }

    @Test
    public void invitationWithUnknownKeyIsRejected() throws Exception {
        signUp();
        MainActivity viewer = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/m_cs.php?key=nosuchkey_1"))).setup().get();
        CalendarRsvpFragment rsvp = waitShown(viewer, CalendarRsvpFragment.class);
        AppTest.settle();
        AppTest.click(rsvp.getView(), R.id.calEventDetail_close);
        assertDialog(viewer.getString(R.string.calendar_rsvpMessageNoRSVP));
    }
}
