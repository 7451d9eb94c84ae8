/*
 * Builds a pager of date bars from a reference Julian day: each page is either one week (7 cells)
 * or one month grid (42 cells), and `items` holds the first Julian day shown on each page.
 * `rebuildPositions` fills `items`, `count`, `startValue` and, in month mode, `monthStarts`;
 * `setMode` runs it after discarding cached views, but the constructor does not, so `getCount` is
 * 0 until it is called. `bindView` turns a page's start day into day numbers, a month-year heading
 * and per-day flags for today, the selected day and alternating-month shading.
 * `getSectionForPosition` maps a day back to its page, and the touch helpers hit-test the date bar
 * of a page view that is already built.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.widget.DateBar;
import com.oblavia.android.apps.live.widget.RecyclingPagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Date view adapter.
 */
public class CalEventDateAdapter extends RecyclingPagerAdapter {

	// 0 = week pages, 1 = month pages
	private int mode;
	/**
	 * Julian day of the current time, taken once at construction; only a day equal to it gets the
	 * today flag.
	 */
	private int todayValue;
	/**
	 * Julian day to highlight; -1 matches no day.
	 */
	private int selectedDate;
	/**
	 * Julian day that the page range is built around.
	 */
	private int referenceTime;
	private int todayColor;
	/**
	 * -1 leaves the title at its layout size and makes measureHeight use a fixed 22 density-scaled
	 * height.
	 */
	private int textSize;
	private List<Integer> items;
	/**
	 * Julian day that the first page starts on; getSectionForPosition counts weeks from it in week
	 * mode.
	 */
	private int startValue;
	/**
	 * In month mode, the Julian day of the first of each page's month, at the same index as
	 * `items`.
	 */
	private int[] monthStarts;
	private final LayoutInflater inflater;
	private int count;
	private int yearsBack;
	private int yearsAhead;

	/**
	 * Shared by all instances and loaded from resources by the first constructor only.
	 */
	private static String monthYearFormat;

	private class ViewHolder {
		DateBar dateBar;
		TextView titleView;
	}

	CalEventDateAdapter(Context context, int time) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.mode = 0;
		this.todayValue = CalendarUtil.toJulianDay(System.currentTimeMillis());
		this.referenceTime = time;
		this.selectedDate = -1;

		if (monthYearFormat == null) {
			monthYearFormat = context.getResources().getString(R.string.calEventList_monthYearHeader);
		}

		this.textSize = -1;

		this.items = new ArrayList<Integer>();
		this.startValue = -1;
		this.count = 0;
		this.yearsBack = 2;
		this.yearsAhead = 3;
		this.monthStarts = null;

