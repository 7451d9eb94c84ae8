/*
 * Shows calendar instances as rows in one of several modes: mode 0 is an agenda with a top header
 * row and day, week and month headers, mode 1 is a list without the top header row, and mode 2 is
 * a to-do list with checkboxes. applyEvents loads the data: it clears the adapter, lets
 * Tech149Instance insert placeholder rows, filters by the instance flags for the mode, and then
 * records where each day header landed. getView inflates a layout per view type, caches its child
 * views in a holder tag, and sends the row to one bind method. EventHolder keeps the instance
 * bound to each row so checkbox clicks and updateItem lookups act on the current data. The bind
 * methods and the date badge all reuse one Calendar object.
 */
package com.oblavia.android.apps.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.ToDoActions;
import com.oblavia.android.apps.live.calutil.ToDoEventUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.NetworkImageView;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Adapter for the calendar event list. */
@SuppressLint("UseSparseArrays")
public class CalEventListAdapter extends ArrayAdapter<PaddedInstance> {
	/**
	 * Callback that the earlier-events button on the top header row fires through notifyRefresh.
	 */
	public interface RefreshListener {
		void onRefresh();
	}

	private final MainActivity activity;
	private final LayoutInflater inflater;
	private final RefreshListener listener;
	// 0: agenda list with day headers, 2: to-do list
	private final int mode;
	/**
	 * Primary text size from the theme; 0 leaves the layout's own size.
	 */
	private final int textSize;
	/**
	 * Secondary text size; 0 leaves the layout's own size.
	 */
	private final int textSizeSecondary;
	/**
	 * Scratch Calendar shared by bindDayHeader and bindDateBadge; each use sets its time first, so
	 * no value carries over between rows.
	 */
	private final Calendar calendar;
	private final int dividerColor;
	/**
	 * Maps a julian day to the adapter position of that day's header row; rebuilt at the end of
	 * each applyEvents.
	 */
	private final Map<Integer, Integer> positionByDay;
	/**
	 * These labels are static: the first adapter constructed loads them from resources, and every
	 * later adapter reuses them.
	 */
	private static String todayHeaderFormat;
	private static String weekHeaderFormat;
	private static String birthdayTypeLabel;
	private static String anniversaryTypeLabel;
	private static String weddingTypeLabel;
	private static String otherTypeLabel;

	/**
	 * Julian day of the current date, recomputed on every applyEvents, so the today style follows
	 * the latest load.
	 */
	private int today;
	// Bit 1: expand title and location, bit 2: show notes
	private int scope = 0;
	/**
	 * Bit 1 shows the date title together with week and month bands. Mode 0 reads it from the
	 * profile; other modes force it to 1.
	 */
	private int headerFlags = 0;

	public static int getHeaderFlags(Context context) {
		return Tech149Profile.getInt(context, "eventsListHeaderFlags", 0);
	}

	static int getViewScope(Context context) {
		return Tech149Profile.getInt(context, "eventsListViewScope", 0);
	}

	/**
	 * The clicked view is ignored; the click only asks the listener to reload.
	 */
	private void onEarlierClick(View v) {
		notifyRefresh();
	}

	/**
	 * Builds the header row for a day. It stores the view's inflated padding so that bindDayHeader
	 * can zero and restore the top padding on a recycled row.
	 */
	private View createDayHeaderView(ViewGroup parent) {
		View view = inflater.inflate(R.layout.item_cal_eventlist_dayheader,
				parent, false);
		DayHeaderHolder holder = new DayHeaderHolder();
		holder.weekHeaderLayout = view
				.findViewById(R.id.eventListItem_weekHeaderLayout);
		holder.monthHeaderLayout = view
				.findViewById(R.id.eventListItem_monthHeaderLayout);
		holder.weekHeaderText = view
				.findViewById(R.id.eventListItem_weekHeaderText);
		holder.monthHeaderText = view
				.findViewById(R.id.eventListItem_monthHeaderText);
		holder.weekHeaderSpacer = view
				.findViewById(R.id.eventListItem_weekHeaderSpacer);
		holder.monthHeaderSpacer = view
				.findViewById(R.id.eventListItem_monthHeaderSpacer);
		holder.titleText = view.findViewById(R.id.eventListItem_title);

		// Set text size
		if (textSize != 0) {
			holder.titleText.setTextSize(textSize);
			holder.weekHeaderText.setTextSize(textSize);
			holder.monthHeaderText.setTextSize(textSize);
		}

		// Set header colors
		Utility.setViewBackgroundColor(holder.weekHeaderText,
				DesignTheme.getActionIconColor());
		Utility.setViewBackgroundColor(holder.monthHeaderText,
				DesignTheme.getActionIconColor());

		// Create and fill Rect with padding data.
		holder.paddingRect = new Rect();
		holder.paddingRect.left = view.getPaddingLeft();
		holder.paddingRect.top = view.getPaddingTop();
		holder.paddingRect.right = view.getPaddingRight();
		holder.paddingRect.bottom = view.getPaddingBottom();

		view.setTag(holder);

		return view;
	}

