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

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventActions;
import com.oblavia.android.apps.live.calutil.EventActions2;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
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
import com.oblavia.android.apps.live.widget.EventWeekViewGrid;
import com.oblavia.android.apps.live.widget.EventWeekViewGridView;
import com.oblavia.android.apps.live.widget.MainNavigationBar;
import com.oblavia.android.apps.live.widget.RecyclingPagerAdapter;
import com.oblavia.android.apps.live.widget.Tech149ScrollView;
import com.oblavia.android.apps.live.widget.WeekViewEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A RecyclingPagerAdapter for the week view of the day events calendar.
 */
public class CalEventWeekViewAdapter extends RecyclingPagerAdapter
{
	private class WeekViewHolder
	{
		TextView dateHeader;
		TextView weekHeader;
		Tech149ScrollView scrollView;
		EventWeekViewGridView grid;
	}

	private MainActivity activity;
	private final LayoutInflater inflater;
	private static String weekHeaderFormat;
	private int touchSlop;
	private int pagingTouchSlop;
	private int footerPadding;
	private int layoutFlags;
	private int eventFontSize;
	private int todayColor;
	private int weekendColor;
	private int todayLabelBackground;
	private int todayLabelColor;
	private int weekendLabelBackground;
	private int weekendLabelColor;
	private int gridColor;
	private int labelColor;
	private int summaryColor;
	private int todayJulianDay;
	private int anchorJulianDay;
	private List<Integer> julianDays;
	private int rangeStart;
	private int weeksBefore;
	private int weeksAfter;
	private long userId;

	CalEventWeekViewAdapter(MainActivity activity, int anchorJulianDay)
	{
		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewConfiguration config = ViewConfiguration.get(this.activity);
		pagingTouchSlop = config.getScaledPagingTouchSlop();
		touchSlop = config.getScaledTouchSlop();

		// leaving room for the bottom bar
		footerPadding = (int) (
			MainNavigationBar.getBarHeight(activity) *
			AppConfig.getDensity());

		// appearance
		layoutFlags = DesignTheme.getWeekViewLayoutFlags(activity);
		eventFontSize = DesignTheme.getAppWeekViewSize(activity);
		todayColor = DesignTheme.getGridViewTodayColor();
		weekendColor = DesignTheme.getGridViewWeekendColor();
		int defColor = ThemeColors.defaultForeground;

		todayLabelBackground = DesignTheme.getListTodayHeaderColor();
		todayLabelColor = DesignTheme.resolveListTodayHeaderColor(defColor);

		weekendLabelBackground = DesignTheme.getListWeekendHeaderColor();
		weekendLabelColor = DesignTheme.resolveListWeekendHeaderColor(defColor);

		gridColor = DesignTheme.getListWeekDayHeaderColor();
		labelColor = DesignTheme.resolveListWeekDayHeaderColor(defColor);

		summaryColor = DesignTheme.getBasePrimaryColor();

		// initialize and load list of day codes we can display
		todayJulianDay = CalendarUtil.toJulianDay(System.currentTimeMillis());
		this.anchorJulianDay = anchorJulianDay;
		julianDays = new ArrayList<Integer>();
		rangeStart = -1;
		weeksBefore = 24; // run back six months, plenty
		weeksAfter = 36; // run ahead nine months

		// localized strings
		Tech149Session session = Tech149Session.getActiveSession();
		if (session == null)
			return;
		userId = session.getUserId();
		if (weekHeaderFormat == null)
			weekHeaderFormat = this.activity.getResources().getString(
				R.string.calEventList_weekHeader);
	}

