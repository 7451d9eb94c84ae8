/*
 * Shows calendar days in a ViewPager backed by CalEventWeekViewAdapter, which maps each page
 * position to a julian day and back, and reacts to title bar, calendar and dialog events from
 * EventBus. The starting day is settled in onActivityCreated (initialDay, or today when none was
 * set). onPause records the shown day as currentDay, and onResume reloads the pages and scrolls
 * back to that day. Subscriptions are created in onActivityCreated, so they exist before onStart
 * and onResume register them. Title bar events are handled only between onResume and onPause,
 * calendar and dialog events between onStart and onStop. Selecting a page near either end of the
 * adapter's range triggers preloading. New events and the navigation bar both take the shown day,
 * switching to today when today's page is current.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.framework.ActivityHeaderHelper;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.MainNavigationBar;
import com.oblavia.android.apps.live.widget.ScreenFragment;

/**
 * Displays the events of a week in a pager.
 */

public class EventWeekViewFragment extends ScreenFragment implements MainNavigationBar.JulianDaySource {

    /**
     * Created in onActivityCreated; every conversion between page position and julian day goes
     * through it.
     */
    private CalEventWeekViewAdapter weekAdapter;
    /**
     * -1 means setInitialDay was not called; onActivityCreated then replaces it with today.
     */
    private int initialDay = -1;

    /**
     * Day to return to on resume; -1 until onPause records the shown day or a saved state supplies
     * one, and onResume falls back to initialDay while it is still -1.
     */
    private int currentDay = -1;
    private ViewPager viewPager;

    private MainActivity activity;
    private MainNavigationBar actionBarHelper;

    private Subscription titleBarLeftEvent;
    private Subscription titleBarRightEvent;
    private Subscription titleBarRight2Event;
    private Subscription titleBarCenterEvent;
    private Subscription calendarEvent;
    private Subscription dialogEvent;

    /**
     * Reads the pager's current page and asks the adapter for its julian day; needs both viewPager
     * and weekAdapter, so it only works once onActivityCreated has run.
     */
    private int getCurrentDay() {
        final int page = viewPager.getCurrentItem();
        return weekAdapter.getJulianDay(page);
    }

    /**
     * Returns true if currently browsing the week including today.
     */
    private boolean isTodayShown() {
        // Converts the current time to a julian day, asks the adapter which page holds it and
        // compares that page with the current one, so every day on today's page counts as today
        // being shown.
        final int todayJulian = CalendarUtil.toJulianDay(System.currentTimeMillis());
        final int page = weekAdapter.positionForJulianDay(todayJulian);
        return page == viewPager.getCurrentItem();
    }

    private void openNewEvent() {
        final Context context = activity;

        // If there is no target calendar, we cannot create events.
        boolean canCreate = EventUtil.hasTargetCalendar(context);
        // Without a target calendar the add button does nothing and shows no message.
        if (!canCreate) return;

        // Create new event and setting the date to the currently shown day (julian format)
        int julianDay = getCurrentDay();
        // On today's page the new event goes to today itself rather than the day the adapter maps
        // to that page.
        if (isTodayShown()) {
            julianDay = CalendarUtil.toJulianDay(System.currentTimeMillis());
        }
        Bundle arguments = new Bundle();
        // MainActivity_fragmentNew and the julian day travel together in one bundle on the
        // event_fragment channel.
        arguments.putInt("MainActivity_fragmentNew", 15);
        arguments.putInt("MainActivity_eventJulianDay", julianDay);
        EventBus.publish("event_fragment", arguments);
    }

