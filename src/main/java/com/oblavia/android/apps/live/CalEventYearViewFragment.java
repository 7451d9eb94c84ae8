/*
 * Shows a pager with one page per year through YearAdapter and reacts to title-bar and calendar
 * events that arrive on the EventBus. onCreateView inflates the pager and the navigation overlay,
 * and onActivityCreated sets the title-bar buttons, creates the Subscriptions and loads the
 * adapter. That order is required, because the Subscriptions are only registered later, in onStart
 * and onResume. onResume reloads the years, scrolls to the remembered day and subscribes the
 * title-bar listeners. onPause records the shown page's start day and unsubscribes them. The
 * calendar listener stays subscribed from onStart to onStop, and a background task on resume may
 * show a pending in-app message.
 */
package com.oblavia.android.apps.live;

import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EvUtilLoadInstances;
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

public class CalEventYearViewFragment extends ScreenFragment implements MainNavigationBar.JulianDaySource
{
    /**
     * Set in onCreateView and used by every later callback and listener.
     */
    private MainActivity mainActivity;
    private YearAdapter adapter;
    private ViewPager viewPager;
    private Subscription titleLeftListener;
    private Subscription titleRightListener;
    private Subscription titleRight2Listener;
    private Subscription titleCenterListener;
    private Subscription calendarListener;
    private OnResumeAsyncTask resumeTask = null;
    private MainNavigationBar overlayView;

    /**
     * -1 means "not set" for both fields. onActivityCreated replaces an unset requestedDay with
     * today, and onResume copies requestedDay into an unset currentDay.
     */
    private int requestedDay = -1;   // suggested starting day (julian day) to be set by another fragment.
    private int currentDay = -1;     // currently selected day - may be set from saved bundle

    
    /**
     * Returns the start day of the year page being shown, not a selected day. It needs both the
     * adapter and the pager, so it only works after onActivityCreated.
     */
    private int getCurrentJulianDay()
    {
        final int pageIdx = this.viewPager.getCurrentItem();
        return this.adapter.getYearStartJulianDay(pageIdx);
    }

    /**
     * Return true if the Julian day represents the current year.
     * This is used to determine which "today" to use for adding events.
     */
    private boolean isCurrentYear(final int julianDay)
    {
        // The year is compared in the default time zone. For example, a page that starts in the
        // current calendar year returns true, and any earlier or later year returns false.
        final Calendar cal = Calendar.getInstance();
        final int currentYear = cal.get(Calendar.YEAR);
        final long startMsec = CalendarUtil.julianDayToMillis(julianDay);
        cal.setTimeInMillis(startMsec);
        return (currentYear == cal.get(Calendar.YEAR));
    }

    private void openNewEvent()
    {
        // The user is allowed to add new events to any year, but
        // if the current year is shown, use today's date anyway.
        // If the user selected any other year, just use Jan 1st.

        if (!EventUtil.hasTargetCalendar(this.mainActivity))
            return;

        // For a year other than the current one, the new event starts on that page's start day.
        // For the current year it starts on today.
        int julianDay = getCurrentJulianDay();

        if (isCurrentYear(julianDay))
            julianDay = CalendarUtil.toJulianDay(System.currentTimeMillis());

        Bundle info = new Bundle();
        info.putInt("MainActivity_fragmentNew", 15);
        info.putInt("MainActivity_eventJulianDay", julianDay);
        EventBus.publish("event_fragment", info);
    }

    /**
     * Actions 0 to 4 and 6 cause a refresh. Any other value, including -1 from a missing key, is
     * ignored.
     */
    private void onCalendarAction(final int action, final int listPos)
    {
        switch (action)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                break;

            default:
                return;
        }

