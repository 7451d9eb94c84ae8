/*
 * Searches event instances by free text, by category, or both, and shows the results in a list
 * whose rows the adapter maps to Julian days. Text changes, picker and filter dialog results,
 * calendar events and resume all go through loadPaddedInstances, which starts a background
 * InstanceLoadTask. The task's onPostExecute passes the results to updateListAdapter, which marks
 * the search complete only if the query it ran still equals the current queryText, and otherwise
 * schedules another load 50 ms later. Event bus subscriptions are registered in onResume and
 * removed in onPause, and onStop cancels the running task and any pending retry.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.oblavia.android.apps.live.calutil.EventActions;
import com.oblavia.android.apps.live.calutil.EventActions2;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.calutil.ToDoActions;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Category;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.util.List;

/**
 * Shows the events search results, accepting and updating those results when
 * a search query is entered.
 */
public class EventSearchFragment extends ScreenFragment {
    /**
     * Assigned in onActivityCreated, so it is still null while onCreateView runs; the listeners
     * created there only use it later, when they fire.
     */
    private MainActivity activity;
    private EditText searchText;
    private ImageView searchIcon;
    private ImageView categoryIcon;
    private ListView listView;
    private CalEventListAdapter adapter;
    /**
     * At most one search runs at a time; loadPaddedInstances refuses to start another while this
     * task is running.
     */
    private InstanceLoadTask loadTask = null;
    private Subscription dialogSubscription;
    private Subscription titleBarLeftSubscription;
    private Subscription titleBarRightSubscription;
    private Subscription calendarSubscription;
    /**
     * Static, so each icon is decoded once and then shared by every instance of this fragment.
     */
    private static Bitmap searchIconBitmap;
    private static Bitmap clearIconBitmap;

    /**
     * Bit set that is ORed with the search flags before searching; bits 1 and 4 decide whether the
     * category filter is offered.
     */
    private int searchScope = 7;
    /**
     * Bit 64 selects the future-location mode passed to the adapter in updateListAdapter.
     */
    private int searchFlags = 40;

    /**
     * Latest text in the search box, compared with the query a finished task used to decide
     * whether its results are current.
     */
    private String queryText = null;
    /**
     * True when the last result matches the current queryText; it chooses the clear or the search
     * icon and whether a retry is scheduled.
     */
    private boolean searchCompleted = false;
    private Tech149Category category;
    /**
     * Julian day of the first visible row, saved for scroll restore; 0 means nothing is saved and
     * the list starts at the top.
     */
    private int julianDay = 0;

    /**
     * Stored profile value, with the same default as the field initialiser.
     */
    private int getSearchScope() {
        return Tech149Profile.getInt(activity, "eventSearchScope", 7);
    }

    private int getSearchFlags() {
        return Tech149Profile.getInt(activity, "eventSearchFlags", 40);
    }

    /**
     * Starts an async task to read in the padded instance.
     *
     * @param newQuery The query has changed, so reset the scroll position.
     */
    private synchronized void loadPaddedInstances(final boolean newQuery) {
        // With no text and no category the call does nothing, so the search icon is not hidden and
        // no task starts.
        if (Utility.isEmpty(queryText) && category == null) {
            /* nothing to search for */
            return;
        }

        /* Do not execute if already pending */
        if (Utility.isTaskRunning(loadTask)) {
            // The skipped request is not queued; updateListAdapter reloads afterwards if the text
            // changed while the task ran.
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventSearchFragment", "getPaddedInstanceAsync did not execute, " +
                    "pending.");
            return;
        }

