/*
 * Shows the signed-in user's birthday-type events as a list, sorted by name or by date, with month
 * headers in date order and an empty-state teaser when nothing matches. Entries are loaded on a
 * worker thread, filtered by the calendar ids saved in the profile, and handed to the adapter on
 * the main thread. The profile keys for sort order and visible calendars are shared by the
 * buttons, the loader and the position logic. Event bus subscriptions are active only between
 * onResume and onPause, and onCreateView must run before onActivityCreated because it sets
 * mainActivity and listView.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.calutil.EventActions;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.NetworkImageView;
import com.oblavia.android.apps.live.widget.MainNavigationBar;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Screen fragment that owns the list, its two filter buttons, the teaser and a single background
 * load task.
 */
public class CalBirthdayListFragment extends ScreenFragment {

    private static final String TAG = "CalBirthdayListFragment";

    /**
     * Localized labels and formats are loaded lazily in onActivityCreated and kept in static
     * fields, so later instances reuse them; getView reads them, so they must be set before any
     * row is bound.
     */
    private static String sortByNameLabel = null;
    private static String sortByDateLabel = null;
    private static String listNameFormat = null;
    private static String ageInfoFormat = null;
    private static String ageInfoTodayFormat = null;
    private static String anniversaryTypeLabel = null;
    private static String weddingTypeLabel = null;
    private static String otherTypeLabel = null;

    /**
     * Decoded once and shared as the placeholder picture for rows whose enriched icon is not yet
     * available.
     */
    private static Bitmap defaultPersonBitmap = null;

    private ListView listView;

    private Button sortButton;
    private Button calendarsButton;
    private FrameLayout teaserLayout;

    /**
     * At most one load runs at a time: startBirthdayLoad skips while this task is running, onStop
     * cancels it, and item clicks are ignored while it runs.
     */
    private BirthdayListAsyncTask loadTask = null;

    private MainActivity mainActivity;
    private MainNavigationBar statusOverlay;

    private BirthdayListAdapter adapter;

    /**
     * -1 means no stored position; in date order restoreListPosition turns -1 into today's row. It
     * is captured from the first visible row in onPause and onSaveInstanceState and restored in
     * onCreate.
     */
    private int selectedListPos = -1;

    private Subscription calendarEventSubscription;
    private Subscription dialogEventSubscription;
    private Subscription titleBarRightSubscription;
    private Subscription titleBarRight2Subscription;

    /**
     * Id given to the calendar chooser; dialog results with any other picker id still trigger a
     * reload but do not change the saved calendars.
     */
    private static final int PICKER_BDAY = 789;

    /**
     * Collects the cache ids of cached calendars whose content value is 1. It returns an empty
     * list when there is no session or no cache, and it serves both as the chooser's default
     * selection and as the "all selected" reference when saving.
     */
    private List<Long> getAllCalendarIds() {
        Tech149Session session = Tech149Session.getActiveSession();
        List<Long> calIds = new ArrayList<Long>();
        if (session == null) return calIds;

        List<Tech149Calendar> calendars = Tech149Calendar.getCachedCalendars(mainActivity,
                session.getUserId());
        if (calendars == null) return calIds;

        for (Tech149Calendar calendar : calendars) {
            if (calendar.getCalContent() == 1) {
                calIds.add(calendar.getCacheId());
            }
        }

        return calIds;
    }

    /**
     * 0 is name order and 1 is date order (see SORT_ORDER_CHRONO); a missing profile value reads
     * as 0.
     */
    private int getSortOrder() {
        return Tech149Profile.getInt(mainActivity, "birthdayListSortOrder", 0);
    }

    /**
     * An empty list means no filter: the loader then keeps every entry and the calendars button
     * shows "all".
     */
    private List<Long> getVisibleCalendarIds() {
        String args = Tech149Profile.getString(mainActivity, "birthdayListVisibleCalIds");
        return Utility.splitLongs(args, ',');
    }