	/**
	 * The top row of the agenda holds only the earlier-events button. bindHeader binds nothing, so
	 * the row never changes after inflation.
	 */
	private View createHeaderView(ViewGroup parent) {
		View view = inflater.inflate(R.layout.item_cal_eventlist_header,
				parent, false);
		EventHolder holder = new EventHolder();
		holder.earlierEventsButton = view
				.findViewById(R.id.eventListHeader_earlierEvents);
		holder.earlierEventsButton.setOnClickListener(v -> onEarlierClick(v));

		view.setTag(holder);

		return view;
	}

	/**
	 * The super call passes 0 as the layout id because getView inflates its own layouts for each
	 * view type.
	 */
	CalEventListAdapter(MainActivity activity, int mode,
						RefreshListener listener) {
		super(activity, 0);
		this.activity = activity;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;

		dividerColor = DesignTheme.getPrimaryColor();
		textSize = DesignTheme.getAppListViewSizeOrDefault(activity);
		textSizeSecondary = DesignTheme.getAdjustedAppListViewSize(activity);
		positionByDay = new HashMap<>();
		this.mode = mode;

		Resources res = activity.getResources();
		// Each label is loaded only while its static is still null, so resources are read once per
		// process.
		if (todayHeaderFormat == null)
			todayHeaderFormat = res.getString(R.string.calEvent_dayHeaderToday);
		if (weekHeaderFormat == null)
			weekHeaderFormat = res.getString(R.string.calEvent_listWeekHeader);
		if (birthdayTypeLabel == null)
			birthdayTypeLabel = res.getString(R.string.calBirthday_editTypeBirthday);
		if (anniversaryTypeLabel == null)
			anniversaryTypeLabel = res.getString(R.string.calBirthday_editTypeAnniversary);
		if (weddingTypeLabel == null)
			weddingTypeLabel = res.getString(R.string.calBirthday_editTypeWedding);
		if (otherTypeLabel == null)
			otherTypeLabel = res.getString(R.string.calBirthday_editTypeOther);

		calendar = Calendar.getInstance();
	}

	static void setHeaderFlags(Context context, int flags) {
		Tech149Profile.setSystemString(context, "eventsListHeaderFlags", String.valueOf(flags));
	}

	static void setViewScope(Context context, int scope) {
		Tech149Profile.setInt(context, "eventsListViewScope", scope);
	}

	/**
	 * Returns true only for an event row whose holder is bound to the given event id. -1 is
	 * treated as no id. Day header rows carry a DayHeaderHolder and top header rows never bind an
	 * instance, so both return false.
	 */
	boolean isViewForId(View view, long eventId) {
		if (view == null || eventId == -1)
			return false;
		Object tag = view.getTag();
		if (!(tag instanceof EventHolder))
			return false;
		PaddedInstance ix = ((EventHolder) tag).instance;
		if (ix == null)
			return false;
		return (ix.getEventId() == eventId);
	}

	@Override
	public int getViewTypeCount() {
		// View types 0 to 5 come straight from PaddedInstance.getViewType, so every type an
		// instance reports must stay below this count or recycling breaks.
		return 6;
	}

	@Override
	public int getItemViewType(int position) {
		return (getItem(position).getViewType());
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// A recycled view always matches this type, because the list recycles views by
		// getItemViewType.
		int viewType = getItemViewType(position);
		if (v == null) {
			// Inflate the view based on the view type
			if (viewType == 0)
				v = createHeaderView(parent);
			else if (viewType == 1) // Indicates day header
				v = createDayHeaderView(parent);
			else if (viewType == 5 && mode == 2)
				v = createEventView(parent, R.layout.item_cal_eventlist_todo);
			else
				v = createEventView(parent, R.layout.item_cal_eventlist_event);
		}

		// Type 4 is the birthday-style row and type 5 the to-do row. Types 2 and 3, and any other
		// type, go to the detailed event binding.
		if (viewType == 0)
			bindHeader(position, v);
		else if (viewType == 1)
			bindDayHeader(position, v);
		else if (viewType == 4)
			bindEventItem(position, v);
		else if (viewType == 5)
			bindTodo(position, v);
		else
			bindDetailedEvent(position, v);

		return v;
	}

