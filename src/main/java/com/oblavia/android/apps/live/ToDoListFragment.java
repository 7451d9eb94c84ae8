package com.oblavia.android.apps.live;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.calutil.ToDoActions;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.MainNavigationBar;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * ToDoListFragment: Lists all to-do list entries.
 */
public class ToDoListFragment extends ScreenFragment {
    private MainActivity mainActivity;
    private CalEventListAdapter adapter;
    private ListView list;
    private Button showCompletedButton, selectCalendarsButton;
    private FrameLayout teaserLayout;
    private MainNavigationBar teaserController;
    private ToDoListLoadTask loadTask = null;
    private Subscription calendarEventSubscription, dialogEventSubscription;
    private Subscription titleBarRightSubscription, titleBarRight2Subscription;
    /**
     * 0 also restores, scrolling to the top without the pixel offset. -1 ends up at row 0, because
     * restoreListPosition clamps it with Math.max.
     */
    private int listPosition = -1;  // Index, -1: undefined, >0: restore from saved list position.

    /**
     * Static, so both labels are read once per process and shared by every instance of this
     * fragment.
     */
    private static String showCompletedLabel, hideCompletedLabel;

    /**
     * Returns the list of calendar ids where the calendar type is 3 (To-Do list).
     * @return The list of calendar ids of To-Do list calendars, the list may be
     * empty if no calendar has been set up as a To-Do list calendar.
     */
    private List<Long> getToDoCalendarIds() {
        // Returns an empty list when there is no session or no calendars. Only calendars of type 3
        // are included.
        Tech149Session session = Tech149Session.getActiveSession();
        List<Long> calIds = new ArrayList<>();

        if (session != null) {
            List<Tech149Calendar> calendarCursor = Tech149Calendar.getCachedCalendars(mainActivity, session.getUserId());

            if (calendarCursor != null) {
                for (Tech149Calendar cursor : calendarCursor) {
                    if (cursor.getCalContent() == 3) {
                        calIds.add(cursor.getCacheId());
                    }
                }
            }
        }

        return calIds;
    }

    /**
     * Determines whether completed To-Do entries should be shown in the list or not.
     * @return true if completed to-dos shall be shown in the list.
     */
    private boolean isShowCompleted() {
        return Tech149Profile.getBoolean(mainActivity, "toDoListShowCompleted", true);
    }

    /**
     * Returns the list of 'visible' calendar Ids. If the list is empty then all To-Do calendars are visible.
     * @return The list of 'visible' calendar Ids. The list may be empty.
     */
    private List<Long> getVisibleCalendarIds() {
        String s = Tech149Profile.getString(mainActivity, "toDoListVisibleCalIds");
        return Utility.splitLongs(s, ',');
    }

    /**
     * Refreshes labels for 'Show Completed' and 'Calendars'.
     */
    private void refreshLabels() {
        // The button names the action the next tap performs, not the current state.
        String s = isShowCompleted() ? hideCompletedLabel : showCompletedLabel;
        showCompletedButton.setText(s);

        Tech149Session session = Tech149Session.getActiveSession();
        List<Long> calIds = getVisibleCalendarIds();
        int size = calIds.size();

        //  Determine label for "Select Calendars":
        //  - "All" if no calendar has been deselected.
        //  - The name of the visible calendar, if only a single calendar is set to visible.
        //  - Number of visible calendars, if 2 or more are set to be visible.
        //
        if (size == 0) {
            // An empty stored list means every To-Do calendar is visible.
            selectCalendarsButton.setText(R.string.all);
            
        } else if (size == 1 && session != null) {
            // With one visible id but no session, this branch is skipped and the count label is
            // shown with 1.
            Tech149Calendar cursor = Tech149Calendar.findCalendarById(mainActivity, session.getUserId(), calIds.get(0));
            selectCalendarsButton.setText((cursor != null) ? cursor.getDisplayName(mainActivity) : "");

        } else {
            selectCalendarsButton.setText(getString(R.string.calToDo_listCountMultipleSelected, size));
        }
    }

