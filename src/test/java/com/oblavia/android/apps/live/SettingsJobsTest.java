/*
 * Exercises the settings, design, calendar, sharing, weather and place screens end to end under
 * Robolectric, with the job scheduler shadowed by AppJobs.QueueingJobScheduler. Each test starts
 * from AppTest.home(), moves through the app's own buttons, lists and dialogs, and then checks
 * stored preferences, posted notifications, started intents or the stub server's JSON. The private
 * helpers poll with timeouts: ownCalendar waits for a synced calendar, openDetail and rowOf reach
 * a calendar's row in the calendars list, and serverCalendarBecomes waits for a server-side
 * change. runJobs is called wherever queued work must have run before the next assertion. The
 * sharing tests switch between owner and guest within one test by logging out and starting new
 * activities.
 */
package com.oblavia.android.apps.live;

import static com.oblavia.android.apps.live.AppJobs.runJobs;
import static com.oblavia.android.apps.live.AppTest.clickInRow;
import static com.oblavia.android.apps.live.AppTest.clickText;
import static com.oblavia.android.apps.live.AppTest.dialogMessage;
import static com.oblavia.android.apps.live.AppTest.findText;
import static com.oblavia.android.apps.live.AppTest.firstEdit;
import static com.oblavia.android.apps.live.AppTest.pick;
import static com.oblavia.android.apps.live.AppTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.oblavia.android.apps.live.calendar.addoptions.CalendarAddOptionsFragment;
import com.oblavia.android.apps.live.calendar.detail.CalendarDetailFragment;
import com.oblavia.android.apps.live.calendar.edit.CalendarEditFragment;
import com.oblavia.android.apps.live.calutil.CalendarNotifications;
import com.oblavia.android.apps.live.calutil.EventActions2;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.calutil.EventWeatherUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DesignTheme;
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
import com.oblavia.android.apps.live.widget.EventWeekViewGrid;
import com.oblavia.android.apps.live.widget.MainNavigationBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Jobs of the settings, design, calendars, sharing, weather and places screens, each driven from the
 * launcher through the app's own screens against the stub backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppJobs.QueueingJobScheduler.class)
public class SettingsJobsTest {

    /** The tests leave session syncs running (sharing signs users in and out). */
    @After
    public void stop() {
        // Runs after every test because session syncs started during a test, including those of
        // users signed in and out by the sharing tests, would otherwise keep running into the next
        // test.
        AppTest.stop();
    }

    /** Logs in through the login screen (the account's password is the one AppTest.register types). */
    private static void login(MainActivity activity, String email) throws Exception {
        AppTest.open(activity, 12, LoginFragment.class);
        AppTest.login(activity, email, "secret1");
        // Polls for up to 15 s until a session exists, is logged in and carries this email. A
        // session still active for another user does not satisfy the check, so the helper cannot
        // return early while the previous user is signed in.
        assertTrue("logged in", AppTest.waitFor(() -> Tech149Session.getActiveSession() != null
                && Tech149Session.getActiveSession().isLoggedIn() && email.equals(Tech149Session.getActiveSession().getUserEmail()), 15000));
        // Runs the queued jobs from the login before waiting for the main screen, so the main
        // screen and the caller's next steps see the synced state.
        runJobs();
        waitShown(activity, MainFragment.class);
    }

    /** Forgets the activities started so far (e.g. the setup wizard's permission request). */
    private static void drainStarted(MainActivity activity) {
        // Each call removes one intent from Robolectric's started-activity queue, and the loop
        // ends when the queue is empty. After this, the next getNextStartedActivity returns the
        // intent started by the caller's following click and not an older one.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** The user's own calendar of the given source, once the first sync has brought it. */
    private static Tech149Calendar ownCalendar(MainActivity activity, String source, String name) {
        long uid = Tech149Session.getActiveSession().getUserId();
        // Holds the match in a one-element array because the polling lambda cannot assign a local
        // variable.
        Tech149Calendar[] found = new Tech149Calendar[1];
        assertTrue("calendar " + source + " " + name, AppTest.waitFor(() -> {
            // The calendar list is marked dirty before every poll, so each pass reads the
            // calendars again instead of stopping at a list read before the sync arrived.
            Tech149Calendar.markCalendarListDirty();
            for (Tech149Calendar c : Tech149Calendar.getCachedCalendars(activity, uid)) {
                // A null name accepts the first calendar of the source in cached order. A given
                // name must match the calendar name exactly.
                if (source.equals(c.getSource()) && (name == null || name.equals(c.getCalName()))) {
                    found[0] = c;
                    return true;
                }
            }
            return false;
        }, 15000));
        // Cannot be null here, because assertTrue has already failed if no calendar turned up
        // within 15 s.
        return found[0];
    }

    /** Waits until the server's calendar with this id (the app's external id) meets the condition. */
    private static boolean serverCalendarBecomes(String id, Predicate<JSONObject> condition, long timeoutMs) {
        return AppTest.waitFor(() -> {
            try {
                // The stub lookup and the condition may throw while the calendar does not exist
                // yet or lacks the tested field. Any exception counts as "not yet", so polling
                // continues until the timeout and the method then returns false instead of
                // throwing.
                return condition.test(AppTest.stubCalendar(id));
            } catch (Exception e) {
                return false;
            }
        }, timeoutMs);
    }

    /** Opens the calendars list from the settings screen and the detail of the given calendar from it. */
    private static CalendarDetailFragment openDetail(MainActivity activity, Tech149Calendar calendar) {
        PersonalizeCalendarFragment list = AppTest.openSetting(activity, R.id.personalize_setDesignFS, PersonalizeCalendarFragment.class);
        ListView rows = list.getView().findViewById(R.id.personalize_calendarList);
        // The rows can arrive after the screen opens, so the helper waits up to 5 s for the
        // calendar to appear in the adapter.
        assertTrue(AppTest.waitFor(() -> rowOf(rows, calendar) != null, 5000));
        // Tapping the row's left area opens the calendar's detail screen, and the helper waits for
        // that screen to be shown.
        rowOf(rows, calendar).findViewById(R.id.personalize_itemCalendarLeftArea).performClick();
        return waitShown(activity, CalendarDetailFragment.class);
    }

    /** The list row showing the calendar (laid out fresh from the adapter). */
    private static View rowOf(ListView rows, Tech149Calendar calendar) {
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Matches by cache id rather than by object, so a Tech149Calendar fetched before a
            // rename or reload still finds its row.
            if (item instanceof Tech149Calendar && ((Tech149Calendar) item).getCacheId() == calendar.getCacheId()) {
                // With a null convertView the adapter builds a new row from the current data on
                // every call. A click after a change therefore acts on up-to-date state, but the
                // returned view is not a child of the list.
                return adapter.getView(i, null, rows);
            }
        }
        // Null means the calendar is not in the adapter yet. The callers poll on this value.
        return null;
    }