	/**
	 * Replaces the single list item for the given event id with a fresh copy.
	 * Returns its position, or -1 when no unique item was found or no fresh
	 * copy is available.
	 */
	int updateItem(long eventId) {
		// The scan stops at the second match, so an event that appears more than once (for example
		// two instances of a recurring event) ends with viewsFound 2 and returns -1 without
		// changing anything.
		int positionFound = 0;
		PaddedInstance ixFound = null;
		int viewsFound = 0;
		// Loop through the current ArrayAdapter looking for the vic that we
		// want to update.
		int cnt = getCount();
		for (int i = 0; i < cnt; i++) {
			PaddedInstance ix = getItem(i);
			if (ix == null)
				continue;
			if (ix.getEventId() == eventId) {
				viewsFound++;
				if (viewsFound == 1) {
					// Store the first view found but make sure there isn't
					// another.
					positionFound = i;
					ixFound = ix;
				} else
					break;
			}
		}
		// if view found then update it
		if (viewsFound == 1 && ixFound != null) {
			// Fetch a fresh copy of this instance
			PaddedInstance freshOne = Tech149Instance.findInstanceByKey(eventId, ixFound.getInstanceEnd());
			if (freshOne == null) {
				DebugLog.log(DebugLog.LogCategory.DATA, "CalEventListAdapter", "updateItem not executing, no freshOne at this time");
				return (-1);
			}

			// Removing and then inserting at the old index keeps the row in place, so
			// positionByDay stays valid.
			remove(ixFound);
			insert(freshOne, positionFound);
			DebugLog.log(DebugLog.LogCategory.DATA, "CalEventListAdapter", "updateItem executed for " + freshOne.getTitle());
			// Return the position/view in the list
			return positionFound;
		} else
			DebugLog.log(DebugLog.LogCategory.DATA, "CalEventListAdapter", "updateItem not executing, vicCount=" + viewsFound);

		return -1;
	}

	private void notifyRefresh() {
		if (listener != null)
			listener.onRefresh();
	}

	/**
	 * Falls back to the earliest day that has a header when the position is out of range or is the
	 * top header row, and to 0 when no day headers exist. Out-of-range lookups throw from getItem,
	 * and the catch turns that into a null item.
	 */
	public int getDayForPosition(int position) {
		PaddedInstance item = null;
		try {
			item = getItem(position);
		} catch (Exception e) { /* Ignore */
		}

		if ((item == null) || (item.getViewType() == 0))
			return (positionByDay.size() > 0 ? Collections.min(positionByDay.keySet()) : 0);
		return (item.getJulianDay());
	}

	/**
	 * Returns 0 for a day without a header; in mode 0 that is the top header row.
	 */
	int getPositionForDay(int day) {
		Integer ix = positionByDay.get(day);
		if (ix != null)
			return ix;
		return 0;
	}

