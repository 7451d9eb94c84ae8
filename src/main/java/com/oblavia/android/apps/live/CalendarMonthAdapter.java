package com.oblavia.android.apps.live;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventActions;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.calutil.EventActions2;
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
import com.oblavia.android.apps.live.widget.DateBar;
import com.oblavia.android.apps.live.widget.EventMonthViewGrid;
import com.oblavia.android.apps.live.widget.EventMonthViewGridView;
import com.oblavia.android.apps.live.widget.EventMonthViewHeaderView;
import com.oblavia.android.apps.live.widget.MainNavigationBar;
import com.oblavia.android.apps.live.widget.RecyclingPagerAdapter;
import com.oblavia.android.apps.live.widget.Tech149ScrollView;
import com.oblavia.android.apps.live.widget.DayCell;
import com.oblavia.android.apps.live.widget.WeekViewEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

// CALENDAR MONTH VIEW
// ------------------------------------------------------------------------
// the adapter for month display creates its pages based on the layout in
// item_cal_eventmonthview.xml.

public class CalendarMonthAdapter extends RecyclingPagerAdapter {

    private final LayoutInflater inflater;
    private MainActivity activity;

    private int pagingTouchSlop;
    private int todayColor;
    private int todayLabelColor;
    private int weekendColor;
    private int weekendLabelColor;

    private int moreEventsColor;
    private int eventFontSize;
    private int layoutFlags;
    private int footerPadding;
    private int touchSlop;
    private int todayJulianDay;                       // julian day highlighted as today
    private int anchorJulianDay;                      // julian day of anchor month

    private List<Integer> monthStarts;                // list of Julian days where each month begins

    private int firstMonthDay;                        // first day available
    private int monthsBefore;
    private int monthsAfter;
    private long userId;


    /**
     * Colors, font size and layout flags are read once here. Pages created later keep these
     * values.
     */
    CalendarMonthAdapter(MainActivity activity, int anchorJulianDay) {
        this.activity = activity;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewConfiguration configuration = ViewConfiguration.get(this.activity);
        pagingTouchSlop = configuration.getScaledPagingTouchSlop();
        touchSlop = configuration.getScaledTouchSlop();

        todayColor = DesignTheme.getGridViewTodayColor();
        todayLabelColor = DesignTheme.resolveGridViewTodayColor();
        weekendColor = DesignTheme.getGridViewWeekendColor();
        weekendLabelColor = DesignTheme.resolveGridViewWeekendColor();
        moreEventsColor = DesignTheme.getPrimaryColor();
        eventFontSize = DesignTheme.getAppMonthViewSize(activity);

        layoutFlags = DesignTheme.getMonthViewLayoutFlags(activity);
        footerPadding = (int)(MainNavigationBar.getBarHeight(activity) * AppConfig.getDensity());

        todayJulianDay = CalendarUtil.toJulianDay(System.currentTimeMillis());
        this.anchorJulianDay = anchorJulianDay;
        monthStarts = new ArrayList<>();
        firstMonthDay = -1;
        monthsBefore = 24;
        monthsAfter = 36;

        Tech149Session session = Tech149Session.getActiveSession();
        // Without an active session, userId stays 0 and the instance queries run with it.
        if (session == null) {
            return;
        }
        userId = session.getUserId();
    }


