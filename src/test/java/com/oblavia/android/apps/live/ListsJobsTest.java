/*
 * Robolectric UI tests sign in, drive screens through the AppTest helpers, and check three kinds
 * of outcome: rows in the app's content provider read through value(), intents and dialogs
 * captured by Robolectric shadows, and requests the stub server recorded. Every test starts with
 * AppTest.signIn(), and server-side events are injected with AppJobs.push. The class-level Config
 * installs AppJobs.QueueingJobScheduler as a shadow, and one test runs CalUpdateService jobs
 * explicitly through AppJobs.runJobs. List rows are found either by scanning adapter items (row,
 * birthdayRow) or by scanning laid-out children (notification). Many checks poll with
 * AppTest.waitFor, giving lists and provider rows time to update after the click that changes
 * them.
 */
package com.oblavia.android.apps.live;

import static com.oblavia.android.apps.live.AppJobs.push;
import static com.oblavia.android.apps.live.AppTest.clickInRow;
import static com.oblavia.android.apps.live.AppTest.clickText;
import static com.oblavia.android.apps.live.AppTest.findText;
import static com.oblavia.android.apps.live.AppTest.pick;
import static com.oblavia.android.apps.live.AppTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calutil.EventActions2;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.ToDoEventUtil;
import com.oblavia.android.apps.live.integration.CalendarSharing;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149DailyQuote;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** To-dos, birthdays, the notification list, daily quotes and greetings, insights, Pro, feedback and in-app messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppJobs.QueueingJobScheduler.class)
public class ListsJobsTest {
    /**
     * These are the provider tables the assertions read directly, apart from the screens, so a
     * check fails if the data was not stored even when a list looks right.
     */
    private static final Uri EVENTS = Uri.parse("content://com.oblavia.live/events");
    private static final Uri NOTIFICATIONS = Uri.parse("content://com.oblavia.live/notifications");
    private static final Uri CALENDARS = Uri.parse("content://com.oblavia.live/calendars");
    private static final Uri TODO_ITEMS = Uri.parse("content://com.oblavia.live/todo_items");