	/**
	 * Inflates an event or to-do row and caches its children in an EventHolder. Outside mode 2 the
	 * time header takes the primary size and the title the secondary size; mode 2 swaps the two.
	 * Only checkBox and doneToDosHeader are null-checked, because they may be absent from the
	 * layout.
	 */
	public View createEventView(ViewGroup parent, int resId) {
		View view = inflater.inflate(resId, parent, false);

		EventHolder holder = new EventHolder();
		holder.eventIcon = view.findViewById(R.id.eventListItem_eventIcon);
		holder.dayOfMonth = view.findViewById(R.id.eventListItem_dayOfMonth);
		holder.verticalDivider = view
				.findViewById(R.id.eventListItem_verticalDivider);
		holder.timeHeader = view.findViewById(R.id.eventListItem_timeHeader);
		holder.title = view.findViewById(R.id.eventListItem_title);
		holder.locationText = view
				.findViewById(R.id.eventListItem_locationText);
		holder.eventInfoIcon = view
				.findViewById(R.id.eventListItem_eventInfoIcon);
		holder.notes = view.findViewById(R.id.eventListItem_notes);

		// Font Size
		if (textSize != 0) {
			if (mode != 2)
				holder.timeHeader.setTextSize(textSize);
			else
				holder.title.setTextSize(textSize);
		}
		if (textSizeSecondary != 0) {
			if (mode != 2)
				holder.title.setTextSize(textSizeSecondary);
			else
				holder.timeHeader.setTextSize(textSizeSecondary);
			holder.locationText.setTextSize(textSizeSecondary);
			holder.notes.setTextSize(textSizeSecondary);
		}

		holder.sourceIcon = view.findViewById(R.id.eventListItem_sourceIcon);
		holder.weatherTemp = view.findViewById(R.id.eventListItem_weatherTemp);
		holder.weatherIcon = view.findViewById(R.id.eventListItem_weatherIcon);
		holder.checkBox = view.findViewById(R.id.eventListItem_checkBox);
		if (holder.checkBox != null) {
			// The lambda reads holder.instance at click time, so it acts on whatever instance the
			// recycled row is currently showing.
			holder.checkBox.setOnClickListener(v -> holder.onCheckBoxClick());
			if (DesignTheme.isDarkMode())
				holder.checkBox.setBackgroundResource(R.drawable.background_checkbox_dark);
		}
		holder.doneToDosHeader = view.findViewById(R.id.eventListItem_doneToDosHeader);
		if (holder.doneToDosHeader != null) {
			if (textSize != 0)
				holder.doneToDosHeader.setTextSize(textSize);
			Utility.setViewBackgroundColor(holder.doneToDosHeader, DesignTheme.getListWeekDayHeaderColor());
			holder.doneToDosHeader.setTextColor(DesignTheme.resolveListWeekDayHeaderColor(DesignTheme.getActionIconColor()));
		}

		// Set the font type
		Utility.setLightTypefaceForView(holder.dayOfMonth);

		// Mute the event info icon
		holder.eventInfoIcon.setColorFilter(ThemeColors.iconMuteColor);

		view.setTag(holder);
		DesignTheme.applyDarkThemeToView(view);
		return view;
	}

	private void bindHeader(int position, View view) {
	}

	/**
	 * Binds a row of type 4. The type code from BirthdayUtil picks the subtitle: 2 anniversary, 4
	 * wedding, 8 or 16 other, and any other code, including unknown ones, the birthday label.
	 * Weather and the info icon are always hidden. The row is then queued for enrichment under
	 * this mode's view kind.
	 */
	private void bindEventItem(int position, View view) {
		EventHolder holder = (EventHolder) view.getTag();
		PaddedInstance ix = getItem(position);
		if (ix == null)
			return;
		Tech149Event vic = ix.getEvent();
		if (vic == null)
			return;
		holder.instance = ix;
		int typeLabel = BirthdayUtil.getEventType(activity, vic);
		String title = vic.getTitle();
		String subtitle;
		switch (typeLabel) {
			case 2:
				subtitle = anniversaryTypeLabel;
				break;
			case 4:
				subtitle = weddingTypeLabel;
				break;
			case 8:
			case 16:
				subtitle = otherTypeLabel;
				break;
			default:
				subtitle = birthdayTypeLabel;
				break;
		}
		holder.timeHeader.setText(subtitle);
		holder.title.setText(title != null ? title : "");
		holder.bindDateBadge();
		holder.eventInfoIcon.setVisibility(View.GONE);
		holder.weatherTemp.setVisibility(View.INVISIBLE);
		holder.weatherIcon.setVisibility(View.INVISIBLE);
		Utility.setViewBackgroundColor(holder.verticalDivider, dividerColor);
		EventIcons2.bindCategoryIcon(activity, vic, holder.sourceIcon, 20);
		EvUtilEnrichEvent.enqueueEnrichAt(activity, ix, getViewKind(), position);
	}