    /**
     * Calendar button text by count: 0 ids shows "all"; 1 id with a session shows that calendar's
     * cached name, or blank if it is not found; otherwise a count string, e.g. 3 ids gives the
     * multiple-selected format filled with 3. One id without a session also falls to the count
     * string.
     */
    private void updateButtonLabels() {
        int sortOrder = getSortOrder();
        sortButton.setText(sortOrder == 0 ? sortByNameLabel : sortByDateLabel);

        Tech149Session session = Tech149Session.getActiveSession();
        List<Long> calIds = getVisibleCalendarIds();
        int numCals = calIds.size();
        if (numCals == 0) {
            calendarsButton.setText(R.string.all);
        } else if (numCals == 1 && session != null) {
            long calId = calIds.get(0);
            Tech149Calendar calendar = Tech149Calendar.findCachedCalendarById(mainActivity,
                    session.getUserId(), calId);
            calendarsButton.setText(calendar != null ? calendar.getCalName() : "");
        } else {
            calendarsButton.setText(getString(R.string.calBirthday_listCountMultipleSelected,
                    numCals));
        }
    }

    /**
     * Holds the entries, sorts them by the saved order and maps positions to month header text for
     * date order.
     */
    private class BirthdayListAdapter extends ArrayAdapter<Tech149Instance.BirthdayEntry> {

        /**
         * Sentinel that isViewForEvent always rejects.
         */
        private static final long NULL_EVENTID = -1;

        /**
         * Per-row view cache; eventId records which event the row was last bound to, so a recycled
         * view can be checked before an in-place refresh.
         */
        private class ViewHolder {
            long eventId;
            LinearLayout headerLayout;
            TextView headerText;
            TextView nameText;
            TextView birthdayText;
            NetworkImageView icon;
            ImageView sourceIcon;
        }

        /**
         * Guards the entry list in setEntries, refreshSorted and findTodayPosition.
         */
        private final Object lock = new Object();
        protected final LayoutInflater inflater;
        protected final Context context;
        /**
         * Keys are the positions of the first entry of each month in date order; in name order it
         * is empty, so getView hides every header.
         */
        private final Map<Integer, String> sectionHeaders = new HashMap<Integer, String>();
        private int titleTextSize;
        private int birthdayTextSize;

        /**
         * Snapshot of "today" taken when the adapter is built; ages and days-until are computed
         * against this date, not against the current time at bind.
         */
        private Calendar calendar = null;
        private int todayYear;
        private int todayMonth;   // Calendar month. 0 to 11
        private int todayDay;

        /**
         * Callers hold lock. Headers are rebuilt after every sort because their positions depend
         * on the order.
         */
        private void sortEntries() {
            int sortOrder = getSortOrder();
            if (sortOrder == 0) {
                sort(Tech149Instance.BDAY_ALPHA_COMPARATOR);
                clearSectionHeaders();
            } else { // SORT_ORDER_CHRONO
                sort(Tech149Instance.BDAY_COMPARATOR);
                buildSectionHeaders();
            }
        }

        /**
         * Returns -1 when not in date order or when empty; otherwise the first index whose sort
         * key is at or after today's key. If every entry falls earlier in the year, the loop finds
         * nothing and 0 is returned, so the list starts from the top.
         */
        private int findTodayPosition() {
            int sortOrder = getSortOrder();
            if (sortOrder != 1) return -1;  // SORT_ORDER_CHRONO

            int todaySortKey = Tech149Instance.BirthdayEntry.todayKey();
            synchronized (lock) {
                int numEntries = getCount();
                if (numEntries == 0) return -1;
                for (int i = 0; i < numEntries; ++i) {
                    Tech149Instance.BirthdayEntry entry = getItem(i);
                    if (entry == null) continue;
                    if (entry.mSortKey >= todaySortKey) {
                        return i;
                    }
                }
            }
            return 0;
        }

        private void clearSectionHeaders() {
            sectionHeaders.clear();
        }

        /**
         * Walks the sorted list and records a header at each index whose month differs from the
         * previous entry. For example, months [0, 0, 1, 3] give headers at positions 0, 2 and 3.
         * Day 13 exists in every month, so setting it never rolls over into the next month.
         */
        private void buildSectionHeaders() {
            sectionHeaders.clear();
            int numEntries = getCount();
            if (numEntries == 0) return;

            Calendar calendar = Calendar.getInstance();
            int lastMonth = -1;
            for (int i = 0; i < numEntries; ++i) {
                Tech149Instance.BirthdayEntry entry = getItem(i);
                if (entry == null) continue;
                if (entry.mMonth != lastMonth) {
                    calendar.clear();
                    calendar.set(1962, entry.mMonth, 13);  // Random year
                    String monthName = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG,
                            Locale.getDefault());
                    sectionHeaders.put(i, monthName);
                    lastMonth = entry.mMonth;
                }
            }
        }

