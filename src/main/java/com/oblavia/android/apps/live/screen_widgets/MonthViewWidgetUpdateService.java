package com.oblavia.android.apps.live.screen_widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.DateBar;
import com.oblavia.android.apps.live.widget.EventMonthViewGrid;
import com.oblavia.android.apps.live.widget.WeekdayHeader;
import com.oblavia.android.apps.live.widget.DayCell;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Background service rendering the month-view calendar widgets.
 */
public class MonthViewWidgetUpdateService extends JobIntentService {

    /**
     * Intent action: navigate to previous/next/today month.
     */
    private static final String sActionMove = "com.oblavia.android.apps.live.screen_widgets.MonthViewWidgetUpdateService_" +
            "intentActionMove";

    /**
     * Intent action: open month-view event detail.
     */
    private static final String sActionEvent = "com.oblavia.android.apps.live.MainActivity_intentActionCalEventMonthView";

    /**
     * Main application intent action.
     */
    private static final String sActionMain = "com.oblavia.android.apps.live.MainActivity_intentActionMain";

    /**
     * Request code for navigate-previous month PendingIntent.
     */
    private static final int sRequestMoveLeft = 203;

    /**
     * Request code for navigate-next month PendingIntent.
     */
    private static final int sRequestMoveRight = 204;

    /**
     * Request code for navigate-today month PendingIntent.
     */
    private static final int sRequestMoveToday = 205;

    /**
     * Request code for open-event-detail PendingIntent (tap on grid).
     */
    private static final int sRequestEvent = 202;

    /**
     * Request code for login button PendingIntent.
     */
    private static final int sRequestLogin = 201;

    /**
     * Shared bitmap the month grid is rendered into for all month-view
     * widgets. Created on first use and reused while its size matches.
     */
    private static Bitmap monthViewBitmap;

