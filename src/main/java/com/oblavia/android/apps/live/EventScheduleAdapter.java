/*
 * Builds the pages of a horizontally paged schedule, where each page shows columnCount consecutive
 * Julian days as an all-day header above a scrollable timed-event grid. rebuildDays fills the days
 * list with each page's first day, spaced columnCount apart from baseOffset, and requestMoreRange
 * grows that list past either end. For each page, fillView loads padded instances, birthdays and
 * to-dos, then splits them: bindHeader takes all-day and whole-day items and bindGrid takes the
 * rest. Taps are turned into event or to-do actions, or a new-event request on the event bus.
 * Every created scroll view is tracked so that vertical scrolling stays in step across pages.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventActions;
import com.oblavia.android.apps.live.calutil.EventActions2;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.calutil.ToDoActions;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.widget.DayCell;
import com.oblavia.android.apps.live.widget.RecyclingPagerAdapter;
import com.oblavia.android.apps.live.widget.ScheduleGrid;
import com.oblavia.android.apps.live.widget.ScheduleHeader;
import com.oblavia.android.apps.live.widget.Tech149ScrollView;
import com.oblavia.android.apps.live.widget.WeekViewEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Paged (RecyclingPagerAdapter) schedule adapter.
 */
public class EventScheduleAdapter extends RecyclingPagerAdapter implements Tech149ScrollView.OnScrollChangedListener {

    private MainActivity activity;
    private final LayoutInflater inflater;
    /**
     * Scaled slop distances from ViewConfiguration, passed to every GestureListenerGrid that
     * createView builds.
     */
    private int touchSlop;
    private int pagingTouchSlop;

    private int columnCount;
    private int todayJulianDay;
    /**
     * Day that rebuildDays places on page index pastPages; it changes only through setAnchorDay.
     */
    private int anchorJulianDay;

    /**
     * First Julian day of each page in pager order; entries rise by columnCount from baseOffset.
     */
    private List<Integer> days;
    /**
     * Hour the grid first scrolls to: two hours before the current hour, but never below 0.
     */
    private int initialPosition;
    /**
     * First day of page 0, or -1 until rebuildDays runs.
     */
    private int baseOffset;
    /**
     * Page counts before and after the anchor; each only grows, by at least 50 pages per
     * extension.
     */
    private int pastPages;
    private int futurePages;
    /**
     * Set from the active session's user id and passed to every instance query.
     */
    private long calendarId;
    private int currentDateColor;

    /**
     * 0 leaves the grid and header at their own font size.
     */
    private int eventFontSize;

    /**
     * The days list starts empty, so getCount is 0 until rebuildDays runs. With no active session
     * the constructor returns early, leaving calendarId, currentDateColor and eventFontSize at 0.
     */
    EventScheduleAdapter(MainActivity activity, int anchorJulianDay, int columnCount) {
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewConfiguration config = ViewConfiguration.get(this.activity);
        this.pagingTouchSlop = config.getScaledPagingTouchSlop();
        this.touchSlop = config.getScaledTouchSlop();

        this.columnCount = columnCount;
        this.todayJulianDay = CalendarUtil.toJulianDay(System.currentTimeMillis());
        this.anchorJulianDay = anchorJulianDay;

        days = new ArrayList<>();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // At 09:xx this gives 7; at 00:xx or 01:xx it gives 0.
        initialPosition = hour < 2 ? 0 : hour - 2;

        baseOffset = -1;
        pastPages = 100;
        futurePages = 100;
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }
        calendarId = session.getUserId();

