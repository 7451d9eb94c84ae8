/*
 * Drives the app's event features end to end under Robolectric. Each test signs in and works the
 * event editor, list, detail, actions dialog and share screens through AppTest's view helpers. It
 * then checks the rows the app's content provider stores and the JSON the server side keeps. Jobs
 * the app schedules are held by the AppJobs.QueueingJobScheduler shadow and run only when a test
 * calls runQueuedWork or AppJobs.runJobs, so a test can check local state before the push and
 * server state after it. The helpers share no fields: state passes through the active
 * Tech149Session, the provider and whichever fragment AppTest.shown reports.
 */
package com.oblavia.android.apps.live;

import static com.oblavia.android.apps.live.AppTest.clickInRow;
import static com.oblavia.android.apps.live.AppTest.clickText;
import static com.oblavia.android.apps.live.AppTest.findText;
import static com.oblavia.android.apps.live.AppTest.firstEdit;
import static com.oblavia.android.apps.live.AppTest.pick;
import static com.oblavia.android.apps.live.AppTest.rowChild;
import static com.oblavia.android.apps.live.AppTest.screen;
import static com.oblavia.android.apps.live.AppTest.tap;
import static com.oblavia.android.apps.live.AppTest.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.model.VenueSearch;
import com.oblavia.android.apps.live.provider.VenuesContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Tests that read a stored row right after save and read the server copy only after runQueuedWork
 * depend on this shadow keeping scheduled jobs until they are drained.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppJobs.QueueingJobScheduler.class)
public class EventJobsTest {

    // ------------------------------------------------------------------ helpers

    /** Runs the work queued for the sync engine (CalUpdateService) and the enrichment service, until none is left. */
    private static void runQueuedWork() throws Exception {
        // Both service classes are passed in one call, so draining continues until neither has
        // work left. Draining the sync engine alone could leave enrichment work that a sync
        // queued.
        AppJobs.runJobs(CalUpdateService.class, EvUtilEnrichEvent.class);
    }

    /** The stub's events of the signed-in user with this title. */
    private static List<JSONObject> serverEvents(String title) throws Exception {
        // The owner check keeps other accounts' events out of the result, since events of all
        // users are read from one "events" list. Both the owner id and the title must match.
        long uid = Tech149Session.getActiveSession().getUserId();
        return AppTest.stubList("events", "events", e -> e.optLong("owner") == uid && title.equals(e.optString("title")));
    }

    /** The stub's category of the signed-in user with this title. */
    private static JSONObject serverCategory(String title) throws Exception {
        // Categories are read from a list named after the user's id as a string, not from a shared
        // list. The first match is returned, and an empty result fails the test with the title as
        // the message instead of throwing an index error.
        List<JSONObject> found = AppTest.stubList("categories", String.valueOf(Tech149Session.getActiveSession().getUserId()),
                c -> title.equals(c.optString("title")));
        assertFalse("category " + title, found.isEmpty());
        return found.get(0);
    }