    /** The first value of column in the rows of uri matching selection, or null. */
    private static String value(MainActivity activity, Uri uri, String column, String selection, String... args) {
        // The projection is just the one column, so callers may pass an expression such as
        // count(*) as the column. Try-with-resources closes the cursor on every return path.
        try (Cursor c = activity.getContentResolver().query(uri, new String[] {column}, selection, args, null)) {
            // A null cursor or no match gives null. With several matches only the first row, in
            // the provider's default order since no sort order is given, counts. Values come back
            // as strings, so numeric columns are compared against strings such as "1" or "128".
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The list position of the row showing title, or -1. */
    private static int row(ListView list, String title) {
        // This reads the adapter the ListView has now, so a lookup after a data change sees the
        // new items even before rows are laid out.
        ListAdapter a = list.getAdapter();
        // A missing adapter yields -1 instead of failing, which lets waitFor keep polling until
        // the list is filled.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object item = a.getItem(i);
            // Only PaddedInstance items are compared and items of other types are skipped. The
            // first exact, case-sensitive title match wins, so duplicate titles resolve to the
            // earlier row; title must not be null.
            if (item instanceof PaddedInstance && title.equals(((PaddedInstance) item).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This clicks the row at position the way the ListView's own item click does, then lets the
     * app handle it.
     */
    private static void clickRow(ListView list, int position) {
        // It fails fast on -1, the not-found result of row and birthdayRow, instead of asking the
        // adapter for a view at a negative position.
        assertTrue(position >= 0);
        // The row's view is built from the adapter with no recycled view, so it works for rows
        // scrolled out of sight, and the position is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // AppTest.settle() runs after the click, as the tests do after other actions, before the
        // caller inspects what the click opened.
        AppTest.settle();
    }

    /** Adds a to-do through the edit screen that the list's "new" button opens. */
    private static ListView addToDo(MainActivity activity, String title, String subTask) {
        // This works from any screen: it opens the to-do list first, then the list's new button in
        // the title bar opens the edit screen.
        AppTest.open(activity, 40, ToDoListFragment.class);
        AppTest.tap(activity, R.id.titleBar_buttonRight);
        View edit = waitShown(activity, ToDoEditFragment.class).getView();
        AppTest.type(edit, R.id.event_title, title);
        // With a null subTask nothing is typed into the sub-task field and no sub-task row is
        // added.
        if (subTask != null) {
            AppTest.type(edit, R.id.calToDo_addSubTaskText, subTask);
            AppTest.click(edit, R.id.calToDo_addSubTaskAction);
        }
        // titleBar_textRight saves the edit screen, here and in the other edit flows of this
        // class, and the list is shown again afterwards.
        AppTest.tap(activity, R.id.titleBar_textRight);
        // The list is looked up on the fragment shown after saving, not on one found before
        // opening the editor, and callers keep using this returned view.
        ListView list = waitShown(activity, ToDoListFragment.class).getView().findViewById(R.id.toDoList_list);
        // It waits up to 5000 ms for the new title among the adapter items; a timeout fails with a
        // message naming the title.
        assertTrue("row " + title, AppTest.waitFor(() -> row(list, title) >= 0, 5000));
        return list;
    }

    /**
     * A to-do is created from the list teaser instead of the title-bar button and marked
     * unscheduled. The reminder control then only shows a message dialog, and saving stores the
     * title, a dt_start value and the sub-task.
     */
    @Test
    public void toDoAddedUnscheduledWithSubTaskShowsInList() throws Exception {
        MainActivity activity = AppTest.signIn();
        View listView = AppTest.open(activity, 40, ToDoListFragment.class).getView();
        AppTest.settle();
        AppTest.click(listView, R.id.toDoList_teaser);
        View edit = waitShown(activity, ToDoEditFragment.class).getView();
        AppTest.type(edit, R.id.event_title, "Buy milk");
        AppTest.type(edit, R.id.calToDo_addSubTaskText, "Oat milk");
        AppTest.click(edit, R.id.calToDo_addSubTaskAction);
        AppTest.click(edit, R.id.event_setUnscheduled);
        AppTest.click(edit, R.id.event_reminder);
        // The dialog is taken before its message is read so the same instance can be dismissed
        // before saving.
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.calToDo_editMessageReminderForUnscheduledTask), AppTest.dialogMessage());
        message.dismiss();
        AppTest.tap(activity, R.id.titleBar_textRight);

        ListView list = waitShown(activity, ToDoListFragment.class).getView().findViewById(R.id.toDoList_list);
        assertTrue(AppTest.waitFor(() -> row(list, "Buy milk") >= 0, 5000));
        String id = value(activity, EVENTS, "_id", "title=?", "Buy milk");
        // This is the exact dt_start stored for a to-do after event_setUnscheduled was tapped.
        assertEquals("-5708016000000", value(activity, EVENTS, "dt_start", "_id=?", id));
        assertEquals("Oat milk", value(activity, TODO_ITEMS, "name", "event_id=?", id));
    }

    /**
     * Order matters here: the sub-task is added before the title is typed. Deleting that sub-task
     * must not put the title field back to the empty value it had when the sub-task was added.
     */
    @Test
    public void deletingASubTaskKeepsTheTitleTypedSinceItWasAdded() throws Exception {
        MainActivity activity = AppTest.signIn();
        View listView = AppTest.open(activity, 40, ToDoListFragment.class).getView();
        AppTest.settle();
        AppTest.click(listView, R.id.toDoList_teaser);
        View edit = waitShown(activity, ToDoEditFragment.class).getView();
        AppTest.type(edit, R.id.calToDo_addSubTaskText, "Oat milk");
        AppTest.click(edit, R.id.calToDo_addSubTaskAction);
        AppTest.type(edit, R.id.event_title, "Buy milk");
        ViewGroup subTasks = edit.findViewById(R.id.calToDo_subTasksLayout);
        // Child 0 is the single sub-task row added above, and its delete icon is clicked directly
        // on the view.
        subTasks.getChildAt(0).findViewById(R.id.calToDoSubTaskItem_deleteIcon).performClick();
        assertEquals("Buy milk", AppTest.text(edit, R.id.event_title));
    }

    /**
     * One to-do is followed into its detail screen, where ticking its only sub-task and pressing
     * done are both checked in the provider. The completed-items toggle then hides and shows the
     * row, and the detail's share action opens the share options.
     */
    @Test
    public void toDoDetailTicksSubTaskAndDoneHidesItFromOpenList() throws Exception {
        MainActivity activity = AppTest.signIn();
        ListView list = addToDo(activity, "Call Bob", "Find number");
        clickRow(list, row(list, "Call Bob"));
        View view = waitShown(activity, ViewToDoFragment.class).getView();
        View subTask = ((ViewGroup) view.findViewById(R.id.toDoView_subTaskItems)).getChildAt(0);
        // The status icon of the first sub-task row is clicked in the detail screen itself,
        // without opening an edit screen.
        subTask.findViewById(R.id.calToDoSubTaskItem_statusIcon).performClick();
        AppTest.settle();
        // A ticked sub-task and a done to-do both store status 128, compared as a string because
        // value() returns strings.
        assertEquals("128", value(activity, TODO_ITEMS, "status", "name=?", "Find number"));
        AppTest.click(view, R.id.toDoViewAction_doneLayout);
        // Done returns to the to-do list; its ListView is kept as back and polled below while the
        // toggle changes what it shows.
        ListView back = waitShown(activity, ToDoListFragment.class).getView().findViewById(R.id.toDoList_list);
        assertEquals("128", value(activity, EVENTS, "status", "title=?", "Call Bob"));

        AppTest.settle();
        View listRoot = AppTest.shown(activity).getView();
        TextView toggle = listRoot.findViewById(R.id.toDoList_showCompleted);
        // The toggle's label names the action it will take. Right after done it reads the
        // hide-completed text, so completed to-dos are still shown and Call Bob is in the list.
        assertEquals(activity.getString(R.string.calToDo_listHideCompleted), toggle.getText().toString());
        // The first click hides completed to-dos, so the done Call Bob row leaves the adapter and
        // the label turns to show-completed; the second click brings the row back.
        toggle.performClick();
        assertTrue(AppTest.waitFor(() -> row(back, "Call Bob") < 0, 5000));
        assertEquals(activity.getString(R.string.calToDo_listShowCompleted), toggle.getText().toString());
        toggle.performClick();
        assertTrue(AppTest.waitFor(() -> row(back, "Call Bob") >= 0, 5000));

        // The row is looked up again, since positions can change after the list was filtered
        // twice.
        clickRow(back, row(back, "Call Bob"));
        AppTest.click(waitShown(activity, ViewToDoFragment.class).getView(), R.id.eventViewAction_shareLayout);
        waitShown(activity, CalEventShareOptionsFragment.class);
    }

    /** Taps the list row showing title and returns the actions dialog it opens (view style "dialog"). */
    private static Dialog actionsFor(MainActivity activity, ListView list, String title) {
        // This requires the actions view style set by EventActions2.setViewStyle(activity, 1),
        // which the tests that use it call first. It waits for the row, clicks it and returns the
        // dialog registered as eventAction_dialog.
        assertTrue("row " + title, AppTest.waitFor(() -> row(list, title) >= 0, 5000));
        clickRow(list, row(list, title));
        return AppTest.dialog(activity, "eventAction_dialog");
    }

    /**
     * A second to-do list is created through the model API. One to-do is saved to the default list
     * and one, with a sub-task, to Shopping, and both are checked in the provider before the list
     * screen is filtered down to Shopping.
     */
    @Test
    public void toDoGoesToTheChosenListAndTheListFilterShowsIt() throws Exception {
        MainActivity activity = AppTest.signIn();
        // The list is built and saved with the model classes under the signed-in user's id,
        // without the screens, so the editor's list chooser offers it.
        Tech149Calendar shopping = Tech149Calendar.createNewCalendar(Tech149Calendar.CONTENT_TODO);
        shopping.setCalName("Shopping");
        shopping.saveAndSync(activity, Tech149Session.getActiveSession().getUserId());
        // Call Bob goes to the list the edit screen chooses by default, which is the list the
        // filter later removes.
        addToDo(activity, "Call Bob", null);

        // addToDo leaves the to-do list on screen, so the title bar's new button is available
        // right away.
        AppTest.tap(activity, R.id.titleBar_buttonRight);
        View edit = waitShown(activity, ToDoEditFragment.class).getView();
        AppTest.type(edit, R.id.event_title, "Bread");
        AppTest.type(edit, R.id.calToDo_addSubTaskText, "Rye");
        AppTest.click(edit, R.id.calToDo_addSubTaskAction);
        AppTest.click(edit, R.id.event_calendar);
        View lists = waitShown(activity, CalendarEventDefaultFragment.class).getView();
        // This checks the Shopping row's checkbox in the list-choice screen; closing that screen
        // returns to the same edit screen with Shopping chosen.
        clickInRow(lists, "Shopping", R.id.settingsItem_checkBox);
        AppTest.click(lists, R.id.calEventDetail_close);
        waitShown(activity, ToDoEditFragment.class);
        AppTest.tap(activity, R.id.titleBar_textRight);
        View root = waitShown(activity, ToDoListFragment.class).getView();
        // The calendar id is looked up by name, so the check does not depend on the ids the
        // provider hands out.
        String shoppingId = value(activity, CALENDARS, "_id", "cal_name=?", "Shopping");
        assertEquals(shoppingId, value(activity, EVENTS, "cal_id", "title=?", "Bread"));
        // The sub-task row is found through the event id of Bread, showing the sub-task was saved
        // with the to-do in the other list.
        assertEquals("Rye", value(activity, TODO_ITEMS, "name", "event_id=?", value(activity, EVENTS, "_id", "title=?", "Bread")));
        ListView list = root.findViewById(R.id.toDoList_list);
        assertTrue(AppTest.waitFor(() -> row(list, "Bread") >= 0 && row(list, "Call Bob") >= 0, 5000));

        AppTest.click(root, R.id.toDoList_selectCalendars);
        // Picking Call Bob's list in the chooser takes that list out of the filter. After closing,
        // only Bread remains and the selector's label reads Shopping.
        pick(activity, "calChooser", Long.parseLong(value(activity, EVENTS, "cal_id", "title=?", "Call Bob")));
        AppTest.tapDialog(activity, "calChooser", R.id.listpicker_close);
        assertTrue(AppTest.waitFor(() -> row(list, "Call Bob") < 0, 5000));
        assertTrue(row(list, "Bread") >= 0);
        assertEquals("Shopping", ((TextView) root.findViewById(R.id.toDoList_selectCalendars)).getText().toString());
    }

    /**
     * Each row's actions dialog is used in turn: first to copy a to-do, then to edit one copy into
     * a weekly repeating to-do with a new title, then to delete both. The provider is checked
     * after each step.
     */
    @Test
    public void toDoActionsDialogCopiesEditsToWeeklyAndDeletes() throws Exception {
        MainActivity activity = AppTest.signIn();
        // With this style, row taps open the actions dialog that actionsFor expects.
        EventActions2.setViewStyle(activity, 1);
        ListView list = addToDo(activity, "Water plants", null);
        actionsFor(activity, list, "Water plants").findViewById(R.id.eventAction_copyLayout).performClick();
        View copy = waitShown(activity, ToDoEditFragment.class).getView();
        // The copy opens the normal edit screen with the copy title and the source's title already
        // filled in; saving it adds a second row.
        assertEquals(activity.getString(R.string.titlebar_CopyToDo), ((TextView) activity.findViewById(R.id.titleBar_textCenter)).getText().toString());
        assertEquals("Water plants", ((TextView) copy.findViewById(R.id.event_title)).getText().toString());
        AppTest.tap(activity, R.id.titleBar_textRight);
        list = waitShown(activity, ToDoListFragment.class).getView().findViewById(R.id.toDoList_list);
        // count(*) counts the rows with this title that are not deleted, and the poll runs until
        // the copy's row is stored.
        assertTrue(AppTest.waitFor(() -> "2".equals(value(activity, EVENTS, "count(*)", "title=? AND deleted=0", "Water plants")), 5000));

        // edit one: new title, repeating weekly
        actionsFor(activity, list, "Water plants").findViewById(R.id.eventAction_editLayout).performClick();
        View edit = waitShown(activity, ToDoEditFragment.class).getView();
        AppTest.type(edit, R.id.event_title, "Water cactus");
        AppTest.click(edit, R.id.event_recurrence);
        // Option 3 of the recurrence picker is chosen, and the stored rrule is then checked for
        // FREQ=WEEKLY.
        pick(activity, "setRecurrence", 3);
        AppTest.tapDialog(activity, "setRecurrence", R.id.listpicker_save);
        AppTest.tap(activity, R.id.titleBar_textRight);
        // The list shown after saving is a fresh view, kept as edited and used for both deletions
        // below.
        ListView edited = waitShown(activity, ToDoListFragment.class).getView().findViewById(R.id.toDoList_list);
        // Only the edited to-do has the new title; the other copy keeps the old one.
        String rrule = value(activity, EVENTS, "rrule", "title=?", "Water cactus");
        assertTrue(rrule, rrule.contains("FREQ=WEEKLY"));

        // a repeating to-do asks whether to delete this one or all; the other goes at once
        actionsFor(activity, edited, "Water cactus").findViewById(R.id.eventAction_deleteLayout).performClick();
        // For the repeating to-do, eventEditOrDelete_event in the instance dialog deletes it, and
        // its row stays in the provider with deleted set to 1.
        AppTest.tapDialog(activity, "eventDeleteInstance_dialog", R.id.eventEditOrDelete_event);
        assertEquals("1", value(activity, EVENTS, "deleted", "title=?", "Water cactus"));
        actionsFor(activity, edited, "Water plants").findViewById(R.id.eventAction_deleteLayout).performClick();
        // No instance dialog appears for the copy that does not repeat: the delete action removes
        // it directly, and settle runs before its deleted flag is read.
        AppTest.settle();
        assertEquals("1", value(activity, EVENTS, "deleted", "title=?", "Water plants"));
        // Both titles must leave the adapter, so rows marked deleted are not shown in the list.
        assertTrue(AppTest.waitFor(() -> row(edited, "Water plants") < 0 && row(edited, "Water cactus") < 0, 5000));
    }

    /** The first view under root whose tag is of the given type. */
    private static View tagged(View root, Class<?> type) {
        // The result depends on AppTest.find's search order. Daily-quote rows carry their
        // Tech149DailyQuote as the view tag, which is how the quote tests find a row and read its
        // quote back.
        return AppTest.find(root, v -> type.isInstance(v.getTag()));
    }

    /** The list position of the birthday row for title, or -1. */
    private static int birthdayRow(ListView list, String title) {
        // This is the same scan as row, but for birthday list items: it compares the title of each
        // BirthdayEntry's mEvent and skips items of other types.
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object item = a.getItem(i);
            if (item instanceof Tech149Instance.BirthdayEntry && title.equals(((Tech149Instance.BirthdayEntry) item).mEvent.getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A birthday is added through its edit screen, after checking that a name alone is rejected.
     * It is then opened to use the e-mail and SMS actions, and the greeting flow fetches quotes in
     * two languages and shares the chosen one by e-mail.
     */
    @Test
    public void birthdayAddedWithoutYearOpensDetailWithContactAndGreetings() throws Exception {
        MainActivity activity = AppTest.signIn();
        AppTest.open(activity, 17, CalBirthdayListFragment.class);
        AppTest.tap(activity, R.id.titleBar_buttonRight);
        View edit = waitShown(activity, BirthdayEventEditFragment.class).getView();
        AppTest.type(edit, R.id.calBirthday_editName, "Eva Marsh");
        // Saving with just a name shows the no-fields toast and keeps the edit screen up, so the
        // same edit view is filled in further below.
        AppTest.tap(activity, R.id.titleBar_textRight);
        assertEquals(activity.getString(R.string.calBirthday_editMessageNoFields), ShadowToast.getTextOfLatestToast());
        assertTrue(AppTest.shown(activity) instanceof BirthdayEventEditFragment);

        AppTest.click(edit, R.id.calBirthday_editDate);
        AppTest.settle();
        Dialog picker = AppTest.dialog(activity, "setBirthdayDate");
        // This toggles the picker's include-year row and confirms its date, which is the
        // without-year choice the test's name refers to.
        picker.findViewById(R.id.datePicker_layoutIncludeYear).performClick();
        picker.findViewById(R.id.datePicker_set).performClick();
        AppTest.settle();
        AppTest.type(edit, R.id.calBirthday_editEMail, "eva@mail.example");
        AppTest.type(edit, R.id.calBirthday_editMobile, "+4930123456");
        AppTest.tap(activity, R.id.titleBar_textRight);

        ListView list = waitShown(activity, CalBirthdayListFragment.class).getView().findViewById(R.id.calBirthday_list);
        assertTrue(AppTest.waitFor(() -> birthdayRow(list, "Eva Marsh") >= 0, 5000));
        clickRow(list, birthdayRow(list, "Eva Marsh"));
        View detail = waitShown(activity, ViewBirthdayFragment.class).getView();
        ViewGroup contact = detail.findViewById(R.id.eventView_contactItems);
        clickText(contact, activity.getString(R.string.detailAction_email));
        // Each contact action starts one activity; getNextStartedActivity consumes it, so the next
        // call sees the following intent.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("eva@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        clickText(contact, activity.getString(R.string.detailAction_sms));
        // The SMS action puts the mobile number into an smsto URI, which is checked as the
        // intent's data string.
        assertEquals("smsto:+4930123456", shadowOf(activity).getNextStartedActivity().getDataString());

        // greetings: a birthday quote from the server, sent as text to the birthday's e-mail
        clickText(contact, activity.getString(R.string.moduleAction_birthdayMessage));
        View greet = waitShown(activity, DailyQuoteShareFragment.class).getView();
        // This opens quote selection from the greeting screen; the select fragment is kept so its
        // view can be polled across reloads.
        clickInRow(greet, activity.getString(R.string.dailyQuote_shareSelectQuote), R.id.settingsItem_button);
        DailyQuoteSelectQuoteFragment select = waitShown(activity, DailyQuoteSelectQuoteFragment.class);
        // It waits up to 5000 ms for the first quote row, identified by the type of its tag.
        assertTrue(AppTest.waitFor(() -> tagged(select.getView(), Tech149DailyQuote.class) != null, 5000));
        // the language switched there and back before the German list came: the English list comes again
        View english = tagged(select.getView(), Tech149DailyQuote.class);
        View language = AppTest.rowChild(select.getView(), activity.getString(R.string.dailyQuote_selectLanguage), R.id.settingsItem_button);
        // Two clicks switch the language away and straight back, before the list requested by the
        // first switch has arrived.
        language.performClick();
        language.performClick();
        // The comparison is by view identity, so this waits until the rows are rebuilt, not for a
        // different quote text. The text check after it then requires the English quote again.
        assertTrue(AppTest.waitFor(() -> tagged(select.getView(), Tech149DailyQuote.class) != english, 5000));
        View quoteRow = tagged(select.getView(), Tech149DailyQuote.class);
        assertEquals(((Tech149DailyQuote) english.getTag()).getText(), ((Tech149DailyQuote) quoteRow.getTag()).getText());
        String quote = ((Tech149DailyQuote) quoteRow.getTag()).getText();
        // Choosing the quote returns to the greeting screen, whose view is fetched again from the
        // fragment now shown.
        quoteRow.performClick();
        greet = waitShown(activity, DailyQuoteShareFragment.class).getView();
        // The share type is switched in the greeting screen before closing it, and the share that
        // follows carries the quote as text.
        clickInRow(greet, activity.getString(R.string.calEvent_doShareSetType), R.id.settingsItem_button);
        AppTest.click(greet, R.id.calEventDetail_close);
        // The share goes out as a chooser intent that wraps the actual send intent in
        // EXTRA_INTENT, and the wrapped one is checked.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(quote));
        // The send intent is addressed to the birthday's e-mail entered earlier.
        assertEquals("eva@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** Saves a birthday on the given day of this month, as the birthday edit screen (F23) does. */
    private static void addBirthday(String name, int dayOfMonth) {
        // The year is fixed and the month is the current one, while Calendar.set keeps the time of
        // day from getInstance. The day must exist in this month, which holds for the 1st, the 2nd
        // and today as used by the caller.
        Calendar date = Calendar.getInstance();
        date.set(1990, date.get(Calendar.MONTH), dayOfMonth);
        AppTest.addBirthday(name, date);
    }

    /**
     * Two birthdays are added this month through the model, and the list is checked in name order,
     * then in date order. The test also checks that the only birthday calendar cannot be
     * deselected, then renames and deletes one birthday through the actions dialog.
     */
    @Test
    public void birthdayListSortsAndItsActionsEditAndDelete() throws Exception {
        MainActivity activity = AppTest.signIn();
        EventActions2.setViewStyle(activity, 1);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Ada's day never equals today: it is the 1st, or the 2nd when today is the 1st, so the
        // two birthdays never share a date.
        int adaDay = today == 1 ? 2 : 1;
        addBirthday("Ada Brook", adaDay);
        addBirthday("Eva Marsh", today);
        View root = AppTest.open(activity, 17, CalBirthdayListFragment.class).getView();
        ListView list = root.findViewById(R.id.calBirthday_list);
        assertTrue(AppTest.waitFor(() -> birthdayRow(list, "Ada Brook") >= 0 && birthdayRow(list, "Eva Marsh") >= 0, 5000));
        // The initial order is by name, so Ada Brook comes before Eva Marsh whatever their days.
        assertTrue("by name", birthdayRow(list, "Ada Brook") < birthdayRow(list, "Eva Marsh"));
        AppTest.click(root, R.id.calBirthday_buttonSort);
        // After the sort button the order follows the day. On the 15th, Ada (day 1) comes first
        // and both sides are true; on the 1st, Ada is on day 2, after Eva on day 1, and both sides
        // are false.
        assertEquals("by date", adaDay < today, birthdayRow(list, "Ada Brook") < birthdayRow(list, "Eva Marsh"));

        // the only birthday calendar cannot be filtered away
        AppTest.click(root, R.id.calBirthday_selectCalendars);
        // The calendar's id is read from the calendars table by its source value, not assumed. The
        // chooser answers the pick with the minimum-item hint toast checked below.
        pick(activity, "calChooser", Long.parseLong(value(activity, CALENDARS, "_id", "source=?", "149_birthdays")));
        assertEquals(activity.getString(R.string.calBirthday_selectCalendarsMinItemHint), ShadowToast.getTextOfLatestToast());

        clickRow(list, birthdayRow(list, "Eva Marsh"));
        // The actions dialog, enabled by the view style set above, opens the birthday edit screen.
        AppTest.dialog(activity, "eventAction_dialog").findViewById(R.id.eventAction_editLayout).performClick();
        View edit = waitShown(activity, BirthdayEventEditFragment.class).getView();
        AppTest.type(edit, R.id.calBirthday_editName, "Eva Stone");
        AppTest.tap(activity, R.id.titleBar_textRight);
        ListView edited = waitShown(activity, CalBirthdayListFragment.class).getView().findViewById(R.id.calBirthday_list);
        // The renamed row is looked up on the list view shown after saving.
        assertTrue(AppTest.waitFor(() -> birthdayRow(edited, "Eva Stone") >= 0, 5000));

        clickRow(edited, birthdayRow(edited, "Eva Stone"));
        AppTest.dialog(activity, "eventAction_dialog").findViewById(R.id.eventAction_deleteLayout).performClick();
        assertTrue(AppTest.waitFor(() -> birthdayRow(edited, "Eva Stone") < 0, 5000));
        // Deletion leaves the event row in the provider with deleted set to 1, so the renamed
        // title can still be queried.
        assertEquals("1", value(activity, EVENTS, "deleted", "title=?", "Eva Stone"));
    }

    /**
     * The quote of the day is taken from the home screen and shared twice: once as a JPEG card
     * with a built-in background, once as text. The language is then switched to German, and
     * finally the quote is turned off in its settings.
     */
    @Test
    public void dailyQuoteFromServerSharedAsImageAndTextAndSettingsHideIt() throws Exception {
        MainActivity activity = AppTest.signIn();
        View home = AppTest.open(activity, 0, MainFragment.class).getView();
        TextView line1 = home.findViewById(R.id.module_dailyQuoteLine1);
        // The quote text is read once it is shown, so both shares can be checked for the same
        // quote.
        assertTrue("quote shown", AppTest.waitFor(() -> line1.isShown() && line1.getText().length() > 0, 8000));
        String quote = line1.getText().toString();
        AppTest.click(home, R.id.module_dailyQuoteLayout);
        // The quote module is tapped first, then its share button, which opens the share screen.
        AppTest.click(home, R.id.module_dailyQuoteShareAppChooser);

        // image card with a built-in background
        View share = waitShown(activity, DailyQuoteShareFragment.class).getView();
        clickInRow(share, activity.getString(R.string.dailyQuote_shareAddBackgroundImage), R.id.settingsItem_button);
        // This picks the second built-in image in the image dialog; the preview gets a drawable
        // once the card is rendered.
        AppTest.dialog(activity, "image").findViewById(R.id.image_item2).performClick();
        ImageView preview = share.findViewById(R.id.eventSharePreviewItem_image);
        assertTrue("card rendered", AppTest.waitFor(() -> preview.getDrawable() != null, 8000));
        AppTest.click(share, R.id.calEventDetail_close);
        // The chooser's inner intent is an image share, with JPEG type and the rendered card as
        // EXTRA_STREAM.
        Intent image = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", image.getType());
        assertNotNull(image.getParcelableExtra(Intent.EXTRA_STREAM));

        // The same share screen is reused: switching the share type makes the next close send text
        // containing the quote.
        clickInRow(share, activity.getString(R.string.calEvent_doShareSetType), R.id.settingsItem_button);
        AppTest.click(share, R.id.calEventDetail_close);
        Intent text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(quote));

        // in German, the home screen fetches the German quote of the day
        View settings = AppTest.open(activity, 65, DailyQuoteSettingsFragment.class).getView();
        // One click on the language row sets the quote language to German, as the stored language
        // value shows right after.
        clickInRow(settings, activity.getString(R.string.dailyQuote_selectLanguage), R.id.settingsItem_button);
        assertEquals("de", Tech149DailyQuote.getLanguage(activity));
        TextView german = AppTest.open(activity, 0, MainFragment.class).getView().findViewById(R.id.module_dailyQuoteLine1);
        // The German quote must differ from the English one read earlier, so an unchanged English
        // line keeps the poll going.
        assertTrue("German quote", AppTest.waitFor(() -> german.isShown() && german.getText().length() > 0
                && !quote.contentEquals(german.getText()), 8000));
        settings = AppTest.open(activity, 65, DailyQuoteSettingsFragment.class).getView();
        // Unchecking quote-on stores the setting as off, and the home screen then no longer shows
        // the quote module.
        clickInRow(settings, activity.getString(R.string.dailyQuote_settingsQuoteOn), R.id.settingsItem_checkBox);
        assertFalse(Tech149DailyQuote.isShowEnabled(activity));
        home = AppTest.open(activity, 0, MainFragment.class).getView();
        AppTest.settle();
        assertFalse(home.findViewById(R.id.module_dailyQuoteLayout).isShown());
    }

    /** Saves a to-do due at the start of the next minute with a reminder at that time, as the to-do edit screen does. */
    private static void addToDoDueNextMinute(MainActivity activity, String title) {
        // The time of day is set from hour and minute only, so seconds are dropped. At 10:59:30
        // the due time becomes 11:00; at 23:59:30 the add rolls into the next day, whose Julian
        // day is taken from the same moved Calendar.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MINUTE, 1);
        Tech149Event todo = ToDoEventUtil.createToDoEvent(activity, CalendarUtil.toJulianDay(due.getTimeInMillis()));
        todo.setTitle(title);
        ToDoEventUtil.setFloatingTime(todo);
        ToDoEventUtil.setTimeOfDay(todo, due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE));
        todo.setReminderType(0);
        todo.setReminderMin(0);
        // The to-do is saved with its sub-task list through commitWithTodos under the signed-in
        // user's id, without the screens.
        todo.commitWithTodos(activity, Tech149Session.getActiveSession().getUserId(), null, null);
    }

    /** Launches the activity an intent names, as the system would. */
    private static <T extends android.app.Activity> ActivityController<T> launch(Intent intent, Class<T> type) {
        // An intent without a component is rejected too, since getComponent() then returns null.
        // setup() takes the activity through create, start and resume, and the caller takes it
        // down with pause, stop and destroy, as the tests do.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * The test walks the notification list: first the welcome message alone and the
     * nothing-selected hint, then the help window it opens. Next a server message arrives while
     * the welcome one is snoozed during a concurrent reload, both are dismissed, and finally a
     * to-do reminder arrives by push.
     */
    @Test
    public void notificationListOpensWelcomeMessageSnoozesAndDismisses() throws Exception {
        MainActivity activity = AppTest.signIn();
        NotificationListFragment screen = AppTest.open(activity, 18, NotificationListFragment.class);
        View root = screen.getView();
        ListView list = root.findViewById(R.id.notification_list);
        // For a freshly signed-in account the list lays out one row, the welcome message.
        assertTrue(AppTest.waitFor(() -> list.getChildCount() == 1, 5000));
        String welcome = activity.getString(R.string.notification_messageWelcomeTitle);
        assertEquals(welcome, ((TextView) list.getChildAt(0).findViewById(R.id.notification_title)).getText().toString());

        // Dismiss with no row checked only shows a message dialog and removes nothing.
        AppTest.click(root, R.id.notification_dismiss);
        assertEquals(activity.getString(R.string.notification_listNoItemsSelected), AppTest.dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // the welcome message opens in the help window, for this user's session
        list.getChildAt(0).findViewById(R.id.notificationListItem_LeftArea).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        String url = help.getStringExtra("com.oblavia.android.apps.live.HelpActivity_url");
        // The help URL must name the welcome page and carry the active session's token.
        assertTrue(url, url.contains("m_welcome") && url.contains("session_token=" + Tech149Session.getActiveSession().getSessionToken()));
        ActivityController<HelpActivity> helpActivity = launch(help, HelpActivity.class);
        // HelpActivity is started from the captured intent and loads that exact URL in its
        // WebView.
        assertEquals(url, shadowOf((WebView) helpActivity.get().findViewById(R.id.help_webView)).getLastLoadedUrl());
        // The title bar's left area finishes the help activity, and the controller is then taken
        // down by hand.
        helpActivity.get().findViewById(R.id.titleBar_layoutLeft).performClick();
        AppTest.settle();
        assertTrue(helpActivity.get().isFinishing());
        helpActivity.pause().stop().destroy();

        // a message from the server arrives; the welcome message is snoozed for an hour while the screen loads its
        // items again on another thread (its reload task's work) as the list takes the loaded ones; then both are done
        push("type", "message", "status", "1", "title", "News");
        // A one-element array lets the anonymous observer set the flag, which makes the reload run
        // only once.
        boolean[] reloaded = {false};
        // The user id is read here on the test thread, before the reload thread needs it.
        long userId = AppTest.userId();
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // This fires on the first data change that still shows only the welcome item,
                // before the pushed message is in the list.
                if (list.getAdapter().getCount() == 1 && !reloaded[0]) {
                    reloaded[0] = true;
                    // The fragment's loadItems is called by reflection on a new thread and joined
                    // inside onChanged. That load therefore runs to its end while the adapter's
                    // change is still being delivered.
                    Thread reload = new Thread(() -> ReflectionHelpers.callInstanceMethod(screen, "loadItems",
                            ReflectionHelpers.ClassParameter.from(long.class, userId)));
                    reload.start();
                    try {
                        reload.join();
                    } catch (InterruptedException e) {
                        // An interrupt becomes a test failure instead of being swallowed.
                        throw new AssertionError(e);
                    }
                }
            }
        });
        // The welcome row is checked and snoozed with picker value 60; the expected alarm time is
        // taken right after, and a one-minute tolerance is allowed.
        notification(list, welcome).findViewById(R.id.notification_checkedIcon).performClick();
        AppTest.click(root, R.id.notification_snooze);
        pick(activity, "snoozeNotification", 60);
        long hour = System.currentTimeMillis() + 3600000L;
        // The snoozed welcome row stores status 2 in the notifications table.
        assertTrue(AppTest.waitFor(() -> "2".equals(value(activity, NOTIFICATIONS, "status", "title=?", welcome)), 5000));
        assertTrue(Math.abs(Long.parseLong(value(activity, NOTIFICATIONS, "alarm_timestamp", "title=?", welcome)) - hour) < 60000);
        // Both the reload and the new message must have happened, leaving two laid-out rows.
        assertTrue(AppTest.waitFor(() -> reloaded[0] && list.getChildCount() == 2, 5000));
        // Both rows are checked and dismissed, after which no notification row is left with
        // deleted=0.
        list.getChildAt(0).findViewById(R.id.notification_checkedIcon).performClick();
        list.getChildAt(1).findViewById(R.id.notification_checkedIcon).performClick();
        AppTest.click(root, R.id.notification_dismiss);
        assertTrue(AppTest.waitFor(() -> list.getChildCount() == 0, 5000));
        // value() returns null when no row matches, so this proves the provider holds no
        // notification that is not deleted.
        assertEquals(null, value(activity, NOTIFICATIONS, "_id", "deleted=0"));

        // a to-do's reminder, fired by the server's alarm push, shows in the list and opens the to-do
        addToDoDueNextMinute(activity, "Pay rent");
        // This runs the queued calendar update jobs, after which the stub server's stored events
        // contain the new to-do.
        AppJobs.runJobs(CalUpdateService.class);
        assertTrue(AppTest.stub("events").toString().contains("\"Pay rent\""));
        // The alarm push makes the app post one system notification for the due reminder and add a
        // row to the list.
        push("type", "gcmAlarm");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        assertTrue(AppTest.waitFor(() -> notification(list, "Pay rent") != null, 5000));
        // Tapping the reminder row opens the to-do's detail screen, which shows its title.
        notification(list, "Pay rent").findViewById(R.id.notificationListItem_LeftArea).performClick();
        ViewToDoFragment todo = waitShown(activity, ViewToDoFragment.class);
        assertNotNull(findText(todo.getView(), "Pay rent"));
    }

    /**
     * Three events are added this month and one the month before, and the counts are checked. The
     * unpaid Pro gate of the settings is then walked; after buying Pro, multi-day events are
     * counted per day and the data type is switched to hours.
     */
    @Test
    public void insightsCompareTheMonthsAndTheirSettingsNeedPro() throws Exception {
        MainActivity activity = AppTest.signIn();
        Calendar day = AppTest.todayAt(9);
        // The events start on the 10th, 11th and 12th at 9:00, with Planning on the 10th of the
        // previous month, so each falls in its month whatever today is.
        day.set(Calendar.DAY_OF_MONTH, 10);
        long at = day.getTimeInMillis();
        AppTest.addEvent(activity, "Standup", at, at + 30 * 60000L);
        AppTest.addEvent(activity, "Review", at + 86400000L, at + 86400000L + 90 * 60000L);
        // Offsite starts on the 12th and lasts 3 × 1440 minutes, that is three days.
        AppTest.addEvent(activity, "Offsite", at + 2 * 86400000L, at + 2 * 86400000L + 3 * 1440 * 60000L);
        day.add(Calendar.MONTH, -1);
        AppTest.addEvent(activity, "Planning", day.getTimeInMillis(), day.getTimeInMillis() + 60 * 60000L);

        InsightsFragment insights = AppTest.open(activity, 64, InsightsFragment.class);
        assertTrue(AppTest.waitFor(() -> insights.getView().findViewById(R.id.itemInsight_numValue) != null, 5000));
        View insightRow = insights.getView();
        // With default counting, Standup, Review and Offsite make 3 this month, and Planning makes
        // 1 the month before.
        assertEquals("3", ((TextView) insightRow.findViewById(R.id.itemInsight_numValue)).getText().toString());
        assertEquals("1", ((TextView) insightRow.findViewById(R.id.itemInsight_prevPeriodNumValue)).getText().toString());

        // the settings are Pro: unpaid, they lead to the Pro screen, which has no price without a store
        clickText(insights.getView(), ((TextView) insights.getView().findViewById(R.id.eventViewItem_text1)).getText().toString());
        View settings = waitShown(activity, InsightsSettingsFragment.class).getView();
        clickInRow(settings, activity.getString(R.string.insights_settingsDataType), R.id.settingsItem_button);
        // While unpaid, changing the data type shows the no-purchase dialog, and its positive
        // button leads to the Pro screen.
        Dialog gate = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.insights_settingsNoPurchase), AppTest.dialogMessage());
        AppTest.press(DialogInterface.BUTTON_POSITIVE);
        View pro = waitShown(activity, ConvertProVersionFragment.class).getView();
        // Without a store the header shows the not-available text, and the buy button keeps the
        // Pro screen shown.
        assertEquals(activity.getString(R.string.personalize_designNotAvailable),
                ((TextView) pro.findViewById(R.id.convertProVersion_header)).getText().toString());
        AppTest.click(pro, R.id.convertProVersion_convertNow);
        assertTrue(AppTest.shown(activity) instanceof ConvertProVersionFragment);
        AppTest.click(pro, R.id.convertProVersion_oneTimeFeeHint);
        AppTest.settle();
        DialogFragment terms = AppTest.fragment(activity, "helpDialog", DialogFragment.class);
        String page = shadowOf((WebView) terms.getDialog().findViewById(R.id.help_webView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/help_pro_version_terms_en.html", page);
        // Opening the asset throws IOException if the loaded page is not packaged, so this proves
        // the terms file exists.
        activity.getAssets().open(page.substring("file:///android_asset/".length())).close();
        terms.getDialog().findViewById(R.id.help_close).performClick();
        AppTest.settle();

        // once bought, the Pro screen says so and the settings change the insights
        AppTest.purchasePro(activity);
        // The same Pro view now shows the purchased label, and its button goes on to the insights
        // settings.
        Button buy = pro.findViewById(R.id.convertProVersion_convertNow);
        assertEquals(activity.getString(R.string.convertProVersion_isPurchased), buy.getText().toString());
        buy.performClick();
        settings = waitShown(activity, InsightsSettingsFragment.class).getView();
        clickInRow(settings, activity.getString(R.string.insights_settingsCountMultiDays), R.id.settingsItem_checkBox);
        AppTest.click(settings, R.id.calEventDetail_close);
        View eachDay = waitShown(activity, InsightsFragment.class).getView();
        // Counting multi-day events per day raises the total from 3 to 5: Standup 1, Review 1 and
        // Offsite 3.
        assertTrue("multi-day event counted per day", AppTest.waitFor(() -> "5".contentEquals(
                ((TextView) eachDay.findViewById(R.id.itemInsight_numValue)).getText()), 5000));
        clickText(eachDay, ((TextView) eachDay.findViewById(R.id.eventViewItem_text1)).getText().toString());
        settings = waitShown(activity, InsightsSettingsFragment.class).getView();
        clickInRow(settings, activity.getString(R.string.insights_settingsDataType), R.id.settingsItem_button);
        // Data type 1 gives the hours view, as the header awaited below shows.
        pick(activity, "pickInsightsDataType", 1);
        AppTest.click(settings, R.id.calEventDetail_close);
        View hours = waitShown(activity, InsightsFragment.class).getView();
        assertTrue(AppTest.waitFor(() -> findText(hours, String.format(activity.getString(R.string.insights_hoursPerHeader),
                activity.getString(R.string.calendar))) != null, 5000));
        // Hours add up the durations: 30 + 90 minutes plus 72 hours of Offsite give 74:00, and
        // Planning's 60 minutes give 01:00.
        assertEquals("74:00", ((TextView) hours.findViewById(R.id.itemInsight_numValue)).getText().toString());
        assertEquals("01:00", ((TextView) hours.findViewById(R.id.itemInsight_prevPeriodNumValue)).getText().toString());
    }

    /**
     * A start date two months back makes the range span about a quarter. The test checks that the
     * previous period is as long as that range and not just one month.
     */
    @Test
    public void insightsOfAQuarterCompareWithAsManyDaysBefore() throws Exception {
        MainActivity activity = AppTest.signIn();
        AppTest.purchasePro(activity);
        Calendar day = AppTest.todayAt(9);
        AppTest.addEvent(activity, "Standup", day.getTimeInMillis(), day.getTimeInMillis() + 60 * 60000L);
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.add(Calendar.MONTH, -2);
        // These are the year and month of the 1st two months ago, the start date picked below.
        int year = day.get(Calendar.YEAR), month = day.get(Calendar.MONTH);
        // Review lies 10 days before that start, and Planning a month earlier still.
        day.add(Calendar.DATE, -10);
        AppTest.addEvent(activity, "Review", day.getTimeInMillis(), day.getTimeInMillis() + 60 * 60000L);
        // over a month before the range, yet within its length of days before
        day.add(Calendar.MONTH, -1);
        AppTest.addEvent(activity, "Planning", day.getTimeInMillis(), day.getTimeInMillis() + 60 * 60000L);

        // the range runs from the 1st two months ago to the end of this month, where it already ends
        InsightsFragment insights = AppTest.open(activity, 64, InsightsFragment.class);
        assertTrue(AppTest.waitFor(() -> insights.getView().findViewById(R.id.itemInsight_numValue) != null, 5000));
        clickText(insights.getView(), ((TextView) insights.getView().findViewById(R.id.eventViewItem_text1)).getText().toString());
        View settings = waitShown(activity, InsightsSettingsFragment.class).getView();
        clickInRow(settings, activity.getString(R.string.insights_settingsStartDate), R.id.settingsItem_button);
        DatePickerDialog picker = (DatePickerDialog) AppTest.dialog(activity, "datePicker");
        // The dialog's date is set directly and confirmed with its positive button.
        picker.updateDate(year, month, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.settle();
        AppTest.click(settings, R.id.calEventDetail_close);
        View quarter = waitShown(activity, InsightsFragment.class).getView();
        // The poll's result is ignored, and the assertion below reports a mismatch with its
        // message.
        AppTest.waitFor(() -> quarter.findViewById(R.id.itemInsight_prevPeriodNumValue) != null
                && "2".contentEquals(((TextView) quarter.findViewById(R.id.itemInsight_prevPeriodNumValue)).getText()), 5000);
        // Take a range of about 91 days. The previous period reaches about 91 days back from the
        // start and holds both Review (10 days back) and Planning (about 40 days back), giving 2;
        // a one-month previous period would hold only Review.
        assertEquals("previous period as long as the range", "2", AppTest.text(quarter, R.id.itemInsight_prevPeriodNumValue));
    }

    /** How many views under root have the given id. */
    private static int count(View root, int id) {
        // Root itself is counted, then every child of a ViewGroup is visited recursively, visible
        // or not, so hidden views with the id count too.
        int n = root.getId() == id ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                n += count(((ViewGroup) root).getChildAt(i), id);
            }
        }
        return n;
    }

    /**
     * The test checks the server FAQs on the feedback screen and on the full FAQ screen, then the
     * privacy link. It then checks the mail a feedback produces, after first rejecting an empty
     * one.
     */
    @Test
    public void feedbackShowsServerFaqsAndMailsTheSupport() throws Exception {
        MainActivity activity = AppTest.signIn();
        View feedback = AppTest.open(activity, 4, FeedbackFragment.class).getView();
        // It waits up to 8000 ms for FAQ question views loaded from the server, and keeps their
        // number to compare with the full list.
        assertTrue("top FAQs loaded", AppTest.waitFor(() -> count(feedback, R.id.faq_questionText1) > 0, 8000));
        int top = count(feedback, R.id.faq_questionText1);
        View answer = feedback.findViewById(R.id.faq_answerText);
        // The answer stays hidden until its question is clicked.
        assertFalse(answer.isShown());
        clickText(feedback, ((TextView) feedback.findViewById(R.id.faq_questionText1)).getText().toString());
        assertTrue(answer.isShown());

        clickText(feedback, activity.getString(R.string.feedback_allFaqs));
        View all = waitShown(activity, FeedbackFaqFragment.class).getView();
        // The full FAQ screen shows more questions than the top list, and more than one section
        // header.
        assertTrue(count(all, R.id.faq_questionText1) > top);
        assertTrue(count(all, R.id.eventView_sectionHeaderText) > 1);
        AppTest.tap(activity, R.id.titleBar_layoutLeft);
        View back = waitShown(activity, FeedbackFragment.class).getView();

        clickText(back, activity.getString(R.string.feedback_privacyLine1));
        // The privacy line starts an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        AppTest.click(back, R.id.feedback_submit);
        // An empty submit shows the no-content message and starts nothing.
        assertEquals(activity.getString(R.string.feedback_noContent), AppTest.dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        AppTest.type(back, R.id.feedback_contentText, "The list does not scroll.");
        AppTest.click(back, R.id.feedback_submit);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The feedback mail uses a bare mailto: URI with the recipient in EXTRA_EMAIL. Its text is
        // the typed content, a blank line, and a support-request id that begins with the user id
        // and an underscore.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("The list does not scroll.\n\nSupport-Request: "
                + Tech149Session.getActiveSession().getUserId() + "_"));
    }

    /**
     * The de qualifier runs this test in German; the imprint line then starts HelpActivity, which
     * loads the imprint request with language=de.
     */
    @Test
    @Config(qualifiers = "de")
    public void feedbackInGermanOpensTheImprint() throws Exception {
        MainActivity activity = AppTest.signIn();
        View feedback = AppTest.open(activity, 4, FeedbackFragment.class).getView();
        clickText(feedback, activity.getString(R.string.feedback_imprintLine1));
        Intent help = shadowOf(activity).getNextStartedActivity();
        ActivityController<HelpActivity> imprint = launch(help, HelpActivity.class);
        String url = shadowOf((WebView) imprint.get().findViewById(R.id.help_webView)).getLastLoadedUrl();
        assertEquals("https://graph.vendor.example/helpcontent.php?request=imprint&language=de", url);
        imprint.pause().stop().destroy();
    }

    /** The actions the stub server recorded for item. */
    private static String actions(String item) throws Exception {
        // This joins the action names of every stub record whose item_id matches, each followed by
        // a space. Callers test with contains, so order and duplicates do not matter, and no match
        // gives an empty string.
        StringBuilder found = new StringBuilder();
        for (JSONObject a : AppTest.stubList("records", "actions", a -> item.equals(a.optString("item_id")))) {
            found.append(a.optString("action")).append(' ');
        }
        return found.toString();
    }

    /** The notification list row whose title mentions text, or null. */
    private static View notification(ListView list, String text) {
        // Only laid-out children are scanned, not adapter items. Any title containing text
        // matches, so a calendar name inside a longer title counts.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.notification_title);
            if (title.getText().toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The main calendar is shared with confirmation required, and a second user asks to join with
     * the share key. The request is then pushed and confirmed from the notification list.
     */
    @Test
    public void shareRequestInTheNotificationListIsConfirmed() throws Exception {
        MainActivity activity = AppTest.signIn();
        String calId = value(activity, CALENDARS, "external_id", "source=?", "149_calendar");
        String calName = value(activity, CALENDARS, "cal_name", "source=?", "149_calendar");
        // The key is made unique for this run with System.nanoTime().
        String key = "key" + System.nanoTime();
        // the owner shared the calendar (F31) asking to confirm who joins; another user asks to join
        Thread share = new Thread(() -> CalendarSharing.sendShareKey(calId, 200, true, key, "test"));
        share.start();
        share.join(15000);
        JSONObject bo = AppTest.newUser("Bo", "Lind");
        // Bo joins through the API with his own token and the same key, which puts his id on the
        // calendar's pending list.
        AppTest.apiOk("cal_manage.php", bo.getString("token"), new JSONObject().put("request", "calendarShareRSVP")
                .put("source", "149_calendar").put("share_key", key));
        String boId = String.valueOf(bo.getLong("master_id"));
        assertEquals(boId, AppTest.stubCalendar(calId).getJSONArray("pending").getString(0));
        // The push carries Bo's id, and in text2 the calendar id, 200 and the key joined by
        // colons, which are the values the share was sent with.
        push("type", "calShareNotification", "text1", boId, "text2", calId + ":200:" + key, "title", "Bo Lind");

        View root = AppTest.open(activity, 18, NotificationListFragment.class).getView();
        ListView list = root.findViewById(R.id.notification_list);
        assertTrue(AppTest.waitFor(() -> notification(list, calName) != null, 5000));
        // The row's title mentions the calendar name, and its first text line shows the asking
        // user.
        assertEquals("Bo Lind", ((TextView) notification(list, calName).findViewById(R.id.notification_text1)).getText().toString());
        notification(list, calName).findViewById(R.id.notificationListItem_LeftArea).performClick();
        Dialog confirm = AppTest.dialog(activity, "calendarShareConfirm");
        assertEquals("Bo Lind", AppTest.text(confirm.getWindow().getDecorView(), R.id.shareConfirm_userName));
        // The confirm dialog's text is the read-access text filled in with the calendar name.
        assertEquals(activity.getString(R.string.calendar_shareConfirmTextRead, calName),
                AppTest.text(confirm.getWindow().getDecorView(), R.id.shareConfirm_text));
        confirm.findViewById(R.id.shareConfirm_confirm).performClick();
        assertTrue(AppTest.waitFor(() -> notification(list, calName) == null, 8000));
        // After confirming, the row leaves the list and the stub calendar's audience maps Bo's id
        // to 200, the value the share was sent with.
        assertEquals(200, AppTest.stubCalendar(calId).getJSONObject("audience").getInt(boId));
    }

    /**
     * Two in-app messages are pushed. The rating one opens the store page and is reported to the
     * server as ok, and the design one teases Pro and leads to the Pro screen.
     */
    @Test
    public void inAppMessagesFromTheServerAskForRatingAndTeasePro() throws Exception {
        MainActivity activity = AppTest.signIn();
        AppTest.open(activity, 0, MainFragment.class);
        AppTest.settle();
        // the user reads the welcome message in the help window and comes back
        View list = AppTest.open(activity, 18, NotificationListFragment.class).getView();
        assertTrue(AppTest.waitFor(() -> ((ListView) list.findViewById(R.id.notification_list)).getChildCount() == 1, 5000));
        ((ListView) list.findViewById(R.id.notification_list)).getChildAt(0).findViewById(R.id.notificationListItem_LeftArea).performClick();
        // HelpActivity is started from the intent the row click produced and taken down again
        // right away.
        launch(shadowOf(activity).getNextStartedActivity(), HelpActivity.class).pause().stop().destroy();

        // This is an alert with subtype 16 whose text1 names the in-app message iam_rating.
        push("type", "alert", "subtype", "16", "text1", "iam_rating");
        AppTest.open(activity, 0, MainFragment.class);
        Dialog rating = AppTest.dialog(activity, "ratingDialog");
        // The store button starts a market URI for the app's package.
        rating.findViewById(R.id.rating_openGPlay).performClick();
        AppTest.settle();
        assertEquals("market://details?id=com.oblavia.android.apps.live", shadowOf(activity).getNextStartedActivity().getDataString());
        // This polls the stub server's records until an ok action for iam_rating appears.
        // actions() throws checked exceptions, so any failure counts as not yet.
        assertTrue(AppTest.waitFor(() -> {
            try {
                return actions("iam_rating").contains("tech149_inAppMessage_ok");
            } catch (Exception e) {
                return false;
            }
        }, 5000));

        push("type", "alert", "subtype", "16", "text1", "iam_design");
        // After the second push, home is opened again coming from the birthday list, and the
        // design message dialog is expected then.
        AppTest.open(activity, 17, CalBirthdayListFragment.class);
        AppTest.open(activity, 0, MainFragment.class);
        Dialog tease = AppTest.dialog(activity, "inAppMessage");
        assertEquals(activity.getString(R.string.inAppMessage_CnvDesignTitle),
                AppTest.text(tease.getWindow().getDecorView(), R.id.inAppMessage_header));
        // The message's next button leads to the Pro screen.
        tease.findViewById(R.id.inAppMessage_next).performClick();
        waitShown(activity, ConvertProVersionFragment.class);
    }
}
