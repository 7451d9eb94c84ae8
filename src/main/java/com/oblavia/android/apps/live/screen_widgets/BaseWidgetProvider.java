/*
 * Serves as the shared base for the app's home-screen widget providers. Each lifecycle callback
 * (options change, move broadcast, update) clears the binder calling identity, runs a one-time
 * process setup of app config and the event bus, logs, and then hands off to the subclass through
 * refreshWidgets or handleMoveCommand. onReceive acts only on the month-view and week-view move
 * actions and ignores every other broadcast. Static helpers, also used by the update services,
 * open a session for drawing, report whether any of the four widget types is placed, flip the
 * optimize-size preference and trigger a refresh of every widget type.
 */
package com.oblavia.android.apps.live.screen_widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.NetworkMonitor;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Profile;

/**
 * Abstract base class for the app's widget providers.
 * Provides shared widget infrastructure: session acquisition, initialization, optimize-size
 * setting, size-reporting, and a static method to refresh all widget types.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * Set by initOnce and never cleared, so config and event-bus setup run at most once per
     * process, however many providers get callbacks.
     */
    private static boolean initialized;

    protected abstract String getLogTag();

    /** Redraws the widgets with the given ids. */
    protected abstract void refreshWidgets(Context context, int[] newOptions);

    /** Handle a move-command intent. */
    protected abstract void handleMoveCommand(Context context, int[] widgetIds, int moveCmd);

    /**
     * Returns the ids of every placed instance of the given provider class; an empty array means
     * none is on the home screen.
     */
    protected static int[] getWidgetIds(Context context, Class clazz) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        return appWidgetManager.getAppWidgetIds(new ComponentName(context, clazz));
    }

    /**
     * Refreshes connectivity first so the session lookup sees the current network state. A null
     * result is only logged here, and callers must treat it as "no session" and draw their
     * logged-out layout. The method is synchronized on the class, so concurrent widget updates
     * take turns here.
     */
    protected static synchronized Tech149Session openWidgetSession(Context context, String logTag) {
        NetworkMonitor.updateConnected(context);
        Tech149Session openSession = Tech149Session.getValidSession(context, "widg", false);

        if (openSession == null) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, logTag, "getOpenSession: Cannot open session for widget.");
        }
        return openSession;
    }

    /**
     * A null context gives false without querying anything. Otherwise all four hasWidgets calls
     * run before the OR, and any placed widget type makes the result true.
     */
    public static boolean isAnyWidgetPresent(Context context) {
        if (context == null)
            return false;
        boolean compactWidgetPresent = EventWidgetProvider.hasWidgets(context);
        boolean widgetPresent = MonthViewWidgetProvider.hasWidgets(context);
        boolean scheduleWidgetPresent = WeekViewWidgetProvider.hasWidgets(context);
        boolean oddWidgetPresent = DateWidgetProvider.hasWidgets(context);
        return compactWidgetPresent || widgetPresent || scheduleWidgetPresent || oddWidgetPresent;
    }

    /**
     * Passes the application context so setup keeps no reference to the short-lived receiver or
     * service context.
     */
    private static synchronized void initOnce(Context context) {
        if (!initialized) {
            Context appContext = context.getApplicationContext();
            AppConfig.init(appContext, false);
            EventBus.init();
            initialized = true;
        }
    }

    /**
     * A stored "widgetOptimizeSize" value wins. When it was never stored, the default is true
     * below API level 26 and false from 26 on.
     */
    public static boolean isOptimizeSizeEnabled(Context context) {
        boolean resolutionOptimization = Build.VERSION.SDK_INT < 26; //Default setting
        return Tech149Profile.getBoolean(context, "widgetOptimizeSize", resolutionOptimization);
    }

    /**
     * Flips the effective value, default included, and stores it explicitly, so after one call the
     * API-level default no longer applies.
     */
    public static boolean toggleOptimizeSize(Context context) {
        boolean optimizeSize = !isOptimizeSizeEnabled(context);
        Tech149Profile.setBoolean(context, "widgetOptimizeSize", optimizeSize);
        return optimizeSize;
    }

    /**
     * Triggers all widget providers to refresh their displayed data.
     */
    public static void updateAllWidgets(Context context) {
        MonthViewWidgetProvider.updateAsync(context);
        WeekViewWidgetProvider.updateAsync(context);
        EventWidgetProvider.requestUpdate(context);
        DateWidgetProvider.requestUpdate(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        if (newOptions == null) {
            return;
        }

        // These sizes feed only the log line. refreshWidgets gets just this widget's id and reads
        // the options again itself. Absent keys read as 0.
        int heightNow = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        int min = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int widthNow = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minW = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

        int[] options = new int[] {appWidgetId};
        // Calls in the try run under the app's own identity rather than the caller's. The finally
        // restores it even if refresh throws.
        long token = Binder.clearCallingIdentity();
        try {
            initOnce(context);

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getLogTag(), "onAppWidgetOptionsChanged" + " maxH=" + heightNow + " minH=" + min + " maxW=" + widthNow + " minW=" + minW);

            refreshWidgets(context, options);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first, so standard widget broadcasts still reach onUpdate and the other
        // callbacks. Any action other than the two move actions returns right after.
        super.onReceive(context, intent);
        String intentAction = intent.getAction();
        boolean wantMonthView = Utility.stringEquals(intentAction, "com.oblavia.android.apps.live.screen_widgets.MonthViewWidgetUpdateService_intentActionMove");
        boolean wantWeekView = Utility.stringEquals(intentAction, "com.oblavia.android.apps.live.screen_widgets.WeekViewWidgetUpdateService_intentActionMove");
        if (!(wantMonthView || wantWeekView))
            return;
        long token = Binder.clearCallingIdentity();
        try {
            initOnce(context);
            // A missing command extra reads as -1 and is only logged. The ids array is passed on
            // as received and may be null if the extra is absent.
            int moveCmd = intent.getIntExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCmd", -1);

            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getLogTag(), "onReceive" + " moveCmd=" + moveCmd);
            if (moveCmd != -1) {
                handleMoveCommand(context, appWidgetIds, moveCmd);
            }
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        long token = Binder.clearCallingIdentity();
        try {
            initOnce(context);

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getLogTag(), "onUpdate");
            // The midnight alarm is scheduled again on every update pass, before the subclass
            // redraws the given ids.
            AlarmHandler.scheduleWidgetMidnightAlarm(context);
            refreshWidgets(context, appWidgetIds);
        } finally {
            Binder.restoreCallingIdentity(token);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
