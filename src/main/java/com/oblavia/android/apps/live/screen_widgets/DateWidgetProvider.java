/*
 * Looks up the app widget IDs registered for this provider and hands them to
 * DateWidgetUpdateService as queued background work. This happens on an outside request through
 * requestUpdate, and whenever the base provider calls refreshWidgets. No work is enqueued when
 * there are no IDs.
 */
package com.oblavia.android.apps.live.screen_widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.oblavia.android.apps.live.framework.DebugLog;

/**
 * Provider of the date widgets.
 */
public class DateWidgetProvider extends BaseWidgetProvider {

  public static boolean hasWidgets(Context context) {
    final int[] ids = getWidgetIds(context, DateWidgetProvider.class);
    return ((ids != null) && (ids.length > 0));
  }

  public static void requestUpdate(Context context) {
    final int[] ids = getWidgetIds(context, DateWidgetProvider.class);
    if ((ids != null) && (ids.length > 0)) {
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "DateWidgetProvider", "updateAsync");
    }
    startUpdateService(context, ids);
  }

  private static void startUpdateService(Context context, int[] ids) {
    if ((ids != null) && (ids.length != 0)) {
      Intent intent = new Intent(context, DateWidgetUpdateService.class);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
      // Job ID 1100 is the ID that JobIntentService pairs with DateWidgetUpdateService, and work
      // for one service class has to keep using the same ID.
      JobIntentService.enqueueWork(context, DateWidgetUpdateService.class,
          1100, intent);
    }
  }

  @Override
  protected void refreshWidgets(Context context, int[] ids) {
    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "DateWidgetProvider", "onUpdateAsync");
    startUpdateService(context, ids);
  }

  @Override
  protected String getLogTag() {
    return "DateWidgetProvider";
  }

  @Override
  protected void handleMoveCommand(Context context, int[] ids, int commandId) {
    // nothing to do here
  }
}