	/**
	 * In mode 0, flag 128 marks a week start and flag 256 a month start. Example: with headerFlags
	 * bit 1 set, a week-start header followed directly by another day header hides its own title,
	 * so only the week band shows. Other modes show only the dated title and zero the top padding
	 * of the first row.
	 */
	private void bindDayHeader(int position, View view) {
		DayHeaderHolder holder = (DayHeaderHolder) view.getTag();
		boolean showHeader = true;
		String headerString = null;
		PaddedInstance ix = getItem(position);
		if (mode == 0) {
			int flags = ix.getFlags();
			boolean isWeek = Utility.hasFlag(flags, 128);
			boolean isMonth = Utility.hasFlag(flags, 256);
			boolean showHeaderDate = Utility.hasFlag(headerFlags, 1);
			// Hide the day title when a week/month header is shown and the next item is another day header
			boolean nextIsEvent = ((showHeaderDate && ((isWeek || isMonth)))
					&& (position < getCount() - 1) && (getItem(position + 1).getViewType() == 1));
			if (nextIsEvent) showHeader = false;
			holder.weekHeaderLayout.setVisibility(isWeek ? View.VISIBLE : View.GONE);
			holder.monthHeaderLayout.setVisibility(isMonth ? View.VISIBLE : View.GONE);
			holder.titleText.setVisibility(showHeader ? View.VISIBLE : View.GONE);
			if (isWeek) {
				long startTime = CalendarUtil.julianDayToMillis(ix.getJulianDay());
				// The band covers seven days: julian day J to J+6 inclusive.
				long endTime = CalendarUtil.julianDayToMillis(ix.getJulianDay() + 6);
				String start = EventDateTimeText.formatDate(startTime, false);
				String end = EventDateTimeText.formatDate(endTime, false);
				String text = String.format(Locale.US, weekHeaderFormat, start, end);
				holder.weekHeaderText.setText(text);
			}
			if (isMonth) {
				calendar.setTimeInMillis(ix.getInstanceStart());
				StringBuilder sb = new StringBuilder();
				// Month name in the default locale followed by the year, built from the instance
				// start time.
				String month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " ";
				sb.append(month).append(calendar.get(Calendar.YEAR));
				holder.monthHeaderText.setText(sb.toString());
			}
			// The month spacer separates the month band from whatever follows it; the week spacer
			// appears only when both the week band and the day title are shown.
			boolean monthWeekSpacer = (isMonth && (isWeek || showHeader));
			boolean weekDaySpacer = (isWeek && showHeader);
			holder.weekHeaderSpacer.setVisibility(weekDaySpacer ? View.VISIBLE : View.GONE);
			holder.monthHeaderSpacer.setVisibility(monthWeekSpacer ? View.VISIBLE : View.GONE);
			headerString = ix.getTitle();
		} else {
			// Padding is set in both branches because the view may be recycled from position 0
			// with its top padding removed.
			if (position == 0) {
				view.setPadding(holder.paddingRect.left, 0,
						holder.paddingRect.right, holder.paddingRect.bottom);
			} else {
				view.setPadding(holder.paddingRect.left, holder.paddingRect.top,
						holder.paddingRect.right, holder.paddingRect.bottom);
			}
			holder.weekHeaderLayout.setVisibility(View.GONE);
			holder.monthHeaderLayout.setVisibility(View.GONE);
			holder.titleText.setVisibility(View.VISIBLE);
			headerString = EventDateTimeText.formatDayDateYear(calendar, ix.getAdjustedStart(), 2, 2);
		}

		if (showHeader) {
			if (headerString == null) {
				headerString = "";
			}
			int actionIconColor = DesignTheme.getActionIconColor();
			int headerColor;
			int headerTextColor;
			int jd = ix.getJulianDay();
			// Today takes precedence over the weekend style (flag 512); every other day gets the
			// weekday colors.
			if (jd == today) {
				headerString = String.format(Locale.US, todayHeaderFormat, headerString);
				headerColor = DesignTheme.getListTodayHeaderColor();
				headerTextColor = DesignTheme.resolveListTodayHeaderColor(actionIconColor);
			} else if (Utility.hasFlag(ix.getFlags(), 512)) {
				headerColor = DesignTheme.getListWeekendHeaderColor();
				headerTextColor = DesignTheme.resolveListWeekendHeaderColor(actionIconColor);
			} else {
				headerColor = DesignTheme.getListWeekDayHeaderColor();
				headerTextColor = DesignTheme.resolveListWeekDayHeaderColor(actionIconColor);
			}
			Utility.setViewBackgroundColor(holder.titleText, headerColor);
			holder.titleText.setTextColor(headerTextColor);
			holder.titleText.setText(headerString);
		}
	}

