/*
 * Shows calendar events in a ViewPager whose adapter lays out dayCount columns per page, with a
 * month/day label, zoom buttons that change the column count, and title-bar actions for add,
 * search and jump to today. onCreateView inflates the views and reads dayCount from the profile;
 * onActivityCreated settles the anchor day, builds the EventScheduleAdapter and creates the
 * EventBus subscriptions, which onStart/onStop and onResume/onPause then subscribe and release in
 * two groups. Julian day numbers link everything: the adapter maps them to page positions, page
 * selection extends its range near either end, and the visible day is saved in onPause and
 * restored in onResume.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.framework.ActivityHeaderHelper;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.MainNavigationBar;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.util.Locale;

/**
 * Schedule view of the calendar events -
 * renders events in horizontal day-slices backed by a ViewPager.
 */
public class EventScheduleFragment extends ScreenFragment implements MainNavigationBar.JulianDaySource {

    /**
     * Julian day the adapter is built around; -1 until onActivityCreated fills in today, unless
     * setAnchorDay was called first. It is not written to the saved state.
     */
    private int anchorDay = -1;
    /**
     * Columns per page; -1 means not yet loaded, which onCreateView resolves from the profile or a
     * device-size default.
     */
    private int dayCount = -1;
    /**
     * Day to scroll to on resume; written in onPause and restored from saved state, with -1
     * meaning fall back to anchorDay.
     */
    private int currentDay = -1;

    /**
     * The plus view passes zoomInCode, which adds a column, and the minus view passes zoomOutCode,
     * which removes one.
     */
    private int zoomInCode = 1;
    private int zoomOutCode = 2;

    private EventScheduleAdapter adapter;

    private TextView labelView;
    private LinearLayout zoomPlusView;
    private LinearLayout zoomMinusView;
    private ViewPager viewPager;

    /**
     * Static, so the format is loaded from resources by the first onActivityCreated and shared by
     * later instances; it takes the month name and the day of month.
     */
    private static String labelFormat = null;

    private Subscription titleBarRightReceiver;
    private Subscription titleBarRight2Receiver;
    private Subscription titleBarCenterReceiver;
    private Subscription dialogReceiver;
    private Subscription eventDataReceiver;

    /**
     * The navigation bar calls back into getJulianDay, since onCreateView registers this fragment
     * as its day provider.
     */
    private MainNavigationBar dialogHelper;

    private MainActivity act;

    /** Returns the julian day of the currently visible page */
    private int getCurrentJulianDay() {
        // Needs both the pager from onCreateView and the adapter from onActivityCreated, so it
        // must not run before onActivityCreated.
        int index = viewPager.getCurrentItem();
        return adapter.getDay(index);
    }

    /** Invoked when the add action is selected */
    private void onAdd() {

        // Without a target calendar the add request is dropped; otherwise the request carries the
        // visible julian day under MainActivity_eventJulianDay.
        if (! EventUtil.hasTargetCalendar(act)) {
            return;
        }

        int dayJ = getCurrentJulianDay();

        Bundle extras = new Bundle();
        extras.putInt("MainActivity_fragmentNew", 15);
        extras.putInt("MainActivity_eventJulianDay", dayJ);

        EventBus.publish("event_fragment", extras);
    }

