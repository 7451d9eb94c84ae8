package com.oblavia.android.apps.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.calutil.EventActions2;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.calutil.ToDoEventUtil;
import com.oblavia.android.apps.live.framework.ActivityStateHelper;
import com.oblavia.android.apps.live.framework.BillingManager;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.integration.CalendarSharing;
import com.oblavia.android.apps.live.integration.GcmMessageHandler;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149DailyQuote;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.widget.ListPickerFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowToast;

/** To-dos, birthdays, the notification list, daily quotes and greetings, insights, Pro, feedback and in-app messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListsJobsTest.SyncQueue.class)
public class ListsJobsTest {
    private static final Uri EVENTS = Uri.parse("content://com.oblavia.live/events");
    private static final Uri NOTIFICATIONS = Uri.parse("content://com.oblavia.live/notifications");
    private static final Uri CALENDARS = Uri.parse("content://com.oblavia.live/calendars");
    private static final Uri TODO_ITEMS = Uri.parse("content://com.oblavia.live/todo_items");

    /** Keeps the work the app enqueues for its sync engine (CalUpdateService), so a test can run it as the system would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class SyncQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            if (CalUpdateService.class.getName().equals(job.getService().getClassName())) {
                synchronized (work) {
                    work.add(item.getIntent());
                }
            }
            return super.enqueue(job, item);
        }
    }

    /** Runs the queued sync work until none is left. */
    private static void runSync() throws Exception {
        Method handle = CalUpdateService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        CalUpdateService service = Robolectric.buildService(CalUpdateService.class).create().get();
        while (true) {
            Intent next;
            synchronized (SyncQueue.work) {
                if (SyncQueue.work.isEmpty()) {
                    return;
                }
                next = SyncQueue.work.remove(0);
            }
            handle.invoke(service, next);
            AppTest.settle();
        }
    }

    /**
     * The session and the event bus live in static fields; a new test starts as a freshly started
     * process would, without the session or the screens of an earlier test listening on the bus.
     */
    @Before
    public void freshProcess() throws Exception {
        Tech149Session session = Tech149Session.getActiveSession();
        if (session != null) {
            session.logout(RuntimeEnvironment.getApplication(), false);
        }
        Field subscribers = EventBus.class.getDeclaredField("subscribers");
        subscribers.setAccessible(true);
        ((List<?>) subscribers.get(null)).clear();
        synchronized (SyncQueue.work) {
            SyncQueue.work.clear();
        }
    }

    /** The first value of column in the rows of uri matching selection, or null. */
    private static String value(MainActivity activity, Uri uri, String column, String selection, String... args) {
        try (Cursor c = activity.getContentResolver().query(uri, new String[] {column}, selection, args, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static void titleBar(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        AppTest.settle();
    }

    private static <T> T waitShown(MainActivity activity, Class<T> type) {
        assertTrue(type.getSimpleName() + " shown", AppTest.waitFor(() -> type.isInstance(AppTest.shown(activity)), 5000));
        return type.cast(AppTest.shown(activity));
    }

    /** Registers a new account and waits for the setup wizard the app shows next. */
    private static void signIn(MainActivity activity) {
        AppTest.register(activity);
        waitShown(activity, SetupWizardFragment.class);
    }

    /** The list position of the row showing title, or -1. */
    private static int row(ListView list, String title) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object item = a.getItem(i);
            if (item instanceof PaddedInstance && title.equals(((PaddedInstance) item).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    private static void clickRow(ListView list, int position) {
        assertTrue(position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppTest.settle();
    }

    private static String dialogText(Dialog d, int id) {
        TextView t = d.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    /** Adds a to-do through the edit screen that the list's "new" button opens. */
    private static ListView addToDo(MainActivity activity, String title, String subTask) {
        AppTest.open(activity, 40, ToDoListFragment.class);
        titleBar(activity, R.id.titleBar_buttonRight);
        View edit = waitShown(activity, ToDoEditFragment.class).getView();
        AppTest.type(edit, R.id.event_title, title);
        if (subTask != null) {
            AppTest.type(edit, R.id.calToDo_addSubTaskText, subTask);
            AppTest.click(edit, R.id.calToDo_addSubTaskAction);
        }
        titleBar(activity, R.id.titleBar_textRight);
        ListView list = waitShown(activity, ToDoListFragment.class).getView().findViewById(R.id.toDoList_list);
        assertTrue("row " + title, AppTest.waitFor(() -> row(list, title) >= 0, 5000));
        return list;
    }

    @Test
    public void toDoAddedUnscheduledWithSubTaskShowsInList() throws Exception {
        MainActivity activity = AppTest.start();
        signIn(activity);
        View listView = AppTest.open(activity, 40, ToDoListFragment.class).getView();
        AppTest.settle();
        AppTest.click(listView, R.id.toDoList_teaser);
        View edit = waitShown(activity, ToDoEditFragment.class).getView();
        AppTest.type(edit, R.id.event_title, "Buy milk");
        AppTest.type(edit, R.id.calToDo_addSubTaskText, "Oat milk");
        AppTest.click(edit, R.id.calToDo_addSubTaskAction);
        AppTest.click(edit, R.id.event_setUnscheduled);
        AppTest.click(edit, R.id.event_reminder);
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.calToDo_editMessageReminderForUnscheduledTask),
                dialogText(message, android.R.id.message));
        message.dismiss();
        titleBar(activity, R.id.titleBar_textRight);

        ListView list = waitShown(activity, ToDoListFragment.class).getView().findViewById(R.id.toDoList_list);
        assertTrue(AppTest.waitFor(() -> row(list, "Buy milk") >= 0, 5000));
        String id = value(activity, EVENTS, "_id", "title=?", "Buy milk");
        assertEquals("-5708016000000", value(activity, EVENTS, "dt_start", "_id=?", id));
        assertEquals("Oat milk", value(activity, TODO_ITEMS, "name", "event_id=?", id));
    }

    @Test
    public void toDoDetailTicksSubTaskAndDoneHidesItFromOpenList() throws Exception {
        MainActivity activity = AppTest.start();
        signIn(activity);
        ListView list = addToDo(activity, "Call Bob", "Find number");
        clickRow(list, row(list, "Call Bob"));
        View view = waitShown(activity, ViewToDoFragment.class).getView();
        View subTask = ((ViewGroup) view.findViewById(R.id.toDoView_subTaskItems)).getChildAt(0);
        subTask.findViewById(R.id.calToDoSubTaskItem_statusIcon).performClick();
        AppTest.settle();
        assertEquals("128", value(activity, TODO_ITEMS, "status", "name=?", "Find number"));
        AppTest.click(view, R.id.toDoViewAction_doneLayout);
        ListView back = waitShown(activity, ToDoListFragment.class).getView().findViewById(R.id.toDoList_list);
        assertEquals("128", value(activity, EVENTS, "status", "title=?", "Call Bob"));

        AppTest.settle();
        View listRoot = AppTest.shown(activity).getView();
        TextView toggle = listRoot.findViewById(R.id.toDoList_showCompleted);
        assertEquals(activity.getString(R.string.calToDo_listHideCompleted), toggle.getText().toString());
        toggle.performClick();
        assertTrue(AppTest.waitFor(() -> row(back, "Call Bob") < 0, 5000));
        assertEquals(activity.getString(R.string.calToDo_listShowCompleted), toggle.getText().toString());
        toggle.performClick();
        assertTrue(AppTest.waitFor(() -> row(back, "Call Bob") >= 0, 5000));

        clickRow(back, row(back, "Call Bob"));
        AppTest.click(waitShown(activity, ViewToDoFragment.class).getView(), R.id.eventViewAction_shareLayout);
        waitShown(activity, CalEventShareOptionsFragment.class);
    }

    /** Taps the list row showing title and returns the actions dialog it opens (view style "dialog"). */
    private static Dialog actionsFor(MainActivity activity, ListView list, String title) {
        assertTrue("row " + title, AppTest.waitFor(() -> row(list, title) >= 0, 5000));
        clickRow(list, row(list, title));
        assertTrue(AppTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("eventAction_dialog") != null, 3000));
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("eventAction_dialog")).getDialog();
    }

    @Test
    public void toDoGoesToTheChosenListAndTheListFilterShowsIt() throws Exception {
        MainActivity activity = AppTest.start();
        signIn(activity);
        Tech149Calendar shopping = Tech149Calendar.createNewCalendar(Tech149Calendar.CONTENT_TODO);
        shopping.setCalName("Shopping");
        shopping.saveAndSync(activity, Tech149Session.getActiveSession().getUserId());
        addToDo(activity, "Call Bob", null);

        titleBar(activity, R.id.titleBar_buttonRight);
        View edit = waitShown(activity, ToDoEditFragment.class).getView();
        AppTest.type(edit, R.id.event_title, "Bread");
        AppTest.click(edit, R.id.event_calendar);
        View lists = waitShown(activity, CalendarEventDefaultFragment.class).getView();
        clickInRow(lists, "Shopping", R.id.settingsItem_checkBox);
        AppTest.click(lists, R.id.calEventDetail_close);
        waitShown(activity, ToDoEditFragment.class);
        titleBar(activity, R.id.titleBar_textRight);
        View root = waitShown(activity, ToDoListFragment.class).getView();
        String shoppingId = value(activity, CALENDARS, "_id", "cal_name=?", "Shopping");
        assertEquals(shoppingId, value(activity, EVENTS, "cal_id", "title=?", "Bread"));
        ListView list = root.findViewById(R.id.toDoList_list);
        assertTrue(AppTest.waitFor(() -> row(list, "Bread") >= 0 && row(list, "Call Bob") >= 0, 5000));

        AppTest.click(root, R.id.toDoList_selectCalendars);
        pick(activity, "calChooser", Long.parseLong(value(activity, EVENTS, "cal_id", "title=?", "Call Bob")));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calChooser")).getDialog()
                .findViewById(R.id.listpicker_close).performClick();
        assertTrue(AppTest.waitFor(() -> row(list, "Call Bob") < 0, 5000));
        assertTrue(row(list, "Bread") >= 0);
        assertEquals("Shopping", ((TextView) root.findViewById(R.id.toDoList_selectCalendars)).getText().toString());
    }

    @Test
    public void toDoActionsDialogCopiesEditsToWeeklyAndDeletes() throws Exception {
        MainActivity activity = AppTest.start();
        signIn(activity);
        EventActions2.setViewStyle(activity, 1);
        ListView list = addToDo(activity, "Water plants", null);
        actionsFor(activity, list, "Water plants").findViewById(R.id.eventAction_copyLayout).performClick();
        View copy = waitShown(activity, ToDoEditFragment.class).getView();
        assertEquals(activity.getString(R.string.titlebar_CopyToDo), ((TextView) activity.findViewById(R.id.titleBar_textCenter)).getText().toString());
        assertEquals("Water plants", ((TextView) copy.findViewById(R.id.event_title)).getText().toString());
        titleBar(activity, R.id.titleBar_textRight);
        list = waitShown(activity, ToDoListFragment.class).getView().findViewById(R.id.toDoList_list);
        assertTrue(AppTest.waitFor(() -> "2".equals(value(activity, EVENTS, "count(*)", "title=? AND deleted=0", "Water plants")), 5000));

        // edit one: new title, repeating weekly
        actionsFor(activity, list, "Water plants").findViewById(R.id.eventAction_editLayout).performClick();
        View edit = waitShown(activity, ToDoEditFragment.class).getView();
        AppTest.type(edit, R.id.event_title, "Water cactus");
        AppTest.click(edit, R.id.event_recurrence);
        pick(activity, "setRecurrence", 3);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("setRecurrence")).getDialog()
                .findViewById(R.id.listpicker_save).performClick();
        AppTest.settle();
        titleBar(activity, R.id.titleBar_textRight);
        ListView edited = waitShown(activity, ToDoListFragment.class).getView().findViewById(R.id.toDoList_list);
        String rrule = value(activity, EVENTS, "rrule", "title=?", "Water cactus");
        assertTrue(rrule, rrule.contains("FREQ=WEEKLY"));

        // a repeating to-do asks whether to delete this one or all; the other goes at once
        actionsFor(activity, edited, "Water cactus").findViewById(R.id.eventAction_deleteLayout).performClick();
        assertTrue(AppTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("eventDeleteInstance_dialog") != null, 3000));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("eventDeleteInstance_dialog")).getDialog()
                .findViewById(R.id.eventEditOrDelete_event).performClick();
        AppTest.settle();
        assertEquals("1", value(activity, EVENTS, "deleted", "title=?", "Water cactus"));
        actionsFor(activity, edited, "Water plants").findViewById(R.id.eventAction_deleteLayout).performClick();
        AppTest.settle();
        assertEquals("1", value(activity, EVENTS, "deleted", "title=?", "Water plants"));
        assertTrue(AppTest.waitFor(() -> row(edited, "Water plants") < 0 && row(edited, "Water cactus") < 0, 5000));
    }

    /** The first view under root showing exactly text. */
    private static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the row (the nearest clickable parent) that shows text. */
    private static void tap(View root, String text) {
        View v = findText(root, text);
        assertNotNull("shows " + text, v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppTest.settle();
    }

    /** The first view under root whose tag is of the given type. */
    private static View tagged(View root, Class<?> type) {
        if (type.isInstance(root.getTag())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = tagged(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view id in the settings row labelled with label. */
    private static void clickInRow(View root, int label, int id) {
        clickInRow(root, root.getContext().getString(label), id);
    }

    private static void clickInRow(View root, String label, int id) {
        View v = findText(root, label);
        assertNotNull("row " + label, v);
        while (v.findViewById(id) == null) {
            v = (View) v.getParent();
        }
        v.findViewById(id).performClick();
        AppTest.settle();
    }

    /** The list position of the birthday row for title, or -1. */
    private static int birthdayRow(ListView list, String title) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object item = a.getItem(i);
            if (item instanceof Tech149Instance.BirthdayEntry && title.equals(((Tech149Instance.BirthdayEntry) item).mEvent.getTitle())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void birthdayAddedWithoutYearOpensDetailWithContactAndGreetings() throws Exception {
        MainActivity activity = AppTest.start();
        signIn(activity);
        AppTest.open(activity, 17, CalBirthdayListFragment.class);
        titleBar(activity, R.id.titleBar_buttonRight);
        View edit = waitShown(activity, BirthdayEventEditFragment.class).getView();
        AppTest.type(edit, R.id.calBirthday_editName, "Eva Marsh");
        titleBar(activity, R.id.titleBar_textRight);
        assertEquals(activity.getString(R.string.calBirthday_editMessageNoFields), ShadowToast.getTextOfLatestToast());
        assertTrue(AppTest.shown(activity) instanceof BirthdayEventEditFragment);

        AppTest.click(edit, R.id.calBirthday_editDate);
        AppTest.settle();
        Dialog picker = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("setBirthdayDate")).getDialog();
        picker.findViewById(R.id.datePicker_layoutIncludeYear).performClick();
        picker.findViewById(R.id.datePicker_set).performClick();
        AppTest.settle();
        AppTest.type(edit, R.id.calBirthday_editEMail, "eva@mail.example");
        AppTest.type(edit, R.id.calBirthday_editMobile, "+4930123456");
        titleBar(activity, R.id.titleBar_textRight);

        ListView list = waitShown(activity, CalBirthdayListFragment.class).getView().findViewById(R.id.calBirthday_list);
        assertTrue(AppTest.waitFor(() -> birthdayRow(list, "Eva Marsh") >= 0, 5000));
        clickRow(list, birthdayRow(list, "Eva Marsh"));
        View detail = waitShown(activity, ViewBirthdayFragment.class).getView();
        ViewGroup contact = detail.findViewById(R.id.eventView_contactItems);
        tap(contact, activity.getString(R.string.detailAction_email));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("eva@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tap(contact, activity.getString(R.string.detailAction_sms));
        assertEquals("smsto:+4930123456", shadowOf(activity).getNextStartedActivity().getDataString());

        // greetings: a birthday quote from the server, sent as text to the birthday's e-mail
        tap(contact, activity.getString(R.string.moduleAction_birthdayMessage));
        View greet = waitShown(activity, DailyQuoteShareFragment.class).getView();
        clickInRow(greet, R.string.dailyQuote_shareSelectQuote, R.id.settingsItem_button);
        DailyQuoteSelectQuoteFragment select = waitShown(activity, DailyQuoteSelectQuoteFragment.class);
        assertTrue(AppTest.waitFor(() -> tagged(select.getView(), Tech149DailyQuote.class) != null, 5000));
        View quoteRow = tagged(select.getView(), Tech149DailyQuote.class);
        String quote = ((Tech149DailyQuote) quoteRow.getTag()).getText();
        quoteRow.performClick();
        greet = waitShown(activity, DailyQuoteShareFragment.class).getView();
        clickInRow(greet, R.string.calEvent_doShareSetType, R.id.settingsItem_button);
        AppTest.click(greet, R.id.calEventDetail_close);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(quote));
        assertEquals("eva@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** Saves a birthday on the given day of this month, as the birthday edit screen (F23) does. */
    private static void addBirthday(MainActivity activity, String name, int dayOfMonth) {
        Tech149Event birthday = BirthdayUtil.createOwnBirthdayEvent(activity);
        birthday.setTitle(name);
        Calendar date = Calendar.getInstance();
        date.set(1990, date.get(Calendar.MONTH), dayOfMonth);
        birthday.setDTStart(BirthdayUtil.getUTCMillis(date.getTimeInMillis()));
        birthday.commitWithXProps(activity, Tech149Session.getActiveSession().getUserId(), null);
    }

    @Test
    public void birthdayListSortsAndItsActionsEditAndDelete() throws Exception {
        MainActivity activity = AppTest.start();
        signIn(activity);
        EventActions2.setViewStyle(activity, 1);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int adaDay = today == 1 ? 2 : 1;
        addBirthday(activity, "Ada Brook", adaDay);
        addBirthday(activity, "Eva Marsh", today);
        View root = AppTest.open(activity, 17, CalBirthdayListFragment.class).getView();
        ListView list = root.findViewById(R.id.calBirthday_list);
        assertTrue(AppTest.waitFor(() -> birthdayRow(list, "Ada Brook") >= 0 && birthdayRow(list, "Eva Marsh") >= 0, 5000));
        assertTrue("by name", birthdayRow(list, "Ada Brook") < birthdayRow(list, "Eva Marsh"));
        AppTest.click(root, R.id.calBirthday_buttonSort);
        assertEquals("by date", adaDay < today, birthdayRow(list, "Ada Brook") < birthdayRow(list, "Eva Marsh"));

        // the only birthday calendar cannot be filtered away
        AppTest.click(root, R.id.calBirthday_selectCalendars);
        pick(activity, "calChooser", Long.parseLong(value(activity, CALENDARS, "_id", "source=?", "149_birthdays")));
        assertEquals(activity.getString(R.string.calBirthday_selectCalendarsMinItemHint), ShadowToast.getTextOfLatestToast());

        clickRow(list, birthdayRow(list, "Eva Marsh"));
        Dialog actions = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("eventAction_dialog")).getDialog();
        actions.findViewById(R.id.eventAction_editLayout).performClick();
        View edit = waitShown(activity, BirthdayEventEditFragment.class).getView();
        AppTest.type(edit, R.id.calBirthday_editName, "Eva Stone");
        titleBar(activity, R.id.titleBar_textRight);
        ListView edited = waitShown(activity, CalBirthdayListFragment.class).getView().findViewById(R.id.calBirthday_list);
        assertTrue(AppTest.waitFor(() -> birthdayRow(edited, "Eva Stone") >= 0, 5000));

        clickRow(edited, birthdayRow(edited, "Eva Stone"));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("eventAction_dialog")).getDialog()
                .findViewById(R.id.eventAction_deleteLayout).performClick();
        assertTrue(AppTest.waitFor(() -> birthdayRow(edited, "Eva Stone") < 0, 5000));
        assertEquals("1", value(activity, EVENTS, "deleted", "title=?", "Eva Stone"));
    }

    @Test
    public void dailyQuoteFromServerSharedAsImageAndTextAndSettingsHideIt() throws Exception {
        MainActivity activity = AppTest.start();
        signIn(activity);
        View home = AppTest.open(activity, 0, MainFragment.class).getView();
        TextView line1 = home.findViewById(R.id.module_dailyQuoteLine1);
        assertTrue("quote shown", AppTest.waitFor(() -> line1.isShown() && line1.getText().length() > 0, 8000));
        String quote = line1.getText().toString();
        AppTest.click(home, R.id.module_dailyQuoteLayout);
        AppTest.click(home, R.id.module_dailyQuoteShareAppChooser);

        // image card with a built-in background
        View share = waitShown(activity, DailyQuoteShareFragment.class).getView();
        clickInRow(share, R.string.dailyQuote_shareAddBackgroundImage, R.id.settingsItem_button);
        Dialog images = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("image")).getDialog();
        images.findViewById(R.id.image_item2).performClick();
        ImageView preview = share.findViewById(R.id.eventSharePreviewItem_image);
        assertTrue("card rendered", AppTest.waitFor(() -> preview.getDrawable() != null, 8000));
        AppTest.click(share, R.id.calEventDetail_close);
        Intent image = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", image.getType());
        assertNotNull(image.getParcelableExtra(Intent.EXTRA_STREAM));

        clickInRow(share, R.string.calEvent_doShareSetType, R.id.settingsItem_button);
        AppTest.click(share, R.id.calEventDetail_close);
        Intent text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(quote));

        // in German, the home screen fetches the German quote of the day
        View settings = AppTest.open(activity, 65, DailyQuoteSettingsFragment.class).getView();
        clickInRow(settings, R.string.dailyQuote_selectLanguage, R.id.settingsItem_button);
        assertEquals("de", Tech149DailyQuote.getLanguage(activity));
        TextView german = AppTest.open(activity, 0, MainFragment.class).getView().findViewById(R.id.module_dailyQuoteLine1);
        assertTrue("German quote", AppTest.waitFor(() -> german.isShown() && german.getText().length() > 0
                && !quote.contentEquals(german.getText()), 8000));
        settings = AppTest.open(activity, 65, DailyQuoteSettingsFragment.class).getView();
        clickInRow(settings, R.string.dailyQuote_settingsQuoteOn, R.id.settingsItem_checkBox);
        assertFalse(Tech149DailyQuote.isShowEnabled(activity));
        home = AppTest.open(activity, 0, MainFragment.class).getView();
        AppTest.settle();
        assertFalse(home.findViewById(R.id.module_dailyQuoteLayout).isShown());
    }

    /** Picks the item with the given id in the list picker dialog shown under tag. */
    private static void pick(MainActivity activity, String tag, long id) {
        assertTrue("picker " + tag, AppTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 3000));
        ListView list = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()
                .findViewById(R.id.listpicker_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ListPickerFragment.ListPickerItem) list.getAdapter().getItem(i)).id == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, id);
                AppTest.settle();
                return;
            }
        }
        throw new AssertionError("no item " + id + " in " + tag);
    }

    /** Saves a to-do due at the start of the next minute with a reminder at that time, as the to-do edit screen does. */
    private static void addToDoDueNextMinute(MainActivity activity, String title) {
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MINUTE, 1);
        Tech149Event todo = ToDoEventUtil.createToDoEvent(activity, CalendarUtil.toJulianDay(due.getTimeInMillis()));
        todo.setTitle(title);
        ToDoEventUtil.setFloatingTime(todo);
        ToDoEventUtil.setTimeOfDay(todo, due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE));
        todo.setReminderType(0);
        todo.setReminderMin(0);
        todo.commitWithTodos(activity, Tech149Session.getActiveSession().getUserId(), null, null);
    }

    /** Launches the activity an intent names, as the system would. */
    private static <T extends android.app.Activity> ActivityController<T> launch(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void notificationListOpensWelcomeMessageSnoozesAndDismisses() throws Exception {
        MainActivity activity = AppTest.start();
        signIn(activity);
        View root = AppTest.open(activity, 18, NotificationListFragment.class).getView();
        ListView list = root.findViewById(R.id.notification_list);
        assertTrue(AppTest.waitFor(() -> list.getChildCount() == 1, 5000));
        String welcome = activity.getString(R.string.notification_messageWelcomeTitle);
        assertEquals(welcome, ((TextView) list.getChildAt(0).findViewById(R.id.notification_title)).getText().toString());

        AppTest.click(root, R.id.notification_dismiss);
        assertEquals(activity.getString(R.string.notification_listNoItemsSelected), dialogText(ShadowDialog.getLatestDialog(), android.R.id.message));
        ShadowDialog.getLatestDialog().dismiss();

        // the welcome message opens in the help window, for this user's session
        list.getChildAt(0).findViewById(R.id.notificationListItem_LeftArea).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        String url = help.getStringExtra("com.oblavia.android.apps.live.HelpActivity_url");
        assertTrue(url, url.contains("m_welcome") && url.contains("session_token=" + Tech149Session.getActiveSession().getSessionToken()));
        ActivityController<HelpActivity> helpActivity = launch(help, HelpActivity.class);
        assertEquals(url, shadowOf((WebView) helpActivity.get().findViewById(R.id.help_webView)).getLastLoadedUrl());
        helpActivity.get().findViewById(R.id.titleBar_layoutLeft).performClick();
        AppTest.settle();
        assertTrue(helpActivity.get().isFinishing());
        helpActivity.pause().stop().destroy();

        // select, snooze for an hour, then mark done
        list.getChildAt(0).findViewById(R.id.notification_checkedIcon).performClick();
        AppTest.click(root, R.id.notification_snooze);
        pick(activity, "snoozeNotification", 60);
        long hour = System.currentTimeMillis() + 3600000L;
        assertTrue(AppTest.waitFor(() -> "2".equals(value(activity, NOTIFICATIONS, "status", null)), 5000));
        assertTrue(Math.abs(Long.parseLong(value(activity, NOTIFICATIONS, "alarm_timestamp", null)) - hour) < 60000);
        assertTrue(AppTest.waitFor(() -> list.getChildCount() == 1, 5000));
        list.getChildAt(0).findViewById(R.id.notification_checkedIcon).performClick();
        AppTest.click(root, R.id.notification_dismiss);
        assertTrue(AppTest.waitFor(() -> list.getChildCount() == 0, 5000));
        assertEquals(null, value(activity, NOTIFICATIONS, "_id", "deleted=0"));

        // a to-do's reminder, fired by the server's alarm push, shows in the list and opens the to-do
        addToDoDueNextMinute(activity, "Pay rent");
        runSync();
        assertTrue(stub("/_stub/events").toString().contains("\"Pay rent\""));
        push("type", "gcmAlarm");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        assertTrue(AppTest.waitFor(() -> notification(list, "Pay rent") != null, 5000));
        notification(list, "Pay rent").findViewById(R.id.notificationListItem_LeftArea).performClick();
        ViewToDoFragment todo = waitShown(activity, ViewToDoFragment.class);
        assertNotNull(findText(todo.getView(), "Pay rent"));
    }

    /** Adds a timed event of the default calendar, as the event edit screen builds and saves one. */
    private static void addEvent(MainActivity activity, String title, long start, long minutes) {
        Tech149Event event = EventUtil.createDefaultEvent(activity, -1, -1);
        event.setTitle(title);
        event.setDTStart(start);
        event.setDTEnd(start + minutes * 60000L);
        event.commitWithProps(activity, Tech149Session.getActiveSession().getUserId(), null, false, null);
    }

    /** Makes the app's billing client report a Pro purchase, as Google Play would after buying. */
    private static void purchasePro(MainActivity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("billingHelper");
        field.setAccessible(true);
        Purchase purchase = new Purchase("{\"productId\":\"sku_002\",\"purchaseState\":0,\"acknowledged\":true,"
                + "\"purchaseToken\":\"token-" + System.nanoTime() + "\"}", "");
        ((BillingManager) field.get(activity)).onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(purchase));
        AppTest.settle();
    }

    @Test
    public void insightsCompareTheMonthsAndTheirSettingsNeedPro() throws Exception {
        MainActivity activity = AppTest.start();
        signIn(activity);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 10);
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 0);
        addEvent(activity, "Standup", day.getTimeInMillis(), 30);
        addEvent(activity, "Review", day.getTimeInMillis() + 86400000L, 90);
        addEvent(activity, "Offsite", day.getTimeInMillis() + 2 * 86400000L, 3 * 1440);
        day.add(Calendar.MONTH, -1);
        addEvent(activity, "Planning", day.getTimeInMillis(), 60);

        InsightsFragment insights = AppTest.open(activity, 64, InsightsFragment.class);
        assertTrue(AppTest.waitFor(() -> insights.getView().findViewById(R.id.itemInsight_numValue) != null, 5000));
        View insightRow = insights.getView();
        assertEquals("3", ((TextView) insightRow.findViewById(R.id.itemInsight_numValue)).getText().toString());
        assertEquals("1", ((TextView) insightRow.findViewById(R.id.itemInsight_prevPeriodNumValue)).getText().toString());

        // the settings are Pro: unpaid, they lead to the Pro screen, which has no price without a store
        tap(insights.getView(), ((TextView) insights.getView().findViewById(R.id.eventViewItem_text1)).getText().toString());
        View settings = waitShown(activity, InsightsSettingsFragment.class).getView();
        clickInRow(settings, R.string.insights_settingsDataType, R.id.settingsItem_button);
        Dialog gate = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.insights_settingsNoPurchase), dialogText(gate, android.R.id.message));
        ((androidx.appcompat.app.AlertDialog) gate).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View pro = waitShown(activity, ConvertProVersionFragment.class).getView();
        assertEquals(activity.getString(R.string.personalize_designNotAvailable),
                ((TextView) pro.findViewById(R.id.convertProVersion_header)).getText().toString());
        AppTest.click(pro, R.id.convertProVersion_convertNow);
        assertTrue(AppTest.shown(activity) instanceof ConvertProVersionFragment);
        AppTest.click(pro, R.id.convertProVersion_oneTimeFeeHint);
        AppTest.settle();
        DialogFragment terms = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("helpDialog");
        String page = shadowOf((WebView) terms.getDialog().findViewById(R.id.help_webView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/help_pro_version_terms_en.html", page);
        activity.getAssets().open(page.substring("file:///android_asset/".length())).close();
        terms.getDialog().findViewById(R.id.help_close).performClick();
        AppTest.settle();

        // once bought, the Pro screen says so and the settings change the insights
        purchasePro(activity);
        Button buy = pro.findViewById(R.id.convertProVersion_convertNow);
        assertEquals(activity.getString(R.string.convertProVersion_isPurchased), buy.getText().toString());
        buy.performClick();
        settings = waitShown(activity, InsightsSettingsFragment.class).getView();
        clickInRow(settings, R.string.insights_settingsCountMultiDays, R.id.settingsItem_checkBox);
        AppTest.click(settings, R.id.calEventDetail_close);
        View eachDay = waitShown(activity, InsightsFragment.class).getView();
        assertTrue("multi-day event counted per day", AppTest.waitFor(() -> "5".contentEquals(
                ((TextView) eachDay.findViewById(R.id.itemInsight_numValue)).getText()), 5000));
        tap(eachDay, ((TextView) eachDay.findViewById(R.id.eventViewItem_text1)).getText().toString());
        settings = waitShown(activity, InsightsSettingsFragment.class).getView();
        clickInRow(settings, R.string.insights_settingsDataType, R.id.settingsItem_button);
        pick(activity, "pickInsightsDataType", 1);
        AppTest.click(settings, R.id.calEventDetail_close);
        View hours = waitShown(activity, InsightsFragment.class).getView();
        assertTrue(AppTest.waitFor(() -> findText(hours, String.format(activity.getString(R.string.insights_hoursPerHeader),
                activity.getString(R.string.calendar))) != null, 5000));
        assertEquals("74:00", ((TextView) hours.findViewById(R.id.itemInsight_numValue)).getText().toString());
        assertEquals("01:00", ((TextView) hours.findViewById(R.id.itemInsight_prevPeriodNumValue)).getText().toString());
    }

    /** How many views under root have the given id. */
    private static int count(View root, int id) {
        int n = root.getId() == id ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                n += count(((ViewGroup) root).getChildAt(i), id);
            }
        }
        return n;
    }

    @Test
    public void feedbackShowsServerFaqsAndMailsTheSupport() throws Exception {
        MainActivity activity = AppTest.start();
        signIn(activity);
        View feedback = AppTest.open(activity, 4, FeedbackFragment.class).getView();
        assertTrue("top FAQs loaded", AppTest.waitFor(() -> count(feedback, R.id.faq_questionText1) > 0, 8000));
        int top = count(feedback, R.id.faq_questionText1);
        View answer = feedback.findViewById(R.id.faq_answerText);
        assertFalse(answer.isShown());
        tap(feedback, ((TextView) feedback.findViewById(R.id.faq_questionText1)).getText().toString());
        assertTrue(answer.isShown());

        tap(feedback, activity.getString(R.string.feedback_allFaqs));
        View all = waitShown(activity, FeedbackFaqFragment.class).getView();
        assertTrue(count(all, R.id.faq_questionText1) > top);
        assertTrue(count(all, R.id.eventView_sectionHeaderText) > 1);
        titleBar(activity, R.id.titleBar_layoutLeft);
        View back = waitShown(activity, FeedbackFragment.class).getView();

        tap(back, activity.getString(R.string.feedback_privacyLine1));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        AppTest.click(back, R.id.feedback_submit);
        assertEquals(activity.getString(R.string.feedback_noContent), dialogText(ShadowDialog.getLatestDialog(), android.R.id.message));
        ShadowDialog.getLatestDialog().dismiss();
        AppTest.type(back, R.id.feedback_contentText, "The list does not scroll.");
        AppTest.click(back, R.id.feedback_submit);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:", mail.getDataString());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("The list does not scroll.\n\nSupport-Request: "
                + Tech149Session.getActiveSession().getUserId() + "_"));
    }

    @Test
    @Config(qualifiers = "de")
    public void feedbackInGermanOpensTheImprint() throws Exception {
        MainActivity activity = AppTest.start();
        signIn(activity);
        View feedback = AppTest.open(activity, 4, FeedbackFragment.class).getView();
        tap(feedback, activity.getString(R.string.feedback_imprintLine1));
        Intent help = shadowOf(activity).getNextStartedActivity();
        ActivityController<HelpActivity> imprint = launch(help, HelpActivity.class);
        String url = shadowOf((WebView) imprint.get().findViewById(R.id.help_webView)).getLastLoadedUrl();
        assertEquals("https://graph.vendor.example/helpcontent.php?request=imprint&language=de", url);
        imprint.pause().stop().destroy();
    }

    /** Delivers a push message of the app's server, as the FCM service hands it on, off the main thread. */
    private static void push(String... keyValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(Tech149Session.getActiveSession().getUserId()));
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        Thread t = new Thread(() -> GcmMessageHandler.handleGcmMessage(RuntimeEnvironment.getApplication(), params));
        t.start();
        t.join(15000);
    }

    /** What the stub server holds, from its /_stub/ pages. */
    private static JSONObject stub(String page) throws Exception {
        URL url = new URL("http://127.0.0.1:" + System.getProperty("https.proxyPort") + page);
        try (Scanner in = new Scanner(url.openConnection(Proxy.NO_PROXY).getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next());
        }
    }

    /** The actions the stub server recorded for item. */
    private static String actions(String item) throws Exception {
        JSONArray all = stub("/_stub/records").getJSONArray("actions");
        StringBuilder found = new StringBuilder();
        for (int i = 0; i < all.length(); i++) {
            if (item.equals(all.getJSONObject(i).optString("item_id"))) {
                found.append(all.getJSONObject(i).optString("action")).append(' ');
            }
        }
        return found.toString();
    }

    /** What another client of the app's server (a second user's phone) sends: a JSON request, the reply's data. */
    private static JSONObject otherClient(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.service.example" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes("UTF-8"));
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            JSONObject reply = new JSONObject(in.next());
            assertEquals(reply.toString(), "OK", reply.getString("status"));
            return reply.optJSONObject("data");
        }
    }

    /** The notification list row whose title mentions text, or null. */
    private static View notification(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.notification_title);
            if (title.getText().toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The stub server's view of a calendar. */
    private static JSONObject stubCalendar(String id) throws Exception {
        JSONArray all = stub("/_stub/calendars").getJSONArray("calendars");
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(String.valueOf(all.getJSONObject(i).getLong("id")))) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void shareRequestInTheNotificationListIsConfirmed() throws Exception {
        MainActivity activity = AppTest.start();
        signIn(activity);
        String calId = value(activity, CALENDARS, "external_id", "source=?", "149_calendar");
        String calName = value(activity, CALENDARS, "cal_name", "source=?", "149_calendar");
        String key = "key" + System.nanoTime();
        // the owner shared the calendar (F31) asking to confirm who joins; another user asks to join
        Thread share = new Thread(() -> CalendarSharing.sendShareKey(calId, 200, true, key, "test"));
        share.start();
        share.join(15000);
        JSONObject bo = otherClient("/user_insert.php", "{\"email\":\"" + AppTest.newEmail() + "\",\"password\":\"secret1\","
                + "\"firstname\":\"Bo\",\"lastname\":\"Lind\",\"fullname\":\"Bo Lind\"}");
        otherClient("/cal_manage.php", "{\"session_token\":\"" + bo.getString("token") + "\",\"request\":\"calendarShareRSVP\","
                + "\"source\":\"149_calendar\",\"share_key\":\"" + key + "\"}");
        String boId = String.valueOf(bo.getLong("master_id"));
        assertEquals(boId, stubCalendar(calId).getJSONArray("pending").getString(0));
        push("type", "calShareNotification", "text1", boId, "text2", calId + ":200:" + key, "title", "Bo Lind");

        View root = AppTest.open(activity, 18, NotificationListFragment.class).getView();
        ListView list = root.findViewById(R.id.notification_list);
        assertTrue(AppTest.waitFor(() -> notification(list, calName) != null, 5000));
        assertEquals("Bo Lind", ((TextView) notification(list, calName).findViewById(R.id.notification_text1)).getText().toString());
        notification(list, calName).findViewById(R.id.notificationListItem_LeftArea).performClick();
        assertTrue(AppTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("calendarShareConfirm") != null, 3000));
        Dialog confirm = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calendarShareConfirm")).getDialog();
        assertEquals("Bo Lind", dialogText(confirm, R.id.shareConfirm_userName));
        assertEquals(activity.getString(R.string.calendar_shareConfirmTextRead, calName), dialogText(confirm, R.id.shareConfirm_text));
        confirm.findViewById(R.id.shareConfirm_confirm).performClick();
        assertTrue(AppTest.waitFor(() -> notification(list, calName) == null, 8000));
        assertEquals(200, stubCalendar(calId).getJSONObject("audience").getInt(boId));
    }

    @Test
    public void inAppMessagesFromTheServerAskForRatingAndTeasePro() throws Exception {
        // the app learns about the user's activity from its process start on, as on a device
        Field registered = ActivityStateHelper.class.getDeclaredField("callbacksRegistered");
        registered.setAccessible(true);
        registered.set(null, false);
        MainActivity activity = AppTest.start();
        signIn(activity);
        AppTest.open(activity, 0, MainFragment.class);
        AppTest.settle();
        // the user reads the welcome message in the help window and comes back
        View list = AppTest.open(activity, 18, NotificationListFragment.class).getView();
        assertTrue(AppTest.waitFor(() -> ((ListView) list.findViewById(R.id.notification_list)).getChildCount() == 1, 5000));
        ((ListView) list.findViewById(R.id.notification_list)).getChildAt(0).findViewById(R.id.notificationListItem_LeftArea).performClick();
        launch(shadowOf(activity).getNextStartedActivity(), HelpActivity.class).pause().stop().destroy();

        push("type", "alert", "subtype", "16", "text1", "iam_rating");
        AppTest.open(activity, 0, MainFragment.class);
        assertTrue("rating asked", AppTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ratingDialog") != null, 5000));
        Dialog rating = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ratingDialog")).getDialog();
        rating.findViewById(R.id.rating_openGPlay).performClick();
        AppTest.settle();
        assertEquals("market://details?id=com.oblavia.android.apps.live", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(AppTest.waitFor(() -> {
            try {
                return actions("iam_rating").contains("tech149_inAppMessage_ok");
            } catch (Exception e) {
                return false;
            }
        }, 5000));

        push("type", "alert", "subtype", "16", "text1", "iam_design");
        AppTest.open(activity, 17, CalBirthdayListFragment.class);
        AppTest.open(activity, 0, MainFragment.class);
        assertTrue("design teaser", AppTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("inAppMessage") != null, 5000));
        Dialog tease = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("inAppMessage")).getDialog();
        assertEquals(activity.getString(R.string.inAppMessage_CnvDesignTitle), dialogText(tease, R.id.inAppMessage_header));
        tease.findViewById(R.id.inAppMessage_next).performClick();
        waitShown(activity, ConvertProVersionFragment.class);
    }
}
