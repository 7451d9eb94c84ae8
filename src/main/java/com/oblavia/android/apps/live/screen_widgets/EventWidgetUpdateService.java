/*
 * Builds and pushes the event-list widget layout for every widget id handed to this background
 * job. The header type is read once per run from the profile; only the extended header gathers the
 * next birthday, weather for the default place and a rendered date icon. That data goes into one
 * UpdateData shared by all widgets. Each widget then gets fresh RemoteViews with its header, plus
 * either the event list or a login prompt when no session exists. After the loop, the list views
 * are told their data changed so their adapters reload.
 */
package com.oblavia.android.apps.live.screen_widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.WeatherItem;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Place;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.model.Tech149Weather;
import com.oblavia.android.apps.live.weather.WeatherIconHelper;
import com.oblavia.android.apps.live.weather.WeatherText;
import com.oblavia.android.apps.live.widget.CalendarDayIcon;

public class EventWidgetUpdateService extends JobIntentService
{
    /**
     * Data fetched for the widget header.
     */
    private static class UpdateData
    {
        WeatherItem weather = null;                       // non-null if fetched successfully
        String locationKey = null;                        // non-null if fetched successfully
        Tech149Event birthdayEvent = null;               // non-null if fetched successfully
        Bitmap dateIcon = null;

        private boolean hasBirthday()  { return birthdayEvent != null; }
        /**
         * Weather counts as present only when both fields are set; loadWeather assigns them
         * together at its very end.
         */
        private boolean hasWeather()  { return weather != null && locationKey != null; }
    }


    /**
     * Stored values are compared with == as exact values, so any value other than 2 or 4 takes the
     * path that hides both headers.
     */
    public static int HEADER_TYPE_BASIC     = 1;
    public static int HEADER_TYPE_COMPACT   = 2;
    public static int HEADER_TYPE_EXTENDED  = 4;

    public static int getHeaderType(Context ctx)
    {
          // An unset preference yields the extended header.
          return Tech149Profile.getInt(ctx, "widgetListViewHeader", HEADER_TYPE_EXTENDED);
    }
    /**
     * Takes effect on the next run, because updateWidgets reads the setting afresh each time.
     */
    public static void setHeaderType(Context ctx, int type)
    {
          Tech149Profile.setInt(ctx, "widgetListViewHeader", type, false);
    }


    @Override
    protected final void onHandleWork(Intent intent)
    {
        // An intent without the id array is ignored, so no widget is touched.
        int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        if (appWidgetIds != null)
            updateWidgets(appWidgetIds);
    }

