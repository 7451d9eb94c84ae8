/*
 * Lets the user pick a month, a day and optionally a year, holds the result as epoch milliseconds,
 * and publishes it on the event bus when confirmed. The month, day and year buttons open a
 * GridPicker inside a scroll view. A single tap on a cell goes through applyPickedValue, which
 * rebuilds the date, relabels the buttons, and then either opens the next field in locale order or
 * hides the picker. The year 1789 marks a date kept without a year: the year button is hidden, and
 * the include-year row toggles between 1789 and the current year.
 */
package com.oblavia.android.apps.live.widget;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerDialog2 extends BaseDialog {
	private ScrollView scrollView;
	private GridPicker picker;

	private LinearLayout dateButtonsLayout;
	private Button monthButton;
	private Button yearButton;
	private Button dayButton;
	private LinearLayout includeYearLayout;
	private ImageView includeYearIcon;
	private Button closeButton;
	private Button setButton;

	private TextView titleView;
	private String customTitle;

	/**
	 * Selected date; year 1789 means the year is excluded. After any pick or toggle it holds
	 * midnight of the chosen day in the default time zone.
	 */
	private long localMillis;

	// If a picker is shown, this is the picker mode. If not then this is -1
	private int pickerMode = -1;

	// When the picker is displayed, the index of the current selected item
	private int pickerSelection = -1;

	/**
	 * Echoed back in the published bundle so the receiver can tell which picker answered; it stays
	 * -1 until setPickerId is called.
	 */
	private int pickerId = -1;

	/**
	 * Maps a tap's coordinates to a grid cell through the picker and applies that cell at once,
	 * with no confirm step.
	 */
	private class DateTapListener extends GestureDetector.SimpleOnGestureListener {
		private GridPicker picker;

		public DateTapListener(final GridPicker picker) {
			this.picker = picker;
		}

		@Override
		public boolean onSingleTapUp(final MotionEvent e) {
			if (e == null) {
				return false;
			}

			float x = e.getX();
			float y = e.getY();

			int currPosition = this.picker.getItemAt(x, y);

			DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "Tech149DatePickerDialog", "onSingleTap x=" + e.getX() + " y=" + e.getY() + "currPosition=" + currPosition);

			applyPickedValue(currPosition);

			return false;
		}
	}

	/**
	 * Month-first order goes month, then day, then year; day-first order goes day, then month,
	 * then year. Year is offered only while the year button is visible. A year pick, or any other
	 * mode, yields -1, which closes the picker.
	 */
	private int resolvePickerMode() {
		int nextMode = -1;

		if (!AppConfig.isDayFirstDateOrder()) {
			if (pickerMode == Calendar.MONTH) {
				// After selecting month, jump straight to day picker.
				nextMode = Calendar.DATE;
			} else if (pickerMode == Calendar.DATE && this.yearButton.getVisibility() == View.VISIBLE) {
				// After selecting day, jump to year picker.
				nextMode = Calendar.YEAR;
			}
		} else {
			if (pickerMode == Calendar.DATE) {
				// After selecting day, jump straight to month picker.
				nextMode = Calendar.MONTH;
			} else if (pickerMode == Calendar.MONTH && this.yearButton.getVisibility() == View.VISIBLE) {
				// After selecting month, jump to year picker.
				nextMode = Calendar.YEAR;
			}
		}

		return nextMode;
	}

	/**
	 * Width is 90% of the visible frame and height is left to the layout; the date survives
	 * recreation through onSaveInstanceState, not through fragment arguments.
	 */
	public static DatePickerDialog2 newInstance(final long localMillis) {
		DatePickerDialog2 pd = new DatePickerDialog2();
		pd.localMillis = localMillis;
		pd.setWidthRatio(0.9);

		return pd;
	}

	/**
	 * Clicks on the picker view itself fall to the default case and do nothing; cells are chosen
	 * through its touch listener.
	 */
	private void handleButtonClick(final View clickedView) {
		switch (clickedView.getId()) {
			case R.id.datePicker_close:
				hidePicker();
				break;
			case R.id.datePicker_set:
				confirmSelection();
				break;
			case R.id.datePicker_selectMonth:
				showPicker(Calendar.MONTH);
				break;
			case R.id.datePicker_selectDay:
				showPicker(Calendar.DATE);
				break;
			case R.id.datePicker_selectYear:
				showPicker(Calendar.YEAR);
				break;
			case R.id.datePicker_layoutIncludeYear:
				toggleIncludeYear();
				break;
			default:
				break;
		}
	}

	/**
	 * currPosition is the tapped cell index: month 0-11, day index starting at 0, or year offset
	 * from 1900.
	 */
	private void applyPickedValue(final int currPosition) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(this.localMillis);

		int currMonth = cal.get(Calendar.MONTH);
		int currDay = cal.get(Calendar.DATE);
		int currYear = cal.get(Calendar.YEAR);

		if (this.pickerMode == Calendar.MONTH) {
			currMonth = currPosition;

			// Selecting a different month can shrink the valid day range.
			cal.set(currYear, (currMonth == 11) ? 1 : currMonth + 1, 1);
			// Trace: February (1) of 2023 sets March 1, and one day back is February 28, so a
			// stored day of 31 clamps to 28.
			cal.add(Calendar.DATE, -1);
			int maxDay = cal.get(Calendar.DATE);

			if (currDay > maxDay) {
				currDay = maxDay;
			}
		} else if (this.pickerMode == Calendar.DATE) {
			// Cell 0 is day 1.
			currDay = currPosition + 1;
		} else if (this.pickerMode == Calendar.YEAR) {
			int firstYear = 1900;
			// Cell 124 gives 2024.
			currYear = firstYear + currPosition;
		}

		// Rebuild as a proper date so Calendar fields stay internally valid.
		cal.clear();
		// The clear above zeroes the time-of-day fields, so the stored value becomes midnight of
		// the chosen date.
		cal.set(currYear, currMonth, currDay);

		this.localMillis = cal.getTimeInMillis();

		// Update button labels before moving to the next picker step.
		refreshDisplay();

		// Runs after refreshDisplay so the year button's visibility matches the new date, and
		// before pickerMode is reset because it reads the mode just applied.
		int nextMode = resolvePickerMode();
		this.pickerMode = -1;
		this.pickerSelection = -1;

		if (nextMode != -1) {
			showPicker(nextMode);
		} else {
			this.scrollView.setVisibility(View.GONE);
			updateButtonStates();
		}
	}

	/**
	 * The global layout listener registered in onCreateView then scrolls the selected cell into
	 * view.
	 */
	private void showPicker(final int type) {
		// Same button toggles the picker closed when already active.
		if (this.scrollView.getVisibility() == View.VISIBLE
				&& type == this.pickerMode) {
			this.pickerMode = -1;
			this.pickerSelection = -1;
			this.scrollView.setVisibility(View.GONE);
			updateButtonStates();

			return;
		}

		Calendar cal = Calendar.getInstance();
		// Read before setTimeInMillis, so this is today's year: the last entry of the year list
		// and the year highlighted in place of 1789.
		int currYear = cal.get(Calendar.YEAR);

		cal.setTimeInMillis(this.localMillis);

		int currMonth = cal.get(Calendar.MONTH);
		int currDay = cal.get(Calendar.DATE);
		int currYearLocal = cal.get(Calendar.YEAR);

		// With the year hidden, the year highlight uses the current year instead of 1789.
		if (currYearLocal == 1789) {
			currYearLocal = currYear;
		}

		int[] values = null;
		String[] items;
		int itemsPerRow = -1;

		this.pickerSelection = -1;
		this.pickerMode = type;

		if (type == Calendar.MONTH) {
			itemsPerRow = 3;

			// Month picker needs month names and numeric mapping.
			values = new int[12];
			items = new String[12];
			this.pickerSelection = currMonth;

			for (int i = 0; i < 12; i++) {
				cal.clear();
				cal.set(1962, i, 13);	// mid-month day, valid in every month
				values[i] = i;
				items[i] = cal.getDisplayName(
						Calendar.MONTH,
						Calendar.SHORT,
						Locale.getDefault()
				);
			}
		} else if (type == Calendar.DATE) {
			// Day picker length depends on currently selected month/year.
			int storedYear = cal.get(Calendar.YEAR);
			cal.clear();
			// Example: April (3) 2024 sets May 1, and one day back gives 30, so the cells read 1
			// to 30. With the year hidden the year is 1789, which is not a leap year, so February
			// offers 28 days.
			cal.set(storedYear, (currMonth == 11) ? 1 : currMonth + 1, 1);
			cal.add(Calendar.DATE, -1);
			int maxDay = cal.get(Calendar.DATE);

			itemsPerRow = 6;
			values = new int[maxDay];
			items = new String[maxDay];
			this.pickerSelection = currDay - 1;

			for (int i = 0; i < maxDay; i++) {
				values[i] = i;
				items[i] = Integer.valueOf(i + 1).toString();
			}
		} else if (type == Calendar.YEAR) {
			// Year range goes from 1900 to current year.
			int firstYear = 1900;
			// In 2024 this gives 125 cells, from 1900 through 2024.
			int numYears = currYear - firstYear + 1;
			itemsPerRow = 4;
			values = new int[numYears];
			items = new String[numYears];

			// The selection is the offset from 1900, matching the cell index that applyPickedValue
			// adds back.
			currYearLocal -= firstYear;
			this.pickerSelection = currYearLocal;
			for (int i = 0; i < numYears; i++) {
				values[i] = i;
				items[i] = Integer.valueOf(i + firstYear).toString();
			}
		} else {
			items = null;
		}

		// Reveal and fill the picker.
		this.scrollView.setVisibility(View.VISIBLE);
		this.picker.setItemsInRow(itemsPerRow);
		this.picker.setItems(values, items, this.pickerSelection);
		updateButtonStates();
	}

	/**
	 * Keeps month and day. Example: February 29, 2024, toggled off becomes February 28, 1789,
	 * because 1789 has no leap day.
	 */
	private void toggleIncludeYear() {
		Calendar cal = Calendar.getInstance();
		int currYear = cal.get(Calendar.YEAR);

		cal.setTimeInMillis(this.localMillis);

		int currMonth = cal.get(Calendar.MONTH);
		int currDay = cal.get(Calendar.DATE);
		int currYearLocal = cal.get(Calendar.YEAR);

		// Internal convention: 1789 means "do not show year".
		int newYear = (currYearLocal == 1789) ? currYear : 1789;
		cal.clear();
		cal.set(newYear, currMonth, 1);
		int maxDay = cal.getActualMaximum(Calendar.DATE);
		if (currDay > maxDay) {
			currDay = maxDay;
		}
		cal.set(newYear, currMonth, currDay);

		this.localMillis = cal.getTimeInMillis();

		refreshDisplay();
	}

	/**
	 * The active mode's button gets the dialog's button drawable and contrast text. The others get
	 * the outline drawable, with dark-mode text or the accent color.
	 */
	private void updateButtonStates() {
		boolean isDarkMode = DesignTheme.isDarkMode();
		int activeBackground = getButtonBackground();
		int inactiveBackground = DesignTheme.getButtonOutlineDrawable();
		int selectedTextColor = ThemeColors.contrastTextColor;
		int inactiveTextColor = isDarkMode ? ThemeColors.darkTextColor : getAccentColor();
		// Highlight only the button corresponding to current picker mode.

		DesignTheme.setViewBackgroundKeepPadding(this.monthButton, pickerMode == Calendar.MONTH ? activeBackground : inactiveBackground);
		DesignTheme.setViewBackgroundKeepPadding(this.dayButton, pickerMode == Calendar.DATE ? activeBackground : inactiveBackground);
		DesignTheme.setViewBackgroundKeepPadding(this.yearButton, pickerMode == Calendar.YEAR ? activeBackground : inactiveBackground);
		this.monthButton.setTextColor(pickerMode == Calendar.MONTH ? selectedTextColor : inactiveTextColor);
		this.dayButton.setTextColor(pickerMode == Calendar.DATE ? selectedTextColor : inactiveTextColor);
		this.yearButton.setTextColor(pickerMode == Calendar.YEAR ? selectedTextColor : inactiveTextColor);
	}

	/**
	 * Every bound view funnels into handleButtonClick, which dispatches on the view id.
	 */
	private void bindClick(final View clickedView) {
		clickedView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				handleButtonClick(v);
			}
		});
	}

	private void refreshDisplay() {
		Resources r = getResources();
		// Falls back to the title string resource while customTitle is null.
		titleView.setText(customTitle == null ? r.getString(R.string.datePicker_dlgTitle) : customTitle);

		// Decompose stored epoch value into UI-friendly pieces.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(this.localMillis);

		int currDay = cal.get(Calendar.DATE);
		int currYear = cal.get(Calendar.YEAR);
		monthButton.setText(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
		dayButton.setText(Integer.valueOf(currDay).toString());

		// Year 1789 means the year is hidden.
		if (currYear != 1789) {
			this.yearButton.setVisibility(View.VISIBLE);
			this.yearButton.setText(Integer.valueOf(currYear).toString());
			Utility.setCheckmarkIconDefault(includeYearIcon, true);
		} else {
			this.yearButton.setVisibility(View.GONE);
			Utility.setCheckmarkIconDefault(includeYearIcon, false);
		}
	}

	/**
	 * Handles the close button; clearing the mode leaves no field button highlighted.
	 */
	protected void hidePicker() {
		// First press closes picker; second press closes dialog.

		if(this.scrollView.getVisibility() == View.VISIBLE) {
			this.pickerMode = -1;
			this.pickerSelection = -1;
			this.scrollView.setVisibility(View.GONE);
			updateButtonStates();
		}else {
			dismiss();
		}
	}

	/**
	 * The date travels under the item-id key; when the year is excluded it carries year 1789.
	 */
	protected void confirmSelection() {
		// Publish the selected date as a dialog event.

		Bundle bundle = new Bundle();
		bundle.putInt("Tech149ListPicker_fickerId", this.pickerId);
		bundle.putLong("Tech149ListPicker_itemId", this.localMillis);

		EventBus.publish("event_dialog",	bundle);

		dismiss();
	}

	public DatePickerDialog2() {
		super();

	}

	public void setPickerId(final int pickerId2) {
		pickerId = pickerId2;
	}

	/**
	 * Runs after BaseDialog restores the ratios; localMillis falls back to -1 only when its key is
	 * missing.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			this.pickerId = savedInstanceState.getInt("Tech149DatePickerDialog_fickerId", -1);
			this.localMillis = savedInstanceState.getLong("Tech149DatePickerDialog_localMillis", -1);
		}
	}

	/**
	 * Every lookup below is dereferenced, so any layout returned by getLayoutId must contain all
	 * of these ids.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149DatePickerDialog", "onCreateView");

		final View v = inflater.inflate(getLayoutId(), container, false);

		// Hooks in the one-shot sizing from BaseDialog, using the width ratio set in newInstance.
		bindRootLayout(v);

		titleView = (TextView) v.findViewById(R.id.datePicker_title);

		picker = (GridPicker) v.findViewById(R.id.datePicker_picker);
		scrollView = (ScrollView) v.findViewById(R.id.datePicker_scrollView);
		// Cache widgets for state updates and repeated lookups.

		dateButtonsLayout = (LinearLayout) v.findViewById(R.id.datePicker_layoutDateButtons);
		monthButton = (Button) v.findViewById(R.id.datePicker_selectMonth);
		dayButton = (Button) v.findViewById(R.id.datePicker_selectDay);
		yearButton = (Button) v.findViewById(R.id.datePicker_selectYear);
		includeYearLayout = (LinearLayout) v.findViewById(R.id.datePicker_layoutIncludeYear);
		includeYearIcon = (ImageView) v.findViewById(R.id.datePicker_includeYear);

		closeButton = (Button) v.findViewById(R.id.datePicker_close);
		setButton = (Button) v.findViewById(R.id.datePicker_set);

		// Action buttons use the dialog's button drawable.
		closeButton.setBackgroundResource(getButtonBackground());
		setButton.setBackgroundResource(getButtonBackground());

		bindClick(this.includeYearLayout);
		bindClick(this.monthButton);
		bindClick(this.dayButton);
		bindClick(this.yearButton);
		bindClick(this.closeButton);
		bindClick(this.setButton);

		// Touches on active picker cells can select directly without confirm step.

		final DateTapListener doubleTapListener = new DateTapListener(picker);
		final GestureDetector singleTapDetector = new GestureDetector(getActivity(), doubleTapListener);

		picker.setSelectedColor(getAccentColor());
		// Passes on the detector's result, so an unconsumed event continues to the view's own
		// handling.
		picker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if (singleTapDetector.onTouchEvent(event)) {
					return true;
				}

				return false;
			}
		});


		// Stays registered, so each layout pass while the picker is visible scrolls back to the
		// selected row.
		ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (DatePickerDialog2.this.scrollView.getVisibility() != View.VISIBLE) {
					return;
				}

				int viewHeight = DatePickerDialog2.this.scrollView.getHeight();
				int contentHeight = DatePickerDialog2.this.picker.getContentHeight();
				int scrollTo = DatePickerDialog2.this.picker.getRowOffset(DatePickerDialog2.this.pickerSelection);
				// Example: a view of 400, content of 1000 and a row offset of 800 give maxScroll
				// 600, so y is 600. Content shorter than the view makes maxScroll negative, and y
				// clamps to 0.
				float maxScroll = contentHeight - viewHeight;
				int y;

				y = Math.min((int) maxScroll, scrollTo);

				if (y < 0) {
					y = 0;
				}

				DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "Tech149DatePickerDialog", "scrolling y=" + y + " maxScroll=" + maxScroll + " scrollTo=" + scrollTo + " contentHeight=" + contentHeight + " viewHeight=" + viewHeight);

				// Keep selected item visible whenever picker becomes visible.
				DatePickerDialog2.this.scrollView.scrollTo(0, y);
			}
		};

		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

		bindClick(picker);

		// The picker stays hidden until a field button is pressed.
		scrollView.setVisibility(View.GONE);

		// Some locales present day/month/year in custom widget order.
		if (AppConfig.isDayFirstDateOrder()) {
			// Re-adds the same three buttons so that day comes first.
			dateButtonsLayout.removeAllViews();
			dateButtonsLayout.addView(dayButton);
			dateButtonsLayout.addView(monthButton);
			dateButtonsLayout.addView(yearButton);
		}

		updateButtonStates();

		// Back presses and outside touches do not dismiss the dialog; the close button does,
		// through hidePicker.
		setCancelable(false);
		DesignTheme.applyDarkDialogTheme(v);

		if (DesignTheme.isDarkMode()) {
			includeYearIcon.setBackgroundResource(R.drawable.background_checkbox_dark);
			picker.setChoiceColor(ThemeColors.darkTextColor);
			Utility.setViewBackgroundColor(scrollView, ThemeColors.darkBackgroundColor);
		}

		// Runs last, after every view is cached, to set the labels and year visibility from
		// localMillis.
		refreshDisplay();

		return v;
	}

	/**
	 * These keys differ from BaseDialog's, so both sets of values are saved side by side.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);

		bundle.putInt("Tech149DatePickerDialog_fickerId", this.pickerId);
		bundle.putLong("Tech149DatePickerDialog_localMillis", localMillis);
	}

	/**
	 * Subclasses may override this to inflate another layout that has the same ids.
	 */
	protected int getLayoutId() {
		return R.layout.dialog_datepicker;
	}
}
