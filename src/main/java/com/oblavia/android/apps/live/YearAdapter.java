/*
 * Pages through calendar years 2000 to 2029, each page showing its twelve months as small date
 * grids in three columns, or four when compact. loadYears fills the year list and must run before
 * any page is bound, since the list starts empty. createView inflates or reuses a page, and
 * bindYear fills it: it takes the year's event days from the cache or asks for them to be loaded,
 * then hands the year to a nested month adapter. That adapter builds a 42-cell grid of day
 * numbers, Julian days and flag bits per month. A month tap publishes a request to open the month
 * view at that month. Today's Julian day and both colors are fixed at construction, and the month
 * cell height comes from a screen height cached on first use.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EvUtilLoadInstances;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.widget.DateBar;
import com.oblavia.android.apps.live.widget.MainNavigationBar;
import com.oblavia.android.apps.live.widget.RecyclingPagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class YearAdapter extends RecyclingPagerAdapter {
    private MainActivity activity;
    private final LayoutInflater inflater;
    /**
     * Space each month row needs beyond its date grid: one line of size-12 text plus 6dp, plus
     * another 8dp on tablets. It is subtracted from every computed cell height.
     */
    private float extraHeight;
    private List<YearData> years;
    /**
     * -1 marks the value as not yet measured. Once set it is never recomputed, so it stays at the
     * first measured frame height for the life of the adapter.
     */
    private float availableHeightCache = -1;
    private int busyColor;
    private int todayColor;
    /**
     * Read once here, so "today" in the grids is the day the adapter was created.
     */
    private int todayJulianDay;
    private boolean compact;
    private int columnCount;

    YearAdapter(MainActivity activity, boolean compact) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        extraHeight = Utility.getTextLineHeight(12);
        extraHeight += AppConfig.getDensity() * 6;
        if (AppConfig.isTablet(this.activity)) {
            extraHeight += AppConfig.getDensity() * 8;
        }
        todayJulianDay = CalendarUtil.toJulianDay(System.currentTimeMillis());
        years = new ArrayList<>();
        todayColor = DesignTheme.getPrimaryColorForDialog();
        busyColor = DesignTheme.getThemeColor();
        this.compact = compact;
        // Twelve months in 4 columns make 3 rows, and in 3 columns make 4 rows. The spacing and
        // height code relies on this split.
        this.columnCount = (compact) ? 4 : 3;
    }

    /**
     * Returns null for any position outside the list, including every position before loadYears
     * has run.
     */
    private YearData getYear(int position) {
        if (position <= years.size() - 1 && position >= 0)
            return years.get(position);
        return null;
    }

    private float getAvailableHeight() {
        // Takes the visible frame height and subtracts fixed density-scaled bands and one size-22
        // text line. For example, with a frame of 1600px at density 2, it subtracts 96, 40 and 24
        // (plus 16 on tablets) and the text line height.
        if (availableHeightCache != -1) return availableHeightCache;

        availableHeightCache = Utility.getVisibleFrameHeight(activity);
        availableHeightCache -= 48 * AppConfig.getDensity();
        availableHeightCache -= 20 * AppConfig.getDensity();
        availableHeightCache -= Utility.getTextLineHeight(22);
        availableHeightCache -= 12 * AppConfig.getDensity();

        if (AppConfig.isTablet(activity)) {
            availableHeightCache -= 8 * AppConfig.getDensity();
        }

        return availableHeightCache;
    }

    /**
     * time is the start of the year, so setting MONTH lands on day 1 of that month. The Julian day
     * of that date is sent with the month view id, and no back-stack entry is added.
     */
    private void openEventMonth(long time, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.MONTH, month);
        Bundle bundle = new Bundle();
        // 25: month view fragment
        bundle.putInt("MainActivity_fragmentNew", 25);
        bundle.putInt("MainActivity_eventJulianDay",
                CalendarUtil.toJulianDay(calendar.getTimeInMillis()));
        bundle.putBoolean("MainActivity_fragmentAddBackStack", false);
        EventBus.publish("event_fragment", bundle);
    }

    /**
     * One page's year and its first and last Julian day, inclusive. eventDays holds the numbers
     * matched against Calendar.DAY_OF_YEAR in fillMonth.
     */
    private class YearData {
        int year;
        int startJulianDay;
        int endJulianDay;
        List<Integer> eventDays;

        private YearData(int year, int start, int end) {
            this.year = year;
            this.startJulianDay = start;
            this.endJulianDay = end;
            eventDays = new ArrayList<>();
        }
    }

    /**
     * Expects a valid position; the view's tag must be the YearHolder that createYearView set.
     */
    public void bindYear(int position, View view) {
        YearData year = getYear(position);
        final int start = year.startJulianDay;
        final int end = year.endJulianDay;

        String yearTitle = String.valueOf(year.year);
        List<Integer> eventMarkers = year.eventDays;

        // If the cache already covers this year's range, the event days are taken now. Otherwise a
        // load is only queued, so this bind draws no event flags because eventDays stays empty.
        if (eventMarkers == null || eventMarkers.isEmpty()) {
            if (EvUtilLoadInstances.hasDays(start, end)) {
                year.eventDays = EvUtilLoadInstances.getDays(start, end);
            } else {
                EvUtilLoadInstances.enqueueLoad(activity, start, end, 0, start);
            }
        }

        YearHolder holder = (YearHolder) view.getTag();
        holder.yearName.setText(yearTitle);
        holder.adapter.setYear(year);
        holder.adapter.notifyDataSetChanged();
        // The listener is replaced on every bind and captures this year's start, so a reused page
        // opens months of the year it now shows.
        holder.adapter.setOnMonthClickListener(new OnMonthClickListener() {
            @Override
            public void onMonthClick(int monthIndex) {
                long millis = CalendarUtil.julianDayToMillis(start);
                openEventMonth(millis, monthIndex);
            }
        });
    }

    public int getYearStartJulianDay(int position) {
        YearData year = getYear(position);

        if (year != null)
            return year.startJulianDay;
        else
            return 0;
    }

    /**
     * Linear scan over the inclusive ranges. A day outside 2000–2029 yields 0, the first page, not
     * -1.
     */
    public int findYearPosition(int julianDay) {
        int answer = -1;
        final int numYears = getCount();

        for (int i = 0; i < numYears; i++) {
            YearData data = getYear(i);

            if (data != null) {
                if (julianDay >= data.startJulianDay && julianDay <= data.endJulianDay) {
                    answer = i;
                    break;
                }
            }
        }

        return (answer >= 0) ? answer : 0;
    }

    /**
     * Each page owns its own month grid and adapter, and the holder is stored as the tag so that
     * bindYear can reach them on reuse.
     */
    public View createYearView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_cal_eventyearview, parent, false);
        YearHolder holder = new YearHolder();
        holder.yearName = (TextView) view.findViewById(R.id.yearView_yearName);
        holder.monthList = (RecyclerView) view.findViewById(R.id.yearView_recyclerView);
        holder.monthList.setLayoutManager(new GridLayoutManager(activity, columnCount));
        holder.monthList.addItemDecoration(new SpacingDecoration());
        holder.adapter = new YearMonthAdapter();
        holder.monthList.setAdapter(holder.adapter);

        if (DesignTheme.isDarkMode()) {
            holder.yearName.setTextColor(ThemeColors.darkTextColor);
        }

        view.setTag(holder);
        return view;
    }

    public void loadYears() {
        years.clear();
        Calendar calendar = Calendar.getInstance();
        // Clearing zeroes the time fields, so each start is midnight on January 1 and not the
        // current time of day.
        calendar.clear();

        for (int i = 2000; i < 2030; i++) {
            calendar.set(i, Calendar.JANUARY, 1);
            int start = CalendarUtil.toJulianDay(calendar.getTimeInMillis());
            calendar.add(Calendar.YEAR, 1);
            // One year forward then one day back gives December 31, with leap years handled by
            // Calendar; e.g. 2024 runs from Jan 1 to Dec 31, 2024.
            calendar.add(Calendar.DATE, -1);
            int end = CalendarUtil.toJulianDay(calendar.getTimeInMillis());
            years.add(new YearData(i, start, end));
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return years.size();
    }

    @Override
    public View createView(int position, View convertView,
                                ViewGroup container) {

        // A recycled view is rebound instead of inflated again.
        if (convertView == null) {
            convertView = createYearView(container);
        }

        bindYear(position, convertView);
        return convertView;
    }

    private class YearHolder {
        TextView yearName;
        RecyclerView monthList;
        YearMonthAdapter adapter;
    }

    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // extra bottom space for the last row, so it is not hidden by the navigation bar
            if (parent.getChildAdapterPosition(view) > 11 - columnCount) {
                outRect.set(0, 0, 0,
                        (int) ((MainNavigationBar.getBarHeight(parent.getContext()) + 8) * AppConfig.getDensity()));
            }
        }
    }

    private interface OnMonthClickListener {
        void onMonthClick(int position);
    }

    private class YearMonthAdapter extends RecyclerView.Adapter<YearMonthAdapter.MonthHolder> {
        private OnMonthClickListener listener;
        /**
         * Filled by setYear; onBindViewHolder reads these slots, so a bind before setYear would
         * find them null.
         */
        private MonthData months[] = new MonthData[12];

        private class MonthData {
            String title = null;
            /**
             * 42 cells give six weeks of seven days, enough for any month whose grid starts in the
             * week containing its first day.
             */
            DateBar.DayEvents dayBars[] = new DateBar.DayEvents[42];
            int dayOfMonth[] = new int[42];
            int julianDays[] = new int[42];
            int dayFlags[] = new int[42];
        }

        /**
         * The grid starts at the week start of startDay, and the calendar is moved there so that
         * DAY_OF_MONTH and DAY_OF_YEAR follow the cells. The calendar is left moved on return.
         */
        private void fillMonth(Calendar calendar, MonthData month, int startDay, List<Integer> daysWithEvents) {
            int startJulianDay = CalendarUtil.getWeekStart(startDay);
            calendar.setTimeInMillis(CalendarUtil.julianDayToMillis(startJulianDay));

            boolean inMonth = false;
            int julianDay, dayOfYear;

            for (int i = 0; i < 42; i++) {
                julianDay = startJulianDay + i;
                month.dayBars[i] = null;
                month.dayOfMonth[i] = calendar.get(Calendar.DAY_OF_MONTH);
                month.julianDays[i] = julianDay;
                month.dayFlags[i] = 0;

                if (month.dayOfMonth[i] == 1) {
                    // Each day numbered 1 flips the flag. For example, if the grid starts four
                    // days before the 1st, cells 0–3 stay outside, the 1st turns inMonth on, and
                    // the next month's 1st turns it off again.
                    inMonth = !inMonth;
                }

                if (!inMonth) {
                    // day outside the displayed month
                    month.dayFlags[i] |= 4;
                } else {
                    dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

                    if (julianDay == todayJulianDay) {
                        // today
                        month.dayFlags[i] |= 1;
                    }

                    // Matched by day of year rather than Julian day, so daysWithEvents must hold
                    // day-of-year numbers.
                    if (daysWithEvents.contains(dayOfYear)) {
                        // day has events
                        month.dayFlags[i] |= 0x20;
                    }
                }

                // The calendar must advance in step with julianDay, or the day numbers and flags
                // would drift from the cells.
                calendar.add(Calendar.DATE, 1);
            }
        }

        private synchronized void setYear(YearData year) {
            if (year == null) return;
            int julianDay = year.startJulianDay;
            long year_startTime = CalendarUtil.julianDayToMillis(julianDay);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(year_startTime);

            // Month i is titled from the calendar while it still sits on that month's first day.
            // fillMonth then moves the calendar, so the next month's start is rebuilt from the
            // year start plus i+1 months instead of being carried over.
            for (int i = 0; i < 12; i++) {
                months[i] = new MonthData();
                months[i].title = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG_FORMAT, Locale.getDefault());
                fillMonth(calendar, months[i], julianDay, year.eventDays);
                calendar.setTimeInMillis(year_startTime);
                calendar.add(Calendar.MONTH, i + 1);
                julianDay = CalendarUtil.toJulianDay(calendar.getTimeInMillis());
            }

            notifyDataSetChanged();
        }

        private class MonthHolder extends RecyclerView.ViewHolder {
            TextView monthName;
            DateBar dateBar;

            private MonthHolder(View itemView) {
                super(itemView);
                monthName = (TextView) itemView.findViewById(R.id.yearViewItem_monthName);
                dateBar = (DateBar) itemView.findViewById(R.id.yearViewItem_dateBar);
                dateBar.setShowOtherMonthDays(false);
                dateBar.setNumberStyle(20, 6, 2);

                if (DesignTheme.isDarkMode()) {
                    monthName.setTextColor(ThemeColors.darkTextColor);
                    dateBar.setDayNumberColor(ThemeColors.darkTextColor);
                    dateBar.setHeaderColor(ThemeColors.darkHeader);
                } else {
                    dateBar.setDayNumberColor(ThemeColors.textColor);
                    dateBar.setHeaderColor(ThemeColors.secondaryTextColor);
                }

                dateBar.setDayBusyColor(busyColor);
                dateBar.setTodayColor(todayColor);

                dateBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The adapter position is the month index 0–11, which openEventMonth uses
                        // directly as Calendar.MONTH.
                        int position = getAdapterPosition();
                        listener.onMonthClick(position);
                    }
                });

                float padding = (AppConfig.isTablet(activity) ? 12 : 4) * AppConfig.getDensity();

                // Because compact always implies 4 columns, this branch fixes a height only on
                // tablets, dividing by the 3 rows. Phones in compact mode keep the grid's own
                // height. For example, a non-compact phone with an available height of 1200px at
                // density 2 gets (1200 − 8) / 4 = 298px, minus extraHeight.
                if (compact || columnCount != 3) {
                    if (AppConfig.isTablet(activity) && columnCount == 4) {
                        float height = (getAvailableHeight() - padding) / 3;
                        height -= extraHeight;
                        dateBar.setContentHeight((int) height);
                    }
                } else {
                    float height = (getAvailableHeight() - padding) / 4;
                    height -= extraHeight;
                    dateBar.setContentHeight((int) height);
                }
            }
        }

        @Override
        public MonthHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_cal_eventyearview_datebar, parent, false);
            return new MonthHolder(view);
        }

        @Override
        public void onBindViewHolder(final MonthHolder holder, int position) {
            // Positions 0–11 map straight onto months[], matching getItemCount.
            MonthData month = months[position];
            holder.dateBar.setData(month.dayBars, month.dayOfMonth,
                    month.julianDays, month.dayFlags);
            holder.monthName.setText(month.title);
        }

        public void setOnMonthClickListener(OnMonthClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return 12;
        }
    }
}