    @Test
    public void settingsHubChangesPreferences() throws Exception {
        MainActivity activity = AppTest.home();
        // the side menu's settings entry
        AppTest.menu(activity, R.string.titlebar_Personalize);
        PersonalizeFragment screen = waitShown(activity, PersonalizeFragment.class);
        View root = screen.getView();

        // Each toggle check reads the value before the click and expects the opposite after it, so
        // the test passes whatever state the preference starts in.
        boolean h24 = AppConfig.is24HourFormat();
        AppTest.click(root, R.id.personalize_setUse24HourTime);
        assertEquals(!h24, AppConfig.is24HourFormat());

        AppTest.click(root, R.id.personalize_setShowDeclinedEvents);
        // Expects the stored flag to be true after a single click, which holds only when the
        // profile starts without it or with false.
        assertTrue(Tech149Profile.getBoolean(activity, "eventsShowDeclined", false));

        boolean confirm = EventActions2.isConfirmDeleteEnabled(activity);
        AppTest.click(root, R.id.personalize_setConfirmEventDelete);
        assertEquals(!confirm, EventActions2.isConfirmDeleteEnabled(activity));

        // Chooses a day other than the current one so the assertion proves a change. A current
        // value of 2 makes the pick 1, and any other value makes it 2.
        int firstDay = AppConfig.getFirstDayOfWeek2() == 2 ? 1 : 2;
        AppTest.click(root, R.id.personalize_setFirstDayOfWeek);
        pick(activity, "pickFirstDayOfWeek", firstDay);
        assertEquals(firstDay, AppConfig.getFirstDayOfWeek2());
        // The button label must follow the new setting and show AppConfig's long day name for the
        // picked value.
        assertEquals(AppConfig.getLongDayName(firstDay), ((Button) root.findViewById(R.id.personalize_setFirstDayOfWeek)).getText().toString());

        AppTest.click(root, R.id.personalize_setNewEventDuration);
        pick(activity, "pickNewEventDuration", 45);
        assertEquals(45, EventUtil.getDefaultDuration(activity));
        // The stored duration of 45 also appears on the button, as 45 followed by "m".
        assertEquals("45m", ((Button) root.findViewById(R.id.personalize_setNewEventDuration)).getText().toString());

        AppTest.click(root, R.id.personalize_setLaunchView);
        pick(activity, "pickLaunchView", 25);
        // The picked value becomes the activity's launch fragment id unchanged.
        assertEquals(25, activity.getLaunchFragmentId());

        // Options are stored as bit flags, and picking entry 8 flips that bit. For example, if the
        // options start at 7 they become 15, and if they start at 15 they become 7, which is why
        // the expected value is nav ^ 8.
        int nav = MainNavigationBar.getOptions(activity);
        AppTest.click(root, R.id.personalize_setBottomNavigationOptions);
        pick(activity, "pickBottomNavOptions", 8);
        // This picker stays open after a pick, so it is closed with its close button before the
        // stored options are checked.
        AppTest.tapDialog(activity, "pickBottomNavOptions", R.id.listpicker_close);
        assertEquals(nav ^ 8, MainNavigationBar.getOptions(activity));

        // Drains earlier intents, such as the setup wizard's, so the intent read next is the one
        // from the notification-type button.
        drainStarted(activity);
        AppTest.click(root, R.id.personalize_setNotificationType);
        Intent channel = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        // The channel settings intent must name the event channel, the same channel the test
        // notification below is posted on.
        assertEquals("channelEvent", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // the app is not exempt from battery optimisation: the hint leads to the system's list
        AppTest.click(root, R.id.personalize_batManReminderLearnMore);
        // No drain is needed here because the channel intent has already been taken from the
        // queue, so this is the next intent started.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        AppTest.click(root, R.id.personalize_setDailyQuote);
        waitShown(activity, DailyQuoteSettingsFragment.class);
    }

    @Test
    public void defaultRemindersSendTestNotificationAndSetSnooze() throws Exception {
        MainActivity activity = AppTest.home();
        View root = AppTest.openSetting(activity, R.id.personalize_setDefaultReminders, CalEventReminderSettingsFragment.class).getView();

        // The test-notification button posts exactly one notification, on the event channel, with
        // the app's fixed test title.
        clickInRow(root, activity.getString(R.string.personalize_testNotification), R.id.settingsItem_button);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("channelEvent", posted.get(0).getChannelId());
        assertEquals("149 Live Calendar - TEST", String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));

        clickInRow(root, activity.getString(R.string.personalize_snoozeTime), R.id.settingsItem_button);
        // The snooze picker stores the minutes directly, so a pick of 30 is read back as 30.
        pick(activity, "snoozeNotification", 30);
        assertEquals(30, Tech149Notification.getAlertSnoozeTime(activity));
        // The row's label is built with the snooze dialog's own formatter, so wording changes
        // there do not break this check.
        assertNotNull(findText(root, NotificationSnoozeDialogFragment.formatSnoozeLabel(activity, 30)));
    }

