/*
 * Renders the date widgets in a background job: for each widget ID it draws a calendar-day icon
 * for today, badged with a count of today's instances, and sets a tap action that opens
 * MainActivity. Providers enqueue work that carries the IDs, and onHandleWork passes them to
 * updateWidgets. updateWidgets computes the badge count and the launch intent once, then sizes the
 * icon and the label for each widget from the host's reported size and the current launcher.
 */
package com.oblavia.android.apps.live.screen_widgets;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.widget.CalendarDayIcon;
import com.oblavia.android.apps.live.PackageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Updates the date widgets with an icon of the current day.
 */
public class DateWidgetUpdateService extends JobIntentService {

  /**
   * SINGLE_TOP reuses a MainActivity that is already on top, and the boolean extra marks the
   * launch as coming from a widget. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with
   * the same request code, so the current extras apply.
   */
  private static PendingIntent buildLaunchIntent(Context context, String action, int requestCode) {
    Intent launchIntent = new Intent(context, MainActivity.class);
    launchIntent.setAction(action);
    launchIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraFromWidget", true);
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(context, requestCode, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
  }

  protected static void updateWidgets(Context context, int[] appWidgetIds) {

    // Runs before AppConfig.getDensity is read further down.
    AppConfig.init(context, false);

    Tech149Session session = BaseWidgetProvider.openWidgetSession(context, "DateWidgetUpdateService");
    // Stays 0 when no session opens, which gives an icon without a badge.
    int defaultPersonalEventsCount = 0;
    if(session != null) {
      long userId = session.getUserId();
      // The start and end keys are the same Julian day, so the query covers today only.
      int filterDayKey = CalendarUtil.toJulianDay(System.currentTimeMillis());
      List<PaddedInstance> instances = Tech149Instance.getInstancesInRange(context, "dateWidget", userId, filterDayKey, filterDayKey, 0, 0);
      // A null result is replaced with an empty list so the birthday and to-do helpers have a list
      // to add to.
      if (instances == null) {
        instances = new ArrayList<>();
      }
      Tech149Instance.addBirthdaysInRange(context, userId, instances, filterDayKey, filterDayKey);
      Tech149Instance.addToDosInRange(context, userId, instances, filterDayKey, filterDayKey);
      if (!instances.isEmpty()) {
        for (PaddedInstance instance : instances) {
          // Only instances whose event has type 2 and resolves to a calendar count toward the
          // badge, whether they came from the range query or from the birthday and to-do
          // additions.
          if (instance.getEvent() != null && instance.getEvent().getType() == 2) {
            if(instance.getEvent().getCalendar(context) != null) {
              ++defaultPersonalEventsCount;
            }
          }
        }
      }
    }
    // One PendingIntent with request code 401 is shared by every widget in this pass.
    final PendingIntent launchIntent = buildLaunchIntent(context, "com.oblavia.android.apps.live.MainActivity_intentActionDateViewLaunch", 401);

    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // The launcher icon size is the default. bitmapSize, useOptionsValue and labelTextLines are
    // reset for each widget in the loop.
    int bitmapSize = am.getLauncherLargeIconSize();
    String launcherPackage = PackageHelper.getLauncherPackage(context);
    // The launcher package decides the layout: when it equals the package string checked here, the
    // gnow layout is used and the icon size is derived from the widget height.
    boolean useGNowStyle = Utility.stringEquals(launcherPackage, "com.google.android.googlequicksearchbox");
    int layoutId = R.layout.widget_dateview;
    boolean isLandscape = Utility.isLandscape(context);
    float density = AppConfig.getDensity();
    if(useGNowStyle) {
      layoutId = R.layout.widget_dateview_gnow;
    }
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    for(int appWidgetId : appWidgetIds) {
      // Reset for each widget so one widget's sizing does not carry over to the next.
      bitmapSize = am.getLauncherLargeIconSize();
      boolean useOptionsValue = false;
      int labelTextLines = 1;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        if (options != null) {
          // These option values are in dp; a missing key reads as 0, which later leaves the
          // default sizing in place.
          final int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
          final int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
          final int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
          final int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
          DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "DateWidgetUpdateService", "updateWidgets maxH=" + maxHeight + " minH=" + minHeight + " maxW=" + maxWidth + " minW=" + minWidth);
          int requestedHeight = maxHeight;
          // Landscape uses the minimum height, and any other orientation uses the maximum height.
          if (isLandscape) {
            requestedHeight = minHeight;
          }
          // Converts dp to pixels, e.g. 100 dp at density 2.0 gives 200 px.
          float requestedHeightPixels = requestedHeight * density;
          // Outside the gnow layout the icon keeps the launcher size, and the label gets two lines
          // only if the spare height exceeds twice spToPixels(14). For example, 200 px of height
          // with a 144 px icon leaves 56 px, and 56 > 2×26 gives 2 lines.
          if (useGNowStyle) {
            // With 200 px of height, a spToPixels(13) of 26 and 8 dp = 16 px, the icon becomes 158
            // px; a result that is not positive keeps the launcher size.
            float wantHeight = requestedHeightPixels - (Utility.spToPixels(13) + 8.0f * density);
            if (wantHeight > 0) {
              bitmapSize = (int) wantHeight;
              useOptionsValue = true;
            } else {
              DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "DateWidgetUpdateService", "updateWidgets wantHeight=" + wantHeight);
            }
          } else if ((requestedHeightPixels - bitmapSize) > Utility.spToPixels(14) * 2.0f) {
            // room for two label text lines below the icon
            labelTextLines = 2;
          }
        }
      }
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "DateWidgetUpdateService", "updateWidgets bitmapSize=" + bitmapSize + " useOptionsValue=" + useOptionsValue
        + " isLandscape=" + isLandscape + " density=" + density + " labelTextLines=" + labelTextLines + " launcher=" + launcherPackage);

      // Falls back to 48 dp when the size is negative.
      if (bitmapSize < 0) {
        bitmapSize = (int) (48.0f * density);
      }
      // The icon is square with the chosen size, with 4 dp of padding and 5 dp corners, and it
      // shows today's date with the badge count from above.
      CalendarDayIcon icon = new CalendarDayIcon(bitmapSize, bitmapSize);
      icon.setToday();
      int edgeMargin = (int) (4.0f * density);
      icon.setPadding(edgeMargin);

      icon.setCornerRadius((int) (5.0f * density));
      icon.setBadgeCount(defaultPersonalEventsCount);
      icon.setBackgroundColor(DesignTheme.getPrimaryColor());
      icon.setTextColor(DesignTheme.getAccentColor());
      Bitmap bitmap = icon.createBitmap();

      // A new RemoteViews is built for each widget, and updateAppWidget replaces that widget's
      // whole view with it.
      RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
      views.setImageViewBitmap(R.id.dateWidget_icon, bitmap);
      // Applies the line count chosen above to the label through its setMaxLines method.
      views.setInt(R.id.dateWidget_label, "setMaxLines", labelTextLines);
      views.setOnClickPendingIntent(R.id.dateWidget_icon, launchIntent);
      appWidgetManager.updateAppWidget(appWidgetId, views);
    }
  }

  @Override protected final void onHandleWork(Intent intent) {
    // The IDs come from the extra that a provider's startUpdateService put on the intent.
    final int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "DateWidgetUpdateService", "onHandleIntent");
    updateWidgets(this, appWidgetIds);
    // Flushes the log entries written during this job.
    DebugLog.flushBuffer();
  }
}
