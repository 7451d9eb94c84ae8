/*
 * Shows calendar events as swipeable month pages backed by a CalendarMonthAdapter and keeps the
 * pager on a Julian day. It also turns title bar taps into menu, new-event, search and go-to-today
 * actions through EventBus subscriptions. onCreateView must run first to capture the activity,
 * pager and navigation bar, and onActivityCreated then builds the subscriptions and the adapter.
 * onResume refreshes the pages, jumps to the remembered or default day, subscribes the title bar
 * listeners and starts a background check for pending in-app messages; onPause records the
 * displayed day and unsubscribes them again. The calendar listener follows onStart and onStop
 * instead, and currentDay survives recreation through the saved state.
 */
package com.oblavia.android.apps.live;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.framework.ActivityHeaderHelper;
import com.oblavia.android.apps.live.framework.ActivityStateHelper;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.InAppMessageManager;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.MainNavigationBar;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.util.Calendar;

/**
 * Fragment for showing events in month view.
 *
 */
public class CalEventMonthViewFragment extends ScreenFragment implements MainNavigationBar.JulianDaySource {

    //
    // Members
    //
    private Subscription titleBarLeftListener;
    /**
     * The four title bar subscriptions are subscribed in onResume and unsubscribed in onPause, so
     * taps only reach this fragment while it is resumed.
     */
    private Subscription titleBarRightListener;
    private Subscription titleBarRight2Listener;
    private Subscription titleBarCenterListener;
    /**
     * Unlike the title bar listeners, this one stays subscribed from onStart to onStop, so page
     * refreshes also happen while the fragment is visible but paused.
     */
    private Subscription calendarListener;
    private MainActivity activity;
    /**
     * -1 means unset; onActivityCreated replaces it with today unless setDefaultDay supplied a day
     * earlier.
     */
    private int defaultDay = -1;
    /**
     * Stays -1 until the first pause or a restored state sets it; onResume then falls back to
     * defaultDay.
     */
    private int currentDay = -1;
    private CalendarMonthAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Kept so that onResume does not start a second check while one runs and onStop can cancel it.
     */
    private OnResumeAsyncTask resumeTask = null;
    private MainNavigationBar titleBar;



    //
    // Private Methods
    //
    private int getCurrentJulianDay() {
        // Needs the adapter created in onActivityCreated; the page position is mapped to that
        // month's Julian day by the adapter.
        int currentItem = viewPager.getCurrentItem();
        return pagerAdapter.getMonthJulianDay(currentItem);
    }

    private boolean isInCurrentMonth(int julianDay) {
        // Compares year and month of the present moment with those of the given day in the default
        // calendar, e.g. today in March and a day in March of the same year gives true, a day in
        // February gives false.
        Calendar cal = Calendar.getInstance();
        int thisYear = cal.get(Calendar.YEAR);
        int thisMonth = cal.get(Calendar.MONTH);
        cal.setTimeInMillis(CalendarUtil.julianDayToMillis(julianDay));
        int refYear = cal.get(Calendar.YEAR);
        int refMonth = cal.get(Calendar.MONTH);
        return (thisYear == refYear) && (thisMonth == refMonth);
    }

    private void openNewEvent() {
        // Without a target calendar nothing is published and no event screen opens.
        if (!EventUtil.hasTargetCalendar(activity)) {
            return;
        }

        // Get current day, displayed in the (current) month the user is seeing.
        int displayedJulianDay = getCurrentJulianDay();
        // Check if the current month the user is seeing is the current month
        // If yes, then create events at current day, else at the displayed day.
        if (isInCurrentMonth(displayedJulianDay)) {
            // In the month that contains today, new events default to today rather than to the
            // page's day.
            displayedJulianDay = CalendarUtil.toJulianDay(System.currentTimeMillis());
        }
        Bundle arguments = new Bundle();
        arguments.putInt("MainActivity_fragmentNew", 15);
        arguments.putInt("MainActivity_eventJulianDay", displayedJulianDay);
        EventBus.publish("event_fragment", arguments);
    }