    @Test
    public void designColoursAndDarkModeNeedPro() throws Exception {
        MainActivity activity = AppTest.home();
        View root = AppTest.openSetting(activity, R.id.personalize_setDesign, PersonalizeDesignFragment.class).getView();
        // The buy-now block is visible while Pro is not bought, and it becomes GONE after
        // purchasePro.
        assertEquals(View.VISIBLE, root.findViewById(R.id.personalize_designLayoutBuyNow).getVisibility());

        // unpaid: dark mode stays off, a picked colour is not stored
        AppTest.click(root, R.id.personalize_designSetDarkMode);
        assertFalse(DesignTheme.isDarkMode());
        // The refused dark-mode switch shows a toast with the not-available text.
        assertEquals(activity.getString(R.string.personalize_designNotAvailable), ShadowToast.getTextOfLatestToast());
        int primary = DesignTheme.getPrimaryColor();
        int picked = pickFirstColour(activity, root, R.id.personalize_designSetPrimaryColor, PersonalizeDesignFragment.class);
        // The swatch must differ from the current primary colour. Otherwise the equality checks
        // below could not tell a stored pick from an unchanged colour.
        assertTrue(picked != primary);
        assertEquals(primary, DesignTheme.getPrimaryColor());

        // Pro: both are applied
        AppTest.purchasePro(activity);
        // After the purchase the view is read again from the shown fragment, so the next clicks go
        // to the screen that is now displayed.
        root = AppTest.shown(activity).getView();
        assertEquals(View.GONE, root.findViewById(R.id.personalize_designLayoutBuyNow).getVisibility());
        pickFirstColour(activity, root, R.id.personalize_designSetPrimaryColor, PersonalizeDesignFragment.class);
        assertEquals(picked, DesignTheme.getPrimaryColor());
        // The colour picker replaced the design screen for a while, so the design screen's view is
        // read again before the dark-mode click.
        root = AppTest.shown(activity).getView();
        AppTest.click(root, R.id.personalize_designSetDarkMode);
        assertTrue(DesignTheme.isDarkMode());
    }

    @Test
    public void widgetTransparencyWaitsForTheAnswerToItsHint() throws Exception {
        MainActivity activity = AppTest.home();
        AppTest.openSetting(activity, R.id.personalize_setDesign, PersonalizeDesignFragment.class);
        AppTest.purchasePro(activity);
        SeekBar bar = AppTest.shown(activity).getView().findViewById(R.id.personalize_designWidgetTransparency);
        int before = DesignTheme.getWidgetBackgroundColor();
        // setProgress alone does not simulate lifting the finger. The listener's
        // onStopTrackingTouch is called directly to trigger the same handling as a real release.
        bar.setProgress(128);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppTest.waitDialog(activity.getString(R.string.personalize_designWidgetTransparencyHint));
        // While the hint dialog is open, the widget background colour stays as it was.
        assertEquals(before, DesignTheme.getWidgetBackgroundColor());
        AppTest.press(DialogInterface.BUTTON_NEGATIVE);
        AppTest.settle();
        // After the negative button is pressed and the dialog settles, the background's alpha is
        // expected to be 127 for the progress of 128 set above.
        assertEquals(127, Color.alpha(DesignTheme.getWidgetBackgroundColor()));
    }

    /** Ticks the check box of the settings row labelled label and checks that the setting flipped. */
    private static void assertToggles(View root, String label, BooleanSupplier setting) {
        boolean before = setting.getAsBoolean();
        // Clicks the check box inside the row whose label matches, not the row itself.
        clickInRow(root, label, R.id.settingsItem_checkBox);
        assertEquals(!before, setting.getAsBoolean());
    }

