/*
 * Redraws week-view widgets as a job. Each job first applies an optional move command to the
 * stored week start (a julian day kept in the profile), then opens a session and builds the title,
 * week number and tap intents. For each widget id it then works out a bitmap size from the
 * widget's reported options and renders seven day columns of events, birthdays and to-dos into one
 * static bitmap shared by all calls. Finally it pushes RemoteViews. Without a session, each widget
 * shows a login layout instead. The navigation buttons broadcast move actions to
 * WeekViewWidgetProvider, and BaseWidgetProvider.onReceive matches those actions.
 */
package com.oblavia.android.apps.live.screen_widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.DayCell;
import com.oblavia.android.apps.live.widget.EventWeekViewGrid;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WeekViewWidgetUpdateService extends JobIntentService {

    /**
     * Loaded from resources on first use and kept for the life of the process. It is later
     * formatted with the week number using Locale.US.
     */
    private static String weekHeaderFormat;

    @Override
    protected final void onHandleWork(Intent intent) {
        // A missing command extra gives -1, which redraws the stored week without moving it.
        updateWidgets(this, intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS), intent.getIntExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCmd", -1));
    }

    /**
     * Command 2 jumps to the week holding today, 0 moves forward seven days, and any other value
     * moves back seven. For example, a stored 2460000 with command 1 becomes 2459993.
     */
    private static void shiftWeek(Context context, int command) {
        if (command == 2) {
            resetToCurrentWeek(context);
            return;
        }
        int tempWeekDate = getStoredWeekDate(context);
        if (command == 0) {
            tempWeekDate += 7;
        } else {
            tempWeekDate -= 7;
        }
        saveWeekDate(context, tempWeekDate);
    }

    /**
     * -1 marks "never stored". In that case the current week's start is saved and read back, so
     * callers get a real julian day.
     */
    private static int getStoredWeekDate(Context context) {
        int weekDate = Tech149Profile.getInt(context, "widgetWeekViewDate", -1);
        if (weekDate == -1) {
            resetToCurrentWeek(context);
            weekDate = Tech149Profile.getInt(context, "widgetWeekViewDate", -1);
        }
        return weekDate;
    }

    private static void updateWidgets(Context context, int[] mAppWidgetIds, int moveCommand) {
        AppConfig.init(context, false);

        Tech149Session openSession = BaseWidgetProvider.openWidgetSession(context, "WeekViewWidgetUpdateService");

        // The shift is applied before the stored week is read below, so this same redraw already
        // shows the new week.
        if (moveCommand != -1) {
            shiftWeek(context, moveCommand);
        }

        if (weekHeaderFormat == null) {
            weekHeaderFormat = context.getResources().getString(R.string.calEventList_weekHeader);
        }

        // Without a session these defaults remain: empty title, week 1 and null intents. They are
        // never displayed, because the login layout replaces the content.
        String tempTitle = "";
        int tempWeekJulianDay = 0, tempWeekNum = 1;
        PendingIntent activityPendingIntent = null, todayPendingIntent = null, backPendingIntent = null, forwardPendingIntent = null;

        if (openSession != null) {
            Calendar calendar = Calendar.getInstance();

            tempWeekJulianDay = getStoredWeekDate(context);
            //-----Get first and last day of the week
            long dayOneMillis = CalendarUtil.julianDayToMillis(tempWeekJulianDay);
            long dayLastMillis = CalendarUtil.julianDayToMillis(tempWeekJulianDay + 7 - 1);

            calendar.setTimeInMillis(dayOneMillis);
            tempWeekNum = calendar.get(Calendar.WEEK_OF_YEAR);
            int dayOneYear = calendar.get(Calendar.YEAR);

            calendar.setTimeInMillis(dayLastMillis);
            // formatDate's second argument is true for the first day only when the week spans two
            // calendar years, e.g. 29 December to 4 January. The last day always passes true.
            String dayOneString = EventDateTimeText.formatDate(dayOneMillis, dayOneYear != calendar.get(Calendar.YEAR));
            String dayLastString = EventDateTimeText.formatDate(dayLastMillis, true);
            tempTitle = Utility.joinNonEmpty(dayOneString, dayLastString, " - ");

            //TAP INTENTS
            backPendingIntent = createMovePendingIntent(context, mAppWidgetIds, 303, 1);
            // Each button needs its own request code, because PendingIntents that differ only in
            // extras count as the same one and would replace each other. Back sends 1, forward 0
            // and today 2, matching shiftWeek.
            forwardPendingIntent = createMovePendingIntent(context, mAppWidgetIds, 304, 0);
            todayPendingIntent = createMovePendingIntent(context, mAppWidgetIds, 305, 2);

            // A tap on the grid opens the app's week view, with the week-start julian day passed
            // as a string parameter.
            activityPendingIntent = createActivityPendingIntent(context, "com.oblavia.android.apps.live.MainActivity_intentActionCalEventWeekView", 302, String.valueOf(tempWeekJulianDay));
        }

        // Together with isTablet and isLandscape, this flag picks one of three sizing paths inside
        // the loop.
        boolean optimizeSize = BaseWidgetProvider.isOptimizeSizeEnabled(context);

        boolean isTablet = AppConfig.isTablet(context);
        boolean isLandscape = Utility.isLandscape(context);

        Point size = Utility.getScreenSize(context);
        float density = AppConfig.getDensity();

        // The default bitmap is a square from the shorter screen side minus 16dp. For example,
        // 1080px at density 2.625 gives 1080 - 42 = 1038. The values are reset for each id in the
        // loop.
        final int defaultW = (int) (Math.min(size.x, size.y) - 16 * density);
        int bitmapW = defaultW;
        int bitmapH = bitmapW;
        boolean useOptionsValue = false;
        // 60dp of the widget's height is held back from the bitmap; at density 2.625 that is
        // 157.5px.
        float overhead = 60 * density;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Each widget is sized on its own. Resetting the defaults per id keeps one widget's
        // reported size from carrying over to the next.
        for (int mAppWidgetId : mAppWidgetIds) {
            bitmapW = defaultW;
            bitmapH = defaultW;
            useOptionsValue = false;
            // Widget options exist only from API 16. On older versions every widget gets the
            // default square.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                Bundle options = appWidgetManager.getAppWidgetOptions(mAppWidgetId);

                if (options != null) {
                    int maxHeightValue = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
                    int minHeightValue = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                    int maxWidthValue = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                    int minWidthValue = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "WeekViewWidgetUpdateService", "updateWidgets maxH=" + maxHeightValue + " minH=" + minHeightValue
                            + " maxW=" + maxWidthValue + " minW=" + minWidthValue);

                    // Tablets, or phones with optimization off, use the reported size directly:
                    // portrait takes the minimum width and maximum height, landscape the maximum
                    // width and minimum height. For example, portrait minW 300dp and maxH 400dp at
                    // density 2 give 600 x (800 - 120) = 600 x 680. A zero dimension keeps the
                    // default square.
                    if (isTablet || !optimizeSize) {
                        int widgetViewWidth = isLandscape ? maxWidthValue : minWidthValue;
                        int widgetViewHeight = isLandscape ? minHeightValue : maxHeightValue;

                        if (widgetViewWidth > 0 && widgetViewHeight > 0) {
                            bitmapW = (int) (widgetViewWidth * density);
                            bitmapH = (int) (widgetViewHeight * density - overhead);
                            useOptionsValue = true;
                        }
                    } else if (!isLandscape) {
                        float minWidthPixel = minWidthValue * density;
                        float maxHeightPixel = maxHeightValue * density;

                        // A widget wider than the default is scaled down to the default width,
                        // with its height shrunk by the same ratio. For example, minW 600dp at
                        // density 2.625 is 1575px; against a default of 1038, a 500dp height
                        // (1312.5px) becomes 865px.
                        if (minWidthPixel > bitmapW) {
                            maxHeightPixel /= minWidthPixel / bitmapW;
                            minWidthPixel = bitmapW;
                        }
                        float fuzz = 20 * density;

                        // The reported size is used only when its width is within 20dp of the
                        // default. Continuing the example, 1038 matches, so the bitmap is 1038 x
                        // (865 - 157.5) = 1038 x 707. A narrower widget falls back to the default
                        // square.
                        if (Math.abs(minWidthPixel - bitmapW) < fuzz) {
                            bitmapW = (int) minWidthPixel;
                            bitmapH = (int) (maxHeightPixel - overhead);
                            useOptionsValue = true;
                        }
                    }
                }
            }

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "WeekViewWidgetUpdateService", "updateWidgets" + " bitmapW=" + bitmapW + " bitmapH=" + bitmapH + " useOptionsValue=" + useOptionsValue + " isLandscape=" + isLandscape + " isTablet=" + isTablet);

            // A non-positive size, such as a small height minus the overhead, skips this widget
            // entirely and leaves its old view in place.
            if (bitmapW > 0 && bitmapH > 0) {

                RemoteViews mainViews = new RemoteViews(context.getPackageName(), R.layout.widget_eventweekview);

                if (openSession != null) {
                    // The grid is rendered again for every id because each widget may need a
                    // different size. The result lands in the shared gridBitmap, which is attached
                    // to the views below.
                    renderWeekGrid(context, openSession.getUserId(), tempWeekJulianDay, bitmapW, bitmapH);

                    //-----Apply theme background to widget root and buttons
                    mainViews.setInt(R.id.widgetWeekView_content, "setBackgroundColor", DesignTheme.getWidgetBackgroundColor());
                    mainViews.setInt(R.id.widgetWeekView_navigatePrev, "setColorFilter", DesignTheme.getWidgetTextColor());
                    mainViews.setInt(R.id.widgetWeekView_navigateNext, "setColorFilter", DesignTheme.getWidgetTextColor());
                    mainViews.setTextColor(R.id.widgetWeekView_navigateToday, DesignTheme.getWidgetTextColor());

                    // With an opaque background, the grid gets the on-widget color and the divider
                    // the header color. With a translucent one, the grid is transparent, and the
                    // divider is cleared below alpha 128 and blended with the background alpha
                    // from 128 up.
                    int alpha = Color.alpha(DesignTheme.getWidgetBackgroundColor());
                    if (alpha == 255) {
                        mainViews.setInt(R.id.widgetWeekView_gridLayout, "setBackgroundColor", DesignTheme.getOnWidgetBackgroundColor());
                        mainViews.setInt(R.id.widgetWeekView_divider, "setBackgroundColor", DesignTheme.getWidgetHeaderColor());
                    } else {
                        int cellColor = DesignTheme.getWidgetHeaderColor();
                        int cellColorFinal = alpha < 128 ? 0 : ThemeColors.blend(cellColor, alpha);
                        mainViews.setInt(R.id.widgetWeekView_gridLayout, "setBackgroundColor", 0);
                        mainViews.setInt(R.id.widgetWeekView_divider, "setBackgroundColor", cellColorFinal);
                    }
                    // With a fully transparent widget background, the title and week number switch
                    // to the on-background text colors.
                    if (DesignTheme.getWidgetBackgroundColor() != ThemeColors.transparent) {
                        mainViews.setTextColor(R.id.widgetWeekView_weekName, DesignTheme.getWidgetTextColor());
                        mainViews.setTextColor(R.id.widgetWeekView_weekNum, DesignTheme.getWidgetTextColor());
                    } else {
                        mainViews.setTextColor(R.id.widgetWeekView_weekName, DesignTheme.getTextColorOnBackground());
                        mainViews.setTextColor(R.id.widgetWeekView_weekNum, DesignTheme.getTextColorOnDarkBackground());
                    }

                    mainViews.setViewVisibility(R.id.widget_loginLayout, View.GONE);
                    mainViews.setViewVisibility(R.id.widgetWeekView_content, View.VISIBLE);

                    mainViews.setImageViewBitmap(R.id.widgetWeekView_grid, gridBitmap);
                    mainViews.setTextViewText(R.id.widgetWeekView_weekName, tempTitle);
                    mainViews.setTextViewText(R.id.widgetWeekView_weekNum, String.format(Locale.US, weekHeaderFormat, tempWeekNum));

                    mainViews.setOnClickPendingIntent(R.id.widgetWeekView_grid, activityPendingIntent);
                    mainViews.setOnClickPendingIntent(R.id.widgetWeekView_navigatePrev, backPendingIntent);
                    mainViews.setOnClickPendingIntent(R.id.widgetWeekView_navigateNext, forwardPendingIntent);
                    mainViews.setOnClickPendingIntent(R.id.widgetWeekView_navigateToday, todayPendingIntent);
                } else {
                    // No session: the content is hidden and the login layout shown, themed like
                    // the widget, with its button opening the main activity.
                    mainViews.setViewVisibility(R.id.widget_loginLayout, View.VISIBLE);
                    mainViews.setViewVisibility(R.id.widgetWeekView_content, View.GONE);
                    mainViews.setInt(R.id.widget_loginLayout, "setBackgroundColor", DesignTheme.getWidgetBackgroundColor());
                    mainViews.setInt(R.id.widget_loginButton, "setBackgroundResource", DesignTheme.getListItemButtonDrawable());
                    mainViews.setTextColor(R.id.widget_loginHint, DesignTheme.getTextColorOnBackground());
                    bindLoginButton(context, mainViews);
                }
                // A failing update is logged together with whether the bitmap exists, and the log
                // buffer is flushed. The loop then carries on with the next id.
                try {
                    appWidgetManager.updateAppWidget(mAppWidgetId, mainViews);
                } catch (Exception e) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "WeekViewWidgetUpdateService", "updateWidgets: sWWBisNull=" + (gridBitmap == null) + " EXCEPTION e=" + e);
                    DebugLog.flushBuffer();
                }
            } else {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "WeekViewWidgetUpdateService", "updateWidgets" + " invalidSize");
            }
        }
    }

    /**
     * Stores the start of the week that holds today as a julian day. getStoredWeekDate also calls
     * this when nothing is stored.
     */
    public static void resetToCurrentWeek(Context context) {
        saveWeekDate(context, CalendarUtil.getWeekStart(CalendarUtil.toJulianDay(System.currentTimeMillis())));
    }

    private static synchronized void saveWeekDate(Context context, int date) {
        Tech149Profile.setInt(context, "widgetWeekViewDate", date, false);
    }

    /**
     * The login button opens the main activity with no extra parameters. Its request code differs
     * from the grid tap's, so the two intents stay separate.
     */
    private static void bindLoginButton(Context context, RemoteViews remoteViews) {
        remoteViews.setOnClickPendingIntent(R.id.widget_loginButton, createActivityPendingIntent(context, "com.oblavia.android.apps.live.MainActivity_intentActionMain", 301, null));
    }

    /**
     * Builds a week grid view off screen and fills seven day cells for julian days julianDay to
     * julianDay + 6. The queries receive julianDay + 7 as their end bound. The grid is then drawn
     * into gridBitmap at targetW x targetH.
     */
    private static void renderWeekGrid(Context context, long accountId, int julianDay, int targetW, int targetH) {

        EventWeekViewGrid grid = new EventWeekViewGrid(context);

        int weekBackColor = DesignTheme.getWidgetBackgroundColor();
        // Any non-opaque theme background draws as fully transparent inside the grid.
        if (Color.alpha(weekBackColor) != 255) {
            weekBackColor = Color.TRANSPARENT;
        }
        grid.setCellColor(DesignTheme.getOnWidgetBackgroundColor());
        grid.setDimTextColor(DesignTheme.getTextColorOnDarkBackground());
        grid.setHighlightTextColor(DesignTheme.getTextColorOnDarkBackground());
        grid.setEventColor(DesignTheme.getWidgetActionColor());
        grid.setSummaryTextColor(DesignTheme.getWidgetActionTextColor());
        grid.setBackgroundColor(weekBackColor);
        int weekTextSize = DesignTheme.getWidgetWeekViewSize(context);
        // A size of 0 leaves the grid's own default text size in place.
        if (weekTextSize != 0) {
            grid.setBaseTextSize(weekTextSize);
        }
        grid.setCellWidth(targetW);
        grid.setViewHeight(targetH);
        grid.setIconMode(4);

        Calendar calendar = Calendar.getInstance();
        int endJulianDay = julianDay + 7;
        long startMillis = CalendarUtil.julianDayToMillis(julianDay);
        long todayJulianDay = CalendarUtil.toJulianDay(System.currentTimeMillis());

        List<PaddedInstance> instances = Tech149Instance.getInstancesInRange(context, "weekWidget", accountId, julianDay, endJulianDay, 0, 0);

        // A null query result is treated as empty, so birthdays and to-dos can still be added.
        if(instances == null) {
            instances = new ArrayList<>();
        }

        Tech149Instance.addBirthdaysInRange(context, accountId, instances, julianDay, endJulianDay);
        Tech149Instance.addToDosInRange(context, accountId, instances, julianDay, endJulianDay);

        DayCell[] days = new DayCell[7];
        int[] dayJulianDays = new int[7];
        int[] dayFlags = new int[7];

        for (int i = 0; i < 7; i++) {
            // Each day is found with calendar-day arithmetic from the week start rather than by
            // adding fixed 24-hour spans, so day starts follow the calendar across daylight-saving
            // changes.
            calendar.setTimeInMillis(startMillis);
            calendar.add(Calendar.DATE, i);

            int day = julianDay + i;
            days[i] = new DayCell(context, calendar.getTimeInMillis(), Calendar.DAY_OF_MONTH);
            dayJulianDays[i] = day;
            dayFlags[i] = 0;

            // Bit 1 marks the column whose julian day is today.
            if (day == todayJulianDay) {
                dayFlags[i] |= 1;
            }

            if (!instances.isEmpty()) {
                long dayStartMillis = calendar.getTimeInMillis();
                long dayEndMillis = CalendarUtil.getDayEndMillis(dayStartMillis);
                for (PaddedInstance paddedInstance : instances) {
                    if (!overlapsWindow(paddedInstance, dayStartMillis, dayEndMillis)) {
                        continue;
                    }

                    // Minutes are counted from this day's start and clamped to 0..1440. For
                    // example, an event from 22:00 the day before to 01:30 becomes 0..90, and one
                    // running past midnight ends at 1440.
                    int startMinute = (int) ((paddedInstance.getInstanceStart() - dayStartMillis) / 60000L);
                    int endMinute = (int) ((paddedInstance.getInstanceEnd() - dayStartMillis) / 60000L);
                    if (startMinute < 0) {
                        startMinute = 0;
                    }
                    if (endMinute > 24 * 60) {
                        endMinute = 24 * 60;
                    }
                    Tech149Event event = paddedInstance.getEvent();
                    if (event != null) {
                        days[i].addEvent(startMinute, endMinute, event.getDisplayColors(context), paddedInstance);
                    }
                }
            }
        }

        grid.setContent(days, dayJulianDays, dayFlags);

        // The bitmap is reused while its size matches. A target of a different size recycles it
        // and allocates a new one, so widgets of alternating sizes reallocate on each render.
        if (gridBitmap != null) {
            int haveW = gridBitmap.getWidth();
            int haveH = gridBitmap.getHeight();
            if (haveW != targetW || haveH != targetH) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "WeekViewWidgetUpdateService", "bindView sWeekViewBitmap matching=" + false + " haveW=" + haveW + " haveH=" + haveH + " needW=" + targetW + " needH=" + targetH);
                gridBitmap.recycle();
                gridBitmap = null;
            }
        }

        if (gridBitmap == null) {
            gridBitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
        }

        // The reused bitmap still holds the previous render, so it must be cleared before the new
        // grid is drawn.
        gridBitmap.eraseColor(Color.TRANSPARENT);
        grid.renderToBitmap(gridBitmap, 0f);
    }

    /**
     * The overlap test is half-open: an instance ending exactly at the window start, or starting
     * exactly at its end, is excluded. An instance with no event never overlaps.
     */
    private static boolean overlapsWindow(PaddedInstance paddedInstance, long startMillis, long endMillis) {
        if (paddedInstance.getEvent() == null) {
            return false;
        }

        long instanceStartMillis = paddedInstance.getInstanceStart();
        long instanceEndMillis = paddedInstance.getInstanceEnd();
        return instanceEndMillis > startMillis && instanceStartMillis < endMillis;
    }

    /**
     * Broadcasts to WeekViewWidgetProvider with the week move action that
     * BaseWidgetProvider.onReceive checks. FLAG_CANCEL_CURRENT replaces any earlier intent under
     * the same request code, so the ids and command are always current.
     */
    private static PendingIntent createMovePendingIntent(Context context, int[] mAppWidgetIds, int requestCode, int cmd) {
        Intent intent = new Intent(context, WeekViewWidgetProvider.class);
        intent.setAction("com.oblavia.android.apps.live.screen_widgets.WeekViewWidgetUpdateService_intentActionMove");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mAppWidgetIds);
        intent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCmd", cmd);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * The parameter extra is added only when non-null. FLAG_ACTIVITY_SINGLE_TOP reuses the
     * activity if it is already on top.
     */
    private static PendingIntent createActivityPendingIntent(Context context, String action, int requestCode, String eventDateString) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(action);

        if (eventDateString != null) {
            intent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraActionParams", eventDateString);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Shared by all widget ids and all calls. updateWidgets only reads it, while renderWeekGrid
     * creates, replaces and fills it.
     */
    private static Bitmap gridBitmap;
}