        // Without an active session there is no user id to search under, so nothing is loaded.
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }

        /* hide the search icon while loading */
        searchIcon.setVisibility(View.GONE);

        // The category's name, not its numeric id, is what the search receives.
        String categoryId = category != null ? category.getName() : null;

        // Query, category and flags are captured now, so later edits do not affect this run;
        // searchScope, however, is read from the field when the background work runs.
        loadTask = new InstanceLoadTask(session.getUserId(), queryText, categoryId, searchFlags,
                newQuery);
        // Runs on the thread pool executor rather than AsyncTask's default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getAppContext());
    }

    /**
     * Affects the category icon only if called before onCreateView reads it; onActivityCreated
     * then replaces it with the stored profile value.
     */
    public void setSearchScope(int searchScope) {
        this.searchScope = searchScope;
    }

    /**
     * Runs after onCreateView, so the views it wires up already exist; it sets the title bar and
     * loads scope and flags from the profile.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (MainActivity) getActivity();
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
        activity.setTitleBarRightButtons(R.drawable.titlebar_button_filter_48);
        activity.setTitleCenterResource(R.string.titlebar_Search);
        searchScope = getSearchScope();
        searchFlags = getSearchFlags();

        // Starts with no data; rows arrive through updateListAdapter.
        adapter = new CalEventListAdapter(activity, 1, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position,
                                    long id) {
                // Clicks outside the adapter's range are ignored rather than risking a bad getItem
                // call.
                if (position < 0 || position >= adapter.getCount()) {
                    /* ignore bad index */
                    return;
                }

                final PaddedInstance instance = (PaddedInstance) adapter.getItem(position);
                openInstance(instance);
            }
        });

        // The keyboard only opens for an empty query, such as a fresh screen, and only if the text
        // field actually took focus.
        if (Utility.isEmpty(queryText) && searchText.requestFocus()) {
            Utility.showSoftKeyboard(activity, searchText);
        }

        Resources resources = activity.getResources();
        if (searchIconBitmap == null) {
            searchIconBitmap = BitmapFactory.decodeResource(resources, R.drawable.action_search_24);
        }

        if (clearIconBitmap == null) {
            clearIconBitmap = BitmapFactory.decodeResource(resources, R.drawable.action_remove_24);
        }
    }

    /**
     * Restores the values written by onSaveInstanceState; keys that are absent leave the query and
     * category null and the day 0.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) {
            queryText = state.getString("CalEventSearchFragment_searchText");
            searchCompleted = state.getBoolean("CalEventSearchFragment_searchCompleted", false);
            julianDay = state.getInt("CalEventSearchFragment_currentJulianDay", 0);
            category = state.getParcelable("CalEventSearchFragment_currentCategory");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventSearchFragment", "onCreateView");

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_cal_eventsearch, container, false);

        searchText = (EditText) layout.findViewById(R.id.eventSearch_text);
        searchIcon = (ImageView) layout.findViewById(R.id.eventSearch_icon);
        categoryIcon = (ImageView) layout.findViewById(R.id.eventSearch_categoryIcon);
        listView = (ListView) layout.findViewById(R.id.eventSearch_listView);

        /* offer the category filter only for the scopes that support it */
        if (Utility.hasFlag(searchScope, 1) ||
                Utility.hasFlag(searchScope, 4)) {
            categoryIcon.setVisibility(View.VISIBLE);
            categoryIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCategoryPicker();
                }
            });
        } else {
            /* disable category search */
            categoryIcon.setVisibility(View.GONE);
            // A category restored from saved state is dropped so it cannot filter a scope that has
            // no category search.
            category = null;
        }

        /* initiate search when text changes */
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                /* process the updated text */
                CharSequence text = searchText.getText();

                /* a running search picks up the new text when it completes */
                boolean loadingInstances = Utility.isTaskRunning(loadTask);

                // Only a real change triggers work, so the same text set again starts no search.
                if (text != null && !Utility.stringEquals(text.toString(), queryText)) {
                    queryText = text.toString();
                    // While a task runs only queryText changes; when the task finishes,
                    // updateListAdapter sees a different query and reloads 50 ms later. For
                    // example, typing "ab" while "a" is loading leads to a second search for "ab".
                    if (!loadingInstances) {
                        loadPaddedInstances(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        /* icon clears a completed search, otherwise restarts the search */
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a completed search the icon shows clear, so a tap empties the list and the
                // text; otherwise the tap retries the search.
                if (searchCompleted) {
                    /* update the adapter with an empty instances array */
                    updateListAdapter(null, null, true);
                    queryText = null;
                    searchText.setText("");
                    if (searchText.requestFocus()) {
                        Utility.showSoftKeyboard(activity, searchText);
                    }
                } else {
                    /* search not completed, run it again */
                    loadPaddedInstances(true);
                }
            }
        });

        EvUtilEnrichEvent.setCurrentFragment(7);

        // The subscriptions are only created here; they receive events only between onResume and
        // onPause.
        titleBarLeftSubscription = new Subscription(getScreenName(), "event_titleBarLeft");
        titleBarLeftSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventType, Bundle bundle) {
                // The keyboard is hidden before leaving so it does not stay on the next screen.
                Utility.hideSoftKeyboard(activity, searchText);
                activity.finishOrReturnHome();
            }
        });

        titleBarRightSubscription = new Subscription(getScreenName(), "event_titleBarRight");
        titleBarRightSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventType, Bundle bundle) {
                showFilterDialog();
            }
        });

        calendarSubscription = new Subscription(getScreenName(), "event_calendar");
        calendarSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventType, Bundle bundle) {
                if (bundle == null) {
                    return;
                }

                // The -1 defaults make missing keys fall through to the reload path in
                // onCalendarEvent.
                int action = bundle.getInt("Tech149Event_action", -1);
                long id = bundle.getLong("Tech149Event_id", -1L);
                int listPosition = bundle.getInt("Tech149Event_listPos", -1);

                onCalendarEvent(action, id, listPosition);
            }
        });

        dialogSubscription = new Subscription(getScreenName(), "event_dialog");
        dialogSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventType, Bundle bundle) {
                onDialogResult(bundle);
            }
        });

        DesignTheme.applyDarkThemeToView(layout);

        return layout;
    }

    /**
     * Saves the day of the first visible row so that onResume can scroll back to it after the list
     * reloads.
     */
    @Override
    public void onPause() {
        super.onPause();

        /* save the scroll position if available */
        if (listView != null && adapter != null) {
            int position = listView.getFirstVisiblePosition();
            julianDay = adapter.getDayForPosition(position);
        }

        EventBus.unsubscribe(titleBarLeftSubscription);
        EventBus.unsubscribe(titleBarRightSubscription);
        EventBus.unsubscribe(calendarSubscription);
        EventBus.unsubscribe(dialogSubscription);
    }

    /**
     * Restores the scroll position and subscribes before loading, so results arriving later keep
     * the saved day.
     */
    @Override
    public void onResume() {
        super.onResume();
        restoreScrollPosition();
        updateCategoryIcon();

        EventBus.subscribe(titleBarLeftSubscription);
        EventBus.subscribe(titleBarRightSubscription);
        EventBus.subscribe(calendarSubscription);
        EventBus.subscribe(dialogSubscription);

        /* handle pending dialog events, or get instances if none */
        if (EventBus.hasPendingEvent("event_dialog")) {
            // A pending dialog result is delivered after subscribing, so dialogSubscription can
            // receive it; onDialogResult then starts its own load instead of the plain reload
            // below.
            EventBus.flushPendingEvent();
        } else {
            // newQuery is false, so a resume keeps the saved scroll day.
            loadPaddedInstances(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys here must match those read in onCreate; null query and category are simply left
        // out.
        super.onSaveInstanceState(savedInstanceState);

        /* save the scroll position if available */
        if (listView != null && adapter != null) {
            int position = listView.getFirstVisiblePosition();
            julianDay = adapter.getDayForPosition(position);
        }
        if (queryText != null) {
            savedInstanceState.putString("CalEventSearchFragment_searchText", queryText);
        }
        savedInstanceState.putBoolean("CalEventSearchFragment_searchCompleted", searchCompleted);
        savedInstanceState.putInt("CalEventSearchFragment_currentJulianDay", julianDay);
        if (category != null) {
            savedInstanceState.putParcelable("CalEventSearchFragment_currentCategory", category);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Drops a pending retry so no search starts after the fragment stops.
        handler.removeCallbacks(refreshRunnable);

        /* cancel the pending task */
        if (Utility.isTaskRunning(loadTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventSearchFragment", "onStop: cancelling PaddedInstanceAsyncTask.");
            // cancel(false) lets the background search finish, but AsyncTask then calls
            // onCancelled instead of onPostExecute, so the list is not updated.
            loadTask.cancel(false);
        }
    }

    /**
     * Created on the thread that builds the fragment, and refreshRunnable runs on that thread's
     * looper.
     */
    private Handler handler = new Handler();
    /**
     * Retry posted by updateListAdapter while the search is incomplete; it loads with newQuery
     * true, which resets the scroll to the top.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadPaddedInstances(true);
        }
    };

    /**
     * Action 5 only rebinds the affected row, action 7 is ignored, and any other action reloads
     * everything; the default branch sets id to -1, which also skips the row rebind.
     */
    private void onCalendarEvent(int action, long id, int listPosition) {
        int first;
        int last;
        boolean reloadInstances = true;

        switch (action) {
            case 5:
                reloadInstances = false;
                break;

            case 7:
                return;

            default:
                id = -1L;
                break;
        }

        // Only a row that is on screen can be rebound in place.
        if (id != -1L && listPosition != -1) {
            first = listView.getFirstVisiblePosition();
            last = listView.getLastVisiblePosition();
            if (listPosition >= first && listPosition <= last) {
                // Child views are indexed from the first visible row; with listPosition 12 and
                // first 10 the child is at index 2.
                View v = listView.getChildAt(listPosition - first);

                /* make sure the id matches what is expected */
                if (adapter.isViewForId(v, id)) {
                    // Passing the existing view as convertView rebinds it in place without
                    // rebuilding the list.
                    adapter.getView(listPosition, v, null);
                } else {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventSearchFragment",
                            "onCalendarEvent: Could not get view listPos=" + listPosition);
                }
            }
        }

        if (reloadInstances) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventSearchFragment", "onCalendarEvent: invoked getPaddedInstancesAsync");
            // newQuery false keeps the current scroll position.
            loadPaddedInstances(false);
        }
    }

    /**
     * View type 1 rows do nothing when clicked; other rows need an event, and type 4 opens
     * details, type 5 opens the to-do actions and the rest open the event actions.
     */
    private void openInstance(PaddedInstance instance) {
        Utility.hideSoftKeyboard(activity, searchText);

        if (instance != null && instance.getViewType() != 1) {
            if (instance.getEvent() == null) {
                return;
            }

            if (instance.getViewType() == 4) {
                EventActions.showEventDetail(activity, getScreenName(), instance.getEvent());
            } else if (instance.getViewType() == 5) {
                ToDoActions.showActionDialog(activity, getScreenName(), instance);
            } else {
                EventActions2.showEventActions(activity, getScreenName(), instance, true);
            }
        }
    }

    @Override
    public String getScreenName() {
        return "CalEventSearchFragment";
    }

    /**
     * pickerId 5 is the result from showCategoryPicker and 85 the result from showFilterDialog;
     * other ids are ignored.
     */
    private void onDialogResult(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        int pickerId = bundle.getInt("Tech149ListPicker_fickerId", -1);
        long itemId = bundle.getLong("Tech149ListPicker_itemId", -1L);

        if (pickerId == 5) {
            boolean reload = true;

            // -2 clears the category, -1 means nothing was picked, and any other id is looked up
            // for the active user.
            if (itemId == -2L) {
                category = null;
            } else if (itemId != -1L) {
                Tech149Session session = Tech149Session.getActiveSession();
                if (session != null) {
                    category = Tech149Category.findById(activity, session.getUserId(), itemId);
                } else {
                    reload = false;
                }
            } else {
                reload = false;
            }

            // A load is always attempted; reload only decides whether the scroll resets. For
            // example, with itemId -1 the list reloads and keeps its position.
            loadPaddedInstances(reload);
            updateCategoryIcon();
        } else if (pickerId == 85) {
            int currentSearchScope = bundle.getInt("SearchOptionsDialogFragment_currentScope", searchScope);
            int currentSearchFlags = bundle.getInt("SearchOptionsDialogFragment_currentSearchFlags", searchFlags);

            // Nothing happens unless scope or flags changed; new values are stored in the profile
            // first, and the reload then starts again from the top.
            if (currentSearchScope != searchScope || currentSearchFlags != searchFlags) {
                searchScope = currentSearchScope;
                searchFlags = currentSearchFlags;

                Tech149Profile.setInt(activity, "eventSearchScope",
                        currentSearchScope, false);
                Tech149Profile.setInt(activity, "eventSearchFlags",
                        searchFlags, false);

                loadPaddedInstances(true);
            }
        }
    }

    private void showCategoryPicker() {
        CalEventDetailCategoryFragment fragment = CalEventDetailCategoryFragment.newInstance(2);
        // Set to 5 to match the category branch in onDialogResult.
        fragment.setPickerId(5);
        String categoryId = category != null ? category.getName() : null;
        fragment.setCurrentCategory(categoryId);
        // The picker replaces this screen and clears the back stack, so its result comes back
        // through the event bus.
        activity.replaceFragmentClearStack(fragment);
    }

    private void showFilterDialog() {
        SearchOptionsDialogFragment df =
                SearchOptionsDialogFragment.newInstance(searchScope, searchFlags);
        // Set to 85 to match the search options branch in onDialogResult.
        df.setPickerId(85);
        df.setWidthRatio(0.9);
        df.show(activity.getSupportFragmentManager(), "setFilter");
    }

    /**
     * A category with its own icon is shown untinted; otherwise the default icon is tinted with
     * the colour scheme.
     */
    private void updateCategoryIcon() {
        if (category != null && category.getIcon(activity) != null) {
            categoryIcon.clearColorFilter();
            categoryIcon.setImageBitmap(category.getIcon(activity));
        } else {
            categoryIcon.setColorFilter(getColorScheme());
            categoryIcon.setImageResource(R.drawable.event_edit_category_40);
        }
    }

    /* restore the scroll position to the saved day, or to the top when none is saved */
    private void restoreScrollPosition() {
        // Starts at the top; size is -1 when there is no adapter, which skips the day lookup.
        int pos = 0;
        int size = adapter != null ? adapter.getCount() : -1;

        if (size > 0 && julianDay > 0) {
            pos = adapter.getPositionForDay(julianDay);
        }

        /* small negative offset scaled by the screen density */
        int extraPx = (int) (AppConfig.getDensity() * -2.0F);
        // Math.max clamps a negative position from the day lookup to the first row.
        listView.setSelectionFromTop(Math.max(pos, 0), extraPx);
    }

    /**
     * Runs on the UI thread, from onPostExecute or from the clear icon with a null list.
     */
    private synchronized void updateListAdapter(List<PaddedInstance> instances,
                                                String queryUsed, boolean newQuery) {
        // Uses the current searchFlags field, not the flags captured by the task that produced
        // these results.
        boolean futureLocation = Utility.hasFlag(searchFlags, 64);
        adapter.setEventsWithFlag(instances, futureLocation);

        if (newQuery) {
            julianDay = 0; /* reset scroll position to top on new query */
        }

        restoreScrollPosition();

        /* see if the query completed for the latest search */
        searchCompleted = Utility.stringEquals(queryUsed, queryText);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventSearchFragment", "updateListAdapter cnt=" +
                adapter.getCount() + " isNewQuery=" + newQuery + " completed=" + searchCompleted +
                " query=" + (queryUsed == null ? "null" : queryUsed));

        /* update search icon based on whether current search completed */
        searchIcon.setVisibility(View.VISIBLE);
        searchIcon.setImageBitmap(searchCompleted ? clearIconBitmap : searchIconBitmap);
        if (!searchCompleted) {
            // Removing the callback first keeps at most one retry pending.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 50);
        }
    }

    /**
     * Searches off the UI thread; the instances field is written in doInBackground and read in
     * onPostExecute.
     */
    private class InstanceLoadTask extends AsyncTask<Context, Void, Void> {
        List<PaddedInstance> instances = null;

        /**
         * Holds the session's user id, as passed by loadPaddedInstances.
         */
        private final long instanceId;
        private final String query;
        private final String categoryId;
        private final int flags;
        private final boolean newQuery;

        private InstanceLoadTask(long instanceId, String query,
                                 String categoryId, int flags, boolean newQuery) {
            this.instanceId = instanceId;
            this.query = query;
            this.categoryId = categoryId;
            this.flags = flags;
            this.newQuery = newQuery;
        }

        @Override
        protected Void doInBackground(Context... params) {
            final Context context = params[0];

            // Scope and flags are combined bitwise; with the defaults, 7 | 40 gives 47.
            instances = Tech149Instance.searchInstances(context, instanceId, query, categoryId,
                    searchScope | flags);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Passes the query that was actually run, so updateListAdapter can tell whether the
            // results are stale.
            updateListAdapter(instances, query, newQuery);
        }

    }
}