        /**
         * Re-sorts the entries already held, without reloading, after the sort order changes.
         */
        private void refreshSorted() {
            synchronized (lock) {
                sortEntries();
            }
        }

        /**
         * Clears first, so null or empty input leaves the adapter empty; otherwise it adds every
         * entry and applies the current sort order.
         */
        public void setEntries(List<Tech149Instance.BirthdayEntry> entries) {
            synchronized (lock) {
                clear();
                if (entries == null || entries.isEmpty()) {
                    return;
                }
                for (Tech149Instance.BirthdayEntry entry : entries) {
                    add(entry);
                }

                sortEntries();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_cal_birthdaylist, parent, false);
                viewHolder.headerLayout = (LinearLayout) convertView.findViewById(R.id.birthdayListItem_headerLayout);
                viewHolder.headerText = (TextView) convertView.findViewById(R.id.birthdayListItem_headerText);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.birthdayListItem_name);
                viewHolder.birthdayText = (TextView) convertView.findViewById(R.id.birthdayListItem_birthdayText);
                viewHolder.icon = (NetworkImageView) convertView.findViewById(R.id.birthdayListItem_icon);
                viewHolder.sourceIcon = (ImageView) convertView.findViewById(R.id.birthdayListItem_sourceIcon);
                int controlBackgroundColor = DesignTheme.getListWeekDayHeaderColor();
                Utility.setViewBackgroundColor(viewHolder.headerLayout, controlBackgroundColor);
                // If the header background equals the contrast text color, the action icon color
                // is used instead so that the header text stays visible.
                if (controlBackgroundColor != ThemeColors.contrastTextColor) {
                    viewHolder.headerText.setTextColor(ThemeColors.contrastTextColor);
                } else {
                    viewHolder.headerText.setTextColor(DesignTheme.getActionIconColor());
                }
                // A size of 0 keeps the size from the layout.
                if (titleTextSize != 0) {
                    viewHolder.headerText.setTextSize(titleTextSize);
                    viewHolder.nameText.setTextSize(titleTextSize);
                }
                if (birthdayTextSize != 0) {
                    viewHolder.birthdayText.setTextSize(birthdayTextSize);
                }
                DesignTheme.applyDarkThemeToView(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = ((ViewHolder) convertView.getTag());
            }

            // Event Data
            final Tech149Instance.BirthdayEntry entry = getItem(position);
            final Tech149Event event = entry.mEvent;
            final long eventId = event.getCacheId();
            String name = event.getTitle();
            long dtMillis = BirthdayUtil.getBirthdayLocalMillis(event);
            int subType = event.getSubType();

            // Records the bound event so that isViewForEvent can match this view later.
            viewHolder.eventId = eventId;

            // Populate Data
            String sectionHeader = sectionHeaders.get(position);
            if (sectionHeader != null) {
                viewHolder.headerLayout.setVisibility(View.VISIBLE);
                viewHolder.headerText.setText(sectionHeaders.get(position));
            } else {
                viewHolder.headerLayout.setVisibility(View.GONE);
            }
            // Subtypes 2, 4 and 8 are prefixed with their type label through listNameFormat; any
            // other subtype shows the bare title.
            if (subType == 2) {
                name = String.format(Locale.US, listNameFormat, anniversaryTypeLabel, name);
            } else if (subType == 4) {
                name = String.format(Locale.US, listNameFormat, weddingTypeLabel, name);
            } else if (subType == 8) {
                name = String.format(Locale.US, listNameFormat, otherTypeLabel, name);
            }
            viewHolder.nameText.setText(name != null ? name : "");