	public void bindWeekRow(int position, View view)
	{
		// grab views
		WeekViewHolder holder = (WeekViewHolder) view.getTag();

		// establish the range
		Calendar calendar = Calendar.getInstance();
		int julianDay = julianDayAt(position);
		int julianDayLast = julianDay + 7;
		long startTime = CalendarUtil.julianDayToMillis(julianDay);
		long endTime = CalendarUtil.julianDayToMillis(julianDayLast - 1);
		calendar.setTimeInMillis(startTime);
		int weekNumber = calendar.get(Calendar.WEEK_OF_YEAR);
		int startYear = calendar.get(Calendar.YEAR);
		calendar.setTimeInMillis(endTime);
		boolean showYear = startYear != calendar.get(Calendar.YEAR);
		String dateText = EventDateTimeText.formatDate(
			startTime,
			showYear);
		dateText = Utility.joinNonEmpty(dateText,
			EventDateTimeText.formatDate(endTime, true), " - ");
		holder.dateHeader.setTag(julianDay);
		holder.dateHeader.setText(dateText);
		holder.weekHeader.setText(
			String.format(Locale.US, weekHeaderFormat, weekNumber));

		// query events
		List<PaddedInstance> dayEvents = Tech149Instance.getInstancesInRange(
			activity, "weekView", userId,
			julianDay, julianDayLast, 0, 0);
		if (dayEvents == null)
			dayEvents = new ArrayList<PaddedInstance>();

		// expand multiday events
		Tech149Instance.expandMultiday(activity, userId, dayEvents, julianDay, julianDayLast);

		Tech149Instance.addBirthdaysInRange(activity, userId, dayEvents, julianDay, julianDayLast);

		// prepare week view
		DayCell[] weekPlans = new DayCell[7];
		int[] julianDays = new int[7];
		int[] cellFlags = new int[7];
		for (int i = 0; i < 7; i++)
		{
			// create the day view
			calendar.setTimeInMillis(startTime);
			calendar.add(Calendar.DATE, i);
			int day = julianDay + i;
			weekPlans[i] = new DayCell(
				activity, calendar.getTimeInMillis(),
				1);
			julianDays[i] = day;
			cellFlags[i] = 0;
			// flag 1 marks today, flag 2 the weekend
			if (day == todayJulianDay)
				cellFlags[i] |= 1;
			else
			{
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				if (dayOfWeek == Calendar.SATURDAY ||
						dayOfWeek == Calendar.SUNDAY)
					cellFlags[i] |= 2;
			}

			// load it up
			if (!dayEvents.isEmpty())
			{
				long dayStart = calendar.getTimeInMillis();
				long dayEnd = CalendarUtil.getDayEndMillis(dayStart);
				for (PaddedInstance inst : dayEvents)
				{
					if (!overlaps(inst, dayStart, dayEnd))
						continue;
					int startMinute = (int) ((inst.getAdjustedStart() - dayStart) / 60000);
					int endMinute = (int) ((inst.getAdjustedEnd() - dayStart) / 60000);
					if (startMinute < 0)
						startMinute = 0;
					if (endMinute > 24 * 60)
						endMinute = 24 * 60;
					Tech149Event event = inst.getEvent();
					if (event == null)
						continue;
					weekPlans[i].addEvent(startMinute, endMinute, event.getDisplayColors(activity), inst);
				}
			}
		}
		holder.grid.setEvents(weekPlans, julianDays, cellFlags);

		// reset position as pages are recycled
		holder.scrollView.setScrollY(0);
	}

	/**
	 * Returns the Julian day code for the days beginning the week for the
	 * specified position.
	 * @param position position in recycling pager adapter
	 * @return julian day
	 */
	public int getJulianDay(int position)
	{
		return julianDayAt(position);
	}

	/**
	 * Returns the position for the specified Julian day code.
	 * @param julianDay julian day
	 * @return position in recycling pager adapter
	 */
	public int positionForJulianDay(int julianDay)
	{
		// look for weeks array containing julian day
		int jd = -1;
		for (int i = 0, j = getCount(); i < j - 1; i++)
		{
			if (julianDay < julianDayAt(i) ||
					julianDay >= julianDayAt(i + 1))
				continue;
			jd = i;
			break;
		}
		return jd >= 0 ? jd : 0;
	}

	/**
	 * Returns the Julian day for the days beginning the week for the specified
	 * position.
	 * @param position position in recycling pager adapter
	 * @return Julian day
	 */
	private Integer julianDayAt(int position)
	{
		if (position > julianDays.size() - 1 || position < 0)
			return 0;
		return julianDays.get(position);
	}

	private boolean overlaps(PaddedInstance event, long start, long end)
	{
		// ensure we only process expanded multi-day pieces once
		if (!event.isNotMultidayPiece())
			return false;

		// check time range
		long eventStart = event.getAdjustedStart();
		return event.getAdjustedEnd() > start && eventStart < end;
	}

	/**
	 * Indicates if the specified Julian day code is valid (we display plans for
	 * the day).
	 * @param julianDay julian day
	 * @return true if in range
	 */
	public boolean isInRange(int julianDay)
	{
		int jdLast = julianDays.get(julianDays.size() - 1);
		return julianDay > rangeStart && julianDay < jdLast;
	}