	/**
	 * Binds a type 2 or 3 row. The date range uses format flag 3 in the agenda and 2 otherwise.
	 * Scope 0 clips title and location to one ellipsized line, and scope bit 1 lets them wrap
	 * fully. Notes are filled only when scope bit 2 is set.
	 */
	private void bindDetailedEvent(int position, View view) {
		EventHolder holder = (EventHolder) view.getTag();
		PaddedInstance ix = getItem(position);
		if (ix == null)
			return;
		Tech149Event vic = ix.getEvent();
		if (vic == null)
			return;
		int dateFlag = (mode == 0) ? 3 : 2;
		holder.instance = ix;
		String title = vic.getTitle();
		String location = vic.getLocationText();
		String time = EventDateTimeText.eventDateRangeText(activity, ix, dateFlag);
		if (scope == 0) {
			holder.title.setSingleLine(true);
			holder.title.setMaxLines(1);
			holder.title.setEllipsize(TextUtils.TruncateAt.END);
			holder.locationText.setSingleLine(true);
			holder.locationText.setMaxLines(1);
			holder.locationText.setEllipsize(TextUtils.TruncateAt.END);
		} else if (Utility.hasFlag(scope, 1)) {
			holder.title.setSingleLine(false);
			holder.title.setMaxLines(Integer.MAX_VALUE);
			holder.title.setEllipsize(null);
			holder.locationText.setSingleLine(false);
			holder.locationText.setMaxLines(Integer.MAX_VALUE);
			holder.locationText.setEllipsize(null);
		}
		if (Utility.hasFlag(scope, 2))
			Utility.setTextOrHide(holder.notes, vic.getDescription());
		holder.timeHeader.setText(time != null ? time : "");
		holder.title.setText(title != null ? title : "");
		holder.bindDateBadge();
		// Set the weather
		if (!ix.isWeatherCurrent()) {
			holder.weatherTemp.setVisibility(View.INVISIBLE);
			holder.weatherIcon.setVisibility(View.INVISIBLE);
		} else {
			String temp = ix.getTemperature();
			Bitmap weatherIcon = ix.getWeatherBitmap(activity, 20);
			if (weatherIcon != null) {
				holder.weatherTemp.setVisibility(View.VISIBLE);
				holder.weatherIcon.setVisibility(View.VISIBLE);
				holder.weatherTemp.setText(temp != null ? temp : "");
				holder.weatherIcon.setImageBitmap(weatherIcon);
			}
		}

		EventIcons2.bindCategoryIcon(activity, vic, holder.sourceIcon, 20);

		// Set the vertical divider color and append attendee count to location
		if (ix.getViewType() == 3) {
			int divColor = AttendeeUtil.getStatusIcon(vic.getStatus());
			Utility.setViewBackgroundColor(holder.verticalDivider, divColor);
			if (vic.hasAttendees()) {
				Resources res = activity.getResources();
				int attendeeCount = vic.getAttendeeCount();
				String attCountStr = (attendeeCount == 1) ? res.getString(R.string.calEvent_attendeeDetailSingle) : (String.format(res.getString(R.string.calEvent_attendeeDetail), attendeeCount));
				location = Utility.joinNonEmpty(attCountStr, location, " \u2022 ");
			}
		} else
			Utility.setViewBackgroundColor(holder.verticalDivider, dividerColor);
		// Set the recurrence icon
		if (vic.hasRRule()) {
			holder.eventInfoIcon.setVisibility(View.VISIBLE);
			holder.eventInfoIcon.setImageResource(R.drawable.event_list_recurrence_20);
		} else if (vic.isException()) {
			holder.eventInfoIcon.setVisibility(View.VISIBLE);
			holder.eventInfoIcon.setImageResource(R.drawable.event_list_exception_20);
		} else
			holder.eventInfoIcon.setVisibility(View.GONE);
		Utility.setTextOrHide(holder.locationText, location);
		EvUtilEnrichEvent.enqueueEnrichAt(activity, ix, getViewKind(), position);
	}