    /**
     * Refreshes this list fragment by starting a ToDoListLoadTask, unless one is still running.
     */
    private void loadToDoList() {
        // At most one load runs at a time. A request made while one is running is dropped, not
        // queued.
        if (Utility.isTaskRunning(loadTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ToDoListFragment", "loadToDoListAsync did not execute, pending.");

        } else {
            loadTask = new ToDoListLoadTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getAppContext());
        }
    }

    /**
     * Processes a calendar event from the EventBus.
     * @param bundle Context Bundle.
     */
    private void onCalendarEvent(Bundle bundle) {
        // Action 7 is ignored. Action 5 only redraws one row and never reloads the list. Any other
        // action reloads, but only for types 0, 2 and 3.
        if (bundle == null) {
            return;
        }

        int type = bundle.getInt("Tech149Event_type", -1);
        int action = bundle.getInt("Tech149Event_action", -1);

        if (action == 7) {
            return;
        }
        if (action == 5) {
            long eventId = bundle.getLong("Tech149Event_id", -1);
            int listPos = bundle.getInt("Tech149Event_listPos", -1);

            if (eventId != -1 && listPos != -1) {
                int start = list.getFirstVisiblePosition();
                // This holds the last visible position, not a count, so the range check below
                // includes both ends.
                int count = list.getLastVisiblePosition();

                //  Update single item in the list, if the item is currently visible:
                //
                if (listPos >= start && listPos <= count) {
                    // Child views are indexed from the first visible row. For example, listPos 12
                    // with first visible 10 is child 2.
                    View view = list.getChildAt(listPos - start);

                    //  Check if the listPos-th view contains the correct event:
                    //
                    if (adapter.isViewForId(view, eventId)) {
                        adapter.getView(listPos, view, null);
                    } else {
                        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ToDoListFragment", "onCalendarEvent: Could not get view listPos=" + listPos);
                    }
                }
            }
            return;
        }

        if (type == 3 || type == 2 || type == 0) {
            loadToDoList();
        }
    }

    /**
     * Displays an instance that was clicked.
     * @param padded The event wrapping instance details.
     */
    private void onInstanceClicked(PaddedInstance padded) {
        if ((padded != null) && (padded.getEvent() != null)) {
            // Remembered so that returning from the opened instance scrolls back to the same row.
            listPosition = list.getFirstVisiblePosition();

            ToDoActions.showActionDialog(mainActivity, "ToDoListFragment", padded);
        }
    }

    /**
     * Creates a new To-Do list entry.
     */
    private void onNewToDo() {
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }
        long userId = session.getUserId();

        // Checked twice. If there is no default To-Do calendar, one is assigned, and the toast
        // appears only if assigning found none.
        if (Tech149Calendar.findSaveDefCalendar(mainActivity, userId, 3) == null) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ToDoListFragment", "onNewToDo: SaveDefCalendar=null");

            //  Try to assign a To-Do List calendar as default calendar:
            //
            Tech149Calendar.verifySaveDefCalendar(mainActivity, userId, 3);