    /**
     * Action codes come from the event_calendar bundle; a missing code arrives as -1 and, like any
     * other code not listed, is ignored. Codes 0 to 4 and 6 reload every page, while 5 asks the
     * adapter to refresh for that one id and invalidates the pager so it redraws.
     */
    private void handleCalendarAction(int infoAction, long id) {
        switch (infoAction) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
            refreshPages();
            break;
        case 5:
            weekAdapter.refreshForItem(id);
            viewPager.invalidate();
            break;
        default:
            break;
        }
    }

    /**
     * Takes list picker results from event_dialog and ignores those from any picker other than
     * 24515; the item id carries the julian day.
     */
    private void handleListPicked(Bundle extras) {
        if (extras == null) return;

        int pickerId = extras.getInt("Tech149ListPicker_fickerId", -1);
        if (pickerId != 24515) return;

        // The long is narrowed to int, and 0, also the default when the key is missing, means
        // there is nothing to scroll to.
        int julian = (int) extras.getLong("Tech149ListPicker_itemId", 0);
        if (julian == 0) return;

        // load the pages around the day if it is not in range yet
        if (!weekAdapter.isInRange(julian)) {
            // The adapter must cover the target before scrolling, otherwise positionForJulianDay
            // has no page to return for it.
            weekAdapter.refreshAround(3, julian);
        }

        scrollToDay(julian);
    }

    /**
     * Same load-then-scroll steps as a picked day, with today as the target; bound to the title
     * bar center button.
     */
    private void goToToday() {
        // load the pages around today if it is not in range yet
        int julian = CalendarUtil.toJulianDay(System.currentTimeMillis());
        if (!weekAdapter.isInRange(julian)) {
            weekAdapter.refreshAround(3, julian);
        }
        scrollToDay(julian);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventWeekViewFragment", "invoked Goto Today");
    }

    private void openSearch() {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventWeekViewFragment", "onSearch");
        Bundle args = new Bundle();
        args.putInt("MainActivity_fragmentNew", 37);
        EventBus.publish("event_fragment", args);
    }

    /**
     * cItem is the newly selected page. Within two pages of the start the adapter gets refresh(1),
     * within two of the end refresh(2). With 10 pages, page 1 gives refresh(1), page 8 (8 > 7)
     * gives refresh(2), and pages 2 to 7 do nothing. When both conditions hold, as for page 1 of
     * 3, only refresh(1) runs because of the else-if.
     */
    private void preloadPages(int cItem) {
        // load adjacent pages depending on current position
        int aCount = weekAdapter.getCount();
        boolean bNeedPIs = cItem < 2;
        boolean bNeedFIs = cItem > aCount - 3;
        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "CalEventWeekViewFragment", "needPIs=" + bNeedPIs + " needFIs=" + bNeedFIs
                + " cItem=" + cItem + " aCnt=" + aCount);

        if (bNeedPIs) {
            weekAdapter.refresh(1);
        }
        else if (bNeedFIs) {
            weekAdapter.refresh(2);
        }
    }

    /**
     * refreshToday runs before the full refresh(0); used on every resume and for most calendar
     * actions.
     */
    private void refreshPages() {
        weekAdapter.refreshToday();
        weekAdapter.refresh(0);
    }

    /**
     * Jumps straight to the day's page without a scroll animation.
     */
    private void scrollToDay(int julian) {
        final int page = weekAdapter.positionForJulianDay(julian);
        viewPager.setCurrentItem(page, false);
    }

    /**
     * Sets the day shown initially.
     */
    public void setInitialDay(int julian) {
        // Only takes effect if called before onActivityCreated, which builds the adapter around
        // initialDay; onResume also falls back to it when no current day was saved.
        this.initialDay = julian;
    }

    // interface MainNavigationBar.JulianDaySource

    @Override
    public int getJulianDay() {
        // Called by MainNavigationBar through JulianDaySource, with the same today rule as
        // openNewEvent.
        int day = getCurrentDay();
        if (isTodayShown()) {
            day = CalendarUtil.toJulianDay(System.currentTimeMillis());
        }
        return day;
    }

    // ScreenFragment

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (this.initialDay == -1) {
            this.initialDay = CalendarUtil.toJulianDay(System.currentTimeMillis());
        }

        // activity header setup
        activity.setTitleBarRightButtons(R.drawable.titlebar_button_add_48);
        activity.setTitleBarRightButton2(R.drawable.titlebar_button_search_48);
        activity.setTitleCenterResource(R.string.titlebar_Today);
        activity.setTitleBarLeftButtonImage(R.drawable.titlebar_button_menu_48, false);

        // Each subscription is only created here; EventBus registers them later in onStart and
        // onResume, which both run after this method.
        titleBarLeftEvent = new Subscription("CalEventWeekViewFragment", "event_titleBarLeft");
        titleBarLeftEvent.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle extras) {
                activity.showTitleBarMenu(getCurrentDay());
            }
        });

        titleBarRightEvent = new Subscription("CalEventWeekViewFragment", "event_titleBarRight");
        titleBarRightEvent.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle extras) {
                openNewEvent();
            }
        });

        titleBarRight2Event = new Subscription("CalEventWeekViewFragment", "event_titleBarRight2");
        titleBarRight2Event.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle extras) {
                openSearch();
            }
        });

        titleBarCenterEvent = new Subscription("CalEventWeekViewFragment", "event_titleBarCenter");
        titleBarCenterEvent.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle extras) {
                goToToday();
            }
        });

        // Calendar change events carry an action code and an item id; events without extras are
        // dropped.
        calendarEvent = new Subscription("CalEventWeekViewFragment", "event_calendar");
        calendarEvent.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle extras) {
                if (extras != null) {
                    final int infoAction = extras.getInt("Tech149Event_action", -1);
                    final long savedId = extras.getLong("Tech149Event_id", -1);
                    handleCalendarAction(infoAction, savedId);
                }
            }
        });

        dialogEvent = new Subscription("CalEventWeekViewFragment", "event_dialog");
        dialogEvent.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle extras) {
                handleListPicked(extras);
            }
        });

        // The adapter is built around initialDay and its julian days are rebuilt before the pager
        // gets it, so page positions are valid from the first layout.
        weekAdapter = new CalEventWeekViewAdapter(activity, initialDay);
        weekAdapter.rebuildJulianDays();
        viewPager.setAdapter(weekAdapter);
        // Preloading is driven only by page selection; scroll progress and scroll state changes
        // are ignored.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // no-op
            }

            @Override
            public void onPageSelected(int cItem) {
                // preload some pages depending on the position
                preloadPages(cItem);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Stores 3 under eventsViewMode in the profile each time this screen is set up.
        Tech149Profile.setInt(activity, "eventsViewMode", 3, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the day written by onSaveInstanceState; onResume then uses it instead of
        // initialDay.
        if (savedInstanceState != null) {
            currentDay = savedInstanceState.getInt("CalEventWeekViewFragment_currentDay", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventWeekViewFragment", "onCreateView");
        // The host must be MainActivity, otherwise the cast throws; every handler relies on this
        // field.
        activity = (MainActivity) getActivity();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cal_eventweekview, container, false);

        this.viewPager = (ViewPager) view.findViewById(R.id.weekView_viewPager);

        final ActivityHeaderHelper headerHelper = new ActivityHeaderHelper(activity, view, 1);

        // This fragment is the bar's day source, so the bar gets its day from getJulianDay; the
        // pre-open callback hides the header before the bar opens.
        this.actionBarHelper = new MainNavigationBar();
        this.actionBarHelper.setup(activity, view, 34);
        this.actionBarHelper.setDayProvider(this);
        this.actionBarHelper.setPreOpenCallback(new MainNavigationBar.PreOpenCallback() {
            @Override
            public void run() {
                headerHelper.hideHeader(activity, false);
            }
        });

        // Sets 3 as the current fragment in EvUtilEnrichEvent, the same value written under
        // eventsViewMode.
        EvUtilEnrichEvent.setCurrentFragment(3);

        DesignTheme.applyDarkThemeToView(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the shown day before leaving, so onResume and onSaveInstanceState restore this
        // day.
        currentDay = getCurrentDay();

        // Title bar events stop while paused; calendar and dialog events stay registered until
        // onStop.
        EventBus.unsubscribe(titleBarLeftEvent);
        EventBus.unsubscribe(titleBarRightEvent);
        EventBus.unsubscribe(titleBarRight2Event);
        EventBus.unsubscribe(titleBarCenterEvent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pages are reloaded on every resume before scrolling, so changes made while away show up.
        refreshPages();

        if (currentDay == -1) {
            currentDay = initialDay;
        }
        scrollToDay(currentDay);

        // Requests a calendar update through CalUpdateService each time the screen resumes.
        CalUpdateService.startUpdate(activity, true);

        EventBus.subscribe(titleBarLeftEvent);
        EventBus.subscribe(titleBarRightEvent);
        EventBus.subscribe(titleBarRight2Event);
        EventBus.subscribe(titleBarCenterEvent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves currentDay as last set, which onPause keeps in step with the pager.
        outState.putInt("CalEventWeekViewFragment_currentDay", currentDay);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.subscribe(calendarEvent);
        EventBus.subscribe(dialogEvent);

        // The null check covers the helper that only onCreateView creates.
        if (actionBarHelper != null) actionBarHelper.resume();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.unsubscribe(calendarEvent);
        EventBus.unsubscribe(dialogEvent);

        if (actionBarHelper != null) actionBarHelper.pause();
    }

    @Override
    public String getScreenName() {
        return "CalEventWeekViewFragment";
    }
}