	private void onGridTapped(WeekViewEvent event, int cellType, int cell)
	{
		// day view?
		if (cellType > 2)
		{
			GridViewDetailDialogFragment dateView =
				GridViewDetailDialogFragment.newInstance(cell);
			dateView.show(activity.getSupportFragmentManager(),
				"gridViewDetail");
		}
		else if (event != null && cellType <= 2)
		{
			PaddedInstance inst = event.getInstance();
			if (inst == null)
				return;

			Tech149Event event2 = inst.getEvent();
			if (event2 == null)
				return;

			// event view
			if (inst.getViewType() == 4)
				EventActions.showEventDetail(activity, "CalEventWeekViewAdapter", event2);
			else if (inst.getViewType() == 5)
				ToDoActions.showActionDialog(activity, "CalEventWeekViewAdapter", inst);
			else
				EventActions2.showEventActions(activity, "CalEventWeekViewAdapter", inst, true);
		}

		// nope, open the event fragment for the tapped day
		else if (EventUtil.hasTargetCalendar(activity))
		{
			Bundle bundle = new Bundle();
			bundle.putInt(
				"MainActivity_fragmentNew",
				15);
			bundle.putInt(
				"MainActivity_eventJulianDay",
				cell);
			EventBus.publish("event_fragment", bundle);
		}
	}

	/**
	 * Refresh the list of days for the specified reason.
	 * @param reason refresh reason
	 */
	void refresh(int reason)
	{
		refreshAround(reason, -1);
	}

	/**
	 * Refresh the list of days for the specified reason and Julian day.
	 * @param reason refresh reason
	 * @param day Julian day to ensure is in range
	 */
	void refreshAround(int reason, int day)
	{
		// rebuild our day list
		if (reason == 0)
			refreshAll();
		if (reason == 3)
		{
			// support extending week map
			int jdLast = julianDays.get(julianDays.size() - 1);
			if (day > rangeStart && day < jdLast)
				return;
			if (day < rangeStart)
			{
				int weeksBack = (rangeStart - day) / 7 +
					12;
				weeksBefore += weeksBack;
				DebugLog.log(
					DebugLog.LogCategory.LIFECYCLE,
					"CalEventWeekViewAdapter", "adding in past=" + weeksBack);
				rebuildJulianDays();
				shiftPositions(weeksBack);
			}
			if (day > jdLast)
			{
				int weeksTow = (day - jdLast) / 7 +
					12;
				weeksAfter += weeksTow;
				DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
					"CalEventWeekViewAdapter", "adding in future=" + weeksTow);
				rebuildJulianDays();
			}
		}
		if (reason == 2)
		{
			weeksAfter += 12;
			rebuildJulianDays();
		}
		if (reason == 1)
		{
			weeksBefore += 12;
			rebuildJulianDays();
			shiftPositions(12);
		}