	/**
	 * Binds a to-do row. A done item shows its scheduled text in done form. An open all-day item
	 * without a separate planned start gets an empty subtitle; any other open item shows its
	 * scheduled text.
	 */
	private void bindTodo(int position, View view) {
		EventHolder holder = (EventHolder) view.getTag();
		PaddedInstance ix = getItem(position);
		if (ix == null)
			return;
		Tech149Event vic = ix.getEvent();
		if (vic == null)
			return;
		holder.instance = ix;
		boolean done = ToDoEventUtil.isDone(ix);
		String label = ToDoEventUtil.getToDoLabel(activity);
		String title = vic.getTitle();
		String subtitle;
		if (done)
			subtitle = ToDoEventUtil.formatScheduledFor(activity, ix, true);
		else
			subtitle = (!ix.hasDifferentPlannedStart() && ix.isAllDayEvent()) ? "" : ToDoEventUtil.formatScheduledFor(activity, ix, false);
		if (mode == 2) {
			boolean needsHeader;
			if (done) {
				// The header appears on a done item at position 0 or on one that follows an open
				// item, so when done items are contiguous it appears once, above the first of
				// them.
				needsHeader = position <= 0 || !ToDoEventUtil.isDone(getItem(position - 1));
			} else
				needsHeader = false;
			holder.doneToDosHeader.setVisibility(needsHeader ? View.VISIBLE : View.GONE);
			if (needsHeader) {
				// No top margin for the first item
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.doneToDosHeader.getLayoutParams();
				// 2 dp converted to pixels, for example 6 px at density 3.
				params.topMargin = (position == 0) ? 0 : (int) (AppConfig.getDensity() * 2.0F);
				holder.doneToDosHeader.setLayoutParams(params);
			}
			// In mode 2 the calendar's name replaces the generic to-do label when the calendar
			// resolves.
			Tech149Calendar cal = vic.getCalendar(activity);
			if (cal != null)
				label = cal.getCalName();

			// Fall back to the second color when the first one is unset
			int[] colors = vic.getDisplayColors(activity);
			int eventColor = (colors[0] != ThemeColors.DEFAULT_BG_COLOR) ? colors[0] : colors[1];
			Utility.setViewBackgroundColor(holder.verticalDivider, eventColor);

			Utility.setCheckmarkIconDefault(holder.checkBox, done);

			if (Utility.isEmpty(vic.getEventCat()))
				holder.sourceIcon.setVisibility(View.GONE);
			else {
				holder.sourceIcon.setVisibility(View.VISIBLE);
				EventIcons2.bindCategoryIcon(activity, vic, holder.sourceIcon, 20);
			}
		} else {
			Utility.setViewBackgroundColor(holder.verticalDivider, dividerColor);

			holder.weatherTemp.setVisibility(View.INVISIBLE);
			holder.weatherIcon.setVisibility(View.INVISIBLE);
			EventIcons2.bindCategoryIcon(activity, vic, holder.sourceIcon, 20);
		}
		if (scope == 0) {
			holder.title.setMaxLines(1);
			holder.title.setEllipsize(TextUtils.TruncateAt.END);
		} else if (Utility.hasFlag(scope, 1)) {
			holder.title.setMaxLines(Integer.MAX_VALUE);
			holder.title.setEllipsize(null);
		}
		if (Utility.hasFlag(scope, 2))
			Utility.setTextOrHide(holder.notes, vic.getDescription());
		holder.timeHeader.setText(label);
		holder.title.setText(title != null ? title : "");
		Utility.setTextOrHide(holder.locationText, subtitle);
		holder.bindDateBadge();
		// Set the recurrence icon
		if (vic.hasRRule()) {
			holder.eventInfoIcon.setVisibility(View.VISIBLE);
			holder.eventInfoIcon.setImageResource(R.drawable.event_list_recurrence_20);
		} else
			holder.eventInfoIcon.setVisibility(View.GONE);
		EvUtilEnrichEvent.enqueueEnrichAt(activity, ix, getViewKind(), position);
	}

	/**
	 * Used by both event rows and the top header row, which fills only earlierEventsButton. It is
	 * an inner class so it can reach the activity, the shared Calendar and notifyDataSetChanged.
	 */
	private class EventHolder {
		TextView timeHeader;
		TextView title;
		TextView locationText;
		View verticalDivider;
		Button earlierEventsButton;
		NetworkImageView eventIcon;
		TextView notes;
		TextView dayOfMonth;

		// Weather
		TextView weatherTemp;
		ImageView weatherIcon;

		ImageView sourceIcon;
		ImageView eventInfoIcon;
		// To-do items
		ImageView checkBox;
		TextView doneToDosHeader;
		// Instance bound to this row
		PaddedInstance instance = null;

		/**
		 * Marks the bound to-do done, then rebinds every row so the checkmark and the done header
		 * reflect the change.
		 */
		private void onCheckBoxClick() {
			if (instance == null || instance.getEvent() == null) return;
			new ToDoActions("CalEventListAdapter", instance).performDone(activity);
			notifyDataSetChanged();
		}

		/**
		 * Needs instance to be set first, as every bind method does before calling it. A cached
		 * enrichment icon replaces the badge; otherwise the badge shows the day of month of the
		 * adjusted start.
		 */
		private void bindDateBadge() {
			EventIcons2.EventIcon eventIcon = EvUtilEnrichEvent.getEventIcon(instance.getEventId());
			if (eventIcon == null) {
				calendar.setTimeInMillis(instance.getAdjustedStart());
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				dayOfMonth.setVisibility(View.VISIBLE);
				this.eventIcon.setVisibility(View.GONE);
				dayOfMonth.setText(String.valueOf(day));
			} else {
				dayOfMonth.setVisibility(View.GONE);
				this.eventIcon.setVisibility(View.VISIBLE);
				eventIcon.applyTo(this.eventIcon);
			}

		}
	}