    /** Opens the colour picker by button, taps its first swatch and waits for the calling screen again. */
    private static int pickFirstColour(MainActivity activity, View root, int button, Class<?> back) {
        // A button id of 0 means the caller has already opened the picker, for example through a
        // settings row's button, so nothing is clicked here.
        if (button != 0) {
            AppTest.click(root, button);
        }
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventDetailColorFragment, 3000));
        View swatch = AppTest.shown(activity).getView().findViewById(R.id.color_item1);
        // Each swatch carries its colour as an Integer tag. That value is returned so callers can
        // compare it with what was stored.
        int colour = (Integer) swatch.getTag();
        swatch.performClick();
        // Waits for the calling screen class given as back and then settles, so the caller reads
        // the screen and settings after the pick has been handled.
        assertTrue(AppTest.waitFor(() -> back.isInstance(AppTest.shown(activity)), 3000));
        AppTest.settle();
        // Returns the tapped colour even when the app refused to store it, which lets the Pro
        // tests compare the before and after values.
        return colour;
    }

    @Test
    public void layoutContentFreeAndProOptions() throws Exception {
        MainActivity activity = AppTest.home();
        View root = AppTest.openSetting(activity, R.id.personalize_setDesignLayoutContent, PersonalizeDesignFragment2.class).getView();

        // the event detail's style, first of the "Content" rows, switches from the default to compact
        clickInRow(root, activity.getString(R.string.personalize_designCLScope), R.id.settingsItem_button);
        pick(activity, "pickEventDetailStyle", 1);
        // The pick value 1 is stored unchanged as the event detail view style.
        assertEquals(1, EventActions2.getViewStyle(activity));
        assertToggles(root, activity.getString(R.string.personalize_designCLEventDetailShowMap), () -> ViewEventFragment.isMapShown(activity));

        int month = DayCell.getViewScope(activity, 2);
        clickInRow(root, activity.getString(R.string.personalize_designCLMonthViewWeekNumbers), R.id.settingsItem_checkBox);
        // Without Pro, ticking week numbers leaves the month view scope as it was and shows the
        // not-available dialog instead.
        assertEquals(month, DayCell.getViewScope(activity, 2));
        AppTest.waitDialog(activity.getString(R.string.personalize_designNotAvailable));

        // the vertical week layout needs Pro from a user who signed up now, and switches once bought
        String vertical = activity.getString(R.string.personalize_designCLVerticalLayout);
        clickInRow(root, vertical, R.id.settingsItem_checkBox);
        // The week layout stays 1 after a tick without Pro, and the same tick after purchasePro
        // switches it to 2.
        assertEquals(1, EventWeekViewGrid.loadWeekViewLayout(activity));
        AppTest.purchasePro(activity);
        clickInRow(root, vertical, R.id.settingsItem_checkBox);
        assertEquals(2, EventWeekViewGrid.loadWeekViewLayout(activity));
    }

    @Test
    public void calendarViewColoursNeedPro() throws Exception {
        MainActivity activity = AppTest.home();
        PersonalizeDesignFragment design = AppTest.open(activity, 43, PersonalizeDesignFragment.class);
        AppTest.click(design.getView(), R.id.personalize_calendarViews);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof DesignColorsFragment, 3000));
        int before = DesignTheme.getListWeekDayHeaderColor();
        clickInRow(AppTest.shown(activity).getView(), activity.getString(R.string.personalize_designDays), R.id.settingsItem_button);
        // Passes button 0 because the "Days" row's button has already opened the colour picker,
        // and DesignColorsFragment is the screen to come back to.
        int picked = pickFirstColour(activity, null, 0, DesignColorsFragment.class);
        // Without Pro the picked colour is discarded. The same pick made after purchasePro is
        // stored.
        assertEquals(before, DesignTheme.getListWeekDayHeaderColor());

        AppTest.purchasePro(activity);
        clickInRow(AppTest.shown(activity).getView(), activity.getString(R.string.personalize_designDays), R.id.settingsItem_button);
        pickFirstColour(activity, null, 0, DesignColorsFragment.class);
        assertEquals(picked, DesignTheme.getListWeekDayHeaderColor());
    }

    @Test
    public void contentServicesToggleForecastAndNearbyProviders() throws Exception {
        MainActivity activity = AppTest.home();
        View root = AppTest.openSetting(activity, R.id.personalize_setContentServices, PersonalizeEventInfoFragment.class).getView();

        assertToggles(root, activity.getString(R.string.personalize_eventShowWeatherForecast),
                () -> EventWeatherUtil.isWeatherForecastEnabled(activity));

        // Records provider 4's state before the pick, so the assertion expects the inverse
        // whatever the starting state.
        boolean yelp = VenueApi.isProviderEnabled(activity, 4);
        clickInRow(root, activity.getString(R.string.personalize_setNearbyPlacesProviders), R.id.settingsItem_button);
        pick(activity, "pickNearbyPlacesProviders", 4);
        // This provider list also stays open after a pick and is closed with its close button.
        AppTest.tapDialog(activity, "pickNearbyPlacesProviders", R.id.listpicker_close);
        assertEquals(!yelp, VenueApi.isProviderEnabled(activity, 4));
        // The row shows the label VenueApi builds from the providers now enabled.
        assertNotNull(findText(root, VenueApi.getVenueProvidersLabel(activity)));
    }

    @Test
    public void calendarListTogglesVisibilityAndReminders() throws Exception {
        MainActivity activity = AppTest.home();
        // Waits for the first sync to bring the user's own calendar, since the list below only
        // shows cached calendars.
        Tech149Calendar own = ownCalendar(activity, "149_calendar", null);
        long uid = Tech149Session.getActiveSession().getUserId();
        // the per-calendar notifications button leads to the calendars list too
        PersonalizeCalendarFragment list = AppTest.openSetting(activity, R.id.personalize_setNotificationCalendars,
                PersonalizeCalendarFragment.class);
        ListView rows = list.getView().findViewById(R.id.personalize_calendarList);
        assertTrue(AppTest.waitFor(() -> rowOf(rows, own) != null, 5000));

        // Each rowOf call builds a fresh row, so the click acts on current state. settle lets the
        // change be stored before it is read back.
        rowOf(rows, own).findViewById(R.id.personalize_itemCalendarVisibleToggle).performClick();
        AppTest.settle();
        // a hidden calendar stops reminding as well
        assertFalse(Tech149Calendar.findCalendarById(activity, uid, own.getCacheId()).isCalVisible());
        // Hiding the calendar also turns its notifications off.
        assertFalse(CalendarNotifications.isCalendarNotifying(activity, own.getCacheId()));
        rowOf(rows, own).findViewById(R.id.personalize_itemCalendarNotificationLayout).performClick();
        AppTest.settle();
        // The notification toggle can turn reminders back on while the calendar is still hidden.
        assertTrue(CalendarNotifications.isCalendarNotifying(activity, own.getCacheId()));

        rowOf(rows, own).findViewById(R.id.personalize_itemCalendarLeftArea).performClick();
        CalendarDetailFragment detail = waitShown(activity, CalendarDetailFragment.class);
        View root = detail.getView();
        clickInRow(root, activity.getString(R.string.calendar_editVisibility), R.id.settingsItem_checkBox);
        // In the detail screen, the visibility check box makes the calendar visible again.
        assertTrue(Tech149Calendar.findCalendarById(activity, uid, own.getCacheId()).isCalVisible());
        clickInRow(root, activity.getString(R.string.calEvent_reminder), R.id.settingsItem_checkBox);
        // The reminder check box in the detail turns notifications off again, so both screens
        // change the same setting.
        assertFalse(CalendarNotifications.isCalendarNotifying(activity, own.getCacheId()));
    }

    @Test
    public void createEditAndDeleteCalendar() throws Exception {
        MainActivity activity = AppTest.home();
        Tech149Calendar first = ownCalendar(activity, "149_calendar", null);
        // the only event calendar of the account can't be removed
        CalendarDetailFragment only = openDetail(activity, first);
        // The delete action of the only event calendar has no click listener, so a tap on it does
        // nothing.
        assertFalse(only.getView().findViewById(R.id.bottomBarActionDeleteLayout).hasOnClickListeners());

        AppTest.open(activity, 49, PersonalizeCalendarFragment.class);
        AppTest.tap(activity, R.id.titleBar_buttonRight);
        CalendarAddOptionsFragment add = waitShown(activity, CalendarAddOptionsFragment.class);
        clickText(add.getView(), activity.getString(R.string.calendars_addContentTypeEvent));
        CalendarEditFragment edit = waitShown(activity, CalendarEditFragment.class);
        // a name is needed, and one not taken yet
        AppTest.tap(activity, R.id.titleBar_textRight);
        AppTest.waitDialog(activity.getString(R.string.calendar_editMessageNoFields));
        firstEdit(edit.getView()).setText(first.getCalName());
        AppTest.tap(activity, R.id.titleBar_textRight);
        // An existing calendar's name is refused with the name-exists dialog, and the edit screen
        // stays shown so the name can be changed.
        AppTest.waitDialog(activity.getString(R.string.calendar_editMessageNameExists));
        assertTrue(AppTest.shown(activity) instanceof CalendarEditFragment);
        firstEdit(edit.getView()).setText("Club");
        AppTest.tap(activity, R.id.titleBar_textRight);
        // Runs the queued jobs from saving, then waits for a cached calendar named Club.
        runJobs();
        Tech149Calendar club = ownCalendar(activity, "149_calendar", "Club");
        // the new calendar reaches the server and gets its id from there
        assertTrue(AppTest.waitFor(() -> !Utility.isEmpty(Tech149Calendar.findCalendarById(activity,
                Tech149Session.getActiveSession().getUserId(), club.getCacheId()).getExternalId()), 15000));
        // Reads the external id from a fresh lookup, because the club snapshot was taken before
        // the id arrived.
        String serverId = ownCalendar(activity, "149_calendar", "Club").getExternalId();
        assertEquals("Club", AppTest.stubCalendar(serverId).getString("cal_name"));

        // rowOf matches by cache id, so the older club object still finds the row after each
        // change.
        CalendarDetailFragment detail = openDetail(activity, club);
        detail.getView().findViewById(R.id.bottomBarActionEditLayout).performClick();
        edit = waitShown(activity, CalendarEditFragment.class);
        EditText name = firstEdit(edit.getView());
        assertEquals("Club", name.getText().toString());
        name.setText("Chess club");
        AppTest.tap(activity, R.id.titleBar_textRight);
        runJobs();
        ownCalendar(activity, "149_calendar", "Chess club");
        // After the edit and runJobs, the server-side cal_name must become the new name within 15
        // s.
        assertTrue(serverCalendarBecomes(serverId, c -> "Chess club".equals(c.optString("cal_name")), 15000));

        detail = openDetail(activity, club);
        detail.getView().findViewById(R.id.bottomBarActionDeleteLayout).performClick();
        // Confirms the delete dialog with its positive button. The server calendar is then
        // expected to gain a true deleted flag.
        AppTest.press(DialogInterface.BUTTON_POSITIVE);
        runJobs();
        assertTrue(serverCalendarBecomes(serverId, c -> c.optBoolean("deleted"), 15000));
    }

    @Test
    public void exportLinkSubscribeWebCalendarAndImportFile() throws Exception {
        MainActivity activity = AppTest.home();
        // Opening the export screen waits for the link to appear, and that link is subscribed to
        // below as a web calendar.
        CalendarExportFragment export = openExport(activity);
        TextView link = export.getView().findViewById(R.id.calendar_exportLink);
        String url = link.getText().toString();

        // another calendar app (here: this one) subscribes to the link
        AppTest.open(activity, 49, PersonalizeCalendarFragment.class);
        AppTest.tap(activity, R.id.titleBar_buttonRight);
        CalendarAddOptionsFragment add = waitShown(activity, CalendarAddOptionsFragment.class);
        clickText(add.getView(), activity.getString(R.string.calendars_addWebCalCalendar));
        Dialog webcal = AppTest.dialog(activity, "editWebCalUrl");
        ((EditText) webcal.findViewById(R.id.calendar_editWebCalUrl)).setText(url);
        webcal.findViewById(R.id.calendar_editWebCalSave).performClick();
        AppTest.waitDialog(activity.getString(R.string.calendars_addWebCalSuccess));
        // The stub server must hold a calendar whose webcal_url equals the exported link.
        assertFalse(AppTest.stubList("calendars", "calendars", c -> url.equals(c.optString("webcal_url"))).isEmpty());
        // the same link a second time
        Dialog success = ShadowDialog.getLatestDialog();
        // Dismisses the success dialog. The add options screen is still shown, and its web
        // calendar entry is tapped again.
        success.dismiss();
        clickText(AppTest.shown(activity).getView(), activity.getString(R.string.calendars_addWebCalCalendar));
        Dialog webcal2 = AppTest.dialog(activity, "editWebCalUrl");
        ((EditText) webcal2.findViewById(R.id.calendar_editWebCalUrl)).setText(url);
        webcal2.findViewById(R.id.calendar_editWebCalSave).performClick();
        // Subscribing to a link that is already subscribed is refused with the calendar-exists
        // dialog.
        AppTest.waitDialog(activity.getString(R.string.calendars_addWebCalFailureCalendarExists));

        // import an .ics file picked in the system's file chooser
        File ics = File.createTempFile("Holidays", ".ics");
        // A minimal iCalendar file with CRLF line endings, one named calendar and one event. The
        // event's title and the calendar's name are what the stub checks below look for.
        Files.write(ics.toPath(), ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nX-WR-CALNAME:Trips\r\nBEGIN:VEVENT\r\nUID:t1\r\n"
                + "DTSTART:20300105T100000Z\r\nDTEND:20300105T110000Z\r\nSUMMARY:Boat trip\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // Dismisses the calendar-exists dialog before the import entry is tapped.
        ShadowDialog.getLatestDialog().dismiss();
        clickText(AppTest.shown(activity).getView(), activity.getString(R.string.calendars_addICalFile));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The file picker is started for a result as a chooser, with the ACTION_GET_CONTENT intent
        // wrapped in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Delivers the temporary file's Uri as an OK result, as a system file picker would.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ics)));
        AppTest.waitDialog(activity.getString(R.string.calendars_addICalSuccess));
        List<JSONObject> trips = AppTest.stubList("calendars", "calendars", c -> "Trips".equals(c.optString("cal_name")));
        assertFalse(trips.isEmpty());
        // Takes the id of the last stub calendar named Trips, then checks that the imported event
        // belongs to that calendar.
        long tripsId = trips.get(trips.size() - 1).getLong("id");
        assertFalse(AppTest.stubList("events", "events", e -> e.optLong("cal_id") == tripsId
                && "Boat trip".equals(e.optString("title"))).isEmpty());
    }

    /** Opens the export screen of the user's own calendar, from its detail, once it shows the calendar's link. */
    private static CalendarExportFragment openExport(MainActivity activity) {
        CalendarDetailFragment detail = openDetail(activity, ownCalendar(activity, "149_calendar", null));
        detail.getView().findViewById(R.id.bottomBarActionExportIcon).performClick();
        CalendarExportFragment export = waitShown(activity, CalendarExportFragment.class);
        TextView link = export.getView().findViewById(R.id.calendar_exportLink);
        // The link is read only after it starts with the webcal scheme, which waits out any text
        // shown before the link is fetched.
        assertTrue(AppTest.waitFor(() -> link.getText().toString().startsWith("webcal://"), 10000));
        return export;
    }

    @Test
    public void exportLinkRevoked() throws Exception {
        MainActivity activity = AppTest.home();
        CalendarExportFragment export = openExport(activity);
        TextView link = export.getView().findViewById(R.id.calendar_exportLink);
        // Drains earlier intents so the next one read is the mail intent from the e-mail row.
        drainStarted(activity);
        export.getView().findViewById(R.id.calendar_exportEMailLinkLayout).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail is a SENDTO intent whose body text contains the shown export link.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(link.getText().toString()));
        export.getView().findViewById(R.id.calendar_exportRevokeLayout).performClick();
        // Revoking replaces the link text with the revoked message, and the check polls for up to
        // 10 s.
        assertTrue(AppTest.waitFor(() -> activity.getString(R.string.calendar_exportLinkRevoked).equals(link.getText().toString()), 10000));
    }

    @Test
    public void holidayCalendarAdded() throws Exception {
        MainActivity activity = AppTest.home();
        // Waits for the own calendar first, so the holiday calendar found later cannot be confused
        // with a calendar that was still syncing.
        ownCalendar(activity, "149_calendar", null);
        PersonalizeCalendarFragment list = AppTest.open(activity, 49, PersonalizeCalendarFragment.class);
        list.getView().findViewById(R.id.personalize_headerCalendarAddCloudButton).performClick();
        InterestingCalendarsFragment holidays = waitShown(activity, InterestingCalendarsFragment.class);
        // Takes the first check box on the holiday screen, and the assertion fails if no calendar
        // is offered at all.
        View box = holidays.getView().findViewById(R.id.settingsItem_checkBox);
        assertNotNull("a holiday calendar is offered", box);
        box.performClick();
        // Goes back through the title bar's left area, and runJobs then makes the new calendar
        // appear under the holiday source.
        activity.findViewById(R.id.titleBar_layoutLeft).performClick();
        waitShown(activity, PersonalizeCalendarFragment.class);
        runJobs();
        ownCalendar(activity, "149_holiday_calendar", null);
    }

    @Test
    public void shareCalendarJoinByLinkAndManageAudience() throws Exception {
        MainActivity owner = AppTest.home();
        String ownerEmail = Tech149Session.getActiveSession().getUserEmail();
        Tech149Calendar own = ownCalendar(owner, "149_calendar", null);
        // two events in the calendar, saved as the event editor saves them
        for (String title : new String[] {"Picnic", "Hike"}) {
            // Each event starts a day after now and lasts one hour, committed the same way the
            // event editor commits events.
            long start = System.currentTimeMillis() + 86400000L;
            Tech149Event ev = new Tech149Event(Tech149Session.getActiveSession().getUserId(), Tech149Event.TYPE_EVENT, start);
            ev.setDTStart(start);
            ev.setDTEnd(start + 3600000L);
            ev.setTitle(title);
            ev.setCalId(own.getCacheId());
            ev.setSource(own.getSource());
            ev.commit(owner, Tech149Session.getActiveSession().getUserId());
        }
        // Runs the jobs that send the events, so the detail can report two events, all
        // synchronized.
        runJobs();
        CalendarDetailFragment detail = openDetail(owner, own);
        // The event count and the synchronized text are joined by a bullet in the detail header.
        assertNotNull(findText(detail.getView(), owner.getString(R.string.calendar_editEventCount, 2) + " \u2022 "
                + owner.getString(R.string.calendar_editAllSynchronized)));
        clickText(detail.getView(), owner.getString(R.string.calendar_editAddUsers));
        CalendarShareFragment share = waitShown(owner, CalendarShareFragment.class);
        // Drains earlier intents so the share chooser is the next intent read.
        drainStarted(owner);
        AppTest.click(share.getView(), R.id.calEventDetail_close);
        assertTrue(AppTest.waitFor(() -> shadowOf(owner).peekNextStartedActivity() != null, 10000));
        Intent chooser = shadowOf(owner).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Cuts the share link out of the message text, ending at the first & or whitespace.
        Matcher m = Pattern.compile("https://app\\.example/m_cs\\.php\\?key=[^&\\s]+").matcher(send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), m.find());
        String link = m.group();
        // Logs the owner out so the next AppTest.home() session belongs to another user, whose id
        // is read below.
        owner.logoutUser();
        AppTest.settle();

        // the invited user opens the link on a phone where the app is signed in
        MainActivity guest = AppTest.home();
        long guestId = Tech149Session.getActiveSession().getUserId();
        // the guest's phone runs its queued first fetch of the shared calendars (before the owner's calendar is joined)
        runJobs();
        // Opens the link in a second activity with an ACTION_VIEW intent, the way an app link
        // would open.
        MainActivity viewer = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        CalendarRsvpFragment rsvp = waitShown(viewer, CalendarRsvpFragment.class);
        assertTrue(AppTest.waitFor(() -> findText(rsvp.getView(), own.getCalName()) != null, 10000));
        AppTest.click(rsvp.getView(), R.id.calEventDetail_close);
        // dialogMessage() also serves as the failure message, so a timeout shows the dialog that
        // actually appeared.
        assertTrue(dialogMessage(), AppTest.waitFor(() -> dialogMessage().startsWith(viewer.getString(R.string.calendar_rsvpMessageDoneCalendar)), 10000));
        // Joining stores 600 under the guest's user id in the server calendar's audience.
        assertEquals(600, AppTest.stubCalendar(own.getExternalId()).getJSONObject("audience").getInt(String.valueOf(guestId)));
        // the guest's next start brings the events held before the join
        Tech149Session.getActiveSession().logout(viewer, false);
        MainActivity restarted = AppTest.start();
        runJobs();
        assertTrue(AppTest.waitFor(() -> AppTest.eventTitled("Picnic") != null && AppTest.eventTitled("Hike") != null, 10000));
        restarted.logoutUser();
        AppTest.settle();

        // the owner sees the new member and makes them a reader, then removes them
        MainActivity again = AppTest.start();
        // The owner signs in again on a fresh activity, because the earlier owner activity was
        // logged out.
        login(again, ownerEmail);
        detail = openDetail(again, ownCalendar(again, "149_calendar", null));
        clickText(detail.getView(), "Ann Lee");
        // Updating the member's access from the audience dialog changes the guest's audience value
        // on the server from 600 to 200.
        AppTest.dialog(again, "calendarEditAudience").findViewById(R.id.editAudience_updateAccess).performClick();
        assertTrue(serverCalendarBecomes(own.getExternalId(),
                c -> c.optJSONObject("audience").optInt(String.valueOf(guestId)) == 200, 10000));

        // the history of the shared calendar tells who joined
        String historyRow = again.getString(R.string.detailAction_history);
        // The history row may show up only after the detail loads, so the test polls for it before
        // tapping.
        assertTrue(AppTest.waitFor(() -> findText(AppTest.shown(again).getView(), historyRow) != null, 10000));
        clickText(AppTest.shown(again).getView(), historyRow);
        CalendarHistoryFragment history = waitShown(again, CalendarHistoryFragment.class);
        ListView entries = history.getView().findViewById(R.id.calendarHistory_listView);
        assertTrue(AppTest.waitFor(() -> entries.getAdapter() != null && entries.getAdapter().getCount() > 0, 10000));
        Tech149CalHistory joined = (Tech149CalHistory) entries.getAdapter().getItem(0);
        // The first history entry reports the join, with the calendar name in typographic quotes.
        assertEquals("Ann Lee joined \u201c" + own.getCalName() + "\u201d", joined.getActionText());
    }

    @Test
    public void joinRequestConfirmedByOwner() throws Exception {
        MainActivity owner = AppTest.home();
        String ownerEmail = Tech149Session.getActiveSession().getUserEmail();
        Tech149Calendar own = ownCalendar(owner, "149_calendar", null);
        // share from the calendar picker, asking to confirm each new member
        CalendarShareSelectFragment select = AppTest.open(owner, 51, CalendarShareSelectFragment.class);
        clickText(select.getView(), own.getCalName());
        CalendarShareFragment share = waitShown(owner, CalendarShareFragment.class);
        // Ticking the confirm option makes later joins wait for the owner.
        clickInRow(share.getView(), owner.getString(R.string.calendar_shareConfirm), R.id.settingsItem_checkBox);
        drainStarted(owner);
        AppTest.click(share.getView(), R.id.calEventDetail_close);
        assertTrue(AppTest.waitFor(() -> shadowOf(owner).peekNextStartedActivity() != null, 10000));
        Intent send = shadowOf(owner).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Matcher m = Pattern.compile("m_cs\\.php\\?key=([^&\\s]+)").matcher(send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(m.find());
        // Keeps only the key, which is later put into both the RSVP link and the push message.
        String key = m.group(1);
        owner.logoutUser();
        AppTest.settle();

        MainActivity guest = AppTest.home();
        long guestId = Tech149Session.getActiveSession().getUserId();
        MainActivity viewer = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/m_cs.php?key=" + key))).setup().get();
        CalendarRsvpFragment rsvp = waitShown(viewer, CalendarRsvpFragment.class);
        assertTrue(AppTest.waitFor(() -> findText(rsvp.getView(), own.getCalName()) != null, 10000));
        AppTest.click(rsvp.getView(), R.id.calEventDetail_close);
        // With confirmation on, the RSVP ends in the needs-confirm dialog. The guest id is listed
        // as pending and is not yet in the audience.
        AppTest.waitDialog(viewer.getString(R.string.calendar_rsvpMessageNeedsConfirm));
        JSONObject cal = AppTest.stubCalendar(own.getExternalId());
        assertEquals(String.valueOf(guestId), cal.getJSONArray("pending").getString(0));
        assertFalse(cal.getJSONObject("audience").has(String.valueOf(guestId)));
        viewer.logoutUser();
        AppTest.settle();

        // the server tells the owner's phone about the request (a push message)
        MainActivity again = AppTest.start();
        login(again, ownerEmail);
        // Simulates the server's push to the owner. text1 holds the guest's id, and text2 joins
        // the external calendar id, 600 and the key with colons.
        AppJobs.push("type", "calShareNotification", "title", "Ann Lee", "text1", String.valueOf(guestId),
                "text2", own.getExternalId() + ":600:" + key);
        AppTest.settle();
        // The push must post a notification on the share channel before the notification list is
        // opened.
        assertNotNull(AppJobs.postedOn("channelShare"));

        NotificationListFragment list = AppTest.open(again, 18, NotificationListFragment.class);
        ListView rows = list.getView().findViewById(R.id.notification_list);
        // Waits for the list to have child views and taps the first row's left area, which opens
        // the confirm dialog.
        assertTrue(AppTest.waitFor(() -> rows.getChildCount() > 0, 5000));
        rows.getChildAt(0).findViewById(R.id.notificationListItem_LeftArea).performClick();
        AppTest.dialog(again, "calendarShareConfirm").findViewById(R.id.shareConfirm_confirm).performClick();
        // After the owner confirms, the guest's audience value becomes 600.
        assertTrue(serverCalendarBecomes(own.getExternalId(),
                c -> c.optJSONObject("audience").optInt(String.valueOf(guestId)) == 600, 10000));
    }

    @Test
    public void weatherSettingsPlacesAndForecast() throws Exception {
        MainActivity activity = AppTest.home();
        long uid = Tech149Session.getActiveSession().getUserId();
        PersonalizeWeatherFragment weather = AppTest.openSetting(activity, R.id.personalize_setWeatherSettings,
                PersonalizeWeatherFragment.class);
        clickInRow(weather.getView(), activity.getString(R.string.personalize_weatherTempUnit), R.id.settingsItem_button);
        pick(activity, "pickWeatherUnit", 2);
        // The pick of 2 is stored under weatherUnits, and the row then shows the Celsius label.
        assertEquals(2, Tech149Profile.getInt(activity, "weatherUnits", 0));
        assertNotNull(findText(weather.getView(), activity.getString(R.string.personalize_weatherTempUnitCelsius)));

        // a morning notification needs a place first; the app offers to add one
        String morning = activity.getString(R.string.personalize_weatherNotificationMorning);
        clickInRow(weather.getView(), morning, R.id.settingsItem_button);
        // Without a saved place, the morning notification row shows the no-location dialog. Its
        // positive button opens the place picker.
        AppTest.waitDialog(activity.getString(R.string.personalize_weatherNotificationNoLocation));
        AppTest.press(DialogInterface.BUTTON_POSITIVE);
        PickLocationFragment places = waitShown(activity, PickLocationFragment.class);
        AppTest.type(places.getView(), R.id.pickLocation_locationText, "zzzz qqqq");
        AppTest.settle();
        AppTest.click(places.getView(), R.id.pickLocation_add);
        // A text that cannot be geocoded shows a dialog with that text formatted into the message,
        // and no place is added.
        AppTest.waitDialog(String.format(activity.getString(R.string.pickLocation_cannotGeocode), "zzzz qqqq"));
        AppTest.type(places.getView(), R.id.pickLocation_locationText, "Hamburg");
        AppTest.settle();
        AppTest.click(places.getView(), R.id.pickLocation_add);
        // listPlaces returns null until a place is stored, so the test polls for a non-null list
        // and then reads its first entry.
        assertTrue(AppTest.waitFor(() -> Tech149Place.listPlaces(activity, uid, 32) != null, 10000));
        Tech149Place hamburg = Tech149Place.listPlaces(activity, uid, 32).get(0);
        assertEquals("Hamburg", hamburg.getLocality());
        assertEquals("Germany", hamburg.getCountryName());
        // Coordinates are compared to three decimals, a tolerance of 0.001.
        assertEquals(53.551, hamburg.getLatitude(), 0.001);
        assertEquals(9.993, hamburg.getLongitude(), 0.001);
        assertTrue(AppTest.waitFor(() -> findText(places.getView(), "Hamburg") != null, 5000));
        clickText(places.getView(), "Hamburg");
        // Marks the place as default through the edit dialog. The stored place must then carry the
        // default flag.
        AppTest.tapDialog(activity, "editLocation", R.id.editLocation_setDefault);
        assertTrue(Tech149Place.listPlaces(activity, uid, 32).get(0).hasDefaultFlag());

        activity.findViewById(R.id.titleBar_layoutLeft).performClick();
        weather = waitShown(activity, PersonalizeWeatherFragment.class);
        clickInRow(weather.getView(), morning, R.id.settingsItem_button);
        // With a place now stored, the same row opens a time picker instead of the no-location
        // dialog. It is the latest dialog shown.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 15);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.settle();
        // the time the picker holds when confirmed (its focused hour field may move the hour under Robolectric)
        TimePicker picker = time.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(WeatherNotifications.nextNotificationTime(activity, "weatherNotificationMorning", false));
        // The hour is compared with the picker's own hour rather than with 7, because the picker
        // may hold a different hour when confirmed. The minutes must be 15.
        assertEquals(picker.getHour(), at.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, at.get(Calendar.MINUTE));
        assertNotNull(findText(weather.getView(), EventDateTimeText.formatTimeNow(at.getTimeInMillis())));
        // Confirming the time also registers an alarm tagged Weather.
        assertNotNull(AppJobs.alarm("Weather"));

        // the forecast for the place, hourly and for the coming days
        WeatherDetailFragment detail = AppTest.open(activity, 5, WeatherDetailFragment.class);
        assertTrue(AppTest.waitFor(() -> findText(detail.getView(), "Hamburg") != null, 5000));
        // Runs the forecast jobs once the place name is shown. The daily list must then have
        // exactly 7 rows.
        runJobs();
        ListView days = detail.getView().findViewById(R.id.weatherDetail_forecast);
        assertTrue(AppTest.waitFor(() -> days.getAdapter() != null && days.getAdapter().getCount() == 7, 10000));
        detail.getView().findViewById(R.id.weatherDetail_24hours).performClick();
        AppTest.settle();
        // The hourly view reuses the same ListView id, and it must show at least 20 rows.
        ListView hours = detail.getView().findViewById(R.id.weatherDetail_forecast);
        assertTrue(AppTest.waitFor(() -> hours.getAdapter() != null && hours.getAdapter().getCount() >= 20, 5000));

        // the place is removed again
        AppTest.open(activity, 33, PickLocationFragment.class);
        PickLocationFragment again = waitShown(activity, PickLocationFragment.class);
        assertTrue(AppTest.waitFor(() -> findText(again.getView(), "Hamburg") != null, 5000));
        clickText(again.getView(), "Hamburg");
        AppTest.tapDialog(activity, "editLocation", R.id.editLocation_remove);
        List<Tech149Place> left = Tech149Place.listPlaces(activity, uid, 32);
        // Removing the only place leaves listPlaces either null or empty, so both count as no
        // place.
        assertTrue(left == null || left.isEmpty());

        // the device's own position (GPS chosen in the settings) is named by the server, shown as the current location
        Location munich = new Location(LocationManager.GPS_PROVIDER);
        munich.setLatitude(48.13743);
        munich.setLongitude(11.57549);
        munich.setTime(System.currentTimeMillis());
        // A GPS fix and the fine-location permission are set before the provider is picked, so the
        // provider's first lookup finds a position.
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, munich);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppTest.click(AppTest.open(activity, 6, PersonalizeFragment.class).getView(), R.id.personalize_setLocationProvider);
        pick(activity, "pickLocationProvider", 2);
        // Picking provider value 2 makes the app look up the position, and the server's naming of
        // it is stored as the last place.
        assertTrue(AppTest.waitFor(() -> Tech149Place.findLastPlace(activity, uid, false) != null, 10000));
        assertEquals("Germany", Tech149Place.findLastPlace(activity, uid, false).getCountryName());
        PickLocationFragment current = AppTest.open(activity, 33, PickLocationFragment.class);
        // The place picker's current location shows the name the server gave for the position.
        assertTrue(AppTest.waitFor(() -> findText(current.getView(), "Munich") != null, 5000));
    }

    @Test
    public void invitationWithUnknownKeyIsRejected() throws Exception {
        AppTest.home();
        // Opens an RSVP link whose key the stub server does not know.
        MainActivity viewer = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/m_cs.php?key=nosuchkey_1"))).setup().get();
        CalendarRsvpFragment rsvp = waitShown(viewer, CalendarRsvpFragment.class);
        AppTest.settle();
        AppTest.click(rsvp.getView(), R.id.calEventDetail_close);
        // Confirming an unknown key ends in the no-RSVP dialog.
        AppTest.waitDialog(viewer.getString(R.string.calendar_rsvpMessageNoRSVP));
    }
}