            if (Tech149Calendar.findSaveDefCalendar(mainActivity, userId, 3) == null) {
                //  No To-Do calendar at all:
                //
                Utility.showToast(mainActivity, R.string.calToDo_noSaveDefCalendar);
                return;
            }
        }

        Bundle bundle = new Bundle();
        bundle.putInt("MainActivity_fragmentNew", 41);
        EventBus.publish("event_fragment", bundle);
    }

    /**
     * Invoked with a result from the To-Do List Picker dialog.
     * @param bundle The bundle with the dialog result.
     */
    private void onListPickerResult(Bundle bundle) {
        // The saved selection is applied only for picker 789, but the list reloads and the labels
        // refresh for any dialog event.
        if (bundle.getInt("Tech149ListPicker_fickerId", -1) == 789) {
            String payload = bundle.getString("Tech149ListPicker_itemPayload");
            saveVisibleCalendars(payload);
        }

        loadToDoList();
        refreshLabels();
    }

    /**
     * Opens the search for To-Do list entries.
     */
    private void onSearch() {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ToDoListFragment", "onSearch");

        Bundle bundle = new Bundle();
        bundle.putInt("MainActivity_fragmentNew", 37);
        bundle.putInt("MainActivity_flags", 4);
        EventBus.publish("event_fragment", bundle);
    }

    /**
     * Shows the calendar chooser, allowing to select those calendars that shall be visible in this list.
     */
    private void showCalendarChooser() {
        List<Long> previouslyVisibleCalendars = getVisibleCalendarIds();
        // An empty stored list means "all", so every To-Do calendar is preselected in the chooser.
        List<Long> currentItems = previouslyVisibleCalendars.isEmpty() ? getToDoCalendarIds() : previouslyVisibleCalendars;
        CalChooserListDialogFragment picker = CalChooserListDialogFragment.newInstance(3, currentItems);

        picker.setPickerId(789);
        picker.setCurrentHint(getString(R.string.calToDo_selectCalendarsHint));
        picker.show(mainActivity.getSupportFragmentManager(), "calChooser");
    }

    /**
     * Restores the list position based on the 'listPosition' parameter.
     */
    private void restoreListPosition() {
        // Skipped while listPosition is at or beyond the row count. Before the first load the
        // adapter holds 0 rows, so only -1 gets through and selects row 0.
        if ((adapter == null) || (listPosition >= adapter.getCount())) {
            return;
        }

        //  Top offset: Adjust position only, when it's actually needed:
        //
        int topOffset = (listPosition > 0) ? (int) (AppConfig.getDensity() * -2.0f) : 0;
        list.setSelectionFromTop(Math.max(0, listPosition), topOffset);
    }

    /**
     * Sets the flag whether completed To-Do entries should be shown in the list or not.
     * @param show true if completed entries should be shown.
     */
    private void setShowCompleted(boolean show) {
        Tech149Profile.setBoolean(mainActivity, "toDoListShowCompleted", show, false);
    }

    private class ToDoListLoadTask extends AsyncTask<Context, Void, Void> {
        /**
         * Written on the background thread and read in onPostExecute. Stays null when there is no
         * session.
         */
        List<PaddedInstance> instances = null;

        /**
         * Loads data for this list.
         *
         * @param params Parameters passed to the task. Must contain context.
         * @return Nothing.
         */
        @Override
        protected Void doInBackground(Context... params) {
            // Supplied by loadToDoList via getFragmentContext().
            Context context = params[0];

            //  Get selected user and check if valid user is selected:
            //
            Tech149Session session = Tech149Session.getActiveSession();
            if (session == null) {
                return null;
            }

            //  Refresh instance cache for the To-Do list:
            //
            int lookupKey = CalendarUtil.toJulianDay(System.currentTimeMillis());
            Tech149Instance.getInstancesInRange(context, "toDoList", session.getUserId(), lookupKey, lookupKey, 0, 0);

            //  Get To-Do instances, with or without completed entries:
            //
            int filter = isShowCompleted() ? 20 : 21;
            instances = Tech149Instance.loadPaddedInstances(context, session.getUserId(), filter);

            List<Long> calIds = getVisibleCalendarIds();
            // Filtering happens only when specific calendars are selected. Without a selection,
            // every instance is kept, including those without event details.
            if ((instances != null) && !calIds.isEmpty()) {
                List<PaddedInstance> matchingEvents = new ArrayList<>();

                for (PaddedInstance padded : instances) {
                    //  Skip instances without event details, keep those of visible calendars:
                    //
                    if ((padded.getEvent() != null) && calIds.contains(padded.getEvent().getCalId())) {
                        matchingEvents.add(padded);
                    }
                }

                //  Replace list of instances with filtered list, if filter has been applied:
                //
                instances = matchingEvents;
            }
            return null;
        }

        /**
         * Sets the result into the list view.
         *
         * @param result Nothing.
         */
        @Override
        protected void onPostExecute(Void result) {
            // May pass null when there is no session or no instances were returned.
            adapter.setEvents(instances);

            //  Hide 'Teaser' list if there are instances. Show 'Teaser' list instead,
            //  if there is no data available.
            //
            boolean dataAvailable = (instances != null) && (!instances.isEmpty());

            list.setVisibility(dataAvailable ? View.VISIBLE : View.GONE);
            teaserLayout.setVisibility(dataAvailable ? View.GONE : View.VISIBLE);

            // Runs after the new data is set, so the row count checked in restoreListPosition is
            // the reloaded one.
            restoreListPosition();
            refreshLabels();
        }
    } //  ToDoListLoadTask

    /**
     * Called when the activity of this fragment has been created.
     * @param savedInstanceState Bundle object that may contain previous values passed via 'onSaveInstanceState'.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mainActivity.setTitleBarLeftButton(R.drawable.titlebar_button_menu_48);
        mainActivity.setTitleBarRightButtons(R.drawable.titlebar_button_add_48);
        mainActivity.setTitleBarRightButton2(R.drawable.titlebar_button_search_48);
        mainActivity.setTitleCenterResource(R.string.titlebar_AppTitle);

        adapter = new CalEventListAdapter(mainActivity, 2, null);
        list.setAdapter(adapter);

        EvUtilEnrichEvent.setCurrentFragment(10);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while a load is running, since the adapter is about to receive
                // new rows.
                if (Utility.isTaskRunning(loadTask)) {
                    return;
                }

                // Guards against positions outside the adapter, for example a header or footer
                // row.
                if ((position >= 0) && (position < adapter.getCount())) {
                    PaddedInstance padded = (PaddedInstance) adapter.getItem(position);
                    onInstanceClicked(padded);
                }
            }
        });

        //  Event from title bar ('New' button):
        //
        titleBarRightSubscription = new Subscription("ToDoListFragment", "event_titleBarRight");
        titleBarRightSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String channel, Bundle bundle) {
                onNewToDo();
            }
        });

        titleBarRight2Subscription = new Subscription("ToDoListFragment", "event_titleBarRight2");
        titleBarRight2Subscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String channel, Bundle bundle) {
                onSearch();
            }
        });

        calendarEventSubscription = new Subscription("ToDoListFragment", "event_calendar");
        calendarEventSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String channel, Bundle bundle) {
                onCalendarEvent(bundle);
            }
        });

        dialogEventSubscription = new Subscription("ToDoListFragment", "event_dialog");
        dialogEventSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String channel, Bundle bundle) {
                onListPickerResult(bundle);
            }
        });

        // Filled once per process with the strings of the locale current at that time.
        if (showCompletedLabel == null) {
            showCompletedLabel = getString(R.string.calToDo_listShowCompleted);
        }
        if (hideCompletedLabel == null) {
            hideCompletedLabel = getString(R.string.calToDo_listHideCompleted);
        }
    }

    /**
     * Called to do initial creation of a fragment. Restores the saved list position, if any.
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // A position saved before re-creation is honoured by the first restoreListPosition
            // after the load.
            listPosition = savedInstanceState.getInt("ToDoListFragment_currentListPos", -1);
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment.
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to. The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Set here because the helpers below and onActivityCreated use mainActivity.
        mainActivity = (MainActivity) getActivity();

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ToDoListFragment", "onCreateView");

        View view = inflater.inflate(R.layout.fragment_todo_list, container, false);

        list = (ListView) view.findViewById(R.id.toDoList_list);
        showCompletedButton = (Button) view.findViewById(R.id.toDoList_showCompleted);
        selectCalendarsButton = (Button) view.findViewById(R.id.toDoList_selectCalendars);

        ImageView showCompletedIcon = (ImageView) view.findViewById(R.id.toDoList_showCompletedIcon);
        showCompletedIcon.setColorFilter(getColorScheme());

        ImageView selectCalendarsIcon = (ImageView) view.findViewById(R.id.toDoList_selectCalendarsIcon);
        selectCalendarsIcon.setColorFilter(getColorScheme());

        teaserLayout = (FrameLayout) view.findViewById(R.id.toDoList_teaser);

        ImageView teaserIcon = (ImageView) view.findViewById(R.id.toDoList_teaserIcon);
        teaserIcon.setColorFilter(getColorScheme());

        teaserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewToDo();
            }
        });

        showCompletedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShowCompleted();
            }
        });

        selectCalendarsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalendarChooser();
            }
        });

        teaserController = new MainNavigationBar();
        teaserController.setup(mainActivity, view, 40);

        DesignTheme.applyDarkThemeToView(view);

        return view;
    }

    /**
     * Called when the fragment is no longer resumed. Unsubscribes from events and remembers the list position.
     */
    @Override
    public void onPause() {
        super.onPause();

        EventBus.unsubscribe(titleBarRightSubscription);
        EventBus.unsubscribe(titleBarRight2Subscription);
        EventBus.unsubscribe(dialogEventSubscription);
        EventBus.unsubscribe(calendarEventSubscription);

        if (list != null) {
            // Captured so onResume can scroll back to the same row.
            listPosition = list.getFirstVisiblePosition();
        }
    }

    /**
     * Called when the fragment is resumed. Subscribes to events and reloads the list.
     */
    @Override
    public void onResume() {
        super.onResume();

        EventBus.subscribe(titleBarRightSubscription);
        EventBus.subscribe(titleBarRight2Subscription);
        EventBus.subscribe(dialogEventSubscription);
        EventBus.subscribe(calendarEventSubscription);

        refreshLabels();
        // Uses the rows still held by the adapter. The load started next restores the position
        // again once fresh data arrives.
        restoreListPosition();
        loadToDoList();
    }

    /**
     * Saves the current list position.
     * @param outState Bundle in which to place the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // list is null if the view was never created. In that case the last remembered position is
        // saved.
        if (list != null) {
            listPosition = list.getFirstVisiblePosition();
        }
        outState.putInt("ToDoListFragment_currentListPos", listPosition);
    }

    /**
     * Called when the fragment becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (teaserController != null) {
            teaserController.resume();
        }
    }

    /**
     * Called when the fragment is no longer started. Cancels a running load task.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (teaserController != null) {
            teaserController.pause();
        }

        if (Utility.isTaskRunning(loadTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ToDoListFragment", "onStop: cancelling ToDoListAsyncTask.");
            // cancel(false) lets doInBackground finish. AsyncTask then skips onPostExecute, so
            // stopped views are not updated.
            loadTask.cancel(false);
        }
    }

    /**
     * Returns the screen name for screen-logging.
     *
     * @return The screen name.
     */
    @Override
    public String getScreenName() {
        return "ToDoListFragment";
    }

    /**
     * Toggles the flag, whether completed To-Do entries should be shown in the list or not.
     */
    private void toggleShowCompleted() {
        boolean showCompleted = !isShowCompleted();
        setShowCompleted(showCompleted);

        //  Scroll either to the top, or the bottom of the list:
        //
        listPosition = (!showCompleted) ? 0 : Math.max(0, adapter.getCount() - 1);

        loadToDoList();
        refreshLabels();
    }

    /**
     * Saves the list of 'visible' calendar Ids to the profile.
     * @param payload The list of 'visible' calendar Ids. If it equals the list of all To-Do calendars,
     *                the profile entry will be purged.
     */
    public void saveVisibleCalendars(String payload) {
        // Compared as strings, so the payload counts as "all" only if its ids come in the same
        // order as getToDoCalendarIds. For example, "4,9" matches but "9,4" is stored.
        String strAllCalendars = Utility.joinLongs(getToDoCalendarIds(), ',');

        if (Utility.stringEquals(payload, strAllCalendars)) {
            // Removing the entry restores the empty-list meaning of "all visible", so calendars
            // added later are shown as well.
            Tech149Profile.remove(mainActivity, "toDoListVisibleCalIds");
        } else {
            Tech149Profile.setString(mainActivity, "toDoListVisibleCalIds", payload, true);
        }
    }
}