    @Override
    public int getCount() {
        return monthStarts.size();
    }


    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = createView(activity, parent);
        bindView(position, convertView);
        return convertView;
    }


    private class MonthViewHolder {
        TextView titleView;
        EventMonthViewHeaderView headerView;
        Tech149ScrollView scrollView;
        EventMonthViewGridView gridView;
    }


    // ------------------------------------------------------------------------
    // getMonthStart gets the Julian day where the month begins for a given
    // position or 0 if not available.
    // ------------------------------------------------------------------------

    private Integer getMonthStart(int position) {
        // Out-of-range positions yield day 0, which then goes into getGridStartJulianDay.
        if (position > monthStarts.size() - 1 || position < 0) return 0;
        return monthStarts.get(position);
    }


    // ------------------------------------------------------------------------
    // overlaps determines whether an instance has any overlap to a block of time.
    // ------------------------------------------------------------------------

    private boolean overlaps(PaddedInstance instance, long startTime, long endTime) {
        // Multiday pieces never count as overlapping here. The range is half-open: an instance
        // ending exactly at startTime, or starting exactly at endTime, is excluded.
        if (!instance.isNotMultidayPiece()) return false;

        long adjStart = instance.getAdjustedStart();
        long adjEnd = instance.getAdjustedEnd();

        if (adjEnd <= startTime) return false;        // clearly before the range
        if (adjStart >= endTime) return false;        // clearly after the range
        return true;                                  // must overlap somehow
    }


    // ------------------------------------------------------------------------
    // onGridCellTapped handles a tap on a grid cell or on an event in it.
    // ------------------------------------------------------------------------

    private void onGridCellTapped(WeekViewEvent event, int hitPosition, int gridPosition) {
        // hitPosition above 2 opens the day detail dialog instead of acting on an event. A miss
        // yields 0 and falls through.
        if (hitPosition > 2) {
            DialogFragment monthDetailDialog = GridViewDetailDialogFragment.newInstance(gridPosition);
            // Any exception from show is dropped, so a tap never crashes the pager.
            try {
                monthDetailDialog.show(activity.getSupportFragmentManager(), "gridViewDetail");
            }
            catch (Exception e) {
                // ignore failures to show the dialog
            }
            return;
        }

        // raise up the event action dialog for real events.

        if (event != null) {
            PaddedInstance instance = event.getInstance();
            if (instance == null) return;
            if (instance.getEvent() == null) return;

            if (instance.getViewType() == 4) {
                EventActions.showEventDetail(activity, "CalEventMonthViewAdapter", (instance.getEvent()));
            }
            else if (instance.getViewType() == 5) {
                ToDoActions.showActionDialog(activity, "CalEventMonthViewAdapter", instance);
            }
            else {
                EventActions2.showEventActions(activity, "CalEventMonthViewAdapter", instance, true);
            }
            return;
        }

        // open a new event fragment for this day when no event was hit.

        if (!EventUtil.hasTargetCalendar(activity)) {
            return;
        }

        Bundle params = new Bundle();
        params.putInt("MainActivity_fragmentNew", 15);
        // gridPosition comes from getDayAt and is sent as the julian day for the new event.
        params.putInt("MainActivity_eventJulianDay", gridPosition);
        EventBus.publish("event_fragment", params);
    }


    // ------------------------------------------------------------------------
    // create the views within the pager for a month grid and related fields.
    // ------------------------------------------------------------------------

    public View createView(Context context, ViewGroup parent) {

        View view = inflater.inflate(R.layout.item_cal_eventmonthview, parent, false);

        MonthViewHolder holder = new MonthViewHolder();
        holder.titleView = (TextView)view.findViewById(R.id.monthView_monthName);
        holder.headerView = (EventMonthViewHeaderView)view.findViewById(R.id.monthView_header);
        holder.scrollView = (Tech149ScrollView)view.findViewById(R.id.monthView_scrollView);
        holder.gridView = (EventMonthViewGridView)view.findViewById(R.id.monthView_grid);

        holder.gridView.setLayoutFlags(layoutFlags);
        holder.gridView.setFooterPadding(footerPadding);

        holder.gridView.setTodayColor(todayColor);
        holder.gridView.setTodayLabelColor(todayLabelColor);
        holder.gridView.setWeekendColor(weekendColor);
        holder.gridView.setWeekendLabelColor(weekendLabelColor);
        holder.gridView.setMoreEventsColor(moreEventsColor);
        // Compact layout is used unless flag 1 is set in layoutFlags.
        holder.gridView.setCompact(!Utility.hasFlag(layoutFlags, 1));
        // The header starts after the grid's label column, so day names line up with the cells.
        holder.headerView.setXOffset(holder.gridView.getLabelWidth());

        // The dark overrides run after the light colors are set, so they win. Moving them earlier
        // would lose them.
        if (DesignTheme.isDarkMode()) {
            holder.headerView.setBackgroundColor(ThemeColors.darkBackgroundColor);
            holder.gridView.setBackgroundColor(ThemeColors.darkBackgroundColor);
            holder.titleView.setTextColor(ThemeColors.darkTextColor);

            holder.headerView.setDateColor(ThemeColors.darkTextColor);
            holder.gridView.setLabelColor(ThemeColors.darkTextColor);
            holder.gridView.setTodayLabelColor(ThemeColors.darkTextColor);
            holder.gridView.setWeekendLabelColor(ThemeColors.darkTextColor);
            holder.gridView.setGridColor(ThemeColors.darkGridColor);
        }

        if (eventFontSize != 0) {
            holder.gridView.setEventFontSize(eventFontSize);
            holder.headerView.setEventFontSize(eventFontSize);
        }

        final Tech149ScrollView scrollView = holder.scrollView;
        final EventMonthViewGridView gridView = holder.gridView;

        GestureListenerGrid listenTap = new GestureListenerGrid(touchSlop, pagingTouchSlop, "CalEventMonthViewAdapter");
        listenTap.setListener(new GestureListenerGrid.GridEventListener() {
            @Override
            public void onGridEvent(MotionEvent e, int command) {
                // Touch coordinates are offset by the scroll position so hit testing uses grid
                // content coordinates.
                float x = e.getX() + scrollView.getScrollX();
                float y = e.getY() + scrollView.getScrollY();

                EventMonthViewGrid.HitResult hitResult = gridView.getEventAt(x, y);
                int position = gridView.getDayAt(x, y);
                int hitPosition = hitResult != null ? hitResult.eventIndex : 0;
                WeekViewEvent event = hitResult != null ? hitResult.event : null;
                onGridCellTapped(event, hitPosition, position);
            }
        });

        final GestureDetector gestureDetector = new GestureDetector(context, listenTap);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                return gestureDetector.onTouchEvent(e);
            }
        });

        view.setTag(holder);
        return view;
    }


    // ------------------------------------------------------------------------
    // bindView fills in a view when it is created or scrolled into view.
    // ------------------------------------------------------------------------

    public void bindView(int position, View view) {
        long t1 = System.currentTimeMillis();

        MonthViewHolder holder = (MonthViewHolder)view.getTag();

        Calendar calendar = Calendar.getInstance();
        int julianDay = CalendarUtil.getWeekStart(getMonthStart(position));
        long monthStart = CalendarUtil.julianDayToMillis(julianDay);

        // gather instances that fit the displayed grid. the grid can start/end in
        // adjacent months, so there are cells for those days too.

        int weekViewDays = DateBar.countVisibleDays(julianDay, 42);
        int instanceEndJulian = julianDay + weekViewDays;
        String viewType = "monthView";

        List<PaddedInstance> instanceList = Tech149Instance.getInstancesInRange(activity, viewType, userId, julianDay, instanceEndJulian, 0, 0);
        if (instanceList == null) {
            instanceList = new ArrayList<>();
        }
        Tech149Instance.addBirthdaysInRange(activity, userId, instanceList, julianDay, instanceEndJulian);
        Tech149Instance.addToDosInRange(activity, userId, instanceList, julianDay, instanceEndJulian);

        // loop through weekViewDays days starting with julianDay
        // go through each month day or pad days for adjacent months.

        DayCell[] dayCells = new DayCell[weekViewDays];
        int inSameMonth = 0;
        int[] weekViewDay = new int[weekViewDays];
        int[] gridDays = new int[weekViewDays];
        int[] gridFlags = new int[weekViewDays];
        String monthLabel = null;

        for(int n = 0; n < weekViewDays; n++) {

            // The date is rebuilt from monthStart plus n calendar days on each pass, so day
            // boundaries follow dates rather than fixed 24-hour steps.
            calendar.setTimeInMillis(monthStart);
            calendar.add(Calendar.DATE, n);
            int dayJulian = julianDay + n;

            dayCells[n] = new DayCell(activity, calendar.getTimeInMillis(), 2);
            weekViewDay[n] = calendar.get(Calendar.DAY_OF_MONTH);
            gridDays[n] = dayJulian;
            gridFlags[n] = 0;

            // inSameMonth flips at each day-of-month 1: on at the first 1st in the grid, off at
            // the next. Example: a grid starting Mar 29 flags Mar 29–31 as adjacent (4), clears
            // the flag from Apr 1, and sets it again from May 1.
            if (weekViewDay[n] == 1) inSameMonth = inSameMonth ^ 1;

            // set flags if today or weekend. set flags if adjacent month
            if (dayJulian == todayJulianDay) {
                gridFlags[n] = gridFlags[n] | 1;
            }
            else {
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
                    gridFlags[n] = gridFlags[n] | 2;
                }
            }
            if	(inSameMonth == 0) {
                gridFlags[n] = gridFlags[n] | 4;
            }

            // figure the month name to show
            if (monthLabel == null && weekViewDay[n] == 1 && inSameMonth != 0) {
                monthLabel = "";
                monthLabel += calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " ";
                monthLabel += calendar.get(Calendar.YEAR);
            }

            // special case - no instances

            if (instanceList.isEmpty()) continue;

            // add the instances overlapping this day to its cell.

            long dayStart = calendar.getTimeInMillis();
            long dayEnd = CalendarUtil.getDayEndMillis(dayStart);

            for (PaddedInstance instance : instanceList) {
                if (!overlaps(instance, dayStart, dayEnd)) continue;

                long adjStart = instance.getAdjustedStart();
                long adjEnd = instance.getAdjustedEnd();

                // at this point we know the instance has something to do with this day
                // so add a new event to the list and continue.

                int startMin = (int) ((adjStart - dayStart) / 60000);
                int endMin = (int) ((adjEnd - dayStart) / 60000);

                if (startMin < 0) startMin = 0;
                // Each day cell gets its own clamped piece. Instances without an event are skipped
                // after the range check.
                if (endMin > 1440) endMin = 1440;

                Tech149Event event = instance.getEvent();
                if (event == null) {
                    continue;
                }

                dayCells[n].addEvent(startMin, endMin, event.getDisplayColors(activity), instance);
            }
        }

        holder.gridView.setUseWordWrap(AppConfig.isLargeTablet(activity));
        holder.gridView.setEvents(dayCells, weekViewDay, gridDays, gridFlags);

        holder.titleView.setText(monthLabel == null ? "" : monthLabel);
        // Recycled pages keep their scroll offset, so each bind returns to the top.
        holder.scrollView.setScrollY(0);

        long t2 = System.currentTimeMillis();
        // Binds slower than 150 ms are logged with their position.
        if (t2 - t1 > 150) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"CalEventMonthViewAdapter", "bindView time=" + (t2 - t1) + " pos=" + position);
        }
    }


    public int getMonthJulianDay(int position) {
        return getMonthStart(position);
    }


    public void refreshToday() {
        // Only bindView reads todayJulianDay, so pages must rebind before the highlight moves.
        todayJulianDay = CalendarUtil.toJulianDay(System.currentTimeMillis());
    }


    // ------------------------------------------------------------------------
    // getMonthIndex gets the index in this adapter of the month containing the
    // julian day specified, or 0 if no month contains it.
    // ------------------------------------------------------------------------

    public int getMonthIndex(int julianDay) {

        // if julianDay falls within any two month starts, that's the month. if it
        // doesn't, fall back to the first position.

        int count = getCount();
        // The loop stops at count - 1, so only positions with a following month start can match. The
        // last month is checked against the start of the month after it.
        for(int n = 0; n < count - 1; n++) {
            if (julianDay >= getMonthStart(n) && julianDay < getMonthStart(n + 1))
                return n;
        }
        if (count > 0 && julianDay >= getMonthStart(count - 1)) {
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(CalendarUtil.julianDayToMillis(getMonthStart(count - 1)));
            end.add(Calendar.MONTH, 1);
            if (julianDay < CalendarUtil.toJulianDay(end.getTimeInMillis())) return count - 1;
        }

        return 0;
    }


    boolean isInRange(int julianDay) {
        // rebuildMonths must have run first, because on an empty list get(-1) throws. Both bounds
        // are exclusive.
        int lastMonthDay = monthStarts.get(monthStarts.size() - 1);
        return julianDay > firstMonthDay && julianDay < lastMonthDay;
    }


    // ------------------------------------------------------------------------
    // rebuildMonths recreates the list of month starts around the anchor day.
    // ------------------------------------------------------------------------

    public void rebuildMonths() {
        monthStarts.clear();
        firstMonthDay = -1;

        // The anchor is stepped back monthsBefore calendar months to land in the earliest month,
        // then snapped to that month's 1st.
        long time = CalendarUtil.julianDayToMillis(anchorJulianDay);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        day.add(Calendar.MONTH, -monthsBefore);

        int thisYear = day.get(Calendar.YEAR);
        int thisMonth = day.get(Calendar.MONTH);

        // clear() zeroes the time fields before set, so each start is midnight of the 1st.
        day.clear();
        day.set(thisYear, thisMonth, 1);

        int julianDay;

        // This yields monthsBefore + monthsAfter starts, 60 with the initial 24 and 36. getCount
        // stays 0 until this runs.
        for(int n = 0; n < monthsBefore + monthsAfter; n++) {
            julianDay = CalendarUtil.toJulianDay(day.getTimeInMillis());
            if (firstMonthDay == -1) firstMonthDay = julianDay;
            monthStarts.add(julianDay);
            day.add(Calendar.MONTH, 1);
        }
    }


    void loadMore(int type) {
        // -1 is passed as the position because only type 3 reads it.
        onLoadRequest(type, -1);
    }


    // ------------------------------------------------------------------------
    // onLoadRequest handles refresh, adding more months, that kind of thing.
    //    type 0 = refresh, 1 = previous, 2 = next, 3 = new position
    // ------------------------------------------------------------------------

    void onLoadRequest(int type, int newPosition) {

        if (type == 0) {
            refreshAll();
        }

        // if it's a brand new position, establish if that's in the list or if we
        // need to insert missing months before or after. for an insert, add the
        // months needed + 1 year, then shift the position in the view to keep
        // it in the same spot.

        if (type == 3) {

            int lastMonthDay = monthStarts.get(monthStarts.size() - 1);
            // newPosition is a julian day here. Days strictly inside the range return early and
            // skip notifyDataChanged.
            if (newPosition > firstMonthDay && newPosition < lastMonthDay) return;

            if (newPosition < firstMonthDay) {
                // Adds enough whole 30-day months to reach the day, plus a year of margin.
                // Example: 100 days before the first month adds 3 + 12 = 15 months.
                int numberToAdd = ((firstMonthDay - newPosition) / 30) + 12;
                monthsBefore += numberToAdd;
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"CalEventMonthViewAdapter", "adding in past=" + numberToAdd);
                rebuildMonths();
                // Prepending moves every existing page up by numberToAdd, and shifting keeps the
                // current page in view. Appending months needs no shift.
                shiftPositions(numberToAdd);
            }

            if (newPosition > lastMonthDay) {
                int numberToAdd = ((newPosition - lastMonthDay) / 30) + 12;
                monthsAfter += numberToAdd;
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"CalEventMonthViewAdapter", "adding in future=" + numberToAdd);
                rebuildMonths();
            }
        }

        // they're scrolling to the end of the line. add a year to the end and
        // rebuild the pager.

        if (type == 2) {
            monthsAfter += 12;
            rebuildMonths();
        }

        if (type == 1) {
            monthsBefore += 12;
            rebuildMonths();
            // Twelve months are prepended, so existing positions move up by 12.
            shiftPositions(12);
        }

        super.notifyDataSetChanged();
    }
}