    /** The rows of one table of the app's provider. */
    private static List<ContentValues> rows(String table, String title) {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.oblavia.live/" + table), null, title == null ? null : "title=?",
                title == null ? null : new String[] {title}, "_id")) {
            // A null cursor counts as an empty table. Each row is copied into its own
            // ContentValues, so the values stay readable after try-with-resources closes the
            // cursor.
            while (c != null && c.moveToNext()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                rows.add(v);
            }
        }
        return rows;
    }

    /** The rows of the app's events table with this title. */
    private static List<ContentValues> storedEvents(String title) {
        return rows("events", title);
    }

    /**
     * Returns the row with the lowest _id for the title, or null when none exists. Tests use null
     * to show that an event was never saved or was renamed away.
     */
    private static ContentValues storedEvent(String title) {
        List<ContentValues> rows = storedEvents(title);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The server's id of the user's default event calendar. */
    private static long calendarServerId() {
        // Parses the default calendar's external id string as a long. This throws
        // NumberFormatException if that id is not numeric, so it is only called after signedInHome
        // has signed in.
        return Long.parseLong(AppTest.defaultCalendar(2).getExternalId());
    }

    /**
     * Opens screen 0, expecting MainFragment, then settles pending UI work so the home title bar
     * buttons exist before a test taps them.
     */
    private static MainActivity signedInHome() throws Exception {
        MainActivity activity = AppTest.signIn();
        AppTest.open(activity, 0, MainFragment.class);
        AppTest.settle();
        return activity;
    }

    /** All text shown under root, joined by '|'. */
    private static String texts(View root) {
        // collectText ends every text with '\n'. Turning those into '|' gives one string in which
        // a test can match a complete text, such as the title followed by '|', and not just any
        // longer text that begins with it.
        StringBuilder sb = new StringBuilder();
        collectText(root, sb);
        return sb.toString().replace('\n', '|');
    }

    /** All text shown in the latest dialog. */
    private static String dialogText() {
        // Fails the test with a message when no dialog has been shown yet, instead of a
        // NullPointerException on the next line.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog shows", d);
        StringBuilder sb = new StringBuilder();
        // Starting from the window's decor view collects the title, message and button texts
        // alike. Unlike texts, the lines stay separated by '\n'.
        collectText(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collectText(View v, StringBuilder sb) {
        collectText(v, sb, true);
    }

    /**
     * Depth-first walk: a TextView's text is appended before its children are visited, so the
     * output follows layout order. With shownOnly false, hidden views are included too.
     */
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

    /** Sets the shown time picker dialog to hour:minute and confirms it. */
    private static void setTime(int hour, int minute) {
        // Assumes the latest dialog is the time picker that the previous tap opened. If the tap
        // opened something else, the cast throws ClassCastException.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // on a device nothing in the dialog holds focus in touch mode; under Robolectric the hour field does,
        // and losing it later would restore the hour it showed on opening
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        // updateTime takes a 24-hour hour, so setTime(9, 30) means 09:30 and setTime(21, 0) would
        // mean 21:00, whatever display mode the picker uses.
        dialog.updateTime(hour, minute);
        // Only the positive button hands the time to the editor's listener. settle then lets the
        // editor redraw its fields before the caller's next tap.
        AppTest.press(DialogInterface.BUTTON_POSITIVE);
        AppTest.settle();
    }

    /** Adds an event through the editor, as the "+" button does, and pushes it to the server. */
    private static void addEvent(MainActivity activity, String title, long recurrence) throws Exception {
        openNewEventEditor(activity);
        AppTest.type(screen(activity), R.id.event_title, title);
        // A recurrence of 0 or less skips the repeat picker. A positive value is picked under the
        // "setRecurrence" dialog tag and saved with that dialog's own save button before the event
        // is saved.
        if (recurrence > 0) {
            tap(screen(activity), R.id.event_recurrence);
            pick(activity, "setRecurrence", recurrence);
            tapDialog(activity, "setRecurrence", R.id.listpicker_save);
        }
        save(activity);
        // Ends by draining queued work, so the event already has its server copy and external id
        // when the caller continues. Tests that check the unsynced state use newEventEditor and
        // save instead.
        runQueuedWork();
    }

    /** Opens the event list (screen 14) and taps the first row showing this event. */
    private static void tapInList(MainActivity activity, String title) throws Exception {
        // The list adapter fills after the screen opens, so the row is searched for repeatedly,
        // for up to 5000 ms, and the test fails with the title if it never appears.
        AppTest.open(activity, 14, CalEventListFragment.class);
        android.widget.ListView list = screen(activity).findViewById(R.id.eventList_listView);
        // A one-element array lets the lambda record the position it found, since a lambda can
        // only capture effectively final locals.
        int[] row = {-1};
        assertTrue("row " + title + " listed", AppTest.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Items that are null or carry no event are skipped. The first item whose event
                // title equals the argument wins, so with several matching occurrences the
                // earliest in adapter order is tapped.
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
        // Only the enrichment jobs are run here, between building the row view and the click. The
        // screen the click opens therefore finds that data already stored.
        AppJobs.runJobs(EvUtilEnrichEvent.class);
        // performItemClick gets the row view, its position and the adapter's own id, the same
        // three values a real tap passes to the list's item listener.
        list.performItemClick(rowView, row[0], list.getAdapter().getItemId(row[0]));
        AppTest.settle();
    }

    /** Opens the event's detail from the list, and from it the share options. */
    private static void openShareOptions(MainActivity activity, String title) throws Exception {
        tapInList(activity, title);
        // Each screen change is awaited for up to 5000 ms, because fragment transactions complete
        // after the tap returns.
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ViewEventFragment, 5000));
        tap(screen(activity), R.id.eventViewAction_shareLayout);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventShareOptionsFragment, 5000));
    }

    /** Taps the share option with this header. */
    private static void shareOption(MainActivity activity, int header) {
        // Finds the row whose text equals the header string and clicks that row's
        // eventTeaser_button child, not the row itself.
        rowChild(screen(activity), activity.getString(header), R.id.eventTeaser_button).performClick();
    }

    /** Taps the event in the list with the actions dialog chosen as the event view style, and taps one action. */
    private static void eventAction(MainActivity activity, String title, int action) throws Exception {
        com.oblavia.android.apps.live.calutil.EventActions2.setViewStyle(activity, 1);
        tapInList(activity, title);
        // The dialog is looked up by its "eventAction_dialog" tag. Because view style 1 was set
        // just before the tap, this is the dialog the tap opened.
        View dialog = AppTest.fragment(activity, "eventAction_dialog", DialogFragment.class).getView();
        View v = dialog.findViewById(action);
        // The action must be both shown and clickable before it is clicked. An action hidden or
        // disabled for this event then fails the assertion, where a bare performClick would just
        // return false.
        assertTrue(v.isShown() && v.hasOnClickListeners());
        v.performClick();
        AppTest.settle();
    }

    /** Signs up, opens the editor for a new event from home and types its title. */
    private static MainActivity newEventEditor(String title) throws Exception {
        MainActivity activity = signedInHome();
        openNewEventEditor(activity);
        // Only the title is typed. Start, end and every other field keep the editor's defaults
        // unless a test sets them.
        AppTest.type(screen(activity), R.id.event_title, title);
        return activity;
    }

    private static CalEventEditFragment openNewEventEditor(MainActivity activity) {
        // The home screen's right title-bar button opens the editor for a new event. The cast on
        // the return line relies on the wait having asserted the fragment type.
        tap(activity, R.id.titleBar_buttonRight);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));
        return (CalEventEditFragment) AppTest.shown(activity);
    }

    private static void save(MainActivity activity) {
        // The right title-bar text saves. settle runs the UI follow-up but no queued jobs, so
        // after save the row exists locally and has not been pushed yet.
        tap(activity, R.id.titleBar_textRight);
        AppTest.settle();
    }

    private static long millis(int year, int month, int day, int hour, int minute) {
        // clear() drops every field of the current time, milliseconds included. For example,
        // millis(y, Calendar.MARCH, 14, 9, 30) is 14 March of year y at exactly 09:30:00.000 in
        // the default time zone. Months are zero-based, with Calendar.MARCH equal to 2.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void addEventStoresItAndPushesItToTheServer() throws Exception {
        MainActivity activity = newEventEditor("Team lunch");
        View root = screen(activity);
        AppTest.type(root, R.id.event_locationText, "Main Street 1");
        AppTest.type(root, R.id.event_notes, "bring slides");
        // Using the next calendar year keeps the picked date in the future whenever the test runs.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;

        tap(root, R.id.event_dtStartDate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate only moves the picker. The positive button press that follows is what passes
        // the date to the editor.
        date.updateDate(year, Calendar.MARCH, 14);
        AppTest.press(DialogInterface.BUTTON_POSITIVE);
        AppTest.settle();
        tap(root, R.id.event_dtStartTime);
        setTime(9, 30);
        tap(root, R.id.event_dtEndTime);
        setTime(11, 0);
        save(activity);

        // A successful save closes the editor and returns to home.
        assertTrue(AppTest.shown(activity) instanceof MainFragment);
        ContentValues row = storedEvent("Team lunch");
        assertNotNull(row);
        assertEquals("Main Street 1", row.getAsString("location_text"));
        assertEquals("bring slides", row.getAsString("description"));
        assertEquals(millis(year, Calendar.MARCH, 14, 9, 30), (long) row.getAsLong("dt_start"));
        // The end keeps the start date set above, because only its time was picked: 14 March at
        // 11:00.
        assertEquals(millis(year, Calendar.MARCH, 14, 11, 0), (long) row.getAsLong("dt_end"));

        runQueuedWork();
        List<JSONObject> server = serverEvents("Team lunch");
        assertEquals(1, server.size());
        assertEquals(millis(year, Calendar.MARCH, 14, 9, 30), server.get(0).getLong("dt_start"));
        assertEquals("Main Street 1", server.get(0).getString("location_text"));
        row = storedEvent("Team lunch");
        // After the sync, the row's external_id holds the server's numeric id as a string, and
        // dirty has dropped to 0.
        assertEquals(String.valueOf(server.get(0).getLong("id")), row.getAsString("external_id"));
        assertEquals(0, (int) row.getAsInteger("dirty"));
    }

    @Test
    public void titleFieldSuggestsAnEarlierTitle() throws Exception {
        MainActivity activity = signedInHome();
        // The earlier event is stored first, so its title is in the editor's title adapter when
        // the new editor opens.
        AppTest.addEvent(activity, "Dentist visit", AppTest.minutesAhead(60), AppTest.minutesAhead(120));
        openNewEventEditor(activity);
        android.widget.AutoCompleteTextView title = screen(activity).findViewById(R.id.event_title);
        // The adapter's earlier titles load after the editor opens. Typing before they arrive
        // would filter an empty list.
        assertTrue(AppTest.waitFor(() -> title.getAdapter().getCount() > 0, 5000));
        title.requestFocus();
        AppTest.type(screen(activity), R.id.event_title, "Den");
        AppTest.settle();
        // on a device the focused window opens the list when filtering ends; under Robolectric the
        // window never has focus, so the list is opened as the filter would open it
        title.showDropDown();
        assertTrue("suggestions shown", title.isPopupShowing());
        // The first suggestion must be the complete earlier title, not the typed prefix.
        assertEquals("Dentist visit", title.getAdapter().getItem(0));
    }

    @Test
    public void editorPickersSetAllDayRemindersRepeatCategoryAndColour() throws Exception {
        MainActivity activity = newEventEditor("Training");
        tap(screen(activity), R.id.event_allDayToggle);
        assertEquals(View.INVISIBLE, screen(activity).findViewById(R.id.event_dtStartTime).getVisibility());

        tap(screen(activity), R.id.event_reminder);
        assertTrue(AppTest.shown(activity) instanceof CalEventReminderFragment);
        // Two reminders are checked, with the week before the day. The columns are still filled
        // smallest first: 1 day is 1440 minutes in reminder_min, and 7 × 1440 = 10080 minutes in
        // reminder_min2.
        clickInRow(screen(activity), "1 weeks before", R.id.settingsItem_checkBox);
        clickInRow(screen(activity), "1 days before", R.id.settingsItem_checkBox);
        tap(screen(activity), R.id.calEventDetail_close);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));

        tap(screen(activity), R.id.event_recurrence);
        // Picker value 3 is the one that gives the weekly rule asserted on the stored row.
        pick(activity, "setRecurrence", 3);
        tapDialog(activity, "setRecurrence", R.id.listpicker_save);

        tap(screen(activity), R.id.event_category);
        assertTrue(AppTest.waitFor(() -> findText(screen(activity), "Sport") != null, 5000));
        clickText(screen(activity), "Sport");
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));
        assertEquals("Sport", AppTest.text(screen(activity), R.id.event_category));

        tap(screen(activity), R.id.event_editColorLayout);
        assertTrue(AppTest.shown(activity) instanceof CalEventDetailColorFragment);
        View swatch = screen(activity).findViewById(R.id.color_item2);
        // The swatch's tag holds its colour as an Integer. It is read before the click so it can
        // be compared with the stored color column.
        int colour = (Integer) swatch.getTag();
        swatch.performClick();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));
        save(activity);

        ContentValues row = storedEvent("Training");
        assertEquals(1, (int) row.getAsInteger("all_day"));
        assertEquals(1440, (int) row.getAsInteger("reminder_min"));
        assertEquals(10080, (int) row.getAsInteger("reminder_min2"));
        assertTrue(row.getAsString("rrule"), row.getAsString("rrule").contains("FREQ=WEEKLY"));
        // The category is stored by its key, std_sport, not by the title shown in the editor.
        assertEquals("std_sport", row.getAsString("event_cat"));
        assertEquals(colour, (int) row.getAsInteger("color"));
        runQueuedWork();
        JSONObject server = serverEvents("Training").get(0);
        // The server's rrule must equal the stored one character for character, so the rule is
        // pushed unchanged.
        assertEquals(row.getAsString("rrule"), server.getString("rrule"));
        assertEquals("std_sport", server.getString("event_cat"));
    }

    @Test
    public void editorRefusesAnEndBeforeTheStartAndDiscardAsksFirst() throws Exception {
        MainActivity activity = newEventEditor("Never saved");
        tap(screen(activity), R.id.event_dtStartTime);
        setTime(10, 0);
        // The end text is kept before the bad pick so it can be compared afterwards: a refused end
        // must leave the field as it was.
        CharSequence end = ((TextView) screen(activity).findViewById(R.id.event_dtEndTime)).getText();
        tap(screen(activity), R.id.event_dtEndTime);
        // With the start at 10:00, 09:00 on the same day is earlier, so the editor shows the
        // end-before-start toast and keeps the old end.
        setTime(9, 0);
        assertEquals(activity.getString(R.string.calEvent_editMessageEndBeforeStart), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(end.toString(), ((TextView) screen(activity).findViewById(R.id.event_dtEndTime)).getText().toString());

        // The left title-bar area leaves the editor. Because fields were changed, the editor asks
        // before discarding them.
        tap(activity, R.id.titleBar_layoutLeft);
        assertTrue(dialogText().contains(activity.getString(R.string.calEvent_editMessageDiscardChanges)));
        // In this dialog the negative button discards. The editor closes to home, and no row with
        // the title was stored.
        AppTest.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof MainFragment, 5000));
        assertNull(storedEvent("Never saved"));
    }

    @Test
    public void actionsDialogEditChangesTheEventOnTheServer() throws Exception {
        MainActivity activity = signedInHome();
        addEvent(activity, "Review", 0);
        // The server id is read before the edit, to show later that the rename changes the same
        // server event rather than adding one.
        long serverId = serverEvents("Review").get(0).getLong("id");
        eventAction(activity, "Review", R.id.eventAction_editLayout);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));
        assertEquals("Review", ((TextView) screen(activity).findViewById(R.id.event_title)).getText().toString());
        AppTest.type(screen(activity), R.id.event_title, "Review v2");
        save(activity);

        // The edit changes the existing row in place: the old title is gone and exactly one row
        // has the new one.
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
        // The copy opens the ordinary editor. It is told apart from an edit only by the title bar
        // text.
        assertEquals(activity.getString(R.string.titlebar_CopyEvent),
                ((TextView) activity.findViewById(R.id.titleBar_textCenter)).getText().toString());
        save(activity);
        runQueuedWork();
        // Saving the copy adds a second local row and a second server event with the same title.
        assertEquals(2, storedEvents("Standup").size());
        assertEquals(2, serverEvents("Standup").size());

        eventAction(activity, "Standup", R.id.eventAction_deleteLayout);
        runQueuedWork();
        // On the server, deletion sets a deleted flag instead of removing the event: of the two
        // "Standup" events exactly one is flagged, while locally only one row remains.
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
        // The series row's _id is kept to check that an edited single occurrence points back to
        // it.
        long series = storedEvent("Daily").getAsLong("_id");

        eventAction(activity, "Daily", R.id.eventAction_editLayout);
        // For a repeated event, edit first asks for this occurrence or the series. The instance
        // button edits only the occurrence that was tapped.
        AppTest.fragment(activity, "eventEditInstance_dialog", DialogFragment.class).getView().findViewById(R.id.eventEditOrDelete_instance).performClick();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));
        AppTest.type(screen(activity), R.id.event_title, "Daily special");
        save(activity);
        ContentValues changed = storedEvent("Daily special");
        // The changed occurrence is stored as its own non-repeating row. ex_original_id links it
        // to the series, and its rrule is null.
        assertEquals(series, (long) changed.getAsLong("ex_original_id"));
        assertNull(changed.getAsString("rrule"));

        eventAction(activity, "Daily", R.id.eventAction_deleteLayout);
        androidx.fragment.app.DialogFragment ask = AppTest.fragment(activity, "eventDeleteInstance_dialog", DialogFragment.class);
        // The instance button of the delete question must carry the calEvent_deleteInstance text.
        assertEquals(activity.getString(R.string.calEvent_deleteInstance),
                ((TextView) ask.getView().findViewById(R.id.eventEditOrDelete_instance)).getText().toString());
        ask.getView().findViewById(R.id.eventEditOrDelete_instance).performClick();
        AppTest.settle();
        runQueuedWork();
        List<JSONObject> server = serverEvents("Daily");
        // Deleting one occurrence adds an exception event on the server with ex_deleted true. The
        // test relies on the series being at index 0 and the exception at index 1. Both the
        // deletion and the edited occurrence name the series through ex_original_id.
        assertEquals(2, server.size());
        assertTrue(server.get(1).getBoolean("ex_deleted"));
        assertEquals(server.get(0).getString("id"), server.get(1).getString("ex_original_id"));
        assertEquals(server.get(0).getString("id"), serverEvents("Daily special").get(0).getString("ex_original_id"));

        eventAction(activity, "Daily", R.id.eventAction_deleteLayout);
        AppTest.fragment(activity, "eventDeleteInstance_dialog", DialogFragment.class).getView().findViewById(R.id.eventEditOrDelete_event).performClick();
        AppTest.settle();
        runQueuedWork();
        // Deleting the whole series flags every event titled "Daily" as deleted. It also flags the
        // edited occurrence, which has a different title.
        for (JSONObject e : serverEvents("Daily")) {
            assertTrue(e.getBoolean("deleted"));
        }
        assertTrue(serverEvents("Daily special").get(0).getBoolean("deleted"));
    }

    @Test
    public void deleteQuestionOfARepeatedEventOutlivesARotation() throws Exception {
        MainActivity activity = signedInHome();
        addEvent(activity, "Daily", 1);
        eventAction(activity, "Daily", R.id.eventAction_deleteLayout);
        // recreate() rebuilds the activity as a rotation would. The delete question must come back
        // through the fragment manager of the new instance, not be lost with the old one.
        activity.recreate();
        AppTest.settle();
        // The rebuilt activity is the resumed MainActivity that is not the old object.
        MainActivity rotated = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).stream().filter(a -> a != activity).findFirst().get();
        View ask = AppTest.fragment(rotated, "eventDeleteInstance_dialog", DialogFragment.class).getView();
        // The restored header must still ask "event or instance", so the rebuilt dialog still
        // knows the event repeats.
        assertEquals(rotated.getString(R.string.calEvent_deleteEventOrInstance),
                ((TextView) ask.findViewById(R.id.eventEditOrDelete_header)).getText().toString());
    }

    @Test
    public void viewEventShowsDetailsAndOpensNearbyWeatherAndSettings() throws Exception {
        MainActivity activity = newEventEditor("Concert");
        AppTest.type(screen(activity), R.id.event_locationText, "Alexanderplatz, Berlin");
        save(activity);
        runQueuedWork();
        tapInList(activity, "Concert");
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ViewEventFragment, 5000));
        String shown = texts(screen(activity));
        assertTrue(shown, shown.contains("Concert|") && shown.contains("Alexanderplatz, Berlin"));
        assertTrue(screen(activity).findViewById(R.id.eventView_actionEditDelete).isShown());
        // The event is the user's own and carries no invitation, so the edit/delete actions are
        // shown and the RSVP actions are GONE.
        assertEquals(View.GONE, screen(activity).findViewById(R.id.eventView_actionRSVP).getVisibility());

        // the stand-in geocoder placed the event, so the nearby search sends its coordinates to venues.php
        clickText(screen(activity), activity.getString(R.string.calEvent_nearby));
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof VenueListFragment
                && findText(screen(activity), "Bridge Bistro") != null, 5000));
        activity.onBackPressed();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ViewEventFragment, 5000));

        // The weather row is labelled with the coordinates the event was placed at. It only shows
        // once the enrichment run inside tapInList has finished.
        clickText(screen(activity), "Weather in 52.520°N 13.410°E");
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof WeatherDetailFragment
                && findText(screen(activity), "Next 24 hours") != null, 5000));
        activity.onBackPressed();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ViewEventFragment, 5000));

        screen(activity).findViewById(R.id.eventView_sectionHeaderSettingsIcon).performClick();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof PersonalizeEventInfoFragment, 5000));
    }

    @Test
    public void aVenuePushRestartsTheAgeOfAnExpiredNearbySearch() throws Exception {
        MainActivity activity = newEventEditor("Lunch");
        AppTest.type(screen(activity), R.id.event_locationText, "Alexanderplatz, Berlin");
        save(activity);
        runQueuedWork();
        // The nearby action stores a venue search for the event's coordinates. The rows read below
        // come from it.
        eventAction(activity, "Lunch", R.id.eventAction_nearbyLayout);
        assertTrue(AppTest.waitFor(() -> findText(screen(activity), "Bridge Bistro") != null, 5000));
        activity.onBackPressed();
        assertTrue(AppTest.waitFor(() -> !(AppTest.shown(activity) instanceof VenueListFragment), 5000));

        // the cached search grows old, then the server's venue push refreshes it, again enriched
        ContentValues search = rows("venues_search", null).get(0);
        // Setting update_timestamp to 0 on every venue search row makes each one as old as
        // possible, so findCached would call it expired.
        ContentValues old = new ContentValues();
        old.put("update_timestamp", 0L);
        activity.getContentResolver().update(VenuesContract.VenueSearchContract.defaultUri, old, null, null);
        // The push names the cached search by its lat_lng_100 key and its category, the same pair
        // findCached looks it up by.
        AppJobs.push("type", "reload", "subtype", "15", "text1", search.getAsString("lat_lng_100"),
                "text2", search.getAsString("category"));
        // No runQueuedWork follows the push, so this assertion relies on AppJobs.push having
        // finished the reload, which writes a fresh update time.
        assertFalse(VenueSearch.findCached(activity, VenueSearch.parseLatLng100(search.getAsString("lat_lng_100")),
                search.getAsString("category")).isExpired());
    }

    @Test
    public void guestsAreInvitedListedAndMailed() throws Exception {
        MainActivity activity = newEventEditor("Kickoff");
        AppTest.type(screen(activity), R.id.event_attendeesEditText, "bob@mail.example, ");
        save(activity);
        // Saving an event with a guest first asks whether to send invitations. The positive button
        // sends them and completes the save.
        assertTrue(dialogText().contains(activity.getString(R.string.calEvent_editMessageSendInvitations)));
        AppTest.press(DialogInterface.BUTTON_POSITIVE);
        runQueuedWork();
        JSONArray guests = serverEvents("Kickoff").get(0).getJSONArray("attendees");
        // Exactly one attendee is pushed, with the typed address as its email.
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
            // Views built by getView are never attached to a window, and a detached view reports
            // isShown false. Hidden text is therefore collected too, or no row would ever match.
            collectText(list.getAdapter().getView(i, null, list), sb, false);
            bob = sb.toString().contains("bob@mail.example") ? i : -1;
        }
        assertTrue("bob listed", bob >= 0);
        // Mail stays disabled until a guest in the list is selected.
        assertFalse(screen(activity).findViewById(R.id.calEventMessage_sendEMailButton).isEnabled());
        list.performItemClick(list.getAdapter().getView(bob, null, list), bob, list.getAdapter().getItemId(bob));
        AppTest.settle();
        tap(screen(activity), R.id.calEventMessage_sendEMailButton);
        Intent mail = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail intent is addressed to the selected guest and takes the event title as its
        // subject.
        assertEquals("bob@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Kickoff", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aGuestTypedTwiceIsInvitedOnce() throws Exception {
        MainActivity activity = newEventEditor("Retro");
        // The same address typed twice must produce a single attendee on the server.
        AppTest.type(screen(activity), R.id.event_attendeesEditText, "bob@mail.example, bob@mail.example, ");
        save(activity);
        AppTest.press(DialogInterface.BUTTON_POSITIVE);
        runQueuedWork();
        assertEquals(1, serverEvents("Retro").get(0).getJSONArray("attendees").length());
    }

    @Test
    public void trialUserGetsAMessageInsteadOfTheGuestEditor() throws Exception {
        MainActivity activity = AppTest.start();
        // Screen 46 is opened expecting RegisterOptionsFragment, where a trial account is
        // registered instead of signing in with a full one.
        AppTest.open(activity, 46, RegisterOptionsFragment.class);
        AppTest.registerTrial(activity);
        assertTrue(Tech149Session.isTrialUser());
        AppTest.open(activity, 0, MainFragment.class);
        openNewEventEditor(activity);
        // For a trial user the guest field is GONE, and a separate attendeesTrial view takes the
        // tap and explains why.
        assertEquals(View.GONE, screen(activity).findViewById(R.id.event_attendeesEditText).getVisibility());
        tap(screen(activity), R.id.event_attendeesTrial);
        assertTrue(dialogText().contains(activity.getString(R.string.calEvent_editMessageGuestsInTrial)));
        // The explanation dialog is dismissed directly, because only its text matters here.
        ShadowDialog.getLatestDialog().dismiss();

        // sharing its calendar asks a trial user to make an account first
        AppTest.type(screen(activity), R.id.event_title, "Trial picnic");
        // No runQueuedWork follows, so the share options are reached with an event that exists
        // only locally.
        save(activity);
        openShareOptions(activity, "Trial picnic");
        shareOption(activity, R.string.calEvent_shareOptionCalendarHeader);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ConvertTrialOptionsFragment, 5000));
    }

    @Test
    public void categoriesAreAddedUsedAndDeleted() throws Exception {
        MainActivity activity = newEventEditor("Match");
        tap(screen(activity), R.id.event_category);
        assertTrue(AppTest.waitFor(() -> findText(screen(activity), "Sport") != null, 5000));
        // On the category list, the title bar's right button adds a new category.
        tap(activity, R.id.titleBar_buttonRight);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CategoryEditFragment, 5000));
        AppTest.type(screen(activity), R.id.categoryEdit_title, "Chess");
        tap(screen(activity), R.id.categoryEdit_iconButton);
        // The icon picker is a dialog fragment tagged "icon". Its first list row is built with
        // getView, and the first item's tag holds the icon name that is compared with icon_url
        // below.
        android.widget.ListView icons = AppTest.fragment(activity, "icon", DialogFragment.class).getDialog().findViewById(R.id.iconPicker_listView);
        View iconRow = icons.getAdapter().getView(0, null, icons);
        String icon = (String) iconRow.findViewById(R.id.icon_item1).getTag();
        iconRow.findViewById(R.id.icon_item1).performClick();
        AppTest.settle();
        tap(screen(activity), R.id.categoryEdit_durationButton);
        // 45 is picked under the "pickNewEventDuration" tag. It is checked as the server's
        // def_duration and as the event's length in minutes.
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
        // Picking the category sets the end from its default duration: 45 minutes × 60000 ms =
        // 2,700,000 ms after the start.
        assertEquals(45 * 60000L, row.getAsLong("dt_end") - row.getAsLong("dt_start"));

        // deleting a category in use asks first
        openNewEventEditor(activity);
        tap(screen(activity), R.id.event_category);
        assertTrue(AppTest.waitFor(() -> findText(screen(activity), "Chess") != null, 5000));
        // The row's chevron opens the category editor instead of picking the category for the
        // event.
        rowChild(screen(activity), "Chess", R.id.eventViewItem_chevron).performClick();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CategoryEditFragment, 5000));
        tap(screen(activity), R.id.categoryEdit_deleteLayout);
        assertTrue(dialogText().contains(activity.getString(R.string.categoryEdit_deleteTitle)));
        AppTest.press(DialogInterface.BUTTON_POSITIVE);
        runQueuedWork();
        // A deleted category stays on the server with deleted set to 1.
        assertEquals(1, serverCategory("Chess").getInt("deleted"));
    }

    @Test
    public void categoryKeepsTypedNotesWhenWeatherIsToggled() throws Exception {
        MainActivity activity = newEventEditor("Match");
        tap(screen(activity), R.id.event_category);
        assertTrue(AppTest.waitFor(() -> findText(screen(activity), "Sport") != null, 5000));
        tap(activity, R.id.titleBar_buttonRight);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CategoryEditFragment, 5000));
        AppTest.type(screen(activity), R.id.categoryEdit_title, "Chess");
        AppTest.type(screen(activity), R.id.categoryEdit_notes, "Bring the board");
        // Toggling the weather forecast switch after typing notes must not reset them. The server
        // copy must still hold the typed text.
        tap(screen(activity), R.id.categoryEdit_showWeatherForecast);
        save(activity);
        runQueuedWork();
        assertEquals("Bring the board", serverCategory("Chess").getString("notes"));
    }

    @Test
    public void shareOffersTheCalendarOrTheEventAsImageOrText() throws Exception {
        MainActivity activity = signedInHome();
        addEvent(activity, "Picnic", 0);
        openShareOptions(activity, "Picnic");
        shareOption(activity, R.string.calEvent_shareOptionCalendarHeader);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalendarShareFragment, 5000));
        activity.onBackPressed();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventShareOptionsFragment, 5000));
        shareOption(activity, R.string.calEvent_shareOptionSingleEventHeader);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventDoShareFragment, 5000));
        // waitFor with a condition that is never true simply passes 1000 ms, giving the share
        // screen's background work time to finish before the share button is tapped. Its result is
        // ignored.
        AppTest.waitFor(() -> false, 1000);
        tap(screen(activity), R.id.calEventDoShare_share);
        // The started activity is a chooser. The ACTION_SEND intent being checked is carried in
        // its EXTRA_INTENT.
        Intent send = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // Shared as an image, the JPEG travels as an EXTRA_STREAM Uri.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The row's button switches the share type. The next share must then be plain text
        // containing the title.
        rowChild(screen(activity), activity.getString(R.string.calEvent_doShareSetType), R.id.settingsItem_button).performClick();
        AppTest.settle();
        tap(screen(activity), R.id.calEventDoShare_share);
        send = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Picnic"));
    }

    @Test
    public void withoutPlayServicesTheMapStaysOffAndTheMapScreenSaysWhy() throws Exception {
        MainActivity activity = newEventEditor("Museum");
        AppTest.type(screen(activity), R.id.event_locationText, "Museumsinsel, Berlin");
        // the place search needs Play services: the editor hides its button
        assertEquals(View.GONE, screen(activity).findViewById(R.id.calEvent_locationSearch).getVisibility());
        save(activity);
        runQueuedWork();
        com.oblavia.android.apps.live.calutil.EventActions2.setViewStyle(activity, 1);
        tapInList(activity, "Museum");
        View dialog = AppTest.fragment(activity, "eventAction_dialog", DialogFragment.class).getView();
        // Without Play services the map action has no click listener, while nearby still has one.
        assertFalse(dialog.findViewById(R.id.eventAction_mapLayout).hasOnClickListeners());
        assertTrue(dialog.findViewById(R.id.eventAction_nearbyLayout).hasOnClickListeners());

        AppTest.open(activity, 9, CalEventMapFragment.class);
        // The map view stays INVISIBLE on the map screen, and a fragment tagged "149 Live" must be
        // present in the activity.
        assertEquals(View.INVISIBLE, screen(activity).findViewById(R.id.mapview).getVisibility());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("149 Live"));
    }

    @Test
    public void attachmentsNeedProAndThenArePicked() throws Exception {
        MainActivity activity = signedInHome();
        AppJobs.startUpProviders();
        openNewEventEditor(activity);
        clickText(screen(activity), activity.getString(R.string.calEvent_addAttachment));
        // Without a purchase, adding an attachment first asks. The positive button leads to the
        // pro upgrade screen.
        assertTrue(dialogText().contains(activity.getString(R.string.calEvent_addAttachmentNoPurchase)));
        AppTest.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ConvertProVersionFragment, 5000));
        activity.onBackPressed();
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));

        AppTest.purchasePro(activity);
        clickText(screen(activity), activity.getString(R.string.calEvent_addAttachment));
        // After the purchase, the picker is launched for a result through a chooser whose
        // EXTRA_INTENT is ACTION_GET_CONTENT. The result is delivered against the chooser intent
        // itself.
        Intent chooser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        // A real file is written to the cache dir, so the editor can resolve its name from the
        // returned file Uri.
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
        // Exactly one extra-property row is stored, with prop_type 3, the file name, and the saved
        // event's _id.
        assertEquals(3, (int) props.get(0).getAsInteger("prop_type"));
        assertEquals("agenda.txt", props.get(0).getAsString("name"));
        assertEquals(storedEvent("Board meeting").getAsLong("_id"), props.get(0).getAsLong("event_id"));
    }

    @Test
    public void calendarPickerMovesANewEventToAnotherCalendar() throws Exception {
        MainActivity activity = newEventEditor("Offsite");
        tap(screen(activity), R.id.event_calendar);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalendarEventDefaultFragment, 5000));
        // On the calendar picker, the right title-bar button creates a new calendar.
        tap(activity, R.id.titleBar_buttonRight);
        AppTest.settle();
        assertTrue(AppTest.shown(activity) instanceof com.oblavia.android.apps.live.calendar.edit.CalendarEditFragment);
        // The calendar editor's first EditText is taken as its name field.
        android.widget.EditText name = firstEdit(screen(activity));
        name.setText("Team");
        save(activity);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalendarEventDefaultFragment, 5000));
        // Checking the new calendar's row chooses it for the event before the picker is closed.
        clickInRow(screen(activity), "Team", R.id.settingsItem_checkBox);
        tap(screen(activity), R.id.calEventDetail_close);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalEventEditFragment, 5000));
        assertEquals("Team", ((TextView) screen(activity).findViewById(R.id.event_calendar)).getText().toString());
        save(activity);
        runQueuedWork();
        com.oblavia.android.apps.live.model.Tech149Calendar team = null;
        for (com.oblavia.android.apps.live.model.Tech149Calendar c : com.oblavia.android.apps.live.model.Tech149Calendar
                .getCachedCalendars(activity, Tech149Session.getActiveSession().getUserId())) {
            // Finds the new calendar by name among the cached calendars. The last match wins, and
            // if none matches, team stays null and the next line throws NullPointerException.
            team = "Team".equals(c.getCalName()) ? c : team;
        }
        assertEquals(team.getCacheId(), (long) storedEvent("Offsite").getAsLong("cal_id"));
        // Locally the event refers to the calendar by its cache id, and on the server by its
        // external id.
        assertEquals(team.getExternalId(), serverEvents("Offsite").get(0).getString("cal_id"));
    }

    @Test
    public void photoFromTheGalleryIsUploadedWithTheEvent() throws Exception {
        MainActivity activity = newEventEditor("Party");
        tap(screen(activity), R.id.event_editPhotoLayout);
        // The photo row starts ACTION_PICK for a result. The test answers it with the Uri of a PNG
        // it writes itself.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        java.io.File file = new java.io.File(activity.getCacheDir(), "party.png");
        // A 64 × 64 ARGB bitmap filled with one colour. PNG is lossless, so the quality argument
        // of 100 has no effect.
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3366CC);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        org.robolectric.Shadows.shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        AppTest.settle();
        save(activity);
        // Before the sync, the row already has an icon_url for the picked image.
        assertNotNull(storedEvent("Party").getAsString("icon_url"));
        runQueuedWork();
        String url = serverEvents("Party").get(0).getString("icon_url");
        // After the upload, the row's icon_url is replaced by the server's URL for the scaled
        // image, so both copies match.
        assertTrue(url, url.startsWith("http://images.example/i_scaled/events/"));
        assertEquals(url, storedEvent("Party").getAsString("icon_url"));
    }

    @Test
    public void actionsDialogCallsGuestsNearbyWeatherAndShare() throws Exception {
        // The title contains a phone number, which the call action finds in it.
        MainActivity activity = newEventEditor("Dinner, call 030 1234567");
        AppTest.type(screen(activity), R.id.event_locationText, "Kurfuerstendamm 10, Berlin");
        AppTest.type(screen(activity), R.id.event_attendeesEditText, "eve@mail.example, ");
        save(activity);
        // The negative button declines sending invitations. The event is still saved with its
        // guest.
        AppTest.press(DialogInterface.BUTTON_NEGATIVE);
        runQueuedWork();

        eventAction(activity, "Dinner, call 030 1234567", R.id.eventAction_callLayout);
        Intent dial = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The spaces inside the number are dropped in the tel: URI.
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
        long calId = calendarServerId();
        // a second user joins the calendar through a share key and adds an event inviting its owner
        String key = "key" + System.nanoTime();
        AppTest.apiOk("cal_manage.php", me.getSessionToken(), new JSONObject().put("request", "calendarShareKey")
                .put("cal_id", calId).put("share_key", key).put("cal_access", 600).put("cal_reConfirm", 2));
        JSONObject bobAccount = AppTest.newUser("Bob", "Stone");
        String bobMail = bobAccount.getString("email");
        String bob = bobAccount.getString("token");
        // With the second account's token, answering the share key joins that account to the
        // owner's calendar.
        AppTest.apiOk("cal_manage.php", bob, new JSONObject().put("request", "calendarShareRSVP").put("share_key", key));
        // The start is the second whole hour after now. For example, at 10:20 the division floors
        // to hour 10, and +2 gives 12:00, so the event starts between one and two hours ahead.
        long start = (System.currentTimeMillis() / 3600000L + 2) * 3600000L;
        AppTest.apiOk("cal_manage.php", bob, new JSONObject().put("request", "eventAdd").put("cal_server_id", calId)
                .put("client_id", 1).put("title", "Budget").put("dt_start", start).put("dt_end", start + 3600000L)
                .put("timezone", "UTC").put("type", 2).put("status", 3).put("has_attendee", 1)
                .put("attendees", new JSONArray().put(new JSONObject().put("email", me.getUserEmail()).put("status", 3))));
        // The sync notification push makes the app fetch the calendar. runQueuedWork then brings
        // in the event the other member added.
        AppJobs.push("type", "syncNotification", "text1", "149_calendar");
        runQueuedWork();

        // the invitation is answered in the actions dialog, then again on the detail screen
        eventAction(activity, "Budget", R.id.rsvp_acceptLayout);
        runQueuedWork();
        // The test expects the invitee status 1 after accepting in the actions dialog, and 4 after
        // the tentative answer on the detail screen.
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
        // On the detail screen, the calendar row is labelled with the owner's name. Because the
        // calendar now has two members, it opens the history list.
        clickText(screen(activity), "Ann Lee");
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof CalendarHistoryFragment
                && findText(screen(activity), "Bob Stone added \u201cBudget\u201d") != null, 5000));

        // members of the calendar cannot be invited as guests
        AppTest.open(activity, 0, MainFragment.class);
        openNewEventEditor(activity);
        AppTest.type(screen(activity), R.id.event_title, "Review with Bob");
        AppTest.type(screen(activity), R.id.event_attendeesEditText, bobMail + ", ");
        save(activity);
        // A guest who is a member of the chosen calendar is refused: save shows the audience
        // message, stays in the editor and stores nothing.
        assertTrue(dialogText().contains(activity.getString(R.string.calEvent_editMessageAudienceAttendees)));
        assertTrue(AppTest.shown(activity) instanceof CalEventEditFragment);
        assertNull(storedEvent("Review with Bob"));
    }

    /** The answer the signed-in user gave to the "Budget" invitation, as the server has it. */
    private static int budgetAnswer() throws Exception {
        // No owner filter is applied, because the other member created the event. Only the first
        // attendee is read, which here is the signed-in user as the only invited guest.
        List<JSONObject> budget = AppTest.stubList("events", "events", e -> "Budget".equals(e.optString("title")));
        assertFalse("Budget on the server", budget.isEmpty());
        return budget.get(0).getJSONArray("attendees").getJSONObject(0).getInt("status");
    }

    @Test
    public void eventFromAnotherDeviceShowsPlaceInfoAndConference() throws Exception {
        MainActivity activity = signedInHome();
        Tech149Session me = Tech149Session.getActiveSession();
        long calId = calendarServerId();
        // The same whole-hour start as in the shared-calendar test.
        long start = (System.currentTimeMillis() / 3600000L + 2) * 3600000L;
        // Added with the user's own token, the event reaches the app through sync as if it came
        // from elsewhere. It carries a location id and one extra property of type 5 holding a
        // conference address.
        AppTest.apiOk("cal_manage.php", me.getSessionToken(), new JSONObject().put("request", "eventAdd")
                .put("cal_server_id", calId).put("client_id", 1).put("title", "Call with Ada").put("dt_start", start)
                .put("dt_end", start + 3600000L).put("timezone", "UTC").put("type", 2).put("status", 16)
                .put("location_text", "Pariser Platz 1, Berlin").put("location_id", "google:ChIJstub1")
                .put("xProps", new JSONArray().put(new JSONObject().put("client_id", 1).put("prop_type", 5)
                        .put("name", "Video meeting").put("url", "https://graph.service.example/conference/ada").put("state", 1))));
        AppJobs.push("type", "syncNotification", "text1", "149_calendar");
        runQueuedWork();
        tapInList(activity, "Call with Ada");
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ViewEventFragment
                && findText(screen(activity), "Location info") != null, 5000));
        // the conference data is fetched from the address the event carries
        assertTrue(AppTest.waitFor(() -> findText(screen(activity), "Video meeting") != null, 5000));
        String meet = null;
        // The join link is taken from the shown lines. If several lines match, the last one wins;
        // if none does, meet stays null and clickText has nothing to find.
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
        // The ways-to-join summary appears only after the conference data has been fetched. It
        // opens the conference screen with its dial-in section.
        assertTrue(AppTest.waitFor(() -> findText(screen(activity), "1 ways to join") != null, 5000));
        clickText(screen(activity), "1 ways to join");
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof com.oblavia.android.apps.live.ui.conference.GoogleConferenceFragment
                && findText(screen(activity), "Join by phone") != null, 5000));
    }
}