    /** Invoked when a calendar event is received */
    private void onEvent(Bundle extras) {
        if (extras == null) {
            return;
        }

        // A missing action reads as -1 and hits the default branch; actions 0 to 4 and 6 refresh
        // the zoom buttons, which also calls requestMore(0) on the adapter.
        int action = extras.getInt("Tech149Event_action", -1);

        switch (action) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                updateZoomButtons();
                break;

            default:
                break;
        }
    }

    /** Invoked when date picker result is received */
    private void onDialog(Bundle extras) {

        if (extras == null) {
            return;
        }

        // Only picker results with id 24515 are handled; other event_dialog messages, such as the
        // 6375 event from EditLocationDialog, return here.
        int ficker = extras.getInt("Tech149ListPicker_fickerId", -1);
        if (ficker != 24515) {
            return;
        }

        // The item id is a long narrowed to an int julian day; a missing id reads as 0 and is
        // treated as no selection.
        int jDay = (int) extras.getLong("Tech149ListPicker_itemId", 0L);
        if (jDay == 0) {
            return;
        }

        // Note - if the selected julianDay is not in the list, it needs to be rebuilt

        if (! adapter.isDayInRange(jDay)) {
            // Extending the range first ensures positionForDay is asked only for a day the adapter
            // holds.
            adapter.requestMoreRange(3, jDay);
        }

        scrollToDay(jDay);
    }

    private void onToday() {

        // Today comes from the device clock on each tap, so a screen left open past midnight jumps
        // to the new day.
        int julianDay = CalendarUtil.toJulianDay(System.currentTimeMillis());

        if (! adapter.isDayInRange(julianDay)) {
            adapter.requestMoreRange(3, julianDay);
        }

        scrollToDay(julianDay);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventScheduleFragment", "invoked Goto Today");
    }

    /** Invoked when search is selected */
    private void onSearch() {

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventScheduleFragment", "onSearch");

        Bundle extras = new Bundle();
        extras.putInt("MainActivity_fragmentNew", 37);

        EventBus.publish("event_fragment", extras);
    }

    /** Invoked when the label is clicked */
    private void onLabelClicked() {

        FragmentManager fragmentManager = act.getSupportFragmentManager();

        // The date bar dialog opens on the visible julian day.
        CalDateBarDialogFragment dialog = CalDateBarDialogFragment.newInstance(getCurrentJulianDay());
        dialog.show(fragmentManager, "calDateBarDialog");
    }

    /** Invoked when a new page is selected in the pager */
    private void onPageSelected(int index) {

        // Update the label

        int jday  = adapter.getDay(index);
        int count = adapter.getCount();

        int dayOfMonth = CalendarUtil.getDayOfMonth(jday);
        String monthStr = CalendarUtil.getMonthName(jday);

        // Locale.US fixes how the day number is formatted; the month name comes from CalendarUtil.
        // For a page whose day falls on the 5th, the second argument is 5.
        String label = String.format(Locale.US, labelFormat, monthStr, dayOfMonth);

        labelView.setText(label);

        // Check if there are enough pages in the adapter

        boolean needPIs = index < 2;
        // More pages are requested once the selection is within two of either end. With count 10,
        // index 0 or 1 calls requestMore(1); index 8 or 9 satisfies index > 7 and calls
        // requestMore(2); indexes 2 to 7 request nothing. When both hold, as with count 3 and
        // index 1, only the first branch runs.
        boolean needFIs = index > (count - 3);

        String msg = "needPIs=" + needPIs + " needFIs=" + needFIs
                + " cItem=" + index + " aCnt=" + count;

        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "CalEventScheduleFragment", msg);

        if (needPIs) {
            adapter.requestMore(1);
        }
        else if (needFIs) {
            adapter.requestMore(2);
        }
    }

    /** Invoked when the zoomIn or zoomOut button is clicked */
    private void onZoomClicked(int buttonId) {

        // The guards match exactly 7 and 1, so they keep dayCount within 1 to 7 only if it starts
        // in that range.
        if (buttonId == zoomInCode && dayCount == 7) {
            return;
        }
        if (buttonId == zoomOutCode && dayCount == 1) {
            return;
        }

        if (buttonId == zoomInCode) {
            dayCount += 1;
        }
        else {
            dayCount -= 1;
        }

        // Update the profile bundle

        Tech149Profile.setInt(act, "eventsScheduleDays", dayCount, false);

        // The visible day is taken before the column count changes and used as both the new anchor
        // and the scroll target, so the same day stays in view. Example: dayCount 3 becomes 4 on
        // zoom in, is stored under eventsScheduleDays, and the pager returns to the day that was
        // showing.
        int julianDay = getCurrentJulianDay();

        adapter.setAnchorDay(julianDay);
        adapter.setColumnCount(dayCount);

        updateZoomButtons();
        scrollToDay(julianDay);

        String msg = "invoked Zoom, current dayCount=" + dayCount;
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventScheduleFragment", msg);
    }

    private void updateZoomButtons() {

        // requestMore(0) runs on every refresh, including those triggered by calendar events in
        // onEvent, before the buttons are recolored.
        adapter.requestMore(0);

        int backColor = DesignTheme.getPrimaryColor();

        // A button at its limit is grayed: at 7 the plus view turns inactive, at 1 the minus view
        // does, and between them both use the primary theme color.
        int plusColor  = (dayCount >= 7) ? ThemeColors.inactiveColor : backColor;
        int minusColor = (dayCount <= 1) ? ThemeColors.inactiveColor : backColor;

        Utility.setViewBackgroundColor(zoomPlusView, plusColor);
        Utility.setViewBackgroundColor(zoomMinusView, minusColor);
    }

    /** Scroll to the view for the specified julian day */
    private void scrollToDay(int julianDay) {
        int index = adapter.positionForDay(julianDay);
        // Jumps without smooth scrolling; ViewPager still reports the new page through
        // onPageSelected when the index changes, which refreshes the label and edge checks.
        viewPager.setCurrentItem(index, false);
    }

    void setAnchorDay(int julianDay, boolean begOfWeek) {
        // The value is read when onActivityCreated builds the adapter and in onResume when no
        // current day is set; calling it later does not move an existing adapter.
        anchorDay = begOfWeek ? CalendarUtil.getWeekStart(julianDay) : julianDay;
    }

    //
    // JulianDaySource contract
    //

    @Override
    public int getJulianDay() {

        // With several columns a page spans several days: if the visible page is the one
        // positionForDay gives for today, today is returned rather than the page's own day;
        // otherwise the visible page's day is returned.
        int todayJDay = CalendarUtil.toJulianDay(System.currentTimeMillis());

        int index = adapter.positionForDay(todayJDay);

        int viewItem = viewPager.getCurrentItem();

        if (index == viewItem) {
            return todayJDay;
        }

        return getCurrentJulianDay();
    }

    //
    // Overrides
    //

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (labelFormat == null) {
            labelFormat = getResources().getString(R.string.calEventList_monthYearHeader);
        }

        if (anchorDay == -1) {
            anchorDay = CalendarUtil.toJulianDay(System.currentTimeMillis());
        }

        // In the 7-column view the anchor snaps to CalendarUtil.getWeekStart, so pages begin at a
        // week start.
        if (dayCount == 7) {
            anchorDay = CalendarUtil.getWeekStart(anchorDay);
        }

        // Set the title bar image and center text
        act.setTitleBarRightButtons(R.drawable.titlebar_button_add_48);
        act.setTitleBarRightButton2(R.drawable.titlebar_button_search_48);
        act.setTitleCenterResource(R.string.titlebar_Today);

        act.setTitleBarLeftButton(R.drawable.titlebar_button_menu_48);

        //
        // Set up subscriptions to UI elements outside this screen
        //

        titleBarRightReceiver = new Subscription("CalEventScheduleFragment", "event_titleBarRight");

        // Subscriptions are only created here; they start receiving when onResume subscribes the
        // title-bar ones and onStart the dialog and calendar-data ones.
        titleBarRightReceiver.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle extras) {
                onAdd();
            }
        });

        titleBarRight2Receiver = new Subscription("CalEventScheduleFragment", "event_titleBarRight2");

        titleBarRight2Receiver.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle extras) {
                onSearch();
            }
        });

        titleBarCenterReceiver = new Subscription("CalEventScheduleFragment", "event_titleBarCenter");

        titleBarCenterReceiver.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle extras) {
                onToday();
            }
        });

        dialogReceiver = new Subscription("CalEventScheduleFragment", "event_dialog");

        dialogReceiver.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle extras) {
                onDialog(extras);
            }
        });

        eventDataReceiver = new Subscription("CalEventScheduleFragment", "event_calendar");

        eventDataReceiver.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle extras) {
                EventScheduleFragment.this.onEvent(extras);
            }
        });

        // Setup UI elements that are local to this fragment

        labelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLabelClicked();
            }
        });

        zoomPlusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onZoomClicked(zoomInCode);
            }
        });

        zoomMinusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onZoomClicked(zoomOutCode);
            }
        });

        // Initialize and bind the adapter
        adapter = new EventScheduleAdapter(act, anchorDay, dayCount);
        // The day list is filled before the adapter is attached, so the pager has pages on its
        // first layout.
        adapter.rebuildDays();

        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                EventScheduleFragment.this.onPageSelected(position);
            }
        });

        // Update the view mode flag in the active profile
        Tech149Profile.setInt(act, "eventsViewMode", 1, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore the local state variables

        if (savedInstanceState != null) {
            // Missing keys read as -1, letting onCreateView reload dayCount from the profile and
            // onResume fall back to anchorDay.
            dayCount = savedInstanceState.getInt("CalEventScheduleFragment_dayCount", -1);
            currentDay = savedInstanceState.getInt("CalEventScheduleFragment_currentDay", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        act = (MainActivity) getActivity();

        // Start with the dayCount from the profile
        if (dayCount == -1) {
            // Large tablets default to 3 columns and other devices to 1 when the profile holds no
            // eventsScheduleDays value.
            int defaultDays = AppConfig.isLargeTablet(act) ? 3 : 1;
            dayCount = Tech149Profile.getInt(act, "eventsScheduleDays", defaultDays);
        }

        String msg = "onCreateView dayCount=" + dayCount;
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventScheduleFragment", msg);

        View view = inflater.inflate(R.layout.fragment_cal_schedule, container, false);

        // Find and store pointers to the UI elements that are local to this fragment
        labelView      = (TextView) view.findViewById(R.id.schedule_titleText);
        zoomPlusView   = (LinearLayout) view.findViewById(R.id.schedule_zoomPlus);
        zoomMinusView  = (LinearLayout) view.findViewById(R.id.schedule_zoomMinus);

        viewPager = (ViewPager) view.findViewById(R.id.schedule_viewPager);

        //
        // Create helpers to access the common nav elements outside this screen
        //

        final ActivityHeaderHelper headerHelper = new ActivityHeaderHelper(act, view, 1);

        dialogHelper = new MainNavigationBar();
        dialogHelper.setup(act, view, 21);

        // This fragment provides the julian day for the navigation bar
        dialogHelper.setDayProvider(this);

        // Hides the header through the helper created above before the navigation bar opens.
        dialogHelper.setPreOpenCallback(new MainNavigationBar.PreOpenCallback() {
            @Override
            public void run() {
                headerHelper.hideHeader(act, false);
            }
        });

        DesignTheme.applyDarkThemeToView(view);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remembered so onResume can return the pager to the same day after the pause.
        currentDay = getCurrentJulianDay();

        // Release local subscriptions to UI elements outside this screen
        EventBus.unsubscribe(titleBarRightReceiver);
        // Title-bar subscriptions exist only between onResume and onPause, so taps on the shared
        // title bar reach this fragment only while it is resumed.
        EventBus.unsubscribe(titleBarRight2Receiver);
        EventBus.unsubscribe(titleBarCenterReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs before the range check and scroll below, so the button colors and requestMore(0)
        // come first.
        updateZoomButtons();

        // On a first resume currentDay is still -1, so the view opens on anchorDay.
        if (currentDay == -1) {
            currentDay = anchorDay;
        }

        // A restored day may lie outside the rebuilt range, so load it before scrolling.
        if (! adapter.isDayInRange(currentDay)) {
            adapter.requestMoreRange(3, currentDay);
        }

        scrollToDay(currentDay);

        // Subscribe to UI elements outside this screen
        EventBus.subscribe(titleBarRightReceiver);
        EventBus.subscribe(titleBarRight2Receiver);
        EventBus.subscribe(titleBarCenterReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store the state variables
        outState.putInt("CalEventScheduleFragment_dayCount", dayCount);
        outState.putInt("CalEventScheduleFragment_currentDay", currentDay);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Subscribe to events from source fragments
        EventBus.subscribe(dialogReceiver);
        // Dialog results and calendar data are received from onStart to onStop, a wider window
        // than the title-bar subscriptions.
        EventBus.subscribe(eventDataReceiver);

        // dialogHelper is null only until onCreateView has run.
        if (dialogHelper != null) {
            dialogHelper.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.unsubscribe(dialogReceiver);
        EventBus.unsubscribe(eventDataReceiver);

        if (dialogHelper != null) {
            dialogHelper.pause();
        }
    }

    //
    // ScreenFragment contract
    //

    @Override
    public String getScreenName() {
        // Matches the tag used in this fragment's debug logs and subscriptions.
        return "CalEventScheduleFragment";
    }
}