	/**
	 * Translates the mode into the view kind passed to the enrichment queue: mode 2 gives 10, mode
	 * 0 gives 1, and any other mode gives 7.
	 */
	private int getViewKind() {
		switch (mode) {
			case 2:
				return 10;
			case 0:
				return 1;
			default:
				return 7;
		}
	}

	/**
	 * Child views of a day header row, plus the padding captured when the row was inflated.
	 */
	private static class DayHeaderHolder {
		LinearLayout weekHeaderLayout;
		LinearLayout monthHeaderLayout;
		TextView weekHeaderText;
		TextView monthHeaderText;
		View weekHeaderSpacer;
		View monthHeaderSpacer;
		TextView titleText;
		android.graphics.Rect paddingRect;
	}

	/**
	 * Passing -1 for both days makes applyEvents derive the range from the list.
	 */
	public void setEvents(List<PaddedInstance> pList) {
		applyEvents(pList, -1, -1, false);
	}

	public void setEventsInRange(List<PaddedInstance> pList, int lowDay, int highDay) {
		applyEvents(pList, lowDay, highDay, false);
	}

	public void setEventsWithFlag(List<PaddedInstance> pList, boolean flag) {
		applyEvents(pList, -1, -1, flag);
	}

	/**
	 * Replaces the whole adapter contents. With a null list it returns after clearing the items
	 * and the day map, and keeps the previous scope. When the range is missing, it is taken from
	 * the first and last items, which assumes the list is sorted by day.
	 */
	public synchronized void applyEvents(List<PaddedInstance> pList, int lowDay,
										 int highDay, boolean showUnreadInList) {
		// Clear the ArrayAdapter
		clear();
		today = CalendarUtil.toJulianDay(System.currentTimeMillis());
		positionByDay.clear();
		if (pList == null) {
			return;
		}
		// Time the load for the log
		long now = System.currentTimeMillis();
		// Derive the day range from the list when it is not given
		if (((lowDay == -1) || (highDay == -1)) && (pList.size() > 0)) {
			lowDay = pList.get(0).getJulianDay();
			highDay = pList.get(pList.size() - 1).getJulianDay();
		}
		if (mode == 0) {
			headerFlags = getHeaderFlags(activity);
			// In mode 0 the top header row goes in first, so it always sits at position 0.
			add(new PaddedInstance(true));
		} else
			headerFlags = 1;

		// The placeholder fill changes pList before the loop, which is why pListCnt is read only
		// afterwards.
		if (mode == 2)
			Tech149Instance.fillToDoPlaceholders(pList);
		else if (lowDay != -1 && highDay != -1)
			Tech149Instance.fillDayPlaceholders(pList, lowDay, highDay, headerFlags);

		// Add the instances that are visible in this mode.
		int pListCnt = pList.size();
		int eventDay = 0;
		for (int i = 0; i < pListCnt; i++) {
			PaddedInstance vix = pList.get(i);
			int flags = vix.getFlags();
			// Mode 0 drops items with flag 1, and mode 1 drops items with flag 2.
			if (mode == 0 && Utility.hasFlag(flags, 1))
				continue;
			if (mode == 1 && Utility.hasFlag(flags, 2))
				continue;
			if (mode == 0) {
				// eventDay follows the most recent day header. Items before the first header keep
				// eventDay 0 and are dropped whenever lowDay is positive.
				if (vix.getViewType() == 1)
					eventDay = vix.getJulianDay();
				if (eventDay < lowDay)
					continue;
			}
			add(vix);
		}
		// Display scope: title/location expansion and notes
		scope = getViewScope(activity);
		if (mode == 1) {
			scope |= 1;
		}
		if (showUnreadInList) {
			scope |= 2;
		}
		// If two headers share a julian day, the later position overwrites the earlier one.
		for (int i = 0; i < getCount(); i++) {
			if (getItemViewType(i) == 1)
				positionByDay.put(getItem(i).getJulianDay(), i);
		}
		long execTime = (System.currentTimeMillis() - now);
		DebugLog.log(DebugLog.LogCategory.DATA, "CalEventListAdapter", "setData mScope=" + scope + " mMode=" + mode + " duration=" + execTime + " cnt=" + getCount() + " pListCnt=" + pListCnt);
	}
}
