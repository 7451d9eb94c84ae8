/*
 * Builds and refreshes a home-screen card for today: a day icon and summary line, a DateBar grid
 * of up to six weeks with per-day busy blocks, an optional daily quote, and an action row for
 * all-day events, to-dos or planning a new event. The constructor fills static string and bitmap
 * caches shared by every instance, and bindViews must then run to find the subviews, set up the
 * date bar and attach listeners before refreshContent or updateDailyQuote can be called.
 * refreshContent loads today's instances and to-dos into the instances field and derives the
 * counts that updateActionOneSummary and onAction1Click branch on. Taps reach one id-keyed
 * handler, or a GestureDetector for the date bar, and navigation is done by publishing bundles on
 * the "event_fragment" EventBus channel.
 */
package com.oblavia.android.apps.live;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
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
import com.oblavia.android.apps.live.model.Tech149DailyQuote;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.widget.DateBar;
import com.oblavia.android.apps.live.widget.DayIconView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TodayModule {

    /**
     * Static caches shared by all instances of the module; each is loaded only while still null,
     * so the Resources of the first constructor call supply them for the life of the process.
     */
    private static String toDoCountFormat;
    private static String allDayToDoCountFormat;
    private static String planNewEventText;
    private static String planNewEventHintText;
    private static Bitmap allDayIcon;
    private static Bitmap toDoIcon;
    private static Bitmap addIcon;
    private static String eventsTodayFormat;
    private static String eventsUpcomingFormat;
    private static String noEventsText;
    private static String noEventsUpcomingText;
    private static String allDayLabel;

    /**
     * Context for resources, logging and the instance queries; set at the end of the constructor.
     */
    private MainActivity activity;

    // Subviews
    private DayIconView dayIconView;
    private TextView detailText;
    private DateBar dateBar;
    private LinearLayout dailyQuoteLayout;
    private ImageView dailyQuoteIcon;
    private TextView dailyQuoteHeader;
    private TextView dailyQuoteLine1;
    private TextView dailyQuoteLine2;
    private TextView dailyQuoteLine3;
    private LinearLayout dailyQuoteActions;
    private TextView action1Line1;
    private TextView action1Line2;
    private ImageView action1Icon;

    /**
     * Toggled by onDailyQuoteClick and seeded by bindViews; updateDailyQuote reads it to choose
     * the one-line or full layout.
     */
    private boolean dailyQuoteExpanded = false;	// false when collapsed
    private LinearLayout action1Layout;
    /**
     * Today's Julian day, recomputed in bindViews and refreshContent; the date bar marks this day
     * and anchors its grid on this day's month.
     */
    private int julianToday;
    /**
     * Counts are written only by refreshContent, so updateActionOneSummary and onAction1Click see
     * the values from the last refresh.
     */
    private int allDayCount;
    private int toDoCount;
    /**
     * Holds the flag last passed to refreshContent; onDailyQuoteClick hands it back so a quote
     * toggle keeps the same action-row choice.
     */
    private boolean haveUpcomingEvent = false;

    // Loaded instances
    private List<PaddedInstance> instances = null;

    /**
     * Each cache field is filled only when still null, so a second module built later reuses the
     * strings and 40-pixel bitmaps loaded by the first.
     */
    TodayModule(MainActivity activity) {
        Resources res = activity.getResources();

        if (allDayIcon == null) {
            allDayIcon = Utility.getResourceBitmap(res, R.drawable.action_allday_40, 40, true);
        }
        if (toDoIcon == null) {
            toDoIcon = Utility.getResourceBitmap(res, R.drawable.action_todo_40, 40, true);
        }
        if (addIcon == null) {
            addIcon = Utility.getResourceBitmap(res, R.drawable.action_add_40, 40, true);
        }

        if (noEventsText == null) {
            noEventsText = res.getString(R.string.calEvent_todayNoEvents);
        }
        if (noEventsUpcomingText == null) {
            noEventsUpcomingText = res.getString(R.string.calEvent_todayNoEventsUpcoming);
        }
        if (eventsTodayFormat == null) {
            eventsTodayFormat = res.getString(R.string.calEvent_todayEventsToday);
        }
        if (eventsUpcomingFormat == null) {
            eventsUpcomingFormat = res.getString(R.string.calEvent_todayEventsUpcoming);
        }

        if (allDayLabel == null) {
            allDayLabel = res.getString(R.string.calEvent_allDay);
        }

        if (toDoCountFormat == null) {
            toDoCountFormat = res.getString(R.string.calEvent_todayToDoCount);
        }
        if (allDayToDoCountFormat == null) {
            allDayToDoCountFormat = res.getString(R.string.calEvent_todayAllDayToDoCount);
        }

        if (planNewEventText == null) {
            planNewEventText = res.getString(R.string.calEvent_todayPlanNewEvent);
        }
        if (planNewEventHintText == null) {
            planNewEventHintText = res.getString(R.string.calEvent_todayPlanNewEventHint);
        }

        this.activity = activity;
    }

    /**
     * Returns silently when EventUtil reports no target calendar; otherwise it publishes a request
     * for fragment code 15.
     */
    private void openNewEvent() {
        if (!EventUtil.hasTargetCalendar(activity)) return;

        Bundle extras = new Bundle();
        extras.putInt("MainActivity_fragmentNew", 15);
        EventBus.publish("event_fragment", extras);
    }

    /**
     * Counts today's loaded instances whose event all-day flag equals the argument, skipping
     * multi-day pieces that are not the text-bearing one and view type 5 entries, which are the
     * ones the to-do paths pick. Entries with a null event are not counted. Returns 0 when
     * instances is null or empty.
     */
    private int countEventsByAllDay(boolean allDay) {
        int count = 0;
        if (instances != null && !instances.isEmpty()) {
            for (PaddedInstance pi : instances) {
                // A multi-day event can appear as several pieces; only the piece for which
                // isNotMultidayPiece is true is counted, so each event counts once.
                if (!pi.isNotMultidayPiece()) continue;
                if (pi.getViewType() == 5) continue;

                Tech149Event event = pi.getEvent();
                if (event != null && event.isAllDay() == allDay) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Counts timed events, under the same filters as countEventsByAllDay, whose adjusted start is
     * strictly after now. For example, with now at 10:00, an event starting at 10:00 is not
     * counted but one starting at 10:01 is.
     */
    private int countUpcomingTimedEvents(long now) {
        int count = 0;
        if (instances != null && !instances.isEmpty()) {
            for (PaddedInstance pi : instances) {
                if (!pi.isNotMultidayPiece()) continue;
                if (pi.getViewType() == 5) continue;

                Tech149Event event = pi.getEvent();
                if (event != null && !event.isAllDay()) {
                    if (pi.getAdjustedStart() > now) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Returns the first text-bearing piece whose event is all-day, or null; unlike the counters it
     * does not skip view type 5.
     */
    private PaddedInstance findFirstAllDayEvent() {
        if (instances == null || instances.isEmpty()) return null;
        for (PaddedInstance pi : instances) {
            if (!pi.isNotMultidayPiece()) continue;
            Tech149Event ev = pi.getEvent();
            if (ev != null && ev.isAllDay()) return pi;
        }
        return null;
    }

    /**
     * Compute DateBar content width.
     * Large tablets use a fixed dp value; all other devices subtract the
     * paddings, margins and day summary width from the visible frame width.
     */
    private int computeDateBarWidth(View view) {
        // Large tablets get a fixed 240 dp, for example 480 pixels at density 2.
        if (AppConfig.isLargeTablet(activity)) {
            return (int)(240 * AppConfig.getDensity());
        }

        RelativeLayout contentLayout = (RelativeLayout) view.findViewById(R.id.moduleToday_contentLayout);
        LinearLayout daySummary = (LinearLayout) view.findViewById(R.id.moduleToday_daySummary);
        LinearLayout.LayoutParams lpToday = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        RelativeLayout.LayoutParams lpSummary = (RelativeLayout.LayoutParams) daySummary.getLayoutParams();

        // Example: a 1080-pixel frame, 24-pixel paddings on both sides, a 300-pixel summary with
        // 12-pixel margins, no content margins and density 3 give 1080 - 48 - 24 - 300 - 36 = 672
        // pixels. The casts require the content layout to sit in a LinearLayout and the summary in
        // a RelativeLayout.
        return (int) (Utility.getVisibleFrameWidth(activity)
                - view.getPaddingLeft() - view.getPaddingRight()
                - lpToday.leftMargin - lpToday.rightMargin
                - lpSummary.leftMargin - lpSummary.rightMargin
                - lpSummary.width - 12 * AppConfig.getDensity());
    }

    /**
     * Returns the first text-bearing instance of view type 5, which onAction1Click treats as the
     * lone to-do, or null when there is none.
     */
    private PaddedInstance findFirstToDoInstance() {
        if (instances == null || instances.isEmpty()) return null;
        for (PaddedInstance pi : instances) {
            if (!pi.isNotMultidayPiece()) continue;
            if (pi.getViewType() == 5) return pi;
        }
        return null;
    }

    /**
     * Check if a padded instance overlaps a single day (windowStart to windowEnd)
     * and should be included in the day's visual representation.
     * When calIds is non-null, instances whose event calendar id is in calIds
     * are excluded.
     */
    private boolean isInDayWindow(PaddedInstance pi, long windowStart, long windowEnd, long[] calIds) {
        // Only the text-bearing piece of a multi-day event is tested, so each event adds one block
        // per overlapped day.
        if (!pi.isNotMultidayPiece()) return false;
        long pStart = pi.getAdjustedStart();
        long pEnd = pi.getAdjustedEnd();
        // Half-open overlap: an instance ending exactly at windowStart, or starting exactly at
        // windowEnd, lies outside the day.
        if (pEnd <= windowStart || pStart >= windowEnd) return false;

        // With an exclusion list, an instance whose event is null is dropped as well, since its
        // calendar id cannot be checked; without one, such instances pass.
        if (calIds != null) {
            Tech149Event ev = pi.getEvent();
            if (ev == null) return false;
            long eventCalId = ev.getCalId();
            for (int i = 0; i < calIds.length; i++) {
                if (eventCalId == calIds[i]) return false;
            }
        }
        return true;
    }

    /**
     * Routes every click through onModuleClick so that all module views share one id switch.
     */
    private void attachClickListener(View v) {
        v.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){ onModuleClick(v); }
        });
    }

    /**
     * This is the main click handler for the module; each subview within
     * the module gets processed here.
     */
    private void onModuleClick(View v) {
        // Ids not listed in the switch are ignored.
        int clickedId = v.getId();
        switch (clickedId) {
            case R.id.module_dailyQuoteShareAppChooser:
                openDailyQuoteShare();
                break;
            case R.id.moduleToday_action1Layout:
                onAction1Click();
                break;
            case R.id.module_dailyQuoteLayout:
                onDailyQuoteClick();
                break;
        }
    }

    /**
     * The assignment inside the condition flips the state first and then tests the new value, so
     * logging and the expand count happen only when the quote opens, never when it closes.
     */
    private void onDailyQuoteClick() {
        if (dailyQuoteExpanded = !dailyQuoteExpanded) {
            activity.logEvent("MainModuleToday", "daily_quote", Tech149DailyQuote.getDateKey());
            Tech149DailyQuote.incrementExpandCount(activity);
        }
        // A full refresh reloads instances and redraws the quote in its new state.
        refreshContent(haveUpcomingEvent);
    }

    /**
     * Publishes fragment code 29 with no other extras.
     */
    private void openDailyQuoteShare() {
        Bundle extras = new Bundle();
        extras.putInt("MainActivity_fragmentNew", 29);
        EventBus.publish("event_fragment", extras);
    }

    private void updateActionOneSummary() {
        if (instances == null || instances.isEmpty()) return;

        // Collect all-day event titles; a single all-day event also gets a subtitle.
        boolean haveAllDay = allDayCount > 0;
        boolean haveToDo = toDoCount > 0;
        String title = null;
        String subTitle = null;
        if (haveAllDay) {
            for (PaddedInstance pi : instances) {
                if (!pi.isNotMultidayPiece()) continue;		// need the one that can show text
                if (pi.getViewType() == 5) continue;

                Tech149Event event = pi.getEvent();
                if (event != null && event.isAllDay()) {
                    // A lone all-day event with no to-dos shows its own title and a subtitle built
                    // from its end date (multi-day only) and location, then stops scanning. In
                    // every other case titles are chained, for example "Holiday • Birthday".
                    if (allDayCount == 1 && toDoCount <= 0) {
                        String location = event.getLocationText();
                        if (event.isMultiDay()) {
                            subTitle = EventDateTimeText.formatEndsDate(activity, event.getDTEnd());
                        }
                        title = event.getTitle();
                        // joinNonEmpty is handed both parts so that an empty end date or location
                        // leaves no stray separator.
                        subTitle = Utility.joinNonEmpty(subTitle, location, " • ");
                        break;
                    } else {
                        title = Utility.joinNonEmpty(title, event.getTitle(), " • ");
                    }
                }	// found one
            }	// next instance
        }

        action1Line1.setTextColor(DesignTheme.getTextColorForMode());

        // To-do titles are appended after any all-day titles, for example "Holiday • Buy milk •
        // Call back".
        if (haveToDo) {
            for (PaddedInstance pi : instances) {
                if (!pi.isNotMultidayPiece()) continue;		// need the one that can show text
                if (pi.getViewType() != 5) continue;

                title = Utility.joinNonEmpty(title, pi.getTitle(), " • ");
            }	// next instance
        }

        // Both loops can leave title null when no piece matched, so an empty string is shown
        // instead.
        if (title == null) title = "";
        action1Line1.setText(title);
        action1Icon.setColorFilter(DesignTheme.getActionIconColor());
        // Each case picks the second line and icon: the subtitle or the all-day label, the to-do
        // count, or the combined count. For example, 2 all-day events and 3 to-dos format
        // allDayToDoCountFormat with 5 and show the all-day icon.
        if (haveAllDay && !haveToDo) {	// all day events only
            action1Line2.setText(Utility.isEmpty(subTitle) ? allDayLabel : subTitle);
            action1Icon.setImageBitmap(allDayIcon);
        } else if (!haveAllDay && haveToDo) {	// to-dos only
            action1Line2.setText(String.format(Locale.US, toDoCountFormat, toDoCount));
            action1Icon.setImageBitmap(toDoIcon);
        } else if (haveAllDay && haveToDo) {	// to-dos and all day events
            action1Line2.setText(String.format(Locale.US, allDayToDoCountFormat, allDayCount+toDoCount));
            action1Icon.setImageBitmap(allDayIcon);
        }
    }

    /**
     * With setUserData false no session is read and no instances are loaded, so the grid gets only
     * day numbers and flags; with true it returns early when no session is active, leaving the bar
     * unchanged. Example: if today is the 15th, the grid starts at the week start of the month's
     * 1st, and DateBar.countVisibleDays decides how many of the 42 days are drawn.
     */
    private void updateDateBar(boolean setUserData) {
        // Use today's date to ask for an instances window through
        // the requested interval.
        int startDay = CalendarUtil.getWeekStart(julianToday - CalendarUtil.getDayOfMonth(julianToday) + 1);
        // The grid covers up to six weeks from the start of the week of today's month's 1st.
        int numDays = DateBar.countVisibleDays(startDay, 42);	// 6 weeks x 7 days

        // Check for birthdays if we have a user
        List<PaddedInstance> instances = null;
        long userId = -1;
        long[] exclusionCalIds = null;
        // The query covers the whole grid range, startDay to startDay + numDays, not only today.
        if (setUserData) {
            Tech149Session session = Tech149Session.getActiveSession();
            if (session == null) return;

            userId = session.getUserId();
            instances = Tech149Instance.getInstancesInRange(activity, "MainModuleToday_setDateBarContent", userId, startDay, startDay + numDays, 0, 0);
            // Calendar ids to exclude from busy blocks are looked up only when there is something
            // to filter; they stay null otherwise.
            if (!instances.isEmpty()) {
                exclusionCalIds = Tech149Instance.getSpecialCalendarIds(activity, userId);
            }
        }

        // Setup vars and loop through each day to get busy for the day.
        Calendar myCal = Calendar.getInstance();
        int matchMonth = 0;
        boolean blankDay = false;	// blank day flag
        // Parallel arrays indexed by grid position; each holds one entry per drawn day for
        // DateBar.setData.
        DateBar.DayEvents dayBusys[] = new DateBar.DayEvents[numDays];
        int dayNumbers[] = new int[numDays];
        int dayJulians[] = new int[numDays];
        int dayFlags[] = new int[numDays];
        for (int day = 0; day < numDays; day++) {
            int julianDay = startDay + day;
            long dayStart = CalendarUtil.julianDayToMillis(julianDay);
            myCal.setTimeInMillis(dayStart);

            // The flag is toggled on the first day of each month.
            dayBusys[day] = (instances == null) ? null : new DateBar.DayEvents();
            dayNumbers[day] = myCal.get(Calendar.DAY_OF_MONTH);
            dayJulians[day] = julianDay;
            dayFlags[day] = 0;
            // blankDay starts false, so lead-in days from the previous month stay blank; the first
            // 1st (the current month) turns it on and the next month's 1st turns it off again.
            if (dayNumbers[day] == 1) {
                matchMonth = myCal.get(Calendar.MONTH);
                blankDay = !blankDay;	// toggle
            }

            // Set current day flag and mark all non-valid days with a flag.
            if (julianDay == julianToday) {
                dayFlags[day] |= 1;
            }

            // Days outside the current month get flag 4 and skip the birthday and busy checks, so
            // their dayBusys entries stay empty.
            if (!blankDay) {
                dayFlags[day] |= 4;
            } else {
                // Check for birthday on this day.
                if (setUserData) {
                    // matchMonth comes from the last 1st crossed, which for any non-blank day is
                    // the current month.
                    if (Tech149Instance.hasBirthdayOn(activity, userId, matchMonth, dayNumbers[day])) {
                        dayFlags[day] |= 0x10;
                    }
                }

                // Check for padded instance matches if we even have some in this range.
                if (instances != null) {
                    long dayEnd = CalendarUtil.getDayEndMillis(dayStart);
                    for (PaddedInstance pi : instances) {
                        if (!isInDayWindow(pi, dayStart, dayEnd, exclusionCalIds)) continue;

                        // Offsets are minutes from the start of the day; the long to int cast is
                        // made after the division, so the values stay small.
                        int piStart = (int) ((pi.getAdjustedStart() - dayStart) / DateUtils.MINUTE_IN_MILLIS);
                        int piEnd = (int) ((pi.getAdjustedEnd() - dayStart) / DateUtils.MINUTE_IN_MILLIS);
                        // Clamping keeps blocks inside 0 to 1440 minutes; for example an event
                        // from 22:00 the previous day to 02:00 gives -120 and 120, clamped to 0
                        // and 120.
                        if (piStart < 0) piStart = 0;
                        if (piEnd > 1440) piEnd = 1440;	// midnight end
                        Tech149Event event = pi.getEvent();
                        if (event != null) {
                            // All-day events are marked with block flag 8, and only the first
                            // display color of the event is used for the block.
                            int flags = event.isAllDay() ? 8 : 0;
                            int[] calColors = event.getDisplayColors(activity);
                            dayBusys[day].addBlock(piStart, piEnd, calColors[0], flags);
                        }
                    }
                }
            }
        }	// next day.

        // The count must be set before the data arrays whose length it matches.
        dateBar.setNumberCount(numDays);
        dateBar.setData(dayBusys, dayNumbers, dayJulians, dayFlags);
    }

    /**
     * Passing -1 publishes no day key; any other value is sent as the day to open.
     */
    private void openEventList(int julianDay) {
        Bundle extras = new Bundle();
        extras.putInt("MainActivity_fragmentNew", 22);
        extras.putBoolean("MainActivity_fragmentAddBackStack", false);
        if (julianDay != -1) extras.putInt("MainActivity_eventJulianDay", julianDay);
        EventBus.publish("event_fragment", extras);
        activity.logEvent("MainModuleToday", "event", "event_list_view");
    }

    /**
     * Handles a click on the action row.
     */
    public void onAction1Click() {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainModuleToday", "onAction1: allDayCount=" + allDayCount + " toDoCount=" + toDoCount + " haveUpcomingEvent=" + haveUpcomingEvent);
        // Priority order: a lone all-day event opens its action sheet, a lone to-do opens its
        // dialog, then any all-day events open the event list, then any to-dos open the to-do list
        // (fragment 40), and only with none of these does a false haveUpcomingEvent lead to
        // new-event creation.
        if (allDayCount == 1 && toDoCount <= 0) {
            PaddedInstance pi = findFirstAllDayEvent();
            // The counts and the lookup use different filters, so a missing match is possible and
            // ends the click with no action.
            if (pi == null) return;
            EventActions2.showEventActions(activity, "MainModuleToday", pi, false);
        } else if (toDoCount == 1 && allDayCount <= 0) {
            PaddedInstance pi = findFirstToDoInstance();
            if (pi == null) return;
            ToDoActions.showActionDialog(activity, "MainModuleToday", pi);
        } else if (allDayCount > 0) {
            openEventList(-1);
        } else if (toDoCount > 0) {
            Bundle extras = new Bundle();
            extras.putInt("MainActivity_fragmentNew", 40);
            extras.putBoolean("MainActivity_fragmentAddBackStack", false);
            EventBus.publish("event_fragment", extras);
            activity.logEvent("MainModuleToday", "todo", "todo_list_view");
        } else if (!haveUpcomingEvent) {
            openNewEvent();
        }
    }

    /**
     * Must run before refreshContent or updateDailyQuote, since both dereference the views found
     * here. julianToday is set first because updateDateBar(false) below builds the grid from it
     * without needing a session.
     */
    public void bindViews(View view, boolean quoteExpanded) {
        // Find subviews
        julianToday = CalendarUtil.toJulianDay(System.currentTimeMillis());	// initial setting for today
        DesignTheme.applyThemeToView((LinearLayout) view.findViewById(R.id.moduleToday_layout));
        dayIconView = (DayIconView) view.findViewById(R.id.moduleToday_dayOfMonth);
        detailText = (TextView) view.findViewById(R.id.moduleToday_detailText1);
        dateBar = (DateBar) view.findViewById(R.id.moduleToday_dateBar);
        dayIconView.setForegroundColor(DesignTheme.getHomeDayIconColor());
        dayIconView.refresh();
        detailText.setText("");
        DesignTheme.setTextSizeScaled(activity, detailText, 14);
        int dateBarDayHeight = (int) DesignTheme.getAppHomeViewScale(activity, 16);
        // The width depends on the current layout params, so it is computed once per bind from the
        // inflated view.
        int dateBarWidth = computeDateBarWidth(view);

        // Setup date bar options
        dateBar.setShowBusy(true);
        dateBar.setShowOtherMonthDays(false);
        dateBar.setUseRoboto(true);
        dateBar.setDayBusyColor(DesignTheme.getThemeColor());
        dateBar.setTodayColor(DesignTheme.getPrimaryColorForDialog());
        dateBar.setBusyBarColor(ThemeColors.BUSY_BAR);
        dateBar.setContentWidth(dateBarWidth);
        dateBar.setUseMaxWidth(false);
        dateBar.setNumberStyle(dateBarDayHeight, 6, 3);
        if (DesignTheme.isDarkMode()) {
            dateBar.setDayNumberColor(ThemeColors.darkTextColor);
            dateBar.setHeaderColor(ThemeColors.darkHeader);
        } else {
            dateBar.setDayNumberColor(ThemeColors.textColor);
            dateBar.setHeaderColor(ThemeColors.secondaryTextColor);
        }
        // The touch listener returns whatever the detector returns, so taps on the bar are turned
        // into day lookups by DateBarGestureListener.
        DateBarGestureListener dateBarGestures = new DateBarGestureListener(dateBar);
        final GestureDetector gestureDetector = new GestureDetector(activity, dateBarGestures);  //declare the gesture detector
        dateBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });	//end setontouchlistener

        // Empty click listener; taps are handled by the gesture detector.
        dateBar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){ ; }
        });

        // Set default date bar
        updateDateBar(false);

        // Find subviews
        dailyQuoteLayout = (LinearLayout) view.findViewById(R.id.module_dailyQuoteLayout);
        dailyQuoteIcon = (ImageView) view.findViewById(R.id.module_dailyQuoteIcon);
        dailyQuoteHeader = (TextView) view.findViewById(R.id.module_dailyQuoteHeader);
        dailyQuoteLine1 = (TextView) view.findViewById(R.id.module_dailyQuoteLine1);
        dailyQuoteLine2 = (TextView) view.findViewById(R.id.module_dailyQuoteLine2);
        dailyQuoteLine3 = (TextView) view.findViewById(R.id.module_dailyQuoteLine3);
        dailyQuoteActions = (LinearLayout) view.findViewById(R.id.module_dailyQuoteActions);
        LinearLayout shareAppChooser = (LinearLayout) view.findViewById(R.id.module_dailyQuoteShareAppChooser);
        ImageView shareIcon = (ImageView) view.findViewById(R.id.module_dailyQuoteShareIcon);
        TextView shareText = (TextView) view.findViewById(R.id.module_dailyQuoteShareText);
        shareIcon.setColorFilter(DesignTheme.getActionIconColor());
        action1Line1 = (TextView) view.findViewById(R.id.moduleToday_action1Line1);
        action1Line2 = (TextView) view.findViewById(R.id.moduleToday_action1Line2);
        action1Icon = (ImageView) view.findViewById(R.id.moduleToday_action1Icon);

        // Finish work
        action1Layout = (LinearLayout) view.findViewById(R.id.moduleToday_action1Layout);
        // The action row stays hidden until refreshContent decides what, if anything, it shows.
        action1Layout.setVisibility(View.GONE);

        // Set up click listeners
        attachClickListener(action1Layout);
        attachClickListener(dailyQuoteLayout);
        attachClickListener(shareAppChooser);

        // Set text view sizes
        DesignTheme.setTextSizeScaled(activity, dailyQuoteHeader, 14);
        DesignTheme.setTextSizeScaled(activity, dailyQuoteLine1, 14);
        DesignTheme.setTextSizeScaled(activity, dailyQuoteLine2, 14);
        DesignTheme.setTextSizeScaled(activity, dailyQuoteLine3, 12);
        DesignTheme.setTextSizeScaled(activity, shareText, 15);
        DesignTheme.setTextSizeScaled(activity, action1Line1, 14);
        DesignTheme.setTextSizeScaled(activity, action1Line2, 14);

        // Store expanded state and show the daily quote.
        dailyQuoteExpanded = quoteExpanded;
        // The expanded state passed in is restored before the first draw so that a rebuilt view
        // keeps the quote open or closed.
        updateDailyQuote();
    }

    /**
     * Refresh the module content for the active session.
     */
    void refreshContent(boolean havePermission) {

        // Get session for conditional that follows
        Tech149Session session = Tech149Session.getActiveSession();
        // Without an active session nothing is loaded and the previous content stays.
        if (session == null) return;

        long currentTime = System.currentTimeMillis();
        julianToday = CalendarUtil.toJulianDay(System.currentTimeMillis());
        // The caller's flag is kept so onDailyQuoteClick can repeat the same refresh and
        // onAction1Click can read it.
        haveUpcomingEvent = havePermission;
        instances = Tech149Instance.getInstancesInRange(activity, "MainModuleToday_setCurrentContent"
                , session.getUserId(), julianToday, julianToday, 0, 0);
        // A null result becomes an empty list so that addToDosInRange can append to it and the
        // counters can iterate it.
        if (instances == null) instances = new ArrayList<PaddedInstance>();
        // To-dos are appended to the same list, which is why the event counters below skip view
        // type 5 entries.
        toDoCount = Tech149Instance.addToDosInRange(activity, session.getUserId(), instances, julianToday, julianToday);
        allDayCount = countEventsByAllDay(true);
        int timedCount = countEventsByAllDay(false);
        int upcomingCount = countUpcomingTimedEvents(currentTime);
        // Example: 1 all-day and 3 timed events, all 3 still ahead, format eventsTodayFormat with
        // 4; if only 1 timed event is ahead, eventsUpcomingFormat gets 1. All-day events only,
        // with no timed ones, give noEventsUpcomingText because upcomingCount is 0.
        String subString = (timedCount == 0 && allDayCount == 0) ? noEventsText
                : (upcomingCount == 0) ? noEventsUpcomingText
                : (timedCount == upcomingCount) ? String.format(Locale.US, eventsTodayFormat, allDayCount+timedCount)
                : String.format(Locale.US, eventsUpcomingFormat, upcomingCount);

        dayIconView.refresh();		// pick up any new day of month number
        detailText.setText(subString);

        // Mark in the date bar
        updateDateBar(true);
        // The return value tells whether the quote is visible, which the large-tablet branch below
        // uses.
        boolean quoteShown = updateDailyQuote();

        // All-day events or to-dos take the row; otherwise a new-event prompt shows when the flag
        // passed in is false or when a large tablet shows no quote, and in any other case the row
        // is hidden.
        if (allDayCount > 0 || toDoCount > 0) {
            action1Layout.setVisibility(View.VISIBLE);
            updateActionOneSummary();
        } else if (!havePermission || (AppConfig.isLargeTablet(activity) && !quoteShown)) {
            action1Layout.setVisibility(View.VISIBLE);
            action1Line1.setTextColor(DesignTheme.getTextColorForMode());
            action1Line1.setText(planNewEventText);
            action1Line2.setText(planNewEventHintText);
            action1Icon.setColorFilter(DesignTheme.getActionIconColor());
            action1Icon.setImageBitmap(addIcon);
        } else {
            // nothing to show, hide the container
            action1Layout.setVisibility(View.GONE);
        }

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainModuleToday", "SET MODULE type=calEventToday upCount=" + upcomingCount + " evCount=" + timedCount + " allDay=" + allDayCount + " toDo=" + toDoCount + " dailyQuoteExpanded=" + dailyQuoteExpanded);
    }

    /**
     * Hides the quote and returns false when showing is disabled or no quote is cached; otherwise
     * it lays out the collapsed or expanded form from dailyQuoteExpanded and returns true.
     */
    boolean updateDailyQuote() {
        if (!Tech149DailyQuote.isShowEnabled(activity)) {
            dailyQuoteLayout.setVisibility(View.GONE);
            return false;
        }

        Tech149DailyQuote quote = Tech149DailyQuote.getCachedQuote();
        if (quote == null) {
            dailyQuoteLayout.setVisibility(View.GONE);
            return false;
        }

        dailyQuoteLayout.setVisibility(View.VISIBLE);
        dailyQuoteHeader.setTextColor(DesignTheme.getTextColorForMode());

        String text = quote.getText();
        String author = quote.getAuthor();
        String authorInfo = quote.getAuthorInfo();
        LinearLayout.LayoutParams dailyQuoteIconParams = (LinearLayout.LayoutParams) dailyQuoteIcon.getLayoutParams();
        // Collapsed shows the header and one ellipsized line of the quote; expanded hides the
        // header and shows the full text, the author, the actions and the info line only when it
        // is not null.
        if (!dailyQuoteExpanded) {
            dailyQuoteHeader.setVisibility(View.VISIBLE);
            dailyQuoteLine1.setPadding(0, 0, 0, 0);
            dailyQuoteLine1.setMaxLines(1);
            dailyQuoteLine1.setEllipsize(TextUtils.TruncateAt.END);
            dailyQuoteLine2.setVisibility(View.GONE);
            dailyQuoteLine3.setVisibility(View.GONE);
            dailyQuoteActions.setVisibility(View.GONE);
            if (dailyQuoteIconParams != null) dailyQuoteIconParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        } else {
            dailyQuoteHeader.setVisibility(View.GONE);
            dailyQuoteLine1.setPadding(0, (int) (4*AppConfig.getDensity()), 0, 0);
            dailyQuoteLine1.setMaxLines(Integer.MAX_VALUE);
            dailyQuoteLine1.setEllipsize(null);
            dailyQuoteLine2.setVisibility(View.VISIBLE);
            dailyQuoteLine3.setVisibility(authorInfo != null ? View.VISIBLE : View.GONE);
            dailyQuoteActions.setVisibility(View.VISIBLE);
            if (dailyQuoteIconParams != null) dailyQuoteIconParams.gravity = Gravity.TOP | Gravity.LEFT;
        }

        dailyQuoteIcon.setColorFilter(DesignTheme.getActionIconColor());
        // Setting the params again makes the changed gravity take effect.
        if (dailyQuoteIconParams != null) dailyQuoteIcon.setLayoutParams(dailyQuoteIconParams);
        dailyQuoteLine1.setText(text);
        dailyQuoteLine2.setText(author != null ? author : "");
        dailyQuoteLine3.setText(authorInfo != null ? authorInfo : "");
        return true;
    }

    /**
     * Opens the event list for the day tapped on the date bar.
     */
    private class DateBarGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * The bar whose getDayAt maps a tap position to a Julian day.
         */
        private DateBar dateBar;

        public DateBarGestureListener(DateBar dateBar) {
            this.dateBar = dateBar;
        }

        // Tap will occur on down + up.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // Returning false here and after handling does not consume the tap.
            if (e == null) return false;
            DebugLog.log(DebugLog.LogCategory.WIDGETS, "MainModuleToday", "onSingleTap x=" + e.getX() + " y=" + e.getY());

            // Find the date matching that day so we can load the correct
            // day in the event list view.
            float singleTapX = e.getX();
            float singleTapY = e.getY();
            // Whatever day getDayAt returns is passed on; openEventList omits the day key only for
            // -1.
            int julianDay = dateBar.getDayAt(singleTapX, singleTapY);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainModuleToday", "onDateBarSingleTap day=" + julianDay);
            openEventList(julianDay);
            return false;
        }
    }	// end gesture listener
}
