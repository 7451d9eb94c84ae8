/*
 * Runs the home screen: it builds the screen's modules over one inflated layout and fills them
 * from a background lookup of the current calendar instance. onCreateView binds the modules and
 * creates the bus subscriptions, onStart subscribes them and onStop unsubscribes them, so
 * onCreateView must run before onStart. Each onResume starts a CurrentCalendarTask, whose
 * onPostExecute updates the modules on the main thread. onPause records the event section's state
 * key and time, and onSaveInstanceState and onCreate carry them across recreation. A scope bit
 * mask stored in the profile decides which sections are updated, and a string stored in the
 * profile holds the large-tablet background.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.framework.ActivityStateHelper;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.ImageCache;
import com.oblavia.android.apps.live.framework.ImageStorage;
import com.oblavia.android.apps.live.framework.InAppMessageManager;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.UpgradeDialog;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149DailyQuote;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.MainNavigationBar;
import com.oblavia.android.apps.live.widget.ScreenFragment;
import com.oblavia.android.apps.live.widget.Tech149ProgressBar;

public class MainFragment extends ScreenFragment
{
    /**
     * Static, so it is shared by every instance; skipNextRefresh sets it. The next onPostExecute
     * that loads a home instance reads it: when set, the event section gets the fresh instance
     * instead of the saved key, and the flag is cleared.
     */
    private static boolean skipRestorePending = false;

    /**
     * These subscriptions are created in registerEventListeners during onCreateView and are only
     * attached to the bus between onStart and onStop.
     */
    private Subscription titleBarRightEvent;
    private Subscription titleBarRight2Event;
    private Subscription newPlaceEvent;
    private Subscription newWeatherEvent;
    private Subscription calendarEvent;
    private Subscription calRefreshEvent;
    private Subscription newDailyQuoteEvent;
    private MainActivity activity;
    /**
     * Only one task is kept; getCurrentCalendarAsync drops new requests while it runs, and onStop
     * cancels it.
     */
    private CurrentCalendarTask currentCalendarTask = null;
    /**
     * The bar and its placeholder are toggled together so exactly one of them is visible at a
     * time.
     */
    private Tech149ProgressBar progressBar;
    private View progressPlaceHolder;

    /**
     * Can stay null before onCreateView, which is why onStart and onStop check it.
     */
    private MainNavigationBar backgroundController;
    private TodayModule weatherSection;
    private WeatherModule placeSection;
    private CalendarEventModule eventSection;
    private CalBirthdayModule dailyQuoteSection;
    /**
     * Passed to weatherSection.bindViews and reset in onCreateView, so a request affects only the
     * next view creation.
     */
    private boolean forceRefresh = false;
    // Save event
    private String currentEventKey = null;
    /**
     * Wall-clock milliseconds of the last onPause; 0 means no pause has been recorded.
     */
    private long currentEventMillis = 0;


    //--------------------------------------------------------------------------------------------
    //
    // Private classes
    //
    //--------------------------------------------------------------------------------------------

    /**
     * TabletBackground
     */
    private static class TabletBackground
    {
        /**
         * At most one of these is set: -1 means no color and null means no photo, and with both
         * unset applyBackground uses the default drawable.
         */
        String backgroundPhoto = null;
        int backgroundColor = -1;

        /**
         * Parses the profile string "kind;value". For example "color;255" sets the color to 255
         * and "photo;k" stores k as the photo key. An unknown kind or a part count other than two
         * leaves both fields unset, and a non-numeric color makes Integer.valueOf throw
         * NumberFormatException.
         */
        private TabletBackground(Context context)
        {
            // get current data from profile
            String bg = Tech149Profile.getString(context, "tabletBackground");
            if (bg == null)
                return;
            // A value containing extra semicolons splits into more than two parts and is ignored.
            String[] values = bg.split(";");
            if (values.length != 2)
                return;
            if (Utility.stringEquals(values[0], "color")) {
                backgroundColor = Integer.valueOf(values[1]);
            } else if (Utility.stringEquals(values[0], "photo")) {
                backgroundPhoto = values[1];
            }
        }

        private int getBackgroundColor()
        {
            return backgroundColor;
        }

        /**
         * Does nothing when the color is unchanged; otherwise it drops any photo and persists, for
         * example, "color;255".
         */
        private void setBackgroundColor(Context context, int color)
        {
            if (color == backgroundColor)
                return;
            backgroundColor = color;
            backgroundPhoto = null;
            Tech149Profile.setString(context, "tabletBackground", "color;" + String.valueOf(backgroundColor));
        }

        /**
         * Decodes the picked image, stores it under a key built from the session's user id, and
         * persists "photo;key". It returns without touching the profile when there is no bitmap,
         * no session or the store fails. The key is written to the field before the store result
         * is known, but only the profile outlives this short-lived object.
         */
        private void setBackgroundPhoto(Context context, Intent data)
        {
            // get data
            Bitmap bitmap = Utility.getBitmapFromIntent(context, data, 1024);
            if (bitmap == null)
                return;
            // key
            Tech149Session session = Tech149Session.getActiveSession();
            if (session == null)
                return;
            if (ImageStorage.storeBitmap(backgroundPhoto = ImageStorage.storedKey(session.getUserId(), 1, 0), bitmap) == false)
                return;
            // The color must be cleared because applyBackground checks the color before the photo.
            backgroundColor = -1;                                 // clear color
            Tech149Profile.setString(context, "tabletBackground", "photo;" + backgroundPhoto);
            bitmap.recycle();
        }

        private void clearBackground(Context context)
        {
            backgroundPhoto = null;
            backgroundColor = -1;
            Tech149Profile.remove(context, "tabletBackground");
        }

        /**
         * Keys made by ImageStorage.storedKey are read back from ImageStorage; any other string is
         * looked up in ImageCache.
         */
        private Bitmap loadBackgroundBitmap()
        {
            if (Utility.isEmpty(backgroundPhoto))
                return null;
            if (ImageStorage.isStoredKey(backgroundPhoto)) {
                return ImageStorage.loadBitmap(backgroundPhoto);
            } else {
                return ImageCache.loadBitmap(backgroundPhoto);
            }
        }

        /**
         * Priority is color, then photo, then the default drawable. If the photo fails to load,
         * the view keeps whatever background it already had.
         */
        private void applyBackground(Context context, View view)
        {
            if (backgroundColor != -1) {
                Utility.setViewBackgroundColor(view, backgroundColor);
            } else if (Utility.isEmpty(backgroundPhoto) == false) {
                Bitmap bitmap = loadBackgroundBitmap();
                if (bitmap != null) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    view.setBackground(drawable);
                }
            } else {        // default bg
                view.setBackgroundResource(R.drawable.tablet_background_1025x1025);
            }
        }


    }

    /**
     * Task to get calendar entry for 'now'
     */
    private class CurrentCalendarTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * The first three fields are inputs. The rest are written in doInBackground and read in
         * onPostExecute, which AsyncTask runs on the main thread after the background work
         * finishes.
         */
        long userId = -1;
        int homeViewMode = -1;
        boolean refresh = false;
        boolean refreshEvents = false;
        boolean loadHomeView = false;
        PaddedInstance homeInstance = null;
        boolean calendarRefreshed = false;

        // *** CONSTRUCTOR ***
        CurrentCalendarTask(long userId, int homeViewMode, boolean refresh)
        {
            this.userId = userId;
            this.homeViewMode = homeViewMode;
            this.refresh = refresh;
        }

        private boolean isRefresh()
        {
            return refresh;
        }

        //------------------------------------------------------------------------------------------
        // doInBackground()
        //------------------------------------------------------------------------------------------
        @Override
        protected Void doInBackground(Void... params)
        {
            long duration, duration2;
            long startMillis = System.currentTimeMillis();

            // Mode 0 sets both flags, 1 only refreshEvents and 2 only loadHomeView. Any other
            // value, such as -1 forwarded by onCalendarEvent when the type is missing, sets
            // neither, so the task loads nothing.
            switch (homeViewMode) {
                case 0:                             // all
                    loadHomeView = true;
                    refreshEvents = true;
                    break;
                case 1:                             // event
                    refreshEvents = true;
                    break;
                case 2:
                    loadHomeView = true;
                    break;
            }

            // Birthday and event refreshing are turned off when the scope lacks flag 4. The
            // default scope 15 has bits 8, 4, 2 and 1 set.
            if (isDailyQuoteEnabled() == false)
                refreshEvents = false;

            // The result is not kept here; only homeInstance from the next lookup is shown, so
            // mode 0 performs the lookup twice.
            if (refreshEvents)
                Tech149Instance.findCurrentInstance(activity, "homeView", userId);
            if (loadHomeView)
                homeInstance = Tech149Instance.findCurrentInstance(activity, "homeView", userId);

            // The event behind the instance is resolved on the worker thread before onPostExecute
            // hands the instance to the modules.
            if (homeInstance != null) {
                long eid = homeInstance.getEventId();
                Tech149Instance.tryResolveEvent(activity, eid);
            }
            // duration covers the lookups; duration2 covers the pending-message check and stays 0
            // when this is not a refresh run. Both only feed the log line.
            duration = System.currentTimeMillis() - startMillis;
            duration2 = 0;

            if (refresh) {
                // Despite its name, this flag records whether an in-app message is pending, and it
                // later picks which dialog to offer.
                calendarRefreshed = InAppMessageManager.hasPendingMessage(activity);
                duration2 = System.currentTimeMillis() - startMillis - duration;
            }

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainFragment", "getCurrentCalendarAsync: finished isCancelled=" + isCancelled() + " duration=" + duration + " duration2=" + duration2);
            return null;
        }

        //------------------------------------------------------------------------------------------
        // onPostExecute()
        //------------------------------------------------------------------------------------------
        @Override
        protected void onPostExecute(Void result)
        {
            // Not called when the task was cancelled, so a task stopped in onStop never touches
            // the views.
            if (loadHomeView) {
                weatherSection.refreshContent(homeInstance != null);

                if (isEventSectionEnabled()) {
                    if (homeInstance != null) {
                        // Five minutes is 300000 ms. With currentEventMillis still 0, the
                        // difference is the whole epoch time, far above the limit, so the saved
                        // state is skipped.
                        if (System.currentTimeMillis() - currentEventMillis > 1000 * 60 * 5)
                            skipNextRefresh();
                        // The saved key is restored only on refresh runs (from onResume) when no
                        // skip is pending; otherwise the instance is shown as new and the pending
                        // flag is consumed.
                        if (refresh && skipRestorePending == false) {
                            eventSection.restoreState(currentEventKey, homeInstance);
                        } else {
                            eventSection.setInstanceWithoutKey(homeInstance);
                            skipRestorePending = false;
                        }
                    } else {
                        // With no current instance the section is hidden, and the flag ensures the
                        // next run does not restore a stale key either.
                        eventSection.hideView();
                        skipNextRefresh();
                    }
                }
            }
            // Birthdays follow the same refreshEvents flag, so they update in modes 0 and 1 only
            // when scope flag 4 is set.
            if (refreshEvents)
                dailyQuoteSection.showUpcomingBirthday(true);

            if (Tech149DailyQuote.isShowEnabled(activity)) {
                if (Tech149DailyQuote.getCachedQuote() == null)
                    Tech149DailyQuote.requestDailyQuote(activity);
            }

            // These refresh-only steps run after every resume-triggered lookup. An in-app message
            // dialog takes precedence over the upgrade dialog, and neither is offered once the
            // activity's state has been saved.
            if (refresh) {
                if (isPlaceSectionEnabled())
                    placeSection.reload();

                CalUpdateService.startUpdate(activity, true);

                activity.refreshPlayServices();

                // check for in app messages
                if (ActivityStateHelper.isStateSaved(activity) == false && calendarRefreshed)
                    InAppMessageManager.presentDialogIfWanted(activity);
                else if (ActivityStateHelper.isStateSaved(activity) == false)
                    UpgradeDialog.presentDialogIfWanted(activity);
            }
        }
    }


    //--------------------------------------------------------------------------------------------
    //
    // Private methods
    //
    //--------------------------------------------------------------------------------------------


    private void getCurrentCalendarAsync(int eventType, boolean refresh)
    {
        // Requests arriving while a task runs are dropped, not queued; a calendar change during
        // the resume lookup is therefore only reflected by that lookup. Without an active session
        // nothing runs.
        if (Utility.isTaskRunning(currentCalendarTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainFragment", "getCurrentCalendarAsync did not execute, pending.");
            return;
        }
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null)
            return;
        long userId = session.getUserId();

        currentCalendarTask = new CurrentCalendarTask(userId, eventType, refresh);
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting on the default serial executor.
        currentCalendarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // register EventBus listeners
    private void registerEventListeners()
    {
        // add button listeners
        titleBarRightEvent = new Subscription("MainFragment", "event_titleBarRight");
        // Each listener only forwards to a handler method; creating the Subscription does not
        // attach it, onStart does.
        titleBarRightEvent.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(String topic, Bundle data)
            {
                openFragment15();
            }
        });
        titleBarRight2Event = new Subscription("MainFragment", "event_titleBarRight2");
        titleBarRight2Event.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(String topic, Bundle data)
            {
                openFragment37();
            }
        });
        // monitor weather and calendar events
        newPlaceEvent = new Subscription("MainFragment", "event_newPlace");
        newPlaceEvent.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(String topic, Bundle data)
            {
                onChangeCurrentPlace();
            }
        });
        newWeatherEvent = new Subscription("MainFragment", "event_newWeather");
        newWeatherEvent.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(String topic, Bundle data)
            {
                onNewWeather(data);
            }
        });
        // get current event instance
        calendarEvent = new Subscription("MainFragment", "event_calendar");
        calendarEvent.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(String topic, Bundle args)
            {
                onCalendarEvent(args);
            }
        });
        // get calendar refresh progress
        calRefreshEvent = new Subscription("MainFragment", "event_calRefresh");
        calRefreshEvent.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(String topic, Bundle args)
            {
                onCalRefreshProgress(args);
            }
        });
        newDailyQuoteEvent = new Subscription("MainFragment", "event_newDailyQuote");
        newDailyQuoteEvent.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(String topic, Bundle data)
            {
                onNewDailyQuote();
            }
        });
    }

    // open fragment 15
    private void openFragment15()
    {
        // Screen 15 is requested only when a target calendar exists; otherwise the button does
        // nothing.
        if (EventUtil.hasTargetCalendar(activity) == false)
            return;
        Bundle args = new Bundle();
        args.putInt("MainActivity_fragmentNew", 15);
        EventBus.publish("event_fragment", args);
    }

    // open fragment 37
    private void openFragment37()
    {
        // Unlike openFragment15, this request is published without any precondition.
        Bundle args = new Bundle();
        args.putInt("MainActivity_fragmentNew", 37);
        EventBus.publish("event_fragment", args);
    }

    /**
     * Updates only the today module; the birthday module is refreshed through other paths.
     */
    private void onNewDailyQuote()
    {
        weatherSection.updateDailyQuote();
    }

    // handle calendar change event
    private void onCalendarEvent(Bundle args)
    {
        // Action 5 updates sections in place: type 2 or 0 refreshes the event section, either one
        // instance when an id is given or the current one, and type 1 or 0 refreshes birthdays.
        // Action 7 is ignored.
        if (args == null)
            return;
        int eventType = args.getInt("Tech149Event_type", -1);
        int action = args.getInt("Tech149Event_action", -1);
        long eventId = args.getLong("Tech149Event_id", -1);
        if (action == 5) {
            if ((eventType == 2 || eventType == 0) && isEventSectionEnabled()) {
                if (eventId != -1)
                    eventSection.refreshInstance(eventId);
                else
                    eventSection.refreshCurrent();
            }
            if ((eventType == 1 || eventType == 0) && isDailyQuoteEnabled())
                dailyQuoteSection.showUpcomingBirthday(false);
        } else if (action != 7) {
            // Any other action, including a missing one (-1), triggers a non-refresh lookup that
            // uses the event type as the mode. For example, type 1 with action 3 runs mode 1,
            // which refreshes only events.
            getCurrentCalendarAsync(eventType, false);
        }
    }

    // handle progress message
    private void onCalRefreshProgress(Bundle args)
    {
        if (args == null)
            return;
        int msgType = args.getInt("calRefreshProgress_What", -1);
        int status = args.getInt("calRefreshProgress_Status", -1);
        // Status 3 or 2 ends the display; any other status, including a missing one (-1), shows
        // the bar. Message types other than 8, 64 and 32 keep the bar's previous color.
        if (status == 3 || status == 2) {
            // we are finished / failed
            progressBar.setVisibility(View.GONE);
            progressPlaceHolder.setVisibility(View.VISIBLE);
        } else {
            // add type specific progress info
            progressBar.setVisibility(View.VISIBLE);
            progressPlaceHolder.setVisibility(View.GONE);
            switch (msgType) {
            case 8:
            case 64:
                progressBar.setColor(Tech149Calendar.COLOR_ANDROID);
                break;
            case 32:
                progressBar.setColor(Tech149Calendar.COLOR_GOOGLE);
                break;
            }
        }
    }


    // handle new place detected (location update)
    private void onChangeCurrentPlace()
    {
        // Skipped while a refresh task runs, because that task's onPostExecute reloads the place
        // section anyway.
        if (Utility.isTaskRunning(currentCalendarTask) && currentCalendarTask.isRefresh())
            return;
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainFragment", "onChangeCurrentPlace");
        if (isPlaceSectionEnabled())
            placeSection.onLocationUpdated(activity);
    }

    // new weather information available
    private void onNewWeather(Bundle args)
    {
        if (args == null)
            return;
        String weatherKey = args.getString("MainActivity_weatherKey");
        boolean isHistorical = args.getBoolean("MainActivity_weatherIsHistorical", false);
        // Historical weather never updates the screen; a bundle without the flag is treated as
        // current weather.
        if (isHistorical == false) {
            // get / update information for current location
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainFragment", "onNewWeather key=" + weatherKey);
            if (isPlaceSectionEnabled())
                placeSection.refreshEntry(activity, weatherKey);
            if (isEventSectionEnabled())
                eventSection.refreshCurrent();
        }
    }

    private boolean isDailyQuoteEnabled()
    {
        // The profile is read on every call, so scope changes take effect on the next check. Flag
        // 4 gates birthdays and events, 2 the event section and 8 the place section.
        int scope = getHomeViewScope(activity);
        return Utility.hasFlag(scope, 4);
    }

    private boolean isEventSectionEnabled()
    {
        int scope = getHomeViewScope(activity);
        return Utility.hasFlag(scope, 2);
    }

    private boolean isPlaceSectionEnabled()
    {
        int scope = getHomeViewScope(activity);
        return Utility.hasFlag(scope, 8);
    }


    //--------------------------------------------------------------------------------------------
    //
    // Public methods
    //
    //--------------------------------------------------------------------------------------------

    static void setHomeViewScope(Context context, int flags)
    {
        Tech149Profile.setInt(context, "appHomeViewScope", flags, false);
    }

    static int getHomeViewScope(Context context)
    {
        // When nothing is stored the default is 15, which enables every section.
        return Tech149Profile.getInt(context, "appHomeViewScope", 15);
    }

    static void setTabletBackgroundPhoto(Context context, Intent data)
    {
        // Each static helper builds a fresh object from the profile, so state is shared only
        // through the stored profile string.
        TabletBackground tabletBg = new TabletBackground(context);
        tabletBg.setBackgroundPhoto(context, data);
    }

    static void setTabletBackgroundColor(Context context, int color)
    {
        TabletBackground tabletBg = new TabletBackground(context);
        tabletBg.setBackgroundColor(context, color);
    }

    static int getTabletBackgroundColor(Context context)
    {
        TabletBackground tabletBg = new TabletBackground(context);
        return tabletBg.getBackgroundColor();
    }

    static void clearTabletBackground(Context context)
    {
        TabletBackground tabletBg = new TabletBackground(context);
        tabletBg.clearBackground(context);
    }

    // set a flag to force a 'refresh' when the fragment is shown
    void setForceRefresh(boolean refresh)
    {
        // Has effect only when set before onCreateView, which reads and then clears it.
        forceRefresh = refresh;
    }

    // set flag to skip restoring the saved event state on the next refresh
    static void skipNextRefresh()
    {
        // Static, so it affects the next onPostExecute of whichever instance runs next.
        skipRestorePending = true;
    }


    //--------------------------------------------------------------------------------------------
    // Properties
    //--------------------------------------------------------------------------------------------

    @Override
    public String getScreenName()
    {
        return "MainFragment";
    }

    //--------------------------------------------------------------------------------------------
    // Lifecycle
    //--------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restores the values written by onSaveInstanceState under the same keys, so the 5-minute
        // check still works after recreation.
        if (savedInstanceState != null) {
            currentEventKey = savedInstanceState.getString("MainFragment_currentEventInstanceKey");
            currentEventMillis = savedInstanceState.getLong("MainFragment_currentEventInstanceMillis", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainFragment", "onCreateView");

        /* initialize values */
        activity = (MainActivity) getActivity();

        /* inflate view */
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        /* find and setup progress bar **/
        progressBar = (Tech149ProgressBar)view.findViewById(R.id.main_progressBar);
        // The view starts with the placeholder shown until a refresh progress message arrives.
        progressPlaceHolder = view.findViewById(R.id.main_progressBarPlaceHolder);
        progressBar.setVisibility(View.GONE);
        progressPlaceHolder.setVisibility(View.VISIBLE);
        // setup weather section
        weatherSection = new TodayModule(activity);
        // This is the only place where forceRefresh is consumed.
        weatherSection.bindViews(view, forceRefresh);
        eventSection = new CalendarEventModule(activity);
        eventSection.bindView(view);
        // daily quote
        dailyQuoteSection = new CalBirthdayModule(activity);
        dailyQuoteSection.bindViews(view);
        // update event util
        EvUtilEnrichEvent.setCurrentFragment(0);
        // place
        placeSection = new WeatherModule(activity);
        placeSection.initViews(view);

        // setup navigation bar
        backgroundController = new MainNavigationBar();
        // The mode argument 0 is the same value passed to EvUtilEnrichEvent for this screen.
        backgroundController.setup(activity, view, 0);

        // register listeners
        registerEventListeners();

        /* reset flag */
        forceRefresh = false;

        // Constrain width of Main_ScrollView to exactly 525 dp on large tablets
        if (AppConfig.isLargeTablet(activity)) {
            // The cast requires the scroll view's parent to be a FrameLayout; any other parent
            // throws ClassCastException.
            ScrollView scrollView = (ScrollView) view.findViewById(R.id.main_scrollView);
            FrameLayout.LayoutParams mScrollViewLayout = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
            // Converts 525 dp to pixels; at density 2.0 this gives 1050 px, centered horizontally
            // at the top.
            mScrollViewLayout.width = (int) (525 * AppConfig.getDensity());
            mScrollViewLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            scrollView.setLayoutParams(mScrollViewLayout);


            // apply custom background on large tablets (either color or photo)
            TabletBackground tabletBg = new TabletBackground(activity);
            // The custom background is applied only on large tablets, after the width change.
            tabletBg.applyBackground(activity, view);
        }

        // night theme
        DesignTheme.applyDarkThemeToView(view);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // setup title bar buttons
        activity.setTitleBarRightButtons(R.drawable.titlebar_button_add_48);
        activity.setTitleBarRightButton2(R.drawable.titlebar_button_search_48);
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_menu_48);
        activity.setTitleAppName();
    }


    // onPause
    @Override
    public void onPause()
    {
        super.onPause();

        // save current event instance
        currentEventKey = eventSection.buildStateKey();
        // The pause time is what onPostExecute compares against its 5-minute limit.
        currentEventMillis = System.currentTimeMillis();
    }

    @Override
    public void onResume()
    {
        // Every resume runs the full mode 0 lookup with refresh set, which allows state restore
        // and the extra refresh steps.
        super.onResume();

        /* get current calendar async */
        getCurrentCalendarAsync(0, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save current event instance
        if (currentEventKey != null) {
            // Both values are saved only when a key exists; otherwise onCreate leaves the time at
            // 0.
            outState.putString("MainFragment_currentEventInstanceKey", currentEventKey);
            outState.putLong("MainFragment_currentEventInstanceMillis", currentEventMillis);
        }
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // Pairs with the unsubscribes in onStop, so handlers run only while the fragment is
        // started.
        EventBus.subscribe(titleBarRightEvent);
        EventBus.subscribe(titleBarRight2Event);
        EventBus.subscribe(newPlaceEvent);
        EventBus.subscribe(newWeatherEvent);
        EventBus.subscribe(calendarEvent);
        EventBus.subscribe(calRefreshEvent);
        EventBus.subscribe(newDailyQuoteEvent);

        // The navigation bar is resumed and paused together with the subscriptions.
        if (backgroundController != null)
            backgroundController.resume();
    }


    @Override
    public void onStop()
    {
        super.onStop();

        EventBus.unsubscribe(titleBarRightEvent);
        EventBus.unsubscribe(titleBarRight2Event);
        EventBus.unsubscribe(newPlaceEvent);
        EventBus.unsubscribe(newWeatherEvent);
        EventBus.unsubscribe(calendarEvent);
        EventBus.unsubscribe(calRefreshEvent);
        EventBus.unsubscribe(newDailyQuoteEvent);

        if (backgroundController != null)
            backgroundController.pause();

        // cancel calendar task
        if (Utility.isTaskRunning(currentCalendarTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainFragment", "onStop: cancelling CurrentCalendarAsyncTask.");
            // Cancelling, with interruption allowed, means onPostExecute will not run, so no
            // module updates happen after stop.
            currentCalendarTask.cancel(true);
        }
    }

}
