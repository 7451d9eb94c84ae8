package com.oblavia.android.apps.live;

import static com.oblavia.android.apps.live.AppTest.screen;
import static com.oblavia.android.apps.live.AppTest.text;
import static com.oblavia.android.apps.live.AppTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EvUtilLoadInstances;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.calutil.ToDoEventUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149WeatherHandler;
import com.oblavia.android.apps.live.stubs.ShadowPdfDocument;
import com.oblavia.android.apps.live.widget.DateBar;
import com.oblavia.android.apps.live.widget.EventMonthViewGridView;
import com.oblavia.android.apps.live.widget.EventWeekViewGridView;
import com.oblavia.android.apps.live.widget.ScheduleGrid;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The home screen, the calendar views, the bottom navigation, search, entry intents and printing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowPdfDocument.class)
public class CalendarViewsTest {

    private static final long HOUR = 3600000L;

    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /** Starts MainActivity for an intent as the system does, keeping its controller (new intents, closing). */
    private MainActivity launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(controller);
        AppTest.settle();
        return controller.get();
    }

    /** Signs up and finishes the setup wizard as a new user does (calendar access denied), ending on home (F0). */
    private MainActivity home() throws Exception {
        AppTest.freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        AppTest.register(activity);
        AppTest.finishSetup(activity);
        return activity;
    }

    private static boolean visible(View v) {
        return v != null && v.isShown();
    }

    /** Local time hour:00 on the day dayOffset days from today. */
    private static long localAt(int dayOffset, int hour) {
        Calendar c = AppTest.todayAt(hour);
        c.add(Calendar.DATE, dayOffset);
        return c.getTimeInMillis();
    }

    private static int today() {
        return CalendarUtil.toJulianDay(System.currentTimeMillis());
    }

    /** Position of the agenda row titled title, -1 when not listed. */
    private static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            PaddedInstance row = (PaddedInstance) list.getAdapter().getItem(i);
            if (row.getViewType() > 1 && title.equals(row.getTitle()))
                return i;
        }
        return -1;
    }

    /** A finger tap at (x, y) in v's coordinates. */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppTest.settle();
    }

    /** The page a ViewPager shows. */
    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return pager.getChildAt(i);
        throw new AssertionError("no current page");
    }

    /** Events the app lists for the user on day (julian) with the given title. */
    private static List<PaddedInstance> instances(MainActivity activity, int day, String title) {
        List<PaddedInstance> found = new ArrayList<>();
        for (PaddedInstance i : Tech149Instance.getInstancesInRange(activity, "test",
                Tech149Session.getActiveSession().getUserId(), day, day, 0, 0))
            if (title.equals(i.getTitle()))
                found.add(i);
        return found;
    }

    /** Draws the window once, as the screen would, so views record where they drew their events. */
    private static void draw(MainActivity activity) {
        AppLaunch.render(activity);
    }

    /** The first point (x, y) of v's area where hit holds. */
    private static float[] find(View v, java.util.function.BiPredicate<Float, Float> hit) {
        for (float y = 4; y < v.getHeight(); y += 8)
            for (float x = 4; x < v.getWidth(); x += 8)
                if (hit.test(x, y))
                    return new float[] { x, y };
        throw new AssertionError("no such point");
    }

    /** Taps the row of a list picker dialog labelled label. */
    private static void pick(Fragment picker, int label) {
        ListView list = ((androidx.fragment.app.DialogFragment) picker).getDialog().findViewById(R.id.listpicker_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (picker.getString(label).equals(text(list.getChildAt(i), R.id.listPicker_itemName))) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                AppTest.settle();
                return;
            }
        throw new AssertionError("no item " + picker.getString(label));
    }

    /** Draws the window and taps, through its scroll view, the first point of the grid where hit holds. */
    private static void tapGrid(MainActivity activity, View grid, View scroll, java.util.function.BiPredicate<Float, Float> hit) {
        draw(activity);
        float[] at = find(grid, hit);
        tap(scroll, at[0] - scroll.getScrollX(), at[1] - scroll.getScrollY());
    }

    /** The share intent the app started last: a chooser around ACTION_SEND with a stream. */
    private static Uri sharedStream(MainActivity activity) {
        Intent[] chooser = new Intent[1];
        assertTrue("share started", AppTest.waitFor(() -> {
            chooser[0] = shadowOf(activity).getNextStartedActivity();
            return chooser[0] != null && Intent.ACTION_CHOOSER.equals(chooser[0].getAction());
        }, 10000));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void homeShowsTodayAndCurrentEventsAndOpensNewEventAndSearch() throws Exception {
        MainActivity activity = home();
        View root = screen(activity);
        assertEquals(activity.getString(R.string.calEvent_todayNoEvents), text(root, R.id.moduleToday_detailText1));
        assertTrue(visible(root.findViewById(R.id.moduleCalBirthday_teaserLayout)));
        assertTrue(visible(root.findViewById(R.id.moduleWeather_teaserLayout)));

        // the quote of the day from the server expands to show its author
        assertTrue(!visible(root.findViewById(R.id.module_dailyQuoteLine2)));
        AppTest.click(root, R.id.module_dailyQuoteLayout);
        assertTrue(visible(root.findViewById(R.id.module_dailyQuoteLine2)) && !text(root, R.id.module_dailyQuoteLine2).isEmpty());

        // a to-do for today saved as F41 does, and an all-day event saved in F15 (opened from the
        // "plan a new event" row), share the all-day and to-dos row, which opens the events view
        Tech149Event toDo = ToDoEventUtil.createToDoEvent(activity, today());
        toDo.setTitle("Buy milk");
        toDo.commitWithTodos(activity, Tech149Session.getActiveSession().getUserId(), null, null);
        AppTest.click(root, R.id.moduleToday_action1Layout);
        waitShown(activity, CalEventEditFragment.class);
        AppTest.type(screen(activity), R.id.event_title, "Team day");
        AppTest.click(screen(activity), R.id.event_allDayToggle);
        AppTest.tap(activity, R.id.titleBar_textRight);
        waitShown(activity, MainFragment.class);
        View home = screen(activity);
        assertTrue(AppTest.waitFor(() -> "Team day • Buy milk".equals(text(home, R.id.moduleToday_action1Line1)), 5000));
        assertEquals(activity.getString(R.string.calEvent_todayAllDayToDoCount, 2), text(home, R.id.moduleToday_action1Line2));
        assertEquals(activity.getString(R.string.calEvent_todayNoEventsUpcoming), text(home, R.id.moduleToday_detailText1));
        AppTest.click(home, R.id.moduleToday_action1Layout);
        waitShown(activity, CalEventListFragment.class);
        nav(activity, R.id.main_actionUpcoming);
        waitShown(activity, MainFragment.class);

        // a timed event coming up shows in the current-event carousel
        long now = System.currentTimeMillis();
        AppTest.addEvent(activity, "Standup", now + HOUR, now + 2 * HOUR);
        AppTest.waitText(screen(activity).findViewById(R.id.moduleCalEvent_viewPager), "Standup");

        // title bar search opens F37, "+" opens F15
        AppTest.tap(activity, R.id.titleBar_buttonRight2);
        waitShown(activity, EventSearchFragment.class);
        activity.onBackPressed();
        waitShown(activity, MainFragment.class);
        AppTest.tap(activity, R.id.titleBar_buttonRight);
        waitShown(activity, CalEventEditFragment.class);
    }

    @Test
    public void homeDateBarShowsTheMonthWithItsEventDays() throws Exception {
        MainActivity activity = home();
        int colour = AppTest.addEvent(activity, "Talk", localAt(0, 10), localAt(0, 14)).getDisplayColors(activity)[0];
        DateBar bar = screen(activity).findViewById(R.id.moduleToday_dateBar);
        assertTrue("today's event marked", AppTest.waitFor(() -> {
            Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
            bar.draw(new Canvas(drawn));
            for (int y = 0; y < bar.getHeight(); y += 2)
                for (int x = 0; x < bar.getWidth(); x += 2)
                    if (bar.getDayAt(x, y) == today() && drawn.getPixel(x, y) == colour) return true;
            return false;
        }, 5000));
        assertTrue("month's 1st shown", bar.getDayAt(0, 0) <= today() - CalendarUtil.getDayOfMonth(today()) + 1);
    }

    @Test
    public void homeModulesShowNextBirthdayAndPlaceWeather() throws Exception {
        MainActivity activity = home();

        // the birthday teaser's add row opens F23; a birthday saved as F23 does shows in the module
        AppTest.click(screen(activity), R.id.moduleCalBirthday_teaserAction1Layout);
        waitShown(activity, BirthdayEventEditFragment.class);
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, 3);
        date.set(Calendar.YEAR, 1990);
        AppTest.addBirthday("Mia Berg", date);

        // a weather place saved as the place picker (F33) does shows with the forecast the server sends
        AppTest.addWeatherPlace();

        AppTest.open(activity, 0, MainFragment.class);
        View home = screen(activity);
        AppTest.waitText(home.findViewById(R.id.moduleCalBirthday_viewPager), activity.getString(R.string.main_eventBirthdayTitle, "Mia Berg"));
        assertTrue(!visible(home.findViewById(R.id.moduleCalBirthday_teaserLayout)));
        AppTest.waitText(home.findViewById(R.id.moduleWeather_viewPager), "Berlin");
        AppJobs.runJobs(Tech149WeatherHandler.class);
        assertTrue("forecast shown", AppTest.waitFor(() -> visible(home.findViewById(R.id.moduleWeather_forecastLayout))
                && text(home, R.id.moduleWeather_bigText).contains("°"), 5000));
        AppTest.click(home, R.id.moduleWeather_contentLayout);
        waitShown(activity, WeatherDetailFragment.class);
    }

    private static void nav(MainActivity activity, int id) {
        AppTest.tap(screen(activity), id);
    }

    /** Presses the events button as often as it takes to reach the view, and returns the page its pager shows. */
    private static View showView(MainActivity activity, int presses, Class<? extends Fragment> view, int pager) {
        for (int i = 0; i < presses; i++)
            nav(activity, R.id.main_actionEventViews);
        waitShown(activity, view);
        return currentPage(screen(activity).findViewById(pager));
    }

    private static boolean showsIcon(View root, int id, int drawable) {
        ImageView icon = root.findViewById(id);
        return icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(root.getResources(), drawable));
    }

    @Test
    public void navigationBarCyclesEventViewsAndOpensListsAndShowsUnreadNotifications() throws Exception {
        MainActivity activity = home();
        assertTrue(showsIcon(screen(activity), R.id.main_notificationIcon, R.drawable.bnav_notifications_off_26));
        // a message pushed by the server lights the bell
        AppJobs.push("type", "message", "status", "1", "title", "Hello");
        nav(activity, R.id.main_actionUpcoming);
        assertTrue(AppTest.waitFor(() -> showsIcon(screen(activity), R.id.main_notificationIcon, R.drawable.bnav_notifications_on_26), 5000));

        // the events button opens the list first, then cycles day, week, month, year and back to the list;
        // from home it reopens the view used last (F22)
        Class<?>[] cycle = { CalEventListFragment.class, EventScheduleFragment.class, EventWeekViewFragment.class,
                CalEventMonthViewFragment.class, MainFragment.class, CalEventMonthViewFragment.class,
                CalEventYearViewFragment.class, CalEventListFragment.class };
        for (Class<?> view : cycle) {
            nav(activity, view == MainFragment.class ? R.id.main_actionUpcoming : R.id.main_actionEventViews);
            waitShown(activity, view.asSubclass(Fragment.class));
        }
        nav(activity, R.id.main_actionBirthdays);
        waitShown(activity, CalBirthdayListFragment.class);
        nav(activity, R.id.main_actionToDos);
        waitShown(activity, ToDoListFragment.class);
        nav(activity, R.id.main_actionNotifications);
        waitShown(activity, NotificationListFragment.class);
        nav(activity, R.id.main_actionUpcoming);
        waitShown(activity, MainFragment.class);
    }

    @Test
    public void agendaListsEventsByDayLoadsEarlierOnesAndJumpsToToday() throws Exception {
        MainActivity activity = home();
        AppTest.addEvent(activity, "Dentist", localAt(2, 10), localAt(2, 11));
        AppTest.addEvent(activity, "Old review", localAt(-20, 10), localAt(-20, 11));
        nav(activity, R.id.main_actionEventViews);
        waitShown(activity, CalEventListFragment.class);
        ListView list = screen(activity).findViewById(R.id.eventList_listView);
        assertTrue(AppTest.waitFor(() -> rowOf(list, "Dentist") > 0, 5000));
        // the event sits under the header of its day
        int dentist = rowOf(list, "Dentist");
        PaddedInstance header = (PaddedInstance) list.getAdapter().getItem(dentist - 1);
        assertEquals(1, header.getViewType());
        assertEquals(today() + 2, header.getJulianDay());
        assertEquals(-1, rowOf(list, "Old review"));

        // the top row loads earlier events
        list.setSelection(0);
        AppTest.settle();
        AppTest.click(list, R.id.eventListHeader_earlierEvents);
        assertTrue(AppTest.waitFor(() -> rowOf(list, "Old review") > 0, 5000));

        // "Today" in the title bar brings today's header to the top
        AppTest.tap(activity, R.id.titleBar_textCenter);
        assertTrue(AppTest.waitFor(() -> {
            PaddedInstance top = (PaddedInstance) list.getAdapter().getItem(list.getFirstVisiblePosition());
            return top.getViewType() == 1 && top.getJulianDay() == today();
        }, 5000));

        // tapping an event opens its detail (F54)
        int row = rowOf(list, "Dentist");
        list.performItemClick(null, row, row);
        waitShown(activity, ViewEventFragment.class);
    }

    @Test
    public void scheduleZoomsOpensNewEventAtTappedSlotAndJumpsToPickedDay() throws Exception {
        MainActivity activity = home();
        nav(activity, R.id.main_actionEventViews);
        nav(activity, R.id.main_actionEventViews);
        waitShown(activity, EventScheduleFragment.class);
        ViewPager pager = screen(activity).findViewById(R.id.schedule_viewPager);

        // zooming in shows today and tomorrow side by side
        AppTest.click(screen(activity), R.id.schedule_zoomPlus);
        ScheduleGrid grid = currentPage(pager).findViewById(R.id.schedule_grid);
        assertEquals(today(), grid.columnAt(grid.getWidth() * 0.25f, 0));
        assertEquals(today() + 1, grid.columnAt(grid.getWidth() * 0.75f, 0));

        // a tap on a free slot of tomorrow opens F15 at that day and hour; the event saved there is listed
        View scroll = currentPage(pager).findViewById(R.id.schedule_scrollView);
        float rowHeight = grid.getContentHeight() / 24;
        int hour = (int) ((scroll.getScrollY() + rowHeight * 1.5f) / rowHeight);
        tap(scroll, grid.getWidth() * 0.75f, rowHeight * 1.5f);
        waitShown(activity, CalEventEditFragment.class);
        AppTest.type(screen(activity), R.id.event_title, "Slot");
        AppTest.tap(activity, R.id.titleBar_textRight);
        waitShown(activity, EventScheduleFragment.class);
        List<PaddedInstance> slot = instances(activity, today() + 1, "Slot");
        assertEquals(1, slot.size());
        assertEquals(localAt(1, hour), slot.get(0).getEvent().getDTStart());

        // the date label opens the date bar; the day tapped there is shown
        AppTest.click(screen(activity), R.id.schedule_titleText);
        CalDateBarDialogFragment dateBar = AppTest.fragment(activity, "calDateBarDialog", CalDateBarDialogFragment.class);
        ViewPager days = dateBar.getDialog().findViewById(R.id.dateBarDialog_viewPager);
        DateBar month = currentPage(days).findViewById(R.id.dateBar);
        float x = month.getX() + month.getWidth() * 0.5f;
        float y = month.getY() + month.getHeight() - 4;
        int picked = month.getDayAt(x - month.getX(), y - month.getY());
        tap(days, x, y);
        ScheduleGrid shown = currentPage(screen(activity).findViewById(R.id.schedule_viewPager)).findViewById(R.id.schedule_grid);
        assertTrue("picked day " + picked + " shown", picked == shown.columnAt(shown.getWidth() * 0.25f, 0)
                || picked == shown.columnAt(shown.getWidth() * 0.75f, 0));
    }

    @Test
    public void weekViewOpensEventNewEventOnAFreeDayAndDateBar() throws Exception {
        MainActivity activity = home();
        AppTest.addEvent(activity, "Yoga", localAt(0, 20), localAt(0, 21));
        View page = showView(activity, 3, EventWeekViewFragment.class, R.id.weekView_viewPager);
        EventWeekViewGridView grid = page.findViewById(R.id.weekView_grid);

        // the event in today's cell opens its detail (F54)
        tapGrid(activity, grid, page.findViewById(R.id.weekView_scrollView),
                (x, y) -> grid.getCellIndexAt(x, y) == today() && grid.getEventAt(x, y) != null);
        waitShown(activity, ViewEventFragment.class);
        AppTest.waitText(screen(activity), "Yoga");
        activity.onBackPressed();
        waitShown(activity, EventWeekViewFragment.class);

        // a free spot of another day opens F15 on that day
        page = currentPage(screen(activity).findViewById(R.id.weekView_viewPager));
        EventWeekViewGridView week = page.findViewById(R.id.weekView_grid);
        View weekScroll = page.findViewById(R.id.weekView_scrollView);
        draw(activity);
        float[] free = find(week, (x, y) -> week.getCellIndexAt(x, y) != today() && week.getEventAt(x, y) == null);
        int day = week.getCellIndexAt(free[0], free[1]);
        tap(weekScroll, free[0] - weekScroll.getScrollX(), free[1] - weekScroll.getScrollY());
        waitShown(activity, CalEventEditFragment.class);
        AppTest.type(screen(activity), R.id.event_title, "Free day");
        AppTest.tap(activity, R.id.titleBar_textRight);
        waitShown(activity, EventWeekViewFragment.class);
        assertEquals(1, instances(activity, day, "Free day").size());

        // the date header opens the date bar
        AppTest.click(currentPage(screen(activity).findViewById(R.id.weekView_viewPager)), R.id.weekView_dateHeader);
        AppTest.fragment(activity, "calDateBarDialog", CalDateBarDialogFragment.class);
    }

    @Test
    public void monthViewListsABusyDayAndAddsToIt() throws Exception {
        MainActivity activity = home();
        for (int i = 1; i <= 3; i++)
            AppTest.addEvent(activity, "Talk " + i, localAt(0, 19 + i), localAt(0, 20 + i));
        View page = showView(activity, 4, CalEventMonthViewFragment.class, R.id.monthView_viewPager);
        EventMonthViewGridView grid = page.findViewById(R.id.monthView_grid);

        // a tap on a day with three events lists them in the day dialog
        tapGrid(activity, grid, page.findViewById(R.id.monthView_scrollView),
                (x, y) -> grid.getDayAt(x, y) == today() && grid.getEventAt(x, y) != null);
        GridViewDetailDialogFragment day = AppTest.fragment(activity, "gridViewDetail", GridViewDetailDialogFragment.class);
        ListView list = day.getDialog().findViewById(R.id.gridViewDetail_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Talk 1", ((PaddedInstance) list.getAdapter().getItem(0)).getTitle());

        // its "+" opens F15 on that day
        AppTest.click(day.getDialog().getWindow().getDecorView(), R.id.gridViewDetail_add);
        waitShown(activity, CalEventEditFragment.class);
        AppTest.type(screen(activity), R.id.event_title, "Talk 4");
        AppTest.tap(activity, R.id.titleBar_textRight);
        waitShown(activity, CalEventMonthViewFragment.class);
        assertEquals(1, instances(activity, today(), "Talk 4").size());
    }

    @Test
    public void weeklyEventOnAnotherWeekdayIsListedOnThatWeekday() throws Exception {
        MainActivity activity = home();
        // a weekly event starting tomorrow that repeats on the weekday after, as the repeat picker's days set it
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(localAt(2, 18));
        String day = new String[] { "SU", "MO", "TU", "WE", "TH", "FR", "SA" }[next.get(Calendar.DAY_OF_WEEK) - 1];
        Tech149Event event = EventUtil.createDefaultEvent(activity, -1, -1);
        event.setTitle("Choir");
        event.setDTStart(localAt(1, 18));
        event.setDTEnd(localAt(1, 19));
        event.setRRule("FREQ=WEEKLY;BYDAY=" + day);
        event.commitWithProps(activity, AppTest.userId(), null, false, null);

        assertEquals(1, instances(activity, today() + 2, "Choir").size());
        assertEquals(1, instances(activity, today() + 9, "Choir").size());
        assertEquals(0, instances(activity, today() + 8, "Choir").size());
    }

    @Test
    public void yearViewMarksEventDaysAndOpensTheTappedMonth() throws Exception {
        MainActivity activity = home();
        Calendar now = Calendar.getInstance();
        int offset = now.get(Calendar.DAY_OF_MONTH) > 1 ? -1 : 1;
        AppTest.addEvent(activity, "Trip", localAt(offset, 10), localAt(offset, 11));
        for (int i = 0; i < 5; i++)
            nav(activity, R.id.main_actionEventViews);
        waitShown(activity, CalEventYearViewFragment.class);

        // the year page asks for its event days; once loaded, the event's day is drawn in the busy colour
        AppJobs.runJobs(EvUtilLoadInstances.class);
        AppTest.settle();
        RecyclerView months = currentPage(screen(activity).findViewById(R.id.yearView_viewPager)).findViewById(R.id.yearView_recyclerView);
        DateBar month = months.findViewHolderForAdapterPosition(now.get(Calendar.MONTH)).itemView.findViewById(R.id.yearViewItem_dateBar);
        Bitmap drawn = Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888);
        month.draw(new Canvas(drawn));
        int busy = DesignTheme.getThemeColor();
        // every pixel: the day's digits are thinner than the grid that find() steps through
        boolean marked = false;
        for (int y = 0; y < drawn.getHeight() && !marked; y++)
            for (int x = 0; x < drawn.getWidth() && !marked; x++)
                marked = drawn.getPixel(x, y) == busy && month.getDayAt(x, y) == today() + offset;
        assertTrue("event day marked", marked);

        // tapping a month opens the month view on it
        int other = (now.get(Calendar.MONTH) + 1) % 12;
        months.findViewHolderForAdapterPosition(other).itemView.findViewById(R.id.yearViewItem_dateBar).performClick();
        waitShown(activity, CalEventMonthViewFragment.class);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, other);
        String name = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        assertTrue(AppTest.waitFor(() -> text(currentPage(screen(activity).findViewById(R.id.monthView_viewPager)),
                R.id.monthView_monthName).contains(name), 5000));
    }

    @Test
    public void yearViewMarksTheLastDayOfAnEventIntoTheNextYear() throws Exception {
        MainActivity activity = home();
        Calendar eve = AppTest.todayAt(20);
        eve.set(Calendar.MONTH, Calendar.DECEMBER);
        eve.set(Calendar.DAY_OF_MONTH, 31);
        AppTest.addEvent(activity, "New Year party", eve.getTimeInMillis(), eve.getTimeInMillis() + 8 * 3600000L);
        for (int i = 0; i < 5; i++)
            nav(activity, R.id.main_actionEventViews);
        waitShown(activity, CalEventYearViewFragment.class);
        AppJobs.runJobs(EvUtilLoadInstances.class);

        // the days of the year this year's page marks: 31 December, and not 1 January
        int end = CalendarUtil.toJulianDay(eve.getTimeInMillis());
        List<Integer> marked = EvUtilLoadInstances.getDays(end - eve.getActualMaximum(Calendar.DAY_OF_YEAR) + 1, end);
        assertTrue(String.valueOf(marked), marked.contains(eve.get(Calendar.DAY_OF_YEAR)));
        assertTrue(String.valueOf(marked), !marked.contains(1));
    }

    @Test
    public void launchViewChosenInSettingsOpensOnNextLaunch() throws Exception {
        MainActivity activity = home();
        AppTest.menu(activity, R.string.titlebar_Personalize);
        waitShown(activity, PersonalizeFragment.class);
        AppTest.click(screen(activity), R.id.personalize_setLaunchView);
        pick(AppTest.fragment(activity, "pickLaunchView", LaunchViewDialog.class), R.string.menuOption_eventMonthView);
        // the app is closed and started again from the launcher
        started.remove(0).pause().stop().destroy();
        Application app = RuntimeEnvironment.getApplication();
        MainActivity next = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        waitShown(next, CalEventMonthViewFragment.class);
    }

    @Test
    public void intentsFromOtherAppsAndWidgetsOpenTheirScreens() throws Exception {
        MainActivity activity = home();
        ActivityController<MainActivity> app = started.get(0);

        // another app shows a day: the preferred view (the agenda for a new user) opens on it
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/time/" + localAt(10, 12))));
        ListView list = waitShown(activity, CalEventListFragment.class).getView().findViewById(R.id.eventList_listView);
        assertTrue(AppTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && ((PaddedInstance) list.getAdapter().getItem(list.getFirstVisiblePosition())).getJulianDay() == today() + 10, 5000));

        // another app adds an event: F15 for a new event
        app.newIntent(new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event"));
        waitShown(activity, CalEventEditFragment.class);
        assertEquals(activity.getString(R.string.titlebar_AddEvent), text(activity.getWindow().getDecorView(), R.id.titleBar_textCenter));

        // the month widget opens the month view on its month
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, 2);
        month.set(Calendar.DAY_OF_MONTH, 1);
        app.newIntent(widgetIntent(activity, "MainActivity_intentActionCalEventMonthView", CalendarUtil.toJulianDay(month.getTimeInMillis())));
        waitShown(activity, CalEventMonthViewFragment.class);
        String name = month.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        assertTrue(AppTest.waitFor(() -> text(currentPage(screen(activity).findViewById(R.id.monthView_viewPager)),
                R.id.monthView_monthName).contains(name), 5000));

        // the week widget opens the week view on its week
        int weekDay = today() + 21;
        app.newIntent(widgetIntent(activity, "MainActivity_intentActionCalEventWeekView", weekDay));
        waitShown(activity, EventWeekViewFragment.class);
        AppTest.settle();
        EventWeekViewGridView week = currentPage(screen(activity).findViewById(R.id.weekView_viewPager)).findViewById(R.id.weekView_grid);
        find(week, (x, y) -> week.getCellIndexAt(x, y) == weekDay);

        // a row of the event list widget opens the agenda
        Intent row = new Intent(activity, MainActivity.class).setAction("com.oblavia.android.apps.live.MainActivity_intentActionCalEventList")
                .putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraFromWidget", true);
        app.newIntent(row);
        waitShown(activity, CalEventListFragment.class);

        // another app views an event by its type: the system finds the app for it, which opens F15 for a new event
        Intent view = new Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.item/event");
        ResolveInfo found = activity.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(MainActivity.class.getName(), found == null ? null : found.activityInfo.name);
        app.newIntent(view.setClassName(activity, found.activityInfo.name));
        waitShown(activity, CalEventEditFragment.class);
        assertEquals(activity.getString(R.string.titlebar_AddEvent), text(activity.getWindow().getDecorView(), R.id.titleBar_textCenter));
    }

    private static Intent widgetIntent(MainActivity activity, String action, int julianDay) {
        return new Intent(activity, MainActivity.class).setAction("com.oblavia.android.apps.live." + action)
                .putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraActionParams", String.valueOf(julianDay))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** Prints the view labelled view from the title-bar menu as a report and returns the image the app shares. */
    private static Bitmap printReport(MainActivity activity, int view) throws Exception {
        byte[] jpeg = printShared(activity, view, AppConfig.getSharedImagesDir());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** Prints the view labelled view from the title-bar menu with e-mail and returns the file the app shares from dir. */
    private static byte[] printShared(MainActivity activity, int view, File dir) throws Exception {
        AppTest.menu(activity, R.string.print_dialogHeader);
        PrintOptionsDialogFragment options = AppTest.fragment(activity, "printOptions", PrintOptionsDialogFragment.class);
        pick(options, view);
        View content = options.getDialog().getWindow().getDecorView();
        AppTest.click(content, R.id.print_emailReport);
        AppTest.click(content, R.id.listpicker_close);
        // the file behind the shared content uri, read with java.nio (Android's file streams can't be closed on this JVM)
        return Files.readAllBytes(new File(dir, sharedStream(activity).getLastPathSegment()).toPath());
    }

    @Test
    public void printFromTheMenuRendersMonthAndWeekReports() throws Exception {
        MainActivity activity = home();
        Tech149Event meeting = AppTest.addEvent(activity, "Board meeting", localAt(0, 10), localAt(0, 11));
        int[] colors = meeting.getDisplayColors(activity);
        assertTrue("event text stands out on its block", ColorUtils.calculateContrast(colors[1], colors[0]) > 2);
        Bitmap month = printReport(activity, R.string.menuOption_eventMonthView);
        assertEquals(1190, month.getWidth());
        assertEquals(1684, month.getHeight());
        Bitmap week = printReport(activity, R.string.menuOption_eventWeekView);
        assertEquals(1190, week.getWidth());
        assertTrue("week differs from month", !week.sameAs(month));
    }

    @Test
    public void printListWithEmailSharesAPdfOfTheEvents() throws Exception {
        MainActivity activity = home();
        AppTest.addEvent(activity, "Board meeting", localAt(0, 10), localAt(0, 11));
        AppTest.addEvent(activity, "Lunch", localAt(0, 12), localAt(0, 13));
        int finished = ShadowPdfDocument.finishedPages;
        byte[] file = printShared(activity, R.string.menuOption_eventListView, AppConfig.getSharedPdfDir());
        String pdf = new String(file, StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-") && pdf.endsWith("%%EOF\n"));
        int pages = ShadowPdfDocument.finishedPages - finished;
        assertTrue(pages > 0 && pdf.contains("/Count " + pages + " "));
        // each page is one image of the page's pixels: not a single colour where the events are listed
        Matcher image = Pattern.compile("/Width (\\d+) /Height (\\d+) .*?/Length (\\d+) >>\nstream\n").matcher(pdf);
        for (int page = 0; page < pages; page++) {
            assertTrue(image.find());
            int width = Integer.parseInt(image.group(1)), length = Integer.parseInt(image.group(3));
            byte[] rgb = new byte[width * Integer.parseInt(image.group(2)) * 3];
            Inflater inflater = new Inflater();
            inflater.setInput(file, image.end(), length);
            assertEquals(rgb.length, inflater.inflate(rgb));
            int row = width * 3 * 120, colours = 0;
            for (int i = row; i < row + width * 3 * 40; i += 3)
                colours += (rgb[i] != rgb[row] || rgb[i + 1] != rgb[row + 1] || rgb[i + 2] != rgb[row + 2]) ? 1 : 0;
            assertTrue("page " + page + " holds events", colours > 100);
        }
        assertTrue(!image.find());
    }

    @Test
    public void printListOfAMonthWithoutEventsSharesTheNoEventsPage() throws Exception {
        MainActivity activity = home();
        int finished = ShadowPdfDocument.finishedPages;
        byte[] file = printShared(activity, R.string.menuOption_eventListView, AppConfig.getSharedPdfDir());
        assertTrue(new String(file, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
        assertEquals(1, ShadowPdfDocument.finishedPages - finished);
    }
    @Test
    public void searchFindsByTitleAndLocationAsTheOptionsSay() throws Exception {
        MainActivity activity = home();
        Tech149Event dinner = EventUtil.createDefaultEvent(activity, -1, -1);
        dinner.setTitle("Dinner");
        dinner.setLocationText("Harbor Grill");
        dinner.setDTStart(localAt(3, 19));
        dinner.setDTEnd(localAt(3, 21));
        dinner.commitWithProps(activity, Tech149Session.getActiveSession().getUserId(), null, false, null);
        AppTest.addEvent(activity, "Grill course", localAt(5, 10), localAt(5, 12));

        AppTest.tap(activity, R.id.titleBar_buttonRight2);
        waitShown(activity, EventSearchFragment.class);
        ListView results = screen(activity).findViewById(R.id.eventSearch_listView);
        AppTest.type(screen(activity), R.id.eventSearch_text, "grill");
        assertTrue("title and location match", AppTest.waitFor(() -> rowOf(results, "Dinner") >= 0 && rowOf(results, "Grill course") >= 0, 5000));

        // without the location among the searched fields only the title match is left
        AppTest.tap(activity, R.id.titleBar_buttonRight);
        SearchOptionsDialogFragment options = AppTest.fragment(activity, "setFilter", SearchOptionsDialogFragment.class);
        View content = options.getDialog().getWindow().getDecorView();
        AppTest.click(content, R.id.calEventSearch_searchFieldsLocationToggle);
        AppTest.click(content, R.id.calEventSearch_close);
        assertTrue("location no longer searched", AppTest.waitFor(() -> rowOf(results, "Dinner") < 0 && rowOf(results, "Grill course") >= 0, 5000));
    }
}