            String dateText = BirthdayUtil.formatBirthdayDate(dtMillis);
            // computeAge returns -1 when no age applies, leaving the date alone. Days until
            // greater than 0 adds ageInfoFormat, e.g. age 30 in 5 days formats (30, 5); 0 uses the
            // "today" format; a negative value leaves the date alone. Parts are joined with a
            // bullet.
            int numYears = BirthdayUtil.computeAge(todayYear, todayMonth, todayDay, entry);
            if (numYears != -1) {
                int daysUntil = BirthdayUtil.computeDaysUntil(calendar, entry.mMonth, entry.mDay);
                if (daysUntil > 0) {
                    String ageInfo = String.format(Locale.US, ageInfoFormat, numYears, daysUntil);
                    dateText = Utility.joinNonEmpty(dateText, ageInfo, " \u2022 ");
                } else if (daysUntil == 0) {
                    String ageInfo = String.format(Locale.US, ageInfoTodayFormat, numYears);
                    dateText = Utility.joinNonEmpty(dateText, ageInfo, " \u2022 ");
                }
            }
            viewHolder.birthdayText.setText(dateText);

            // Icons
            EventIcons2.bindCategoryIcon(context, event, viewHolder.sourceIcon, 20);
            // With no enriched icon cached for this event, enrichment is queued for this position
            // under fragment id 8, and the default person bitmap is shown tinted with the category
            // color or, failing that, the calendar color.
            EventIcons2.EventIcon eventIcon = EvUtilEnrichEvent.getEventIcon(eventId);
            if (eventIcon == null) {
                int[] colors = event.getDisplayColors(context);
                PaddedInstance eventInstance = new PaddedInstance(event, event.getDTStart(), event.getDTEnd(), 0);
                EvUtilEnrichEvent.enqueueEnrichAt(context, eventInstance, 8, position);
                if (colors[0] != ThemeColors.DEFAULT_BG_COLOR) {
                    viewHolder.icon.setColorFilter(colors[0]);
                } else {
                    // No category, check calendar
                    viewHolder.icon.setColorFilter(colors[1]);
                }
                viewHolder.icon.setBitmapTarget(defaultPersonBitmap);
            } else {
                // The placeholder tint is cleared so that it does not color the enriched icon on a
                // recycled view.
                viewHolder.icon.clearColorFilter();
                eventIcon.applyTo(viewHolder.icon);
            }

