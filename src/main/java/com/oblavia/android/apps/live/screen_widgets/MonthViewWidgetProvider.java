/*
 * Turns widget update and navigation requests for the month-view widgets into work for
 * MonthViewWidgetUpdateService via JobIntentService. Plain refreshes pass -1 as the move command;
 * navigation passes the received command, which travels as an intent extra.
 */
package com.oblavia.android.apps.live.screen_widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.oblavia.android.apps.live.framework.DebugLog;

public class MonthViewWidgetProvider extends BaseWidgetProvider
{
    public static boolean hasWidgets(final Context ctx) {
        final int[] widgetIds = getWidgetIds(ctx, MonthViewWidgetProvider.class);
        return (widgetIds != null && widgetIds.length > 0);
    }

    public static void updateAsync(final Context ctx)
    {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MonthViewWidgetProvider", "updateAsync");

        final int[] widgetIds = getWidgetIds(ctx, MonthViewWidgetProvider.class);
        enqueueUpdate(ctx, widgetIds, -1);
    }

    /**
     * No work is queued when there are no widgets. The command extra is added only when it differs
     * from -1. All work shares job id 1101, which JobIntentService requires to stay constant for a
     * service class.
     */
    private static void enqueueUpdate(final Context ctx, final int[] widgetIds, final int moveCmd)
    {
        if (null == widgetIds || 0 == widgetIds.length)
            return;

        final Intent intent = new Intent(ctx, MonthViewWidgetUpdateService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        if (moveCmd != -1)
            intent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCmd", moveCmd);

        JobIntentService.enqueueWork(ctx, MonthViewWidgetUpdateService.class, 1101, intent);
    }

    @Override
    protected String getLogTag() {
        return "MonthViewWidgetProvider";
    }

    @Override
    protected void refreshWidgets(final Context ctx, final int[] widgetIds)
    {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MonthViewWidgetProvider", "onUpdateAsync");
        enqueueUpdate(ctx, widgetIds, -1);
    }

    @Override
    protected void handleMoveCommand(final Context ctx, final int[] widgetIds, final int moveCmd)
    {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MonthViewWidgetProvider", "onUpdateAsync moveCmd=" + moveCmd);
        enqueueUpdate(ctx, widgetIds, moveCmd);
    }
}
