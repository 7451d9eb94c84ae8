package com.oblavia.android.apps.live.screen_widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.oblavia.android.apps.live.framework.DebugLog;

/**
 * Widget provider showing a week-view calendar grid.
 */
public class WeekViewWidgetProvider extends BaseWidgetProvider {

    // ---------------------
    // Widget support
    // ---------------------

    /**
     * Check if there's any widgets for this provider.
     *
     * @param context Context used for application id.
     * @return True if any widgets are found.
     */
    public static boolean hasWidgets(Context context) {
        int[] appWidgetIds = getWidgetIds(context, WeekViewWidgetProvider.class);
        // A null or empty id array both mean there are no widgets.
        return appWidgetIds != null && appWidgetIds.length > 0;
    }

    /**
     * Asynchronously update all widget id's registered for this provider.
     *
     * @param context Context used for widget id retrieval and intent creation.
     */
    public static void updateAsync(final Context context) {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"WeekViewWidgetProvider", "updateAsync");
        int[] appWidgetIds = getWidgetIds(context, WeekViewWidgetProvider.class);
        // -1 means no move command; sendUpdateIntent then leaves the command extra out.
        sendUpdateIntent(context, appWidgetIds, -1);
    }

    /**
     * Send update intent to {@link WeekViewWidgetUpdateService} for the
     * passed-in widget id's.
     *
     * @param context Context used for intent creation.
     * @param appWidgetIds Widget id's to update and handle the intent for.
     * @param updateCmd Widget move command, position to move to.
     */
    private static void sendUpdateIntent(Context context, int[] appWidgetIds, int updateCmd) {

        // Stop when no widgets to refresh.
        if (appWidgetIds == null || appWidgetIds.length == 0) return;

        // Build widget service intent for the passed-in widget id's
        Intent intent = new Intent(context, WeekViewWidgetUpdateService.class);
        // The ids travel as EXTRA_APPWIDGET_IDS. enqueueWork below uses the fixed job id 1102, and
        // JobIntentService expects every enqueue for one service class to use the same id.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // The extra is set only for real commands, so -1 is never sent.
        if (updateCmd != -1) intent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCmd", updateCmd);

        // Enqueue work for the update service
        JobIntentService.enqueueWork(context, WeekViewWidgetUpdateService.class, 1102, intent);
    }


    // --------------------------------------
    // BaseWidgetProvider interface
    // --------------------------------------

    @Override
    protected void refreshWidgets(Context context, int[] widgetIds) {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"WeekViewWidgetProvider", "onUpdateAsync");
        // A plain refresh carries no move command.
        sendUpdateIntent(context, widgetIds, -1);
    }

    @Override
    protected void handleMoveCommand(Context context, int[] widgetIds, int command) {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"WeekViewWidgetProvider", "onUpdateAsync moveCmd="+command);
        // The command is passed through unchanged, for the update service to interpret.
        sendUpdateIntent(context, widgetIds, command);
    }

    @Override
    protected String getLogTag() {
        // Matches the tag this class passes to DebugLog.
        return "WeekViewWidgetProvider";
    }
}