		// kick it off
		super.notifyDataSetChanged();
	}

	/**
	 * Refreshes the Julian day for today.
	 */
	void refreshToday()
	{
		todayJulianDay = CalendarUtil.toJulianDay(System.currentTimeMillis());
	}

	/**
	 * Rebuilds the Julian day code array; range is before and after the
	 * anchor Julian day.
	 */
	void rebuildJulianDays()
	{
		// create list of days to iterate through
		julianDays.clear();
		rangeStart = CalendarUtil.getWeekStart(anchorJulianDay - weeksBefore * 7);

		// create list of week rows
		Calendar calendar = Calendar.getInstance();
		long startTime = CalendarUtil.julianDayToMillis(rangeStart);
		calendar.setTimeInMillis(startTime);
		for (int i = 0; i < weeksBefore + weeksAfter; i++)
		{
			int julianDay = CalendarUtil.toJulianDay(calendar.getTimeInMillis());
			julianDays.add(julianDay);
			calendar.add(Calendar.DATE, 7);
		}
	}

	/**
	 * Callback to return the number of items in the data set.
	 * @return number of views
	 */
	@Override
	public int getCount()
	{
		return julianDays.size();
	}

	/**
	 * Creates a new view.
	 * @param context context for the gesture detector
	 * @param parent parent view
	 * @return view group
	 */
	public View createView(Context context, ViewGroup parent)
	{
		// use adapter layout and store child view references in a holder
		View view = inflater.inflate(
			R.layout.item_cal_eventweekview, parent, false);
		WeekViewHolder holder = new WeekViewHolder();
		holder.dateHeader = (TextView) view.findViewById(R.id.weekView_dateHeader);
		holder.weekHeader = (TextView) view.findViewById(R.id.weekView_weekHeader);
		holder.scrollView = (Tech149ScrollView) view.findViewById(R.id.weekView_scrollView);
		holder.grid = (EventWeekViewGridView) view.findViewById(R.id.weekView_grid);

		// style it
		holder.grid.setLayoutFlags(layoutFlags);
		holder.grid.setFooterPadding(footerPadding);
		holder.grid.setSummaryColor(summaryColor);
		holder.grid.setTodayColor(todayColor);
		holder.grid.setWeekendColor(weekendColor);
		if (DesignTheme.isDarkMode())
		{
			holder.grid.setBackgroundColor(ThemeColors.darkBackgroundColor);
			holder.dateHeader.setTextColor(ThemeColors.darkTextColor);
			holder.weekHeader.setTextColor(ThemeColors.darkTextColor);
			holder.grid.setLabelColor(ThemeColors.darkTextColor);
			holder.grid.setTodayLabelColor(ThemeColors.darkTextColor);
			holder.grid.setGridColor(ThemeColors.darkGridColor);
		}
		else
		{
			holder.grid.setGridColor(gridColor);
			holder.grid.setLabelColor(labelColor);
			holder.grid.setTodayLabelColor(todayLabelColor);
			holder.grid.setTodayLabelBackground(todayLabelBackground);
			holder.grid.setWeekendLabelColor(weekendLabelColor);
			holder.grid.setWeekendLabelBackground(weekendLabelBackground);
		}
		if (eventFontSize != 0)
			holder.grid.setEventFontSize(eventFontSize);

		// grid gesture events
		final Tech149ScrollView scrollView = holder.scrollView;
		final EventWeekViewGridView grid = holder.grid;
		GestureListenerGrid gridListener = new GestureListenerGrid(
			touchSlop, pagingTouchSlop, "CalEventWeekViewAdapter");
		gridListener.setListener(new GestureListenerGrid.GridEventListener()
		{
			@Override
			public void onGridEvent(MotionEvent evt, int tapType)
			{
				float x = evt.getX() + scrollView.getScrollX();
				float y = evt.getY() + scrollView.getScrollY();
				EventWeekViewGrid.HitResult result = grid.getEventAt(x, y);
				int cell = grid.getCellIndexAt(x, y);
				int cellType = result != null ? result.position : 0;
				WeekViewEvent event = result != null ? result.event : null;
				onGridTapped(event, cellType, cell);
			}
		});
		final GestureDetector gestureDetector =
			new GestureDetector(context, gridListener);

		holder.scrollView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (gestureDetector.onTouchEvent(event))
					return true;
				return false;
			}
		});

		// date header click
		holder.dateHeader.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (view == null || view.getTag() == null)
					return;
				Object tag = view.getTag();
				if (!(tag instanceof Integer))
					return;
				CalDateBarDialogFragment fragment =
					CalDateBarDialogFragment.newInstance((Integer) tag);
				fragment.show(activity.getSupportFragmentManager(), "calDateBarDialog");
			}
		});

		// out we go with this!
		view.setTag(holder);
		return view;
	}

	/**
	 * Callback to return the view for the specified position in the data set.
	 * @param position position in iterator
	 * @param view old view; can be null
	 * @param parent parent view
	 * @return view group
	 */
	@Override
	public View createView(int position, View view, ViewGroup parent)
	{
		if (view == null)
			view = createView(activity, parent);
		bindWeekRow(position, view);
		return view;
	}

	/**
	 * Returns true if the view specified for the specific item in the list
	 * needs to be refreshed.
	 * @param position item position
	 * @param view existing view
	 * @param param any additional async parameter
	 * @return true if needs refresh
	 */
	@Override
	public boolean shouldRefresh(int position, View view, long param)
	{
		if (view == null || view.getTag() == null)
			return false;
		Object tag = view.getTag();
		if (!(tag instanceof WeekViewHolder))
			return false;
		EventWeekViewGridView grid = ((WeekViewHolder) tag).grid;
		if (grid == null)
			return false;
		return grid.hasEventAt(param);
	}
}