            return convertView;
        }

        /* package */ boolean isViewForEvent(View viewToCheck, long desiredEventId) {
            if (viewToCheck == null || desiredEventId == NULL_EVENTID) return false;
            Object objHolder = viewToCheck.getTag();
            if (!(objHolder instanceof ViewHolder)) return false;

            ViewHolder viewHolder = (ViewHolder) objHolder;
            return viewHolder.eventId == desiredEventId;
        }

        private BirthdayListAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own layout.
            super(context, 0);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
            titleTextSize = DesignTheme.getAppListViewSizeOrDefault(context);
            birthdayTextSize = DesignTheme.getAdjustedAppListViewSize(context);

            // Setup Calendar and extract year, month, day for today
            calendar = Calendar.getInstance();
            todayYear = calendar.get(Calendar.YEAR);
            todayMonth = calendar.get(Calendar.MONTH);
            todayDay = calendar.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * doInBackground reads the session, the birthdays and the profile filter on a worker thread
     * and leaves the result in entries; onPostExecute applies it on the main thread. A cancelled
     * task does not run onPostExecute.
     */
    private class BirthdayListAsyncTask extends AsyncTask<Context, Void, Void> {

        List<Tech149Instance.BirthdayEntry> entries = null;

        @Override
        protected Void doInBackground(Context... params) {
            Context context = params[0];
            Tech149Session session = Tech149Session.getActiveSession();
            // Without a session, entries stays null and onPostExecute shows the teaser.
            if (session == null) return null;

            entries = Tech149Instance.getAllBirthdays(context, session.getUserId());

            // With a non-empty filter, only entries whose event's calendar id is listed are kept,
            // and entries without an event are dropped. For example, with visible ids [4, 9], an
            // entry in calendar 7 is removed.
            List<Long> calIds = getVisibleCalendarIds();
            if (entries != null && !calIds.isEmpty()) {
                List<Tech149Instance.BirthdayEntry> visibleEntries =
                        new ArrayList<Tech149Instance.BirthdayEntry>();
                for (Tech149Instance.BirthdayEntry entry : entries) {
                    Tech149Event event = entry.mEvent;
                    if (event == null || !calIds.contains(event.getCalId())) continue;
                    visibleEntries.add(entry);
                }
                entries = visibleEntries;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Entries are set before restoring the position, because finding today's row needs the
            // sorted entries.
            adapter.setEntries(entries);
            restoreListPosition();

            boolean hasEntries = entries != null && !entries.isEmpty();
            listView.setVisibility(hasEntries ? View.VISIBLE : View.GONE);
            teaserLayout.setVisibility(hasEntries ? View.GONE : View.VISIBLE);
            updateButtonLabels();
        }
    }

    /**
     * A request made while a load is running is dropped, not queued.
     */
    private void startBirthdayLoad() {
        if (Utility.isTaskRunning(loadTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "loadBirthdayListAsync did not execute, pending.");
            return;
        }
        loadTask = new BirthdayListAsyncTask();
        // The application context is passed so that the worker never holds the activity.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getAppContext());
    }

    /**
     * Action 5 with an event id and a list position rebinds only that row if it is on screen.
     * Action 7 returns without reloading. Every other case, including action 5 after the rebind,
     * reloads the whole list only when the type is 0 or 1.
     */
    private void onCalendarEvent(Bundle bundle) {
        if (bundle == null) return;

        int type = bundle.getInt("Tech149Event_type", -1);
        int action = bundle.getInt("Tech149Event_action", -1);

        if (action == 5) {
            // If the event is on screen, refresh just the list item
            long eventId = bundle.getLong("Tech149Event_id", -1);
            int listPos = bundle.getInt("Tech149Event_listPos", -1);
            if (eventId != -1 && listPos != -1) {
                int first = listView.getFirstVisiblePosition();
                int last = listView.getLastVisiblePosition();
                if (listPos >= first && listPos <= last) {
                    // Child views are indexed from the first visible row; for example, first 10
                    // and listPos 12 give child 2.
                    View view = listView.getChildAt(listPos - first);
                    if (adapter.isViewForEvent(view, eventId)) {
                        // Passing the existing view means getView rebinds it in place without
                        // inflating, so a null parent is not used.
                        adapter.getView(listPos, view, null);
                    } else {
                        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG,
                                "onCalendarEvent: Could not get view listPos=" + listPos);
                    }
                }
            }
        } else if (action == 7) {
            // Don't refresh the whole calendar list
            return;
        }

        if (type != 1 && type != 0) return;

        startBirthdayLoad();
    }

    private void openEvent(Tech149Instance.BirthdayEntry entry) {
        if (entry == null || entry.mEvent == null) return;
        EventActions.showEventDetail(mainActivity, TAG, entry.mEvent);
    }

    /**
     * Asks the activity, through the bus, to open fragment 23.
     */
    private void openNewEventFragment() {
        Bundle extras = new Bundle();
        extras.putInt("MainActivity_fragmentNew", 23);
        EventBus.publish("event_fragment", extras);
    }

    private void onCalendarPickerResult(Bundle data) {
        // Only the chooser opened with PICKER_BDAY saves its payload, but the list is reloaded and
        // the labels refreshed for every dialog result.
        int pickerId = data.getInt("Tech149ListPicker_fickerId", -1);
        if (pickerId == PICKER_BDAY) {
            String result = data.getString("Tech149ListPicker_itemPayload");
            saveVisibleCalendars(result);
        }
        startBirthdayLoad();
        updateButtonLabels();
    }

    /**
     * Asks the activity to open fragment 37 with flags 2.
     */
    private void openSearch() {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "onSearch");
        Bundle bundle = new Bundle();
        bundle.putInt("MainActivity_fragmentNew", 37);
        bundle.putInt("MainActivity_flags", 2);
        EventBus.publish("event_fragment", bundle);
    }

    /**
     * Flips 0 to 1 and any other stored value to 0, then re-sorts in place. Resetting the position
     * makes date order snap to today, while name order goes to the top, because -1 is clamped to
     * 0.
     */
    private void toggleSortOrder() {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "onSortList");
        if (getSortOrder() == 0) {
            saveSortOrder(1);
        } else {
            saveSortOrder(0);
        }
        adapter.refreshSorted();
        selectedListPos = -1; // Always jump to today on sort order toggle
        restoreListPosition();
        updateButtonLabels();
    }

    /**
     * Preselects the saved calendars, or all cached calendars when no filter is saved, so that
     * "all" shows every calendar checked.
     */
    private void showCalendarChooser() {
        List<Long> calIds = getVisibleCalendarIds();
        if (calIds.isEmpty()) {
            calIds = getAllCalendarIds();
        }
        CalChooserListDialogFragment chooser = CalChooserListDialogFragment.newInstance(1, calIds);
        chooser.setPickerId(PICKER_BDAY);
        chooser.setCurrentHint(getString(R.string.calBirthday_selectCalendarsHint));
        chooser.show(mainActivity.getSupportFragmentManager(), "calChooser");
    }

    /**
     * In date order with no stored position, today's row is used. Positions past the end are
     * ignored, and -1 is clamped to 0; for example, -1 from an empty or name-sorted list selects
     * row 0.
     */
    private void restoreListPosition() {
        if (adapter == null) return;
        if (getSortOrder() == 1 /* chrono */ && selectedListPos == -1) {
            // Snap to today when no position is stored
            selectedListPos = adapter.findTodayPosition();
        }
        if (selectedListPos >= adapter.getCount()) return;
        listView.setSelectionFromTop(Math.max(0, selectedListPos), 0);
    }

    private void saveSortOrder(int position) {
        Tech149Profile.setInt(mainActivity, "birthdayListSortOrder",
                position, false);
    }

    /**
     * If the chosen ids, as a string, equal every cached calendar id joined by commas, the key is
     * removed so that the state means "all", and calendars added later show without a filter.
     * Otherwise the string is stored. For example, with all ids [3, 5], "3,5" removes the key and
     * "5" stores it. The comparison is on strings, so the same ids in a different order count as a
     * subset.
     */
    private void saveVisibleCalendars(String result) {
        List<Long> allCalIds = getAllCalendarIds();
        String value = Utility.joinLongs(allCalIds, ',');
        if (!Utility.stringEquals(result, value)) {
            Tech149Profile.setString(mainActivity, "birthdayListVisibleCalIds",
                    result, true);
        } else {
            Tech149Profile.remove(mainActivity, "birthdayListVisibleCalIds");
        }
    }

    /**
     * Runs after onCreateView, which sets mainActivity and listView, both used here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mainActivity.setTitleBarLeftButton(R.drawable.titlebar_button_menu_48);
        mainActivity.setTitleBarRightButtons(R.drawable.titlebar_button_add_48);
        mainActivity.setTitleBarRightButton2(R.drawable.titlebar_button_search_48);
        mainActivity.setTitleCenterResource(R.string.titlebar_AppTitle);

        adapter = new BirthdayListAdapter(mainActivity);
        listView.setAdapter(adapter);

        // Same fragment id that getView passes with its enrichment requests.
        EvUtilEnrichEvent.setCurrentFragment(8);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks during a load and positions past the current count are ignored.
                if (Utility.isTaskRunning(loadTask)) return;
                if (position >= adapter.getCount()) return;

                Tech149Instance.BirthdayEntry entry = adapter.getItem(position);
                openEvent(entry);
            }
        });

        // Subscriptions are only created here; onResume subscribes them and onPause unsubscribes
        // them, so bus events are handled only while the fragment is resumed.
        titleBarRightSubscription = new Subscription(TAG, "event_titleBarRight");
        titleBarRightSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String key, Bundle bundle) {
                openNewEventFragment();
            }
        });

        titleBarRight2Subscription = new Subscription(TAG, "event_titleBarRight2");
        titleBarRight2Subscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String key, Bundle bundle) {
                openSearch();
            }
        });

        calendarEventSubscription = new Subscription(TAG, "event_calendar");
        calendarEventSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String key, Bundle bundle) {
                onCalendarEvent(bundle);
            }
        });

        dialogEventSubscription = new Subscription(TAG, "event_dialog");
        dialogEventSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String key, Bundle bundle) {
                onCalendarPickerResult(bundle);
            }
        });

        // Filled only once per process, because the fields are static.
        if (sortByNameLabel == null) {
            sortByNameLabel = getString(R.string.calBirthday_sortByName);
        }

        if (sortByDateLabel == null) {
            sortByDateLabel = getString(R.string.calBirthday_sortByDate);
        }

        if (listNameFormat == null) {
            listNameFormat = getString(R.string.calBirthday_listName);
        }

        if (ageInfoFormat == null) {
            ageInfoFormat = getString(R.string.calBirthday_ageInfo);
        }

        if (ageInfoTodayFormat == null) {
            ageInfoTodayFormat = getString(R.string.calBirthday_ageInfoToday);
        }

        if (anniversaryTypeLabel == null) {
            anniversaryTypeLabel = getString(R.string.calBirthday_editTypeAnniversary);
        }

        if (weddingTypeLabel == null) {
            weddingTypeLabel = getString(R.string.calBirthday_editTypeWedding);
        }

        if (otherTypeLabel == null) {
            otherTypeLabel = getString(R.string.calBirthday_editTypeOther);
        }

        if (defaultPersonBitmap == null) {
            defaultPersonBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.birthday_person_56);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the scroll position saved in onSaveInstanceState; it stays -1 on a fresh
            // start.
            selectedListPos = savedInstanceState.getInt("CalBirthdayListFragment_currentListPos", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // mainActivity is assigned here and used by the profile, session and title bar calls in
        // every later lifecycle step.
        mainActivity = (MainActivity) getActivity();
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_cal_birthdaylist, container, false);

        listView = (ListView) view.findViewById(R.id.calBirthday_list);
        sortButton = (Button) view.findViewById(R.id.calBirthday_buttonSort);
        calendarsButton = (Button) view.findViewById(R.id.calBirthday_selectCalendars);

        ImageView sortImage = (ImageView) view.findViewById(R.id.calBirthday_imageSort);
        sortImage.setColorFilter(getColorScheme());

        ImageView calendarsImage = (ImageView) view.findViewById(R.id.calBirthday_selectCalendarsIcon);
        calendarsImage.setColorFilter(getColorScheme());

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSortOrder();
            }
        });

        calendarsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalendarChooser();
            }
        });

        teaserLayout = (FrameLayout) view.findViewById(R.id.calBirthday_teaser);
        ImageView teaserIcon = (ImageView) view.findViewById(R.id.calBirthday_teaserIcon);
        teaserIcon.setColorFilter(getColorScheme());
        teaserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewEventFragment();
            }
        });

        statusOverlay = new MainNavigationBar();
        statusOverlay.setup(mainActivity, view, 17);

        DesignTheme.applyDarkThemeToView(view);
        return view;
    }

    /**
     * Unsubscribes from the bus and remembers the first visible row so that resuming returns to
     * it.
     */
    @Override
    public void onPause() {
        super.onPause();

        EventBus.unsubscribe(titleBarRightSubscription);
        EventBus.unsubscribe(titleBarRight2Subscription);
        EventBus.unsubscribe(dialogEventSubscription);
        EventBus.unsubscribe(calendarEventSubscription);

        if (listView != null) {
            selectedListPos = listView.getFirstVisiblePosition();
        }
    }

    /**
     * The labels and position are applied to the entries already held, then a fresh load starts;
     * its onPostExecute restores the position again on the new entries.
     */
    @Override
    public void onResume() {
        super.onResume();

        EventBus.subscribe(titleBarRightSubscription);
        EventBus.subscribe(titleBarRight2Subscription);
        EventBus.subscribe(dialogEventSubscription);
        EventBus.subscribe(calendarEventSubscription);

        updateButtonLabels();
        restoreListPosition();
        startBirthdayLoad();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listView != null) {
            // Captured again here because onSaveInstanceState can run without a matching onPause
            // capture of the latest scroll.
            selectedListPos = listView.getFirstVisiblePosition();
        }
        outState.putInt("CalBirthdayListFragment_currentListPos", selectedListPos);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (statusOverlay != null) {
            statusOverlay.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (statusOverlay != null) {
            statusOverlay.pause();
        }

        // cancel(false) lets a running doInBackground finish but prevents onPostExecute from
        // touching the stopped views.
        if (Utility.isTaskRunning(loadTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "onStop: cancelling BirthdayListAsyncTask.");
            loadTask.cancel(false);
        }
    }

    @Override
    public String getScreenName() {
        return TAG;
    }
}