    protected void updateWidgets(int[] appWidgetIds)
    {
        // A null session is treated as logged out further down.
        final Tech149Session session = BaseWidgetProvider.openWidgetSession(this, "EventWidgetUpdateService");
        final int n = appWidgetIds.length;
        int i, appWidgetId;
        final UpdateData data = new UpdateData();

        final int headerType = getHeaderType(this);

        // Header data is loaded before the loop, once for all widgets; the else branch only logs,
        // and its flags are then always false.
        if (headerType == HEADER_TYPE_EXTENDED)
        {
            loadBirthdayEvent(session, data);
            loadWeather(data);
            loadDateIcon(data);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EventWidgetUpdateService", "updateWidgets n=" + n + " extended=true" + " haveWeather=" + data.hasWeather() + " haveBirthday=" + data.hasBirthday());
        }
        else
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EventWidgetUpdateService", "updateWidgets n=" + n + " headerType=" + headerType + " haveWeather=" + data.hasWeather() + " haveBirthday=" + data.hasBirthday());


        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        for (i = 0; i < n; i++)
        {
            appWidgetId = appWidgetIds[i];
            // Each widget gets its own RemoteViews, so settings made for one widget never carry
            // over to the next.
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_eventlist);

            views.setInt(R.id.widgetEventList_content, "setBackgroundColor", DesignTheme.getWidgetBackgroundColor());

            if (headerType == HEADER_TYPE_EXTENDED)
            {
                views.setViewVisibility(R.id.headerExtended_layout, View.VISIBLE);
                views.setViewVisibility(R.id.headerCompact_layout, View.GONE);

                // Date Icon
                views.setImageViewBitmap(R.id.header_dateIcon, data.dateIcon);
                views.setOnClickPendingIntent(R.id.header_dateIcon, createMainActivityIntent());

                views.setTextColor(R.id.header_actionRefreshText, DesignTheme.getWidgetTextColor());
                views.setTextColor(R.id.header_action1Line1, DesignTheme.getWidgetTextColor());
                views.setTextColor(R.id.header_action2Line1, DesignTheme.getWidgetTextColor());

                views.setTextColor(R.id.header_action1Line2, DesignTheme.getTextColorOnDarkBackground());
                views.setTextColor(R.id.header_action2Line2, DesignTheme.getTextColorOnDarkBackground());

                views.setInt(R.id.header_actionRefreshIcon, "setColorFilter", DesignTheme.getWidgetTextColor());
            }
            else if (headerType == HEADER_TYPE_COMPACT)
            {
                views.setViewVisibility(R.id.headerExtended_layout, View.GONE);
                views.setViewVisibility(R.id.headerCompact_layout, View.VISIBLE);

                // Today's date, formatted at bind time; it changes only when the widget is next
                // updated.
                views.setTextViewText(R.id.headerCompact_dateText, EventDateTimeText.formatDayDate(System.currentTimeMillis(), 2, 1));

                // On the dark background the general text color is used instead of the widget text
                // color.
                if (DesignTheme.getWidgetBackgroundColor() != ThemeColors.darkBackgroundColor)
                    views.setTextColor(R.id.headerCompact_dateText, DesignTheme.getWidgetTextColor());
                else
                    views.setTextColor(R.id.headerCompact_dateText, DesignTheme.getTextColor());

                views.setInt(R.id.headerCompact_actionAddIcon, "setColorFilter", DesignTheme.getWidgetTextColor());
                views.setOnClickPendingIntent(R.id.headerCompact_actionAddIcon, createInsertEventIntent());
            }
            else
            {
                // Reached for the basic type and for any unrecognised stored value.
                views.setViewVisibility(R.id.headerExtended_layout, View.GONE);
                views.setViewVisibility(R.id.headerCompact_layout, View.GONE);
            }

            if (session != null)   // if logged in
            {
                views.setViewVisibility(R.id.widget_loginLayout, View.GONE);

                // EventList
                bindEventList(views, appWidgetId);

                if (headerType == HEADER_TYPE_EXTENDED)
                {
                    // Actions
                    bindWeatherAction(views, data);
                    bindBirthdayAction(views, data);

                    // Refresh is offered only while weather or the birthday is missing; the
                    // broadcast covers every id from this run, not just this widget.
                    if (!data.hasWeather() || !data.hasBirthday())
                        bindRefreshAction(views, appWidgetIds);
                    else {
                        views.setViewVisibility(R.id.header_actionRefreshLayout, View.GONE);
                    }
                }
            } else {
                // Without a session the extended header layout is forced visible whatever the
                // header type. Its weather, birthday and refresh actions and the event list are
                // hidden, leaving the login hint and button.
                views.setViewVisibility(R.id.headerExtended_layout, View.VISIBLE);
                views.setViewVisibility(R.id.headerCompact_layout, View.GONE);

                views.setViewVisibility(R.id.header_actionWeatherLayout, View.GONE);
                views.setViewVisibility(R.id.header_actionBirthdayLayout, View.GONE);
                views.setViewVisibility(R.id.header_actionRefreshLayout, View.GONE);
                views.setViewVisibility(R.id.widget_eventListView, View.GONE);

                // login hint and button
                views.setViewVisibility(R.id.widget_loginLayout, View.VISIBLE);
                views.setTextColor(R.id.widget_loginHint, DesignTheme.getTextColor());
                views.setInt(R.id.widget_loginButton, "setBackgroundResource", DesignTheme.getListItemButtonDrawable());
                bindLoginButton(views);
            }

            // Tell the AppWidgetManager to perform an update on the current app widget
            try {
                // A failure is logged and flushed so the remaining widgets in the loop still get
                // updated.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception e) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EventWidgetUpdateService", "updateWidgets: EXCEPTION e=" + e);
                DebugLog.flushBuffer();
            }
        }

