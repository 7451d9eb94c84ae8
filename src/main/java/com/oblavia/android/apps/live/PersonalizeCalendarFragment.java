/*
 * Lists the active user's calendars in a grouped, sorted list. Each row can toggle visibility or
 * notifications, or open the calendar's events. LoadCalendarsTask fills three static lists on a
 * worker thread and publishes a completion event on the EventBus; the fragment's subscription to
 * that event makes CalendarListAdapter rebuild from those lists and sort them with CALENDAR_ORDER.
 * While binding a row, the adapter compares it with the previous item to decide which headers to
 * show, so grouping depends on that sort. Subscriptions are built in onActivityCreated, registered
 * in onResume, which also starts a load, and removed in onPause.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.calendartoggle.CalendarToggler;
import com.oblavia.android.apps.live.calutil.CalendarNotifications;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.SpecialCalendars;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;

public class PersonalizeCalendarFragment extends ScreenFragment {
    // Static data
    private static LoadCalendarsTask loadTask;
    /**
     * Written by LoadCalendarsTask on its worker thread and read by CalendarListAdapter.reload.
     * Being static, these lists are shared by every instance of the fragment rather than owned by
     * one.
     */
    private static List<Tech149Calendar> calendars;
    private static List<SpecialCalendars.SpecialCalendarEntry> cloudAccounts;
    /**
     * Notification settings passed to CalendarNotifications.isNotifying in bindView to colour each
     * row's notification icon.
     */
    private static List<CalendarNotifications.CalendarSetting> visibleCalendarIds;

    // GUI resources
    private MainActivity activity;
    /**
     * Each subscription is created once in onActivityCreated, then subscribed in every onResume
     * and unsubscribed in every onPause.
     */
    private Subscription titleLeftListener;
    private Subscription titleRightListener;
    private Subscription asyncTaskListener;
    private Subscription calendarListener;
    private ListView listView;
    private CalendarListAdapter adapter;


    // LoadCalendarAsyncTask
    private class LoadCalendarsTask extends AsyncTask<Void, Void, Void> {
        /**
         * When true, the next alarm is rescheduled after the lists are reloaded and the completion
         * event is published.
         */
        boolean reloadAlarms;

        /**
         * Runs off the main thread. With no active session it returns before touching the lists or
         * publishing, so the adapter keeps what it shows.
         */
        @Override
        protected Void doInBackground(Void... aVoid) {
            Tech149Session session = Tech149Session.getActiveSession();
            if (session == null) {
                return null;
            }

            calendars = Tech149Calendar.getCachedCalendars(activity, session.getUserId());
            cloudAccounts = SpecialCalendars.getSpecialCalendars(activity);
            visibleCalendarIds = CalendarNotifications.loadSettings(activity);

            // Send completion event.
            Bundle bundle = new Bundle();
            // The three lists must be assigned before this publish, because the subscriber
            // rebuilds the adapter from them. Id 407 is the value onAsyncTaskFinished matches.
            bundle.putInt("MainActivity_asyncTaskId", 407);
            EventBus.publish("event_asyncTaskedFinished", bundle);

            // Re-schedule next alarm.
            if (reloadAlarms) {
                // Scheduling comes after the publish, so the list refresh is not held up by alarm
                // work.
                AlarmHandler.scheduleNextAlarm(activity, session.getUserId());
            }

            return null;
        }

        private LoadCalendarsTask(boolean aReloadAlarms) {
            reloadAlarms = aReloadAlarms;
        }
    }

    // ============ CALENDAR LIST ADAPTER =============
    public class CalendarListAdapter extends ArrayAdapter<Tech149Calendar> {
        /**
         * Taken from the adapter's context in the constructor and used only by createView.
         */
        private final LayoutInflater inflater;

        // Click on visible toggle checkbox
        private void onNotificationClick(View aView) {
            if (aView == null) {
                return;
            }

            // bindView tags each clickable view with the row's cache id as a Long; any other tag
            // is ignored. The id goes to toggleNotification, which flips the calendar's visibility
            // and reloads.
            Object tag = aView.getTag();
            if (!(tag instanceof Long)) {
                return;
            }
            Long calendarId = (Long) tag;
            toggleNotification(calendarId);
        }

        // Click on notification toggle area
        private void onRemoveClick(View aView) {
            if (aView == null) {
                return;
            }

            // Handler of the notification layout. The id goes to removeCalendar, which toggles the
            // calendar's notification state and reloads with alarm rescheduling.
            Object tag = aView.getTag();
            if (!(tag instanceof Long)) {
                return;
            }
            Long calendarId = (Long) tag;

            removeCalendar(calendarId);
        }

        // Click on calendar row to show events
        private void onEventClick(View aView) {
            if (aView == null) {
                return;
            }

            // Handler of the row's left area; the id goes to openEventFragment, which looks the
            // calendar up again before opening it.
            Object tag = aView.getTag();
            if (!(tag instanceof Long)) {
                return;
            }
            Long calendarId = (Long) tag;

            openEventFragment(calendarId);
        }

        /**
         * Shared handler for the source header layout and the account header. Both carry the row's
         * cache id, which onHeaderClick uses to decide whether to open the trial login screen.
         */
        private void onSourceClick(View aView) {
            if (aView == null) {
                return;
            }

            Object tag = aView.getTag();
            if (!(tag instanceof Long)) {
                return;
            }
            Long calendarId = (Long) tag;

            onHeaderClick(calendarId);
        }

        // Bind all views for a list row
        public void bindView(View aView, Context aContext, int aPosition) {
            // createView stores the RowHolder as the root tag; a view without one is left as it
            // is.
            RowHolder rowHolder = (RowHolder)aView.getTag();
            if (rowHolder == null) {
                return;
            }

            Tech149Calendar calendar = getItem(aPosition);
            String calendarName = calendar.getDisplayName(aContext);
            int contentType = calendar.getCalContent();
            Resources resources = aContext.getResources();
            // The drawable is requested at size 28 for the row icon.
            Drawable icon = EventIcons2.calendarDrawable(aContext, calendar, 28);

            // Set name and icon
            rowHolder.calendarName.setText(calendarName);
            rowHolder.calendarIcon.setBackgroundDrawable(icon);

            // Set VISIBLE checkbox
            if (calendar.getCacheId() == -1L) {
                rowHolder.visibleToggle.clearColorFilter();
                rowHolder.visibleToggle.setImageResource(R.drawable.checked_off_28);
                rowHolder.notificationToggle.setColorFilter(ThemeColors.inactiveColor);
            } else {
                Utility.setCheckmarkIconDefault(rowHolder.visibleToggle, calendar.isCalVisible());
                boolean isNotifying = CalendarNotifications.isNotifying(visibleCalendarIds, calendar.getCacheId());
                if (isNotifying) {
                    rowHolder.notificationToggle.setColorFilter(getColorScheme());
                } else {
                    rowHolder.notificationToggle.setColorFilter(ThemeColors.inactiveColor);
                }
            }

            // Determine which source, account and content headers to show or hide
            boolean showSourceHeader = true;
            boolean showContentHeader = true;

            // Row 0 always shows both headers. Later rows compare kind, account type and account
            // name with the previous item, which groups correctly only because reload sorted the
            // list.
            if (aPosition > 0) {
                Tech149Calendar prevCalendar = getItem(aPosition - 1);
                if (prevCalendar != null) {
                    // Did the source change?
                    int currentKind = getSourceKind(calendar);
                    int prevKind = getSourceKind(prevCalendar);
                    showSourceHeader = prevKind != currentKind;

                    // Also show source header, if the account has changed for this source
                    boolean accountTypeChanged = !Utility.stringEquals(calendar.getAccountType(), prevCalendar.getAccountType());
                    boolean accountNameChanged = !Utility.stringEquals(calendar.getAccountName(), prevCalendar.getAccountName());

                    // Same kind but a different account: for SOURCE_149TECH a new header starts
                    // only for the two account types tested below, SOURCE_FACEBOOK never starts
                    // one, and every other kind does. Example: two SOURCE_ANDROID rows with
                    // different account names each get a source header.
                    if (!showSourceHeader && (accountTypeChanged || accountNameChanged)) {
                        switch (currentKind) {
                            case SOURCE_149TECH:
                                if (Utility.stringEquals(calendar.getAccountType(), "de.t-online") ||
                                   Utility.stringEquals(calendar.getAccountType(), "com.microsoft")) {
                                    showSourceHeader = true;
                                }
                                break;

                            case SOURCE_FACEBOOK:
                                break;

                            default:
                                showSourceHeader = true;
                                break;
                        }
                    } else if (showSourceHeader && !accountTypeChanged && !accountNameChanged) {
                        if (getSourceKind(calendar) == SOURCE_149TECH &&
                                getSourceKind(prevCalendar) == SOURCE_GOOGLE) {
                            // Same account right after a Google calendar: keep the Google header.
                            showSourceHeader = false;
                        }
                    }

                    // Show header for each content type
                    showContentHeader = calendar.getCalContent() != prevCalendar.getCalContent() || showSourceHeader;
                }
            }

            rowHolder.sourceHeaderLayout.setVisibility(showSourceHeader ? View.VISIBLE : View.GONE);
            // The account header follows the source header's visibility; when shown, setTextOrHide
            // decides its final state from the sub-header text.
            rowHolder.accountHeader.setVisibility(showSourceHeader ? View.VISIBLE : View.GONE);
            rowHolder.contentHeader.setVisibility(showContentHeader ? View.VISIBLE : View.GONE);

            // Set group header
            if (showSourceHeader) {
                String source = getSourceLabel(resources, calendar);
                rowHolder.sourceHeader.setText(source);
                String accountName = getSubHeaderText(resources, calendar);
                Utility.setTextOrHide(rowHolder.accountHeader, accountName);
            }
            if (showContentHeader) {
                String header = null;
                // Content codes map 2 to events, 3 to to-dos and 1 to birthdays. Any other code
                // passes a null header to setTextOrHide.
                switch (contentType) {
                    case 2:
                        header = resources.getString(R.string.calendars_listHeaderEvents);
                        break;

                    case 3:
                        header = resources.getString(R.string.calendars_listHeaderToDos);
                        break;

                    case 1:
                        header = resources.getString(R.string.calendars_listHeaderBirthdays);
                        break;
                }
                Utility.setTextOrHide(rowHolder.contentHeader, header);
            }

            // Is it the default calendar?
            rowHolder.defaultIcon.setVisibility(calendar.isCalSaveDef() ? View.VISIBLE : View.GONE);

            // Set tags for onClick events
            rowHolder.visibleToggle.setTag(calendar.getCacheId());
            // Rows are recycled, so these tags must be rewritten on every bind; otherwise a click
            // would act on the calendar previously shown in this view.
            rowHolder.leftArea.setTag(calendar.getCacheId());
            rowHolder.notificationLayout.setTag(calendar.getCacheId());
            rowHolder.sourceHeaderLayout.setTag(calendar.getCacheId());
            rowHolder.accountHeader.setTag(calendar.getCacheId());
        }

        // Return an existing or new view
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView skips inflation, but it is always rebound, because its
            // contents belong to an earlier position.
            View row = convertView;

            if (row == null) {
                row = createView(parent);
            }

            bindView(row, getContext(), position);
            return row;
        }

        // Create a new view for a list row
        public View createView(ViewGroup parent) {
            // The holder caches the lookups so bindView avoids findViewById per bind; it becomes
            // the root view's tag at the end of this method.
            RowHolder row = new RowHolder();
            View view = inflater.inflate(R.layout.item_personalize_calendar, parent, false);

            // Init view references
            row.sourceHeaderLayout = (LinearLayout)view.findViewById(R.id.personalize_itemSourceHeaderLayout);
            row.sourceHeader = (TextView)view.findViewById(R.id.personalize_itemSourceHeader);
            row.accountHeader = (TextView)view.findViewById(R.id.personalize_itemAccountHeader);
            row.contentHeader = (TextView)view.findViewById(R.id.personalize_itemContentHeader);
            row.calendarName = (TextView)view.findViewById(R.id.personalize_itemCalendarName);
            row.calendarIcon = view.findViewById(R.id.personalize_itemCalendarIcon);
            row.defaultIcon = (ImageView)view.findViewById(R.id.personalize_itemCalendarIsDefault);
            row.visibleToggle = (ImageView)view.findViewById(R.id.personalize_itemCalendarVisibleToggle);
            row.notificationToggle = (ImageView)view.findViewById(R.id.personalize_itemCalendarNotificationToggle);
            row.notificationLayout = (FrameLayout)view.findViewById(R.id.personalize_itemCalendarNotificationLayout);
            row.leftArea = (LinearLayout)view.findViewById(R.id.personalize_itemCalendarLeftArea);

            // Set properties and handlers.
            row.defaultIcon.setColorFilter(getColorScheme());
            // Listeners are attached once per inflated row and read the calendar id from the
            // clicked view's tag, not from a captured position, so they stay correct after
            // recycling.
            row.visibleToggle.setOnClickListener((View v) -> { onNotificationClick(v); });
            row.notificationLayout.setOnClickListener((View v) -> { onRemoveClick(v); });
            row.leftArea.setOnClickListener((View v) -> { onEventClick(v); });

            View.OnClickListener sourceClickListener = (View v) -> { onSourceClick(v); };
            row.sourceHeaderLayout.setOnClickListener(sourceClickListener);
            row.accountHeader.setOnClickListener(sourceClickListener);

            View sourceRow = view.findViewById(R.id.personalize_itemSourceSpacer);
            // In dark mode the spacer colour and the checkbox backgrounds are replaced before the
            // general theme is applied.
            if (DesignTheme.isDarkMode()) {
                Utility.setViewBackgroundColor(sourceRow, ThemeColors.darkSpacerColor);
                row.visibleToggle.setBackgroundResource(R.drawable.background_checkbox_dark);
                row.notificationToggle.setBackgroundResource(R.drawable.background_checkbox_dark);
            }

            // Apply theme
            DesignTheme.applyThemeToView(view);

            view.setTag(row);
            return view;
        }

        // Reload contents updated from background thread
        public void reload() {
            // Rebuilds the whole adapter from the static lists. With no active session the current
            // contents are kept unchanged.
            Tech149Session session = Tech149Session.getActiveSession();
            if (session == null) {
                return;
            }

            clear();

            if (calendars != null) {
                for (Tech149Calendar calendar : calendars) {
                    add(calendar);
                }
            }

            // Each cloud entry selected as a to-do becomes a row built here, not loaded from the
            // cache. It gets account type "com.149tech", content code 2 and the entry's name and
            // source, so the sort and headers place it with its source group.
            if (cloudAccounts != null) {
                for (SpecialCalendars.SpecialCalendarEntry entry : cloudAccounts) {
                    if (entry.isSelectedAsTodo()) {
                        Tech149Calendar calendar = new Tech149Calendar(session.getUserId());
                        calendar.setAccountType("com.149tech");
                        calendar.setCalContent(2);
                        calendar.setCalName(entry.getDisplayName());
                        calendar.setSource(entry.getSource());
                        add(calendar);
                    }
                }
            }

            // Sorting must follow all adds, because bindView's header decisions compare each item
            // with the one before it.
            sort(CALENDAR_ORDER);
        }

        // Adapter constructor
        private CalendarListAdapter(Context aContext) {
            // The layout id is passed to ArrayAdapter, but getView is overridden, so rows are
            // always built by createView.
            super(aContext, R.layout.item_personalize_calendar);

            inflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Cached view values
        private class RowHolder {
            LinearLayout sourceHeaderLayout;
            TextView sourceHeader;
            TextView accountHeader;
            TextView contentHeader;
            View calendarIcon;
            TextView calendarName;
            ImageView defaultIcon;
            ImageView visibleToggle;
            ImageView notificationToggle;
            FrameLayout notificationLayout;
            LinearLayout leftArea;
        }
    }


    /**
     * The title bar's left button leaves the screen through the activity.
     */
    private void onTitleLeftEvent(String aEventName, Bundle aData) {
        activity.finishOrReturnHome();
    }

    /**
     * The title bar's right button requests fragment 70 through the event bus.
     */
    private void onTitleRightEvent(String aEventName, Bundle aData) {
        openCalendarFragment();
    }

    private void onCalendarEvent(String aEventName, Bundle aData) {
        if (aData == null) {
            return;
        }

        // A missing action reads as -1, which handleAction ignores.
        int action = aData.getInt("Tech149Event_action", -1);
        handleAction(action);
    }

    private void onAsyncTaskFinished(String aEventName, Bundle aData) {
        if (aData == null) {
            return;
        }

        // Only completion id 407 triggers a rebuild, and only once calendars has been loaded and
        // the adapter exists; other tasks' events pass through.
        int id = aData.getInt("MainActivity_asyncTaskId", -1);
        switch (id) {
            case 407:
                if (calendars != null && adapter != null) {
                    // Update contents from cache
                    adapter.reload();
                }
                break;

            default:
                break;
        }
    }

    private void onAddCloudClick(View aView) {
        openAddHolidayFragment();
    }

    private void startLoadCalendars(boolean aReloadAlarms) {
        // loadTask is static, so at most one load runs across all instances. A request made while
        // one is running is logged and dropped together with its aReloadAlarms value.
        if (Utility.isTaskRunning(loadTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeCalendarFragment", "LoadCalendarsAsyncTask did not execute, pending.");
            return;
        }

        loadTask = new LoadCalendarsTask(aReloadAlarms);
        loadTask.execute();
    }

    private void openCalendarFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt("MainActivity_fragmentNew", 70);
        EventBus.publish("event_fragment", bundle);
    }

    /**
     * Only action 4 is handled; it reloads the lists without rescheduling alarms.
     */
    private void handleAction(int aAction) {
        switch (aAction) {
            case 4:
                // Reload calendars.
                startLoadCalendars(false);
                break;
        }
    }

    private void openEventFragment(long aCalendarId) {
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null || aCalendarId == -1L) {
            return;
        }

        // The calendar is fetched again by id, not taken from the adapter item, and is sent as a
        // parcelable in the request for fragment 69.
        Tech149Calendar calendar = Tech149Calendar.findCalendarById(activity, session.getUserId(), aCalendarId);
        if (calendar == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("MainActivity_fragmentNew", 69);
        bundle.putParcelable("MainActivity_calendar", calendar);
        EventBus.publish("event_fragment", bundle);
    }

    /**
     * Synchronized on the fragment instance, like the other per-calendar actions below.
     */
    private synchronized void onHeaderClick(long aCalendarId) {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeCalendarFragment", "onSourceOrAccountHeaderClick");

        // Only trial users are offered the login dialog
        if (aCalendarId == -1L || !Tech149Session.isTrialUser()) {
            return;
        }

        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }

        Tech149Calendar calendar = Tech149Calendar.findCalendarById(activity, session.getUserId(), aCalendarId);
        // The login screen opens only when the calendar reports isTech149Account; any other header
        // click does nothing beyond the log line.
        if (calendar != null && calendar.isTech149Account()) {
            // Open trial dialog fragment, so user can log in
            Bundle bundle = new Bundle();
            bundle.putInt("MainActivity_fragmentNew", 44);
            EventBus.publish("event_fragment", bundle);

            activity.logEvent("PersonalizeCalendarFragment", "user", "tech149_view_convert_trial");
        }
    }

    /**
     * Looks up the cached calendar and toggles its notification state through CalendarToggler. It
     * then reloads with aReloadAlarms true, so the next alarm is rescheduled after the change.
     */
    private synchronized void removeCalendar(long aCalendarId) {
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null || aCalendarId == -1L) {
            return;
        }

        Tech149Calendar calendar = Tech149Calendar.findCachedCalendarById(activity, session.getUserId(), aCalendarId);
        if (calendar == null) {
            return;
        }

        // Toggle notifications for this calendar.
        CalendarToggler.toggleNotificationStatic(activity, calendar, "PersonalizeCalendarFragment");

        // Reload calendars
        startLoadCalendars(true);
    }

    /**
     * Toggles the calendar's visibility, sampling its notification state before and after. Alarms
     * are rescheduled only if that state changed: wasNotifying true and isNotifying false gives
     * startLoadCalendars(true), while both true gives false.
     */
    private synchronized void toggleNotification(long aCalendarId) {
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null || aCalendarId == -1L) {
            return;
        }

        Tech149Calendar calendar = Tech149Calendar.findCachedCalendarById(activity, session.getUserId(), aCalendarId);
        if (calendar == null) {
            return;
        }

        // Toggle visibility
        boolean wasNotifying = CalendarNotifications.isCalendarNotifying(activity, aCalendarId);
        CalendarToggler.toggleVisibilityStatic(activity, calendar, "PersonalizeCalendarFragment");

        // Reload calendars, alarms only if the notification state changed
        boolean isNotifying = CalendarNotifications.isCalendarNotifying(activity, aCalendarId);
        startLoadCalendars(wasNotifying != isNotifying);
    }

    //region ADD CALENDAR
    private void openAddHolidayFragment() {
        // When hasUnsynced reports nothing left to add, a message is shown and the screen stays.
        if (!SpecialCalendars.hasUnsynced(activity)) {
            // All holiday calendars are already added.
            Utility.showMessageFromResource(activity, R.string.calendars_addCloudNoMore);
            return;
        }

        // Start add holiday fragment
        activity.replaceFragmentClearStack(new InterestingCalendarsFragment());
        activity.logEvent("PersonalizeCalendarFragment", "calendar", "tech149_cal_add_holiday");
    }
    //endregion

    // =========== GUI AND FRAGMENT EVENT HANDLING ============
    // Set up adapter, event subscriptions and title bar
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter is created here because onCreateView has already set listView. The
        // subscriptions are only built here; they receive nothing until onResume subscribes them.
        super.onActivityCreated(savedInstanceState);

        // Setup list and event adapter
        adapter = new CalendarListAdapter(activity);
        listView.setAdapter(adapter);

        // Subscribe to events
        titleLeftListener = new Subscription("PersonalizeCalendarFragment", "event_titleBarLeft");
        titleLeftListener.setListener((String aEventName, Bundle aData) -> { onTitleLeftEvent(aEventName, aData); });

        titleRightListener = new Subscription("PersonalizeCalendarFragment", "event_titleBarRight");
        titleRightListener.setListener((String aEventName, Bundle aData) -> { onTitleRightEvent(aEventName, aData); });

        calendarListener = new Subscription("PersonalizeCalendarFragment", "event_calendar");
        calendarListener.setListener((String aEventName, Bundle aData) -> { onCalendarEvent(aEventName, aData); });

        asyncTaskListener = new Subscription("PersonalizeCalendarFragment", "event_asyncTaskedFinished");
        asyncTaskListener.setListener((String aEventName, Bundle aData) -> { onAsyncTaskFinished(aEventName, aData); });

        // Init GUI
        activity.setTitleBarRightButtons(R.drawable.titlebar_button_add_48);
        activity.setTitleCenterResource(R.string.titlebar_Calendars);
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeCalendarFragment", "onCreateView");
        // Every other method reads the activity from this field, so it must be set before any
        // handler runs.
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_personalize_calendar, container, false);
        // Setup list adapter
        listView = (ListView)view.findViewById(R.id.personalize_calendarList);

        // Add list header view, if special calendars exist
        if (SpecialCalendars.hasSpecialCalendars(activity)) {
            View headerView = inflater.inflate(R.layout.item_personalize_calendar_header, listView, false);
            Button button = (Button) headerView.findViewById(R.id.personalize_headerCalendarAddCloudButton);
            button.setOnClickListener((View v) -> { onAddCloudClick(v); });

            // Set icon
            View iconView = headerView.findViewById(R.id.personalize_itemCalendarIcon);
            iconView.setBackground(EventIcons2.accountDrawable(activity, "com.149tech", 28));

            // Apply theme to header view
            DesignTheme.applyThemeToView(headerView);

            // Add header view to list
            listView.addHeaderView(headerView, null, false);
        }

        // Apply theme to root view
        DesignTheme.applyDarkThemeToView(view);
        return view;
    }

    @Override
    public void onPause() {
        // All four subscriptions are dropped, so events published while paused are not received;
        // onResume starts a fresh load to cover that gap.
        super.onPause();

        // Unsubscribe from events
        EventBus.unsubscribe(titleLeftListener);
        EventBus.unsubscribe(titleRightListener);
        EventBus.unsubscribe(asyncTaskListener);
        EventBus.unsubscribe(calendarListener);
    }

    @Override
    public void onResume() {
        // Subscribing comes before startLoadCalendars, so the completion event of the load started
        // here reaches onAsyncTaskFinished.
        super.onResume();

        // Register event listeners
        EventBus.subscribe(titleLeftListener);
        EventBus.subscribe(titleRightListener);
        EventBus.subscribe(asyncTaskListener);
        EventBus.subscribe(calendarListener);

        // Load calendars
        startLoadCalendars(false);

        // Show help dialog
        if (HelpDialogFragment.isTopicShown(activity, 4)) {
            String title = getString(R.string.titlebar_Calendars);
            String helpPage = "file:///android_asset/help_calendar_list_%s.html";
            HelpDialogFragment dialogFragment = HelpDialogFragment.newInstance(title, helpPage);
            dialogFragment.setTitleIconResId(R.drawable.action_folder_40);
            dialogFragment.setRatios(0.9, 0.5);
            dialogFragment.show(activity.getSupportFragmentManager(), "helpDialog");
            HelpDialogFragment.markTopicShown(activity, 4, false);
        }
    }

    @Override
    public String getScreenName() {
        return "PersonalizeCalendarFragment";
    }


    // ====== SORT HELPER =====
    // Compare calendars
    static final Comparator<Tech149Calendar> CALENDAR_ORDER = new Comparator<Tech149Calendar>() {
        // Uses the default locale's collation, so account and calendar names order by locale
        // rather than by raw character codes.
        private final Collator collator = Collator.getInstance();

        // Order:
        //      - Sort group
        //      - Account type, account name
        //      - Content
        //      - Name
        public int compare(Tech149Calendar calendar1, Tech149Calendar calendar2) {
            // Guard conditions.
            if (calendar1 == null || calendar1.getSource() == null || calendar1.getCalName() == null) { return 0; }
            // A null calendar, source or name compares as equal to anything, leaving that pair's
            // relative order to the sort.
            if (calendar2 == null || calendar2.getSource() == null || calendar2.getCalName() == null) { return 0; }

            // First compare source
            int sortGroup1 = getSortGroup(calendar1);
            // Groups range from 1 to 999, so the subtraction cannot overflow. Example: a
            // "149_calendar" row with account "com.149tech" has group 1, a "google_calendar" row
            // has 20, and 1 - 20 = -19 puts the first one ahead.
            int sortGroup2 = getSortGroup(calendar2);
            if (sortGroup1 != sortGroup2) {
                return sortGroup1 - sortGroup2;
            }

            // Next compare Account
            if (Utility.stringEquals(calendar1.getSource(), "android_calendar")) {
                String accountType1 = calendar1.getAccountType();
                String accountType2 = calendar2.getAccountType();
                if (!Utility.stringEquals(accountType1, accountType2)) {
                    if (accountType1 == null) { return -1; }
                    else if (accountType2 == null) { return 1; }
                    else {
                        int res = collator.compare(accountType1, accountType2);
                        if (res != 0) {
                            return res;
                        }
                    }
                }
            }

            // Account names are compared for more sources than account types are. The condition
            // checks only calendar1, and a null name again sorts first.
            if (Utility.stringEquals(calendar1.getSource(), "google_calendar") ||
                   Utility.stringEquals(calendar1.getSource(), "android_calendar") ||
                   calendar1.isMicrosoftAccount() ||
                   calendar1.isGoogleAccount()) {
                String accountName1 = calendar1.getAccountName();
                String accountName2 = calendar2.getAccountName();
                if (!Utility.stringEquals(accountName1, accountName2)) {
                    if (accountName1 == null) { return -1; }
                    else if (accountName2 == null) { return 1; }
                    else {
                        int res = collator.compare(accountName1, accountName2);
                        if (res != 0) {
                            return res;
                        }
                    }
                }
            }

            // Next compare content type
            // Special order: Event, Birthday, Task
            int contentType1 = calendar1.getCalContent();
            // Within an account, content code 2 comes first, then 1 before 3. Example: (2, 3)
            // gives -1, (3, 1) gives 1 and (1, 3) gives -1.
            int contentType2 = calendar2.getCalContent();
            if (contentType1 != contentType2) {
                if (contentType1 == 2) {
                    return -1;
                }
                else if (contentType2 == 2) {
                    return 1;
                }
                if (contentType1 == 1 &&  contentType2 == 3) {
                    return -1;
                }
                return 1;
            }

            // Now just compare name.
            return collator.compare(calendar1.getCalName(), calendar2.getCalName());
        }
    };

    // ======= HELPERS =======
    private String getSubHeaderText(Resources aResources, Tech149Calendar aCalendar) {
        // Returns the text under the source header for the row's kind, or null for a null calendar
        // or SOURCE_NONE.
        if (aCalendar == null) {
            return null;
        }

        String accountName = aCalendar.getAccountName();
        String accountType = aCalendar.getAccountType();

        String res = null;
        int sourceKind = getSourceKind(aCalendar);
        switch (sourceKind) {
            case SOURCE_149TECH:
                // Trial users always get the no-account text for SOURCE_149TECH rows, whatever the
                // row's account type.
                if (Tech149Session.isTrialUser()) {
                    res = aResources.getString(R.string.calendars_listSubHeaderNoAccount);
                }
                else if (Utility.stringEquals(accountType, "com.149tech")) {
                    Tech149Session session = Tech149Session.getActiveSession();
                    if (session != null) {
                        // With no active session the result stays null.
                        res = session.getUserEmail();
                    }
                } else if (Utility.stringEquals(accountType, "com.microsoft")) {
                    res = aCalendar.getCalOwner();
                } else if (Utility.stringEquals(accountType, "com.google")) {
                    res = aCalendar.getCalOwner();
                } else {
                    res = accountName;
                }
                break;

            case SOURCE_FACEBOOK:
                res = aResources.getString(R.string.calendars_listSubHeaderFacebookEvents);
                break;

            case SOURCE_GOOGLE:
                res = accountName;
                break;

            case SOURCE_OUTLOOK_CALENDAR:
                res = aResources.getString(R.string.calendars_listSubHeaderOutlook);
                break;

            case SOURCE_ANDROID:
                // A device calendar with no account name falls back to a generic device-calendars
                // label.
                if (Utility.isEmpty(accountName)) {
                    res = aResources.getString(R.string.calendars_listSubHeaderAndroidCalendars);
                } else {
                    res = accountName;
                }
                break;

            case SOURCE_ANDROID_CONTACTS:
                res = aResources.getString(R.string.calendars_listSubHeaderAndroidContacts);
                break;

            case SOURCE_NONE:
            default:
                break;
        }

        return res;
    }

    /**
     * Builds the source header label from the row's kind. SOURCE_149TECH rows are split by account
     * type, and one type is split again by content code 3, the to-do code; SOURCE_NONE gives null.
     */
    static String getSourceLabel(Resources aResources, Tech149Calendar aCalendar) {
        if (aCalendar == null) {
            return null;
        }

        String accountType = aCalendar.getAccountType();
        String source = null;
        int sourceKind = getSourceKind(aCalendar);
        switch (sourceKind) {
            case SOURCE_149TECH:
                if (Utility.stringEquals(accountType, "de.t-online")) {
                    source = aResources.getString(R.string.calendars_listLabelSourceTelekom);
                } else if (Utility.stringEquals(accountType, "com.microsoft")) {
                    source = aResources.getString(R.string.calendars_listLabelSourceMicrosoft);
                } else if (Utility.stringEquals(accountType, "com.google")) {
                    if (aCalendar.getCalContent() == 3) {
                        source = aResources.getString(R.string.calendars_listLabelSourceGoogleTasks);
                    } else {
                        source = aResources.getString(R.string.calendars_listLabelSourceGoogle);
                    }
                } else {
                    source = aResources.getString(R.string.calendars_listLabelSource149);
                }
                break;

            case SOURCE_FACEBOOK:
                source = aResources.getString(R.string.calendars_listLabelSourceFacebook);
                break;

            case SOURCE_GOOGLE:
                source = aResources.getString(R.string.calendars_listLabelSourceGoogle);
                break;

            case SOURCE_OUTLOOK_CALENDAR:
                source = aResources.getString(R.string.calendars_listLabelSourceOutlook);
                break;

            case SOURCE_ANDROID:
                if (Utility.stringEquals(accountType, "com.google")) {
                    source = aResources.getString(R.string.calendars_listLabelSourceGoogle);
                } else {
                    source = aResources.getString(R.string.calendars_listLabelSourceAndroidCalendar);
                }
                break;

            case SOURCE_ANDROID_CONTACTS:
                source = aResources.getString(R.string.calendars_listLabelSourceAndroidContacts);
                break;

            case SOURCE_NONE:
            default:
                break;
        }
        return source;
    }

    /**
     * Ranks a calendar by source and account type for CALENDAR_ORDER. Unknown sources get 999 and
     * sort after every known group; null gives 0. Example: "149_todos" with "com.google" gets 20,
     * sharing a group with "google_calendar".
     */
    private static int getSortGroup(Tech149Calendar aCalendar) {
        if (aCalendar == null) {
            return 0;
        }

        int sortGroup = 999;

        String source = aCalendar.getSource();
        String accountType = aCalendar.getAccountType();

        if (Utility.stringEquals(source, "149_calendar")) {
            if (Utility.stringEquals(accountType, "com.microsoft")) {
                sortGroup = 6;
            } else {
                // Any "149_calendar" account type other than the two tested gets 8, which sorts
                // after groups 6 and 7.
                sortGroup = Utility.stringEquals(accountType, "com.149tech") ? 1 : 8;
            }
        } else if (Utility.stringEquals(source, "149_shared_calendar")){
            sortGroup = 2;
        } else if (Utility.stringEquals(source, "149_holiday_calendar")){
            sortGroup = 3;
        } else if (Utility.stringEquals(source, "149_birthdays")){
            if (Utility.stringEquals(accountType, "com.microsoft")) {
                sortGroup = 7;
            }
            else {
                sortGroup = Utility.stringEquals(accountType, "com.149tech") ? 4 : 9;
            }
        } else if (Utility.stringEquals(source, "149_todos")){
            if (Utility.stringEquals(accountType, "com.google")) {
                sortGroup = 20;
            } else {
                sortGroup = 5;
            }
        } else if (Utility.stringEquals(source, "facebook_calendar")){
            sortGroup = 10;
        } else if (Utility.stringEquals(source, "facebook_birthdays")){
            sortGroup = 11;
        } else if (Utility.stringEquals(source, "google_calendar")){
            sortGroup = 20;
        } else if (Utility.stringEquals(source, "outlook_calendar")){
            sortGroup = 30;
        } else if (Utility.stringEquals(source, "android_calendar")){
            sortGroup = 40;
        } else if (Utility.stringEquals(source, "android_contacts")){
            sortGroup = 41;
        }

        return sortGroup;
    }

    /**
     * Reduces a source string to one of the SOURCE_ constants for header choice and labels. A null
     * calendar or an unlisted source gives SOURCE_NONE, which both label helpers turn into null.
     */
    private static int getSourceKind(Tech149Calendar aCalendar) {
        if (aCalendar == null) {
            return SOURCE_NONE;
        }

        int resId = SOURCE_NONE;

        String source = aCalendar.getSource();
        if (Utility.stringEquals(source, "149_calendar") ||
            Utility.stringEquals(source, "149_shared_calendar") ||
            Utility.stringEquals(source, "149_holiday_calendar") ||
            Utility.stringEquals(source, "149_birthdays") ||
            Utility.stringEquals(source, "149_todos")) {
            resId = SOURCE_149TECH;
        }
        else if (Utility.stringEquals(source, "facebook_calendar") ||
                    Utility.stringEquals(source, "facebook_birthdays")){
                resId = SOURCE_FACEBOOK;
        }
        else if (Utility.stringEquals(source, "google_calendar")) {
            resId = SOURCE_GOOGLE;
        }
        else if (Utility.stringEquals(source, "outlook_calendar")) {
            resId = SOURCE_OUTLOOK_CALENDAR;
        }
        else if (Utility.stringEquals(source, "android_calendar")) {
            resId = SOURCE_ANDROID;
        }
        else if (Utility.stringEquals(source, "android_contacts")) {
            resId = SOURCE_ANDROID_CONTACTS;
        }

        return resId;
    }

    // Kinds of calendars.
    private static final int SOURCE_NONE = -1;
    /**
     * These constants are compared only with one another, in switch cases and equality tests, so
     * only their distinctness matters.
     */
    private static final int SOURCE_149TECH = 0;
    private static final int SOURCE_FACEBOOK = 1;
    private static final int SOURCE_GOOGLE = 2;
    private static final int SOURCE_OUTLOOK_CALENDAR = 3;
    private static final int SOURCE_ANDROID = 4;
    private static final int SOURCE_ANDROID_CONTACTS = 5;
}