		this.todayColor = DesignTheme.getPrimaryColorForDialog();
	}

	public void rebuildPositions() {
		this.items.clear();
		int years = this.yearsBack + this.yearsAhead;

		if (this.mode == 0) {
			// Each year back is taken as 365 days, so with 2 years the range starts 730 days
			// before the reference day.
			final int day = this.referenceTime - (this.yearsBack * 365); // substract #years from reference time
			final int val = this.startValue = CalendarUtil.getWeekStart(day);

			// With 2 years back and 3 ahead, this makes 5 * 52 = 260 consecutive weeks, each start
			// 7 days after the previous one.
			for (int i = 0; i < (years * 52); i++) {
				this.items.add(Integer.valueOf(val + (i * 7)));
			}
		} else if (mode == 1) {
			this.startValue = -1;

			final long millis = CalendarUtil.julianDayToMillis(this.referenceTime - (this.yearsBack * 365));
			final Calendar calend = Calendar.getInstance();
			calend.setTimeInMillis(millis);

			int year = calend.get(Calendar.YEAR);
			int month = calend.get(Calendar.MONTH);

			// Makes one page per month, 60 with the default years, starting with the month that
			// contains the day 730 days before the reference.
			this.monthStarts = new int[years * 12];
			for (int i = 0; i < (years * 12); i++) {
				// Calling clear() first zeroes the time fields, so getTimeInMillis gives the start
				// of the first of the month.
				calend.clear();
				calend.set(year, month, 1);

				int date = CalendarUtil.toJulianDay(calend.getTimeInMillis());
				int weekdayValue = CalendarUtil.getGridStart(date, calend.get(Calendar.DAY_OF_WEEK));

				if (this.startValue == -1) {
					this.startValue = weekdayValue;
				}

				this.items.add(Integer.valueOf(weekdayValue));
				this.monthStarts[i] = date;

				if (month < 11) {
					month++;
				} else {
					month = 0;
					year++;
				}
			}
		}

		this.count = this.items.size();
	}

	public void setMode(int mode) {
		if (this.mode == mode) {
			return;
		}

		this.mode = mode;

		this.clearViews();
		this.rebuildPositions();
		this.notifyDataSetChanged();
	}

	public int getMode() {
		return this.mode;
	}

	/**
	 * `position` is a Julian day, not a page index. In week mode, with startValue 1000 and day
	 * 1015, (1015 - 1000) / 7 = 2. In month mode, it returns the last page whose month starts on
	 * or before the day. Days before the range give 0, and the result never exceeds count - 1.
	 */
	public int getSectionForPosition(int position) {
		int ret = 0;
		if (this.mode == 0) {
			ret = position - this.startValue;
			if (ret < 0) {
				return 0;
			}

			ret = ret / 7;
		} else if (this.mode == 1) {
			ret = this.count - 1;
			// This stops at the first month that starts after the day, so the page before it holds
			// the day; a day before the first month gives -1, which the check below turns into 0.
			for (int i = 0; i < this.count; i++) {
				if (position < this.monthStarts[i]) {
					ret = i - 1;
					break;
				}
			}
		}

		if (ret < 0) {
			return 0;
		}

		return Math.min(ret, this.count - 1);
	}

	public int getSelectedDate() {
		return this.selectedDate;
	}

	public void setSelectedDate(int day) {
		this.selectedDate = day;
		this.refreshAll();
	}

	/**
	 * Touch coordinates are in the page's frame, so the date bar's offset inside the page is
	 * subtracted before asking the bar. The result is false when no recycled view exists for the
	 * position.
	 */
	public boolean isTouchOnDate(int position, float touchX, float touchY) {
		View view = this.getRecycledView(position);
		if (view == null) {
			return false;
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			return false;
		}

		float dateX = holder.dateBar.getX();
		float dateY = holder.dateBar.getY();

		return holder.dateBar.isInHeader(touchX - dateX, touchY - dateY);
	}

	public int getDayIndexAt(int position, float touchX, float touchY) {
		View view = this.getRecycledView(position);
		if (view == null) {
			return -1;
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			return -1;
		}

		float dateX = holder.dateBar.getX();
		float dateY = holder.dateBar.getY();

		return holder.dateBar.getDayAt(touchX - dateX, touchY - dateY);
	}

	public View createView(ViewGroup parent) {
		View view = this.inflater.inflate(R.layout.item_cal_eventlist_dateitem, parent, false);

		ViewHolder holder = new ViewHolder();

		holder.titleView = (TextView) view.findViewById(R.id.title);

		holder.dateBar = (DateBar) view.findViewById(R.id.dateBar);
		// The cell count is fixed when the view is created, which is why setMode clears cached
		// views before rebuilding.
		holder.dateBar.setNumberCount((this.mode == 0) ? 7 : 42);

		if (DesignTheme.isDarkMode()) {
			holder.titleView.setTextColor(ThemeColors.darkTextColor);
			holder.dateBar.setDayNumberColor(ThemeColors.darkTextColor);
			holder.dateBar.setHeaderColor(ThemeColors.darkHeader);
		}

		holder.dateBar.setCurrDayColor(this.todayColor);
		holder.dateBar.setTodayColor(this.todayColor);

		holder.dateBar.setTodayStyle(2);

		view.setTag(holder);

		return view;
	}

	void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/**
	 * An out-of-range position yields day 0 instead of throwing.
	 */
	private Integer getItemValue(int position) {
		return ((position > this.items.size() - 1) || (position < 0)) ? 0 : this.items.get(position);
	}

	@Override
	public int getCount() {
		return this.count;
	}

	@Override
	public View createView(int position, View reusableView, ViewGroup parent) {
		final View view = (reusableView == null) ? this.createView(parent) : reusableView;

		this.bindView(position, view);

		return view;
	}

	public void bindView(int position, View view) {
		ViewHolder holder = (ViewHolder) view.getTag();

		final int startDate = this.getItemValue(position);
		final int dayCount = (this.mode == 0) ? 7 : 42;

		// The heading is taken from a day inside the page, the 4th of 7 in week mode or the day 8
		// cells in for a month grid, rather than from the first cell.
		final int monthDay = startDate + (((this.mode == 0) ? 3 : 8));
		final int year = CalendarUtil.getYear(monthDay);
		final String month = CalendarUtil.getMonthName(monthDay);
		final String heading = String.format(Locale.US, monthYearFormat, month, Integer.valueOf(year));

		final DateBar.DayEvents[] dayEvents = new DateBar.DayEvents[dayCount];
		final int[] dayNumbers = new int[dayCount];
		final int[] dayValues = new int[dayCount];
		final int[] flags = new int[dayCount];

		// This flips at each day numbered 1. Cells before the first "1" stay unshaded=false, so in
		// month mode they get flag 4. For a grid starting on the 28th, days 28–31 are shaded, the
		// whole next month is not, and the following month's leading days are shaded again.
		boolean month2nd = false;

		for (int i = 0; i < dayCount; i++) {
			final int date = startDate + i;

			dayEvents[i] = null;
			dayNumbers[i] = CalendarUtil.getDayOfMonth(date);
			dayValues[i] = date;

			flags[i] = 0;

			if (dayNumbers[i] == 1) {
				month2nd = !month2nd;
			}

			// today
			if (date == this.todayValue) {
				flags[i] |= 1;
			}

			// selected day
			if (date == this.selectedDate) {
				flags[i] |= 2;
			}

			// alternate months are shaded in month mode
			if ((this.mode == 1) && (!month2nd)) {
				flags[i] |= 4;
			}
		}

		holder.dateBar.setData(dayEvents, dayNumbers, dayValues, flags);

		holder.titleView.setText(heading);
		if (this.textSize != -1) {
			holder.titleView.setTextSize(this.textSize);
		}
	}

	/**
	 * Inflates a detached page to measure it. The height is the date bar's content height, plus
	 * its vertical margins, plus the title line height. The +1 covers the truncated fraction; for
	 * example, 120.6 becomes 121.
	 */
	int measureHeight() {
		View view = this.createView(null);

		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			return 0;
		}

		float ret = holder.dateBar.getContentHeight();

		LinearLayout.LayoutParams barParams = (LinearLayout.LayoutParams) holder.dateBar.getLayoutParams();
		if (barParams != null) {
			ret += (barParams.topMargin) + (barParams.bottomMargin);
		}

		ret += (this.textSize == -1) ? 22 * AppConfig.getDensity() : Utility.getTextLineHeight(this.textSize);

		return 1 + (int) ret;
	}
}