        lastScrollY = 0;
        currentDateColor = DesignTheme.getPrimaryColorForDialog();
        eventFontSize = DesignTheme.getAppDayViewSize(activity);
    }

    /**
     * Fills one page's grid. For each column it collects the timed instances that overlap that day
     * and turns their times into minute offsets from midnight. Column flags carry bit 1 for today.
     */
    private void bindGrid(ScheduleGrid grid, List<PaddedInstance> events, int dayStart) {
        ScheduleGrid.EventColumn[] ec = new ScheduleGrid.EventColumn[columnCount];
        int[] dayJulian = new int[columnCount];
        int[] dayFlags = new int[columnCount];
        grid.setViewColumns(columnCount);

        for (int col = 0; col < this.columnCount; col++) {
            int julianDay = dayStart + col;
            ec[col] = new ScheduleGrid.EventColumn();
            dayJulian[col] = julianDay;
            dayFlags[col] = 0;

            if (julianDay == todayJulianDay) {
                dayFlags[col] |= 1;
            }

            if (events != null && !events.isEmpty()) {
                long dayMillis = CalendarUtil.julianDayToMillis(julianDay);
                long dayEndMillis = CalendarUtil.getDayEndMillis(dayMillis);
                for (PaddedInstance instance: events) {
                    if (!isInstanceInDay(instance, dayMillis, dayEndMillis)) {
                        continue;
                    }

                    // Minutes are counted from this column's midnight, so a 23:00–01:00 instance
                    // seen from the second day gives -60 and 60.
                    int startMinutes = (int) ((instance.getInstanceStart() - dayMillis) / 60000);
                    int endMinutes = (int) ((instance.getInstanceEnd() - dayMillis) / 60000);
                    // Clamping keeps cross-midnight parts inside 0..1440; in the example above the
                    // part drawn becomes 0–60.
                    if (startMinutes < 0) startMinutes = 0;
                    if (endMinutes > 24 * 60) endMinutes = 24 * 60;
                    Tech149Event event = instance.getEvent();
                    if (event == null)
                        continue;
                    ec[col].addEvent(startMinutes, endMinutes, event.getDisplayColors(activity), instance);
                }
            }
        }
        grid.setContent(ec, dayJulian, dayFlags);
    }

    /**
     * Fills the header with one DayCell per column. Every all-day or whole-day instance spans
     * 0..1440 minutes. labelWidth shifts the cells so they line up with the grid columns to the
     * right of the grid's time labels.
     */
    private void bindHeader(ScheduleHeader header, List<PaddedInstance> events, int dayStart, float labelWidth, int todosCount) {
        DayCell[] dayCell = new DayCell[columnCount];
        int[] dayJulian = new int[columnCount];
        int[] dayFlags = new int[columnCount];

        for (int col = 0; col < this.columnCount; col++) {
            int julianDay = dayStart + col;
            long dayMillis = CalendarUtil.julianDayToMillis(julianDay);
            long endMillis = CalendarUtil.getDayEndMillis(dayMillis);

            dayCell[col] = new DayCell(activity, dayMillis, 0);
            dayJulian[col] = julianDay;
            dayFlags[col] = 0;

            if (julianDay == todayJulianDay) {
                dayFlags[col] |= 1;
            }

            if (events != null && !events.isEmpty()) {
                for (PaddedInstance instance : events) {
                    if (!isAllDayInstanceInDay(instance, dayMillis, endMillis)) {
                        continue;
                    }
                    Tech149Event event = instance.getEvent();
                    if (event == null)
                        continue;
                    // Header cells carry no time position, so each entry is given the full day.
                    dayCell[col].addEvent(0, 24 * 60, event.getDisplayColors(activity), instance);
                }
                // Bit 2 depends only on the page-wide to-do count, so it is set on every column,
                // and only when the events list is not empty.
                if (todosCount > 0) {
                    dayFlags[col] |= 2;
                }
            }
        }

        header.setXOffset(labelWidth);
        header.setContent(dayCell, dayJulian, dayFlags);
    }



    /**
     * Positions outside the days list give 0 instead of throwing.
     */
    private Integer dayAtPosition(int position) {
        if (position <= days.size() - 1 && position >= 0)
            return days.get(position);
        return 0;
    }

    /**
     * Grid filter: keeps timed instances that overlap the day, judged by their instance times. It
     * drops view type 4, all-day events, and instances that start before the day and end after it.
     */
    private boolean isInstanceInDay(PaddedInstance instance, long dayMillis, long dayEndMillis) {
        if (instance.getEvent() == null) {
            return false;
        }

        if (instance.getViewType() == 4) {
            return false;
        }

        long est = instance.getInstanceStart();
        long eed = instance.getInstanceEnd();

        if (eed <= dayMillis || est >= dayEndMillis) {
            return false; //does not match
        }
        Tech149Event event = instance.getEvent();
        if (event == null)
            return false;
        if (event.isAllDay()) {
            return false; //all-day
        }
        // instances spanning the whole day are shown in the header instead
        return est >= dayMillis || eed <= dayEndMillis;
    }

    /**
     * Header filter, judged by the adjusted times: keeps overlapping instances that are of view
     * type 4, are all-day, or start before the day and end after it. Only the last case mirrors
     * the grid's exclusion.
     */
    private boolean isAllDayInstanceInDay(PaddedInstance instance, long dayMillis, long dayEndMillis) {
        if (instance.getEvent() == null) {
            return false;
        }

        long est = instance.getAdjustedStart();
        long eed = instance.getAdjustedEnd();

        if (eed <= dayMillis || est >= dayEndMillis) {
            return false; //does not match
        }
        Tech149Event event = instance.getEvent();
        if (event == null)
            return false;
        if (instance.getViewType() == 4) {
            return true;
        }
        if (event.isAllDay()) {
            return true; //all-day
        }
        return est < dayMillis && eed > dayEndMillis;
    }

    /**
     * A tapped event opens the to-do dialog for view type 5 and event actions for anything else. A
     * tap on empty space publishes a new-event request only when a target calendar exists.
     */
    private void onGridTouched(ScheduleGrid.ScheduleEvent scheduleEvent, int julianDay, int minutesThroughoutDay) {
        if (scheduleEvent != null) {
            PaddedInstance instance = scheduleEvent.getInstance();

            if (instance == null) {
                return;
            }
            if (instance.getViewType() == 5) {
                ToDoActions.showActionDialog(activity, "CalEventScheduleAdapter", instance);
            } else {
                EventActions2.showEventActions(activity, "CalEventScheduleAdapter", instance, true);
            }
        } else {
            if (!EventUtil.hasTargetCalendar(activity)) {
                return;
            }
            Bundle extras = new Bundle();
            extras.putInt("MainActivity_fragmentNew", 15);
            extras.putInt("MainActivity_eventJulianDay", julianDay);
            // Holds the value from grid.hourAt as passed in by the grid gesture listener.
            extras.putInt("MainActivity_eventHour", minutesThroughoutDay);
            EventBus.publish("event_fragment", extras);
        }
    }

    /**
     * The third argument comes from the hit result's rowCount. Any value above 2 opens the day
     * detail dialog before the event is even checked.
     */
    private void onHeaderTouched(WeekViewEvent event, int dayMillis, int typeFlags) {
        if (typeFlags > 2) {
            GridViewDetailDialogFragment fragment = GridViewDetailDialogFragment.newInstance(dayMillis);
            fragment.setHidePrivate(true);
            fragment.show(activity.getSupportFragmentManager(), "gridViewDetail");
            return;
        }
        if (event == null) {
            return;
        }
        PaddedInstance instance = event.getInstance();
        if (instance == null) {
            return;
        }
        if (instance.getEvent() == null) {
            return;
        }
        // View type 4 opens plain event detail, view type 5 the to-do dialog, and any other type
        // the event action menu.
        if (instance.getViewType() == 4) {
            EventActions.showEventDetail(activity, "CalEventScheduleAdapter", instance.getEvent());
        } else if (instance.getViewType() == 5) {
            ToDoActions.showActionDialog(activity, "CalEventScheduleAdapter", instance);
        } else {
            EventActions2.showEventActions(activity, "CalEventScheduleAdapter", instance, true);
        }
    }

    /**
     * Get the Julian day of the view at <code>position</code>
     *
     * @param position in the pager
     * @return julian day
     */
    public int getDay(int position) {
        return dayAtPosition(position);
    }

    /**
     * Inverse of rebuildDays: with baseOffset 2459300 and 7 columns, day 2460000 maps to 700/7 =
     * 100. Results are clamped to the list, and an empty list gives -1.
     */
    public int positionForDay(int day) {
        int position = (day - baseOffset) / columnCount;
        if (position < 0) {
            position = 0;
        } else if (position > days.size() - 1) {
            position = days.size() - 1;
        }
        return position;
    }

    /**
     * Uses the same page arithmetic as positionForDay, but returns false instead of clamping.
     */
    boolean isDayInRange(int day) {
        int adjusted = day - baseOffset;
        if (adjusted < 0) {
            return false;
        }
        return adjusted / columnCount <= days.size() - 1;
    }

    /**
     * Example: anchor 2460000, 7 columns and 100 past pages give baseOffset 2459300 and entries
     * 2459300, 2459307 and so on, with the anchor at index 100. Call this after any change to the
     * anchor, the column count or the page counts.
     */
    public void rebuildDays() {
        days.clear();

        baseOffset = anchorJulianDay - pastPages * columnCount;

        for (int index = 0; index < pastPages + futurePages; index++) {
            days.add(baseOffset + columnCount * index);
        }
    }

    /**
     * Passes -1 as the day, which only event code 3 reads.
     */
    void requestMore(int event) {
        requestMoreRange(event, -1);
    }

    /**
     * Event codes: 0 refreshes everything; 3 extends the list to reach the given day; 2 adds 50
     * future pages; 1 adds 50 past pages. Code 3 reads the last entry, so days must not be empty.
     * It returns without notifying when the day lies strictly inside the range.
     */
    void requestMoreRange(int event, int day) {

        if (event == 0) {
            refreshAll();
        }

        if (event == 3) {
            int maxDay = days.get(days.size() - 1);
            if (day > baseOffset && day < maxDay) {
                return;
            }

            if (day < baseOffset) {
                // Adds enough pages to reach the day plus 50 spare: with baseOffset 1000, day 979
                // and 7 columns, 21/7+50 gives 53.
                int add = (baseOffset - day) / columnCount + 50;
                pastPages += add;
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventScheduleAdapter", "adding in past=" + add);
                rebuildDays();
                // Prepending moves every existing day to an index higher by add, so the adapter
                // passes that count on.
                shiftPositions(add);
            }

            if (day > maxDay) {
                int add = (day - maxDay) / columnCount + 50;
                futurePages += add;
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventScheduleAdapter", "adding in future=" + add);
                rebuildDays();
            }
        }

        // Only the future end grows here, so existing indices keep their days and no shift is
        // needed.
        if (event == 2) {
            futurePages += 50;
            rebuildDays();
        }

        if (event == 1) {
            pastPages += 50;
            rebuildDays();

            // As in the code 3 branch, the 50 prepended pages raise every existing index by 50.
            shiftPositions(50);
        }

        // Reached by every event code, so the pager recounts even for code 0 or unknown codes.
        super.notifyDataSetChanged();
    }

    /**
     * Per-page view holder stored with setTag, so fillView can rebind a recycled page without
     * searching for its views again.
     */
    private class ViewTags {
        ScheduleHeader header;
        Tech149ScrollView scrollView;
        ScheduleGrid grid;
    }

    /**
     * Every scroll view created by createView, guarded by its own lock in both createView and
     * onScrolled.
     */
    private final List<View> scrollViews = new ArrayList<>();
    /**
     * Scroll offset shared by all pages. When a callback reports the offset just pushed to the
     * other views, it returns at once instead of propagating it again.
     */
    private int lastScrollY = 0;

    @Override
    public void onScrolled(View scrollView, int x, int y) {
        if (y == lastScrollY) {
            // Nothing to propagate if the offset has not changed
            return;
        }
        lastScrollY = y;
        // Keep other view scrollY in sync
        synchronized (scrollViews) {
            for (View sv : scrollViews) {
                if (sv != scrollView) {
                    // The view that scrolled is skipped, since it already has this offset.
                    sv.setScrollY(y);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return days.size();
    }

    /**
     * Inflates only when no recycled view is supplied, then always rebinds it to this position.
     */
    @Override
    public View createView(int position, View convertView, ViewGroup container) {
        if (convertView == null) {
            convertView = createView(activity, container);
        }
        fillView(position, convertView);
        return convertView;
    }

    /**
     * Binds a page to the days startDay to startDay+columnCount-1. The header is bound before the
     * grid, and both use the same merged instance list.
     */
    public void fillView(int position, View v) {
        ViewTags tags = (ViewTags) v.getTag();

        int startDay = dayAtPosition(position);
        int endDay = startDay + (columnCount - 1);
        int pilPadding = Tech149Instance.getPaddedStart();
        int endPad = Tech149Instance.getPaddedEnd();
        // Padding is requested only when no padded range is known or the page reaches its edge; it
        // is columnCount*3 days on each side, for example 21 with 7 columns. Otherwise the query
        // uses no padding.
        if (pilPadding == 0 || endPad == 0 || startDay <= pilPadding || endDay >= endPad) {
            pilPadding = columnCount * 3;
            endPad = pilPadding;
        } else {
            pilPadding = 0;
            endPad = 0;
        }
        if (AppConfig.isCategoryEnabled(DebugLog.LogCategory.EXTDEBUG)) {
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "CalEventScheduleAdapter", "bindView: " + "startDay=" + CalendarUtil.formatDate(CalendarUtil.julianDayToMillis(startDay)) +
                    " endDay=" + CalendarUtil.formatDate(CalendarUtil.julianDayToMillis(endDay)) + " pilPad=" + pilPadding + " posi=" + position);
        }
        // A null result becomes an empty list so that birthdays and to-dos can still be added to
        // it.
        List<PaddedInstance> events = Tech149Instance.getInstancesInRange(activity, "dayView", calendarId, startDay, endDay, pilPadding, endPad);
        if (events == null) {
            events = new ArrayList<>();
        }
        // Both calls add to events in place, and the to-do call also returns how many it found for
        // the header flag.
        Tech149Instance.addBirthdaysInRange(activity, calendarId, events, startDay, endDay);
        int todosCount = Tech149Instance.addToDosInRange(activity, calendarId, events, startDay, endDay);
        // Read from the grid so the header cells start where the grid's day columns start.
        float labelWidth = tags.grid.getLabelWidth();
        bindHeader(tags.header, events, startDay, labelWidth, todosCount);
        bindGrid(tags.grid, events, startDay);
    }

    /**
     * Builds one page: it finds the header, scroll view and grid, attaches separate gesture
     * detectors to the header and the scroll view, applies the font size and theme colors,
     * requests the initial scroll, and registers the scroll view for scroll syncing.
     */
    public View createView(Context context, ViewGroup container) {
        View v = inflater.inflate(R.layout.item_cal_eventschedule, container, false);
        ViewTags tags = new ViewTags();
        tags.header = v.findViewById(R.id.schedule_header);
        tags.scrollView = v.findViewById(R.id.schedule_scrollView);
        tags.grid = v.findViewById(R.id.schedule_grid);

        final Tech149ScrollView scrollView = tags.scrollView;
        final ScheduleHeader header = tags.header;
        final ScheduleGrid grid = tags.grid;

        GestureListenerGrid calendarGB = new GestureListenerGrid(touchSlop, pagingTouchSlop, "CalEventScheduleAdapter");
        calendarGB.setListener(new GestureListenerGrid.GridEventListener() {
            @Override
            public void onGridEvent(MotionEvent e, int index) {
                // Touch coordinates are relative to the visible viewport, so the scroll offsets
                // are added to reach grid content coordinates.
                float viewX = e.getX() + scrollView.getScrollX();
                float viewY = e.getY() + scrollView.getScrollY();

                ScheduleGrid.ScheduleEvent scheduleEvent = grid.findEventAt(viewX, viewY);
                int todaysJulianDay = grid.columnAt(viewX, viewY);
                int hour = grid.hourAt(viewX, viewY);

                onGridTouched(scheduleEvent, todaysJulianDay, hour);
            }
        });

        GestureListenerGrid calendarGBH = new GestureListenerGrid(touchSlop, pagingTouchSlop, "CalEventScheduleAdapter");

        calendarGBH.setListener(new GestureListenerGrid.GridEventListener() {
            @Override
            public void onGridEvent(MotionEvent e, int index) {
                // A miss returns null and the tap is ignored.
                ScheduleHeader.HitResult result = header.hitTest(e.getX(), e.getY());
                if (result != null) {
                    onHeaderTouched(result.event, result.dayMillis, result.rowCount);
                }
            }
        });

        // Each detector is captured by the touch listener below that feeds it events.
        final GestureDetector gridDetector = new GestureDetector(context, calendarGB);
        final GestureDetector headerDetector = new GestureDetector(context, calendarGBH);

        // Applied only when the constructor read a non-zero size.
        if (0 != eventFontSize) {
            tags.grid.setEventFontSize(eventFontSize);
            tags.header.setEventFontSize(eventFontSize);
        }
        tags.header.setCurrDateColor(currentDateColor);

        // Dark mode also sets date, grid and label colors; light mode sets only the backgrounds.
        if (DesignTheme.isDarkMode())
        {
            Utility.setViewBackgroundColor(tags.header, ThemeColors.darkBackgroundColor);
            Utility.setViewBackgroundColor(tags.grid,ThemeColors.darkBackgroundColor);
            tags.header.setDateColor(ThemeColors.darkTextColor);
            tags.header.setGridColor(ThemeColors.darkGridColor);
            tags.grid.setGridColor(ThemeColors.darkGridColor);
            tags.grid.setLabelColor(ThemeColors.darkTextColor);
        }
        else {
            Utility.setViewBackgroundColor(tags.header, ThemeColors.backgroundColor);
            Utility.setViewBackgroundColor(tags.grid,ThemeColors.backgroundColor);
        }

        tags.header.setClickable(true);
        tags.header.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false when the detector does not consume an event leaves the view's
                // own handling, such as scrolling, in place.
                if (headerDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        });

        tags.scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gridDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        });

        // Scrolls to initialPosition hours, converted to pixels by the grid, together with the
        // grid's total height.
        int desiredVisibleHeight = (int)grid.hourToY(initialPosition);
        int totalContentHeight = (int)grid.getContentHeight();
        tags.scrollView.scrollToOnLayout(desiredVisibleHeight, totalContentHeight);
        tags.scrollView.setOnScrollChangedListener(this);

        // A new page is added to the tracked list, so it receives later offset changes from other
        // pages.
        synchronized (scrollViews) {
            scrollViews.add(scrollView); // Keep track of scroll views
        }

        v.setTag(tags);
        return v;
    }

    /**
     * Only stores the day; the pages move to it after the next rebuildDays.
     */
    void setAnchorDay(int day) {
        anchorJulianDay = day;
    }

    /**
     * Rebuilds right away because baseOffset and every page start depend on the column count, so
     * existing positions then refer to other days.
     */
    void setColumnCount(int count) {
        this.columnCount = count;
        rebuildDays();
    }


}