        // update ListView
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_eventListView);
    }


    /**
     * Init Intent to insert a new event.
     */
    private PendingIntent createInsertEventIntent()
    {
        // An ACTION_INSERT intent with the event item MIME type. Request code 106 differs from the
        // other codes here (101, 103, 104, 105, 407), so these PendingIntents do not replace each
        // other. FLAG_CANCEL_CURRENT discards any earlier one with the same identity.
        final Intent i = new Intent(this, MainActivity.class);
        i.setAction(Intent.ACTION_INSERT);
        i.setType("vnd.android.cursor.item/event");
        i.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraFromWidget", true);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(EventWidgetUpdateService.this, 106, i, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Init Intent to launch date icon.
     */
    private PendingIntent createMainActivityIntent()
    {
        final Intent i = new Intent(this, MainActivity.class);
        i.setAction("com.oblavia.android.apps.live.MainActivity_intentActionMain");
        i.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraFromWidget", true);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(EventWidgetUpdateService.this, 407, i, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Init Intent to launch action.
     */
    private PendingIntent createActivityIntent(String action, int reqCode, String extraString)
    {
        // Used by the login (101, no extra), birthday (103, no extra) and weather (104, location
        // key) actions. The extra is added only when non-null.
        final Intent i = new Intent(this, MainActivity.class);
        i.setAction(action);
        if (extraString != null)
            i.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraActionParams", extraString);
        i.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraFromWidget", true);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(EventWidgetUpdateService.this, reqCode, i, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Init Intent to update widgets.
     */
    private PendingIntent createWidgetUpdateIntent(int[] appWidgetIds)
    {
        // Broadcasts a standard widget update to EventWidgetProvider. FLAG_UPDATE_CURRENT rewrites
        // the stored id array to the latest one, so the refresh button always targets the current
        // set.
        Intent intent = new Intent(this, EventWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return PendingIntent.getBroadcast(this, 105, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Load the birthday event shown in the header.
     */
    private void loadBirthdayEvent(Tech149Session session, UpdateData data)
    {
        // Cleared first so a run without a session leaves no birthday.
        data.birthdayEvent = null;
        if (session != null)
            data.birthdayEvent = Tech149Instance.getNextBirthdayEvent(this, session.getUserId());
    }

    /**
     * Render the date icon of the extended header.
     */
    private void loadDateIcon(UpdateData data)
    {
        // 96 dp in pixels; for example, density 2.0 gives a 192 x 192 px icon.
        final float dim = 96*AppConfig.getDensity();
        final CalendarDayIcon iconGen = new CalendarDayIcon(dim, dim);
        iconGen.setToday();

        // Dark background: accent-colored tile with default text. Otherwise: white tile with
        // accent-colored text.
        if (DesignTheme.getWidgetBackgroundColor() == ThemeColors.darkBackgroundColor) {
            iconGen.setBackgroundColor(DesignTheme.getAccentColor());
        }
        else
        {
            iconGen.setBackgroundColor(Color.WHITE);
            iconGen.setTextColor(DesignTheme.getAccentColor());
        }

        data.dateIcon = iconGen.createBitmap();
    }


    /**
     * Load weather data.
     */
    private void loadWeather(UpdateData data)
    {
        // Cleared first so every early return below leaves hasWeather() false.
        data.weather = null;
        data.locationKey = null;

        final Tech149Place place = Tech149Weather.getDefaultPlace(this);
        if (place == null)
            return;

        final Location location = place.getLocation();              // Current location
        Tech149Weather weather = Tech149Weather.getWeatherWithFlags(this, "widget_eventlist", location, 3600000L, 1);
        // The first request yielded nothing. In device idle mode (API 23+) the method gives up.
        // Otherwise it falls back to cached weather for the same location.
        if (weather == null)
        {
            // Do not proceed while the device is in idle mode.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                final boolean isIdleMode = powerManager != null && powerManager.isDeviceIdleMode();
                if (isIdleMode) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EventWidgetUpdateService", "getWeather isIdleMode=true");
                    return;
                }
            }

            weather = Tech149Weather.getCachedWeatherForLocation(location);
            // Cached data older than 3600000 ms (one hour) is rejected; for example, a
            // 70-minute-old cache yields no weather.
            if (weather == null || weather.getAgeMillis() > 3600000L)
                return;
        }

        // Item for one hour from now
        final WeatherItem w = weather.getItemForTime(System.currentTimeMillis() + 3600*1000, true);
        if (w == null)
            return;

        // Both fields are set only after every check has passed.
        data.weather = w;
        data.locationKey = Tech149Weather.getLocationKey(location);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EventWidgetUpdateService", "getWeather locationKey=" + data.locationKey + " age=" + (weather.getAgeMillis() / 1000));
    }
    
    private void bindLoginButton(final RemoteViews views)
    {
        // Opens the main activity with request code 101 and no action parameters.
        views.setOnClickPendingIntent(
                R.id.widget_loginButton,
                createActivityIntent("com.oblavia.android.apps.live.MainActivity_intentActionMain", 101, null));
    }

    /**
     * Bind the extended header weather action.
     */
    private void bindWeatherAction(final RemoteViews views, final UpdateData data)
    {
        // The whole weather block is hidden when data is missing or no icon bitmap can be
        // obtained.
        if (data.weather == null || data.locationKey == null)
        {
            views.setViewVisibility(R.id.header_actionWeatherLayout, View.GONE);
            return;
        }

        final WeatherItem w = data.weather;
        final String temp = WeatherText.temperatureText(w);
        final String conditions = WeatherText.weatherDescription(this, data.weather.getIcon());
        Bitmap icon = WeatherIconHelper.getIcon(this, data.weather.getIcon(), 40);

        if (icon == null) {
            views.setViewVisibility(R.id.header_actionWeatherLayout, View.GONE);
            return;
        }

        // The icon is scaled to 36 dp; for example, density 3.0 gives 108 x 108 px. A color filter
        // then tints it with the widget text color.
        int width  = (int) (36*AppConfig.getDensity());
        int height = (int) (36*AppConfig.getDensity());
        icon = Utility.scaleBitmap(icon, width, height);

        views.setViewVisibility(R.id.header_actionWeatherLayout, View.VISIBLE);
        views.setInt(R.id.header_action1Icon, "setColorFilter", DesignTheme.getWidgetTextColor());
        views.setImageViewBitmap(R.id.header_action1Icon, icon);
        views.setTextViewText(R.id.header_action1Line1, conditions);
        views.setTextViewText(R.id.header_action1Line2, temp);
        // The location key is passed as action parameters so the weather detail can open for this
        // place.
        views.setOnClickPendingIntent(
                R.id.header_actionWeatherLayout,
                createActivityIntent("com.oblavia.android.apps.live.MainActivity_intentActionWeatherDetail", 104, data.locationKey));
    }

    /**
     * Bind the extended header birthday action.
     */
    private void bindBirthdayAction(final RemoteViews views, final UpdateData data)
    {
        if (data.birthdayEvent == null)
        {
            views.setViewVisibility(R.id.header_actionBirthdayLayout, View.GONE);
            return;
        }

        final Tech149Event event = data.birthdayEvent;
        // Line one shows the formatted date of the next birthday, and line two the age text, or
        // empty when there is none.
        final long anchor = BirthdayUtil.getNextBirthdayMillis(event);
        String days = EventDateTimeText.formatDate(anchor, false);
        String ageText = event.getAgeText(this);

        Bitmap icon = EventIcons2.eventBitmap(this, event, 40);
        if (icon == null) {
            // Fallback when the event has no icon: the bundled birthday drawable tinted with the
            // widget text color.
            icon = Utility.tintBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.action_bday_40), DesignTheme.getWidgetTextColor());
        }

        views.setViewVisibility(R.id.header_actionBirthdayLayout, View.VISIBLE);
        views.setImageViewBitmap(R.id.header_action2Icon, icon);
        views.setTextViewText(R.id.header_action2Line1, days);
        views.setTextViewText(R.id.header_action2Line2, ageText != null ? ageText : "");
        views.setOnClickPendingIntent(
                R.id.header_actionBirthdayLayout,
                createActivityIntent("com.oblavia.android.apps.live.MainActivity_intentActionCalBirthdayList", 103, null));
    }


    /**
     * Bind the extended header refresh action.
     */
    private void bindRefreshAction(final RemoteViews views, final int[] appWidgetIds)
    {
        // Shown only when weather or birthday data is missing; a tap triggers a new update
        // broadcast.
        views.setViewVisibility(R.id.header_actionRefreshLayout, View.VISIBLE);
        views.setOnClickPendingIntent(R.id.header_actionRefreshLayout, createWidgetUpdateIntent(appWidgetIds));
    }


    /**
     * Bind the scrollable event list.
     */
    private void bindEventList(final RemoteViews views, final int appWidgetId)
    {
        views.setViewVisibility(R.id.widget_eventListView, View.VISIBLE);

        // The intent's own URI form is set as its data, so intents for different widget ids
        // compare unequal. Without it, intents that differ only in extras compare equal, and one
        // list factory could be reused for every widget.
        final Intent svcIntent = new Intent(this, EventListRemoteService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_eventListView, svcIntent);

        final Intent clickIntent = new Intent(this, MainActivity.class);
        clickIntent.setAction("com.oblavia.android.apps.live.MainActivity_intentActionCalEventList");
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraFromWidget", true);

        // The request code is the widget id, so each widget keeps its own click template. List
        // rows supply fill-in intents that are merged into this template on tap.
        final PendingIntent clickPendingIntent = PendingIntent.getActivity(this, appWidgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.widget_eventListView, clickPendingIntent);
    }
}