    /**
     * Render the month view grid of the specified date into the shared bitmap.
     * @param userId Identifier of the user whose widget is being updated.
     * @param date   Day index identifying the month to render.
     * @param width Width of the bitmap in pixels.
     * @param height Height of the bitmap in pixels.
     */
    private static void renderMonthView(final Context context, final long userId, final int date,
    final int width, final int height) {

        // Initiate renderers
        WeekdayHeader weekdayHeader = new WeekdayHeader();
        EventMonthViewGrid eventMonthViewGrid = new EventMonthViewGrid();

        // Set generic defaults
        int widgetBackgroundColor = DesignTheme.getWidgetBackgroundColor();
        // A background that is not fully opaque is replaced by 0 (fully transparent) for the
        // header, so the translucent color is painted only once, by the content view's background
        // set in updateWidgets.
        if (Color.alpha(widgetBackgroundColor) != 255 ) widgetBackgroundColor = 0;
        weekdayHeader.setRuleColor(DesignTheme.getWidgetActionTextColor());
        weekdayHeader.setBackgroundColor(widgetBackgroundColor);
        weekdayHeader.setTextColor(DesignTheme.getTextColorOnDarkBackground());
        eventMonthViewGrid.setSelectedColor(DesignTheme.getWidgetHeaderColor());
        eventMonthViewGrid.setMoreTextColor(DesignTheme.getWidgetTextColor());
        eventMonthViewGrid.setTextColor(DesignTheme.getTextColorOnDarkBackground());
        eventMonthViewGrid.setSelectedTextColor(DesignTheme.getTextColorOnDarkBackground());
        eventMonthViewGrid.setGridColor(DesignTheme.getOnWidgetBackgroundColor());
        final int textSize = DesignTheme.getWidgetMonthViewSize(context);
        final int settingFlags = DesignTheme.getMonthViewLayoutFlags(context);
        // Flag bit 1 in the settings turns week numbers off; when it is clear they are shown.
        boolean showWeekNumbers = ! Utility.hasFlag(settingFlags, 1);
        eventMonthViewGrid.setShowWeekNumbers(showWeekNumbers);
        // A text size of 0 leaves the renderers' own sizes in place.
        if (textSize != 0) {
            eventMonthViewGrid.setEventTextSize(textSize);
            weekdayHeader.setTextSize(textSize);
        }
        eventMonthViewGrid.setWidth(width);
        weekdayHeader.setWidth(width);
        final float headerHeight = weekdayHeader.getHeight();
        // The grid gets the bitmap height minus the header height, and renderToBitmap later draws
        // it at that same vertical offset.
        eventMonthViewGrid.setHeight(height-headerHeight);

        // Get today's date (for selected days)
        final long todayDayIndex = CalendarUtil.toJulianDay(System.currentTimeMillis());

        // Get the first day of the week containing the specified date (starting from specified day of week)
        final int firstDateIndex = CalendarUtil.getWeekStart(date);
        final long firstDate = CalendarUtil.julianDayToMillis(firstDateIndex);

        // Get visible days for the start of this month-view.
        final int visibleDays = DateBar.countVisibleDays(firstDateIndex, 42);
        // The same range, firstDateIndex to lastDate, is used for instances, birthdays and to-dos,
        // so all three line up with the cells built below.
        int lastDate = firstDateIndex + visibleDays;

        // Get the instances to show in the visible range
        List<PaddedInstance> instances = Tech149Instance.getInstancesInRange(context, "monthWidget", userId, firstDateIndex, lastDate, 0, 0);
        // A null result becomes an empty list, so the birthday and to-do calls have a list to
        // append to and the loop's isEmpty check can run.
        if (instances == null) instances = new ArrayList<>();

        // Add birthday events to instance
        Tech149Instance.addBirthdaysInRange(context, userId, instances, firstDateIndex, lastDate);

        // Add to-do events to instance
        Tech149Instance.addToDosInRange(context, userId, instances, firstDateIndex, lastDate);

        // Initiate calendar from first date
        final Calendar calendar = Calendar.getInstance();

        // Add events to day cells
        DayCell[] dayCells = new DayCell[visibleDays];
        // dayCells, dates, daysSinceEpoch and flags are parallel arrays: index i always describes
        // the cell for firstDateIndex + i.
        int[] dates = new int[visibleDays];
        int[] daysSinceEpoch = new int[visibleDays];
        int[] flags = new int[visibleDays];
        // monthCalendarNr flips between 0 and 1 on every day numbered 1, starting from 0.
        int monthCalendarNr = 0;
        for (int i = 0; i < visibleDays; i++) {

            // Add day cell
            calendar.setTimeInMillis(firstDate);
            // Days are added with Calendar rather than by adding fixed millisecond steps, so days
            // that are not 24 hours long still start at local midnight.
            calendar.add(Calendar.DAY_OF_MONTH, i);
            final int currentDayIndex = firstDateIndex + i;
            dayCells[i] = new DayCell(context, calendar.getTimeInMillis(), 6);

            // Add date for day cell
            dates[i] = calendar.get(Calendar.DAY_OF_MONTH);

            // Add day since epoch
            daysSinceEpoch[i] = currentDayIndex;

            // Reset flags
            flags[i] = 0;

            // Add flag for first (1) and second (0) month
            if (dates[i] == 1) monthCalendarNr = (monthCalendarNr+1) % 2;
            if (currentDayIndex == todayDayIndex) flags[i] |= 1;
            // Flag 4 marks cells where monthCalendarNr is 0. For example, with cells 28, 29, 30,
            // 1, ..., 31, 1, 2, the leading 28-30 and trailing 1-2 get flag 4, and the month
            // between them does not. If the first cell is itself a 1st, the count flips to 1
            // straight away and that month is unflagged.
            if (monthCalendarNr == 0) flags[i] |= 4;

            // Check if day has any instances
            if (instances.isEmpty()) continue;

            // Get start and end of this day
            long dayStart = calendar.getTimeInMillis();
            long dayEnd = CalendarUtil.getDayEndMillis(dayStart);

            // Add instances to cell
            for (PaddedInstance instance: instances) {

                // Check if this instance overlaps the current cell
                if (!overlapsDay(instance, dayStart, dayEnd)) continue;

                // Calculate minute offsets in day
                int startMinute = (int)( (instance.getAdjustedStart() - dayStart) / DateUtils.MINUTE_IN_MILLIS);
                // Offsets fall outside the day for instances that cross midnight. An instance from
                // 22:00 the day before to 02:00 gives start -120, which is clamped to 0, and end
                // 120.
                int endMinute = (int)( (instance.getAdjustedEnd() - dayStart) / DateUtils.MINUTE_IN_MILLIS);

                // Correct
                if (startMinute < 0) startMinute = 0;
                if (endMinute > 24 * 60) endMinute = 24 * 60;

                // Add to day cell
                Tech149Event event = instance.getEvent();
                // Instances without an event add nothing to the cell.
                if (event == null) continue;
                dayCells[i].addEvent(startMinute, endMinute, event.getDisplayColors(context), instance);
            }
        }

        // Add contents to event grid
        eventMonthViewGrid.setContent(dayCells, dates, daysSinceEpoch, flags);

        // Offset the weekday header by the grid's label width
        float labelWidth = eventMonthViewGrid.getLabelWidth();
        // The header is shifted right by the grid's label width, so its weekday columns sit above
        // the grid's day columns.
        weekdayHeader.setStartX(labelWidth);

        // Reuse shared bitmap only when its size matches
        if (monthViewBitmap != null) {

            // Check loaded monthViewBitmap size
            int haveWidth = monthViewBitmap.getWidth();
            int haveHeight = monthViewBitmap.getHeight();

            // Recycle monthViewBitmap if size does not match
            boolean matching = haveWidth == width && haveHeight == height;
            // One static bitmap serves every widget. updateWidgets renders it and pushes it for
            // one widget before the next widget's render reuses or replaces it.
            if (!matching) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"MonthViewWidgetUpdateService", "bindView sMonthViewBitmap matching="+matching+" " +
                                "haveW="+haveWidth+" haveH="+haveHeight+" needW="+width+" needH="+height);
                monthViewBitmap.recycle();
                monthViewBitmap = null;
            }
        }
        // ARGB_8888 keeps the alpha channel that the transparent erase and the translucent colors
        // rely on.
        if (monthViewBitmap == null) monthViewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Set transparency on monthViewBitmap
        monthViewBitmap.eraseColor(Color.TRANSPARENT);

        // Render weekdayHeader indicator
        weekdayHeader.renderHeader(monthViewBitmap);

        // Render grid to monthViewBitmap
        eventMonthViewGrid.renderToBitmap(monthViewBitmap, headerHeight);
    }

    /**
     * Create and return PendingIntent for month navigation of the widget.
     *
     * @param context Context used for PendingIntent creation.
     * @param appWidgetIds Appwidget ids to update.
     * @param requestCode Request code for the PendingIntent.
     * @param move Move command: 0 next month, 1 previous month, 2 current month.
     * @return PendingIntent for the month navigation.
     */
    private static PendingIntent createMoveIntent(final Context context, final int[] appWidgetIds, int requestCode, int move) {

        // Fire update intent on main provider
        Intent intent = new Intent(context, MonthViewWidgetProvider.class);
        intent.setAction(sActionMove);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // This is the same extra key that onHandleWork reads; its default there is -1, meaning no
        // move.
        intent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCmd", move);
        // Intents that differ only in extras count as the same PendingIntent. The distinct request
        // codes keep the three buttons apart. FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent with the same code, so the current widget ids and command are the ones
        // delivered.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Create PendingIntent to open the passed-in calendar view type with optional
     * view intent data.
     *  @param context Context used for PendingIntent creation.
     * @param intentAction Intent action defining onto which calendar view to open.
     * @param requestCode Request code for PendingIntent, identifies the event type this intent must handle.
     * @param intentData The detail data to pass into the opened view, null if not required.
     */
    private static PendingIntent createActivityIntent(final Context context, String intentAction, int requestCode, String intentData) {

        // Add activity launch intent to event intent.
        Intent activityIntent = new Intent(context, MainActivity.class);
        activityIntent.setAction(intentAction);
        if (intentData != null) activityIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraActionParams", intentData);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_ACTIVITY_SINGLE_TOP reuses a MainActivity already on top instead of stacking a new
        // one.
        return PendingIntent.getActivity(context, requestCode, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }


    /**
     * Return the stored date of the current month view, as 'Year-Month'.
     *
     * @param context Context used for application instance calling.
     * @return Stored date as year-month, month zero-based.
     */
    private static String getStoredDate(final Context context) {
        String storedDate = Tech149Profile.getString(context, "widgetMonthViewDate");
        // On first use the current month is stored and read back, so callers get a value in the
        // same "year-month" form.
        if (storedDate == null) {
            saveCurrentMonth(context);
            storedDate = Tech149Profile.getString(context, "widgetMonthViewDate");
        }
        return storedDate;
    }

    /**
     * Get year or month from passed in stored date.
     *
     * @param storedDate Date to split, as 'Year'-'Month'.
     * @param isMonth 1 to return the year, any other value to return the month.
     * @return parsed date, or -1 when invalid data passed in.
     */
    private static int parseDatePart(final String storedDate, final int isMonth) {
        if (Utility.isEmpty(storedDate)) return -1;
        String[] dateParts = storedDate.split("-");
        if (dateParts.length != 2) return -1;
        // isMonth == 1 selects the first part (the year); any other value selects the second part
        // (the month). Parts that are not numbers throw NumberFormatException instead of returning
        // -1.
        return Integer.valueOf(isMonth == 1 ? dateParts[0] : dateParts[1]);
    }

    /**
     * Check if passed-in instance overlaps the passed-in time range.
     *
     * @param instance Instance to check.
     * @param startMonth Start date.
     * @param endMonth End date.
     * @return True if instance overlaps with the passed-in start and end dates.
     */
    private static boolean overlapsDay(PaddedInstance instance, long startMonth, long endMonth) {
        // Multiday pieces are never counted. The comparisons are strict: an instance ending
        // exactly at startMonth, or starting exactly at endMonth, does not overlap. A zero-length
        // instance placed exactly at startMonth is therefore excluded.
        if (!instance.isNotMultidayPiece()) return false;
        long eventStart = instance.getAdjustedStart();
        long eventEnd = instance.getAdjustedEnd();
        return eventEnd > startMonth && eventStart < endMonth;
    }


    /**
     * Navigate into passed-in direction, and save the resulting stored date.
     *
     * @param context Context used for application instance calling.
     * @param move Direction to move in: 0 next month, 2 current month, otherwise previous month.
     */
    private static void navigateMonth(final Context context, final int move) {

        // Get current stored date
        String storedDate = getStoredDate(context);

        // Get year and month from date
        int isYear = parseDatePart(storedDate, 1);
        int isMonth = parseDatePart(storedDate, 2);
        // A stored date that cannot be split into two parts leaves the month unchanged.
        if (isYear == -1 || isMonth == -1) return;

        // Calculate new date
        if (move == 2) {
            // Move 2 ignores the stored month and stores the current month.
            saveCurrentMonth(context);
            return;
        } else if (move == 0) {
            // Months are zero-based, so moving forward from 11 wraps to 0 of the next year.
            if (isMonth == 11) {
                isYear = isYear+1;
                isMonth = 0;
            } else {
                isMonth = isMonth + 1;
            }
        } else {
            // Every move other than 0 and 2 goes back one month; 0 wraps to 11 of the previous
            // year.
            if (isMonth == 0) {
                isYear = isYear-1;
                isMonth = 11;
            } else {
                isMonth = isMonth - 1;
            }
        }

        // Store calculated month
        saveDate(context, isYear, isMonth);
    }


    /**
     * Bind login button click action.
     *
     * @param context Context used for element binding.
     * @param views Views to bind to.
     */
    private static void bindLoginButton(final Context context, final RemoteViews views) {

        // Set log button click
        views.setOnClickPendingIntent(R.id.widget_loginButton,
                createActivityIntent(context, sActionMain, sRequestLogin, null));
    }



    /**
     * Save passed-in year and month as the month currently displayed.
     *
     * @param context Context used for application instance calling.
     * @param year Full year identifier of the month to display.
     * @param month Month identifier, January identified with 0.
     */
    private synchronized static void saveDate(final Context context, final int year, final int month) {
        // Stored as "year-month" with a zero-based, unpadded month, e.g. 11 for December, which
        // parseDatePart splits on "-". The method is synchronized, so concurrent saves do not
        // interleave.
        Tech149Profile.setString(context, "widgetMonthViewDate", String.valueOf(year) + "-" + String.valueOf(month), false);
    }
    /**
     * Save the current month as month currently displayed in this widget.
     *
     * @param context Context used for application instance calling.
     */
    public static void saveCurrentMonth(final Context context) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, matching the stored format.
        saveDate(context, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }


    /**
     * Update all widgets for passed-in ids, using passed-in (optional) move
     * command.
     *
     * @param context Context used for application instance id.
     * @param appWidgetIds List of ids for the widget to update.
     * @param move Move command to execute, or -1 when not used.
     */
    private static void updateWidgets(final Context context, final int[] appWidgetIds, int move) {

        // Initialize app configuration
        AppConfig.init(context, false);
        // A null session selects the logged-out layout for every widget below. title, scrollToDate
        // and the pending intents then keep their initial values.
        Tech149Session session = BaseWidgetProvider.openWidgetSession(context, "MonthViewWidgetUpdateService");
        String title = null;
        int scrollToDate = 0;

        PendingIntent calEventPending = null;
        PendingIntent moveLeftPending = null;
        PendingIntent moveRightPending = null;
        PendingIntent moveTodayPending = null;

        // Handle move command
        if (move != -1) navigateMonth(context, move);
        // Navigation runs before the stored date is read, so the title and grid show the month
        // after the move.
        if (session != null) {

            // Get stored date, or current month when none available yet
            String storedDate = getStoredDate(context);
            int isYear = parseDatePart(storedDate, 1);
            int isMonth = parseDatePart(storedDate, 2);
            // An unparsable stored date ends the update without pushing any widget.
            if (isYear == -1 || isMonth == -1) return;

            // Initialize calendar with the specified month
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            // clear() zeroes the time fields, so getTimeInMillis gives midnight of the 1st of the
            // stored month.
            calendar.set(isYear, isMonth, 1);

            // Day index of the first of the month, and the title
            scrollToDate = CalendarUtil.toJulianDay(calendar.getTimeInMillis());
            final String isMonthString = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " ";
            title = isMonthString + calendar.get(Calendar.YEAR);

            // Bind actions
            moveLeftPending = createMoveIntent(context, appWidgetIds, sRequestMoveLeft, 1);
            moveRightPending = createMoveIntent(context, appWidgetIds, sRequestMoveRight, 0);
            moveTodayPending = createMoveIntent(context, appWidgetIds, sRequestMoveToday, 2);
            // The grid tap passes the day index of the 1st of the month as text. renderMonthView
            // steps back from the same index to the start of its week.
            calEventPending = createActivityIntent(context, sActionEvent, sRequestEvent, String.valueOf(scrollToDate));
        }

        // Collect device state used for sizing
        boolean optimizeSize = BaseWidgetProvider.isOptimizeSizeEnabled(context);
        boolean isLargeTablet = AppConfig.isLargeTablet(context);
        boolean isLandscape = Utility.isLandscape(context);
        Point displaySize = Utility.getScreenSize(context);
        float density = AppConfig.getDensity();
        boolean useOptionsValue = false;

        // Render monthViewBitmap for each widget
        final int defaultWidth = (int) (Math.min(displaySize.x, displaySize.y) - 16 * density);
        // Default size in pixels: width is the shorter screen side minus 16dp, and height is width
        // minus 46dp. For example, 1080 px at density 3 gives width 1032 and height 1032 - 138 =
        // 894.
        float widgetExtraSpace = 36* density + 10* density;
        final int defaultHeight = (int)(defaultWidth - widgetExtraSpace);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        for (int appWidgetId : appWidgetIds) {
            int width = defaultWidth;
            int height = defaultHeight;
            useOptionsValue = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                // Get widget scale to correct bitmap size based on view scale
                Bundle options = widgetManager.getAppWidgetOptions(appWidgetId);
                if (options != null) {

                    // Get heights from passed-in options
                    int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
                    int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                    int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                    int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"MonthViewWidgetUpdateService", "updateWidgets maxH="+maxHeight+" minH="+minHeight+" maxW="+
                            maxWidth+" " + "minW="+minWidth+" optimize="+optimizeSize);

                    // On large tablets, or when optimized size is disabled, use the
                    // option sizes directly rather than the calculated size.
                    if (isLargeTablet || !optimizeSize) {

                        // Get dimensions to draw for based on landscape orientation or not
                        float drawWidth = isLandscape ? maxWidth : minWidth;
                        // Widget options are in dp. Portrait uses the minimum width with the
                        // maximum height; landscape uses the maximum width with the minimum
                        // height.
                        float drawHeight = isLandscape ? minHeight : maxHeight;

                        // Return adjusted sizes
                        if (drawWidth > 0 && drawHeight > 0) {
                            width = (int) (drawWidth * density);
                            height = (int) (drawHeight * density - widgetExtraSpace);
                            useOptionsValue = true;
                        }

                    } else if (!isLandscape) {

                        // Optimized size in portrait: use the option values, scaled down
                        // when the option width exceeds the calculated width.
                        float minWidthPixels = minWidth * density;
                        float maxHeightPixels = maxHeight * density;
                        float haveWidth = width;

                        // Scale height down to the calculated width
                        if (minWidthPixels > haveWidth) {
                            // For example, a minWidth of 400dp at density 3 is 1200 px, above
                            // 1032. The scale is then about 1.163, the width becomes 1032, and the
                            // height is divided by the same factor.
                            float scale = minWidthPixels / haveWidth;
                            minWidthPixels = haveWidth;
                            maxHeightPixels = maxHeightPixels / scale;
                            DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"MonthViewWidgetUpdateService", "updateWidgets scale="+scale+" model="+Build.MODEL+" manuf="+Build.MANUFACTURER);
                        }

                        // Use option values when the width is close to the calculated width
                        if (Math.abs(minWidthPixels - haveWidth) < 20* density) {
                            useOptionsValue = true;
                            width = (int) minWidthPixels;
                            height = (int) (maxHeightPixels - widgetExtraSpace);
                        }
                    }
                }
            }

            // Check the valid render size before actual rendering
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"MonthViewWidgetUpdateService", "updateWidgets bitmapW="+width+" bitmapH="+height+" useOptionsValue="+
                    useOptionsValue+" isLandscape="+isLandscape+" isTablet="+isLargeTablet+" density="+ density+" displayX="+displaySize
                    .x+" displayY="+displaySize.y+" widgetId="+appWidgetId);
            // A non-positive size skips this widget, e.g. an options height below 46dp makes the
            // height negative.
            if (width <= 0 || height <= 0) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"MonthViewWidgetUpdateService", "updateWidgets invalidSize");
                continue;
            }

            // Initiate view
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_eventmonthview);
            if (session != null) {

                // Bind month view grid
                renderMonthView(context, session.getUserId(), scrollToDate, width, height);

                // Apply theme colors
                views.setInt(R.id.widgetMonthView_content, "setBackgroundColor", DesignTheme.getWidgetBackgroundColor());
                views.setInt(R.id.widgetMonthView_navigatePrev, "setColorFilter", DesignTheme.getWidgetActionColor());
                views.setInt(R.id.widgetMonthView_navigateNext, "setColorFilter", DesignTheme.getWidgetActionColor());
                views.setTextColor(R.id.widgetMonthView_navigateToday, DesignTheme.getWidgetActionColor());

                // Month name color depends on the widget background color
                if (DesignTheme.getWidgetBackgroundColor() != ThemeColors.backgroundColor) views.setTextColor(R.id.widgetMonthView_monthName, DesignTheme.getWidgetActionColor());
                else views.setTextColor(R.id.widgetMonthView_monthName, DesignTheme.getTextColorOnBackground());
                views.setViewVisibility(R.id.widget_loginLayout, View.GONE);
                views.setViewVisibility(R.id.widgetMonthView_content, View.VISIBLE);
                views.setImageViewBitmap(R.id.widgetMonthView_grid, monthViewBitmap);
                views.setTextViewText(R.id.widgetMonthView_monthName, title);
                views.setOnClickPendingIntent(R.id.widgetMonthView_grid, calEventPending);
                views.setOnClickPendingIntent(R.id.widgetMonthView_navigatePrev, moveLeftPending);
                views.setOnClickPendingIntent(R.id.widgetMonthView_navigateNext, moveRightPending);
                views.setOnClickPendingIntent(R.id.widgetMonthView_navigateToday, moveTodayPending);

            } else {

                // Show logged out message
                views.setViewVisibility(R.id.widget_loginLayout, View.VISIBLE);
                views.setViewVisibility(R.id.widgetMonthView_content, View.GONE);

                // Bind login related views
                views.setInt(R.id.widget_loginLayout, "setBackgroundColor", DesignTheme.getWidgetBackgroundColor());
                views.setInt(R.id.widget_loginButton, "setBackgroundResource", DesignTheme.getListItemButtonDrawable());
                views.setTextColor(R.id.widget_loginHint, DesignTheme.getTextColorOnBackground());
                bindLoginButton(context, views);
            }

            // Push update for this widget to the home screen
            try {
                // A failure is logged and flushed, and the loop goes on with the next widget.
                widgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception e) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"MonthViewWidgetUpdateService", "updateWidgets: sMWBisNull="+(monthViewBitmap == null)+
                        " EXCEPTION e="+e);
                DebugLog.flushBuffer();
            }
        }
    }


    // ----------------------
    // Interface implementation
    // -------------------------

    @Override
    protected final void onHandleWork(final Intent intent) {
        int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        // Without the command extra, move is -1 and no navigation happens.
        int move = intent.getIntExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCmd", -1);
        updateWidgets(this, appWidgetIds, move);
    }

}
