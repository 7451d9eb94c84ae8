/*
 * Shows totals per calendar or per category, as event counts or minutes, for a chosen date range
 * next to the period before it. onResume calls startLoad, which works out the previous period and
 * runs InsightsAsyncTask on the thread pool. The task calls the static loadInsights, which tallies
 * instances and swaps the results into the shared static insightEntries list under its lock.
 * onPostExecute then publishes an EventBus event with id 415, and the matching subscription calls
 * rebuildContent, which scales the bars and redraws the list. The settings row opens
 * InsightsSettingsFragment with picker id 427, and its result returns on "event_dialog" to reload
 * with the new options.
 */
package com.oblavia.android.apps.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.listitem.EventActionItem;
import com.oblavia.android.apps.live.listitem.InsightHolder;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Category;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.widget.CircularAvatarShape;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InsightsFragment extends ScreenFragment {
    /**
     * Static and shared between the UI thread and the background task. Every read and write in
     * this class is synchronized on the list itself.
     */
    private static final List<InsightEntry> insightEntries = new ArrayList<>();
    /**
     * Filled once in onActivityCreated and used by loadInsights for events that have no matching
     * category. Being static, both can be read from the background task.
     */
    private static String noneLabel = null;
    private static Bitmap defaultIcon = null;

    private MainActivity mainActivity;
    private LayoutInflater inflater;
    private LinearLayout loadingView;
    private LinearLayout contentItems;
    private RelativeLayout contentLayout;
    private InsightsAsyncTask asyncTask = null;
    /**
     * Created in onActivityCreated, subscribed in onResume and unsubscribed in onPause.
     */
    private Subscription titleBarResult, dialogResult, taskFinishedResult;

    private int group = 0; // calendar (0) or category (1)
    private int dataType = 0; // event count (0) or duration (1)
    /**
     * startDate and endDate are Julian day numbers and stay -1 until onActivityCreated sets them
     * to the current month. prevPeriodStart is set by startLoad.
     */
    private int startDate = -1;
    private int endDate = -1;
    private int prevPeriodStart = -1;
    private boolean countMultiDayAsSingle = true;

    // Sorting
    private static final Comparator<InsightEntry> byCountDesc = new Comparator<InsightEntry>() {
        @Override
        public int compare(InsightEntry o1, InsightEntry o2) {
            return o2.eventCount - o1.eventCount;
        }
    };

    public InsightsFragment() {
    }

    /**
     * id, title, icon and color are set once when loadInsights creates the entry. The two counts
     * then accumulate either instance counts or minutes, depending on dataType. Percentages and
     * text are filled in by computeMaxCount.
     */
    public static class InsightEntry {
        private long id;
        private String title;
        private Bitmap icon;
        private int color;
        private int eventCount;
        private int prevEventCount;
        private int eventPercent;
        private int prevEventPercent;
        private String eventCountText, prevEventCountText;

        public int getColor() {
            return color;
        }

        public Bitmap getIcon() {
            return icon;
        }

        public int getEventPercent() {
            return eventPercent;
        }

        public int getPrevEventPercent() {
            return prevEventPercent;
        }

        public String getTitle() {
            return title == null ? "" : title;
        }

        public String getEventCountText() {
            // Count mode never sets the text, so the raw number is shown.
            if (Utility.isEmpty(eventCountText)) return String.valueOf(eventCount);
            return eventCountText;
        }

        public String getPrevEventCountText() {
            if (Utility.isEmpty(prevEventCountText)) return String.valueOf(prevEventCount);
            return prevEventCountText;
        }

        public boolean isClickable() {
            return true;
        }
    }

    /**
     * Shows the loading view, picks the previous period, then hands a snapshot of the current
     * options to a new background task.
     */
    private void startLoad() {
        showLoading(true);

        long start = CalendarUtil.julianDayToMillis(startDate);
        long end = CalendarUtil.julianDayToMillis(endDate);
        Calendar calendar = Calendar.getInstance();

        // Check if our selected range is a whole month
        // if it is then the previous period is the month before
        calendar.setTimeInMillis(end);
        // start is moved ahead one month and back one day to get the last day of its own month.
        // For March 1 to March 31 this gives March 31, so the range counts as a whole month.
        int endDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTimeInMillis(start);
        int startDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DATE, -1);
        int lastDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        long prevStart;
        // Whole month
        if (startDayOfMonth == 1 && lastDayOfMonth == endDayOfMonth && CalendarUtil.toJulianDay(calendar.getTimeInMillis()) == endDate) {
            calendar.setTimeInMillis(start);
            // For a whole month the previous period is the month before, so March 1 gives February
            // 1.
            calendar.add(Calendar.MONTH, -1);
            prevStart = calendar.getTimeInMillis();
        } else {
            // Else previous range of days
            calendar.setTimeInMillis(start);
            // Otherwise the previous period has the same length in days. March 10 to March 16 is 7
            // days, so it starts on March 3.
            calendar.add(Calendar.DATE, (endDate - startDate + 1) * -1);
            prevStart = calendar.getTimeInMillis();
        }

        // Kept so rebuildContent can label the previous range.
        prevPeriodStart = CalendarUtil.toJulianDay(prevStart);

        asyncTask = new InsightsAsyncTask();
        asyncTask.startMillis = start;
        asyncTask.endMillis = end + 86400000L - 60000L; // add 1 day - 1 minute
        asyncTask.prevStartMillis = prevStart;
        asyncTask.dataType = this.dataType;
        asyncTask.group = this.group;
        asyncTask.countMultiDayAsSingle = this.countMultiDayAsSingle;
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getAppContext());
    }

    /**
     * Takes the largest value across both periods so current and previous bars share one scale.
     * With a count of 8 and a previous count of 4, the maximum is 8, giving 100 and 50. A value of
     * 1 against a maximum of 300 gives 0 by integer division and is raised to 1, so any non-zero
     * value still shows a bar. In duration mode the values are minutes and are formatted as time
     * text. When the maximum is 0, the percentages are left unchanged.
     */
    private void computeMaxCount() {
        synchronized (insightEntries) {
            int maxCount = 0;
            for (InsightEntry item : insightEntries) {
                if (item.eventCount > maxCount) {
                    maxCount = item.eventCount;
                }
                if (item.prevEventCount > maxCount) {
                    maxCount = item.prevEventCount;
                }
                if (dataType == 1) {
                    item.eventCountText = EventDateTimeText.formatMinutesOfDay(item.eventCount);
                    item.prevEventCountText = EventDateTimeText.formatMinutesOfDay(item.prevEventCount);
                }
            }
            if (maxCount == 0) return;
            for (InsightEntry item : insightEntries) {
                item.eventPercent = item.eventCount * 100 / maxCount;
                item.prevEventPercent = item.prevEventCount * 100 / maxCount;
                if (item.eventCount > 0 && item.eventPercent == 0) item.eventPercent = 1;
                if (item.prevEventCount > 0 && item.prevEventPercent == 0) item.prevEventPercent = 1;
            }
        }
    }

    /**
     * Clears and rebuilds the whole list: the settings header, the range row, the grouping header
     * and one row per entry. It is synchronized on the fragment, as is showLoading.
     */
    synchronized private void rebuildContent() {
        computeMaxCount();
        showLoading(false);
        contentItems.removeAllViews();

        View.OnClickListener settingsClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InsightsSettingsFragment fragment = InsightsSettingsFragment.newInstance();
                // 427 is the picker id that onSettingsResult matches to apply the returned
                // settings.
                fragment.setPickerId(427);
                fragment.setDateRange(startDate, endDate);
                fragment.setDataType(dataType);
                fragment.setGroupBy(group);
                fragment.setCountMultiDays(countMultiDayAsSingle);
                mainActivity.replaceFragmentClearStack(fragment);
            }
        };

        new SectionHeaderItem(getString(R.string.settings)).createView(inflater, contentItems);

        long startL = CalendarUtil.julianDayToMillis(startDate);
        long endL = CalendarUtil.julianDayToMillis(endDate);
        long prevStartL = CalendarUtil.julianDayToMillis(prevPeriodStart);
        // The previous period is labelled as ending the day before startDate.
        long prevEndL = CalendarUtil.julianDayToMillis(startDate - 1);
        String start = EventDateTimeText.formatDate(startL, true);
        String end = EventDateTimeText.formatDate(endL, true);
        String prevStart = EventDateTimeText.formatDate(prevStartL, true);
        String prevEnd = EventDateTimeText.formatDate(prevEndL, true);
        EventActionItem.EventActionData data = new EventActionItem.EventActionData();
        data.fallbackIconRes = R.drawable.action_settings_40;
        data.iconTint = getColorScheme();
        // The title shows the current range and the subtitle shows the previous range.
        data.title = Utility.joinNonEmpty(start, end, " - ");
        data.subtitle = Utility.joinNonEmpty(prevStart, prevEnd, " - ");
        data.rowClickListener = settingsClick;
        new EventActionItem().bind(inflater, contentItems, data);

        String groupBy = "", dataTypeStr = "";
        if (group == 0) {
            groupBy = getString(R.string.calendar);
        } else if (group == 1) {
            groupBy = getString(R.string.category);
        }

        if (dataType == 0) {
            dataTypeStr = getString(R.string.insights_eventsPerHeader);
        } else if (dataType == 1) {
            dataTypeStr = getString(R.string.insights_hoursPerHeader);
        }

        // The header string formats groupBy into the data-type heading. A group or data type other
        // than 0 or 1 leaves its part empty.
        String headerText = String.format(dataTypeStr, groupBy);
        new SectionHeaderItem(headerText).createView(inflater, contentItems);

        synchronized (insightEntries) {
            for (InsightEntry item : insightEntries) {
                // Entries with nothing in either period are not shown.
                if (item.eventCount <= 0 && item.prevEventCount <= 0) continue;
                new InsightHolder(item).createView(inflater, contentItems);
            }
        }
    }

    /**
     * Clips the instance, from its adjusted start over the event's DTEnd minus DTStart, to the
     * window, and returns whole minutes with truncation. An instance from 09:00 to 11:00 against a
     * window starting at 10:00 gives 60. A null instance or event gives 0.
     */
    private static int overlapMinutes(PaddedInstance instance, long startL, long endL) {
        if (instance == null || instance.getEvent() == null) return 0;
        Tech149Event event = instance.getEvent();
        long duration = event.getDTEnd() - event.getDTStart();

        long start = Math.max(startL, instance.getAdjustedStart());
        // One minute is added back to endL. The current window's end is its last day plus one day
        // less one minute, and the previous window ends one minute before startL, so both windows
        // end on the next boundary.
        long end = Math.min(endL + 60000L, instance.getAdjustedStart() + duration);
        return (int) ((end - start) / 60000L);
    }

    @SuppressLint("UseSparseArrays")
    private static void loadInsights(Context ctx, long userId, int dataType, int group, boolean multiDayAsOne, long startL, long endL, long prevStartL) {
        Map<Long, InsightEntry> entryMap = new HashMap<>(); // entries keyed by calendar or category id
        List<PaddedInstance> instances;

        int prevStart = CalendarUtil.toJulianDay(prevStartL);
        int end = CalendarUtil.toJulianDay(endL);
        long prevEndL = startL - 60000L; // one minute before the start period

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalInsightsFragment",
                "getInsights start=" + CalendarUtil.formatDate(startL) + " end="
                + CalendarUtil.formatDate(endL) + "prevPeriodStart="
                + CalendarUtil.formatDate(prevStartL) + " prevPeriodEnd="
                + CalendarUtil.formatDate(prevEndL));

        // Instances from the start of the previous period to the end of the current one
        instances = Tech149Instance.getInstancesInRange(
                ctx, "insights", userId, prevStart, end, 0, 0);
        // A null result becomes an empty list, so the shared list is still cleared below.
        if (instances == null) instances = new ArrayList<>();

        for (PaddedInstance instance : instances) {
            // skip multi-day pieces and instances without an event
            if (!instance.isNotMultidayPiece() || instance.getEvent() == null) continue;

            long startTime = instance.getAdjustedStart();
            long endTime = instance.getAdjustedEnd();
            // An instance that crosses startL is both current and previous, and it is counted in
            // both periods.
            boolean isCurrent = endTime > startL && startTime < endL;
            boolean isPrevious = endTime > prevStartL && startTime < startL;
            if (!isCurrent && !isPrevious) continue;

            Tech149Event event = instance.getEvent();
            InsightEntry item;
            if (group == 0) {
                Tech149Calendar calendar = event.getCalendar(ctx);
                // Events on a calendar with no name are skipped entirely.
                if (calendar == null || Utility.isEmpty(calendar.getCalName())) continue;
                long calendarId = calendar.getCacheId();
                // Entries are keyed by the calendar's cache id. The first instance seen for a
                // calendar sets its title, icon and color.
                item = entryMap.get(calendarId);
                if (item == null) {
                    item = new InsightEntry();
                    item.id = calendarId;
                    item.title = calendar.getCalName();
                    item.icon = EventIcons2.createCalendarBitmap(ctx, calendar, 28);
                    item.color = calendar.getDisplayColor();
                    entryMap.put(calendarId, item);
                }
            } else if (group == 1) {
                long categoryId;
                Tech149Category category = Tech149Category.findByName(ctx, userId, event.getEventCat());
                // Events with no matching category share the key -1 and use the "none" label and
                // the default icon.
                categoryId = category != null ? category.getCacheId() : -1L;
                item = entryMap.get(categoryId);
                if (item == null) {
                    item = new InsightEntry();
                    item.id = categoryId;
                    if (category == null) {
                        item.title = noneLabel;
                        item.icon = defaultIcon;
                        item.color = DesignTheme.getActionIconColor();
                    } else {
                        item.title = category.getTitle();
                        item.icon = category.getIcon(ctx);
                        item.color = category.getBackgroundColor();
                    }
                    entryMap.put(categoryId, item);
                }
            } else {
                // A group value other than 0 or 1 produces no entries.
                continue;
            }

            if (isCurrent) {
                int minutes = overlapMinutes(instance, startL, endL);

                if (dataType == 0) {
                    // Count mode counts each instance once, unless multi-day counting is off and
                    // the overlap is more than a day. Then whole days are counted, so 3000 minutes
                    // gives 2.
                    if (multiDayAsOne || minutes <= 1440) item.eventCount++;
                    else item.eventCount += (minutes / 1440);
                } else if (dataType == 1) {
                    // Duration mode adds the overlapping minutes and leaves out all-day events.
                    if (!event.isAllDay()) item.eventCount += minutes;
                }
            }

            if (isPrevious) {
                int minutes = overlapMinutes(instance, prevStartL, prevEndL);
                if (dataType == 0) {
                    if (multiDayAsOne || minutes <= 1440) item.prevEventCount++;
                    else item.prevEventCount += (minutes / 1440);
                } else if (dataType == 1) {
                    if (!event.isAllDay()) item.prevEventCount += minutes;
                }
            }
        }

        // The finished map replaces the shared list in one locked step, so the UI thread never
        // reads a list that is only partly built.
        synchronized (insightEntries) {
            insightEntries.clear();
            insightEntries.addAll(entryMap.values());
            Collections.sort(insightEntries, byCountDesc);
        }
    }

    /**
     * Only picker 427 is handled. Each option keeps its current value when the result lacks that
     * key, and the data is then reloaded.
     */
    private void onSettingsResult(Bundle dialogResult ) {
        int pickerId = -1;
        if (dialogResult != null) pickerId = dialogResult.getInt("Tech149ListPicker_fickerId", -1);

        switch (pickerId) {
            case 427: // settings
                startDate = dialogResult.getInt("CalEventDetailInsightsSettingsFragment_startDate", startDate);
                endDate = dialogResult.getInt("CalEventDetailInsightsSettingsFragment_endDate", endDate);
                dataType = dialogResult.getInt("CalEventDetailInsightsSettingsFragment_dataType", dataType);
                group = dialogResult.getInt("CalEventDetailInsightsSettingsFragment_group", group);
                countMultiDayAsSingle = dialogResult.getBoolean("CalEventDetailInsightsSettingsFragment_countMultiDayEventsAsSingleEvent", countMultiDayAsSingle);
                startLoad();
                break;
        }
    }

    /**
     * Returns early until onCreateView has found the views, then shows either the loading view or
     * the content.
     */
    synchronized private void showLoading(boolean show) {
        if (loadingView == null || contentLayout == null) return;
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        contentLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public String getScreenName() {
        return "CalInsightsFragment";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets up the title bar and the three subscriptions, fills the static label and icon once
        // per process, and defaults the range.
        mainActivity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
        mainActivity.setTitleBarRightButtons(-1);
        mainActivity.setTitleCenter(getString(R.string.insights));

        titleBarResult = new Subscription(this.getScreenName(), "event_titleBarLeft");
        titleBarResult.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String topic, Bundle result) {
                mainActivity.finishOrReturnHome();
            }
        });

        dialogResult = new Subscription("CalInsightsFragment", "event_dialog");
        dialogResult.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String topic, Bundle result) {
                onSettingsResult(result);
            }
        });

        taskFinishedResult = new Subscription("CalInsightsFragment", "event_asyncTaskedFinished");
        taskFinishedResult.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String topic, Bundle result) {
                if (result == null) return;
                int id = result.getInt("MainActivity_asyncTaskId", -1);
                // 415 is the id that InsightsAsyncTask posts. A fragment that is not visible skips
                // the rebuild.
                if (id == 415 && isVisible()) {
                    rebuildContent();
                }
            }
        });

        if (noneLabel == null) noneLabel = getString(R.string.none);
        if (defaultIcon == null)
            defaultIcon = CircularAvatarShape.createIcon(mainActivity, -1, " ", 40, 6, getColorScheme(), ThemeColors.LIGHT_MODE_COLOR);

        // Defaults to the current month, for example April 1 to April 30 when opened in April.
        if (startDate == -1) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, 1);
            startDate = CalendarUtil.toJulianDay(c.getTimeInMillis());
            c.add(Calendar.MONTH, 1);
            c.add(Calendar.DAY_OF_MONTH, -1);
            endDate = CalendarUtil.toJulianDay(c.getTimeInMillis());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            startDate = savedInstanceState.getInt("CalInsightsFragment_julianDayStart", -1);
            endDate = savedInstanceState.getInt("CalInsightsFragment_julianDayEnd", -1);
            prevPeriodStart = savedInstanceState.getInt("CalInsightsFragment_julianDayPrevPeriodStart", -1);
            dataType = savedInstanceState.getInt("CalInsightsFragment_dataType", 0);
            group = savedInstanceState.getInt("CalInsightsFragment_group", 0);
            countMultiDayAsSingle = savedInstanceState.getBoolean("CalInsightsFragment_countMultiDayEventsAsSingleEvent", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getScreenName(), "onCreateView");
        mainActivity = (MainActivity) getActivity();
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_event_detail, container, false);
        loadingView = (LinearLayout) view.findViewById(R.id.calEventDetail_loading);
        contentItems = (LinearLayout) view.findViewById(R.id.calEventDetail_contentItems);
        contentLayout = (RelativeLayout) view.findViewById(R.id.calEventDetail_contentLayout);

        LinearLayout footer = (LinearLayout)view.findViewById(R.id.calEventDetail_footer);
        // The settings row replaces the footer, so it is hidden.
        footer.setVisibility(View.GONE);

        // Draws whatever the static list already holds, which may come from an earlier load,
        // before onResume starts a fresh one.
        rebuildContent();

        DesignTheme.applyDarkThemeToView(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unsubscribe(titleBarResult);
        EventBus.unsubscribe(dialogResult);
        EventBus.unsubscribe(taskFinishedResult);

        // cancel(false) does not interrupt loadInsights, but a cancelled AsyncTask skips
        // onPostExecute, so no finish event is posted for it.
        if (Utility.isTaskRunning(asyncTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalInsightsFragment", "onPause: cancelling InsightsAsyncTask.");
            asyncTask.cancel(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.subscribe(titleBarResult);
        EventBus.subscribe(dialogResult);
        EventBus.subscribe(taskFinishedResult);

        // When a settings result is waiting, it is flushed instead of loading here. For picker
        // 427, onSettingsResult then starts the load itself.
        if (EventBus.hasPendingEvent("event_dialog")) {
            EventBus.flushPendingEvent();
        } else {
            startLoad();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CalInsightsFragment_julianDayStart", startDate);
        outState.putInt("CalInsightsFragment_julianDayEnd", endDate);
        outState.putInt("CalInsightsFragment_julianDayPrevPeriodStart", prevPeriodStart);
        outState.putInt("CalInsightsFragment_dataType", dataType);
        outState.putInt("CalInsightsFragment_group", group);
        outState.putBoolean("CalInsightsFragment_countMultiDayEventsAsSingleEvent", countMultiDayAsSingle);
    }

    /**
     * Static so it holds no reference to the fragment. startLoad copies the options into these
     * fields before it executes the task.
     */
    private static class InsightsAsyncTask extends AsyncTask<Context, Void, Void> {
        private int dataType;
        private int group;
        private boolean countMultiDayAsSingle;
        private long startMillis;
        private long endMillis;
        private long prevStartMillis;

        @Override
        protected Void doInBackground(Context... params) {
            Context ctx = params[0];
            Tech149Session session = Tech149Session.getActiveSession();
            // With no active session nothing is loaded. onPostExecute still posts the event, so
            // the list is redrawn from its existing contents.
            if (session == null) return null;

            loadInsights(ctx, session.getUserId(), dataType, group, countMultiDayAsSingle, startMillis, endMillis, prevStartMillis);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Bundle eventData = new Bundle();
            eventData.putInt("MainActivity_asyncTaskId", 415);
            EventBus.publish("event_asyncTaskedFinished", eventData);
        }
    }
}
