/*
 * Shows a scrollable agenda of calendar instances, birthdays and to-dos next to a day pager, for a
 * window of Julian days that is loaded in the background and grows as the user scrolls or jumps.
 * onCreateView builds the views and event-bus subscriptions and picks the starting day.
 * onActivityCreated creates the list and pager adapters. onResume starts a complete load and
 * subscribes; onPause records the selected day and unsubscribes. LoadInstancesTask works out a new
 * window from rangeStart, rangeEnd and currentDay according to the refresh type, then on the UI
 * thread commits it, fills the adapter and scrolls both the pager and the list. Only one load runs
 * at a time, and a request made while one is running is dropped rather than queued.
 */
package com.oblavia.android.apps.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.calutil.EventActions;
import com.oblavia.android.apps.live.calutil.EventActions2;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.calutil.ToDoActions;
import com.oblavia.android.apps.live.framework.ActivityHeaderHelper;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.MainNavigationBar;
import com.oblavia.android.apps.live.widget.ScreenFragment;
import com.oblavia.android.apps.live.widget.Tech149ViewPager;

import java.util.List;

/**
 * Provides the selected day to the navigation bar, gets "show earlier" requests from the list
 * adapter, and gets taps on the date pager.
 */
@SuppressLint("UseSparseArrays")
public class CalEventListFragment extends ScreenFragment implements
                                                         MainNavigationBar.JulianDaySource,
                                                         CalEventListAdapter.RefreshListener,
                                                         Tech149ViewPager.ViewPagerClickListener
{
    private MainActivity activity;
    private CalEventListAdapter adapter;
    private ListView listView;
    private MainNavigationBar sideMenu;
    /**
     * Top row index last passed to onListScrolled. Starting at -1 lets the first scroll with items
     * always get through.
     */
    private int lastFirstVisiblePosition = -1;
    /**
     * The single load in flight. startLoadTask refuses to start a second one while this is
     * running, and onStop cancels it.
     */
    private LoadInstancesTask loadTask = null;

    private Tech149ViewPager datePager;
    private CalEventDateAdapter dayPagerAdapter;

    private Subscription titleBarRightReceiver;
    private Subscription titleBarRight2Receiver;
    private Subscription titleBarCenterReceiver;
    private Subscription calendarReceiver;

    /**
     * currentDay, rangeStart and rangeEnd are Julian days, with -1 meaning unset. A rangeStart of
     * -1 makes the next load compute a fresh window around currentDay.
     */
    private int currentDay = -1;
    private int rangeStart = -1;
    private int rangeEnd = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventListFragment", "onCreateView, have savedInstance=" + (savedInstanceState != null));

        activity = (MainActivity)getActivity();

        ViewGroup contentView = (ViewGroup)inflater.inflate(R.layout.fragment_cal_eventlist, container, false);

        listView = (ListView)contentView.findViewById(R.id.eventList_listView);
        datePager = (Tech149ViewPager)contentView.findViewById(R.id.eventList_dateViewPager);

        final ActivityHeaderHelper headerHelper = new ActivityHeaderHelper(activity, contentView, 1);
        sideMenu = new MainNavigationBar();
        sideMenu.setup(activity, contentView, 14);
        sideMenu.setDayProvider(this);
        sideMenu.setPreOpenCallback(new MainNavigationBar.PreOpenCallback()
        {
            @Override
            public void run()
            {
                headerHelper.hideHeader(activity, false);
            }
        });

        EvUtilEnrichEvent.setCurrentFragment(1);

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i)
            {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // onScroll fires many times per gesture. It is passed on only when the list has
                // items and the top row has changed, so onListScrolled runs once per new top row.
                if (totalItemCount == 0)
                    return;
                if (firstVisibleItem - lastFirstVisiblePosition == 0)
                    return;
                lastFirstVisiblePosition = firstVisibleItem;
                onListScrolled(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        titleBarRightReceiver = new Subscription("CalEventListFragment", "event_titleBarRight");
        titleBarRightReceiver.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(String eventName, Bundle bundle)
            {
                // -1 asks for a new event with no preset day.
                openNewEvent(-1);
            }
        });

        titleBarRight2Receiver = new Subscription("CalEventListFragment", "event_titleBarRight2");
        titleBarRight2Receiver.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(String eventName, Bundle bundle)
            {
                openSearch();
            }
        });

        titleBarCenterReceiver = new Subscription("CalEventListFragment", "event_titleBarCenter");
        titleBarCenterReceiver.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(String eventName, Bundle bundle)
            {
                onTodayClicked();
            }
        });

        calendarReceiver = new Subscription("CalEventListFragment", "event_calendar");
        calendarReceiver.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(String eventName, Bundle bundle)
            {
                // A missing key falls back to -1, which onCalendarEvent treats as no id or no list
                // position.
                if (bundle == null)
                    return;
                int action = bundle.getInt("Tech149Event_action", -1);
                long id = bundle.getLong("Tech149Event_id", -1L);
                int listPos = bundle.getInt("Tech149Event_listPos", -1);
                onCalendarEvent(action, id, listPos);
            }
        });

        if (savedInstanceState != null)
        {
            // Restores the day and the loaded window, so that after recreation the next load
            // reuses that window instead of computing the initial one.
            currentDay = savedInstanceState.getInt("CalEventListFragment_currentDay", -1);
            rangeStart = savedInstanceState.getInt("CalEventListFragment_eventRangeStart", -1);
            rangeEnd = savedInstanceState.getInt("CalEventListFragment_eventRangeEnd", -1);
        }
        Bundle args = getArguments();
        if (args != null) {
            // A day passed in the fragment arguments overrides the restored day. If neither source
            // gives one, the list opens on today.
            int intentExtraJulianDay = args.getInt("com.oblavia.android.apps.live.MainActivity_intentExtraJulianDay", -1);
            if (intentExtraJulianDay != -1) {
                currentDay = intentExtraJulianDay;
            }
        }

        if (currentDay == -1)
            currentDay = CalendarUtil.toJulianDay(System.currentTimeMillis());

        DesignTheme.applyDarkThemeToView(contentView);

        return contentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A complete refresh reloads the current window. Once the task finishes, it also starts
        // CalUpdateService.
        loadInstances(REFRESH_COMPLETE);

        EventBus.subscribe(titleBarRightReceiver);
        EventBus.subscribe(titleBarRight2Receiver);
        EventBus.subscribe(titleBarCenterReceiver);
        EventBus.subscribe(calendarReceiver);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Captures the pager's selected day so that the next resume reloads and scrolls around it.
        if (dayPagerAdapter != null)
            currentDay = dayPagerAdapter.getSelectedDate();

        EventBus.unsubscribe(titleBarRightReceiver);
        EventBus.unsubscribe(titleBarRight2Receiver);
        EventBus.unsubscribe(titleBarCenterReceiver);
        EventBus.unsubscribe(calendarReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        activity.setTitleBarRightButtons(R.drawable.titlebar_button_add_48);
        activity.setTitleBarRightButton2(R.drawable.titlebar_button_search_48);
        activity.setTitleCenterResource(R.string.titlebar_Today);
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_menu_48);

        // Must be created before any load task finishes, because onPostExecute writes into this
        // adapter.
        adapter = new CalEventListAdapter(activity, 0, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                // Guards against a click position past the adapter's current count. It logs and
                // ignores the click.
                if (position >= adapter.getCount())
                {
                    DebugLog.log(DebugLog.LogCategory.DATA, "CalEventListFragment", "onClick: EXCEPTION: pos=" + position + "cnt=" +adapter.getCount());
                    return;
                }
                PaddedInstance instance = adapter.getItem(position);
                onEventClicked(instance);
            }
        });

        // The pager adapter is built around today. Its positions are rebuilt and its height
        // applied before it is attached, and only then is the pager moved to currentDay.
        dayPagerAdapter = new CalEventDateAdapter(activity, CalendarUtil.toJulianDay(System.currentTimeMillis()));
        dayPagerAdapter.rebuildPositions();
        updateListHeight();
        datePager.setViewPagerClickedListener(this);
        datePager.setAdapter(dayPagerAdapter);
        scrollDayPagerTo(currentDay);

        Tech149Profile.setInt(activity, "eventsViewMode", 0, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (dayPagerAdapter != null)
            currentDay = dayPagerAdapter.getSelectedDate();
        outState.putInt("CalEventListFragment_currentDay", currentDay);
        outState.putInt("CalEventListFragment_eventRangeStart", rangeStart);
        outState.putInt("CalEventListFragment_eventRangeEnd", rangeEnd);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (sideMenu != null)
            sideMenu.resume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (sideMenu != null)
            sideMenu.pause();

        // cancel(false) lets doInBackground run to its end, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so the result is never committed.
        if (Utility.isTaskRunning(loadTask))
        {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventListFragment", "onStop: cancelling PaddedInstanceAsyncTask.");
            loadTask.cancel(false);
        }
    }

    /**
     * Refresh types handled by LoadInstancesTask. Partial and complete reload the current window,
     * move-forward extends its end, and move-into-past extends its start.
     */
    private final static int REFRESH_PARTIAL = 1;
    private final static int REFRESH_MOVEFORWARD = 2;
    private final static int REFRESH_MOVEINTOPAST = 3;
    private final static int REFRESH_COMPLETE = 4;

    /**
     * Loads one window of instances off the UI thread and applies it in onPostExecute.
     */
    private class LoadInstancesTask extends AsyncTask<Context, Void, Boolean>
    {
        final long eventId;
        long loadType;
        /**
         * anchorPosition is a Julian day to load around, with 0 meaning none. selectedPosition is
         * the day to scroll to after the load, with -1 meaning none.
         */
        int anchorPosition = 0;
        int selectedPosition = -1;
        int loadedRangeStart, loadedRangeEnd;
        List<PaddedInstance> instances = null;

        @Override
        protected Boolean doInBackground(Context... contexts)
        {
            Context context = contexts[0];
            // A large-font header flag widens the steps. The first window then spans 360 days
            // instead of 60, and each step into the past is 90 days instead of 30.
            boolean largeFont = Utility.hasFlag(CalEventListAdapter.getHeaderFlags(context), 1);
            int chunkSize = largeFont ? 360 : 60;
            int chunkIncrement = largeFont ? 90 : 30;

            int todayDay, startRangeJulianDay, endRangeJulianDay;
            // First load only. The window starts 7 days before the earlier of currentDay and
            // today, and ends chunkSize days after currentDay. For example, with today 2460000,
            // currentDay 2460010 and chunk 60, the window is 2459993 to 2460070. The fields are
            // set here directly.
            if (rangeStart == -1)
            {
                todayDay = CalendarUtil.toJulianDay(System.currentTimeMillis());
                rangeStart = currentDay <= todayDay ? currentDay : todayDay;
                rangeStart = rangeStart - 7;
                rangeEnd = currentDay + chunkSize;
                selectedPosition = currentDay;
            }

            if ((loadType == REFRESH_COMPLETE) || (loadType == REFRESH_PARTIAL))
            {
                // Reloads the current window and reselects currentDay.
                startRangeJulianDay = rangeStart;
                endRangeJulianDay = rangeEnd;
                selectedPosition = currentDay;
            }
            else if (loadType == REFRESH_MOVEFORWARD)
            {
                // The start always stays at rangeStart. Without an anchor the end grows by
                // chunkSize. With an anchor the end becomes anchor+14 and the anchor is selected,
                // so jumping from rangeEnd 2460070 to 2460200 loads 2459993 to 2460214.
                startRangeJulianDay = rangeStart;
                if (anchorPosition == 0)
                    endRangeJulianDay = rangeEnd + chunkSize;
                else
                {
                    endRangeJulianDay = anchorPosition + 14;
                    selectedPosition = anchorPosition;
                }
            }
            else if (loadType == REFRESH_MOVEINTOPAST)
            {
                // The end stays at rangeEnd. Without an anchor the start moves chunkIncrement days
                // earlier and the day just before the old start is selected: 2459993 becomes
                // 2459963, and 2459992 is selected. With an anchor the start becomes anchor-14.
                endRangeJulianDay = rangeEnd;
                if (anchorPosition == 0)
                {
                    startRangeJulianDay = (rangeStart - chunkIncrement);
                    selectedPosition = rangeStart - 1;
                }
                else
                {
                    startRangeJulianDay = anchorPosition - 14;
                    selectedPosition = anchorPosition;
                }
            }
            else
                return false;

            // Instances for the window are fetched first. Birthdays and to-dos are then added to
            // the same list, so all three share one range.
            instances = Tech149Instance.getInstancesInRange(context, "listView", eventId, startRangeJulianDay, endRangeJulianDay, 0, 0);
            Tech149Instance.addBirthdaysInRange(context, eventId, instances, startRangeJulianDay, endRangeJulianDay);
            Tech149Instance.addToDosInRange(context, eventId, instances, startRangeJulianDay, endRangeJulianDay);

            // The new range is committed on the UI thread, together with the loaded instances.
            loadedRangeStart = startRangeJulianDay;
            loadedRangeEnd = endRangeJulianDay;
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result)
            {
                rangeStart = loadedRangeStart;
                rangeEnd = loadedRangeEnd;
                adapter.setEventsInRange(instances, rangeStart, rangeEnd);
                if (selectedPosition != -1)
                {
                    scrollDayPagerTo(selectedPosition);
                    scrollListTo(selectedPosition);
                }
            }
            // Starts the update service after every complete refresh, whether or not the load
            // succeeded.
            if (loadType == REFRESH_COMPLETE)
                CalUpdateService.startUpdate(getActivity(), true);
        }

        private LoadInstancesTask(long eventId, int loadType, int anchorPosition)
        {
            this.eventId = eventId;
            this.loadType = loadType;
            this.anchorPosition = anchorPosition;
        }
    }

    /**
     * Queues the pager resize on the list view, so it runs after the current UI work rather than
     * immediately.
     */
    private void postUpdateListHeight()
    {
        listView.post(new Runnable()
        {
            @Override
            public void run()
            {
                updateListHeight();
            }
        });
    }

    private void loadInstances(int refreshType)
    {
        startLoadTask(refreshType, 0);
    }

    /**
     * Does nothing without an active session. The session's user id is passed to the task as its
     * eventId. The application context is used, falling back to the activity, and the thread pool
     * executor lets the task run alongside other AsyncTasks.
     */
    private void startLoadTask(int refreshType, int anchorPosition)
    {
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null)
            return;
        if (Utility.isTaskRunning(loadTask))
        {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventListFragment", "getPaddedInstanceAsync did not execute, pending.");
            return;
        }

        Context applicationContext = activity.getApplicationContext();
        if (applicationContext == null)
            applicationContext = activity;

        loadTask = new LoadInstancesTask(session.getUserId(), refreshType, anchorPosition);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, applicationContext);
    }

    private void jumpToJulianDay(int julianDay)
    {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                "CalEventListFragment",
                "ficked " + CalendarUtil.formatDate(CalendarUtil.julianDayToMillis(julianDay)) +
                        " mode=" + dayPagerAdapter.getMode());

        // A day outside the loaded window triggers a load anchored on that day, and scrolling
        // happens when it completes. A day inside the window scrolls both views at once.
        if (julianDay < rangeStart)
        {
            startLoadTask(REFRESH_MOVEINTOPAST, julianDay);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventListFragment", "jumpToJulianDay: invoked getPaddedInstancesAsync, MOVEINTOPAST");
        }
        else if (julianDay > rangeEnd)
        {
            startLoadTask(REFRESH_MOVEFORWARD, julianDay);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventListFragment", "jumpToJulianDay: invoked getPaddedInstancesAsync, MOVEFORWARD");
        }
        else
        {
            scrollDayPagerTo(julianDay);
            scrollListTo(julianDay);
        }
    }

    private void openNewEvent(int julianDay)
    {
        // Nothing is opened unless EventUtil reports a target calendar. Passing -1 leaves the new
        // event's day unset.
        if (!EventUtil.hasTargetCalendar(activity))
            return;
        Bundle b = new Bundle();
        b.putInt("MainActivity_fragmentNew", 15);
        if (julianDay != -1)
            b.putInt("MainActivity_eventJulianDay", julianDay);
        EventBus.publish("event_fragment", b);
    }

    private void onCalendarEvent(int action, long eventId, int listPos)
    {
        boolean invalid = false;
        // For actions 1, 3 and 5 with an id, it tries to redraw just the affected row. Action 5
        // uses the listPos sent in the event, while 1 and 3 ask the adapter to update the item and
        // return its position.
        if ((action == 1) || (action == 3) || (action == 5))
        {
            if (eventId != -1L)
            {
                if (action != 5)
                    listPos = adapter.updateItem(eventId);
                if (listPos != -1)
                {
                    int firstVisiblePosition = listView.getFirstVisiblePosition();
                    int lastVisiblePosition = listView.getLastVisiblePosition();
                    if ((listPos >= firstVisiblePosition) && (listPos <= lastVisiblePosition))
                    {
                        // getChildAt counts from the first visible row, so the adapter position is
                        // made relative to it.
                        View listItem = listView.getChildAt(listPos - firstVisiblePosition);
                        if (adapter.isViewForId(listItem, eventId))
                        {
                            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "CalEventListFragment", "OnCalendarEvent: getView eventId=" + eventId);
                            // Passing the existing row as convertView makes the adapter rebind it
                            // in place, without a reload.
                            adapter.getView(listPos, listItem, null);
                        }
                        else
                        {
                            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventListFragment", "OnCalendarEvent: Fuck. Could not get view for pos=" + listPos + " fvP=" + firstVisiblePosition);
                            // If the visible row no longer shows this id, the adapter and list
                            // disagree, so a reload is forced. A row that is off screen needs
                            // neither a reload nor a redraw.
                            invalid = true;
                        }
                    }
                }
                else
                    invalid = true;

            }
            else
                invalid = true;
        }
        else if (action == 7)
            return;
        else
            invalid = true;

        if (invalid)
        {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventListFragment", "OnCalendarEvent: invoked getPaddedInstancesAsync");
            // Takes the selected day first so that the partial reload reselects it.
            currentDay = dayPagerAdapter.getSelectedDate();
            loadInstances(REFRESH_PARTIAL);
        }
    }

    private void onEventClicked(PaddedInstance instance)
    {
        if (instance == null)
            return;

        // view type 1 is a day header
        if (instance.getViewType() == 1)
        {
            openNewEvent(instance.getJulianDay());
            return;
        }

        if (instance.getEvent() == null)
            return;

        // Records the selected day before another screen or dialog takes over. View type 4 shows
        // detail, type 5 opens the to-do dialog, and every other type opens the event actions.
        currentDay = dayPagerAdapter.getSelectedDate();
        if (instance.getViewType() == 4)
            EventActions.showEventDetail(activity, "CalEventListFragment", instance.getEvent());
        else if (instance.getViewType() == 5)
            ToDoActions.showActionDialog(activity, "CalEventListFragment", instance);
        else
            EventActions2.showEventActions(activity, "CalEventListFragment", instance, false);
    }

    private void onListScrolled(int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Top row 0 is ignored. When the last visible row reaches the end of the list, the window
        // is extended forward. When the top row is a day header, the pager follows its day.
        if (firstVisibleItem < 1)
            return;
        if (firstVisibleItem + visibleItemCount >= totalItemCount)
        {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventListFragment", "OnEventListScroll: invoked getPaddedInstancesAsync");
            loadInstances(REFRESH_MOVEFORWARD);
        }
        int itemViewType = adapter.getItemViewType(firstVisibleItem);
        if (itemViewType == 1)
        {
            PaddedInstance paddedInstance = adapter.getItem(firstVisibleItem);
            if (paddedInstance == null)
                return;
            int julianDay = paddedInstance.getJulianDay();
            scrollDayPagerTo(julianDay);
        }
    }

    private void onTodayClicked()
    {
        int todayJulianDay = CalendarUtil.toJulianDay(System.currentTimeMillis());
        jumpToJulianDay(todayJulianDay);
    }

    private void openSearch()
    {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventListFragment", "onSearch");
        Bundle b = new Bundle();
        b.putInt("MainActivity_fragmentNew", 37);
        EventBus.publish("event_fragment", b);
    }

    @Override
    public void onRefresh()
    {
        // Invoked by the adapter's refresh request. It loads chunkIncrement more days into the
        // past, with no anchor.
        loadInstances(REFRESH_MOVEINTOPAST);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventListFragment", "onShowEarlierEvents: invoked getPaddedInstancesAsync");
    }

    @Override
    public String getScreenName()
    {
        return "CalEventListFragment";
    }

    /**
     * Only sets the field. It takes effect when onCreateView or the next load reads it, and
     * onPause and onSaveInstanceState overwrite it from the pager.
     */
    public void setCurrentDay(int currentDay)
    {
        this.currentDay = currentDay;
    }

    @Override
    public void onViewPagerClicked(float relX, float relY)
    {
        // A tap on the pager's date area switches the adapter to mode 1, resizes the pager and
        // re-centres it on the selected day. A tap anywhere else picks the day under the touch,
        // switches to mode 0 if needed and jumps there. In that case the resize is posted so it
        // runs after the jump.
        int mode = dayPagerAdapter.getMode();
        int currentItem = datePager.getCurrentItem();
        boolean isTouchOnDate = dayPagerAdapter.isTouchOnDate(currentItem, relX, relY);
        if (isTouchOnDate)
        {
            if (mode != 1)
            {
                dayPagerAdapter.setMode(1);
                updateListHeight();
                scrollDayPagerTo(dayPagerAdapter.getSelectedDate());
            }
        }
        else
        {
            int julianDay = dayPagerAdapter.getDayIndexAt(currentItem, relX, relY);
            if (mode != 0)
            {
                dayPagerAdapter.setMode(0);
                jumpToJulianDay(julianDay);
                postUpdateListHeight();
            }
            else
                jumpToJulianDay(julianDay);

        }
    }

    @Override
    public int getJulianDay()
    {
        // Valid only after onActivityCreated has created dayPagerAdapter.
        return dayPagerAdapter.getSelectedDate();
    }

    private void updateListHeight()
    {
        // Sets the date pager's height to what its adapter measures for the current mode. It
        // leaves the height unchanged if no layout params are set yet.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)datePager.getLayoutParams();
        if (layoutParams != null)
        {
            layoutParams.height = dayPagerAdapter.measureHeight();
            datePager.setLayoutParams(layoutParams);
        }
    }

    private void scrollDayPagerTo(int currentDay)
    {
        // The pager page is found for the day and the date is selected before the page is set,
        // without animation.
        int slowPosition = dayPagerAdapter.getSectionForPosition(currentDay);
        dayPagerAdapter.setSelectedDate(currentDay);
        datePager.setCurrentItem(slowPosition, false);
    }

    private void scrollListTo(int currentDay)
    {
        int position = adapter.getPositionForDay(currentDay);
        // Every row but the first is placed 2 dp above the top edge. At a density of 2 that gives
        // an offset of -4 px.
        int scrollPosition = position == 0 ? 0 : (int)(-2*AppConfig.getDensity());
        listView.setSelectionFromTop(position, scrollPosition);
    }
}