    /**
     * Only actions 0 to 4 and 6 reload pages; every other value, including the -1 used when the
     * key is missing, is ignored.
     */
    private void onCalendarAction(int action) {
        // calendar actions that require the pages to be refreshed
        switch (action) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                refreshPages();
                break;
        }
    }

    private void gotoToday() {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventMonthViewFragment",
                "invoked Goto Today");
        // Might need to load the data first
        int currentJulianDay = CalendarUtil.toJulianDay(System.currentTimeMillis());
        // The adapter must hold today's month before showDay asks for its index, so an
        // out-of-range today first triggers a load around that day.
        if (!pagerAdapter.isInRange(currentJulianDay)) {
            pagerAdapter.onLoadRequest(3, currentJulianDay);
        }
        showDay(currentJulianDay);
    }

    private void openSearch() {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventMonthViewFragment", "onSearch");
        Bundle arguments = new Bundle();
        arguments.putInt("MainActivity_fragmentNew", 37);
        EventBus.publish("event_fragment", arguments);
    }

    /**
     * Loads more months when the user is within two pages of either end; with 12 pages, positions
     * 0 and 1 trigger loadMore(1) and positions 10 and 11 (greater than 9) trigger loadMore(2).
     */
    private void onPageChanged(int currentItem) {
        int itemCount = pagerAdapter.getCount();
        boolean needPrevIs = (currentItem < 2);
        boolean needFollowIs = (currentItem > itemCount - 3);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventMonthViewFragment",
                "needPIs=" + needPrevIs + " needFIs=" + needFollowIs
                        + " cItem=" + currentItem + " aCnt=" + itemCount);

        // When both ends are near, as with only three pages, only the earlier months are loaded on
        // this change.
        if (needPrevIs) {
            pagerAdapter.loadMore(1);
        } else if (needFollowIs) {
            pagerAdapter.loadMore(2);
        }
    }

    private void refreshPages() {
        // Today is refreshed before reloading so that the pages are rebuilt against the current
        // date.
        pagerAdapter.refreshToday();
        pagerAdapter.loadMore(0);
    }

    private void showDay(int julianDay) {
        int itemIndex = pagerAdapter.getMonthIndex(julianDay);
        // Jumps without a smooth scroll animation.
        viewPager.setCurrentItem(itemIndex, false);
    }



    //
    // APIs
    //
    public void setDefaultDay(int julianDay) {
        // Takes full effect only before onActivityCreated, which hands defaultDay to the adapter;
        // later it only matters when onResume finds no currentDay.
        defaultDay = julianDay;
    }


    //
    // overrides
    //

    /**
     * Today if the displayed month is the current one, else the displayed day.
     */
    @Override
    public int getJulianDay() {
        // Called by the navigation bar, which receives this fragment as its day provider in
        // onCreateView.
        int julianDay = getCurrentJulianDay();
        return isInCurrentMonth(julianDay) ? CalendarUtil.toJulianDay(System.currentTimeMillis()) : julianDay;
    }


    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);

        // An explicit default day from setDefaultDay is kept; only the unset marker is replaced by
        // today.
        if (defaultDay == -1) {
            defaultDay = CalendarUtil.toJulianDay(System.currentTimeMillis());
        }

        //setup and show titleBar buttons
        activity.setTitleBarRightButtons(R.drawable.titlebar_button_add_48);
        activity.setTitleBarRightButton2(R.drawable.titlebar_button_search_48);
        activity.setTitleCenterResource(R.string.titlebar_Today);
        activity.setTitleBarLeftButtonImage(R.drawable.titlebar_button_menu_48, false);

        // setupEventReceiver
        titleBarLeftListener = new Subscription(SUBSCRIBER_ID, "event_titleBarLeft");
        titleBarLeftListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventId, Bundle args) {
                // The menu gets the displayed month's day, not today, so menu actions apply to the
                // page the user sees.
                activity.showTitleBarMenu(getCurrentJulianDay());
            }
        });

        titleBarRightListener = new Subscription(SUBSCRIBER_ID, "event_titleBarRight");
        titleBarRightListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventId, Bundle args) {
                openNewEvent();
            }
        });

        titleBarRight2Listener = new Subscription(SUBSCRIBER_ID, "event_titleBarRight2");
        titleBarRight2Listener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventId, Bundle args) {
                openSearch();
            }
        });

        titleBarCenterListener = new Subscription(SUBSCRIBER_ID, "event_titleBarCenter");
        titleBarCenterListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventId, Bundle args) {
                gotoToday();
            }
        });

        calendarListener = new Subscription(SUBSCRIBER_ID, "event_calendar");
        calendarListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventId, Bundle args) {
                if (args != null) {
                    // A missing action key yields -1, which onCalendarAction ignores.
                    int action = args.getInt("Tech149Event_action", -1);
                    onCalendarAction(action);
                }
            }
        });

        pagerAdapter = new CalendarMonthAdapter(activity, defaultDay);

        // Months are built before the adapter is attached so the pager's first layout already has
        // pages.
        pagerAdapter.rebuildMonths();
        viewPager.setAdapter(pagerAdapter);

        // We have to set the scroll listener, in order to load previous and next intervals!
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int value) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only a settled page selection triggers loading more months; scroll progress and
                // state changes are ignored.
                onPageChanged(position);
            }
        });

        // Set the current view mode
        Tech149Profile.setInt(activity, "eventsViewMode", 2, false);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (saved != null) {
            // Restores the day shown before recreation; onResume prefers it over defaultDay.
            currentDay = saved.getInt("CalEventMonthViewFragment_currentDay", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                "CalEventMonthViewFragment", "onCreateView");

        // keep track of the activity
        activity = (MainActivity)getActivity();

        // load ux
        View rootView = inflater.inflate(R.layout.fragment_cal_eventmonthview, container, false);
        // Stored for the adapter setup in onActivityCreated and for every later page lookup.
        viewPager = rootView.findViewById(R.id.monthView_viewPager);
        final ActivityHeaderHelper headerHelper = new ActivityHeaderHelper(activity, rootView, 1);

        titleBar = new MainNavigationBar();
        // The navigation bar is bound to this root view and asks this fragment for its day through
        // JulianDaySource.
        titleBar.setup(activity, rootView, 25);
        titleBar.setDayProvider(this);
        titleBar.setPreOpenCallback(new MainNavigationBar.PreOpenCallback() {
            @Override
            public void run() {
                // The header is hidden before the navigation bar opens.
                headerHelper.hideHeader(activity, false);
            }
        });

        //apply dark theme
        DesignTheme.applyDarkThemeToView(rootView);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Recorded before unsubscribing so that onResume and onSaveInstanceState return to the
        // same month.
        currentDay = getCurrentJulianDay();

        EventBus.unsubscribe(titleBarLeftListener);
        EventBus.unsubscribe(titleBarRightListener);
        EventBus.unsubscribe(titleBarRight2Listener);
        EventBus.unsubscribe(titleBarCenterListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pages are refreshed before showDay so the index is looked up in the current page set.
        refreshPages();
        if (currentDay == -1) {
            currentDay = defaultDay;
        }
        // Either the day restored or recorded on pause, or defaultDay on the first resume.
        showDay(currentDay);

        // Start update service
        CalUpdateService.startUpdate(activity, true);

        // Paired with the unsubscribes in onPause, so each listener is registered once per resume.
        EventBus.subscribe(titleBarLeftListener);
        EventBus.subscribe(titleBarRightListener);
        EventBus.subscribe(titleBarRight2Listener);
        EventBus.subscribe(titleBarCenterListener);

        // A check still running from an earlier resume is reused rather than duplicated.
        if (!Utility.isTaskRunning(resumeTask)) {
            resumeTask = new OnResumeAsyncTask();
            resumeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the day recorded in onPause, or -1 if the fragment has never been paused.
        outState.putInt("CalEventMonthViewFragment_currentDay", currentDay);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.subscribe(calendarListener);

        // titleBar is only set once onCreateView has run, hence the null checks here and in
        // onStop.
        if (titleBar != null) {
            titleBar.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.unsubscribe(calendarListener);

        if (titleBar != null) {
            titleBar.pause();
        }

        //cancel resumeTask
        if (Utility.isTaskRunning(resumeTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventMonthViewFragment",
                    "onStop: cancelling OnResumeAsyncTask.");
            // A cancelled AsyncTask skips onPostExecute, so no dialog is shown after the fragment
            // stops; the background query itself is allowed to finish.
            resumeTask.cancel(false);
        }
    }


    //
    // Subscription.Listener
    //
    private static final String SUBSCRIBER_ID = "CalEventMonthViewFragment";


    //
    // AsyncTask
    //
    private class OnResumeAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written on the background thread and read in onPostExecute on the main thread, after
         * doInBackground has completed.
         */
        boolean shouldPresent = false;

        @Override
        protected Void doInBackground(Void... params) {
            shouldPresent = InAppMessageManager.hasPendingMessage(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The activity may have been destroyed while the background check ran, so the dialog
            // is only presented to a live activity.
            if (!ActivityStateHelper.isActivityDestroyed(activity) && shouldPresent) {
                InAppMessageManager.presentDialogIfWanted(activity);
            }
        }
    }

    @Override
    public String getScreenName() {
        // The same name string as SUBSCRIBER_ID, declared as a separate constant.
        return SCREEN_NAME;
    }

    private static final String SCREEN_NAME = "CalEventMonthViewFragment";
}