        // listPos of -1 reloads every year. Any other value is treated as a Julian day, and only
        // the page of the year that contains it is refreshed.
        if (listPos == -1)
            reloadYear();
        else
            selectDay(listPos);
    }

    private void goToToday()
    {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventYearViewFragment", "invoked Goto Today");
        // Jumps without animation to the page that contains today.
        scrollToDay(CalendarUtil.toJulianDay(System.currentTimeMillis()));
    }

    private void openSearch()
    {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventYearViewFragment", "onSearch");

        Bundle info = new Bundle();
        info.putInt("MainActivity_fragmentNew", 37);
        EventBus.publish("event_fragment", info);
    }
    
    private void selectDay(int julianDay)
    {
        // Only redraws the page that holds the day. It does not move the pager.
        this.adapter.refreshPosition(this.adapter.findYearPosition(julianDay));
    }

    private void reloadYear()
    {
        // The adapter is notified after reloading so that the pager rebuilds its pages from the
        // new data.
        this.adapter.loadYears();
        this.adapter.notifyDataSetChanged();
    }

    private void scrollToDay(int julianDay)
    {
        // determine which year page to show:
        final int yearPosition = this.adapter.findYearPosition(julianDay);
        
        // false turns off smooth scrolling, so the page changes at once.
        this.viewPager.setCurrentItem(yearPosition, false);
    }
    
    /**
     * Has an effect only before onActivityCreated, and only while no current day is known, such as
     * on a fresh start with no saved state.
     */
    public void setInitialDay(final int julianDay)
    {
        this.requestedDay = julianDay;
    }

    @Override
    public int getJulianDay()
    {
        // Follows the same rule as openNewEvent, so the navigation bar gets today's date when the
        // current year is shown.
        int currentJulianDay = getCurrentJulianDay();

        if (isCurrentYear(currentJulianDay))
            currentJulianDay = CalendarUtil.toJulianDay(System.currentTimeMillis());

        return currentJulianDay;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (this.requestedDay == -1)
            requestedDay = CalendarUtil.toJulianDay(System.currentTimeMillis());

        this.mainActivity.setTitleBarRightButtons(R.drawable.titlebar_button_add_48);
        this.mainActivity.setTitleBarRightButton2(R.drawable.titlebar_button_search_48);
        this.mainActivity.setTitleCenterResource(R.string.titlebar_Today);
        this.mainActivity.setTitleBarLeftButtonImage(R.drawable.titlebar_button_menu_48, false);

        // Each Subscription is only built here. Title-bar subscriptions are registered in onResume
        // and the calendar subscription in onStart.
        this.titleLeftListener = new Subscription("CalEventYearViewFragment", "event_titleBarLeft");
        this.titleLeftListener.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(final String channel, final Bundle info)
            {
                mainActivity.showTitleBarMenu(getCurrentJulianDay());
            }
        });

        this.titleRightListener = new Subscription("CalEventYearViewFragment", "event_titleBarRight");
        this.titleRightListener.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(final String channel, final Bundle info)
            {
                openNewEvent();
            }
        });

        this.titleRight2Listener = new Subscription("CalEventYearViewFragment", "event_titleBarRight2");
        this.titleRight2Listener.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(final String channel, final Bundle info)
            {
                openSearch();
            }
        });

        this.titleCenterListener = new Subscription("CalEventYearViewFragment", "event_titleBarCenter");
        this.titleCenterListener.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(final String channel, final Bundle info)
            {
                goToToday();
            }
        });

        this.calendarListener = new Subscription("CalEventYearViewFragment", "event_calendar");
        this.calendarListener.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(final String channel, final Bundle info)
            {
                // A null bundle is ignored. Missing keys default to -1, so the action is then
                // ignored as well.
                if (info == null)
                    return;

                final int action = info.getInt("Tech149Event_action", -1);
                final int listPos = info.getInt("Tech149Event_listPos", -1);
                onCalendarAction(action, listPos);
            }
        });

        // find screen orientation

        final Point screenSize = Utility.getScreenSize(mainActivity);
        // Width greater than height counts as landscape, and a square screen counts as portrait.
        final boolean isLandscape = screenSize.x > screenSize.y;

        this.adapter = new YearAdapter(this.mainActivity, isLandscape);

        // load years into adapter.

        this.adapter.loadYears();
        // The years are loaded before the adapter is attached, so the pager has pages from its
        // first layout.
        this.viewPager.setAdapter(this.adapter);

        // remember that the last display mode was year-view
        Tech149Profile.setInt(mainActivity, "eventsViewMode", 4, false);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Without saved state, currentDay stays -1 and onResume falls back to requestedDay.
            this.currentDay = savedInstanceState.getInt("CalEventYearViewFragment_currentDay", -1);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventYearViewFragment", "onCreateView");
        // The cast assumes the host activity is a MainActivity.
        mainActivity = (MainActivity) this.getActivity();

        View v = inflater.inflate(R.layout.fragment_cal_eventyearview, container, false);
        viewPager = v.findViewById(R.id.yearView_viewPager);

        final ActivityHeaderHelper headerHelper = new ActivityHeaderHelper(this.mainActivity, v, 1);

        // Handle overlay for main-navigation. Hide the header before the overlay opens.

        overlayView = new MainNavigationBar();
        overlayView.setup(this.mainActivity, v, 53);
        // The overlay takes its day from getJulianDay on this fragment.
        overlayView.setDayProvider(this);

        overlayView.setPreOpenCallback(
                new MainNavigationBar.PreOpenCallback()
                {
                    @Override
                    public void run()
                    {
                        headerHelper.hideHeader(mainActivity, false);
                    }
                });

        EvUtilLoadInstances.setCurrentFragment(0);

        DesignTheme.applyThemeToView(v);
        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stores the start day of the shown year, so a later onResume or saved state returns to
        // the same year page rather than to an exact day.
        this.currentDay = getCurrentJulianDay();

        // Between onPause and onResume, title-bar events are no longer delivered to this fragment.
        EventBus.unsubscribe(titleLeftListener);
        EventBus.unsubscribe(titleRightListener);
        EventBus.unsubscribe(titleRight2Listener);
        EventBus.unsubscribe(titleCenterListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The reload comes before scrollToDay, so the year position is looked up in fresh data.
        reloadYear();

        if (this.currentDay == -1)
            this.currentDay = this.requestedDay;

        scrollToDay(this.currentDay);

        CalUpdateService.startUpdate(this.mainActivity, true);

        EventBus.subscribe(titleLeftListener);
        EventBus.subscribe(titleRightListener);
        EventBus.subscribe(titleRight2Listener);
        EventBus.subscribe(titleCenterListener);

        // If an earlier check is still running, no second one is started.
        if (!Utility.isTaskRunning(resumeTask))
        {
            resumeTask = new OnResumeAsyncTask();
            resumeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("CalEventYearViewFragment_currentDay", this.currentDay);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The calendar listener is active for a longer span than the title-bar listeners, which
        // are added only in onResume.
        EventBus.subscribe(calendarListener);

        if (this.overlayView != null)
            this.overlayView.resume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.unsubscribe(calendarListener);

        if (this.overlayView != null)
            this.overlayView.pause();

        // cancel(false) makes AsyncTask skip onPostExecute, so no message dialog appears after the
        // fragment has stopped.
        if (Utility.isTaskRunning(this.resumeTask))
        {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventYearViewFragment", "onStop: cancelling OnResumeAsyncTask.");
            this.resumeTask.cancel(false);
        }
    }

    @Override
    public String getScreenName()       { return "CalEventYearViewFragment"; }

    /**
     * Checks for a pending in-app message in the background and presents it
     * afterwards while the activity is still active.
     */
    private class OnResumeAsyncTask extends android.os.AsyncTask<Void, Void, Void>
    {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask orders these two steps.
         */
        boolean needsRefresh = false;

        @Override
        protected Void doInBackground(Void... params)
        {
            needsRefresh = InAppMessageManager.hasPendingMessage(mainActivity);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The message is shown only if there is a pending one and the activity is not closing.
            if (!ActivityStateHelper.isActivityClosing(mainActivity))
            {
                if (needsRefresh)
                    InAppMessageManager.presentDialogIfWanted(mainActivity);
            }

        }

    }
}
